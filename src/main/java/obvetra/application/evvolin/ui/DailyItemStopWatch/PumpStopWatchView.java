/*
 * Shows and drives a pump stopwatch panel. The view inflates its layout, sends the left, right,
 * both-at-once, finish and detail buttons to a StopWatchPump, and redraws times and icons whenever
 * updateUi is called. init must run before anything else, because it creates the StopWatchPump,
 * stores the updater and data listeners and registers the status listener. Status changes come
 * back into that listener, which shows or hides the panel and starts or stops the periodic
 * updater. On END it turns the measured left and right times into a position code and minute
 * counts, writes them to a DailyRecordItem through the data listener, then resets.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import obvetra.application.evvolin.model.StopWatchPump;

/**
 * StopWatchView for Pump
 */
public class PumpStopWatchView extends LinearLayout {
    private static final String TAG = "PumpStopWatchView";

    private Context mContext;
    /**
     * Found in initView and made visible by the first updateUi that passes the isPlaying check.
     */
    ViewGroup layoutTimeInStopWatchMMP;
    /**
     * All looked up once in initView; updateUi only checks tvTotalSpentTime for null before
     * writing to every one of them.
     */
    TextView tvPumpStartTime, tvTotalSpentTime, tvLeftSpentTime, tvLeftSpentTimeMsg, tvRightSpentTime, tvRightSpentTimeMsg;
    ImageView ivLeftControlBackground, ivRightControlBackground, ivBothAtOnceControlBackground;
    /**
     * Read once in initView, so updateUi keeps formatting the start time with the setting that was
     * current when the view was built.
     */
    private boolean mIs24Format = false;

    /**
     * Null until init runs; every click handler, loadStatus, start, reset, resetAll and updateUi
     * dereference it without a check.
     */
    private StopWatchPump mStopWatchPump;
    /**
     * Both listeners are stored by init and may be null; every use checks for null first and
     * otherwise skips the call.
     */
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;


    public PumpStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public PumpStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PumpStopWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Branch order matters: IDLE is tested first, and an END reached directly from IDLE is caught
     * before the general END branch, so that case resets without loading or saving any record.
     */
    StopWatchPump.StatusChangeListener mStopWatchPumpStatusChangeListener = new StopWatchPump.StatusChangeListener() {
        @Override
        public void statusChanged(StopWatchPump stopWatchPump) {
            // 작동 -> 스탑 시 처리 (예외 케이스: 처음 즉 리셋일 때)
            if (stopWatchPump.status == StopWatchPump.STATUS_IDLE) {
                // Hide Quick Panel
                enableQuickPanelForPump(false);
                stopStopWatchUpdater();
            } else if (stopWatchPump.prevStatus == StopWatchPump.STATUS_IDLE
                    && stopWatchPump.status == StopWatchPump.STATUS_END) {
                // Reset with nothing saved, because no measured session ran before END.
                stopWatchPump.reset();
            } else if (stopWatchPump.status == StopWatchPump.STATUS_END) {
                stopStopWatchUpdater();
                enableQuickPanelForPump(false);
                // The record is written only when tempId is non-empty, the data listener exists
                // and it returns an item; otherwise only a log line is written, and the reset
                // below still runs.
                if (!TextUtils.isEmpty(stopWatchPump.tempId)) {
                    if (onStopWatchDataListener != null) {
                        DailyRecordItem item = onStopWatchDataListener.onLoadData(stopWatchPump.tempId);
                        if (item != null) {
                            // Each side gets 30 s of padding before the truncating minute
                            // conversion, which rounds to the nearest minute: 89,999 + 30,000 =
                            // 119,999 ms gives 1 minute, while 90,000 + 30,000 gives 2.
                            long left = 30 * 1000, right = 30 * 1000;
                            // Both-at-once is tested before any side time, so it yields "BL=R"
                            // whatever the side times are, and both paddings stay at 30 s.
                            if (stopWatchPump.bothAtOnce) {
                                item.setPosition("BL=R");
                            } else if (stopWatchPump.leftSpentTime >= 60 * 1000 && stopWatchPump.rightSpentTime >= 60 * 1000) {
                                // With both sides at one minute or more and fewer than two
                                // position changes, the side that resumed last decides between
                                // "RTL" and "LTR". With two or more changes the code uses "B" and
                                // keeps the default padding.
                                if (stopWatchPump.countOfPositionChange < 2) {
                                    if (stopWatchPump.lastLeftResumeTime > stopWatchPump.lastRightResumeTime) {
                                        item.setPosition("RTL");
                                        // The side resumed last is padded with the seconds part of
                                        // its resume time and the other side with the seconds part
                                        // of startTime. A left resume at 45,000 ms past a minute
                                        // adds 45,000 ms to the left.
                                        left = (stopWatchPump.lastLeftResumeTime % (60 * 1000));
                                        right = (stopWatchPump.startTime % (60 * 1000));
                                    } else {
                                        item.setPosition("LTR");
                                        left = stopWatchPump.startTime % (60 * 1000);
                                        right = (stopWatchPump.lastRightResumeTime % (60 * 1000));
                                    }
                                } else {
                                    // 엄연히 정확히 어떤 포지션이 정확한 지 알 수는 없지만, 아무튼 양쪽 다 1분 이상 하였기 때문에 모두 사용했다고 볼 수는 있다.
                                    item.setPosition("B");
                                }
                            } else if (stopWatchPump.leftSpentTime >= 60 * 1000) {
                                // Only the left side reached a minute, so the right keeps its 30 s
                                // padding and the left is padded with the seconds of startTime.
                                item.setPosition("L");
                                left = stopWatchPump.startTime % (60 * 1000);
                            } else if (stopWatchPump.rightSpentTime >= 60 * 1000) {
                                item.setPosition("R");
                                right = stopWatchPump.startTime % (60 * 1000);
                            } else {
                                // Neither side reached one minute; both keep the 30 s padding.
                                item.setPosition("U");
                            }

                            // Finished from pause: the total time up to the end is stored as a single value
                            if (stopWatchPump.prevStatus == StopWatchPump.STATUS_START) {
                                // Here the whole session up to endTime goes into spentTime and
                                // spentTime2 is zeroed, ignoring the per-side padding. For
                                // example, 600,000 ms spent plus a start at 20,000 ms past the
                                // minute gives 620,000 ms, which is 10 minutes.
                                long total = stopWatchPump.getSpentTime(StopWatchPump.TIME_TYPE_TOTAL_SPENT_TIME, stopWatchPump.endTime) + stopWatchPump.startTime % (60 * 1000);
                                int minutesTotal = (int) TimeUnit.MILLISECONDS.toMinutes(total);
                                // Clamp so a stored value never exceeds 120 minutes.
                                if (minutesTotal > 120) minutesTotal = 120; // max 120 minutes

                                item.setSpentTime(minutesTotal);
                                item.setSpentTime2(0);
                            } else {
                                // For example, leftSpentTime 150,000 + 30,000 = 180,000 ms gives 3
                                // minutes, and rightSpentTime 50,000 + 30,000 = 80,000 ms gives 1
                                // minute.
                                int minutesLeft = (int) TimeUnit.MILLISECONDS.toMinutes(stopWatchPump.leftSpentTime + left);
                                int minutesRight = (int) TimeUnit.MILLISECONDS.toMinutes(stopWatchPump.rightSpentTime + right);

                                if (minutesLeft > 120) minutesLeft = 120; // max 120 minutes
                                if (minutesRight > 120) minutesRight = 120; // max 120 minutes

                                item.setSpentTime(minutesLeft);
                                item.setSpentTime2(minutesRight);
                            }

                            // Once the stored minutes reach 120, the end is derived from start
                            // plus the stored minutes (the longer side when both ran at once)
                            // rather than the measured end. For example,
                            // 120 + 0 minutes gives an end of startTime + 7,200,000 ms.
                            long storedMinutes = stopWatchPump.bothAtOnce
                                    ? Math.max(item.getSpentTime(), item.getSpentTime2())
                                    : item.getSpentTime() + item.getSpentTime2();
                            if (storedMinutes >= 120) {
                                // Without both-at-once the sides add up: 70 + 60 = 130 minutes
                                // gives startTime + 7,800,000 ms. With both-at-once 120 and 120,
                                // the longer side gives startTime + 7,200,000 ms.
                                long endTime = stopWatchPump.startTime + storedMinutes * 60 * 1000;
                                item.setEndMillis(endTime);
                            } else {
                                // Below 120 stored minutes the measured endTime is kept as it is.
                                item.setEndMillis(stopWatchPump.endTime);
                            }
                            item.setDirty(1); // Need to sync
                            // Uses the wall clock at save time, not the endTime measured by the
                            // stopwatch.
                            item.setUpdatedAt(System.currentTimeMillis());
                            if (onStopWatchDataListener != null) {
                                // The second argument is the negation of finishByReplacement.
                                onStopWatchDataListener.onUpdateData(item, !stopWatchPump.finishByReplacement);
                            }
                        } else {
                            // No item for tempId: nothing is saved, but the reset below still
                            // clears the stopwatch.
                            Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        }
                    } else {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                    }
                } else {
                    // Reached when tempId is empty; nothing is loaded or saved.
                    Log.e(TAG, "Check this case! abc423423");
                }
                // Reset runs whether or not the record was found and saved, so the stopwatch never
                // stays in END.
                stopWatchPump.reset();
            } else {
                // Every other status shows the panel and starts the updater, but
                // enableQuickPanelForPump may still keep it hidden and stop the updater when
                // either preference is off.
                enableQuickPanelForPump(true);
                startStopWatchUpdater();
            }
        }
    };

    /**
     * Does nothing before init, or when the updater listener passed to init was null.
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
     * Both preferences are read from "evvolin_pref" on every call and default to true. When either
     * is false the panel is hidden and the updater stopped, whatever visible says.
     */
    public void enableQuickPanelForPump(boolean visible) {
        ViewGroup vgStopWatch = (ViewGroup) findViewById(R.id.stopwatch_layout_for_pump);
        boolean useQuickPanelStopwatch = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("UseStopWatchFeature", true);
        boolean useStopWatchForBreastfeedingRight = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("UseStopWatchForMotherMilkPump", true);

        if (!useQuickPanelStopwatch || !useStopWatchForBreastfeedingRight) {
            // The updater is stopped here as well, so turning a preference off also ends periodic
            // updates, not just the display.
            stopStopWatchUpdater();
            vgStopWatch.setVisibility(GONE);
            return;
        }

        if (visible) {
            vgStopWatch.setVisibility(VISIBLE);
        } else {
            vgStopWatch.setVisibility(GONE);
        }
    }

    private void initView(Context context) {
        mContext = context;
        // Cached here; see mIs24Format.
        mIs24Format = Util.is24Format(mContext);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.stopwatch_for_pump, this, true);
        view.findViewById(R.id.layoutTimeInStopWatchMMP).setVisibility(View.INVISIBLE);
        // The listener fields are assigned by field initializers, which Java runs before the
        // constructor body calls initView, so they are already non-null here.
        view.findViewById(R.id.leftControlLayout).setOnClickListener(mPumpLeftClickListener);
        view.findViewById(R.id.rightControlLayout).setOnClickListener(mPumpRightClickListener);
        view.findViewById(R.id.detailControlLayout).setOnClickListener(mPumpDetailClickListener);
        view.findViewById(R.id.finishControlLayout).setOnClickListener(mPumpFinishClickListener);
        view.findViewById(R.id.bothAtOnceControlLayout).setOnClickListener(mPumpBothAtOnceClickListener);

        tvPumpStartTime = (TextView) view.findViewById(R.id.tvPumpStartTime);
        tvTotalSpentTime = (TextView) view.findViewById(R.id.tvPumpSpentTime);
        tvLeftSpentTime = (TextView) view.findViewById(R.id.tvLeftSpentTime);
        tvLeftSpentTimeMsg = (TextView) view.findViewById(R.id.tvLeftSpentTimeMsg);
        tvRightSpentTime = (TextView) view.findViewById(R.id.tvRightSpentTime);
        tvRightSpentTimeMsg = (TextView) view.findViewById(R.id.tvRightSpentTimeMsg);
        ivLeftControlBackground = (ImageView) view.findViewById(R.id.leftControlBackground);
        ivRightControlBackground = (ImageView) view.findViewById(R.id.rightControlBackground);
        ivBothAtOnceControlBackground = (ImageView) view.findViewById(R.id.bothAtOnceControlBackground);
        layoutTimeInStopWatchMMP = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchMMP);
    }

    public StopWatchPump getStopWatchPump() {
        return mStopWatchPump;
    }

    /**
     * Requires init to have run, since it switches on mStopWatchPump.status without a null check.
     */
    OnClickListener mPumpLeftClickListener = new OnClickListener() {
        public void onClick(View v) {
            // START stops the left side, and LEFT_START and BOTH_START pause. Every other status starts the left
            // side, or both sides when bothAtOnce is set.
            switch (mStopWatchPump.status) {
                case StopWatchPump.STATUS_START:
                    mStopWatchPump.leftStop();
                    break;
                case StopWatchPump.STATUS_LEFT_STOP:
                case StopWatchPump.STATUS_RIGHT_STOP:
                case StopWatchPump.STATUS_RIGHT_START:
                    // When bothAtOnce is set, the left button starts both sides instead of only
                    // the left.
                    if (mStopWatchPump.bothAtOnce) {
                        mStopWatchPump.bothStart();
                    } else {
                        mStopWatchPump.leftStart();
                    }
                    break;
                case StopWatchPump.STATUS_LEFT_START:
                case StopWatchPump.STATUS_BOTH_START:
                    mStopWatchPump.pause();
                    break;
                default:
                    if (mStopWatchPump.bothAtOnce) {
                        mStopWatchPump.bothStart();
                    } else {
                        mStopWatchPump.leftStart();
                    }
                    break;
            }
        }
    };

    OnClickListener mPumpRightClickListener = new OnClickListener() {
        public void onClick(View v) {
            // This mirrors the left handler with the sides swapped. RIGHT_START and BOTH_START pause, and LEFT_START
            // starts the right side.
            switch (mStopWatchPump.status) {
                case StopWatchPump.STATUS_LEFT_STOP:
                case StopWatchPump.STATUS_RIGHT_STOP:
                case StopWatchPump.STATUS_LEFT_START:
                    if (mStopWatchPump.bothAtOnce) {
                        mStopWatchPump.bothStart();
                    } else {
                        // With bothAtOnce set the right button starts both sides, as the left one
                        // does.
                        mStopWatchPump.rightStart();
                    }
                    break;
                case StopWatchPump.STATUS_START:
                    mStopWatchPump.rightStop();
                    break;
                case StopWatchPump.STATUS_RIGHT_START:
                case StopWatchPump.STATUS_BOTH_START:
                    mStopWatchPump.pause();
                    break;
                default:
                    if (mStopWatchPump.bothAtOnce) {
                        mStopWatchPump.bothStart();
                    } else {
                        mStopWatchPump.rightStart();
                    }
                    break;
            }
        }
    };

    OnClickListener mPumpDetailClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                // tempId is passed unchanged, even when it is empty.
                onStopWatchDataListener.onGoToEdit(mStopWatchPump.tempId);
            }
        }
    };

    OnClickListener mPumpFinishClickListener = new OnClickListener() {
        public void onClick(View v) {
            // This handler saves nothing itself; the record is written only in the END branch of
            // mStopWatchPumpStatusChangeListener.
            mStopWatchPump.finish();
        }
    };

    View.OnClickListener mPumpBothAtOnceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In LEFT_STOP, RIGHT_STOP and PAUSE the button only flips the flag. In START, LEFT_START
            // and RIGHT_START it forces both-at-once on and starts both sides. In BOTH_START it turns
            // the flag off and pauses.
            switch (mStopWatchPump.status) {
                case StopWatchPump.STATUS_LEFT_STOP:
                case StopWatchPump.STATUS_RIGHT_STOP:
                case StopWatchPump.STATUS_PAUSE:
                    // The flag is flipped before bothStatusOnlyChange is called, so that call
                    // already sees the new value. No side is started or paused here.
                    mStopWatchPump.bothAtOnce = !mStopWatchPump.bothAtOnce;
                    mStopWatchPump.bothStatusOnlyChange();
                    break;
                case StopWatchPump.STATUS_START:
                case StopWatchPump.STATUS_LEFT_START:
                case StopWatchPump.STATUS_RIGHT_START:
                    // The flag is set before bothStart, so both-at-once stays on for the rest of
                    // the session until it is cleared again.
                    mStopWatchPump.bothAtOnce = true;
                    mStopWatchPump.bothStart();
                    break;
                case StopWatchPump.STATUS_BOTH_START:
                    // Clearing the flag before pausing means the next left or right press starts
                    // one side only.
                    mStopWatchPump.bothAtOnce = false;
                    mStopWatchPump.pause();
                    break;
                default:
                    break;
            }
        }
    };

    public void hide() {
        // Unlike enableQuickPanelForPump(false), this neither reads the preferences nor stops the
        // updater; it only hides the panel.
        ViewGroup vgStopWatch = (ViewGroup) findViewById(R.id.stopwatch_layout_for_pump);
        vgStopWatch.setVisibility(GONE);
    }

    public void init(StopWatchManager.OnStopWatchUpdaterListener listener, StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        this.onStopWatchUpdaterListener = listener;
        this.onStopWatchDataListener = onStopWatchDataListener;
        // The StopWatchPump is bound to the baby id that is current at this moment, and its status
        // listener is registered right after. hide() then starts the panel hidden until a status
        // change shows it.
        mStopWatchPump = new StopWatchPump(mContext, BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchPump.setStatusChangeListener(mStopWatchPumpStatusChangeListener);
        hide();
    }

    public void loadStatus() {
        mStopWatchPump.loadStatus();
        // Runs when tempId is empty but legacy data exists (keyIdOfDB >= 0 or a non-empty
        // activityId). The listener maps it to a tempId, which is saved, so later loads skip this
        // lookup once a non-empty id comes back. Without a data listener nothing changes.
        if (TextUtils.isEmpty(mStopWatchPump.tempId) && (mStopWatchPump.keyIdOfDB >= 0 || !TextUtils.isEmpty(mStopWatchPump.activityId))) {
            if (onStopWatchDataListener != null) {
                String id = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchPump.keyIdOfDB, mStopWatchPump.activityId);
                mStopWatchPump.tempId = id;
                mStopWatchPump.saveStatus();
            }
        }
    }

    public void start(String tempId, long currentTimeInMillis) {
        // Pure delegation; any panel or updater change comes through the status listener.
        mStopWatchPump.start(tempId, currentTimeInMillis);
    }

    public void reset() {
        // Resets only; removeStatusAll is called only by resetAll.
        mStopWatchPump.reset();
    }

    public void resetAll() {
        mStopWatchPump.reset();
        // Also calls removeStatusAll after the reset, which reset() does not.
        mStopWatchPump.removeStatusAll();
    }

    public void updateUi(Activity activity, long currentTimeInMillis, boolean toggle) {
        // When not playing nothing is redrawn, so the views keep whatever the last update wrote.
        if (!mStopWatchPump.isPlaying()) {
            return;
        }

        // All five strings use the same currentTimeInMillis, so total and per-side values come
        // from one instant.
        String timeStringTotal = mStopWatchPump.getSpentTimeString(StopWatchPump.TIME_TYPE_TOTAL_SPENT_TIME, currentTimeInMillis);
        final String timeStringLeft = mStopWatchPump.getSpentTimeString(StopWatchPump.TIME_TYPE_LEFT_SPENT_TIME, currentTimeInMillis);
        String timeStringMsgLeft = mStopWatchPump.getSpentTimeString(StopWatchPump.TIME_TYPE_LEFT_SPENT_TIME_MSG, currentTimeInMillis);

        final String timeStringRight = mStopWatchPump.getSpentTimeString(StopWatchPump.TIME_TYPE_RIGHT_SPENT_TIME, currentTimeInMillis);
        String timeStringMsgRight = mStopWatchPump.getSpentTimeString(StopWatchPump.TIME_TYPE_RIGHT_SPENT_TIME_MSG, currentTimeInMillis);

        // Placeholder values; every case of the switch below assigns both icons.
        int iconResIdLeft = R.drawable.circle_bold;
        int iconResIdRight = R.drawable.circle_bold;

        // toggle alternates between calls to make the active side blink. LEFT_START, RIGHT_START and BOTH_START blink
        // the left, right or both icons and swap in the pumping message on toggle ticks.
        switch (mStopWatchPump.status) {
            case StopWatchPump.STATUS_START:
                // In START both icons blink, but neither message is replaced by the pumping text.
                if (toggle) {
                    iconResIdLeft = R.drawable.circle_toggle;
                    iconResIdRight = R.drawable.circle_toggle;
                } else {
                    iconResIdLeft = R.drawable.circle;
                    iconResIdRight = R.drawable.circle;
                }
                break;
            case StopWatchPump.STATUS_LEFT_START:
                if (toggle) {
                    timeStringMsgLeft = mContext.getString(R.string.pumping_mother_milk);
                    iconResIdLeft = R.drawable.circle_toggle;
                } else {
                    iconResIdLeft = R.drawable.circle;
                }
                iconResIdRight = R.drawable.circle_bold;
                break;
            case StopWatchPump.STATUS_RIGHT_START:
                iconResIdLeft = R.drawable.circle_bold;
                if (toggle) {
                    timeStringMsgRight = mContext.getString(R.string.pumping_mother_milk);
                    iconResIdRight = R.drawable.circle_toggle;
                } else {
                    iconResIdRight = R.drawable.circle;
                }
                break;
            // In LEFT_STOP the left icon is bold and the right plain; RIGHT_STOP below is the
            // mirror image.
            case StopWatchPump.STATUS_LEFT_STOP:
                iconResIdLeft = R.drawable.circle_bold;
                iconResIdRight = R.drawable.circle;
                break;
            case StopWatchPump.STATUS_RIGHT_STOP:
                iconResIdLeft = R.drawable.circle;
                iconResIdRight = R.drawable.circle_bold;
                break;
            case StopWatchPump.STATUS_BOTH_START:
                iconResIdLeft = R.drawable.circle;
                iconResIdRight = R.drawable.circle;

                if (toggle) {
                    timeStringMsgLeft = mContext.getString(R.string.pumping_mother_milk);
                    iconResIdLeft = R.drawable.circle_toggle;
                } else {
                    iconResIdLeft = R.drawable.circle;
                }

                if (toggle) {
                    timeStringMsgRight = mContext.getString(R.string.pumping_mother_milk);
                    iconResIdRight = R.drawable.circle_toggle;
                } else {
                    iconResIdRight = R.drawable.circle;
                }
                break;
            // Pause shows both icons bold and no pumping message.
            case StopWatchPump.STATUS_PAUSE:
                iconResIdLeft = R.drawable.circle_bold;
                iconResIdRight = R.drawable.circle_bold;
                break;
            default:
                iconResIdLeft = R.drawable.circle;
                iconResIdRight = R.drawable.circle;
                break;
        }

        // Final copies let the Runnable capture values worked out on the calling thread.
        final String finalTimeStringTotal = timeStringTotal;
        final String finalTimeStringMsgLeft = timeStringMsgLeft;
        final String finalTimeStringMsgRight = timeStringMsgRight;

        final int finalLeftIconResId = iconResIdLeft;
        final int finalRightIconResId = iconResIdRight;

        if (tvTotalSpentTime != null) {
            // bothAtOnce is captured now, but status and startTime are read inside run() when it
            // executes on the UI thread.
            final boolean finalBothAtOnce = mStopWatchPump.bothAtOnce;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The start time is formatted with the 24-hour setting cached in initView.
                    tvPumpStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchPump.startTime, mIs24Format));
                    layoutTimeInStopWatchMMP.setVisibility(View.VISIBLE);

                    // In LEFT_STOP, RIGHT_STOP and PAUSE the total time blinks instead, hidden on toggle
                    // ticks.
                    if (((mStopWatchPump.status == StopWatchPump.STATUS_LEFT_STOP) || (mStopWatchPump.status == StopWatchPump.STATUS_RIGHT_STOP)
                            || (mStopWatchPump.status == StopWatchPump.STATUS_PAUSE)) && toggle) {
                        tvTotalSpentTime.setVisibility(View.INVISIBLE);
                    } else {
                        tvTotalSpentTime.setVisibility(View.VISIBLE);
                    }
                    tvTotalSpentTime.setText(finalTimeStringTotal);
                    tvLeftSpentTime.setText(timeStringLeft);
                    tvLeftSpentTimeMsg.setText(finalTimeStringMsgLeft);
                    tvRightSpentTime.setText(timeStringRight);
                    tvRightSpentTimeMsg.setText(finalTimeStringMsgRight);

                    ivLeftControlBackground.setImageResource(finalLeftIconResId);
                    ivRightControlBackground.setImageResource(finalRightIconResId);

                    if (finalBothAtOnce) {
                        // Full opacity with a white filter when both-at-once is on; otherwise 0.65
                        // alpha with a light grey filter.
                        ivBothAtOnceControlBackground.setAlpha(1.0f);
                        ivBothAtOnceControlBackground.setColorFilter(Color.WHITE);
                    } else {
                        ivBothAtOnceControlBackground.setAlpha(0.65f);
                        ivBothAtOnceControlBackground.setColorFilter(0xffd6d6d6);
                    }
                }
            });
        }
    }
}
