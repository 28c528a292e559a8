/*
 * Builds an Android compound view for entering a pumped volume, either as one total or as separate
 * left and right amounts. The constructors inflate and wire the layout, but init must run before
 * the view is used: it loads the record's amounts, picks millilitres or the other unit from
 * settings, and sets the maximum, which stays 0 until then so every entry would clamp to 0. Text
 * watchers and step buttons keep mAmount, mLeftAmount and mRightAmount in step with the edit
 * fields, clamped to 0 through mMaxAmount, with left plus right counted together. Tapping the type
 * row switches modes, splitting or summing the amounts, and notifies the listener. The public
 * getters read back from the edit fields rather than the cached floats.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.AmountPref;

/**
 * Holds two entry layouts, one for the total and one for left plus right; only one is visible at a
 * time, chosen by mIsLRBoth.
 */
public class PumpingAmountView extends LinearLayout {

    private static final String TAG = "PumpingAmountView";

    /**
     * Called after the user taps the type row, with the new mode; true means left and right are
     * entered separately.
     */
    public interface OnAmountTypeChangedListener {
        void onChanged(boolean isLRBoth);
    }

    private DailyRecordItem mDailyRecordItem;

    /**
     * Record type taken from the item and passed to AmountPref as the key for the stored amount.
     */
    private String mType;
    /**
     * Total in the display unit; in left-and-right mode the watchers and add methods keep it equal
     * to mLeftAmount plus mRightAmount.
     */
    private float mAmount;
    private float mLeftAmount;
    private float mRightAmount;

    /**
     * Used by init when AmountPref returns a negative amount: 80 in millilitres, 3 otherwise.
     */
    private float mDefaultAmount;
    /**
     * Upper bound for the total, 700 in millilitres or 24 otherwise; in left-and-right mode it
     * bounds the sum of both sides.
     */
    private float mMaxAmount;

    /**
     * mUnit is only returned by getUnit; mUnitForString is the label shown next to the fields and
     * in the total line.
     */
    private String mUnit;
    private String mUnitForString;
    /**
     * Set from the standard volume unit setting in init; selects step sizes, integer or decimal
     * input, rounding and number formatting.
     */
    private boolean mIsMl;

    private boolean mIsLRBoth;
    private OnAmountTypeChangedListener mAmountTypeChangeListener;

    private TextView tvTotalAmount;
    private EditText etAmount;
    private TextView tvUnit;

    private EditText etLeftAmount;
    private TextView tvLeftUnit;
    private EditText etRightAmount;
    private TextView tvRightUnit;

    private Button btAmountMinus20;
    private Button btAmountMinus10;
    private Button btAmountMinus5;

    private Button btAmountPlus20;
    private Button btAmountPlus10;
    private Button btAmountPlus5;

    private Button btLeftMinus10;
    private Button btLeftMinus5;
    private Button btLeftPlus5;
    private Button btLeftPlus10;
    private Button btRightMinus10;
    private Button btRightMinus5;
    private Button btRightPlus5;
    private Button btRightPlus10;

    private LinearLayout lyTotalAmount;
    private LinearLayout lyBothAmount;

    private LinearLayout lyChangeType;
    private TextView tvChangedType;

    private Context mContext;

    public PumpingAmountView(Context context) {
        super(context);
        initView(context);
    }

    public PumpingAmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PumpingAmountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Watches the total field. Cleared text sets the amount to 0 without rewriting the field, so
     * the user can delete and retype. A value over the maximum is clamped and written back: with a
     * 700 ml cap, typing 800 sets 700. The write-back detaches this watcher, so it does not fire
     * again.
     */
    private TextWatcher onTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mAmount = 0;
            }
            else {
                mAmount = Util.parseFloatByLocale(etAmount.getText().toString());
                if (mAmount > mMaxAmount) {
                    mAmount = mMaxAmount;
                    updateUI_AmountToEditText();
                }
                else if (mAmount < 0){
                    mAmount = 0;
                    updateUI_AmountToEditText();
                }
            }
        }
    };

    /**
     * When the total field loses focus while empty, it gets "0"; that setText goes through the
     * watcher, which sets mAmount to 0.
     */
    private View.OnFocusChangeListener onAmountFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (TextUtils.isEmpty(etAmount.getText().toString())) {
                    etAmount.setText("0");
                }
            }
        }
    };

    /**
     * Watches the left field and clamps the left side so the two sides together stay within the
     * maximum. For example, with max 700 and right 400, typing 500 gives left 300. Math.max keeps
     * the left side at 0 if the right side alone already exceeds the maximum. The total and its
     * label are then recomputed on every change.
     */
    private TextWatcher onLeftTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mLeftAmount = 0;
            }
            else {
                mLeftAmount = Util.parseFloatByLocale(etLeftAmount.getText().toString());
                if (mLeftAmount + mRightAmount > mMaxAmount) {
                    mLeftAmount = Math.max(mMaxAmount - mRightAmount, 0);
                    updateUI_LeftAmountToEditText();
                }
                else if (mLeftAmount < 0){
                    mLeftAmount = 0;
                    updateUI_LeftAmountToEditText();
                }
            }
            mAmount = mLeftAmount + mRightAmount;
            updateUI_AmountChanged();
        }
    };

    /**
     * Restores "0" in the empty left field on focus loss, which also zeroes mLeftAmount through
     * the watcher.
     */
    private View.OnFocusChangeListener onLeftAmountFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (TextUtils.isEmpty(etLeftAmount.getText().toString())) {
                    etLeftAmount.setText("0");
                }
            }
        }
    };

    /**
     * Mirror of the left watcher for the right field: it clamps against mLeftAmount, then
     * recomputes the total and its label.
     */
    private TextWatcher onRightTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mRightAmount = 0;
            }
            else {
                mRightAmount = Util.parseFloatByLocale(etRightAmount.getText().toString());
                if (mRightAmount + mLeftAmount > mMaxAmount) {
                    mRightAmount = Math.max(mMaxAmount - mLeftAmount, 0);
                    updateUI_RightAmountToEditText();
                }
                else if (mRightAmount < 0){
                    mRightAmount = 0;
                    updateUI_RightAmountToEditText();
                }
            }
            mAmount = mLeftAmount + mRightAmount;
            updateUI_AmountChanged();
        }
    };

    /**
     * Restores "0" in the empty right field on focus loss.
     */
    private View.OnFocusChangeListener onRightAmountFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (TextUtils.isEmpty(etRightAmount.getText().toString())) {
                    etRightAmount.setText("0");
                }
            }
        }
    };

    /**
     * Only the total layout has this step: -20 in millilitres or -5 otherwise, matching the labels
     * set in updateUI_AddButtons.
     */
    private View.OnClickListener onAmountMinus20 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsMl) {
                addAmount(-20);
            }
            else {
                addAmount(-5);
            }
        }
    };

    /**
     * Shared by the total, left and right minus buttons. The view id chooses which amount moves;
     * the step is -10 in millilitres or -1 otherwise.
     */
    private View.OnClickListener onAmountMinus10 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float delta;
            if (mIsMl) {
                delta = -10;
            }
            else {
                delta = -1;
            }
            switch (v.getId()) {
                case R.id.btAmountMinus10:
                    addAmount(delta);
                    break;
                case R.id.btLeftMinus10:
                    addLeftAmount(delta);
                    break;
                case R.id.btRightMinus10:
                    addRightAmount(delta);
                    break;
            }
        }
    };

    /**
     * Shared smallest down step: -5 in millilitres or -0.25 otherwise, routed by view id like the
     * other shared steps.
     */
    private View.OnClickListener onAmountMinus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float delta;
            if (mIsMl) {
                delta = -5;
            }
            else {
                delta = -0.25f;
            }
            switch (v.getId()) {
                case R.id.btAmountMinus5:
                    addAmount(delta);
                    break;
                case R.id.btLeftMinus5:
                    addLeftAmount(delta);
                    break;
                case R.id.btRightMinus5:
                    addRightAmount(delta);
                    break;
            }
        }
    };

    /**
     * Shared smallest up step: +5 in millilitres or +0.25 otherwise.
     */
    private View.OnClickListener onAmountPlus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float delta;
            if (mIsMl) {
                delta = 5;
            }
            else {
                delta = 0.25f;
            }
            switch (v.getId()) {
                case R.id.btAmountPlus5:
                    addAmount(delta);
                    break;
                case R.id.btLeftPlus5:
                    addLeftAmount(delta);
                    break;
                case R.id.btRightPlus5:
                    addRightAmount(delta);
                    break;
            }
        }
    };

    /**
     * Shared middle up step: +10 in millilitres or +1 otherwise.
     */
    private View.OnClickListener onAmountPlus10 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float delta;
            if (mIsMl) {
                delta = 10;
            }
            else {
                delta = 1;
            }
            switch (v.getId()) {
                case R.id.btAmountPlus10:
                    addAmount(delta);
                    break;
                case R.id.btLeftPlus10:
                    addLeftAmount(delta);
                    break;
                case R.id.btRightPlus10:
                    addRightAmount(delta);
                    break;
            }
        }
    };

    /**
     * Total-only largest up step: +20 in millilitres or +5 otherwise.
     */
    private View.OnClickListener onAmountPlus20 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsMl) {
                addAmount(20);
            }
            else {
                addAmount(5);
            }
        }
    };

    /**
     * Switching to left and right splits the total typed in the field. The left side is half,
     * truncated to an integer in millilitres or passed through the fl oz string format otherwise,
     * and the right side takes the remainder so the sum is kept: 125 ml gives left 62 and right
     * 63. Switching back sums the two fields, clamps the sum to 0 through the maximum, and rounds
     * it through the fl oz format in the other unit.
     */
    private View.OnClickListener onTypeChanged = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsLRBoth = !mIsLRBoth;
            if (mIsLRBoth) {
                float amount = Util.parseFloatByLocale(etAmount.getText().toString());
                if (amount <= 0) {
                    mLeftAmount = 0;
                    mRightAmount = 0;
                }
                else {
                    mLeftAmount = amount / 2;
                    if (mIsMl) {
                        mLeftAmount = (int)mLeftAmount;
                    }
                    else {
                        String unitString = UnitUtils.getFlozString(mLeftAmount);
                        mLeftAmount = Util.parseFloatByLocale(unitString);
                    }
                    mRightAmount = amount - mLeftAmount;
                }
            }
            else {
                float leftAmount = Util.parseFloatByLocale(etLeftAmount.getText().toString());
                float rightAmount = Util.parseFloatByLocale(etRightAmount.getText().toString());
                mAmount = leftAmount + rightAmount;
                if (mAmount <= 0) {
                    mAmount = 0;
                }
                else if (mAmount > mMaxAmount) {
                    mAmount = mMaxAmount;
                }
                if (!mIsMl) {
                    String unitString = UnitUtils.getFlozString(mAmount);
                    mAmount = Util.parseFloatByLocale(unitString);
                }
            }
            // Redraws the fields from the new values before the listener hears of the change.
            updateUI_AmountType();

            if (mAmountTypeChangeListener != null) {
                mAmountTypeChangeListener.onChanged(mIsLRBoth);
            }
        }
    };

    /**
     * Inflates the layout into this view, binds both entry layouts and the type row, and sets the
     * step button labels.
     */
    private void initView(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_pumping_amount, this, true);

        tvTotalAmount = (TextView)findViewById(R.id.tvTotalAmount);
        lyTotalAmount = (LinearLayout)findViewById(R.id.lyTotalAmount);
        lyBothAmount  = (LinearLayout)findViewById(R.id.lyBothAmount);

        initView_totalAmount();
        initView_bothAmount();

        // Converts the screen width to dp; at 320 dp or less, such as 720 px at density 2.25, the
        // two smallest total steps are hidden to save space.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidthDip = (int) (dm.widthPixels / dm.density);
        if (screenWidthDip <= 320) {
            btAmountMinus5.setVisibility(View.GONE);
            btAmountPlus5.setVisibility(View.GONE);
        }

        lyChangeType = (LinearLayout)findViewById(R.id.lyChangeType);
        tvChangedType = (TextView)findViewById(R.id.tvAmountType);

        lyChangeType.setOnClickListener(onTypeChanged);

        updateUI_AddButtons();
    }

    /**
     * Binds the total layout and attaches its watcher, focus listener and six step buttons.
     */
    private void initView_totalAmount() {
        btAmountMinus20 = (Button)findViewById(R.id.btAmountMinus20);
        btAmountMinus10 = (Button)findViewById(R.id.btAmountMinus10);
        btAmountMinus5  = (Button)findViewById(R.id.btAmountMinus5);

        etAmount  = (EditText)findViewById(R.id.etAmount);
        tvUnit    = (TextView)findViewById(R.id.tvUnit);

        btAmountPlus5  = (Button)findViewById(R.id.btAmountPlus5);
        btAmountPlus10 = (Button)findViewById(R.id.btAmountPlus10);
        btAmountPlus20 = (Button)findViewById(R.id.btAmountPlus20);

        etAmount.addTextChangedListener(onTextWatcher);
        etAmount.setOnFocusChangeListener(onAmountFocusChangeListener);

        btAmountMinus20.setOnClickListener(onAmountMinus20);
        btAmountMinus10.setOnClickListener(onAmountMinus10);
        btAmountMinus5.setOnClickListener(onAmountMinus5);
        btAmountPlus5.setOnClickListener(onAmountPlus5);
        btAmountPlus10.setOnClickListener(onAmountPlus10);
        btAmountPlus20.setOnClickListener(onAmountPlus20);

        // mIsMl is still false during construction, so the decimal setup applies here; init sets
        // the input type again once the unit is known.
        if (mIsMl) {
            etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
            etAmount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        }
        else {
            int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            etAmount.setInputType(type);
            etAmount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
        }
    }

    /**
     * Binds both side layouts. The left and right buttons share the total's minus/plus 5 and 10
     * listeners, which tell them apart by view id.
     */
    private void initView_bothAmount() {
        etLeftAmount = (EditText)findViewById(R.id.etLeftAmount);
        tvLeftUnit = (TextView)findViewById(R.id.tvLeftUnit);
        btLeftMinus10 = (Button)findViewById(R.id.btLeftMinus10);
        btLeftMinus5 = (Button)findViewById(R.id.btLeftMinus5);
        btLeftPlus5 = (Button)findViewById(R.id.btLeftPlus5);
        btLeftPlus10 = (Button)findViewById(R.id.btLeftPlus10);

        etLeftAmount.addTextChangedListener(onLeftTextWatcher);
        etLeftAmount.setOnFocusChangeListener(onLeftAmountFocusChangeListener);
        btLeftMinus10.setOnClickListener(onAmountMinus10);
        btLeftMinus5.setOnClickListener(onAmountMinus5);
        btLeftPlus5.setOnClickListener(onAmountPlus5);
        btLeftPlus10.setOnClickListener(onAmountPlus10);

        etRightAmount = (EditText)findViewById(R.id.etRightAmount);
        tvRightUnit = (TextView)findViewById(R.id.tvRightUnit);
        btRightMinus10 = (Button)findViewById(R.id.btRightMinus10);
        btRightMinus5 = (Button)findViewById(R.id.btRightMinus5);
        btRightPlus5 = (Button)findViewById(R.id.btRightPlus5);
        btRightPlus10 = (Button)findViewById(R.id.btRightPlus10);

        etRightAmount.addTextChangedListener(onRightTextWatcher);
        etRightAmount.setOnFocusChangeListener(onRightAmountFocusChangeListener);
        btRightMinus10.setOnClickListener(onAmountMinus10);
        btRightMinus5.setOnClickListener(onAmountMinus5);
        btRightPlus5.setOnClickListener(onAmountPlus5);
        btRightPlus10.setOnClickListener(onAmountPlus10);

        if (mIsMl) {
            etLeftAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
            etLeftAmount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
            etRightAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
            etRightAmount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        }
        else {
            int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            etLeftAmount.setInputType(type);
            etLeftAmount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
            etRightAmount.setInputType(type);
            etRightAmount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
        }
    }

    /**
     * Labels must match the deltas in the click listeners. The field names follow the millilitre
     * steps, while the other unit shows -5, -1, -0.25, +0.25, +1, +5.
     */
    private void updateUI_AddButtons() {
        if (mIsMl) {
            btAmountMinus20.setText("-20");
            btAmountMinus10.setText("-10");
            btAmountMinus5.setText("-5");

            btAmountPlus5.setText("+5");
            btAmountPlus10.setText("+10");
            btAmountPlus20.setText("+20");

            btLeftMinus10.setText("-10");
            btLeftMinus5.setText("-5");

            btLeftPlus5.setText("+5");
            btLeftPlus10.setText("+10");

            btRightMinus10.setText("-10");
            btRightMinus5.setText("-5");

            btRightPlus5.setText("+5");
            btRightPlus10.setText("+10");
        }
        else {
            btAmountMinus20.setText("-5");
            btAmountMinus10.setText("-1");
            btAmountMinus5.setText("-0.25");

            btAmountPlus5.setText("+0.25");
            btAmountPlus10.setText("+1");
            btAmountPlus20.setText("+5");

            btLeftMinus10.setText("-1");
            btLeftMinus5.setText("-0.25");

            btLeftPlus5.setText("+0.25");
            btLeftPlus10.setText("+1");

            btRightMinus10.setText("-1");
            btRightMinus5.setText("-0.25");

            btRightPlus5.setText("+0.25");
            btRightPlus10.setText("+1");
        }
    }

    /**
     * Starts from mAmount, but restarts from 0 if either the field text or mAmount is negative. It
     * adds the step and clamps the result to 0 through mMaxAmount: at 690 with a 700 cap, +20
     * gives 700. It then writes the result into the field without triggering the watcher.
     */
    private void addAmount(float delta) {
        float oldAmount = mAmount;
        float currentAmount = getAmount();
        float newAmount;
        if (currentAmount < 0 || oldAmount < 0) {
            newAmount = 0;
        }
        else {
            newAmount = oldAmount;
        }
        newAmount += delta;
        String debug = String.format("%.1f", newAmount) + "(" + delta + ")";
        if (newAmount < 0) {
            newAmount = 0;
        }
        else if (newAmount > mMaxAmount) {
            newAmount = mMaxAmount;
        }

        mAmount = newAmount;
        updateUI_AmountToEditText();
    }

    /**
     * Same stepping as addAmount for the left side, but the upper clamp leaves room for the right
     * side: left becomes at most max minus right, and never below 0. The total and its label
     * follow.
     */
    private void addLeftAmount(float delta) {
        float oldLeftAmount = mLeftAmount;
        float currentLeftAmount = Util.parseFloatByLocale(etLeftAmount.getText().toString());
        float newLeftAmount;
        if (currentLeftAmount < 0 || oldLeftAmount < 0) {
            newLeftAmount = 0;
        }
        else {
            newLeftAmount = oldLeftAmount;
        }
        newLeftAmount += delta;
        String debug = String.format("%.1f", newLeftAmount) + "(" + delta + ")";
        if (newLeftAmount < 0) {
            newLeftAmount = 0;
        }
        else if (newLeftAmount + mRightAmount > mMaxAmount) {
            newLeftAmount = Math.max(mMaxAmount - mRightAmount, 0);
        }

        mLeftAmount = newLeftAmount;
        mAmount = mLeftAmount + mRightAmount;
        updateUI_LeftAmountToEditText();
        updateUI_AmountChanged();
    }

    /**
     * Right-side counterpart of addLeftAmount, clamped against mLeftAmount.
     */
    private void addRightAmount(float delta) {
        float oldRightAmount = mRightAmount;
        float currentRightAmount = Util.parseFloatByLocale(etRightAmount.getText().toString());
        float newRightAmount;
        if (currentRightAmount < 0 || oldRightAmount < 0) {
            newRightAmount = 0;
        }
        else {
            newRightAmount = oldRightAmount;
        }
        newRightAmount += delta;
        String debug = String.format("%.1f", newRightAmount) + "(" + delta + ")";
        if (newRightAmount < 0) {
            newRightAmount = 0;
        }
        else if (newRightAmount + mLeftAmount > mMaxAmount) {
            newRightAmount = Math.max(mMaxAmount - mLeftAmount, 0);
        }

        mRightAmount = newRightAmount;
        mAmount = mLeftAmount + mRightAmount;
        updateUI_RightAmountToEditText();
        updateUI_AmountChanged();
    }

    /**
     * Shows the total line only in left-and-right mode, as the localized "total" text, the
     * formatted amount and the unit label.
     */
    private void updateUI_AmountChanged() {
        if (mIsLRBoth) {
            String str = mContext.getString(R.string.total) + " " + getAmountStringByLocale(mAmount) + mUnitForString;
            tvTotalAmount.setText(str);
        }
    }

    /**
     * Detaching the watcher around setText keeps a programmatic write from re-running the clamp
     * logic and calling back into this method.
     */
    private void updateUI_AmountToEditText() {
        etAmount.removeTextChangedListener(onTextWatcher);
        etAmount.setText(getAmountStringByLocale(mAmount));
        etAmount.addTextChangedListener(onTextWatcher);
    }

    /**
     * Same detach-write-reattach pattern for the left field.
     */
    private void updateUI_LeftAmountToEditText() {
        etLeftAmount.removeTextChangedListener(onLeftTextWatcher);
        etLeftAmount.setText(getAmountStringByLocale(mLeftAmount));
        etLeftAmount.addTextChangedListener(onLeftTextWatcher);
    }

    /**
     * Same detach-write-reattach pattern for the right field.
     */
    private void updateUI_RightAmountToEditText() {
        etRightAmount.removeTextChangedListener(onRightTextWatcher);
        etRightAmount.setText(getAmountStringByLocale(mRightAmount));
        etRightAmount.addTextChangedListener(onRightTextWatcher);
    }

    /**
     * Swaps the visible layout, sets the type row text, and writes the cached amounts into the
     * fields now shown. In left-and-right mode it also refreshes the total line.
     */
    private void updateUI_AmountType() {
        if (mIsLRBoth) {
            tvTotalAmount.setVisibility(VISIBLE);
            tvChangedType.setText(R.string.mother_milk_pump_amount_type_total);
            lyTotalAmount.setVisibility(GONE);
            lyBothAmount.setVisibility(VISIBLE);
            updateUI_LeftAmountToEditText();
            updateUI_RightAmountToEditText();
            updateUI_AmountChanged();
        }
        else {
            tvTotalAmount.setVisibility(GONE);
            tvChangedType.setText(R.string.mother_milk_pump_amount_type_left_and_right);
            lyTotalAmount.setVisibility(VISIBLE);
            lyBothAmount.setVisibility(GONE);
            updateUI_AmountToEditText();
        }
    }

    public boolean isAmountTypeIsBoth() {
        return mIsLRBoth;
    }

    /**
     * Reads the fields instead of the cached floats, so it returns whatever text is showing,
     * summed across both sides in left-and-right mode.
     */
    public float getAmount() {
        float amount;
        if (mIsLRBoth) {
            amount = Util.parseFloatByLocale(etLeftAmount.getText().toString()) + Util.parseFloatByLocale(etRightAmount.getText().toString());
        }
        else {
            amount = Util.parseFloatByLocale(etAmount.getText().toString());
        }
        return amount;
    }

    public String getUnit() {
        return mUnit;
    }

    /**
     * Returns 0 in total mode, whatever mLeftAmount still holds.
     */
    public float getLeftAmount() {
        if (mIsLRBoth) {
            return Util.parseFloatByLocale(etLeftAmount.getText().toString());
        }
        return 0;
    }

    /**
     * Returns 0 in total mode, whatever mRightAmount still holds.
     */
    public float getRightAmount() {
        if (mIsLRBoth) {
            return Util.parseFloatByLocale(etRightAmount.getText().toString());
        }
        return 0;
    }

    /**
     * Formats for display and for rounding round-trips: standard value format in millilitres, fl
     * oz format otherwise.
     */
    private String getAmountStringByLocale(float amount) {
        if (mIsMl) {
            return UnitUtils.getStandardValueString(amount);
        }
        else {
            return UnitUtils.getFlozString(amount);
        }
    }

    /**
     * Loads the item, converts its stored amounts from the item's unit into the current one, and
     * derives the total from AmountPref. A negative total falls back to the default, and a total
     * over the maximum is capped. Any positive side forces left-and-right mode even if isLRBoth is
     * false. The method then sets up labels, input rules, the visible layout and the step labels.
     */
    public void init(DailyRecordItem item, boolean isLRBoth, OnAmountTypeChangedListener listener) {
        mDailyRecordItem = item;
        mType = item.getType();
        mAmount = item.getAmount();
        mLeftAmount = item.getLeftAmount();
        mRightAmount = item.getRightAmount();
        String unit = item.getVolumeUnit();

        mUnit = UnitUtils.getSystemVolumeUnit(mContext);
        mUnitForString = UnitUtils.getVolumeUnit(mContext);

        mIsMl = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        if (mIsMl) {
            mDefaultAmount = 80;
            mMaxAmount = 700;
        }
        else {
            mDefaultAmount = 3;
            mMaxAmount = 24;
        }

        mIsLRBoth = isLRBoth;
        mAmountTypeChangeListener = listener;

        // The AmountPref result replaces the converted item amount as the starting total.
        float amount = mAmount;
        amount = UnitUtils.convertVolumeUnitValue(amount, unit);
        mAmount = AmountPref.getAmountFromPref(mContext, mType, amount);
        if (mAmount < 0) {
            mAmount = mDefaultAmount;
        }
        if (mAmount > mMaxAmount) {
            mAmount = mMaxAmount;
        }

        String debug = "init: mType=" + mType + ", amount=" + amount;

        float leftAmount = mLeftAmount;
        float rightAmount = mRightAmount;
        leftAmount = UnitUtils.convertVolumeUnitValue(leftAmount, unit);
        rightAmount = UnitUtils.convertVolumeUnitValue(rightAmount, unit);

        debug = "init: leftAmount=" + leftAmount + ", leftAmount=" + rightAmount;

        // A positive side means the record was saved per side, so left-and-right mode overrides
        // the caller's flag.
        if (leftAmount > 0 || rightAmount > 0) {
            mIsLRBoth = true;
        }

        mLeftAmount = leftAmount;
        mRightAmount = rightAmount;

        if (mIsLRBoth) {
            // A total with no sides is split as in onTypeChanged: in millilitres 125 gives 62 and
            // 63; in the other unit left is half passed through the fl oz format.
            if (mAmount > 0 && leftAmount <= 0 && rightAmount <= 0) {
                mLeftAmount = mAmount / 2;
                if (mIsMl) {
                    mLeftAmount = (int)mLeftAmount;
                }
                else {
                    String unitString = UnitUtils.getFlozString(mLeftAmount);
                    mLeftAmount = Util.parseFloatByLocale(unitString);
                }
                mRightAmount = mAmount - mLeftAmount;
            }
            else {
                // The total is rebuilt from each side rounded through its display format, so it
                // matches the text the fields will show.
                String unitString = getAmountStringByLocale(leftAmount);
                float leftF = Util.parseFloatByLocale(unitString);
                unitString = getAmountStringByLocale(rightAmount);
                float rightF = Util.parseFloatByLocale(unitString);
                mAmount = leftF + rightF;
            }
        }

        tvUnit.setText(mUnitForString);
        tvLeftUnit.setText(mUnitForString);
        tvRightUnit.setText(mUnitForString);

        // Applies the input rules again now that mIsMl is set: integers of up to 4 characters in
        // millilitres, decimals of up to 5 characters otherwise.
        for (EditText et : new EditText[] {etAmount, etLeftAmount, etRightAmount}) {
            et.setInputType(mIsMl ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mIsMl ? 4 : 5)});
        }

        // updateUI_AmountType writes the fields with watchers detached, so loading does not run
        // the clamp logic a second time.
        updateUI_AmountType();
        updateUI_AddButtons();
    }
}
