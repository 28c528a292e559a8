package obvetra.application.evvolin.backend.api;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * This class sync activity records from/to server
 */
public class ActivityRecordSyncManager {
    public static final String TAG = "ActivitySyncMgr";

    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 50;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 40;

    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_activity";
    public static final String PREF_KEY_SAVED_NEXT_KEY_MAP = "pref_key_saved_next_key_map_for_activity";
    public static final String PREF_KEY_MAP_OF_WIDGET_INFO_FROM_SERVER = "pref_key_map_of_widget_info_from_server";

    public static final String DIRECTION_TODAY = "today";
    public static final String DIRECTION_PREV = "prev";
    public static final String DIRECTION_NEXT = "next";

    public static final int GROWTH_TYPE_HEIGHT = 0;
    public static final int GROWTH_TYPE_WEIGHT = 1;
    public static final int GROWTH_TYPE_HEAD = 2;
    public static final int GROWTH_TYPE_OBESITY = 3;

    private static Context mCtx;
    private static SharedPreferences mPref;

    private long lastCheckTimeForNewData;
    private static final String PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA = "pref_key_last_time_for_checking_new_data";
    /**
     * 1000 * 1 = 1000 ms.
     */
    private static final long DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA = 1000 * 1;

    private boolean isUploadingLegacyData;
    private HashMap<String, String> mNextKeyMap;
    private HashMap<String, Boolean> mFirstSyncDoneMap;

    private static ActivityRecordSyncManager sInstance;
    /**
     * A zero-length array serves only as a monitor object for synchronized blocks.
     */
    public static final Object[] sSyncLock = new Object[0];

    HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<>();
    private HashMap<String, Long> mPatternModeCacheMap;
    /**
     * 1000 * 60 * 10 = 600000 ms.
     */
    private static final long PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS = 1000 * 60 * 10; // 10 mins

    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public boolean isOK() {
            // Zero successes still counts as OK. Only a negative count or a set backendError is a
            // failure.
            if(numSuccess < 0 || backendError != null) {
                return false;
            }
            return true;
        }

        public String getErrorCode() {
            if(backendError != null) {
                return backendError.getCode();
            }
            return null;
        }

        public String getErrorMessage() {
            if(backendError != null) {
                return backendError.getMessage();
            }
            return null;
        }
    }
    public static class DownSyncResult {
        public int numSuccess;
        public BackendError backendError;
        /**
         * Seconds, as a double. Callers multiply by 1000 to compare with millisecond times.
         */
        public double nextTimestamp;
        public String nextKey;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    private ActivityRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();
        lastCheckTimeForNewData = -1;
        // Reset to -1 so the getter below takes its <= 0 branch and loads the persisted value from
        // preferences.
        lastCheckTimeForNewData = getLastTimeForCheckingNewData();
        isUploadingLegacyData = false;
        mNextKeyMap = new HashMap<>();
        mFirstSyncDoneMap = new HashMap<>();

        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

        // restore saved next keys
        String nextKeyJson = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
        // With nothing persisted, the map is seeded with the current baby mapped to null.
        // Otherwise the stored map replaces it as is, and the current baby may be absent from it.
        if(nextKeyJson == null) {
            mNextKeyMap.put(currentBabyId, null);
        } else {
            mNextKeyMap = new Gson().fromJson(nextKeyJson, new TypeToken<Map<String, String>>(){}.getType());
        }

        // restore first sync flags
        String firstSyncDoneJson = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if(firstSyncDoneJson == null) {
            mFirstSyncDoneMap.put(currentBabyId, false);
        } else {
            mFirstSyncDoneMap = new Gson().fromJson(firstSyncDoneJson, new TypeToken<Map<String, Boolean>>(){}.getType());
        }

        mPatternModeCacheMap = new HashMap<>();
    }

    private void deletePatternDataOfDay(String baby_id, String date) {
        Log.d(TAG, "deletePatternDataOfDay: " + date);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Date dt;
        long start;
        long end;

        try {
            dt = sdf.parse(date);
            start = EvvoLinUtils.getStartMillisFromDayMillis(dt.getTime());
            end = EvvoLinUtils.getEndMillisFromDayMillis(dt.getTime());
        } catch(ParseException pe) {
            Log.d(TAG, Log.getStackTraceString(pe));
            // On an unparseable date nothing is deleted from the database and the cache entry is
            // left untouched.
            return;
        }

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);
        // A negative count is only logged. The cache entry below is reset either way.
        int rowsDeleted = db.deletePatternModeCacheByPeriod(baby_id, start, end);
        if(rowsDeleted < 0) {
            Log.e(TAG, Log.getStackTraceString(new Exception("Cannot delete pattern cache")));
        } else {
            Log.d(TAG, "remove count : " + rowsDeleted + " items deleted");
        }

        // Marks the day stale in the in-memory cache as well, so the next syncPatternDataOfDay
        // refetches it.
        removePatternData(date);
    }

    public static SyncResult downSyncMinimum2DaysData(String baby_id) {
        // Starts at -1, so any return before numSuccess is set reports failure through isOK().
        SyncResult syncResult = new SyncResult(-1);
        ActivityRecordSyncManager syncManager = getInstance();

        // keep loading until at least the last 2 days are covered
        long minTime = System.currentTimeMillis();
        int tryCount = 0;
        // Steps back two days with getPrevDayStartMillis, starting from now.
        for(int day = 0; day < 2; day++) {
            minTime = EvvoLinUtils.getPrevDayStartMillis(minTime);
        }

        DownSyncResult downSyncResult = syncManager.downSyncRefresh(baby_id);
        if(downSyncResult.numSuccess < 0) {
            syncResult.numSuccess = -1;
            syncResult.backendError = downSyncResult.backendError;
            return syncResult;
        }

        int totalCount = downSyncResult.numSuccess;
        Log.d(TAG, "  total items = " + totalCount);
        syncResult.numSuccess = downSyncResult.numSuccess;

        // nextTimestamp is in seconds and minTime is in milliseconds, so it is scaled by 1000
        // first (1700000000.5 s becomes 1700000000500 ms). Paging stops when no next data remains,
        // when the oldest fetched record is at or before minTime, or after 5 next requests, since
        // the pre-increment makes tryCount 1..5.
        while(syncManager.hasNextData(baby_id) && downSyncResult.nextTimestamp * 1000.0 > minTime && ++tryCount <= 5) {
            Log.d(TAG, "try[" + tryCount + "] downSyncNext()");
            downSyncResult = syncManager.downSyncNext(baby_id);
            if(downSyncResult.numSuccess < 0) {
                syncResult.numSuccess = -1;
                syncResult.backendError = downSyncResult.backendError;
                return syncResult;
            }
            // An empty page ends paging early. syncResult keeps only the refresh count, and
            // totalCount is only logged.
            if(downSyncResult.numSuccess == 0) {
                return syncResult;
            }
            totalCount += downSyncResult.numSuccess;
            Log.d(TAG, "  total items = " + totalCount);
        }
        return syncResult;
    }

    private DownSyncResult downSyncOneRequest(String baby_id, int limit, String next_key, boolean refresh) {
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
        params.setNext_key(next_key);
        params.setSize(limit);
        params.setStart_align(true);
        params.setTz(Util.getDefaultTimezoneId());
        return downSyncOneRequest(baby_id, params, refresh);
    }

    public static String getDateString(long time) {
        Calendar cal = Calendar.getInstance();
        // Uses the device default time zone and the same yyyyMMdd pattern as the parsers here, so
        // cache keys round-trip with the dates they parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        cal.setTimeInMillis(time);
        String date = dateFormat.format(cal.getTime());
        return date;
    }

    /**
     * Returns null and logs an error until init() has run.
     */
    public static synchronized ActivityRecordSyncManager getInstance() {
        if (sInstance == null)  {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    private long getLastTimeForCheckingNewData() {
        if(lastCheckTimeForNewData <= 0) {
            lastCheckTimeForNewData = mPref.getLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, 0);
        }
        Log.d(TAG, "getLastTimeForCheckingNewData: " + lastCheckTimeForNewData);
        return lastCheckTimeForNewData;
    }

    private BackendResult<ThreadItemResult> getThreadItemAndComments(String thread_id, int offset, int limit) {
        BackendResult<ThreadItemResult> result = new BackendResult<>();

        // get thread
        BackendResult<ThreadItem> threadItemBackendResult = Board.getThreadItem(thread_id);
        if(!threadItemBackendResult.isOk()) {
            result.setBackendError(threadItemBackendResult.getBackendError());
            return result;
        }

        // get comments
        BackendResult<CommentListResult> commentListResultBackendResult = Board.getCommentList(thread_id, 0, offset, limit);
        if(!commentListResultBackendResult.isOk()) {
            result.setBackendError(commentListResultBackendResult.getBackendError());
            return result;
        }

        ThreadItem threadItem = threadItemBackendResult.getData();
        CommentListResult commentListResult = commentListResultBackendResult.getData();

        ThreadItemResult f = new ThreadItemResult(threadItem, commentListResult);
        result.setOk(f);
        return result;
    }

    /**
     * Only the first call creates the instance. Later calls keep the context from that first call.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null)  {
            sInstance = new ActivityRecordSyncManager(ctx);
        }
    }

    private DownSyncResult patternDownSyncOneRequest(String baby_id, int limit, long end_timestamp, String next_key) {
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
        // A next_key takes precedence and end_timestamp is then ignored. end_timestamp is
        // milliseconds, sent as seconds, and a value <= 0 means no end bound.
        if(next_key != null) {
            params.setNext_key(next_key);
        } else {
            if(end_timestamp > 0) {
                // set end timestamp if needed
                params.setEnd_dts(end_timestamp/1000.0);
            }
        }
        params.setSize(limit);
        return patternDownSyncOneRequest(baby_id, params);
    }

    private void putPatternSeveralDays(long start, long end) {
        long currTime = System.currentTimeMillis();
        // Inclusive of both ends. Every day gets the same stamp, so they all go stale together.
        for(long time=start; time<=end; time = EvvoLinUtils.getNextDayStartMillis(time)) {
            String date = getDateString(time);
            mPatternModeCacheMap.put(date, currTime);
        }
    }

    private void removeFirstSyncDoneAll() {
        if(mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    private void removeLastTimeForCheckingNewData() {
        lastCheckTimeForNewData = -1;
        mPref.edit().remove(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA).apply();
    }

    private void removePatternData(String date) {
        // Stores 0 rather than removing the key, so containsKey stays true but the age check
        // always fails and the day is refetched.
        mPatternModeCacheMap.put(date, (long) 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date dt = sdf.parse(date);
            long start = EvvoLinUtils.getStartMillisFromDayMillis(dt.getTime());
        } catch(ParseException pe) {
            ;
        }
    }

    private void removeSavedNextKeyAll() {
        if(mNextKeyMap != null) {
            mNextKeyMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_SAVED_NEXT_KEY_MAP).apply();
    }

    private void saveLastTimeForCheckingNewData(long ts) {
        Log.d(TAG, "saveLastTimeForCheckingNewData: " + ts);
        lastCheckTimeForNewData = ts;
        mPref.edit().putLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, lastCheckTimeForNewData).apply();
    }

    private void setFirstSyncDone(String baby_id) {
        // A null baby id skips the flag but still records the check time.
        if(baby_id != null) {
            mFirstSyncDoneMap.put(baby_id, true);
            String jsonString = new Gson().toJson(mFirstSyncDoneMap, new TypeToken<Map<String, Boolean>>(){}.getType());
            BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, jsonString);
        }

        saveLastTimeForCheckingNewData(System.currentTimeMillis());
    }

    private void setSavedNextKey(String baby_id, String next_key) {
        if(baby_id != null) {
            mNextKeyMap.put(baby_id, next_key);
            // The whole map is re-serialized and stored on every change, keeping the persisted
            // copy equal to the memory copy.
            String jsonString = new Gson().toJson(mNextKeyMap, new TypeToken<Map<String, String>>(){}.getType());
            BackendApi.putStringToStore(PREF_KEY_SAVED_NEXT_KEY_MAP, jsonString);
        }
    }

    private SyncResult syncPatternDataOfDay(String baby_id, String date) {
        Log.d(TAG, "syncPatternDataOfDay: " + date);

        SyncResult syncResult = new SyncResult(-1);

        // check cache
        if(mPatternModeCacheMap.containsKey(date)) {
            long time = mPatternModeCacheMap.get(date);
            long currTime = System.currentTimeMillis();
            // A fresh cache entry (under 10 minutes old) returns 0 with no error, which isOK()
            // treats as success, and no request is made.
            if(currTime - time < PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS) {
                syncResult.numSuccess = 0;
                return syncResult;
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Date dt;
        long start;
        long end;

        try {
            dt = sdf.parse(date);
            start = EvvoLinUtils.getStartMillisFromDayMillis(dt.getTime());
            end = EvvoLinUtils.getEndMillisFromDayMillis(dt.getTime());
        } catch(ParseException pe) {
            Log.d(TAG, Log.getStackTraceString(pe));
            syncResult.backendError = new BackendError("ParseError", "Error while parsing SimpleDateFormat");
            return syncResult;
        }

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);

        // Milliseconds to seconds for the API, e.g. 1500 ms becomes 1.5.
        double start_dts = start / 1000.0;
        double end_dts = end / 1000.0;
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
        params.setStart_dts(start_dts);
        params.setEnd_dts(end_dts);
        BackendResult<ActivityRecordListResult> activityRecordListResultBackendResult =
                Activity.getActivityRecord(params, false);
        // Local rows are deleted only after the server answered, so a failed request leaves the
        // existing pattern data in place.
        if (activityRecordListResultBackendResult.isOk()) {
            // delete day items first
            deletePatternDataOfDay(baby_id, date);

            ActivityRecordListResult activityRecordListResult = activityRecordListResultBackendResult.getData();

            Log.d(TAG, "last id:" + activityRecordListResult.getNextId() + ", ts:" + activityRecordListResult.getNextTs());

            ActivityRecordResult[] results = activityRecordListResult.getActivityRecordResults();
            ActivityRecord record;
            ArrayList<DailyRecordItem> items = new ArrayList<>();

            if (results != null && results.length > 0) {

                String str;
                DailyRecordItem dailyItem;

                for (int i = 0; i < results.length; i++) {
                    str = String.format("activity[%02d]: %s", i, results[i].toString());
                    // Ids already stored are skipped, but numSuccess below still counts every
                    // returned record.
                    if (db.isExistInPatternData(baby_id, results[i].get_id())) {
                        Log.d(TAG, Log.getStackTraceString(new Exception("Duplicated Data")));
                    } else {
                        record = results[i].toActivityRecord();
                        dailyItem = getDailyRecordItem(record);
                        items.add(dailyItem);
                    }
                }
                db.bulkInsertToPatternData(items);
                syncResult.numSuccess = results.length;
            } else {
                syncResult.numSuccess = 0;
            }
            // put current time to cache so that next call will not reach to Activity.getActivityRecord()
            // for the same day
            mPatternModeCacheMap.put(date, System.currentTimeMillis());
            return syncResult;
        } else {
            // On failure the cache entry is left as it was, so the day is retried on the next
            // call.
            syncResult.backendError = activityRecordListResultBackendResult.getBackendError();
            return syncResult;
        }
    }

    private SyncResult syncPatternDataOfSeveralDays(String baby_id, long start, long end) {
        SyncResult syncResult = new SyncResult(-1);

        long tempEnd = end;

        // check cache: walk back from the end until a day that is missing or stale
        for(; tempEnd >= start; tempEnd = EvvoLinUtils.getPrevDayStartMillis(tempEnd)) {
            String date = getDateString(tempEnd);
            if(!mPatternModeCacheMap.containsKey(date)) {
                break;
            }
            long storedTime = mPatternModeCacheMap.get(date);
            long currTime = System.currentTimeMillis();
            if(currTime - storedTime >= PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS) {
                break;
            }
        }

        // Every day in the range is fresh. This returns 1 rather than 0, which marks a skipped
        // request in this method.
        if(tempEnd < start) {
            // do not need to sync
            syncResult.numSuccess = 1;
            return syncResult;
        }

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);

        double start_dts = start / 1000.0;
        double end_dts = tempEnd / 1000.0;
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
        params.setStart_dts(start_dts);
        params.setEnd_dts(end_dts);
        BackendResult<ActivityRecordListResult> activityRecordListResultBackendResult =
                Activity.getActivityRecord(params, false);
        if (activityRecordListResultBackendResult.isOk()) {
            // delete day items first
            for(long time=tempEnd; time>=start; time = EvvoLinUtils.getPrevDayStartMillis(time)) {
                deletePatternDataOfDay(baby_id, getDateString(time));
            }

            ActivityRecordListResult activityRecordListResult = activityRecordListResultBackendResult.getData();

            Log.d(TAG, "last id:" + activityRecordListResult.getNextId() + ", ts:" + activityRecordListResult.getNextTs());

            ActivityRecordResult[] results = activityRecordListResult.getActivityRecordResults();
            ActivityRecord record;
            ArrayList<DailyRecordItem> items = new ArrayList<>();

            if (results != null && results.length > 0) {

                String str;
                DailyRecordItem dailyItem;

                for (int i = 0; i < results.length; i++) {
                    str = String.format("activity[%02d]: %s", i, results[i].toString());
                    if (db.isExistInPatternData(baby_id, results[i].get_id())) {
                        Log.d(TAG, Log.getStackTraceString(new Exception("Duplicated Data")));
                    } else {
                        record = results[i].toActivityRecord();
                        dailyItem = getDailyRecordItem(record);
                        items.add(dailyItem);
                    }
                }
                db.bulkInsertToPatternData(items);
                syncResult.numSuccess = results.length;
            } else {
                syncResult.numSuccess = 0;
            }
            // put current time to cache so that next call will not reach to Activity.getActivityRecord()
            // for the same days
            putPatternSeveralDays(start, tempEnd);
            return syncResult;
        } else {
            syncResult.backendError = activityRecordListResultBackendResult.getBackendError();
            return syncResult;
        }
    }
}
