/*
 * A LinearLayout quick panel for a mother-milk bottle feeding: it runs a StopWatchBasic and keeps
 * an amount entry beside the elapsed time. initView inflates the layout and wires the buttons, but
 * init must be called before anything else that touches the stopwatch, because init creates it and
 * installs mStopWatchStatusChangeListener. That listener drives the panel. Any running status
 * shows it and asks the host to start periodic calls to updateUi. END loads the record named by
 * tempId through onStopWatchDataListener and writes the amount and spent time into it. The amount
 * is kept both in the EditText and in the stopwatch's sub data, so
 * enableQuickPanelForMotherMilkBottle can restore it later.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StopWatchManager;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.StopWatchBasic;

public class MotherMilkBottleStopWatchView extends LinearLayout {
    private static final String TAG = "MMBStopWatchView";
    ViewGroup layoutTimeInStopWatchMMB;
    ImageView ivToggleControlBackgroundForMMB;
    private Context mContext;

    /**
     * Null until init runs; every method that reads it, including the click listeners, needs init
     * to have been called first.
     */
    private StopWatchBasic mStopWatchMotherMilkBottle;

    private Activity mActivity;

    TextView tvStartTime, tvSpentTimeForMMB, tvSpentTimeMsgForMMB, tvAmountUnitForMMB;
    EditText etTotalAmountForMMB;
    /**
     * Read once when the view is built, so a later change of the system clock format only shows
     * after the view is recreated.
     */
    boolean mIs24Format;
    /**
     * Chooses between ml and fl oz. This sets the ±5 or ±0.25 step and the 500 or 17 upper bound.
     * It is read only in init.
     */
    private boolean mIsStandardVolumeUnitUsedBySettings;

    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;

    public MotherMilkBottleStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public MotherMilkBottleStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotherMilkBottleStopWatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        mIs24Format = Util.is24Format(context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.stopwatch_for_mother_milk_bottle, this, true);

        // The start and elapsed-time block stays invisible until updateUi first runs while the
        // stopwatch is playing.
        findViewById(R.id.layoutTimeInStopWatchMMB).setVisibility(View.INVISIBLE);

        findViewById(R.id.toggleControlLayoutForMMB).setOnClickListener(mTimeToggleClickListener);
        findViewById(R.id.minusControlLayoutForMMB).setOnClickListener(mAmountMinusClickListener);
        findViewById(R.id.plusControlLayoutForMMB).setOnClickListener(mAmountPlusClickListener);
        findViewById(R.id.detailControlLayoutForMMB).setOnClickListener(mDetailClickListener);
        findViewById(R.id.finishControlLayoutForMMB).setOnClickListener(mFinishClickListener);

        // Tapping the amount field opens the numeric entry dialog in mAmountClickListener instead
        // of editing in place.
        findViewById(R.id.etAmountInStopWatch).setOnClickListener(mAmountClickListener);

        tvStartTime = findViewById(R.id.startTime);
        etTotalAmountForMMB = findViewById(R.id.etAmountInStopWatch);
        tvAmountUnitForMMB = findViewById(R.id.amountUnit);
        tvSpentTimeForMMB = findViewById(R.id.tvTotalSpentTimeOnMMB);
        tvSpentTimeMsgForMMB = findViewById(R.id.tvTotalSpentTimeMsgOnMMB);
        ivToggleControlBackgroundForMMB = findViewById(R.id.toggleControlBackgroundOnMMB);
        layoutTimeInStopWatchMMB = findViewById(R.id.layoutTimeInStopWatchMMB);
    }

    /**
     * Stores the activity used for dialogs and the two host listeners, which may be null. Both
     * listeners are null-checked wherever they are used.
     */
    public void init(Activity activity,
                     StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener,
                     StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        mActivity = activity;
        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;

        mIsStandardVolumeUnitUsedBySettings = SettingsUtil.getInstance().getStandardVolumeUnitUsed();

        // The stopwatch is bound to the baby that is current when init runs. A later baby change
        // is not picked up unless init is called again.
        mStopWatchMotherMilkBottle = new StopWatchBasic(mContext, "mother_milk_bottle",
                BabyListManager.getInstance().getCurrentBabyId());

        mStopWatchMotherMilkBottle.setStatusChangeListener(mStopWatchStatusChangeListener);

        // The panel starts hidden; it becomes visible only when a status change reaches the
        // default branch of the status listener.
        hide();
    }

    public void hide() {
        ViewGroup mParentStopWatchLayout = findViewById(R.id.stopwatch_layout_for_mother_milk_bottle);
        mParentStopWatchLayout.setVisibility(View.GONE);
    }

    /**
     * After loading the saved status, a stopwatch with no tempId but with a legacy DB key (>= 0)
     * or an activity id gets a tempId from the host. Saving it back means the next load skips this
     * lookup. Without a data listener the tempId stays empty.
     */
    public void loadStatus() {
        mStopWatchMotherMilkBottle.loadStatus();

        if (TextUtils.isEmpty(mStopWatchMotherMilkBottle.tempId) &&
                (mStopWatchMotherMilkBottle.keyIdOfDB >= 0 ||
                        !TextUtils.isEmpty(mStopWatchMotherMilkBottle.activityId))) {
            if (onStopWatchDataListener != null) {
                mStopWatchMotherMilkBottle.tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(
                        mStopWatchMotherMilkBottle.keyIdOfDB, mStopWatchMotherMilkBottle.activityId);
                mStopWatchMotherMilkBottle.saveStatus();
            }
        }
    }

    /**
     * Unlike reset, this also calls removeStatusAll on the stopwatch.
     */
    public void resetAll() {
        mStopWatchMotherMilkBottle.reset();
        mStopWatchMotherMilkBottle.removeStatusAll();
    }

    public void reset() {
        mStopWatchMotherMilkBottle.reset();
    }

    /**
     * Both preference flags default to true. If either is off, the panel is hidden and the updater
     * is stopped whatever enable says, so turning the feature off also stops the periodic updates.
     */
    public void enableQuickPanelForMotherMilkBottle(boolean enable) {
        ViewGroup mParentStopWatchLayout = findViewById(R.id.stopwatch_layout_for_mother_milk_bottle);

        boolean useStopWatchFeature = mContext.getSharedPreferences(
                "evvolin_pref", Context.MODE_PRIVATE).getBoolean("UseStopWatchFeature", true);
        boolean useStopWatchForMotherMilkBottle = mContext.getSharedPreferences(
                "evvolin_pref", Context.MODE_PRIVATE).getBoolean("UseStopWatchForMotherMilkBottle", true);

        if (useStopWatchFeature && useStopWatchForMotherMilkBottle) {
            if (enable) {
                mParentStopWatchLayout.setVisibility(View.VISIBLE);

                // restore the amount kept in the stopwatch
                float amountPerLClick = Util.parseFloatByLocale(mStopWatchMotherMilkBottle.getSubData());
                // Only negatives are corrected here. A stored value above the 500 or 17 cap is
                // shown as is, and writeAmountToQuickPanel stores it back into sub data.
                if (amountPerLClick < 0) amountPerLClick = 0;
                writeAmountToQuickPanel(amountPerLClick);

                TextView tvAmountUnit = findViewById(R.id.amountUnit);
                String volumeUnit = UnitUtils.getVolumeUnit(getContext());
                tvAmountUnit.setText(volumeUnit);
            } else {
                mParentStopWatchLayout.setVisibility(View.GONE);
            }
        } else {
            // hide
            stopStopWatchUpdater();
            mParentStopWatchLayout.setVisibility(View.GONE);
        }
    }

    private void startStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null){
            onStopWatchUpdaterListener.onStartStopWatchUpdater();
        }
    }

    private void stopStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null){
            onStopWatchUpdaterListener.onStopStopWatchUpdater();
        }
    }

    StopWatchBasic.StatusChangeListener mStopWatchStatusChangeListener
            = new StopWatchBasic.StatusChangeListener() {
        @Override
        public void statusChanged(StopWatchBasic stopWatch) {
            // Any status other than IDLE and END shows the panel and starts the periodic updater that
            // drives updateUi.
            switch (stopWatch.status) {
                case StopWatchBasic.STATUS_IDLE:
                    enableQuickPanelForMotherMilkBottle(false);
                    stopStopWatchUpdater();
                    break;

                // END writes the panel amount and spent time into the record with this tempId
                // and then resets the stopwatch; every exit path, including the error ones, ends
                // in a reset so the stopwatch cannot stay in this status.
                case StopWatchBasic.STATUS_END:
                    stopStopWatchUpdater();
                    enableQuickPanelForMotherMilkBottle(false);

                    if (!TextUtils.isEmpty(stopWatch.tempId)) {
                        if (onStopWatchDataListener == null) {
                            Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                            stopWatch.reset(); // anyway
                            return;
                        }
                        // The host resolves tempId to the record this stopwatch was started for. A
                        // null result takes the else branch: it logs and resets without updating
                        // anything.
                        DailyRecordItem parentItem = onStopWatchDataListener.onLoadData(stopWatch.tempId);
                        if (parentItem != null) {
                            // write amount for quick panel
                            float amountForMMB = readAmountFromQuickPanel();
                            // The value is taken in the unit shown on the panel and tagged with
                            // the system volume unit. It is also stored as the "pumped_milk"
                            // amount preference.
                            parentItem.setAmountWithUnit(amountForMMB, UnitUtils.getSystemVolumeUnit(mContext));
                            AmountPref.putAmountToPref(mContext, "pumped_milk", amountForMMB);

                            // Truncates toward zero, so 59,999 ms gives 0 minutes and 90,000 ms
                            // gives 1 minute.
                            int totalMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(stopWatch.spentTime);
                            parentItem.setSpentTime(totalMinutes > 120 ? 120 : totalMinutes); // limits to 120 minutes
                            parentItem.setSpentTime2(0);

                            // A stopwatch paused before finishing (prevStatus PAUSE), or one that hit
                            // the 120-minute cap, gets its end time rebuilt as start plus the
                            // stored minutes; e.g. a start of 10:00 with 150 real minutes is
                            // capped to 120, so the end becomes 12:00 (start + 7,200,000 ms)
                            // instead of its recorded end time.
                            if (stopWatch.prevStatus == StopWatchBasic.STATUS_PAUSE || parentItem.getSpentTime() >= 120 /* minutes */) {
                                // derive the end time from the start time and the spent time
                                parentItem.setEndMillis(stopWatch.startTime + (parentItem.getSpentTime() * 60 * 1000));
                            } else {
                                // default...
                                parentItem.setEndMillis(stopWatch.endTime);
                            }
                            // Marks the record as changed and stamps it with the current
                            // wall-clock time before it is handed back to the host.
                            parentItem.setDirty(1);
                            parentItem.setUpdatedAt(System.currentTimeMillis());

                            if (onStopWatchDataListener != null) {
                                // The second argument is the negation of finishByReplacement, so a
                                // stopwatch finished by replacement reports false.
                                onStopWatchDataListener
                                        .onUpdateData(parentItem,
                                                !stopWatch.finishByReplacement);
                            }
                        } else {
                            Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                            stopWatch.reset(); // anyway
                            return;
                        }

                    } else {
                        // With no tempId no record is written, but the code still falls through to
                        // the reset below.
                        Log.e(TAG, "Check this case! 234abc23");
                    }

                    stopWatch.reset();
                    break;

                default:
                    enableQuickPanelForMotherMilkBottle(true);
                    startStopWatchUpdater();
                    break;
            }
        }
    };

    /**
     * Called repeatedly by the host's updater, possibly off the UI thread; does nothing unless the
     * stopwatch is playing. The strings and background are computed on the calling thread, and
     * only the view changes are posted through runOnUiThread.
     */
    public void updateUi(final Activity activity, final long currentTimeInMillis, final boolean isGoingToCount) {
        final StopWatchBasic stopWatch = mStopWatchMotherMilkBottle;

        if (stopWatch.isPlaying()) {
            final String timeString = stopWatch.getSpentTimeString(currentTimeInMillis);
            String timeStringMsg = stopWatch.getSpentTimeMsgString();
            final int toggleControlBackgroundRes;
            // PAUSE shows circle_bold. START with isGoingToCount shows circle_toggle and replaces
            // the message with the feeding string. Any other playing state shows circle.
            if (stopWatch.status == StopWatchBasic.STATUS_PAUSE) {
                toggleControlBackgroundRes = R.drawable.circle_bold;
            } else if (stopWatch.status == StopWatchBasic.STATUS_START && isGoingToCount) {
                timeStringMsg = mContext.getString(R.string.feeding_mother_milk_bottle__in_stop_watch);
                toggleControlBackgroundRes = R.drawable.circle_toggle;
            } else {
                toggleControlBackgroundRes = R.drawable.circle;
            }

            // Guards against the views not yet being bound; the posted runnable uses the other
            // text views without its own checks.
            if (tvSpentTimeForMMB == null) return;

            // run at ui thread
            final String finalTimeStringMsg = timeStringMsg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext,
                            mStopWatchMotherMilkBottle.startTime, mIs24Format));
                    layoutTimeInStopWatchMMB.setVisibility(View.VISIBLE);

                    // While paused with isGoingToCount set, the time text is made invisible but
                    // keeps its space, so the layout does not shift.
                    if (mStopWatchMotherMilkBottle.status == StopWatchBasic.STATUS_PAUSE
                            && isGoingToCount) {
                        tvSpentTimeForMMB.setVisibility(View.INVISIBLE);
                    } else {
                        tvSpentTimeForMMB.setVisibility(View.VISIBLE);
                    }
                    tvSpentTimeForMMB.setText(timeString);
                    tvSpentTimeMsgForMMB.setText(finalTimeStringMsg);
                    ivToggleControlBackgroundForMMB.setImageResource(toggleControlBackgroundRes);
                }
            });
        }
    }

    /**
     * An empty field is overwritten with "0" as a side effect, so reading the amount also changes
     * the display. Negatives become 0, but there is no upper cap here.
     */
    private float readAmountFromQuickPanel() {
        EditText etAmountForMMB = findViewById(R.id.etAmountInStopWatch);
        if (etAmountForMMB.getText().toString().equals("")) {
            etAmountForMMB.setText("0");
        }

        float amount = Util.parseFloatByLocale(etAmountForMMB.getText().toString());
        if (amount < 0) amount = 0;
        return amount;
    }

    /**
     * Formats the amount for display and stores the unformatted float as the stopwatch's sub data.
     * No clamping is done here, so callers clamp first; enableQuickPanelForMotherMilkBottle
     * corrects only negatives.
     */
    public void writeAmountToQuickPanel(float amount) {
        EditText etAmount = findViewById(R.id.etAmountInStopWatch);
        etAmount.setText(UnitUtils.getStringOfValueOfVolume(amount));
        mStopWatchMotherMilkBottle.setSubData(Float.toString(amount));

        TextView tvAmountUnit = findViewById(R.id.amountUnit);
        String volumeUnit = UnitUtils.getVolumeUnit(getContext());
        tvAmountUnit.setText(volumeUnit);
    }

    OnClickListener mTimeToggleClickListener = new OnClickListener() {
        public void onClick(View v) {
            // toggle between running and paused
            switch (mStopWatchMotherMilkBottle.status) {
                case StopWatchBasic.STATUS_PAUSE:
                    mStopWatchMotherMilkBottle.resume();
                    break;

                case StopWatchBasic.STATUS_START:
                    mStopWatchMotherMilkBottle.pause();
                    break;
            }
        }
    };

    OnClickListener mAmountMinusClickListener = new OnClickListener() {
        public void onClick(View v) {
            float addAmount;
            if (mIsStandardVolumeUnitUsedBySettings) {
                addAmount = -5f; // ml
            } else {
                addAmount = -0.25f; // floz
            }

            addAmountForMMB(addAmount);
        }
    };

    OnClickListener mAmountPlusClickListener = new OnClickListener() {
        public void onClick(View v) {
            float addAmount;
            if (mIsStandardVolumeUnitUsedBySettings) {
                addAmount = 5f;     // ml
            } else {
                addAmount = 0.25f;  // floz
            }

            addAmountForMMB(addAmount);
        }
    };

    /**
     * Reads the field, adds the step and clamps the sum to the range of the current unit. Example
     * in ml: 498 + 5 = 503, capped to 500. Example in fl oz: 0.1 − 0.25 = −0.15, raised to 0.
     */
    private void addAmountForMMB(float addAmount) {
        EditText etAmount = findViewById(R.id.etAmountInStopWatch);
        if (etAmount.getText().toString().equals("")) {
            etAmount.setText("0");
        }
        float amount = Util.parseFloatByLocale(etAmount.getText().toString());
        float plusAmount = amount + addAmount;

        if (plusAmount < 0) plusAmount = 0;

        if (mIsStandardVolumeUnitUsedBySettings) {
            if (plusAmount > 500) plusAmount = 500;
            // The display uses the unit-specific formatter. Sub data below receives Float.toString
            // of the clamped value, not the displayed string.
            etAmount.setText(UnitUtils.getStandardValueString(plusAmount));
        } else {
            if (plusAmount > 17) plusAmount = 17;
            etAmount.setText(UnitUtils.getFlozString(plusAmount));
        }
        mStopWatchMotherMilkBottle.setSubData(Float.toString(plusAmount));
    }


    OnClickListener mDetailClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                // Passes the current tempId, which may be empty if the stopwatch was never started
                // with one or has had its status reset.
                onStopWatchDataListener.onGoToEdit(mStopWatchMotherMilkBottle.tempId);
            }
        }
    };

    OnClickListener mFinishClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Only asks the stopwatch to finish. The record update happens in the END branch of
            // the status listener.
            mStopWatchMotherMilkBottle.finish();
        }
    };

    public StopWatchBasic getStopWatchMotherMilkBottle() {
        return mStopWatchMotherMilkBottle;
    }

    public void start(String tempId, long startTime) {
        // The tempId given here is what the END branch later uses to load and update the record.
        mStopWatchMotherMilkBottle.start(tempId, startTime);
    }

    /**
     * Opens a decimal-number dialog prefilled with the panel amount and writes the clamped result
     * back only when OK is pressed.
     */
    OnClickListener mAmountClickListener = new OnClickListener() {
        public void onClick(View v) {
            LayoutInflater factory = LayoutInflater.from(mActivity);

            final View textEntryView = factory.inflate(R.layout.alert_text_entry, null);
            final EditText editText = textEntryView.findViewById(R.id.text_entry);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setSelectAllOnFocus(true);

            // Posted with a 1 ms delay rather than called directly, so the keyboard request runs
            // after this click handler has returned.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Show the soft keyboard for the amount entry.
                    InputMethodManager keyboard = (InputMethodManager)
                            mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 1);

            // readAmountFromQuickPanel also sets the panel field to "0" when it was empty, even if
            // the dialog is then cancelled.
            editText.setText(Float.toString(readAmountFromQuickPanel()));

            AlertDialog.Builder ft = new AlertDialog.Builder(mActivity);
            ft.setMessage(mContext.getString(R.string.enter_mother_milk_bottom_amount));
            ft.setView(textEntryView);
            ft.setPositiveButton(mContext.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            // clamp the entered amount and show it in the quick panel
                            final String amountString = editText.getText().toString();
                            float amount = Util.parseFloatByLocale(amountString);

                            // Uses the same bounds as the plus and minus buttons: 0 to 500 for ml,
                            // 0 to 17 for fl oz.
                            if (amount < 0) amount = 0;
                            if (mIsStandardVolumeUnitUsedBySettings) {
                                if (amount > 500) amount = 500;
                            } else {
                                if (amount > 17) amount = 17;
                            }

                            // Updates both the field text and the stopwatch sub data, so the
                            // amount is restored the next time the panel is enabled.
                            writeAmountToQuickPanel(amount);
                        }
                    });
            ft.setNegativeButton(mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel only closes the dialog; the panel amount and sub data are
                            // left unchanged.
                            dialog.dismiss();
                        }
                    });
            ft.show();
        }
    };
}
