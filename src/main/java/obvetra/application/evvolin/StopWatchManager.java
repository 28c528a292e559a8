/*
 * Runs five stopwatch panels in a list header, one for each record type: "breast_feeding",
 * "pumped_milk", "pumping", "dried_milk" and "sleep". Their switches live in the "evvolin_pref"
 * shared preferences. A host calls the constructor and then onCreate, which builds the panels,
 * followed by onRefresh, onResume and onPause; other public methods use the panels directly and
 * need onCreate first. When a record is added, checkAndAddNewEvent may ask to close running
 * feeding stopwatches, and addStopWatch starts the matching panel. A background thread, started
 * and stopped by the panels through a shared listener, redraws every panel about once a second. On
 * save, updateDailyRecordItemFromStopWatch copies position, minutes, amount and end time into the
 * record.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.StopWatchBasic;
import obvetra.application.evvolin.model.StopWatchMotherMilk;
import obvetra.application.evvolin.model.StopWatchPump;
import obvetra.application.evvolin.ui.DailyItemStopWatch.DryMilkStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkBottleStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.PumpStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.SleepStopWatchView;

/**
 * The panel fields stay null until onCreate runs, and almost every method calls them without a
 * check, so nothing but the constructor and getTargetHeaderView may be used before onCreate.
 */
public class StopWatchManager {

    /**
     * One minute in milliseconds, 60,000, used two ways: as the least time a breast or pump side
     * must reach to count as used, and as the factor that turns stored minutes back into
     * milliseconds when an end time is rebuilt.
     */
    public static final long THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS = 1000 * 60;

    /**
     * Used when PREF_KEY_USE_STOP_WATCH_FEATURE is absent; with true, addStopWatch and
     * checkAndAddNewEvent go on to the gesture check.
     */
    public static final boolean DEFAULT_USE_STOP_WATCH_FEATURE = true;

    /**
     * Values stored under PREF_KEY_STOPWATCH_GESTURE_TYPE. A stopwatch starts only on a long click
     * when the stored value is GESTURE_TYPE_LONG_PRESS, and only on a short click for any other
     * stored value. With nothing stored, long press applies.
     */
    public static final int GESTURE_TYPE_LONG_PRESS = 0;
    public static final int GESTURE_TYPE_SHORT_PRESS = 1;

    /**
     * Keys in the "evvolin_pref" file. This key also marks the first-run guide as seen:
     * initQuickPanelForGuide skips the guide as soon as the key exists, whatever value it holds.
     */
    public static final String PREF_KEY_USE_STOP_WATCH_FEATURE = "UseStopWatchFeature";
    /**
     * Per-type switches read by addStopWatch, checkAndAddNewEvent and startStopWatchUpdater, and
     * written in this class only by the settings dialog listener; each falls back to the matching
     * StopWatchSettingsDialog default.
     */
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK = "UseStopWatchForMotherMilk";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE = "UseStopWatchForMotherMilkBottle";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK = "UseStopWatchForDryMilk";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP = "UseStopWatchForMotherMilkPump";
    public static final String PREF_KEY_USE_STOP_WATCH_FOR_SLEEP = "UseStopWatchForSleep";
    /**
     * Holds GESTURE_TYPE_LONG_PRESS or GESTURE_TYPE_SHORT_PRESS as an int, written from the
     * settings dialog's radio group.
     */
    public static final String PREF_KEY_STOPWATCH_GESTURE_TYPE = "StopwatchGestureType";

    public static final String TAG = "StopWatchManager";

    /**
     * Set by onCreate, not by the constructor. It is the AlertDialog context in
     * checkAndAddNewEvent and is handed to the panels in init and updateUi.
     */
    private Activity activity;
    private Context mContext;
    /**
     * Must be a ViewGroup, because the guide and every panel are added to it through a cast. The
     * updater thread exits at once if it is null.
     */
    private View mListHeaderView;
    /**
     * Each panel field is assigned only in its initQuickPanel method, which onCreate calls. This
     * class reads each panel's stopwatch model through the panel's getter.
     */
    private MotherMilkStopWatchView mMotherMilkStopWatchView;
    private MotherMilkBottleStopWatchView mMotherMilkBottleStopWatchView;
    private DryMilkStopWatchView mDryMilkStopWatchView;
    private PumpStopWatchView mPumpStopWatchView;
    private SleepStopWatchView mSleepStopWatchView;
    /**
     * Passed to every panel's init; this class never calls its methods itself.
     */
    private OnStopWatchDataListener onStopWatchDataListener;

    /**
     * Only stores the context and header and builds the fade-in animation; no panel exists until
     * onCreate.
     */
    public StopWatchManager(Context c, View listHeaderView) {
        this.mContext = c;
        this.mListHeaderView = listHeaderView;

        // Opacity goes from 0 to 1 over 300 ms on an accelerating curve, so the view starts faint
        // and brightens faster toward the end. One instance is shared by the guide and every
        // stopwatch start.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setDuration(300);
    }

    /**
     * Sends the same flag to all five panels, so every panel must already exist. Only onPause
     * calls it, with false.
     */
    private void enableQuickPanel(boolean val) {
        mMotherMilkStopWatchView.enableQuickPanelForMotherMilk(val);
        mMotherMilkBottleStopWatchView.enableQuickPanelForMotherMilkBottle(val);
        mPumpStopWatchView.enableQuickPanelForPump(val);
        mDryMilkStopWatchView.enableQuickPanelForDryMilk(val);
        mSleepStopWatchView.enableQuickPanelForSleep(val);
    }

    /**
     * Builds the panel and adds it to the header before init runs. Like the bottle panel, init
     * here also takes the activity, which onCreate has stored by this point.
     */
    private void initQuickPanelForDryMilk() {
        mDryMilkStopWatchView = new DryMilkStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mDryMilkStopWatchView);

        mDryMilkStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    /**
     * Shows the first-run guide only while PREF_KEY_USE_STOP_WATCH_FEATURE is absent. Confirming
     * it stores true under that key, hides the guide container and tells the host through
     * onDismiss, so the guide never appears again.
     */
    private void initQuickPanelForGuide(final OnGuideListener onGuideListener) {
        if (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).contains(PREF_KEY_USE_STOP_WATCH_FEATURE)) {
            return;
        }

        // A throwaway LinearLayout is the parent with attachToRoot false. The inflated view gets
        // layout params from that parent type without joining it, and is then added to the header.
        View v = LayoutInflater.from(mContext).inflate(R.layout.stopwatch_guide, new LinearLayout(mContext), false);
        ((ViewGroup) mListHeaderView).addView(v);

        v.startAnimation(fadeInAnimation);
        // The confirm button is found through the header, which now holds the inflated guide.
        mListHeaderView.findViewById(R.id.confirmQuickPanelGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes the in-memory value at once and saves to disk in the background, so
                // the next contains check already sees the key.
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FEATURE, true).apply();
                ((ViewGroup) mListHeaderView.findViewById(R.id.stopwatch_layout_for_guide)).setVisibility(View.GONE);

                // onGuideListener is captured from onCreate; it is called only on this confirm
                // click, not when the settings dialog hides the guide.
                onGuideListener.onDismiss();
            }
        });
    }

    /**
     * Panels are added after the guide in the order onCreate calls these methods, which fixes
     * their order among the header's children.
     */
    private void initQuickPanelForMotherMilk() {
        mMotherMilkStopWatchView = new MotherMilkStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mMotherMilkStopWatchView);

        mMotherMilkStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    /**
     * Bottle panel, built like the dry milk panel: it is added to the header and then given the
     * activity and both listeners in init.
     */
    private void initQuickPanelForMotherMilkBottle() {
        mMotherMilkBottleStopWatchView = new MotherMilkBottleStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mMotherMilkBottleStopWatchView);

        mMotherMilkBottleStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    /**
     * The pump and sleep panels take only the two listeners in init, like the mother milk panel.
     */
    private void initQuickPanelForPump() {
        mPumpStopWatchView = new PumpStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mPumpStopWatchView);

        mPumpStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    private void initQuickPanelForSleep() {
        mSleepStopWatchView = new SleepStopWatchView(mContext);
        ((ViewGroup) mListHeaderView).addView(mSleepStopWatchView);

        mSleepStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
    }

    /**
     * Re-runs init with the current listeners, then calls loadStatus to restore the panel's
     * stopwatch; onRefresh does this for all five panels.
     */
    private void refreshQuickPanelForDryMilk() {
        mDryMilkStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
        mDryMilkStopWatchView.loadStatus();
    }

    private void refreshQuickPanelForMotherMilk() {
        mMotherMilkStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
        mMotherMilkStopWatchView.loadStatus();
    }

    private void refreshQuickPanelForMotherMilkBottle() {
        mMotherMilkBottleStopWatchView.init(activity, onStopWatchUpdaterListener, onStopWatchDataListener);
        mMotherMilkBottleStopWatchView.loadStatus();
    }

    private void refreshQuickPanelForPump() {
        mPumpStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
        mPumpStopWatchView.loadStatus();
    }

    private void refreshQuickPanelForSleep() {
        mSleepStopWatchView.init(onStopWatchUpdaterListener, onStopWatchDataListener);
        mSleepStopWatchView.loadStatus();
    }

    /**
     * The one updater thread. A thread that finds it is no longer equal to this field leaves its
     * loop, so assigning a new thread retires the old one.
     */
    private Thread mStopWatchUpdateThread = null;
    /**
     * True when no updater should run. It starts true, is cleared only when a new thread is
     * created, and is set again by stopStopWatchUpdater. The updater thread reads it on every
     * loop.
     */
    private boolean doFinishStopWatchUpdater = true;

    /**
     * Synchronized on the manager, so two start requests cannot both create a thread. The per-type
     * switches are read fresh on each call, so a change made in settings applies at the next
     * start.
     */
    private synchronized void startStopWatchUpdater() {
        boolean useStopWatchForMotherMilk = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
        boolean useStopWatchForMotherMilkBottle = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
        boolean useStopWatchForMotherMilkPump = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE);
        boolean useStopWatchForDryMilk = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK, StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
        boolean useStopWatchForSleep = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, StopWatchSettingsDialog.DEFAULT_SLEEP_STOP_WATCH_USAGE);

        // With every type switched off, the updater is asked to stop without force, so it ends
        // only if no stopwatch is playing.
        if (!useStopWatchForMotherMilk && !useStopWatchForMotherMilkBottle && !useStopWatchForMotherMilkPump && !useStopWatchForDryMilk && !useStopWatchForSleep) {
            stopStopWatchUpdater();
            return;
        }

        // A live updater that has not been told to finish is interrupted rather than replaced.
        // This cuts its sleep short so the panels redraw at once, and only one updater thread is kept.
        if (mStopWatchUpdateThread != null && mStopWatchUpdateThread.isAlive() && !doFinishStopWatchUpdater) {
            if (!mStopWatchUpdateThread.isInterrupted()) {
                mStopWatchUpdateThread.interrupt();
            }
        } else {
            // The flag is cleared before the field is replaced and the thread started, so the new
            // thread passes its first loop check. A thread left over from an earlier stop sees it
            // no longer matches the field and exits.
            doFinishStopWatchUpdater = false;
            mStopWatchUpdateThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The header is checked once at thread start. The panels are then redrawn from
                    // this background thread, with the activity passed to each updateUi call.
                    if (mListHeaderView == null) {
                        Log.e(TAG, "mListHeaderView is null!");
                        return;
                    }

                    // The name is T plus the last three digits of the current millis; for example,
                    // 1,700,000,123,456 gives T456. It appears only in debug logs, so two threads
                    // can share a name.
                    String curThreadName = "T" + System.currentTimeMillis() % 1000;
                    Thread.currentThread().setName(curThreadName);
                    if (BuildConfig.DEBUG) Log.d(TAG, "StopWatchUpdater " + curThreadName + "is created!");

                    // target is the time of the last blink change, and intervalCount counts those
                    // changes.
                    long target = System.currentTimeMillis();
                    long intervalCount = 0;

                    if (BuildConfig.DEBUG) Log.d(TAG, "StopWatchUpdater " + Thread.currentThread().getName() + " runs! doFinishStopWatchUpdater=" + doFinishStopWatchUpdater);

                    // The loop has two exits: the finish flag, or a newer thread taking
                    // mStopWatchUpdateThread.
                    while (!doFinishStopWatchUpdater && Thread.currentThread() == mStopWatchUpdateThread) {
                        long millis = System.currentTimeMillis();

                        // The blink phase toggles when more than 700 ms have passed since the last
                        // toggle. With ticks about 1000 ms apart, every tick flips it. At 0 ms the
                        // count is 0 and blinkOn is true; at 1000 ms the count is 1 and it is
                        // false; at 2000 ms it is true again. A tick woken early by an interrupt,
                        // say 100 ms later, keeps the current phase.
                        if (millis - target > 700) {
                            intervalCount++;
                            target = millis;
                        }

                        // An even count means the blinking part is shown.
                        boolean blinkOn = intervalCount % 2 == 0;

                        if (BuildConfig.DEBUG) Log.d(TAG, curThreadName + " StopWatchUpdater: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, millis));

                        // All five panels get the same timestamp and phase, so they show the same
                        // moment and blink together.
                        mMotherMilkStopWatchView.updateUi(activity, millis, blinkOn);
                        mMotherMilkBottleStopWatchView.updateUi(activity, millis, blinkOn);
                        mPumpStopWatchView.updateUi(activity, millis, blinkOn);
                        mDryMilkStopWatchView.updateUi(activity, millis, blinkOn);
                        mSleepStopWatchView.updateUi(activity, millis, blinkOn);

                        // The thread sleeps for the rest of the second so ticks stay about 1000 ms
                        // apart; 120 ms of work leaves 880 ms. Work longer than a second gives a
                        // negative value, which becomes a full second. A value above 1000,
                        // possible if the clock moved back, is clamped to 1000.
                        long sleepTime = 1000 - (System.currentTimeMillis() - millis);
                        if (BuildConfig.DEBUG) Log.d(TAG, "processingTime = " + (System.currentTimeMillis() - millis));
                        if (sleepTime < 0) sleepTime = 1000;
                        if (sleepTime > 1000) sleepTime = 1000;

                        // Interrupts from startStopWatchUpdater and stopStopWatchUpdater land
                        // here. The exception is dropped, and the loop condition then decides
                        // whether to redraw at once or exit.
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            });
            mStopWatchUpdateThread.start();
        }
    }

    /**
     * The non-forced stop used by the updater listener and startStopWatchUpdater; the thread ends
     * only when no stopwatch is playing.
     */
    private void stopStopWatchUpdater() {
        stopStopWatchUpdater(false);
    }

    /**
     * Package-private and assigned in the constructor; used by initQuickPanelForGuide and by each
     * start in addStopWatch.
     */
    AlphaAnimation fadeInAnimation;

    /**
     * Starts the stopwatch for a newly created record when the feature switch, the gesture and the
     * record type's switch all allow it. A non-idle stopwatch of that type is reset first, so each
     * type has one stopwatch, bound to the newest record's temp id. Later lookups by tempId find
     * it through that id. Record types other than the five listed do nothing.
     */
    public void addStopWatch(DailyRecordItem newRecord, boolean isLongClick) {

        if (!mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FEATURE, StopWatchManager.DEFAULT_USE_STOP_WATCH_FEATURE)) {
            return;
        }

        // Returns when the click kind does not match the stored gesture. For example, a stored
        // GESTURE_TYPE_SHORT_PRESS with isLongClick true gives true != false, so no stopwatch
        // starts.
        if (isLongClick != (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(StopWatchManager.PREF_KEY_STOPWATCH_GESTURE_TYPE, StopWatchManager.GESTURE_TYPE_LONG_PRESS) == GESTURE_TYPE_LONG_PRESS)) {
            // do not add stopwatch
            return;
        }

        if ("breast_feeding".equals(newRecord.getType())) {
            if (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE)) {
                // Any non-idle stopwatch of this type is cleared before start, so the new record
                // replaces it instead of running alongside it.
                if (mMotherMilkStopWatchView.getStopWatchMotherMilk().status != StopWatchMotherMilk.STATUS_IDLE) {
                    mMotherMilkStopWatchView.reset();
                }
                mMotherMilkStopWatchView.start(newRecord.getTempId(), newRecord.getMillis());
                mMotherMilkStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(TAG, "Add Activity", "StopWatch MotherMilk");
            }
        } else if ("pumped_milk".equals(newRecord.getType())) {
            if (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE)) {
                StopWatchBasic stopWatch = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
                if (stopWatch.status != StopWatchBasic.STATUS_IDLE) {
                    mMotherMilkBottleStopWatchView.reset();
                }
                // The bottle amount starts as the stored default for "pumped_milk", held as text
                // from Float.toString and set before start. updateDailyRecordItemFromStopWatch
                // parses it back with Util.parseFloatByLocale.
                String defaultAmount = Float.toString(AmountPref.getAmountFromPref(mContext, "pumped_milk"));
                stopWatch.setSubData(defaultAmount);
                mMotherMilkBottleStopWatchView.start(newRecord.getTempId(), newRecord.getMillis());
                mMotherMilkBottleStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(TAG, "Add Activity", "StopWatch MotherMilkBottle");
            }
        } else if ("pumping".equals(newRecord.getType())) {
            if (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE)) {
                if (mPumpStopWatchView.getStopWatchPump().status != StopWatchPump.STATUS_IDLE) {
                    mPumpStopWatchView.reset();
                }
                mPumpStopWatchView.start(newRecord.getTempId(), newRecord.getMillis());
                mPumpStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(TAG, "Add Activity", "StopWatch Pump");
            }
        } else if ("dried_milk".equals(newRecord.getType())) {
            if (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK, StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE)) {
                StopWatchBasic stopWatch = mDryMilkStopWatchView.getStopWatchDryMilk();
                if (stopWatch.status != StopWatchBasic.STATUS_IDLE) {
                    mDryMilkStopWatchView.reset();
                }
                // Same seeding as the bottle branch, using the "dried_milk" default amount.
                String defaultAmount = Float.toString(AmountPref.getAmountFromPref(mContext, "dried_milk"));
                stopWatch.setSubData(defaultAmount);
                mDryMilkStopWatchView.start(newRecord.getTempId(), newRecord.getMillis());
                mDryMilkStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(TAG, "Add Activity", "StopWatch DryMilk");
            }
        } else if ("sleep".equals(newRecord.getType())) {
            if (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, StopWatchSettingsDialog.DEFAULT_SLEEP_STOP_WATCH_USAGE)) {
                StopWatchBasic stopWatch = mSleepStopWatchView.getStopWatchSleep();
                if (stopWatch.status != StopWatchBasic.STATUS_IDLE) {
                    mSleepStopWatchView.reset();
                }

                mSleepStopWatchView.start(newRecord.getTempId(), newRecord.getMillis());
                // The record's sleep value is copied into subType after start.
                // updateDailyRecordItemFromStopWatch writes it back to the record as its sleep
                // type.
                stopWatch.setSubType(newRecord.getSleep());
                mSleepStopWatchView.startAnimation(fadeInAnimation);

                Util.sendGAEvent(TAG, "Add Activity", "StopWatch Sleep");
            }
        }

    }

    /**
     * Result of checkAndAddNewEvent. onSuccess carries the event type to add; onCancel means the
     * user declined to close the running feeding stopwatches.
     */
    public interface CheckResultCallback {
        public void onSuccess(String newType);

        public void onCancel();
    }

    /**
     * Decides whether the new event may be added now. Every path except the dialog calls onSuccess
     * at once. Only "breast_feeding", "pumped_milk" and "dried_milk" with their switch on are
     * checked against the running feeding stopwatches; pump and sleep stopwatches never block. The
     * dialog is built on activity, so onCreate must have run.
     */
    public void checkAndAddNewEvent(final String newEventType, boolean isLongClick, final CheckResultCallback checkResultCallback) {
        final ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);

        // With the feature off, the event is still added, just without any stopwatch check.
        if (!mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FEATURE, StopWatchManager.DEFAULT_USE_STOP_WATCH_FEATURE)) {
            checkResultCallback.onSuccess(newEventType); // if not using stop watch; add new Event anyway
            return;
        }

        // Same gesture rule as addStopWatch, but here a mismatch still adds the event and only
        // skips the check.
        if (isLongClick != (mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(StopWatchManager.PREF_KEY_STOPWATCH_GESTURE_TYPE, StopWatchManager.GESTURE_TYPE_LONG_PRESS) == GESTURE_TYPE_LONG_PRESS)) {
            // do not add stopwatch; add new Event anyway
            checkResultCallback.onSuccess(newEventType);
            return;
        }

        // Only these three types are checked against each other; every other type goes straight to
        // onSuccess in the final else.
        if ("breast_feeding".equals(newEventType) || "pumped_milk".equals(newEventType) || "dried_milk".equals(newEventType)) {
            boolean useMotherMilk = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
            if ("breast_feeding".equals(newEventType) && !useMotherMilk) {
                checkResultCallback.onSuccess(newEventType); // if not using stopwatch for MotherMilk; add new Event anyway
                return;
            }
            boolean useMotherMilkBottle = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE, StopWatchSettingsDialog.DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
            if ("pumped_milk".equals(newEventType) && !useMotherMilkBottle) {
                checkResultCallback.onSuccess(newEventType); // if not using stopwatch for MotherMilkBottle; add new Event anyway
                return;
            }
            boolean useDryMilk = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK, StopWatchSettingsDialog.DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
            if ("dried_milk".equals(newEventType) && !useDryMilk) {
                checkResultCallback.onSuccess(newEventType); // if not using stopwatch for DryMilk; add new Event anyway
                return;
            }

            // Builds a comma-separated list of display names, from getStringByKey, for the playing
            // feeding stopwatches. The isEmpty checks put ", " only between entries; for example,
            // two playing stopwatches give "A, B".
            String listOfPlayingStopwatch = "";
            if (mMotherMilkStopWatchView.getStopWatchMotherMilk().isPlaying()) {
                if (!TextUtils.isEmpty(listOfPlayingStopwatch)) {
                    listOfPlayingStopwatch += ", ";
                }
                listOfPlayingStopwatch += dbHelper.getStringByKey(mContext, "breast_feeding");
            }
            if (mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle().isPlaying()) {
                if (!TextUtils.isEmpty(listOfPlayingStopwatch)) {
                    listOfPlayingStopwatch += ", ";
                }
                listOfPlayingStopwatch += dbHelper.getStringByKey(mContext, "pumped_milk");
            }
            if (mDryMilkStopWatchView.getStopWatchDryMilk().isPlaying()) {
                if (!TextUtils.isEmpty(listOfPlayingStopwatch)) {
                    listOfPlayingStopwatch += ", ";
                }
                listOfPlayingStopwatch += dbHelper.getStringByKey(mContext, "dried_milk");
            }

            // The dialog appears only when something is playing and the joined names do not
            // contain newEventType as a substring. Otherwise the event is added at once.
            if (!TextUtils.isEmpty(listOfPlayingStopwatch) && !listOfPlayingStopwatch.contains(newEventType)) {
                String newData = dbHelper.getStringByKey(mContext, newEventType);
                // The AlertDialog is built on activity rather than mContext, so it needs the
                // activity stored by onCreate.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.check_to_add_feeding_stopwatch);
                builder.setMessage(String.format(mContext.getString(R.string.want_to_add_new_stopwatch_s_after_closing_previous_stopwatch_s),
                        listOfPlayingStopwatch, newData));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining shows a toast and reports onCancel; no stopwatch is changed.
                        Util.showToast(activity, mContext.getString(R.string.not_added));
                        checkResultCallback.onCancel();
                    }
                });
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming finishes every playing feeding stopwatch, not only the ones
                        // of other types, and calls onSuccess only after all of them are finished.
                        if (mMotherMilkStopWatchView.getStopWatchMotherMilk().isPlaying()) {
                            mMotherMilkStopWatchView.getStopWatchMotherMilk().finishByReplacement();
                        }
                        if (mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle().isPlaying()) {
                            StopWatchBasic s = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
                            s.finishByReplacement();
                        }
                        if (mDryMilkStopWatchView.getStopWatchDryMilk().isPlaying()) {
                            StopWatchBasic s = mDryMilkStopWatchView.getStopWatchDryMilk();
                            s.finishByReplacement();
                        }
                        checkResultCallback.onSuccess(newEventType);
                    }
                });
                builder.show();
            } else {
                checkResultCallback.onSuccess(newEventType);
            }
        } else {
            checkResultCallback.onSuccess(newEventType);
        }
    }

    /**
     * Called once, when the user confirms the first-run guide.
     */
    public interface OnGuideListener {
        public void onDismiss();
    }

    /**
     * Handed unchanged to each panel's init; the panels, not this class, call these methods.
     */
    public interface OnStopWatchDataListener {
        public long onUpdateData(DailyRecordItem pNewRecord, boolean force);

        public DailyRecordItem onLoadData(String tempId);

        public void onGoToEdit(String tempId);

        public String getKeyTempIdFromLegacyInfo(long legacyStartTime, String legacyType);
    }

    /**
     * Lets a panel start the shared updater thread or ask it to stop; the stop is never forced.
     */
    public interface OnStopWatchUpdaterListener {
        public void onStartStopWatchUpdater();

        public void onStopStopWatchUpdater();
    }

    /**
     * One instance shared by all panels, so every request reaches the same thread field and the
     * same synchronized start.
     */
    private OnStopWatchUpdaterListener onStopWatchUpdaterListener = new OnStopWatchUpdaterListener() {
        @Override
        public void onStartStopWatchUpdater() {
            startStopWatchUpdater();
        }

        @Override
        public void onStopStopWatchUpdater() {
            stopStopWatchUpdater();
        }
    };

    /**
     * Same as the two-argument form with isOnlyIfPlaying false, so a matching stopwatch is reset
     * whatever its state.
     */
    public void clearStopWatchByTempId(String tempId) {
        clearStopWatchByTempId(tempId, false);
    }

    /**
     * Resets the first stopwatch whose tempId equals the given id, checked in the order
     * MotherMilk, Pump, MotherMilkBottle, DryMilk, Sleep; only that one is touched. A null or
     * empty id matches nothing. With isOnlyIfPlaying true, a matched stopwatch that is not playing
     * is left alone.
     */
    public void clearStopWatchByTempId(String tempId, boolean isOnlyIfPlaying) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchMotherMilk.tempId)) {
            if (!isOnlyIfPlaying || stopWatchMotherMilk.isPlaying()) {
                mMotherMilkStopWatchView.reset();
            }
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchPump.tempId)) {
            if (!isOnlyIfPlaying || stopWatchPump.isPlaying()) {
                mPumpStopWatchView.reset();
            }
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchMotherMilkBottle.tempId)) {
            if (!isOnlyIfPlaying || stopWatchMotherMilkBottle.isPlaying()) {
                mMotherMilkBottleStopWatchView.reset();
            }
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchDryMilk.tempId)) {
            if (!isOnlyIfPlaying || stopWatchDryMilk.isPlaying()) {
                mDryMilkStopWatchView.reset();
            }
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchSleep.tempId)) {
            if (!isOnlyIfPlaying || stopWatchSleep.isPlaying()) {
                mSleepStopWatchView.reset();
            }
        }
    }

    /**
     * Resets every playing stopwatch that started at or before startMillis. The checks are
     * independent, so several can reset at once. For example, with startMillis 5,000, a sleep
     * stopwatch playing since 3,000 is reset and a bottle one started at 7,000 is kept.
     */
    public void clearStopWatchByStartMillis(long startMillis) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (stopWatchMotherMilk.isPlaying() && stopWatchMotherMilk.startTime <= startMillis) {
            mMotherMilkStopWatchView.reset();
        }
        if (stopWatchMotherMilkBottle.isPlaying() && stopWatchMotherMilkBottle.startTime <= startMillis) {
            mMotherMilkBottleStopWatchView.reset();
        }
        if (stopWatchPump.isPlaying() && stopWatchPump.startTime <= startMillis) {
            mPumpStopWatchView.reset();
        }
        if (stopWatchDryMilk.isPlaying() && stopWatchDryMilk.startTime <= startMillis) {
            mDryMilkStopWatchView.reset();
        }
        if (stopWatchSleep.isPlaying() && stopWatchSleep.startTime <= startMillis) {
            mSleepStopWatchView.reset();
        }
    }

    public View getTargetHeaderView() {
        return mListHeaderView;
    }

    /**
     * Stores the activity and data listener before building panels, because the panel init calls
     * read both fields. The guide, when shown, is added before the five panels.
     */
    public void onCreate(Activity activity, OnStopWatchDataListener onStopWatchDataListener, OnGuideListener onGuideListener) {
        this.activity = activity;
        this.onStopWatchDataListener = onStopWatchDataListener;

        initQuickPanelForGuide(onGuideListener);
        initQuickPanelForMotherMilk();
        initQuickPanelForMotherMilkBottle();
        initQuickPanelForDryMilk();
        initQuickPanelForPump();
        initQuickPanelForSleep();
    }

    /**
     * Disables every panel and forces the updater to stop, even while stopwatches are playing. The
     * thread wakes from its sleep and exits.
     */
    public void onPause() {
        enableQuickPanel(false);
        stopStopWatchUpdater(true);
    }

    /**
     * Re-inits each panel with the current listeners and reloads its status.
     */
    public void onRefresh() {
        refreshQuickPanelForMotherMilk();
        refreshQuickPanelForMotherMilkBottle();
        refreshQuickPanelForPump();
        refreshQuickPanelForDryMilk();
        refreshQuickPanelForSleep();
    }

    /**
     * Reloads each panel's stored status without re-running init.
     */
    public void onResume() {
        mMotherMilkStopWatchView.loadStatus();
        mMotherMilkBottleStopWatchView.loadStatus();
        mPumpStopWatchView.loadStatus();
        mDryMilkStopWatchView.loadStatus();
        mSleepStopWatchView.loadStatus();
    }

    /**
     * Fills pNewRecord from the stopwatch of its type when tempId matches that stopwatch's tempId,
     * and returns the same object; in any other case the record comes back untouched. Minutes come
     * from TimeUnit.toMinutes, which rounds down, so 119,999 ms is 1 minute.
     */
    public DailyRecordItem updateDailyRecordItemFromStopWatch(String tempId, DailyRecordItem pNewRecord) {
        String type = pNewRecord.getType();
        // Default end time. Each branch may replace it with the stored endTime or a capped value.
        long end = System.currentTimeMillis();

        if ("breast_feeding".equals(type)) {
            StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();

            // A null or empty tempId, or one belonging to another stopwatch, leaves the record as
            // it was.
            if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchMotherMilk.tempId)) {
                long left = stopWatchMotherMilk.getSpentTime(StopWatchMotherMilk.TIME_TYPE_LEFT_SPENT_TIME, end);
                long right = stopWatchMotherMilk.getSpentTime(StopWatchMotherMilk.TIME_TYPE_RIGHT_SPENT_TIME, end);
                // half a minute unless a side's start offset is known
                long newLeftWatchSavedMillis = 30000;
                long newRightWatchSavedMillis = 30000;
                // Position codes: "RTL" or "LTR" when both sides reach one minute with fewer than
                // two side changes; "B" with two or more changes; "L" or "R" when only one side
                // reaches a minute; "U" when neither does.
                if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS &&
                        right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {

                    // Fewer than two side changes means at most one switch, so the later resume
                    // time shows which side came second.
                    if (stopWatchMotherMilk.countOfPositionChange < 2) {
                        // Left resumed after right means right came first. Each side's extra is
                        // the milliseconds past the whole minute when that side began: the start
                        // time for the first side, and its own resume time for the second.
                        if (stopWatchMotherMilk.lastLeftResumeTime > stopWatchMotherMilk.lastRightResumeTime) {
                            pNewRecord.setPosition("RTL");
                            newLeftWatchSavedMillis = stopWatchMotherMilk.lastLeftResumeTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                            newRightWatchSavedMillis = stopWatchMotherMilk.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                        } else {
                            pNewRecord.setPosition("LTR");
                            newLeftWatchSavedMillis = stopWatchMotherMilk.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                            newRightWatchSavedMillis = stopWatchMotherMilk.lastRightResumeTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                        }
                    } else {
                        pNewRecord.setPosition("B");
                    }
                } else if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                    pNewRecord.setPosition("L");
                    // Only the left side counts. Its extra is the start's offset past the minute,
                    // for example 45,000, while right keeps its default.
                    newLeftWatchSavedMillis = stopWatchMotherMilk.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else if (right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                    pNewRecord.setPosition("R");
                    newRightWatchSavedMillis = stopWatchMotherMilk.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    pNewRecord.setPosition("U");
                }

                // With START only the first side counts: its start offset plus getSpentTime(TOTAL,
                // end), and the second side is zeroed. For example, an offset of 20,000 plus a
                // 130,000 ms run gives 150,000 ms, which is 2 minutes.
                if (stopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_START) {
                    long firstSideSpent = (stopWatchMotherMilk.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) + stopWatchMotherMilk.getSpentTime(StopWatchMotherMilk.TIME_TYPE_TOTAL_SPENT_TIME, end);
                    pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(firstSideSpent));
                    pNewRecord.setSpentTime2(0); // reset second-side's time
                } else {
                    // Each side's minutes include its extra; left 185,000 plus 30,000 gives
                    // 215,000, which is 3 minutes. A side under one minute still counts its extra,
                    // so right 50,000 plus 30,000 gives 1 minute.
                    pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(left + newLeftWatchSavedMillis));
                    pNewRecord.setSpentTime2((int) TimeUnit.MILLISECONDS.toMinutes(right + newRightWatchSavedMillis));
                }

                // Each side is capped at 120 minutes before the end time is worked out.
                if (pNewRecord.getSpentTime() > 120) {
                    pNewRecord.setSpentTime(120);
                }
                if (pNewRecord.getSpentTime2() > 120) {
                    pNewRecord.setSpentTime2(120);
                }

                // When the two sides reach 120 minutes together, end is rebuilt from the stored
                // minutes. For example, 90 and 50 give start plus 140 minutes, so the end agrees
                // with the recorded times, not the clock.
                if (pNewRecord.getSpentTime() + pNewRecord.getSpentTime2() >= 120) {
                    end = stopWatchMotherMilk.startTime + (pNewRecord.getSpentTime() + pNewRecord.getSpentTime2()) * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    // START, LEFT_START and RIGHT_START keep the call time as the end. Any other status uses the
                    // stopwatch's stored endTime.
                    if (stopWatchMotherMilk.status != StopWatchMotherMilk.STATUS_START &&
                            stopWatchMotherMilk.status != StopWatchMotherMilk.STATUS_LEFT_START &&
                            stopWatchMotherMilk.status != StopWatchMotherMilk.STATUS_RIGHT_START) {
                        end = stopWatchMotherMilk.endTime;
                    }

                    // The real span from start to end, in whole minutes, is checked against a
                    // 240-minute cap.
                    int totalSpentTime = (int) TimeUnit.MILLISECONDS.toMinutes(end - stopWatchMotherMilk.startTime);

                    // A 300-minute span, for example, ends at start plus 240 minutes.
                    if (totalSpentTime > 240) {
                        end = stopWatchMotherMilk.startTime + 240 * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                    }
                }

                pNewRecord.setEndMillis(end);
            }
        } else if ("pumped_milk".equals(type)) {
            // Single-timer branch: no sides, no offsets and no position are set.
            StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();

            if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchMotherMilkBottle.tempId)) {
                // subData holds the amount as text seeded by addStopWatch. It is saved with the
                // system volume unit from UnitUtils.
                String counter = stopWatchMotherMilkBottle.getSubData();
                pNewRecord.setAmountWithUnit(Util.parseFloatByLocale(counter), UnitUtils.getSystemVolumeUnit(mContext));
                // No start offset is added here, unlike the two-sided types, so the minutes are
                // the timer's own spent time rounded down.
                pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(stopWatchMotherMilkBottle.getSpentTime(end)));
                if (pNewRecord.getSpentTime() > 120) {
                    pNewRecord.setSpentTime(120);
                }
                pNewRecord.setSpentTime2(0); // reset second-side's time

                // For a single-timer stopwatch the spent time and the start-to-end span both cap
                // at 120 minutes. Any status other than START ends at the stored endTime.
                if (pNewRecord.getSpentTime() >= 120) {
                    // At the 120-minute cap the end is start plus 120 minutes, in step with the
                    // stored spent time.
                    end = stopWatchMotherMilkBottle.startTime + pNewRecord.getSpentTime() * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    if (stopWatchMotherMilkBottle.status != StopWatchBasic.STATUS_START) {
                        end = stopWatchMotherMilkBottle.endTime;
                    }

                    int totalSpentTime = (int) TimeUnit.MILLISECONDS.toMinutes(end - stopWatchMotherMilkBottle.startTime);

                    if (totalSpentTime > 120) {
                        end = stopWatchMotherMilkBottle.startTime + 120 * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                    }
                }
                pNewRecord.setEndMillis(end);

            }
        } else if ("pumping".equals(type)) {
            // Same steps as "breast_feeding", plus the both-at-once case and a different span cap.
            StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();

            if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchPump.tempId)) {
                long left = stopWatchPump.getSpentTime(StopWatchPump.TIME_TYPE_LEFT_SPENT_TIME, end);
                long right = stopWatchPump.getSpentTime(StopWatchPump.TIME_TYPE_RIGHT_SPENT_TIME, end);
                // half a minute unless a side's start offset is known
                long newLeftWatchSavedMillis = 30000;
                long newRightWatchSavedMillis = 30000;
                if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS &&
                        right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {


                    // A pump run on both sides at once is "BL=R" and keeps both 30,000 ms extras;
                    // the side-order rules below apply only when it is not.
                    if (stopWatchPump.bothAtOnce) {
                        pNewRecord.setPosition("BL=R");
                    } else if (stopWatchPump.countOfPositionChange < 2) {
                        if (stopWatchPump.lastLeftResumeTime > stopWatchPump.lastRightResumeTime) {
                            pNewRecord.setPosition("RTL");
                            newLeftWatchSavedMillis = stopWatchPump.lastLeftResumeTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                            newRightWatchSavedMillis = stopWatchPump.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                        } else {
                            pNewRecord.setPosition("LTR");
                            newLeftWatchSavedMillis = stopWatchPump.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                            newRightWatchSavedMillis = stopWatchPump.lastRightResumeTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                        }
                    } else {
                        pNewRecord.setPosition("B");
                    }
                } else if (left >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                    pNewRecord.setPosition("L");
                    newLeftWatchSavedMillis = stopWatchPump.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else if (right >= THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) {
                    pNewRecord.setPosition("R");
                    newRightWatchSavedMillis = stopWatchPump.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    pNewRecord.setPosition("U");
                }

                // Same as the "breast_feeding" branch: in STATUS_START only the first side's time
                // is kept, including its start offset.
                if (stopWatchPump.status == StopWatchPump.STATUS_START) {
                    long firstSideSpent = (stopWatchPump.startTime % THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS) + stopWatchPump.getSpentTime(StopWatchPump.TIME_TYPE_TOTAL_SPENT_TIME, end);
                    pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(firstSideSpent));
                    pNewRecord.setSpentTime2(0); // reset second-side's time
                } else {
                    pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(left + newLeftWatchSavedMillis));
                    pNewRecord.setSpentTime2((int) TimeUnit.MILLISECONDS.toMinutes(right + newRightWatchSavedMillis));
                }

                if (pNewRecord.getSpentTime() > 120) {
                    pNewRecord.setSpentTime(120);
                }
                if (pNewRecord.getSpentTime2() > 120) {
                    pNewRecord.setSpentTime2(120);
                }

                // Both sides pumped at once overlap, so the longer side is the time spent.
                int storedMinutes = stopWatchPump.bothAtOnce
                        ? Math.max(pNewRecord.getSpentTime(), pNewRecord.getSpentTime2())
                        : pNewRecord.getSpentTime() + pNewRecord.getSpentTime2();
                // For example, both-at-once sides of 45 and 44 minutes store 45, while the same
                // times taken in turn store 89. Only a total of 120 or more rebuilds end from
                // these minutes.
                if (storedMinutes >= 120) {
                    end = stopWatchPump.startTime + storedMinutes * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    if (stopWatchPump.status != StopWatchPump.STATUS_START &&
                            stopWatchPump.status != StopWatchPump.STATUS_LEFT_START &&
                            stopWatchPump.status != StopWatchPump.STATUS_RIGHT_START) {
                        end = stopWatchPump.endTime;
                    }

                    int totalSpentTime = (int) TimeUnit.MILLISECONDS.toMinutes(end - stopWatchPump.startTime);
                    // Real-span cap is 240 minutes for sides taken in turn and 120 for "BL=R",
                    // where both sides share one span.
                    int maxTimeInMinutes = 240;
                    if ("BL=R".equals(pNewRecord.getPosition())) {
                        maxTimeInMinutes = 120;
                    }

                    if (totalSpentTime > maxTimeInMinutes) {
                        end = stopWatchPump.startTime + maxTimeInMinutes * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                    }
                }

                // end is now the call time, the stored endTime, or a capped value, in that order
                // of precedence from the checks above.
                pNewRecord.setEndMillis(end);
            }
        } else if ("dried_milk".equals(type)) {
            // Same steps as the "pumped_milk" branch, using this type's stopwatch: amount from
            // subData, one timer capped at 120 minutes, and the span capped at 120 minutes.
            StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();

            if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchDryMilk.tempId)) {
                String counter = stopWatchDryMilk.getSubData();
                pNewRecord.setAmountWithUnit(Util.parseFloatByLocale(counter), UnitUtils.getSystemVolumeUnit(mContext));
                pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(stopWatchDryMilk.getSpentTime(end)));
                if (pNewRecord.getSpentTime() > 120) {
                    pNewRecord.setSpentTime(120);
                }
                pNewRecord.setSpentTime2(0); // reset second-side's time

                if (pNewRecord.getSpentTime() >= 120) {
                    end = stopWatchDryMilk.startTime + pNewRecord.getSpentTime() * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    if (stopWatchDryMilk.status != StopWatchBasic.STATUS_START) {
                        end = stopWatchDryMilk.endTime;
                    }

                    int totalSpentTime = (int) TimeUnit.MILLISECONDS.toMinutes(end - stopWatchDryMilk.startTime);

                    if (totalSpentTime > 120) {
                        end = stopWatchDryMilk.startTime + 120 * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                    }
                }

                pNewRecord.setEndMillis(end);
            }
        } else if ("sleep".equals(type)) {
            // Like the single-timer branches, but with no amount, and
            // ActivityRecordDatabaseHelper.MAX_SLEEP_TIME minutes instead of 120 as the cap.
            StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

            if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchSleep.tempId)) {
                // The same cap applies to the spent time and, below, to the start-to-end span.
                pNewRecord.setSpentTime((int) TimeUnit.MILLISECONDS.toMinutes(stopWatchSleep.getSpentTime(end)));
                if (pNewRecord.getSpentTime() > ActivityRecordDatabaseHelper.MAX_SLEEP_TIME) {
                    pNewRecord.setSpentTime(ActivityRecordDatabaseHelper.MAX_SLEEP_TIME);
                }
                pNewRecord.setSpentTime2(0); // reset second-side's time
                // subType was set from the record's sleep value by addStopWatch.
                pNewRecord.setSleepType(stopWatchSleep.subType);

                if (pNewRecord.getSpentTime() >= ActivityRecordDatabaseHelper.MAX_SLEEP_TIME) {
                    end = stopWatchSleep.startTime + pNewRecord.getSpentTime() * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                } else {
                    if (stopWatchSleep.status != StopWatchBasic.STATUS_START) {
                        end = stopWatchSleep.endTime;
                    }

                    int totalSpentTime = (int) TimeUnit.MILLISECONDS.toMinutes(end - stopWatchSleep.startTime);

                    if (totalSpentTime > ActivityRecordDatabaseHelper.MAX_SLEEP_TIME) {
                        end = stopWatchSleep.startTime + ActivityRecordDatabaseHelper.MAX_SLEEP_TIME * THRESHOLD_OF_VALID_SPENT_TIME_IN_MILLIS;
                    }
                }

                pNewRecord.setEndMillis(end);

            }
        }

        return pNewRecord;
    }

    /**
     * Stores the activity id on the first stopwatch whose tempId matches, in the same order as
     * clearStopWatchByTempId, and saves it with saveStatus. A null or empty id changes nothing.
     */
    public void updateActivityIdOfStopWatch(String tempId, String activityId) {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchMotherMilk.tempId)) {
            stopWatchMotherMilk.activityId = activityId;
            stopWatchMotherMilk.saveStatus();
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchPump.tempId)) {
            stopWatchPump.activityId = activityId;
            stopWatchPump.saveStatus();
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchMotherMilkBottle.tempId)) {
            stopWatchMotherMilkBottle.activityId = activityId;
            stopWatchMotherMilkBottle.saveStatus();
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchDryMilk.tempId)) {
            stopWatchDryMilk.activityId = activityId;
            stopWatchDryMilk.saveStatus();
        } else if (!TextUtils.isEmpty(tempId) && tempId.equals(stopWatchSleep.tempId)) {
            stopWatchSleep.activityId = activityId;
            stopWatchSleep.saveStatus();
        }
    }

    /**
     * For each playing stopwatch with a temp id, looks up the stored record by that id. If a
     * record exists and was last updated no later than the stopwatch's start, the stopwatch takes
     * the record's temp id and saves. If none exists, or it changed after the start, the stopwatch
     * is reset. For example, a stopwatch started at 1,000 ms whose record was updated at 1,500 is
     * reset.
     */
    public void updateStopWatchSavedInServer() {
        StopWatchMotherMilk stopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic stopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump stopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic stopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic stopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);

        // Idle stopwatches and stopwatches without a temp id are skipped.
        if (stopWatchMotherMilk.isPlaying()) {
            if (!TextUtils.isEmpty(stopWatchMotherMilk.tempId)) {
                DailyRecordItem savedItem = dbHelper.getEventDataByTempId(stopWatchMotherMilk.tempId);
                if (savedItem != null && savedItem.getUpdatedAt() <= stopWatchMotherMilk.startTime) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "updateStopWatchSavedInServer(): change MotherMilkStopWatch tempId " + stopWatchMotherMilk.tempId + " -> " + savedItem.getTempId());
                    stopWatchMotherMilk.tempId = savedItem.getTempId();
                    stopWatchMotherMilk.saveStatus();
                } else {
                    mMotherMilkStopWatchView.reset();
                }
            }
        }
        if (stopWatchMotherMilkBottle.isPlaying()) {
            if (!TextUtils.isEmpty(stopWatchMotherMilkBottle.tempId)) {
                DailyRecordItem savedItem = dbHelper.getEventDataByTempId(stopWatchMotherMilkBottle.tempId);
                if (savedItem != null && savedItem.getUpdatedAt() <= stopWatchMotherMilkBottle.startTime) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "updateStopWatchSavedInServer(): change MotherMilkBottleStopWatch tempId " + stopWatchMotherMilkBottle.tempId + " -> " + savedItem.getTempId());
                    stopWatchMotherMilkBottle.tempId = savedItem.getTempId();
                    stopWatchMotherMilkBottle.saveStatus();
                } else {
                    mMotherMilkBottleStopWatchView.reset();
                }
            }
        }
        if (stopWatchPump.isPlaying()) {
            if (!TextUtils.isEmpty(stopWatchPump.tempId)) {
                DailyRecordItem savedItem = dbHelper.getEventDataByTempId(stopWatchPump.tempId);
                if (savedItem != null && savedItem.getUpdatedAt() <= stopWatchPump.startTime) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "updateStopWatchSavedInServer(): change PumpStopWatch tempId " + stopWatchPump.tempId + " -> " + savedItem.getTempId());
                    stopWatchPump.tempId = savedItem.getTempId();
                    stopWatchPump.saveStatus();
                } else {
                    mPumpStopWatchView.reset();
                }
            }
        }
        if (stopWatchDryMilk.isPlaying()) {
            if (!TextUtils.isEmpty(stopWatchDryMilk.tempId)) {
                DailyRecordItem savedItem = dbHelper.getEventDataByTempId(stopWatchDryMilk.tempId);
                if (savedItem != null && savedItem.getUpdatedAt() <= stopWatchDryMilk.startTime) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "updateStopWatchSavedInServer(): change DryMilkStopWatch tempId " + stopWatchDryMilk.tempId + " -> " + savedItem.getTempId());
                    stopWatchDryMilk.tempId = savedItem.getTempId();
                    stopWatchDryMilk.saveStatus();
                } else {
                    mDryMilkStopWatchView.reset();
                }
            }
        }
        if (stopWatchSleep.isPlaying()) {
            if (!TextUtils.isEmpty(stopWatchSleep.tempId)) {
                DailyRecordItem savedItem = dbHelper.getEventDataByTempId(stopWatchSleep.tempId);
                if (savedItem != null && savedItem.getUpdatedAt() <= stopWatchSleep.startTime) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "updateStopWatchSavedInServer(): change SleepStopWatch tempId " + stopWatchSleep.tempId + " -> " + savedItem.getTempId());
                    stopWatchSleep.tempId = savedItem.getTempId();
                    stopWatchSleep.saveStatus();
                } else {
                    mSleepStopWatchView.reset();
                }
            }
        }
    }

    /**
     * With force the updater stops at once; without it, only when all five stopwatches are idle.
     * The status logs run only in debug builds.
     */
    private void stopStopWatchUpdater(boolean force) {
        StopWatchMotherMilk mStopWatchMotherMilk = mMotherMilkStopWatchView.getStopWatchMotherMilk();
        StopWatchBasic mStopWatchMotherMilkBottle = mMotherMilkBottleStopWatchView.getStopWatchMotherMilkBottle();
        StopWatchPump mStopWatchPump = mPumpStopWatchView.getStopWatchPump();
        StopWatchBasic mStopWatchDryMilk = mDryMilkStopWatchView.getStopWatchDryMilk();
        StopWatchBasic mStopWatchSleep = mSleepStopWatchView.getStopWatchSleep();

        if (BuildConfig.DEBUG)
            Log.i("StopWatch", "mStopWatchMotherMilk.status = " + mStopWatchMotherMilk.status);
        if (BuildConfig.DEBUG)
            Log.i("StopWatch", "mStopWatchMotherMilkBottle.status = " + mStopWatchMotherMilkBottle.status);
        if (BuildConfig.DEBUG) Log.i("StopWatch", "mStopWatchPump.status = " + mStopWatchPump.status);
        if (BuildConfig.DEBUG)
            Log.i("StopWatch", "mStopWatchDryMilk.status = " + mStopWatchDryMilk.status);
        if (BuildConfig.DEBUG) Log.i("StopWatch", "mStopWatchSleep.status = " + mStopWatchSleep.status);

        // && binds tighter than ||, so force alone is enough, and otherwise every isPlaying must
        // be false.
        if (force || !mStopWatchMotherMilk.isPlaying() && !mStopWatchMotherMilkBottle.isPlaying() && !mStopWatchPump.isPlaying() && !mStopWatchDryMilk.isPlaying() && !mStopWatchSleep.isPlaying()) {

            // The flag is set before the interrupt, so the woken thread sees it on its loop check
            // and exits instead of redrawing.
            doFinishStopWatchUpdater = true;
            if (mStopWatchUpdateThread != null) {
                mStopWatchUpdateThread.interrupt();
            }
        }
    }

    /**
     * Opens the settings dialog. On OK the listener stores the five switches and the gesture, and
     * clears every panel whose switch is now off with reset then resetAll. It also marks the
     * feature preference as set and hides the guide if it was inflated. Cancel changes nothing.
     */
    public void showStopWatchSettingDialog() {
        StopWatchSettingsDialog stopWatchSettingsDialog = new StopWatchSettingsDialog(activity, new StopWatchSettingsDialog.SettingsDialogListener() {
            @Override
            public void onFinishSettingsDialog(final boolean useMotherMilk, final boolean useMotherMilkBottle, final boolean useMotherMilkPump, final boolean useDryMilk, final boolean useSleep, int gestureType) {
                // Each value is written with its own edit and apply; later reads in this process
                // see the values at once.
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK, useMotherMilk).apply();
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE, useMotherMilkBottle).apply();
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP, useMotherMilkPump).apply();
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK, useDryMilk).apply();
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, useSleep).apply();

                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putInt(PREF_KEY_STOPWATCH_GESTURE_TYPE, gestureType).apply();

                // Switched-off panels are cleared here, while panels left on keep their running
                // stopwatch.
                if (!useMotherMilk) {
                    mMotherMilkStopWatchView.reset();
                    mMotherMilkStopWatchView.resetAll();
                }
                if (!useMotherMilkBottle) {
                    mMotherMilkBottleStopWatchView.reset();
                    mMotherMilkBottleStopWatchView.resetAll();
                }
                if (!useMotherMilkPump) {
                    mPumpStopWatchView.reset();
                    mPumpStopWatchView.resetAll();
                }
                if (!useDryMilk) {
                    mDryMilkStopWatchView.reset();
                    mDryMilkStopWatchView.resetAll();
                }
                if (!useSleep) {
                    mSleepStopWatchView.reset();
                    mSleepStopWatchView.resetAll();
                }
                // Storing the feature key also means initQuickPanelForGuide will skip the guide
                // from now on.
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_USE_STOP_WATCH_FEATURE, true).apply();
                // findViewById returns null when the guide was never inflated because the key
                // already existed at onCreate, hence the check.
                ViewGroup layoutForGuide = (ViewGroup) mListHeaderView.findViewById(R.id.stopwatch_layout_for_guide);
                if (layoutForGuide != null) {
                    layoutForGuide.setVisibility(View.GONE);
                }
            }
        });

        stopWatchSettingsDialog.show();
    }

    /**
     * A dialog with one checkbox per type and a long or short gesture choice. Values are loaded
     * from preferences when it is built and reach the listener only on OK.
     */
    public static class StopWatchSettingsDialog extends Dialog {

        /**
         * Fallbacks for absent per-type keys; all five types start switched on.
         */
        public static final boolean DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_DRY_MILK_STOP_WATCH_USAGE = true;
        public static final boolean DEFAULT_SLEEP_STOP_WATCH_USAGE = true;
        private CheckBox cbUseStopWatchForMotherMilk;
        private CheckBox cbUseStopWatchForMotherMilkBottle;
        private CheckBox cbUseStopWatchForPump;
        private CheckBox cbUseStopWatchForDryMilk;
        private CheckBox cbUseStopWatchForSleep;
        private SettingsDialogListener settingsDialogListener;

        private RadioGroup rgStopwatchGesture;
        private RadioButton rbLongGesture;
        private RadioButton rbShortGesture;

        public StopWatchSettingsDialog(Context context, SettingsDialogListener settingsDialogListener) {
            super(context);

            // Window features must be requested before setContentView. The transparent drawable
            // replaces the window's default background.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setContentView(R.layout.dialog_stop_watch_settings);

            cbUseStopWatchForPump = findViewById(R.id.cbUseStopWatchForPump);
            cbUseStopWatchForMotherMilk = findViewById(R.id.cbUseStopWatchForMotherMilk);
            cbUseStopWatchForMotherMilkBottle = findViewById(R.id.cbUseStopWatchForMotherMilkBottle);
            cbUseStopWatchForDryMilk = findViewById(R.id.cbUseStopWatchForDryMilk);
            cbUseStopWatchForSleep = findViewById(R.id.cbUseStopWatchForSleep);
            this.settingsDialogListener = settingsDialogListener;

            rgStopwatchGesture = findViewById(R.id.rgStopwatchGesture);
            rbLongGesture = findViewById(R.id.rbLongTouch);
            rbShortGesture = findViewById(R.id.rbShortTouch);

            // The checkboxes start from the stored switches, with the same defaults the rest of
            // the class uses.
            boolean useMotherMilkPump = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_PUMP, DEFAULT_MOTHER_MILK_PUMP_STOP_WATCH_USAGE);
            boolean useMotherMilk = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK, DEFAULT_MOTHER_MILK_STOP_WATCH_USAGE);
            boolean useMotherMilkBottle = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_MOTHER_MILK_BOTTLE, DEFAULT_MOTHER_MILK_BOTTLE_STOP_WATCH_USAGE);
            boolean useDryMilk = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_DRY_MILK, DEFAULT_DRY_MILK_STOP_WATCH_USAGE);
            boolean useSleep = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, DEFAULT_SLEEP_STOP_WATCH_USAGE);

            cbUseStopWatchForPump.setChecked(useMotherMilkPump);
            cbUseStopWatchForMotherMilk.setChecked(useMotherMilk);
            cbUseStopWatchForMotherMilkBottle.setChecked(useMotherMilkBottle);
            cbUseStopWatchForDryMilk.setChecked(useDryMilk);
            cbUseStopWatchForSleep.setChecked(useSleep);

            // Only a stored GESTURE_TYPE_SHORT_PRESS checks the short button; any other value, or
            // none, checks long.
            if (context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(PREF_KEY_STOPWATCH_GESTURE_TYPE, GESTURE_TYPE_LONG_PRESS) == GESTURE_TYPE_SHORT_PRESS) {
                rbShortGesture.setChecked(true);
            } else {
                rbLongGesture.setChecked(true);
            }

            // btOk and btCancel are found in the dialog's own layout, so the content view must be
            // set before this point.
            this.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean useStopWatchForPump = cbUseStopWatchForPump.isChecked();
                    boolean useStopWatchForMotherMilk = cbUseStopWatchForMotherMilk.isChecked();
                    boolean useStopWatchForMotherMilkBottle = cbUseStopWatchForMotherMilkBottle.isChecked();
                    boolean useStopWatchForDryMilk = cbUseStopWatchForDryMilk.isChecked();
                    boolean useStopWatchForSleep = cbUseStopWatchForSleep.isChecked();

                    int selectedGestureTypeId = rgStopwatchGesture.getCheckedRadioButtonId();
                    // Any checked id other than rbShortTouch, including -1 when nothing is
                    // checked, maps to long press.
                    int selectedGestureType = (selectedGestureTypeId == R.id.rbShortTouch) ? GESTURE_TYPE_SHORT_PRESS : GESTURE_TYPE_LONG_PRESS;

                    // The values go in the listener's parameter order, MotherMilk first and Pump
                    // third, even though Pump was read first.
                    StopWatchSettingsDialog.this.settingsDialogListener.onFinishSettingsDialog(useStopWatchForMotherMilk, useStopWatchForMotherMilkBottle, useStopWatchForPump, useStopWatchForDryMilk, useStopWatchForSleep, selectedGestureType);
                    StopWatchSettingsDialog.this.dismiss();
                }
            });

            // Cancel dismisses without calling the listener, so no preference or panel changes.
            this.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StopWatchSettingsDialog.this.dismiss();
                }
            });
        }

        /**
         * Implemented by showStopWatchSettingDialog, which saves the values and clears disabled
         * panels.
         */
        public interface SettingsDialogListener {
            public void onFinishSettingsDialog(boolean useStopWatchForMotherMilk, boolean useStopWatchForMotherMilkBottle, boolean useStopWatchForPump, boolean useStopWatchForDryMilk, boolean useStopWatchForSleep, int selectedGestureType);
        }

    }

}
