package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CheckBox;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * The amount editor of dried milk. Besides the amount it offers a target amount: when it is
 * checked, the amount is kept and every dried milk record added from the buttons starts with it
 * (ActivityRecordDatabaseHelper.addNewEvent).
 */
public class DriedMilkAmountView extends AmountView {

    private static final String PREF_NAME = "evvolin_pref_local";
    private static final String PREF_KEY_TARGET_AMOUNT_ENABLED = "DriedMilkTargetAmountEnabled";
    private static final String PREF_KEY_TARGET_AMOUNT = "DriedMilkTargetAmount";
    private static final String PREF_KEY_TARGET_AMOUNT_UNIT = "DriedMilkTargetAmountUnit";

    private CheckBox cbTargetAmount;

    public DriedMilkAmountView(Context context) {
        super(context);
        initTargetView(context);
    }

    public DriedMilkAmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTargetView(context);
    }

    public DriedMilkAmountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTargetView(context);
    }

    private void initTargetView(Context context) {
        setOrientation(VERTICAL);
        cbTargetAmount = new CheckBox(context);
        cbTargetAmount.setText(R.string.records_dried_milk_target_amount);
        addView(cbTargetAmount);
    }

    @Override
    public void init(DailyRecordItem dailyRecordItem) {
        super.init(dailyRecordItem);
        cbTargetAmount.setChecked(loadTargetAmountEnabled(getContext(), false));
    }

    /**
     * Stores whether the target is used and, when it is, the amount now entered, in the current
     * volume unit.
     */
    public void saveTargetAmount() {
        SharedPreferences.Editor editor = getPref(getContext()).edit();
        editor.putBoolean(PREF_KEY_TARGET_AMOUNT_ENABLED, cbTargetAmount.isChecked());
        if (cbTargetAmount.isChecked()) {
            editor.putFloat(PREF_KEY_TARGET_AMOUNT, getAmount());
            editor.putString(PREF_KEY_TARGET_AMOUNT_UNIT, UnitUtils.getSystemVolumeUnit(getContext()));
        }
        editor.apply();
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean loadTargetAmountEnabled(Context context, boolean defaultValue) {
        return getPref(context).getBoolean(PREF_KEY_TARGET_AMOUNT_ENABLED, defaultValue);
    }

    /**
     * The target in the current volume unit, or defaultAmount when none is stored.
     */
    public static float loadTargetAmount(Context context, int defaultAmount) {
        SharedPreferences pref = getPref(context);
        if (!pref.contains(PREF_KEY_TARGET_AMOUNT)) {
            return defaultAmount;
        }
        return UnitUtils.convertVolumeUnitValue(pref.getFloat(PREF_KEY_TARGET_AMOUNT, defaultAmount),
                pref.getString(PREF_KEY_TARGET_AMOUNT_UNIT, null));
    }
}
