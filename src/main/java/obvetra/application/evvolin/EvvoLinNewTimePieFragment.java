/*
 * Shows one day of a baby's activity records as a 24-hour pie chart, with a clock face of hour
 * ticks drawn behind it. The previous/next buttons, a date picker and a long press (which returns
 * to today) all call setTime to store the day's bounds, capped at today, then refresh the buttons
 * and labels and call runSync. runSync asks ActivityRecordSyncManager for the records and hands a
 * callback that clips them into ActivityTimeData spans for the requested day; the finish listener
 * stores them in mData and calls setChart. setChart turns the spans into a per-minute array and
 * then into pie slices. Visibility flags set by onResumeFragment/onPauseFragment decide when
 * fetching happens, and item toggles made while hidden are deferred through mNeedReloadData.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.Chart.ActivityTimeData;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

public class EvvoLinNewTimePieFragment extends EvvoLinPatternFragment {

    private static final String TAG = "NewTimePieFragment";

    /**
     * One minute in milliseconds. Records shorter than this get a default display length in
     * makeTimeData, and those lengths are scaled from it.
     */
    private static final long CONST_SCALE_MIN_TO_MILLIS = 1000L * 60L;

    /**
     * Converted to pixels in onCreate and stored in mTimePieOffsetPx.
     */
    private static final int TIME_PIE_OFFSET_DP = 21;

    PatternHelper mPatternHelper;

    private View mRootView;
    private ViewGroup mPieLayout;
    private FrameLayout mClockFace;
    private PieChart mPieChart;
    private TextView mtvInnerDay;

    private int mTimePieOffsetPx;

    String mTimeZone;

    /**
     * Bounds of the shown day, written only by setTime, and 0 until the first setTime call.
     * runSync captures both, and its finish listener compares mStartMillis against the captured
     * start to detect a day change.
     */
    private long mStartMillis;
    private long mEndMillis;

    /**
     * False until initBirthInfo runs; while false, the inner day label shows "?".
     */
    private boolean mBirthSet;
    private long mBirthMillis;

    private TextView mTvDay;
    private ImageButton mIbPrevDay;
    private ImageButton mIbNextDay;

    /**
     * Result of the last finished sync, a list whose first element holds the day's spans. It is
     * null after a failed fetch or a day change, which makes onResumeFragment fetch again and
     * makes setChart draw an empty day.
     */
    private ArrayList<ActivityTimeDataSet> mData;


    static EvvoLinNewTimePieFragment newInstance(){
        EvvoLinNewTimePieFragment f = new EvvoLinNewTimePieFragment();
        return f;
    }


    /**
     * Jumps back to today. Every navigation handler uses the same order: setTime first, because
     * refreshButtonUI, refreshDateUI and runSync all read mStartMillis/mEndMillis.
     */
    View.OnLongClickListener onDayButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            setTime(System.currentTimeMillis());
            refreshButtonUI();
            refreshDateUI();
            runSync();
            return true;
        }
    };

    View.OnClickListener onDayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the day currently shown.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(mStartMillis));
            Context safeContext = Util.getSafeContextForDatePicker(getActivity());
            DatePickerDialog dialog = new DatePickerDialog(safeContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    Util.sendGAEvent(TAG, "Click Button", "Change Date");
                    Log.d(TAG, "year=" + year + ", month=" + month + ", dayOfMonth=" + dayOfMonth);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, dayOfMonth);
                    // The picked date is normalised to the start of that day. setTime then derives
                    // that day's end and caps it at today.
                    long selectedTimeMillis = EvvoLinUtils.getStartOfDay(calendar);

                    setTime(selectedTimeMillis);
                    refreshButtonUI();
                    refreshDateUI();
                    runSync();
                }

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();

        }
    };

    View.OnClickListener onPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The previous day is derived from the start bound. The next day is derived from the
            // end bound, and setTime caps it at today.
            setTime(EvvoLinUtils.getPrevDayStartMillis(mStartMillis));
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTime(EvvoLinUtils.getNextDayStartMillis(mEndMillis));
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    private void refreshButtonUI(){
        // setTime never lets mEndMillis pass the end of today, so reaching this value means today
        // is shown. The next button is then disabled; the previous button is never disabled.
        long todayMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());

        if(mEndMillis >= todayMillis){
            // end date is today
            mIbNextDay.setEnabled(false);
        }
        else{
            mIbNextDay.setEnabled(true);
        }
    }

    private void refreshDateUI(){
        Context context = getActivity().getApplicationContext();
        String dayString = EvvoLinUtils.getDayStringLong(context, mStartMillis);
        mTvDay.setText(dayString);

        // Shows the age in days at the shown day, counted from the stored birthday.
        String desString = getDayCountFromBirth(mStartMillis);
        mtvInnerDay.setText(desString);
    }

    private String getDayCountFromBirth(long time){
        if(mBirthSet){
            return EvvoLinUtils.getDaysBasedOnTotalDaysString(mContext, mBirthMillis, time);
        }
        else{
            return "?";
        }
    }

    /**
     * Takes the end of the day containing newtimeMillis. A future day, or a non-positive result,
     * falls back to today's end, and the start is always derived from the end so both bounds
     * describe one day. Example: tomorrow at noon gives tomorrow's end, which is later than
     * today's end, so today is shown.
     */
    private void setTime(long newtimeMillis){
        long todayTimeMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        long endTime = EvvoLinUtils.getEndMillisFromDayMillis(newtimeMillis);

        if(endTime > todayTimeMillis || endTime <= 0){
            mEndMillis = todayTimeMillis;
        }
        else{
            mEndMillis = endTime;
        }
        mStartMillis = EvvoLinUtils.getStartMillisFromDayMillis(mEndMillis);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Log.d(TAG, "start[" + sdf.format(mStartMillis) + "] , end[" + sdf.format(mEndMillis) + "]");
    }

    /**
     * The birthday millis are read even when no birthday is set; they are used only while
     * mBirthSet is true.
     */
    private void initBirthInfo(){
        mBirthSet = BackendUtil.isBirthdaySet();
        mBirthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mData = new ArrayList<>();

        mTimePieOffsetPx = (int)Util.dpToPx(mContext, TIME_PIE_OFFSET_DP);
        mTimeZone = TimeZone.getDefault().getID();

        // Reset to 0 here; onCreateView calls setTime to fill in real values.
        mEndMillis = 0;
        mStartMillis = 0;
        mBirthMillis = 0;
        mBirthSet = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Pattern type 0 is the same value this fragment reports through onPatternTypeChanged in
        // onResume and onResumeFragment.
        setPatternType(0);

        mPatternHelper = PatternHelper.getInstance(getActivity());

        // A freshly built view has no deferred redraw pending.
        mNeedReloadData = false;

        mRootView = inflater.inflate(R.layout.evvolin_time_pie_fragment, container, false);
        mPieLayout = (ViewGroup)mRootView.findViewById(R.id.pieChartLayout);
        mClockFace = (FrameLayout)mPieLayout.findViewById(R.id.clockFace);
        mPieChart = (PieChart)mPieLayout.findViewById(R.id.pieChart);
        mtvInnerDay = (TextView)mPieLayout.findViewById(R.id.tvPieInnerDays);

        mTvDay = (TextView) mRootView.findViewById(R.id.tvDay);
        mTvDay.setOnClickListener(onDayButtonClickListener);
        mTvDay.setOnLongClickListener(onDayButtonLongClickListener);

        mIbPrevDay = (ImageButton)mRootView.findViewById(R.id.ibPrevDay);
        mIbNextDay = (ImageButton)mRootView.findViewById(R.id.ibNextDay);

        mIbPrevDay.setOnClickListener(onPrev);
        mIbNextDay.setOnClickListener(onNext);

        // Birth info must be loaded before refreshDateUI so the day count is right. No fetch
        // happens here; onResumeFragment or onStart starts it.
        initBirthInfo();

        setTime(System.currentTimeMillis());

        refreshButtonUI();
        refreshDateUI();

        return mRootView;
    }

    private void runSync(){
        // Hidden fragments never fetch; onResumeFragment runs the sync once shown. Only one sync
        // runs at a time; a request made while one is running is not queued, but the running sync
        // fetches again when it finishes if the shown day changed meanwhile.
        if(!mIsVisibleOnScreen)
            return;
        if(mIsDoingSync){
            // previous task is not done. Skip to do it if previous task is running.
            return ;
        }

        mIsDoingSync = true;
        // Captured so that the conversion and the finish check both refer to the day that was
        // requested, even if the user navigates while the sync runs.
        final long startMillis = mStartMillis;
        final long endMillis = mEndMillis;

        ActivityRecordSyncManager.OnWeeklyStatDoInBackground callback = new ActivityRecordSyncManager.OnWeeklyStatDoInBackground() {
            @Override
            public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] result) {
                // Uses the bounds captured when runSync was called.
                return generateActivityTimeDataFromActivityList(startMillis, endMillis, result);
            }
        };

        ActivityRecordSyncManager.getInstance().runPatternSyncTaskForWeeklyStat(getActivity(),
                BabyListManager.getInstance().getCurrentBabyId(), mStartMillis, mEndMillis, callback, new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
            @Override
            public void done(ActivityRecordSyncManager.SyncResult result, Object weeklyStatData) {

                // Cleared before the possible recursive runSync below; otherwise that call would
                // see a sync in progress and return without fetching.
                mIsDoingSync = false;

                // in any case, remove data from chart.
                removeData();

                if(startMillis != mStartMillis){
                    // The shown day changed while this sync ran; fetch the shown day instead.
                    mData = null;
                    runSync();
                    return;
                }

                // A failed sync or a null payload leaves mData null, and setChart then draws a
                // ring made entirely of no-data minutes.
                if(result.isOK() && weeklyStatData != null){
                    @SuppressWarnings("unchecked")
                    ArrayList<ActivityTimeDataSet> map = (ArrayList<ActivityTimeDataSet>)weeklyStatData;
                    mData = map;
                }
                else{
                    // set graph to empty
                    mData = null;
                }

                setChart();
            }
        });
    }

    /**
     * Builds a single ActivityTimeDataSet for the day. Each record is clipped by makeTimeData, and
     * the spans are sorted longest first. setChart paints spans in list order, so shorter spans
     * overwrite longer ones where they overlap. The future span is appended after the sort, so it
     * comes last. Example comparison: ranges 30 and 90 give -(30-90)=60, which puts 90 first. The
     * method is synchronized, so calls on one fragment never overlap.
     */
    private synchronized ArrayList<ActivityTimeDataSet> generateActivityTimeDataFromActivityList(long startMillis, long endMillis,
                                                ActivityRecordResult[] list){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Log.d(TAG, " generate start[" + sdf.format(startMillis) + "] , end[" + sdf.format(endMillis) + "]");

        ArrayList<ActivityTimeDataSet> setList = new ArrayList<>();

        ActivityTimeDataSet dataSet = new ActivityTimeDataSet(startMillis, "");

        if(list != null && list.length > 0){
            for(ActivityRecordResult result : list){
                makeTimeData(dataSet, result, startMillis, endMillis);
            }

            List<ActivityTimeData> dayList = dataSet.getList();

            if(dayList != null && dayList.size() > 1) {
                Collections.sort(dayList, new Comparator<ActivityTimeData>() {
                    @Override
                    public int compare(ActivityTimeData o1, ActivityTimeData o2) {
                        // sort with descend order
                        return -(o1.getRange() - o2.getRange());
                    }
                });
            }
        }

        // add style for future time
        checkFutureTime(dataSet, startMillis, endMillis);

        setList.add(dataSet);

        return setList;
    }

    /**
     * Only the day containing now can end after now. For past days the method returns early;
     * otherwise it adds a span from the current moment to the end of today.
     */
    private void checkFutureTime(ActivityTimeDataSet dataSet, long startMillis, long endMillis){
        long currentMillis = System.currentTimeMillis();
        if(endMillis <= currentMillis){
            // in the past
            return ;
        }

        long currentDayEnd = EvvoLinUtils.getEndMillisFromDayMillis(currentMillis);
        long currentDayStart = EvvoLinUtils.getStartMillisFromDayMillis(currentMillis);

        int resColor = ContextCompat.getColor(mContext, mPatternHelper.getColorResByDataType(PatternHelper.DATA_TYPE_FUTURE));
        // Covers now to the end of today with DATA_TYPE_FUTURE, so the part of today not yet elapsed has
        // its own colour.
        dataSet.addData(new ActivityTimeData<String>(resColor, PatternHelper.DATA_TYPE_FUTURE, "",
                currentMillis, currentDayEnd));
    }

    /**
     * Converts the record's times from seconds to milliseconds. A record lasting less than a
     * minute, including one whose end is zero or before its start, gets a default length: 15
     * minutes, 60 for "hospital" (15×4) and 10 for "diaper". Example: a diaper record started at
     * 08:00 with no end is shown as 08:00–08:10. The largest default, 3,600,000 ms, fits in an
     * int.
     */
    private void makeTimeData(ActivityTimeDataSet dataSet, ActivityRecordResult result, long startMillis, long endMillis){
        String type = result.getType();
        Object jsonObject = result.getOption();

        long recordStartMillis = (long)result.getStarted_at() * 1000L;
        long recordEndMillis = (long)result.getEnded_at() * 1000L;
        if(recordEndMillis - recordStartMillis < CONST_SCALE_MIN_TO_MILLIS){
            int defaultShowingTime = (int)CONST_SCALE_MIN_TO_MILLIS * 15;
            if("hospital".equals(type)){
                defaultShowingTime *= 4;
            }
            else if("diaper".equals(type)){
                defaultShowingTime = (int)CONST_SCALE_MIN_TO_MILLIS * 10;
            }

            recordEndMillis = recordStartMillis + (long)defaultShowingTime;
        }

        // Replaced only after the equals checks above; those checks cannot fail on null because
        // the literal is the receiver.
        if(type == null){
            type = "Unknown type";
        }

        // day start & end of start time of activity.
        long dayStart = EvvoLinUtils.getStartMillisFromDayMillis(recordStartMillis);
        long dayEnd = EvvoLinUtils.getEndMillisFromDayMillis(recordStartMillis);

        // Drops records that end before the shown day starts, then clips the rest to [startMillis,
        // endMillis]. Example: sleep from 22:00 the day before until 06:00 becomes 00:00–06:00 on
        // the shown day.
        if(recordStartMillis <= recordEndMillis && recordEndMillis >= startMillis){
            // record ends at or after the start of the target date.
            byte activityType = mPatternHelper.getDataTypeByActivityType(type, jsonObject, recordStartMillis, dayStart);

            // Acquire display name of activity
            String displayName = mDbHelper.getStringByKey(mContext, type);

            int resColor = ContextCompat.getColor(mContext, mPatternHelper.getColorResByDataType(activityType));

            if(recordStartMillis < startMillis){
                recordStartMillis = startMillis;
            }

            if(recordEndMillis > endMillis){
                recordEndMillis = endMillis;
            }

            dataSet.addData(new ActivityTimeData<String>(resColor, activityType, displayName, recordStartMillis, recordEndMillis));
        }
    }


    /**
     * Adds a new clock face view, which onStop removes, so only one is present while the fragment
     * is started. The time is reset to today; if that changes the shown day, the cached data is
     * discarded and a new fetch starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        ClockFace faceView = new ClockFace(mContext);

        mClockFace.addView(faceView);

        long shownStartMillis = mStartMillis;
        setTime(System.currentTimeMillis());
        refreshButtonUI();
        refreshDateUI();
        initPieChart();
        if(shownStartMillis != mStartMillis){
            mData = null;
            runSync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the hosting pattern activity that this fragment's pattern type, 0, is active.
        mPatternActivity.onPatternTypeChanged(0);
    }

    @Override
    public void onResumeFragment(){
        // May be called while the fragment is detached. Without this guard, getActivity-based work
        // in runSync would have no activity.
        if(!isAdded()) {
            return;
        }

        mIsVisibleOnScreen = true;
        mPatternActivity.onPatternTypeChanged(0);

        // isSynced only checks that the chart holds data. The first visit, or one after a failed
        // fetch, therefore fetches, and later visits redraw from mData.
        if (!isSynced() || mData == null) {
            runSync();
        } else if (mNeedReloadData) {
            if (mData != null) {
                mNeedReloadData = false;
                removeData();
                setChart();
            }
        }
    }

    @Override
    public void onPauseFragment(){
        // Marks the fragment hidden, so runSync returns early and toggle callbacks only set
        // mNeedReloadData.
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the clock face added in onStart, so restarts do not stack views.
        mClockFace.removeAllViews();
    }

    private void initPieChart(){
        // configure pie chart
        mPieChart.setDrawCenterText(false); // default is true
        // A rotation of 270 degrees starts the first slice at the top, where the clock face draws
        // hour 0.
        mPieChart.setRotationAngle(270);

        // disable rotation and touch interaction
        mPieChart.setRotationEnabled(false);
        mPieChart.setHighlightPerTapEnabled(false);
        mPieChart.setTouchEnabled(false);

        // hide legend, description and labels
        mPieChart.getLegend().setEnabled(false);
        mPieChart.setDescription(null);
        mPieChart.setDrawSliceText(false);
        mPieChart.setDrawHoleEnabled(false);
        mPieChart.setDrawEntryLabels(false);
        mPieChart.setNoDataText("");
        // Negative extra offsets let the pie extend into the margin the chart would otherwise
        // leave around it.
        float iVal = -4.0f;
        mPieChart.setExtraOffsets(iVal, iVal, iVal, iVal);
    }

    /**
     * Returns early when there is no chart or no data yet; callers always call setChart
     * afterwards, which replaces the data.
     */
    private void removeData(){
        if(mPieChart == null || mPieChart.isEmpty())
            return;

        PieData pieData = mPieChart.getData();
        for(int i=0; i<pieData.getDataSetCount(); i++){
            pieData.removeDataSet(pieData.getDataSetByIndex(i));
        }
    }

    /**
     * Paints one byte per minute of the day (1440 slots), starting with every slot set to no-data.
     * getStart/getEnd are used as indexes into this array, so they are minute-of-day values. Each
     * span whose type is enabled for mPatternType overwrites its minutes from start to end
     * inclusive, with the end capped at slot 1439.
     */
    private void setChart(){

        byte[] timeArray = new byte[24*60];
        byte emptyItemType = PatternHelper.DATA_TYPE_NO_DATA;
        Arrays.fill(timeArray, emptyItemType);

        /**
         * Construct time array from data
         **/
        if(mData != null && mData.get(0) != null) {
            List<ActivityTimeData> dataByWeeklyDate = mData.get(0).getList();
            if (dataByWeeklyDate != null && dataByWeeklyDate.size() > 0) {

                for (int i=0; i<dataByWeeklyDate.size(); i++) {
                    ActivityTimeData dta = dataByWeeklyDate.get(i);
                    byte activityType = dta.getType();

                    boolean enable = (mPatternHelper.isEnabledByDataType(mPatternType, activityType) ? true : false);

                    Log.d(TAG, "[" + i + "] mData to timeArray -> enable : " + enable +"(type=" + activityType +")");

                    // If pattern is already activated, execute
                    if (enable) {
                        int startTime = dta.getStart();
                        int endTime = dta.getEnd();

                        // pie chart can set time max 24 : 00 : 00
                        if(endTime >= timeArray.length){
                            endTime = timeArray.length - 1;
                        }

                        for(int j=startTime; j<=endTime; j++){
                            timeArray[j] = activityType;
                        }
                    }
                }
            }
        }

        // When the first and last minutes have the same type, including an all-empty day, both are
        // set to no-data.
        if(timeArray[0] == timeArray[timeArray.length-1]){
            // set the empty type to start and last if those types are exactly same.
            timeArray[0] = emptyItemType;
            timeArray[timeArray.length-1] = emptyItemType;
        }

        // Run-length encodes the array: each run of equal types becomes one slice whose value is
        // its length in minutes, coloured by that type. Example: minutes 0–359 empty, 360–479
        // sleep and the rest empty give the slices 360, 120 and 960, which add up to 1440. The
        // second argument of PieEntry is only the running slice index.
        byte latestType = timeArray[0];
        float latestTypeStartPoint = 0.0f;
        int entryCount = 0;
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for(int i=0; i<timeArray.length; i++){
            if(timeArray[i] != latestType){
                // we should add pie entry for previous data type
                PieEntry entry = new PieEntry(latestTypeStartPoint, entryCount);
                entries.add(entry);
                int colorRes = getResources().getColor(mPatternHelper.getColorResByDataType(latestType));
                colors.add(colorRes);

                entryCount ++;

                latestType = timeArray[i];
                latestTypeStartPoint = 1.0f;
            }
            else{
                latestTypeStartPoint += 1.0f;
            }

            if(i == timeArray.length - 1){
                // add last data
                PieEntry entry = new PieEntry(latestTypeStartPoint, entryCount);
                entries.add(entry);
                int colorRes = getResources().getColor(mPatternHelper.getColorResByDataType(latestType));
                colors.add(colorRes);
            }
        }

        // The label does not appear, because initPieChart disables the legend.
        PieDataSet dataSet = new PieDataSet(entries, "Election Results");

        dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        dataSet.setSliceSpace(0f);

        PieData data = new PieData(dataSet);
        mPieChart.setData(data);

        mPieChart.animateX(500, Easing.EasingOption.EaseInOutQuad);

        // Clears any highlighted slice left from the previous data.
        mPieChart.highlightValues(null);

        mPieChart.invalidate();
    }

    /**
     * Clock face with hour scale drawn around the pie chart.
     **/
    protected class ClockFace extends View{

        private static final float TOTAL_ANGLE = 360.f;

        private static final float SCALE_TEXT_RATIO = 0.6f;

        private static final float SCALE_POINT_RATIO = 0.1f;

        private static final int TIME_MAX = 24;


        private int mTopPx;
        private int mCenterXPx;
        private int mCenterYPx;
        private int mDiameterPx;

        /**
         * Separate from the fragment's field of the same name; its value comes from a dimension
         * resource.
         */
        private int mTimePieOffsetPx;
        private float mSacleLineSizePx;

        private float mScaleTextSizePx;
        private float mScaleTextGap;

        private float mScalePointGap;

        private float mScaleLineStrokePx;

        private Paint mScaleLinePaint;
        private Paint mNumberPaint;
        private Paint mDescPaint;

        private Paint mBackgroundPaint;
        private Bitmap mBackground;


        public ClockFace(Context mContext) {
            super(mContext);

            initPaintParams();
            initDrawingTools();
        }


        private void initPaintParams(){
            mTimePieOffsetPx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_offset);
            mScaleTextSizePx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_font_size);
            mSacleLineSizePx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_dash_width);
            mScaleLineStrokePx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_stroke_width);

            // Distance from the circle's top to the number baseline, with the tick starting
            // halfway. Example: an offset of 30px and a font size of 12px put numbers 18px above
            // the circle and ticks 9px above it.
            mScaleTextGap = mTimePieOffsetPx - mScaleTextSizePx;
            mScalePointGap = mScaleTextGap / 2.f;
        }

        private void initDrawingTools(){
            mNumberPaint = new Paint();
            mNumberPaint.setColor(getResources().getColor(R.color.textLightGrey));
            mNumberPaint.setTextSize(mScaleTextSizePx);
            mNumberPaint.setTextAlign(Paint.Align.CENTER);
            mNumberPaint.setLinearText(true);
            mNumberPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mDescPaint = new Paint();
            mDescPaint.setColor(getResources().getColor(R.color.textLightGrayAlpha40));
            mDescPaint.setStrokeWidth(mScaleLineStrokePx);
            mDescPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mScaleLinePaint = new Paint();
            mScaleLinePaint.setColor(getResources().getColor(R.color.textLightGrey));
            mScaleLinePaint.setStrokeWidth(mScaleLineStrokePx);
            mScaleLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setFilterBitmap(true);
            mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        /**
         * The value stored in mDiameterPx is half the smaller side left after removing the offset
         * margin on both sides. It serves as the distance from the centre to the circle's top.
         * Example: a 600×500 view with an offset of 30 gives 220, centre (300,250) and mTopPx 30.
         */
        private void initClockFaceParams(){
            int diffWidth = getWidth() - mTimePieOffsetPx * 2;
            int diffHeight = getHeight() - mTimePieOffsetPx * 2;

            mDiameterPx = Math.min(diffWidth / 2, diffHeight / 2);
            mCenterXPx = getWidth() / 2;
            mCenterYPx = getHeight() / 2;

            mTopPx = mCenterYPx - mDiameterPx;
        }



        @Override
        protected void onDraw(Canvas canvas) {

            // onDraw can run before onSizeChanged has created the bitmap; in that case nothing is
            // drawn.
            if(mBackground == null){
                Log.e(TAG, "background bitmap is not created");
            }
            else{
                canvas.drawBitmap(mBackground, 0, 0,mBackgroundPaint);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            initClockFaceParams();

            int width = (getWidth() > 0) ? getWidth() : 1;
            int height = (getHeight() > 0) ? getHeight() : 1;
            mBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBackground);

            // Every tick is drawn at the top, and the canvas is then rotated 15° (360/24) about
            // the centre, so 24 steps cover the full circle clockwise from hour 0. Even hours get
            // a number and a tick in mScaleLinePaint; odd hours get only a tick in the fainter
            // mDescPaint.
            for(int i=0; i<TIME_MAX; i++){
                if(i % 2 == 0) {
                    canvas.drawLine(mCenterXPx, mTopPx - mScalePointGap, mCenterXPx
                            , mTopPx - mScalePointGap + mSacleLineSizePx, mScaleLinePaint);
                    canvas.drawText(Integer.toString(i), mCenterXPx, mTopPx - mScaleTextGap,
                            mNumberPaint);
                }
                else{
                    canvas.drawLine(mCenterXPx, mTopPx - mScalePointGap, mCenterXPx
                            , mTopPx - mScalePointGap + mSacleLineSizePx, mDescPaint);
                }

                canvas.rotate(TOTAL_ANGLE / TIME_MAX, mCenterXPx, mCenterYPx);
            }
        }
    }



    /**
     * Captures the layout's drawing cache and writes it as a PNG to path. Any exception is logged
     * and makes the method return false. The drawing cache is switched off again in every case.
     */
    @Override
    protected boolean saveChartAsFile(String path){

        View viewToSave = mRootView.findViewById(R.id.layoutForSavingChart);

        viewToSave.setDrawingCacheEnabled(true);

        Bitmap bitmap = viewToSave.getDrawingCache();

        boolean result = true;

        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, Constant.PNG_QUALITY_OF_CAPTURE_CONTENT, out);
                out.flush();
            } finally {
                out.close();
            }

            viewToSave.invalidate();
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result = false;
        }
        finally {
            viewToSave.setDrawingCacheEnabled(false);
        }

        return result;
    }

    @Override
    protected String getSavedFileName(long millis){
        // The PNG name embeds the date-time string for the given millis.
        return "EvvoLin_PieChart_" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, millis) + ".png";
    }

    /**
     * Checks only that the chart currently holds data, not that this data belongs to the shown
     * day.
     */
    private boolean isSynced(){
        return mPieChart != null && mPieChart.getData() != null && mPieChart.getData().getDataSetCount() > 0;
    }

    @Override
    public void onToggleDailyItemButton(int id, boolean isOn){
        if(!isAdded()) {
            return;
        }

        if(!mIsVisibleOnScreen) {
            mNeedReloadData = true;
            return;
        }

        if(mData != null){
            removeData();
            setChart();
        }
    }

    @Override
    public void onChangedPatternDailyItemButtons(){
        if(!isAdded()) {
            return;
        }

        if(!mIsVisibleOnScreen) {
            mNeedReloadData = true;
            return;
        }

        if(mData != null){
            removeData();
            setChart();
        }
    }
}
