package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.R;

/**
 * Lets the user choose who sees a growth diary entry. The choices are 0 = shared in full
 * (public/B), 1 = shared in part (public/T) and 2 = not shared (family/T); the listener gets the
 * index of the one tapped.
 */
public class SharedScopeDialog {
    public interface OnSelectScopeListener {
        void onSelectScope(int choice);
    }

    private final Activity mActivity;
    private int mDefault = 2;
    private OnSelectScopeListener mListener;

    public SharedScopeDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * The choice shown as checked when the dialog opens.
     */
    public void setDefault(int choice) {
        mDefault = choice;
    }

    public void setListener(OnSelectScopeListener listener) {
        mListener = listener;
    }

    /**
     * Builds the dialog; the caller shows it. A tap picks the choice and closes the dialog.
     */
    public Dialog getDialog() {
        String[] items = {
                mActivity.getString(R.string.shared_full),
                mActivity.getString(R.string.shared_partial),
                mActivity.getString(R.string.shared_none)
        };
        return new AlertDialog.Builder(mActivity)
                .setTitle(R.string.shared_scope_title)
                .setSingleChoiceItems(items, mDefault, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onSelectScope(which);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
