/*
 * Syncs the user's quick notes with the server and caches the latest list as JSON in shared
 * preferences, together with a first-sync timestamp and a view-on-main flag. init(context) must
 * run before getInstance. getInstance also refreshes the in-memory timestamp from preferences
 * while it is still 0. Three AsyncTasks (fetch, create/update, delete) show a spinner, call the
 * QuickNote API off the UI thread, update the cache, show an alert on failure, and then pass a
 * SyncResult and the first cached note to the caller's listener. getQuickNotesBackground answers
 * from the cache when it can and otherwise fetches on a plain thread under sSyncLock. In
 * SyncResult, -1 successes means "not done" and 0 or more means it worked.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

public class QuickNoteRecordSyncManager {
    public static final String TAG = "QuicknoteMgr";

    /**
     * This key stores the wall-clock millis of the last successful list fetch; 0 or absent means
     * no fetch has succeeded yet.
     */
    private static final String PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE = "pref_key_first_sync_done_for_quick_note";

    private static final String PREF_KEY_QUICK_NOTE = "quick_note";
    private static final String PREF_KEY_USE_QUICK_NOTE = "use_quick_note";
    private static final String PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN = "quick_note_view_on_main";

    private static QuickNoteRecordSyncManager sInstance;
    /**
     * The zero-length array serves only as a monitor object for synchronized blocks.
     */
    public static final Object sSyncLock[] = new Object[0];

    /**
     * These fields are static, so every reference to the manager shares one context, one
     * preferences object and one timestamp, set once through init.
     */
    private static Context mCtx;
    private static SharedPreferences mPref;
    private static long mFirstSyncDoneTimeStamp;

    private QuickNoteRecordSyncManager(Context context) {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();
    }

    /**
     * init must have been called first. Otherwise sInstance is null: the error is logged and the
     * next line throws NullPointerException.
     */
    public static synchronized QuickNoteRecordSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        mFirstSyncDoneTimeStamp = sInstance.getFirstSyncDoneTimeStamp();
        return sInstance;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new QuickNoteRecordSyncManager(context);
        }
    }

    /**
     * Resets the in-memory timestamp so isFirstSyncDone turns false, and removes all four stored
     * keys. After this, isViewOnMainQuickNote falls back to its default of true.
     */
    public void clear() {
        mFirstSyncDoneTimeStamp = 0;
        mPref.edit().remove(PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN).remove(PREF_KEY_USE_QUICK_NOTE).remove(PREF_KEY_QUICK_NOTE).remove(PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE).apply();
    }
    private SyncResult getQuickNotesFromServer() {
        // The result starts at -1 so that a failed call reports isOK false. On success numSuccess
        // becomes the list length, so three notes give 3.
        SyncResult ret = new SyncResult(-1);

        BackendResult<QuickNoteResult[]> result = QuickNote.getQuickNoteList();
        if(result.isOk()) {
            // The timestamp is recorded on any successful reply, including an empty list.
            setFirstSyncDoneTimeStamp();
            QuickNoteResult[] list = result.getData();
            // An empty or null list removes the previously stored JSON. numSuccess is
            // then 0.
            if(list != null && list.length != 0) {
                Gson gson = new Gson();
                mPref.edit().putString(PREF_KEY_QUICK_NOTE, gson.toJson(list, QuickNoteResult[].class)).apply();
                ret.numSuccess = list.length;
            } else {
                deleteQuickNote();
                ret.numSuccess = 0;
            }
        } else {
            ret.backendError = result.getBackendError();
        }

        return ret;
    }

    /**
     * The in-memory value wins once it is nonzero. Only while it is 0 is it reloaded from
     * preferences: memory 0 with a stored 5000 returns 5000, while memory 7000 returns 7000
     * without reading preferences.
     */
    public long getFirstSyncDoneTimeStamp() {
        if (!isFirstSyncDone()) {
            mFirstSyncDoneTimeStamp = mPref.getLong(PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE, 0);
        }
        return mFirstSyncDoneTimeStamp;
    }

    private void saveQuickNoteList(QuickNoteResult[] quickNotes) {
        Gson gson = new Gson();
        // This uses the same array serialization as the fetch path, so getQuickNoteFromPref can
        // read what it writes.
        mPref.edit().putString(PREF_KEY_QUICK_NOTE, gson.toJson(quickNotes, QuickNoteResult[].class)).apply();
    }

    public void deleteQuickNote() {
        mPref.edit().remove(PREF_KEY_QUICK_NOTE).apply();
    }

    private void setFirstSyncDoneTimeStamp() {
        mFirstSyncDoneTimeStamp = System.currentTimeMillis();
        // The value is written to preferences at once so that a later getInstance reloads it even
        // after the static field has been reset to 0.
        mPref.edit().putLong(PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE, mFirstSyncDoneTimeStamp).apply();
    }

    public boolean isFirstSyncDone() {
        return mFirstSyncDoneTimeStamp > 0;
    }

    /**
     * Each call builds a new task, because an AsyncTask can only be executed once. The Activity is
     * needed for the spinner and alert dialogs.
     */
    public void runDeleteQuickNoteTask(Activity act, String quickId, final OnSyncFinishListener onSyncFinishListener) {
        new DeleteQuickNoteTask(act, onSyncFinishListener).execute(quickId);
    }

    public void runGetQuickNote(Activity act, final OnQuickNoteFinishListener onGetQuickNoteListener) {
        new GetQuickNoteTask(act, onGetQuickNoteListener).execute();
    }

    public void runUploadQuickNote(Activity act, QuickNoteParams quickNoteParams, final OnQuickNoteFinishListener onGetQuickNoteListener) {
        new UploadQuickNoteTask(act, onGetQuickNoteListener).execute(quickNoteParams);
    }

    private static class GetQuickNoteTask extends AsyncTask<Void, String, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private OnQuickNoteFinishListener onGetQuickNoteListener;
        /**
         * The manager is taken when the task is constructed, so init must already have run.
         */
        private QuickNoteRecordSyncManager syncManager = QuickNoteRecordSyncManager.getInstance();

        public GetQuickNoteTask(Activity activity, final OnQuickNoteFinishListener onGetQuickNoteListener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.onGetQuickNoteListener = onGetQuickNoteListener;
        }

        @Override
        protected void onPreExecute() {
            // If the activity is gone, the spinner is skipped but doInBackground still runs and
            // still updates the cache.
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            this.progressDialog.setMessage(activity.getString(R.string.loading_quick_note_));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... voids) {

            // This runs on the background thread and writes preferences as a side effect.
            return syncManager.getQuickNotesFromServer();
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // When the activity is no longer alive, the listener is not called at all, even though
            // the sync may have succeeded.
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                // Dismiss failures are ignored so that the alert and the listener callback still
                // happen.
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // The alert appears only on failure. The listener is called in both cases, with
            // whatever note is cached, which after a failed fetch may be data from an earlier
            // sync.
            if (!result.isOK()) {
                alert.setMessage(activity.getApplicationContext().getString(R.string.quick_note_sync_fail));
                alert.show();
            }
            if (onGetQuickNoteListener != null) {
                onGetQuickNoteListener.done(result, syncManager.getQuickNoteFromPref());
            }
        }
    }


    /**
     * On a cache hit the listener is called at once on the caller's thread with SyncResult(1) and
     * no network call. On a miss it is called later on a new thread. The listener must be
     * non-null, because it is not checked here.
     */
    public void getQuickNotesBackground(final OnQuickNoteFinishListener onGetQuickNoteListener) {
        final QuickNoteResult result = getQuickNoteFromPref();
        if (result != null) {
            onGetQuickNoteListener.done(new SyncResult(1), result);
        } else {
            new Thread(new Runnable() {

                public void run() {
                    // Wait for previous sync thread.
                    synchronized (sSyncLock) {
                            SyncResult sr = getQuickNotesFromServer();
                            QuickNoteResult record = getQuickNoteFromPref();
                            onGetQuickNoteListener.done(sr, record);
                    }
                }
            }).start();
        }

    }

    /**
     * Only the first stored note is returned. A missing or empty JSON string, or an empty array,
     * gives null.
     */
    public QuickNoteResult getQuickNoteFromPref() {
        String recordJson = mPref.getString(PREF_KEY_QUICK_NOTE, null);
        if (!TextUtils.isEmpty(recordJson)) {
            QuickNoteResult[] records = new Gson().fromJson(recordJson, QuickNoteResult[].class);
            if (records != null && records.length > 0) {
                return records[0];
            }
        }
        return null;
    }

    private static class UploadQuickNoteTask extends AsyncTask<QuickNoteParams, String, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private OnQuickNoteFinishListener onGetQuickNoteListener;
        private QuickNoteRecordSyncManager syncManager = QuickNoteRecordSyncManager.getInstance();

        public UploadQuickNoteTask(Activity activity, final OnQuickNoteFinishListener onGetQuickNoteListener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.onGetQuickNoteListener = onGetQuickNoteListener;
        }

        @Override
        protected void onPreExecute() {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(QuickNoteParams... quickNoteParams) {
            // A null parameter returns -1 with no backendError, so isOK is false and the failure
            // alert is shown.
            SyncResult ret = new SyncResult(-1);

            QuickNoteParams quickNoteParam = quickNoteParams[0];
            if(quickNoteParam == null) {
                return ret;
            }

            BackendResult<QuickNoteResult> result;
            // An empty id means a new note, created from its content alone; otherwise the whole
            // params object is sent as an update.
            if(TextUtils.isEmpty(quickNoteParam.get_id())) {
                result = QuickNote.createQuickNote(quickNoteParam.getContent());
            } else {
                result = QuickNote.updateQuickNote(quickNoteParam);
            }

            if (result.isOk()) {
                // After a successful save, the list is fetched again to refresh the cache. The
                // fetch's SyncResult is what gets returned, so a save that succeeds but is
                // followed by a failed fetch is reported as a failure.
                return syncManager.getQuickNotesFromServer();
            } else {
                ret.backendError = result.getBackendError();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alert.setMessage(activity.getApplicationContext().getString(R.string.quick_note_sync_fail));
                alert.show();
            }
            if (onGetQuickNoteListener != null) {
                onGetQuickNoteListener.done(result, syncManager.getQuickNoteFromPref());
            }
        }
    }

    private static class DeleteQuickNoteTask extends AsyncTask<String, String, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener onSyncFinishListener;
        private QuickNoteRecordSyncManager syncManager = QuickNoteRecordSyncManager.getInstance();

        public DeleteQuickNoteTask(Activity activity, final OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(String... quickNoteParams) {
            SyncResult ret = new SyncResult(-1);

            // The first vararg is the note id. On success the whole cached list is removed
            // locally, not just that note, and numSuccess is set to 1.
            BackendResult<Void> result = QuickNote.deleteQuickNote(quickNoteParams[0]);

            if (result.isOk()) {
                syncManager.deleteQuickNote();
                ret.numSuccess = 1;
            } else {
                ret.backendError = result.getBackendError();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alert.setMessage(activity.getApplicationContext().getString(R.string.quick_note_sync_fail));
                alert.show();
            }
            // The delete listener receives only the SyncResult, with no note.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

    public void setViewOnMainQuickNote(boolean viewOnMain) {
        mPref.edit().putBoolean(PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN, viewOnMain).apply();
    }

    public boolean isViewOnMainQuickNote() {
        // This defaults to true when the key is unset, including after clear().
        return mPref.getBoolean(PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN, true);
    }


    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    public interface OnResultListener {
        void done(boolean ok);
    }

    /**
     * Carries the outcome of one sync: numSuccess counts the notes handled, with -1 meaning
     * nothing succeeded, and backendError holds the server or network error, if any.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public String getErrorCode() {
            if (this.backendError != null) {
                return this.backendError.getCode();
            } else {
                return null;
            }
        }

        public String getErrorMessage() {
            if (this.backendError != null) {
                return this.backendError.getMessage();
            } else {
                return null;
            }
        }

        /**
         * Both conditions must hold. For example, numSuccess 0 with no error is OK (an empty
         * list), while -1 is not OK even without an error.
         */
        public boolean isOK() {
            return numSuccess >= 0 && this.backendError == null;
        }
    }

    public interface OnQuickNoteFinishListener {
        void done(SyncResult result, QuickNoteResult qNote);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }
}
