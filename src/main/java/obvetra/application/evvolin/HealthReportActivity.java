/*
 * Shows a health summary for the currently selected baby: a temperature line chart with coloured
 * guide lines, a chart of gaps between diaper records, and lists of recent medicine, hospital and
 * diaper records. onResume reloads only when more than five minutes have passed since the last
 * reload, or after a new intent. A reload resets the three-day period, rebuilds both charts and an
 * empty record map, then asks ActivityRecordSyncManager to fetch records. The sync callback stores
 * the returned map in mActivityMap under "temperature", "medicine", "hospital" and "diaper", each
 * section builder reads its list from there, and refreshUI redraws. Temperature x values are epoch
 * seconds, poo-chart x values are small integer indexes, and the formatter fields turn both back
 * into labels.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.Chart.markerView.HealthMarkerView;

public class HealthReportActivity extends BaseActivity {
    /**
     * *******************************************************************************************
     *                  Constants
     * *******************************************************************************************
     */
    private final String TAG = "HealthReport";

    /**
     * Shortest gap between two full reloads in onResume. 300000 ms is five minutes, measured on
     * the elapsed-realtime clock, so wall-clock changes do not affect it.
     */
    private static final long MINIMUM_INTERVAL_FOR_RESUME_IN_MILLIS = 300000;  // 5 minutes

    /**
     * Divisor between epoch milliseconds and the seconds used as temperature x values. It is also
     * the first step of every millisecond-to-minute conversion here.
     */
    private static final long TIME_UNIT = 1000L; // ms

    /**
     * Largest gap allowed between neighbouring diaper records. 1000·60·60·24·15 = 1,296,000,000
     * ms. The first gap at or above it ends both the poo chart and the poo list.
     */
    private static final long MAX_POO_INTERVAL_LIMIT = 1000L * 60 * 60 * 24 * 15; // 15 days

    /**
     * Line width given to each vertical day-boundary LimitLine on the temperature chart.
     */
    private static final float CHART_WIDTH_GUIDE_LINE = 1f; // 1dp

    /* Temperature Constants */
    private static final float defaultMinTemperatureC = 35.4f;
    /**
     * Together with the Celsius minimum above, the starting left-axis range for each unit.
     * setChartTemperData only widens the range when a reading falls outside it.
     */
    private static final float defaultMaxTemperatureC = 40.0f;
    private static final float defaultMinTemperatureF = 95.5f;
    private static final float defaultMaxTemperatureF = 104.0f;

    /**
     * Celsius thresholds for guide-line and recent-reading colours: at or above warning is red, at
     * or above attention is orange, and at or below default is blue.
     */
    private static final float temperGuideDefaultC = 35.0f;
    private static final float temperGuideAttentionC = 38.0f;
    private static final float temperGuideWarningC = 40.0f;

    /**
     * Fahrenheit counterparts of the Celsius thresholds, picked by setTemperatureUnit when the
     * unit is "F".
     */
    private static final float temperGuideDefaultF = 95.0f;
    private static final float temperGuideAttentionF = 100.0f;
    private static final float temperGuideWarningF = 104.0f;

    /**
     * Id handed to Tooltip.Builder for the poo info tooltip.
     */
    private static final int TOOLTIP_ID_POO_INFO = 100;

    /**
     * *******************************************************************************************
     *                  Layout objects
     * *******************************************************************************************
     */

    // Temperature
    private LineChart mTemperChartView;
    private LinearLayout mTemperLayout;
    private FrameLayout mTemperChartContainer;
    /**
     * Shows the latest positive temperature; setRecentTemperatureInfo also recolours it by the
     * guide thresholds.
     */
    private TextView mtvRecentTemper;
    private TextView mtvRecentTemperTimeAgo;
    /**
     * Switches the temperature chart between the whole period and a zoomed window; its label names
     * the mode a tap switches to.
     */
    private Button mBtTemperOverView;

    // Poo
    private LineChart mPooChartView;
    private LinearLayout mPooChartLayout;
    private FrameLayout mPooChartContainer;

    // Medicine
    private LinearLayout mMedicineListLayout;
    private TextView mtvRecentMedicine;
    private TextView mtvRecentMedicineTimeAgo;

    // Hospital
    private LinearLayout mHospitalListLayout;

    // Poo List
    private LinearLayout mPooListLayout;

    // etc
    private TextView mBabyName;
    private ImageView mBabyPicture;
    private Toolbar mToolbar;

    /**
     * Read on every onResume from BabyListManager; the screen closes if none is selected.
     */
    private BabyListItem mCurrentBaby;

    /** All available activity data are stored in this HashMap
     * String key: Activity Type
     * ArrayList value: available DailyRecordItem objects
     * **/
    private HashMap<String, ArrayList<DailyRecordItem>> mActivityMap;
    /**
     * Shared helper that supplies chart colours and display strings for record-type keys.
     */
    private ActivityRecordDatabaseHelper mDbHelper;
    /**
     * Reused by setChartTemperData to format each reading's time, so it is overwritten per item.
     */
    private Calendar mCalendar;

    /**
     * *******************************************************************************************
     *                  Variables
     * *******************************************************************************************
     */

    // Layout variables related with Temperature
    private String mTemperUnit;
    /**
     * mTemperUnit above holds the unit code compared against "C" and "F"; this holds the localized
     * label appended to values.
     */
    private String mTemperUnitString;
    private float mTemperMinValue;
    private float mTemperMaxValue;
    private float mTemperGuideDefault;
    private float mTemperGuideAttention;
    private float mTemperGuideWarning;
    /**
     * Step of the horizontal guide-line loop; setTemperatureUnit sets it to 1 degree.
     */
    private float mTemperGranularity;
    /**
     * Starts from the settings flag but is forced true when the system unit is missing or is
     * Celsius without the standard setting.
     */
    private boolean mIsStandardTempUnit;

    /**
     * onCreate's count labels are built from these starting values. onResume then reloads both
     * from integer resources and passes them to the sync.
     */
    private int HOSPITAL_RECORD_SIZE = 10;
    private int POO_RECORD_SIZE = 7;
    /**
     * Guards against stacking tooltips; it is cleared only when the user closes the tooltip.
     */
    private boolean mIsPooTooltipShown = false;

    /**
     * Bounds of the reporting window in epoch ms, set by setTime; -1 until the first reload.
     */
    private long mPeriodStartMillis = -1;
    private long mPeriodEndMillis = -1;

    /**
     * Maps each plotted temperature x value (seconds, as float) to its "MM/dd HH:mm" label for the
     * marker view. It is rebuilt on every data load.
     */
    private HashMap<Float, String> mTemperXAxisMarkerViewStringFormat = null;

    /**
     * Maps poo-chart x index to its PooChartItem. After setChartPooData it is keyed so the latest
     * record has the largest index.
     */
    private HashMap<Integer, PooChartItem> mPooChartMap = null;

    /**
     * True shows the whole three-day period; false zooms to about a day ending near the latest
     * reading.
     */
    private boolean mIsTemperOverview = true;
    private boolean mIs24Format = false;

    /**
     * X value in seconds of the newest plotted reading, used to place the zoomed window; 0 when
     * nothing is plotted.
     */
    private float mTemperRecentTimePosition = 0f;

    /**
     * Elapsed-realtime stamp of the last full reload; zero forces the next onResume to reload.
     */
    private long mLastResumeTime = 0L;

    /**
     * *******************************************************************************************
     *                  Life cycles
     * *******************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only finds views and wires listeners here; all data loading waits for onResume.
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.health_report_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Single shared database helper, created with the application context so it does not hold
        // this activity.
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());

        mTemperLayout = (LinearLayout) findViewById(R.id.temperLayout);
        mTemperChartContainer = (FrameLayout) findViewById(R.id.temperChartContainer);
        mMedicineListLayout = (LinearLayout) findViewById(R.id.medicineListLayout);
        mHospitalListLayout = (LinearLayout) findViewById(R.id.hospitalListLayout);
        mPooListLayout = (LinearLayout) findViewById(R.id.pooListLayout);

        TextView hospitalCount = (TextView) findViewById(R.id.tvHospitalCount);
        // Fills the "recent N" headers with the starting record sizes.
        hospitalCount.setText(getString(R.string.recent_count, HOSPITAL_RECORD_SIZE));

        TextView pooCount = (TextView) findViewById(R.id.tvPooCount);
        pooCount.setText(getString(R.string.recent_count, POO_RECORD_SIZE));

        mBabyPicture = (ImageView) findViewById(R.id.ivBabyPicture);
        mBabyName = (TextView) findViewById(R.id.tvName);

        mtvRecentTemper = (TextView) findViewById(R.id.tvRecentTemper);
        mtvRecentTemperTimeAgo = (TextView) findViewById(R.id.tvRecentTemperTimeAgo);
        mtvRecentMedicine = (TextView) findViewById(R.id.tvRecentMedicine);
        mtvRecentMedicineTimeAgo = (TextView) findViewById(R.id.tvRecentMedicineTimeAgo);

        mBtTemperOverView = (Button) findViewById(R.id.btOverview);

        mBtTemperOverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the temperature view mode. When data exists the chart is rebuilt from
                // scratch, because initTemperChartView replaces the LineChart and the mode changes
                // axis granularity and zoom.
                mIsTemperOverview = !mIsTemperOverview;
                if (mActivityMap != null) {
                    // Clearing first drops old data sets and limit lines before the old chart
                    // instance is discarded.
                    removeData(mTemperChartView);
                    initTemperChartView();
                    setChartTemperData(mActivityMap.get("temperature"));
                    refreshTemperChart();
                }
            }
        });

        mPooChartLayout = (LinearLayout) findViewById(R.id.pooChartLayout);
        mPooChartContainer = (FrameLayout) findViewById(R.id.pooChartContainer);

        ImageView pooInfoView = (ImageView) findViewById(R.id.ivPooInfo);
        pooInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the tooltip only once until the user closes it, so repeated taps do not
                // stack views.
                if (!mIsPooTooltipShown) {
                    mIsPooTooltipShown = true;
                    showTooltipForPoo(view);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent means new context, so zeroing the stamp makes the next onResume skip the
        // five-minute throttle.
        mLastResumeTime = 0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Toolbar title and back arrow are set after creation so they apply to the support action
        // bar set in onCreate.
        mToolbar.setTitle(getString(R.string.health_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fresh calendar and 24-hour setting on every resume, so list times follow changes made
        // while the screen was away.
        mCalendar = Calendar.getInstance();
        mIs24Format = Util.is24Format(getApplicationContext());

        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        // Without a selected baby nothing can be loaded: a toast is shown and the screen backs out
        // before any reload.
        if (mCurrentBaby == null) {
            Util.showToast(this, getString(R.string.fail_current_baby));
            onBackPressed();
            return;
        }

        // Record sizes come from resources and are read before runSync passes them to the sync
        // request.
        HOSPITAL_RECORD_SIZE = getResources().getInteger(R.integer.health_hospital_size);
        POO_RECORD_SIZE = getResources().getInteger(R.integer.health_poo_size);

        final long currentTime = SystemClock.elapsedRealtime();
        // Full reload only when more than five minutes passed. Example: last reload at 100,000 ms
        // and now 350,000 ms gives 250,000 ms, which is not above 300,000, so the reload is
        // skipped.
        if ((currentTime - mLastResumeTime) > MINIMUM_INTERVAL_FOR_RESUME_IN_MILLIS) {
            mLastResumeTime = SystemClock.elapsedRealtime();
            setBabyUI();
            setTime();
            // Unit must be set before the charts are built, because initTemperChartView reads the
            // min, max and guide thresholds it chooses.
            setTemperatureUnit();
            // setTime runs before both chart builders, so the x range they set already uses the
            // new period.
            initTemperChartView();
            initPooChartView();
            // Empty lists go in before refreshUI so the summary lines and charts show "no info"
            // until the sync returns.
            initActivityMapData();
            refreshUI();
            // Fetches real records asynchronously; its callback redraws every section.
            runSync();
        } else {
            // Time left until the next reload is allowed. Example: 120,000 ms after the last
            // reload this is 180,000 ms, or 180 seconds.
            final long skipMilli = mLastResumeTime + MINIMUM_INTERVAL_FOR_RESUME_IN_MILLIS - SystemClock.elapsedRealtime();
            StringBuilder sb = new StringBuilder();
            sb.append("Skip refreshing data and UI for ")
                    .append(skipMilli / TIME_UNIT)
                    .append(" seconds.");
        }
    }

    // Sync
    public void runSync() {
        // Requests records for the current baby within the period, plus the most recent hospital
        // and poo records up to the given counts. The listener receives the resulting map.
        ActivityRecordSyncManager.getInstance()
                .runHealthSyncTask(this,
                        BabyListManager.getInstance().getCurrentBabyId(),
                        mPeriodStartMillis,
                        mPeriodEndMillis,
                        HOSPITAL_RECORD_SIZE,
                        POO_RECORD_SIZE,
                        new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
                            @Override
                            public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
                                // Only a successful result with data replaces the map, after
                                // clearing both charts. Otherwise the sections below are rebuilt
                                // from whatever map is already held, which after a reload is the
                                // set of empty lists.
                                if (result.isOK() && data != null) {
                                    removeData(mTemperChartView);
                                    removeData(mPooChartView);
                                    mActivityMap = (HashMap<String, ArrayList<DailyRecordItem>>) data;
                                }

                                // Load data views
                                setChartTemperData(mActivityMap.get("temperature"));
                                setMedicineListView(mActivityMap.get("medicine"));
                                setHospitalListView(mActivityMap.get("hospital"));
                                setChartPooData(mActivityMap.get("diaper"));
                                // Gets the same "diaper" list that setChartPooData has just sorted
                                // in place, latest first, which is the order its gap check needs.
                                setPooListView(mActivityMap.get("diaper"));
                                refreshUI();
                            }
                        });
    }

    /**
     * *******************************************************************************************
     *                  Utils
     * *******************************************************************************************
     */

    // Principal View Initialization Methods
    private void initActivityMapData() {
        // Reuses the existing map object when there is one, then puts one empty list per section
        // key so later lookups never find a missing key.
        if (mActivityMap == null) {
            mActivityMap = new HashMap<>();
        } else {
            mActivityMap.clear();
        }

        mActivityMap.put("temperature", new ArrayList<DailyRecordItem>());
        mActivityMap.put("medicine", new ArrayList<DailyRecordItem>());
        mActivityMap.put("hospital", new ArrayList<DailyRecordItem>());
        mActivityMap.put("diaper", new ArrayList<DailyRecordItem>());

        // Drops any temperature data and guide lines from an earlier load; the poo chart is
        // cleared in runSync's callback.
        removeData(mTemperChartView);
    }

    private void setTemperatureUnit() {
        // Celsius is used when the system unit is unknown, or when it is Celsius and the standard
        // setting is off. Any other unit code is kept as returned.
        mIsStandardTempUnit = SettingsUtil.getInstance().getStandardTempUnitUsed();
        mTemperUnit = UnitUtils.getSystemTemperatureUnit(getApplicationContext());
        if (mTemperUnit == null || ("C".equals(mTemperUnit) && !mIsStandardTempUnit)) {
            mIsStandardTempUnit = true;
            mTemperUnit = "C";
        }

        // One-degree step for the guide-line loop in both units; Fahrenheit thins the lines to
        // even degrees later.
        mTemperGranularity = 1.f;
        if ((mTemperUnit).equals("C")) {
            mTemperUnitString = getString(R.string.unit_title_celsius);
            mTemperMinValue = defaultMinTemperatureC;
            mTemperMaxValue = defaultMaxTemperatureC;
            mTemperGuideDefault = temperGuideDefaultC;
            mTemperGuideAttention = temperGuideAttentionC;
            mTemperGuideWarning = temperGuideWarningC;
        } else if ((mTemperUnit).equals("F")) {
            mTemperUnitString = getString(R.string.unit_title_fahrenheit);
            mTemperMinValue = defaultMinTemperatureF;
            mTemperMaxValue = defaultMaxTemperatureF;
            mTemperGuideDefault = temperGuideDefaultF;
            mTemperGuideAttention = temperGuideAttentionF;
            mTemperGuideWarning = temperGuideWarningF;
        } else {
            // For an unknown unit code only the label is blanked; range and thresholds keep the
            // values from the previous call.
            mTemperUnitString = "";
        }
    }

    private void setBabyUI() {
        // Loads the baby's icon as a circle and falls back to the default profile drawable when
        // loading fails.
        Glide.with(this)
                .load(mCurrentBaby.getDownloadedImageForIcon())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.drawable.icn_profile_default)
                .into(mBabyPicture);

        // Passes the name and the name suffix string through KoreanUtil, then inserts the result
        // into the health_name_info text.
        String completeName = KoreanUtil.getComleteWordByJongsung(mCurrentBaby.getBabyName(), getString(R.string.suffix_of_name), "");
        mBabyName.setText(getString(R.string.health_name_info, completeName));
    }

    private void setTime() {
        // Period is the three days ending now. Example: end 1,000,000,000,000 ms gives start
        // 1,000,000,000,000 − 259,200,000 = 999,740,800,000 ms.
        mCalendar = Calendar.getInstance();
        mPeriodEndMillis = mCalendar.getTimeInMillis();

        mPeriodStartMillis = mPeriodEndMillis - (1000L * 60 * 60 * 24 * 3);
    }

    private void initTemperChartView() {
        // Each call discards the old chart view and creates a new LineChart, so all listeners,
        // limit lines and zoom state start fresh.
        mTemperChartContainer.removeAllViews();
        mTemperRecentTimePosition = 0;
        mTemperChartView = new LineChart(this);
        mTemperChartContainer.addView(mTemperChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Caps the visible x span at 72 hours in seconds (259,200), matching the three-day period.
        mTemperChartView.setVisibleXRangeMaximum(TEMPER_VIEW_PERIOD_HOUR);
        mTemperChartView.setBackgroundColor(getResources().getColor(R.color.body_background));
        mTemperChartView.setHighlightPerTapEnabled(true);
        mTemperChartView.setDoubleTapToZoomEnabled(false);
        mTemperChartView.setTouchEnabled(true);
        mTemperChartView.setDragEnabled(true);
        mTemperChartView.setScaleEnabled(true);
        mTemperChartView.setPinchZoom(false);
        mTemperChartView.setNoDataText(getString(R.string.no_info_for_last_info));
        mTemperChartView.setNoDataTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrey));
        mTemperChartView.getDescription().setEnabled(false);

        // Marker shows the tapped point's time label from mTemperXAxisMarkerViewStringFormat and
        // its value with unit.
        HealthMarkerView markerTemper = new HealthMarkerView(this, mTemperMarkerViewXAxisFormatter, mTemperMarkerViewYAxisFormatter);

        markerTemper.setChartView(mTemperChartView);
        mTemperChartView.setMarker(markerTemper);

        mTemperChartView.getLegend().setEnabled(false);

        XAxis xAxisTemper = mTemperChartView.getXAxis();
        xAxisTemper.setValueFormatter(mTemperXAxisFormatter);
        xAxisTemper.setDrawLabels(true);
        xAxisTemper.setDrawGridLines(true);
        xAxisTemper.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrayAlpha40));
        xAxisTemper.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisTemper.setTextColor(getResources().getColor(R.color.textLightGrey));
        xAxisTemper.setTextSize(10f);
        xAxisTemper.setDrawAxisLine(true);

        YAxis leftAxisTemper = mTemperChartView.getAxisLeft();
        leftAxisTemper.setValueFormatter(mTemperYAxisFormatter);
        leftAxisTemper.setTextColor(getResources().getColor(R.color.textBlack));
        leftAxisTemper.setTextSize(10f);
        leftAxisTemper.setDrawGridLines(false);
        leftAxisTemper.setDrawLabels(true);

        LineChart mChart = mTemperChartView;

        /* Setting for Left axis min/max values adjustment */
        AxisBase leftAxis = mChart.getAxisLeft();
        // Starting y range is the unit's default; setChartTemperData widens it later when readings
        // fall outside.
        leftAxis.setAxisMinimum(mTemperMinValue);
        leftAxis.setAxisMaximum(mTemperMaxValue);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);


        /* Setting for Bottom axis min/max values adjustment */
        AxisBase xAxis = mChart.getXAxis();
        // in unix time
        xAxis.setAxisMinimum(mPeriodStartMillis / 1000);
        // With the minimum set above, the x axis covers the period in seconds, the same scale as
        // the Entry x values.
        xAxis.setAxisMaximum(mPeriodEndMillis / 1000);

        // Draws guide lines for the default range now, so the empty chart already shows thresholds
        // and day boundaries.
        setTemperChartGuideLines(mTemperMinValue, mTemperMaxValue);
    }

    private void addNoDataTextView(ViewGroup parentLayout) {
        // Builds a centred "no info" label and appends it to the given section.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)Util.dpToPx(getApplicationContext(), 7);
        lp.bottomMargin = (int)Util.dpToPx(getApplicationContext(), 10);

        TextView tv = new TextView(this);
        // The fixed id lets removeNoDataTextView find and remove this label before a section is
        // redrawn.
        tv.setId(R.id.id_no_data);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.no_info_for_last_info);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_body));
        tv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrey));

        parentLayout.addView(tv);
    }

    private void removeNoDataTextView(ViewGroup parentLayout) {
        // Removes only the first view with that id; callers call this before adding a new label so
        // at most one is present.
        final View targetView = parentLayout.findViewById(R.id.id_no_data);
        if (targetView != null) {
            parentLayout.removeView(targetView);
        }
    }

    private void initPooChartView() {
        // Like the temperature chart, each call replaces the chart view. Dragging and scaling are
        // off because all points always fit on screen.
        mPooChartContainer.removeAllViews();
        mPooChartView = new LineChart(this);
        mPooChartContainer.addView(mPooChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPooChartView.setBackgroundColor(getResources().getColor(R.color.body_background));
        mPooChartView.setHighlightPerTapEnabled(true);
        mPooChartView.setDoubleTapToZoomEnabled(false);
        mPooChartView.setTouchEnabled(true);
        mPooChartView.setDragEnabled(false);
        mPooChartView.setScaleEnabled(false);
        mPooChartView.setPinchZoom(false);
        mPooChartView.setNoDataText(getString(R.string.no_info_for_last_info));
        mPooChartView.setNoDataTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrey));
        mPooChartView.getDescription().setEnabled(false);

        // Custom renderer draws x labels containing "\n" as two lines; the extra bottom offset
        // leaves room for the second line.
        mPooChartView.setXAxisRenderer(new TwoLineXAxisRenderer(mPooChartView.getViewPortHandler(), mPooChartView.getXAxis(), mPooChartView.getTransformer(YAxis.AxisDependency.LEFT)));
        mPooChartView.setExtraBottomOffset(15f);

        // Marker uses the same x labels as the axis and a y text that always includes minutes.
        HealthMarkerView markerPoo = new HealthMarkerView(this, mPooXAxisFormatter, mPooMarkerViewYAxisFormatter);

        markerPoo.setChartView(mPooChartView);
        mPooChartView.setMarker(markerPoo);

        mPooChartView.getLegend().setEnabled(false);

        XAxis xAxisPoo = mPooChartView.getXAxis();
        xAxisPoo.setValueFormatter(mPooXAxisFormatter);
        xAxisPoo.setDrawLabels(true);
        xAxisPoo.setDrawGridLines(true);
        xAxisPoo.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrayAlpha40));
        xAxisPoo.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisPoo.setTextColor(getResources().getColor(R.color.textLightGrey));
        xAxisPoo.setTextSize(10f);
        xAxisPoo.setDrawAxisLine(true);
        // Granularity 1 keeps x labels on whole indexes, which are the only keys in mPooChartMap.
        xAxisPoo.setGranularity(1f);

        YAxis leftAxisPoo = mPooChartView.getAxisLeft();
        leftAxisPoo.setValueFormatter(mPooYAxisFormatter);
        leftAxisPoo.setTextColor(getResources().getColor(R.color.textBlack));
        leftAxisPoo.setTextSize(10f);
        leftAxisPoo.setDrawGridLines(true);
        leftAxisPoo.setDrawLabels(true);
        leftAxisPoo.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrayAlpha40));
        // Dashed horizontal grid: 24 px drawn, 18 px gap, no phase.
        leftAxisPoo.enableGridDashedLine(24f, 18f, 0f);


        mPooChartView.getAxisRight().setEnabled(false);
    }

    private void setChartTemperData(@NonNull ArrayList<DailyRecordItem> dailyRecordItems) {
        // Resets the latest-reading position first, so an empty list leaves the zoomed view with
        // no anchor.
        mTemperRecentTimePosition = 0;
        removeNoDataTextView(mTemperLayout);
        // Null or empty input hides the chart and overview button and shows the "no info" label
        // instead.
        if (dailyRecordItems == null || dailyRecordItems.size() <= 0) {
            mTemperChartContainer.setVisibility(View.GONE);
            mBtTemperOverView.setVisibility(View.GONE);
            addNoDataTextView(mTemperLayout);
            return;
        }

        mBtTemperOverView.setVisibility(View.VISIBLE);
        mTemperChartContainer.setVisibility(View.VISIBLE);
        // Labels are rebuilt with the data so marker lookups match only the points plotted now.
        mTemperXAxisMarkerViewStringFormat = new HashMap<>();
        ArrayList<Entry> yVals = new ArrayList<>();
        float volumeUnitConverted;
        float minYValue = mTemperMinValue;
        float maxYValue = mTemperMaxValue;
        float recentTimePosition = 0;

        for (int i = 0; i < dailyRecordItems.size(); i++) {
            // Walks the list from its end, so with a latest-first list the entries are added
            // oldest first, in rising x order.
            DailyRecordItem item = dailyRecordItems.get(dailyRecordItems.size() - 1 - i); // Iterate from the oldest record
            // Chart x is the record time in seconds; the same value becomes the marker label key.
            final long xValue = item.getMillis() / TIME_UNIT;
            mCalendar.setTimeInMillis(item.getMillis());

            // Readings are converted into the current display unit before min, max and plotting.
            volumeUnitConverted = UnitUtils.convertTemperatureValue(
                    item.getAmount(),
                    item.getVolumeUnit());

            // Readings stored as zero or below (left empty) are not plotted, and they do not count
            // toward the min, max or latest point.
            if (item.getAmount() <= 0) {
                continue;
            }

            // Tracks the smallest reading. On the first index it takes the reading outright; later
            // the axis only widens, since the check further down compares against mTemperMinValue.
            if (i == 0 || minYValue > volumeUnitConverted) {
                minYValue = volumeUnitConverted;
            }

            if (i == 0 || maxYValue < volumeUnitConverted) {
                maxYValue = volumeUnitConverted;
            }

            // Keeps the largest x seen, which drawTemperChart uses to anchor the zoomed window.
            if (recentTimePosition == 0 || recentTimePosition < xValue) {
                recentTimePosition = xValue;
            }

            // Key is the float of xValue, the same float the Entry holds, so
            // mTemperMarkerViewXAxisFormatter finds it on tap.
            mTemperXAxisMarkerViewStringFormat.put((float)xValue,
                    EvvoLinUtils.getDayString(getApplicationContext(),
                            mCalendar.getTimeInMillis(),
                            "MM/dd HH:mm"));

            yVals.add(new Entry(xValue, volumeUnitConverted));
        }

        // Line and circle colour come from the database helper's colour for "temperature".
        int color = mDbHelper.getColorByKey(getApplicationContext(), "temperature");
        LineDataSet set = new LineDataSet(yVals, "temperature");

        set.setColor(color);
        set.setCircleColor(color);
        set.setLineWidth(2f);
        set.setCircleRadius(4f);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        set.setDrawValues(false);
        set.setHighLightColor(ContextCompat.getColor(this, R.color.md_orange_500));
        // From API 18 the fill uses the fade drawable; earlier versions get the line colour with
        // alpha 0x55.
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fade_temperature);
            set.setFillDrawable(drawable);
        } else {
            set.setFillColor(0x55000000 | (0xffffff & color));
        }

        LineData data;
        // After removeData the chart has no data, so the usual path makes a new LineData. A chart
        // still holding data would get this set added as another line.
        if (mTemperChartView.getData() != null) {
            // add the new data
            data = mTemperChartView.getData();
            data.addDataSet(set);
        } else {
            data = new LineData(set);
        }


        // Stored before setData so the following drawTemperChart sees the new anchor.
        mTemperRecentTimePosition = recentTimePosition;
        mTemperChartView.clearAllViewportJobs();
        mTemperChartView.setData(data);

        /* Setting for Left axis min/max values adjustment */
        if (minYValue < mTemperMinValue) {
            // Widens the axis to whole degrees. Example: lowest reading 34.6 °C under the default
            // 35.4 gives floor(34.6) = 34. The change stays in the field until setTemperatureUnit
            // runs again.
            mTemperMinValue = (float)Math.floor(Math.min(minYValue, mTemperMinValue));
        }

        if (maxYValue > mTemperMaxValue) {
            // Example: a 41.3 °C reading above 40.0 raises the axis maximum to ceil(41.3) = 42.
            mTemperMaxValue = (float)Math.ceil(Math.max(maxYValue, mTemperMaxValue));
        }
        AxisBase leftAxis = mTemperChartView.getAxisLeft();
        leftAxis.setAxisMinimum(mTemperMinValue);
        leftAxis.setAxisMaximum(mTemperMaxValue);

        /* Setting for vertical axis min/max values adjustment */
        AxisBase xAxis = mTemperChartView.getXAxis();
        xAxis.setAxisMinimum(mPeriodStartMillis / TIME_UNIT);
        xAxis.setAxisMaximum(mPeriodEndMillis / TIME_UNIT);

        // Passing whole numbers makes the guide lines start and end on whole degrees, e.g. 34 to
        // 42.
        setTemperChartGuideLines((int)mTemperMinValue, (int)mTemperMaxValue);
    }

    private void setMedicineListView(@NonNull ArrayList<DailyRecordItem> dailyRecordItems) {
        // Rows are rebuilt from scratch on each load, in list order.
        mMedicineListLayout.removeAllViews();
        if (dailyRecordItems == null || dailyRecordItems.size() <= 0) {
            addNoDataTextView(mMedicineListLayout);
            return;
        }

        Context context = getApplicationContext();
        Locale locale = Locale.getDefault();
        Calendar cal = Calendar.getInstance();

        View subView;

        View itemLayout;
        TextView dateTextView;
        TextView timeTextView;
        TextView amPmTextView;
        TextView titleTextView;
        TextView secondInfoTextView;
        TextView memoTextView;
        ImageView pictureView;

        String curDate = "";
        String dayString;
        String itemName;
        String text;

        for (DailyRecordItem dailyRecordItem : dailyRecordItems) {
            // Inflated without a parent; the row gets its layout params when added to the section.
            subView = LayoutInflater.from(context).inflate(R.layout.list_item_health, null, false);

            itemLayout = subView.findViewById(R.id.itemLayout);
            dateTextView = (TextView) subView.findViewById(R.id.tvDate);
            timeTextView = (TextView) subView.findViewById(R.id.tvTime);
            amPmTextView = (TextView) subView.findViewById(R.id.tvAmPm);
            titleTextView = (TextView) subView.findViewById(R.id.tvTitle);
            secondInfoTextView = (TextView) subView.findViewById(R.id.tvSecondInfo);
            memoTextView = (TextView) subView.findViewById(R.id.tvMemo);
            pictureView = (ImageView) subView.findViewById(R.id.ivPicture);

            cal.setTimeInMillis(dailyRecordItem.getMillis());

            dayString = EvvoLinUtils.getDayString(getApplicationContext(), dailyRecordItem.getMillis(), false);

            // Shows the date header only when the day changes from the row before. Example: two
            // doses on the same day show one header, above the first.
            if (dayString.equals(curDate)) {
                dateTextView.setVisibility(View.GONE);
            } else {
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(dayString);
            }

            text = EvvoLinUtils.getTimeDigitalClockString(context, cal, mIs24Format);
            timeTextView.setText(text);

            // In 12-hour mode the AM/PM text is separate; 24-hour mode blanks it so no stale text
            // remains.
            if (!mIs24Format) {
                text = EvvoLinUtils.getTimeAmPm(context, cal);
                amPmTextView.setText(text);
            } else {
                amPmTextView.setText("");
            }


            // Named items show their own name; others fall back to the display string for the
            // record type.
            if (TextUtils.isEmpty(dailyRecordItem.getItemName())) {
                itemName = mDbHelper.getStringByKey(context, dailyRecordItem.getType());
            } else {
                itemName = dailyRecordItem.getItemName();
            }
            titleTextView.setText(itemName);

            if (TextUtils.isEmpty(dailyRecordItem.getMemo())) {
                memoTextView.setVisibility(View.GONE);
            } else {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(dailyRecordItem.getMemo());
            }

            // INVISIBLE rather than GONE keeps the row layout aligned when there is no picture.
            if (TextUtils.isEmpty(dailyRecordItem.getImageId())) {
                pictureView.setVisibility(View.INVISIBLE);
            } else {
                pictureView.setVisibility(View.VISIBLE);
                showImageId(dailyRecordItem.getImageId(), Image.SIZE_TYPE_ICON, pictureView, true);
                // The tag carries the record to mShowPickerDialogClickListener, and only rows with
                // a picture get the listener.
                itemLayout.setTag(dailyRecordItem);
                itemLayout.setOnClickListener(mShowPickerDialogClickListener);
            }

            // Medicine rows have no second line.
            secondInfoTextView.setVisibility(View.GONE);

            mMedicineListLayout.addView(subView);
            curDate = dayString;
        }
    }

    /**
     * One poo-chart point: millis is the later time of the pair (or now for the first), interval
     * is the gap in whole minutes, and timeString is the x label.
     */
    private class PooChartItem {
        long millis;
        long interval;
        String timeString;
    }

    // Draw poo data only valid time interval
    // (1) first Poo (2) poo within MAX_POO_INTERVAL_LIMIT
    private void setChartPooData(@NonNull ArrayList<DailyRecordItem> dailyRecordItems) {
        // Clears the old "no info" label so a later empty result does not show two.
        removeNoDataTextView(mPooChartLayout);

        // Built fresh each time so the x formatters never see indexes from an earlier load.
        mPooChartMap = new HashMap<>();
        if (dailyRecordItems != null) {
            // Descending order: latest first
            Collections.sort(dailyRecordItems, new Comparator<DailyRecordItem>() {
                @Override
                public int compare(DailyRecordItem o1, DailyRecordItem o2) {
                    // Compares explicitly rather than subtracting longs, so results stay correct
                    // for any gap. Larger times sort first.
                    long o1Value = o1.getMillis();
                    long o2Value = o2.getMillis();
                    if (o1Value < o2Value) {
                        return 1;
                    } else if (o1Value > o2Value) {
                        return -1;
                    }
                    return 0;
                }
            });

            long curMillis;
            long prevMillis;
            long diffInMilli;
            for (int i = 0; i < dailyRecordItems.size(); i++) {
                curMillis = dailyRecordItems.get(i).getMillis();
                // The first gap is measured from the current time, so the newest point shows how
                // long ago the last record was.
                prevMillis = i == 0 ? System.currentTimeMillis() : dailyRecordItems.get(i - 1).getMillis();
                // Example, with now at 12:00 and records at 10:00, 07:00 and 03:00: the gaps are
                // 120, 180 and 240 minutes, keyed 1 to 3. A gap of 15 days or more stops the loop,
                // so older records are left out.
                diffInMilli = prevMillis - curMillis;


                // Stop once the interval reaches MAX_POO_INTERVAL_LIMIT
                if (diffInMilli >= MAX_POO_INTERVAL_LIMIT) {
                    break;
                }

                PooChartItem item = new PooChartItem();
                item.millis = prevMillis;
                // Milliseconds to whole minutes, truncated: 7,250,000 ms becomes 7250 s, then 120
                // min.
                item.interval = diffInMilli / TIME_UNIT / 60;

                // The newest point is labelled "now"; the others get "MM/dd" and "HH:mm" on two
                // lines for TwoLineXAxisRenderer.
                if (i == 0) {
                    item.timeString = getString(R.string.now);
                } else {
                    Date date = new Date(item.millis);
                    item.timeString = xDayFormat.format(date) + "\n" + xTimeFromat.format(date);
                }
                // generating X axis index in reverse order: latest index is 1
                mPooChartMap.put(i + 1, item);
            }
        }

        // Empty when there were no records or the newest record is already 15 or more days old.
        if (mPooChartMap.size() <= 0) {
            mPooChartContainer.setVisibility(View.GONE);
            addNoDataTextView(mPooChartLayout);
            return;
        }

        mPooChartContainer.setVisibility(View.VISIBLE);

        // Reversing key indexes to show latest poo as last (right-most)
        HashMap<Integer, PooChartItem> reversed = new HashMap<>();
        // Reverses the index order. With 3 entries, key k becomes 3 − k + 1, so the newest gap
        // (key 1) moves to index 3 and is drawn right-most.
        Iterator<Integer> keyIterator = mPooChartMap.keySet().iterator();
        int mapSize = mPooChartMap.size();
        Integer key;
        PooChartItem value;
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            value = mPooChartMap.get(key);
            reversed.put(mapSize - key + 1, value);
        }

        mPooChartMap = reversed; // update to reversed map

        // Creating data sets
        ArrayList<Entry> yVals = new ArrayList<>();

        long interval;
        long maxIntervalInMins = 0;
        long maxIntervalIndex = 0;

        // Adds one Entry per index with its gap in minutes and records the tallest gap for the y
        // range.
        for (Integer chartKey : mPooChartMap.keySet()) {
            int i = chartKey;
            interval = mPooChartMap.get(i).interval;
            if (maxIntervalInMins < interval) {
                maxIntervalInMins = interval;
            }

            // Set from each key visited, so the x maximum ends one past the key that iteration
            // reaches last.
            maxIntervalIndex = i + 1;
            yVals.add(new Entry(i, interval));
        }

        int color = mDbHelper.getColorByKey(getApplicationContext(), "diaper");
        // Semi-transparent copy of the line colour, used as fill before API 18.
        final int opaqueColor = 0xffffff & color | 0x55000000;
        final int colorOfCurrentPoo = ContextCompat.getColor(getApplicationContext(), R.color.diaper_400);
        LineDataSet set = new LineDataSet(yVals, "diaper");

        final int dataSize = yVals.size();
        int[] colors = new int[yVals.size()];
        int[] circleColors = new int[yVals.size()];
        for (int i = 0; i < yVals.size(); i++) {
            // Colours follow yVals order. The last entry gets the current-poo colour for both line
            // and circle; the one before it gets that colour for its line segment only.
            if (i == dataSize - 2) {
                colors[i] = colorOfCurrentPoo;
                circleColors[i] = color;
            } else if (i == dataSize - 1) {
                colors[i] = colorOfCurrentPoo;
                circleColors[i] = colorOfCurrentPoo;
            } else {
                colors[i] = color;
                circleColors[i] = color;
            }
        }
        set.setColors(colors);
        set.setCircleColors(circleColors);
        // Values are drawn above the points as gap text without minutes when the gap exceeds a
        // day.
        set.setDrawValues(true);
        set.setValueFormatter(mPooValueFormatter);

        set.setLineWidth(2f);
        set.setCircleRadius(4f);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        set.setValueTextSize(8.5f);
        set.setValueTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrey));
        set.setHighLightColor(ContextCompat.getColor(this, R.color.md_orange_500));

        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fade_diaper);
            set.setFillDrawable(drawable);
        } else {
            set.setFillColor(opaqueColor);
        }

        LineData data;
        if (mPooChartView.getData() != null) {
            // add the new data
            data = mPooChartView.getData();
            data.addDataSet(set);
        } else {
            data = new LineData(set);
        }

        // Clears pending viewport jobs before new data, so queued moves from an old load do not
        // apply.
        mPooChartView.clearAllViewportJobs();
        mPooChartView.setData(data);

        // Y axis starts at zero minutes and its top is picked from the tallest gap.
        setChartPooYAxisRange(0, maxIntervalInMins);

        /* Setting for vertical axis min/max values adjustment */
        AxisBase xAxis = mPooChartView.getXAxis();
        // Index 0 is left free so the first point is not drawn on the left edge.
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(maxIntervalIndex);
    }

    // Values are in minutes; picks the smallest axis maximum that keeps some headroom above maxYValue
    private void setChartPooYAxisRange(long minYValue, long maxYValue) {
        // Picks the first step whose 96% mark is above the tallest gap. Example: a 100-minute gap
        // fails 57.6 but passes 115.2, giving a 120 maximum with 3 forced labels at 0, 60 and 120.
        long axisMax;
        long granularity;
        int labelCount;

        if (maxYValue < 60 * 0.96) {
            axisMax = 60;
            labelCount = 7;
            granularity = 10;
        } else if (maxYValue < 120 * 0.96) {
            axisMax = 120;
            labelCount = 3;
            granularity = 60;
        } else if (maxYValue < 180 * 0.96) {
            axisMax = 180;
            labelCount = 4;
            granularity = 60;
        } else if (maxYValue < 240 * 0.96) {
            axisMax = 240;
            labelCount = 5;
            granularity = 60;
        } else if (maxYValue < 360 * 0.96) {
            axisMax = 360;
            labelCount = 7;
            granularity = 60;
        } else if (maxYValue < 480 * 0.96) {
            axisMax = 480;
            labelCount = 5;
            granularity = 120;
        } else if (maxYValue < 720 * 0.96) {
            axisMax = 720;
            labelCount = 7;
            granularity = 120;
        } else if (maxYValue < 1080 * 0.96) {
            axisMax = 1080;
            labelCount = 7;
            granularity = 180;
        } else if (maxYValue < 1440 * 0.96) {
            axisMax = 1440;
            labelCount = 7;
            granularity = 240;
        } else if (maxYValue < 2880 * 0.96) {
            axisMax = 2880;
            labelCount = 3;
            granularity = 1440;
        } else if (maxYValue < 4320 * 0.96) {
            axisMax = 4320;
            labelCount = 4;
            granularity = 1440;
        } else if (maxYValue < 5760 * 0.96) {
            axisMax = 5760;
            labelCount = 5;
            granularity = 1440;
        } else if (maxYValue < 7200 * 0.96) {
            axisMax = 7200;
            labelCount = 6;
            granularity = 1440;
        } else if (maxYValue < 8640 * 0.96) {
            axisMax = 8640;
            labelCount = 7;
            granularity = 1440;
        } else if (maxYValue < 11520 * 0.96) {
            axisMax = 11520;
            labelCount = 5;
            granularity = 2880;
        } else if (maxYValue < 14400 * 0.96) {
            axisMax = 14400;
            labelCount = 6;
            granularity = 2880;
        } else if (maxYValue < 17280 * 0.96) {
            axisMax = 17280;
            labelCount = 7;
            granularity = 2880;
        } else { // Max is 360 hours
            // Fallback for gaps near or beyond 16.6 days; gaps stop under 15 days, so this tops
            // out at 21,600 minutes.
            axisMax = 21600;
            labelCount = 6;
            granularity = 4320;
        }

        AxisBase leftAxis = mPooChartView.getAxisLeft();
        // Both bounds are in minutes; mPooYAxisFormatter turns them into day, hour or minute
        // labels.
        leftAxis.setAxisMinimum(minYValue);
        leftAxis.setAxisMaximum(axisMax);

        leftAxis.setGranularity(granularity);
        // Forcing the label count spaces labels evenly, e.g. 7 labels on a 60 maximum lands every
        // 10 minutes.
        leftAxis.setLabelCount(labelCount, true);
    }

    private void setPooListView(@NonNull ArrayList<DailyRecordItem> dailyRecordItems) {
        // Unlike the other sections, an empty list adds no "no info" label here, since the poo
        // chart shows one.
        mPooListLayout.removeAllViews();
        if (dailyRecordItems == null || dailyRecordItems.size() <= 0) {
            return;
        }

        Context context = getApplicationContext();
        Calendar cal = Calendar.getInstance();

        View subView;

        View itemLayout;
        TextView dateTextView;
        TextView timeTextView;
        TextView amPmTextView;
        TextView titleTextView;
        TextView secondInfoTextView;
        TextView memoTextView;
        ImageView pictureView;
        ImageView moreInfoView;

        String curDate = "";
        String dayString;
        String itemName;
        String text;

        // Gaps start from the current time, as in setChartPooData, so the list and chart end at
        // the same record.
        long prevMillis = System.currentTimeMillis();
        long curMillis;

        for (DailyRecordItem dailyRecordItem : dailyRecordItems) {
            // Assumes latest-first order, which setChartPooData gives by sorting the shared list
            // in place. The first gap of 15 days or more returns, leaving only the rows added so
            // far.
            curMillis = dailyRecordItem.getMillis();

            // If previous poo records exceed the MAX_POO_INTERVAL_LIMIT, stop adding
            if (Math.abs(prevMillis - curMillis) >= MAX_POO_INTERVAL_LIMIT) {
                return;
            }

            subView = LayoutInflater.from(context).inflate(R.layout.list_item_health, null, false);

            itemLayout = subView.findViewById(R.id.itemLayout);
            dateTextView = (TextView) subView.findViewById(R.id.tvDate);
            timeTextView = (TextView) subView.findViewById(R.id.tvTime);
            amPmTextView = (TextView) subView.findViewById(R.id.tvAmPm);
            titleTextView = (TextView) subView.findViewById(R.id.tvTitle);
            secondInfoTextView = (TextView) subView.findViewById(R.id.tvSecondInfo);
            memoTextView = (TextView) subView.findViewById(R.id.tvMemo);
            pictureView = (ImageView) subView.findViewById(R.id.ivPicture);
            moreInfoView = (ImageView) subView.findViewById(R.id.ivMoreInfo);

            cal.setTimeInMillis(dailyRecordItem.getMillis());

            dayString = EvvoLinUtils.getDayString(getApplicationContext(), dailyRecordItem.getMillis(), false);

            if (dayString.equals(curDate)) {
                dateTextView.setVisibility(View.GONE);
            } else {
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(dayString);
            }

            text = EvvoLinUtils.getTimeDigitalClockString(context, cal, mIs24Format);
            timeTextView.setText(text);

            if (!mIs24Format) {
                text = EvvoLinUtils.getTimeAmPm(context, cal);
                amPmTextView.setText(text);
            } else {
                amPmTextView.setText("");
            }

            // A waste value of exactly "both" gets the combined title; any other value, null
            // included, is shown as feces.
            if ("both".equals(dailyRecordItem.getWaste())) {
                itemName = getString(R.string.both_urine_and_feces_title);
            } else {
                itemName = getString(R.string.feces);
            }
            titleTextView.setText(itemName);

            if (TextUtils.isEmpty(dailyRecordItem.getMemo())) {
                memoTextView.setVisibility(View.GONE);
            } else {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(dailyRecordItem.getMemo());
            }

            secondInfoTextView.setVisibility(View.GONE);

            if (TextUtils.isEmpty(dailyRecordItem.getImageId())) {
                pictureView.setVisibility(View.INVISIBLE);
            } else {
                pictureView.setVisibility(View.VISIBLE);
                showImageId(dailyRecordItem.getImageId(), Image.SIZE_TYPE_ICON, pictureView, true);
                itemLayout.setTag(dailyRecordItem);
                itemLayout.setOnClickListener(mShowPickerDialogClickListener);
            }

            // Poo colour is stored as hex digits without "#"; the prefix is added before
            // Color.parseColor tints the indicator.
            if (TextUtils.isEmpty(dailyRecordItem.getPooColor())) {
                moreInfoView.setVisibility(View.INVISIBLE);
            } else {
                moreInfoView.setVisibility(View.VISIBLE);
                moreInfoView.setColorFilter(Color.parseColor("#" + dailyRecordItem.getPooColor()));
            }

            mPooListLayout.addView(subView);
            curDate = dayString;
            // Moves the reference to this record so the next check measures the gap between two
            // records.
            prevMillis =curMillis;
        }
    }

    private void setHospitalListView(@NonNull ArrayList<DailyRecordItem> dailyRecordItems) {
        // Hospital rows follow the list order from the sync and show at most one date header per
        // day.
        mHospitalListLayout.removeAllViews();

        if (dailyRecordItems == null || dailyRecordItems.size() <= 0) {
            addNoDataTextView(mHospitalListLayout);
            return;
        }

        Context context = getApplicationContext();
        Calendar cal = Calendar.getInstance();


        View subView;

        View itemLayout;
        TextView dateTextView;
        TextView timeTextView;
        TextView amPmTextView;
        TextView titleTextView;
        TextView secondInfoTextView;
        TextView memoTextView;
        ImageView pictureView;

        String curDate = "";
        String dayString;
        String itemName;
        String text;

        for (DailyRecordItem dailyRecordItem : dailyRecordItems) {
            subView = LayoutInflater.from(context).inflate(R.layout.list_item_health, null, false);

            itemLayout = subView.findViewById(R.id.itemLayout);
            dateTextView = (TextView) subView.findViewById(R.id.tvDate);
            timeTextView = (TextView) subView.findViewById(R.id.tvTime);
            amPmTextView = (TextView) subView.findViewById(R.id.tvAmPm);
            titleTextView = (TextView) subView.findViewById(R.id.tvTitle);
            secondInfoTextView = (TextView) subView.findViewById(R.id.tvSecondInfo);
            memoTextView = (TextView) subView.findViewById(R.id.tvMemo);
            pictureView = (ImageView) subView.findViewById(R.id.ivPicture);

            cal.setTimeInMillis(dailyRecordItem.getMillis());

            dayString = EvvoLinUtils.getDayString(getApplicationContext(), dailyRecordItem.getMillis(), false);

            if (dayString.equals(curDate)) {
                dateTextView.setVisibility(View.GONE);
            } else {
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText(dayString);
            }


            text = EvvoLinUtils.getTimeDigitalClockString(context, cal, mIs24Format);
            timeTextView.setText(text);

            if (!mIs24Format) {
                text = EvvoLinUtils.getTimeAmPm(context, cal);
                amPmTextView.setText(text);
            } else {
                amPmTextView.setText("");
            }


            // The title uses the hospital type's display string when present, else the general
            // record type.
            if (!TextUtils.isEmpty(dailyRecordItem.getHospitalType())) {
                itemName = mDbHelper.getStringByKey(context, dailyRecordItem.getHospitalType());
            } else {
                itemName = mDbHelper.getStringByKey(context, dailyRecordItem.getType());
            }
            titleTextView.setText(itemName);


            if (TextUtils.isEmpty(dailyRecordItem.getMemo())) {
                memoTextView.setVisibility(View.GONE);
            } else {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(dailyRecordItem.getMemo());
            }

            if (TextUtils.isEmpty(dailyRecordItem.getHospitalDetails())) {
                secondInfoTextView.setVisibility(View.GONE);
            } else {
                // Details are JSON parsed into OptionHospital. The second line joins, with ", ",
                // the visit reason, the visit duration and the hospital or doctor.
                OptionHospital optionHospital = new Gson().fromJson(dailyRecordItem.getHospitalDetails(), OptionHospital.class);


                StringBuffer strBuf = new StringBuffer();
                itemName = !TextUtils.isEmpty(optionHospital.getVisit_reason()) ? optionHospital.getVisit_reason() : "";
                if (!TextUtils.isEmpty(itemName)) {
                    strBuf.append(itemName);
                }

                // Duration is end minus start. Example: 5,400,000 ms is 90 minutes, shown by
                // getPooIntervalString as 1 hour 30 minutes; zero or negative durations are left
                // out.
                final long endMillis = dailyRecordItem.getEndMillis();
                final long startMillis = dailyRecordItem.getMillis();
                final long diff = endMillis - startMillis;

                itemName = diff > 0 ? getPooIntervalString(diff, true) : "";
                if (!TextUtils.isEmpty(itemName)) {
                    if (strBuf.length() > 0) {
                        itemName = ", " + itemName;
                    }
                    strBuf.append(itemName);
                }

                // Both names present gives "hospital/doctor"; otherwise whichever one exists, or
                // nothing.
                if (!TextUtils.isEmpty(optionHospital.getHospital_name())
                        && !TextUtils.isEmpty(optionHospital.getDoctor())) {
                    itemName = optionHospital.getHospital_name() + "/" + optionHospital.getDoctor();
                } else if (!TextUtils.isEmpty(optionHospital.getHospital_name())) {
                    itemName = optionHospital.getHospital_name();
                } else if (!TextUtils.isEmpty(optionHospital.getDoctor())) {
                    itemName = optionHospital.getDoctor();
                } else {
                    itemName = "";
                }
                if (!TextUtils.isEmpty(itemName)) {
                    if (strBuf.length() > 0) {
                        itemName = ", " + itemName;
                    }
                    strBuf.append(itemName);
                }

                // When every piece was empty the line stays hidden instead of showing a blank row.
                if (strBuf.length() <= 0) {
                    secondInfoTextView.setVisibility(View.GONE);
                } else {
                    secondInfoTextView.setText(strBuf.toString());
                    secondInfoTextView.setVisibility(View.VISIBLE);
                }
            }



            if (TextUtils.isEmpty(dailyRecordItem.getImageId())) {
                pictureView.setVisibility(View.INVISIBLE);
            } else {
                pictureView.setVisibility(View.VISIBLE);
                showImageId(dailyRecordItem.getImageId(), Image.SIZE_TYPE_ICON, pictureView, true);
                itemLayout.setTag(dailyRecordItem);
                itemLayout.setOnClickListener(mShowPickerDialogClickListener);
            }

            mHospitalListLayout.addView(subView);
            curDate = dayString;
        }
    }

    // It shows graph based on mPeriodEndMillis
    private void setTemperChartGuideLines(float minValue, float maxValue) {
        // Draws horizontal threshold lines for each whole degree from min to max, then one
        // vertical line per day back from the period end.
        int color = ContextCompat.getColor(this, R.color.textGrey);

        // Anything other than "F" counts as Celsius, including an empty unit.
        boolean isCelsiusUnit = !("F".equals(mTemperUnit));
        int hGuideLineCount = 0;
        // The value is truncated at the top of each pass, so fractional bounds still land on whole
        // degrees. Example: 35.4 to 40.0 in Celsius gives lines at 35 through 40.
        for (float value = minValue; (int)value <= (int)maxValue; value += mTemperGranularity) {
            // Guide lines are drawn on whole degrees
            value = (int) value;
            // Fahrenheit draws only even degrees, matching its 2-degree label granularity.
            // Example: 95 to 104 gives lines at 96, 98, 100, 102 and 104.
            if (isCelsiusUnit || (int) value % 2 == 0) {
                if (value >= mTemperGuideWarning) {
                    color = ContextCompat.getColor(this, R.color.md_red_800);
                } else if (value >= mTemperGuideAttention) {
                    color = ContextCompat.getColor(this, R.color.md_orange_800);
                } else if (value > mTemperGuideDefault) {
                    color = ContextCompat.getColor(this, R.color.md_grey_400);
                } else {
                    color = ContextCompat.getColor(this, R.color.md_blue_800);
                }
                // Colour example for Celsius: 35 is not above the 35 default, so it is blue; 36
                // and 37 are grey, 38 and 39 orange, and 40 red.
                setChartHorizontalGuideLine(mTemperChartView, UnitUtils.convertTemperatureValue(value, mTemperUnit), "", color);
                hGuideLineCount++;
            }
        }

        AxisBase leftAxis = mTemperChartView.getAxisLeft();
        leftAxis.setGranularityEnabled(true);
        // Label count equals the number of guide lines drawn, so labels and lines line up.
        leftAxis.setGranularity(isCelsiusUnit ? 1f : 2f);
        leftAxis.setLabelCount(hGuideLineCount);

        /* Drawing vertical guide line */
        Calendar calendar = Calendar.getInstance();

        // Starts at the period end and steps back a day at a time while still after the period
        // start. Three days gives three or four day-boundary lines.
        calendar.setTimeInMillis(mPeriodEndMillis);
        long curStartSec;

        color = ContextCompat.getColor(this, R.color.textGrayAlpha60);
        // The start of each day is scaled by TIME_UNIT to match the seconds on the x axis, and
        // that day's string is its label.
        while (calendar.getTimeInMillis() > mPeriodStartMillis) {
            curStartSec = EvvoLinUtils.getStartOfDay(calendar);
            setChartVerticalGuildeLine(mTemperChartView, curStartSec / TIME_UNIT, EvvoLinUtils.getDayString(
                    HealthReportActivity.this,
                    curStartSec), color);

            // Steps the calendar back one day; the loop ends once it reaches the period start.
            calendar = EvvoLinUtils.setDaysBefore(calendar, 1);
        }

    }

    /**
     * Synchronized on the activity, like the other draw methods, so redraws from the button and
     * from the sync callback do not interleave.
     */
    private synchronized void refreshTemperChart() {
        refreshTemperOverviewButton();

        drawTemperChart();
    }

    private synchronized void drawPooChart() {
        // Resets zoom, then makes the chart recompute from its data and redraw.
        mPooChartView.fitScreen();
        mPooChartView.notifyDataSetChanged();
        mPooChartView.invalidate();
    }

    private synchronized void drawTemperChart() {
        // Resets zoom first, so the partview zoom below is applied from a known 1x state rather
        // than stacking on earlier zooms.
        mTemperChartView.fitScreen();


        AxisBase xAxisTemper = mTemperChartView.getXAxis();
        // Overview labels every 12 hours with up to 6 labels and lighter grid lines.
        if (mIsTemperOverview) {
            xAxisTemper.setDrawGridLines(true);
            xAxisTemper.setGranularityEnabled(true);
            xAxisTemper.setLabelCount(6, false);
            xAxisTemper.setGranularity(TEMPER_GRANULARITY_OVERVIEW);
            xAxisTemper.setGridLineWidth(0.4f);
            xAxisTemper.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrayAlpha30));
            mTemperChartView.moveViewToX(mPeriodStartMillis);
        } else {
            xAxisTemper.setDrawGridLines(true);
            xAxisTemper.setGranularityEnabled(true);
            xAxisTemper.setLabelCount(4, false);
            xAxisTemper.setGranularity(TEMPER_GRANULARITY_PARTVIEW);
            xAxisTemper.setGridLineWidth(0.6f);
            xAxisTemper.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrayAlpha40));

            // Partview zooms 3x horizontally, so the 72-hour span shows about 24 hours.
            mTemperChartView.zoom(3.0f, 1f, 0, 0);
            float axisMin = xAxisTemper.getAxisMinimum();
            float axisMax = xAxisTemper.getAxisMaximum();

            // The window's left edge is 22 hours before the latest reading, not before the axis
            // minimum. Example: a reading 2 h before the period end puts the left edge 24 h before
            // the end.
            final float diff = 60f * 60f * 22f;
            axisMin = mTemperRecentTimePosition - diff;
            axisMin = axisMin < xAxisTemper.getAxisMinimum() ? xAxisTemper.getAxisMinimum() : axisMin;

            // The left edge may not pass the axis maximum minus 24 hours, so the window never runs
            // past the period end.
            final float diff2 = 60f * 60f * 24f;
            axisMax = axisMax - diff2;
            axisMin = axisMin > axisMax ? axisMax : axisMin;

            mTemperChartView.moveViewToX(axisMin);

        }
        // Recomputes and redraws after axis and viewport changes so both take effect.
        mTemperChartView.notifyDataSetChanged();
        mTemperChartView.invalidate();
    }

    private void refreshTemperOverviewButton() {
        // The button names the mode a tap switches to.
        if (mIsTemperOverview) {
            mBtTemperOverView.setText(R.string.partview);
        } else {
            mBtTemperOverView.setText(R.string.overview);
        }
    }

    /**
     * Summary texts first, then both charts, so the charts redraw with data already set by the
     * section builders.
     */
    private synchronized void refreshUI() {
        setLastInfo();
        refreshTemperOverviewButton();

        drawTemperChart();
        drawPooChart();
    }

    private void setLastInfo() {
        setRecentTemperatureInfo();
        setRecentMedicineInfo();
    }

    private void setRecentMedicineInfo() {
        // Defaults to "no info" with no time when the list is missing or empty.
        String text = getString(R.string.no_info_for_last_info);
        String timeAgoInfo = "";
        if (mActivityMap != null && mActivityMap.get("medicine") != null) {
            ArrayList<DailyRecordItem> dailyRecordItems = mActivityMap.get("medicine");
            DailyRecordItem item;
            // Takes the first item as the latest, relying on the sync's list order.
            item = dailyRecordItems.size() <= 0 ? null : dailyRecordItems.get(0);

            if (item != null) {
                if (!TextUtils.isEmpty(item.getItemName())) {
                    text = item.getItemName();
                } else {
                    text = mDbHelper.getStringByKey(getApplicationContext(), "medicine");
                }

                // Age is measured from the period end, not the current time.
                timeAgoInfo = "(" + getTimeAgoString(item.getMillis()) + ")";
            }
        }

        mtvRecentMedicine.setText(text);
        mtvRecentMedicineTimeAgo.setText(timeAgoInfo);
    }

    private void setRecentTemperatureInfo() {
        // Text, colour and age stay at "no info", grey and blank unless a positive reading exists.
        String text = getString(R.string.no_info_for_last_info);
        String timeAgoInfo = "";

        int color = ContextCompat.getColor(getApplicationContext(), R.color.textGrey);

        float volume;
        if (mActivityMap != null && mActivityMap.get("temperature") != null) {
            ArrayList<DailyRecordItem> dailyRecordItems = mActivityMap.get("temperature");
            DailyRecordItem item = null;

            // Skips readings of zero or below, matching the chart, which does not plot them
            // either.
            for (int i = 0; i < dailyRecordItems.size(); i++) {
                volume = dailyRecordItems.get(i).getAmount();
                if (volume > 0) {
                    item = dailyRecordItems.get(i);
                    break;
                }
            }

            if (item != null) {
                volume = item.getAmount();
                volume = UnitUtils.convertTemperatureValue(volume, item.getVolumeUnit());
                text = getString(R.string.format_float_value_and_unit_d_point_1, volume, mTemperUnitString);
                timeAgoInfo = "(" + getTimeAgoString(item.getMillis()) + ")";
                // Example in Celsius: 38.4 is below 40 but at least 38, so orange; 36.5 is at
                // least 35, so grey; 34.8 is blue.
                if (volume >= mTemperGuideWarning) {
                    color = ContextCompat.getColor(getApplicationContext(), R.color.md_red_800);
                } else if (volume >= mTemperGuideAttention) {
                    color = ContextCompat.getColor(getApplicationContext(), R.color.md_orange_800);
                } else if (volume >= mTemperGuideDefault) {
                    // no change in color
                    color = ContextCompat.getColor(getApplicationContext(), R.color.textGrey);
                } else {
                    color = ContextCompat.getColor(getApplicationContext(), R.color.md_blue_800);
                }
            }
        }

        mtvRecentTemper.setText(text);
        mtvRecentTemper.setTextColor(color);
        mtvRecentTemperTimeAgo.setText(timeAgoInfo);
    }

    private String getTimeAgoString(long millis) {
        // Age relative to mPeriodEndMillis. Future times clamp to zero and read as "just now".
        long leftMillis = mPeriodEndMillis - millis;

        if (leftMillis < 0) {
            leftMillis = 0;
        }

        // Example: 9,000,000 ms gives 2 hours and 150 − 120 = 30 minutes, so the hours-and-minutes
        // form is used.
        long leftHours = leftMillis / (60 * 60 * 1000);
        long leftMinutes = leftMillis / (60 * 1000) - (leftHours * 60);

        final String format;
        // Under one minute shows the "just now" text; whole hours with no minutes use the
        // hours-only form.
        if (leftMinutes < 1 && leftHours == 0) {
            format = getString(R.string.last_item_right_ago);
        } else if (leftHours > 0) {
            if (leftMinutes < 1) {
                format = String.format(getString(R.string.last_item_n_hours_ago), leftHours);
            } else {
                format = String.format(getString(R.string.last_item_n_hours_n_minutes_ago), leftHours, leftMinutes);
            }
        } else {
            format = String.format(getString(R.string.last_item_n_minutes_ago), leftMinutes);
        }

        return format;
    }

    private String getTemperFormattedStringWithUnit(float value) {
        // Formats a temperature with one decimal and the current unit label, for axis labels and
        // markers.
        return getString(R.string.format_float_value_and_unit_d_point_1, value, mTemperUnitString);
    }

    private String getPooYAxisString(long intervalInMilli) {
        // Axis labels show only the largest non-zero unit. Example: 1500 minutes is 1 day and 1
        // hour, shown as "1 day".
        int totalPooIntervalInMins = (int) (intervalInMilli / TIME_UNIT / 60);
        int pooIntervalDays = totalPooIntervalInMins / (60 * 24);
        int pooIntervalHours = (totalPooIntervalInMins - (pooIntervalDays * 24 * 60)) / 60;
        int pooIntervalMins = (totalPooIntervalInMins - (pooIntervalDays * 24 * 60)) - (pooIntervalHours * 60);

        if (pooIntervalDays > 0) {
            return getString(R.string.health_poo_format_n_days, pooIntervalDays);
        } else if (pooIntervalHours > 0) {
            return getString(R.string.health_poo_format_n_hours, pooIntervalHours);
        }

        return getString(R.string.health_poo_format_n_minutes, pooIntervalMins);
    }

    private String getPooIntervalString(long intervalInMilli, boolean minuteRequired) {
        // Splits the gap into days, hours and minutes. Example: 1565 minutes is 1 day, 2 hours and
        // 5 minutes.
        int totalPooIntervalInMins = (int) (intervalInMilli / TIME_UNIT / 60);
        int pooIntervalDays = totalPooIntervalInMins / (60 * 24);
        int pooIntervalHours = (totalPooIntervalInMins - (pooIntervalDays * 24 * 60)) / 60;
        int pooIntervalMins = (totalPooIntervalInMins - (pooIntervalDays * 24 * 60)) - (pooIntervalHours * 60);

        // With days present, zero parts are dropped. When all three are non-zero, minutes appear
        // only if minuteRequired; the example above shows 1 day 2 hours when it is false.
        if (pooIntervalDays > 0) {
            if (pooIntervalHours == 0 && pooIntervalMins == 0) {
                return getString(R.string.health_poo_format_n_days, pooIntervalDays);
            } else if (pooIntervalHours == 0) {
                return getString(R.string.health_poo_format_n_days_n_minutes, pooIntervalDays, pooIntervalMins);
            } else if (pooIntervalMins == 0) {
                return getString(R.string.health_poo_format_n_days_n_hours, pooIntervalDays, pooIntervalHours);
            } else if (minuteRequired) {
                return getString(R.string.health_poo_format_n_days_n_hours_n_minutes, pooIntervalDays, pooIntervalHours, pooIntervalMins);
            }
            return getString(R.string.health_poo_format_n_days_n_hours, pooIntervalDays, pooIntervalHours);
        }

        // Under a day, hours and minutes are shown with any zero part dropped. Zero minutes under
        // an hour still prints as 0 minutes.
        if (pooIntervalHours == 0) {
            return getString(R.string.health_poo_format_n_minutes, pooIntervalMins);
        } else if (pooIntervalMins == 0) {
            return getString(R.string.health_poo_format_n_hours, pooIntervalHours);
        }

        return getString(R.string.health_poo_format_n_hours_n_minutes, pooIntervalHours, pooIntervalMins);
    }

    private void setChartHorizontalGuideLine(LineChart lineChart, float value, String label, int color) {
        // Dashed threshold line: 16 px drawn, 5 px gap, attached to the left axis.
        LimitLine hGuideLine = new LimitLine(value, label);
        hGuideLine.enableDashedLine(16, 5, 0);
        hGuideLine.setLineWidth(1f);
        hGuideLine.setLineColor(color);

        lineChart.getAxisLeft().addLimitLine(hGuideLine);
    }

    private void setChartVerticalGuildeLine(LineChart lineChart, long value, String label, int color) {
        // Solid vertical line on the x axis with its label at the lower right.
        LimitLine vGuideLine = new LimitLine(value, label);
        vGuideLine.setLineWidth(CHART_WIDTH_GUIDE_LINE);
        vGuideLine.setLineColor(color);

        vGuideLine.setTextSize(11f);
        vGuideLine.setTextColor(ContextCompat.getColor(this, R.color.textLightGrey));
        vGuideLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.addLimitLine(vGuideLine);
    }

    private void removeData(LineChart lineChart) {
        // Removes every data set from last to first, clears the chart and drops all limit lines,
        // so the next draw does not repeat guide lines. A chart without data is left as is.
        LineData data = lineChart.getData();

        if (data == null) {
            return;
        }

        // Removing from the end keeps the remaining indexes valid on each pass.
        while (data.getDataSetCount() > 0) {
            ILineDataSet set = data.getDataSetByIndex(data.getDataSetCount() - 1);
            data.removeDataSet(set);
        }

        // clear() empties the chart's data; limit lines live on the axes, so they are removed
        // separately.
        lineChart.clear();
        lineChart.getAxisLeft().removeAllLimitLines();
        lineChart.getXAxis().removeAllLimitLines();
    }


    // Poo Tooltip helpers

    private void showTooltipForPoo(View anchorView) {
        // Tooltip below the info icon, up to 300 dp wide, closed by any touch, with its text from
        // health_poo_info_desc.
        Tooltip.TooltipView tooltipView =
                Tooltip.make(this,
                        new Tooltip.Builder(TOOLTIP_ID_POO_INFO)
                                .withStyleId(R.style.ToolTipAltStyle)
                                .maxWidth((int) Util.dpToPx(getApplicationContext(), 300))
                                .anchor(anchorView, Tooltip.Gravity.BOTTOM)
                                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                                .showDelay(100)
                                .fadeDuration(300)
                                .activateDelay(1000)
                                .text(getString(R.string.health_poo_info_desc))
                                .withArrow(true)
                                .withOverlay(false)
                                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                                .withCallback(new Tooltip.Callback() {
                                    @Override
                                    public void onTooltipShown(Tooltip.TooltipView view) {

                                    }

                                    @Override
                                    public void onTooltipHidden(Tooltip.TooltipView view) {

                                    }

                                    @Override
                                    public void onTooltipFailed(Tooltip.TooltipView view) {

                                    }

                                    @Override
                                    public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {

                                        // Only a user close allows the tooltip to open again; a
                                        // close for other reasons keeps the flag set.
                                        if (fromUser) {
                                            mIsPooTooltipShown = false;
                                        }
                                    }
                                })
                                .build()
                );
        tooltipView.show();
    }

    @Override
    protected int getCurrentNavItemID() {
        // Health entry id returned to BaseActivity as this screen's navigation item.
        return R.id.health;
    }


    /**
     *
     * Temperature Constants
     *
     * *******************************************************************************************
     */
    private static final int TEMPER_GRANULARITY_OVERVIEW = 60 * 60 * 12; // 12 hours
    /**
     * X granularities in seconds: 43,200 for overview labels and 21,600 for partview labels.
     */
    private static final int TEMPER_GRANULARITY_PARTVIEW = 60 * 60 * 6; // 6 hours

    /**
     * 259,200 seconds, the widest x span the temperature chart shows at once.
     */
    private static final int TEMPER_VIEW_PERIOD_HOUR = 60 * 60 * 72; // 72 hours


    /**
     * *******************************************************************************************
     *
     * X, Y Axis formatter
     *
     * *******************************************************************************************
     */

    private SimpleDateFormat xTimeFromat = new SimpleDateFormat("HH:mm");
    /**
     * Date and time formats for the two-line poo-chart labels.
     */
    private SimpleDateFormat xDayFormat = new SimpleDateFormat("MM/dd");

    /**
     * A label time within five minutes of a whole hour snaps to that hour.
     */
    private long FLOOR_CEIL_MARGIN = 1000L * 60 * 5;
    private long HOUR_ROUND = 1000L * 60 * 60;
    /**
     * Rounds the x seconds to a whole hour when close to one. Example: 14:03 becomes 14:00, 14:57
     * becomes 15:00, and 14:30 stays as it is.
     */
    IAxisValueFormatter mTemperXAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            long millis = (long)value * TIME_UNIT;
            long dur = millis % HOUR_ROUND;

            if (dur <= FLOOR_CEIL_MARGIN) {
                millis -= dur;
            } else if (dur >= HOUR_ROUND - FLOOR_CEIL_MARGIN) {
                millis -= dur;
                millis += HOUR_ROUND;
            }
            return xTimeFromat.format(new Date(millis));
        }
    };

    /**
     * Marker x label comes from the map built in setChartTemperData; points not in the map get an
     * empty string.
     */
    IAxisValueFormatter mTemperMarkerViewXAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            final String defaultValue = "";
            // A missing map or key both return the default before any lookup is used.
            if (mTemperXAxisMarkerViewStringFormat == null ||
                    mTemperXAxisMarkerViewStringFormat.get(value) == null) {
                return defaultValue;
            }

            String str = mTemperXAxisMarkerViewStringFormat.get(value);

            return str == null ? defaultValue : str;
        }
    };

    /**
     * Left-axis labels and marker values both use one decimal place plus the unit label.
     */
    IAxisValueFormatter mTemperYAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return getTemperFormattedStringWithUnit(value);
        }
    };

    IAxisValueFormatter mTemperMarkerViewYAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return getTemperFormattedStringWithUnit(value);
        }
    };

    /**
     * Poo x labels come from mPooChartMap by index, so a fractional x is truncated to its index.
     * Indexes with no item, including 0 and the extra end index, show nothing.
     */
    IAxisValueFormatter mPooXAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String defaultStr = "";
            if (mPooChartMap == null || mPooChartMap.get((int)value) == null) {
                return defaultStr;
            }

            PooChartItem item = mPooChartMap.get((int)value);
            if (item == null) {
                return defaultStr;
            }

            return item.timeString;
        }
    };

    /**
     * Y values are minutes, converted back to ms for the string helpers. Example: 120 becomes
     * 7,200,000 ms, shown as 2 hours.
     */
    IAxisValueFormatter mPooYAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return getPooYAxisString((long)(value * 1000 * 60));
        }
    };

    /**
     * Marker always includes minutes, even when days and hours are present.
     */
    IAxisValueFormatter mPooMarkerViewYAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return getPooIntervalString((long)(value * 1000 * 60), true);
        }
    };

    /**
     * Point labels leave minutes out when days and hours are both present, to keep them short.
     */
    IValueFormatter mPooValueFormatter = new IValueFormatter() {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return getPooIntervalString((long)(value * 1000 * 60), false);
        }
    };

    /**
     * Opens the full picture only for rows tagged with a record that has an image id.
     */
    View.OnClickListener mShowPickerDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DailyRecordItem item = (DailyRecordItem) v.getTag();

            if (item == null || TextUtils.isEmpty(item.getImageId())) {
                return;
            }

            showPictureDialog(item.getMillis(), item.getImageId());
        }
    };

    /**
     * *******************************************************************************************
     *
     * Image
     *
     * *******************************************************************************************
     */

    public void showImageId(String imageId, String sizeType, ImageView imageView, boolean setCenterCrop) {

        // Loads the image from ImageApi's URL and sends the stored access token as a "token"
        // cookie with the request.
        String url = ImageApi.getImageUrlWithImageId(imageId, sizeType);

        GlideUrl glideUrl = new GlideUrl(
                url,
                new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build());
        RequestBuilder<Drawable> ob;
        // List thumbnails are centre-cropped to fill their box; the dialog loads the middle size
        // without cropping. Both use the placeholder while loading and on error.
        if (setCenterCrop) {
            ob = Glide.with(imageView.getContext())
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
                    .centerCrop();
        } else {
            ob = Glide.with(imageView.getContext())
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder);
        }
        ob.into(imageView);
    }

    public void showPictureDialog(long date, String imageId) {
        // Cancelable dialog with a close button, titled by the record time with weekday in the
        // current 12- or 24-hour format.
        final Dialog dialog = new Dialog(this, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_view_picture_health);
        dialog.setCancelable(true);

        ImageButton exitButton = (ImageButton) dialog.findViewById(R.id.btClose);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        title.setText(EvvoLinUtils.getDateTimeStringWithWeekDay(date, Util.is24Format(getApplicationContext())));

        ImageView largeImageView = (ImageView) dialog.findViewById(R.id.ivLargePicture);
        showImageId(imageId, Image.SIZE_TYPE_MIDDLE, largeImageView, false);
        dialog.show();
    }

    /**
     * X-axis renderer that draws labels containing a line break as two lines, used by the poo
     * chart.
     */
    public class TwoLineXAxisRenderer extends XAxisRenderer {
        public TwoLineXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // Only the first two parts are drawn; a label without "\n" is drawn as one line.
            String line[] = formattedLabel.split("\n");

            if (line.length >= 2) {
                Utils.drawXAxisValue(c, line[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
                // The second line sits one text-size height below the first, which the poo chart's
                // extra bottom offset leaves room for.
                Utils.drawXAxisValue(c, line[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
            } else {
                Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }

}
