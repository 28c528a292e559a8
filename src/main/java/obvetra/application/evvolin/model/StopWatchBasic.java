/*
 * Keeps one timer per activity type and baby, stored as JSON in the private "evvolin_pref_local"
 * preferences under a key built from type and baby id. Each transition (start, pause, resume,
 * finish, reset) updates the timing fields inherited from StopWatchData, saves them, then calls
 * statusChangeListener, so the listener must be set before any transition or loadStatus. Elapsed
 * time is spentTime, which is time gathered in earlier running stretches, plus the live stretch
 * since lastResumeTime while started. loadStatus restores the JSON and, when none exists, moves
 * older per-field keys for the type into the new format.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;

public class StopWatchBasic extends StopWatchData {
    private static final String TAG= "StopWatchBasic";

    private static final String PREF_KEY_PREFIX_BASIC_STOP_WATCH_DATA = "basic_stop_watch_data_";

    public static final String BASIC_TYPE_DRY_MILK = "dry_milk";
    public static final String BASIC_TYPE_SLEEP = "sleep";
    public static final String BASIC_TYPE_MOTHER_MILK_BOTTLE = "mother_milk_bottle";

    public static final int STATUS_IDLE =0;
    public static final int STATUS_START =1;
    public static final int STATUS_PAUSE =2;
    public static final int STATUS_STOP =3;
    public static final int STATUS_END =4;

    public Context ctx;

    public StopWatchBasic(Context ctx, String basicType, String babyId) {
        this.ctx = ctx;
        this.babyId = babyId;
        this.type = basicType;
        if(BASIC_TYPE_SLEEP.equals(basicType)){
            // Sleep timers default to the "day" subtype; init does not touch subType, so this
            // value outlives init.
            subType = "day";
        }
        init();
    }

    public interface StatusChangeListener{
        void statusChanged(StopWatchBasic sw);
    }

    public StatusChangeListener statusChangeListener;

    public void setStatusChangeListener(StatusChangeListener listener){
        statusChangeListener = listener;
    }

    /**
     * Resets timing and identity fields to an idle state but leaves type, babyId and subType as
     * they are.
     */
    private void init(){
        status = STATUS_IDLE;
        prevStatus = STATUS_IDLE;
        startTime = 0L;
        lastResumeTime = 0L;
        spentTime = 0L;
        endTime = 0L;
        keyIdOfDB = -1L;
        activityId = null;
        tempId = null;
        subData = null;
        finishByReplacement = false;
    }

    public void finish(){
        finishByReplacement = false;
        long curTime = System.currentTimeMillis();
        // prevStatus keeps the state before this call, so listeners can tell which transition
        // happened.
        prevStatus = status;
        status = STATUS_END;
        if(prevStatus == STATUS_IDLE){
            // invalid call
            return;
        }
        endTime = curTime;
        // Only a running timer adds its live stretch; from pause, spentTime already includes time
        // up to the pause.
        if(prevStatus == STATUS_START){
            spentTime = spentTime + (curTime - lastResumeTime);
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void finishByReplacement(){
        // Same steps as finish; the flag is transient, so it is never saved and only the listener
        // reads it in memory.
        finishByReplacement = true;
        long curTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;
        if(prevStatus == STATUS_IDLE){
            // invalid call
            return;
        }
        endTime = curTime;
        if(prevStatus == STATUS_START){
            spentTime = spentTime + (curTime - lastResumeTime);
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Example: spentTime 60,000, lastResumeTime 1,000,000 and curTime 1,030,000 while started give
     * 90,000 ms.
     */
    public long getSpentTime(long curTime){
        if(status == STATUS_START){
            return spentTime + (curTime - lastResumeTime);
        }
        return spentTime;
    }

    public String getSpentTimeMsgString() {
        if(status==STATUS_START){
            return ctx.getString(R.string.waiting_for_stop);
        }
        return ctx.getString(R.string.waiting_for_resume);
    }

    public String getSpentTimeString(long curTime) {
        long timeSpan = getSpentTime(curTime);

        long stopWatchTimeoutInMsec;

        // The limits are 2 hours for milk types, 16 for sleep and 24 for any other type; past them
        // the text reads as expired instead of a clock.
        if(BASIC_TYPE_DRY_MILK.equals(type) || BASIC_TYPE_MOTHER_MILK_BOTTLE.equals(type)){
            stopWatchTimeoutInMsec = 2 * 60 * 60 * 1000;
        }else if(BASIC_TYPE_SLEEP.equals(type)){
            stopWatchTimeoutInMsec = 16 * 60 * 60 * 1000;
        }else{
            stopWatchTimeoutInMsec = 24 * 60 * 60 * 1000;
        }

        if(timeSpan> stopWatchTimeoutInMsec){
            return ctx.getString(R.string.time_expired);
        }

        if(timeSpan<0){
            Log.e(TAG, "totalSpentTime < 0");
            timeSpan = 0;
        }
        // Example: 3,725,000 ms gives 1 hour, leaving 125,000 ms, which gives 2 minutes and 5
        // seconds, shown in the hours format.
        long hours = TimeUnit.MILLISECONDS.toHours(timeSpan);
        long timeSpan2 = timeSpan - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeSpan2);
        long timeSpan3 = timeSpan2 - TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeSpan3);


        if(hours > 0) {
            return ctx.getString(R.string.format_time_digital_clock, hours, minutes, seconds);
        } else {
            return ctx.getString(R.string.format_time_digital_clock_hour_min,
                    minutes, seconds);
        }
    }

    /**
     * Reads the per-field keys, which are keyed by type only and not by baby.
     */
    public void loadLegacyStatus(){
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);

        status = pref.getInt("status_for_"+type+"_stop_watch", STATUS_IDLE);

        startTime = pref.getLong("startTime_for_"+type+"_stop_watch", 0);
        lastResumeTime = pref.getLong("lastResumeTime_for_"+type+"_stop_watch", 0);
        spentTime = pref.getLong("spentTime_for_"+type+"_stop_watch", 0);
        endTime =  pref.getLong("endTime_for_"+type+"_stop_watch", 0);
        keyIdOfDB = pref.getLong("keyIdOfDB_for_"+type+"_stop_watch", -1);

        activityId = pref.getString("activityId_for_"+type+"_stop_watch", null);

        subType = pref.getString("subType_for_"+type+"_stop_watch", "");
        subData = pref.getString("subData_for_"+type+"_stop_watch", "");


        Log.d(TAG, "StopWatchBasic loadLegacyStatus() type="+type+", status="+status+", subType="+subType+", activityId="+activityId+", keyIdOfDB="+keyIdOfDB);


        // A timer already finished under the old keys comes back idle.
        if(status==STATUS_END){
            init();
        }

        // Writing the JSON entry here, before the caller runs clearLegacyStatus, keeps the data
        // after the old keys are removed.
        saveStatus();
    }

    public void loadStatus(){
        // Without a baby id there is no key to read, so the timer stays idle and the listener is
        // not called.
        if(TextUtils.isEmpty(babyId)){
            init();
            return;
        }
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);

        String jsonString = pref.getString(getPrefKeyString(type, babyId), null);

        Log.d(TAG, "loadStatus: jsonString = "+jsonString);
        Gson gson = new Gson();
        // Gson returns null for a missing (null) string, which sends updateFromStopWatchData to
        // the legacy path.
        StopWatchData data = gson.fromJson(jsonString,
                StopWatchData.class);

        updateFromStopWatchData(data);

        Log.d(TAG, "StopWatchBasic loadStatus() type="+type+", status="+status+", subType="+subType);

        // A finished timer is reset to idle in memory only; the stored entry is replaced at the
        // next save.
        if(status==STATUS_END){
            init();
        }

        statusChangeListener.statusChanged(this);
    }

    private void updateFromStopWatchData(StopWatchData data) {

        if(data==null){
            SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
            // The status key is used as the marker that older per-field data exists.
            if(pref.contains("status_for_"+type+"_stop_watch")){
                // Legacy 처리  clearLegacyStatus(); clear 해야함.
                loadLegacyStatus();
                clearLegacyStatus();
            }else{
                init();
            }

        }else{
            Log.d(TAG, "updateFromStopWatchData(): status = "+data.status);
            // Only these fields are copied; prevStatus is transient and keeps its value in memory.
            babyId = data.babyId;
            status = data.status;

            startTime = data.startTime;
            lastResumeTime = data.lastResumeTime;
            spentTime = data.spentTime;
            endTime =  data.endTime;
            keyIdOfDB = data.keyIdOfDB;

            activityId = data.activityId;

            tempId  = data.tempId;

            subType = data.subType;
            subData = data.subData;
        }
    }

    public boolean isPlaying(){
        return (status==STATUS_START || status==STATUS_PAUSE);
    }

    public void pause(){
        long curTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_PAUSE;

        // endTime records the pause moment, and spentTime takes the stretch that just ended.
        endTime = curTime;
        spentTime = spentTime + (curTime - lastResumeTime);

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void reset() {
        init();
        saveStatus();
        statusChangeListener.statusChanged(this);
    }


    public void resume(){
        long curTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_START;
        // A new running stretch begins; spentTime is unchanged until the next pause or finish.
        lastResumeTime = curTime;
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void start(String activityIdForConsistency){
        start(activityIdForConsistency, System.currentTimeMillis());
    }

    /**
     * Taking startTime as a parameter lets callers start the count at an earlier moment; earlier
     * elapsed time is discarded.
     */
    public void start(String activityIdForConsistency, long startTime){
        prevStatus = status;
        status = STATUS_START;
        this.startTime = startTime;
        lastResumeTime = startTime;
        spentTime = 0L;
        endTime = 0L;
        // The given activity id is kept as tempId, not activityId.
        tempId = activityIdForConsistency;

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    private void clearLegacyStatus(){
        SharedPreferences.Editor editor = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE).edit();

        editor.remove("status_for_"+type+"_stop_watch");

        editor.remove("startTime_for_"+type+"_stop_watch");
        editor.remove("lastResumeTime_for_"+type+"_stop_watch");
        editor.remove("spentTime_for_"+type+"_stop_watch");
        editor.remove("endTime_for_"+type+"_stop_watch");
        editor.remove("keyIdOfDB_for_"+type+"_stop_watch");

        editor.remove("activityId_for_"+type+"_stop_watch");

        editor.remove("subType_for_"+type+"_stop_watch");
        editor.remove("subData_for_"+type+"_stop_watch");

        // commit writes at once, unlike apply elsewhere.
        editor.commit();
    }

    private String getPrefKeyString(String type, String babyId) {
        // Example: type "sleep" gives "basic_stop_watch_data_sleep_" followed by the baby id.
        return PREF_KEY_PREFIX_BASIC_STOP_WATCH_DATA + type + "_" + babyId;
    }

    public void removeStatusAll() {

        SharedPreferences.Editor editor = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE).edit();

        // Removes this type's entry for each listed baby with a non-null id; entries for other
        // types stay.
        for(BabyListItem babyListItem : BabyListManager.getInstance().getBabyListItems()){
            if(babyListItem !=null && babyListItem.getBabyId()!=null){
                editor.remove(getPrefKeyString(type, babyListItem.getBabyId()));
            }
        }

        editor.apply();
    }

    public void saveStatus(){
        SharedPreferences.Editor editor = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE).edit();

        Gson gson = new Gson();
        // Serializing as StopWatchData stores only base-class fields, and Gson skips the transient
        // prevStatus and finishByReplacement.
        String jsonString = gson.toJson(this, StopWatchData.class);


        Log.d(TAG, "saveStatus(): jsonString = "+jsonString);

        editor.putString(getPrefKeyString(type, babyId), jsonString);
        editor.apply();

        Log.d(TAG, "saveStatus finished. type="+type+", status="+status);
    }

    public void setSubType(String subType) {
        // Both setters save at once, so the subtype or extra data survives a restart.
        this.subType = subType;
        saveStatus();
    }

    public void setSubData(String subData) {
        this.subData = subData;
        saveStatus();
    }

    public String getSubData() {
        return subData;
    }

}
