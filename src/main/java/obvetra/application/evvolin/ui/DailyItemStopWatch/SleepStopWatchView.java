/*
 * Shows and drives a quick-panel stopwatch for sleep records. It inflates its layout, wires four
 * tap targets to a StopWatchBasic, and reacts to that watch's status changes by showing or hiding
 * the panel and starting or stopping an updater that the owner runs. The owner must call init with
 * its two listeners before loadStatus, start, reset or any tap, because those paths use the watch
 * that init creates. While the watch plays, the owner calls updateUi on each tick, which works out
 * texts and icons and posts them to the UI thread. When the watch reaches END, the callback loads
 * the pending DailyRecordItem by tempId, fills in its type, duration, end time and target date,
 * passes it back through onUpdateData, and resets the watch.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.StopWatchManager;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.StopWatchBasic;

/**
 * The view is itself the root the layout is inflated into, so each findViewById below searches the
 * inflated children.
 */
public class SleepStopWatchView extends LinearLayout {
    private static final String TAG = "SleepStopWatchView";

    private Context mContext;
    private StopWatchBasic mStopWatchSleep;
    /**
     * Read once in initView, so a change of the system clock format is only picked up by a newly
     * built view.
     */
    private boolean mIs24Format = false;

    /**
     * Bound once in initView and written only inside the runnable that updateUi posts to the UI
     * thread.
     */
    TextView tvSleepStartTime, tvTotalSpentTimeForSL, tvSpentTimeForSL, tvSpentTimeMsgForSL;
    ImageView ivToggleControlBackgroundForSL, ivSleepTypeControlForegroundForSL;
    ViewGroup layoutTimeInStopWatchSL;

    /**
     * Both stay null until init, and each call site checks them for null before use.
     */
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;

    /**
     * Each of the three constructors ends in initView, so the view is wired the same way whether
     * it is built in code or from XML.
     */
    public SleepStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public SleepStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SleepStopWatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        mIs24Format = Util.is24Format(mContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated children children of this view, with no extra
        // wrapper to keep.
        inflater.inflate(R.layout.stopwatch_for_sleep, this, true);

        // The time block starts INVISIBLE, so it keeps its space. updateUi makes it visible on the
        // first tick while the watch plays.
        findViewById(R.id.layoutTimeInStopWatchSL).setVisibility(View.INVISIBLE);
        // Instance field initializers run after super() and before initView, so the listener
        // fields registered here already hold their objects.
        findViewById(R.id.toggleControlLayoutForSL).setOnClickListener(mSleepToggleClickListener);
        findViewById(R.id.sleepTypeControlLayout).setOnClickListener(mSleepTypeControlClickListener);
        findViewById(R.id.detailControlLayoutForSL).setOnClickListener(mSleepDetailClickListener);
        findViewById(R.id.finishControlLayoutForSL).setOnClickListener(mSleepFinishClickListener);

        tvSleepStartTime = (TextView) findViewById(R.id.sleepStartTimeOnSL);
        tvTotalSpentTimeForSL = (TextView) findViewById(R.id.sleepTimeOnSL);
        tvSpentTimeForSL = (TextView) findViewById(R.id.tvTotalSpentTimeOnSL);
        tvSpentTimeMsgForSL = (TextView) findViewById(R.id.tvTotalSpentTimeMsgOnSL);

        ivToggleControlBackgroundForSL = (ImageView) findViewById(R.id.toggleControlBackgroundOnSL);
        ivSleepTypeControlForegroundForSL = (ImageView) findViewById(R.id.sleepTypeControlForeground);

        layoutTimeInStopWatchSL = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchSL);
    }

    /**
     * Asks the owner to start the ticks that call updateUi. It does nothing before init.
     */
    private void startStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null) {
            onStopWatchUpdaterListener.onStartStopWatchUpdater();
        }
    }

    private void stopStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null) {
            onStopWatchUpdaterListener.onStopStopWatchUpdater();
        }
    }

    public void enableQuickPanelForSleep(boolean enable) {
        // The panel stays hidden while the stopwatch feature or its sleep option is turned off.
        ViewGroup group = (ViewGroup) findViewById(R.id.stopwatch_layout_for_sleep);
        // Both flags default to true when the preference is missing, so the panel follows enable
        // until either flag is turned off.
        boolean stopwatch_enabled = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("UseStopWatchFeature", true);
        boolean stopwatch_enabled_for_sleep = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("UseStopWatchForSleep", true);
        if (!stopwatch_enabled || !stopwatch_enabled_for_sleep) {
            // Also stops the updater, so no ticks keep running for a panel that preferences hide.
            stopStopWatchUpdater();
            group.setVisibility(View.GONE);
        } else {
            if (enable) group.setVisibility(View.VISIBLE);
            else group.setVisibility(View.GONE);
        }
    }

    public StopWatchBasic getStopWatchSleep() {
        return mStopWatchSleep;
    }

    /**
     * Unlike enableQuickPanelForSleep(false), this hides the panel without reading preferences or
     * stopping the updater.
     */
    public void hide() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.stopwatch_layout_for_sleep);
        layout.setVisibility(View.GONE);
    }

    public void init(StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener, StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;
        // The watch is tied to the baby that is current at this moment, so a later change of
        // current baby is not reflected unless init runs again.
        mStopWatchSleep = new StopWatchBasic(mContext, "sleep", BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchSleep.setStatusChangeListener(mStopWatchSleepStatusChangeListener);
        // Starts hidden. The panel shows again when a status other than IDLE or END reaches the
        // listener.
        hide();
    }

    public void loadStatus() {
        mStopWatchSleep.loadStatus();
        // Migration of legacy state: with no tempId, but a DB key of 0 or more or a non-empty
        // activityId, the listener maps those ids to a tempId. For example, an empty tempId with
        // keyIdOfDB 5 migrates, while keyIdOfDB -1 with an empty activityId is skipped.
        if (TextUtils.isEmpty(mStopWatchSleep.tempId) && (mStopWatchSleep.keyIdOfDB >= 0 || !TextUtils.isEmpty(mStopWatchSleep.activityId))) {
            if (onStopWatchDataListener != null) {
                mStopWatchSleep.tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchSleep.keyIdOfDB, mStopWatchSleep.activityId);
                // Saved right away, so the next load finds the tempId and skips the migration.
                // With no listener, nothing is saved and the migration is tried again on the next
                // load.
                mStopWatchSleep.saveStatus();
            }
        }
    }

    public void reset() {
        mStopWatchSleep.reset();
    }

    /**
     * Like reset, but also calls removeStatusAll on the watch.
     */
    public void resetAll() {
        mStopWatchSleep.reset();
        mStopWatchSleep.removeStatusAll();
    }

    public void start(String subType, long startTime) {
        mStopWatchSleep.start(subType, startTime);
    }

    StopWatchBasic.StatusChangeListener mStopWatchSleepStatusChangeListener = new StopWatchBasic.StatusChangeListener() {

        @Override
        public void statusChanged(StopWatchBasic updatedStopWatch) {
            // IDLE hides the panel and stops the updater. END saves the record and then
            // resets. Any other status shows the panel and keeps the updater running.
            if (updatedStopWatch.status == StopWatchBasic.STATUS_IDLE) {
                enableQuickPanelForSleep(false);
                stopStopWatchUpdater();
            } else if (updatedStopWatch.status == StopWatchBasic.STATUS_END) {
                stopStopWatchUpdater();
                enableQuickPanelForSleep(false);

                // tempId links the watch to the record to update. When it is empty, no record is
                // written.
                if (!TextUtils.isEmpty(updatedStopWatch.tempId)) {
                    if (onStopWatchDataListener == null) {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                        updatedStopWatch.reset();
                        return;
                    }
                    DailyRecordItem dailyRecordItem = onStopWatchDataListener.onLoadData(updatedStopWatch.tempId);
                    if (dailyRecordItem == null) {
                        Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        updatedStopWatch.reset();
                        return;
                    } else {
                        dailyRecordItem.setSleepType(updatedStopWatch.subType);
                        // toMinutes truncates: 95,999 ms gives 1 minute, not 2.
                        int durationInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(updatedStopWatch.spentTime);
                        // spent time is capped at 960 minutes
                        dailyRecordItem.setSpentTime((durationInMinutes > ActivityRecordDatabaseHelper.MAX_SLEEP_TIME) ? ActivityRecordDatabaseHelper.MAX_SLEEP_TIME : durationInMinutes);
                        dailyRecordItem.setSpentTime2(0);

                        // After a pause, or once the cap is hit, the end is rebuilt as start plus
                        // the saved minutes, so paused time or time past the cap doesn't stretch
                        // the record. For example, a start at 22:00 with 450 minutes gives an end
                        // of 05:30, whenever finish was tapped.
                        if (updatedStopWatch.prevStatus == StopWatchBasic.STATUS_PAUSE || dailyRecordItem.getSpentTime() >= ActivityRecordDatabaseHelper.MAX_SLEEP_TIME) {
                            dailyRecordItem.setEndMillis(updatedStopWatch.startTime + dailyRecordItem.getSpentTime() * 60000);
                        } else {
                            dailyRecordItem.setEndMillis(updatedStopWatch.endTime);
                        }

                        // Uses the item's own start from getMillis and its new end, in whole
                        // minutes, to give the duration that decides the target date.
                        int duration = (int) ((dailyRecordItem.getEndMillis() - dailyRecordItem.getMillis()) / Constant.TIME_MIN_MILLIS);

                        dailyRecordItem.setTargetDate(ActivityRecordDatabaseHelper.getTargetDateOfSleep(updatedStopWatch.startTime, duration, updatedStopWatch.subType));
                        // Marks the item dirty and stamps the update time before it goes back to
                        // the owner.
                        dailyRecordItem.setDirty(1);
                        dailyRecordItem.setUpdatedAt(System.currentTimeMillis());

                        if (onStopWatchDataListener != null) {
                            // The second argument is false only when the watch was finished by
                            // replacement.
                            if (updatedStopWatch.finishByReplacement) onStopWatchDataListener.onUpdateData(dailyRecordItem, false);
                            else onStopWatchDataListener.onUpdateData(dailyRecordItem, true);
                        }
                    }
                } else {
                    Log.e(TAG, "Check this case! 234sleep23");
                }
                // Every END path ends in reset, including the two early returns, so a
                // finished watch never stays in END.
                updatedStopWatch.reset();
            } else {
                enableQuickPanelForSleep(true);
                startStopWatchUpdater();
            }
        }
    };

    /**
     * A tap only swaps PAUSE and START. Any other status ignores it.
     */
    View.OnClickListener mSleepToggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (mStopWatchSleep.status) {
                case StopWatchBasic.STATUS_PAUSE:
                    mStopWatchSleep.resume();
                    break;
                case StopWatchBasic.STATUS_START:
                    mStopWatchSleep.pause();
                    break;
            }
        }
    };

    View.OnClickListener mSleepTypeControlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only "day" and "night" swap. Any other subtype is left as it is, but the updater
            // still starts.
            if ("day".equals(mStopWatchSleep.subType)) {
                mStopWatchSleep.setSubType("night");
            } else if ("night".equals(mStopWatchSleep.subType)) {
                mStopWatchSleep.setSubType("day");
            }

            startStopWatchUpdater();
        }
    };

    View.OnClickListener mSleepDetailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                // Passes the current tempId, which can be empty if no record is linked yet.
                onStopWatchDataListener.onGoToEdit(mStopWatchSleep.tempId);
            }
        }
    };

    View.OnClickListener mSleepFinishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any save work happens in the status listener once the watch reports END.
            mStopWatchSleep.finish();
        }
    };

    public void updateUi(Activity activity, final long currentTimeMillis, final boolean isCountToggled) {
        // Does nothing unless the watch is playing. Texts and icons are worked out on the calling
        // thread.
        if (mStopWatchSleep.isPlaying()) {
            final String spendTimeStr = mStopWatchSleep.getSpentTimeString(currentTimeMillis);
            String spentTimeMsg = mStopWatchSleep.getSpentTimeMsgString();
            int toggleControlBackground = R.drawable.circle;
            int sleepTypeControlBackground = R.drawable.ic_wb_sunny_white_24dp;

            // PAUSE shows the bold ring on every tick. In START, a true isCountToggled swaps in
            // the sleeping message and the toggle ring, so the two ticks alternate when the caller
            // flips the flag.
            if (mStopWatchSleep.status == StopWatchBasic.STATUS_PAUSE) {
                toggleControlBackground = R.drawable.circle_bold;
            } else if (mStopWatchSleep.status == StopWatchBasic.STATUS_START && isCountToggled) {
                spentTimeMsg = mContext.getString(R.string.sleeping);
                toggleControlBackground = R.drawable.circle_toggle;
            } else {
                toggleControlBackground = R.drawable.circle;
            }

            // Any subtype other than "day", including one that isn't "night", gets the
            // ic_brightness_3 icon.
            if ("day".equals(mStopWatchSleep.subType)) {
                sleepTypeControlBackground = R.drawable.ic_wb_sunny_white_24dp;
            } else {
                sleepTypeControlBackground = R.drawable.ic_brightness_3_white_24dp;
            }

            // Copied into final locals because the anonymous Runnable can only capture effectively
            // final variables.
            final int finalToggleControlBackground = toggleControlBackground;
            final int finalSleepTypeControlBackground = sleepTypeControlBackground;
            final String finalSpentTimeMsg = spentTimeMsg;

            if (tvSpentTimeForSL != null) {
                // The runnable runs later on the UI thread and reads mStopWatchSleep.status and
                // startTime then, not when the values above were worked out.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tvSleepStartTime.setText(
                                EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchSleep.startTime, mIs24Format)
                        );

                        layoutTimeInStopWatchSL.setVisibility(View.VISIBLE);

                        // Paused with isCountToggled true hides both time texts, which makes the
                        // paused time blink. INVISIBLE keeps their space, so the panel doesn't
                        // shift.
                        if (mStopWatchSleep.status == StopWatchBasic.STATUS_PAUSE && isCountToggled) {
                            tvTotalSpentTimeForSL.setVisibility(INVISIBLE);
                            tvSpentTimeForSL.setVisibility(INVISIBLE);
                        } else {
                            tvTotalSpentTimeForSL.setVisibility(VISIBLE);
                            tvSpentTimeForSL.setVisibility(VISIBLE);
                        }

                        tvTotalSpentTimeForSL.setText(spendTimeStr);
                        tvSpentTimeForSL.setText(spendTimeStr);

                        tvSpentTimeMsgForSL.setText(finalSpentTimeMsg);
                        ivToggleControlBackgroundForSL.setImageResource(finalToggleControlBackground);
                        ivSleepTypeControlForegroundForSL.setImageResource(finalSleepTypeControlBackground);
                    }
                });
            }
        }
    }
}
