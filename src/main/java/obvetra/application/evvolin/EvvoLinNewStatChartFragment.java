/*
 * Shows one baby-care activity type as a 28-day chart and lets the user page through earlier and
 * later windows, switch the measured quantity, and save or share the chart as a PNG. The host's
 * ViewPagerFragmentLifeCycle callbacks and onStart start a GetStatisticTask. In the background it
 * fetches daily statistics from the backend. For sleep under some cut modes it instead downloads
 * raw sleep records and splits them into days locally. onPostExecute fills mMaps through
 * getChartData, turns the chosen StatLegend into chart entries in setChartData, and draws them
 * with drawChart. Sleep uses a stacked BarChart of day and night sleep; every other type uses a
 * LineChart with its daily value, an optional per-event average and a period-average limit line.
 * The period bounds, mCalendar and mMaps are shared fields, so each step reads what the previous
 * one left there.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import evvolin.imagepicker.utils.MediaScanner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Statistic;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.StatisticResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

public class EvvoLinNewStatChartFragment extends Fragment implements ViewPagerFragmentLifeCycle {

    final private String TAG = "StatChartFragment";

    final private static String KEY_CHART_TYPE = "type";

    /**
     * Length of the viewing window in days, counting both ends. A window that ends at the end of
     * today starts at the start of the day 27 days earlier. The same value is the x-axis maximum
     * of both charts and scales the draw animation.
     */
    private static final int VIEWING_PERIOD = 28;
    /**
     * Milliseconds of animation per day shown, so drawChart animates for 40 * 28 = 1120 ms.
     */
    private static final int ANIMATION_TIME = 40;

    private static final int DATA_COLUMN_MILLIS = 0;
    private static final int DATA_COLUMN_SPENT_TIME = 1;
    private static final int DATA_COLUMN_SLEEP = 4;
    private static final int DATA_COLUMN_WASTE = 3;
    private static final int DATA_COLUMN_SPENT_TIME2 = 6;
    private static final int DATA_COLUMN_VOLUME_UNIT = 5;
    private static final int DATA_COLUMN_AMOUNT = 2;
    private static final int DATA_COLUMN_DO_NOT_CHECK = -1;

    /**
     * Stores whether sleep bars are stacked in reverse order (night segment first). The sleep
     * options button toggles it and writes it to the "evvolin_pref" preferences.
     */
    private static final String PREF_KEY_BASE_OF_SLEEP_IS_NAP = "base_of_sleep_is_nap";

    /**
     * Prefix of the per-type preference holding the last selected legend id; for sleep the full
     * key is "user_selected_legend_by_type_sleep".
     */
    private static final String PREF_KEY_USER_LAST_VIEW_LEGEND_BY_TYPE = "user_selected_legend_by_type_";

    /**
     * Sole filter name for the line-chart types. For those types only the length of mFilters is
     * read, to size the per-day DayAvgInfo list and the removeData loop.
     */
    private static final String NAME_OF_AN_ANONYMOUS_FILTER = "An_Anonymous_Filter";

    private static final float CHART_FONT_SIZE = 12f;
    private static final float DESCRIPTION_FONT_SIZE = 12f;

    private static final boolean DEFAULT_BASE_OF_SLEEP_IS_NAP = false;

    private RadioGroup rgLegend;
    /**
     * initByDataType creates either mBarChart or mLineChart, never both, so the other field stays
     * null. Sleep code paths use the bar chart and all other types use the line chart.
     */
    private BarChart mBarChart;
    private LineChart mLineChart;

    private int mCursorIdx_start;
    private int mCursorIdx_end;
    private SQLiteDatabase mDatabase = null;
    /**
     * Start (inclusive, start of day) and end (end of day) in epoch millis of the window shown.
     * The task reads these as the request range, and isOutofRange reads them to drop days outside
     * the window. onPrev, onNext and the period-string helpers rewrite them.
     */
    private long mPeriodStartMillis;
    private long mPeriodEndMillis = -1;
    /**
     * Scratch calendar shared by navigation, chart building, period strings and file naming. Each
     * user first calls setTimeInMillis, so a value left by an earlier user never leaks into a
     * result.
     */
    private Calendar mCalendar = null;

    private HashMap<String,Object> mStatMap = null;
    /**
     * One map per filter, keyed by a "yyyy-MM-dd" day string. Line types use one map, sleep uses
     * two (day, night) and diaper uses three (urine, feces, total). getChartData fills them and
     * setChartData reads them.
     */
    private ArrayList<HashMap<String, DayAvgInfo>> mMaps = null;
    private IAxisValueFormatter mXAxisValueFormatter;
    private IAxisValueFormatter mYAxisValueFormatterForBarChart;
    private IAxisValueFormatter mYAxisValueFormatterForUnit;
    /**
     * X-axis labels indexed by entry position. The chart builders rebuild the list on each draw,
     * and mXAxisValueFormatter turns the float x value back into an index.
     */
    private ArrayList<String> mXAxisStringFormat = null;

    private ImageButton ibPrev;
    private ImageButton ibNext;

    private TextView tvPeriod;

    private String mStatType;
    /**
     * Filter names, one per map in mMaps. For sleep they are also the stack labels of the bar
     * chart.
     */
    private String[] mFilters = null;
    /**
     * Colors of the sleep bar stack segments, in the same order as mFilters and the sleep maps.
     */
    private int[] mLegendColors;

    private boolean bBaseOfSleepIsNap = DEFAULT_BASE_OF_SLEEP_IS_NAP;

    /**
     * Index into mMaps of the map the line chart draws. It is only changed for diaper legends
     * (urine 0, feces 1, total 2); the other line types keep 0.
     */
    private int mCurrentMapIdx;
    private StatLegend mCheckedLegend;
    private int mFilterColumnIdx;

    /**
     * setChartData passes the first color to setLineChartData as the color of the per-event
     * average line, and the third as the color of the period-average series and limit line.
     */
    private int COLOR_FOR_VALUE_OF_A_DAY = R.color.md_indigo_400;
    private int COLOR_FOR_AVERAGE_OF_A_DAY = R.color.accent;
    private int COLOR_FOR_AVERAGE_OF_PERIOD = R.color.md_red_500;

    private ActivityRecordDatabaseHelper mDbHelper;

    // Unit
    static String sVolumeUnitBySettings; // 設定値によりLazyに取得する

    /**
     * onPostExecute sets this to true after a load made without a filter; onPrev, onNext and
     * onStart set it back to false before reloading.
     */
    private boolean isRequestIntervalForSleep = false; // Intervalは必要な時だけ要求する

    /**
     * mIsVisibleOnScreen is true only between onResumeFragment and onPauseFragment.
     * runStatisticTask and the legend listener do nothing while it is false. mIsDoingSync blocks a
     * second task while one is running.
     */
    private boolean mIsVisibleOnScreen = false;
    private boolean mIsDoingSync = false;
    /**
     * Activity kept from onAttach. The task shows its progress dialog on it and checks that it is
     * still alive before touching the UI.
     */
    private Activity mCallerActivity;

    private View mRootView;

    /**
     * Moves the window back by exactly VIEWING_PERIOD days. The new end is the end of the day
     * before the old start, and the new start is 27 days before that; a window of days 29 to 56
     * becomes days 1 to 28.
     */
    private View.OnClickListener onPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCalendar.setTimeInMillis(mPeriodStartMillis);
            mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, 1);
            mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
            mCalendar.setTimeInMillis(mPeriodEndMillis);
            mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD - 1);
            mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);

            // Clears the chart's data sets before the task loads the new window, so the old
            // window's lines are not shown with the new period text.
            removeData();
            isRequestIntervalForSleep = false;
            // runStatisticTask does nothing while the fragment is off screen or a task is already
            // running. In that case the period fields have moved but no data is loaded for them.
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_PREV);
        }
    };

    /**
     * Mirror of onPrev: the new start is the start of the day after the old end, and the new end
     * is the end of the day 27 days later. onPostExecute disables the next button again once this
     * window reaches the present.
     */
    private View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCalendar.setTimeInMillis(mPeriodEndMillis);
            mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, 1);
            mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);
            mCalendar.setTimeInMillis(mPeriodStartMillis);
            mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, VIEWING_PERIOD - 1);
            mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);

            removeData();
            isRequestIntervalForSleep = false;
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_NEXT);
        }
    };

    /**
     * Reacts to a legend radio button. It saves the choice per stat type and either reloads from
     * the backend or redraws from the maps already loaded.
     */
    RadioGroup.OnCheckedChangeListener mRadioLegendCheck = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // setRadioButton checks the saved button before it installs this listener, and changes
            // made while the page is off screen are ignored. The legend is read again in onStart.
            if (!mIsVisibleOnScreen) {
                return;
            }

            Util.log(TAG, "onCheckedChanged(checkedId=" + checkedId + ")");
            if (group.getId() == R.id.rgLegend) {
                removeData();
                // Radio button ids are the StatLegend raId values, so findById maps a checked id
                // back to its legend. An unmatched id, such as -1 when nothing is checked, falls
                // back to the type's default.
                mCheckedLegend = StatLegend.findById(checkedId);
                if (mCheckedLegend == null) {
                    mCheckedLegend = StatLegend.getDefaultLegend(mStatType);
                    Util.log(TAG, "onCheckedChanged() => use default legend: " + mCheckedLegend);
                }
                else {
                    Util.log(TAG, "onCheckedChanged() => " + mCheckedLegend);
                }
                putSavedUserSelectedLegend(mStatType, mCheckedLegend);

                // Only the three diaper legends change the map index. For every other legend the
                // line chart keeps drawing the map already selected.
                if (checkedId == StatLegend.URINE.getId()) {
                    mCurrentMapIdx = 0;
                }
                else if (checkedId == StatLegend.FECES.getId()) {
                    mCurrentMapIdx = 1;
                }
                else if (checkedId == StatLegend.TOTAL_COUNT.getId()) {
                    mCurrentMapIdx = 2;
                }

                // Intervalのデータがまだ無い時だけ再要求する
                if ("sleep".equals(mStatType)
                        && mCheckedLegend == StatLegend.INTERVAL
                        && !isRequestIntervalForSleep) {
                    runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_CURRENT);
                }
                else if (!isEmptyStatisticMap()) {
                    setChartData(mCheckedLegend, mLegendColors, false);
                    drawChart();
                }
            }
        }
    };

    /**
     * Quantities a chart can plot. raId doubles as the RadioButton view id and as the value stored
     * in preferences. titleId is the string resource used for the radio button text and the data
     * set label.
     */
    private enum StatLegend {
        NOT_SET(0,0)
        , INTERVAL(1,R.string.interval)
        , SPENT_TIME(2,R.string.amount_time)
        , COUNT_NUMBER(3,R.string.count_number)
        , AMOUNT(4,R.string.amount)
        , URINE(5,R.string.urine)
        , FECES(6,R.string.feces)
        , TOTAL_COUNT(7,R.string.total_count)
        ;

        private int raId;
        private int titleId;

        StatLegend(int id, int title) {
            raId = id;
            titleId = title;
        }

        /**
         * NOT_SET (id 0) is deliberately not matched, so the preference default and unknown ids
         * return null. Callers then use getDefaultLegend.
         */
        static StatLegend findById(int id) {
            if (id == INTERVAL.raId) {
                return INTERVAL;
            }
            if (id == SPENT_TIME.raId) {
                return SPENT_TIME;
            }
            if (id == COUNT_NUMBER.raId) {
                return COUNT_NUMBER;
            }
            if (id == AMOUNT.raId) {
                return AMOUNT;
            }

            if (id == URINE.raId) {
                return URINE;
            }
            if (id == FECES.raId) {
                return FECES;
            }
            if (id == TOTAL_COUNT.raId) {
                return TOTAL_COUNT;
            }
            return null;
        }

        /**
         * Chooses the radio buttons for a stat type, in display order. Any type not listed, such
         * as bath or hospital, gets count, spent time and interval.
         */
        static StatLegend[] getLegend(String statType) {
            if ("breast_feeding".equals(statType) || "play".equals(statType)) {
                return new StatLegend[]{ COUNT_NUMBER, SPENT_TIME, INTERVAL};
            }

            if ("pumping".equals(statType)) {
                return new StatLegend[]{ COUNT_NUMBER, SPENT_TIME, AMOUNT, INTERVAL};
            }

            if ("dried_milk".equals(statType) || "weaning".equals(statType) || "pumped_milk".equals(statType)
                    || "snack".equals(statType) || "milk".equals(statType) || "water".equals(statType)) {
                return new StatLegend[]{ COUNT_NUMBER, AMOUNT, INTERVAL};
            }

            if ("diaper".equals(statType)) {
                return new StatLegend[]{ URINE, FECES, TOTAL_COUNT };
            }

            if ("sleep".equals(statType)) {
                return new StatLegend[]{ SPENT_TIME, INTERVAL };
            }

            // bath, hospital は現在未対応
            return new StatLegend[]{ COUNT_NUMBER, SPENT_TIME, INTERVAL };
        }

        /**
         * The legend used when nothing valid is saved: urine for diaper, spent time for sleep, and
         * count for every other type.
         */
        static StatLegend getDefaultLegend(String statType) {
            if ("diaper".equals(statType)) {
                return URINE;
            }

            if ("sleep".equals(statType)) {
                return SPENT_TIME;
            }

            return COUNT_NUMBER;
        }

        int getId() {
            return raId;
        }

        String getTitle(Context context) {
            return context.getString(titleId);
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. Arguments
     * are passed through newInstance instead.
     */
    public EvvoLinNewStatChartFragment() {
    }

    /**
     * Keeps the activity for the task's progress dialog and liveness check. This overload takes an
     * Activity rather than a Context.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mCallerActivity = activity;
    }

    /**
     * Reads the stat type, defaulting to "breast_feeding" when no arguments were set, and builds
     * the axis formatters that the charts and marker views share.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStatType = getArguments().getString(KEY_CHART_TYPE);
        }
        else {
            mStatType = "breast_feeding";
        }

        setHasOptionsMenu(true);

        SettingsUtil.initializeInstance(getActivity());

        // Maps an x value to its day label by index, so 3.0 shows the fourth label. Values at or
        // past the list size, or before any data is loaded, give an empty label.
        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                String retString = "";
                if (mXAxisStringFormat != null && mXAxisStringFormat.size() > value) {
                    String temp = mXAxisStringFormat.get((int) value);
                    if (temp != null) {
                        retString = temp;
                    }
                }
                return retString;
            }
        };

        // Used for the line chart's left axis and marker. The unit follows mCheckedLegend at the
        // moment of formatting, so a legend change alters existing labels on the next draw.
        mYAxisValueFormatterForUnit = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringWithUnit(value);
            }
        };

        // For sleep the bar values are hours, so they are shown as hours and minutes. Other types
        // get a number with a unit.
        mYAxisValueFormatterForBarChart = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                if ("sleep".equals(mStatType)) {
                    return getFormattedStringFromSleepTime(value);
                }

                return getFormattedStringWithUnit(value);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.stat_chart_menu, menu);
    }

    /**
     * Inflates the layout and builds the type's chart and legend buttons. It also sets the first
     * window, ending at the end of today and starting 27 days earlier. No data is requested here;
     * loading starts from onResumeFragment or onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater,container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.evvolin_stat_chart_fragment, container, false);

        final TextView tvTipMsg = (TextView) mRootView.findViewById(R.id.tvTipMsg);
        // The remainder of the current millis divided by 3 selects the tip, so about one view in
        // three shows the starting-tab hint and the rest show the share hint.
        long tipKindOf = (System.currentTimeMillis() % 3);
        if (tipKindOf == 0) {
            tvTipMsg.setText(R.string.hint_select_starting_tab);
        }
        else {
            tvTipMsg.setText(R.string.hint_chart_share);
        }

        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());

        // Only sleep uses the options button, to reverse the stack order of day and night bars.
        // Other types hide it.
        if (mStatType.equals("sleep")) {
            SharedPreferences preferences = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
            bBaseOfSleepIsNap = preferences.getBoolean(PREF_KEY_BASE_OF_SLEEP_IS_NAP, DEFAULT_BASE_OF_SLEEP_IS_NAP);

            ((Button)mRootView.findViewById(R.id.btOptions)).setText(getString(R.string.change_order));
            mRootView.findViewById(R.id.btOptions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag is saved with commit before the redraw. The redraw reuses the
                    // loaded maps through setChartData, so no network request is made.
                    bBaseOfSleepIsNap = !bBaseOfSleepIsNap;
                    SharedPreferences preferences = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
                    preferences.edit()
                            .putBoolean(PREF_KEY_BASE_OF_SLEEP_IS_NAP, bBaseOfSleepIsNap)
                            .commit();

                    Util.log(TAG, "new value of bBaseOfSleepIsNap = " + bBaseOfSleepIsNap);

                    setChartData(mCheckedLegend, mLegendColors, false);
                    drawChart();
                }
            });
        }
        else {
            mRootView.findViewById(R.id.btOptions).setVisibility(View.GONE);
        }

        mRootView.findViewById(R.id.lyOptions).setVisibility(View.GONE);

        rgLegend = (RadioGroup) mRootView.findViewById(R.id.rgLegend);
        // Adds one radio button per legend for the type and checks the saved legend. This must run
        // after rgLegend is found, because setRadioButton adds its buttons there.
        setRadioButton(StatLegend.getLegend(mStatType));

        // initByDataType adds the chart into the inflated layout, so mRootView must be assigned
        // first.
        initByDataType();

        ibPrev = (ImageButton) mRootView.findViewById(R.id.ibPrev);
        ibNext = (ImageButton) mRootView.findViewById(R.id.ibNext);

        tvPeriod = (TextView) mRootView.findViewById(R.id.tvPeriod);

        ibPrev.setOnClickListener(onPrev);
        ibNext.setOnClickListener(onNext);

        // mCalendar is assigned here before any listener or task can read it. setDaysBefore moves
        // the calendar 27 days back to get the start of the window.
        Calendar cal = Calendar.getInstance();
        mCalendar = cal;
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(cal);
        cal = EvvoLinUtils.setDaysBefore(cal, VIEWING_PERIOD - 1);
        mCalendar = cal;
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(cal);

        mLegendColors = new int[]{ ColorTemplate.VORDIPLOM_COLORS[0], ColorTemplate.VORDIPLOM_COLORS[3] };
        // Day-sleep color first, then night-sleep color, to match the order of mFilters and the
        // sleep maps.
        mLegendColors = new int[]{ getResources().getColor(R.color.sleep_day_bar), getResources().getColor(R.color.sleep_night_bar) };

        return mRootView;
    }

    /**
     * Save and share both write a PNG of the current chart. Its name holds the current time as
     * yyyyMMddHHmmss, so saves made in different seconds get different files.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = mCalendar;
        cal.setTimeInMillis(System.currentTimeMillis());
        String temp = simpleDateFormat.format(cal.getTime());
        String picturefFileName = "EvvoLin_StatChart_" + temp + ".png";
        String saveToGalleryPathWithFileName = Util.getFullDirForSavingToGallery(getContext()) + File.separator + picturefFileName;

        switch (item.getItemId()) {
            // The listener does the save. On API 30 and above it is called directly; below that
            // TedPermission calls it once write-storage permission is granted. After a successful
            // save the file is handed to MediaScanner so it appears in the gallery.
            case R.id.actionSaveToGallery:

                PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent("StatChartFragment", "SaveToGallery", mStatType);
                        if ("sleep".equals(mStatType)) {
                            if (Util.saveBitmapToPNG(mBarChart.getChartBitmap(), saveToGalleryPathWithFileName)) {
                                MediaScanner mediaScanner = MediaScanner.newInstance(getActivity());
                                Util.log(TAG, "MediaScanner scan! - " + saveToGalleryPathWithFileName);
                                String path = saveToGalleryPathWithFileName;
                                mediaScanner.mediaScanning(path);
                                Util.showDialogForConfirm(getActivity(), getString(R.string.save_to_gallery), getString(R.string.save_image_success));
                            } else {
                                Util.showDialogForConfirm(getActivity(), getString(R.string.error), getString(R.string.save_fail));
                            }
                        }
                        else {
                            if (Util.saveBitmapToPNG(mLineChart.getChartBitmap(), saveToGalleryPathWithFileName)) {
                                MediaScanner mediaScanner = MediaScanner.newInstance(getActivity());
                                Util.log(TAG, "MediaScanner scan! - " + saveToGalleryPathWithFileName);
                                mediaScanner.mediaScanning(saveToGalleryPathWithFileName);
                                Util.showDialogForConfirm(getActivity(), getString(R.string.save_to_gallery), getString(R.string.save_image_success));
                            } else {
                                Util.showDialogForConfirm(getActivity(), getString(R.string.error), getString(R.string.save_fail));
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Util.sendGAEvent("StatChartFragment", "PermissionDenied", "SaveToGallery");
                    }
                };

                // API 30以上では書き込み権限を要求しない
                if (Build.VERSION.SDK_INT >= 30) {
                    permissionListener.onPermissionGranted();
                }
                else {
                    TedPermission.with(getActivity())
                            .setPermissionListener(permissionListener)
                            .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                            .setDeniedMessage(getString(R.string.permission_access_denied_message))
                            .setGotoSettingButtonText(R.string.settings)
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .check();
                }
                return true;

            // Sharing writes the PNG into the share directory with no permission request. Only an
            // existing, readable file is passed to the share intent.
            case R.id.actionShare:
                Util.sendGAEvent("StatChartFragment", "Share", mStatType);
                String saveToShareFileNamePathWithFileName = Util.getShareDir(getContext()) + File.separator + picturefFileName;
                if ("sleep".equals(mStatType)) {
                    if (Util.saveBitmapToPNG(mBarChart.getChartBitmap(), saveToShareFileNamePathWithFileName)) {
                        shareImage(saveToShareFileNamePathWithFileName);
                    }
                    else {
                        Util.showToast(getActivity(), getString(R.string.save_fail));
                    }
                }
                else {
                    if (Util.saveBitmapToPNG(mLineChart.getChartBitmap(), saveToShareFileNamePathWithFileName)) {
                        shareImage(saveToShareFileNamePathWithFileName);
                    }
                    else {
                        Util.showToast(getActivity(), getString(R.string.save_fail));
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides any marker left open by a tap on a value, so the chart does not show a stale popup
     * when it returns.
     */
    @Override
    public void onPause() {

        if (mLineChart != null) {
            mLineChart.setDrawMarkers(false);
        }
        if (mBarChart != null) {
            mBarChart.setDrawMarkers(false);
        }

        super.onPause();
    }

    /**
     * Clears mIsVisibleOnScreen, which stops runStatisticTask and the legend listener until
     * onResumeFragment runs again.
     */
    @Override
    public void onPauseFragment() { // 부모객체(상위의 ViewPager에서)에서 visiblity에 따른 상태로 콜백 받기를 기대함.
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Called when the page becomes visible. The first visit loads the current window with
     * DIR_FIRST, which leaves the next button disabled. Later visits with a drawn chart do not
     * reload.
     */
    @Override
    public void onResumeFragment() { // Fragment에서 상위 ViewPagerFragmentLifeCycle가 이 프래그먼트 visibility 처리를 발라줌.
        if (!isAdded()) {
            return;
        }

        mIsVisibleOnScreen = true;
        if (!isSynced()) {
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_FIRST);
        }
    }

    /**
     * Refreshes the unit used by new DayAvgInfo objects, clears the maps and reads the checked
     * legend back from the radio group. It then reloads the current window if a chart was drawn
     * before.
     */
    public void onStart() {

        super.onStart();
        // Weaning amounts use the weaning unit setting and every other type uses the volume unit.
        // DayAvgInfo copies this static value when it is created.
        if ("weaning".equals(mStatType)) {
            sVolumeUnitBySettings = UnitUtils.getSystemWeaningUnit(getContext());
        }
        else {
            sVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(getContext());
        }

        initChartMapData(); // 子GUIに何らかの変化があるので内部データも初期化
        Util.log(TAG, "currentFragment : " + mStatType);
        // The radio group keeps its checked button across stop and start, so it is read back here.
        // The diaper map index is set to match.
        mCheckedLegend = StatLegend.findById(rgLegend.getCheckedRadioButtonId());
        if (mCheckedLegend == StatLegend.URINE) {
            mCurrentMapIdx = 0;
        }
        else if (mCheckedLegend == StatLegend.FECES) {
            mCurrentMapIdx = 1;
        }
        else if (mCheckedLegend == StatLegend.TOTAL_COUNT) {
            mCurrentMapIdx = 2;
        }

        isRequestIntervalForSleep = false;
        // The maps were cleared above, so a page that already shows a chart loads its period again.
        if (isSynced()) {
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_CURRENT);
        }
    }

    /**
     * Picks the chart and its filters from the stat type, and creates as many maps as there are
     * filters. The nine line types share one unnamed filter, diaper has three and the remaining
     * types use the stacked sleep bar chart with two.
     */
    private void initByDataType() {

        initChartMapData();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if ("breast_feeding".equals(mStatType)
                || "pumped_milk".equals(mStatType)
                || "pumping".equals(mStatType)
                || "dried_milk".equals(mStatType)
                || "weaning".equals(mStatType)
                || "play".equals(mStatType)
                || "snack".equals(mStatType)
                || "milk".equals(mStatType)
                || "water".equals(mStatType)) {
            mLineChart = new LineChart(getActivity());
            RelativeLayout chartLayout = (RelativeLayout) mRootView.findViewById(R.id.chartLayout);
            chartLayout.addView(mLineChart, p);
            mFilters = new String[]{ NAME_OF_AN_ANONYMOUS_FILTER };
            mFilterColumnIdx = DATA_COLUMN_DO_NOT_CHECK;
            mCurrentMapIdx = 0; // The only one to use now
            initLineChart();
        } else if ("diaper".equals(mStatType)) {
            mLineChart = new LineChart(getActivity());
            RelativeLayout chartLayout = (RelativeLayout) mRootView.findViewById(R.id.chartLayout);
            chartLayout.addView(mLineChart, p);
            mFilters = new String[]{ getString(R.string.urine), getString(R.string.feces), getString(R.string.total_count) };
            mFilterColumnIdx = DATA_COLUMN_WASTE;
            mCurrentMapIdx = 0; // 1 - Feces, 2 - Total Count - see onCheckedChanged()
            initLineChart();
        } else {
            mBarChart = new BarChart(getActivity());
            RelativeLayout chartLayout = (RelativeLayout) mRootView.findViewById(R.id.chartLayout);
            chartLayout.addView(mBarChart, p);
            mFilters = new String[]{ getString(R.string.day_of_sleep_type), getString(R.string.night_of_sleep_type) };
            mFilterColumnIdx = DATA_COLUMN_SLEEP;
            mCurrentMapIdx = 0;
            initBarChart();
        }
    }

    /**
     * Used after a failed or empty load. It greys out the legend buttons and disables navigation
     * and the options button. onPostExecute re-enables the navigation and options buttons after a
     * later successful load.
     */
    private void setViewNoDatas() {
        for (int i=0; i<rgLegend.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) rgLegend.getChildAt(i);
            radioButton.setEnabled(false);
            radioButton.setTextColor(getResources().getColor(R.color.button_text_raised_dark_disabled));
        }

        enableNextButton(false);
        enablePrevNextButton(false);

        mRootView.findViewById(R.id.btOptions).setEnabled(false);
    }

    /**
     * One-time setup of the line chart's gestures, description, legend and marker. The marker is
     * hidden until the user selects a value, and onPause and every data reload hide it again.
     */
    private void initLineChart() {

        mLineChart.setDrawMarkers(false);
        mLineChart.setSelected(false);
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                mLineChart.setDrawMarkers(true);
            }

            @Override
            public void onNothingSelected() {
            }
        });
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));

        // enable touch gestures
        mLineChart.setTouchEnabled(true);

        // enable scaling and dragging
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mLineChart.setPinchZoom(true);
        mLineChart.setHighlightPerTapEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(true);

        mLineChart.setDrawGridBackground(false);

        mLineChart.getDescription().setEnabled(true);
        mLineChart.getDescription().setText(String.format(getString(R.string.description_for_chart), mDbHelper.getStringByKey(getContext(), mStatType)));
        mLineChart.getDescription().setTextColor(getResources().getColor(R.color.text_default_black));
        mLineChart.getDescription().setTextSize(DESCRIPTION_FONT_SIZE);

        mLineChart.setNoDataText(getString(R.string.put_data));

        // The marker formats x with the shared day-label formatter and y with the unit formatter,
        // so it reads the same label list and legend as the axes.
        MyMarkerView markerView = new MyMarkerView(getActivity(), mXAxisValueFormatter, mYAxisValueFormatterForUnit);
        markerView.setTintColor(mDbHelper.getColorByKey(getContext(), mStatType));
        markerView.setChartView(mLineChart);
        mLineChart.setMarker(markerView);

        // get the legend
        Legend l = mLineChart.getLegend();
        // modify the legend ...
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(CHART_FONT_SIZE); // set the size of the legend forms/shapes
        l.setTextSize(CHART_FONT_SIZE);
        l.setTextColor(getResources().getColor(R.color.text_default_black));
        l.setFormToTextSpace(8f); // set the space between the legend form and its text
        l.setXEntrySpace(10f); // set the space between the legend entries on the X-axis
    }

    /**
     * Builds the line chart from one day map. It draws set1 for the daily value, set2 for the
     * value per event and set3 with the limit line for the period average. Keys are "yyyy-MM-dd"
     * strings, so a plain sort puts them in date order and each day's x is its position in that
     * order.
     */
    private void setLineChartData(HashMap<String, DayAvgInfo> chartDataInfo, StatLegend betweenOn, int odd, int even, boolean isLastViewType) {
        mLineChart.setDrawMarkers(false);
        mLineChart.setSelected(false);

        mXAxisStringFormat = new ArrayList<>();
        // Data
        ArrayList<Entry> MainValue = new ArrayList<Entry>();
        ArrayList<Entry> averageValue = new ArrayList<Entry>();
        ArrayList<Entry> tValue = new ArrayList<Entry>();

        mCalendar.setTimeInMillis(mPeriodStartMillis);

        List<String> sortedKeys = new ArrayList<>(chartDataInfo.keySet());
        Collections.sort(sortedKeys);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int keySize = sortedKeys.size();

        // Days whose value is zero are left out of the period average. Days 4, 0 and 6 give (4 +
        // 6) / 2 = 5, not 10 / 3.
        int averageDenominator = 0;
        float average = 0;
        float maxValue = 0f;
        float minValue = 0f;
        for(int i=0; i<keySize; i++) {
            String key = sortedKeys.get(i);
            DayAvgInfo info = chartDataInfo.get(key);

            float avgData = info.getAvgData(betweenOn);
            float tempData = info.getAverageValueOfData(betweenOn);

            if (avgData != 0) {
                average += avgData;
                averageDenominator += 1;
            }

            // Tracks the smallest and largest daily value. The maximum sets the y label count for
            // count legends.
            if (i==0) {minValue = avgData;} else if (minValue > avgData) {minValue = avgData;}
            if (i==0) {maxValue = avgData;} else if (maxValue < avgData) {maxValue = avgData;}

            // The key stays the label if it cannot be parsed as a date. Otherwise it becomes a
            // short month/day string.
            Date date = null;
            String strFormattedDate = key;
            try {
                date = dateFormat.parse(key);
                strFormattedDate = getShortDate(date.getTime());
            } catch (ParseException e) {

            }
            mXAxisStringFormat.add(strFormattedDate);
            MainValue.add(new Entry(i,avgData));
            averageValue.add(new Entry(i, tempData));
            // set3 gets only the first day's point, so it shows a legend entry in the
            // period-average color next to the limit line.
            if (i == 0) {
                tValue.add(new Entry(i, avgData));
            }
            EvvoLinUtils.setDaysAfter(mCalendar,1);
        }

        // Average over the non-zero days, or 0 when all days are zero, which avoids 0 / 0.
        float titleAverage = averageDenominator > 0 ? average / averageDenominator : 0f;
        int colorIndex = mDbHelper.getColorByKey(getContext(), mStatType);
        LineDataSet set1 = new LineDataSet(MainValue, mDbHelper.getStringByKey(getContext(), mStatType) + " " + betweenOn.getTitle(getContext()));

        // Every call shown passes false, so set1 is solid and set2 is dashed. Passing true swaps
        // which of the two is dashed.
        if (isLastViewType) {
            set1.enableDashedLine(10f,5f,0f);
        }
        set1.setColor(colorIndex);
        set1.setCircleColor(colorIndex);
        set1.setLineWidth(1.5f);
        set1.setCircleRadius(1.8f);
        set1.setDrawCircleHole(false);

        set1.setDrawFilled(true);
        set1.setDrawValues(false);

        // API 18 and above fill under the line with the type's fade drawable. Older versions use
        // the line color with its alpha replaced by 0x55, turning 0xFF3F51B5 into 0x553F51B5.
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), getDrawableChartFade());

            set1.setFillDrawable(drawable);
        } else {
            set1.setFillColor(colorIndex & 0x00FFFFFF | 0x55000000);
        }

        // Per-event values from getAverageValueOfData, for example 600 of amount over 5 feedings
        // gives 120.
        LineDataSet set2 = new LineDataSet(averageValue, mDbHelper.getStringByKey(getContext(), mStatType) + " " + betweenOn.getTitle(getContext()) + " " + getString(R.string.average));
        if (!isLastViewType) {
            set2.enableDashedLine(10f,5f,0f);
        }
        set2.setColor(odd);
        set2.setCircleColor(odd);
        set2.setLineWidth(1f);
        set2.setCircleRadius(2f);
        set2.setDrawCircles(true);

        LineDataSet set3 = new LineDataSet(tValue, getString(R.string.total_average));
        set3.setColor(even);
        set3.setDrawCircles(false);

        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // The per-event average is added only for amount and spent time. A count divided by itself
        // would always give 1.
        if (mCheckedLegend == StatLegend.AMOUNT
                || mCheckedLegend == StatLegend.SPENT_TIME) {
            dataSets.add(set2);
        }

        dataSets.add(set3); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);
        data.setValueTextSize(CHART_FONT_SIZE);
        data.setDrawValues(false);

        // set data
        mLineChart.clearAllViewportJobs();
        mLineChart.setData(data);

        // The period average is drawn as a dashed horizontal line, labelled with the same
        // number-and-unit text the axis uses. Limit lines are removed first so a redraw does not
        // stack them.
        LimitLine fullAverageLine = new LimitLine(titleAverage, getFormattedStringWithUnit(titleAverage));
        fullAverageLine.enableDashedLine(4f, 4f, 0f);
        fullAverageLine.setLineWidth(1f);
        fullAverageLine.setLineColor(even);
        fullAverageLine.setTextSize(CHART_FONT_SIZE);
        fullAverageLine.setTextColor(getResources().getColor(R.color.text_default_black));

        YAxis yAxisCategory = mLineChart.getAxisLeft();
        yAxisCategory.setAxisMinimum(0);
        yAxisCategory.removeAllLimitLines();
        yAxisCategory.setTextColor(getResources().getColor(R.color.text_default_black));
        yAxisCategory.addLimitLine(fullAverageLine);
        yAxisCategory.setValueFormatter(mYAxisValueFormatterForUnit);

        // Count legends get whole-number steps, and the label count equals the largest daily
        // count, so a maximum of 6 asks for 6 labels.
        if (mCheckedLegend == StatLegend.URINE
                || mCheckedLegend == StatLegend.FECES
                || mCheckedLegend == StatLegend.COUNT_NUMBER
                || mCheckedLegend == StatLegend.TOTAL_COUNT) {
            yAxisCategory.setGranularityEnabled(true);
            yAxisCategory.setGranularity(1f);
            yAxisCategory.setLabelCount((int)maxValue);
        }

        YAxis yAxisCategoryRight = mLineChart.getAxisRight();
        yAxisCategoryRight.setEnabled(false);

        // The x axis always spans 0 to 28 so every window has the same width, even when fewer days
        // have data.
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(VIEWING_PERIOD);
        xAxis.setValueFormatter(mXAxisValueFormatter);
    }

    /**
     * Day label for the x axis in "M/d" form, built by EvvoLinUtils with the application context.
     */
    private String getShortDate(long millis) {

        Context context = getActivity().getApplicationContext();
        String strFormattedDate = EvvoLinUtils.getDayString(context, millis, "M/d");

        return strFormattedDate;
    }

    /**
     * Recreates the maps in place, keeping the same list object, with one map per filter for the
     * type. The counts must match mFilters, since getChartData and setBarChartData index maps and
     * filters together.
     */
    private void initChartMapData() {

        if (mMaps == null) {
            mMaps = new ArrayList<>();
        }
        else {
            mMaps.clear();
        }

        if ("breast_feeding".equals(mStatType)
                || "pumped_milk".equals(mStatType)
                || "pumping".equals(mStatType)
                || "dried_milk".equals(mStatType)
                || "weaning".equals(mStatType)
                || "play".equals(mStatType)
                || "snack".equals(mStatType)
                || "milk".equals(mStatType)
                || "water".equals(mStatType)) {
            mMaps.add(new HashMap<String, DayAvgInfo>());
        }
        else if ("sleep".equals(mStatType)) {
            mMaps.add(new HashMap<String, DayAvgInfo>());
            mMaps.add(new HashMap<String, DayAvgInfo>());
        }
        else if ("diaper".equals(mStatType)) {
            mMaps.add(new HashMap<String, DayAvgInfo>());
            mMaps.add(new HashMap<String, DayAvgInfo>());
            mMaps.add(new HashMap<String, DayAvgInfo>());
        }
        else {
            mMaps.add(new HashMap<String, DayAvgInfo>());
            mMaps.add(new HashMap<String, DayAvgInfo>());
        }
    }

    /**
     * One-time setup of the sleep bar chart. Bars are highlighted per stack segment rather than as
     * whole bars, and the marker formats values as hours and minutes.
     */
    private void initBarChart() {

        mBarChart.setDrawMarkers(false);
        mBarChart.setSelected(false);
        mBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                mBarChart.setDrawMarkers(true);
            }

            @Override
            public void onNothingSelected() {

            }
        });
        mBarChart.setBackgroundColor(getResources().getColor(R.color.body_background));
        mBarChart.setTouchEnabled(true);

        // enable scaling and dragging
        mBarChart.setDragEnabled(true);
        mBarChart.setScaleEnabled(true);
        mBarChart.setPinchZoom(true);
        mBarChart.setDoubleTapToZoomEnabled(true);
        mBarChart.setDrawGridBackground(false);
        mBarChart.setDrawBarShadow(false);
        mBarChart.setHighlightFullBarEnabled(false);
        mBarChart.setDrawValueAboveBar(true);
        mBarChart.getDescription().setEnabled(true);
        mBarChart.getDescription().setText(String.format(getString(R.string.description_for_chart), mDbHelper.getStringByKey(getContext(), mStatType)));
        mBarChart.getDescription().setTextColor(getResources().getColor(R.color.text_default_black));
        mBarChart.getDescription().setTextSize(DESCRIPTION_FONT_SIZE);

        mBarChart.setNoDataText(getString(R.string.put_data));

        MyMarkerView markerView = new MyMarkerView(getActivity(), mXAxisValueFormatter, mYAxisValueFormatterForBarChart);
        markerView.setTintColor(mDbHelper.getColorByKey(getContext(), mStatType));
        markerView.setChartView(mBarChart);
        mBarChart.setMarker(markerView);

        Legend l = mBarChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(CHART_FONT_SIZE); // set the size of the legend forms/shapes
        l.setTextSize(CHART_FONT_SIZE);
        l.setTextColor(getResources().getColor(R.color.text_default_black));
        l.setFormToTextSpace(8f); // set the space between the legend form and its text
        l.setXEntrySpace(10f); // set the space between the legend entries on the X-axis
    }

    /**
     * Builds one stacked bar per day, with one segment per map, in hours. The parameter is the
     * field list in the only call shown. Every map must hold every day key of map 0, because
     * getChartData stores the day and night entries for a key together.
     */
    private void setBarChartData(ArrayList<HashMap<String, DayAvgInfo>> mMaps, StatLegend betweenOn, int[] legendColors) {
        int mapsSize = mMaps.size();
        int filtersSize = mFilters.length;
        float[] mAverageForFilters = new float[filtersSize];
        int[] mAverageDenominator = new int[filtersSize];
        float[] totalAverageForFilters = new float[filtersSize];

        mBarChart.setDrawMarkers(false);
        mBarChart.setSelected(false);

        mXAxisStringFormat = new ArrayList<>();
        // Data
        ArrayList<BarEntry> barChartData = new ArrayList<>();

        mCalendar.setTimeInMillis(mPeriodStartMillis);

        // Map 0 sets which days appear. The sort gives date order because the keys are
        // "yyyy-MM-dd".
        List<String> sortedKeys = new ArrayList<>(mMaps.get(0).keySet());
        Collections.sort(sortedKeys);

        int keySize = sortedKeys.size();
        int arraySize = mMaps.size();
        float[] maxValues = new float[arraySize];

        for(int i=0; i<keySize; i++) {
            String key = sortedKeys.get(i);

            float[] barSet = new float[mapsSize];
            for(int j=0; j<mapsSize; j++) {
                // Minutes become hours, so a stored 90 gives a 1.5 hour segment.
                barSet[j] = (mMaps.get(j).get(key).getAvgData(betweenOn) / 60);

                // Zero segments are skipped in each filter's average, as on the line chart.
                if (barSet[j] != 0) {
                    mAverageForFilters[j] += barSet[j];
                    mAverageDenominator[j] += 1;
                }

                // The largest value of each segment over the window. Their sum bounds the tallest
                // stack.
                if (maxValues[j] < barSet[j]) {
                    maxValues[j] = barSet[j];
                }
            }

            Date date = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strFormattedDate = key;
            try {
                date = dateFormat.parse(key);
                strFormattedDate = getShortDate(date.getTime());
            } catch (ParseException e) {

            }

            mXAxisStringFormat.add(strFormattedDate);
            // Reversing the segment order puts night sleep first in each stack. With two maps only
            // index 0 and index 1 are swapped.
            if (bBaseOfSleepIsNap) {
                for (int k=0; k<mapsSize/2; k++) {
                    float temp = barSet[k];
                    barSet[k] = barSet[mapsSize-k-1];
                    barSet[mapsSize-k-1] = temp;
                };
            }
            barChartData.add(new BarEntry(i, barSet));
            EvvoLinUtils.setDaysAfter(mCalendar,1);
        }

        for (int i=0; i<mFilters.length; i++) {
            totalAverageForFilters[i] = mAverageForFilters[i] / mAverageDenominator[i];
        }

        YAxis yAxisCategory = mBarChart.getAxisLeft();
        yAxisCategory.setTextColor(getResources().getColor(R.color.text_default_black));
        yAxisCategory.setValueFormatter(mYAxisValueFormatterForBarChart);
        yAxisCategory.setAxisMinimum(0);
        yAxisCategory.setGranularityEnabled(true);
        yAxisCategory.setGranularity(1f);
        // The y maximum is the sum of the segment maxima plus 0.8, and at least 5. Day maxima of
        // 3.0 and night maxima of 10.5 give 14.3, so the tallest possible stack fits under the
        // top.
        float maxValueOfYAxis = 0f;
        for (int i=0; i<arraySize; i++) {
            maxValueOfYAxis += maxValues[i];
        }
        yAxisCategory.setAxisMaximum(Math.max(5f, maxValueOfYAxis + 0.8f));

        YAxis yAxisCategoryRight = mBarChart.getAxisRight();
        yAxisCategoryRight.setEnabled(false);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(VIEWING_PERIOD);
        xAxis.setValueFormatter(mXAxisValueFormatter);

        // Colors and labels are reversed on copies in the same way as the segments, so each
        // segment keeps its color and label while mFilters and mLegendColors stay in the original
        // order.
        int[] colorSet = legendColors.clone();
        String[] mFiltersClone = mFilters.clone();
        if (bBaseOfSleepIsNap) {
            for (int i=0; i<colorSet.length/2; i++) {
                int temp = colorSet[i];
                colorSet[i] = colorSet[colorSet.length-i-1];
                colorSet[colorSet.length-i-1] = temp;
            }
            for (int i=0; i<mFiltersClone.length/2; i++) {
                String temp = mFiltersClone[i];
                mFiltersClone[i] = mFiltersClone[mFiltersClone.length-i-1];
                mFiltersClone[mFiltersClone.length-i-1] = temp;
            }
        }

        // A single stacked data set carries all segments; the stack labels supply the legend
        // entries, so the set label is empty.
        BarDataSet barDataSet = new BarDataSet(barChartData, "");
        barDataSet.setColors(colorSet);
        barDataSet.setStackLabels(mFiltersClone);
        barDataSet.setDrawValues(false);

        List<IBarDataSet> dataSet = new ArrayList<>();
        dataSet.add(barDataSet);
        mBarChart.clearAllViewportJobs();
        BarData barData = new BarData(dataSet);
        barData.setValueTextSize(CHART_FONT_SIZE);
        mBarChart.setData(barData);

        // Shifts the x range by half a bar width so the first and last bars are not cut off.
        mBarChart.setFitBars(true);
    }

    /**
     * Fade drawable under the line for each line type. Other types get 0, and none of them reach
     * the call in setLineChartData.
     */
    private int getDrawableChartFade() {
        if ("breast_feeding".equals(mStatType)) {
            return R.drawable.fade_breastfeeding;
        } else if ("pumped_milk".equals(mStatType)) {
            return R.drawable.fade_pumpedmilk;
        } else if ("pumping".equals(mStatType)) {
            return R.drawable.fade_pumping;
        } else if ("dried_milk".equals(mStatType)) {
            return R.drawable.fade_fomula;
        } else if ("weaning".equals(mStatType)) {
            return R.drawable.fade_babyfood;
        } else if ("diaper".equals(mStatType)) {
            return R.drawable.fade_diaper;
        } else if ("sleep".equals(mStatType)) {
            return R.drawable.fade_sleep;
        } else if ("play".equals(mStatType)) {
            return R.drawable.fade_play;
        } else if ("snack".equals(mStatType)) {
            return R.drawable.fade_snack;
        } else if ("milk".equals(mStatType)) {
            return R.drawable.fade_milk;
        } else if ("water".equals(mStatType)) {
            return R.drawable.fade_water;
        } else {
            return 0;
        }
    }

    /**
     * Number text for axes and markers in the default locale's symbols, with trailing zeros
     * dropped. Amounts in fl oz get up to two decimals and other amounts one (12.34 gives "12.3");
     * other legends get up to two. The "##" format rounds to a whole number, for example 12.6
     * gives "13".
     */
    private String getFormattedStringFromFloat(float value) {
        DecimalFormatSymbols symbol = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat format = new DecimalFormat("##.#", symbol);
        DecimalFormat format2 = new DecimalFormat("##.##", symbol);
        DecimalFormat format1 = new DecimalFormat("##", symbol);

        if (mCheckedLegend == StatLegend.AMOUNT) {
            DecimalFormat checkFormat = new DecimalFormat();
            checkFormat.format((double) value);

            if (checkFormat.isParseIntegerOnly()) {
                return format1.format((double) value);
            } else {
                String curUnit;
                Context context = getContext();
                if ("weaning".equals(mStatType)) {
                    curUnit = UnitUtils.getSystemWeaningUnit(context);
                }
                else {
                    curUnit = UnitUtils.getSystemVolumeUnit(context);
                }
                if (UnitUtils.isFlOz(context, curUnit)) {
                    return format2.format((double) value);
                }
                return format.format((double) value);
            }
        } else {
            DecimalFormat checkFormat = new DecimalFormat();
            checkFormat.format((double) value);
            if (checkFormat.isParseIntegerOnly()) {
                return format1.format((double) value);
            } else {
                return format2.format((double) value);
            }
        }
    }

    /**
     * Turns fractional hours into hours and minutes; minutes are truncated, not rounded. 7.75
     * gives 7 hours and 45 minutes, and a value with less than a minute past the hour gives the
     * hours-only string.
     */
    private String getFormattedStringFromSleepTime(float value) {
        DecimalFormatSymbols symbol = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat format = new DecimalFormat("##", symbol);

        DecimalFormat checkFormat = new DecimalFormat();
        double sleepNumber = value;
        checkFormat.format(sleepNumber);
        String strPercentValue = "";
        if (checkFormat.isParseIntegerOnly()) {
            strPercentValue = format.format(sleepNumber) + getString(R.string.unit_hour);
        } else {
            int hours = (int)value;
            int minutes = (int)((value - hours) * 60);
            if (minutes > 0) {
                strPercentValue = getString(R.string.n_hours_and_n_minutes, hours, minutes);
            }
            else {
                strPercentValue = getString(R.string.n_hours, hours);
            }
        }
        return strPercentValue;
    }

    /**
     * Adds the unit of the checked legend to the formatted number. Interval and spent time are in
     * minutes because getChartData stores them that way.
     */
    private String getFormattedStringWithUnit(float value) {
        return getFormattedStringWithUnit(getFormattedStringFromFloat(value));
    }

    private String getFormattedStringWithUnit(String value) {
        String unit;
        if (mCheckedLegend == StatLegend.INTERVAL) {
            unit = getString(R.string.unit_minute);
        }
        else if (mCheckedLegend == StatLegend.COUNT_NUMBER
                || mCheckedLegend == StatLegend.URINE
                || mCheckedLegend == StatLegend.FECES
                || mCheckedLegend == StatLegend.TOTAL_COUNT) {
            unit = getString(R.string.unit_times);
        }
        else if (mCheckedLegend == StatLegend.AMOUNT) {
            SettingsUtil.initializeInstance(getActivity());
            // Weaning and snack amounts use the weaning unit; every other amount uses the volume
            // unit.
            if ("weaning".equals(mStatType) || "snack".equals(mStatType)) {
                unit = UnitUtils.getWeaningUnit(getContext());
            }
            else {
                unit = UnitUtils.getVolumeUnit(getContext());
            }
        }
        else if (mCheckedLegend == StatLegend.SPENT_TIME) {
            unit = getString(R.string.unit_minute);
        }
        else {
            unit = "";
        }
        return value + " " + unit;
    }

    /**
     * True when no map has any day, including when mMaps is null or has no maps. The legend
     * listener then skips drawing.
     */
    private boolean isEmptyStatisticMap() {

        if (mMaps != null && mMaps.size() > 0) {
            for (HashMap<String, DayAvgInfo> statisticMap : mMaps) {
                if (statisticMap.size() > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Tells whether a chart has ever received data. removeData removes data sets but keeps the
     * data object, so a chart stays synced after paging; that lets onStart reload the shown
     * window.
     */
    private boolean isSynced() {
        if (mLineChart != null && mLineChart.getData() != null) {
            return true;
        }
        if (mBarChart != null && mBarChart.getData() != null) {
            return true;
        }
        return false;
    }

    private String getPeriodStringFromStart(long dateMillis) {
        String startPeriod = getDate(dateMillis);
        Calendar cal = mCalendar;

        int endOfRange = VIEWING_PERIOD-1;

        cal.setTimeInMillis(dateMillis);

        cal = EvvoLinUtils.setDaysAfter(cal, endOfRange);
        mCalendar = cal;
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(cal);
        String endPeriod = getDate(mPeriodEndMillis, true);

        return startPeriod + " ~ " + endPeriod;
    }

    /**
     * Builds the "start ~ end" text from the end of the window. It also recomputes
     * mPeriodStartMillis as the start of the day 27 days before the end and leaves mCalendar on
     * that day. onPostExecute calls it before getChartData, so isOutofRange sees these bounds.
     */
    private String getPeriodStringFromEnd(long dateMillis) {
        String endPeriod = getDate(dateMillis, true);
        Calendar cal = mCalendar;
        int startOfRange = VIEWING_PERIOD - 1;

        cal.setTimeInMillis(dateMillis);

        cal = EvvoLinUtils.setDaysBefore(cal, startOfRange);
        mCalendar = cal;
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(cal);

        String startPeriod = getDate(mPeriodStartMillis);

        return startPeriod + " ~ " + endPeriod;
    }

    private String getDate(long dateMillis) {
        return getDate(dateMillis, false);
    }

    /**
     * The end of the range uses the short day string, the start uses the full one.
     */
    private String getDate(long dateMillis, boolean month) {

        if (month) {
            return EvvoLinUtils.getDayStringShort(getActivity().getApplicationContext(), dateMillis);
        }
        else {
            return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), dateMillis);
        }
    }

    /**
     * Copies the backend's per-day stats into mMaps. Each stat type's result object is cast to its
     * own StatisticResult class, and second-based fields are converted to rounded minutes. It
     * clears the maps first, so only days of the latest load remain.
     */
    private void getChartData(ArrayList<HashMap<String, DayAvgInfo>> mMaps, String type, HashMap<String, Object> statMap, String filters[]) {
        initChartMapData();

        ArrayList<DayAvgInfo> mDayAvgInfoList = new ArrayList<>();
        List<String> sortedKeys = new ArrayList<>(statMap.keySet());
        Collections.sort(sortedKeys);
        int keySize = sortedKeys.size();

        for(int i=0; i<keySize; i++) {
            String key = sortedKeys.get(i);

            // Days outside the window are dropped. Sleep stats built locally can include the day
            // before the window, and this check removes it.
            if (isOutofRange(key)) {
                continue;
            }

            Object info = statMap.get(key);
            // New DayAvgInfo objects for each day, because the ones from the previous day are
            // already stored in the maps.
            mDayAvgInfoList.clear();
            for(int m = 0; m<filters.length; m++) {
                mDayAvgInfoList.add(new DayAvgInfo());
            }

            if (type.equals("breast_feeding")) {
                StatisticResult.BreastFeedingStat stat = ((StatisticResult.BreastFeedingStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count_total);
                // Adding 30 before dividing by 60 rounds seconds to the nearest minute, half up.
                // 89 s gives 119 / 60 = 1 and 90 s gives 120 / 60 = 2.
                mDayAvgInfoList.get(0).setSpentTime((int)(stat.sum_total + 30) / 60);
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);

                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
            }
            else if (type.equals("pumped_milk")) {
                StatisticResult.PumpedMilkStat stat = ((StatisticResult.PumpedMilkStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count);
                mDayAvgInfoList.get(0).setAvgAmount(UnitUtils.convertVolumeUnitValue(stat.avg, "ml"));
                mDayAvgInfoList.get(0).setAmount(UnitUtils.convertVolumeUnitValue(stat.sum, "ml"));
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);

                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
            }
            else if (type.equals("pumping")) {
                StatisticResult.PumpingStat stat = ((StatisticResult.PumpingStat)info);

                DayAvgInfo newInfo = mDayAvgInfoList.get(0);
                newInfo.setCount((int)stat.count);
                newInfo.setAvgAmount(UnitUtils.convertVolumeUnitValue(stat.avg, "ml"));
                newInfo.setAmount(UnitUtils.convertVolumeUnitValue(stat.sum, "ml"));
                newInfo.setInterval((int)(stat.interval + 30) / 60);
                newInfo.setSpentTime((int)(stat.duration_sum + 30) / 60);
                newInfo.setAvgSpendTime((int) (stat.duration_avg + 30) / 60);

                mMaps.get(0).put(key, newInfo);

            }else if (type.equals("dried_milk")) {
                StatisticResult.DriedMilkStat stat = ((StatisticResult.DriedMilkStat)info);

                DayAvgInfo newInfo = mDayAvgInfoList.get(0);
                newInfo.setCount((int)stat.count);
                newInfo.setAvgAmount(UnitUtils.convertVolumeUnitValue(stat.avg, "ml"));
                newInfo.setAmount(UnitUtils.convertVolumeUnitValue(stat.sum, "ml"));
                newInfo.setInterval((int)(stat.interval + 30) / 60);

                mMaps.get(0).put(key, newInfo);

            }
            else if (type.equals("weaning")) {
                StatisticResult.WeaningStat stat = ((StatisticResult.WeaningStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count);
                mDayAvgInfoList.get(0).setAvgAmount(UnitUtils.convertWeaningUnitValue(stat.avg, "ml"));
                mDayAvgInfoList.get(0).setAmount(UnitUtils.convertWeaningUnitValue(stat.sum, "ml")); // 데이터를 넣어줌.
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);

                mMaps.get(0).put(key, mDayAvgInfoList.get(0)); // 데이터를 넣어줌.
            }
            else if (type.equals("diaper")) {
                StatisticResult.DiaperStat stat = ((StatisticResult.DiaperStat)info);

                // Diaper fills all three maps from one stat: wet count, soiled count and total
                // count.
                mDayAvgInfoList.get(0).setCount((int)stat.pee);
                mDayAvgInfoList.get(1).setCount((int)stat.poo);
                mDayAvgInfoList.get(2).setCount((int)stat.total);

                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
                mMaps.get(1).put(key, mDayAvgInfoList.get(1));
                mMaps.get(2).put(key, mDayAvgInfoList.get(2));
            }
            else if (type.equals("sleep")) {
                // Sleep fills the day map (index 0) and the night map (index 1) with counts, sums,
                // averages and intervals.
                StatisticResult.SleepStat stat = ((StatisticResult.SleepStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count_day);
                mDayAvgInfoList.get(1).setCount((int)stat.count_night);

                // 초 단위 값을 반올림하여 분 단위로 변환
                mDayAvgInfoList.get(0).setAvgSpendTime((int)(stat.avg_day + 30) / 60);
                mDayAvgInfoList.get(1).setAvgSpendTime((int)(stat.avg_night + 30) / 60);
                mDayAvgInfoList.get(0).setSpentTime((int)(stat.sum_day + 30) / 60);
                mDayAvgInfoList.get(1).setSpentTime((int)(stat.sum_night + 30) / 60);
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval_day + 30) / 60);
                mDayAvgInfoList.get(1).setInterval((int)(stat.interval_night + 30) / 60);

                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
                mMaps.get(1).put(key, mDayAvgInfoList.get(1));
            }
            else if (type.equals("bath") || type.equals("hospital")) {

            }
            else if (type.equals("play")) {
                StatisticResult.PlayStat stat = ((StatisticResult.PlayStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count);
                mDayAvgInfoList.get(0).setSpentTime((int)(stat.sum_duration + 30) / 60);
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);
                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
            }
            else if (type.equals("snack")) {
                StatisticResult.SnackStat stat = ((StatisticResult.SnackStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count);
                mDayAvgInfoList.get(0).setAvgAmount(UnitUtils.convertWeaningUnitValue(stat.avg, "ml"));
                mDayAvgInfoList.get(0).setAmount(UnitUtils.convertWeaningUnitValue(stat.sum, "ml"));
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);
                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
            }
            else if (type.equals("milk")) {
                StatisticResult.MilkStat stat = ((StatisticResult.MilkStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count);
                mDayAvgInfoList.get(0).setAvgAmount(UnitUtils.convertVolumeUnitValue(stat.avg, "ml"));
                mDayAvgInfoList.get(0).setAmount(UnitUtils.convertVolumeUnitValue(stat.sum, "ml"));
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);
                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
            }
            else if (type.equals("water")) {
                StatisticResult.WaterStat stat = ((StatisticResult.WaterStat)info);

                mDayAvgInfoList.get(0).setCount((int)stat.count);
                mDayAvgInfoList.get(0).setAvgAmount(UnitUtils.convertVolumeUnitValue(stat.avg, "ml"));
                mDayAvgInfoList.get(0).setAmount(UnitUtils.convertVolumeUnitValue(stat.sum, "ml"));
                mDayAvgInfoList.get(0).setInterval((int)(stat.interval + 30) / 60);
                mMaps.get(0).put(key, mDayAvgInfoList.get(0));
            }
        }
    }

    /**
     * Builds daily sleep stats locally from raw records when sleep is cut at a day boundary. Each
     * day in range gets a SleepStat. Each record is added to the day it started on, and with
     * cutAtDayBoundary any part past the boundary is moved to the next day as night sleep.
     * Durations are in seconds.
     */
    private StatisticResult<Object> getSleepStatFromRecords(long startRange, long endRange, boolean cutAtDayBoundary, long offsetMillis, ActivityRecordResult[] records) {
        HashMap<String, Object> sleepStatMap = new HashMap<>();

        // 期間内の日ごとに空の統計を用意する
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startRange);
        // Seeds an empty SleepStat for every day from startRange up to endRange moved forward by
        // offsetMillis. A record whose
        // day has no seeded key finds null below and is only logged, so this loop also fixes which
        // days can receive sleep.
        while (cal.getTimeInMillis() < endRange + offsetMillis) {
            sleepStatMap.put(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), new StatisticResult.SleepStat());
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        if (records != null) {
            for (int i = 0; i < records.length; i++) {
                // Record times are epoch seconds with a fraction. They become millis so they can
                // be compared with the range and the boundaries.
                long startMillis = (long) (records[i].getStarted_at() * 1000.0);
                long endMillis = (long) (records[i].getEnded_at() * 1000.0);
                OptionSleep option = (OptionSleep) records[i].getOption();
                int duration = (int) option.getDuration();
                String sleepType = option.getSleep_type();
                option.getTarget_date();

                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis(startMillis);
                String dateKey = new SimpleDateFormat("yyyy-MM-dd").format(calStart.getTime());

                // Key of the day after the start day. It receives the part of a record that runs
                // past the boundary.
                Calendar calTomorrow = Calendar.getInstance();
                calTomorrow.setTimeInMillis(EvvoLinUtils.getNextDayStartMillis(startMillis));
                String dateKeyTomorrow = new SimpleDateFormat("yyyy-MM-dd").format(calTomorrow.getTime());

                StatisticResult.SleepStat sleepStat = (StatisticResult.SleepStat) sleepStatMap.get(dateKey);
                StatisticResult.SleepStat sleepStatTomorrow = (StatisticResult.SleepStat) sleepStatMap.get(dateKeyTomorrow);

                // The boundary ends the start day offsetMillis early. With no offset it is the
                // next midnight; with a 3.5 hour offset it is 20:30 on the start day.
                long tomorrowStart = EvvoLinUtils.getEndMillisFromDayMillis(startMillis) + 1 - offsetMillis;

                // Records that ended before the range add nothing. Records that started before the
                // range but ended in it can still add to the first seeded day.
                if (endMillis < startRange) {
                    continue;
                }

                // Every sleep type other than "day" counts as night. The part moved to the next
                // day is always added as night sleep.
                boolean isNightSleep = !"day".equals(sleepType);
                int tomorrowDuration;
                if (cutAtDayBoundary && endMillis >= tomorrowStart) {
                    Util.log(TAG, "tomorrow start = " + EvvoLinUtils.getDateTimeStringWithWeekDay(tomorrowStart, false));
                    Util.log(TAG, "start = " + EvvoLinUtils.getDateTimeStringWithWeekDay(startMillis, false));
                    Util.log(TAG, "end = " + EvvoLinUtils.getDateTimeStringWithWeekDay(endMillis, false));

                    // 翌日に掛かる部分は翌日の夜の睡眠として数える
                    long tomorrowSleepStart;
                    // A record that starts after the boundary goes wholly to the next day.
                    // Otherwise only the time past the boundary moves. A 22:00 to 06:00 sleep of
                    // 28800 s with a midnight boundary moves 21600 s, and the remaining 7200 s
                    // stay on the start day.
                    if (startMillis > tomorrowStart) {
                        tomorrowDuration = duration;
                        tomorrowSleepStart = startMillis;
                    }
                    else {
                        tomorrowDuration = (int) (endMillis - tomorrowStart) / 1000;
                        tomorrowSleepStart = tomorrowStart;
                    }

                    if (sleepStatTomorrow != null) {
                        Util.log(TAG, "tomorrow night duration = " + tomorrowDuration);
                        sleepStatTomorrow.addNightSleep(tomorrowSleepStart, endMillis, tomorrowDuration);
                        sleepStatMap.put(dateKeyTomorrow, sleepStatTomorrow);
                    }
                    else {
                        Util.log(TAG, "sleepStatTomorrow is null. Out of range? dateKeyTomorrow = " + dateKeyTomorrow);
                    }
                }
                else {
                    tomorrowDuration = 0;
                }

                long todayEnd;
                // When part was moved, the start day keeps the rest, floored at 0, ending one
                // millisecond before the boundary.
                if (tomorrowDuration > 0) {
                    duration -= tomorrowDuration;
                    todayEnd = tomorrowStart - 1;
                    if (duration < 0) {
                        duration = 0;
                    }
                    Util.log(TAG, "today cut night duration = " + duration);
                    Util.log(TAG, "today cut night end = " + EvvoLinUtils.getDateTimeStringWithWeekDay(endMillis, false));
                }
                else {
                    todayEnd = endMillis;
                }

                if (sleepStat != null) {
                    if (isNightSleep) {
                        sleepStat.addNightSleep(startMillis, todayEnd, duration);
                    }
                    else {
                        sleepStat.addDaySleep(startMillis, todayEnd, duration);
                    }
                    sleepStatMap.put(dateKey, sleepStat);
                }
                else {
                    Util.log(TAG, "sleepStat is null. Out of range? dateKey = " + dateKey);
                }
            }
        }

        StatisticResult<Object> result = new StatisticResult<>();
        result.setStatistic(sleepStatMap);
        return result;
    }

    /**
     * True when the day key is outside the window. A key that fails to parse leaves 0, which is
     * before the window start, so it is skipped as well.
     */
    private boolean isOutofRange(String dateString) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        long dateMillis = 0;

        try {
            date = simpleDateFormat.parse(dateString);
            dateMillis = date.getTime();
        } catch (ParseException e) { }

        return dateMillis > mPeriodEndMillis || dateMillis < mPeriodStartMillis;
    }

    /**
     * Adds one radio button per legend and checks the saved legend. The listener is attached after
     * the check, so this first selection does not trigger a reload or a preference write.
     */
    private void setRadioButton(StatLegend[] statLegends) {

        Context context = getActivity();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (int i=0; i<statLegends.length; i++) {
            RadioButton radioButton = new AppCompatRadioButton(context);
            radioButton.setId(statLegends[i].getId());
            radioButton.setLayoutParams(layoutParams);
            radioButton.setTextColor(getResources().getColor(R.color.text_body_dark));
            radioButton.setText(statLegends[i].getTitle(getContext()));
            rgLegend.addView(radioButton);
        }
        mCheckedLegend = getSavedUserSelectedLegend(mStatType);
        rgLegend.check(mCheckedLegend.getId());
        rgLegend.setOnCheckedChangeListener(mRadioLegendCheck);
    }

    /**
     * Removes the chart's data sets from the end before a reload, keeping the data object. Each
     * pass for the bar chart removes two, and the loop runs twice the filter count.
     */
    private void removeData() {

        if ("sleep".equals(mStatType)) {
            BarData barData = mBarChart.getData();
            if (barData != null) {
                for (int i = 0; i < mFilters.length * 2; i++) {
                    barData.removeDataSet(barData.getDataSetByIndex(barData.getDataSetCount() - 1));
                    barData.removeDataSet(barData.getDataSetByIndex(barData.getDataSetCount() - 1));
                }
            }
        }
        else {
            LineData lineData = mLineChart.getData();
            if (lineData != null) {
                for (int i = 0; i < mFilters.length * 2; i++) {
                    lineData.removeDataSet(lineData.getDataSetByIndex(lineData.getDataSetCount() - 1));
                }
            }
        }
    }

    /**
     * Starts a load only when visible and idle. Sleep asks for "all_without_interval" unless the
     * interval legend is selected, so interval data is fetched only when it is needed.
     */
    private void runStatisticTask(String statType, StatLegend statLegend, dirType direction) {
        if (mIsVisibleOnScreen && !mIsDoingSync) {
            mIsDoingSync = true;
            GetStatisticTask task = new GetStatisticTask();
            task.setDirection(direction);
            if ("sleep".equals(statType) && StatLegend.INTERVAL != statLegend) {
                task.execute(mStatType, "all_without_interval");
            }
            else {
                task.execute(mStatType, "");
            }
        }
    }

    private void shareImage(final String imageFilePath) {

        FragmentActivity activity = getActivity();
        if (!Util.isActivityAlive(activity)) {
            return;
        }

        File file = new File(imageFilePath);
        if (!file.exists() || !file.canRead()) {
            Util.showToast(activity, getString(R.string.no_downloaded_file));
            return;
        }

        Util.startShareFileIntent(
                activity
                , file
                , getString(R.string.share_image)
                , 	"image/*"
                , getString(R.string.subject_for_sharing_chart)
                , getString(R.string.attached_file) + ": " + file.getName() // description for image posting
        );
    }

    private void enableNextButton(boolean enable) {

        ibNext.setEnabled(enable);
    }

    /**
     * Both branches set the same value that was passed in.
     */
    private void enablePrevButton(boolean enable) {

        if (enable) {
            ibPrev.setEnabled(true);
        }
        else {
            ibPrev.setEnabled(false);
        }
    }

    private void enablePrevNextButton(boolean enable) {

        enablePrevButton(enable);
        enableNextButton(enable);
    }

    /**
     * Sleep draws all maps as stacks; every other type draws only the map at mCurrentMapIdx.
     */
    private void setChartData(StatLegend betweenOn, int[] legendColors, boolean isLastViewType) {

        if ("sleep".equals(mStatType)) {
            setBarChartData(mMaps, betweenOn, legendColors);
        }
        else {
            setLineChartData(mMaps.get(mCurrentMapIdx), betweenOn, getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY), getResources().getColor(COLOR_FOR_AVERAGE_OF_PERIOD), isLastViewType);
        }
    }

    /**
     * Each redraw animates again, and the fitScreen call undoes any zoom or pan before the chart
     * is invalidated.
     */
    private void drawChart() {

        if ("sleep".equals(mStatType)) {
            mBarChart.animateY(ANIMATION_TIME * VIEWING_PERIOD);
            mBarChart.fitScreen();
            mBarChart.invalidate();
        }
        else {
            mLineChart.animateX(ANIMATION_TIME * VIEWING_PERIOD);
            mLineChart.fitScreen();
            mLineChart.invalidate();
        }
    }

    private String getPrefKeyUserLastViewLegendByType(String statType) {
        return PREF_KEY_USER_LAST_VIEW_LEGEND_BY_TYPE + statType;
    }

    private void putSavedUserSelectedLegend(String statType, StatLegend statLegend) {

        getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .edit()
                .putInt(getPrefKeyUserLastViewLegendByType(statType), statLegend.getId())
                .apply();
    }

    /**
     * Returns the saved legend for the type. When nothing is saved the stored 0 (NOT_SET) is not
     * found by findById, so the type's default is returned.
     */
    private StatLegend getSavedUserSelectedLegend(String statType) {

        int userLegend = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(getPrefKeyUserLastViewLegendByType(statType), StatLegend.NOT_SET.getId());
        StatLegend legend = StatLegend.findById(userLegend);
        if (legend == null) {
            return StatLegend.getDefaultLegend(statType);
        }

        return legend;
    }

    /**
     * Loads one window's statistics off the main thread. Parameters are the stat type and a filter
     * string, which may be empty; direction decides the next button's state afterward.
     */
    private class GetStatisticTask extends AsyncTask<String, Void, BackendResult<StatisticResult<Object>>> {
        String activityType;
        ProgressDialog dialog;
        dirType direction;
        String filter;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the caller activity and dismissed in onPostExecute
            // only if that activity is still alive.
            dialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        public void setDirection(dirType direction) {
            this.direction = direction;
        }

        /**
         * Reads the current baby and the window bounds. For sleep in the 0-hour or auto-sleep-type
         * cut modes it downloads raw sleep records and splits them locally; every other case calls
         * the statistics API for daily values. Backend times are epoch seconds, so the millis
         * bounds are divided by 1000.
         */
        @Override
        protected BackendResult<StatisticResult<Object>> doInBackground(String... params) {
            activityType = params[0];
            filter = params[1];
            Util.log(TAG, "GetStatisticTask.doInBackground() activityType=" + activityType + ", filter=" + filter);

            BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
            StatisticResult.StatisticParams statisticParams = new StatisticResult.StatisticParams();
            String babyId = babyListItem.getBabyId();
            double startedAt = mPeriodStartMillis / 1000.0;
            double endedAt = mPeriodEndMillis / 1000.0;

            int cutSleepMode = SettingsUtil.getInstance().getCutSleepModeInt();
            // Only these two cut modes reach the local path, and both set cutAtDayBoundary to
            // true.
            if ("sleep".equals(activityType) && (cutSleepMode == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR || cutSleepMode == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE)) {
                int cutSleepModeInt = SettingsUtil.getInstance().getCutSleepModeInt();
                long offsetMillisForSleep = 0;
                boolean cutAtDayBoundary;
                if (cutSleepModeInt == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_START_TIME) {
                    offsetMillisForSleep = 0;
                    cutAtDayBoundary = false;
                }
                else if (cutSleepModeInt == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR) {
                    cutAtDayBoundary = true;
                }
                else if (cutSleepModeInt == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE) {
                    if (SettingsUtil.getInstance().getAutoNightSleep()) {
                        // With automatic night sleep, the offset is the time from the night
                        // threshold to midnight. A threshold of 20:30 gives 4 * 3,600,000 - 30 *
                        // 60,000 = 12,600,000 ms, or 3.5 hours.
                        offsetMillisForSleep = (24 - SettingsUtil.getInstance().getThresholdOfNightSleepStartHour()) * 60 * 60 * 1000
                                - SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute() * 60 * 1000;
                    }
                    cutAtDayBoundary = true;
                }
                else if (cutSleepModeInt == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE) {
                    offsetMillisForSleep = 0;
                    cutAtDayBoundary = false;
                }
                else {
                    cutAtDayBoundary = true;
                }
                Util.log(TAG, "calculation for Sleep: offsetMillisForSleep = " + offsetMillisForSleep);

                // Records are fetched from the start of the day before the window, so sleep that
                // began that day can spill into the first day. The stat range runs from one
                // millisecond after the end of that day, moved back by the offset, to the window
                // end moved back by the offset.
                long startRange = EvvoLinUtils.getPrevDayStartMillis(mPeriodStartMillis);
                long endRange = mPeriodEndMillis;
                long statStartMillis = EvvoLinUtils.getEndMillisFromDayMillis(EvvoLinUtils.getPrevDayStartMillis(mPeriodStartMillis))
                        + 1 - offsetMillisForSleep;
                long statEndMillis = mPeriodEndMillis - offsetMillisForSleep;
                Util.log(TAG, "sleep startRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(), startRange));
                Util.log(TAG, "sleep endRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(), endRange));

                BackendResult<ActivityRecordListResult> recordsResult = ActivityRecordSyncManager.getInstance()
                        .downloadSleepRecords(babyId, startRange, endRange);
                BackendResult<StatisticResult<Object>> sleepResult = new BackendResult<>();
                if (recordsResult.isOk()) {
                    ActivityRecordListResult data = recordsResult.getData();
                    Util.log(TAG, "last id:" + data.getNextId() + ", ts:" + data.getNextTs());
                    ActivityRecordResult[] records = data.getActivityRecordResults();
                    if (records != null && records.length > 0) {
                        for (int i = 0; i < records.length; i++) {
                            Util.log(TAG, String.format("activity[%02d]: %s", i, records[i].toString()));
                        }
                    }
                    // A failed download is passed on as a backend error, and onPostExecute shows
                    // it as a sync failure.
                    sleepResult.setOk(getSleepStatFromRecords(statStartMillis, statEndMillis, cutAtDayBoundary, offsetMillisForSleep, records));
                }
                else {
                    sleepResult.setBackendError(recordsResult.getBackendError());
                }
                return sleepResult;
            }

            // Asks the statistics service for daily values over the window in the device timezone.
            // A filter is sent only when non-empty.
            statisticParams.setBaby_oid(babyId);
            statisticParams.setActivity_type(activityType);
            statisticParams.setStarted_at(startedAt);
            statisticParams.setEnded_at(endedAt);
            statisticParams.setInterval("daily");
            statisticParams.setTimezone(Util.getDefaultTimezoneId());
            if (!TextUtils.isEmpty(filter)) {
                statisticParams.setFilters(new String[]{ filter });
            }
            return Statistic.getStatistic(statisticParams);
        }

        /**
         * Runs on the main thread. It clears the busy flag first, so a later request can start
         * even if the UI is gone. It then shows an error or fills and draws the chart and updates
         * the navigation buttons.
         */
        @Override
        protected void onPostExecute(BackendResult<StatisticResult<Object>> result) {
            mIsDoingSync = false;
            if (!Util.isActivityAlive(mCallerActivity)) {
                return;
            }
            dialog.dismiss();
            // The fragment may have been detached while the task ran; its views and resources are
            // not touched then.
            if (!isAdded()) {
                return;
            }

            // On failure the period text shows no data, the controls are disabled, and a dialog
            // shows the message for the backend error code.
            if (!result.isOk()) {
                tvPeriod.setText(R.string.no_data);
                setViewNoDatas();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setMessage(Util.getStringFailedToSync(getActivity(), result.getBackendError().getCode()));
                builder.show();
                return;
            }

            // An empty filter means interval data came back too, so switching to the interval
            // legend can redraw without a new request.
            if (TextUtils.isEmpty(filter)) {
                isRequestIntervalForSleep = true;
            }

            StatisticResult<Object> data = result.getData();
            if (data == null) {
                tvPeriod.setText(R.string.no_data);
                setViewNoDatas();
                return;
            }

            HashMap<String, Object> statistic = data.getStatistic();
            // Also recomputes mPeriodStartMillis from the end, which getChartData then uses to
            // drop out-of-range days.
            String period = getPeriodStringFromEnd(mPeriodEndMillis);
            tvPeriod.setText(period);

            getChartData(mMaps, mStatType, statistic, mFilters);
            setChartData(mCheckedLegend, mLegendColors, false);
            drawChart();

            enablePrevButton(true);
            // The first load shows the current window, so there is no later one. After moving
            // forward, next stays enabled only while the window's end is before now. After moving
            // back it is always enabled. DIR_CURRENT leaves it as it was.
            switch (direction) {
                case DIR_FIRST:
                    enableNextButton(false);
                    break;
                case DIR_NEXT:
                    if (System.currentTimeMillis() <= mPeriodEndMillis) {
                        enableNextButton(false);
                        break;
                    }
                    enableNextButton(true);
                    break;
                case DIR_PREV:
                    enableNextButton(true);
                    break;
                default:
                    break;
            }
            mRootView.findViewById(R.id.btOptions).setEnabled(true);
        }
    }

    /**
     * Why a load was started. onPostExecute uses it to set the next button.
     */
    public enum dirType {
        DIR_PREV,
        DIR_NEXT,
        DIR_FIRST,
        DIR_CURRENT,
    }

    /**
     * Stores the stat type in the arguments bundle, where onCreate reads it.
     */
    static EvvoLinNewStatChartFragment newInstance(String type) {
        EvvoLinNewStatChartFragment fragment = new EvvoLinNewStatChartFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CHART_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One day's values for one filter. getChartData sets count, spent time, interval and amount,
     * and the chart builders read them by legend. Times are minutes and amounts are converted
     * values.
     */
    private class DayAvgInfo {
        // Period-Time
        private long mFirstMillis = 0L; // 시작
        private long mLastMillis = 0L; // 끝

        // Interval-Time
        private int mInterval = 0;
        private int mCount = 0; // 갯수

        // Spent-Time
        private int mSpentTime = 0; // Duration

        // Amount-Vol
        private float mAmount = 0f;
        private float mAvgAmount;
        private float mAvgSpendTime;

        /**
         * Copies the static unit when the object is created, so a day keeps the unit of the load
         * that produced it.
         */
        private String mVolumeUnitBySettings = sVolumeUnitBySettings; // Settings change 반영을 위해 초기 때의 값 저장

        private int getIntervalAvg() {
            int result = 0;

            if (mCount > 0 && mLastMillis > mFirstMillis) {
                result = (int)(Math.abs(mLastMillis - mFirstMillis) / (mCount - 1) / 1000 / 60);
            }

            return result;
        }

        public void addInterval(int value) {
            mInterval = mInterval + value;
        }

        public int getCount() {
            return mCount;
        }

        public void setCount(int value) {
            mCount = value;
        }

        public int getInterval() {
            return  mInterval;
        }

        public int getSpentTime() {
            return  mSpentTime;
        }

        public void setSpentTime(int value) {
            mSpentTime = value;
        }

        public void setAvgSpendTime(float value) {
            mAvgSpendTime = value;
        }

        public float getAmount() {
            return mAmount;
        }

        public void setInterval(int value) {
            mInterval = value;
        }

        public void setAmount(float value) {
            mAmount = value;
        }

        public void setAvgAmount(float value) {
            mAvgAmount = value;
        }

        public String getVolumeUnit() {
            return mVolumeUnitBySettings;
        }

        /**
         * The value plotted for a day: interval, count, total amount or total spent time, chosen
         * by legend. Unknown legends give 0.
         */
        public float getAvgData(StatLegend betweenOn) {
            if (StatLegend.INTERVAL == betweenOn) {
                return (float) getInterval();
            }
            else if (StatLegend.COUNT_NUMBER == betweenOn
                    || StatLegend.URINE == betweenOn
                    || StatLegend.FECES == betweenOn
                    || StatLegend.TOTAL_COUNT == betweenOn
                    ) {
                return (float) getCount();
            } else if (StatLegend.AMOUNT == betweenOn) {
                return getAmount();
            } else if (StatLegend.SPENT_TIME == betweenOn) {
                return (float) getSpentTime();
            }

            return 0f;
        }

        /**
         * The day's total divided by the number of events, for example 45 minutes over 3 sessions
         * gives 15. A day with no events gives 0 instead of dividing by zero.
         */
        public float getAverageValueOfData(StatLegend betweenOn) {
            if (mCount < 1) {
                return 0f;
            }

            float result = 0f;
            if (StatLegend.INTERVAL == betweenOn) {
                result = (float) mInterval;
            }
            else if (StatLegend.COUNT_NUMBER == betweenOn
                    || StatLegend.URINE == betweenOn
                    || StatLegend.FECES == betweenOn
                    || StatLegend.TOTAL_COUNT == betweenOn
                    ) {
                result =  (float) mCount;
            } else if (StatLegend.AMOUNT == betweenOn) {
                result =  mAmount;
            } else if (StatLegend.SPENT_TIME == betweenOn) {
                result =  (float) mSpentTime;
            }

            return result / mCount;
        }
    }
}
