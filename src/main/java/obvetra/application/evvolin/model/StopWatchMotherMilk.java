/*
 * Tracks one breastfeeding session per baby as a small state machine over the STATUS_ constants,
 * timing the left and right sides separately. Each transition method (start, leftStart,
 * rightStart, leftStop, rightStop, pause, finish, reset) stamps System.currentTimeMillis(), folds
 * any running side's elapsed time into its total, and then saves and notifies the listener. State
 * lives in fields inherited from StopWatchData and is saved as JSON in SharedPreferences under a
 * per-baby key. loadStatus restores it and moves an older flat-key format into the JSON key once.
 * getSpentTime and getSpentTimeString derive live totals for display from the saved resume stamps.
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

public class StopWatchMotherMilk extends StopWatchData {
    private static final String TAG = "StopWatchMotherMilk";
    /**
     * Suffixed with babyId to give each baby its own JSON entry in the "evvolin_pref_local"
     * preferences.
     */
    private static final String PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA =  "mother_milk_stop_watch_data_";
    /**
     * The status values drive every branch below; isPlaying treats each of them except IDLE and
     * END as an active session.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_LEFT_STOP = 2;
    public static final int STATUS_RIGHT_STOP = 3;
    public static final int STATUS_LEFT_START = 4;
    public static final int STATUS_RIGHT_START = 5;
    public static final int STATUS_PAUSE = 6;
    public static final int STATUS_END = 7;

    /**
     * Selectors for getSpentTime and getSpentTimeString; the two _MSG types return text hints
     * instead of durations.
     */
    public static final int TIME_TYPE_START = 0;
    public static final int TIME_TYPE_LEFT_SPENT_TIME = 1;
    public static final int TIME_TYPE_LEFT_SPENT_TIME_MSG = 2;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME = 3;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME_MSG = 4;
    public static final int TIME_TYPE_TOTAL_SPENT_TIME = 5;
    public static final int TIME_TYPE_END = 6;

    public interface StatusChangeListener {
        void statusChanged(StopWatchMotherMilk stopWatchMotherMilk);
    }
    public Context ctx;
    /**
     * Called without a null check by every transition and by loadStatus, so
     * setStatusChangeListener must run before any of them.
     */
    public StatusChangeListener statusChangeListener;

    /**
     * Starts from the init() defaults only; the saved state is restored only by a later loadStatus
     * call.
     */
    public StopWatchMotherMilk(Context ctx, String babyId){
        this.ctx = ctx;
        this.babyId = babyId;
        init();
    }

    /**
     * Deletes the flat, non-per-baby keys of the older format; it is called only after
     * loadLegacyStatus has copied them into the JSON entry.
     */
    private void clearLegacyStatus() {
        final String EVVOLIN_PREF_LOCAL = "evvolin_pref_local";

        final String KEY_STATUS_BASE = "status_for";
        final String KEY_START_TIME_BASE = "startTime_for";
        final String KEY_LAST_LEFT_RESUME_TIME_BASE = "lastLeftResumeTime_for";
        final String KEY_LAST_RIGHT_RESUME_TIME_BASE = "lastRightResumeTime_for";
        final String KEY_LEFT_SPENT_BASE = "leftSpentTime_for";
        final String KEY_RIGHT_SPENT_TIME_BASE = "rightSpentTime_for";
        final String KEY_END_TIME_BASE = "endTime_for";
        final String KEY_KEY_ID_OF_DB_BASE = "keyIdOfDB_for";
        final String KEY_ACTIVITY_ID_BASE = "activityId_for";
        final String KEY_COUNT_OF_POSITION_TOGRLE_BASE = "countOfPositionToggle_for";

        String mode = "_mother_milk_stop_watch";

        final String KEY_STATUS = KEY_STATUS_BASE + mode;
        final String KEY_START_TIME = KEY_START_TIME_BASE + mode;
        final String KEY_LAST_LEFT_RESUME_TIME = KEY_LAST_LEFT_RESUME_TIME_BASE + mode;
        final String KEY_LAST_RIGHT_RESUME_TIME = KEY_LAST_RIGHT_RESUME_TIME_BASE + mode;
        final String KEY_LEFT_SPENT_TIME = KEY_LEFT_SPENT_BASE + mode;
        final String KEY_RIGHT_SPENT_TIME = KEY_RIGHT_SPENT_TIME_BASE + mode;
        final String KEY_END_TIME = KEY_END_TIME_BASE + mode;
        final String KEY_KEY_ID_OF_DB = KEY_KEY_ID_OF_DB_BASE + mode;
        final String KEY_ACTIVITY_ID = KEY_ACTIVITY_ID_BASE + mode;
        final String KEY_COUNT_OF_POSITION_TOGRLE = KEY_COUNT_OF_POSITION_TOGRLE_BASE + mode;


        SharedPreferences prefLocal = ctx.getSharedPreferences(EVVOLIN_PREF_LOCAL, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefLocal.edit();

        prefEditor.remove(KEY_STATUS);
        prefEditor.remove(KEY_START_TIME);
        prefEditor.remove(KEY_LAST_LEFT_RESUME_TIME);
        prefEditor.remove(KEY_LAST_RIGHT_RESUME_TIME);
        prefEditor.remove(KEY_LEFT_SPENT_TIME);
        prefEditor.remove(KEY_RIGHT_SPENT_TIME);
        prefEditor.remove(KEY_END_TIME);
        prefEditor.remove(KEY_KEY_ID_OF_DB);
        prefEditor.remove(KEY_ACTIVITY_ID);
        prefEditor.remove(KEY_COUNT_OF_POSITION_TOGRLE);
        // commit() writes synchronously, so the old keys are gone before control returns and the
        // migration cannot run twice.
        prefEditor.commit();
    }

    private void init() {
        this.status = STATUS_IDLE;
        this.prevStatus = STATUS_IDLE;
        this.startTime = 0L;
        this.lastLeftResumeTime = 0L;
        this.lastRightResumeTime = 0L;
        this.leftSpentTime = 0L;
        this.rightSpentTime = 0L;
        this.endTime = 0L;
        // -1 marks "no value", the same default loadLegacyStatus uses when the key is absent.
        this.keyIdOfDB = -1L;
        this.activityId = null;
        this.tempId = null;
        this.countOfPositionChange = 0;
        this.finishByReplacement = false;
    }

    /**
     * Reads the older format, resets a finished session to idle, then saves under the current
     * babyId's JSON key. The legacy keys carry no baby id, so whichever baby loads first takes
     * over that state.
     */
    private void loadLegacyStatus() {
        final String EVVOLIN_PREF_LOCAL = "evvolin_pref_local";

        final String KEY_STATUS_BASE = "status_for";
        final String KEY_START_TIME_BASE = "startTime_for";
        final String KEY_LAST_LEFT_RESUME_TIME_BASE = "lastLeftResumeTime_for";
        final String KEY_LAST_RIGHT_RESUME_TIME_BASE = "lastRightResumeTime_for";
        final String KEY_LEFT_SPENT_BASE = "leftSpentTime_for";
        final String KEY_RIGHT_SPENT_TIME_BASE = "rightSpentTime_for";
        final String KEY_END_TIME_BASE = "endTime_for";
        final String KEY_KEY_ID_OF_DB_BASE = "keyIdOfDB_for";
        final String KEY_ACTIVITY_ID_BASE = "activityId_for";
        final String KEY_COUNT_OF_POSITION_TOGRLE_BASE = "countOfPositionToggle_for";


        String mode = "_mother_milk_stop_watch";

        final String KEY_STATUS = KEY_STATUS_BASE + mode;
        final String KEY_START_TIME = KEY_START_TIME_BASE + mode;
        final String KEY_LAST_LEFT_RESUME_TIME = KEY_LAST_LEFT_RESUME_TIME_BASE + mode;
        final String KEY_LAST_RIGHT_RESUME_TIME = KEY_LAST_RIGHT_RESUME_TIME_BASE + mode;
        final String KEY_LEFT_SPENT_TIME = KEY_LEFT_SPENT_BASE + mode;
        final String KEY_RIGHT_SPENT_TIME = KEY_RIGHT_SPENT_TIME_BASE + mode;
        final String KEY_END_TIME = KEY_END_TIME_BASE + mode;
        final String KEY_KEY_ID_OF_DB = KEY_KEY_ID_OF_DB_BASE + mode;
        final String KEY_ACTIVITY_ID = KEY_ACTIVITY_ID_BASE + mode;
        final String KEY_COUNT_OF_POSITION_TOGRLE = KEY_COUNT_OF_POSITION_TOGRLE_BASE + mode;

        SharedPreferences prefs = ctx.getSharedPreferences(EVVOLIN_PREF_LOCAL, Context.MODE_PRIVATE );
        this.status = prefs.getInt(KEY_STATUS, 0);
        this.startTime = prefs.getLong(KEY_START_TIME, 0L );
        this.lastLeftResumeTime = prefs.getLong(KEY_LAST_LEFT_RESUME_TIME, 0L);
        this.lastRightResumeTime = prefs.getLong(KEY_LAST_RIGHT_RESUME_TIME, 0L);
        this.leftSpentTime = prefs.getLong(KEY_LEFT_SPENT_TIME, 0L);
        this.rightSpentTime = prefs.getLong(KEY_RIGHT_SPENT_TIME, 0L);
        this.endTime = prefs.getLong(KEY_END_TIME, 0L);
        this.keyIdOfDB = prefs.getLong(KEY_KEY_ID_OF_DB, -1);
        this.activityId = prefs.getString(KEY_ACTIVITY_ID, null);
        this.countOfPositionChange = prefs.getInt(KEY_COUNT_OF_POSITION_TOGRLE, 0);

        if ( this.status == STATUS_END ) {
            init();
        }
        // Writing the JSON entry here, before clearLegacyStatus removes the old keys, keeps the
        // state from being lost between the two.
        saveStatus();
    }

    /**
     * A null argument means no JSON entry was found, which triggers the legacy migration when old
     * keys exist or the defaults otherwise. prevStatus and finishByReplacement are not copied and
     * keep their current values.
     */
    private void updateFromStopWatchData(StopWatchData stopWatchData) {
        if (stopWatchData == null) {
            boolean hasLegacyStatus = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE)
                    .contains("status_for_mother_milk_stop_watch");

            if (hasLegacyStatus) {
                loadLegacyStatus();
                clearLegacyStatus();
            } else {
                init();
            }
        } else {
            this.babyId = stopWatchData.babyId;
            this.status = stopWatchData.status;
            this.startTime = stopWatchData.startTime;
            this.lastLeftResumeTime = stopWatchData.lastLeftResumeTime;
            this.lastRightResumeTime = stopWatchData.lastRightResumeTime;
            this.leftSpentTime = stopWatchData.leftSpentTime;
            this.rightSpentTime = stopWatchData.rightSpentTime;
            this.endTime = stopWatchData.endTime;
            this.keyIdOfDB = stopWatchData.keyIdOfDB;
            this.activityId = stopWatchData.activityId;
            this.tempId = stopWatchData.tempId;
            this.countOfPositionChange = stopWatchData.countOfPositionChange;
        }
    }

    /**
     * From START the session ends with both side totals zeroed, and getSpentTime then reports
     * endTime - startTime. From a running side the open interval is added to that side. From a
     * stop or pause state only the status changes.
     */
    public void finish() {
        finishByReplacement = false;
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_END;

        // Here the status is already END in memory but is neither saved nor reported to the
        // listener.
        if(prevStatus == STATUS_IDLE) {
            // IDLE 상태에서 End(Finish) 이벤트는 발생할 수 없음
            return;
        } else if ( prevStatus == STATUS_START ) {
            endTime = now;
            leftSpentTime = 0;
            rightSpentTime = 0;
        } else if ( prevStatus == STATUS_LEFT_START ) {
            endTime = now;
            leftSpentTime += now - lastLeftResumeTime;
        } else if ( prevStatus == STATUS_RIGHT_START ) {
            endTime = now;
            rightSpentTime += now - lastRightResumeTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Same transition as finish() except that the flag is set, which the saved JSON records.
     */
    public void finishByReplacement() {
        finishByReplacement = true;
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_END;

        if(prevStatus == STATUS_IDLE) {
            // IDLE 상태에서 End(Finish) 이벤트는 발생할 수 없음
            return;
        } else if ( prevStatus == STATUS_START ) {
            endTime = now;
            leftSpentTime = 0;
            rightSpentTime = 0;
        } else if ( prevStatus == STATUS_LEFT_START ) {
            endTime = now;
            leftSpentTime += now - lastLeftResumeTime;
        } else if ( prevStatus == STATUS_RIGHT_START ) {
            endTime = now;
            rightSpentTime += now - lastRightResumeTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Returns milliseconds. A running side adds its open interval to its saved total. For example,
     * leftSpentTime 60000, rightSpentTime 30000 and lastLeftResumeTime 10000 ms before now give a
     * total of 100000 ms in LEFT_START.
     */
    public long getSpentTime(int timeType, long now) {
        long result = 0;
        switch ( timeType ) {
            case TIME_TYPE_START: {
                break;
            }
            case TIME_TYPE_LEFT_SPENT_TIME: {
                if ( status == STATUS_LEFT_START ) {
                    result = leftSpentTime + (now - lastLeftResumeTime);
                } else {
                    result = leftSpentTime;
                }
                break;
            }
            case TIME_TYPE_LEFT_SPENT_TIME_MSG: {
                // -1 is a sentinel, since this type only has a text form (see getSpentTimeString).
                result = -1;
                break;
            }
            case TIME_TYPE_RIGHT_SPENT_TIME: {
                if ( status == STATUS_RIGHT_START ) {
                    result = rightSpentTime + (now - lastRightResumeTime);
                } else {
                    result = rightSpentTime;
                }
                break;
            }
            case TIME_TYPE_RIGHT_SPENT_TIME_MSG: {
                result = -1;
                break;
            }
            case TIME_TYPE_TOTAL_SPENT_TIME: {
                if ( status == STATUS_START ) {
                    result = (now - startTime);
                } else if (status == STATUS_LEFT_START ) {
                    result = ( leftSpentTime + rightSpentTime + (now - lastLeftResumeTime) );
                } else if (status == STATUS_RIGHT_START ) {
                    result = ( leftSpentTime + rightSpentTime + (now - lastRightResumeTime) );
                } else if ( (prevStatus == STATUS_START) && (status == STATUS_END) ) {
                    result = endTime - startTime;
                } else if ( (status == STATUS_LEFT_STOP) || (status == STATUS_RIGHT_STOP) || (status == STATUS_PAUSE) || (status == STATUS_END) ) {
                    result = ( leftSpentTime + rightSpentTime );
                }
                break;
            }
            case TIME_TYPE_END: {
                break;
            }
            default: {
                break;
            }
        }

        return result;
    }

    /**
     * Duration types pass through getSpentTime and are formatted as clock text. The _MSG types
     * instead choose a hint from the current status.
     */
    public String getSpentTimeString(int timeType, long now) {
        String result = "";
        switch ( timeType ) {
            case TIME_TYPE_LEFT_SPENT_TIME_MSG: {
                // The left hint reads "waiting for stop" while the session has just started or the
                // left side is running, and "waiting for resume" otherwise.
                if ( (status == StopWatchMotherMilk.STATUS_START) || (status == StopWatchMotherMilk.STATUS_LEFT_START) ) {
                    result = ctx.getString(R.string.waiting_for_stop);
                } else {
                    result = ctx.getString(R.string.waiting_for_resume);
                }
                break;
            }
            case TIME_TYPE_RIGHT_SPENT_TIME_MSG: {
                if ( (status == StopWatchMotherMilk.STATUS_START) || (status == StopWatchMotherMilk.STATUS_RIGHT_START) ) {
                    result = ctx.getString(R.string.waiting_for_stop);
                } else {
                    result = ctx.getString(R.string.waiting_for_resume);
                }
                break;
            }
            default: {
                long spentTime = getSpentTime(timeType, now);
                // 2*60*60*1000 = 7,200,000 ms, so anything over two hours shows the time_expired
                // text instead of a clock.
                if ( spentTime > 2*60*60*1000 ) {
                    result = ctx.getString(R.string.time_expired);
                } else {
                    // A negative span, for example a clock moved backwards past a resume stamp, is
                    // logged and shown as zero.
                    if ( spentTime < 0 ) {
                        Log.e(TAG, "spentTime < 0");
                        spentTime = 0;
                    }
                    // Splits the span into whole units. For 3,725,000 ms: hour 1, leaving 125,000
                    // ms; min 2, leaving 5,000 ms; sec 5.
                    long hour = TimeUnit.MILLISECONDS.toHours(spentTime);
                    long millis = spentTime - TimeUnit.HOURS.toMillis(hour);
                    long min = TimeUnit.MILLISECONDS.toMinutes(millis);
                    millis = millis - TimeUnit.MINUTES.toMillis(min);
                    long sec = TimeUnit.MILLISECONDS.toSeconds( millis );

                    // Hours appear only when nonzero, so under an hour the shorter minute:second
                    // format is used.
                    if (hour > 0 ) {
                        result = ctx.getString(R.string.format_time_digital_clock_type_2, hour, min, sec);
                    } else {
                        result = ctx.getString(R.string.format_time_digital_clock_hour_min, min, sec);
                    }
                }
                break;
            }
        }

        return result;
    }

    /**
     * True for START, both STOP, both side START and PAUSE states, so false only for IDLE, END or
     * any other value.
     */
    public boolean isPlaying() {
        boolean result = false;

        if ( (status == STATUS_START) || (status == STATUS_LEFT_STOP) || (status == STATUS_RIGHT_STOP)
                || (status == STATUS_LEFT_START) || (status == STATUS_RIGHT_START) || (status == STATUS_PAUSE) ) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Switching sides closes the right side's open interval. Coming from START or a stop/pause
     * state adds nothing, so left timing begins at now.
     */
    public void leftStart() {
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_LEFT_START;

        // Counts a change only when the left side was not the last one resumed. After start() both
        // stamps are 0, so the first leftStart counts (0 <= 0). A right run then makes
        // lastRightResumeTime newer, so the next leftStart counts again. Resuming left after a
        // pause that followed left does not count.
        if ( prevStatus != STATUS_LEFT_STOP ) {
            if (lastLeftResumeTime <= lastRightResumeTime) {
                this.countOfPositionChange++;
            }
        }

        // Stamped after the comparison above, which needs the previous value.
        lastLeftResumeTime = now;

        if ( ( prevStatus == STATUS_LEFT_STOP ) || ( prevStatus == STATUS_RIGHT_STOP ) || ( prevStatus == STATUS_PAUSE ) ) {
            // no running side to accumulate
        } else if ( prevStatus == STATUS_RIGHT_START ) {
            rightSpentTime += now - lastRightResumeTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Records endTime, and only when coming directly from START credits the whole span since
     * startTime to the left side.
     */
    public void leftStop() {
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_LEFT_STOP;

        endTime = now;

        if ( prevStatus == STATUS_START ) {
            leftSpentTime += now - startTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * An empty babyId leaves the defaults in place and returns without notifying the listener.
     * Otherwise the per-baby JSON entry is read, or the legacy state when that entry is missing.
     */
    public void loadStatus() {
        if ( TextUtils.isEmpty(babyId) ) {
            init();
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);

        String prefKey = PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyId;
        String jsonString = sp.getString(prefKey, null);

        if( TextUtils.isEmpty(jsonString) ) {
            updateFromStopWatchData(null);
        } else {
            // JSON that fails to parse makes Gson throw here rather than fall back to the
            // defaults.
            StopWatchData stopWatchData = new Gson().fromJson(jsonString, StopWatchData.class);
            updateFromStopWatchData(stopWatchData);
        }

        // A finished session is never restored, so reopening after finish() shows an idle watch.
        if ( this.status == STATUS_END ) {
            init();
        }

        statusChangeListener.statusChanged(this);
    }

    /**
     * Closes whichever side is running into its total. From START or a stop state only the status
     * and endTime change.
     */
    public void pause() {
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_PAUSE;

        endTime = now;

        if ( prevStatus == STATUS_LEFT_START ) {
            leftSpentTime += now - lastLeftResumeTime;
        } else if ( prevStatus == STATUS_RIGHT_START ) {
            rightSpentTime += now - lastRightResumeTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Removes the JSON entries only for babies currently listed by BabyListManager, skipping null
     * items and ids. Legacy flat keys and entries of unlisted babies stay.
     */
    public void removeStatusAll() {
        SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        for(BabyListItem babyListItem : BabyListManager.getInstance().getBabyListItems()) {
            if ( babyListItem == null || babyListItem.getBabyId() == null) continue;
            String prefKey = PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyListItem.getBabyId();
            editor.remove(prefKey);
        }

        // apply() writes in the background, unlike the commit() in clearLegacyStatus.
        editor.apply();
    }

    /**
     * Returns to idle defaults and saves them, so a later loadStatus also finds an idle watch.
     */
    public void reset() {
        init();
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Mirror of leftStart: closes the left side's open interval and counts a change when the right
     * side was not the last one resumed.
     */
    public void rightStart() {
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_RIGHT_START;

        if ( prevStatus != STATUS_RIGHT_STOP ) {
            // >= here, with <= in leftStart, means that with both stamps at 0 after start() either
            // first side counts as a change.
            if (lastLeftResumeTime >= lastRightResumeTime) {
                this.countOfPositionChange++;
            }
        }

        lastRightResumeTime = now;

        if ( ( prevStatus == STATUS_LEFT_STOP ) || ( prevStatus == STATUS_RIGHT_STOP ) || ( prevStatus == STATUS_PAUSE ) ) {
            // no running side to accumulate
        } else if ( prevStatus == STATUS_LEFT_START ) {
            leftSpentTime += now - lastLeftResumeTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Mirror of leftStop: only a stop straight from START credits the span since startTime, here
     * to the right side.
     */
    public void rightStop() {
        long now = System.currentTimeMillis();

        prevStatus = status;
        status = STATUS_RIGHT_STOP;

        endTime = now;

        if ( prevStatus == STATUS_START ) {
            rightSpentTime += now - startTime;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Serialises with StopWatchData as the declared type, so Gson writes only fields of
     * StopWatchData and its supertypes, not ctx or the listener declared here. A null babyId gives
     * a key ending in "null".
     */
    public void saveStatus() {
        SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        String jsonString = new Gson().toJson(this, StopWatchData.class);
        String prefKey = PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyId;
        editor.putString(prefKey, jsonString).apply();
    }

    public void setStatusChangeListener(StatusChangeListener statusChangeListener ) {
        this.statusChangeListener = statusChangeListener;
    }

    /**
     * Convenience overload stamping the current time.
     */
    public void start(String tempId) {
        long now = System.currentTimeMillis();
        start(tempId, now);
    }
    /**
     * Begins a new session regardless of the current status, discarding earlier side totals,
     * resume stamps and the change count. The given now becomes startTime, which the total in
     * START is measured from.
     */
    public void start(String tempId, long now) {
        prevStatus = status;
        status = STATUS_START;

        startTime = now;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;
        this.tempId = tempId;
        countOfPositionChange = 0;

        saveStatus();
        statusChangeListener.statusChanged(this);
    }
}
