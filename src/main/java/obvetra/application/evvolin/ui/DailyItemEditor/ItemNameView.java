/*
 * Shows an editable name for a daily record item, with a title, a hint and an add-alarm button
 * adjusted to the item's type. init fills the text from the item and picks the label resources.
 * Callers read the edited name back through getItemName or take the EditText itself, and attach a
 * handler to the alarm button through setOnAddAlarm.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class ItemNameView extends LinearLayout {
    private static final String TAG = "ItemNameView";

    private Context mContext;
    private EditText etItemName;
    private ImageButton btAddAlarm;

    public ItemNameView(Context context) {
        super(context);
        initView(context);
    }

    public ItemNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ItemNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.daily_item_editor_item_name, this, true);
        etItemName = (EditText) findViewById(R.id.etItemName);
        btAddAlarm = (ImageButton) findViewById(R.id.btAddAlarm);
    }
    /**
     * Exposes the field itself, so text changed through it shows up in getItemName.
     */
    public EditText getEditText() {
        return this.etItemName;
    }
    public String getItemName() {
        return etItemName.getText().toString();
    }
    /**
     * Sets the name before choosing labels. The etc and weaning types show the alarm button, snack
     * and play hide it, and each of these four types sets its own hint.
     */
    public void init(DailyRecordItem item) {
        etItemName.setText(item.getItemName());
        TextView tvItemName = (TextView) findViewById(R.id.tvItemNameTitle);
        if ("etc".equals(item.getType())) {
            tvItemName.setText(R.string.etc_item);
            btAddAlarm.setVisibility(VISIBLE);
            etItemName.setHint(R.string.hint_for_etc_item);
        } else if ("weaning".equals(item.getType())) {
            tvItemName.setText(R.string.food_type);
            btAddAlarm.setVisibility(VISIBLE);
            etItemName.setHint(R.string.hint_for_food_type);
        } else if ("snack".equals(item.getType())) {
            tvItemName.setText(R.string.snack_type);
            btAddAlarm.setVisibility(GONE);
            etItemName.setHint(R.string.hint_for_snack_item);
        } else if ("play".equals(item.getType())) {
            tvItemName.setText(R.string.play_type);
            btAddAlarm.setVisibility(GONE);
            etItemName.setHint(R.string.hint_for_play_item);
        }
        else {
            tvItemName.setText("???");
            btAddAlarm.setVisibility(GONE);
        }
    }

    /**
     * init sets the button's visibility, so a listener attached here only receives clicks for
     * types that show the button.
     */
    public void setOnAddAlarm(OnClickListener listener) {
        btAddAlarm.setOnClickListener(listener);
    }
}
