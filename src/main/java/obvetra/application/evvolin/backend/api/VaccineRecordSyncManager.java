/*
 * Keeps a baby's local vaccine records in step with the backend in two directions. Up-sync reads
 * rows the local database reports as dirty, sends each through Vaccine.updateVaccineStatus and
 * clears its dirty flag. Down-sync fetches the server list for one baby and vaccine list, drops
 * synced rows on refresh and bulk-inserts records that are new or changed. A singleton made by
 * init holds the context and a map of which baby and list pairs have finished a first down-sync,
 * saved as JSON in the backend store. SyncTask runs up-sync then down-sync off the UI thread under
 * the shared sSyncLock, while UpdateVaccineTask sends one item and hands the server reply to a
 * callback.
 */
package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.AlarmVaccine;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public class VaccineRecordSyncManager {
    public static final String TAG = "VaccineSyncMgr";
    /**
     * Zero-length array used only as a monitor. In this class downSyncRefresh, upSync and
     * upSyncInBackground all hold it, so an up-sync and a down-sync never overlap across threads;
     * Java monitors are reentrant, so upSync taking it again inside upSyncInBackground does not
     * block.
     */
    public static final Object[] sSyncLock = new Object[0];
    private static VaccineRecordSyncManager sInstance = null;
    /**
     * Static although the instance constructor assigns it; both database access and alarm
     * cancelling read it, so init must run before any sync.
     */
    private static Context mCtx = null;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 10;
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 10;

    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_vaccine";
    /**
     * Keys come from getFirstSyncDoneKey; a value of TRUE means a down-sync for that pair has
     * completed at least once. The whole map is rewritten to the store on each change.
     */
    private HashMap<String, Boolean> mFirstSyncDoneMap = null;

    private static SharedPreferences mPref = null;

    /**
     * Loads the persisted first-sync map. With nothing stored, it starts a fresh map whose only
     * entry is the current baby id mapped to false; otherwise the decoded map replaces the fresh
     * one.
     */
    private VaccineRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        mFirstSyncDoneMap = new HashMap<>();
        BabyListManager bm = BabyListManager.getInstance();
        String currentBabyId = bm.getCurrentBabyId();
        String firstSyncDoneString = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (firstSyncDoneString == null) {
            mFirstSyncDoneMap.put(currentBabyId, false);
        } else {
            Gson g = new Gson();
            // The anonymous TypeToken subclass keeps the generic HashMap<String, Boolean> type at
            // runtime so Gson builds a typed map instead of a raw one.
            Type type = new TypeToken<HashMap<String, Boolean>>() {}.getType();
            mFirstSyncDoneMap = g.fromJson(firstSyncDoneString, type);
        }
    }

    /**
     * numSuccess stays -1 when the fetch failed, in which case backendError holds the server
     * error; 0 means the server list was empty and a positive value is the number of rows
     * inserted.
     */
    public static class DownSyncResult {
        public int numSuccess;
        public BackendError backendError;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    public interface DownSyncCallback {
        void done(DownSyncResult result);
    }

    /**
     * Sends a single VaccineListItem to the backend behind a non-cancelable spinner and reports
     * the server's copy to OnFinish. It does not write to the local database; the callback
     * receives the result to act on.
     */
    public static class UpdateVaccineTask extends AsyncTask<VaccineListItem, String, SyncResult> {
        private android.app.Activity activity = null;
        private ProgressDialog progressDialog;
        private OnFinish onFinish = null;
        private boolean hasNetworkError = false;
        private String vaccineListId;
        private VaccineItemResult vaccineResult;

        public UpdateVaccineTask(android.app.Activity parentActivity, OnFinish onFinishCallback) {
            super();
            this.activity = parentActivity;
            progressDialog = new ProgressDialog(activity);
            onFinish = onFinishCallback;
            hasNetworkError = false;
        }


        public interface OnFinish {
            void done(SyncResult result, String vaccineListId, VaccineItemResult vaccineResult);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(VaccineListItem... items) {
            // Starts at -1 so isOK stays false unless the update call succeeds.
            SyncResult result = new SyncResult(-1);
            VaccineListItem vaccineItem = items[0];
            // Kept in fields so onPostExecute, which runs on the UI thread, can pass them to the
            // callback.
            vaccineListId = vaccineItem.getVaccine_listId();
            publishProgress(activity.getString(R.string.doing_up_sync));

            BackendResult<VaccineItemResult> back = Vaccine.updateVaccineStatus(new VaccineUpdateParams(vaccineItem));
            if (back.isOk()) {
                result.numSuccess = 1;
                result.backendError = null;
                vaccineResult = back.getData();
            } else {
                BackendError error = back.getBackendError();
                result.backendError = error;
                vaccineResult = null;
                // A missing error object becomes an empty code, so the network-error comparison
                // just fails instead of throwing.
                String errorCode = (error != null) ? error.getCode() : "";
                if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                    Log.e(TAG, "Network error");
                    hasNetworkError = true;
                }
            }
            return result;
        }


        @Override
        protected void onPostExecute(SyncResult r) {
            // If the activity is gone the task returns before dismissing and before calling
            // onFinish, so the callback is skipped entirely.
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    // Any exception from dismiss is swallowed so the callback below still runs.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            onFinish.done(r, vaccineListId, vaccineResult);
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String message = values[0];
            progressDialog.setMessage(message);
        }
    }


    /**
     * Shared result of up-sync and full sync rounds; the constructor's -1 marks a result that has
     * not yet succeeded.
     */
    public static class SyncResult {
        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public int numSuccess;
        public BackendError backendError;

        public String getErrorCode() {
            return (backendError != null) ? backendError.getCode() : null;
        }

        public String getErrorMessage() {
            return (backendError != null) ? backendError.getMessage() : null;
        }

        /**
         * Both conditions are needed: a round that sent 3 items and then hit a server error has
         * numSuccess 3 with backendError set, which is not OK.
         */
        public boolean isOK() {
            return (numSuccess >= 0 && backendError == null);
        }
    }

    /**
     * Runs on whatever thread the caller uses: the UI thread when called from SyncTask, and the
     * worker thread when called from upSyncInBackground.
     */
    public interface OnSyncFinishListener {
        public void done(SyncResult result);
    }

    /**
     * Returns null and only logs when init has not run; callers such as SyncTask dereference the
     * result directly.
     */
    public static synchronized VaccineRecordSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Only the first context is kept; later calls are ignored. Being synchronized, two threads
     * cannot each build an instance.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new VaccineRecordSyncManager(ctx);
        }
    }

    /**
     * For baby "b1" and list "L2" the key is "b1_L2"; a null babyOid yields "null_L2" here, though
     * setFirstSyncDone ignores null babies.
     */
    public String getFirstSyncDoneKey(String babyOid, String vaccineListId) {
        return babyOid + "_" + vaccineListId;
    }

    /**
     * Marks the pair done in memory and writes the entire map back as JSON, so the store always
     * mirrors the in-memory map after this call.
     */
    private void setFirstSyncDone(String babyOid, String vaccineListId) {
        if (babyOid == null) {
            return;
        }
        mFirstSyncDoneMap.put(getFirstSyncDoneKey(babyOid, vaccineListId), Boolean.TRUE);

        String json;
        Gson g = new Gson();
        Type type = new TypeToken<Map<String, Boolean>>() {}.getType();
        json = g.toJson(mFirstSyncDoneMap, type);

        BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, json);
    }

    private void removeFirstSyncDoneAll() {
        if (mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }

        // apply writes the removal asynchronously; the in-memory map is already cleared above, so
        // reads through getFirstSyncDone see the reset at once.
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * On a key miss it reloads the stored map. With nothing stored it caches false for the key.
     * Otherwise the decoded map replaces the in-memory one, dropping entries held only in memory,
     * and a key still absent yields false without being cached.
     */
    public boolean getFirstSyncDone(String babyOid, String vaccineListId) {
        String key = getFirstSyncDoneKey(babyOid, vaccineListId);
        if (!mFirstSyncDoneMap.containsKey(key)) {
            String firstSyncDoneString = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (firstSyncDoneString == null) {
                mFirstSyncDoneMap.put(key, false);
                return false;
            } else {
                Gson g = new Gson();
                Type typeMap = new TypeToken<HashMap<String, Boolean>>() {}.getType();
                mFirstSyncDoneMap = g.fromJson(firstSyncDoneString, typeMap);
            }
        }

        if (mFirstSyncDoneMap.containsKey(key))
            return mFirstSyncDoneMap.get(key).booleanValue();
        else
            return false;
    }

    /**
     * Drops the vaccine table and forgets every first-sync flag, so the next down-sync for any
     * pair starts as a first sync.
     */
    public void clear() {
        VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);
        dbHelper.dropTable();
        removeFirstSyncDoneAll();
    }

    /**
     * Always passes true, so synced local rows are deleted before the server list is reapplied;
     * holding sSyncLock keeps an up-sync from running meanwhile.
     */
    public DownSyncResult downSyncRefresh(String babyOid, String vaccineListId) {
        DownSyncResult result = null;
        synchronized (sSyncLock) {
            result = downSyncOneRequest(babyOid, vaccineListId, true);
        }
        return result;
    }

    /**
     * Fetches the server list for one baby and vaccine list. New records are inserted; existing
     * ones are replaced only under the rule in the comment below. On success the pair is marked as
     * first-synced; on failure numSuccess stays -1 and backendError is filled.
     */
    private DownSyncResult downSyncOneRequest(String babyOid, String vaccineListId, boolean doDeleteSyncedItems) {
        DownSyncResult result = new DownSyncResult(-1);

        VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);

        BackendResult<VaccineItemResult[]> back = Vaccine.getVaccineStatusList(babyOid, vaccineListId);
        if (back.isOk()) {
            VaccineItemResult[] vaccineList = back.getData();

            // Deletion happens only after a successful fetch, so a failed request leaves local
            // rows untouched.
            if (doDeleteSyncedItems) {
                int count = dbHelper.deleteSyncedItems(babyOid, vaccineListId);
            }

            // An empty server list still counts as a completed first sync, with numSuccess 0.
            if (vaccineList == null || vaccineList.length == 0) {
                setFirstSyncDone(babyOid, vaccineListId);
                result.numSuccess = 0;
                return result;
            }

            ArrayList<VaccineRecordItem> insertItemList = new ArrayList<>();

            for (VaccineItemResult vaccineResultItem: vaccineList) {
                String msg = String.format("Vaccine: %s", vaccineResultItem.toString());
                if (!dbHelper.isExist(vaccineResultItem.getBaby_oid(), vaccineListId, vaccineResultItem.getVaccine_id(), vaccineResultItem.getVaccine_index())) {
                    // A server record arriving with status "alarm" is stored as "none" with alarm
                    // time 0, so no alarm state is taken from the server.
                    if ("alarm".equals(vaccineResultItem.getStatus())) {
                        vaccineResultItem.setStatus("none");
                        vaccineResultItem.setAlarm_millis(0l);
                    }
                    insertItemList.add(toVaccineRecordItem(vaccineListId, vaccineResultItem));
                } else {
                    VaccineRecordItem existVaccine = dbHelper.getVaccineItem(vaccineResultItem.getBaby_oid(), vaccineListId, vaccineResultItem.getVaccine_id(), vaccineResultItem.getVaccine_index());
                    if (existVaccine != null) {
                        // Converted first so both copies hold times in milliseconds before
                        // equalVaccine and the updatedAt comparison; with equal updatedAt but
                        // different fields the server copy still wins, since the test is >=.
                        VaccineRecordItem newVaccine = toVaccineRecordItem(vaccineListId, vaccineResultItem);
                        String msg2 = "is equal? " + existVaccine.equalVaccine(newVaccine) + ", newUpdated:" + newVaccine.getUpdatedAt() + ", existUpdated:" + existVaccine.getUpdatedAt();
                        // Replace the local record only when the server copy differs and is not older
                        if (!existVaccine.equalVaccine(newVaccine) && newVaccine.getUpdatedAt() >= existVaccine.getUpdatedAt()) {
                            if ("alarm".equals(newVaccine.getStatus())) {
                                newVaccine.setStatus("none");
                                newVaccine.setAlarmMillis(0l);
                            }
                            // The old record's alarm is cancelled and its row deleted before the
                            // replacement is queued, so the replaced record leaves no scheduled
                            // alarm behind.
                            AlarmVaccine.cancelAlarm(mCtx, new VaccineAlarmItem(existVaccine));
                            dbHelper.deleteEvent(existVaccine);
                            insertItemList.add(newVaccine);
                        }
                    }
                }
            }

            // All new and replacing rows go in with one bulk insert after the loop.
            dbHelper.bulkInsert(insertItemList);

            // Counts only inserted or replaced rows; records already equal locally are not
            // counted.
            result.numSuccess = insertItemList.size();

            if (result.numSuccess >= 0) {
                setFirstSyncDone(babyOid, vaccineListId);
            }

        } else {
            result.backendError = back.getBackendError();
        }
        return result;
    }

    public SyncResult upSync(String babyOid) {
        return upSync(babyOid, null, null);
    }

    /**
     * Runs upSync on a new plain thread, not an AsyncTask, so onSyncFinishListener is called on
     * that worker thread and must not be null. The listener runs while sSyncLock is still held, so
     * anything it does that waits for another sync on a different thread will block.
     */
    public void upSyncInBackground(final String babyOid, final OnSyncFinishListener onSyncFinishListener, final OnUpdatedVaccineInfo onUpdatedCallback) {

        Runnable r = new Runnable() {
            public void run() {
                SyncResult result = null;
                synchronized (sSyncLock) {
                    result = upSync(babyOid, null, onUpdatedCallback);
                    onSyncFinishListener.done(result);
                    return;
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }


    /**
     * Receives the integer percentage of dirty rows sent so far, computed in upSync.
     */
    public interface ProgressCallback {
        public void onProgressUpdate(int percentage);
    }

    /**
     * First counts dirty rows to get a total for progress. It then repeats rounds of
     * upSyncOneRequest while the second query still finds dirty rows and each round sends at least
     * one item. The returned result is the last round's, except when the loop ends because nothing
     * is left dirty.
     */
    private SyncResult upSync(String babyOid, ProgressCallback onProgress, OnUpdatedVaccineInfo onUpdatedCallback) {
        SyncResult result = new SyncResult(-1);
        synchronized (sSyncLock) {

            VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);

            int totalItemCount = 0;

            {
                int totalCount = 0;

                {
                    // Passing 0 returns the rows that are counted here and sent by
                    // upSyncOneRequest; the loop below checks with 1.
                    Cursor cn = dbHelper.getCursorOfDirtyItems(babyOid, 0);
                    totalItemCount = cn.getCount();
                    cn.close();
                }

                // Nothing dirty means success with numSuccess 0 and no network call.
                if (totalItemCount <= 0) {
                    result.numSuccess = 0;
                    return result;
                }

                while (true) {

                    Cursor cn = dbHelper.getCursorOfDirtyItems(babyOid, 1);
                    if (cn == null) {
                        Log.e(TAG, "cannot get Cursor data");
                        result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                        break;
                    }

                    int count = cn.getCount();
                    cn.close();

                    if (count <= 0) {
                        // Only this exit reports the running total; with 4 dirty rows sent in one
                        // round, the next check finds 0 and numSuccess becomes 4.
                        result.numSuccess = totalCount;
                        break;
                    }

                    String msg2 = "---------- upSync begin (total: " + totalItemCount + ") ---------";

                    // Each round replaces result, so only the last round's error or count is kept
                    // unless the loop ends because no dirty rows remain.
                    result = upSyncOneRequest(babyOid, onUpdatedCallback);

                    msg2 = "---------- upSync result: " + result.numSuccess + " ---------";

                    // A round that sent nothing ends the loop; if it stopped on a server error,
                    // that error is returned with numSuccess 0. A round that sent some items
                    // before an error does not stop the loop, and the next round retries the
                    // remaining dirty rows.
                    if (result.numSuccess <= 0) {
                        break;
                    }

                    totalCount += result.numSuccess;

                    // Integer division: 3 of 4 rows gives 300 / 4 = 75. Rows that become dirty
                    // during the sync are not in totalItemCount, so the value can pass 100.
                    int p = totalCount * 100 / totalItemCount;

                    if (onProgress != null) {
                        onProgress.onProgressUpdate(p);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads every dirty row into memory and closes the cursor before any network call. Each item
     * is then sent in order and its dirty flag cleared. The round stops at the first server error,
     * which it records, or at the first failed local update, which it does not record; numSuccess
     * is the count cleared before stopping.
     */
    private SyncResult upSyncOneRequest(String babyOid, OnUpdatedVaccineInfo onUpdatedCallback) {
        SyncResult result = new SyncResult(-1);

        VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);

        Cursor cn = dbHelper.getCursorOfDirtyItems(babyOid, 0);
        if (cn == null) {
            Log.e(TAG, "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        }

        ArrayList<VaccineRecordItem> insertItemList = new ArrayList<>();

        while (cn.moveToNext()) {
            VaccineRecordItem n = dbHelper.getVaccineItem(cn);
            insertItemList.add(n);
        }
        cn.close();

        int numInserted = 0;

        if (insertItemList.size() == 0) {
            result.numSuccess = 0;
            return result;
        }

        for (int i = 0; i < insertItemList.size(); i++) {
            VaccineRecordItem item = insertItemList.get(i);

            String listId = item.getVaccine_listId();

            String msg = "Try updating insertItemList[" + i + "]";
            BackendResult<VaccineItemResult> back = Vaccine.updateVaccineStatus(new VaccineUpdateParams(item));
            if (!back.isOk()) {
                // Assumes a failed result always carries a BackendError; a null one would throw
                // here.
                Log.e(TAG, "UpdateVaccine api error! : " + back.getBackendError().getMessage());
                result.backendError = back.getBackendError();
                break;
            }
            VaccineItemResult resultItem = back.getData();

            msg = "Update Vaccine Info = " + resultItem.toString();

            // Keys the dirty-flag reset on the baby id, vaccine id and index returned by the
            // server, combined with the list id of the local row.
            if (dbHelper.updateDirty(resultItem.getBaby_oid(), listId, resultItem.getVaccine_id(), resultItem.getVaccine_index(), 0)) {
                msg = "item(listId_"+listId+", vaccineId_"+item.getVaccine_id()+", index_"+item.getIndex()+") was updated to local db";
                numInserted++;
                if (onUpdatedCallback != null) {
                    // Fired once per item whose dirty flag was cleared, on the thread running the
                    // sync.
                    onUpdatedCallback.onUpdatedVaccineInfo(listId, item.getVaccine_id());
                }
            } else {
                msg = "item(listId_"+listId+", vaccineId_"+item.getVaccine_id()+", index_"+item.getIndex()+") ERROR!!";
                // This exit sets no backendError, so a round failing on its first item returns
                // numSuccess 0 with isOK true.
                break;
            }

        }

        result.numSuccess = numInserted;

        return result;
    }

    /**
     * AsyncTask.execute must be called on the UI thread, and the task also builds a ProgressDialog
     * on the given activity.
     */
    public static void runUpdateTask(android.app.Activity activity, VaccineListItem vaccineItem, UpdateVaccineTask.OnFinish onFinish) {
        UpdateVaccineTask task = new UpdateVaccineTask(activity, onFinish);
        task.execute(vaccineItem);
    }

    /**
     * Runs up-sync then down-sync for one baby and list behind a progress dialog, then shows an
     * error dialog on failure and calls onFinish.
     */
    public void runSyncTask(android.app.Activity activity, String currentBabyId, String vaccineListId, OnSyncFinishListener onFinish) {
        SyncTask task = new SyncTask(activity, currentBabyId, vaccineListId, onFinish);
        task.execute();
    }

    public void runSyncTask(android.app.Activity activity, String currentBabyId, String vaccineListId) {
        SyncTask task = new SyncTask(activity, currentBabyId, vaccineListId);
        task.execute();

    }

    /**
     * The server sends shot, alarm and update times in seconds; each is cast to long before
     * multiplying by 1000 so the product cannot overflow int. For 3,000,000 seconds the result
     * 3,000,000,000 ms exceeds the int maximum of 2,147,483,647.
     */
    public VaccineRecordItem toVaccineRecordItem(String vaccineListId, VaccineItemResult resultItem) {
        int millis_unit = 1000;
        return new VaccineRecordItem(-1, resultItem.getBaby_oid(), vaccineListId, resultItem.getVaccine_id(), resultItem.getVaccine_index(), resultItem.getStatus(), resultItem.getMemo(), (long)resultItem.getShot_millis()* millis_unit, (long)resultItem.getAlarm_millis()* millis_unit, (long)resultItem.getUpdated_at()* millis_unit);
    }

    public interface OnUpdatedVaccineInfo {
        void onUpdatedVaccineInfo(String vaccineListId, String vaccineId);
    }

    /**
     * Pairs an up-sync with a refresh down-sync for one baby and list on the AsyncTask thread, and
     * reports failures in an alert dialog on the activity.
     */
    private static class SyncTask extends AsyncTask<Void, String, SyncResult> {
        private android.app.Activity activity = null;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private String vaccineListId;
        private OnSyncFinishListener onSyncFinishListener = null;

        public SyncTask(android.app.Activity parentActivity, String currentBabyId, String vaccineListId) {
            super();
            this.activity = parentActivity;
            this.currentBabyId = currentBabyId;
            this.vaccineListId = vaccineListId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public SyncTask(android.app.Activity parentActivity, String currentBabyId, String vaccineListId, OnSyncFinishListener onFinish) {
            super();
            this.activity = parentActivity;
            this.currentBabyId = currentBabyId;
            this.vaccineListId = vaccineListId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onFinish;
        }

        @Override
        protected void onPreExecute() {
            // With a dead activity the dialog is not shown, but the background work still runs and
            // onProgressUpdate still sets messages on the unshown dialog.
            if (!Util.isActivityAlive(activity)) return;
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            return;
        }

        @Override
        protected SyncResult doInBackground(Void... arg) {

            SyncResult result;

            result = new SyncResult(-1);
            VaccineRecordSyncManager sm = VaccineRecordSyncManager.getInstance();

            publishProgress(activity.getString(R.string.doing_up_sync));
            // getInstance must not be null here, since init has to have run first.
            result = VaccineRecordSyncManager.getInstance().upSync(currentBabyId);
            // Down-sync runs only after a fully OK up-sync, so a failed push skips the refresh
            // that would delete and reload synced rows.
            if (result.isOK()) {
                publishProgress(activity.getString(R.string.doing_down_sync));
                DownSyncResult result2 = sm.downSyncRefresh(currentBabyId, vaccineListId);
                // On success the reported count is the down-sync's inserted rows, replacing the
                // up-sync count; on failure the down-sync error is attached.
                if (result2.numSuccess >= 0) {
                    result.numSuccess = result2.numSuccess;
                } else {
                    result.backendError = result2.backendError;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult r) {
            // A dead activity means neither the error dialog nor the listener is shown or called.
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }
            });

            if (!r.isOK()) {
                String errorCodeString = "";
                // For example a "PERMISSION_ERROR" code yields " (PERMISSION_ERROR)" plus a new
                // line with the permission hint string; an empty or null code adds nothing.
                if (!TextUtils.isEmpty(r.getErrorCode())) {
                    errorCodeString = " (" + r.getErrorCode() + ")";
                    if ("PERMISSION_ERROR".equals(r.getErrorCode())) {
                        errorCodeString += "\n" + activity.getString(R.string.sync_baby_info_or_check_permission);
                    }
                }
                dialog.setMessage(Util.getStringFailedToSyncWithMessage(activity.getApplicationContext(), errorCodeString));
                dialog.show();
            }
            // Called on the UI thread for both success and failure, after any error dialog has
            // been shown.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(r);
            }
        }


        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }
    }

    public interface OnResultListener {
        void done(boolean isOK);
    }

}
