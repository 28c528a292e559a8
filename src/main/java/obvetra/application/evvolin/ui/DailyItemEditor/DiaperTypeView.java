/*
 * Shows three toggle buttons for a diaper entry (pee, poo, both) plus a settings area, and keeps
 * the chosen button in step with a DailyRecordItem's waste field. init binds the item and
 * listener, writes the item's current value back through selectType and reports it. After that, a
 * button click maps the clicked id to a string, stores it on the item, marks only that button
 * selected and passes the new value to the listener. The settings area only forwards its click.
 * init must run before any button click, because the click handler reads the item.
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

public class DiaperTypeView extends LinearLayout {
    private static final String TAG = "DiaperTypeView";

    private Context mContext;
    private DailyRecordItem dailyRecordItem;
    private OnDiaperViewChangedListener listener;

    private Button[] buttonType;
    private int selButId;
    private View vSetting;

    /**
     * Clicking rbPoo, for example, runs selectType(R.id.rbPoo): the item's waste becomes "poo",
     * only that button is selected, and the listener then receives "poo" read back from the item.
     */
    View.OnClickListener onSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectType(v.getId());
            if (listener != null)
                listener.onCheckChanged(dailyRecordItem.getWaste());
        }
    };
    View.OnClickListener onSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onSettingClick();
        }
    };

    public interface OnDiaperViewChangedListener {
        void onCheckChanged(String diaperType);
        void onSettingClick();
    }

    public DiaperTypeView(Context context) {
        super(context);
        initView(context);
    }

    public DiaperTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DiaperTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * Maps a waste string to its button id. Null or any other string yields 0, which matches no
     * inflated button id, so every button ends up deselected.
     */
    private int getButtonId(String type) {
        if ("pee".equals(type)) {
            return R.id.rbPee;
        } else if ("poo".equals(type)) {
            return R.id.rbPoo;
        } else if ("both".equals(type)) {
            return R.id.rbBoth;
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

        inflater.inflate(R.layout.daily_item_editor_diaper_type, this, true);
        buttonType = new Button[]{ (Button) findViewById(R.id.rbPee),
                                      (Button) findViewById(R.id.rbPoo),
                                      (Button) findViewById(R.id.rbBoth) };
        // All three buttons share one click handler, which tells them apart by view id.
        for (Button button : buttonType) {
            button.setOnClickListener(onSelectedListener);
        }

        vSetting = findViewById(R.id.lySetting);
        vSetting.setOnClickListener(onSettingClickListener);
    }

    /**
     * Handles clicks. It writes the string for the clicked id to the item before updating the
     * selection, and unlike the string overload it leaves the poo color untouched.
     */
    private void selectType(int selectedButtonId) {
        dailyRecordItem.setWaste(getSelectedTypeString(selectedButtonId));
        selButId = selectedButtonId;
        for (Button button : buttonType) {
            if (button.getId() == selButId)
                button.setSelected(true);
            else button.setSelected(false);
        }
    }
    private void selectType(String diaperString) {
        dailyRecordItem.setWaste(diaperString);
        // Choosing pee also clears any stored poo color on the item.
        if ("pee".equals(diaperString))
            dailyRecordItem.setPooColor("");
        // The waste is read back from the item rather than taken from the argument, so the button
        // state reflects what the item holds.
        selButId = getButtonId(dailyRecordItem.getWaste());
        for (Button button : buttonType) {
            if (button.getId() == selButId)
                button.setSelected(true);
            else button.setSelected(false);
        }
    }
    /**
     * Reverse of getButtonId. It returns null for an id that is none of the three buttons.
     */
    private String getSelectedTypeString(int buttonId) {
        if (buttonId == R.id.rbPee) {
            return "pee";
        } else if (buttonId == R.id.rbPoo) {
            return "poo";
        } else if (buttonId == R.id.rbBoth) {
            return"both";
        }
        return null;
    }

    public String getWasteType() {
        return dailyRecordItem.getWaste();
    }

    public void init(DailyRecordItem dailyRecordItem, OnDiaperViewChangedListener listener) {
        this.dailyRecordItem = dailyRecordItem;
        this.listener = listener;
        // Writes the item's own waste back through selectType, which also clears the poo color
        // when the waste is pee. It then reports the value even though the user has not clicked.
        selectType(dailyRecordItem.getWaste());
        if (listener != null)
            listener.onCheckChanged(dailyRecordItem.getWaste());
    }

    /**
     * Replaces only the listener; the item and the selection set by init stay as they are.
     */
    public void setListener(OnDiaperViewChangedListener listener) {
        this.listener = listener;
    }

}
