/*
 * Keeps one process-wide instance that runs account deletion as an AsyncTask, and declares
 * listener interfaces plus a SyncResult type. init must run with a Context before getInstance,
 * which otherwise logs an error and returns null. runUnregisterTask shows a progress dialog, calls
 * User.unRegister off the main thread, then logs an analytics event and either deletes local user
 * and baby data or shows the error dialog, and finally reports success to the listener.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;
import obvetra.application.evvolin.backend.model.UserProfile;

public class UserSyncManager {
    public static final String TAG = "UserSyncMgr";

    private static UserSyncManager sInstance;
    private static Context mCtx;
    private UserSyncManager(Context context) {
        mCtx = context;
    }

    public static synchronized UserSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    /**
     * Later calls are ignored, so the first Context passed stays in mCtx.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new UserSyncManager(context);
        }
    }

    /**
     * Non-static inner class, so each task is tied to the singleton that created it.
     */
    private class UnregisterTask extends AsyncTask<UserProfile, Void, BackendResult<Void>> {
        Activity mCallerActivity;
        ProgressDialog progress;
        OnResultListener mListener;

        public UnregisterTask(Activity caller, OnResultListener listener) {
            mCallerActivity = caller;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(UserProfile... userProfiles) {
            BackendResult<Void> unregisterResult = User.unRegister();
            return unregisterResult;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> backendResult) {
            // The dialog is dismissed before either branch so it never stays up after the request.
            progress.dismiss();

            if (backendResult.isOk()) {
                // Log event
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BackendApi.getContext());
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("DeleteAccount_ok", bundle);

                // Local data is removed only after the server confirms deletion, using the
                // application context rather than the activity.
                BackendApi.deleteUserAndBabyDatas(mCallerActivity.getApplicationContext(), true, true, true,true);
            } else {
                // Log event
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BackendApi.getContext());
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("DeleteAccount_error", bundle);

                BackendApi.defaultCheckErrorDialog(mCallerActivity, backendResult.getBackendError());
            }

            // Optional listener, called last with the same outcome used for the branch above.
            if (mListener != null) {
                mListener.done(backendResult.isOk());
            }
        }
    }

    public void runUnregisterTask(Activity caller, UserProfile userProfile, OnResultListener listener) {
        new UnregisterTask(caller, listener).execute(userProfile);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult syncResult);
    }

    public interface OnQuickNoteFinishListener {
        void done(SyncResult syncResult, QuickNoteResult quickNoteResult);
    }

    public interface OnResultListener {
        void done(boolean isOk);
    }

    // track task's progress
    public interface ProgressCallback {
        void onProgressUpdate(int percent);
    }

    /**
     * A zero-length array serves as a shared monitor object; it carries no data.
     */
    public static final Object[] sSyncLock = new Object[0];

    public static class SyncResult {
        public int numSuccess = 0;
        public BackendError backendError = null;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public boolean isOK() {
            // SyncResult(0) with no error counts as OK; a negative count or an attached error does
            // not.
            return numSuccess >= 0 && backendError == null;
        }

        /**
         * Null when no error is attached, likewise for getErrorMessage.
         */
        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            }
            return null;
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            }
            return null;
        }
    }

}
