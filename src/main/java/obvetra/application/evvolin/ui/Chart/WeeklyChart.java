/*
 * A ViewGroup that owns one WeeklyBar child per entry set and draws its axes and lines over them
 * in dispatchDraw. All settings live in the single Builder held in mBuilder. setBuilder rebuilds
 * the children and the click listener, while drawing and touch handling read the builder's fields
 * on every frame and event. With no builder, before the first setBuilder or after init, only the
 * bars are drawn and touches go to the plain View handling. onMeasure fixes the chart area that
 * onLayout, the minute-to-y mapping and touch handling all rely on. A drag writes straight into
 * the builder's user time.
 */
package obvetra.application.evvolin.ui.Chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A week of days side by side, one WeeklyBar per entry set, with the hours of the day running
 * down. The hours are labelled on the left and each day's title sits under its bar.
 *
 * Over the bars it draws a line at the time of day of the builder's time, and while the guide
 * lines are visible, a line every GUIDE_LINE_HOURS hours and the user's own time line with its
 * time. The user drags that line up and down; dragging it off the chart hides it again. A tap
 * that moves no line goes to the chart click listener.
 */
public class WeeklyChart extends ViewGroup {
    private static final String TAG = "WeeklyChart";

    /**
     * Gap between hour labels and guide lines: stepping by 3 from 0 to 24 gives the labels 0, 3,
     * …, 24, nine in all.
     */
    private static final int GUIDE_LINE_HOURS = 3;
    private static final float TEXT_SIZE_SP = 11f;
    /**
     * Each bar fills 70% of its column; onLayout centres it, leaving equal gaps on both sides.
     */
    private static final float BAR_WIDTH_RATIO = 0.7f;
    /**
     * Used only when the parent leaves the height unspecified.
     */
    private static final int DEFAULT_HEIGHT_DP = 360;

    public interface OnChartClickListener {
        void onClick(View v);
    }

    public interface OnChartGuideMoveListener {
        /**
         * The user has dropped the time line at hour:minute.
         */
        void onMoved(View v, int hour, int minute);

        /**
         * The user has dragged the time line off the chart.
         */
        void onUserMovedHide(View v);
    }

    /**
     * The chart's settings and data. getBuilder hands out the chart's current builder, so a
     * caller changes only what it sets and applies it with setBuilder.
     */
    public static class Builder {
        private long timeMillis;
        private int textColor;
        private int weekBarBackgroundColor;
        private int guideLineColor;
        private int guideLineWidth;
        private int userGuideLineWidth;
        private boolean guideLineVisibility;
        private int currentTimeLineColor;
        private int userGuideTextColor;
        /**
         * -1 in both fields means there is no user line; setSavedUserMovedTime keeps the two
         * fields both -1 or both in range.
         */
        private int userMovedHour = -1;
        private int userMovedMin = -1;
        private OnChartClickListener chartClickListener;
        private OnChartGuideMoveListener chartGuideMoveListener;
        private ArrayList<WeeklyChartEntrySet> entrySets;

        public Builder(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            timeMillis = System.currentTimeMillis();
            textColor = 0xFF9E9E9E;
            weekBarBackgroundColor = 0xFFEEEEEE;
            guideLineColor = 0xFFE0E0E0;
            // Widths scale with density but are at least 1 px; at density 2.0 the guide line is 2
            // px and the user line is (int) 3.0 = 3 px.
            guideLineWidth = Math.max(1, (int) density);
            userGuideLineWidth = Math.max(1, (int) (1.5f * density));
            guideLineVisibility = true;
            currentTimeLineColor = 0xFFE53935;
            userGuideTextColor = 0xFF1565C0;
        }

        public Builder setTimeMillis(long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setWeekBarBackgroundColor(int color) {
            this.weekBarBackgroundColor = color;
            return this;
        }

        public Builder setGuideLineColor(int color) {
            this.guideLineColor = color;
            return this;
        }

        public Builder setGuideLineWidth(int width) {
            this.guideLineWidth = width;
            return this;
        }

        public Builder setUserGuideLineWidth(int width) {
            this.userGuideLineWidth = width;
            return this;
        }

        public Builder setGuideLineVisibility(boolean visible) {
            this.guideLineVisibility = visible;
            return this;
        }

        public Builder setCurrentTimeLineColor(int color) {
            this.currentTimeLineColor = color;
            return this;
        }

        public Builder setUserGuideTextColor(int color) {
            this.userGuideTextColor = color;
            return this;
        }

        /**
         * A time outside 0:00 to 23:59, such as -1 and -1, means the user has no time line.
         */
        public Builder setSavedUserMovedTime(int hour, int minute) {
            // Any part out of range clears both, so a half-valid pair such as 10 and 75 is not
            // kept.
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                hour = -1;
                minute = -1;
            }
            this.userMovedHour = hour;
            this.userMovedMin = minute;
            return this;
        }

        public Builder setChartClickListener(OnChartClickListener listener) {
            this.chartClickListener = listener;
            return this;
        }

        public Builder setChartGuideMoveListener(OnChartGuideMoveListener listener) {
            this.chartGuideMoveListener = listener;
            return this;
        }

        public Builder setEntrySets(ArrayList<WeeklyChartEntrySet> entrySets) {
            this.entrySets = entrySets;
            return this;
        }
    }

    private Builder mBuilder;
    private final ArrayList<WeeklyBar> mBars = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    /**
     * The system touch slop, used both for the grab zone around the user line and for the margin
     * beyond the chart that counts as dragging it off.
     */
    private final int mTouchSlop;

    // The area the bars take, in pixels of this view.
    private float mChartLeft;
    private float mChartTop;
    private float mChartBottom;

    /**
     * True from an ACTION_DOWN on the user line until up or cancel; only while it is true do move
     * and up events change the time.
     */
    private boolean mIsDraggingUserLine = false;

    public WeeklyChart(Context context) {
        this(context, null);
    }

    public WeeklyChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeeklyChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        // Uses scaledDensity so the text follows the user's font scale as well as the screen
        // density.
        mTextPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Drops the settings; the next getBuilder starts from the defaults. The bars keep their data
     * until a builder with entry sets is applied.
     */
    public void init() {
        mBuilder = null;
        invalidate();
    }

    /**
     * The context is used only when a new builder has to be made. The returned builder is the live
     * one, so its setters affect the next draw, but only setBuilder rebuilds the bars and the
     * click listener.
     */
    public Builder getBuilder(Context context) {
        if (mBuilder == null) {
            mBuilder = new Builder(context);
        }
        return mBuilder;
    }

    /**
     * Applies the builder: one bar per entry set, the colours and the listeners. Without entry
     * sets the bars keep their data.
     */
    public void setBuilder(Builder builder) {
        mBuilder = builder;

        if (builder.entrySets != null) {
            // Existing bars are reused, extra ones are removed from the end and missing ones are
            // added; for example, 5 bars and 7 sets adds two, and all seven then get new data.
            while (mBars.size() > builder.entrySets.size()) {
                WeeklyBar bar = mBars.remove(mBars.size() - 1);
                removeView(bar);
            }
            while (mBars.size() < builder.entrySets.size()) {
                WeeklyBar bar = new WeeklyBar(getContext());
                mBars.add(bar);
                addView(bar);
            }
            for (int i = 0; i < mBars.size(); i++) {
                mBars.get(i).setDataSet(builder.entrySets.get(i));
            }
        }

        // Colours are applied to every bar, including when the builder carries no entry sets.
        for (WeeklyBar bar : mBars) {
            bar.setBackgroundColor(builder.weekBarBackgroundColor);
            bar.invalidate();
        }

        final OnChartClickListener clickListener = builder.chartClickListener;
        if (clickListener != null) {
            // super.onTouchEvent delivers taps to this listener, which is how a tap that grabs no
            // line reaches the chart click listener.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            });
        } else {
            setOnClickListener(null);
        }

        // A layout pass is needed because the bar count, and so every column width, may have
        // changed.
        requestLayout();
        invalidate();
    }

    public boolean getTimeGuideLineVisibility() {
        return mBuilder != null && mBuilder.guideLineVisibility;
    }

    public boolean isUserMovedLineAvailable() {
        return mBuilder != null && mBuilder.userMovedHour >= 0 && mBuilder.userMovedMin >= 0;
    }

    public int getUserMovedTimeHour() {
        return mBuilder == null ? -1 : mBuilder.userMovedHour;
    }

    public int getUserMovedTimeMin() {
        return mBuilder == null ? -1 : mBuilder.userMovedMin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height, as a ScrollView gives, becomes 360 dp; the width is taken from
        // the spec as it is.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(width, height);
        // Must run before the bars are measured, because their sizes come from mChartLeft,
        // mChartTop and mChartBottom.
        measureArea(width, height);

        int barCount = mBars.size();
        if (barCount > 0) {
            // For example, width 1000, mChartLeft 60 and 7 bars give 940 / 7 ≈ 134.3 per column,
            // times 0.7 ≈ 94 px per bar.
            int barWidth = (int) ((width - mChartLeft) / barCount * BAR_WIDTH_RATIO);
            int barHeight = (int) (mChartBottom - mChartTop);
            for (WeeklyBar bar : mBars) {
                // The clamp at 0 guards against a negative width when the view is narrower than
                // the label column.
                bar.measure(MeasureSpec.makeMeasureSpec(Math.max(barWidth, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(barHeight, 0), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Leaves room for the hour labels on the left, half a label above the first hour and a title
     * line under the bars.
     */
    private void measureArea(int width, int height) {
        float textHeight = mTextPaint.getFontSpacing();
        // The label column is as wide as "24", the widest label, plus one line of spacing as a
        // gap.
        mChartLeft = mTextPaint.measureText("24") + textHeight;
        mChartTop = textHeight / 2;
        // The max keeps the bottom from rising above the top, so a very short view gets a
        // zero-height area rather than a negative one.
        mChartBottom = Math.max(mChartTop, height - textHeight * 1.5f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int barCount = mBars.size();
        if (barCount <= 0) {
            return;
        }

        // Uses the same column width as onMeasure, so each bar's measured width fits its column.
        float columnWidth = (getWidth() - mChartLeft) / barCount;
        for (int i = 0; i < barCount; i++) {
            WeeklyBar bar = mBars.get(i);
            // Centres the bar in its column; in the example above (134.3 − 94) / 2 ≈ 20 px sits on
            // each side.
            int left = (int) (mChartLeft + columnWidth * i + (columnWidth - bar.getMeasuredWidth()) / 2);
            bar.layout(left, (int) mChartTop, left + bar.getMeasuredWidth(), (int) mChartTop + bar.getMeasuredHeight());
        }
    }

    private float getYOfMinute(int minuteOfDay) {
        // Linear mapping in which WeeklyBar.UNIT minutes span the full height: minute 0 lands on
        // mChartTop and half of UNIT lands halfway down.
        return mChartTop + (mChartBottom - mChartTop) * minuteOfDay / WeeklyBar.UNIT;
    }

    private int getMinuteOfY(float y) {
        // The inverse of getYOfMinute, truncated and then clamped to 0…UNIT−1, so a finger above
        // or below the area stays on the first or last minute.
        int minute = (int) ((y - mChartTop) * WeeklyBar.UNIT / (mChartBottom - mChartTop));
        return Math.max(0, Math.min(WeeklyBar.UNIT - 1, minute));
    }

    /**
     * Uses the builder's time, not the current clock; only the hour and minute are read, so the
     * date does not matter.
     */
    private int getCurrentMinuteOfDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mBuilder.timeMillis);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super draws the bars first, so the labels and lines below paint over them.
        super.dispatchDraw(canvas);

        if (mBuilder == null) {
            return;
        }

        float right = getWidth();
        float textHeight = mTextPaint.getFontSpacing();

        // Hour labels, and the guide lines when they are visible
        mTextPaint.setColor(mBuilder.textColor);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mLinePaint.setColor(mBuilder.guideLineColor);
        mLinePaint.setStrokeWidth(mBuilder.guideLineWidth);
        // The loop includes 24, so the bottom edge gets a label and a line too.
        for (int hour = 0; hour <= 24; hour += GUIDE_LINE_HOURS) {
            float y = getYOfMinute(hour * 60);
            // Right-aligned half a line left of the chart edge and moved down a third of a line,
            // so the digits sit roughly centred on the line's y.
            canvas.drawText(String.valueOf(hour), mChartLeft - textHeight / 2, y + textHeight / 3, mTextPaint);
            if (mBuilder.guideLineVisibility) {
                canvas.drawLine(mChartLeft, y, right, y, mLinePaint);
            }
        }

        // Day titles under the bars
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (WeeklyBar bar : mBars) {
            WeeklyChartEntrySet set = bar.getDataSet();
            if (set != null && set.getTitle() != null) {
                float x = (bar.getLeft() + bar.getRight()) / 2f;
                // The title baseline is one line below the bars, inside the 1.5 lines that
                // measureArea reserved.
                canvas.drawText(set.getTitle(), x, mChartBottom + textHeight, mTextPaint);
            }
        }

        // The time of day of the builder's time
        float currentY = getYOfMinute(getCurrentMinuteOfDay());
        mLinePaint.setColor(mBuilder.currentTimeLineColor);
        mLinePaint.setStrokeWidth(mBuilder.guideLineWidth);
        // The current-time line is drawn whatever the value of guideLineVisibility.
        canvas.drawLine(mChartLeft, currentY, right, currentY, mLinePaint);

        // The user's time line with its time
        if (mBuilder.guideLineVisibility && isUserMovedLineAvailable()) {
            float userY = getYOfMinute(mBuilder.userMovedHour * 60 + mBuilder.userMovedMin);
            // The user line is drawn in userGuideTextColor, the same colour as its time label.
            mLinePaint.setColor(mBuilder.userGuideTextColor);
            mLinePaint.setStrokeWidth(mBuilder.userGuideLineWidth);
            canvas.drawLine(mChartLeft, userY, right, userY, mLinePaint);

            mTextPaint.setColor(mBuilder.userGuideTextColor);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            String time = String.format(Locale.getDefault(), "%02d:%02d", mBuilder.userMovedHour, mBuilder.userMovedMin);
            float textY = userY - textHeight / 4;
            // The label sits just above the line unless its top would leave the view; with
            // textHeight 30 and userY 20, textY is 12.5, and 12.5 − 30 < 0, so textY becomes 50,
            // below the line.
            if (textY - textHeight < 0) {
                textY = userY + textHeight;
            }
            canvas.drawText(time, right, textY, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBuilder == null) {
            return super.onTouchEvent(event);
        }

        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDraggingUserLine = false;
                if (mBuilder.guideLineVisibility && isUserMovedLineAvailable()) {
                    float userY = getYOfMinute(mBuilder.userMovedHour * 60 + mBuilder.userMovedMin);
                    // The grab zone is twice the touch slop on either side, e.g. within 32 px for
                    // a 16 px slop. Returning true keeps the gesture here, and the parent is told
                    // not to intercept it, for example to scroll.
                    if (Math.abs(y - userY) <= mTouchSlop * 2) {
                        mIsDraggingUserLine = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsDraggingUserLine) {
                    int minute = getMinuteOfY(y);
                    // The time follows the finger on every move, kept inside the chart by
                    // getMinuteOfY; the listener hears nothing until the finger lifts.
                    mBuilder.userMovedHour = minute / 60;
                    mBuilder.userMovedMin = minute % 60;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDraggingUserLine) {
                    mIsDraggingUserLine = false;
                    OnChartGuideMoveListener listener = mBuilder.chartGuideMoveListener;
                    // Lifting more than one slop beyond the top or bottom hides the line; inside
                    // that margin the time is clamped to the nearest end.
                    if (y < mChartTop - mTouchSlop || y > mChartBottom + mTouchSlop) {
                        mBuilder.setSavedUserMovedTime(-1, -1);
                        invalidate();
                        if (listener != null) {
                            listener.onUserMovedHide(this);
                        }
                    } else {
                        int minute = getMinuteOfY(y);
                        // For example, minute 615 gives 615 / 60 = 10 and 615 % 60 = 15, so the
                        // line is dropped at 10:15 and that is what the listener receives.
                        mBuilder.setSavedUserMovedTime(minute / 60, minute % 60);
                        invalidate();
                        if (listener != null) {
                            listener.onMoved(this, mBuilder.userMovedHour, mBuilder.userMovedMin);
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends a drag without telling the listener; the time already moved stays in
                // the builder.
                mIsDraggingUserLine = false;
                break;
            default:
                break;
        }
        // Events not used for dragging fall through to the View handling, which fires the click
        // listener on a tap.
        return super.onTouchEvent(event);
    }
}
