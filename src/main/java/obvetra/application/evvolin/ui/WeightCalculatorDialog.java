/*
 * Computes a baby's weight by subtracting the mother's weight from the weight of mother and baby
 * together, inside a dialog, and hands the result to a listener. Each weight can be entered as a
 * decimal, or, when the switch is on and the standard unit is not in use, as whole units plus
 * sixteenths in separate fields. Text watchers on the combined and mother fields copy parsed
 * values into shared float fields and recompute the baby fields on every edit. Typing into a baby
 * field instead clears the other inputs, so the OK handler takes the baby value as entered.
 * Toggling the switch saves the choice to shared preferences and converts the values already shown
 * between the two formats.
 */
package obvetra.application.evvolin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;

public class WeightCalculatorDialog {
    private static final String TAG = "WeightCalculatorDialog";
    final Context mContext;
    private final Dialog mDialog;
    private DialogListener mDialogListener;
    private EditText etBoth;
    private EditText etMom;
    private EditText etBaby;
    private EditText etBothOz;
    private EditText etMomOz;
    private EditText etBabyOz;
    /**
     * Read once at construction; when true the sixteenths switch is hidden and every weight is a
     * plain decimal.
     */
    private boolean mIsStandardWeightUnitUsed;
    private String mWeightUnitForUI;
    private String mDecimalSeperatorByLocale;
    /**
     * Last parsed values of the combined and mother fields, kept in step by the watchers and by
     * changeUIFromOz; in sixteenths mode they hold the whole part, and the Oz fields hold the
     * sixteenths.
     */
    private float mBothWeight;
    private float mMomWeight;
    private float mBothWeightOz;
    private float mMomWeightOz;

    private TextView tvWarning;

    private CustomTextWatcher mMomTextWatcher;  //mom's weight watcher
    private CustomTextWatcher mBothTextWatcher; //both weight watcher
    private CustomTextWatcher mMomOzTextWatcher;    //mom's weight oz watcher
    private CustomTextWatcher mBothOzTextWatcher;   //both weight oz watcher

    /**
     * Time of the last accepted OK press on the elapsedRealtime clock, used to ignore presses less
     * than 1000 ms apart.
     */
    private long mLastClickTime;

    private Switch swUseOz;
    private View lyBothOz, lyMomOz, lyBabyOz;

    private static final String PREF_KEY_USE_OZ = "pref_key_baby_weight_calculate_use_oz";

    /**
     * Strings and preferences go through the application context, while the Dialog itself is built
     * on the activity, because a dialog window needs an activity context; callers must still call
     * show().
     */
    public WeightCalculatorDialog(Activity activity, WeightCalculatorDialog.DialogListener listener) {
        mContext = activity.getApplicationContext();
        mIsStandardWeightUnitUsed = SettingsUtil.getInstance().getStandardWeightUnitUsed();
        mWeightUnitForUI = UnitUtils.getWeightUnit(mContext);
        mDecimalSeperatorByLocale = Util.getDecimalSeperatorByLocale();

        mDialog = new Dialog(activity, R.style.ActivityDialog);

        mDialog.setContentView(R.layout.weight_calculator_layout);

        Window window = mDialog.getWindow();

        // Called after setContentView so the window spans the screen width and is only as tall as
        // its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.mDialogListener = listener;
        initViews();

    }

    /**
     * Receives the baby weight in the unit shown in the dialog, as a combined decimal (sixteenths
     * already divided by 16), or 0 when the inputs could not give a positive difference.
     */
    public interface DialogListener {
        void onFinishDialog(float baby_weight);
    }

    /**
     * Rewrites the baby fields from the stored weights; on invalid input it returns early, leaving
     * the baby fields unchanged and showing a warning instead.
     */
    private void updateBabyWeightUIFromCalcuate() {
        CharSequence babyWeightValueStr = "";
        float bothWeightValue = 0.0f;
        float momWeightValue = 0.0f;
        bothWeightValue = getBothWeight();
        momWeightValue = getMomWeight();
        boolean isUseOz = !mIsStandardWeightUnitUsed && swUseOz.isChecked();
        if (checkEditTextValue(bothWeightValue, momWeightValue)) {
            return;
        }

        // The baby watchers are detached while the result is written, since they would otherwise
        // treat the write as user input and clear the combined and mother fields.
        etBaby.removeTextChangedListener(mCustomWatcher);
        etBabyOz.removeTextChangedListener(mCustomWatcherOz);

        if (isUseOz) {
            // Both sides are turned into decimals before subtracting, e.g. 20 + 8/16 = 20.5 minus
            // 12 + 12/16 = 12.75 gives 7.75.
            float diffValue = (mBothWeight + mBothWeightOz / 16) - (mMomWeight + mMomWeightOz / 16);
            float diffValueTmpInt = (int) diffValue;

            babyWeightValueStr = mContext.getString(R.string.format_float_value_d_point_1, diffValueTmpInt);
            etBaby.setText(babyWeightValueStr);

            // The fraction goes back to sixteenths: 7.75 becomes 7 in the whole field and 0.75 *
            // 16 = 12 in the sixteenths field.
            float diffValueTmpOz = (diffValue - diffValueTmpInt) * 16;
            babyWeightValueStr = mContext.getString(R.string.format_float_value_d_point_1, diffValueTmpOz);
            etBabyOz.setText(babyWeightValueStr);
        } else {
            // Plain mode shows the difference with two decimals in the whole field only.
            babyWeightValueStr = mContext.getString(R.string.format_float_value_d_point_2,
                    bothWeightValue - momWeightValue);
            etBaby.setText(babyWeightValueStr);
        }
        etBaby.addTextChangedListener(mCustomWatcher);
        etBabyOz.addTextChangedListener(mCustomWatcherOz);
    }

    /* returns true if there is any errors */
    private boolean checkEditTextValue(float bothWeightValue, float momWeightValue) {
        // Checks run in this order, so a missing mother weight is reported before a missing
        // combined weight; equal weights pass and give a baby weight of 0.
        if (momWeightValue <= 0.0f) {
            tvWarning.setText(R.string.enter_weight_of_mother_only);
            return true;
        }
        if (bothWeightValue <= 0.0f) {
            tvWarning.setText(R.string.enter_both_weight);
            return true;
        }
        if (momWeightValue > bothWeightValue) {
            tvWarning.setText(R.string.both_weight_is_less_than_mother_only);
            return true;
        }
        tvWarning.setText("");
        return false;
    }

    private void updateViewFromOzSetting(boolean isChecked) {
        lyBothOz.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        lyMomOz.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        lyBabyOz.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the views and wires the watchers, the switch and the buttons; the stored weights
     * start at zero, matching the empty fields.
     */
    private void initViews() {

        mBothWeight = 0.0f;
        mMomWeight = 0.0f;

        etBoth = (EditText) (mDialog.findViewById(R.id.etBothWeight));
        etMom = (EditText) (mDialog.findViewById(R.id.etMomWeight));
        etBaby = (EditText) (mDialog.findViewById(R.id.etBabyWeight));
        ((TextView) (mDialog.findViewById(R.id.tvBothWeightUnit))).setText(mWeightUnitForUI);
        ((TextView) (mDialog.findViewById(R.id.tvMomWeightUnit))).setText(mWeightUnitForUI);
        ((TextView) (mDialog.findViewById(R.id.tvBabyWeightUnit))).setText(mWeightUnitForUI);

        tvWarning = (TextView) (mDialog.findViewById(R.id.tvWarning));

        lyBothOz = mDialog.findViewById(R.id.lyBothOz);
        lyMomOz = mDialog.findViewById(R.id.lyMomOz);
        lyBabyOz = mDialog.findViewById(R.id.lyBabyOz);

        lyBothOz.setVisibility(View.GONE);
        lyMomOz.setVisibility(View.GONE);
        lyBabyOz.setVisibility(View.GONE);

        etBothOz = (EditText) (mDialog.findViewById(R.id.etBothWeightOz));
        etMomOz = (EditText) (mDialog.findViewById(R.id.etMomWeightOz));
        etBabyOz = (EditText) (mDialog.findViewById(R.id.etBabyWeightOz));

        mBothTextWatcher = new CustomTextWatcher(etBoth.getId());
        mBothOzTextWatcher = new CustomTextWatcher(etBothOz.getId());
        mMomTextWatcher = new CustomTextWatcher(etMom.getId());
        mMomOzTextWatcher = new CustomTextWatcher(etMomOz.getId());

        etBoth.addTextChangedListener(mBothTextWatcher);
        etBothOz.addTextChangedListener(mBothOzTextWatcher);
        etMom.addTextChangedListener(mMomTextWatcher);
        etMomOz.addTextChangedListener(mMomOzTextWatcher);
        // The baby watchers are field initializers, which Java runs before the constructor body,
        // so they already exist here.
        etBaby.addTextChangedListener(mCustomWatcher);
        etBabyOz.addTextChangedListener(mCustomWatcherOz);

        swUseOz = (Switch) (mDialog.findViewById(R.id.swUseOz));
        if (mIsStandardWeightUnitUsed) {
            //use kilogram by default
            swUseOz.setVisibility(View.GONE);
        } else {
            //default is false
            swUseOz.setVisibility(View.VISIBLE);
            // The stored choice is applied before the listener is attached, so restoring it does
            // not write it back or convert any values.
            boolean useOz = getUseOzFromStore();
            swUseOz.setChecked(useOz);
            swUseOz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton w, boolean ischeck) {
                    putUseOzToStore(ischeck);
                    updateViewFromOzSetting(ischeck);
                    changeUIFromOz(ischeck);
                }
            });
            // Shows or hides the sixteenths rows to match the restored switch state.
            updateViewFromOzSetting(swUseOz.isChecked());
        }
        mDialog.findViewById(R.id.btCancel).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                //nothing to change
                closeDialog();
            }
        });

        mDialog.findViewById(R.id.btOk).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Debounce: a second press within one second of the last accepted one does
                // nothing.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The fields are parsed again here rather than read from the stored floats, so the
                // result matches exactly what is on screen.
                float nBothWeight = Util.parseFloatByLocale(etBoth.getText().toString());
                float nMomWeight = Util.parseFloatByLocale(etMom.getText().toString());
                float nBabyWeight = 0.0f;
                if (!mIsStandardWeightUnitUsed) {
                    if (swUseOz.isChecked()) {
                        float nBothWeightOz = Util.parseFloatByLocale(etBothOz.getText().toString());
                        float nMomWeightOz = Util.parseFloatByLocale(etMomOz.getText().toString());
                        // Sixteenths are folded in as decimals, e.g. 8 becomes 0.5.
                        nBothWeight += (nBothWeightOz == 0) ? 0 : nBothWeightOz / 16;
                        nMomWeight += (nMomWeightOz == 0) ? 0 : nMomWeightOz / 16;
                    }
                }
                // When neither the combined nor the mother weight is positive, the user typed the
                // baby weight directly, since doing so clears those fields, so that value is used
                // as entered.
                if (nBothWeight <= 0 && nMomWeight <= 0) {
                    nBabyWeight = Util.parseFloatByLocale(etBaby.getText().toString());
                    if (!mIsStandardWeightUnitUsed) {
                        if (swUseOz.isChecked()) {
                            float nBabyWeightOz = Util.parseFloatByLocale(etBabyOz.getText().toString());
                            nBabyWeight += (nBabyWeightOz == 0) ? 0 : nBabyWeightOz / 16;
                        }
                    }
                } else {
                    // If only one of the two is positive the result is 0; otherwise it is the
                    // difference, e.g. 70.5 - 62.25 = 8.25, with a negative difference clamped to
                    // 0 below.
                    nBabyWeight = (nBothWeight <= 0 || nMomWeight <= 0) ? 0 : nBothWeight - nMomWeight;
                    nBabyWeight = (nBabyWeight <= 0) ? 0 : nBabyWeight;
                }
                if (mDialogListener != null) {
                    mDialogListener.onFinishDialog(nBabyWeight);
                }
                closeDialog();
            }
        });
    }

    /**
     * Reads the saved switch state from the app's private preferences, defaulting to false when it
     * has never been saved.
     */
    private boolean getUseOzFromStore() {
        return mContext.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_USE_OZ, false);
    }

    private void putUseOzToStore(boolean value) {
        // apply() writes asynchronously, so the new value is visible to later reads straight away
        // but may not yet be on disk.
        mContext.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_KEY_USE_OZ, value)
                .apply();
    }

    /**
     * Converts the values already entered into the newly chosen format and recomputes the baby
     * fields, without letting any watcher run during the rewrite.
     */
    private void changeUIFromOz(boolean isOz) {

        // All watchers are detached first, because each setText below would otherwise recompute
        // the result or clear the other fields halfway through the conversion.
        etBoth.removeTextChangedListener(mBothTextWatcher);
        etMom.removeTextChangedListener(mMomTextWatcher);
        etBaby.removeTextChangedListener(mCustomWatcher);
        etBothOz.removeTextChangedListener(mBothOzTextWatcher);
        etMomOz.removeTextChangedListener(mMomOzTextWatcher);
        etBabyOz.removeTextChangedListener(mCustomWatcherOz);

        etBoth.setEnabled(false);
        etMom.setEnabled(false);
        etBaby.setEnabled(false);
        etBothOz.setEnabled(false);
        etMomOz.setEnabled(false);
        etBabyOz.setEnabled(false);

        // To sixteenths: each decimal is split into its whole part and its fraction times 16, e.g.
        // 7.75 becomes 7 and 12.0; a value of zero or less empties both fields.
        if (isOz) {
            float bothWeight = Util.parseFloatByLocale(etBoth.getText().toString());
            if (bothWeight <= 0) {
                etBoth.setText("");
                etBothOz.setText("");
                mBothWeight = 0.0f;
                mBothWeightOz = 0.0f;
            } else {
                float bothWeightInt = (int) bothWeight;
                float bothWeightOz = (bothWeight - bothWeightInt) * 16;
                etBoth.setText(mContext.getString(R.string.format_float_value_d_point_1, bothWeightInt));
                etBothOz.setText(mContext.getString(R.string.format_float_value_d_point_1, bothWeightOz));
                // The stored floats are set directly because the detached watchers will not update
                // them.
                mBothWeight = bothWeightInt;
                mBothWeightOz = bothWeightOz;
            }

            float momWeight = Util.parseFloatByLocale(etMom.getText().toString());
            if (momWeight <= 0) {
                etMom.setText("");
                etMomOz.setText("");
                mMomWeight = 0.0f;
                mMomWeightOz = 0.0f;
            } else {
                float momWeightInt = (int) momWeight;
                float momWeightOz = (momWeight - momWeightInt) * 16;
                etMom.setText(mContext.getString(R.string.format_float_value_d_point_1, momWeightInt));
                etMomOz.setText(mContext.getString(R.string.format_float_value_d_point_1, momWeightOz));
                mMomWeight = momWeightInt;
                mMomWeightOz = momWeightOz;
            }

            // The baby fields are emptied unless both weights have a positive whole part and the
            // combined weight is strictly heavier.
            if (mBothWeight <= 0 || mMomWeight <= 0 || (mBothWeight + mBothWeightOz / 16) <= (mMomWeight + mMomWeightOz / 16)) {
                etBaby.setText("");
                etBabyOz.setText("");
            } else {
                float babyWeight = mBothWeight - mMomWeight;
                float babyWeightOz = mBothWeightOz - mMomWeightOz;
                // Borrow one whole unit when the mother's sixteenths exceed the combined ones,
                // e.g. 20 and 2 minus 12 and 12 gives 8 and -10, then 7 and 6.
                if (mBothWeightOz < mMomWeightOz) {
                    babyWeight--;
                    babyWeightOz += 16;
                }
                etBaby.setText(mContext.getString(R.string.format_float_value_d_point_1, babyWeight));
                etBabyOz.setText(mContext.getString(R.string.format_float_value_d_point_1, babyWeightOz));
            }
        } else {


            // Back to decimals: each pair is combined as whole + sixteenths / 16, e.g. 20 and 8
            // gives 20.5, shown as 20.50.
            float bothWeight = Util.parseFloatByLocale(etBoth.getText().toString());
            float bothWeightOz = Util.parseFloatByLocale(etBothOz.getText().toString());
            float momWeight = Util.parseFloatByLocale(etMom.getText().toString());
            float momWeightOz = Util.parseFloatByLocale(etMomOz.getText().toString());

            if (bothWeight <= 0 && bothWeightOz <= 0) {
                etBoth.setText("");
                mBothWeight = 0.0f;
                mBothWeightOz = 0.0f;
            } else {
                float bothDB = bothWeight + bothWeightOz / 16;
                etBoth.setText(mContext.getString(R.string.format_float_value_d_point_2, bothDB));
                mBothWeight = bothDB;
                // The sixteenths values are zeroed in state only; their fields keep their text but
                // are already hidden by updateViewFromOzSetting.
                mBothWeightOz = 0.0f;
            }
            if (momWeight <= 0 && momWeightOz <= 0) {
                etMom.setText("");
                mMomWeight = 0.0f;
                mMomWeightOz = 0.0f;
            } else {
                float momDB = momWeight + momWeightOz / 16;
                etMom.setText(mContext.getString(R.string.format_float_value_d_point_2, momDB));
                mMomWeight = momDB;
                mMomWeightOz = 0.0f;
            }

            // The strict comparison leaves the baby field empty when the two weights are equal.
            if (mBothWeight > 0 && mMomWeight > 0 && mBothWeight > mMomWeight) {
                etBaby.setText(mContext.getString(R.string.format_float_value_d_point_2, mBothWeight - mMomWeight));
            } else {
                etBaby.setText("");
            }
        }

        // Fields are enabled again and the watchers reattached only after every value has been
        // rewritten.
        etBoth.setEnabled(true);
        etMom.setEnabled(true);
        etBaby.setEnabled(true);
        etBothOz.setEnabled(true);
        etMomOz.setEnabled(true);
        etBabyOz.setEnabled(true);

        etBoth.addTextChangedListener(mBothTextWatcher);
        etMom.addTextChangedListener(mMomTextWatcher);
        etBaby.addTextChangedListener(mCustomWatcher);
        etBothOz.addTextChangedListener(mBothOzTextWatcher);
        etMomOz.addTextChangedListener(mMomOzTextWatcher);
        etBabyOz.addTextChangedListener(mCustomWatcherOz);
    }

    /**
     * Watcher shared by the combined and mother fields and their sixteenths fields; the view id it
     * was built with picks which stored float it updates.
     */
    private class CustomTextWatcher implements TextWatcher {

        private int viewId;

        public CustomTextWatcher(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Sixteenths fields always allow one decimal; the whole fields allow one in sixteenths
            // mode and two otherwise.
            int decimalLimit = 1;
            if(viewId == R.id.etBothWeight || viewId == R.id.etMomWeight) {
                decimalLimit = swUseOz.isChecked() ? 1 : 2;
            }

            // Deleting characters from the Editable here runs this watcher again, and that second
            // pass finds nothing left to trim.
            s = adjustEditableForDecimalLimit(s, decimalLimit);
            float parsedValue = Util.parseFloatByLocale(s.toString());
            if (viewId == R.id.etBothWeight) {
                mBothWeight = parsedValue;
            } else if (viewId == R.id.etMomWeight) {
                mMomWeight = parsedValue;
            } else if (viewId == R.id.etBothWeightOz) {
                mBothWeightOz = parsedValue;
            } else if (viewId == R.id.etMomWeightOz) {
                mMomWeightOz = parsedValue;
            }
            // Each edit to an input field recomputes the baby fields straight away.
            updateBabyWeightUIFromCalcuate();
        }

    }

    /**
     * Watcher on the baby whole field; any manual edit there wipes the combined and mother inputs,
     * so the OK handler uses the typed baby value.
     */
    private final TextWatcher mCustomWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //reset value for second calculation
            clearBothAndMomEditText();
            s = adjustEditableForDecimalLimit(s, swUseOz.isChecked() ? 1 : 2);
        }
    };

    /**
     * Trims digits after the first locale decimal separator down to fraction and returns the same
     * Editable, e.g. fraction 2 turns "12.345" into "12.34".
     */
    private Editable adjustEditableForDecimalLimit(Editable s, int fraction) {
        String inputStr = s.toString();
        int position = inputStr.indexOf(mDecimalSeperatorByLocale);
        if (position >= 0) {
            CharSequence decimalSeq;
            position++;
            // A trailing separator with no digits after it is left as it is, so the user can keep
            // typing.
            if (position < inputStr.length()) {
                decimalSeq = inputStr.substring(position);
                if (decimalSeq.length() > fraction) {
                    // The digits after the separator run to the end of the text, so removing the
                    // excess from the end keeps exactly fraction digits.
                    s.delete(s.length() - (decimalSeq.length() - fraction), s.length());
                }
            }
        }
        return s;
    }

    /**
     * Same role as mCustomWatcher for the baby sixteenths field, always limited to one decimal.
     */
    private final TextWatcher mCustomWatcherOz = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //reset value for second calculation
            clearBothAndMomEditText();
            adjustEditableForDecimalLimit(s, 1);
        }
    };

    /**
     * Empties the combined and mother fields, and their sixteenths fields only in sixteenths mode,
     * resetting the matching stored floats; fields that are already empty are left alone.
     */
    private void clearBothAndMomEditText() {
        if (etBoth.getText().length() > 0) {
            // Each field's watcher is detached while it is cleared so the recalculation does not
            // run during an edit to the baby field.
            etBoth.removeTextChangedListener(mBothTextWatcher);
            etBoth.setText("");
            mBothWeight = 0.0f;
            etBoth.addTextChangedListener(mBothTextWatcher);
        }

        if (etMom.getText().length() > 0) {
            etMom.removeTextChangedListener(mMomTextWatcher);
            etMom.setText("");
            mMomWeight = 0.0f;
            etMom.addTextChangedListener(mMomTextWatcher);
        }

        if (swUseOz.isChecked()) {
            if (etBothOz.getText().length() > 0) {
                etBothOz.removeTextChangedListener(mBothOzTextWatcher);
                etBothOz.setText("");
                mBothWeightOz = 0.0f;
                etBothOz.addTextChangedListener(mBothOzTextWatcher);
            }

            if (etMomOz.getText().length() > 0) {
                etMomOz.removeTextChangedListener(mMomOzTextWatcher);
                etMomOz.setText("");
                mMomWeightOz = 0.0f;
                etMomOz.addTextChangedListener(mMomOzTextWatcher);
            }
        }
    }

    /**
     * Combined weight as one decimal, adding sixteenths only when the switch is on, e.g. 20 and 8
     * gives 20.5.
     */
    private float getBothWeight() {
        return mBothWeight + (swUseOz.isChecked() ? mBothWeightOz / 16f : 0.0f);
    }

    private float getMomWeight() {
        return mMomWeight + (swUseOz.isChecked() ? mMomWeightOz / 16f : 0.0f);
    }

    /**
     * Also called by both buttons once they are done.
     */
    public void closeDialog() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
