/*
 * Wraps a non-cancelable, centred Dialog in which the user picks a report reason from a radio
 * group and may type a free-text opinion. The send button is disabled until a radio button is
 * checked. The chosen reason is kept in a field, and the caller reads it and the typed text
 * through getReportReason and getOpinionString. Cancel and send only hide the keyboard and pass
 * the click to the listeners the caller set; neither dismisses the dialog, so the caller must call
 * dismiss.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;

import obvetra.application.evvolin.R;

/**
 * Dialog with a radio group for user to select a feedback reason.
 */
public class ReportFeedbackDialog {

    private final Dialog mDialog;

    /**
     * Null until the first check change, so getReportReason returns null before the user picks
     * anything.
     */
    private ReportFeedbackDialog.Reason reportReason;
    private EditText etEtc;
    private Button btSendReport;

    private View.OnClickListener mCancelListener;
    private View.OnClickListener mSendReportListener;


    public ReportFeedbackDialog(Activity caller) {

        // Kept final so the anonymous listeners below can use it, and null-checked before every
        // use.
        final InputMethodManager imm = (InputMethodManager) caller.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dialog = new Dialog(caller, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_report_feedback);
        // With cancel disabled, the back key and outside touches do not close the dialog; only
        // dismiss does.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }

        RadioGroup feedbackGroup = dialog.findViewById(R.id.feedbackGroup);
        feedbackGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any id other than the two named buttons maps to ETC, including -1, which
                // RadioGroup passes when the check is cleared.
                if (checkedId == R.id.feedUncomfortable) {
                    reportReason = ReportFeedbackDialog.Reason.UNCOMFORTABLE;
                } else if (checkedId == R.id.feedAds) {
                    reportReason = ReportFeedbackDialog.Reason.ADS;
                } else {
                    // Etc
                    reportReason = ReportFeedbackDialog.Reason.ETC;
                }

                // btSendReport is assigned further down the constructor; this callback reads it
                // only when a check changes after construction.
                btSendReport.setEnabled(true);
            }
        });

        this.etEtc = dialog.findViewById(R.id.etcOpinion);
        // Hides the keyboard as soon as the opinion field loses focus, for example when the user
        // taps a radio button.
        this.etEtc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && imm != null) {
                    imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                }
            }
        });

        ImageButton btCancel = dialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imm != null) imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);

                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
            }
        });

        btSendReport = dialog.findViewById(R.id.btSendReport);
        btSendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imm != null) imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);

                if (mSendReportListener != null) {
                    mSendReportListener.onClick(v);
                }
            }
        });
        // Starts disabled, so a report cannot be sent before a reason is chosen.
        btSendReport.setEnabled(false);

        // Gives the radio group focus, so the opinion field does not hold the initial focus.
        feedbackGroup.requestFocus();

        mDialog = dialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public String getOpinionString() {
        return etEtc.getText().toString();
    }

    public ReportFeedbackDialog.Reason getReportReason() {
        return reportReason;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void setCancelClickListener(View.OnClickListener clickListener) {
        mCancelListener = clickListener;
    }

    public void setSendReportClickListener(View.OnClickListener clickListener) {
        mSendReportListener = clickListener;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Each reason carries a fixed string key, returned by getKey, separate from the enum constant
     * name.
     */
    public enum Reason {
        UNCOMFORTABLE("Uncomfortable"),
        ADS("Ads"),
        ETC("Etc");

        private String key;
        Reason(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
