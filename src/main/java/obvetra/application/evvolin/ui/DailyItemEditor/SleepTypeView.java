/*
 * Shows two buttons, for night sleep and for a nap, keeps only the matching one selected, and
 * writes the chosen type into the DailyRecordItem passed to init. A type string maps to a button
 * id and back through getButtonId and getSelectedButtonsString. selectSleepType updates the
 * selection state and notifies the listener, both during init and on each tap.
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

public class SleepTypeView extends LinearLayout {
    private static final String TAG = "TypeSelectView";
    private Context mContext;
    private DailyRecordItem dailyRecordItem;
    private OnCheckChangedListener listener;
    private String mType;
    private Button[] buttonType;
    /**
     * Id of the selected button, or 0 when the type is neither night nor day.
     */
    private int selButId;

    public interface OnCheckChangedListener{
        void onCheckChanged(String sleepType);
    }

    // code to create new view programmatically
    public SleepTypeView(Context context) {
        super(context);
        initView(context);
    }

    // code to initiate view from xml
    public SleepTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // code to initiate view from xml
    public SleepTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Only "night" and "day" are recognized. Any other value, including null, gives 0, which
     * matches no button.
     */
    private int getButtonId(String type){
        if("night".equals(type)){
            return R.id.rbNightSleep;
        } else if("day".equals(type)){
            return R.id.rbNap;
        } else {
            return 0;
        }
    }

    private int getSelectedButtonId(){
        return selButId;
    }

    private String getSelectedButtonsString(int id){
        if (id == R.id.rbNightSleep){
            return "night";
        } else if (id == R.id.rbNap){
            return "day";
        }
        return null;
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.daily_item_editor_sleep_type, this, true);

        buttonType = new Button[] {
                (Button)findViewById(R.id.rbNightSleep),
                (Button)findViewById(R.id.rbNap),
        };

        for(Button button : buttonType) {
            button.setOnClickListener(onSelectedListener);
        }
    }

    View.OnClickListener onSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Selection and the listener run before the item is updated. The item comes from init,
            // so init must run before any tap.
            int id = view.getId();
            String selectedString = getSelectedButtonsString(id);
            selectSleepType(selectedString);
            dailyRecordItem.setSleepType(selectedString);
        }
    };

    private void selectSleepType (String type){
        selButId = getButtonId(type);
        // Every button is deselected except the match, so with id 0 none stays selected.
        for (Button btn : buttonType) {
            if (btn.getId() == selButId){
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }

        // The listener is optional. It is also called with the initial value during init, and with
        // null when the type is unrecognized.
        if(listener != null){
            listener.onCheckChanged(type);
        }
    }


    public void init(DailyRecordItem dailyRecordItem, OnCheckChangedListener listener){
        this.dailyRecordItem = dailyRecordItem;
        this.listener = listener;
        mType = dailyRecordItem.getType();
        // Shows the stored sleep type without writing it back to the item.
        selectSleepType(dailyRecordItem.getSleep());
    }

    public void setListener(OnCheckChangedListener listener) {
        this.listener = listener;
    }
}
