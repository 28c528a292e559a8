package obvetra.application.evvolin.backend.api;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * Moves activity records between the local database and the backend. Every sync path holds the
 * shared sSyncLock, so at most one request runs at a time.
 */
public class ActivityRecordSyncManager {
    private static Context mCtx;
    /**
     * Static and zero-length: it serves only as a monitor, and all instances share it.
     */
    public static final Object[] sSyncLock = new Object[0];
    private boolean isUploadingLegacyData;
    private long lastCheckTimeForNewData;
    private HashMap<String, Long> mPatternModeCacheMap;

    public DownSyncResult downSyncNext(String currentBabyId) {
        DownSyncResult result;
        synchronized (sSyncLock) {
            // The time is stored before the request, so a checkIfSyncNeededInBackground call
            // within the next 1000 ms returns at once.
            saveLastTimeForCheckingNewData(System.currentTimeMillis());
            // Fetches a page of 40 from the saved next key. The last argument stays true until the
            // first sync for this baby is marked done.
            result = downSyncOneRequest(currentBabyId, 40, getSavedNextKey(currentBabyId), !getFirstSyncDone(currentBabyId));
        }
        return result;
    }

    public void downSyncNextInBackground(final String currentBabyId, final DownSyncCallback downSyncCallback) {
        new Thread(new Runnable() {
            public void run() {
                // The lock is taken here and again inside downSyncNext. Java monitors are
                // reentrant, so this does not deadlock. The callback runs on this worker thread
                // while the lock is still held.
                synchronized (ActivityRecordSyncManager.sSyncLock) {
                    DownSyncResult result = ActivityRecordSyncManager.this.downSyncNext(currentBabyId);
                    downSyncCallback.done(result);
                }
            }
        }).start();
    }

    public DownSyncResult downSyncRefresh(String currentBabyId) {
        DownSyncResult result;
        synchronized (sSyncLock) {
            // Restarts from the beginning with a null key and a page of 50, whatever key is saved.
            result = downSyncOneRequest(currentBabyId, 50, null, true);
        }
        return result;
    }

    public BackendResult<ActivityRecordListResult> downloadSleepRecords(String babyOid, final long startMillis, final long endMillis) {
        long days = EvvoLinUtils.getDaysBetween(startMillis, endMillis);
        new StringBuilder().append("syncPatternData: startMillis=").append(startMillis).append(", endMillis=").append(endMillis).append(", periodDays=").append(days);
        // Example: if getDaysBetween returns 32, periodDays is 31 and the request goes ahead; 33
        // gives 32 and is refused.
        long periodDays = days - 1;
        if (periodDays > 31) {
            Log.e("ActivitySyncMgr", "ParameterError, Too long period!");
            // Callers must handle null as well as a BackendResult.
            return null;
        }

        ActivityRecordListParams params = new ActivityRecordListParams(babyOid);
        // The backend takes seconds as a double, so 1500 ms becomes 1.5.
        params.setStart_dts(((double) startMillis) / 1000.0d);
        params.setEnd_dts(((double) endMillis) / 1000.0d);
        params.setFilters(new String[]{"sleep"});
        // At most 500 sleep records come back; this method does not page.
        params.setSize(500);

        return Activity.getActivityRecord(params, false);
    }

    private SyncResult upSyncOneRequest(String babyOid, int limitCount, OnCreateActivityId onCreateActivityId) {
        // numSuccess stays -1 on every error path, so isOK() is false there.
        SyncResult result = new SyncResult(-1);
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        Cursor cursor = helper.getCursorOfDirtyItems(babyOid, limitCount);
        String LOG_TAG = "ActivitySyncMgr";
        if (cursor == null) {
            Log.e(LOG_TAG, "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        }
        new StringBuilder().append("upSyncOneRequest: limitCount = ").append(limitCount);
        ArrayList<ActivityRecord> insertList = new ArrayList<>();
        ArrayList<ActivityRecord> updateList = new ArrayList<>();
        ArrayList<BulkActivityRecords.DeleteActivityRecordInfo> deleteList = new ArrayList<>();
        ArrayList<ActivityRecord> queuedItems = new ArrayList<>();
        ArrayList<String> idsToSync = new ArrayList<>();

        try {
            while (!cursor.isClosed() && cursor.moveToNext()) {
                String _id = cursor.getString(cursor.getColumnIndex("_id"));
                String activity_id = cursor.getString(cursor.getColumnIndex("activity_id"));
                int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                ActivityRecord info = getActivityRecord(cursor);
                // A row that cannot be turned into a record is not sent, and nothing marks it
                // clean.
                if (info == null) {
                    continue;
                }
                if (TextUtils.isEmpty(activity_id)) {
                    // Not yet on the server: deleted items are skipped, the rest are inserted
                    if (deleted == 1) {
                        // The row was created and deleted locally before it ever reached the
                        // server, so there is nothing to delete remotely.
                        continue;
                    }
                    if (isUploadingLegacyData()) {
                        info.setFrom_legacy(Boolean.TRUE);
                    }
                    // The temp id is written to the database before sending. The server echoes it
                    // back, and step 194 uses it to find the local row. A retry sends the same
                    // temp id again.
                    if (TextUtils.isEmpty(info.getTemp_id())) {
                        String uuid = UUID.randomUUID().toString();
                        helper.setTempId(_id, uuid);
                        info.setTemp_id(uuid);
                    }
                    insertList.add(info);
                    continue;
                }
                if (deleted == 1) {
                    // A delete carries the server id and the local updated_at.
                    deleteList.add(new BulkActivityRecords.DeleteActivityRecordInfo(info.get_id(), info.getUpdated_at()));
                    continue;
                }
                updateList.add(info);
            }
        } catch (IllegalStateException e) {
            Log.getStackTraceString(e);
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        } finally {
            cursor.close();
        }
        int insertSize = insertList.size();
        ActivityRecord[] logArray = new ActivityRecord[insertSize];
        insertList.toArray(logArray);
        int updateSize = updateList.size();
        ActivityRecord[] updateRecords = new ActivityRecord[updateSize];
        updateList.toArray(updateRecords);
        int deleteSize = deleteList.size();
        BulkActivityRecords.DeleteActivityRecordInfo[] deleteInfos = new BulkActivityRecords.DeleteActivityRecordInfo[deleteSize];
        deleteList.toArray(deleteInfos);
        BulkActivityRecords params = new BulkActivityRecords();
        params.setBaby_oid(babyOid);
        // Empty groups are left unset rather than sent as empty arrays.
        if (insertSize > 0) {
            params.setInsert(logArray);
        }
        if (updateSize > 0) {
            params.setUpdate(updateRecords);
        }
        if (deleteSize > 0) {
            params.setDelete(deleteInfos);
        }
        // Nothing dirty means no backend call. numSuccess 0 makes isOK() true.
        if (insertSize == 0 && updateSize == 0 && deleteSize == 0) {
            result.numSuccess = 0;
            return result;
        }
        BackendResult<BulkActivityRecordsResult> backendResult = Activity.bulkActivityRecords(params);
        if (backendResult.isOk()) {
            BulkActivityRecordsResult outcome = (BulkActivityRecordsResult) backendResult.getData();
            new StringBuilder().append("bulk handled = ").append(outcome.toString());
            int totalItems = 0;
            ActivityRecord[] insertedRecords = outcome.getInsert();
            if (insertedRecords != null && insertedRecords.length > 0) {
                // The count covers inserted, updated, deleted and rejected items.
                totalItems = insertedRecords.length + 0;
                for (ActivityRecord item : insertedRecords) {
                    if (onCreateActivityId != null) {
                        // Listeners get (temp id, server id) before the local row is updated at
                        // step 194.
                        onCreateActivityId.onNewActivityId(item.getTemp_id(), item.get_id());
                    }
                    queuedItems.add(item);
                }
            }
            String[] updatedItemIds = outcome.getUpdate();
            if (updatedItemIds != null && updatedItemIds.length > 0) {
                totalItems += updatedItemIds.length;
                for (String item2 : updatedItemIds) {
                    idsToSync.add(item2);
                }
            }
            String[] deletedItemIds = outcome.getDelete();
            if (deletedItemIds != null && deletedItemIds.length > 0) {
                totalItems += deletedItemIds.length;
                for (String item3 : deletedItemIds) {
                    idsToSync.add(item3);
                }
            }
            BulkActivityRecordsResult.RejectItem[] rejectedItems = outcome.getReject();
            if (rejectedItems != null && rejectedItems.length > 0) {
                totalItems += rejectedItems.length;
                new StringBuilder().append("---- rejected items (").append(rejectedItems.length).append(") ---- ");
                String tmpStr = "";
                for (BulkActivityRecordsResult.RejectItem rejectItem : rejectedItems) {
                    // Rejected ids are marked clean too, so they are not resent on every pass.
                    idsToSync.add(rejectItem.get_id());
                    tmpStr = tmpStr + rejectItem.get_id() + " ";
                }
            }
            if (queuedItems.size() > 0) {
                for (ActivityRecord activityRecord : queuedItems) {
                    // Finds the row by temp id, stores the server id and clears dirty.
                    helper.setActivityIdAndDirty(activityRecord.getTemp_id(), activityRecord.get_id(), 0);
                }
            }
            if (idsToSync.size() > 0) {
                for (String idToSync : idsToSync) {
                    // Both the normal and the pattern dirty flags are cleared here; the pattern
                    // pass clears only its own flag.
                    helper.setDirty(idToSync, 0);
                    helper.setDirtyPattern(idToSync, 0);
                }
            }
            result.numSuccess = totalItems;
            result.numSuccess = totalItems;
            return result;
        }
        // On a backend error no dirty flag changes, so the same rows go out on the next pass.
        Log.e(LOG_TAG, "bulk api error! : " + backendResult.getBackendError().getMessage());
        result.backendError = backendResult.getBackendError();
        return result;
    }

    /**
     * Pattern pass. It sends only updates and deletes for rows that already have an activity_id.
     * Rows without one are left untouched.
     */
    private SyncResult upSyncOneRequestPattern(String babyOid, int limitCount, OnCreateActivityId onCreateActivityId) {
        SyncResult result = new SyncResult(-1);
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        Cursor cursor = helper.getCursorOfDirtyItemsForPattern(babyOid, limitCount);
        String LOG_TAG = "ActivitySyncMgr";
        if (cursor == null) {
            Log.e(LOG_TAG, "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database_pattern");
            return result;
        }
        new StringBuilder().append("upSyncOneRequestPattern: limitCount = ").append(limitCount);
        ArrayList<ActivityRecord> updateList = new ArrayList<>();
        ArrayList<BulkActivityRecords.DeleteActivityRecordInfo> deleteList = new ArrayList<>();
        ArrayList<String> idsToSync = new ArrayList<>();
        // Only items already known to the server are sent
        while (!cursor.isClosed() && cursor.moveToNext()) {
            String activity_id = cursor.getString(cursor.getColumnIndex("activity_id"));
            int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            ActivityRecord info = getActivityRecord(cursor);
            if (!TextUtils.isEmpty(activity_id)) {
                if (deleted == 1) {
                    deleteList.add(new BulkActivityRecords.DeleteActivityRecordInfo(info.get_id(), info.getUpdated_at()));
                    continue;
                }
                updateList.add(info);
            }
        }
        cursor.close();
        int updateSize = updateList.size();
        ActivityRecord[] updateRecords = new ActivityRecord[updateSize];
        updateList.toArray(updateRecords);
        int deleteSize = deleteList.size();
        BulkActivityRecords.DeleteActivityRecordInfo[] deleteInfos = new BulkActivityRecords.DeleteActivityRecordInfo[deleteSize];
        deleteList.toArray(deleteInfos);
        BulkActivityRecords params = new BulkActivityRecords();
        params.setBaby_oid(babyOid);
        if (updateSize > 0) {
            params.setUpdate(updateRecords);
        }
        if (deleteSize > 0) {
            params.setDelete(deleteInfos);
        }
        if (updateSize == 0 && deleteSize == 0) {
            result.numSuccess = 0;
            return result;
        }
        BackendResult<BulkActivityRecordsResult> backendResult = Activity.bulkActivityRecords(params);
        if (backendResult.isOk()) {
            BulkActivityRecordsResult outcome = (BulkActivityRecordsResult) backendResult.getData();
            new StringBuilder().append("bulk handled = ").append(outcome.toString());
            int totalItems = 0;
            String[] updatedItemIds = outcome.getUpdate();
            if (updatedItemIds != null && updatedItemIds.length > 0) {
                totalItems = updatedItemIds.length + 0;
                for (String item : updatedItemIds) {
                    idsToSync.add(item);
                }
            }
            String[] deletedItemIds = outcome.getDelete();
            if (deletedItemIds != null && deletedItemIds.length > 0) {
                totalItems += deletedItemIds.length;
                for (String item2 : deletedItemIds) {
                    idsToSync.add(item2);
                }
            }
            BulkActivityRecordsResult.RejectItem[] rejectedItems = outcome.getReject();
            if (rejectedItems != null && rejectedItems.length > 0) {
                totalItems += rejectedItems.length;
                new StringBuilder().append("---- rejected items (").append(rejectedItems.length).append(") ---- ");
                String tmpStr = "";
                for (BulkActivityRecordsResult.RejectItem rejectItem : rejectedItems) {
                    idsToSync.add(rejectItem.get_id());
                    tmpStr = tmpStr + rejectItem.get_id() + " ";
                }
            }
            if (idsToSync.size() > 0) {
                for (String idToSync : idsToSync) {
                    // Only the pattern flag is cleared; the normal dirty flag is kept for
                    // upSyncOneRequest.
                    helper.setDirtyPattern(idToSync, 0);
                }
            }
            result.numSuccess = totalItems;
            result.numSuccess = totalItems;
            return result;
        }
        Log.e(LOG_TAG, "bulk api error! : " + backendResult.getBackendError().getMessage());
        result.backendError = backendResult.getBackendError();
        return result;
    }

    public void checkIfSyncNeededInBackground(final String currentBabyId, final OnResultListener onResultListener) {
        // Skipped until the first sync is done, and throttled to one check per second.
        // downSyncNext shares this timestamp.
        if (!getFirstSyncDone(currentBabyId) || System.currentTimeMillis() - this.lastCheckTimeForNewData < 1000) {
            return;
        }

        saveLastTimeForCheckingNewData(System.currentTimeMillis());

        new Thread(new Runnable() {
            public void run() {
                synchronized (ActivityRecordSyncManager.sSyncLock) {
                    RecentActivityStatusParams params = new RecentActivityStatusParams(currentBabyId);
                    // Asks whether anything changed on the server since the stored server
                    // timestamp.
                    params.setTimestamp(Activity.getServerTimestampFromStore());
                    BackendResult<RecentActivityStatusResult> backendResult = Activity.getRecentStatus(params);
                    if (backendResult.isOk()) {
                        RecentActivityStatusResult result = (RecentActivityStatusResult) backendResult.getData();
                        if (result != null) {
                            result.toString();
                            // Only the status "CHANGED" reports true. Errors, a null result and
                            // any other status report false. The listener runs on the worker
                            // thread.
                            if ("CHANGED".equals(result.getStatus())) {
                                onResultListener.done(true);
                                return;
                            }
                        }
                    }
                    onResultListener.done(false);
                }
            }
        }).start();
    }

    public void clearActivityAndPatternCacheData() {
        // Full reset: the table, saved next keys, first-sync flags and timestamps are all removed.
        // The next downSyncNext then behaves as a first sync.
        removeLastTimeForCheckingNewData();
        this.mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        helper.dropTable();
        removeSavedNextKeyAll();
        removeFirstSyncDoneAll();
        Activity.clearTimeStamps();
    }

    public void clearPatternData() {
        // Only the pattern cache is cleared. Saved next keys and sync flags are kept.
        this.mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        helper.clearTableForPatterModeCache();
    }

    public interface DownSyncCallback {
        void done(DownSyncResult downSyncResult);
    }

    public interface OnCreateActivityId {
        void onNewActivityId(String str, String str2);
    }

    public interface OnResultListener {
        void done(boolean z);
    }

    public static class DownSyncResult {
        public BackendError backendError;
        public String nextKey;
        public double nextTimestamp;
        public int numSuccess;

        /**
         * -1 is the value the sync paths pass to mean "failed".
         */
        public DownSyncResult(int count) {
            this.numSuccess = count;
        }
    }

    public static class SyncResult {
        public BackendError backendError;
        public int numSuccess;

        public SyncResult(int count) {
            this.numSuccess = count;
        }

        public String getErrorCode() {
            if (this.backendError != null) {
                return this.backendError.getCode();
            }
            return null;
        }

        public String getErrorMessage() {
            if (this.backendError != null) {
                return this.backendError.getMessage();
            }
            return null;
        }

        /**
         * A result counts as OK only with a non-negative count and no error. A result that still
         * holds the initial -1 is never OK.
         */
        public boolean isOK() {
            return this.numSuccess >= 0 && this.backendError == null;
        }
    }
}
