package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

    public class ActivityRecordSyncManager {

        /**
         * This is the monitor shared by upSync, upSyncInBackground and downSyncRefresh. Java
         * monitors are reentrant, so upSyncInBackground can take it before calling upSync, which
         * takes it again.
         */
        public static final Object[] sSyncLock = new Object[0];
        HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<String, WidgetInfo>();
        /**
         * This is static, so every instance shares the last context assigned.
         */
        private static Context mCtx;
        private boolean isUploadingLegacyData = false;
        private HashMap<String, Long> mPatternModeCacheMap; //<date,last updated time(in millis)

        public interface OnCreateActivityId{
            void onNewActivityId(String localId, String activityId);
        }

        public interface OnSyncWithDataFinishListener {
            public void done(SyncResult result, Object data);
        }
        public interface OnSyncFinishListener {
            public void done(SyncResult result);
        }

        public interface OnWeeklyStatDoInBackground{
            public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] activityRecordResults);
        }

        public interface ProgressCallback {
            public void onProgressUpdate(int percent);
        }

        /**
         * numSuccess stays -1 on a backend error. A null nextKey means no further page should be
         * requested.
         */
        public static class DownSyncResult {
            public int numSuccess;
            public String nextKey;
            public double nextTimestamp;
            public BackendError backendError;

            public DownSyncResult(int num) {
                numSuccess = num;
            }
        }

        public static class SyncResult {
            public int numSuccess;
            public BackendError backendError;

            public SyncResult(int num) {
                numSuccess = num;
            }

            public String getErrorCode() {
                return (backendError == null) ? null : backendError.getCode();
            }

            public String getErrorMessage() {
                return (backendError == null) ? null : backendError.getMessage();
            }

            public boolean isOK() {
                // Both conditions are needed: a non-negative count with an error, or -1 without
                // one, is not OK.
                return numSuccess >= 0 && backendError == null;
            }
        }

        public static class DailyActivitySyncResult{
            public long targetMillis;
            public BackendError backendError;
            public BackendError getBackendError(){
                return backendError;
            }
            public String getErrorCode() {
                return (backendError == null) ? null : backendError.getCode();
            }

            public String getErrorMessage() {
                return (backendError == null) ? null : backendError.getMessage();
            }

            public boolean isOk() {
                // A targetMillis of 0 still counts as OK; only a negative value or an error fails.
                return targetMillis>=0 && backendError == null;
            }

        }

        public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int page,
                GetThreadListTask.OnThreadListener listener) {
            // This form always passes refresh as false.
            runGetMyThreadListTask(activity, tag, page, false, listener);
        }

        public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int page, boolean refresh,
                GetThreadListTask.OnThreadListener listener) {
            new GetMyThreadListTask(activity, tag, refresh, listener).execute(new Integer[]{Integer.valueOf(page)});
        }

        public void runGetThreadListTask(android.app.Activity activity, Tag[] tags, int page, boolean refresh,
                GetThreadListTask.OnThreadListener listener) {
            new GetThreadListTask(activity, tags, refresh, listener).execute(new Integer[]{Integer.valueOf(page)});
        }

        public void runGroupPatternStatTask(android.app.Activity activity, String babyId, long startMillis,
                long endMillis, OnSyncWithDataFinishListener listener) {
            new GroupPatternStatTask(activity, babyId, listener)
                    .execute(new Long[]{Long.valueOf(startMillis), Long.valueOf(endMillis)});
        }

        public void runGrowthChartDataTask(android.app.Activity activity, String babyId, int type,
                OnSyncWithDataFinishListener listener) {
            // This task runs on the shared thread pool, so it can overlap the other tasks, which
            // use execute().
            new GrowthChartDataTask(activity, babyId, type, listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        public void runHealthSyncTask(android.app.Activity activity, String babyId, long startMillis, long endMillis,
                int first, int second, OnSyncWithDataFinishListener listener) {
            // first and second travel in the same Long array as the range, at indices 2 and 3.
            new HealthSyncTask(activity, babyId, listener)
                    .execute(new Long[]{Long.valueOf(startMillis), Long.valueOf(endMillis), Long.valueOf(first),
                            Long.valueOf(second)});
        }

        public void runLikeTask(android.app.Activity activity, String threadId, boolean like,
                OnSyncWithDataFinishListener listener) {
            new ThreadLikeTask(activity, threadId, listener).execute(new Boolean[]{Boolean.valueOf(like)});
        }

        public void runPatternSyncTask(android.app.Activity activity, String babyId, long startMillis, long endMillis,
                OnSyncFinishListener listener) {
            new PatternSyncTask(activity, babyId, listener)
                    .execute(new Long[]{Long.valueOf(startMillis), Long.valueOf(endMillis)});
        }

        public void runPatternSyncTaskForDailyStat(android.app.Activity activity, String babyId, long startMillis,
                long endMillis, OnSyncWithDataFinishListener listener) {
            new PatternSyncTaskForDailyStat(activity, babyId, listener)
                    .execute(new Long[]{Long.valueOf(startMillis), Long.valueOf(endMillis)});
        }

        public void runPatternSyncTaskForWeeklyStat(android.app.Activity activity, String babyId, long startMillis,
                long endMillis, OnWeeklyStatDoInBackground background, OnSyncWithDataFinishListener listener) {
            new PatternSyncTaskForWeeklyStat(activity, babyId, background, listener)
                    .execute(new Long[]{Long.valueOf(startMillis), Long.valueOf(endMillis)});
        }

        public void runRemoveCommentWithDetail(android.app.Activity activity, String threadId, String commentId,
                OnSyncWithDataFinishListener listener) {
            new RemoveCommentTask_DetailPage(activity, listener).execute(new String[]{threadId, commentId});
        }

        public void runRemoveCommentWithList(android.app.Activity activity, String threadId, String commentId,
                int position, OnSyncWithDataFinishListener listener) {
            new RemoveCommentTask_ListPage(activity, position, listener).execute(new String[]{threadId, commentId});
        }

        public void runRemoveTask(android.app.Activity activity, String threadId, OnSyncFinishListener listener) {
            new ThreadRemoveTask(activity, listener).execute(new String[]{threadId});
        }

        public void runSyncTask(android.app.Activity activity, String babyId) {
            new SyncTask(activity, babyId).execute(new Void[0]);
        }

        public void runSyncTask(android.app.Activity activity, String babyId, OnSyncFinishListener listener) {
            new SyncTask(activity, babyId, listener).execute(new Void[0]);
        }

        public void runUpSyncPatternTask(android.app.Activity activity, String babyId,
                OnCreateActivityId onCreateActivityId, OnSyncFinishListener listener) {
            new UpsyncPatternTask(activity, babyId, onCreateActivityId, listener).execute(new Void[0]);
        }

        public void runUploadComment(android.app.Activity activity, String threadId, String comment, String extra,
                int position, int count, OnSyncWithDataFinishListener listener) {
            new UploadCommentTask(activity, extra, position, count, false, listener)
                    .execute(new String[]{threadId, comment});
        }

        public void runUploadComment(android.app.Activity activity, String threadId, String comment, String extra,
                boolean flag, OnSyncWithDataFinishListener listener) {
            // position and count are passed as 0 in this form.
            new UploadCommentTask(activity, extra, 0, 0, flag, listener).execute(new String[]{threadId, comment});
        }

        public void runUploadCommentWithDetail(android.app.Activity activity, String threadId, String comment,
                OnSyncWithDataFinishListener listener) {
            new UploadCommentTask_Detail(activity, listener).execute(new String[]{threadId, comment});
        }

        public void runUploadThread(android.app.Activity activity, List<ImageInfo> images, UploadThreadParams params,
                OnSyncWithDataFinishListener listener) {
            // A null threadId is passed on to UploadThreadTask.
            runUploadThread(activity, images, null, params, listener);
        }

        public void runUploadThread(android.app.Activity activity, List<ImageInfo> images, String threadId,
                UploadThreadParams params, OnSyncWithDataFinishListener listener) {
            new UploadThreadTask(activity, threadId, params, listener).execute(new List[]{images});
        }

        /**
         * The whole per-baby map is written under one key, so entries for other babies survive
         * each save. A null babyId is logged and nothing is stored.
         */
        public void saveWidgetInfoToStore(WidgetInfo info, String babyId) {
            if (babyId != null) {
                mWidgetInfoCacheMap.put(babyId, info);
                String json = new Gson().toJson(mWidgetInfoCacheMap, new TypeToken<Map<String, WidgetInfo>>() {}.getType());
                new StringBuilder().append("saveWidgetInfoToStore: ").append(json);
                BackendApi.putStringToStore("pref_key_map_of_widget_info_from_server", json);
            } else {
                Log.e("ActivitySyncMgr", "currentBabyId is null");
            }
        }

        public void setUploadingLegacyData(boolean isUploadingLegacyData) {
            this.isUploadingLegacyData = isUploadingLegacyData;
        }

        public DailyActivitySyncResult syncDailyActivityOfDay(String babyId, long millis) {
            // This defaults to the day before millis in the device's current time zone.
            return syncDailyActivityOfDay(babyId, millis, "prev", TimeZone.getDefault().getID());
        }

        public DailyActivitySyncResult syncDailyActivityOfDay(String babyId, long millis, String direction,
                String timeZoneId) {
            String requestDirection = direction;
            DailyActivitySyncResult result = new DailyActivitySyncResult();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            // A millis of 0 bypasses the cache and sends timestamp 0.0 with the direction
            // unchanged.
            if (millis != 0L) {
                long targetMillis;
                switch (direction) {
                    case "next":
                        targetMillis = EvvoLinUtils.getNextDayStartMillis(millis);
                        break;
                    case "prev":
                        targetMillis = EvvoLinUtils.getPrevDayStartMillis(millis);
                        break;
                    default:
                        targetMillis = millis;
                        break;
                }
                String dateKey = format.format(new Date(targetMillis));
                // Skip the request if this day was fetched within the last 10 minutes
                if (mPatternModeCacheMap.containsKey(dateKey)) {
                    long lastUpdated = mPatternModeCacheMap.get(dateKey).longValue();
                    if (System.currentTimeMillis() - lastUpdated < 600000L) {
                        // A cached hit has no error and a non-negative targetMillis, so isOk() is
                        // true even though nothing was fetched.
                        DailyActivitySyncResult cachedResult = new DailyActivitySyncResult();
                        cachedResult.targetMillis = targetMillis;
                        return cachedResult;
                    }
                }
            }
            ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            double timestamp;
            if (millis != 0L) {
                // A "today" request is sent as a "prev" request from
                // getNextDayStartMillis(millis), so the server is asked relative to the following
                // day's start rather than to millis itself.
                if ("today".equals(direction)) {
                    millis = EvvoLinUtils.getNextDayStartMillis(millis);
                    requestDirection = "prev";
                }
                double millisValue = millis;
                Date date = new Date(millis);
                SimpleDateFormat detailFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                detailFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                new StringBuilder().append("request time [").append(detailFormat.format(date)).append("], long[")
                        .append(millis);
                // The server takes seconds as a double: 1500000000000 ms becomes 1500000000.0.
                timestamp = millisValue / 1000.0;
            } else {
                timestamp = 0.0;
            }
            BackendResult<DailyActivityRecordListResult> dailyResult = Activity.getDailyActivityRecords(babyId,
                    timestamp, requestDirection, null, timeZoneId);
            if (dailyResult.isOk()) {
                DailyActivityRecordListResult data = dailyResult.getData();
                // A date of 0.0 from the server is reported as targetMillis 0 with no error, so
                // isOk() is true. Nothing is deleted or inserted in that case.
                if (data.getDate() == 0.0) {
                    result.targetMillis = 0L;
                    return result;
                }
                // The server date is in seconds and is converted back to millis. For example,
                // 1500000000.5 becomes 1500000000500.
                long targetMillis = (long) (data.getDate() * 1000.0);
                Date date = new Date(targetMillis);
                format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                String dateKey = format.format(date);
                // The day's local pattern rows are deleted before the response is inserted, so a
                // re-fetch replaces that day instead of adding to it. This runs only after an OK
                // response, so a failed request leaves the local rows alone.
                deletePatternDataOfDay(babyId, dateKey);
                new StringBuilder().append("response Date :").append(dateKey);
                SimpleDateFormat detailFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                detailFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                new StringBuilder().append("response Date detail :").append(detailFormat.format(date));
                ActivityRecordResult[] activityRecordResults = data.getActivityRecordResults();
                ArrayList<DailyRecordItem> items = new ArrayList<>();
                if (activityRecordResults != null && activityRecordResults.length > 0) {
                    for (int i = 0; i < activityRecordResults.length; i++) {
                        String.format("list[%02d]: %s", Integer.valueOf(i), activityRecordResults[i].toString());
                        String.format("activity[%02d]: %s", Integer.valueOf(i), activityRecordResults[i].toString());
                        // Records whose id is already in pattern data are skipped, so the bulk
                        // insert never adds the same id twice for this baby.
                        if (!dbHelper.isExistInPatternData(babyId, activityRecordResults[i].get_id())) {
                            items.add(getDailyRecordItem(activityRecordResults[i].toActivityRecord()));
                        } else {
                            Log.getStackTraceString(new Exception("Duplicated Data"));
                        }
                    }
                    dbHelper.bulkInsertToPatternData(items);
                }
                result.targetMillis = targetMillis;
                // The cache is stamped only after a successful fetch. An error leaves no entry, so
                // the next call for that day goes to the server again.
                mPatternModeCacheMap.put(dateKey, System.currentTimeMillis());
            } else {
                // -1 makes isOk() false, even if a caller ignores backendError.
                result.targetMillis = -1L;
                result.backendError = dailyResult.getBackendError();
            }
            return result;
        }

        public SyncResult upSync(String babyId) {
            return upSync(babyId, null, null);
        }

        public SyncResult upSync(String babyId, ProgressCallback callback, OnCreateActivityId onCreateActivityId) {
            return upSync(babyId, false, 50, callback, onCreateActivityId);
        }

        public SyncResult upSyncPattern(String babyId, ProgressCallback callback, OnCreateActivityId onCreateActivityId) {
            return upSync(babyId, true, 50, callback, onCreateActivityId);
        }

        public void upSyncInBackground(String currentBabyId, OnSyncFinishListener onSyncFinishListener,
                OnCreateActivityId onCreateActivityId) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ActivityRecordSyncManager.sSyncLock) {
                        SyncResult result = ActivityRecordSyncManager.this.upSync(currentBabyId, null, onCreateActivityId);
                        // The listener runs on the worker thread while the lock is still held, so
                        // it must not wait on another sync.
                        onSyncFinishListener.done(result);
                    }
                }
            }).start();
        }

        /**
         * Dirty rows are uploaded in batches of size until none remain, the attempt cap is hit, or
         * a batch stores nothing.
         */
        private SyncResult upSync(String babyId, boolean forPattern, int size, ProgressCallback callback,
                OnCreateActivityId onCreateActivityId) {
            // The result starts at -1, so isOK() is false on any early return that does not set
            // numSuccess.
            SyncResult result = new SyncResult(-1);
            synchronized (sSyncLock) {
                ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
                Cursor c;
                if (forPattern) {
                    c = dbHelper.getCursorOfDirtyItemsForPattern(babyId, 0);
                } else {
                    c = dbHelper.getCursorOfDirtyItems(babyId, 0);
                }
                int totalCount = 0;
                if (c != null) {
                    try {
                        // totalCount is read once, before any upload. It is the denominator for
                        // progress and the base for the attempt cap.
                        totalCount = c.getCount();
                    } catch (IllegalStateException e) {
                        Log.getStackTraceString(e);
                        totalCount = 0;
                    }
                }
                if (totalCount > 0) {
                    int handledCount = 0;
                    while (true) {
                        Cursor dirtyCursor;
                        if (forPattern) {
                            dirtyCursor = dbHelper.getCursorOfDirtyItemsForPattern(babyId, 1);
                        } else {
                            dirtyCursor = dbHelper.getCursorOfDirtyItems(babyId, 1);
                        }
                        // A null cursor mid-loop is reported as a local database error, even when
                        // earlier batches succeeded.
                        if (dirtyCursor == null) {
                            Log.e("ActivitySyncMgr", "cannot get Cursor data");
                            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                            return result;
                        }
                        int dirtyCount = 0;
                        try {
                            dirtyCount = dirtyCursor.getCount();
                            // The dirty count is queried again every round, so the loop ends as
                            // soon as no dirty rows remain rather than after a fixed number of
                            // batches.
                            dirtyCursor.close();
                        } catch (IllegalStateException e) {
                            Log.getStackTraceString(e);
                        }
                        if (dirtyCount <= 0) {
                            result.numSuccess = handledCount;
                            return result;
                        }
                        // Give up when far more items were handled than were dirty at the start
                        if (totalCount + 5 <= handledCount) {
                            Log.e("ActivitySyncMgr",
                                    "Dirty data found! But, too many attempts! handledItemCount=" + handledCount
                                    + " > totalItemCount=" + totalCount);
                            result.backendError = new BackendError("TRY_COUNT_EXCEEDED", "Too many attempts!");
                            return result;
                        }
                        int numSuccess;
                        if (forPattern) {
                            new StringBuilder().append("---------- upSync pattern begin (total: ").append(dirtyCount)
                                    .append(") ---------");
                            result = upSyncOneRequestPattern(babyId, size, onCreateActivityId);
                            numSuccess = result.numSuccess;
                            new StringBuilder().append("---------- upSync pattern result: ").append(numSuccess)
                                    .append(" ---------");
                        } else {
                            new StringBuilder().append("---------- upSync begin (total: ").append(dirtyCount)
                                    .append(") ---------");
                            result = upSyncOneRequest(babyId, size, onCreateActivityId);
                            numSuccess = result.numSuccess;
                            new StringBuilder().append("---------- upSync result: ").append(numSuccess)
                                    .append(" ---------");
                        }
                        // A request that stores nothing, or fails, ends the loop. Its result,
                        // including any backend error, is returned unchanged.
                        if (numSuccess <= 0) {
                            return result;
                        }
                        handledCount += numSuccess;
                        // Integer division truncates: 7 handled of 30 gives 23. Percent can pass
                        // 100, because handledCount may exceed totalCount by up to four plus one
                        // batch.
                        int percent = handledCount * 100 / totalCount;
                        String.format("Progress: %02d percent.", Integer.valueOf(percent));
                        if (callback != null) {
                            callback.onProgressUpdate(percent);
                        }
                    }
                }
                // This is reached only when nothing was dirty at the start, which counts as
                // success with zero items.
                result.numSuccess = 0;
            }
            return result;
        }

        public DownSyncResult downSyncRefresh(String babyId, int size) {
            synchronized (sSyncLock) {
                return downSyncOneRequest(babyId, size, null, true);
            }
        }

        private DownSyncResult patternDownSyncOneRequest(String babyId, ActivityRecordListParams params) {
            DownSyncResult result = new DownSyncResult(-1);
            ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            int size = params.getSize();
            BackendResult<ActivityRecordListResult> listResult = Activity.getActivityRecord(params, false);
            if (listResult.isOk()) {
                ActivityRecordListResult data = listResult.getData();
                new StringBuilder().append("last id:").append(data.getNextId()).append(", ts:").append(data.getNextTs());
                ActivityRecordResult[] activityRecordResults = data.getActivityRecordResults();
                if (activityRecordResults != null && activityRecordResults.length != 0) {
                    // A page shorter than size is taken as the last one, so nextKey is cleared
                    // even if the server sent one.
                    if (activityRecordResults.length < size) {
                        result.nextKey = null;
                    } else {
                        result.nextKey = data.getNextId();
                    }
                    ArrayList<DailyRecordItem> items = new ArrayList<>();
                    for (int i = 0; i < activityRecordResults.length; i++) {
                        String.format("activity[%02d]: %s", Integer.valueOf(i), activityRecordResults[i].toString());
                        if (!dbHelper.isExistInPatternData(babyId, activityRecordResults[i].get_id())) {
                            items.add(getDailyRecordItem(activityRecordResults[i].toActivityRecord()));
                        }
                    }
                    dbHelper.bulkInsertToPatternData(items);
                    // This counts only rows newly inserted, not the page length. A full page of
                    // already-stored ids gives 0 while nextKey is still set.
                    result.numSuccess = items.size();
                    // nextTimestamp keeps its default 0.0 when the server sends no positive
                    // timestamp.
                    if (data.getNextTs() > 0.0) {
                        result.nextTimestamp = data.getNextTs();
                    }
                    return result;
                }
                // An empty or missing page is success with zero items and no next key.
                result.numSuccess = 0;
                result.nextKey = null;
                return result;
            }
            result.backendError = listResult.getBackendError();
            return result;
        }

        private DownSyncResult downSyncOneRequest(String babyId, ActivityRecordListParams params, boolean refresh) {
            DownSyncResult result = new DownSyncResult(-1);
            ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            int size = params.getSize();
            BackendResult<ActivityRecordListResult> listResult = Activity.getActivityRecord(params, true);
            if (listResult.isOk()) {
                ActivityRecordListResult data = listResult.getData();
                new StringBuilder().append("last id:").append(data.getNextId()).append(", ts:").append(data.getNextTs());
                // Synced rows are dropped only after an OK response, and before the new page is
                // inserted. A failed refresh keeps the existing local data.
                if (refresh) {
                    int deletedCount = dbHelper.deleteSyncedItems(babyId);
                    new StringBuilder().append(deletedCount).append(" synced items deleted!");
                }
                ActivityRecordResult[] activityRecordResults = data.getActivityRecordResults();
                if (activityRecordResults != null && activityRecordResults.length != 0) {
                    if (activityRecordResults.length < size) {
                        // The next key is persisted per baby, and null marks that no further page
                        // exists.
                        setSavedNextKey(babyId, null);
                    } else {
                        setSavedNextKey(babyId, data.getNextId());
                    }
                    ArrayList<DailyRecordItem> items = new ArrayList<>();
                    for (int i = 0; i < activityRecordResults.length; i++) {
                        String.format("activity[%02d]: %s", Integer.valueOf(i), activityRecordResults[i].toString());
                        if (!dbHelper.isExist(babyId, activityRecordResults[i].get_id())) {
                            items.add(getDailyRecordItem(activityRecordResults[i].toActivityRecord()));
                        }
                    }
                    dbHelper.bulkInsert(items);
                    result.numSuccess = items.size();
                    if (data.getNextId() != null) {
                        result.nextKey = data.getNextId();
                    }
                    if (data.getNextTs() > 0.0) {
                        result.nextTimestamp = data.getNextTs();
                    }
                    if (result.numSuccess >= 0) {
                        setFirstSyncDone(babyId);
                    }
                    return result;
                }
                // An empty page still marks the first sync as done and clears the saved key, so
                // later calls do not resume from a stale key.
                setFirstSyncDone(babyId);
                setSavedNextKey(babyId, null);
                result.numSuccess = 0;
                result.nextKey = null;
                return result;
            }
            result.backendError = listResult.getBackendError();
            return result;
        }

    }
