/*
 * Shows a dialog of feeding-type checkboxes for breast_feeding, dried_milk, pumped_milk, weaning,
 * snack and milk. When breastfeeding is checked, it also shows an amount field and an auto-APM
 * checkbox. The constructor builds everything at once: initView finds the widgets and wires OK and
 * Cancel, then setSelectedType checks boxes from the caller's strings. Only after that are the
 * change listeners registered and refreshUI run. refreshUI keeps the breastfeeding sections'
 * visibility and the OK button's enabled state in step with the boxes. On OK, the chosen type
 * strings go to the OnFeedingSettingListener, along with a validated amount when a manual amount
 * applies. Dismissing the dialog is left to closeDialog.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.EvvoLinFeedingStatChartFragment;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;

public class FeedingGroupSettingDialog {
    public static final String TAG="feedingDialog";

    private Activity mActivity;
    private Context mContext;
    private Dialog mDialog;

    private Button mOkButton;
    private Button mCancelButton;
    private ViewGroup mBreastOptionsLayout;
    private ViewGroup mBreastAPMOptionsLayout;

    private TextView mTvVolumeUnit;
    private EditText mEtBreastMl;

    private float mOldBreastMl;
    /**
     * Starts as the caller's amount and is overwritten with the parsed field value on each OK in
     * manual mode, even when that value is then rejected.
     */
    private float mBreastMlPerMinutes;
    /**
     * Upper limit for a manually entered amount; it is also shown in the rejection toast.
     */
    private float mMaxAmount;

    CheckBox mRbFomula;
    CheckBox mRbWeaning;
    CheckBox mRbPumped;
    CheckBox mRbBreastfeeding;
    CheckBox mRbSnack;
    CheckBox mRbMilk;

    CheckBox mCbUseAutoAPM;

    private OnFeedingSettingListener mListener;
    private long mLastClickTime = 0;

    /**
     * Chooses format_float_value_d_point_1 when the standard volume unit is in use and
     * format_float_value_d_point_2 otherwise; the same formatting serves the field text, its hint
     * and the maximum in the error toast.
     */
    private String getAmountString(float ml) {
        SettingsUtil util = SettingsUtil.getInstance();
        if (util.getStandardVolumeUnitUsed() ) {
            return mContext.getString(R.string.format_float_value_d_point_1, ml);
        } else {
            return mContext.getString(R.string.format_float_value_d_point_2, ml);
        }
    }

    /**
     * oml fills the amount field, avgAmount becomes its hint, and useAutoAPM sets the auto-APM
     * box's starting state.
     */
    public FeedingGroupSettingDialog(Activity a, String[] currentSelectedFeedingType, float oml, boolean useAutoAPM, float avgAmount, float maxAmount) {
        mActivity = a;
        mContext = a.getApplicationContext();
        mOldBreastMl = oml;
        mBreastMlPerMinutes = oml;
        mMaxAmount = maxAmount;
        mDialog = new Dialog(a, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_feeding_setting);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.setCancelable(true);

        initView(mDialog.findViewById(R.id.dialog_layout));

        // Boxes are checked before registerCheckBoxListener runs, so these setChecked calls
        // trigger no refreshUI; the explicit refreshUI call below brings the layout in line once.
        setSelectedType(currentSelectedFeedingType);
        mCbUseAutoAPM.setChecked(useAutoAPM);

        mEtBreastMl.setText(getAmountString(mBreastMlPerMinutes));
        mEtBreastMl.setHint(getAmountString(avgAmount));
        mTvVolumeUnit.setText(UnitUtils.getVolumeUnit(mContext));

        registerCheckBoxListener();
        refreshUI();
        // Copies the window's current attributes, then sets full width, content height and
        // centring, keeping every other attribute unchanged.
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.copyFrom(mDialog.getWindow().getAttributes());
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(wl);
    }

    private void initView(View lyRoot) {
        mRbFomula = (CheckBox) lyRoot.findViewById(R.id.rbFomula);
        mRbWeaning = (CheckBox) lyRoot.findViewById(R.id.rbWeaning);
        mRbPumped = (CheckBox) lyRoot.findViewById(R.id.rbPumped);
        mRbBreastfeeding = (CheckBox) lyRoot.findViewById(R.id.rbBreastfeeding);
        mCbUseAutoAPM = (CheckBox) lyRoot.findViewById(R.id.cbUseAutoAPM);
        mRbSnack = (CheckBox) lyRoot.findViewById(R.id.rbSnack);
        mRbMilk = (CheckBox) lyRoot.findViewById(R.id.rbMilk);

        mBreastOptionsLayout = (ViewGroup) lyRoot.findViewById(R.id.lyBreastOptions);
        mBreastAPMOptionsLayout = (ViewGroup) lyRoot.findViewById(R.id.lyBreastAPMOptions);
        mEtBreastMl = (EditText) lyRoot.findViewById(R.id.etBreastfeedingInputed);
        mTvVolumeUnit = (TextView) lyRoot.findViewById(R.id.tvVolumeUnit);

        mOkButton = (Button) lyRoot.findViewById(R.id.btOk_button);
        mOkButton.setOnClickListener(okListener);
        mCancelButton= (Button) lyRoot.findViewById(R.id.btCancel_button);
        mCancelButton.setOnClickListener(cancelListener);
    }

    private void registerCheckBoxListener() {
        mRbFomula.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbWeaning.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbPumped.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbBreastfeeding.setOnCheckedChangeListener(onFeedingCheckedListener);
        mCbUseAutoAPM.setOnCheckedChangeListener(onAutoAPMCheckedListener);
        mRbSnack.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbMilk.setOnCheckedChangeListener(onFeedingCheckedListener);
    }


    /**
     * Unknown strings are skipped; a null or empty array leaves every box unchecked, so refreshUI
     * starts with OK disabled.
     */
    private void setSelectedType(String[] types) {
        if (types == null || types.length <= 0) return;
        for (String t : types) {
            if ("breast_feeding".equals(t)) {
                mRbBreastfeeding.setChecked(true);
            } else if ("dried_milk".equals(t)) {
                mRbFomula.setChecked(true);
            } else if ("pumped_milk".equals(t)) {
                mRbPumped.setChecked(true);
            } else if ("weaning".equals(t)) {
                mRbWeaning.setChecked(true);
            } else if ("snack".equals(t)) {
                mRbSnack.setChecked(true);
            } else if ("milk".equals(t)) {
                mRbMilk.setChecked(true);
            }
        }
    }

    /**
     * Only notifies the listener and never dismisses the dialog; without a listener, Cancel does
     * nothing, though the back key still dismisses because the dialog is cancelable.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onCancelClickListener(FeedingGroupSettingDialog.this, view);
            }
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same one-second debounce as elsewhere: a tap within 1000 ms of the last accepted one
            // returns at once.
            long ct =  SystemClock.elapsedRealtime();
            if (ct - mLastClickTime < 1000L) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            List<String> selectedType = getSelectedType();
            // A second guard for no checked type, which refreshUI already prevents by disabling
            // OK.
            if (selectedType.size() <= 0) return;

            boolean doAction = true;

            // The auto-APM choice is saved only while breastfeeding is checked, and before
            // validation, so it is stored even if the amount is then rejected.
            if (mRbBreastfeeding.isChecked()) {
                EvvoLinFeedingStatChartFragment.saveUseAutoAPMForBreastfeeding(mContext, mCbUseAutoAPM.isChecked());
            }

            // Manual amount path: the field is parsed with Util.parseFloatByLocale and must be
            // above 0 and at most mMaxAmount, e.g. with a maximum of 30, the values 0 and 45 are
            // rejected while 12 or 30 pass.
            if (mRbBreastfeeding.isChecked() && !mCbUseAutoAPM.isChecked()) {
                mBreastMlPerMinutes = Util.parseFloatByLocale(mEtBreastMl.getText().toString());
                if (mBreastMlPerMinutes <= 0) {
                    doAction = false;
                    Util.showToast(mActivity,
                            mContext.getString(R.string.fail_toast_breastfeeding_amount),
                            Toast.LENGTH_SHORT);
                } else if (mBreastMlPerMinutes > mMaxAmount ) {
                    doAction = false;
                    Util.showToast(mActivity,
                            mContext.getString(R.string.fail_toast_max_breastfeeding_amount,
                                    getAmountString(mMaxAmount)),
                            Toast.LENGTH_SHORT);
                }
                // On rejection, the listener is not called; posting to the field's queue then
                // focuses it, selects all its text and opens the keyboard so the value can be
                // retyped.
                if (!doAction) {
                    mEtBreastMl.post(new Runnable() {
                        @Override
                        public void run() {
                            mEtBreastMl.setFocusableInTouchMode(true);
                            mEtBreastMl.requestFocus();
                            mEtBreastMl.setSelection(0, mEtBreastMl.getText().length());
                            ((InputMethodManager)mActivity.
                                    getSystemService(Context.INPUT_METHOD_SERVICE)).
                                    showSoftInput(mEtBreastMl, 0);
                        }
                    });
                } else if (mListener != null) {
                    mListener.onDoneClickListener(FeedingGroupSettingDialog.this,
                            selectedType, mBreastMlPerMinutes);
                }
            } else if (mListener != null) {
                mListener.onDoneClickListener(FeedingGroupSettingDialog.this,
                        selectedType, -1);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onFeedingCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            refreshUI();
        }
    };

    /**
     * Toggling auto APM only shows or hides the manual amount section through refreshUI.
     */
    CompoundButton.OnCheckedChangeListener onAutoAPMCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            refreshUI();
        }
    };

    /**
     * Does nothing once Util.isActivityAlive reports the activity gone; otherwise it dismisses
     * only a showing dialog, so repeated calls are harmless.
     */
    public void closeDialog() {
        if (!Util.isActivityAlive(mActivity)) return;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Builds a new list on each call in a fixed order, breast_feeding, dried_milk, weaning,
     * pumped_milk, snack, milk, whatever order the boxes were checked in.
     */
    public List<String> getSelectedType() {
        List<String> selectedType = new ArrayList<>();
        if (mRbBreastfeeding.isChecked()) selectedType.add("breast_feeding");
        if (mRbFomula.isChecked()) selectedType.add("dried_milk");
        if (mRbWeaning.isChecked()) selectedType.add("weaning");
        if (mRbPumped.isChecked()) selectedType.add("pumped_milk");
        if (mRbSnack.isChecked()) selectedType.add("snack");
        if (mRbMilk.isChecked()) selectedType.add("milk");
        return selectedType;
    }

    /**
     * The breastfeeding options show only when breastfeeding is checked, and the amount section
     * additionally needs auto APM off. OK is enabled when at least one type box is checked; the
     * auto-APM box does not count.
     */
    public void refreshUI() {
        if (mRbBreastfeeding.isChecked()) {
            mBreastOptionsLayout.setVisibility(View.VISIBLE);
            if (mCbUseAutoAPM.isChecked()) {
                mBreastAPMOptionsLayout.setVisibility(View.GONE);
            } else {
                mBreastAPMOptionsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mBreastOptionsLayout.setVisibility(View.GONE);
            mBreastAPMOptionsLayout.setVisibility(View.GONE);
        }

        if (mRbBreastfeeding.isChecked() ||
                mRbFomula.isChecked() ||
                mRbWeaning.isChecked() ||
                mRbPumped.isChecked() ||
                mRbSnack.isChecked() ||
                mRbMilk.isChecked()) {
            mOkButton.setEnabled(true);
        } else {
            mOkButton.setEnabled(false);
        }
    }

    public void setListener(OnFeedingSettingListener listener) {
        mListener = listener;
    }

    /**
     * The dialog is fully built in the constructor, so this can be called right away; setListener
     * should come first, or the OK and Cancel taps reach no one.
     */
    public void show() {
        mDialog.show();
    }

    public interface OnFeedingSettingListener {
        public void onCancelClickListener(FeedingGroupSettingDialog dialog, View v);
        /**
         * breastMilkPerMinute is the validated manual amount, or -1 when breastfeeding is
         * unchecked or auto APM is on.
         */
        public void onDoneClickListener(FeedingGroupSettingDialog dialog, List<String> types, float breastMilkPerMinute);
    }
}
