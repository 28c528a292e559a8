/*
 * Shows a stopwatch with separate left and right timers, a total and a start time, and turns a
 * finished session into a saved daily record. initView inflates the layout and wires four tap
 * targets to a StopWatchMotherMilk model, and each tap asks the model for a transition based on
 * its current status. The model reports each change to statusChanged, which shows or hides the
 * panel and starts or stops the periodic updater through OnStopWatchUpdaterListener. On END it
 * loads, fills and saves a DailyRecordItem through OnStopWatchDataListener. init must run before
 * loadStatus, start, reset, updateUi or any tap, because it creates the model those calls
 * dereference.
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

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.StopWatchManager;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.StopWatchMotherMilk;

public class MotherMilkStopWatchView extends LinearLayout {
    private static final String TAG = "MotherMilkStopWatchView";

    /**
     * Kept for reading shared preferences and string resources after construction.
     */
    private Context mContext;
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;
    /**
     * Null until init runs. The click handlers and public methods dereference it without a check.
     */
    private StopWatchMotherMilk mStopWatchMotherMilk;

    /**
     * Read once in initView, so a later change to the system clock format is not picked up by this
     * view.
     */
    private boolean mIs24Format = false;

    TextView tvMotherMilkStartTime;
    TextView tvTotalSpentTime;
    TextView tvLeftSpentTime;
    TextView tvLeftSpentTimeMsg;

    TextView tvRightSpentTime;
    TextView tvRightSpentTimeMsg;
    ImageView ivLeftControlBackground;
    ImageView ivRightControlBackground;

    ViewGroup layoutTimeInStopWatchMM;

    public MotherMilkStopWatchView(Context context) {
        super(context);
        initView(context);
    }


    public MotherMilkStopWatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public MotherMilkStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The listener fields are instance initializers, so they are already assigned by the time a
     * constructor body calls this method and can be attached here. The layout is inflated with
     * attachToRoot true, which makes its views children of this LinearLayout and lets the
     * findViewById calls below on this view find them.
     */
    private void initView(Context context) {
        mContext = context;
        mIs24Format = Util.is24Format(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.stopwatch_for_mother_milk, this, true);
        // Hidden until updateUi first runs and makes it visible, so no stale time shows before the
        // first tick.
        view.findViewById(R.id.layoutTimeInStopWatchMM).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.leftControlLayout).setOnClickListener(mMotherMilkLeftClickListener);
        view.findViewById(R.id.rightControlLayout).setOnClickListener(mMotherMilkRightClickListener);
        view.findViewById(R.id.detailControlLayout).setOnClickListener(mMotherMilkDetailClickListener);
        view.findViewById(R.id.finishControlLayout).setOnClickListener(mMotherMilkFinishClickListener);

        tvMotherMilkStartTime = (TextView) findViewById(R.id.motherMilkStartTime);
        tvTotalSpentTime = (TextView) findViewById(R.id.motherMilkSpentTime);
        tvLeftSpentTime = (TextView) findViewById(R.id.tvLeftSpentTime);
        tvLeftSpentTimeMsg = (TextView) findViewById(R.id.tvLeftSpentTimeMsg);

        tvRightSpentTime = (TextView) findViewById(R.id.tvRightSpentTime);
        tvRightSpentTimeMsg = (TextView) findViewById(R.id.tvRightSpentTimeMsg);
        ivLeftControlBackground = (ImageView) findViewById(R.id.leftControlBackground);
        ivRightControlBackground = (ImageView) findViewById(R.id.rightControlBackground);

        layoutTimeInStopWatchMM = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchMM);
    }

    /**
     * Does nothing while no updater listener is set, for example for status changes that arrive
     * before init.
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

    /**
     * Every model status change lands here. The branch order matters: IDLE is handled first, then
     * a direct jump from IDLE to END, and only after those the general END and running cases.
     */
    StopWatchMotherMilk.StatusChangeListener mStopWatchMotherMilkStatusChangeListener =
            new StopWatchMotherMilk.StatusChangeListener(){
                @Override
                public void statusChanged(StopWatchMotherMilk stopWatchMotherMilk) {
                    // IDLE stops everything, END is the finish that writes the record,
                    // and any other status shows the panel and starts the periodic updater.
                    int toStatus = stopWatchMotherMilk.status;
                    if (toStatus == StopWatchMotherMilk.STATUS_IDLE) {
                        enableQuickPanelForMotherMilk(false);
                        stopStopWatchUpdater();
                    } else if (stopWatchMotherMilk.prevStatus == StopWatchMotherMilk.STATUS_IDLE && toStatus == StopWatchMotherMilk.STATUS_END) {
                        stopWatchMotherMilk.reset();
                    } else {
                        if (toStatus == StopWatchMotherMilk.STATUS_END) {

                            stopStopWatchUpdater();
                            enableQuickPanelForMotherMilk(false);

                            // Without a tempId there is no record to load, so the else branch only
                            // logs and the reset below still runs.
                            if (!TextUtils.isEmpty(stopWatchMotherMilk.tempId)) {
                                if (onStopWatchDataListener == null) {
                                    Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                                    stopWatchMotherMilk.reset();
                                    return;
                                }

                                DailyRecordItem dailyRecordItem
                                        = onStopWatchDataListener.onLoadData(stopWatchMotherMilk.tempId);

                                if (dailyRecordItem == null) {
                                    Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                                    stopWatchMotherMilk.reset();
                                    return;
                                }

                                // Adding 30 s before toMinutes, which floors, rounds each side to
                                // the nearest minute. For example, 89 s + 30 s = 119 s gives 1
                                // min, while 90 s + 30 s = 120 s gives 2 min.
                                long offsetLeft = 30*1000L; //30sec
                                long offsetRight = 30*1000L; //30sec

                                // Both sides must reach a full minute before the record counts as
                                // two-sided. Fewer than two position changes is stored as an
                                // ordered pair, and more is stored as "B".
                                if(stopWatchMotherMilk.leftSpentTime >= 60*1000L && stopWatchMotherMilk.rightSpentTime >= 60*1000L) {
                                    if(stopWatchMotherMilk.countOfPositionChange < 2) {
                                        // The side that resumed later was the second side. In that
                                        // case each offset becomes the sub-minute part of a
                                        // timestamp instead of 30 s. For example, with startTime
                                        // at 45 s into its minute, the first side gets 45 s added.
                                        if(stopWatchMotherMilk.lastLeftResumeTime > stopWatchMotherMilk.lastRightResumeTime){
                                            dailyRecordItem.setPosition("RTL");
                                            offsetLeft = stopWatchMotherMilk.lastLeftResumeTime % (60*1000L);
                                            offsetRight = (stopWatchMotherMilk.startTime % (60*1000L));
                                        }else{
                                            dailyRecordItem.setPosition("LTR");
                                            offsetLeft = (stopWatchMotherMilk.startTime % (60*1000L));
                                            offsetRight = (stopWatchMotherMilk.lastRightResumeTime % (60*1000L));
                                        }
                                    }else{
                                        dailyRecordItem.setPosition("B");
                                    }

                                } else if(stopWatchMotherMilk.leftSpentTime >= 60*1000L ){
                                    dailyRecordItem.setPosition("L");
                                    offsetLeft = (stopWatchMotherMilk.startTime % (60*1000L));
                                } else if (stopWatchMotherMilk.rightSpentTime >= 60*1000L) {
                                    dailyRecordItem.setPosition("R");
                                    offsetRight = (stopWatchMotherMilk.startTime % (60*1000L));
                                } else {
                                    // Neither side reached a minute, so the record is "U" and
                                    // keeps the 30 s rounding offsets.
                                    dailyRecordItem.setPosition("U");
                                }

                                // Holds minutes despite its name, and is only assigned in the
                                // per-side branch.
                                int rightSpentTime;

                                // After START the whole session is stored as one total in
                                // spentTime, using TIME_TYPE_TOTAL_SPENT_TIME (the one updateUi shows as the
                                // total), and spentTime2 is zeroed.
                                if (stopWatchMotherMilk.prevStatus == StopWatchMotherMilk.STATUS_START) {
                                    long totalSpentTime;
                                    totalSpentTime = stopWatchMotherMilk.getSpentTime(StopWatchMotherMilk.TIME_TYPE_TOTAL_SPENT_TIME, stopWatchMotherMilk.endTime);
                                    // Adds the start's seconds past the minute. For example, a
                                    // start at 40 s past the minute with 3 m 30 s spent gives 4 m
                                    // 10 s, which is 4 minutes.
                                    totalSpentTime += (stopWatchMotherMilk.startTime % (60*1000L));

                                    int totalSpentMinutes = (int) (TimeUnit.MILLISECONDS.toMinutes(totalSpentTime));

                                    // Capped at 120 minutes so a stopwatch left running cannot
                                    // produce an unbounded duration.
                                    if (totalSpentMinutes > 120) totalSpentMinutes = 120;
                                    dailyRecordItem.setSpentTime(totalSpentMinutes);
                                    dailyRecordItem.setSpentTime2(0);
                                } else {
                                    // Each side is converted and capped at 120 minutes on its own,
                                    // so the two together can reach 240.
                                    int leftSpentMinutes;

                                    leftSpentMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(
                                            stopWatchMotherMilk.leftSpentTime + offsetLeft);

                                    rightSpentTime = (int) TimeUnit.MILLISECONDS.toMinutes(
                                            stopWatchMotherMilk.rightSpentTime + offsetRight);

                                    if (rightSpentTime > 120) rightSpentTime = 120;

                                    if (leftSpentMinutes > 120) leftSpentMinutes = 120;

                                    dailyRecordItem.setSpentTime(leftSpentMinutes);
                                    dailyRecordItem.setSpentTime2(rightSpentTime);
                                }

                                // When the stored minutes reach 120, the end time is rebuilt from
                                // the start time plus the stored minutes instead of the real end.
                                // For example, 120 + 0 gives startTime + 7,200,000 ms. At most 240
                                // minutes times 60,000 is 14,400,000, which fits in the int
                                // product.
                                if (dailyRecordItem.getSpentTime() + dailyRecordItem.getSpentTime2() >= 120) {
                                    dailyRecordItem.setEndMillis(
                                            stopWatchMotherMilk.startTime +
                                                    (dailyRecordItem.getSpentTime()
                                                            + dailyRecordItem.getSpentTime2()) * 60 * 1000);
                                } else {
                                    dailyRecordItem.setEndMillis(stopWatchMotherMilk.endTime);
                                }
                                // Marking the record dirty and stamping the update time lets a
                                // later save or sync pick up this change.
                                dailyRecordItem.setDirty(1);
                                dailyRecordItem.setUpdatedAt(System.currentTimeMillis());

                                if (onStopWatchDataListener != null) {
                                    // The second argument is true unless the model says the finish
                                    // came from a replacement.
                                    onStopWatchDataListener.onUpdateData(dailyRecordItem, !stopWatchMotherMilk.finishByReplacement);
                                }

                            } else {
                                Log.e(TAG, "Check this case! 23423423");
                            }
                            // Runs whether or not a record was written, so a finished session
                            // never stays on the model.
                            stopWatchMotherMilk.reset();
                        } else {
                            // Any status other than IDLE or END means a session is active, so the
                            // panel is shown and the periodic updater starts.
                            enableQuickPanelForMotherMilk(true);
                            startStopWatchUpdater();
                        }
                    }
                }
            };

    /**
     * A left tap stops the session in START, pauses in LEFT_START, and starts the left side in
     * every other status, including any status not listed here.
     */
    View.OnClickListener mMotherMilkLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A left tap stops in START, pauses in LEFT_START, and otherwise starts the left
            // side.
            switch (mStopWatchMotherMilk.status) {
                case StopWatchMotherMilk.STATUS_START:
                    mStopWatchMotherMilk.leftStop();
                    break;
                case StopWatchMotherMilk.STATUS_LEFT_STOP:
                case StopWatchMotherMilk.STATUS_RIGHT_STOP:
                case StopWatchMotherMilk.STATUS_RIGHT_START:
                    mStopWatchMotherMilk.leftStart();
                    break;
                case StopWatchMotherMilk.STATUS_LEFT_START:
                    mStopWatchMotherMilk.pause();
                    break;
                default:
                    mStopWatchMotherMilk.leftStart();
                    break;
            }
        }
    };

    View.OnClickListener mMotherMilkRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This mirrors the left handler: RIGHT_START pauses, START stops, and the others start
            // the right side.
            switch (mStopWatchMotherMilk.status) {
                case StopWatchMotherMilk.STATUS_START:
                    mStopWatchMotherMilk.rightStop();
                    break;
                case StopWatchMotherMilk.STATUS_LEFT_STOP:
                case StopWatchMotherMilk.STATUS_RIGHT_STOP:
                case StopWatchMotherMilk.STATUS_LEFT_START:
                    mStopWatchMotherMilk.rightStart();
                    break;
                case StopWatchMotherMilk.STATUS_RIGHT_START:
                    mStopWatchMotherMilk.pause();
                    break;
                default:
                    mStopWatchMotherMilk.rightStart();
                    break;
            }
        }
    };

    /**
     * Passes the record's tempId to the data listener so it can open the editor. Nothing happens
     * if init has not supplied a listener.
     */
    View.OnClickListener mMotherMilkDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                onStopWatchDataListener.onGoToEdit(mStopWatchMotherMilk.tempId);
            }
        }
    };

    /**
     * Only asks the model to finish. The record is written later, when the model reports END to
     * statusChanged.
     */
    View.OnClickListener mMotherMilkFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopWatchMotherMilk.finish();
        }
    };

    /**
     * Two preferences in "evvolin_pref", both true by default, can turn the panel off. If either
     * is false, the panel is hidden and the updater stopped whatever isEnable says.
     */
    public void enableQuickPanelForMotherMilk(boolean isEnable) {
        ViewGroup quickPanelForMotherMilk = findViewById(R.id.stopwatch_layout_for_mother_milk);
        boolean useQuickPanel = mContext.getSharedPreferences("evvolin_pref",
                Context.MODE_PRIVATE).getBoolean(
                "UseStopWatchFeature", true);
        boolean useQuickPanelForMotherMilk = mContext.getSharedPreferences("evvolin_pref",
                Context.MODE_PRIVATE).getBoolean(
                "UseStopWatchForMotherMilk", true);

        if (!useQuickPanel || !useQuickPanelForMotherMilk) {
            stopStopWatchUpdater();
            quickPanelForMotherMilk.setVisibility(View.GONE);
            return;
        }

        if (isEnable) {
            quickPanelForMotherMilk.setVisibility(View.VISIBLE);
        } else {
            quickPanelForMotherMilk.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null before init.
     */
    public StopWatchMotherMilk getStopWatchMotherMilk() {
        return mStopWatchMotherMilk;
    }

    /**
     * Only hides the panel. Unlike enableQuickPanelForMotherMilk(false) with the features off, it
     * leaves the updater running.
     */
    public void hide() {
        ((ViewGroup) findViewById(R.id.stopwatch_layout_for_mother_milk)).
                setVisibility(View.GONE);
    }

    /**
     * Creates a fresh model for the current baby id and hooks it to statusChanged. The panel
     * starts hidden and only appears once a status change enables it.
     */
    public void init(StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener,
                     StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;

        mStopWatchMotherMilk = new StopWatchMotherMilk(mContext, BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchMotherMilk.setStatusChangeListener(mStopWatchMotherMilkStatusChangeListener);
        hide();
    }

    /**
     * Restores saved state. A session saved with only legacy keys, meaning keyIdOfDB of 0 or more
     * or a non-empty activityId and no tempId, is given a tempId from the data listener and saved
     * again. Without a listener the tempId stays empty.
     */
    public void loadStatus() {
        mStopWatchMotherMilk.loadStatus();
        if (TextUtils.isEmpty(mStopWatchMotherMilk.tempId) &&
                (mStopWatchMotherMilk.keyIdOfDB >= 0 || !TextUtils.isEmpty(mStopWatchMotherMilk.activityId))) {
            if (onStopWatchDataListener != null) {
                String tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchMotherMilk.keyIdOfDB,
                        mStopWatchMotherMilk.activityId);
                mStopWatchMotherMilk.tempId = tempId;
                mStopWatchMotherMilk.saveStatus();
            }
        }
    }

    public void reset() {
        mStopWatchMotherMilk.reset();
    }

    /**
     * Also removes the saved status, whereas reset only resets the model.
     */
    public void resetAll() {
        mStopWatchMotherMilk.reset();
        mStopWatchMotherMilk.removeStatusAll();
    }

    public void start(String activityId, long startTime) {
        mStopWatchMotherMilk.start(activityId, startTime);
    }

    /**
     * Meant to be called repeatedly with the current time, alternating isToggle on successive
     * calls to make the active control blink. The strings are built on the calling thread and only
     * the view changes are posted to the UI thread. Nothing happens while the model is not
     * playing.
     */
    public void updateUi(Activity activity, long defaultCurrentTime, boolean isToggle) {
        if (!mStopWatchMotherMilk.isPlaying()) return;

        final String spentString = mStopWatchMotherMilk.getSpentTimeString(
                StopWatchMotherMilk.TIME_TYPE_TOTAL_SPENT_TIME, defaultCurrentTime);
        final String spentString2 = mStopWatchMotherMilk.getSpentTimeString(
                StopWatchMotherMilk.TIME_TYPE_LEFT_SPENT_TIME, defaultCurrentTime);
        String spentString3 = mStopWatchMotherMilk.getSpentTimeString(
                StopWatchMotherMilk.TIME_TYPE_LEFT_SPENT_TIME_MSG, defaultCurrentTime);
        final String spentString4 = mStopWatchMotherMilk.getSpentTimeString(
                StopWatchMotherMilk.TIME_TYPE_RIGHT_SPENT_TIME, defaultCurrentTime);
        String spentString5 = mStopWatchMotherMilk.getSpentTimeString(
                StopWatchMotherMilk.TIME_TYPE_RIGHT_SPENT_TIME_MSG, defaultCurrentTime);
        // bgRes: left control background, bgRes2: right control background
        final int bgRes;
        final int bgRes2;

        // Bold marks the side that is not running. circle_toggle on alternate frames makes the
        // running side blink.
        switch (mStopWatchMotherMilk.status) {
            case StopWatchMotherMilk.STATUS_START:
                if (isToggle) {
                    bgRes = R.drawable.circle_toggle;
                    bgRes2 = R.drawable.circle_toggle;
                } else {
                    bgRes = R.drawable.circle;
                    bgRes2 = R.drawable.circle;
                }
                break;
            // In PAUSE both sides are drawn bold and neither blinks, and the total text blinks in
            // the runnable below.
            case StopWatchMotherMilk.STATUS_PAUSE:
                bgRes = R.drawable.circle_bold;
                bgRes2 = R.drawable.circle_bold;
                break;
            // In RIGHT_STOP and LEFT_STOP the stopped side is bold and the other is a plain
            // circle.
            case StopWatchMotherMilk.STATUS_RIGHT_STOP:
                bgRes = R.drawable.circle;
                bgRes2 = R.drawable.circle_bold;
                break;
            case StopWatchMotherMilk.STATUS_LEFT_START:
                if (isToggle) {
                    // In LEFT_START, toggle frames replace the left message with the feeding label.
                    spentString3 = mContext.getString(R.string.feeding_mother_milk);
                    bgRes = R.drawable.circle_toggle;
                    bgRes2 = R.drawable.circle_bold;
                } else {
                    bgRes = R.drawable.circle;
                    bgRes2 = R.drawable.circle_bold;
                }
                break;
            case StopWatchMotherMilk.STATUS_LEFT_STOP:
                bgRes = R.drawable.circle_bold;
                bgRes2 = R.drawable.circle;
                break;
            case StopWatchMotherMilk.STATUS_RIGHT_START:
                if (isToggle) {
                    // In RIGHT_START the same happens on the right side.
                    spentString5 = mContext.getString(R.string.feeding_mother_milk);
                    bgRes = R.drawable.circle_bold;
                    bgRes2 = R.drawable.circle_toggle;
                } else {
                    bgRes = R.drawable.circle_bold;
                    bgRes2 = R.drawable.circle;
                }
                break;
            // Any other status draws both controls plain.
            default:
                bgRes = R.drawable.circle;
                bgRes2 = R.drawable.circle;
                break;
        }

        // The text views are only touched when the total view was found in the inflated layout.
        if (tvTotalSpentTime != null) {
            // Copied into final locals because the anonymous Runnable can only capture final
            // variables.
            final String spentString3f = spentString3;
            final String spentString5f = spentString5;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvMotherMilkStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext,
                            mStopWatchMotherMilk.startTime, mIs24Format));
                    // Reveals the time layout that was hidden at inflation, once real values are
                    // ready.
                    layoutTimeInStopWatchMM.setVisibility(View.VISIBLE);

                    // In LEFT_STOP, RIGHT_STOP and PAUSE the total text blinks instead of a side control.
                    if ((mStopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_LEFT_STOP
                            || mStopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_RIGHT_STOP
                            || mStopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_PAUSE)
                            && isToggle) {
                        tvTotalSpentTime.setVisibility(View.INVISIBLE);
                    } else {
                        tvTotalSpentTime.setVisibility(View.VISIBLE);
                    }
                    tvTotalSpentTime.setText(spentString);

                    tvLeftSpentTime.setText(spentString2);
                    tvLeftSpentTimeMsg.setText(spentString3f);

                    tvRightSpentTime.setText(spentString4);
                    tvRightSpentTimeMsg.setText(spentString5f);

                    ivLeftControlBackground.setImageResource(bgRes);
                    ivRightControlBackground.setImageResource(bgRes2);
                }
            });
        }
    }

}
