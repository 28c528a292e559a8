/*
 * Shows a line chart of daily feeding totals for the current baby over a 28-day window, using data
 * fetched from a backend statistic call. onCreateView builds the chart, sets the window to end
 * with today, and wires the prev/next buttons and the feeding-group setting dialog. onStart and
 * onResumeFragment call runStatisticTask, whose AsyncTask queries the backend; on success
 * getChartData fills mFeedingMap, setChartData builds the data sets and drawChart animates them.
 * mCalendar, mPeriodStartMillis and mPeriodEndMillis are shared state moved by the navigation
 * listeners and by getPeriodStringFromEnd, and the selected feeding groups (mFilters) are kept as
 * JSON in shared preferences. The options menu saves or shares the chart bitmap as a PNG.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import evvolin.imagepicker.utils.MediaScanner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Statistic;
import obvetra.application.evvolin.backend.model.StatisticResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.dialog.FeedingGroupSettingDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

/**
 * Provides a stat chart of Feeding activities
 */
public class EvvoLinFeedingStatChartFragment extends Fragment implements ViewPagerFragmentLifeCycle {

    private final String TAG = "FeedingStatChart";

    /**
     * Keys in the "evvolin_pref" preferences file: a boolean read by
     * getUseAutoAPMForBreastfeeding, and the per-minute breastfeeding amount, which is stored
     * after conversion by getVolumeValueInStandardUnit.
     */
    static final String PREF_KEY_USE_AUTO_APM_FOR_BREASTFEEDING = "pref_use_auto_apm_for_breastfeeding";
    static final String PREF_KEY_BREASTFEEDING_AMOUNT_PER_MINUTES = "breastfeeding_amount_per_minutes";
    /**
     * Holds the selected feeding groups as a JSON string array written by
     * saveFeedingGroupFilterToPref.
     */
    private static final String PREF_KEY_FEEDING_GROUP_USER_SELECTED = "feeding_type_user_selected";
    /**
     * Used by getFeedingGroupFilterFromPref whenever no non-empty selection is stored.
     */
    private static final String[] DEFAULT_FEEDING_GROUP = new String[]{"dried_milk","weaning","pumped_milk"};
    /**
     * Both amounts are in ml and are converted with "ml" as the source unit before they reach the
     * dialog or the chart.
     */
    private static final float BREASTFEEDING_DEFAULT_AMOUNT_PER_MINUTES = 10.0f;
    private static final float BREASTFEEDING_MAX_AMOUNT_PER_MINUTES = 40.0f;

    // view & component
    private LineChart mLineChart;
    private IAxisValueFormatter mXAxisValueFormatter;
    private IAxisValueFormatter mYAxisValueFormatterForUnit;
    private View mRootView;
    private TextView tvPeriod;
    private ImageButton ibPrev;
    private ImageButton ibNext;
    private ImageView ivAddMilk,ivAddPumped,ivAddWeaning,ivAddSnack,ivAddBreast;
    private ImageView ivDry,ivMilk,ivPumped,ivWeaning,ivSnack,ivBreast;

    // param & flag
    private static final int ANIMATION_TIME = 40;
    private static final float CHART_FONT_SIZE = 12f;
    private static final float DESCRIPTION_FONT_SIZE = 12f;
    /**
     * Window length in days, counted inclusively: the start is the beginning of the day 27 days
     * before the end day. It also scales the chart animation in drawChart.
     */
    private static final int VIEWING_PERIOD = 28;
    /**
     * Keys are "yyyy-MM-dd" strings from the backend, the format setChartData and isOutofRange
     * parse.
     */
    private HashMap<String, FeedingItems> mFeedingMap; // date string -> feeding map
    /**
     * Labels for the x axis indexed by entry position; rebuilt in each setChartData call.
     */
    private ArrayList<String> mXAxisStringFormat;
    /**
     * Bounds of the displayed window, in epoch milliseconds; each prev/next click moves both of
     * them.
     */
    private long mPeriodStartMillis, mPeriodEndMillis;
    private String[] mFilters = null;
    private Calendar mCalendar = null;
    /**
     * Set by the ViewPager callbacks; runStatisticTask does nothing while it is false.
     */
    private boolean mIsVisibleOnScreen = false;
    /**
     * True from the start of runStatisticTask until onPostExecute, so only one backend request
     * runs at a time.
     */
    private boolean mIsDoingSync = false;
    /**
     * Refreshed in each onStart from the current settings.
     */
    static String sVolumeUnitBySettings;
    static boolean sIsMlSettingsUnit = true;

    // activity
    private ActivityRecordDatabaseHelper mDbHelper;
    /**
     * Kept from onAttach; gives the application context and the progress dialog its host.
     */
    private Activity mCallerActivity;

    /**
     * Tells onPostExecute which navigation caused a load, so it can set the next button's state.
     * DIR_CURRENT matches no case in that switch, so the next button keeps its current state.
     */
    public enum dirType {
        DIR_PREV,
        DIR_NEXT,
        DIR_FIRST,
        DIR_CURRENT
    }

    public EvvoLinFeedingStatChartFragment() {
    }

    /**
     * Takes no arguments; the fragment reads everything it needs from preferences and the backend.
     */
    static EvvoLinFeedingStatChartFragment newInstance() {
        EvvoLinFeedingStatChartFragment fragment = new EvvoLinFeedingStatChartFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallerActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu adds the save and share items.
        setHasOptionsMenu(true);
        // Initializes SettingsUtil before onStart and the value formatters call getInstance on it.
        SettingsUtil.initializeInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stat_chart_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.evvolin_stat_chart_fragment, container, false);

        // Picks the tip from the clock: when the current millisecond count is divisible by 3 the
        // starting-tab hint is shown, otherwise the share hint.
        if(System.currentTimeMillis()%3==0) {
            ((TextView)mRootView.findViewById(R.id.tvTipMsg)).setText(R.string.hint_select_starting_tab);
        } else {
            ((TextView) mRootView.findViewById(R.id.tvTipMsg)).setText(R.string.hint_chart_share);
        }

        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());

        // Must run after mRootView is inflated, since it adds the chart to chartLayout and reads
        // filters from preferences.
        initByDataType();

        mRootView.findViewById(R.id.rgLegend).setVisibility(View.GONE);

        ibPrev = mRootView.findViewById(R.id.ibPrev);
        ibNext = mRootView.findViewById(R.id.ibNext);
        tvPeriod = mRootView.findViewById(R.id.tvPeriod);
        ibPrev.setOnClickListener(onPrev);
        ibNext.setOnClickListener(onNext);

        // Window ends at the end of today and starts 27 days earlier: if today is day D, it covers
        // the start of day D-27 through the end of day D.
        mCalendar = Calendar.getInstance();
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
        mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD -1);
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);

        Button btSetting = mRootView.findViewById((R.id.btOptions));
        btSetting.setText(getString(R.string.setting_feeding_group));
        btSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the stored per-minute amount, the auto flag, and the
                // default and maximum amounts, all in the current volume unit.
                float breastFeedingAPM = getBreastFeedingPerMinutesFromPref();
                boolean useAutoAPMForBreastfeeding = getUseAutoAPMForBreastfeeding();
                FeedingGroupSettingDialog dialog = new FeedingGroupSettingDialog(
                        getActivity(),
                        mFilters,
                        breastFeedingAPM,
                        useAutoAPMForBreastfeeding,
                        UnitUtils.convertVolumeUnitValue(BREASTFEEDING_DEFAULT_AMOUNT_PER_MINUTES,"ml"),
                        UnitUtils.convertVolumeUnitValue(BREASTFEEDING_MAX_AMOUNT_PER_MINUTES,"ml")
                );
                dialog.setListener(new FeedingGroupSettingDialog.OnFeedingSettingListener() {
                    @Override
                    public void onCancelClickListener(FeedingGroupSettingDialog dialog, View v) {
                        dialog.closeDialog();
                    }
                    @Override
                    public void onDoneClickListener(FeedingGroupSettingDialog dialog, List<String> list, float breastFeedingApm) {
                        dialog.closeDialog();
                        // Converts the dialog's list to an array for JSON storage.
                        String[] arr = new String[list.size()];
                        list.toArray(arr);
                        saveFeedingGroupFilterToPref(arr);
                        // Reads the selection back from preferences, so an empty selection falls
                        // back to DEFAULT_FEEDING_GROUP instead of leaving an empty filter.
                        mFilters = getFeedingGroupFilterFromPref();

                        // A zero or negative amount leaves the stored amount unchanged.
                        if( breastFeedingApm > 0 ) {
                            saveBreastFeedingPerMinutesToPref(breastFeedingApm);
                        }
                        // The chart is rebuilt from the cached mFeedingMap without a new backend
                        // call, because each FeedingItems holds the values of every group.
                        updateFeedingSettingUi(mFilters);
                        removeData();
                        setChartData();
                        drawChart();
                    }
                });
                dialog.show();
            }
        });

        // The options row is inflated into lyOptions; the icon fields below all point into this
        // row.
        View toolbarLy = inflater.inflate(R.layout.layout_feed_stat_options, container, false);
        ((ViewGroup) mRootView.findViewById(R.id.lyOptions)).addView(toolbarLy);


        ivDry = toolbarLy.findViewById(R.id.ivDry);
        ivAddWeaning = toolbarLy.findViewById(R.id.ivAddWeaning);
        ivWeaning = toolbarLy.findViewById(R.id.ivWeaning);
        ivAddPumped = toolbarLy.findViewById(R.id.ivAddPumped);
        ivPumped = toolbarLy.findViewById(R.id.ivPumped);
        ivAddBreast = toolbarLy.findViewById(R.id.ivAddBreast);
        ivBreast = toolbarLy.findViewById(R.id.ivBreast);
        ivAddSnack = toolbarLy.findViewById(R.id.ivAddSnack);
        ivSnack = toolbarLy.findViewById(R.id.ivSnack);
        ivAddMilk = toolbarLy.findViewById(R.id.ivAddMilk);
        ivMilk = toolbarLy.findViewById(R.id.ivMilk);
        return mRootView;
    }

    /**
     * Shows the selected groups as a formula of icons in a fixed order (dried milk, weaning,
     * pumped, snack, milk, breast), with a plus icon before each shown icon except the first. For
     * {"weaning","milk"} the result is ivWeaning, ivAddMilk, ivMilk. A null or empty array returns
     * at once and leaves the icons as they are.
     */
    private void updateFeedingSettingUi(String[] feedingGroup) {
        if( feedingGroup == null || feedingGroup.length == 0 ) {
            return;
        }

        // Everything is hidden first so icons from a previous selection do not remain.
        ivDry.setVisibility(View.GONE);
        ivAddWeaning.setVisibility(View.GONE);
        ivWeaning.setVisibility(View.GONE);
        ivAddPumped.setVisibility(View.GONE);
        ivPumped.setVisibility(View.GONE);
        ivAddSnack.setVisibility(View.GONE);
        ivSnack.setVisibility(View.GONE);
        ivAddMilk.setVisibility(View.GONE);
        ivMilk.setVisibility(View.GONE);
        ivAddBreast.setVisibility(View.GONE);
        ivBreast.setVisibility(View.GONE);

        // Records whether an icon has already been shown, which decides whether the next one gets
        // a leading plus.
        boolean before = false;
        List<String> list = Arrays.asList(feedingGroup);
        if( list.contains("dried_milk")) {
            ivDry.setVisibility(View.VISIBLE);
            before = true;
        }
        if( list.contains("weaning")) {
            if( before ) {
                ivAddWeaning.setVisibility(View.VISIBLE);
            }
            ivWeaning.setVisibility(View.VISIBLE);
            before = true;
        }
        if( list.contains("pumped_milk")) {
            if( before ) {
                ivAddPumped.setVisibility(View.VISIBLE);
            }
            ivPumped.setVisibility(View.VISIBLE);
            before = true;
        }
        if( list.contains("snack")) {
            if( before ) {
                ivAddSnack.setVisibility(View.VISIBLE);
            }
            ivSnack.setVisibility(View.VISIBLE);
            before = true;
        }
        if( list.contains("milk")) {
            if( before ) {
                ivAddMilk.setVisibility(View.VISIBLE);
            }
            ivMilk.setVisibility(View.VISIBLE);
            before = true;
        }
        if( list.contains("breast_feeding")) {
            if( before ) {
                ivAddBreast.setVisibility(View.VISIBLE);
            }
            ivBreast.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Names files by the current time, such as "EvvoLin_" followed by yyyyMMddHHmmss and
        // ".png", so repeated saves do not overwrite each other.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        // Reuses the shared calendar; the navigation listeners set it again before they read it.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        String date = timeStampFormat.format(mCalendar.getTime());
        String fileName = "EvvoLin_" + date + ".png";
        final String path = Util.getFullDirForSavingToGallery(getContext());
        final String fullFilePath = path + File.separator + fileName;

        switch (item.getItemId()) {
            case R.id.actionSaveToGallery:

                PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent("FeedingStatChart", "SaveToGallery","feedingGroup");

                        // Writes the chart's bitmap into the gallery directory, then runs a media
                        // scan so the new file shows up in the gallery.
                        if (Util.saveBitmapToPNG(mLineChart.getChartBitmap(), fullFilePath)) {

                            // 미디어 스켄
                            MediaScanner mediaScanner = MediaScanner.newInstance(getActivity());
                            mediaScanner.mediaScanning(fullFilePath);
                            Util.showDialogForConfirm(getActivity(),  getString(R.string.save_to_gallery), getString(R.string.save_image_success));
                        } else {
                            Util.showDialogForConfirm(getActivity(),  getString(R.string.error), getString(R.string.save_fail));
                        }

                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Util.sendGAEvent("FeedingStatChart", "PermissionDenied", "SaveToGallery");
                    }
                };

                // From API level R onward no storage permission is requested and the save runs at
                // once; older versions ask for WRITE_EXTERNAL_STORAGE through TedPermission first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissionListener.onPermissionGranted();
                } else {
                    TedPermission.with(getActivity())
                            .setPermissionListener(permissionListener)
                            .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                            .setDeniedMessage(getString(R.string.permission_access_denied_message))
                            .setGotoSettingButtonText(R.string.settings)
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .check();
                }

                return true;
            case R.id.actionShare:
                Util.sendGAEvent("FeedingStatChart", "Share","feedingGroup");

                // Shared images go to the share directory and not to the gallery path built above.
                final String shareFileName = Util.getShareDir(getContext()) + File.separator + fileName;
                if (Util.saveBitmapToPNG(mLineChart.getChartBitmap(), shareFileName)) {
                    shareImage(shareFileName);
                } else {
                    Util.showToast(getActivity(), getString(R.string.save_fail));
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Called when the page leaves the screen; later loads are skipped until onResumeFragment.
     */
    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;
    }

    /**
     * Marks the page visible and loads the current window only when the chart holds no data, for
     * example after onStart cleared it while the page was hidden.
     */
    @Override
    public void onResumeFragment() {
        if(!isAdded()){
            return;
        }
        mIsVisibleOnScreen = true;
        if(!isSynced()){
            runStatisticTask(mFilters, dirType.DIR_FIRST);
        }
    }

    /**
     * Builds a 15dp square icon with a 4dp left margin, sized in pixels for the device density.
     */
    private ImageView makeImageViewByType(int resId) {
        Context context = mCallerActivity.getApplicationContext();
        ImageView iv = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) Util.dpToPx(context, 15f), (int) Util.dpToPx(context, 15f));
        lp.setMargins((int) Util.dpToPx(context, 4f), 0, 0, 0);
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(resId);
        return iv;
    }

    /**
     * Clears the cached days, creates the LineChart in code to fill chartLayout, loads the stored
     * filters and then styles the chart.
     */
    private void initByDataType() {
        initChartMapData();
        ViewGroup.LayoutParams rl = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mLineChart = new LineChart(getActivity());
        ((RelativeLayout) mRootView.findViewById(R.id.chartLayout)).addView(mLineChart, rl);

        mFilters = getFeedingGroupFilterFromPref();
        initLineChart();
    }

    /**
     * Touch is on only for tap highlighting and the marker; dragging, scaling, pinch and
     * double-tap zoom are all off.
     */
    private void initLineChart() {
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));

        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setHighlightPerTapEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.setDrawGridBackground(false);

        Description d = mLineChart.getDescription();
        d.setEnabled(true);
        d.setText(String.format(getString(R.string.description_for_chart), getStringByStatTypeKey()));
        d.setTextColor(getResources().getColor(R.color.text_default_black));
        d.setTextSize(DESCRIPTION_FONT_SIZE);
        mLineChart.setNoDataText(getString(R.string.put_data));

        // Turns an x value into its day label by index; indexes past the end of mXAxisStringFormat
        // give "", so the axis maximum of chartMap.size() is drawn without a label.
        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                String s = "";
                if (mXAxisStringFormat != null && mXAxisStringFormat.size() > (int) value) {
                    mXAxisStringFormat.size();
                    s = mXAxisStringFormat.get((int) value);
                    if (s == null) {
                        s = "";
                    }
                }
                return s;
            }
        };

        // Labels y values with the number format and the volume unit, the same text used for the
        // average limit line.
        mYAxisValueFormatterForUnit = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringWithUnit(value);
            }
        };

        // The marker shows the tapped point with the same axis formatters and is tinted with the
        // line colour.
        final MyMarkerView mv = new MyMarkerView(getActivity(), mXAxisValueFormatter, mYAxisValueFormatterForUnit);
        mv.setTintColor(getColor());
        // Set the marker to the chart
        mv.setChartView(mLineChart);
        mLineChart.setMarker(mv);

        Legend l = mLineChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM); // Bottom
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT); // Left
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL); // Horizontal
        l.setDrawInside(false);
        l.setFormSize(CHART_FONT_SIZE);
        l.setTextSize(CHART_FONT_SIZE);
        l.setTextColor(getResources().getColor(R.color.text_default_black)); // text color
        l.setFormToTextSpace(8f);
        l.setXEntrySpace(10f);
    }

    /**
     * Animation lasts 28 * 40 = 1120 ms; fitScreen resets any zoom before the redraw.
     */
    private void drawChart() {
        mLineChart.animateX(VIEWING_PERIOD * ANIMATION_TIME);
        mLineChart.fitScreen();
        mLineChart.invalidate();
    }

    /**
     * The chart counts as loaded once it has LineData; removeData clears it, which sets this back
     * to false.
     */
    private boolean isSynced() {
        return null != mLineChart && null != mLineChart.getData();
    }

    private void enablePrevButton(boolean isPrev) {
        ibPrev.setEnabled(isPrev);
    }

    private void enableNextButton(boolean isNext) {
        ibNext.setEnabled(isNext);
    }

    private void enablePrevNextButton(boolean isOn) {
        enablePrevButton(isOn);
        enableNextButton(isOn);
    }

    /**
     * A stored value below zero, including the -1 default, means nothing was saved, so 10 is used.
     * The ml value is then converted to the current volume unit.
     */
    private float getBreastFeedingPerMinutesFromPref() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        float value = sharedPref.getFloat(PREF_KEY_BREASTFEEDING_AMOUNT_PER_MINUTES, -1.0f);
        // Not saved yet: use the default amount
        if( value < 0.0f ) {
            value = BREASTFEEDING_DEFAULT_AMOUNT_PER_MINUTES;
        }
        value = UnitUtils.convertVolumeUnitValue(value,"ml");
        return value;
    }

    /**
     * The dialog gives the amount in the system volume unit, so it is converted to the standard
     * unit before storage; the read path converts it back.
     */
    private void saveBreastFeedingPerMinutesToPref(float value) {
        value = UnitUtils.getVolumeValueInStandardUnit(getContext(), value, UnitUtils.getSystemVolumeUnit(getContext()));
        SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(PREF_KEY_BREASTFEEDING_AMOUNT_PER_MINUTES,value);
        editor.apply();
    }


    /**
     * Static and takes a Context, so the flag can be written without a fragment instance.
     */
    public static void saveUseAutoAPMForBreastfeeding(Context context, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_KEY_USE_AUTO_APM_FOR_BREASTFEEDING,value);
        editor.apply();
    }

    /**
     * Defaults to true, so the server's per-day amount is preferred until the setting is turned
     * off.
     */
    private boolean getUseAutoAPMForBreastfeeding() {
        Context context = getActivity();
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        boolean defaultValue = true;
        boolean value = sharedPref.getBoolean(PREF_KEY_USE_AUTO_APM_FOR_BREASTFEEDING, defaultValue);
        return value;
    }

    /**
     * Clears the map, then sorts the day keys; "yyyy-MM-dd" strings sort in date order. Days
     * outside the current window are skipped, and each remaining value is cast to TotalFeedingStat
     * and wrapped in FeedingItems.
     */
    private void getChartData(HashMap<String, FeedingItems> feedingMap, HashMap<String, Object> dataMap, String[] filters) {
        initChartMapData();
        List keyList = new ArrayList(dataMap.keySet());
        Collections.sort(keyList);
        for (int i = 0; i < keyList.size(); i++) {
            String key = (String) keyList.get(i);

            if( isOutofRange(key) ) {
                continue;
            }

            StatisticResult.TotalFeedingStat value = (StatisticResult.TotalFeedingStat) dataMap.get(key);
            feedingMap.put(key, new FeedingItems(value));
        }
    }

    /**
     * Builds one entry per sorted day, with x as the index and y as that day's sum over the
     * filters, along with the x labels and the average. It assembles three data sets (daily
     * values, average and total average) and sets the average as a dashed limit line on the left
     * axis.
     */
    private void setChartData(HashMap<String, FeedingItems> chartMap, String[] filters, int averageColor, int totalAverageColor, boolean isIncludeAverage) {
        mLineChart.clear();
        mXAxisStringFormat = new ArrayList<>();
        ArrayList<Entry> chartDataSet = new ArrayList<>();
        ArrayList<Entry> averageDataSet = new ArrayList<>();
        ArrayList<Entry> totalAverageSet = new ArrayList<>();
        // Moves the shared calendar to the window start; the loop advances it by one day per key.
        mCalendar.setTimeInMillis(mPeriodStartMillis);
        String dayKey;
        List keyList = new ArrayList(chartMap.keySet());
        Collections.sort(keyList);
        float total = 0;
        int numberOfVisits = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long activityTimeMillis;
        float max = 0;
        float min = 0;
        for (int i = 0; i < keyList.size(); i++) {
            dayKey = (String) keyList.get(i);
            float value = chartMap.get(dayKey).getValue(filters);
            // Zero days are left out of the average, so 100, 0 and 200 give 150, not 100. If every
            // day is zero, the average is 0.
            if (value != 0) {
                total += value;
                numberOfVisits++;
            }
            // The i == 0 test seeds min and max from the first day, since both start at 0.
            if(i==0 || min > value) {
                min = value;
            }
            if(i==0 || max < value) {
                max = value;
            }

            // set X-Axis title
            String formatText = dayKey;
            try {
                activityTimeMillis = sdf.parse(dayKey).getTime();
                formatText = getShortDate(activityTimeMillis);
            } catch (ParseException e) {
            }

            mXAxisStringFormat.add(formatText);
            chartDataSet.add(new Entry(i, value));
            // Only the first day is added to the total-average set.
            if (i == 0) {
                totalAverageSet.add(new Entry(i, value));
            }
            EvvoLinUtils.setDaysAfter(mCalendar, 1);
        }     //End of for loop
        // Guards against dividing by zero when every day is zero or there are no days.
        float average = numberOfVisits > 0 ? total / (float) numberOfVisits : 0;
        int color = getColor();
        LineDataSet datas = new LineDataSet(chartDataSet, getString(R.string.feeding_group));
        // setChartData() passes false, so the daily line is solid and the average line is dashed.
        if( isIncludeAverage ) {
            datas.enableDashedLine(10, 5, 0);
        }
        datas.setColor(color);
        //데이터 포인트 색상
        datas.setCircleColor(color);
        datas.setLineWidth(1.5f);
        datas.setCircleRadius(1.8f);
        datas.setDrawCircleHole(false);
        datas.setDrawFilled(true);// 차트 밑 색상
        datas.setDrawValues(false);// 차트 값 표시
        // Gradient fills need API 18 or later; older devices get the line colour with its RGB kept
        // and its alpha set to 0x55.
        if (Utils.getSDKInt() >= 18) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = getDrawableChartFade(mFilters);
            datas.setFillDrawable(drawable);
        } else {
            datas.setFillColor(color & 0xffffff | 0x55000000);
        }

        LineDataSet avgDatas = new LineDataSet(averageDataSet, getStringByStatTypeKey() + " " + getString(R.string.average));
        if( !isIncludeAverage ) {
            avgDatas.enableDashedLine(10, 5, 0);
        }
        avgDatas.setColor(averageColor);
        avgDatas.setCircleColor(averageColor);
        avgDatas.setLineWidth(1f);
        avgDatas.setCircleRadius(2f);
        avgDatas.setDrawCircles(true);

        LineDataSet totalAvgDatas = new LineDataSet(totalAverageSet, getString(R.string.total_average));
        totalAvgDatas.setColor(totalAverageColor);
        totalAvgDatas.setDrawCircles(false);

        ArrayList<ILineDataSet> datasets = new ArrayList<>();
        datasets.add(datas);
        datasets.add(avgDatas);
        datasets.add(totalAvgDatas);
        LineData data = new LineData(datasets);
        data.setValueTextSize(CHART_FONT_SIZE);
        data.setDrawValues(false);
        mLineChart.clearAllViewportJobs();
        mLineChart.setData(data);

        // Labelled with the formatted average, so 150 shows as "150" followed by the unit when
        // whole numbers are used.
        LimitLine ll = new LimitLine(average, getFormattedStringWithUnit(average));
        ll.enableDashedLine(4f, 4f, 0f);
        ll.setLineWidth(1f);
        ll.setLineColor(totalAverageColor);
        ll.setTextSize(CHART_FONT_SIZE);
        ll.setTextColor(getResources().getColor(R.color.text_default_black));

        YAxis leftAxis = mLineChart.getAxisLeft();
        // The y axis is fixed at 0 so the filled area starts at the baseline.
        leftAxis.setAxisMinimum(0);
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        leftAxis.addLimitLine(ll);
        leftAxis.setValueFormatter(mYAxisValueFormatterForUnit);

        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        xAxis.setAxisMinimum(0);
        // One more than the last index, which leaves space after the final point.
        xAxis.setAxisMaximum(chartMap.size());
        xAxis.setValueFormatter(mXAxisValueFormatter);
    }

    /**
     * Detaches data sets from the end of the current LineData, then clears the chart, so isSynced
     * reports false until the next load.
     */
    private void removeData() {
        LineData data = mLineChart.getData();
        if (data != null) {
            for(int i=0; i < mFilters.length*2; i++) {
                data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount()-1));
            }
        }
        mLineChart.clear();
    }

    /**
     * Rebuilds from the cached map with indigo for the average, red for the total average, and no
     * average in the main line.
     */
    private void setChartData() {
        setChartData(mFeedingMap, mFilters, getResources().getColor(R.color.md_indigo_400), getResources().getColor(R.color.md_red_500), false);
    }

    /**
     * Disables both navigation buttons while no data is shown.
     */
    private void setViewNoDatas() {
        enableNextButton(false);
        enablePrevNextButton(false);
    }

    /**
     * Reuses the existing map so the references held elsewhere stay valid.
     */
    private void initChartMapData() {
        if (mFeedingMap == null) {
            mFeedingMap = new HashMap<>();
        } else {
            mFeedingMap.clear();
        }
    }

    /**
     * Loads the daily totals for the current window. onPreExecute shows a progress dialog,
     * doInBackground calls the backend, and onPostExecute updates the UI on the main thread.
     */
    private class GetFeedingStatisticTask extends AsyncTask<String, Void, BackendResult<StatisticResult<Object>>> {

        String[] filters;
        dirType direction;
        ProgressDialog dialog;

        public GetFeedingStatisticTask(String[] filters, dirType direction) {
            this.filters = filters;
            this.direction = direction;
        }

        public void setDirection(dirType direction) {
            this.direction = direction;
        }

        public void setFilters(String[] filters) {
            this.filters = filters;
        }

        @Override
        protected void onPreExecute() {
            dialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<StatisticResult<Object>> doInBackground(String... params) {
            StatisticResult.StatisticParams sp = new StatisticResult.StatisticParams();
            BabyListItem bli = BabyListManager.getInstance().getCurrentBabyListItem();
            // The backend takes times in seconds, so milliseconds are divided by 1000 as doubles;
            // 1500 ms becomes 1.5.
            double startTime = (mPeriodStartMillis);
            startTime /= 1000;
            double endTime = (mPeriodEndMillis);
            endTime /= 1000;
            sp.setBaby_oid(bli.getBabyId());
            sp.setActivity_type("total_feeding_stat");
            sp.setStarted_at(startTime);
            sp.setEnded_at(endTime);
            sp.setTimezone(Util.getDefaultTimezoneId());
            // A daily interval makes the backend return one entry per day, keyed by date.
            sp.setInterval("daily");

            return Statistic.getStatistic(sp);
        }

        @Override
        protected void onPostExecute(BackendResult<StatisticResult<Object>> result) {
            // Cleared before any early return so later loads are allowed even when the activity is
            // gone.
            mIsDoingSync = false;
            // The activity check comes before dismiss so the dialog is not dismissed on a dead
            // window; the isAdded check comes after so the dialog is still closed when the
            // fragment is detached.
            if(!Util.isActivityAlive(mCallerActivity)){
                return;
            }

            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            if (result.isOk()) { // result success
                StatisticResult<Object> statisticResult = result.getData();
                if (statisticResult == null) {
                    tvPeriod.setText(R.string.no_data);
                    setViewNoDatas();
                    return;
                }

                HashMap<String, Object> datas = statisticResult.getStatistic();
                // Besides building the label, this resets mPeriodStartMillis to 27 days before the
                // end.
                String displayPeriodText = getPeriodStringFromEnd(mPeriodEndMillis); // get string from end time
                tvPeriod.setText(displayPeriodText); // show date period text

                getChartData(mFeedingMap, datas, mFilters);
                setChartData();

                drawChart();
                enablePrevButton(true);

                // Prev stays enabled. After DIR_FIRST, next is off because the window ends today;
                // after DIR_PREV it is on; after DIR_NEXT it stays on only while now is past the
                // window end.
                switch (direction) {
                    case DIR_FIRST:// first
                        enableNextButton(false); // Next disable
                        break;
                    case DIR_PREV: // before
                        enableNextButton(true);
                        break;
                    case DIR_NEXT: //after
                        long now = System.currentTimeMillis();
                        if (now > mPeriodEndMillis) {
                            enableNextButton(true);
                        } else {
                            enableNextButton(false);
                        }
                        break;
                }

                // Enables the setting button only after a successful load.
                mRootView.findViewById(R.id.btOptions).setEnabled(true);

            } else {
                tvPeriod.setText(R.string.no_data);
                setViewNoDatas();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Shows the sync failure text chosen from the backend error code.
                alertDialog.setMessage(Util.getStringFailedToSync(getActivity(), result.getBackendError().getCode()));
                alertDialog.show();
            }
        }
    }

    /**
     * Skips the request while the page is hidden or a request is already running; the flag is
     * cleared in onPostExecute.
     */
    private void runStatisticTask(final String[] filters, dirType type) {
        if (!mIsVisibleOnScreen || mIsDoingSync) {
            return;
        }
        mIsDoingSync = true;

        // Get data from server
        GetFeedingStatisticTask task = new GetFeedingStatisticTask(filters, type);
        task.execute();
    }

    /**
     * Moves the window back by 28 days: the new end is the end of the day before the old start,
     * and the new start is 27 days before that, so days 29-56 become days 1-28.
     */
    private View.OnClickListener onPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCalendar.setTimeInMillis(mPeriodStartMillis);
            mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, 1);
            mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
            mCalendar.setTimeInMillis(mPeriodEndMillis);
            mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD -1);
            mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);
            // Clears the chart before the request, so a load that fails or is skipped leaves no
            // stale data on screen.
            removeData();
            runStatisticTask(mFilters, dirType.DIR_PREV);
        }
    };

    /**
     * Moves the window forward by 28 days: the new start is the day after the old end, and the new
     * end is the end of the day 27 days later.
     */
    private View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCalendar.setTimeInMillis(mPeriodEndMillis);
            mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, 1);
            mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);
            mCalendar.setTimeInMillis(mPeriodStartMillis);
            mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, VIEWING_PERIOD -1);
            mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
            removeData();
            runStatisticTask(mFilters, dirType.DIR_NEXT);
        }
    };

    /**
     * Holds one day's totals converted to display units; every field starts at NOT_SET (-1).
     */
    private class FeedingItems {

        public static final float NOT_SET = -1.0f;

        float breast_feeding = NOT_SET; // minute
        float breast_feeding_apm = NOT_SET;
        float dried_milk = NOT_SET;
        float weaning = NOT_SET;
        float pumped_milk = NOT_SET;
        float milk = NOT_SET;
        float snack = NOT_SET;

        public FeedingItems(@NonNull StatisticResult.TotalFeedingStat data) {
            Context context = mCallerActivity.getApplicationContext();

            // Server durations are in seconds and are stored here as minutes: 5400 becomes 90.
            this.breast_feeding = data.breast_feeding_duration_sum / 60.0f; // minute
            this.breast_feeding_apm = data.breast_feeding_apm;
            // Milk and pumped amounts are converted from ml; weaning, snack and milk go through
            // the weaning conversion to the system unit.
            this.dried_milk = UnitUtils.convertVolumeUnitValue(data.dried_milk_amount_sum, "ml");
            this.pumped_milk = UnitUtils.convertVolumeUnitValue(data.pumped_milk_amount_sum, "ml");
            this.weaning = UnitUtils.convertWeaningUnitValue(context, data.weaning_amount_sum, "ml", UnitUtils.getSystemVolumeUnit(context));
            this.snack = UnitUtils.convertWeaningUnitValue(context, data.snack_amount_sum, "ml", UnitUtils.getSystemVolumeUnit(context));
            this.milk = UnitUtils.convertWeaningUnitValue(context, data.milk_amount_sum, "ml", UnitUtils.getSystemVolumeUnit(context));
        }

        /**
         * Returns the field for a group key; unknown keys give NOT_SET.
         */
        public float getValue(String type) {
            if ("breast_feeding".equals(type)) {
                return breast_feeding;
            }
            if ("dried_milk".equals(type)) {
                return dried_milk;
            }
            if ("weaning".equals(type)) {
                return weaning;
            }
            if ("pumped_milk".equals(type)) {
                return pumped_milk;
            }
            if ("snack".equals(type)) {
                return snack;
            }
            if ("milk".equals(type)) {
                return milk;
            }
            return NOT_SET;
        }

        /**
         * Sums the selected groups, skipping values of zero or below, which includes NOT_SET.
         * Breastfeeding minutes become a volume: when the auto setting is on and the day's amount
         * is in (0, 30], that amount is used, otherwise the stored per-minute amount. Twenty
         * minutes at 8 ml per minute add 160; at the default of 10 they add 200.
         */
        public float getValue(String[] types) {
            float sum = 0;
            for( String type: types) {
                float value = getValue(type);
                if( value <= 0 ) {
                    continue;
                }
                if( "breast_feeding".equals(type) ) {
                    if( getUseAutoAPMForBreastfeeding() ) {
                        if( this.breast_feeding_apm > 0 && this.breast_feeding_apm <= 30) {
                            value = value * UnitUtils.convertVolumeUnitValue(this.breast_feeding_apm, "ml");
                            sum += value;
                            continue;
                        }
                    }
                    float apm = getBreastFeedingPerMinutesFromPref();
                    value = value * apm;
                }
                sum += value;
            }
            return sum;
        }

    }

    /**
     * Every feeding group shares this one colour, which is also used to tint the marker.
     */
    private int getColor() {
        return ContextCompat.getColor(getContext(), R.color.etc);
    }

    /**
     * Looks up one colour per filter through the database helper; returns null for a null or empty
     * array.
     */
    private int[] getColors(String[] filters) {
        if (filters == null || filters.length <= 0) {
            return null;
        }

        int[] colors = new int[filters.length];
        for (int i = 0; i < filters.length; i++) {
            colors[i] = mDbHelper.getColorByKey(getContext(), filters[i]);
        }
        return colors;
    }

    /**
     * Returns the same fade drawable whatever filters are given.
     */
    private Drawable getDrawableChartFade(String[] filters) {
        return ContextCompat.getDrawable(getContext(), R.drawable.fade_etc);
    }

    private String getDate(long mTimeStamp) {
        return getDate(mTimeStamp, false);
    }

    /**
     * The short form is used for the end of the period label and the long form for the start.
     */
    private String getDate(long time, boolean isShort)
    {
        if(isShort) {
            return EvvoLinUtils.getDayStringShort(getActivity().getApplicationContext(), time);
        }
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), time);
    }

    /**
     * Gives the "M/d" day labels used on the x axis.
     */
    private String getShortDate(long time) {
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), time, "M/d");
    }

    /**
     * Builds "start ~ end" from the end time and, as a side effect, moves mCalendar and sets
     * mPeriodStartMillis to the start of the day 27 days earlier.
     */
    private String getPeriodStringFromEnd(long time)
    {
        String endDateStr = getDate(time, true);
        mCalendar.setTimeInMillis(time); // set end time
        mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD -1); // set 27 days before
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar); // get start time
        String startDateStr = getDate(mPeriodStartMillis);
        return startDateStr + " ~ " + endDateStr;
    }

    /**
     * The mirror of getPeriodStringFromEnd: it sets mPeriodEndMillis to the end of the day 27 days
     * after the start.
     */
    private String getPeriodStringFromStart(long time)
    {
        String startDateStr = getDate(time); // get string from start time
        mCalendar.setTimeInMillis(time); // set start time
        mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, VIEWING_PERIOD -1); // add 27 days
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar); // get end time
        String endDateStr = getDate(mPeriodEndMillis, true);
        return startDateStr + " ~ " + endDateStr;
    }

    private String getStringByStatTypeKey()
    {
        return getString(R.string.feeding_group);
    }

    private String getFormattedStringFromTime(float value) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat numFormat0 = new DecimalFormat("##", symbols);
        DecimalFormat numFormat2 = new DecimalFormat();
        numFormat2.format(value);
        if( numFormat2.isParseIntegerOnly() ) {
            return numFormat0.format(value);
        }
        // Splits fractional hours into hours and whole minutes: 1.5 gives hour 1 and min 30, and
        // 2.0 gives only the hour format.
        int hour = (int) value;
        int min = (int) ((value - hour)*60);
        if( min > 0 ) {
            return getString(R.string.format_time_digital_clock_hour_min_type_2, hour, min);
        }
        return getString(R.string.format_int, hour);
    }

    /**
     * When the standard unit is in use, values are rounded to whole numbers ("##", so 120.4 shows
     * as "120"); otherwise up to two decimals are kept, so 4.567 shows as "4.57".
     */
    private String getFormattedStringFromFloat(float value) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat numFormat0 = new DecimalFormat("##", symbols);
        DecimalFormat numFormat2 = new DecimalFormat("##.##", symbols);
        DecimalFormat numFormat = new DecimalFormat();
        numFormat.format(value);
        boolean standardUnitUsed = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        if( numFormat.isParseIntegerOnly() || standardUnitUsed ) {
            return numFormat0.format(value);
        }
        return numFormat2.format(value);
    }

    /**
     * Appends the current volume unit label after a space, such as "150 ml".
     */
    private String getFormattedStringWithUnit(String formattedString) {
        SettingsUtil.initializeInstance(getActivity());
        return formattedString + " " + UnitUtils.getVolumeUnit(getActivity().getApplicationContext()) ;
    }

    private String getFormattedStringWithUnit(float value) {
        return getFormattedStringWithUnit(getFormattedStringFromFloat(value));
    }


    /**
     * Parses the day key in the device's default time zone and reports whether that midnight lies
     * outside the window bounds.
     */
    private boolean isOutofRange(String dateStr) {
            boolean outOfRange = false;
            long millis = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                TimeZone tz = TimeZone.getDefault(); // Default timezone of the device
                sdf.setTimeZone(tz);
                millis = sdf.parse(dateStr).getTime();

            } catch (ParseException e) {
            }
            if( millis > mPeriodEndMillis || millis < mPeriodStartMillis ) {
                outOfRange = true;
            }
            return outOfRange;
    }

    /**
     * A null or empty selection is stored as "", which the read path replaces with the default
     * group.
     */
    private void saveFeedingGroupFilterToPref(String[] filters) {
        Gson gson = new Gson();

        String json = "";
        if( filters != null && filters.length > 0) {
            json = gson.toJson(filters,String[].class);

        }
        SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY_FEEDING_GROUP_USER_SELECTED, json);
        editor.apply();
    }

    /**
     * Returns the stored selection, or DEFAULT_FEEDING_GROUP when nothing is stored or the stored
     * array is empty.
     */
    private String[] getFeedingGroupFilterFromPref() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        String json = sharedPref.getString(PREF_KEY_FEEDING_GROUP_USER_SELECTED, "");
        Gson gson = new Gson();
        String[] feedingGroupTypes = gson.fromJson(json, String[].class);

        if( feedingGroupTypes != null && feedingGroupTypes.length > 0  ) {
            return feedingGroupTypes;
        }
        return DEFAULT_FEEDING_GROUP;
    }

    /**
     * Shares the PNG only when the activity is alive and the file exists and is readable;
     * otherwise it shows a toast or returns.
     */
    private void shareImage(String filePath) {
        FragmentActivity lifecycleActivity = getActivity();
        if (!Util.isActivityAlive(lifecycleActivity)) {
            return;
        }

        File imageToShare = new File(filePath);

        if (!imageToShare.exists() || !imageToShare.canRead()) {
            Util.showToast(lifecycleActivity, getString(R.string.no_downloaded_file));
            return;
        }

        Util.startShareFileIntent(lifecycleActivity, imageToShare,
                getString(R.string.share_image), "image/*", getString(R.string.subject_for_sharing_chart), getString(R.string.attached_file) + ": " + imageToShare.getName());
    }

    /**
     * Refreshes the static unit settings and the group icons each time the fragment starts, so a
     * unit change made elsewhere takes effect.
     */
    @Override
    public void onStart(){
        super.onStart();
        sVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(getActivity().getApplicationContext());
        sIsMlSettingsUnit = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        updateFeedingSettingUi(mFilters);
        // Clears cached day values and the chart, then reloads the current window when the page
        // is visible.
        initChartMapData();
        removeData();
        // Loads at once only when the page is visible; otherwise onResumeFragment loads later,
        // because the chart has just been cleared.
        runStatisticTask(mFilters, dirType.DIR_CURRENT);

    }

}
