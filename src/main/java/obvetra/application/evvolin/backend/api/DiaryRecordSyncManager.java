/*
 * Keeps a local diary database in step with the server diary API, one baby at a time. Down-sync
 * pages through server records with a next key and inserts only the records the local tables lack.
 * Up-sync sends locally created dirty rows in batches, uploading each row's image file first, then
 * stores the returned diary id and clears the dirty flag. Per-baby paging keys and first-sync
 * flags live in two in-memory maps that are written back to the backend store as JSON whenever
 * they change. Sync work runs under the shared sSyncLock, and init(Context) must run before
 * getInstance(). Two AsyncTasks wrap a full refresh and a single record's create, update, delete
 * or share change with a progress dialog and error dialogs.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.RecentDiaryRecordResult;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.model.ImageInfo;

public class DiaryRecordSyncManager {
    public static final String TAG = "DiarySyncMgr";
    /**
     * Store key under which mNextKeyMap is saved as a JSON object mapping a baby id to its next
     * paging key, which is null once the last page has been reached.
     */
    public static final String PREF_KEY_SAVED_NEXT_KEY_MAP = "pref_key_saved_next_key_map_for_diary";
    /**
     * Store key for the JSON map from a baby id to whether at least one successful down-sync page
     * has completed for that baby.
     */
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_diary";

    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 10;
    /**
     * Page size used by downSyncNext, downSyncRefresh(String) and patternDownSyncNext. A page
     * shorter than this is read as the last one.
     */
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 10;

    /**
     * Monitor shared by the download, upload and change-check paths so that they do not
     * interleave. Java monitors are reentrant, so the background wrappers can hold it and still
     * call public methods that lock it again.
     */
    public static final Object[] sSyncLock = new Object[0];
    /**
     * 10 * 60 * 1000 is 600,000 milliseconds, which is ten minutes.
     */
    private static final long PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS = 10 * 60 * 1000; // 10분

    private static DiaryRecordSyncManager sInstance = null;
    /**
     * mPref and mCtx are static but are assigned in the constructor, so they hold what the first
     * init(Context) call supplied.
     */
    private static SharedPreferences mPref;
    private static Context mCtx;
    /**
     * Cache of per-baby next keys. getSavedNextKey may replace the whole map with the stored copy
     * when a baby id is missing from it.
     */
    private HashMap<String, String> mNextKeyMap;
    /**
     * Cache of per-baby first-sync flags. getFirstSyncDone reloads it from the store on a miss in
     * the same way.
     */
    private HashMap<String, Boolean> mFirstSyncDoneMap;

    /**
     * 이관된 가족성장 기록 데이터를 업로드중인지 여부
     * - 이관 데이터를 업로드중인 경우 upSyncOneRequest()에서 from_legacy 를 true로 설정함
     */
    private boolean isUploadingLegacyData;

    /**
     * Seeds both maps from the store. When nothing is saved yet, only the current baby gets an
     * entry (null key, not yet synced), and that seed stays in memory until a setter writes the
     * map out.
     */
    private DiaryRecordSyncManager(Context context) {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();
        mNextKeyMap = new HashMap<>();
        mFirstSyncDoneMap = new HashMap<>();
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

        String savedMap = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
        if (savedMap == null) {
            mNextKeyMap.put(currentBabyId, null);
        } else {
            // Gson builds a fresh HashMap here that replaces the empty one created above, so the
            // current baby is not added when a saved map exists.
            mNextKeyMap = new Gson().fromJson(savedMap, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }

        String saved2Map = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (saved2Map == null) {
            mFirstSyncDoneMap.put(currentBabyId, false);
        } else {
            mFirstSyncDoneMap = new Gson().fromJson(saved2Map, new TypeToken<HashMap<String, Boolean>>() {
            }.getType());
        }
    }

    /**
     * 백엔드를 통해 갱신된 최근 성장 기록이 있는지 검사
     * 백그라운드로 실행됨!
     */
    public void checkIfSyncNeededInBackground(final String currentBabyId, final OnResultListener onResultListener) {
        // Until a first down-sync has finished there is nothing to compare against, so the method
        // returns without starting a thread and the listener is never called in that case.
        if (!getFirstSyncDone(currentBabyId)) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    // The server checks for changes against the timestamp saved in the store and
                    // reports a status. Only the exact string "CHANGED" counts as a change.
                    double serverTimestamp = Diary.getServerTimestampFromStore();
                    BackendResult<RecentDiaryRecordResult> result
                            = Diary.getRecentDiaryStatus(currentBabyId, serverTimestamp);
                    if (result.isOk()) {
                        RecentDiaryRecordResult recentDiaryRecordResult = result.getData();
                        if (recentDiaryRecordResult != null) {
                            // 테스트
                            String jsonString = recentDiaryRecordResult.toString();
                            if ("CHANGED".equals(recentDiaryRecordResult.getStatus())) {
                                // The listener runs on this worker thread while sSyncLock is still
                                // held, so it must not block waiting for another sync path.
                                onResultListener.done(true);
                                return;
                            }
                        }
                    }
                    // Reached for a failed request, a null body and any status other than
                    // "CHANGED", so errors are reported as "no change".
                    onResultListener.done(false);
                }
            }
        }).start();
    }

    /**
     * 모든 가족성장 기록 삭제
     */
    public void clearDiaryData() {
        // Drops the local diary table, empties both per-baby maps and their stored JSON, and
        // clears the saved server timestamp, which returns everything to the state before any
        // sync. It does not take sSyncLock.
        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);
        dbHelper.dropTable();

        mNextKeyMap.clear();
        mFirstSyncDoneMap.clear();

        removeSavedNextKeyAll();
        removeFirstSyncDoneAll();

        Diary.clearTimeStamp();
    }

    /**
     * 다음 요청할 key로 기록 서버에 요청
     * 1회 요청시 limitCount 개가 요청되고, 그 값이 반환됨
     *
     * @param currentBabyId
     * @return DownSyncResult
     */
    public DownSyncResult downSyncNext(String currentBabyId) {
        synchronized (sSyncLock) {
            // Before the first sync is done, the saved key is null and needToDoCleanDB is true, so
            // this fetches the first page and cleans synced local rows. Afterwards it continues
            // from the saved key without cleaning.
            return downSyncOneRequest(LIMIT_COUNT_FOR_NEXT_REQUEST,
                    currentBabyId, getSavedNextKey(currentBabyId), !getFirstSyncDone(currentBabyId));
        }
    }

    /**
     * 다음 요청할 key로 기록 서버에 요청
     * 1회 요청시 limitCount 개가 요청되고, 그 값이 반환됨
     * 백그라운드로 실행됨!
     */
    public void downSyncNextInBackground(final String currentBabyId, final DownSyncCallback downSyncCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = downSyncNext(currentBabyId);
                    // The callback runs on the worker thread, not on the UI thread, with the lock
                    // held.
                    downSyncCallback.done(downSyncResult);
                }
            }
        }).start();
    }

    /**
     * 전체 새로고침
     * 처음부터 다시 가져오기
     * 1회 요청시 limitCount 개가 요청되고, 그 값이 반환됨
     *
     * @param currentBabyId
     * @return DownSyncResult
     */
    public DownSyncResult downSyncRefresh(String currentBabyId) {
        synchronized (sSyncLock) {
            // A null key restarts paging at the first page, and true makes downSyncOneRequest
            // clean synced rows before inserting that page.
            return downSyncOneRequest(LIMIT_COUNT_FOR_NEXT_REQUEST, currentBabyId, null, true);
        }
    }

    /**
     * 전체 새로고침
     * 처음부터 다시 가져오기
     * 1회 요청시 limitCount 개가 요청되고, 그 값이 반환됨
     */
    public DownSyncResult downSyncRefresh(String currentBabyId, int limitCount) {
        synchronized (sSyncLock) {
            // Same as above with a caller-chosen page size. The saved key is judged against
            // limitCount, so with 20 it becomes null only when fewer than 20 records arrive.
            return downSyncOneRequest(limitCount, currentBabyId, null, true);
        }
    }

    /**
     * DiaryRecord를 DiaryRecordItem 로 변환함
     *
     * @param record
     * @return
     */
    public DiaryRecordItem getDiaryRecordItem(DiaryRecord record) {
        // Converts a server record into a local row model. It returns null only for a null record
        // and otherwise fills every field, using defaults where the record lacks data.
        if (record == null) return null;

        DiaryRecordItem item = null;
        GrowthData growth = record.getGrowth();
        // Without growth data the item keeps zero for all three measurements and the units cm, kg
        // and cm.
        float height_value = 0.0f;
        float weight_value = 0.0f;
        float head_value = 0.0f;
        String height_unit_key = "cm";
        String weight_unit_key = "kg";
        String head_unit_key = "cm";

        if (growth != null) {
            height_value = growth.getHeightValue();
            weight_value = growth.getWeightValue();
            head_value = growth.getHeadValue();
            height_unit_key = growth.getHeightUnitForLocal();
            weight_unit_key = growth.getWeightUnitForLocal();
            head_unit_key = growth.getHeadUnitForLocal();
        }

        String desc = record.getDesc();
        String baby_oid = record.getBaby_oid();
        String diary_id = record.get_id();
        String date = record.getDate();
        long dateInMillis = 0;
        Date dateValue = BackendUtil.getDateFromISO8601String(date);
        // When the date string does not parse to a Date, dateInMillis stays 0, while the raw
        // string is still stored through setDate below.
        if (dateValue != null) dateInMillis = dateValue.getTime();

        // The birth-base-day value comes from the current app settings, not from the record.
        int birth_base_day = SettingsUtil.getInstance().getBirthBaseDayInt();
        String shared_scope = record.getShared_scope();
        String share_type = record.getShare_type();

        String image_id = null;
        int imageNum = 0;
        String imagesJsonForDB = null;
        Image[] images = record.getImages();
        // Only the first image's id and the total count go into their own fields, and the whole
        // array is kept as JSON. If the first element is null, all images are dropped, even when
        // later elements are set.
        if (images != null && images.length > 0 && images[0] != null) {
            image_id = images[0].get_id();
            imageNum = images.length;
            imagesJsonForDB = new Gson().toJson(images, new TypeToken<Image[]>() {
            }.getType());
        }

        item = new DiaryRecordItem();
        item.setData(-1, dateInMillis, birth_base_day, height_value, weight_value, head_value,
                desc, height_unit_key, weight_unit_key, head_unit_key, null);
        // Row id -1 marks an item that is not yet in a local table. Dirty 0 is the same value
        // upSyncOneRequest writes after a successful upload, so server records are not treated as
        // pending uploads.
        item.setId(-1);
        item.setDiaryId(diary_id);
        item.setBabyOid(baby_oid);
        item.setDate(date);
        item.setSharedScope(shared_scope);
        item.setImageId(image_id);
        item.setImageNum(imageNum);
        item.setImages(imagesJsonForDB);
        item.setShareType(share_type);
        item.setUpdatedAt(0);
        item.setDirty(0);

        return item;
    }

    /**
     * On a cache miss the whole map is reloaded from the store and replaces the in-memory one. If
     * nothing is stored, the baby is cached as false. A baby absent from the stored map also
     * yields false.
     */
    public boolean getFirstSyncDone(String babyId) {
        if (!mFirstSyncDoneMap.containsKey(babyId)) {
            String saved2Map = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (saved2Map == null) {
                mFirstSyncDoneMap.put(babyId, false);
                return false;
            } else {
                // Entries that existed only in memory, such as a false seed added earlier, are
                // lost by this reload.
                mFirstSyncDoneMap = new Gson().fromJson(saved2Map, new TypeToken<HashMap<String, Boolean>>() {
                }.getType());
            }
        }

        if (mFirstSyncDoneMap.containsKey(babyId)) {
            return mFirstSyncDoneMap.get(babyId);
        }

        return false;
    }

    /**
     * DiaryRecordSyncManager 싱글톤 객체를 반환함
     * null이면 DiaryRecordSyncManager.getInstance() 보다 선행으로 init(Context) 함수를 호출해야 함!
     *
     * @return DiaryRecordSyncManager 싱글톤 객체
     */
    public static synchronized DiaryRecordSyncManager getInstance() {
        // Returns null when init(Context) has not run yet; that case is only logged.
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * DiaryRecordSyncManager 싱글톤 객체를 생성함
     * DiaryRecordSyncManager.getInstance() 보다 선행으로 이 함수를 호출해야 함!
     *
     * @param context
     */
    public static synchronized void init(Context context) {
        // Later calls are ignored, so the Context given first stays in use for the life of the
        // process.
        if (sInstance == null) {
            sInstance = new DiaryRecordSyncManager(context);
        }
    }

    /**
     * 다음 요청할 key로 기록 서버에 요청
     * 1회 요청시 limitCount 개가 요청되고, 그 값이 반환됨
     *
     * @param babyId
     * @param targetMillis
     * @param nextKey
     * @return DownSyncResult
     */
    public DownSyncResult patternDownSyncNext(String babyId, long targetMillis, String nextKey) {
        synchronized (sSyncLock) {
            // Pattern requests never touch the saved key map. The caller passes the nextKey taken
            // from the previous DownSyncResult.
            return patternDownSyncOneRequest(babyId,
                    LIMIT_COUNT_FOR_NEXT_REQUEST, targetMillis, nextKey);
        }
    }

    /**
     * 다음 요청할 key로 기록 서버에 요청
     * 1회 요청시 limitCount 개가 요청되고, 그 값이 반환됨
     * 백그라운드로 실행됨!
     */
    public void patternDownSyncNextInBackground(final String currentBabyId, final long targetMillis,
                                                final String nextKey, final DownSyncCallback downSyncCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = patternDownSyncNext(currentBabyId, targetMillis, nextKey);
                    // The callback runs on the worker thread with sSyncLock held.
                    downSyncCallback.done(downSyncResult);
                }
            }
        }).start();
    }

    public void removeFirstSyncDone(String babyId) {
        // Rewrites the whole map to the store after removing one baby, so other babies' flags are
        // kept.
        mFirstSyncDoneMap.remove(babyId);
        BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP,
                new Gson().toJson(mFirstSyncDoneMap,
                        new TypeToken<Map<String, Boolean>>() {
                        }.getType()));
    }

    public void removeSavedNextKey(String babyId) {
        // After removing the entry, the remaining map is saved in full, in the same way as
        // removeFirstSyncDone.
        if (mNextKeyMap != null) {
            mNextKeyMap.remove(babyId);
            BackendApi.putStringToStore(PREF_KEY_SAVED_NEXT_KEY_MAP,
                    new Gson().toJson(mNextKeyMap,
                            new TypeToken<Map<String, String>>() {
                            }.getType()));
        }
    }

    /**
     * 동기화 작업 실행(처음부터 다시 가져오는 refresh를 실행함)
     *
     * @param activity
     * @param currentBabyId
     * @param isUpdateBabyProfile 아기 정보를 먼저 갱신할지 여부
     */
    public void runSyncTask(Activity activity, String currentBabyId, boolean isUpdateBabyProfile) {
        // The task shows a modal spinner on the activity, optionally refreshes the baby profile,
        // then downloads the first page from scratch and reports errors in a dialog.
        new DiaryRecordSyncManager.SyncTask(activity, currentBabyId, isUpdateBabyProfile).execute();
    }

    public void runSyncTask(Activity activity, String currentBabyId, boolean isUpdateBabyProfile,
                            OnSyncFinishListener onSyncFinishListener) {
        // Same as the overload above, but the listener also receives the final SyncResult on the
        // UI thread, provided the activity is still alive.
        new DiaryRecordSyncManager.SyncTask(activity, currentBabyId, isUpdateBabyProfile,
                onSyncFinishListener).execute();
    }

    public void setUploadingLegacyData(boolean uploadingLegacyData) {
        // The flag is read by upSyncOneRequest for every record uploaded while it stays set, and
        // it applies to all babies.
        isUploadingLegacyData = uploadingLegacyData;
    }

    /**
     * 안드로이드에서 서버로 업로드 실행
     * 최대 5건씩 반복해서 업로드함(그 전에 sync lock 걸고 isDirty가 몇 건 있는지 확인)
     *
     * @return SyncResult(성공건수, 에러코드)
     */
    public SyncResult upSync() {
        // Runs without progress reporting or diary-id callbacks. It locks sSyncLock inside the
        // private overload.
        return upSync(null, null);
    }

    /**
     * 백그라운드로 실행됨!
     */
    public void upSyncInBackground(final OnSyncFinishListener onSyncFinishListener,
                                   final OnCreateDiaryId onCreateDiaryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    // Uses no progress callback. The listener runs on the worker thread with the
                    // lock held.
                    SyncResult syncResult = upSync(null, onCreateDiaryId);
                    onSyncFinishListener.done(syncResult);
                }
            }
        }).start();
    }

    /**
     * 안드로이드에서 서버로 업로드 실행
     * 최대 5건씩 반복해서 업로드함(그 전에 sync lock 걸고 isDirty가 몇 건 있는지 확인)
     *
     * @param progressCallback
     * @return SyncResult(성공건수, 에러코드)
     */
    public SyncResult upSync(ProgressCallback progressCallback, OnCreateDiaryId onCreateDiaryId) {
        // Uploads in batches of five records per server round.
        return upSync(5, progressCallback, onCreateDiaryId);
    }

    private SyncResult upSync(int limitCount, ProgressCallback progressCallback, OnCreateDiaryId onCreateDiaryId) {
        SyncResult response = new SyncResult(-1);
        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);

        synchronized (sSyncLock) {
            // 총 몇 건인지 count 확인
            Cursor cursor = dbHelper.getCursorOfDirtyItems(0);
            int totalItemCount = cursor.getCount();
            cursor.close();

            int count = 0;
            if (totalItemCount > 0) {
                while (true) {
                    // Each round first checks with a one-row cursor whether any dirty rows remain,
                    // and the loop ends when none do.
                    cursor = dbHelper.getCursorOfDirtyItems(1);
                    if (cursor == null) {
                        Log.e(TAG, "cannot get Cursor data");
                        response.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                        return response;
                    }
                    int remainingCount = cursor.getCount();
                    cursor.close();
                    if (remainingCount <= 0) break;

                    // Example: with 12 dirty rows and batches that succeed 5, 5 and 2, the
                    // progress reported is 5*100/12=41, then 83, then 100 by integer division.
                    response = upSyncOneRequest(limitCount, onCreateDiaryId);
                    int count_ok = response.numSuccess;
                    // A round that succeeds partly keeps its backendError in response, yet the
                    // loop continues. A round with zero successes returns that round's response at
                    // once, so the count from earlier rounds is not reported.
                    if (count_ok > 0) {
                        count += count_ok;
                        // progress update here
                        int progress = count * 100 / totalItemCount;
                        String progressMessage = String.format("Progress: %02d percent.", progress);
                        if (progressCallback != null) progressCallback.onProgressUpdate(progress);
                    } else {
                        // 서버 에러로 count_ok가 0이 온 경우
                        return response;
                    }
                }
                // The total across all rounds overwrites the last round's count. Any backendError
                // from that last round stays attached.
                response.numSuccess = count;
            } else {
                // With no dirty rows, no request is made and the result is OK with zero successes.
                response.numSuccess = 0;
            }
        }

        return response;
    }

    /**
     * Fetches one page. On success, the saved key and the first-sync flag are stored under the
     * baby that BabyListManager reports as current at that moment, not under babyId.
     */
    private DownSyncResult downSyncOneRequest(int limitCount, String babyId, String nextKey, boolean needToDoCleanDB) {
        // -1 survives only when the request fails, so a negative numSuccess means backendError is
        // set.
        DownSyncResult response = new DownSyncResult(-1);

        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);
        BackendResult<DiaryRecordListResult> targetResponse = Diary.getDiaryRecord(babyId, limitCount, nextKey);
        if (targetResponse.isOk()) {
            DiaryRecordListResult diaryRecordListResult = targetResponse.getData();

            if (needToDoCleanDB) {
                // Cleaning happens only after a successful response, so a failed refresh leaves
                // the existing local rows in place.
                dbHelper.deleteSyncedItems();
            }

            DiaryRecordResult[] targets = diaryRecordListResult.getDiaryRecordResults();
            if (targets == null || targets.length == 0) {
                // An empty page ends paging: the first sync is marked done and the saved key is
                // cleared.
                setFirstSyncDone();
                setSavedNextKey(null);
                response.numSuccess = 0;
                response.nextKey = null;
            } else {
                // limitCount보다 적게 가져오면 더 가져올 데이터가 없으므로 next key를 null로 설정함
                if (targets.length < limitCount) {
                    // Example: with limit 10, a page of 7 saves a null key, so hasNextData then
                    // returns false; a page of 10 saves the server's nextId.
                    setSavedNextKey(null);
                } else {
                    setSavedNextKey(diaryRecordListResult.getNextId());
                }

                ArrayList<DiaryRecordItem> insertItemList = new ArrayList<>();
                for (int i = 0; i < targets.length; i++) {
                    DiaryRecordResult target = targets[i];
                    String targetDecription = String.format("diary[%02d]: %s", i, target.toString());
                    // Records already stored for this baby with the same id are skipped, so
                    // numSuccess counts only new rows and can be 0 on a full page.
                    if (!dbHelper.isExist(babyId, target.get_id())) {
                        insertItemList.add(getDiaryRecordItem(target.toDiaryRecord()));
                    }
                }
                dbHelper.bulkInsert(insertItemList);

                response.numSuccess = insertItemList.size();
                // The returned nextKey is the server's nextId whenever one is present, even on a
                // short page where the saved key was set to null.
                if (diaryRecordListResult.getNextId() != null) response.nextKey = diaryRecordListResult.getNextId();
                if (response.numSuccess >= 0) {
                    setFirstSyncDone();
                }

            }
        } else {
            BackendError error = targetResponse.getBackendError();
            response.backendError = error;
        }

        return response;
    }

    /**
     * Pages like downSyncOneRequest but filters by a date built from targetMillis as an ISO-8601
     * string and writes to the separate pattern-data table. It never cleans tables or saves a key,
     * yet it still marks first sync done for the current baby.
     */
    private DownSyncResult patternDownSyncOneRequest(String babyId, int limitCount, long targetMillis, String nextKey) {
        DownSyncResult response = new DownSyncResult(-1);

        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);
        BackendResult<DiaryRecordListResult> targetResponse
                = Diary.getDiaryRecord(babyId, BackendUtil.getISO8601StringFromDate(targetMillis), limitCount, nextKey);
        if (targetResponse.isOk()) {
            DiaryRecordListResult diaryRecordListResult = targetResponse.getData();

            DiaryRecordResult[] targets = diaryRecordListResult.getDiaryRecordResults();
            if (targets == null || targets.length == 0) {
                response.numSuccess = 0;
                response.nextKey = null;
            } else {
                // limitCount보다 적게 가져오면 더 가져올 데이터가 없으므로 next key를 null로 설정함
                if (targets.length < limitCount) {
                    response.nextKey = null;
                } else {
                    response.nextKey = diaryRecordListResult.getNextId();
                }

                ArrayList<DiaryRecordItem> insertItemList = new ArrayList<>();
                for (int i = 0; i < targets.length; i++) {
                    DiaryRecordResult target = targets[i];
                    String targetDecription = String.format("diary[%02d]: %s", i, target.toString());
                    // Duplicates are checked against the pattern-data table only, so a record
                    // already in the main diary table is still inserted here.
                    if (!dbHelper.isExistInPatternData(babyId, target.get_id())) {
                        insertItemList.add(getDiaryRecordItem(target.toDiaryRecord()));
                    }
                }
                dbHelper.bulkInsertToPatternData(insertItemList);

                response.numSuccess = insertItemList.size();

                if (diaryRecordListResult.getNextId() != null) response.nextKey = diaryRecordListResult.getNextId();
                if (response.numSuccess >= 0) {
                    setFirstSyncDone();
                }
            }
        } else {
            BackendError error = targetResponse.getBackendError();
            response.backendError = error;
        }

        return response;
    }

    private void removeFirstSyncDoneAll() {
        // Clears the cache and removes the stored entry. apply() queues the preference write
        // rather than waiting for it.
        if (mFirstSyncDoneMap != null) mFirstSyncDoneMap.clear();
        BackendApi.getSharedPreferences().edit()
                .remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    private void removeSavedNextKeyAll() {
        // Same as removeFirstSyncDoneAll, but for the next-key map.
        if (mNextKeyMap != null) mNextKeyMap.clear();
        BackendApi.getSharedPreferences().edit()
                .remove(PREF_KEY_SAVED_NEXT_KEY_MAP).apply();
    }

    private void setFirstSyncDone() {
        // With no current baby nothing is recorded, and the flag stays false.
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (currentBabyId != null) {
            mFirstSyncDoneMap.put(currentBabyId, true);
            BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP,
                    new Gson().toJson(mFirstSyncDoneMap,
                            new TypeToken<Map<String, Boolean>>() {
                            }.getType()));
        }
    }

    private void setSavedNextKey(String newKey) {
        // With no current baby the key is not saved, so the next downSyncNext repeats from the
        // previously saved key.
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (currentBabyId != null) {
            mNextKeyMap.put(currentBabyId, newKey);
            BackendApi.putStringToStore(PREF_KEY_SAVED_NEXT_KEY_MAP,
                    new Gson().toJson(mNextKeyMap,
                            new TypeToken<Map<String, String>>() {
                            }.getType()));
        }
    }

    /**
     * Reads up to limitCount dirty rows and uploads only those that have no diary id and are not
     * marked deleted. Any other dirty row is logged and left unchanged.
     */
    private SyncResult upSyncOneRequest(int limitCount, OnCreateDiaryId onCreateDiaryId) {
        SyncResult response = new SyncResult(-1);

        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);
        Cursor cursorOfDirtyItems = dbHelper.getCursorOfDirtyItems(limitCount);
        if (cursorOfDirtyItems == null) {
            Log.e(TAG, "cannot get Cursor data");
            response.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return response;
        }

        ArrayList<DiaryRecordItem> insertItemList = new ArrayList<>();
        while (cursorOfDirtyItems.moveToNext()) {
            // Column indexes are looked up by name for each row, before the helper builds the item
            // from the same cursor position.
            String diaryId = cursorOfDirtyItems.getString(cursorOfDirtyItems.getColumnIndex("diary_id"));
            int deleted = cursorOfDirtyItems.getInt(cursorOfDirtyItems.getColumnIndex("deleted"));
            int imageNum = cursorOfDirtyItems.getInt(cursorOfDirtyItems.getColumnIndex("image_num"));
            DiaryRecordItem diaryRecordItem = dbHelper.getDiaryRecordItem(cursorOfDirtyItems);
            if (TextUtils.isEmpty(diaryId) && deleted == 0) {
                insertItemList.add(diaryRecordItem);
            } else {
                String decription = "Unknown case!";
                Log.e(TAG, Log.getStackTraceString(new Exception(decription)));
            }
        }
        cursorOfDirtyItems.close();

        int count = insertItemList.size();
        // If no row qualifies, numSuccess is 0, which makes upSync stop looping.
        if (count == 0) {
            count = 0;
            response.numSuccess = count;
            return response;
        }

        int count_ok = 0;
        for (int i = 0; i < insertItemList.size(); i++) {
            DiaryRecordItem targetItem = insertItemList.get(i);

            // 이미지 링크 처리가 있다면, image API 호출하여 image id로 치환해 주어야 함!
            String imageFileName = targetItem.getImageId();
            // Image file names refer to files in the export subfolder of the app directory.
            String absolutePath = Util.getEvvoLinDir(mCtx) + File.separator + GrowthDBOpenHelper.getSubFolderPathForImageExport();
            // 이미지가 없는 기록은 파일을 만들지 않음
            File imgFile = TextUtils.isEmpty(imageFileName) ? null : new File(absolutePath, imageFileName);

            // When a name is set but the file does not exist, nothing is uploaded, and the record
            // is created with the item's existing image fields.
            if (!TextUtils.isEmpty(imageFileName) && imgFile.exists()) {
                BackendResult<Image> imageBackendResult = ImageApi.uploadDiaryImage(imgFile);
                if (imageBackendResult.isOk()) {
                    Image image = imageBackendResult.getData();
                    String imageId = image.get_id();
                    // Replaces the local file name with the server image id before the record is
                    // built below.
                    targetItem.setImageIdAndNumAndJson(imageId);
                } else {
                    BackendError error = imageBackendResult.getBackendError();

                    Log.e(TAG, "Error: failed to upload image file: " + imgFile);
                    response.backendError = error;
                    // Stopping here keeps the earlier records of this batch counted and leaves
                    // this row and later rows dirty for the next run.
                    break;
                }
            }

            // targetItem 의 날짜 값은 변이 없음
            DiaryRecord diaryRecord = targetItem.toDiaryRecord();
            if (isUploadingLegacyData()) {
                // 이관된 가족성장 기록 데이터를 업로드중인 경우
                diaryRecord.setFrom_legacy(true);
            }

            // The result is used as a raw type, and its data is cast to the new diary id string.
            BackendResult result = Diary.createDiaryRecord(diaryRecord);
            String diaryId = null;
            if (result.isOk()) {
                diaryId = (String) result.getData();
            } else {
                BackendError error = result.getBackendError();
                Log.e(TAG, "createDiaryRecord api error! : " + error.getMessage());
                response.backendError = error;
                break;
            }

            // The new diary id and a cleared dirty flag are written in one call. If that local
            // write fails, the loop stops and this record is not counted.
            if (!dbHelper.setDiaryIdAndDirty(targetItem.getRowId(), diaryId, 0)) {
                break;
            }
            // Called with the row's baby oid on the thread that runs upSync, while sSyncLock is
            // held.
            if (onCreateDiaryId != null) onCreateDiaryId.onNewDiaryId(targetItem.getBabyOid(), diaryId);
            count_ok++;
        }

        response.numSuccess = count_ok;
        return response;
    }

    /**
     * Before the first sync completes there is always more to load. After that, only a saved
     * non-null key means another page exists.
     */
    public boolean hasNextData(String babyId) {
        if (!getFirstSyncDone(babyId)) return true;
        String nextKey = getSavedNextKey(babyId);

        if (nextKey != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same cache-miss reload as getFirstSyncDone. A null result means either that the
     * last page was reached or that paging has not started.
     */
    public String getSavedNextKey(String babyId) {
        if (!mNextKeyMap.containsKey(babyId)) {
            String savedMap = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
            if (savedMap == null) {
                mNextKeyMap.put(babyId, null);
                return null;
            }
            mNextKeyMap = new Gson().fromJson(savedMap, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }

        if (mNextKeyMap.containsKey(babyId)) {
            return mNextKeyMap.get(babyId);
        } else {
            return null;
        }
    }

    /**
     * Delegates entirely to the database helper and does not take sSyncLock.
     */
    public boolean importLegacyDiaryDatabase() {
        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);
        boolean result = dbHelper.importLegacyDatabase();
        return result;
    }

    public boolean isUploadingLegacyData() {
        return isUploadingLegacyData;
    }

    public interface OnResultListener {
        void done(boolean isChanged);
    }

    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    /**
     * Called once for each uploaded record, with its baby oid and the new server diary id.
     */
    public interface OnCreateDiaryId {
        void onNewDiaryId(String babyId, String diaryId);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult syncResult);
    }

    public interface DownSyncCallback {
        void done(DownSyncResult syncResult);
    }

    /**
     * Result of an upload. A numSuccess of -1 is the initial error marker, and backendError
     * carries the server or local-database failure.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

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

        /**
         * OK requires both a non-negative count and no error, so a partial upload that ended with
         * an error is not OK.
         */
        public boolean isOK() {
            if (numSuccess >= 0 && backendError == null) return true;
            else return false;
        }
    }

    /**
     * Result of one down-sync page: the count of newly inserted rows, any error, and the key for
     * the next request.
     */
    public static class DownSyncResult {
        public int numSuccess;
        public BackendError backendError;
        public String nextKey;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    /**
     * Full refresh behind a modal spinner: an optional baby profile refresh, then downSyncRefresh
     * for the first page, then an error dialog when needed.
     */
    private static class SyncTask extends AsyncTask<Void, String, SyncResult> {
        private DiaryRecordSyncManager.OnSyncFinishListener onSyncFinishListener;
        private Activity activity;
        private String currentBabyId;
        private boolean isUpdateBabyProfile;
        private ProgressDialog progressDialog;

        public SyncTask(Activity activity, String currentBabyId, boolean isUpdateBabyProfile) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.isUpdateBabyProfile = isUpdateBabyProfile;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public SyncTask(Activity activity, String currentBabyId, boolean isUpdateBabyProfile,
                        OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.isUpdateBabyProfile = isUpdateBabyProfile;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // If the activity is gone the spinner is never shown, and onPostExecute also returns
            // early, so the finish listener is skipped.
            if (!Util.isActivityAlive(activity)) return;

            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... voids) {
            // Starts as an error result so that the early return after a profile failure carries
            // only that failure's backendError.
            SyncResult result = new SyncResult(-1); // means error

            DiaryRecordSyncManager mgr = DiaryRecordSyncManager.getInstance();

            // Replaces the spinner message through onProgressUpdate on the UI thread.
            publishProgress(activity.getString(R.string.doing_down_sync));
            DiaryRecordSyncManager.DownSyncResult response = null;
            if (isUpdateBabyProfile) {
                BackendResult<BabyProfileResult> getBabyResult =
                        BabyListManager.getInstance().refreshBaby(currentBabyId, true);
                // A profile failure aborts before any diary request is made.
                if (!getBabyResult.isOk()) {
                    result.backendError = getBabyResult.getBackendError();
                    return result;
                }
            }
            // downSyncRefresh takes sSyncLock itself, so this waits for any running upload or page
            // request to finish.
            response = mgr.downSyncRefresh(currentBabyId);

            int count = response.numSuccess;
            if (count >= 0) {
                result.numSuccess = count;
            } else {
                result.backendError = response.backendError;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult syncResult) {
            if (!Util.isActivityAlive(activity)) return;
            // dismiss can throw when the dialog's window is already detached, and that exception
            // is ignored here.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            boolean hasError = false;
            if (!syncResult.isOK()) {
                hasError = true;
                String errorCode = "";
                if (!TextUtils.isEmpty(syncResult.getErrorCode())) {
                    String msg = " (" + syncResult.getErrorCode() + ")";
                    // A permission error is not shown when the current baby's list item is not a
                    // parent, but the listener still receives the failed result.
                    if ("PERMISSION_ERROR".equals(syncResult.getErrorCode())) {
                        if (!BabyListManager.getInstance().getCurrentBabyListItem().isParent()) {
                            hasError = false;
                        } else {
                            msg += activity.getString(R.string.sync_baby_info_or_check_permission);
                        }
                    }

                    // A client network error adds a help button to the same dialog.
                    if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(syncResult.getErrorCode())) {
                        Util.addHelpButtonForNetworkErrorToDialog(builder, activity);
                    }

                    // Example: error code ABC gives the suffix " (ABC)". With no code the message
                    // is built from an empty string.
                    errorCode += msg;
                }
                if (hasError) {
                    builder.setMessage(Util.getStringFailedToSyncWithMessage(activity, errorCode));
                    builder.show();
                }
            }

            // The listener receives the result whether or not a dialog was shown.
            if (onSyncFinishListener != null) onSyncFinishListener.done(syncResult);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }
    }


    /**
     * Sends one record change to the server. It first uploads new images, downgrades public
     * records whose text matches the filter, then calls the API for the chosen action, and finally
     * reports through OnFinish on the UI thread.
     */
    public static class DiaryRecordTask extends AsyncTask<ArrayList<ImageInfo>, String, Boolean> {
        public enum Action {
            CREATE, UPDATE, DELETE, CHANGE_SHARE
        }

        private DiaryRecordTask.OnFinish onFinish;
        private Activity activity;
        private DiaryRecordItem diaryRecordItem;
        private Action action;
        private BackendError backendError;
        private ProgressDialog progressDialog;
        private boolean hasNetworkError;

        /**
         * The keywords are matched as substrings of lowercased text with all whitespace removed,
         * so only their presence matters.
         */
        private final String[] filterKeywords = {
                "http://", "https://", "story.kakao", "open.kakao", "blog.naver.com", ".me/", ".ly/",
                "slut", "fuck", "간단한부업", "부업입", "부업시작했", "홍보만하시면", "홍보하시면끝", "배워보실",
                "문의주세요", "재택부업", "쑤셔넣기",
                "ㅁㅊ", "미친년", "미친놈", "ㅅㅂ", "씨발", "시발", "시팔", "씨팔", "x놈", "x새끼", "이새끼",
                "편새끼", "아내년", "와이프년", "편놈", "살인충", "살인욕", "병신"
        };

        public DiaryRecordTask(Activity activity, DiaryRecordItem diaryRecordItem,
                               Action action, DiaryRecordTask.OnFinish onFinish) {
            this.activity = activity;
            this.diaryRecordItem = diaryRecordItem;
            this.action = action;
            this.progressDialog = new ProgressDialog(activity);
            this.onFinish = onFinish;
            this.hasNetworkError = false;
            this.backendError = null;
        }

        /**
         * Example: "Hello World" becomes "helloworld" before the contains check, so spacing and
         * capital letters cannot split a match.
         */
        private boolean hasFilterKeywords(String text) {
            if (TextUtils.isEmpty(text)) return false;
            text = text.toLowerCase();
            text = text.replaceAll("\\s+", "");
            for (String keyword : filterKeywords) {
                if (text.contains(keyword)) {
                    return true;
                }
            }

            return false;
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
        protected Boolean doInBackground(ArrayList<ImageInfo>... targetImageList) {
            ArrayList<ImageInfo> imageInfoArrayList = targetImageList[0];
            ArrayList<String> imageIdListToUpload = new ArrayList<>();
            // Images are handled only for CREATE and UPDATE; the other actions send the record
            // without touching its images.
            if (action != Action.DELETE && action != Action.CHANGE_SHARE) {
                // Delete action 인 경우 업로드할 이미지가 없으므로 이 부분 스킵
                // Change share action 인 경우 이미지가 변경될 수 없음(일단 이렇게 구현)
                if (imageInfoArrayList != null && imageInfoArrayList.size() > 0) {
                    publishProgress(activity.getString(R.string.uploading_picture));

                    // Iterates over a copy, so the loop does not depend on later changes to the
                    // caller's list.
                    ArrayList<ImageInfo> targetImageListArray = new ArrayList<>(imageInfoArrayList);
                    for (ImageInfo imageInfo : targetImageListArray) {
                        // Server images keep their existing id, while local images are uploaded.
                        // Local paths whose file does not exist are skipped without an error.
                        if (imageInfo.isSeverImage()) {
                            imageIdListToUpload.add(imageInfo.getServerImageId());
                        } else {
                            File imgFile = new File(imageInfo.getLocalImagePath());
                            if (imgFile.exists()) {
                                BackendResult<Image> result = ImageApi.uploadDiaryImage(imgFile);
                                if (result.isOk()) {
                                    Image image = result.getData();
                                    String imageId = image.get_id();
                                    imageIdListToUpload.add(imageId);
                                } else {
                                    backendError = result.getBackendError();
                                    // A failed upload without an error object moves on to the next
                                    // image.
                                    if (backendError != null) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }

                // The id list, even when empty, replaces the item's images, so an UPDATE with no
                // images sends none.
                diaryRecordItem.setImageIdAndNumAndJson(imageIdListToUpload);
            }

            // 기록에 비속어, 홍보성 문구가 포함된 경우 전체 공개를 가족 공개로 변경하고 Firebase 이벤트로 기록함
            String growth = diaryRecordItem.getGrowth();
            // Only public records with non-empty growth text are checked. On a match the scope
            // becomes family before toDiaryRecord runs, so the server receives the family scope,
            // and the full text is logged as an analytics event.
            if ("public".equals(diaryRecordItem.getSharedScope()) &&
                    !TextUtils.isEmpty(growth) && hasFilterKeywords(growth)) {
                diaryRecordItem.setSharedScope("family");
                Bundle params = new Bundle();
                params.putString("content", growth);
                FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("DiaryFilter", params);
            }

            DiaryRecord diaryRecord = diaryRecordItem.toDiaryRecord();

            publishProgress(activity.getString(R.string.doing_up_sync));
            switch (action) {
                case CREATE:
                    BackendResult<String> createResult = Diary.createDiaryRecord(diaryRecord);
                    if (createResult.isOk()) {
                        String newDiaryId = createResult.getData();
                        // The id is stored on the item so that onPostExecute and the OnFinish
                        // callback can see it.
                        diaryRecordItem.setDiaryId(newDiaryId);
                        return true;
                    } else {
                        backendError = createResult.getBackendError();
                        if (backendError != null) {
                            String error = backendError.getCode();
                            if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(error)) {
                                Log.e(TAG, "Network error");
                                hasNetworkError = true;
                            }
                        }
                        return false;
                    }
                case UPDATE:
                    BackendResult<Void> updateResult = Diary.updateDiaryRecord(diaryRecord);
                    if (updateResult.isOk()) {
                        return true;
                    } else {
                        BackendError backendError = updateResult.getBackendError();
                        this.backendError = backendError;
                        if (backendError != null) {
                            String error = backendError.getCode();
                            if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(error)) {
                                Log.e(TAG, "Network error");
                                hasNetworkError = true;
                            }
                        }
                        return false;
                    }
                case DELETE:
                    // Delete uses the current baby id from BabyListManager, not the item's baby
                    // oid.
                    BackendResult<Void> deleteResult = Diary
                            .deleteDiaryRecord(diaryRecordItem.getDiaryId(), BabyListManager.getInstance().getCurrentBabyId());
                    if (deleteResult.isOk()) {
                        return true;
                    } else {
                        BackendError backendError = deleteResult.getBackendError();
                        this.backendError = backendError;
                        if (backendError != null) {
                            String error = backendError.getCode();
                            if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(error)) {
                                Log.e(TAG, "Network error");
                                hasNetworkError = true;
                            }
                        }
                        return false;
                    }
                case CHANGE_SHARE:
                    // Sends only the id, baby oid and the two share fields, and no record body.
                    BackendResult<Void> changeShareResult = Diary
                            .changeSharedScope(diaryRecordItem.getDiaryId(), diaryRecordItem.getBabyOid(),
                                    diaryRecordItem.getSharedScope(), diaryRecordItem.getShareType());
                    if (changeShareResult.isOk()) {
                        return true;
                    } else {
                        BackendError backendError = changeShareResult.getBackendError();
                        this.backendError = backendError;
                        if (backendError != null) {
                            String error = backendError.getCode();
                            if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(error)) {
                                Log.e(TAG, "Network error");
                                hasNetworkError = true;
                            }
                        }
                        return false;
                    }
                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            boolean hasErrorAtServer = false;
            switch (action) {
                case CREATE:
                    // CREATE, UPDATE and CHANGE_SHARE also count as failures when the item has no
                    // diary id, even if the server call succeeded.
                    if (!success || diaryRecordItem == null || diaryRecordItem.getDiaryId() == null) {
                        hasErrorAtServer = true;
                    }
                    break;
                case UPDATE:
                    if (!success || diaryRecordItem == null || diaryRecordItem.getDiaryId() == null) {
                        hasErrorAtServer = true;
                    }
                    break;
                case DELETE:
                    if (!success) {
                        hasErrorAtServer = true;
                    }
                    break;
                case CHANGE_SHARE:
                    if (!success || diaryRecordItem == null || diaryRecordItem.getDiaryId() == null) {
                        hasErrorAtServer = true;
                    }
                    break;
            }

            if (hasErrorAtServer) {
                // A null backendError gives a null code, which falls through to the general
                // handler and then to the generic message.
                String errorCode = backendError != null ? backendError.getCode() : null;
                if ("PERMISSION_ERROR".equals(errorCode)) {
                    builder.setMessage(activity.getString(R.string.network_error_permission_error));
                    builder.show();
                } else if (BackendApi.handleGeneralError(activity, backendError)) {
                    // handled by specific error handler
                } else {
                    if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                        Util.addHelpButtonForNetworkErrorToDialog(builder, activity);
                    }

                    // On API levels above Q, a network error message gets an extra guide line
                    // appended.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                            "ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                        builder.setMessage(Util.getStringFailedToSync(activity, errorCode) + "\n" +
                                activity.getString(R.string.network_error_client_android11_guide));
                    } else {
                        builder.setMessage(Util.getStringFailedToSync(activity, errorCode));
                    }
                    builder.show();
                }

                // On failure OnFinish receives null instead of the item. When the activity is gone
                // it is not called at all.
                onFinish.done(false, null);
            } else {
                // 정상 처리되었을 시
                onFinish.done(true, diaryRecordItem);
            }
        }

        @Override
        protected void onProgressUpdate(String... msgResId) {
            super.onProgressUpdate(msgResId);
            // Each stage replaces the spinner message with the given text.
            progressDialog.setMessage(msgResId[0]);
        }

        public interface OnFinish {
            void done(boolean isServerSuccess, DiaryRecordItem diaryRecordItem);
        }
    }
}
