/*
 * Keeps a baby's activity records in step between the local ActivityRecordDatabaseHelper tables
 * and the backend, through one instance that init creates and getInstance returns. Up-sync reads
 * dirty rows, turns each into an ActivityRecord with getActivityRecord and sends them in bulk
 * batches. Down-sync pages records back, turns them into DailyRecordItem rows with
 * getDailyRecordItem and bulk-inserts them. Per-baby paging keys and first-sync flags live in maps
 * mirrored as JSON in the backend store. A date-keyed map of fetch times lets the per-day pattern
 * loaders skip days fetched in the last ten minutes, and nested AsyncTasks run the work off the UI
 * thread.
 */
package obvetra.application.evvolin.backend.api;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionEtc;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionMedicine;
import obvetra.application.evvolin.backend.model.OptionMilk;
import obvetra.application.evvolin.backend.model.OptionPlay;
import obvetra.application.evvolin.backend.model.OptionPumpedMilk;
import obvetra.application.evvolin.backend.model.OptionPumping;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.OptionSnack;
import obvetra.application.evvolin.backend.model.OptionTemperature;
import obvetra.application.evvolin.backend.model.OptionWater;
import obvetra.application.evvolin.backend.model.OptionWeaning;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

/**
 * This class sync activity records from/to server
 * <p>
 * Moves activity records between the local database and the backend. Every sync path holds the
 * shared sSyncLock, so at most one request runs at a time.
 * <p>
 * 서버와의 활동기록 동기화 단위
 * <p>
 * Runs board and growth-diary requests on background AsyncTasks. Each task shows a progress
 * dialog, shows an alert on failure, and then reports to its listener on the UI thread.
 * <p>
 * Background tasks that sync activity records from the backend and load daily stats, health
 * records or growth chart data. Each task reports to an OnSyncWithDataFinishListener on the UI
 * thread after closing its progress dialog.
 */
public class ActivityRecordSyncManager {
    /**
     * Log tag for this class; several methods also pass the same text as a literal instead of this
     * constant.
     */
    public static final String TAG = "ActivitySyncMgr";

    /**
     * Page size of a refresh request; downSyncRefresh(String) passes the same value, 50, as a
     * literal, and upSync uses 50 as its batch size too.
     */
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 50;
    /**
     * Page size of a follow-up request; downSyncNext and patternDownSyncNext pass the same value,
     * 40, as a literal.
     */
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 40;

    /**
     * Store key for the Gson JSON of mFirstSyncDoneMap; getFirstSyncDone reads the same key
     * through a string literal, so both spellings must change together.
     */
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_activity";
    /**
     * Store key for the Gson JSON of mNextKeyMap; getSavedNextKey reads it through a matching
     * literal.
     */
    public static final String PREF_KEY_SAVED_NEXT_KEY_MAP = "pref_key_saved_next_key_map_for_activity";
    /**
     * Store key for the Gson JSON of mWidgetInfoCacheMap, written by saveWidgetInfoToStore and
     * read lazily by getWidgetInfoFromStore.
     */
    public static final String PREF_KEY_MAP_OF_WIDGET_INFO_FROM_SERVER = "pref_key_map_of_widget_info_from_server";

    /**
     * Direction values taken by syncDailyActivityOfDay: "next" and "prev" move one day from the
     * given millis, and "today" keeps the day but is sent as a "prev" request from the start of
     * the following day.
     */
    public static final String DIRECTION_TODAY = "today";
    public static final String DIRECTION_PREV = "prev";
    public static final String DIRECTION_NEXT = "next";

    /**
     * Chart kinds for runGrowthChartDataTask; GrowthChartDataTask maps the first three to the
     * server type strings "height", "weight" and "head", and OBESITY loads both height and weight.
     */
    public static final int GROWTH_TYPE_HEIGHT = 0;
    public static final int GROWTH_TYPE_WEIGHT = 1;
    public static final int GROWTH_TYPE_HEAD = 2;
    public static final int GROWTH_TYPE_OBESITY = 3;

    /**
     * Static so the static nested task classes and WidgetInfo.toString can reach the database
     * helper and formatting utilities; it holds whatever context the first init call passed.
     */
    private static Context mCtx;
    /**
     * Shared preferences used only for the last-check timestamp; the JSON maps go through
     * BackendApi.getStringFromStore and putStringToStore instead.
     */
    private static SharedPreferences mPref;

    /**
     * Millis of the last down-sync or change check; a value of zero or below means "not loaded",
     * which makes getLastTimeForCheckingNewData read the preference again.
     */
    private long lastCheckTimeForNewData;
    private static final String PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA = "pref_key_last_time_for_checking_new_data";
    /**
     * One second; checkIfSyncNeededInBackground returns without doing anything when called again
     * sooner than this after the last check.
     */
    private static final long DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA = 1000 * 1;

    /**
     * While true, up-sync flags every newly inserted record with from_legacy, so the server can
     * tell imported legacy rows apart.
     */
    private boolean isUploadingLegacyData;
    /**
     * Baby id to the paging key for older records; a null value means no older page is known,
     * which hasNextData reads as "nothing more" once the first sync is done.
     */
    private HashMap<String, String> mNextKeyMap;
    /**
     * Baby id to whether a first successful down-sync has completed; while false, downSyncNext
     * runs as a refresh and hasNextData reports more data.
     */
    private HashMap<String, Boolean> mFirstSyncDoneMap;

    /**
     * Null until init runs; getInstance returns this field unchanged, so calls made before init
     * get null.
     */
    private static ActivityRecordSyncManager sInstance;
    /**
     * A zero-length array used only as a monitor. Java monitors are reentrant, so
     * downSyncNextInBackground can hold it and then call downSyncNext, which takes it again,
     * without blocking itself.
     */
    public static final Object[] sSyncLock = new Object[0];

    /**
     * Baby id to the last widget summary; getWidgetInfoFromStore replaces the whole map with the
     * stored JSON the first time an id is missing.
     */
    HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<>();
    /**
     * A stored value of 0 marks the day stale, because now minus 0 always exceeds the ten-minute
     * interval; removePatternData writes that 0 after a day's rows are deleted.
     */
    private HashMap<String, Long> mPatternModeCacheMap; //<date,last updated time(in millis)
    /**
     * 1000 × 60 × 10 = 600,000 ms; a day whose stored fetch time is younger than this is not
     * requested again.
     */
    private static final long PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS = 1000 * 60 * 10; // 10 mins

    /**
     * Outcome of an up-sync, pattern sync or board task. numSuccess starts at -1, so a result that
     * no code path updated counts as failed; 0 means success with nothing done.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        /**
         * OK only when numSuccess is zero or more and no error is attached; for example
         * SyncResult(-1) with no error is not OK, while a cache hit that sets numSuccess to 0 is.
         */
        public boolean isOK() {
            if(numSuccess < 0 || backendError != null) {
                return false;
            }
            return true;
        }

        /**
         * Null when no backend error is attached, which Util.getStringFailedToSync and the dialogs
         * receive as the error code in that case.
         */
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
    /**
     * Outcome of one down-sync page. nextTimestamp is in seconds (downSyncMinimum2DaysData
     * multiplies it by 1000 before comparing with millis) and stays 0 when the server gave none;
     * nextKey is the server's paging id.
     */
    public static class DownSyncResult {
        public int numSuccess;
        public BackendError backendError;
        public double nextTimestamp;
        public String nextKey;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    /**
     * Restores both per-baby maps from the store; a stored map replaces the empty one wholesale,
     * otherwise the current baby gets a null key and a false flag.
     */
    private ActivityRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();
        lastCheckTimeForNewData = -1;
        // The -1 written just before forces getLastTimeForCheckingNewData past its "zero or below"
        // check, so the preference value is loaded here.
        lastCheckTimeForNewData = getLastTimeForCheckingNewData();
        isUploadingLegacyData = false;
        mNextKeyMap = new HashMap<>();
        mFirstSyncDoneMap = new HashMap<>();

        // Only used to seed the maps when nothing is stored; once a stored map exists, other
        // babies are looked up lazily by getFirstSyncDone and getSavedNextKey.
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

        // restore saved next keys
        String nextKeyJson = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
        if(nextKeyJson == null) {
            mNextKeyMap.put(currentBabyId, null);
        } else {
            // The stored JSON wins over the seeded entry, so a baby missing from it is handled
            // later by getSavedNextKey's lazy reload.
            mNextKeyMap = new Gson().fromJson(nextKeyJson, new TypeToken<HashMap<String, String>>(){}.getType());
        }

        // restore first sync flags
        String firstSyncDoneJson = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if(firstSyncDoneJson == null) {
            mFirstSyncDoneMap.put(currentBabyId, false);
        } else {
            mFirstSyncDoneMap = new Gson().fromJson(firstSyncDoneJson, new TypeToken<HashMap<String, Boolean>>(){}.getType());
        }

        // Starts empty on each process start, so every day is fetched once per process before the
        // ten-minute cache can apply.
        mPatternModeCacheMap = new HashMap<>();
    }

    /**
     * Deletes one day's rows from the pattern-mode cache table and marks the day stale. The date
     * is an eight-digit yyyyMMdd string parsed in the default time zone; on a parse error it
     * returns without deleting anything or touching the cache map.
     */
    private void deletePatternDataOfDay(String baby_id, String date) {
        Log.d(TAG, "deletePatternDataOfDay: " + date);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Date dt;
        long start;
        long end;

        try {
            dt = sdf.parse(date);
            // The day range comes from the helper's start/end of the parsed day, so any hour in
            // the day gives the same range.
            start = EvvoLinUtils.getStartMillisFromDayMillis(dt.getTime());
            end = EvvoLinUtils.getEndMillisFromDayMillis(dt.getTime());
        } catch(ParseException pe) {
            Log.d(TAG, Log.getStackTraceString(pe));
            return;
        }

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int rowsDeleted = db.deletePatternModeCacheByPeriod(baby_id, start, end);
        // A negative count is the helper's failure signal; it is only logged, and the cache entry
        // is still reset below.
        if(rowsDeleted < 0) {
            Log.e(TAG, Log.getStackTraceString(new Exception("Cannot delete pattern cache")));
        } else {
            Log.d(TAG, "remove count : " + rowsDeleted + " items deleted");
        }

        // Sets the day's fetch time to 0 so it counts as stale; the sync methods then write the
        // current time only after their bulk insert, so that ordering is what marks a day fresh.
        removePatternData(date);
    }

    /**
     * Refreshes the newest page, then keeps loading older pages until the oldest loaded record
     * reaches back two day starts, with at most five extra requests. Only the refresh page's count
     * goes into numSuccess; later pages only add to the logged totalCount. Any page error aborts
     * with that error.
     */
    public static SyncResult downSyncMinimum2DaysData(String baby_id) {
        SyncResult syncResult = new SyncResult(-1);
        ActivityRecordSyncManager syncManager = getInstance();

        // keep loading until at least the last 2 days are covered
        long minTime = System.currentTimeMillis();
        int tryCount = 0;
        // Applies getPrevDayStartMillis twice to now, so minTime is the start of the day before
        // yesterday.
        for(int day = 0; day < 2; day++) {
            minTime = EvvoLinUtils.getPrevDayStartMillis(minTime);
        }

        // Runs under sSyncLock inside downSyncRefresh, so this first page deletes already synced
        // rows before inserting the newest 50.
        DownSyncResult downSyncResult = syncManager.downSyncRefresh(baby_id);
        if(downSyncResult.numSuccess < 0) {
            syncResult.numSuccess = -1;
            syncResult.backendError = downSyncResult.backendError;
            return syncResult;
        }

        int totalCount = downSyncResult.numSuccess;
        Log.d(TAG, "  total items = " + totalCount);
        syncResult.numSuccess = downSyncResult.numSuccess;

        // The bounds are checked in order, so tryCount only increments once there is a next page
        // and the oldest record is still newer than minTime; at most 50 + 5 × 40 = 250 records are
        // requested. If nextTimestamp stays 0, 0 × 1000 is not above minTime and the loop stops.
        while(syncManager.hasNextData(baby_id) && downSyncResult.nextTimestamp * 1000.0 > minTime && ++tryCount <= 5) {
            Log.d(TAG, "try[" + tryCount + "] downSyncNext()");
            downSyncResult = syncManager.downSyncNext(baby_id);
            if(downSyncResult.numSuccess < 0) {
                syncResult.numSuccess = -1;
                syncResult.backendError = downSyncResult.backendError;
                return syncResult;
            }
            // A page that added no new rows ends the loop early, because everything on it was
            // already stored locally.
            if(downSyncResult.numSuccess == 0) {
                return syncResult;
            }
            totalCount += downSyncResult.numSuccess;
            Log.d(TAG, "  total items = " + totalCount);
        }
        return syncResult;
    }

    /**
     * Builds a paged request for the device's time zone with start_align set; a null next_key asks
     * for the newest page.
     */
    private DownSyncResult downSyncOneRequest(String baby_id, int limit, String next_key, boolean refresh) {
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
        params.setNext_key(next_key);
        params.setSize(limit);
        params.setStart_align(true);
        params.setTz(Util.getDefaultTimezoneId());
        return downSyncOneRequest(baby_id, params, refresh);
    }

    /**
     * Formats millis as yyyyMMdd in the default time zone; this string is the key of
     * mPatternModeCacheMap and the input of syncPatternDataOfDay and deletePatternDataOfDay.
     */
    public static String getDateString(long time) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        cal.setTimeInMillis(time);
        String date = dateFormat.format(cal.getTime());
        return date;
    }

    /**
     * Logs but still returns null when init has not run, so callers must call init first.
     */
    public static synchronized ActivityRecordSyncManager getInstance() {
        if (sInstance == null)  {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Only reads the preference when the field is zero or below; after that the cached value is
     * returned, and saveLastTimeForCheckingNewData keeps both in step.
     */
    private long getLastTimeForCheckingNewData() {
        if(lastCheckTimeForNewData <= 0) {
            lastCheckTimeForNewData = mPref.getLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, 0);
        }
        Log.d(TAG, "getLastTimeForCheckingNewData: " + lastCheckTimeForNewData);
        return lastCheckTimeForNewData;
    }

    /**
     * Loads a thread and then its comments, and wraps both in one ThreadItemResult. The first
     * failing request's error is returned, so no partial result is ever set; the detail-page tasks
     * call it with offset 1 and limit 10.
     */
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
     * Creates the instance only once; later calls keep the first context and the maps already
     * loaded.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null)  {
            sInstance = new ActivityRecordSyncManager(ctx);
        }
    }

    /**
     * A non-null next_key takes precedence and the end timestamp is ignored; without a key, an
     * end_timestamp above 0 bounds the page in seconds, so 1,500 ms becomes 1.5.
     */
    private DownSyncResult patternDownSyncOneRequest(String baby_id, int limit, long end_timestamp, String next_key) {
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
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

    /**
     * Stamps every day from start to end inclusive with the same current time, stepping with
     * getNextDayStartMillis, so all of them count as fresh for the next ten minutes.
     */
    private void putPatternSeveralDays(long start, long end) {
        long currTime = System.currentTimeMillis();
        for(long time=start; time<=end; time = EvvoLinUtils.getNextDayStartMillis(time)) {
            String date = getDateString(time);
            mPatternModeCacheMap.put(date, currTime);
        }
    }

    /**
     * After this, getFirstSyncDone finds no stored JSON, records false, and the next downSyncNext
     * runs as a refresh.
     */
    private void removeFirstSyncDoneAll() {
        if(mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * Resets the field to -1 so the next read falls back to the preference, which after removal
     * gives the default 0.
     */
    private void removeLastTimeForCheckingNewData() {
        lastCheckTimeForNewData = -1;
        mPref.edit().remove(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA).apply();
    }

    /**
     * Writing 0 rather than removing the key keeps the day in the map but forces the next cache
     * check to treat it as stale.
     */
    private void removePatternData(String date) {
        mPatternModeCacheMap.put(date, (long) 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date dt = sdf.parse(date);
            long start = EvvoLinUtils.getStartMillisFromDayMillis(dt.getTime());
        } catch(ParseException pe) {
            ;
        }
    }

    /**
     * Clears every baby's paging key in memory and in the store; hasNextData then depends only on
     * the first-sync flag.
     */
    private void removeSavedNextKeyAll() {
        if(mNextKeyMap != null) {
            mNextKeyMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_SAVED_NEXT_KEY_MAP).apply();
    }

    /**
     * Writes both the field and the preference, so getLastTimeForCheckingNewData and
     * checkIfSyncNeededInBackground see the same value.
     */
    private void saveLastTimeForCheckingNewData(long ts) {
        Log.d(TAG, "saveLastTimeForCheckingNewData: " + ts);
        lastCheckTimeForNewData = ts;
        mPref.edit().putLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, lastCheckTimeForNewData).apply();
    }

    /**
     * Persists the whole flag map after setting this baby's flag, and also records now as the last
     * check time, so checkIfSyncNeededInBackground waits at least one second after any first sync.
     */
    private void setFirstSyncDone(String baby_id) {
        if(baby_id != null) {
            mFirstSyncDoneMap.put(baby_id, true);
            String jsonString = new Gson().toJson(mFirstSyncDoneMap, new TypeToken<Map<String, Boolean>>(){}.getType());
            BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, jsonString);
        }

        saveLastTimeForCheckingNewData(System.currentTimeMillis());
    }

    /**
     * Stores the key and rewrites the whole map to the store; a null key is stored as well and
     * later reads as "no older page".
     */
    private void setSavedNextKey(String baby_id, String next_key) {
        if(baby_id != null) {
            mNextKeyMap.put(baby_id, next_key);
            String jsonString = new Gson().toJson(mNextKeyMap, new TypeToken<Map<String, String>>(){}.getType());
            BackendApi.putStringToStore(PREF_KEY_SAVED_NEXT_KEY_MAP, jsonString);
        }
    }

    /**
     * Replaces one day of the pattern cache table with the server's records for that day unless
     * the day was fetched within ten minutes. On success, numSuccess is the number of server
     * results, duplicates included; a cache hit returns 0, and a request error returns -1 with
     * that error.
     */
    private SyncResult syncPatternDataOfDay(String baby_id, String date) {
        Log.d(TAG, "syncPatternDataOfDay: " + date);

        SyncResult syncResult = new SyncResult(-1);

        // check cache
        if(mPatternModeCacheMap.containsKey(date)) {
            long time = mPatternModeCacheMap.get(date);
            long currTime = System.currentTimeMillis();
            // For example, a day fetched four minutes ago gives 240,000 < 600,000 and returns at
            // once with numSuccess 0, which isOK accepts as success.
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
            // A bad date string yields -1 with a local ParseError code instead of a request.
            syncResult.backendError = new BackendError("ParseError", "Error while parsing SimpleDateFormat");
            return syncResult;
        }

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);

        // The server takes seconds as doubles, so the day's millis range is divided by 1000.0,
        // keeping fractions.
        double start_dts = start / 1000.0;
        double end_dts = end / 1000.0;
        ActivityRecordListParams params = new ActivityRecordListParams(baby_id);
        params.setStart_dts(start_dts);
        params.setEnd_dts(end_dts);
        BackendResult<ActivityRecordListResult> activityRecordListResultBackendResult =
                Activity.getActivityRecord(params, false);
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
                    // Checked after the delete, so it can only find rows that the delete left,
                    // such as ones stored under another day's range.
                    if (db.isExistInPatternData(baby_id, results[i].get_id())) {
                        Log.d(TAG, Log.getStackTraceString(new Exception("Duplicated Data")));
                    } else {
                        record = results[i].toActivityRecord();
                        dailyItem = getDailyRecordItem(record);
                        items.add(dailyItem);
                    }
                }
                // All new rows go to the helper in one bulk call.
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
            syncResult.backendError = activityRecordListResultBackendResult.getBackendError();
            return syncResult;
        }
    }

    /**
     * Refreshes a range of days in one request after trimming days at the end that are still
     * fresh. Walking back from end, the first day that is missing or older than ten minutes
     * becomes the new end; if every day is fresh the loop steps below start and it returns
     * numSuccess 1 without a request.
     */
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

        // For example, with start S and end two day starts later, all three days fetched a minute
        // ago: each check passes, tempEnd steps to before S, and no request is sent.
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

    /**
     * Loads the next 40 older records using the saved key. The refresh flag is true until the
     * first sync is done, so on a fresh install this deletes synced rows and loads the newest 40.
     * The check time is saved first to hold off checkIfSyncNeededInBackground.
     */
    public DownSyncResult downSyncNext(String currentBabyId) {
        DownSyncResult result;
        synchronized (sSyncLock) {
            saveLastTimeForCheckingNewData(System.currentTimeMillis());
            result = downSyncOneRequest(currentBabyId, 40, getSavedNextKey(currentBabyId), !getFirstSyncDone(currentBabyId));
        }
        return result;
    }

    /**
     * The callback runs on the new worker thread while sSyncLock is still held, so it must not
     * touch views directly and must not wait for another sync.
     */
    public void downSyncNextInBackground(final String currentBabyId, final DownSyncCallback downSyncCallback) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (ActivityRecordSyncManager.sSyncLock) {
                    DownSyncResult result = ActivityRecordSyncManager.this.downSyncNext(currentBabyId);
                    downSyncCallback.done(result);
                }
            }
        }).start();
    }

    /**
     * Always the newest 50 records with the refresh flag, so synced local rows are replaced by the
     * first server page.
     */
    public DownSyncResult downSyncRefresh(String currentBabyId) {
        DownSyncResult result;
        synchronized (sSyncLock) {
            result = downSyncOneRequest(currentBabyId, 50, null, true);
        }
        return result;
    }

    /**
     * Returns the raw server result for sleep records in the range without writing to the
     * database. Returns null instead of a result when days minus one exceeds 31; for example, 33
     * days gives 32 and null, while 32 days gives 31 and goes through. Each request is capped at
     * 500 records.
     */
    public BackendResult<ActivityRecordListResult> downloadSleepRecords(String babyOid, final long startMillis, final long endMillis) {
        long days = EvvoLinUtils.getDaysBetween(startMillis, endMillis);
        long periodDays = days - 1;
        if (periodDays > 31) {
            Log.e("ActivitySyncMgr", "ParameterError, Too long period!");
            return null;
        }

        ActivityRecordListParams params = new ActivityRecordListParams(babyOid);
        params.setStart_dts(((double) startMillis) / 1000.0d);
        params.setEnd_dts(((double) endMillis) / 1000.0d);
        params.setFilters(new String[]{"sleep"});
        params.setSize(500);

        return Activity.getActivityRecord(params, false);
    }

    /**
     * Sends one batch of at most limitCount dirty rows and clears the dirty flags of what the
     * server handled. Rows without a server activity_id become inserts, except deleted ones, which
     * are skipped because the server never had them; rows with an id become deletes or updates.
     * numSuccess is the sum of inserted, updated, deleted and rejected counts, and 0 when nothing
     * was sendable.
     */
    private SyncResult upSyncOneRequest(String babyOid, int limitCount, OnCreateActivityId onCreateActivityId) {
        SyncResult result = new SyncResult(-1);
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        Cursor cursor = helper.getCursorOfDirtyItems(babyOid, limitCount);
        String LOG_TAG = "ActivitySyncMgr";
        if (cursor == null) {
            Log.e(LOG_TAG, "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        }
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
                // Rows whose type getActivityRecord does not handle come back null and are skipped
                // without changing the row.
                ActivityRecord info = getActivityRecord(cursor);
                if (info == null) {
                    continue;
                }
                if (TextUtils.isEmpty(activity_id)) {
                    // Not yet on the server: deleted items are skipped, the rest are inserted
                    if (deleted == 1) {
                        // This method leaves such rows as they are.
                        continue;
                    }
                    if (isUploadingLegacyData()) {
                        info.setFrom_legacy(Boolean.TRUE);
                    }
                    // The temp id is written to the database before sending. The server echoes it
                    // back, and the result handler uses it to find the local row. A retry sends the
                    // same temp id again.
                    if (TextUtils.isEmpty(info.getTemp_id())) {
                        // A fresh UUID is generated only when the row has none; once written, the
                        // same temp id is reused on every retry of the row.
                        String uuid = UUID.randomUUID().toString();
                        helper.setTempId(_id, uuid);
                        info.setTemp_id(uuid);
                    }
                    insertList.add(info);
                    continue;
                }
                if (deleted == 1) {
                    // Deletes carry the server id and the local updated_at in seconds as produced
                    // by getActivityRecord.
                    deleteList.add(new BulkActivityRecords.DeleteActivityRecordInfo(info.get_id(), info.getUpdated_at()));
                    continue;
                }
                updateList.add(info);
            }
        } catch (IllegalStateException e) {
            // A cursor that fails while being read ends the batch with a local error; the finally
            // block still closes the cursor.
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
        if (insertSize > 0) {
            params.setInsert(logArray);
        }
        if (updateSize > 0) {
            params.setUpdate(updateRecords);
        }
        if (deleteSize > 0) {
            params.setDelete(deleteInfos);
        }
        // An empty batch returns 0 without a request, which makes upSync stop its loop.
        if (insertSize == 0 && updateSize == 0 && deleteSize == 0) {
            result.numSuccess = 0;
            return result;
        }
        BackendResult<BulkActivityRecordsResult> backendResult = Activity.bulkActivityRecords(params);
        if (backendResult.isOk()) {
            BulkActivityRecordsResult outcome = backendResult.getData();
            new StringBuilder().append("bulk handled = ").append(outcome.toString());
            int totalItems = 0;
            ActivityRecord[] insertedRecords = outcome.getInsert();
            if (insertedRecords != null && insertedRecords.length > 0) {
                totalItems = insertedRecords.length;
                for (ActivityRecord item : insertedRecords) {
                    if (onCreateActivityId != null) {
                        // Listeners get (temp id, server id) before the local row is updated below.
                        onCreateActivityId.onNewActivityId(item.getTemp_id(), item.get_id());
                    }
                    // Kept so the temp id of each inserted record can be matched back to its local
                    // row after all listeners have run.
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
                for (BulkActivityRecordsResult.RejectItem rejectItem : rejectedItems) {
                    // Rejected ids are cleared the same way as accepted ones, so a rejected change
                    // is not sent again.
                    idsToSync.add(rejectItem.get_id());
                }
            }
            if (queuedItems.size() > 0) {
                for (ActivityRecord activityRecord : queuedItems) {
                    // Writes the server id onto the row found by temp id and clears its dirty flag
                    // in one call.
                    helper.setActivityIdAndDirty(activityRecord.getTemp_id(), activityRecord.get_id(), 0);
                }
            }
            if (idsToSync.size() > 0) {
                for (String idToSync : idsToSync) {
                    // Both flags are cleared, so the change is not sent again by either the normal
                    // or the pattern up-sync.
                    helper.setDirty(idToSync, 0);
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

    /**
     * Pattern-table variant of upSyncOneRequest: only rows that already have a server activity_id
     * are sent, as updates or deletes; rows without one are left out, so no inserts happen here.
     * On success only the pattern dirty flag is cleared for each returned id.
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
        // Nothing sendable returns 0 without a request, ending upSync's loop.
        if (updateSize == 0 && deleteSize == 0) {
            result.numSuccess = 0;
            return result;
        }
        BackendResult<BulkActivityRecordsResult> backendResult = Activity.bulkActivityRecords(params);
        if (backendResult.isOk()) {
            BulkActivityRecordsResult outcome = backendResult.getData();
            new StringBuilder().append("bulk handled = ").append(outcome.toString());
            int totalItems = 0;
            String[] updatedItemIds = outcome.getUpdate();
            if (updatedItemIds != null && updatedItemIds.length > 0) {
                totalItems = updatedItemIds.length;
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
                for (BulkActivityRecordsResult.RejectItem rejectItem : rejectedItems) {
                    idsToSync.add(rejectItem.get_id());
                }
            }
            if (idsToSync.size() > 0) {
                for (String idToSync : idsToSync) {
                    // Only the pattern flag is cleared; the main table's dirty flag is left for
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

    /**
     * Asks the server in the background whether this baby's records changed since the stored
     * server timestamp. Before the first sync, or within one second of the last check, it returns
     * without ever calling the listener. Otherwise the listener gets true only for status
     * "CHANGED" and false for every other status or error, on the worker thread.
     */
    public void checkIfSyncNeededInBackground(final String currentBabyId, final OnResultListener onResultListener) {
        if (!getFirstSyncDone(currentBabyId) || System.currentTimeMillis() - this.lastCheckTimeForNewData < DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA) {
            return;
        }

        // The check time is saved before the thread starts, so a second call in the same second is
        // rejected even while the first request is still running.
        saveLastTimeForCheckingNewData(System.currentTimeMillis());

        new Thread(new Runnable() {
            public void run() {
                synchronized (ActivityRecordSyncManager.sSyncLock) {
                    RecentActivityStatusParams params = new RecentActivityStatusParams(currentBabyId);
                    params.setTimestamp(Activity.getServerTimestampFromStore());
                    BackendResult<RecentActivityStatusResult> backendResult = Activity.getRecentStatus(params);
                    if (backendResult.isOk()) {
                        RecentActivityStatusResult result = backendResult.getData();
                        if (result != null) {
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

    /**
     * Resets all activity sync state: last-check time, the day cache, the database tables, every
     * paging key, every first-sync flag and the stored server timestamps. The next downSyncNext
     * therefore runs as a refresh and hasNextData reports more data.
     */
    public void clearActivityAndPatternCacheData() {
        removeLastTimeForCheckingNewData();
        this.mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        helper.dropTable();
        removeSavedNextKeyAll();
        removeFirstSyncDoneAll();
        Activity.clearTimeStamps();
    }

    /**
     * Clears only pattern-mode data; the main table, paging keys and flags stay, so no full
     * re-download is triggered.
     */
    public void clearPatternData() {
        this.mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        helper.clearTableForPatterModeCache();
    }

    public interface DownSyncCallback {
        void done(DownSyncResult downSyncResult);
    }

    /**
     * Called once per record the server inserted, with the client temp id and the new server id,
     * before the local row is updated.
     */
    public interface OnCreateActivityId {
        void onNewActivityId(String tempId, String activityId);
    }

    /**
     * Receives whether the server reported a change; it is called from the worker thread.
     */
    public interface OnResultListener {
        void done(boolean isChanged);
    }

    /**
     * Builds an ActivityRecord from the cursor's current row for upload. Millis become seconds,
     * minute columns become seconds, negative amounts become 0, and the type-specific option is
     * built from shared columns. Returns null for an unknown type or a null cursor, which
     * upSyncOneRequest treats as "skip this row".
     */
    public synchronized ActivityRecord getActivityRecord(Cursor dbCursor) {
        if (dbCursor == null)
            return null;

        ActivityRecord ar = new ActivityRecord();

        String activity_id = dbCursor.getString(dbCursor.getColumnIndex("activity_id"));
        String type = dbCursor.getString(dbCursor.getColumnIndex("type"));
        String temp_id = dbCursor.getString(dbCursor.getColumnIndex("temp_id"));
        long updated_at = dbCursor.getLong(dbCursor.getColumnIndex("updated_at"));
        String baby_oid = dbCursor.getString(dbCursor.getColumnIndex("baby_oid"));

        long millis = dbCursor.getLong(dbCursor.getColumnIndex("millis"));
        long end_millis = dbCursor.getLong(dbCursor.getColumnIndex("end_millis"));
        // An end before the start is clamped; for example millis 5000 with end_millis 0 gives
        // ended_at 5.0, the same as started_at.
        if (end_millis < millis)
            end_millis = millis;
        String tags_str = dbCursor.getString(dbCursor.getColumnIndex("tags"));
        String desc = dbCursor.getString(dbCursor.getColumnIndex("desc"));
        String image_id = dbCursor.getString(dbCursor.getColumnIndex("image_id"));
        String target_date = dbCursor.getString(dbCursor.getColumnIndex("target_date"));

        String position = dbCursor.getString(dbCursor.getColumnIndex("position"));

        // The columns hold minutes and the server options take seconds: 15 stored minutes become
        // 900.
        long spent_time = dbCursor.getLong(dbCursor.getColumnIndex("spent_time")) * 60;
        long spent_time2 = dbCursor.getLong(dbCursor.getColumnIndex("spent_time2")) * 60;
        float amount, left_amount, right_amount, amount_std, left_amount_std, right_amount_std;

        // Negative amounts are clamped to 0 here, so every amount check below sees a value of zero
        // or more.
        amount = dbCursor.getFloat(dbCursor.getColumnIndex("amount"));
        if (amount < 0)
            amount = 0.00f;

        left_amount = dbCursor.getFloat(dbCursor.getColumnIndex("left_amount"));
        if (left_amount < 0)
            left_amount = 0.00f;

        right_amount = dbCursor.getFloat(dbCursor.getColumnIndex("right_amount"));
        if (right_amount < 0)
            right_amount = 0.00f;

        amount_std = dbCursor.getFloat(dbCursor.getColumnIndex("amount_std"));
        if (amount_std < 0)
            amount_std = 0.00f;

        left_amount_std = dbCursor.getFloat(dbCursor.getColumnIndex("left_amount_std"));
        if (left_amount_std < 0)
            left_amount_std = 0.00f;

        right_amount_std = dbCursor.getFloat(dbCursor.getColumnIndex("right_amount_std"));
        if (right_amount_std < 0)
            right_amount_std = 0.00f;

        String food = dbCursor.getString(dbCursor.getColumnIndex("food"));
        String diaper_type = dbCursor.getString(dbCursor.getColumnIndex("diaper_type"));
        String sleep_type = dbCursor.getString(dbCursor.getColumnIndex("sleep_type"));
        String amount_unit = dbCursor.getString(dbCursor.getColumnIndex("amount_unit"));
        String poo_type = dbCursor.getString(dbCursor.getColumnIndex("poo_type"));
        dbCursor.getString(dbCursor.getColumnIndex("hospital_type"));
        dbCursor.getString(dbCursor.getColumnIndex("visit_reason"));
        String hospital_details = dbCursor.getString(dbCursor.getColumnIndex("hospital_details"));

        ar.set_id(activity_id);
        ar.setType(type);
        ar.setTemp_id(temp_id);
        ar.setUpdated_at((double) updated_at / 1000.0);
        ar.setBaby_oid(baby_oid);
        ar.setStarted_at((double) millis / 1000.0);
        ar.setEnded_at((double) end_millis / 1000.0);

        // An empty tags column leaves the record's tags unset; a non-empty one is parsed as a JSON
        // string array.
        if (TextUtils.isEmpty(tags_str) == false) {
            Gson gson = new Gson();
            String[] tags = gson.fromJson(tags_str, String[].class);
            if (tags == null) {
                tags = new String[0];
            } else {
                for (String tag : tags) {
                    // A single null, empty, "null" or "[null]" entry blanks the whole list rather
                    // than removing just that entry.
                    if (tag == null || tag.equals("") || tag.equals("null") || tag.contains("[null]")) {
                        tags = new String[0];
                        break;
                    }
                }
            }
            ar.setTags(tags);
        }
        if (!TextUtils.isEmpty(desc)) {
            ar.setDesc(desc);
        }
        // Only one image id is stored per row, so the record carries either one Image with that id
        // or an empty array.
        if (!TextUtils.isEmpty(image_id)) {
            Image image = new Image();
            image.set_id(image_id);
            Image[] images = new Image[1];
            images[0] = image;
            ar.setImages(images);
        } else {
            Image[] images = new Image[0];
            ar.setImages(images);
        }
        if ("breast_feeding".equals(type)) {
            OptionBreastFeeding option = new OptionBreastFeeding();
            // "BL=R" is sent as direction "B", but the local position keeps "BL=R", which the
            // duration branch below still matches.
            if ("BL=R".equals(position)) {
                option.setDirection("B");
            } else {
                option.setDirection(position);
            }

            // "L" takes spent_time and "R" takes spent_time2, so a right-only record with
            // spent_time2 of 10 sends right_duration 600; both-sided positions send both columns.
            if ("U".equals(position)) {
                option.setDuration(spent_time);
            } else if ("L".equals(position)) {
                option.setLeft_duration(spent_time);
            } else if ("R".equals(position)) {
                option.setRight_duration(spent_time2);
            } else if ("B".equals(position)
                    || "LTR".equals(position)
                    || "RTL".equals(position)
                    || "BL=R".equals(position)) {
                option.setLeft_duration(spent_time);
                option.setRight_duration(spent_time2);
            } else {
                // unknown direction: keep the time as a single duration
                option.setDuration(spent_time);
                option.setDirection("U");
            }

            ar.setOption(option);
        } else if ("pumping".equals(type)) {
            OptionPumping option = new OptionPumping();
            option.setDirection(position);
            // The unit and the standardized amounts are sent with the amount, along with per-side
            // amounts.
            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);

                option.setLeft_amount(left_amount);
                option.setLeft_amount_std(left_amount_std);

                option.setRight_amount(right_amount);
                option.setRight_amount_std(right_amount_std);
            }

            if ("U".equals(position)) {
                option.setDuration(spent_time);
            } else if ("L".equals(position)) {
                option.setLeft_duration(spent_time);
            } else if ("R".equals(position)) {
                option.setRight_duration(spent_time2);
            } else if ("B".equals(position)
                    || "LTR".equals(position)
                    || "RTL".equals(position)
                    || "BL=R".equals(position)) {
                option.setLeft_duration(spent_time);
                option.setRight_duration(spent_time2);
            } else {
                // unknown direction: keep the time as a single duration
                option.setDuration(spent_time);
                option.setDirection("U");
            }


            ar.setOption(option);
        } else if ("pumped_milk".equals(type)) {
            OptionPumpedMilk option = new OptionPumpedMilk();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("dried_milk".equals(type)) {
            OptionDriedMilk option = new OptionDriedMilk();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("weaning".equals(type)) {
            OptionWeaning option = new OptionWeaning();

            option.setWeaning_name(food);

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("diaper".equals(type)) {
            OptionDiaper option = new OptionDiaper();
            option.setDiaper_type(diaper_type);
            option.setPoo_color(poo_type);

            ar.setOption(option);
        } else if ("sleep".equals(type)) {
            OptionSleep option = new OptionSleep();
            option.setSleep_type(sleep_type);
            option.setDuration(spent_time);
            // The stored target date string is passed to the option as ISO 8601.
            option.setTargetDateAsISO8601(target_date);

            ar.setOption(option);
        } else if ("bath".equals(type)) {
            OptionBath option = new OptionBath();
            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("hospital".equals(type)) {
            // The whole hospital option comes from the stored JSON; a null column gives a null
            // option, since Gson returns null for null input.
            Gson gson = new Gson();
            OptionHospital option = gson.fromJson(hospital_details, OptionHospital.class);

            ar.setOption(option);
        } else if ("temperature".equals(type)) {
            OptionTemperature option = new OptionTemperature();
            // Temperature reuses the amount and amount_unit columns.
            option.setTemperature(amount);
            option.setUnit(amount_unit);

            ar.setOption(option);
        } else if ("medicine".equals(type)) {
            OptionMedicine option = new OptionMedicine();
            // The food column carries the name for medicine, snack, play, etc and weaning records;
            // getDailyRecordItem fills subcategory from the same option fields.
            option.setMedicine_type(food);

            ar.setOption(option);
        } else if ("snack".equals(type)) {
            OptionSnack option = new OptionSnack();
            option.setSnack_type(food);
            option.setDuration(spent_time);
            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            ar.setOption(option);
        } else if ("milk".equals(type)) {
            OptionMilk option = new OptionMilk();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);
            ar.setOption(option);
        } else if ("water".equals(type)) {
            OptionWater option = new OptionWater();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("play".equals(type)) {
            OptionPlay option = new OptionPlay();

            option.setPlay_type(food);
            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("etc".equals(type)) {
            OptionEtc option = new OptionEtc();

            option.setEtc_name(food);
            option.setDuration(spent_time);

            ar.setOption(option);
        } else {
            // unknown type
            return null;
        }

        return ar;
    }

    /**
     * Loads growth chart points and keys them by the UI growth day of each point, counted from the
     * birthday. A failed request gives an empty map. Without a birthday every key is 0, so with
     * three points only the last one stays in the map.
     */
    public HashMap<Integer, GrowthChartDataResult> getChartData(String baby_oid, String type) {
        HashMap<Integer, GrowthChartDataResult> result = new HashMap<Integer, GrowthChartDataResult>();
        GrowthChartDataResult[] drs;
        BackendResult br;
        br = Diary.getGrowthChartData(baby_oid, type);

        if (br.isOk() == false)
            return result;

        SettingsUtil settingsUtil = SettingsUtil.getInstance();
        // The raw BackendResult is cast to an array here; the loop assumes data is present once
        // isOk is true.
        drs = (GrowthChartDataResult[]) br.getData();
        for (int i = 0; i < drs.length; i++) {
            Date date = BackendUtil.getDateFromISO8601String(drs[i].getDate());
            int day = 0;
            if (BackendUtil.isBirthdaySet())
                day = settingsUtil.getGrowthDayForUI((int) EvvoLinUtils.getDaysBetween(
                        BackendUtil.getBirthdayCalendar().getTimeInMillis(),
                        date.getTime()));

            result.put(day, drs[i]);
        }

        return result;
    }

    /**
     * Listener that will be called when an async operation is done.
     */
    public interface OnSyncFinishListener {
        void done(SyncResult syncResult);
    }

    /**
     * Listener that will be called when an async operation is done.
     */
    public interface OnSyncWithDataFinishListener {
        /**
         * This will be called on the UI thread when our background process has finished synchronizing.
         *
         * @param syncResult: The data process result.
         * @param resultData: The data loaded by the task.
         */
        void done(SyncResult syncResult, Object resultData);
    }

    /**
     * Converts a server ActivityRecord into a DailyRecordItem for the local tables, the reverse of
     * getActivityRecord. Seconds become millis and durations become whole minutes; the item is
     * always marked clean. A null record returns null, and an unknown type still yields an item
     * with only the common fields.
     */
    public DailyRecordItem getDailyRecordItem(ActivityRecord ar) {

        if (ar == null) {
            return null;
        }

        DailyRecordItem item = new DailyRecordItem();

        // started_at is in seconds; for example 1.5 becomes 1500 ms, with fractions below a
        // millisecond cut off by the cast.
        long startMillis = (long) (1000 * ar.getStarted_at());
        long endMillis = (long) (1000 * ar.getEnded_at());

        String type = ar.getType();
        String desc = ar.getDesc();
        String activityId = ar.get_id();
        String tempId = ar.getTemp_id();
        String babyOid = ar.getBaby_oid();
        String[] tags = ar.getTags();
        String serializedTags = null;

        // # Tag 처리
        try {
            // A null tags array throws inside the loop and is swallowed, leaving tags null and
            // serializedTags null.
            for (String tag : tags) {
                if (tag.equals("null") || tag.contains("[null]")) {
                    // "null" 태그는 태그 없음으로 처리함
                    tags = new String[0];
                    break;
                }
            }
        } catch (Exception e) {
        }

        // Tags are stored as a JSON string array; an empty array stores null.
        if (tags != null && tags.length > 0) {
            serializedTags = new Gson().toJson(tags, new TypeToken<String[]>() {
            }.getType());
        }

        Image[] images = ar.getImages();

        String imageId = null;
        if (images != null && images.length > 0) {
            // Only the first image id is kept, matching the single image_id column that
            // getActivityRecord reads back.
            imageId = images[0].get_id();
        }

        long updatedAt = (long) (1000 * ar.getUpdated_at());

        String subcategory = "";
        String diaperType = "";
        String sleepType = "";
        String direction = "";
        int value1st = 0;
        int value2nd = 0;
        float accumValue = 0;
        float floatValue1st = 0;
        float floatValue2nd = 0;
        String unit = "";
        float amountStd = 0;
        String targetDate = "";
        String pooColor = "";
        String hospitalType = "";
        String visitReason = "";
        String hospitalDetails = "";

        if ("breast_feeding".equals(type)) {
            OptionBreastFeeding option = (OptionBreastFeeding) ar.getOption();
            if (option != null) {
                direction = option.getDirection();

                if ("U".equals(direction)) {
                    // The cast binds before the division, so a duration of 959.9 s becomes 959 and
                    // then 15 minutes.
                    value1st = (int) option.getDuration() / 60;
                } else if ("L".equals(direction)) {
                    value1st = (int) option.getLeft_duration() / 60;
                } else if ("R".equals(direction)) {
                    // Right-only durations go to value2nd, matching getActivityRecord, which reads
                    // "R" from spent_time2; value1st stays 0.
                    value2nd = (int) option.getRight_duration() / 60;
                } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction)
                        || "BL=R".equals(direction)) {
                    value1st = (int) option.getLeft_duration() / 60;
                    value2nd = (int) option.getRight_duration() / 60;
                }
            }

        } else if ("pumping".equals(type)) {
            OptionPumping option = (OptionPumping) ar.getOption();

            if (option != null) {
                direction = option.getDirection();

                if ("U".equals(direction)) {
                    value1st = (int) option.getDuration() / 60;
                } else if ("L".equals(direction)) {
                    value1st = (int) option.getLeft_duration() / 60;
                } else if ("R".equals(direction)) {
                    value2nd = (int) option.getRight_duration() / 60;
                } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction)
                        || "BL=R".equals(direction)) {
                    value1st = (int) option.getLeft_duration() / 60;
                    value2nd = (int) option.getRight_duration() / 60;
                }

                accumValue = option.getAmount();
                floatValue1st = option.getLeft_amount();
                floatValue2nd = option.getRight_amount();
                // These types take getUnitForLocal, while snack and temperature store getUnit
                // directly.
                unit = option.getUnitForLocal();
                amountStd = option.getAmount_std();
            }

        } else if ("pumped_milk".equals(type)) {
            OptionPumpedMilk option = (OptionPumpedMilk) ar.getOption();

            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                accumValue = option.getAmount();
                unit = option.getUnitForLocal();
                amountStd = option.getAmount_std();
            }

        } else if ("dried_milk".equals(type)) {
            OptionDriedMilk option = (OptionDriedMilk) ar.getOption();

            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                accumValue = option.getAmount();
                unit = option.getUnitForLocal();
                amountStd = option.getAmount_std();
            }

        } else if ("weaning".equals(type)) {
            OptionWeaning option = (OptionWeaning) ar.getOption();

            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                accumValue = option.getAmount();
                unit = option.getUnitForLocal();
                amountStd = option.getAmount_std();
                subcategory = option.getWeaning_name();
            }

        } else if ("diaper".equals(type)) {
            OptionDiaper option = (OptionDiaper) ar.getOption();

            if (option != null) {
                diaperType = option.getDiaper_type();
                pooColor = option.getPoo_color();
            }

        } else if ("sleep".equals(type)) {
            OptionSleep option = (OptionSleep) ar.getOption();

            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                sleepType = option.getSleep_type();
                targetDate = option.getTarget_date();
            }

        } else if ("bath".equals(type)) {
            OptionBath option = (OptionBath) ar.getOption();

            if (option != null) {
                value1st = (int) option.getDuration() / 60;
            }

        } else if ("hospital".equals(type)) {
            OptionHospital option = (OptionHospital) ar.getOption();
            if (option != null) {
                hospitalType = option.getHospital_type();
                visitReason = option.getVisit_reason();
                // The whole option is serialized to hospital_details, which getActivityRecord
                // parses back into OptionHospital on upload.
                hospitalDetails = new Gson().toJson(option, OptionHospital.class);
            }

        } else if ("temperature".equals(type)) {
            OptionTemperature option = (OptionTemperature) ar.getOption();
            if (option != null) {
                accumValue = option.getTemperature();
                unit = option.getUnit();
            }

        } else if ("medicine".equals(type)) {
            OptionMedicine option = (OptionMedicine) ar.getOption();
            if (option != null) {
                subcategory = option.getMedicine_type();
            }

        } else if ("snack".equals(type)) {
            OptionSnack option = (OptionSnack) ar.getOption();
            if (option != null) {
                subcategory = option.getSnack_type();
                value1st = (int) option.getDuration() / 60;
                accumValue = option.getAmount();
                unit = option.getUnit();
                amountStd = option.getAmount_std();
            }

        } else if ("milk".equals(type)) {
            OptionMilk option = (OptionMilk) ar.getOption();
            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                accumValue = option.getAmount();
                unit = option.getUnitForLocal();
                amountStd = option.getAmount_std();
            }

        } else if ("water".equals(type)) {
            OptionWater option = (OptionWater) ar.getOption();
            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                accumValue = option.getAmount();
                unit = option.getUnitForLocal();
                amountStd = option.getAmount_std();
            }

        } else if ("play".equals(type)) {
            OptionPlay option = (OptionPlay) ar.getOption();
            if (option != null) {
                subcategory = option.getPlay_type();
                value1st = (int) option.getDuration() / 60;
            }

        } else if ("etc".equals(type)) {
            OptionEtc option = (OptionEtc) ar.getOption();
            if (option != null) {
                value1st = (int) option.getDuration() / 60;
                subcategory = option.getEtc_name();
            }

        } else {
            // The item is still built and returned with the shared fields and all type values at
            // their defaults.
            Log.e("ActivitySyncMgr", "Unknown type in downSync : " + type);
        }

        // The positional order of setData must match DailyRecordItem's signature, since several
        // arguments share a type.
        item.setData(startMillis, endMillis, type, value1st, value2nd, direction, accumValue,
                subcategory, diaperType, desc, sleepType, unit);
        item.setActivityId(activityId);
        item.setTempId(tempId);
        item.setBabyOid(babyOid);
        item.setTags(serializedTags);
        item.setImageId(imageId);
        item.setAmountStd(amountStd);
        item.setLeftAmount(floatValue1st);
        item.setRightAmount(floatValue2nd);
        item.setTargetDate(targetDate);
        item.setUpdatedAt(updatedAt);
        // Rows from the server start clean, so up-sync does not send them back.
        item.setDirty(0);
        item.setPooColor(pooColor);
        item.setHospitalType(hospitalType);
        item.setVisitReason(visitReason);
        item.setHospitalDetails(hospitalDetails);

        return item;
    }

    /**
     * Returns false for a null id. An unknown id triggers a reload of the stored map, which
     * replaces the whole in-memory map; if nothing is stored, false is recorded for this id in
     * memory only.
     */
    public boolean getFirstSyncDone(String currentBabyId) {
        if (currentBabyId == null) {
            return false;
        }

        if (!mFirstSyncDoneMap.containsKey(currentBabyId)) {
            // Same key as PREF_KEY_FIRST_SYNC_DONE_MAP, written by setFirstSyncDone.
            String jsonString = BackendApi.getStringFromStore("pref_key_first_sync_done_map_for_activity");
            if (jsonString == null) {
                mFirstSyncDoneMap.put(currentBabyId, false);
                return false;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Boolean>>() {
            }.getType();
            mFirstSyncDoneMap = gson.fromJson(jsonString, type);
        }

        if (mFirstSyncDoneMap.containsKey(currentBabyId)) {
            return mFirstSyncDoneMap.get(currentBabyId);
        } else {
            return false;
        }
    }

    /**
     * Same lazy reload as getFirstSyncDone but for paging keys; a stored null key and a missing
     * key both return null.
     */
    public String getSavedNextKey(String currentBabyId) {
        if (currentBabyId == null) {
            return null;
        }

        if (!mNextKeyMap.containsKey(currentBabyId)) {
            String jsonString = BackendApi.getStringFromStore("pref_key_saved_next_key_map_for_activity");
            if (jsonString == null) {
                mNextKeyMap.put(currentBabyId, null);
                return null;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            mNextKeyMap = gson.fromJson(jsonString, type);
        }

        if (mNextKeyMap.containsKey(currentBabyId)) {
            return mNextKeyMap.get(currentBabyId);
        } else {
            return null;
        }
    }

    /**
     * Fetches the most recent feeding, diaper, sleep, pumping and medicine records for the widget,
     * stamped with the current time. Returns null for an empty id, a failed request or a missing
     * map; it does not store the result, which SyncTask does through saveWidgetInfoToStore.
     */
    public WidgetInfo getWidgetInfo(String currentBabyId) {
        if (TextUtils.isEmpty(currentBabyId)) {
            Log.e("ActivitySyncMgr", "getWidgetInfo() currentBabyId is null!");
            return null;
        }

        RecentActivityRecordParams params = new RecentActivityRecordParams(currentBabyId);
        params.setFilters(new String[]{"feeding", "diaper", "sleep", "pumping", "medicine"});
        params.setTimestamp(0);

        BackendResult<RecentActivityRecordResult> result = Activity
                .getRecentActivityRecord(params, true);

        WidgetInfo widgetInfo = null;
        if (result.isOk()) {
            RecentActivityRecordResult data = result.getData();
            data.toString();

            HashMap<String, RecentActivityRecord> activityRecordMap = data.getActivities();
            if (activityRecordMap != null) {
                widgetInfo = new WidgetInfo(System.currentTimeMillis());

                widgetInfo.activityRecordMap = activityRecordMap;

                new StringBuilder().append("summary: ").append(widgetInfo.toString());
            }

        } else {
            Log.e("ActivitySyncMgr", "Failed to get WidgetInfo!");
        }

        return widgetInfo;
    }

    /**
     * Reads the widget summary from memory, loading the stored map on the first miss; with nothing
     * stored it caches null for this id so later calls skip the store read.
     */
    public WidgetInfo getWidgetInfoFromStore(String currentBabyId) {
        if (!mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            String jsonString = BackendApi.getStringFromStore("pref_key_map_of_widget_info_from_server");

            if (jsonString == null) {
                mWidgetInfoCacheMap.put(currentBabyId, null);
                return null;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, WidgetInfo>>() {
            }.getType();
            mWidgetInfoCacheMap = gson.fromJson(jsonString, type);
        }

        if (mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            return mWidgetInfoCacheMap.get(currentBabyId);
        } else {
            return null;
        }
    }

    /**
     * True before the first sync, when nothing has been loaded yet, or while a paging key is
     * saved; after a page of 40 returns only 25, the key is null and this is false.
     */
    public boolean hasNextData(String currentBabyId) {
        return !getFirstSyncDone(currentBabyId) || getSavedNextKey(currentBabyId) != null;
    }

    /**
     * Unlike downSyncNextInBackground, the caller supplies the key and end timestamp and the saved
     * paging state is not used; the callback runs on the worker thread inside sSyncLock.
     */
    public void patternDownSyncNextInBackground(final String currentBabyId, final long oldestTimestamp,
                                                final String nextKey, final DownSyncCallback downSyncCallback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = patternDownSyncNext(currentBabyId, oldestTimestamp,
                            nextKey);

                    downSyncCallback.done(downSyncResult);
                }
            }
        });

        thread.start();
    }

    /**
     * Pages 40 pattern records; the caller must keep the returned nextKey and nextTimestamp
     * itself, since nothing is saved in the maps.
     */
    public DownSyncResult patternDownSyncNext(String currentBabyId, long timestamp, String nextKey) {

        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = patternDownSyncOneRequest(currentBabyId, 40, timestamp,
                    nextKey);

            return downSyncResult;
        }
    }

    public void runEditComment(android.app.Activity activity,
                               String commentId, String comment, OnSyncFinishListener onSyncFinishListener) {
        new EditCommentTask(activity, onSyncFinishListener).execute(commentId, comment);
    }

    /**
     * commentSize becomes the task's sort field and position is the start index passed to execute.
     */
    public void runCommentListTask(android.app.Activity activity,
                                   String threadId, int position, int commentSize, OnSyncWithDataFinishListener onSyncFinishListener) {
        new CommentListTask(activity, threadId, commentSize, onSyncFinishListener)
                .execute(position);
    }

    public void runCreateGrowthTask(android.app.Activity activity,
                                    String babyId, int recordType, GrowthData item, OnSyncFinishListener onSyncFinishListener) {
        // recordType is passed to execute and becomes the age day in CreateGrowthTask, not a chart
        // type.
        new CreateGrowthTask(activity, babyId, item, onSyncFinishListener).execute(recordType);
    }

    public void runDetailThreadTask(android.app.Activity activity,
                                    String threadId, OnSyncWithDataFinishListener onSyncFinishListener) {
        new ThreadDetailTask(activity, onSyncFinishListener).execute(threadId);
    }

    public boolean importLegacyActivityDatabase(String fname) {
        return ActivityRecordDatabaseHelper.getInstance(mCtx).importLegacyDatabase(fname);
    }

    public boolean isUploadingLegacyData() {
        return isUploadingLegacyData;
    }

    /**
     * Called from doInBackground, so it runs off the UI thread and must not touch views.
     */
    public interface OnWeeklyStatDoInBackground{
        public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] activityRecordResults);
    }

    /**
     * Receives handled × 100 / total from upSync; values above 100 are possible because the server
     * may report more items than were counted at the start.
     */
    public interface ProgressCallback {
        public void onProgressUpdate(int percent);
    }

    /**
     * targetMillis is 0 when the server has no day to return and -1 on failure, so isOk accepts
     * the no-data case.
     */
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
            return targetMillis>=0 && backendError == null;
        }

    }

    public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int page,
            GetThreadListTask.OnThreadListener listener) {
        runGetMyThreadListTask(activity, tag, page, false, listener);
    }

    public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int page, boolean refresh,
            GetThreadListTask.OnThreadListener listener) {
        new GetMyThreadListTask(activity, tag, refresh, listener).execute(page);
    }

    public void runGetThreadListTask(android.app.Activity activity, Tag[] tags, int page, boolean refresh,
            GetThreadListTask.OnThreadListener listener) {
        new GetThreadListTask(activity, tags, refresh, listener).execute(page);
    }

    public void runGroupPatternStatTask(android.app.Activity activity, String babyId, long startMillis,
            long endMillis, OnSyncWithDataFinishListener listener) {
        new GroupPatternStatTask(activity, babyId, listener)
                .execute(startMillis, endMillis);
    }

    public void runGrowthChartDataTask(android.app.Activity activity, String babyId, int type,
            OnSyncWithDataFinishListener listener) {
        // Runs on the thread pool, so it can overlap with the other tasks here, which use execute
        // and share AsyncTask's serial executor.
        new GrowthChartDataTask(activity, babyId, type, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void runHealthSyncTask(android.app.Activity activity, String babyId, long startMillis, long endMillis,
            int first, int second, OnSyncWithDataFinishListener listener) {
        // first sets the size of the hospital request and second the size of the diaper request;
        // the temperature and medicine request uses the time range instead.
        new HealthSyncTask(activity, babyId, listener)
                .execute(new Long[]{Long.valueOf(startMillis), Long.valueOf(endMillis), Long.valueOf(first),
                        Long.valueOf(second)});
    }

    public void runLikeTask(android.app.Activity activity, String threadId, boolean like,
            OnSyncWithDataFinishListener listener) {
        new ThreadLikeTask(activity, threadId, listener).execute(like);
    }

    public void runPatternSyncTask(android.app.Activity activity, String babyId, long startMillis, long endMillis,
            OnSyncFinishListener listener) {
        new PatternSyncTask(activity, babyId, listener)
                .execute(startMillis, endMillis);
    }

    public void runPatternSyncTaskForDailyStat(android.app.Activity activity, String babyId, long startMillis,
            long endMillis, OnSyncWithDataFinishListener listener) {
        new PatternSyncTaskForDailyStat(activity, babyId, listener)
                .execute(startMillis, endMillis);
    }

    public void runPatternSyncTaskForWeeklyStat(android.app.Activity activity, String babyId, long startMillis,
            long endMillis, OnWeeklyStatDoInBackground background, OnSyncWithDataFinishListener listener) {
        new PatternSyncTaskForWeeklyStat(activity, babyId, background, listener)
                .execute(startMillis, endMillis);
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
        // No listener, so the task only shows its dialogs.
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
        // extra becomes the comment text, while the comment argument is sent as params[1], which
        // UploadCommentTask posts as the parent comment id.
        new UploadCommentTask(activity, extra, position, count, false, listener)
                .execute(new String[]{threadId, comment});
    }

    public void runUploadComment(android.app.Activity activity, String threadId, String comment, String extra,
            boolean flag, OnSyncWithDataFinishListener listener) {
        // flag is notGetList: when true the list is not reloaded and the listener gets a null
        // item.
        new UploadCommentTask(activity, extra, 0, 0, flag, listener).execute(new String[]{threadId, comment});
    }

    public void runUploadCommentWithDetail(android.app.Activity activity, String threadId, String comment,
            OnSyncWithDataFinishListener listener) {
        new UploadCommentTask_Detail(activity, listener).execute(new String[]{threadId, comment});
    }

    public void runUploadThread(android.app.Activity activity, List<ImageInfo> images, UploadThreadParams params,
            OnSyncWithDataFinishListener listener) {
        // A null thread id makes UploadThreadTask post a new thread and then use the id the server
        // returns.
        runUploadThread(activity, images, null, params, listener);
    }

    public void runUploadThread(android.app.Activity activity, List<ImageInfo> images, String threadId,
            UploadThreadParams params, OnSyncWithDataFinishListener listener) {
        new UploadThreadTask(activity, threadId, params, listener).execute(new List[]{images});
    }

    /**
     * Rewrites the whole map to the store each time; with a null baby id nothing is stored and
     * only an error is logged.
     */
    public void saveWidgetInfoToStore(WidgetInfo info, String babyId) {
        if (babyId != null) {
            mWidgetInfoCacheMap.put(babyId, info);
            String json = new Gson().toJson(mWidgetInfoCacheMap, new TypeToken<Map<String, WidgetInfo>>() {}.getType());
            BackendApi.putStringToStore("pref_key_map_of_widget_info_from_server", json);
        } else {
            Log.e("ActivitySyncMgr", "currentBabyId is null");
        }
    }

    public void setUploadingLegacyData(boolean isUploadingLegacyData) {
        this.isUploadingLegacyData = isUploadingLegacyData;
    }

    public DailyActivitySyncResult syncDailyActivityOfDay(String babyId, long millis) {
        // Defaults to the day before millis in the device time zone.
        return syncDailyActivityOfDay(babyId, millis, "prev", TimeZone.getDefault().getID());
    }

    /**
     * Downloads one day's records into the pattern table, choosing the day from millis and
     * direction in the given time zone. A target day fetched within ten minutes returns at once.
     * Otherwise the server's day replaces the local rows for it and is stamped fresh; a server
     * date of 0 returns targetMillis 0 and leaves the database untouched.
     */
    public DailyActivitySyncResult syncDailyActivityOfDay(String babyId, long millis, String direction,
            String timeZoneId) {
        String requestDirection = direction;
        DailyActivitySyncResult result = new DailyActivitySyncResult();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        if (millis != 0L) {
            long targetMillis;
            // The target day only feeds the cache check and the cached result; the request itself
            // uses millis and direction below.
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
                // A cache hit returns a new result with only targetMillis set, which isOk accepts.
                long lastUpdated = mPatternModeCacheMap.get(dateKey).longValue();
                if (System.currentTimeMillis() - lastUpdated < PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS) {
                    DailyActivitySyncResult cachedResult = new DailyActivitySyncResult();
                    cachedResult.targetMillis = targetMillis;
                    return cachedResult;
                }
            }
        }
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        double timestamp;
        if (millis != 0L) {
            // "today" asks for the day before the start of tomorrow, so the request stays in
            // "prev" mode.
            if ("today".equals(direction)) {
                millis = EvvoLinUtils.getNextDayStartMillis(millis);
                requestDirection = "prev";
            }
            // millis of 0 sends timestamp 0.0 and skips the cache check above.
            double millisValue = millis;
            timestamp = millisValue / 1000.0;
        } else {
            timestamp = 0.0;
        }
        BackendResult<DailyActivityRecordListResult> dailyResult = Activity.getDailyActivityRecords(babyId,
                timestamp, requestDirection, null, timeZoneId);
        if (dailyResult.isOk()) {
            DailyActivityRecordListResult data = dailyResult.getData();
            if (data.getDate() == 0.0) {
                result.targetMillis = 0L;
                return result;
            }
            // The server date is in seconds; the day key is re-formatted from it, so the stored
            // key follows the server's day, not the requested one.
            long targetMillis = (long) (data.getDate() * 1000.0);
            Date date = new Date(targetMillis);
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            String dateKey = format.format(date);
            // The old rows are removed and the day is stamped stale before the insert, so a failed
            // insert does not leave the day marked fresh.
            deletePatternDataOfDay(babyId, dateKey);
            ActivityRecordResult[] activityRecordResults = data.getActivityRecordResults();
            ArrayList<DailyRecordItem> items = new ArrayList<>();
            if (activityRecordResults != null && activityRecordResults.length > 0) {
                for (int i = 0; i < activityRecordResults.length; i++) {
                    if (!dbHelper.isExistInPatternData(babyId, activityRecordResults[i].get_id())) {
                        items.add(getDailyRecordItem(activityRecordResults[i].toActivityRecord()));
                    } else {
                        Log.getStackTraceString(new Exception("Duplicated Data"));
                    }
                }
                dbHelper.bulkInsertToPatternData(items);
            }
            result.targetMillis = targetMillis;
            // Stamped only after a successful response, so an error leaves the day eligible for
            // the next call.
            mPatternModeCacheMap.put(dateKey, System.currentTimeMillis());
        } else {
            result.targetMillis = -1L;
            result.backendError = dailyResult.getBackendError();
        }
        return result;
    }

    public SyncResult upSync(String babyId) {
        return upSync(babyId, null, null);
    }

    public SyncResult upSync(String babyId, ProgressCallback callback, OnCreateActivityId onCreateActivityId) {
        // Normal tables, batches of 50.
        return upSync(babyId, false, 50, callback, onCreateActivityId);
    }

    public SyncResult upSyncPattern(String babyId, ProgressCallback callback, OnCreateActivityId onCreateActivityId) {
        // Pattern table, batches of 50; only rows already on the server are sent.
        return upSync(babyId, true, 50, callback, onCreateActivityId);
    }

    public void upSyncInBackground(String currentBabyId, OnSyncFinishListener onSyncFinishListener,
            OnCreateActivityId onCreateActivityId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ActivityRecordSyncManager.sSyncLock) {
                    // Calls upSync inside the lock, and upSync takes the same monitor again; the
                    // listener runs on the worker thread.
                    SyncResult result = ActivityRecordSyncManager.this.upSync(currentBabyId, null, onCreateActivityId);
                    onSyncFinishListener.done(result);
                }
            }
        }).start();
    }

    /**
     * Sends dirty rows in batches until none are left, reporting progress. The count at the start
     * bounds the work: when handled items reach that count plus five while rows are still dirty,
     * it gives up. Returns the total handled, or the failing or empty batch's result as soon as a
     * batch sends nothing or fails.
     */
    private SyncResult upSync(String babyId, boolean forPattern, int size, ProgressCallback callback,
            OnCreateActivityId onCreateActivityId) {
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
                    // A cursor that throws while counting is treated as zero dirty rows, and the
                    // finally block closes it either way.
                    totalCount = c.getCount();
                } catch (IllegalStateException e) {
                    totalCount = 0;
                } finally {
                    c.close();
                }
            }
            // With no dirty rows the loop is skipped and numSuccess becomes 0.
            if (totalCount > 0) {
                int handledCount = 0;
                while (true) {
                    Cursor dirtyCursor;
                    if (forPattern) {
                        // Asks for one row only to learn whether anything dirty remains.
                        dirtyCursor = dbHelper.getCursorOfDirtyItemsForPattern(babyId, 1);
                    } else {
                        dirtyCursor = dbHelper.getCursorOfDirtyItems(babyId, 1);
                    }
                    if (dirtyCursor == null) {
                        Log.e("ActivitySyncMgr", "cannot get Cursor data");
                        result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                        return result;
                    }
                    int dirtyCount = 0;
                    try {
                        dirtyCount = dirtyCursor.getCount();
                        dirtyCursor.close();
                    } catch (IllegalStateException e) {
                    }
                    // For example, 120 dirty rows in batches of 50, 50 and 20 reach handled 120;
                    // the next check finds none and returns 120.
                    if (dirtyCount <= 0) {
                        result.numSuccess = handledCount;
                        return result;
                    }
                    // Give up when far more items were handled than were dirty at the start
                    if (totalCount + 5 <= handledCount) {
                        Log.e("ActivitySyncMgr",
                                "Dirty data found! But, too many attempts! handledItemCount=" + handledCount
                                + " > totalItemCount=" + totalCount);
                        // For example, with totalCount 3, reaching handled 8 while rows remain
                        // dirty returns TRY_COUNT_EXCEEDED, since 3 + 5 <= 8.
                        result.backendError = new BackendError("TRY_COUNT_EXCEEDED", "Too many attempts!");
                        return result;
                    }
                    int numSuccess;
                    if (forPattern) {
                        result = upSyncOneRequestPattern(babyId, size, onCreateActivityId);
                        numSuccess = result.numSuccess;
                    } else {
                        result = upSyncOneRequest(babyId, size, onCreateActivityId);
                        numSuccess = result.numSuccess;
                    }
                    // A batch that failed or found nothing sendable ends the loop and its result
                    // is returned as is, so numSuccess 0 is OK even if unsendable rows remain.
                    if (numSuccess <= 0) {
                        return result;
                    }
                    handledCount += numSuccess;
                    // Integer math: 50 handled of 120 gives 41 percent.
                    int percent = handledCount * 100 / totalCount;
                    if (callback != null) {
                        callback.onProgressUpdate(percent);
                    }
                }
            }
            result.numSuccess = 0;
        }
        return result;
    }

    /**
     * Same as downSyncRefresh(String) with a caller-chosen page size.
     */
    public DownSyncResult downSyncRefresh(String babyId, int size) {
        synchronized (sSyncLock) {
            return downSyncOneRequest(babyId, size, null, true);
        }
    }

    /**
     * Inserts one page into the pattern table without touching the saved keys or first-sync flags.
     * nextKey is null when the page is shorter than the requested size; numSuccess counts only new
     * rows, so 40 results with 5 already stored give 35.
     */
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
                if (activityRecordResults.length < size) {
                    result.nextKey = null;
                } else {
                    result.nextKey = data.getNextId();
                }
                ArrayList<DailyRecordItem> items = new ArrayList<>();
                for (int i = 0; i < activityRecordResults.length; i++) {
                    if (!dbHelper.isExistInPatternData(babyId, activityRecordResults[i].get_id())) {
                        items.add(getDailyRecordItem(activityRecordResults[i].toActivityRecord()));
                    }
                }
                dbHelper.bulkInsertToPatternData(items);
                result.numSuccess = items.size();
                if (data.getNextTs() > 0.0) {
                    result.nextTimestamp = data.getNextTs();
                }
                return result;
            }
            result.numSuccess = 0;
            result.nextKey = null;
            return result;
        }
        result.backendError = listResult.getBackendError();
        return result;
    }

    /**
     * Inserts one page into the main table and updates this baby's saved key and first-sync flag.
     * On a refresh, synced rows are deleted only after the server answered, so a failed refresh
     * keeps the old data. A page shorter than the size saves a null key, for example 39 of 40,
     * while a full page saves the server's next id.
     */
    private DownSyncResult downSyncOneRequest(String babyId, ActivityRecordListParams params, boolean refresh) {
        DownSyncResult result = new DownSyncResult(-1);
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int size = params.getSize();
        BackendResult<ActivityRecordListResult> listResult = Activity.getActivityRecord(params, true);
        if (listResult.isOk()) {
            ActivityRecordListResult data = listResult.getData();
            new StringBuilder().append("last id:").append(data.getNextId()).append(", ts:").append(data.getNextTs());
            if (refresh) {
                int deletedCount = dbHelper.deleteSyncedItems(babyId);
            }
            ActivityRecordResult[] activityRecordResults = data.getActivityRecordResults();
            if (activityRecordResults != null && activityRecordResults.length != 0) {
                if (activityRecordResults.length < size) {
                    setSavedNextKey(babyId, null);
                } else {
                    setSavedNextKey(babyId, data.getNextId());
                }
                ArrayList<DailyRecordItem> items = new ArrayList<>();
                for (int i = 0; i < activityRecordResults.length; i++) {
                    if (!dbHelper.isExist(babyId, activityRecordResults[i].get_id())) {
                        items.add(getDailyRecordItem(activityRecordResults[i].toActivityRecord()));
                    }
                }
                dbHelper.bulkInsert(items);
                result.numSuccess = items.size();
                // The returned nextKey can differ from the saved one: a short page saves null but
                // still reports the server's next id here.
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
            // An empty page still counts as a completed first sync and ends paging for this baby.
            setFirstSyncDone(babyId);
            setSavedNextKey(babyId, null);
            result.numSuccess = 0;
            result.nextKey = null;
            return result;
        }
        result.backendError = listResult.getBackendError();
        return result;
    }

    /**
     * Fetches a compact record list over the range with edge records included and hands it to the
     * caller's callback in the background to build chart data sets. Nothing is written to the
     * database; the listener receives the data sets, which stay null if the request failed or no
     * callback was given.
     */
    private static class PatternSyncTaskForWeeklyStat extends AsyncTask<Long, String, SyncResult> {
        
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private OnSyncWithDataFinishListener onSyncFinishListener;
        ArrayList<ActivityTimeDataSet> dataSetList;
        private OnWeeklyStatDoInBackground onDoBackgorund;

        public PatternSyncTaskForWeeklyStat(android.app.Activity activity, String currentBabyId,
                                            OnWeeklyStatDoInBackground onDoBackgorund,
                                   OnSyncWithDataFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.onSyncFinishListener = onSyncFinishListener;
            this.onDoBackgorund = onDoBackgorund;
        }

        @Override
        protected void onPreExecute() {
            // Shows a non-cancelable dialog first, then swaps in the circle layout on a
            // transparent background.
            progressDialog = ProgressDialog.show(activity, null, null, false, false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_circle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            long startTime = params[0];
            long endTime = params[1];

            SyncResult syncResult = new SyncResult(-1);
            SimpleActivityRecordListParams simpleActivityRecordListParams =
                    new SimpleActivityRecordListParams(currentBabyId);
            simpleActivityRecordListParams.setInclude_edge(true);
            simpleActivityRecordListParams.setCompact_type("semi_compact_1");

            simpleActivityRecordListParams.setStart_dts((double)startTime/1000);
            simpleActivityRecordListParams.setEnd_dts((double)endTime/1000);
            
            BackendResult<ActivityRecordListResult> backendResult = Activity.getActivitySimpleList(simpleActivityRecordListParams);

            
            if (backendResult.isOk() == false) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }

            // 0 marks success even when the server returned no body; the listener then gets a null
            // list.
            syncResult.numSuccess = 0;
            ActivityRecordListResult activityRecordListResult = backendResult.getData();
            if(activityRecordListResult == null) {
                return syncResult;
            }
            
            ActivityRecordResult[] activityRecordResults = activityRecordListResult.getActivityRecordResults();

            if(onDoBackgorund != null) {
                dataSetList = onDoBackgorund.makeWeeklyDataSet(activityRecordResults);
            }

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if(Util.isActivityAlive(activity) == false) {
                return;
            }
            
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                builder.show();
            }
            
            if(onSyncFinishListener != null) {
                onSyncFinishListener.done(result, dataSetList);
            }
        }
    }

    /**
     * Loads the user's own tags, then one page of the user's threads for the chosen tag. With no
     * tag given it uses the first tag and page 0. An empty tag list fails even when the tag
     * request succeeded, since numSuccess stays -1.
     */
    public static class GetMyThreadListTask extends AsyncTask<Integer, Integer, SyncResult>{

        private boolean isProgress;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private GetThreadListTask.OnThreadListener listener;
        private Tag[] totalTags;
        private ThreadListResult retThread;
        private int start;
        private Tag myTag;

        public GetMyThreadListTask(@NonNull android.app.Activity activity, Tag myTag, boolean isProgress, @NonNull GetThreadListTask.OnThreadListener listener) {
            this.activity=activity;
            this.myTag=myTag;
            this.listener=listener;
            this.isProgress=isProgress;
        }

        @Override
        protected void onPreExecute() {
            if(isProgress){
            progressDialog = ProgressDialog.show(activity, null, null, false, false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_circle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... params) {
            start=params[0];

            SyncResult syncResult = new SyncResult(-1);
            BackendResult<Tag.MyTag[]> tagsBackendResult= Board.getMyTags();
            Tag[] totalTags = tagsBackendResult.getData();
            if(!tagsBackendResult.isOk() || totalTags == null || totalTags.length <=0 ){
                syncResult.backendError =tagsBackendResult.getBackendError();
                return syncResult;
            }else{
                this.totalTags=tagsBackendResult.getData();
            }
            if(myTag == null){
                myTag=this.totalTags[0];
                start=0;
            }
            BackendResult<ThreadListResult> backendResult = Board.getMyThreadList(myTag, start);
            if (backendResult.isOk() == false) {
                // The list failure attaches a new BackendError instead of the backend's own error.
                syncResult.backendError = new BackendError();
                return syncResult;
            }
            retThread = backendResult.getData();
            syncResult.numSuccess=1;

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if(Util.isActivityAlive(activity) == false) {
                return;
            }

            // The dialog only exists when isProgress was true, so the dismiss is guarded by the
            // same flag.
            if(isProgress){
                if(progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
            if(result.isOK() == false) {
                if(listener != null) listener.onError(result);
            } else {
                if(listener != null) listener.onComplete(totalTags, new Tag[]{myTag}, retThread);
            }

        }
    }

    /**
     * Sends an edited comment text; params[0] is the comment id and params[1] the new text. A
     * failure shows an alert, and the listener is called in both cases.
     */
    public class EditCommentTask extends AsyncTask<String, Void, SyncResult> {
        private ThreadItemResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener listener;
        
        public EditCommentTask(@NonNull android.app.Activity activity, @NonNull OnSyncFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String data = params[1];
            BackendResult<Void> rtn = Board.editComment(params[0], data);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                result.numSuccess = 1;
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result);
        }
    }

    /**
     * Loads one page of comments without a progress dialog; the start index comes from execute and
     * sort from the constructor, and the listener gets null data on failure.
     */
    public class CommentListTask extends AsyncTask<Integer, Void, SyncResult> {
        private CommentListResult item;
        private android.app.Activity activity;
        private OnSyncWithDataFinishListener listener;
        private String thread_oid;
        private int sort;
        
        public CommentListTask(@NonNull android.app.Activity activity, @NonNull String thread_oid, int sort, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.sort = sort;
            this.listener = listener;
        }
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected SyncResult doInBackground(Integer... params) {
            SyncResult result = new SyncResult(-1);
            int start_index = params[0];
            BackendResult<CommentListResult> rtn = Board.getCommentList(thread_oid, start_index, sort);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                result.numSuccess = 1;
                this.item = rtn.getData();
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_get_data_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }

    /**
     * Deletes a comment and then reloads the comment list from index 0 with the same sort. If the
     * delete succeeds but the reload fails, the result is a failure even though the comment is
     * gone.
     */
    public class RemoveCommentTask_ListPage extends AsyncTask<String, Void, SyncResult> {
        private CommentListResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private int sort;
        private OnSyncWithDataFinishListener listener;
        
        public RemoveCommentTask_ListPage(@NonNull android.app.Activity activity, int sort, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.sort = sort;
            this.listener = listener;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String comment_oid = params[1];
            BackendResult<Void> rtn = Board.deleteComment(comment_oid);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                BackendResult<CommentListResult> rst = Board.getCommentList(thread_oid, 0, sort);
                if(!rst.isOk()) {
                    result.backendError = rst.getBackendError();
                } else {
                    this.item = rst.getData();
                    result.numSuccess = 1;
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;
            
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }

    /**
     * Deletes a comment, then reloads the thread and its first ten comments from offset 1 through
     * getThreadItemAndComments.
     */
    public class RemoveCommentTask_DetailPage extends AsyncTask<String, Void, SyncResult> {
        private ThreadItemResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;
        
        public RemoveCommentTask_DetailPage(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String comment_oid = params[1];
            BackendResult<Void> rtn = Board.deleteComment(comment_oid);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                BackendResult rst = getThreadItemAndComments(thread_oid, 1, 10);
                if(!rst.isOk()) {
                    result.backendError = rst.getBackendError();
                } else {
                    this.item = (ThreadItemResult) rst.getData();
                    result.numSuccess = 1;
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;
            
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }

    /**
     * Posts a reply to a thread, using params[1] as the parent comment id and the constructor's
     * content as the text. Unless notGetList is set, it then reloads up to 500 comments from
     * startIndex with the given order.
     */
    public class UploadCommentTask extends AsyncTask<String, Void, SyncResult> {
        private CommentListResult item;
        private int startIndex, order;
        private android.app.Activity activity;
        private String content;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;
        private boolean notGetList;
        
        public UploadCommentTask(@NonNull android.app.Activity activity, @NonNull String content, int startIndex, int order, boolean notGetList, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.content = content;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
            this.startIndex = startIndex;
            this.order = order;
            this.notGetList = notGetList;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String parent_oid = params[1];
            String comment = this.content;
            BackendResult<Void> rtn = Board.uploadCommentReply(thread_oid, parent_oid, comment);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                if(!notGetList) {
                    BackendResult<CommentListResult> rst =
                            Board.getCommentList(thread_oid, startIndex, order, 500);
                    if(!rst.isOk()) {
                        result.backendError = rst.getBackendError();
                    } else {
                        result.numSuccess = 1;
                        this.item = rst.getData();
                    }
                } else {
                    result.numSuccess = 1;
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }

    /**
     * Posts a top-level comment, then reloads the thread and its first ten comments.
     */
    public class UploadCommentTask_Detail extends AsyncTask<String, Void, SyncResult> {
        private ThreadItemResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;
        
        public UploadCommentTask_Detail(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String parent_oid = null; // 상위 댓글 없이 등록한다.
            String comment = params[1];
            BackendResult<Void> rtn = Board.uploadCommentReply(thread_oid, parent_oid, comment);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                BackendResult rst = getThreadItemAndComments(thread_oid, 1, 10);
                if(!rst.isOk()) {
                    result.backendError = rst.getBackendError();
                } else {
                    result.numSuccess = 1;
                    this.item = (ThreadItemResult)rst.getData();
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }

    /**
     * Uploads the thread's new images, then creates or updates the thread and reloads it. Server
     * images are reused by id, local files are uploaded one by one, and a missing file is skipped.
     * The first failed upload ends the task before the thread is posted.
     */
    public class UploadThreadTask extends AsyncTask<List<ImageInfo>, Void, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncWithDataFinishListener listener;

        private ThreadItem item;

        private UploadThreadParams threadParams;

        private String thread_oid;

        public UploadThreadTask(@NonNull android.app.Activity activity,
                                @NonNull String thread_oid,
                                @NonNull UploadThreadParams threadParams,
                                @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.threadParams = threadParams;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected SyncResult doInBackground(List<ImageInfo>... data) {
            SyncResult syncResult = new SyncResult(-1);

            List<ImageInfo> imageInfos = data[0];

            List<Image> uploadedImages = new ArrayList<>();
            Image[] images;

            if (imageInfos != null && imageInfos.size() > 0) {
                for (ImageInfo imageInfo : imageInfos) {

                    if (imageInfo.isSeverImage()) {
                        Image image = new Image();
                        image.set_id(imageInfo.getServerImageId());
                        uploadedImages.add(image);
                    } else {

                        Image retImage = null;
                        File imageFile = new File(imageInfo.getLocalImagePath());
                        if (imageFile.exists()) {
                            // upload and add image ID
                            BackendResult<Image> backendResult = ImageApi.uploadThreadImage(imageFile);
                            if (backendResult.isOk()) {
                                retImage = backendResult.getData();
                                uploadedImages.add(retImage);
                                // Once uploaded, the local file is deleted and the path cleared,
                                // so the same list no longer points at a local file.
                                imageFile.delete();
                                imageInfo.setLocalImagePath("");
                            } else {
                                syncResult.backendError = backendResult.getBackendError();
                                return syncResult;
                            }
                        }
                    }
                }
            }

            // With no images the params still get an empty array.
            if (uploadedImages.size() > 0) {
                images = new Image[uploadedImages.size()];
                images = uploadedImages.toArray(images);
                threadParams.setImages(images);
            } else {
                threadParams.setImages(new Image[0]);
            }

            BackendResult<String> backendResult = Board.uploadThread(thread_oid, threadParams);
            if (backendResult.isOk()) {
                String tmpStr = backendResult.getData();
                // A non-empty returned id replaces thread_oid, so a new thread is reloaded by the
                // id the server assigned.
                if (!TextUtils.isEmpty(tmpStr)) {
                    thread_oid = tmpStr;
                }

                BackendResult<ThreadItem> threadItemResult = Board.getThreadItem(thread_oid);
                if (threadItemResult.isOk()) {
                    syncResult.numSuccess = 1;
                    this.item = threadItemResult.getData();
                } else {
                    syncResult.backendError = threadItemResult.getBackendError();
                }
            } else {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                alertDialogBuilder.show();
            }
            if (listener != null) {
                listener.done(result, item);
            }
        }
    }

    /**
     * A true argument cancels the like and false adds one; the thread and its first ten comments
     * are reloaded afterwards.
     */
    public class ThreadLikeTask extends AsyncTask<Boolean, Void, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncWithDataFinishListener listener;

        private String thread_oid;

        private ThreadItemResult item;

        public ThreadLikeTask(@NonNull android.app.Activity activity,
                                @NonNull String thread_oid,
                                @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected SyncResult doInBackground(Boolean... datas) {
            SyncResult syncResult = new SyncResult(-1);

            boolean cancel = datas[0];

            BackendResult<Void> backendResult = null;

            if (cancel) {
                backendResult =  Board.cancelLike(thread_oid);
            } else {
                backendResult = Board.like(thread_oid);
            }

            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }

            BackendResult<ThreadItemResult> threadItemResult = getThreadItemAndComments(thread_oid, 1, 10);
            if (threadItemResult.isOk()) {
                syncResult.numSuccess = 1;
                this.item = threadItemResult.getData();
            } else {
                syncResult.backendError = threadItemResult.getBackendError();
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_default_fail));
                alertDialogBuilder.show();
            }
            if (listener != null) {
                listener.done(result, item);
            }
        }
    }

    /**
     * Loads a thread and its first ten comments and converts the backend result into a SyncResult
     * on the UI thread. The listener gets the data even on failure, where it may be null.
     */
    public class ThreadDetailTask extends AsyncTask<String, Void, BackendResult<ThreadItemResult>> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncWithDataFinishListener listener;

        public ThreadDetailTask(@NonNull android.app.Activity activity,
                              @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected BackendResult<ThreadItemResult> doInBackground(String... datas) {
            SyncResult syncResult = new SyncResult(-1);

            // get thread detail
            String thread_oid = datas[0];

            return getThreadItemAndComments(thread_oid, 1, 10);
        }

        @Override
        protected void onPostExecute(BackendResult<ThreadItemResult> result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            SyncResult syncResult = new SyncResult(-1);
            if (!result.isOk()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_get_data_fail));
                alertDialogBuilder.show();

                syncResult.backendError = result.getBackendError();
            } else {
                syncResult.numSuccess = 1;
            }

            if (listener != null) {
               listener.done(syncResult, result.getData());
            }
        }
    }

    /**
     * Deletes a thread; the listener gets the result without data, and an alert is shown on
     * failure.
     */
    public class ThreadRemoveTask extends AsyncTask<String, Void, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncFinishListener listener;

        private String thread_oid;

        private ThreadItem item;

        public ThreadRemoveTask(@NonNull android.app.Activity activity,
                                @NonNull OnSyncFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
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
        protected SyncResult doInBackground(String... datas) {
            SyncResult syncResult = new SyncResult(-1);

            String thread_oid = datas[0];
            BackendResult<Void> backendResult = Board.deleteThread(thread_oid);

            if (backendResult.isOk()) {
                syncResult.numSuccess = 1;
            } else {
                syncResult.backendError = backendResult.getBackendError();
            }

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_remove_fail));
                alertDialogBuilder.show();
            }
            if (listener != null) {
                listener.done(result);
            }
        }
    }

    /**
     * Loads all board tags, puts default tags first, checks the requested tags against them by id,
     * and loads one page of threads for the resulting tags. The listener receives the tags
     * actually used, which may differ from the request.
     */
    public static class GetThreadListTask extends AsyncTask<Integer, Integer, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnThreadListener listener;

        private boolean isProgress;

        private int start;

        private Tag[] req_tags;

        private Tag[] totalTags;

        private ThreadListResult retThread;

        public static interface OnThreadListener {

            void onComplete(Tag[] totalTags, Tag[] current_req_tags, ThreadListResult threadListResult2);

            void onError(SyncResult result);
        }

        public GetThreadListTask(@NonNull android.app.Activity activity,
                                 Tag[] req_tags,
                                 boolean isProgress,
                                 @NonNull OnThreadListener listener) {
            this.activity = activity;
            this.req_tags = req_tags;
            this.isProgress = isProgress;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (isProgress) {
                progressDialog = ProgressDialog.show(activity, null, null, false, false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_circle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... datas) {
            start = datas[0];
            SyncResult syncResult = new SyncResult(-1);

            // get thread tags list
            BackendResult<Tag[]> backendResultTags = Board.getTags();
            Tag[] tagArray = backendResultTags.getData();
            // Fails with the tag request's error when the tags are missing or empty, even if the
            // request itself succeeded.
            if (backendResultTags.isOk() && tagArray!=null && tagArray.length>0) {
                Tag[] tags = backendResultTags.getData();

                List<Tag> defaultTags = new ArrayList<Tag>();
                for (Tag tag: tags) {
                    if (tag.isDefault()) {
                        defaultTags.add(tag);
                    }
                }

                // Defaults first, then the other tags in server order.
                List<Tag> tagsResult = new ArrayList<Tag>();
                tagsResult.addAll(defaultTags);
                for (Tag tag: tags) {
                    if (!tag.isDefault()) {
                        tagsResult.add(tag);
                    }
                }

                totalTags = new Tag[tagsResult.size()];
                totalTags = tagsResult.toArray(totalTags);

                if (req_tags != null && req_tags.length > 0) {
                    List<Tag> tempRequest = new ArrayList<>();
                    for (Tag tempTag: req_tags) {
                        for (Tag tag2: tagsResult) {
                            if (tag2.get_id().equals(tempTag.get_id())) {
                                tempRequest.add(tempTag);
                                break;
                            }
                        }
                    }
                    // fall back to the default tags when some requested tags no longer exist
                    if (req_tags.length != tempRequest.size() || tempRequest.size() <= 0) {
                        // For example, a request for A and B when only A exists becomes just A
                        // from page 0; a request where none exist falls back to the default tags.
                        start = 0;
                        if (tempRequest.size() <= 0) {
                            tempRequest.addAll(defaultTags);
                        }
                        req_tags = new Tag[tempRequest.size()];
                        req_tags = tempRequest.toArray(req_tags);
                    }
                } else {
                    // With no requested tags the defaults are used from page 0.
                    req_tags = new Tag[defaultTags.size()];
                    req_tags = defaultTags.toArray(req_tags);
                    start = 0;
                }

                BackendResult<ThreadListResult> result = Board.getThreadList(req_tags, start);
                if (result.isOk()) {
                    retThread = result.getData();
                    syncResult.numSuccess = 1;
                } else {
                    // A failed list request attaches a default BackendError instead of the
                    // backend's.
                    syncResult.backendError = new BackendError();
                }
            } else {
                syncResult.backendError = backendResultTags.getBackendError();
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            } else if (isProgress && progressDialog != null && progressDialog.isShowing()){
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // A dead activity skips both the dismiss and the listener.
            if (!result.isOK() && listener != null) {
                listener.onError(result);
            } else if (listener != null){
                listener.onComplete(totalTags, req_tags, retThread);
            }
        }
    }

    /**
     * Records a growth measurement for the given age day. The measurement date comes from the
     * birthday plus that many days, with the device country and language attached. Without a
     * birthday it fails with a default BackendError and sends nothing.
     */
    private static class CreateGrowthTask extends android.os.AsyncTask<Integer, String, SyncResult> {

        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private int currentBabyDay;
        private GrowthData babyGrowthData;
        private OnSyncFinishListener onSyncFinishListener;

        public CreateGrowthTask(android.app.Activity activity, String currentBabyId, GrowthData babyGrowthData, OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.babyGrowthData = babyGrowthData;
            this.onSyncFinishListener = onSyncFinishListener;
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
        protected SyncResult doInBackground(Integer ... datas) {
            currentBabyDay = datas[0];
            SyncResult syncResult = new SyncResult(-1);

            CreateGrowthParams params = new CreateGrowthParams(currentBabyId, currentBabyDay);
            // set data
            long birthday = BackendUtil.getBirthdayCalendar().getTimeInMillis();
            boolean isBirthdaySet = BackendUtil.isBirthdaySet();
            Calendar todayCalendar = Calendar.getInstance();

            if (!isBirthdaySet) {
                syncResult.backendError = new BackendError();
                return syncResult;
            } else {
                todayCalendar.setTimeInMillis(birthday);
                Locale defaultLocale = Locale.getDefault();
                // The calendar starts at the birthday, and the helper derives the ISO 8601 date
                // for the age day.
                params.setDate(EvvoLinUtils.getDateIso8601StringByAgeDay(todayCalendar, currentBabyDay));
                params.setLocale(defaultLocale.getCountry());
                params.setLang(defaultLocale.getLanguage());
                params.setGrowth(babyGrowthData);
                // send create request to the server
                BackendResult<String> createGrowthResult = Diary.createGrowth(params);
                if (createGrowthResult.isOk()) {
                    syncResult.numSuccess = 1;
                } else {
                    syncResult.backendError = createGrowthResult.getBackendError();
                }
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                alertDialogBuilder.show();
            }
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String ... values) {
            progressDialog.setMessage(values[0]);
        }
    }

    /**
     * Refreshes each day of the range in the pattern table through syncPatternDataOfDay, then
     * reads daily stats for the end day and the day before from the local table. For example, a
     * range from day D at 00:00 to D at 18:00 syncs D only and returns stats for D-1 and D, in
     * that order. The first failing day aborts with a null list.
     */
    private static class PatternSyncTaskForDailyStat extends AsyncTask<Long, String, SyncResult> {
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public PatternSyncTaskForDailyStat(android.app.Activity activity, String currentBabyId) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public PatternSyncTaskForDailyStat(
                android.app.Activity activity,
                String currentBabyId,
                OnSyncWithDataFinishListener onSyncFinishListener
        ) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is created here, so the listener constructor, which builds none,
            // still gets one.
            this.progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            long startTime = params[0];
            long endTime = params[1];
            SyncResult syncResult = new SyncResult(-1);

            ActivityRecordSyncManager activityRecordSyncMgr = getInstance();
            long cur = startTime;
            // If start is not before end, the loop never runs and the initial -1 result is
            // returned together with the stats, so isOK reports failure.
            while (cur < endTime) {
				String dayString = getDateString(cur);
				syncResult = activityRecordSyncMgr.syncPatternDataOfDay(currentBabyId, dayString);
				if (!syncResult.isOK()) {
					String dataError = dayString + ": error!";
					infoList = null;
					return syncResult;
				} else {
					String dataSuccess = dayString + ": success!";
				}
				cur = EvvoLinUtils.getNextDayStartMillis(cur);
            }

            /// Getting the stat of the day of endTime and of the day before.
            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            // The stats use the start of the end time's day, whatever its hour.
            long todayMillis = EvvoLinUtils.getStartMillisFromDayMillis(endTime);
            StatInfo today = helper.getDailyStatInfo(mCtx, todayMillis);
            long yesterdayMillis = EvvoLinUtils.getPrevDayStartMillis(todayMillis);
            StatInfo yesterday = helper.getDailyStatInfo(mCtx, yesterdayMillis);

            infoList = new ArrayList<>();
            infoList.add(yesterday);
            infoList.add(today);
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult syncResult) {
            if(!Util.isActivityAlive(activity)){
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
            errorDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            if (!syncResult.isOK()) {
                errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(
                                activity,
                                syncResult.getErrorCode()
                        )
                );
                errorDialogBuilder.show();
            }

            if (this.onSyncFinishListener != null)
                this.onSyncFinishListener.done(syncResult, infoList);
        }
    }

    /**
     * Refreshes each day of the range like PatternSyncTaskForDailyStat, showing the day being
     * loaded in the progress dialog. It then averages three daily stat totals over the days in the
     * range. The listener gets a two-entry list holding the same average twice, the same shape as
     * the daily task's list.
     */
    private static class GroupPatternStatTask extends AsyncTask<Long, String, SyncResult> {
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public GroupPatternStatTask(
                android.app.Activity activity,
                String currentBabyId
        ) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public GroupPatternStatTask(
                android.app.Activity activity,
                String currentBabyId,
                OnSyncWithDataFinishListener onSyncFinishListener
        ) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            long startTime = params[0];
            long endTime = params[1];

            SyncResult syncResult = new SyncResult(-1);

            ActivityRecordSyncManager activityRecordSyncMgr = getInstance();
            long cur = startTime;
            while (cur < endTime) {
				String dayString = getDateString(cur);
                // Runs on the worker thread; onProgressUpdate shows the text in the dialog.
                publishProgress(
                        activity.getString(R.string.getting_s_data, dayString));
				syncResult = activityRecordSyncMgr.syncPatternDataOfDay(currentBabyId, dayString);
				if (!syncResult.isOK()) {
                    String dataError = dayString + ": error!";
					infoList = null;
					return syncResult;
				} else {
                    String dataSuccess = dayString + ": success!";
				}
				cur = EvvoLinUtils.getNextDayStartMillis(cur);
            }

            /// Average in [startTime, endTime).
            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);
            ArrayList<StatInfo> dailyStatInfos = new ArrayList<>();
            cur = startTime;
            while (cur < endTime) {
                StatInfo today = helper.getDailyStatInfo(mCtx,
                        EvvoLinUtils.getStartMillisFromDayMillis(cur));
                dailyStatInfos.add(today);
                cur = EvvoLinUtils.getNextDayStartMillis(cur);
            }
            int size = dailyStatInfos.size();
            StatInfo averageInfo = new StatInfo(activity.getApplicationContext());

            // For example, MMTotalTime values of 30, 60 and 90 over three days sum to 180 and
            // average 60; an empty range leaves the fresh StatInfo unchanged.
            if (size > 0) {
				for (StatInfo info : dailyStatInfos) {
                    averageInfo.MMTotalTime += info.MMTotalTime;
                    averageInfo.DMTotalAmount += info.DMTotalAmount;
                    averageInfo.FDTotalAmount += info.FDTotalAmount;
				}

				averageInfo.MMTotalTime /= size;
				averageInfo.DMTotalAmount /= size;
				averageInfo.FDTotalAmount /= size;
            }

            infoList = new ArrayList<>();
            infoList.add(averageInfo);
            infoList.add(averageInfo);
			return syncResult;
		}

		@Override
		protected void onPostExecute(SyncResult syncResult) {
            if(!Util.isActivityAlive(activity)){
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
                }
            }

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
			errorDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			if (!syncResult.isOK()) {
				errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(
                                activity,
                                syncResult.getErrorCode()
                        )
                );
				errorDialogBuilder.show();
			}
            if (this.onSyncFinishListener != null)
                this.onSyncFinishListener.done(syncResult, infoList);
		}

        @Override
        protected void onProgressUpdate(String... values) {
            String m = values[0];
            this.progressDialog.setMessage(m);
        }
    }

    /**
     * Loads health records for a baby into four lists keyed "temperature", "medicine", "hospital"
     * and "diaper", all present even if empty. Temperature and medicine come from the time range,
     * while hospital and diaper records are loaded by size limit. The first failed request returns
     * its error with the map partly filled.
     */
    private static class HealthSyncTask extends AsyncTask<Long, String, SyncResult> {
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        HashMap<String, ArrayList<DailyRecordItem>> mHealthActivityMap;

        public HealthSyncTask(
				android.app.Activity activity,
				String currentBabyId
		) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public HealthSyncTask(
				android.app.Activity activity,
				String currentBabyId,
				OnSyncWithDataFinishListener onSyncFinishListener
		) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

		@Override
		protected SyncResult doInBackground(Long... params) {
			long startTime = params[0];
			long endTime = params[1];
			// A null value becomes 0, which is then passed to setSize as is; runHealthSyncTask
			// always supplies both values.
			int medicineSizeLimit = params[2] == null ? 0 : params[2].intValue();
			int diaperSizeLimit = params[3] == null ? 0 : params[3].intValue();
            SyncResult syncResult = new SyncResult(-1);
			ActivityRecordSyncManager activityRecordSyncMgr = getInstance();
			mHealthActivityMap = new HashMap<>();
            mHealthActivityMap.put(
					"temperature",
					new ArrayList<>()
			);
            mHealthActivityMap.put(
					"medicine",
					new ArrayList<>()
			);
            mHealthActivityMap.put(
					"hospital",
					new ArrayList<>()
			);
            mHealthActivityMap.put(
					"diaper",
					new ArrayList<>()
			);

			/// Pull records of medicine and temperature.
			ActivityRecordListParams param = new ActivityRecordListParams(currentBabyId);
			// One request covers both types, and the loop below sorts each result into its list.
			param.setFilters(new String[]{"temperature", "medicine"});
			param.setStart_dts((double)startTime / 1000.0);
			param.setEnd_dts((double)endTime / 1000.0);
            BackendResult<ActivityRecordListResult> result = Activity.getActivityRecord(param, false);
			if (!result.isOk()) {
				syncResult.numSuccess = -1;
				syncResult.backendError = result.getBackendError();
				return syncResult;
			}
			ActivityRecordResult[] healthActivities = result.getData().getActivityRecordResults();
			if (healthActivities != null) {
                ArrayList<DailyRecordItem> temperatureList =
                        mHealthActivityMap.get("temperature");
                ArrayList<DailyRecordItem> medicineList =
                        mHealthActivityMap.get("medicine");
				for (ActivityRecordResult health : healthActivities) {
					if ("temperature".equals(health.getType())) {
                        temperatureList.add(
                                activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                        );
					} else if ("medicine".equals(health.getType())) {
                        medicineList.add(
                                activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                        );
					}
				}
                mHealthActivityMap.put("temperature", temperatureList);
                mHealthActivityMap.put("medicine", medicineList);
			}

			/// Pull records of hospital.
			param = new ActivityRecordListParams(currentBabyId);
			param.setFilters(new String[]{"hospital"});
            // The third execute value sets the size of this hospital request.
            param.setSize(medicineSizeLimit);
			result = Activity.getActivityRecord(param, false);
			if (!result.isOk()) {
				syncResult.numSuccess = -1;
				syncResult.backendError = result.getBackendError();
				return syncResult;
			}
			healthActivities = result.getData().getActivityRecordResults();
			if (healthActivities != null) {
                ArrayList<DailyRecordItem> hospitalList =
                        mHealthActivityMap.get("hospital");
				for (ActivityRecordResult health : healthActivities) {
                    hospitalList.add(
                            activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                    );
				}
                mHealthActivityMap.put("hospital", hospitalList);
			}

			/// Pull records of diaper.
			param = new ActivityRecordListParams(currentBabyId);
			param.setFilters(new String[]{"diaper"});
            String[] option_type_filters = {
                    "poo",
                    "both",
            };
            // Only diaper records with option type "poo" or "both" are requested, capped at the
            // fourth execute value.
            param.setFilter_option_type(option_type_filters);
            param.setSize(diaperSizeLimit);
			result = Activity.getActivityRecord(param, false);
			if (!result.isOk()) {
                syncResult.numSuccess = -1;
                syncResult.backendError = result.getBackendError();
				return syncResult;
			}
			healthActivities = result.getData().getActivityRecordResults();
			if (healthActivities != null) {
                ArrayList<DailyRecordItem> diaperList =
                        mHealthActivityMap.get("diaper");
				for (ActivityRecordResult health : healthActivities) {
                    diaperList.add(
                            activityRecordSyncMgr.getDailyRecordItem(health.toActivityRecord())
                    );
				}
                mHealthActivityMap.put("diaper", diaperList);
			}
            // Success is set only after all three requests succeeded; a missing result array just
            // leaves that list empty.
            syncResult.numSuccess = 1;
            syncResult.backendError = null;
			return syncResult;
		}

		@Override
		protected void onPostExecute(SyncResult syncResult) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
                }
            }

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
			errorDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			if (!syncResult.isOK() || mHealthActivityMap == null) {
				errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(
                                activity,
                                syncResult.getErrorCode()
                        )
                );
				errorDialogBuilder.show();
            }
            if (this.onSyncFinishListener != null)
                this.onSyncFinishListener.done(syncResult, mHealthActivityMap);
		}

        @Override
        protected void onProgressUpdate(String... values) {
            String m = values[0];
            this.progressDialog.setMessage(m);
        }
    }

	/**
	 * Loads growth chart points on the thread pool and hands the listener a list of maps. Height,
	 * weight and head charts give one map. The obesity chart gives three: height and weight merged
	 * by day key, then height alone, then weight alone. For the weight chart the point under key 1
	 * is also written to the baby's birth weight.
	 */
	private class GrowthChartDataTask extends AsyncTask<Void, Void, Boolean> {
        private android.app.Activity activity;
        private String babyId;
        private int chartType;
        private OnSyncWithDataFinishListener mOnSyncWithDataFinishListener;
        private ProgressDialog progressDialog;

		ArrayList<HashMap<Integer, GrowthChartDataResult>> mMapList;

        public GrowthChartDataTask(
				android.app.Activity activity,
				String babyId,
				int chartType,
                OnSyncWithDataFinishListener syncWithDataFinishListener
		) {
            this.activity = activity;
            this.babyId = babyId;
            this.chartType = chartType;
            this.mOnSyncWithDataFinishListener = syncWithDataFinishListener;
            mMapList = new ArrayList<>();
			this.progressDialog = new ProgressDialog(activity);
        }

		@Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.loading___));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

		@Override
		protected Boolean doInBackground(Void... params) {
			String type = null;
			boolean retval = false;
			if (chartType == GROWTH_TYPE_HEAD) {
                type = "head";
			} else if (chartType == GROWTH_TYPE_HEIGHT) {
                type = "height";
			} else if (chartType == GROWTH_TYPE_WEIGHT) {
                type = "weight";
			} else if (chartType == GROWTH_TYPE_OBESITY) {
				// Height and weight are both loaded below.
			} else {
				Log.e("ActivitySyncMgr", "Unknown growth data type");
				retval = false;
				return retval;
			}

			HashMap<Integer, GrowthChartDataResult> mGrowthDataMap;
			if (chartType == GROWTH_TYPE_OBESITY) {
				mGrowthDataMap = new HashMap<>();
                HashMap<Integer, GrowthChartDataResult> growthHeightDataMap =
                        getChartData(babyId, "height");
                HashMap<Integer, GrowthChartDataResult> growthWeightDataMap =
                        getChartData(babyId, "weight");
				// Weight points are copied after height points, so when both have the same day key
				// the weight point ends up in the merged map.
				TreeMap<Integer, GrowthChartDataResult> sortedMap = new TreeMap<>(growthHeightDataMap);
                for (Integer ts : sortedMap.keySet()) {
                    mGrowthDataMap.put(ts, growthHeightDataMap.get(ts));
                }
				sortedMap = new TreeMap<>(growthWeightDataMap);
                for (Integer ts : sortedMap.keySet()) {
                    mGrowthDataMap.put(ts, growthWeightDataMap.get(ts));
                }
                mMapList.add(mGrowthDataMap);
                mMapList.add(growthHeightDataMap);
                mMapList.add(growthWeightDataMap);
				retval = true;
			} else {
                // getChartData returns an empty map on failure, so a failed request still reports
                // true with an empty map.
                mGrowthDataMap = getChartData(babyId, type);
                mMapList.add(mGrowthDataMap);
				retval = true;
			}
			String sizeInfo = "type=" + type + ", mGrowthDataMap size = " + mGrowthDataMap.size();

			return retval;
		}

		@Override
		protected void onPostExecute(Boolean success) {
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
					progressDialog.dismiss();
				} catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
				}
			}

            if (!Util.isActivityAlive(activity)) {
				return;
			}
            if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
                    String gString = Log.getStackTraceString(e);
				}
			}

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(activity);
			errorDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Success maps to 0 so isOK is true; the error dialog below gets an empty error code.
			SyncResult syncResult = new SyncResult(success ? 0 : -1);
			// An obesity chart needs all three maps and any other chart needs at least one.
			if (!success || (chartType == GROWTH_TYPE_OBESITY
					&& mMapList.size() < 3) || mMapList.size() < 1) {
				String errorMessage = "";
				errorDialogBuilder.setMessage(
                        Util.getStringFailedToSync(activity, errorMessage));
				errorDialogBuilder.show();
			}
			// GROWTH_TYPE_WEIGHT always adds exactly one map, so get(0) exists. The entry under key 1,
			// when present, is copied to the baby's birth weight with its unit.
			if (chartType == GROWTH_TYPE_WEIGHT) {
                // Key 1 is a growth day key produced by getChartData.
                GrowthChartDataResult lastWeightData = mMapList.get(0).get(1);
				if (lastWeightData != null) {
                    BabyListItem babyItem =
                            BabyListManager.getInstance().getBabyListItem(babyId);
					if (babyItem != null) {
						babyItem.setBirthWeight(lastWeightData.getValue(), lastWeightData.getUnit());
					}
				}
			}
            if (mOnSyncWithDataFinishListener != null)
                mOnSyncWithDataFinishListener.done(syncResult, mMapList);
		}
    }

    /**
     * Widget summary stored as JSON by saveWidgetInfoToStore. The SerializedName values fix the
     * JSON field names, so renaming the Java fields keeps earlier stored data readable.
     */
    public static class WidgetInfo {
        @SerializedName("updatedMillis")
        public long updatedMillis;

        @SerializedName("activityRecordMap")
        public HashMap<String, RecentActivityRecord> activityRecordMap;
        public WidgetInfo(long updatedMillis) {
            this.updatedMillis = updatedMillis;
        }
        /**
         * Returns errorCode -10 when there is no map and -5 when no feeding record exists.
         * Otherwise it fills start, end and type, plus side and spent time for breast, dried milk
         * and milk feeds.
         */
        public LastEventInfo getLastFeedTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("feeding");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            // The cast applies before the multiply, so a start of 1.9 s gives 1000 ms, not 1900.
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            long latestEndTime = (long) latestRecord.getEnded_at() * 1000L;
            String type = latestRecord.getType();

            lastEventInfo.millis = latestTime;
            // An end before the start is replaced by the start.
            lastEventInfo.endMillis = (latestEndTime > latestTime) ? latestEndTime: latestTime;
            lastEventInfo.type = type;
            if (lastEventInfo.type.equals("breast_feeding")){
                OptionBreastFeeding option = (OptionBreastFeeding) latestRecord.getOption();
                lastEventInfo.position = option.getDirection();
                // The duration is cast to int before multiplying by 60.
                lastEventInfo.spentTime = ((int)option.getDuration())*60;
            } else if (lastEventInfo.type.equals("dried_milk")) {
                OptionDriedMilk option = (OptionDriedMilk) latestRecord.getOption();
                lastEventInfo.position = "";
                lastEventInfo.spentTime = ((int)option.getDuration())*60;
            } else if (lastEventInfo.type.equals("milk")) {
                OptionMilk option = (OptionMilk) latestRecord.getOption();
                lastEventInfo.position = "";
                lastEventInfo.spentTime = ((int)option.getDuration())*60;
            } else {
                lastEventInfo.spentTime = 0;
                lastEventInfo.position = "";
            }
            return lastEventInfo;
        }

        /**
         * Same error codes as getLastFeedTime; the type field is filled with the sleep type, not
         * the record type.
         */
        public LastEventInfo getLastSleepTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("sleep");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            long latestEndTime = (long) latestRecord.getEnded_at() * 1000L;
            lastEventInfo.millis = latestTime;
            lastEventInfo.endMillis = (latestEndTime > latestTime) ? latestEndTime: latestTime;
            OptionSleep option = (OptionSleep) latestRecord.getOption();
            lastEventInfo.type = option.getSleep_type();
            lastEventInfo.spentTime = ((int)option.getDuration())*60;

            return lastEventInfo;
        }

        /**
         * Only the start time and diaper type are filled; endMillis and spentTime are not set
         * here.
         */
        public LastEventInfo getLastWasteTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("diaper");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            lastEventInfo.millis = latestTime;
            OptionDiaper option = (OptionDiaper) latestRecord.getOption();
            lastEventInfo.type = option.getDiaper_type();

            return lastEventInfo;
        }
        /**
         * Same error codes; the pumping side goes into position.
         */
        public LastEventInfo getLastPumpingTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("pumping");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }

            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            long latestEndTime = (long) latestRecord.getEnded_at() * 1000L;
            String type = latestRecord.getType();
            lastEventInfo.millis = latestTime;
            lastEventInfo.endMillis = (latestEndTime > latestTime) ? latestEndTime: latestTime;

            lastEventInfo.type = type;
            OptionPumping option = (OptionPumping) latestRecord.getOption();
            lastEventInfo.position = option.getDirection();
            lastEventInfo.spentTime = ((int)option.getDuration())*60;
            return lastEventInfo;
        }

        /**
         * A missing option gives an empty item name instead of an error.
         */
        public LastEventInfo getLastMedicineTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("medicine");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            lastEventInfo.millis = latestTime;
            OptionMedicine option = (OptionMedicine) latestRecord.getOption();
            if (option == null) {
                lastEventInfo.itemName = "";
            } else {
                lastEventInfo.itemName = option.getMedicine_type();
            }
            return lastEventInfo;
        }
        /**
         * Formats times through the static context set by init.
         */
        @Override
        public String toString() {
            String msg = "updatedMillis: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, updatedMillis);
            if (activityRecordMap != null && !activityRecordMap.isEmpty()) {
                ActivityRecord feeding = activityRecordMap.get("feeding");
                ActivityRecord diaper = activityRecordMap.get("diaper");
                ActivityRecord sleep = activityRecordMap.get("sleep");
                ActivityRecord pumping = activityRecordMap.get("pumping");
                ActivityRecord medicine = activityRecordMap.get("medicine");
                if (feeding != null) {
                    msg += ", feeding(" + feeding.getType() + "): " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) feeding.getStarted_at() * 1000L);
                }
                if (diaper != null) {
                    msg += ", diaper: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) diaper.getStarted_at() * 1000L);
                }
                if (sleep != null) {
                    msg += ", sleep: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) sleep.getStarted_at() * 1000L);
                }
                if (pumping != null) {
                    msg += ", pumping: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) pumping.getStarted_at() * 1000L);
                }
                if (medicine != null) {
                    msg += ", medicine: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) medicine.getStarted_at() * 1000L);
                }
            }
            return msg;
        }
    }

    /**
     * Runs the pattern up-sync with a progress dialog. On failure it shows the error code with a
     * retry button that starts a new task with the same arguments, and the listener is only called
     * once an attempt succeeds.
     */
    private class UpsyncPatternTask extends AsyncTask<Void,String,SyncResult> {
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private OnSyncFinishListener onSyncFinishListener;
        OnCreateActivityId onCreateActivityId;
        public UpsyncPatternTask(android.app.Activity activity, String babyId, OnCreateActivityId onCreateActivityId, OnSyncFinishListener listener) {
            this.activity = activity;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(activity);
            this.onCreateActivityId = onCreateActivityId;
            onSyncFinishListener = listener;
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
        protected SyncResult doInBackground(Void... args) {
            // upSyncPattern takes sSyncLock itself, so this waits for any other running sync.
            return upSyncPattern(currentBabyId, null, onCreateActivityId);
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);

            successDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Retry the pattern up-sync with the same arguments
            successDialog.setPositiveButton(R.string.modechange_button_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    runUpSyncPatternTask(activity, currentBabyId, onCreateActivityId, onSyncFinishListener);
                }
            });

            if (!result.isOK()) {
                successDialog.setMessage(Html.fromHtml(String.format(
                    activity.getApplicationContext().getString(Util.isDarkTheme(activity.getApplicationContext()) ?
                        R.string.fail_pattern_upsync_retry_darktheme : R.string.fail_pattern_upsync_retry) +
                    ": " + result.getErrorCode())));
                successDialog.show();
            } else {
                onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Up-syncs the baby's dirty records, then, only if that succeeded, down-syncs at least two
     * days and refreshes the stored widget summary. The returned result is the down-sync's, and a
     * missing widget summary does not change it.
     */
    private static class SyncTask extends AsyncTask<Void,String,SyncResult> {
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private OnSyncFinishListener onSyncFinishListener;

        public SyncTask(android.app.Activity act, String babyId) {
            activity = act;
            currentBabyId = babyId;

            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = null;
        }
        public SyncTask(android.app.Activity act, String babyId, OnSyncFinishListener listener) {
            activity = act;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = listener;
        }
        @Override
        protected void onPreExecute() {
            // With a dead activity the dialog is never shown, and onPostExecute's isShowing check
            // then skips the dismiss.
            if (!Util.isActivityAlive(activity)) return;
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... args) {
            final ActivityRecordSyncManager syncMgr = ActivityRecordSyncManager.getInstance();
            publishProgress(activity.getString(R.string.doing_up_sync));
            SyncResult result = ActivityRecordSyncManager.getInstance().upSync(currentBabyId);

            if (result.isOK()) {
                publishProgress(activity.getString(R.string.doing_down_sync));
                // The up-sync result is replaced here, so from this point an error comes from the
                // down-sync.
                result = ActivityRecordSyncManager.downSyncMinimum2DaysData(currentBabyId);
                WidgetInfo info = syncMgr.getWidgetInfo(currentBabyId);
                if (info != null) {
                    syncMgr.saveWidgetInfoToStore(info, currentBabyId);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);
            successDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                // General errors handled by BackendApi suppress the generic failure dialog.
                if (!BackendApi.handleGeneralError(activity, result.backendError)) {
                    Util.showFailedToSyncDialog(activity, result.getErrorCode());
                }
            }
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }
    }

    /**
     * Refreshes each day of the range in the pattern table, showing the day in the progress
     * dialog, and stops at the first failing day. The listener gets the last day's result or the
     * first failure.
     */
    private static class PatternSyncTask extends AsyncTask<Long,String,SyncResult> {
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private OnSyncFinishListener onSyncFinishListener;

        public PatternSyncTask(android.app.Activity act, String babyId) {
            activity = act;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = null;
        }
        public PatternSyncTask(android.app.Activity act, String babyId, OnSyncFinishListener listener) {
            activity = act;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = listener;
        }
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        // Syncs the pattern data day by day from args[0] up to args[1]
        @Override
        protected SyncResult doInBackground(Long... args) {
            long millis = args[0];
            long endMillis = args[1];

            SyncResult result = new SyncResult(-1);
            final ActivityRecordSyncManager syncMgr = ActivityRecordSyncManager.getInstance();
            // If start is not before end, the loop never runs and the initial -1 result is
            // reported as a failure.
            while (millis < endMillis) {
                String dateStr = ActivityRecordSyncManager.getDateString(millis);
                publishProgress(activity.getString(R.string.getting_s_data, dateStr));
                result = syncMgr.syncPatternDataOfDay(currentBabyId, dateStr);

                if (!result.isOK()) {
                    return result;
                }
                millis = EvvoLinUtils.getNextDayStartMillis(millis);
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);
            successDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                successDialog.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                successDialog.show();
            }
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }
    }
}
