/*
 * Shows a dialog that can't be cancelled, with an opinion field and two buttons. Each button hides
 * the soft keyboard and then forwards the click to a listener the caller set. The caller reads the
 * text with getOpinionString and the fixed rate id with getRateId, and closes the dialog with
 * dismiss. Listeners may be set after construction, since the handlers read the fields at click
 * time.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import obvetra.application.evvolin.R;

/**
 * Asks for an opinion after the growth report was rated poor. Neither button closes the dialog
 * itself: the caller's listeners send the feedback or dismiss it.
 */
public class GrowthPoorFeedbackDialog {
    /**
     * The rating this dialog follows up: poor, as GrowthFeedbackDialog codes it.
     */
    private static final int RATE_ID_POOR = 5;

    private final Dialog mDialog;
    private final EditText etOpinion;
    private View.OnClickListener mRateListener;
    private View.OnClickListener mCancelListener;

    public GrowthPoorFeedbackDialog(Activity activity) {
        // The service comes from the application context and may be null, which both click
        // handlers check.
        final InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        mDialog = new Dialog(activity, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_growth_poor_feedback);
        // Back press and outside touches don't close it, so only the caller's listeners can end
        // it.
        mDialog.setCancelable(false);
        Window window = mDialog.getWindow();
        if (window != null) {
            // A transparent window lets the layout's own background show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }

        etOpinion = mDialog.findViewById(R.id.etOpinion);

        mDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the listener runs, so it goes away even if the
                // listener dismisses the dialog.
                if (imm != null) imm.hideSoftInputFromWindow(etOpinion.getWindowToken(), 0);
                // With no listener set, the click only hides the keyboard and the dialog stays
                // open.
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
            }
        });
        mDialog.findViewById(R.id.btRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imm != null) imm.hideSoftInputFromWindow(etOpinion.getWindowToken(), 0);
                if (mRateListener != null) {
                    mRateListener.onClick(v);
                }
            }
        });
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public String getOpinionString() {
        return etOpinion.getText().toString();
    }

    /**
     * Always RATE_ID_POOR (5), whatever the user typed.
     */
    public int getRateId() {
        return RATE_ID_POOR;
    }

    public void setCancelClickLIstener(View.OnClickListener listener) {
        mCancelListener = listener;
    }

    public void setRateClickListener(View.OnClickListener listener) {
        mRateListener = listener;
    }

    public void show() {
        mDialog.show();
    }
}
