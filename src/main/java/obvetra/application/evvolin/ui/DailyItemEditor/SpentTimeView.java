/*
 * Shows and edits one DailyRecordItem's spent time in whole minutes, using a number field, step
 * buttons, a button that measures from the item's start time to now, and an expand/collapse
 * toggle. init binds the item and takes the allowed range and captions from the item's type, then
 * expands or collapses the editor. Most methods read mDailyRecordItem, so init must run before the
 * buttons are used or spent time is set. Typing, the step buttons and the calculate button report
 * to an optional OnSpentTimeChanged listener. Calls arriving through TimeChangedReceiver update
 * the item without reporting back, and programmatic writes to the field detach the text watcher
 * first so they do not echo as user edits.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Implements TimeChangedReceiver so callers can push start, end and spent-time changes into the
 * same item this view edits.
 */
public class SpentTimeView extends LinearLayout implements TimeChangedReceiver {

    private static final String TAG = "SpentTimeView";

    /**
     * onSpentTimeChanged gets the clamped total typed into the field. onDurationChanged gets the
     * step a button requested, not the change actually applied. onExpansionChanged fires only
     * through expandSpentTime(boolean), which the toggle icon uses. onCalculationClicked gets the
     * end timestamp in milliseconds.
     */
    public interface OnSpentTimeChanged {
        void onSpentTimeChanged(int durationMinutes);
        void onExpansionChanged(boolean expanded);
        void onDurationChanged(int changedMinutes);
        void onCalculationClicked(long changedMillis);
    }

    private Context mContext;
    private String mType;
    private OnSpentTimeChanged mOnSpentTimeChanged = null;

    private TextView tvSpentTimeTitle = null;
    private TextView tvSpentTime = null;
    private Button btTimeMinus30 = null;
    private Button btTimeMinus5 = null;
    private Button btTimeMinus1 = null;
    private EditText etSpentTime = null;
    private Button btTimePlus1 = null;
    private Button btTimePlus5 = null;
    private Button btTimePlus30 = null;
    private Button btCalcSpentTime = null;

    /**
     * Inclusive bounds in minutes; these defaults hold only until init replaces them with the
     * per-type range from TimeChangedHelper.
     */
    private int MIN_TIME = 0;       //min 0min
    private int MAX_TIME = 2 * 60;  //max 2hours

    private DailyRecordItem mDailyRecordItem = null;
    /**
     * Mirrors whether the editor is expanded; calculateSpentTime returns 0 while this is false,
     * and the toggle icon flips it.
     */
    private boolean mUseSpentTime = false;

    /**
     * Captions chosen per type in init and applied by expandSpentTime, so init sets them before it
     * expands or collapses the editor.
     */
    private String titleOff;
    private String titleOn;
    private String textUpdateSpentTimeCurrentTime;

    private ImageView ivExpandForSpentTime = null;

    /**
     * Set only for the "sleep" type; when true the editor starts expanded and the toggle icon is
     * hidden on expansion.
     */
    boolean mAlwaysExpandSpentTime = false;

    /**
     * Stores the listener before delegating; the delegate expands through
     * expandSpentTimeFromOthers, so binding never fires onExpansionChanged.
     */
    public void init(DailyRecordItem item, boolean expandSpentTimeEditor, final OnSpentTimeChanged listener) {
        setOnSpentTimeChanged(listener);
        init(item, expandSpentTimeEditor);
    }

    /**
     * Handles typing only. Every programmatic setText in this class detaches this watcher first,
     * except the clamped rewrite below, which is meant to come back through here.
     */
    TextWatcher onTextWatcherForSpentTime = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            String text = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // An emptied field reports nothing and leaves the label and the item as they were.
            if (s.toString().equals("")) {
                int t = 0;
                t = mDailyRecordItem.getSpentTime();
            } else {
                // With MAX_TIME 120, typing 150 gives setTime 120 and the field is rewritten to
                // "120". The second pass finds time equal to setTime and reports 120 once. The
                // typed value goes to the listener, never to the item here.
                int time = Integer.parseInt(s.toString());
                text = String.valueOf(time);
                text += "(" + time + ")";
                int setTime;
                if (time < MIN_TIME) {
                    setTime = MIN_TIME;
                } else if (time > MAX_TIME) {
                    setTime = MAX_TIME;
                } else {
                    setTime = time;
                }
                // The format takes hours then minutes; 95 minutes are passed as 1 and 35.
                String txtSpentTime = mContext.getString(R.string.n_hours_and_n_minutes);
                tvSpentTime.setText(" (" + String.format(txtSpentTime, setTime / 60, setTime % 60) + ")");
                if (time != setTime) {
                    etSpentTime.setText(String.valueOf(setTime));
                    //When etSpentTime was changed, recursive calling is expected.
                } else if (mOnSpentTimeChanged != null) {
                    mOnSpentTimeChanged.onSpentTimeChanged(setTime);
                }
            }
        }
    };

    /**
     * Flips the current state through the public expandSpentTime, so the listener hears the new
     * expansion state.
     */
    private View.OnClickListener onToggleExpandForSpentTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expandSpentTime(!mUseSpentTime);
        }
    };

    /**
     * The step buttons differ only in the delta passed to addSpentTime; init shows the ±30 pair
     * only for large-button types.
     */
    private View.OnClickListener onSpentTimeMinus30m = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpentTime(-30);
        }
    };

    private View.OnClickListener onSpentTimeMinus5m = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpentTime(-5);
        }
    };

    private View.OnClickListener onSpentTimeMinus1m = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpentTime(-1);
        }
    };

    private View.OnClickListener onSpentTimePlus1m = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpentTime(1);
        }
    };

    private View.OnClickListener onSpentTimePlus5m = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpentTime(5);
        }
    };

    private View.OnClickListener onSpentTimePlus30m = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpentTime(30);
        }
    };

    /**
     * Measures from the item's start millis to now. While the editor is collapsed
     * calculateSpentTime gives 0, which is still stored, and the listener still gets the end
     * timestamp.
     */
    private View.OnClickListener onCalcSpentTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long endTime = System.currentTimeMillis();
            int spentTime = calculateSpentTime(mDailyRecordItem.getMillis(), endTime);
            setSpentTime(spentTime);
            if (mOnSpentTimeChanged != null) {
                mOnSpentTimeChanged.onCalculationClicked(endTime);
            }
        }
    };

    /**
     * Applies a step to the field, clamps it to the current range, and updates the label and the
     * item before reporting the requested step. The watcher stays detached for the whole edit so
     * these setText calls never re-enter afterTextChanged.
     */
    private void addSpentTime(int minutes) {
        etSpentTime.removeTextChangedListener(onTextWatcherForSpentTime);
        // An empty field counts as 0 so the parse below has a number to read.
        if (etSpentTime.getText().toString().equals("")) {
            etSpentTime.setText("0");
        }
        int spentTime = Integer.parseInt(etSpentTime.getText().toString());
        spentTime += minutes;
        String text = String.valueOf(spentTime);
        text += "(" + minutes + ")";
        // With MAX_TIME 120, a field of 118 plus 5 gives 123, which is stored as 120, yet
        // onDurationChanged still receives 5.
        if (spentTime >= MIN_TIME && spentTime <= MAX_TIME) {
            etSpentTime.setText(String.valueOf(spentTime));
        } else if (spentTime < MIN_TIME) {
            spentTime = MIN_TIME;
            etSpentTime.setText(String.valueOf(MIN_TIME));
        } else {
            spentTime = MAX_TIME;
            etSpentTime.setText(String.valueOf(MAX_TIME));
        }
        etSpentTime.addTextChangedListener(onTextWatcherForSpentTime);
        String txtSpentTime = mContext.getString(R.string.n_hours_and_n_minutes);
        tvSpentTime.setText(" (" + String.format(txtSpentTime, spentTime / 60, spentTime % 60) + ")");
        mDailyRecordItem.setSpentTime(spentTime);
        if (mOnSpentTimeChanged != null) {
            mOnSpentTimeChanged.onDurationChanged(minutes);
        }
    }

    public void setOnSpentTimeChanged(OnSpentTimeChanged listener) {
        mOnSpentTimeChanged = listener;
    }

    /**
     * Inflates the layout into this view and wires the step and calculate buttons. The toggle
     * icon's click handler is attached later in init, and the item is still null here.
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_spent_time, this, true);

        tvSpentTimeTitle = (TextView) findViewById(R.id.tvSpentTimeTitle);
        tvSpentTime = (TextView) findViewById(R.id.tvSpentTime);

        btTimeMinus30 = (Button) findViewById(R.id.btTimeMinus30m);
        btTimeMinus5 = (Button) findViewById(R.id.btTimeMinus5m);
        btTimeMinus1 = (Button) findViewById(R.id.btTimeMinus1m);
        etSpentTime = (EditText) findViewById(R.id.etSpentTime);
        btTimePlus1 = (Button) findViewById(R.id.btTimePlus1m);
        btTimePlus5 = (Button) findViewById(R.id.btTimePlus5m);
        btTimePlus30 = (Button) findViewById(R.id.btTimePlus30m);
        btCalcSpentTime = (Button) findViewById(R.id.btCalcSpentTime);

        btTimeMinus30.setOnClickListener(onSpentTimeMinus30m);
        btTimeMinus5.setOnClickListener(onSpentTimeMinus5m);
        btTimeMinus1.setOnClickListener(onSpentTimeMinus1m);
        btTimePlus1.setOnClickListener(onSpentTimePlus1m);
        btTimePlus5.setOnClickListener(onSpentTimePlus5m);
        btTimePlus30.setOnClickListener(onSpentTimePlus30m);
        btCalcSpentTime.setOnClickListener(onCalcSpentTime);

        // Stays hidden until init shows it for "sleep" or an expansion shows it for "etc".
        tvSpentTime.setVisibility(View.GONE);

        ivExpandForSpentTime = (ImageView) findViewById(R.id.ivExpandForSpentTime);
    }

    /**
     * Each constructor only inflates and wires; binding to data happens in init.
     */
    public SpentTimeView(Context context) {
        super(context);
        initView(context);
    }

    public SpentTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SpentTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Reads the field, not the item, and clamps it to the current range; an empty or unparsable
     * field gives 0 even when MIN_TIME is higher.
     */
    public int getSpentTime() {
        try {
            int spentTime = Integer.parseInt(etSpentTime.getText().toString());
            if (spentTime >= MIN_TIME && spentTime <= MAX_TIME) {
                return spentTime;
            } else if (spentTime < MIN_TIME) {
                return MIN_TIME;
            } else {
                return MAX_TIME;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Changes the expansion without notifying the listener.
     */
    public void setUseSpentTime(boolean enable) {
        expandSpentTimeFromOthers(enable);
    }

    /**
     * The expansion path that reports onExpansionChanged.
     */
    public void expandSpentTime(boolean enable) {
        expandSpentTime(enable, true);
    }

    public void expandSpentTimeFromOthers(boolean enable) {
        expandSpentTime(enable, false);
    }

    /**
     * Shows or hides the editor and sets the field, title and colour with the watcher detached. It
     * records the new state in mUseSpentTime before the optional callback.
     */
    private void expandSpentTime(boolean enable, boolean callListener) {
        int color;
        String title = "";
        etSpentTime.removeTextChangedListener(onTextWatcherForSpentTime);
        if (enable) {
            // Clamped for display only: an item holding 200 with MAX_TIME 120 shows 120 while the
            // item keeps 200.
            int spentTime = Math.max(MIN_TIME, Math.min(MAX_TIME, mDailyRecordItem.getSpentTime()));
            color = getResources().getColor(R.color.textBlack);
            title = titleOn;
            btCalcSpentTime.setVisibility(View.VISIBLE);
            findViewById(R.id.tableSpentTime).setVisibility(View.VISIBLE);
            findViewById(R.id.spentTimeLayout).setVisibility(View.VISIBLE);
            // Always-expanded types hide the toggle so it cannot collapse the editor; other types
            // show the collapse icon.
            if (mAlwaysExpandSpentTime) {
                ivExpandForSpentTime.setVisibility(View.GONE);
            } else {
                ivExpandForSpentTime.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_tint));
            }
            etSpentTime.setText(String.valueOf(spentTime));
            // Only "etc" shows the hours-and-minutes label here; "sleep" shows it from init.
            if ("etc".equals(mType) == true) {
                tvSpentTime.setVisibility(View.VISIBLE);
                String txtSpentTime = mContext.getString(R.string.n_hours_and_n_minutes);
                tvSpentTime.setText(" (" + String.format(txtSpentTime, spentTime / 60, spentTime % 60) + ")");
            }
        } else {
            color = getResources().getColor(R.color.md_grey_500);
            title = titleOff;
            btCalcSpentTime.setVisibility(View.GONE);
            findViewById(R.id.tableSpentTime).setVisibility(View.GONE);
            findViewById(R.id.spentTimeLayout).setVisibility(View.GONE);
            ivExpandForSpentTime.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_tint));
            // The watcher is detached, so writing 0 makes no spent-time callback and leaves the
            // item's stored spent time unchanged.
            etSpentTime.setText("0");
            if ("etc".equals(mType) == true) {
                tvSpentTime.setVisibility(View.GONE);
            }
        }
        etSpentTime.addTextChangedListener(onTextWatcherForSpentTime);
        tvSpentTimeTitle.setTextColor(color);
        tvSpentTimeTitle.setText(title);
        btCalcSpentTime.setText(textUpdateSpentTimeCurrentTime);
        mUseSpentTime = enable;
        if (callListener == true && mOnSpentTimeChanged != null) {
            mOnSpentTimeChanged.onExpansionChanged(enable);
        }
    }

    /**
     * Writes the minutes to the item, field and label as given, without clamping. It neither
     * triggers the watcher nor calls any listener, so range checks are left to callers.
     */
    public void setSpentTime(int spentTime) {
        etSpentTime.removeTextChangedListener(onTextWatcherForSpentTime);
        mDailyRecordItem.setSpentTime(spentTime);
        etSpentTime.setText(String.valueOf(spentTime));
        String txtSpentTime = mContext.getString(R.string.n_hours_and_n_minutes);
        tvSpentTime.setText(" (" + String.format(txtSpentTime, spentTime / 60, spentTime % 60) + ")");
        etSpentTime.addTextChangedListener(onTextWatcherForSpentTime);
    }

    /**
     * Returns whole minutes between two millisecond timestamps, clamped to the range, or 0 while
     * collapsed. Division truncates: 10:00:00 to 10:45:30 is 2,730,000 ms, giving 45. An end
     * before the start counts as zero elapsed time, and then MIN_TIME applies.
     */
    public int calculateSpentTime(long startTime, long endTime) {
        long spentTime = 0;
        if (mUseSpentTime == false) {
            return (int) spentTime;
        }

        if (endTime < startTime) {
            endTime = startTime;
        }
        spentTime = (endTime - startTime) / 1000 / 60;
        if (spentTime >= MIN_TIME) {
            if (spentTime > MAX_TIME) {
                spentTime = MAX_TIME;
            }
        } else {
            spentTime = MIN_TIME;
        }
        return (int) spentTime;
    }

    /**
     * Binds the item and configures the range, captions, buttons and expansion from its type.
     * MIN_TIME and MAX_TIME must be set before the clamping below, and the captions before
     * expandSpentTimeFromOthers applies them.
     */
    public void init(DailyRecordItem item, boolean expandSpentTimeEditor) {
        int buttonType = 0;

        mDailyRecordItem = item;

        long spentMinutes = mDailyRecordItem.getSpentTime();
        mType = mDailyRecordItem.getType();

        MAX_TIME = TimeChangedHelper.getMaxSpentTime(mType);
        MIN_TIME = TimeChangedHelper.getMinSpentTime(mType);
        // Only this local copy is clamped; the item keeps its stored value until something writes
        // it.
        if (spentMinutes < MIN_TIME) {
            spentMinutes = MIN_TIME;
        }
        if (spentMinutes > MAX_TIME) {
            spentMinutes = MAX_TIME;
        }

        // Detached so seeding the field does not reach the listener.
        etSpentTime.removeTextChangedListener(onTextWatcherForSpentTime);
        etSpentTime.setText(String.valueOf(spentMinutes));
        etSpentTime.addTextChangedListener(onTextWatcherForSpentTime);
        mAlwaysExpandSpentTime = false;

        // Each known type picks its captions and the calculate button text; buttonType 1 is set
        // only for "sleep" and "etc".
        if ("pumped_milk".equals(mType) == true) {
            titleOn = mContext.getString(R.string.mother_milk_bottle_time);
            titleOff = mContext.getString(R.string.mother_milk_bottle_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_feeding_right_ago);
        } else if ("dried_milk".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.dry_milk_time);
            titleOff = mContext.getString(R.string.dry_milk_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_feeding_right_ago);
        } else if ("weaning".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.food_time);
            titleOff = mContext.getString(R.string.food_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_feeding_right_ago);
        } else if ("sleep".equals(mType) == true) {
            // Sleep is always expanded and formats its label at once from the clamped minutes.
            buttonType = 1;
            tvSpentTime.setVisibility(View.VISIBLE);
            mAlwaysExpandSpentTime = true;
            titleOn = mContext.getString(R.string.sleep_time);
            titleOff = "";
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.got_up_right_ago);
            String txtSpentTime = mContext.getString(R.string.n_hours_and_n_minutes);
            tvSpentTime.setText(" (" + String.format(txtSpentTime, spentMinutes / 60, spentMinutes % 60) + ")");
        } else if ("bath".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.bath_spent_time);
            titleOff = mContext.getString(R.string.bath_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_right_ago);
        } else if ("snack".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.snack_spent_time);
            titleOff = mContext.getString(R.string.snack_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_right_ago);
        } else if ("milk".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.milk_spent_time);
            titleOff = mContext.getString(R.string.milk_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_feeding_right_ago);
        } else if ("water".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.water_spent_time);
            titleOff = mContext.getString(R.string.water_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_feeding_right_ago);
        } else if ("play".equals(mType) == true) {
            buttonType = 0;
            titleOn = mContext.getString(R.string.play_spent_time);
            titleOff = mContext.getString(R.string.play_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_right_ago);
        } else if ("etc".equals(mType) == true) {
            buttonType = 1;
            titleOn = mContext.getString(R.string.etc_spent_time);
            titleOff = mContext.getString(R.string.etc_time_not_used);
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_right_ago);
        } else {
            buttonType = 0;
            titleOn = "Unknown";
            titleOff = "Unknown";
            textUpdateSpentTimeCurrentTime = mContext.getString(R.string.finished_right_ago);
        }
        // Large mode shows the ±30 buttons with bare numeric labels; otherwise those two are
        // hidden and the other four use string resources.
        boolean showLargeButtons = (buttonType == 1);
        if (showLargeButtons == true) {
            btTimeMinus30.setVisibility(View.VISIBLE);
            btTimePlus30.setVisibility(View.VISIBLE);
            btTimeMinus30.setText("-30");
            btTimeMinus5.setText("-5");
            btTimeMinus1.setText("-1");
            btTimePlus1.setText("+1");
            btTimePlus5.setText("+5");
            btTimePlus30.setText("+30");
        } else {
            btTimeMinus30.setVisibility(View.GONE);
            btTimePlus30.setVisibility(View.GONE);
            btTimeMinus5.setText(R.string.minus_5min);
            btTimeMinus1.setText(R.string.minus_1min);
            btTimePlus1.setText(R.string.plus_1min);
            btTimePlus5.setText(R.string.plus_5min);
        }

        boolean isExpandSpentTime = expandSpentTimeEditor;

        // Looked up and made visible on every init, so an icon hidden for an earlier
        // always-expanded type returns before the expansion below may hide it again.
        ivExpandForSpentTime = (ImageView) findViewById(R.id.ivExpandForSpentTime);
        ivExpandForSpentTime.setOnClickListener(onToggleExpandForSpentTime);
        ivExpandForSpentTime.setVisibility(View.VISIBLE);
        // Expands for always-expanded types, on request, or when the clamped minutes are positive;
        // a non-sleep item with 0 minutes and no request starts collapsed.
        if (mAlwaysExpandSpentTime == true || isExpandSpentTime == true || spentMinutes > 0) {
            expandSpentTimeFromOthers(true);
        } else {
            expandSpentTimeFromOthers(false);
        }
    }

    /**
     * Keeps the item's start millis current; the calculate button measures from it.
     */
    @Override
    public void onStartTimeChanged(int changedTo, long millis) {
        mDailyRecordItem.setMillis(millis);
    }

    @Override
    public void onEndTimeChanged(int changedTo, long millis) {
        mDailyRecordItem.setEndMillis(millis);
        // Only the changedTo value 3 acts here: it expands a collapsed editor without notifying
        // the listener.
        if (3 == changedTo) {
            if (mUseSpentTime == false) {
                expandSpentTime(true, false);
            }
        }
    }

    @Override
    public void onSpentTimeChanged(int changedTo, int spentTime) {
        // A changedTo of 1 is ignored; any other value is stored and shown through setSpentTime,
        // unclamped and with no listener call.
        if (1 != changedTo) {
            mDailyRecordItem.setSpentTime(spentTime);
            setSpentTime(spentTime);
        }
    }

    /**
     * Accepts the text-based notification and does nothing with it.
     */
    @Override
    public void onSpentTimeChanged(int changedTo, String spentTimeString, int start, int before) {
    }
}
