/*
 * Tracks one baby's pumping session as a state machine with separate left, right and simultaneous
 * timing, and keeps it in SharedPreferences as Gson JSON under a per-baby key. The transition
 * methods record prevStatus, switch status and move any segment that just ended into its side's
 * accumulated time. They then save and notify the listener (finish on an idle watch skips both),
 * so setStatusChangeListener must be called before them. loadStatus restores saved data, migrating
 * older flat preference keys when no JSON is found, and resets a session saved as finished.
 * getSpentTime and getSpentTimeString derive live times from the accumulated totals plus the last
 * resume timestamps.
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

/**
 * The timing fields (status, resume times, accumulated times, counters) are inherited from
 * StopWatchData; ctx and the listener are declared here, which keeps them out of what saveStatus
 * writes.
 */
public class StopWatchPump extends StopWatchData {
    private static final String TAG = "StopWatchPump";

    /**
     * Status values are stored as plain ints in the saved JSON and in the legacy keys, so changing
     * a number would misread data that was already saved.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_LEFT_STOP = 2;
    public static final int STATUS_RIGHT_STOP = 3;
    public static final int STATUS_LEFT_START = 4;
    public static final int STATUS_RIGHT_START = 5;
    public static final int STATUS_PAUSE = 6; // 일시 중지
    public static final int STATUS_END = 7;
    public static final int STATUS_BOTH_START = 8; // 동시 시작

    /**
     * Types passed to getSpentTime and getSpentTimeString. The two _MSG types yield -1 from
     * getSpentTime and a text from getSpentTimeString, while START and END fall to the default of
     * 0.
     */
    public static final int TIME_TYPE_START = 0;
    public static final int TIME_TYPE_LEFT_SPENT_TIME = 1; // 한쪽 수유 시간
    public static final int TIME_TYPE_LEFT_SPENT_TIME_MSG = 2; // 다른쪽 수유시 작 가능하다는 메시지
    public static final int TIME_TYPE_RIGHT_SPENT_TIME = 3; // 한쪽 수유 시간
    public static final int TIME_TYPE_RIGHT_SPENT_TIME_MSG = 4; // 다른쪽 수유 시작필요하다는 메시지
    public static final int TIME_TYPE_TOTAL_SPENT_TIME = 5; //총 수유 시간 (좌+우)
    public static final int TIME_TYPE_END = 6;

    /**
     * Joined with babyId to form the key of each baby's JSON entry in the evvolin_pref_local file.
     */
    private final static String PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA = "pump_stop_watch_data_";

    /**
     * Called after every saved transition without a null check, so it must be set before any
     * transition, and before loadStatus with a non-empty babyId.
     */
    public StatusChangeListener statusChangeListener;
    public Context ctx;

    public interface StatusChangeListener {
        void statusChanged(StopWatchPump stopWatchPump);
    }

    /**
     * Begins in a reset, idle state; saved data is read only when loadStatus is called.
     */
    public StopWatchPump(Context ctx, String babyId) {
        this.ctx = ctx;
        this.babyId = babyId;
        init();
    }

    /**
     * Returns every timing field to its idle value, with keyIdOfDB at -1 and the ids null. It
     * neither saves nor notifies, so callers such as reset do that themselves.
     */
    private void init () {
        status = StopWatchPump.STATUS_IDLE;
        prevStatus = StopWatchPump.STATUS_IDLE;
        startTime = 0;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;
        keyIdOfDB = -1;
        activityId = null;
        tempId = null;
        countOfPositionChange = 0;
        finishByReplacement = false;
        bothAtOnce = false;
        lastBothResumeTime = 0;
        bothSpentTime = 0;
    }

    /**
     * Deletes the flat per-field keys that predate the per-baby JSON entry; commit writes
     * synchronously. It runs only after loadLegacyStatus has already saved their values in the new
     * form.
     */
    private void clearLegacyStatus() {
        String LEGACY_PREF_NAME = "evvolin_pref_local";

        SharedPreferences pref = ctx.getSharedPreferences(LEGACY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("status_for_pump_stop_watch");
        editor.remove("startTime_for_pump_stop_watch");
        editor.remove("lastLeftResumeTime_for_pump_stop_watch");
        editor.remove("lastRightResumeTime_for_pump_stop_watch");
        editor.remove("leftSpentTime_for_pump_stop_watch");
        editor.remove("rightSpentTime_for_pump_stop_watch");
        editor.remove("endTime_for_pump_stop_watch");
        editor.remove("keyIdOfDB_for_pump_stop_watch");
        editor.remove("activityId_for_pump_stop_watch");
        editor.remove("countOfPositionToggle_for_pump_stop_watch");
        editor.commit();
    }

    /**
     * Reads the flat keys into the fields, defaulting to 0, to -1 for keyIdOfDB and to null for
     * activityId. Those keys hold no simultaneous-timing values, so those fields start at zero,
     * and tempId is left as it was.
     */
    private void loadLegacyStatus() {
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local",
                Context.MODE_PRIVATE);

        status = pref.getInt("status_for_pump_stop_watch", 0);
        startTime = pref.getLong("startTime_for_pump_stop_watch", 0);
        lastLeftResumeTime = pref.getLong("lastLeftResumeTime_for_pump_stop_watch", 0);
        lastRightResumeTime = pref.getLong("lastRightResumeTime_for_pump_stop_watch", 0);
        leftSpentTime = pref.getLong("leftSpentTime_for_pump_stop_watch", 0);
        rightSpentTime = pref.getLong("rightSpentTime_for_pump_stop_watch", 0);
        endTime = pref.getLong("endTime_for_pump_stop_watch", 0);
        keyIdOfDB = pref.getLong("keyIdOfDB_for_pump_stop_watch", -1);
        activityId = pref.getString("activityId_for_pump_stop_watch", null);
        countOfPositionChange = pref.getInt("countOfPositionToggle_for_pump_stop_watch", 0);
        bothAtOnce = false;
        lastBothResumeTime = 0;
        bothSpentTime = 0;

        Log.d(TAG, "StopWatchPump loadLegacyStatus() status=" + status
                + ", ActivityId=" + activityId + ", keyIdOfDB=" + keyIdOfDB);
        if (status == STATUS_END) {
            init();
        }
        // Saving before clearLegacyStatus runs writes the values under the current babyId's JSON
        // key, so removing the old keys afterwards loses nothing.
        saveStatus();
    }

    // Removes the saved stop watch data of every baby in the list
    public void removeStatusAll() {
        // Only the prefixed JSON keys are removed. The legacy flat keys and this object's
        // in-memory fields stay as they are, and apply writes in the background.
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        BabyListManager mgr = BabyListManager.getInstance();

        for (BabyListItem item : mgr.getBabyListItems()) {
            // Skips null entries and null ids rather than removing a key built from a missing id.
            if (item == null || item.getBabyId() == null) continue;
            editor.remove(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + item.getBabyId());
        }
        editor.apply();
    }
    /**
     * Copies a parsed StopWatchData into this object; prevStatus is not copied. A null argument
     * means no JSON was saved for the baby, so the legacy keys are migrated if present, otherwise
     * the state is reset.
     */
    private void updateFromStopWatchData(StopWatchData stopWatchData) {
        if (stopWatchData == null) {
            SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local",
                    Context.MODE_PRIVATE);
            if (pref.contains("status_for_pump_stop_watch")) {
                loadLegacyStatus();
                clearLegacyStatus();
            } else {
                init();
            }
        } else {
            Log.d(TAG, "updateFromStopWatchData(): status = " + stopWatchData.status);
            this.babyId = stopWatchData.babyId;
            status = stopWatchData.status;
            startTime = stopWatchData.startTime;
            lastLeftResumeTime = stopWatchData.lastLeftResumeTime;
            lastRightResumeTime = stopWatchData.lastRightResumeTime;
            leftSpentTime = stopWatchData.leftSpentTime;
            rightSpentTime = stopWatchData.rightSpentTime;
            endTime = stopWatchData.endTime;
            keyIdOfDB = stopWatchData.keyIdOfDB;
            activityId = stopWatchData.activityId;
            tempId = stopWatchData.tempId;
            countOfPositionChange = stopWatchData.countOfPositionChange;
            bothAtOnce = stopWatchData.bothAtOnce;
            lastBothResumeTime = stopWatchData.lastBothResumeTime;
            bothSpentTime = stopWatchData.bothSpentTime;
        }
    }

    /**
     * Starts timing both sides at once. The position counter rises when the two resume times
     * differ, checked before they are overwritten below. After start both are 0, so going straight
     * from START to both-start does not count.
     */
    public void bothStart() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_BOTH_START;

        // 양쪽 다 중단된 상태에서 중단시점이 달랐다는 얘기이므로
        // 누적값에 반영이 되었으므로 그 때 +1을 해준다.
        if (lastLeftResumeTime != lastRightResumeTime) {
            countOfPositionChange++;
            Log.d(TAG, "countOfPositionChange +1 =>" + countOfPositionChange);
        }
        // Marks the start of the overlap window; the START case below moves it back to startTime.
        lastBothResumeTime = currentTime;

        // Only a side that is not already running gets a new resume time. From LEFT_START,
        // lastLeftResumeTime keeps its earlier value, so the left segment keeps running without
        // being added to leftSpentTime. From START, all three move to startTime, so the time since
        // start counts for both sides and as overlap. IDLE and END change nothing here.
        switch (prevStatus) {
            case STATUS_START:
                long start = startTime;
                lastLeftResumeTime = start;
                lastRightResumeTime = start;
                lastBothResumeTime = start;
                break;
            case STATUS_RIGHT_STOP:
            case STATUS_LEFT_STOP:
                lastLeftResumeTime = currentTime;
                lastRightResumeTime = currentTime;
                break;
            case STATUS_LEFT_START:
                lastRightResumeTime = currentTime;
                break;
            case STATUS_RIGHT_START:
                lastLeftResumeTime = currentTime;
                break;
            case STATUS_PAUSE:
                lastLeftResumeTime = currentTime;
                lastRightResumeTime = currentTime;
                break;
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Saves the fields as they stand and notifies the listener, with no timing change.
     */
    public void bothStatusOnlyChange() {
        saveStatus();
        statusChangeListener.statusChanged(this);
    }


    /**
     * Ends the session and closes any running segment into the totals. From START the side totals
     * are zeroed, so the length is taken from endTime - startTime. From PAUSE or either STOP
     * status no branch applies, and endTime keeps the value those methods set.
     */
    public void finish() {
        long endTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;

        // An idle watch becomes END in memory only: nothing is saved and the listener is not
        // called.
        if(prevStatus == STATUS_IDLE) {
            return;
        }

        if (prevStatus == STATUS_START) {
            this.endTime = endTime;
            leftSpentTime = 0;
            rightSpentTime = 0;
            bothSpentTime = 0;
        } else if (prevStatus == STATUS_LEFT_START) {
            this.endTime = endTime;
            //수유 마지막(종료)으로 들어와서 마지막 데이터를 누적 시간 계산
            leftSpentTime += (endTime - lastLeftResumeTime);
        } else if (prevStatus == STATUS_RIGHT_START) {
            this.endTime = endTime;
            rightSpentTime += (endTime - lastRightResumeTime);
        // 양쪽 다 시작한 상태에서 STOP을 호출한 경우
        } else if (prevStatus == STATUS_BOTH_START) {
            this.endTime = endTime;
            leftSpentTime += (endTime - lastLeftResumeTime);
            rightSpentTime += (endTime - lastRightResumeTime);
            // bothSpentTime holds how long both sides ran together, so the total can subtract that
            // overlap once.
            bothSpentTime += (endTime - lastBothResumeTime);
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Returns milliseconds for a type at currentTime, adding the live segment of an active side to
     * its stored total; MSG types give -1 and unknown types give 0.
     */
    public long getSpentTime(int type, long currentTime) {
        long spentTime = 0;
        switch (type) {
            case TIME_TYPE_LEFT_SPENT_TIME:
                if (status == STATUS_LEFT_START || status == STATUS_BOTH_START) {
                    spentTime = leftSpentTime + (currentTime - lastLeftResumeTime);
                } else {
                    spentTime = leftSpentTime;
                }
                break;
            case TIME_TYPE_RIGHT_SPENT_TIME:
                if (status == STATUS_RIGHT_START || status == STATUS_BOTH_START) {
                    spentTime = rightSpentTime + (currentTime - lastRightResumeTime);
                } else {
                    spentTime = rightSpentTime;
                }
                break;

            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
                spentTime = -1;
                break;

            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                spentTime = -1;
                break;

            // The total is wall-clock pumping time: left plus right minus the overlap, plus any
            // live segment. Example: left runs 0–60 s and rightStart at 60 s stores leftSpentTime
            // 60 000. At 100 s in RIGHT_START this gives 60 000 + 0 - 0 + (100 000 - 60 000) = 100
            // 000 ms.
            case TIME_TYPE_TOTAL_SPENT_TIME:
                if (status == STATUS_START) {
                    spentTime = currentTime - startTime;
                } else if (status == STATUS_RIGHT_START) {
                    //각 누적치 합산
                    spentTime = leftSpentTime + rightSpentTime;
                    //동시 시작 누적치 빼기
                    spentTime = spentTime - bothSpentTime;
                    spentTime += (currentTime - lastRightResumeTime);
                } else if (status == STATUS_LEFT_START) {
                    //각 누적치 합산
                    spentTime = leftSpentTime + rightSpentTime;
                    //동시 시작 누적치 빼기
                    spentTime = spentTime - bothSpentTime;
                    spentTime += (currentTime - lastLeftResumeTime);
                } else if (status == STATUS_BOTH_START) {
                    // Both live segments are added and their shared part since lastBothResumeTime
                    // is taken off once. Example: left resumed at 0 s and both started at 30 s,
                    // which sets lastRightResumeTime and lastBothResumeTime to 30 s. At 50 s this
                    // gives 20 000 + 50 000 - 20 000 = 50 000 ms, the 50 s elapsed.
                    spentTime = 0 + (currentTime - lastRightResumeTime);
                    spentTime += (currentTime - lastLeftResumeTime);
                    //동시 시작 누적치 빼기
                    spentTime = spentTime - (currentTime - lastBothResumeTime);
                    spentTime += leftSpentTime;
                    spentTime += rightSpentTime;
                    spentTime = spentTime - bothSpentTime;
                } else if (prevStatus == STATUS_START && (status == STATUS_END)) {
                    // A session finished straight from START has zeroed side totals, so its length
                    // is endTime - startTime.
                    spentTime = this.endTime - this.startTime;
                } else if (status == STATUS_LEFT_STOP || status == STATUS_RIGHT_STOP || status == STATUS_END || status == STATUS_PAUSE) {
                    //각 누적치 합산
                    spentTime = leftSpentTime + rightSpentTime;
                    //동시 시작 누적치 빼기
                    spentTime = spentTime - bothSpentTime;
                } else {
                    // IDLE and any unlisted status show zero.
                    spentTime = 0;
                }
                break;

            default:
                spentTime = 0;
                break;
        }

        return spentTime;
    }

    /**
     * MSG types return a waiting text chosen by whether that side is running or the session is
     * just started; all other types are formatted from getSpentTime.
     */
    public String getSpentTimeString(int type, long currentTime) {
        if (type == TIME_TYPE_LEFT_SPENT_TIME_MSG) {
            if (status == STATUS_START || status == STATUS_LEFT_START || status == STATUS_BOTH_START) {
                return ctx.getString(R.string.waiting_for_stop);
            } else {
                return ctx.getString(R.string.waiting_for_resume);
            }
        } else if (type == TIME_TYPE_RIGHT_SPENT_TIME_MSG) {
            if (status == STATUS_START || status == STATUS_RIGHT_START || status == STATUS_BOTH_START) {
                return ctx.getString(R.string.waiting_for_stop);
            } else {
                return ctx.getString(R.string.waiting_for_resume);
            }
        } else {
            long spentTime = getSpentTime(type, currentTime);

            // Time expired 2hour = 2 * 60 * 60 * 1000
            if(spentTime > 7200000) {
                return ctx.getString(R.string.time_expired);
            }

            // A negative value, e.g. when currentTime is earlier than a resume time, is logged and
            // shown as zero.
            if (spentTime < 0) {
                Log.e(TAG, "spentTime < 0");
                spentTime = 0;
            }

            // Splits the value into hours, remaining minutes and seconds. 3 723 000 ms gives 1 h,
            // 2 min, 3 s and uses the format with hours; 125 000 ms gives 0 h, so the
            // minutes:seconds format shows 2 and 5.
            long hours = TimeUnit.MILLISECONDS.toHours(spentTime);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(spentTime - TimeUnit.HOURS.toMillis(hours));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(spentTime - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

            if (hours > 0) {
                return ctx.getString(R.string.format_time_digital_clock_type_2, hours, minutes, seconds);
            } else {
                return ctx.getString(R.string.format_time_digital_clock_hour_min, minutes, seconds);
            }
        }
    }

    /**
     * True for every defined status except IDLE and END.
     */
    public boolean isPlaying() {
        return (status == STATUS_START
                || status == STATUS_LEFT_STOP
                || status == STATUS_RIGHT_STOP
                || status == STATUS_LEFT_START
                || status == STATUS_RIGHT_START
                || status == STATUS_PAUSE
                || status == STATUS_BOTH_START
               );
    }

    /**
     * Resumes the left side. The position counter rises when the previous status was not LEFT_STOP
     * and left was not resumed after right, e.g. when switching from RIGHT_START; coming from
     * LEFT_STOP it never counts.
     */
    public void leftStart() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_START;

        // 갑자기 오른쪽이 시작하지 않았고, 오른쪽에서 왼쪽으로 변경된 경우
        if (prevStatus != STATUS_LEFT_STOP && lastLeftResumeTime <= lastRightResumeTime) {
            countOfPositionChange++;
            Log.d(TAG, "countOfPositionChange +1 =>" + countOfPositionChange);
        }
        lastLeftResumeTime = currentTime;
        // From either STOP status or PAUSE no segment is running, so only the new resume time is
        // needed. From RIGHT_START the right segment ends now and goes into rightSpentTime. Any
        // other status, START included, is logged and accumulates nothing.
        if (prevStatus == STATUS_LEFT_STOP || prevStatus == STATUS_RIGHT_STOP || prevStatus == STATUS_PAUSE) {
            // just left stop --> start
        } else if (prevStatus == STATUS_RIGHT_START) {
            rightSpentTime += (currentTime - lastRightResumeTime);
        } else {
            Log.d(TAG, "Unexpected status: " + prevStatus + "->" + status);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Ends the opening START segment as left time: the time since startTime goes into
     * leftSpentTime and endTime becomes now. From any other status only status and endTime change.
     */
    public void leftStop() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_STOP;

        this.endTime = currentTime;

        if (prevStatus == STATUS_START) {
            leftSpentTime += (currentTime - startTime);
        } else {
            Log.d(TAG, "Unexpected status: " + prevStatus + "->" + status);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    // load한 status 값이 END일 경우 초기화 : init()
    public void loadStatus() {
        // With an empty babyId this only resets and does not notify. Otherwise a missing entry
        // makes jsonString null and Gson returns null, which sends updateFromStopWatchData into
        // the legacy migration.
        if (TextUtils.isEmpty(babyId)) {
            init();
        } else {
            Log.d(TAG, "loadStatus() : babyId = " + babyId);
            SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local",
                    Context.MODE_PRIVATE);
            String jsonString = pref.getString(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + babyId, null);

            Log.d(TAG, "loadStatus: jsonString = " + jsonString);

            Gson gson = new Gson();

            StopWatchData stopWatchData = gson.fromJson(jsonString, StopWatchData.class);
            updateFromStopWatchData(stopWatchData);
            Log.d(TAG, "stopWatchData loadStatus() status=" + status);
            if (status == STATUS_END) {
                init();
            }
            // use master UI statusChanged() notification & refresh UI according to this status
            statusChangeListener.statusChanged(this);
        }
    }
    /**
     * Closes whichever segments are running into their totals and sets endTime. From BOTH_START
     * all three windows close, so the total can still subtract the overlap.
     */
    public void pause() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_PAUSE;

        this.endTime = currentTime;

        if (prevStatus == STATUS_LEFT_START) {
            leftSpentTime += (currentTime - lastLeftResumeTime);
        } else if (prevStatus == STATUS_RIGHT_START) {
            rightSpentTime += (currentTime - lastRightResumeTime);
        // 동시에 수유를 한후에 pause를 호출한 경우
        } else if (prevStatus == STATUS_BOTH_START) {
            leftSpentTime += (currentTime - lastLeftResumeTime);
            rightSpentTime += (currentTime - lastRightResumeTime);
            bothSpentTime += (currentTime - lastBothResumeTime);
        } else {
            Log.d(TAG, "Unexpected status: " + prevStatus + "->" + status);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Unlike init alone, this also overwrites the saved entry with the idle state.
     */
    public void reset() {
        init();
        saveStatus();
        // use master  UI statusChanged() notification & refresh UI according to this status
        statusChangeListener.statusChanged(this);
    }
    /**
     * Mirrors leftStart for the right side. The counter check uses >=, so with equal resume times,
     * as after start, it passes.
     */
    public void rightStart() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_START;

        // 좌측이 start하지 않은 상황에서 우측이 변경된 경우에만 체크
        if (prevStatus != STATUS_RIGHT_STOP && lastLeftResumeTime >= lastRightResumeTime) {
            countOfPositionChange++;
            Log.d(TAG, "countOfPositionChange +1 =>" + countOfPositionChange);

        }
        lastRightResumeTime = currentTime;

        if (prevStatus == STATUS_RIGHT_STOP || prevStatus == STATUS_LEFT_STOP || prevStatus == STATUS_PAUSE) {
            // just right stop --> start
        } else if (prevStatus == STATUS_LEFT_START) {
            leftSpentTime += (currentTime - lastLeftResumeTime);
        } else {
            Log.d(TAG, "Unexpected status: " + prevStatus + "->" + status);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Mirrors leftStop: from START the time since startTime becomes right time.
     */
    public void rightStop() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_STOP;

        this.endTime = currentTime;

        if (prevStatus == STATUS_START) {
            rightSpentTime += (currentTime - startTime);
        } else {
            Log.d(TAG, "Unexpected status: " + prevStatus + "->" + status);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }
    /**
     * Writes the state as JSON under the prefix plus babyId; apply returns before the write
     * reaches disk. Passing StopWatchData.class makes Gson serialize that declared type's fields,
     * which leaves out this subclass's ctx and listener.
     */
    public void saveStatus() {
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        Gson gson = new Gson();
        String jsonString = gson.toJson(this, StopWatchData.class);

        Log.d(TAG, "saveStatus(): jsonString = " + jsonString);
        editor.putString(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + babyId, jsonString).apply();
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        statusChangeListener = listener;
    }
    /**
     * Begins a new session at the given currentTime instead of reading the clock. It clears the
     * totals, resume times, end time and position counter and stores tempId, leaving activityId
     * and keyIdOfDB untouched.
     */
    public void start(String tempId, long currentTime) {
        prevStatus = status;
        status = STATUS_START;

        startTime = currentTime;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;
        this.tempId = tempId;
        countOfPositionChange = 0;
        Log.d(TAG, "countOfPositionChange = " + countOfPositionChange);

        lastBothResumeTime = 0;
        bothSpentTime = 0;
        bothAtOnce = false;

        saveStatus();
        statusChangeListener.statusChanged(this);
    }
}
