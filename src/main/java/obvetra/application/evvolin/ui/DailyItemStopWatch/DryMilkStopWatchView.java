/*
 * A LinearLayout that shows a dry-milk feeding stopwatch panel. The panel has a start time, an
 * elapsed-time readout, pause/resume, finish and detail buttons, and an amount field adjusted by
 * plus/minus buttons or an entry dialog. init must run after construction and before anything that
 * touches mStopWatchDryMilk: it creates the StopWatchBasic and registers the status listener,
 * which then drives panel visibility and tells the updater listener to start or stop. The amount
 * shown in the field is mirrored into the stopwatch's sub data, and enableQuickPanelForDryMilk
 * reads it back from there when the panel is shown. When the stopwatch reaches STATUS_END, the
 * listener writes the amount, spent minutes and end time into the record fetched through the data
 * listener.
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
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.StopWatchBasic;

/**
 * Child views are bound in initView, but mStopWatchDryMilk stays null until init runs, so the
 * click listeners, updateUi, loadStatus and the other public methods that use it depend on init
 * having been called.
 */
public class DryMilkStopWatchView extends LinearLayout {
    private final static String TAG = "DryMilkStopWatchView";

    /**
     * Used only as the context for the amount entry dialog; set in init.
     */
    private Activity mActivity;
    private Context mContext;
    private StopWatchBasic mStopWatchDryMilk;
    /**
     * Both listeners come from init and may be null; every use of them in this class checks for
     * null first.
     */
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;

    TextView tvDryMilkStartTime;
    EditText etTotalAmountForDM;
    TextView tvAmountUnitForDM;
    TextView tvSpentTimeForDM;
    TextView tvSpentTimeMsgForDM;
    ImageView ivToggleControlBackgroundForDM;
    ViewGroup layoutTimeInStopWatchDM;

    /**
     * Read once in initView and used for the start time text in updateUi.
     */
    boolean mIs24Format = false;
    /**
     * Set in init from SettingsUtil; true selects 5-unit steps and the mL cap, false selects
     * 0.25-unit steps and the fl oz cap.
     */
    private boolean mIsStandardVolumeUnitUsedBySettings;

    public DryMilkStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public DryMilkStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DryMilkStopWatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;

        mIs24Format = Util.is24Format(context);

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(infService);
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // is what lets the findViewById calls below resolve them.
        layoutInflater.inflate(R.layout.stopwatch_for_dry_milk, this, true);

        // The start time row stays hidden until updateUi runs for a playing stopwatch.
        findViewById(R.id.layoutTimeInStopWatchDM).setVisibility(INVISIBLE);

        findViewById(R.id.toggleControlLayoutForDM).setOnClickListener(mDryMilkToggleClickListener);
        findViewById(R.id.minusControlLayoutForDM).setOnClickListener(mDryMilkAmountMinusClickListener);
        findViewById(R.id.plusControlLayoutForDM).setOnClickListener(mDryMilkAmountPlusClickListener);
        findViewById(R.id.detailControlLayoutForDM).setOnClickListener(mDryMilkDetailClickListener);
        findViewById(R.id.finishControlLayoutForDM).setOnClickListener(mDryMilkFinishClickListener);
        // Tapping the amount field opens the entry dialog in mDryMilkAmountClickListener.
        findViewById(R.id.etDryMilkAmountInStopWatch).setOnClickListener(mDryMilkAmountClickListener);

        tvDryMilkStartTime = (TextView) findViewById(R.id.dryMilkStartTime);
        etTotalAmountForDM = (EditText) findViewById(R.id.etDryMilkAmountInStopWatch);
        tvAmountUnitForDM = (TextView) findViewById(R.id.dryMilkAmountUnit);
        tvSpentTimeForDM = (TextView) findViewById(R.id.tvTotalSpentTimeOnDM);
        tvSpentTimeMsgForDM = (TextView) findViewById(R.id.tvTotalSpentTimeMsgOnDM);
        ivToggleControlBackgroundForDM = (ImageView) findViewById(R.id.toggleControlBackgroundOnDM);
        layoutTimeInStopWatchDM = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchDM);
    }

    /**
     * Maps each stopwatch status to panel visibility and updater state, and on STATUS_END stores
     * the finished feeding before resetting.
     */
    StopWatchBasic.StatusChangeListener mStopWatchDryMilkStatusChangeListener = new StopWatchBasic.StatusChangeListener() {
        @Override
        public void statusChanged(StopWatchBasic source) {
            // IDLE and END hide the quick panel and stop the updater. Every other status,
            // including START (playing) and PAUSE, shows the panel and keeps the updater running.
            switch (source.status) {
                case StopWatchBasic.STATUS_IDLE:
                    enableQuickPanelForDryMilk(false);
                    stopStopWatchUpdater();
                    break;
                case StopWatchBasic.STATUS_END:
                    // Finished: store the record and reset the stopwatch.
                    stopStopWatchUpdater();
                    enableQuickPanelForDryMilk(false);

                    // With no tempId there is no record to update, so only the log is written and
                    // the stopwatch is reset below.
                    if (!TextUtils.isEmpty(source.tempId)) {
                        if (onStopWatchDataListener == null) {
                            Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                            source.reset();
                            return;
                        }
                        DailyRecordItem record =
                                onStopWatchDataListener.onLoadData(source.tempId);

                        if (record == null) {
                            Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                            source.reset();
                            return;
                        }

                        // An empty field is turned into "0" and negative values become 0, so
                        // amount is never below zero.
                        float amount = readAmountFromDryMilkQuickPanel();
                        record.setAmountWithUnit(amount, UnitUtils.getSystemVolumeUnit(mContext));
                        // Remembers this amount under the "dried_milk" key in the amount
                        // preferences.
                        AmountPref.putAmountToPref(mContext, "dried_milk", amount, true);

                        // Elapsed milliseconds become whole minutes, truncated, then capped at
                        // 120; for example 7,385,000 ms gives 123 minutes, which is stored as 120.
                        int spentTime = (int) TimeUnit.MILLISECONDS.toMinutes(source.spentTime);
                        if (spentTime > 120) {
                            spentTime = 120;
                        }
                        record.setSpentTime(spentTime);
                        record.setSpentTime2(0);

                        // When the watch ended from pause or hit the cap, the end is rebuilt as
                        // start plus the stored minutes, e.g. start + 120 × 60,000 = start +
                        // 7,200,000 ms; otherwise the stopwatch's own endTime is used.
                        if (source.prevStatus == StopWatchBasic.STATUS_PAUSE || record.getSpentTime() >= 120) {
                            record.setEndMillis(source.startTime + record.getSpentTime() * 60 * 1000);
                        } else {
                            record.setEndMillis(source.endTime);
                        }

                        // The record is flagged dirty and timestamped before being handed back;
                        // the second argument to onUpdateData is the inverse of
                        // finishByReplacement.
                        record.setDirty(1);
                        record.setUpdatedAt(System.currentTimeMillis());
                        if (onStopWatchDataListener != null) {
                            onStopWatchDataListener.onUpdateData(record, !source.finishByReplacement);
                        }
                    } else {
                        Log.e(TAG, "Check this case! 234abc23");
                    }

                    // Reached after a save or when tempId was empty; either way the stopwatch
                    // returns to its reset state.
                    source.reset();
                    break;
                // Covers START, PAUSE and any other non-idle, non-end status.
                default:
                    enableQuickPanelForDryMilk(true);
                    startStopWatchUpdater();
                    break;
            }
        }
    };

    /**
     * Has a side effect: an empty field is rewritten to "0" before parsing with the locale-aware
     * parser.
     */
    private float readAmountFromDryMilkQuickPanel() {
        EditText etAmount = (EditText) findViewById(R.id.etDryMilkAmountInStopWatch);
        if (etAmount.getText().toString().equals("")) {
            etAmount.setText("0");
        }
        float value = Util.parseFloatByLocale(etAmount.getText().toString());
        // sanity check
        if (value < 0) value = 0;
        return value;
    }

    /**
     * Sets the field with the volume formatter, stores the raw value in sub data using
     * Float.toString, and refreshes the unit label.
     */
    public void writeAmountToDryMilkQuickPanel(float value) {
        EditText etAmount = (EditText) findViewById(R.id.etDryMilkAmountInStopWatch);
        etAmount.setText(UnitUtils.getStringOfValueOfVolume(value));
        mStopWatchDryMilk.setSubData(Float.toString(value));
        ((TextView) findViewById(R.id.dryMilkAmountUnit)).setText(UnitUtils.getVolumeUnit(mContext));
    }

    /**
     * Only START and PAUSE react to the toggle; a tap in any other status does nothing.
     */
    View.OnClickListener mDryMilkToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // START: playing, PAUSE: paused
            switch (mStopWatchDryMilk.status) {
                case StopWatchBasic.STATUS_START:
                    mStopWatchDryMilk.pause();
                    break;
                case StopWatchBasic.STATUS_PAUSE:
                    mStopWatchDryMilk.resume();
                    break;
            }
        }
    };

    /**
     * Step is 5 in the standard unit, otherwise 0.25.
     */
    View.OnClickListener mDryMilkAmountMinusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsStandardVolumeUnitUsedBySettings) {
                addAmountForDM(-5.0f);
            } else {
                addAmountForDM(-0.25f);
            }
        }
    };

    /**
     * Same steps as the minus button, with the sign reversed.
     */
    View.OnClickListener mDryMilkAmountPlusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsStandardVolumeUnitUsedBySettings) {
                addAmountForDM(5.0f);
            } else {
                addAmountForDM(0.25f);
            }
        }
    };

    /**
     * Asks the data listener to open the editor for the current tempId, which may be empty.
     */
    View.OnClickListener mDryMilkDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                onStopWatchDataListener.onGoToEdit(mStopWatchDryMilk.tempId);
            }
        }
    };

    /**
     * Saving the record is handled by the status listener's STATUS_END branch, not here.
     */
    View.OnClickListener mDryMilkFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopWatchDryMilk.finish();
        }
    };

    /**
     * Adds a signed step to the field value and clamps the result to the range from 0 to the
     * unit's maximum; for example, in fl oz mode 0.1 − 0.25 = −0.15, which becomes 0.
     */
    private void addAmountForDM(float amount) {
        EditText etAmount = (EditText) findViewById(R.id.etDryMilkAmountInStopWatch);
        float curValue;
        if (etAmount.getText().toString().equals("")) {
            etAmount.setText("0");
        }

        curValue = Util.parseFloatByLocale(etAmount.getText().toString());
        curValue += amount;

        if (curValue < 0) {
            curValue = 0.0f;
        }

        // The two unit modes use different caps and formatters; in mL mode 200 + 5 gives 205,
        // which is kept if it is under MAX_MILK_BOTTLE_AMOUNT_IN_ML.
        if (mIsStandardVolumeUnitUsedBySettings) {
            if (curValue > ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML) {
                curValue = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML;
            }
            etAmount.setText(UnitUtils.getStandardValueString(curValue));
        } else {
            if (curValue > ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ) {
                curValue = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ;
            }
            etAmount.setText(UnitUtils.getFlozString(curValue));
        }
        // Stores the clamped value, not the formatted text, so the shown and stored values can
        // differ by rounding.
        mStopWatchDryMilk.setSubData(Float.toString(curValue));
    }

    /**
     * Both preference flags default to true; if either is false, the panel is hidden and the
     * updater is stopped, whatever bEnable says.
     */
    public void enableQuickPanelForDryMilk(boolean bEnable) {
        ViewGroup pannel = (ViewGroup) findViewById(R.id.stopwatch_layout_for_dry_milk);
        boolean globalStopWatchUseEnable =
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                        .getBoolean("UseStopWatchFeature", true);
        boolean lUseStopWatchForDryMilk =
                mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                        .getBoolean("UseStopWatchForDryMilk", true);
        if (!globalStopWatchUseEnable || !lUseStopWatchForDryMilk) {
            stopStopWatchUpdater();
            pannel.setVisibility(View.GONE);
            return;
        }
        if (bEnable) {
            pannel.setVisibility(View.VISIBLE);
            // Restores the amount kept in the stopwatch's sub data, clamping negative values to 0
            // before writing it back into the field.
            float cachedAmount =
                    Util.parseFloatByLocale(mStopWatchDryMilk.getSubData());
            writeAmountToDryMilkQuickPanel(cachedAmount < 0 ? 0 : cachedAmount);
            TextView tvUnit = (TextView) findViewById(R.id.dryMilkAmountUnit);
            tvUnit.setText(UnitUtils.getVolumeUnit(mContext));
        } else {
            pannel.setVisibility(View.GONE);
        }
    }

    /**
     * Update UI for the current time.
     * Do not get or set DB info.
     *
     * @param nowMillis current millis
     */
    public void updateUi(Activity activity, long nowMillis, boolean isCountToggled) {
        // The values are worked out on the calling thread, and only the view changes are posted to
        // the UI thread. PAUSE gives the bold circle; START with isCountToggled gives the toggle
        // circle and the feeding label; anything else gives the default circle and message.
        if (mStopWatchDryMilk.isPlaying()) {
            // We have to update ui only when the stopwatch is activated.
            final String spentTimeString = mStopWatchDryMilk.getSpentTimeString(nowMillis);
            String spentTimeMsgString = mStopWatchDryMilk.getSpentTimeMsgString();
            int tcbAttribute = R.drawable.circle; // default
            if (mStopWatchDryMilk.status == StopWatchBasic.STATUS_PAUSE) {
                tcbAttribute = R.drawable.circle_bold;
            } else if (mStopWatchDryMilk.status == StopWatchBasic.STATUS_START &&
                    isCountToggled) {
                spentTimeMsgString = mContext.getString(R.string.feeding_dry_milk);
                tcbAttribute = R.drawable.circle_toggle;
            }
            // The anonymous Runnable can only capture final locals, hence these copies.
            final String finalSpentTimeMsgString = spentTimeMsgString;
            final int finalToggleControlBackgroundRes = tcbAttribute;

            // If the views were never bound, nothing is posted.
            if (tvSpentTimeForDM != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvDryMilkStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(
                                mContext, mStopWatchDryMilk.startTime, mIs24Format));
                        layoutTimeInStopWatchDM.setVisibility(View.VISIBLE);
                        // While paused, the time is hidden whenever isCountToggled is true, so a
                        // caller that alternates the flag makes the paused time blink.
                        if (mStopWatchDryMilk.status == StopWatchBasic.STATUS_PAUSE &&
                                isCountToggled) {
                            tvSpentTimeForDM.setVisibility(View.INVISIBLE);
                        } else {
                            tvSpentTimeForDM.setVisibility(View.VISIBLE);
                        }

                        tvSpentTimeForDM.setText(spentTimeString);
                        tvSpentTimeMsgForDM.setText(finalSpentTimeMsgString);
                        ivToggleControlBackgroundForDM.setImageResource(finalToggleControlBackgroundRes);
                    }
                });
            }
        }
    }

    /**
     * After restoring the saved status, a stopwatch with no tempId but with a legacy key
     * (keyIdOfDB ≥ 0) or an activityId gets a tempId from the data listener, which is then saved.
     * Without a data listener, tempId stays empty.
     */
    public void loadStatus() {
        mStopWatchDryMilk.loadStatus();
        if (TextUtils.isEmpty(mStopWatchDryMilk.tempId) &&
                (mStopWatchDryMilk.keyIdOfDB >= 0 ||
                        !TextUtils.isEmpty(mStopWatchDryMilk.activityId))) {
            if (onStopWatchDataListener != null) {
                String keyTempId =
                        onStopWatchDataListener.getKeyTempIdFromLegacyInfo(
                                mStopWatchDryMilk.keyIdOfDB, mStopWatchDryMilk.activityId);
                mStopWatchDryMilk.tempId = keyTempId;
                mStopWatchDryMilk.saveStatus();
            }
        }
    }

    /**
     * The stopwatch is bound to whichever baby is current at the time of this call; calling init
     * again replaces the stopwatch and its status listener.
     */
    public void init(Activity activity,
                     final StopWatchManager.OnStopWatchUpdaterListener onListener,
                     final StopWatchManager.OnStopWatchDataListener onDataListener) {
        mActivity = activity;
        onStopWatchUpdaterListener = onListener;
        onStopWatchDataListener = onDataListener;
        mIsStandardVolumeUnitUsedBySettings =
                SettingsUtil.getInstance().getStandardVolumeUnitUsed();

        mStopWatchDryMilk =
                new StopWatchBasic(
                        mContext,
                        "dry_milk", // type
                        BabyListManager.getInstance().getCurrentBabyId()); // babyId
        mStopWatchDryMilk.setStatusChangeListener(
                mStopWatchDryMilkStatusChangeListener);
        // The panel starts hidden; a later status change or enableQuickPanelForDryMilk decides
        // whether it appears.
        hide();
    }

    public void hide() {
        ((ViewGroup) findViewById(R.id.stopwatch_layout_for_dry_milk)).setVisibility(GONE);
    }

    /**
     * Unlike reset, this also clears the stopwatch's stored status through removeStatusAll.
     */
    public void resetAll() {
        mStopWatchDryMilk.reset();
        mStopWatchDryMilk.removeStatusAll();
    }

    /**
     * Any status change that follows is routed to mStopWatchDryMilkStatusChangeListener.
     */
    public void start(String tempId, long startMillis) {
        mStopWatchDryMilk.start(tempId, startMillis);
    }

    public void reset() {
        mStopWatchDryMilk.reset();
    }

    /**
     * Both updater helpers do nothing when no updater listener was given to init.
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

    public StopWatchBasic getStopWatchDryMilk() {
        return mStopWatchDryMilk;
    }

    /**
     * Opens a dialog that accepts decimal numbers. On OK, the value is clamped to the range from 0
     * to the current unit's maximum and written to the panel and sub data; Cancel leaves the
     * amount unchanged.
     */
    View.OnClickListener mDryMilkAmountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View layout = inflater.inflate(R.layout.alert_text_entry,null);
            final EditText editText = layout.findViewById(R.id.text_entry);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setSelectAllOnFocus(true);
            // The soft keyboard request is posted with a 1 ms delay instead of being made
            // immediately.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 1);

            // Reading the current amount may rewrite an empty panel field to "0"; the dialog is
            // pre-filled with Float.toString of that value.
            float value = readAmountFromDryMilkQuickPanel();
            editText.setText(Float.toString(value));

            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setMessage(mContext.getString(R.string.enter_dry_milk_amount));
            dialog.setView(layout);
            dialog.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Parsed with the same locale-aware parser the panel uses, then clamped below.
                    float floatValue = Util.parseFloatByLocale(editText.getText().toString());
                    if (floatValue < 0.0f) {
                        floatValue = 0.0f;
                    }
                    if (mIsStandardVolumeUnitUsedBySettings) {
                        if (floatValue > ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML) {
                            floatValue = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML;
                        }
                    } else {
                        if (floatValue > ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ) {
                            floatValue = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ;
                        }
                    }
                    // Updates both the visible field and the stopwatch's sub data.
                    writeAmountToDryMilkQuickPanel(floatValue);
                }
            });
            dialog.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };
}
