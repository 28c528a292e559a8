/*
 * Shows a dialog of checkboxes, five or six when built for the widget, each labelled with a
 * last-info type from lastInfoCbMap, and pre-checks the types found in lastInfoIndex. The array
 * selectedMap holds 0 or 1 for each checkbox position and is updated on every toggle. Once the
 * checked count reaches the maximum from LastEventInfoHelper, the unchecked boxes are disabled. OK
 * passes the checked types to the listener in checkbox order and closes the dialog.
 */
package obvetra.application.evvolin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.db.LastEventInfoHelper;

public class LastInfoSettingDialog extends Dialog {

    public interface LastInfoSettingDialogListener {
        void onFinishSettingsDialog(int[] selectedType);
    }
    private LastInfoSettingDialogListener settingsDialogListener;

    private Context context;
    private Button btOk;
    private int[] lastInfoCbMap;
    private ArrayList<CheckBox> cbViewList;
    private int[] selectedMap;
    private boolean forWidget;
    private int MAX_COUNT_OF_SELECTED_ITEM = 3; //default
    private int MIN_COUNT_OF_SELECTED_ITEM = 2;

    public LastInfoSettingDialog(@NonNull Context context, boolean isForWidget, @NonNull int[] lastInfoCbMap, int[] lastInfoIndex, LastInfoSettingDialogListener dialogListener) {
        super(context, R.style.customDialogThemeWithBackgroundTransparent);

        setContentView(R.layout.dialog_lastinfo_setting);

        this.context = context;
        this.forWidget = isForWidget;

        // The maximum depends on the widget flag and replaces the default of 3 before any enable
        // check reads it.
        MAX_COUNT_OF_SELECTED_ITEM = LastEventInfoHelper.getMaxSizeOfTypes(context, isForWidget);
        MIN_COUNT_OF_SELECTED_ITEM = LastEventInfoHelper.getMinSizeOfLastInfoTypes(context);

        // Must run after forWidget is set, since that flag decides whether cb5 joins the list or
        // is hidden.
        this.initCheckboxList();

        this.lastInfoCbMap = lastInfoCbMap;
        if (isForWidget) {
            ((TextView)this.findViewById(R.id.tv_dialog_title)).setText(R.string.last_info_dialog_title_for_widget);
            ((TextView)this.findViewById(R.id.tv_dialog_message)).setText(R.string.last_info_dialog_message_for_widget);
        }

        this.setCheckboxViews(cbViewList, this.lastInfoCbMap, isForWidget);
        // lastInfoCbMap must have one entry per checkbox, because the loop below indexes
        // selectedMap by checkbox position.
        selectedMap = setSelectedIndex(this.lastInfoCbMap, lastInfoIndex);
        for(int i = 0; i < cbViewList.size(); i++) {
            CheckBox checkBox = cbViewList.get(i);
            // The checked state is set before the listener is attached, so these initial states do
            // not go through onCheckedChangeListener.
            checkBox.setChecked(selectedMap[i] == 1);

            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        this.settingsDialogListener = dialogListener;

        this.btOk = this.findViewById(R.id.btOk);
        this.btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] selectedType = getSelectedType();
                // The constructor's listener is called with no null check, so a listener must be
                // supplied.
                settingsDialogListener.onFinishSettingsDialog(selectedType);

                LastInfoSettingDialog.this.dismiss();
            }
        });

        this.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LastInfoSettingDialog.this.dismiss();
            }
        });

        // Applies the limit to the preselection as well, e.g. with a maximum of 3 and three
        // preselected types, the other boxes start disabled.
        setEnableNotSelectedCheckBox(isEnabledNotSelectedCheckbox(selectedMap));
    }

    /**
     * Finds the toggled box's position by comparing views, records it in selectedMap, then updates
     * the OK button and the unchecked boxes.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < cbViewList.size(); i++) {

                if(buttonView.equals(cbViewList.get(i))) {
                    selectedMap[i] = isChecked?1:0;
                    break;
                }
            }

            (btOk).setEnabled(LastEventInfoHelper.isAvailableLastInfoSize(context, getSelectedCount(selectedMap), forWidget));

            // With a maximum of 3, checking a third box disables the remaining unchecked ones, and
            // unchecking any box enables them again; checked boxes stay enabled so they can still
            // be unchecked.
            setEnableNotSelectedCheckBox(isEnabledNotSelectedCheckbox(selectedMap));
        }
    };

    /**
     * Counts the positions whose value is above zero, which gives the number of checked boxes.
     */
    private int getSelectedCount(int[] selectedIndexArray) {
        int countOfSelected = 0;
        for (int selected : selectedIndexArray) {
            if(selected > 0) {
                countOfSelected++;
            }
        }

        return countOfSelected;
    }

    /**
     * Maps checked positions back to types, e.g. lastInfoCbMap {10,20,30,40,50} with selectedMap
     * {0,1,0,1,0} gives {20,40}.
     */
    private int[] getSelectedType() {
        ArrayList<Integer> selectedList = new ArrayList<>();

        for (int i = 0; i < selectedMap.length; i++) {
            if(selectedMap[i] > 0) {
                selectedList.add(lastInfoCbMap[i]);
            }
        }

        int[] arraySelectedType = new int[selectedList.size()];
        for (int i = 0; i < arraySelectedType.length; i++) {
            arraySelectedType[i] = selectedList.get(i);
        }

        return arraySelectedType;
    }

    /**
     * Not for the widget, cb5 is hidden and left out, so the list has five entries; for the widget
     * it has six.
     */
    private void initCheckboxList() {
        cbViewList = new ArrayList<>();

        cbViewList.add((CheckBox)this.findViewById(R.id.cb0));
        cbViewList.add((CheckBox)this.findViewById(R.id.cb1));
        cbViewList.add((CheckBox)this.findViewById(R.id.cb2));
        cbViewList.add((CheckBox)this.findViewById(R.id.cb3));
        cbViewList.add((CheckBox)this.findViewById(R.id.cb4));

        if (forWidget)
            cbViewList.add((CheckBox)this.findViewById(R.id.cb5));
        else
            this.findViewById(R.id.cb5).setVisibility(View.GONE);
    }

    private boolean isEnabledNotSelectedCheckbox(int[] selectedIndexArray) {
        return (getSelectedCount(selectedIndexArray) < MAX_COUNT_OF_SELECTED_ITEM);
    }

    /**
     * If the array length differs from the checkbox count, the labels are left as the layout sets
     * them.
     */
    private void setCheckboxViews(ArrayList<CheckBox> viewList, int[] boxArrays, boolean isForWidget) {
        if(boxArrays == null || viewList == null || boxArrays.length != viewList.size()) {
            return;
        }

        for(int i = 0; i < boxArrays.length; i++) {
            if (isForWidget) {
                viewList.get(i).setText(LastEventInfoHelper.getStringByLastInfoTypeForWidget(context, boxArrays[i]));
            }
            else
                viewList.get(i).setText(LastEventInfoHelper.getStringByLastInfoType(context, boxArrays[i]));
        }
    }

    /**
     * Only unchecked boxes are changed.
     */
    private void setEnableNotSelectedCheckBox(boolean enabled) {
        for(int i = 0; i < this.cbViewList.size(); i++) {
            if(this.selectedMap[i] <= 0)
                this.cbViewList.get(i).setEnabled(enabled);
        }
    }

    /**
     * Linear search of lastInfoIndex for each type; repeated entries still give 1, and entries not
     * in allInfoArray are ignored.
     */
    private int[] setSelectedIndex(@NonNull int[] allInfoArray, int[] lastInfoIndex) {
        int[] selected = new int[allInfoArray.length];

        for(int i = 0; i < allInfoArray.length; i++) {

            selected[i] = 0;
            for (int j = 0; j < lastInfoIndex.length; j++) {

                if(allInfoArray[i] == lastInfoIndex[j]) {
                    selected[i] = 1;
                    break;
                }
            }

        }

        return selected;
    }
}
