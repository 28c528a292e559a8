/*
 * Edits the spent time and feeding or pumping position of one DailyRecordItem, and keeps the
 * record, two numeric fields and a set of position buttons in step. A position code held in the
 * record ("U", "L", "R", "B", "BL=R", "LTR", "RTL") decides how the fields map to the record's two
 * times. Single-sided codes use one visible field: for "R" it maps to spentTime2, otherwise to
 * spentTime. Two-sided codes show a left field, a right field and a total. init must run before
 * anything else, because it supplies the record, attaches the text watchers and finds the expand
 * icon. Each programmatic write to a field detaches the watchers first, so only typed edits reach
 * onSpentTimeChanged; button, position and calculation changes report through their own callbacks.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class MotherMilkSpentTimeView extends LinearLayout implements TimeChangedReceiver {

    private static final String TAG = "MotherMilkSpentTimeView";

    /**
     * Bounds in minutes for each side; every read, button step, typed value and calculated time is
     * clamped into 0..120.
     */
    private static final int MIN_MM_TIME = 0;
    private static final int MAX_MM_TIME = 120;

    /**
     * Pair of per-side minutes: time is the left or first field's value and time2 the right
     * side's. For a plain "R" position time is 0 and time2 carries the single field.
     */
    public static class MotherMilkSpentTime {
        public int time;
        public int time2;

        public MotherMilkSpentTime(int spentTime, int spentTime2) {
            time = spentTime;
            time2 = spentTime2;
        }
    }

    /**
     * Callbacks to the host. onDurationChanged fires after a +/- button with the requested step,
     * not the clamped change. onSpentTimeChanged fires after a typed, in-range edit.
     * onDirectionChanged fires on a position button or on the both-at-once switch.
     * onCalculationClicked fires with the end time used by the calculate button.
     */
    public interface OnMotherMilkRecordChanged {
        void onDurationChanged(int addedTime, boolean isRightClicked);

        void onSpentTimeChanged(int spentTime, int spentTime2);

        void onDirectionChanged(String direction);

        void onCalculationClicked(long endMillis);
    }

    private Context mContext;
    private OnMotherMilkRecordChanged mOnMotherMilkRecordChanged;

    /**
     * Record being edited; null until init, and every handler below reads it.
     */
    private DailyRecordItem dailyRecordItem;

    // Views
    private TextView tvSpentTimeTitle;
    private TextView tvPositionTitle;
    private TextView tvTotalSpentTime;

    private Button btTimeMinus5;
    private Button btTimeMinus1;
    private EditText etSpentTime;
    private Button btTimePlus1;
    private Button btTimePlus5;
    private Button btTimeMinus5ForRight;
    private Button btTimeMinus1ForRight;
    private EditText etSpentTimeForRight;
    private Button btTimePlus1ForRight;
    private Button btTimePlus5ForRight;
    private Button btCalcSpentTime;

    private ImageButton btAddAlarmMM;

    private LinearLayout rgPosition;
    private Button rbNoPosition;
    private Button rbLeft;
    private Button rbRight;
    private Button rbBoth;
    private LinearLayout rgPositionBoth;
    private Button rbBothLeftToRight;
    private Button rbBothRightToLeft;
    private SwitchCompat swBothAtOnce;

    /**
     * All six position buttons share one click listener, and updatePositionUI marks the one
     * matching the current code as selected.
     */
    private Button[] buttonPositions;  // union for buttons for modes

    /**
     * Re-entry guard for the position click handler; cleared while a click is processed and set
     * again at its end.
     */
    private boolean mDoCheckPositionChange = true;

    private ImageView ivExpandForPosition;
    /**
     * Whether the user has opened the second row of position buttons; persisted in
     * SharedPreferences and restored in init.
     */
    private boolean mIsExpandedForPosition;

    /**
     * All three constructors only inflate and wire the layout through initView; record-dependent
     * state waits for init.
     */
    public MotherMilkSpentTimeView(Context context) {
        super(context);
        initView(context);
    }

    public MotherMilkSpentTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotherMilkSpentTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.daily_item_editor_mother_milk_spent_time, this, true);

        tvSpentTimeTitle       = v.findViewById(R.id.tvSpentTimeTitle);
        tvPositionTitle        = v.findViewById(R.id.tvPositionTitle);
        tvTotalSpentTime       = v.findViewById(R.id.tvTotalSpentTime);
        btTimeMinus5           = v.findViewById(R.id.btTimeMinus5);
        btTimeMinus1           = v.findViewById(R.id.btTimeMinus1);
        etSpentTime            = v.findViewById(R.id.etSpentTime);
        btTimePlus1            = v.findViewById(R.id.btTimePlus1);
        btTimePlus5            = v.findViewById(R.id.btTimePlus5);
        btTimeMinus5ForRight   = v.findViewById(R.id.btTimeMinus5ForRight);
        btTimeMinus1ForRight   = v.findViewById(R.id.btTimeMinus1ForRight);
        etSpentTimeForRight    = v.findViewById(R.id.etSpentTimeForRight);
        btTimePlus1ForRight    = v.findViewById(R.id.btTimePlus1ForRight);
        btTimePlus5ForRight    = v.findViewById(R.id.btTimePlus5ForRight);
        btCalcSpentTime        = v.findViewById(R.id.btCalcSpentTime);
        btAddAlarmMM           = v.findViewById(R.id.btAddAlarm);
        rgPosition             = v.findViewById(R.id.rgPosition);
        rbNoPosition           = v.findViewById(R.id.rbNoPosition);
        rbLeft                 = v.findViewById(R.id.rbLeft);
        rbRight                = v.findViewById(R.id.rbRight);
        rbBoth                 = v.findViewById(R.id.rbBoth);
        rgPositionBoth         = v.findViewById(R.id.rgPositionBoth);
        rbBothLeftToRight      = v.findViewById(R.id.rbLeftToRight);
        rbBothRightToLeft      = v.findViewById(R.id.rbRightToLeft);
        swBothAtOnce           = v.findViewById(R.id.swBothAtOnce);

        // Both rows of position buttons are gathered here so that selection and the click listener
        // are handled in one loop.
        buttonPositions = new Button[] {rbNoPosition, rbLeft, rbRight, rbBoth, rbBothLeftToRight, rbBothRightToLeft};
        for (Button button: buttonPositions) {
            button.setOnClickListener(onPositionSelectedListener);
        }

        btTimeMinus5.setOnClickListener(onSpentTimeMinus5);
        btTimeMinus1.setOnClickListener(onSpentTimeMinus1);
        btTimePlus1.setOnClickListener(onSpentTimePlus1);
        btTimePlus5.setOnClickListener(onSpentTimePlus5);
        // Left and right step buttons share the four listeners; isRightSpentTimeButton tells the
        // sides apart by view id.
        btTimeMinus5ForRight.setOnClickListener(onSpentTimeMinus5);
        btTimeMinus1ForRight.setOnClickListener(onSpentTimeMinus1);
        btTimePlus1ForRight.setOnClickListener(onSpentTimePlus1);
        btTimePlus5ForRight.setOnClickListener(onSpentTimePlus5);
        btCalcSpentTime.setOnClickListener(onCalcSpentTime);

        // The total and the both-at-once switch start hidden; updatePositionUI or init shows them
        // once the position is known. The text watchers are not attached yet; init attaches them.
        tvTotalSpentTime.setVisibility(View.GONE);
        swBothAtOnce.setVisibility(View.GONE);
    }


    //-----------------------------------------------------------------
    // Private methods
    //-----------------------------------------------------------------

    private boolean isRightSpentTimeButton(int id) {
        // True only for the four right-side step buttons; every left-side id and any other id
        // falls through to false.
        switch (id) {
            case R.id.btTimeMinus1ForRight:
            case R.id.btTimeMinus5ForRight:
            case R.id.btTimePlus1ForRight:
            case R.id.btTimePlus5ForRight:
                return true;
            case R.id.btTimeMinus1:
            case R.id.btTimeMinus5:
            case R.id.btTimePlus1:
            case R.id.btTimePlus5:
            default:
        }
        return false;
    }

    /**
     * Shows the right field, left label and total for two-sided positions, with the total read
     * back from both fields. Otherwise it hides them and folds the right value into the single
     * field. Callers that want no watcher events detach the watchers first; from init they are
     * attached, so the setText calls here run them.
     */
    private void expandSpentTimeLayout(boolean isExtended) {
        if (isExtended) { // Show right spent time field and total
            findViewById(R.id.tvLeftSpentTimeTitle).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvLeftSpentTimeTitle)).setText(R.string.left_of_feeding_position_type);
            findViewById(R.id.rightSpentTimeLayoutInEdit).setVisibility(View.VISIBLE);
            tvTotalSpentTime.setVisibility(View.VISIBLE);
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, readSpentTime() + readSpentTimeForRight()));
        } else {    // Hide right field and merge both times into the left one
            findViewById(R.id.rightSpentTimeLayoutInEdit).setVisibility(View.GONE);
            findViewById(R.id.tvLeftSpentTimeTitle).setVisibility(View.GONE);
            tvTotalSpentTime.setVisibility(View.GONE);

            // Text that does not parse, such as an empty field, counts as 0 on either side.
            String strR = etSpentTimeForRight.getText().toString();
            int rights = 0;
            try {
                rights = Integer.parseInt(strR);
            } catch (Exception e) {
            }
            String strL = etSpentTime.getText().toString();
            int lefts = 0;
            try {
                lefts = Integer.parseInt(strL);
            } catch (Exception e) {
            }
            // Example: left 30 and right 100 give 130, stored as 120; the right field is then
            // reset to "0" so the hidden side holds nothing.
            int total = lefts + rights;
            if (total > MAX_MM_TIME) {
                total = MAX_MM_TIME;
            }
            if (total < MIN_MM_TIME) {
                total = MIN_MM_TIME;
            }
            etSpentTime.setText(Integer.toString(total));
            etSpentTimeForRight.setText("0");
        }
    }

    /**
     * Maps a position code to the button that shows it. "B" and "BL=R" share the Both button, and
     * null or unknown codes fall back to the no-position button. The long result is compared with
     * int view ids by widening.
     */
    private long getPositionButtonId(String direction) {
        long id;
        if ("U".equals(direction)) {
            id = R.id.rbNoPosition;
        } else if ("L".equals(direction))  {
            id = R.id.rbLeft;
        } else if ("R".equals(direction))  {
            id = R.id.rbRight;
        } else if ("B".equals(direction) || "BL=R".equals(direction))  {
            id = R.id.rbBoth;
        } else if ("LTR".equals(direction))  {
            id = R.id.rbLeftToRight;
        } else if ("RTL".equals(direction))  {
            id = R.id.rbRightToLeft;
        } else {
            id = R.id.rbNoPosition;
        }
        return id;
    }

    /**
     * Writes the fields into the record by position. Two-sided codes store both fields as they
     * are. "R" stores the single field as spentTime2 and 0 as spentTime. "L", "U" and any other
     * code store it as spentTime with 0 as spentTime2. Example: "R" with 20 in the field gives
     * spentTime 0, spentTime2 20.
     */
    private void setValueDailyRecordItem() {
        String direction = dailyRecordItem.getPosition();
        int spentTime = readSpentTime();
        int spentTime2  = readSpentTimeForRight();
        if("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction) || "BL=R".equals(direction)) {
            dailyRecordItem.setSpentTime(spentTime);
            dailyRecordItem.setSpentTime2(spentTime2);
        } else {
            if ("R".equals(direction)) {
                dailyRecordItem.setSpentTime(0);
                dailyRecordItem.setSpentTime2(spentTime);
            } else {
                dailyRecordItem.setSpentTime(spentTime);
                dailyRecordItem.setSpentTime2(0);
            }
        }
    }

    private void updatePositionUI(String direction) {
        long id = getPositionButtonId(direction);

        // Exactly the buttons whose id equals the mapped id become selected; all others are
        // cleared, which keeps the two rows acting as one radio group.
        for (Button button: buttonPositions) {
            if (button.getId() == id) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }

        // Switches UI for LTR, RTL or both at once
        boolean isExpanded = false;
        boolean isBothExpanded = false;
        boolean isBothAtOnce = false;
        boolean showBothAtOnceSwitch = false;
        // "BL=R" expands everything and checks the switch. "B" expands the fields and offers the
        // switch. "LTR" and "RTL" expand the fields and the second button row. Single-sided codes
        // leave all flags false.
        if ("BL=R".equals(direction)) {
            showBothAtOnceSwitch = true;
            isExpanded = true;
            isBothExpanded = true;
            isBothAtOnce = true;
        } else if ("B".equals(direction)) {
            showBothAtOnceSwitch = true;
            isExpanded = true;
        } else if ("LTR".equals(direction) || "RTL".equals(direction)) {
            isExpanded = true;
            isBothExpanded = true;
        }

        // Breast feeding never shows the both-at-once switch, whatever the position.
        if ("breast_feeding".equals(dailyRecordItem.getType())) {
            showBothAtOnceSwitch = false;
        }

        swBothAtOnce.setVisibility(showBothAtOnceSwitch ? View.VISIBLE : View.GONE);
        // The listener is detached around setChecked so restoring the state does not run
        // onBothAtOnceCheckedChangedListener and report a direction change.
        swBothAtOnce.setOnCheckedChangeListener(null);
        swBothAtOnce.setChecked(isBothAtOnce);
        swBothAtOnce.setOnCheckedChangeListener(onBothAtOnceCheckedChangedListener);

        if (isExpanded) {
            // Two-sided positions show both spent time fields.
            expandSpentTimeLayout(true);
        } else {
            expandSpentTimeLayout(false);
        }

        // The second button row stays open if the user expanded it or the position lives in it
        // (LTR, RTL, BL=R). ivExpandForPosition is assigned in init, so this method must not run
        // before init.
        if (mIsExpandedForPosition || isBothExpanded) {
            rgPositionBoth.setVisibility(View.VISIBLE);
            ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_tint));
        } else {
            rgPositionBoth.setVisibility(View.GONE);
            ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_tint));
        }
    }

    /**
     * Applies a step of minutes to one side, or to both sides for "BL=R", clamps the result,
     * stores it in the record and reports the step through onDurationChanged.
     */
    private void addSpentTime(int addspentTime, boolean isRightClicked) {

        // Watchers are detached so the setText calls below do not also fire onSpentTimeChanged;
        // the step is reported once, through onDurationChanged.
        etSpentTime.removeTextChangedListener(onTextWatcherSpentTime);
        etSpentTimeForRight.removeTextChangedListener(onTextWatcherSpentTimeForRight);

        String direction = dailyRecordItem.getPosition();
        // Both-at-once moves each side by the same step, clamped on its own. Example: left 118,
        // right 10, +5 gives 120 and 15.
        if ("BL=R".equals(direction)) {
            int spentTime = readSpentTime();
            int spentTimeForRight = readSpentTimeForRight();
            spentTime += addspentTime;
            Log.d(TAG, String.format("%d", spentTime) + "(" + addspentTime + ")");
            if (spentTime < MIN_MM_TIME) {
                spentTime = MIN_MM_TIME;
            } else if (spentTime > MAX_MM_TIME) {
                spentTime = MAX_MM_TIME;
            }
            spentTimeForRight += addspentTime;
            if (spentTimeForRight < MIN_MM_TIME) {
                spentTimeForRight = MIN_MM_TIME;
            } else if (spentTimeForRight > MAX_MM_TIME) {
                spentTimeForRight = MAX_MM_TIME;
            }
            etSpentTime.setText(String.valueOf(spentTime));
            etSpentTimeForRight.setText(String.valueOf(spentTimeForRight));
        } else {
            // Other positions change only the clicked side. For single-sided positions the left
            // buttons drive the one visible field.
            int spentTimeToAdd = isRightClicked ? readSpentTimeForRight() : readSpentTime();
            spentTimeToAdd += addspentTime;

            Log.d(TAG, String.format("%d", spentTimeToAdd) + "(" + addspentTime + ")");
            if (spentTimeToAdd < MIN_MM_TIME) {
                spentTimeToAdd = MIN_MM_TIME;
            } else if (spentTimeToAdd > MAX_MM_TIME) {
                spentTimeToAdd = MAX_MM_TIME;
            }
            if (isRightClicked) {   // sets right clicked
                etSpentTimeForRight.setText(String.valueOf(spentTimeToAdd));
            } else {
                etSpentTime.setText(String.valueOf(spentTimeToAdd));
            }
        }

        etSpentTime.addTextChangedListener(onTextWatcherSpentTime);
        etSpentTimeForRight.addTextChangedListener(onTextWatcherSpentTimeForRight);

        // The total is only shown for two-sided positions, so it is refreshed only for them.
        if("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction) || "BL=R".equals(direction)) {
            int total = readSpentTime() + readSpentTimeForRight();
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, total));
        }

        // Stores the new values before notifying, so the listener sees an up-to-date record. The
        // reported step is the requested one: +5 at 120 still reports 5.
        setValueDailyRecordItem();
        if (mOnMotherMilkRecordChanged != null) {
            mOnMotherMilkRecordChanged.onDurationChanged(addspentTime, isRightClicked);
        }
    }

    //-----------------------------------------------------------------
    // Event handlers
    //-----------------------------------------------------------------
    View.OnClickListener onPositionSelectedListener = new View.OnClickListener() {
        // Handles a position button. It converts the fields to the new layout, stores the new
        // code, refreshes the buttons and fields, writes the times back and reports the code.
        // Watchers are detached throughout so the field rewrites do not fire onSpentTimeChanged.
        @Override
        public void onClick(View v) {
            long id = v.getId();
            String direction = dailyRecordItem.getPosition();
            String newPosition = null;

            etSpentTime.removeTextChangedListener(onTextWatcherSpentTime);
            etSpentTimeForRight.removeTextChangedListener(onTextWatcherSpentTimeForRight);

            // id -1 is View.NO_ID. The guard flag skips the work if a click arrives while one is
            // still being processed.
            if (id != -1 && mDoCheckPositionChange) {
                mDoCheckPositionChange = false;

                if (id == R.id.rbNoPosition || id == R.id.rbLeft || id == R.id.rbRight
                        || id == R.id.rbBoth) {
                    switch (v.getId()) {
                        case R.id.rbNoPosition:
                            expandSpentTimeLayout(false);
                            newPosition = "U";
                            break;
                        case R.id.rbLeft:
                            expandSpentTimeLayout(false);
                            newPosition = "L";
                            break;
                        case R.id.rbRight:
                            expandSpentTimeLayout(false);
                            newPosition = "R";
                            break;
                        case R.id.rbBoth:
                            // Tapping Both while in "BL=R" leaves the code unchanged, so nothing
                            // is stored or reported, though the fields are still expanded.
                            if (!"BL=R".equals(direction)) {
                                newPosition = "B";
                            }
                            // From a single-sided position the one field is split: 25 minutes
                            // becomes 12 on the left and 13 on the right.
                            if ("L".equals(direction) || "R".equals(direction) || "U".equals(direction)) {
                                int time = readSpentTime();
                                int time1 = time / 2;
                                int time2 = time - time1;
                                etSpentTime.setText(String.valueOf(time1));
                                etSpentTimeForRight.setText(String.valueOf(time2));
                            }

                            expandSpentTimeLayout(true);

                            // When the second row is closed, the expand icon slides down from 40%
                            // of its height above rest, 500 ms per run, played four times (one run
                            // plus three repeats).
                            if (!mIsExpandedForPosition && ivExpandForPosition != null) {
                                Animation animation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, -0.4f, Animation.RELATIVE_TO_SELF, 0.0f);
                                animation.setDuration(500);
                                animation.setRepeatCount(3);
                                Interpolator interpolator = AnimationUtils.loadInterpolator(mContext, android.R.anim.decelerate_interpolator);
                                animation.setInterpolator(interpolator);
                                ivExpandForPosition.startAnimation(animation);
                            }
                            break;
                    }
                } else if (id == R.id.rbLeftToRight || id == R.id.rbRightToLeft) {
                    switch (v.getId()) {
                        case R.id.rbLeftToRight:
                            newPosition = "LTR";
                            break;
                        case R.id.rbRightToLeft:
                            newPosition = "RTL";
                            break;
                    }
                    // From "R" the single field holds the right side's time, so it moves to the
                    // right field: 20 becomes left 0, right 20.
                    if ("R".equals(direction)) {
                        etSpentTimeForRight.setText(etSpentTime.getText()); // Move right time into the right field
                        etSpentTime.setText("0");
                    }
                    expandSpentTimeLayout(true);
                }
            }
            // updatePositionUI runs expandSpentTimeLayout again; for a single-sided target this
            // merges both fields, e.g. left 10 and right 15 become 25 in the one field, and for
            // "R" that 25 is then stored as spentTime2.
            if (newPosition != null) {
                dailyRecordItem.setPosition(newPosition);
                updatePositionUI(newPosition);
                setValueDailyRecordItem();

                if (mOnMotherMilkRecordChanged != null) {
                    mOnMotherMilkRecordChanged.onDirectionChanged(newPosition);
                }
            }

            etSpentTime.addTextChangedListener(onTextWatcherSpentTime);
            etSpentTimeForRight.addTextChangedListener(onTextWatcherSpentTimeForRight);

            // The guard is released and the watchers reattached on every path, including clicks
            // that changed nothing.
            mDoCheckPositionChange = true;


            Log.d(TAG, "RGBoth: Position=" + newPosition);
        }
    };

    /**
     * Same -5 listener for both sides; the side comes from the button id. The -1, +1 and +5
     * listeners below follow the same pattern.
     */
    private View.OnClickListener onSpentTimeMinus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(-5, true);
            } else {
                addSpentTime(-5, false);
            }
        }
    };

    private View.OnClickListener onSpentTimeMinus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(-1, true);
            } else {
                addSpentTime(-1, false);
            }
        }
    };

    private View.OnClickListener onSpentTimePlus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(1, true);
            } else {
                addSpentTime(1, false);
            }
        }
    };

    private View.OnClickListener onSpentTimePlus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(5, true);
            } else {
                addSpentTime(5, false);
            }
        }
    };

    // Calculates spent time by elapsed time from start time to current time.
    private View.OnClickListener onCalcSpentTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The record's start time to now gives the minutes. calculateSpentTimeForEndMills also
            // stores now as the end time, and setSpentTime fills the fields without running the
            // watchers, so the host hears of it only through onCalculationClicked.
            long nowMills = System.currentTimeMillis();
            MotherMilkSpentTime spentTime = calculateSpentTimeForEndMills(dailyRecordItem.getMillis(), nowMills);

            setSpentTime(spentTime.time, spentTime.time2);

            if (mOnMotherMilkRecordChanged != null) {
                mOnMotherMilkRecordChanged.onCalculationClicked(nowMills);
            }
        }
    };

    /**
     * Flips the second row open or closed and saves the choice under the same preference key init
     * reads. A later updatePositionUI still keeps the row open for LTR, RTL and BL=R even when
     * closed here.
     */
    private View.OnClickListener onToggleExpandForPosition = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsExpandedForPosition = !mIsExpandedForPosition;
            if (mIsExpandedForPosition) {
                rgPositionBoth.setVisibility(View.VISIBLE);
                ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_tint));
            } else {
                String direction = dailyRecordItem.getPosition();
                rgPositionBoth.setVisibility(View.GONE);
                ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_tint));
            }

            SharedPreferences pref = mContext.getSharedPreferences("BabiTimePref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_isExpandedForPosition", mIsExpandedForPosition).apply();
        }
    };


    // Toggles between both-sides and both-at-once positions.
    private CompoundButton.OnCheckedChangeListener onBothAtOnceCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        // Only the record's code and the callback change here; the fields, stored times and button
        // selection are left as they are.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            String direction = b ? "BL=R" : "B";
            dailyRecordItem.setPosition(direction);

            if (mOnMotherMilkRecordChanged != null) {
                mOnMotherMilkRecordChanged.onDirectionChanged(direction);
            }
        }
    };

    /**
     * Watches typed edits to the left or single field. An empty field stores 0 for that side and
     * updates the total without a callback. An out-of-range number is replaced by its clamped
     * value. An in-range number is stored, totalled and reported.
     */
    private TextWatcher onTextWatcherSpentTime = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
               Log.d(TAG, "text is empty. spentTime=" + dailyRecordItem.getSpentTime());
                int total = readSpentTime() + readSpentTimeForRight();
                tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, total));
                setValueDailyRecordItem();
            } else {
                int progress = Integer.parseInt(s.toString());
               Log.d(TAG, String.valueOf(progress) + "(" + progress + ")");
                progress = (progress < MIN_MM_TIME) ? MIN_MM_TIME : progress;
                progress = (progress > MAX_MM_TIME) ? MAX_MM_TIME : progress;
                // Writing the clamped value runs this watcher again with an in-range number, so
                // "150" ends as "120" with one store and one callback, from the second pass.
                if (progress != Integer.parseInt(s.toString())) {
                    etSpentTime.setText(String.valueOf(progress));
                } else {
                    setValueDailyRecordItem();
                    int total = readSpentTime() + readSpentTimeForRight();
                    tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, total));
                    if (mOnMotherMilkRecordChanged != null) {
                        MotherMilkSpentTime motherMilkSpentTime = getSpentTime();
                        mOnMotherMilkRecordChanged.onSpentTimeChanged(motherMilkSpentTime.time, motherMilkSpentTime.time2);
                    }
                }
            }
        }
    };

    /**
     * Same rules as the left watcher, applied to the right field.
     */
    private TextWatcher onTextWatcherSpentTimeForRight = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
               Log.d(TAG, "text is empty. spentTime2=" + dailyRecordItem.getSpentTime2());
                int total = readSpentTime() + readSpentTimeForRight();
                tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, total));
                setValueDailyRecordItem();
            } else {
                int progress = Integer.parseInt(s.toString());
               Log.d(TAG, String.valueOf(progress) + "(" + progress + ")");
                progress = (progress < MIN_MM_TIME) ? MIN_MM_TIME : progress;
                progress = (progress > MAX_MM_TIME) ? MAX_MM_TIME : progress;
                if (progress != Integer.parseInt(s.toString())) {
                    etSpentTimeForRight.setText(String.valueOf(progress)); // sets right
                } else {
                    setValueDailyRecordItem();
                    int total = readSpentTime() + readSpentTimeForRight();
                    tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, total));
                    if (mOnMotherMilkRecordChanged != null) {
                        MotherMilkSpentTime motherMilkSpentTime = getSpentTime();
                        mOnMotherMilkRecordChanged.onSpentTimeChanged(motherMilkSpentTime.time, motherMilkSpentTime.time2);
                    }
                }
            }
        }
    };

    //-----------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------

    public void init(DailyRecordItem dailyRecord) {
        // Must be called before any other use: it binds the record and attaches the watchers, the
        // switch listener and the expand icon. It sets the titles by record type and fills the
        // fields from the stored times.
        dailyRecordItem = dailyRecord;

        // Local variables
        String type           = dailyRecordItem.getType();

        // Set title texts
        if ("breast_feeding".equals(type)) {
            tvSpentTimeTitle.setText(R.string.feeding_time);
            tvPositionTitle.setText(R.string.feeding_position);
            btCalcSpentTime.setText(R.string.finished_feeding_right_ago);
            btAddAlarmMM.setVisibility(View.VISIBLE);
            swBothAtOnce.setVisibility(View.GONE);
            // Breast feeding has no both-at-once mode, so a stored "BL=R" is turned into "B" in
            // the record itself.
            if ("BL=R".equals(dailyRecordItem.getPosition())) {
                dailyRecordItem.setPosition("B");
            }
        } else if ("pumping".equals(type)) {
            // Pumping hides the alarm button. For types other than breast feeding and pumping the
            // titles and alarm button keep their layout defaults.
            tvSpentTimeTitle.setText(R.string.pump_spent_time);
            tvPositionTitle.setText(R.string.pump_position);
            btCalcSpentTime.setText(R.string.finished_pumping_right_ago);
            btAddAlarmMM.setVisibility(View.GONE);
        }

        // Local variables from dailyRecordItem
        long startMillis = dailyRecordItem.getMillis();
        long endMillis = dailyRecordItem.getEndMillis();
        String direction = dailyRecordItem.getPosition();
        int spentTime = dailyRecordItem.getSpentTime();
        int spentTime2 = dailyRecordItem.getSpentTime2();

        // Clamp values
        spentTime = (spentTime < MIN_MM_TIME) ? MIN_MM_TIME : spentTime;
        // Stored times are clamped before display, e.g. 150 shows as 120 and -4 as 0; the record
        // keeps its values until a later write.
        spentTime = (spentTime > MAX_MM_TIME) ? MAX_MM_TIME : spentTime;

        spentTime2 = (spentTime2 < MIN_MM_TIME) ? MIN_MM_TIME : spentTime2;
        spentTime2 = (spentTime2 > MAX_MM_TIME) ? MAX_MM_TIME : spentTime2;

        // Fill spent time fields without triggering the watchers
        etSpentTime.removeTextChangedListener(onTextWatcherSpentTime);
        // For "R" the single field shows spentTime2, matching the mapping in
        // setValueDailyRecordItem. An unknown code fills neither field.
        etSpentTimeForRight.removeTextChangedListener(onTextWatcherSpentTimeForRight);
        if ("L".equals(direction) || "U".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime));
        } else if ("R".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime2));
        } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction) || "BL=R".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime));
            etSpentTimeForRight.setText(String.valueOf(spentTime2)); // sets right
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, spentTime + spentTime2));
            tvTotalSpentTime.setVisibility(View.VISIBLE);
        }
        etSpentTime.addTextChangedListener(onTextWatcherSpentTime);
        etSpentTimeForRight.addTextChangedListener(onTextWatcherSpentTimeForRight);

       Log.d(TAG, "spentTime=" + spentTime + ", spentTime2=" + spentTime2);

        // On the first call the switch listener is not yet attached, so setting the state here
        // reports no direction change; updatePositionUI sets it again anyway.
        if ("BL=R".equals(direction)) {
            swBothAtOnce.setChecked(true);
        } else {
            swBothAtOnce.setChecked(false);
        }
        swBothAtOnce.setOnCheckedChangeListener(onBothAtOnceCheckedChangedListener);

        // The icon and the saved expand state must be ready before updatePositionUI, which reads
        // both.
        ivExpandForPosition = findViewById(R.id.ivExpandForPosition);
        ivExpandForPosition.setOnClickListener(onToggleExpandForPosition);

        SharedPreferences pref = mContext.getSharedPreferences("BabiTimePref", Context.MODE_PRIVATE);
        mIsExpandedForPosition = pref.getBoolean("pref_isExpandedForPosition", false);
        updatePositionUI(direction);
    }

    public void setOnAddAlarm(View.OnClickListener onAddAlarmListener) {
        btAddAlarmMM.setOnClickListener(onAddAlarmListener);
    }

    public void setOnMotherMilkRecordChanged(OnMotherMilkRecordChanged onMotherMilkRecordChanged) {
        mOnMotherMilkRecordChanged = onMotherMilkRecordChanged;
    }

    public void setPosition(String position) {
        dailyRecordItem.setPosition(position);
    }

    /**
     * Recomputes both sides after the end time changes, stores the end time in the record and
     * returns the pair without touching the fields. Minutes are the truncated difference, so 25
     * min 59 s counts as 25, and a negative span clamps to 0. A span of 0 gives 0 for both sides.
     */
    public MotherMilkSpentTime calculateSpentTimeForEndMills(long newStartMillis, long newEndMillis) {
        MotherMilkSpentTime motherMilkSpentTime = null;
        long totalSpentTime = (newEndMillis - newStartMillis) / (1000 * 60);
        if (totalSpentTime < MIN_MM_TIME) {
            totalSpentTime = MIN_MM_TIME;
        } else if (totalSpentTime > MAX_MM_TIME) {
            totalSpentTime = MAX_MM_TIME;
        }
        // Set ended time
        dailyRecordItem.setEndMillis(newEndMillis);

       Log.d(TAG, "calculateSpentTime(): totalSpentTime=" + totalSpentTime);
       Log.d(TAG, "  startMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, newStartMillis));
       Log.d(TAG, "  newEndMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, newEndMillis));

        String direction = dailyRecordItem.getPosition();
        int spentTime1OfMS = readSpentTime();
        int spentTime2OfMS = readSpentTimeForRight();
        int spentTime1 = 0;
        int spentTime2 = 0;

        // "B" splits evenly with the odd minute on the right: 25 gives 12 and 13. "LTR" keeps the
        // left field capped at the span and gives the rest to the right: left 10, span 25 gives 10
        // and 15; left 30 gives 25 and 0. "RTL" mirrors that with the right field kept.
        if (totalSpentTime > 0) {
            if ("B".equals(direction)) {
                spentTime1 = (int) totalSpentTime / 2;
                spentTime2 = (int)(totalSpentTime - spentTime1);
            } else if ("LTR".equals(direction)) {
                spentTime1 = (spentTime1OfMS > totalSpentTime) ? (int)totalSpentTime : spentTime1OfMS;
                spentTime2 = (int) (totalSpentTime - spentTime1);
                spentTime2 = (spentTime2 < 0) ? 0 : spentTime2;
                spentTime2 = (spentTime2 > MAX_MM_TIME) ? 120 : spentTime2;
            } else if ("RTL".equals(direction)) {
                spentTime2 = (spentTime2OfMS > totalSpentTime) ? (int) totalSpentTime : spentTime2OfMS;
                spentTime1 = (int) (totalSpentTime - spentTime2);
                spentTime1 = (spentTime1 < 0) ? 0 : spentTime1;
                spentTime1 = (spentTime1 > MAX_MM_TIME) ? 120 : spentTime1;
            } else  if ("BL=R".equals(direction)) {
                // "BL=R" gives the full span to each side. "R" puts it all in time2; "L", "U" and
                // any other code put it all in time.
                spentTime1 = (int) totalSpentTime;
                spentTime2 = spentTime1;
            } else if (!"R".equals(direction)) {
                spentTime1 = (int) totalSpentTime;
                spentTime2 = 0; // Left or U
            } else {
                spentTime1 = 0;
                spentTime2 = (int) totalSpentTime; // Right
            }
        }

        motherMilkSpentTime = new MotherMilkSpentTime(spentTime1, spentTime2);

        return motherMilkSpentTime;
    }


    /**
     * Same as calculateSpentTimeForEndMills, but it stores the new start time, and for "LTR" and
     * "RTL" the side listed second keeps its field value while the first side takes the rest.
     */
    public MotherMilkSpentTime calculateSpentTimeForStartMillis(long newStartMillis, long newEndMillis) {
        MotherMilkSpentTime motherMilkSpentTime = null;
        long totalSpentTime = (newEndMillis - newStartMillis) / (1000 * 60);
        if (totalSpentTime < MIN_MM_TIME) {
            totalSpentTime = MIN_MM_TIME;
        } else if (totalSpentTime > MAX_MM_TIME) {
            totalSpentTime = MAX_MM_TIME;
        }

        // Set dailyRecordItem's startMillis
        dailyRecordItem.setMillis(newStartMillis);

       Log.d(TAG, "calculateSpentTime(): totalSpentTime=" + totalSpentTime);
       Log.d(TAG, "  newStartMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, newStartMillis));
       Log.d(TAG, "  endMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, newEndMillis));

        String direction = dailyRecordItem.getPosition();
        int spentTime1OfMS = readSpentTime();
        int spentTime2OfMS = readSpentTimeForRight();
        int spentTime1 = 0;
        int spentTime2 = 0;

        if (totalSpentTime > 0) {
            if ("B".equals(direction)) {
                spentTime1 = (int) totalSpentTime / 2;
                spentTime2 = (int)(totalSpentTime - spentTime1);
            } else if ("LTR".equals(direction)) {
                // Example for "LTR": right field 10 and span 25 give left 15 and right 10; a right
                // field of 30 gives left 0 and right 25.
                spentTime2 = (spentTime2OfMS > totalSpentTime) ? (int)totalSpentTime : spentTime2OfMS;
                spentTime1 = (int) (totalSpentTime - spentTime2);
                spentTime1 = (spentTime1 < 0) ? 0 : spentTime1;
                spentTime1 = (spentTime1 > MAX_MM_TIME) ? 120 : spentTime1;
            } else if ("RTL".equals(direction)) {
                // "RTL" keeps the left field, capped at the span, and gives the remainder to the
                // right.
                spentTime1 = (spentTime1OfMS > totalSpentTime) ? (int) totalSpentTime : spentTime1OfMS;
                spentTime2 = (int) (totalSpentTime - spentTime1);
                spentTime2 = (spentTime2 < 0) ? 0 : spentTime2;
                spentTime2 = (spentTime2 > MAX_MM_TIME) ? 120 : spentTime2;
            } else  if ("BL=R".equals(direction)) {
                spentTime1 = (int) totalSpentTime;
                spentTime2 = spentTime1;
            } else if (!"R".equals(direction)) {
                spentTime1 = (int) totalSpentTime;
                spentTime2 = 0; // Left or Undefined
            } else {
                spentTime1 = 0;
                spentTime2 = (int) totalSpentTime; // Right
            }
        }

        motherMilkSpentTime = new MotherMilkSpentTime(spentTime1, spentTime2);

        return motherMilkSpentTime;
    }

    /**
     * Reads the fields as a left/right pair with the same mapping as setValueDailyRecordItem, but
     * stores nothing. Values are already clamped by the read methods.
     */
    public MotherMilkSpentTime getSpentTime() {
        int spentTime = 0;
        int spentTime2 = 0;

        String direction = dailyRecordItem.getPosition();
        if("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction) || "BL=R".equals(direction)) {
            spentTime = readSpentTime();
            spentTime2 = readSpentTimeForRight();
        } else {
            if ("R".equals(direction)) {
                spentTime = 0;
                spentTime2 = readSpentTime();
            } else {
                spentTime = readSpentTime();
                spentTime2 = 0;
            }
        }

        return new MotherMilkSpentTime(spentTime, spentTime2);
    }

    /**
     * Unlike setValueDailyRecordItem, this stores both values in the record exactly as passed,
     * whatever the position, and then mirrors them into the fields.
     */
    public void setSpentTime(int spentTime, int spentTime2) {
        // Fill spent time fields without triggering the watchers
        etSpentTime.removeTextChangedListener(onTextWatcherSpentTime);
        etSpentTimeForRight.removeTextChangedListener(onTextWatcherSpentTimeForRight);

        String direction = dailyRecordItem.getPosition();
        dailyRecordItem.setSpentTime(spentTime);
        dailyRecordItem.setSpentTime2(spentTime2);

        if ("B".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime));
            etSpentTimeForRight.setText(String.valueOf(spentTime2));
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, spentTime + spentTime2));
        } else if ("LTR".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime));
            etSpentTimeForRight.setText(String.valueOf(spentTime2));
            // The total reads one side back from its field, so a value above 120 counts as 120
            // there, while the other side is used as passed.
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, readSpentTime() + spentTime2));
        } else if ("RTL".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime));
            etSpentTimeForRight.setText(String.valueOf(spentTime2));
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, readSpentTimeForRight() + spentTime));
        } else if ("BL=R".equals(direction)) {
            etSpentTime.setText(String.valueOf(spentTime));
            etSpentTimeForRight.setText(String.valueOf(spentTime2));
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, spentTime + spentTime2));
        } else {
            // Single-sided positions show one field: spentTime2 for "R", spentTime otherwise. The
            // hidden right field and the total are left as they were.
            if ("R".equals(direction)) {
                etSpentTime.setText(String.valueOf(spentTime2));
            } else {
                etSpentTime.setText(String.valueOf(spentTime));
            }
        }
        etSpentTime.addTextChangedListener(onTextWatcherSpentTime);
        etSpentTimeForRight.addTextChangedListener(onTextWatcherSpentTimeForRight);
    }


    /**
     * Empty or unparsable text reads as 0 and numbers are clamped: "abc" gives 0, "200" gives 120.
     */
    public int readSpentTime() {
        String strSpentTime = etSpentTime.getText().toString();
        int spentTime = 0;
        try {
            spentTime = Integer.parseInt(strSpentTime);
        } catch (Exception e) {}
        spentTime = (spentTime < MIN_MM_TIME) ? MIN_MM_TIME : spentTime;
        spentTime = (spentTime > MAX_MM_TIME) ? MAX_MM_TIME : spentTime;
        return spentTime;
    }


    /**
     * Same parsing and clamping as readSpentTime, for the right field.
     */
    public int readSpentTimeForRight() {
        String strSpentTime = etSpentTimeForRight.getText().toString();
        int spentTime2 = 0;
        try {
            spentTime2 = Integer.parseInt(strSpentTime);
        } catch (Exception e) {}
        spentTime2 = (spentTime2 < MIN_MM_TIME) ? MIN_MM_TIME : spentTime2;
        spentTime2 = (spentTime2 > MAX_MM_TIME) ? MAX_MM_TIME : spentTime2;
        return spentTime2;
    }

    /**
     * Only records the new start time; the spent times are not recalculated here, and ownerId is
     * ignored.
     */
    @Override
    public void onStartTimeChanged(int ownerId, long newStartMillis) {
        dailyRecordItem.setMillis(newStartMillis);
    }

    /**
     * Only records the new end time; the spent times are left unchanged, and ownerId is ignored.
     */
    @Override
    public void onEndTimeChanged(int ownerId, long newEndMillis) {
        dailyRecordItem.setEndMillis(newEndMillis);
    }

    /**
     * Left empty: spent times arrive through the owner-tagged variant below.
     */
    @Override
    public void onSpentTimeChanged(int spentTime1, int spentTime2) {
    }

    @Override
    public void onSpentTimeChanged(int ownerId, String spentDurationString, int spentTime1, int spentTime2) {
        // Updates tagged with owner 1 are skipped; any other owner's values are written to the
        // record and fields through setSpentTime, without running the watchers.
        if (ownerId != 1) {
            setSpentTime(spentTime1, spentTime2);
        }
    }
}
