package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import obvetra.application.evvolin.backend.model.ActivityRecord;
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
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * 서버와의 활동기록 동기화 단위
 */
public class ActivityRecordSyncManager {
    /**
     * Static, so the context is shared by every instance and used to reach the database helper.
     */
    private static Context mCtx;

    private boolean isUploadingLegacyData;

    // Synchronization에 사용할 Lock
    public static final Object[] sSyncLock = new Object[0];

    public interface OnSyncFinishListener {
        void done(SyncResult syncResult);
    }

    public interface OnSyncWithDataFinishListener {
        void done(SyncResult syncResult, Object resultData);
    }

    public interface DownSyncCallback {
        void done(DownSyncResult downSyncResult);
    }

    /**
     * Outcome of one down-sync page. nextKey and nextTimestamp are what the next request continues
     * from.
     */
    public static class DownSyncResult {
        public String nextKey;
        public int numSuccess;

        public double nextTimestamp;
        public BackendError backendError;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    private HashMap<String, String> mNextKeyMap;

    private HashMap<String, Boolean> mFirstSyncDoneMap;

    public DailyRecordItem getDailyRecordItem(ActivityRecord ar) {

        if (ar == null) {
            return null;
        }

        DailyRecordItem item = new DailyRecordItem();

        // Seconds become milliseconds before the cast to long, so a value of 12.5 becomes 12500.
        long startMillis = (long) (1000 * ar.getStarted_at());
        long endMillis = (long) (1000 * ar.getEnded_at());

        {
            Date time1 = new Date(startMillis);
            Date time2 = new Date(endMillis);

            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            new StringBuilder().append("getDailyRecordItem:start:").append(format.format(time1))
                    .append(", end:").append(format.format(time2));
        }

        String type = ar.getType();
        String desc = ar.getDesc();
        String activityId = ar.get_id();
        String tempId = ar.getTemp_id();
        String babyOid = ar.getBaby_oid();
        String[] tags = ar.getTags();
        String serializedTags = null;

        // # Tag 처리
        try {
            // A null tags array makes this loop throw. The catch absorbs it, tags stays null and
            // nothing is serialized.
            for (String tag : tags) {
                // One "null" entry, or an entry containing "[null]", discards the whole array,
                // including any real tags next to it.
                if (tag.equals("null") || tag.contains("[null]")) {
                    // "null" 태그는 태그 없음으로 처리함
                    tags = new String[0];
                    break;
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // An empty array also leaves serializedTags null, so both cases store the same "no tags"
        // value.
        if (tags != null && tags.length > 0) {
            serializedTags = new Gson().toJson(tags, new TypeToken<String[]>() {
            }.getType());
        }

        Image[] images = ar.getImages();

        String imageId = null;
        if (images != null && images.length > 0) {
            // Only the first image's id is kept. Any further images are not carried into the item.
            imageId = images[0].get_id();
        }

        long updatedAt = (long) (1000 * ar.getUpdated_at());

        // Defaults for every type-specific field. A type that does not set a field passes an empty
        // string or 0 to the item.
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
                    // The cast binds before the division, so 119.9 becomes 119 and then 1. Partial
                    // units of 60 are always dropped.
                    value1st = (int) option.getDuration() / 60;
                } else if ("L".equals(direction)) {
                    value1st = (int) option.getLeft_duration() / 60;
                } else if ("R".equals(direction)) {
                    // A right-only record fills value2nd and leaves value1st at 0, so each side
                    // keeps its own slot.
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

                // Unlike breast feeding, pumping also records the total amount and the left and
                // right amounts.
                accumValue = option.getAmount();
                floatValue1st = option.getLeft_amount();
                floatValue2nd = option.getRight_amount();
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
                // The whole option is also stored as JSON, alongside the two fields copied out
                // above.
                hospitalDetails = new Gson().toJson(option, OptionHospital.class);
            }

        } else if ("temperature".equals(type)) {
            OptionTemperature option = (OptionTemperature) ar.getOption();
            if (option != null) {
                // The temperature reading reuses the accumValue slot, with its own unit.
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
            // An unknown type is only logged. The item is still built, using the defaults above.
            Log.e("ActivitySyncMgr", "Unknown type in downSync : " + type);
        }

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
        // The item is built straight from a server record, so it starts out not dirty.
        item.setDirty(0);
        item.setPooColor(pooColor);
        item.setHospitalType(hospitalType);
        item.setVisitReason(visitReason);
        item.setHospitalDetails(hospitalDetails);

        return item;
    }

    /**
     * Reports whether the first full sync has finished for a baby. The result is cached per baby,
     * and a null id is never looked up.
     */
    public boolean getFirstSyncDone(String currentBabyId) {
        if (currentBabyId == null) {
            return false;
        }

        // On a cache miss the whole stored map replaces the cache. If the baby is still absent,
        // false is returned but not cached, so the next call reads the store again.
        if (!mFirstSyncDoneMap.containsKey(currentBabyId)) {
            String jsonString = BackendApi.getStringFromStore("pref_key_first_sync_done_map_for_activity");
            // With nothing stored, false is cached for this baby and later calls skip the store.
            if (jsonString == null) {
                mFirstSyncDoneMap.put(currentBabyId, false);
                return false;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Boolean>>() {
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
     * Returns the saved paging key for a baby, with the same caching rules as getFirstSyncDone. A
     * null result means no further page is recorded.
     */
    public String getSavedNextKey(String currentBabyId) {
        if (currentBabyId == null) {
            return null;
        }

        if (!mNextKeyMap.containsKey(currentBabyId)) {
            String jsonString = BackendApi.getStringFromStore("pref_key_saved_next_key_map_for_activity");
            if (jsonString == null) {
                // Null is cached as the value, so containsKey holds and the store is not read
                // again for this baby.
                mNextKeyMap.put(currentBabyId, null);
                return null;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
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
     * Fetches the latest records from the server for the widget. Returns null for an empty id, a
     * failed call or a response without activities.
     */
    public WidgetInfo getWidgetInfo(String currentBabyId) {
        if (TextUtils.isEmpty(currentBabyId)) {
            Log.e("ActivitySyncMgr", "getWidgetInfo() currentBabyId is null!");
            return null;
        }

        RecentActivityRecordParams params = new RecentActivityRecordParams(currentBabyId);
        params.setFilters(new String[]{"feeding", "diaper", "sleep", "pumping", "medicine"});
        // A timestamp of 0 is sent together with the fixed category filters above.
        params.setTimestamp(0);

        BackendResult<RecentActivityRecordResult> result = Activity
                .getRecentActivityRecord(params, true);

        WidgetInfo widgetInfo = null;
        if (result.isOk()) {
            RecentActivityRecordResult data = result.getData();
            data.toString();

            HashMap<String, RecentActivityRecord> activityRecordMap = data.getActivities();
            if (activityRecordMap != null) {
                // The widget info carries the time it was built from the server data.
                widgetInfo = new WidgetInfo(System.currentTimeMillis());

                widgetInfo.activityRecordMap = activityRecordMap;

                new StringBuilder().append("summary: ").append(widgetInfo.toString());
            }

        } else {
            Log.e("ActivitySyncMgr", "Failed to get WidgetInfo!");
        }

        return widgetInfo;
    }

    HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<String, WidgetInfo>();

    /**
     * Reads cached widget info for a baby, loading the whole stored map on a miss. A missing store
     * caches null for that baby.
     */
    public WidgetInfo getWidgetInfoFromStore(String currentBabyId) {
        if (!mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            String jsonString = BackendApi.getStringFromStore("pref_key_map_of_widget_info_from_server");
            new StringBuilder().append("getWidgetInfoFromStore: ").append(jsonString);

            if (jsonString == null) {
                mWidgetInfoCacheMap.put(currentBabyId, null);
                return null;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, WidgetInfo>>() {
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
     * More data exists until the first sync has finished, and after that only while a next key is
     * saved.
     */
    public boolean hasNextData(String currentBabyId) {
        return !getFirstSyncDone(currentBabyId) || getSavedNextKey(currentBabyId) != null;
    }

    /**
     * Runs one page request on a new thread. The callback is called on that thread while sSyncLock
     * is still held, so it must not wait on another thread that needs the lock.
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
     * Fetches one page of 40 records under sSyncLock. Java monitors are reentrant, so calling this
     * from the background thread that already holds the lock does not block.
     */
    public DownSyncResult patternDownSyncNext(String currentBabyId, long timestamp, String nextKey) {

        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = patternDownSyncOneRequest(currentBabyId, 40, timestamp,
                    nextKey);

            return downSyncResult;
        }
    }

    /**
     * Starts the comment edit as a task. The listener gets the SyncResult.
     */
    public void runEditComment(android.app.Activity activity,
                               String commentId, String comment, OnSyncFinishListener onSyncFinishListener) {
        new EditCommentTask(activity, onSyncFinishListener).execute(commentId, comment);
    }

    /**
     * Loads comments of a thread from the given position.
     */
    public void runCommentListTask(android.app.Activity activity,
                                   String threadId, int position, int commentSize, OnSyncWithDataFinishListener onSyncFinishListener) {
        new CommentListTask(activity, threadId, commentSize, onSyncFinishListener)
                .execute(position);
    }

    public void runCreateGrowthTask(android.app.Activity activity,
                                    String babyId, int recordType, GrowthData item, OnSyncFinishListener onSyncFinishListener) {
        new CreateGrowthTask(activity, babyId, item, onSyncFinishListener).execute(recordType);
    }

    public void runDetailThreadTask(android.app.Activity activity,
                                    String threadId, OnSyncWithDataFinishListener onSyncFinishListener) {
        new ThreadDetailTask(activity, onSyncFinishListener).execute(threadId);
    }

    /**
     * Imports a legacy database file through the shared helper. Returns the helper's result.
     */
    public boolean importLegacyActivityDatabase(String fname) {
        return ActivityRecordDatabaseHelper.getInstance(mCtx).importLegacyDatabase(fname);
    }

    public boolean isUploadingLegacyData() {
        return isUploadingLegacyData;
    }
}
