/*
 * Presents two toggle buttons, checkup and disease, for a hospital entry and mirrors the choice
 * into a DailyRecordItem's hospital type. init binds the item and an OnCheckChangedListener and
 * applies the item's stored type. A click maps the button id to its string, reselects the buttons,
 * notifies the listener and then stores the string on the item. init must come before any click,
 * because the click handler writes to the item.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class HospitalTypeView extends LinearLayout {
    private static final String TAG = "HospitalTypeView";

    private Context mContext;
    private DailyRecordItem dailyRecordItem;
    private OnCheckChangedListener listener;

    private Button[] buttonType;
    private int selButId;

    View.OnClickListener onSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is called inside selectHospitalType, so it receives the new type before
            // the item's hospital type is set on the following line.
            String hospitalType = getSelectedButtonsString(v.getId());
            selectHospitalType(hospitalType);
            dailyRecordItem.setHospitalType(hospitalType);
        }
    };
    public interface OnTypeChangedListener {
        void onTypeChanged(String type);
    }
    public interface OnCheckChangedListener {
        void onCheckChanged(String type);
    }

    public HospitalTypeView(Context context) {
        super(context);
        initView(context);
    }

    public HospitalTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HospitalTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * Unknown or null types map to 0, which leaves both buttons deselected.
     */
    private int getButtonId(String type) {
        if ("checkup".equals(type)) {
            return R.id.rbCheckup;
        }  else if ("disease".equals(type)) {
            return R.id.rbDisease;
        }
        return 0;
    }

    private int getSelectedButtonId() {
        return selButId;
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.daily_item_editor_hospital_type, this, true);
        buttonType = new Button[]{ (Button) findViewById(R.id.rbCheckup),
                                      (Button) findViewById(R.id.rbDisease) };
        for (Button button : buttonType) {
            button.setOnClickListener(onSelectedListener);
        }
    }

    /**
     * Selects only the button matching the string. It notifies the listener on every call,
     * including the call from init with the stored value.
     */
    private void selectHospitalType(String hospitalType) {
        selButId = getButtonId(hospitalType);
        for (Button button : buttonType) {
            if (button.getId() == selButId)
                button.setSelected(true);
            else button.setSelected(false);
        }
        if (listener != null)
            listener.onCheckChanged(hospitalType);
    }

    /**
     * Returns null for any id other than the two buttons.
     */
    private String getSelectedButtonsString(int buttonId) {
        if(buttonId == R.id.rbCheckup) {
            return "checkup";
        } else if (buttonId == R.id.rbDisease) {
            return "disease";
        }
        return null;
    }

    public String getHospitalType() {
        return dailyRecordItem.getHospitalType();
    }

    public void init(DailyRecordItem dailyRecordItem, OnCheckChangedListener listener) {
        this.dailyRecordItem = dailyRecordItem;
        this.listener =listener;
        // Unlike the click path, this does not write to the item; it only reflects the item's
        // stored type and reports it to the listener.
        selectHospitalType(dailyRecordItem.getHospitalType());
    }
}
