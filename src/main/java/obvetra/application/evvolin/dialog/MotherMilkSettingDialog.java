/*
 * Builds a themed dialog whose radio group is filled at run time from BreastFeedingSpeed.values().
 * As the user taps, the checked speed is tracked in mSelectedSpeed, and it goes to the listener
 * only when OK is pressed. Cancel and OK both close the dialog through dismiss. Callers construct
 * the dialog, chain setListener and then call show. The listener is read on the OK click, so it
 * can be set at any point before then.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import obvetra.application.evvolin.GrowthReportFragment.BreastFeedingSpeed;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Lets the user pick how fast the baby drinks at the breast, which scales the estimated
 * breastfeeding amount of the growth report. The choice reaches the listener only on OK.
 */
public class MotherMilkSettingDialog {
    private final Activity mActivity;
    private final Dialog mDialog;
    /**
     * Starts as the speed passed in, which may be null, and is replaced on every check change; OK
     * reports this value.
     */
    private BreastFeedingSpeed mSelectedSpeed;
    private OnMotherMilkFeedSpeedListener mListener;

    public interface OnMotherMilkFeedSpeedListener {
        void onSave(MotherMilkSettingDialog dialog, BreastFeedingSpeed speed);
    }

    public MotherMilkSettingDialog(Activity activity, BreastFeedingSpeed speed) {
        mActivity = activity;
        mSelectedSpeed = speed;

        mDialog = new Dialog(activity, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_mother_milk_setting);
        // Sets the window to the full screen width and a height that wraps the content; this is
        // done after setContentView.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // One button per speed, slowest first; the button id is the speed's key id.
        RadioGroup speedGroup = mDialog.findViewById(R.id.rgMotherMilkSpeed);
        for (BreastFeedingSpeed s : BreastFeedingSpeed.values()) {
            RadioButton button = new RadioButton(activity);
            // Using the key id as the view id lets check(speed.getKeyId()) and
            // getTypeByKeyId(checkedId) map between buttons and speeds, so each speed needs its
            // own key id.
            button.setId(s.getKeyId());
            button.setText(s.getStringResId());
            speedGroup.addView(button);
        }
        // With a null speed no button starts checked, so OK reports nothing until the user picks
        // one.
        if (speed != null) {
            speedGroup.check(speed.getKeyId());
        }
        // Attached after the initial check, so the preset is not routed through here; the
        // constructor already stored it.
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mSelectedSpeed = BreastFeedingSpeed.getTypeByKeyId(checkedId);
            }
        });

        mDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mDialog.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener or a chosen speed nothing is reported, but the dialog still
                // closes.
                if (mListener != null && mSelectedSpeed != null) {
                    mListener.onSave(MotherMilkSettingDialog.this, mSelectedSpeed);
                }
                dismiss();
            }
        });
    }

    public void dismiss() {
        // Does nothing when Util.isActivityAlive reports false; the isShowing check makes a
        // repeated dismiss harmless.
        if (!Util.isActivityAlive(mActivity)) return;
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Returns this so the call can be chained between the constructor and show.
     */
    public MotherMilkSettingDialog setListener(OnMotherMilkFeedSpeedListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
