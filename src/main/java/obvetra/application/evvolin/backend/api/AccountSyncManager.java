/*
 * Runs account lookups off the UI thread and reports them back to an Activity. init must be called
 * with a Context before getInstance, which otherwise logs an error and returns null. Each
 * runFindAccountTask call builds a new FindAccountTask that shows a progress dialog and calls
 * Account.getFindAccount in the background. It then dismisses the dialog, shows the default error
 * dialog on failure and passes the outcome to the listener.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Account.FindAccountParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;

/**
 * Singleton that runs find-account requests against the backend in the background.
 */
public class AccountSyncManager {
    public static final String TAG = "FindAccntSyncMgr";

    private static AccountSyncManager sInstance;
    /**
     * The Context is held in a static field and is set only by the first init call, since later
     * calls find sInstance already set.
     */
    private static Context mCtx;
    public static final Object[] sSyncLock = new Object[0];

    public interface OnFindResultListener {
        void done(boolean success, FindAccountResult[] result);
    }

    private AccountSyncManager(Context context) {
        mCtx = context;
    }

    public static synchronized AccountSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new AccountSyncManager(context);
        }
    }

    /**
     * A new task is created for each call because an AsyncTask instance can be executed only once.
     */
    public void runFindAccountTask(Activity activity, Account.FindType find_type, FindAccountParams findParams, OnFindResultListener listener) {
        new FindAccountTask(activity, find_type, listener).execute(findParams);
    }

    /**
     * Asynchronously looks up accounts matching the given parameters, showing a progress dialog meanwhile.
     */
    private class FindAccountTask extends AsyncTask<FindAccountParams, Void, BackendResult<FindAccountResult[]>> {
        Activity mCallerActivity;
        Account.FindType mFindtype;
        OnFindResultListener mListener;
        ProgressDialog progress;

        public FindAccountTask(Activity activity, Account.FindType find_type, OnFindResultListener listener) {
            mCallerActivity = activity;
            mFindtype = find_type;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<FindAccountResult[]> doInBackground(FindAccountParams... params) {
            // Only the first params element is used; runFindAccountTask always passes exactly one.
            return Account.getFindAccount(mFindtype,  params[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<FindAccountResult[]> result) {
            // If the activity is gone the method returns early, so the dismissal, the error dialog
            // and the listener call are all skipped.
            if (!Util.isActivityAlive(mCallerActivity)) {
                return;
            }
            if (progress != null && progress.isShowing()) {
                // Exceptions from dismiss are ignored so that a failed dismissal cannot keep the
                // listener from being notified.
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }
            }

            if (!result.isOk()) {
                BackendApi.defaultCheckErrorDialog(mCallerActivity, result.getBackendError());
            }

            // The listener is called on both success and failure; on failure it gets false
            // together with whatever getData returns.
            if (mListener != null) {
                mListener.done(result.isOk(), result.getData());
            }
        }

    }

    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

}
