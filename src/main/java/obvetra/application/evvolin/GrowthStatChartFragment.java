/*
 * Shows one growth measure of the current baby (height, weight, head size, or BMI for the obesity
 * type) as a line chart against percentile lines read from a standard growth database. onResume
 * opens the standard cursor once, then runSync fetches the baby's records through
 * ActivityRecordSyncManager. Its callback stores the day-keyed maps and calls refreshUI, which
 * sets the X range, rebuilds the data sets and applies the zoom. The percentile, overview/partial
 * and due-date controls change shared fields and go back through the same redraw path, and several
 * of these choices persist in SharedPreferences. The menu can save the chart bitmap as a PNG to
 * the gallery or share it.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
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
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.model.BabyListItem;

public class GrowthStatChartFragment extends Fragment {

    private final String TAG = "GrowthStatChartFragment";
    private static final String KEY_GROWTH_TYPE = "type";
    private static final String KEY_TAB_TITLES = "tab_titles";
    /**
     * Smallest X-axis span in days before fitting. A baby whose latest record is on day 20 still
     * gets a range of 60 days, which fittingPeriodSize then widens.
     */
    private static final int VIEWING_PERIOD = 60;
    /**
     * Floor for the X-axis maximum after fitting. 365 * 3 = 1095 days, so the chart spans at least
     * three years of days.
     */
    private static final int VIEWING_OVERVIEW_BASE_DAY = 365 * 3;
    /**
     * Growth types, passed in through newInstance. The value also indexes mTabTitles, and only
     * OBESITY computes BMI from the separate height and weight maps.
     */
    private static final int GROWTH_TYPE_HEIGHT = 0;
    private static final int GROWTH_TYPE_WEIGHT = 1;
    private static final int GROWTH_TYPE_HEAD = 2;
    private static final int GROWTH_TYPE_OBESITY = 3;
    /**
     * VIEW_OVERVIEW keeps the whole fitted range; VIEW_PARTVIEW makes zoomChart zoom onto the
     * latest records.
     */
    private static final int VIEW_OVERVIEW = 0;
    private static final int VIEW_PARTVIEW = 1;
    /**
     * Start columns of the height, weight and head percentile groups in mStandardCursor. They are
     * static, so all instances share them. onCreateView sets them from the gender and country, and
     * onResume reads them afterwards.
     */
    private static int STD_CURSOR_COLUMN_HEAD_OFFSET;
    private static int STD_CURSOR_COLUMN_WEIGHTS_OFFSET;
    private static int STD_CURSOR_COLUMN_HEIGHTS_OFFSET;
    /**
     * Column 0 is the day in a standard cursor row. The other three values are used as tags that
     * tell setLineChartYData which unit helper to apply to the baby's own records.
     */
    private static final int CURSOR_COLUMN_DAYS = 0;
    private static final int CURSOR_COLUMN_HEIGHT = 1;
    private static final int CURSOR_COLUMN_WEIGHT = 2;
    private static final int CURSOR_COLUMN_HEAD = 3;
    /**
     * Number of latest baby entries that the partial view fits onto the screen.
     */
    private static final int ZOOMING_ITEM_SIZE = 9;
    /**
     * Checked against mBiasDays in both directions, so a due date more than 140 days before or
     * after the birthday keeps the due-date view off.
     */
    static final int MAX_BIAS_DAYS = 20 * 7;    // 20주
    private static final float CHART_FONT_SIZE = 12f;
    private static final float DESCRIPTION_FONT_SIZE = 12f;
    /**
     * Caps for the partial-view zoom factors, so a single recent entry or a flat run of values
     * cannot push the zoom without bound.
     */
    private static final float MAX_ZOOM_SCALE_FOR_X = 10f;
    private static final float MAX_ZOOM_SCALE_FOR_Y = 10f;
    /**
     * Stored beside the saved percentile labels, so a set written in one label mode is dropped
     * when it is read back in the other mode.
     */
    private static final String PREF_KEY_GROWTH_CHART_CHINESE_MODE = "pref_key_growth_chart_chinese";
    private static final String PREF_KEY_GROWTH_CHART_PERCENT_USER_SAVED = "pref_key_growth_chart_percent_saved";
    public static final String PREF = "growth_chart_pref";
    public static final String PREF_KEY_GROWTH_CHART_ATTENTION_SHOWED = "growth_chart_attention_showed";
    /**
     * Persisted state of the due-date checkbox. onCreateView reads it and onBaseChange writes it.
     */
    public static final String PREF_KEY_USE_PLANNED_BIRTHDAY = "use_planned_birthday";

    /**
     * Parallel arrays indexed alike: label, line width, colour and default checked state for each
     * percentile column. The median (50%) is drawn at 2f in the accent colour and the outermost
     * two are red. The CN set has seven entries instead of nine.
     */
    private static final String[] PERCENT_STRING = {"3%", "5%", "10%", "25%", "50%", "75%", "90%", "95%", "97%"};
    private static final String[] PERCENT_STRING_FOR_CN = {"0.15%", "2.5%", "16%", "50%", "84%", "97.5%", "99.85%"};
    private static final float[] PERCENT_LINE_WIDTH = {0.7f, 0.7f, 0.7f, 0.7f, 2f, 0.7f, 0.7f, 0.7f, 0.7f};
    private static final float[] PERCENT_LINE_WIDTH_FOR_CN = {0.7f, 0.7f, 0.7f, 2f, 0.7f, 0.7f, 0.7f};
    private static final int[] COLOR_FOR_STANDARD = {R.color.md_red_500, R.color.md_grey_500, R.color.md_grey_500,
            R.color.md_grey_500, R.color.accent, R.color.md_grey_500, R.color.md_grey_500, R.color.md_grey_500, R.color.md_red_500};
    private static final int[] COLOR_FOR_STANDARD_FOR_CN = {R.color.md_red_500, R.color.md_grey_500, R.color.md_grey_500,
            R.color.accent, R.color.md_grey_500, R.color.md_grey_500, R.color.md_red_500};
    private static final int TOTAL_ANIMATION_TIME = 600;
    /**
     * Colour of the baby's own line and of the BMI line.
     */
    private int COLOR_FOR_VALUE_OF_A_DAY = R.color.md_indigo_400;
    /**
     * Unit-helper tag for the baby's records. mCursorStdColumn is the first percentile column of
     * the chosen group in the standard cursor.
     */
    private int mCursorColumn = CURSOR_COLUMN_HEIGHT;
    private int mCursorStdColumn;
    private Calendar mCalendar;
    private int mGrowthType = GROWTH_TYPE_HEIGHT;
    private int mViewStatus = VIEW_PARTVIEW;
    /**
     * Default selection: the outermost pair and the median. These are instance arrays, so the
     * percentile dialog writes into them for this fragment only.
     */
    private boolean[] PERCENT_CHECKED = {true, false, false, false, true, false, false, false, true};
    private boolean[] PERCENT_CHECKED_FOR_CN = {true, false, false, true, false, false, true};
    /**
     * Points at one of the default arrays or at the array loaded from preferences. Its length
     * equals mPercentStringArray's, because the loader rejects a set saved in the other label
     * mode.
     */
    private boolean[] mPercentChecked;
    private String[] mTabTitles;
    private boolean mIsGrowthDataSynced;
    private String[] mPercentStringArray;
    private float[] mPercentLineWidth;
    /**
     * X-axis range in days. mMaxDay stays 0 until setLineChartXData runs, and the line builders
     * and the partial zoom return early while it is 0.
     */
    private int mMinDay = 0;
    private int mMaxDay = 0;
    private int[] mColorForStandard;

    private LineChart mLineChart;
    private String mBabyName;
    private Button btPercent;
    private Button btViewStatus;
    private CheckBox cbChangeBaseToPlannedBirthday;
    /**
     * When true, entries are plotted at day minus mBiasDays, so age is counted from the due date.
     */
    private boolean mUseBiasDaysForPlannedBirthday;
    private boolean mIsAvailableBiasDay;
    private int mBiasDays;
    /**
     * False until onResume, so checkbox changes before then show no toast.
     */
    private boolean mIsResumed;
    /**
     * Gates the percentile dialog. refreshUI turns it off for the BMI chart and when there are no
     * records.
     */
    private boolean mPercentSettingEnabled;

    /**
     * Item positions in the database choice dialog, matched against the clicked index.
     */
    private final int ID_OF_GROWTH_CHART_2017 = 0;
    private final int ID_OF_GROWTH_CHART_2007 = 1;

    /**
     * Baby records keyed by day. mGrowthDataMap holds this tab's measure. The height and weight
     * maps are filled only for the obesity type, which needs both values for each day.
     */
    HashMap<Integer, GrowthChartDataResult> mGrowthDataMap;
    HashMap<Integer, GrowthChartDataResult> mGrowthHeightMap;
    HashMap<Integer, GrowthChartDataResult> mGrowthWeightMap;

    /**
     * Opened lazily in onResume and kept for the fragment's life. The cursor holds all standard
     * rows sorted by days ascending.
     */
    private SQLiteDatabase mStandardDatabase = null;
    private Cursor mStandardCursor = null;
    private View mRootView;

    /**
     * Built in onCreate and shared by the left axis and the marker view, so the marker shows day
     * counts and values with units.
     */
    private IAxisValueFormatter mXAxisValueFormatter;
    private IAxisValueFormatter mYAxisValueFormatter;

    public GrowthStatChartFragment() {
    }

    /**
     * The arguments carry the growth type and the tab titles. titles must hold an entry at index
     * growthType, because the chart description and the menu actions index it.
     */
    static GrowthStatChartFragment newInstance(int growthType, String[] titles) {
        GrowthStatChartFragment fragment = new GrowthStatChartFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_GROWTH_TYPE, growthType);
        args.putStringArray(KEY_TAB_TITLES, titles);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments and picks the percentile label set by whether the user is Chinese. A
     * previously saved selection then replaces the default checks. Both formatters are built here
     * because initLineChart, run from onCreateView, hands them to the axis and to the marker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGrowthType = getArguments().getInt(KEY_GROWTH_TYPE);
            mTabTitles = getArguments().getStringArray(KEY_TAB_TITLES);
        } else {
            mGrowthType = GROWTH_TYPE_HEIGHT;
        }

        if(Util.isChineseUser(this.getActivity().getApplicationContext())){
            mPercentStringArray = PERCENT_STRING_FOR_CN;
            mPercentLineWidth = PERCENT_LINE_WIDTH_FOR_CN;
            mColorForStandard = COLOR_FOR_STANDARD_FOR_CN;
            mPercentChecked = PERCENT_CHECKED_FOR_CN;
        }else{
            mPercentStringArray = PERCENT_STRING;
            mPercentLineWidth = PERCENT_LINE_WIDTH;
            mColorForStandard = COLOR_FOR_STANDARD;
            mPercentChecked = PERCENT_CHECKED;
        }

        // 사용자가 선택한 percent 정보가 있다면, 해당 정보를 보여준다.
        final boolean[] saved = getUserSavedGrowthPercentFromStore();
        if(saved != null){
            mPercentChecked = saved;
        }

        setHasOptionsMenu(true);
        // Cleared so that the first onResume runs a sync.
        mIsGrowthDataSynced = false;

        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(final float value, AxisBase axis) {
                // X labels are whole days formatted through the n_days string resource; the int
                // cast turns 59.7 into 59.
                return String.format(getString(R.string.n_days), (int)value);
            }
        };

        mYAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(final float value, AxisBase axis) {
                return getFormattedStringWithVolumeUnit(value);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.growth_chart_menu, menu);
    }

    /**
     * Inflates the layout, wires the buttons and the checkbox, and builds the chart. It also picks
     * the hint text and fixes the standard-cursor column offsets that onResume and the line
     * builders rely on.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // onBaseChange shows no toasts until onResume sets this flag again.
        mIsResumed = false;

        View rootView = inflater.inflate(R.layout.growth_stat_chart_fragment, container, false);
        mRootView = rootView;

        mPercentSettingEnabled = true;
        btPercent = (Button) rootView.findViewById(R.id.btPercent);
        btViewStatus = (Button) mRootView.findViewById(R.id.btChartView);
        cbChangeBaseToPlannedBirthday = (CheckBox) mRootView.findViewById(R.id.cbChangeBaseToPlannedBirthday);
        btPercent.setOnClickListener(onPercent);
        btViewStatus.setOnClickListener(onChartView);

        if (mGrowthType == GROWTH_TYPE_OBESITY) { // 비만도는 백분위수를 보여줄 수 없음.
            btPercent.setVisibility(View.GONE);
        }

        // The chart starts in the partial view. The button label names the mode that a tap would
        // switch to.
        mViewStatus = VIEW_PARTVIEW;
        btViewStatus.setText(getString(R.string.overview));

        mIsAvailableBiasDay = isAvailableBiasDays();
        mBiasDays = getBiasDaysForPlannedBirthdayView();
        mUseBiasDaysForPlannedBirthday = getActivity().getSharedPreferences(PREF, Activity.MODE_PRIVATE).getBoolean(PREF_KEY_USE_PLANNED_BIRTHDAY, false);     // default 값은 false.

        // When the saved flag is on, the dates exist, but they differ by more than 140 days either
        // way, a toast is shown, the box is not checked and the due-date view is not used.
        if (mUseBiasDaysForPlannedBirthday && mIsAvailableBiasDay) {
            if (mBiasDays > MAX_BIAS_DAYS || mBiasDays < -MAX_BIAS_DAYS) {
                Util.showToast(getActivity(), getString(R.string.too_much_diff_value_between_birthday_and_due_date));
                mUseBiasDaysForPlannedBirthday = false;
            } else {
                cbChangeBaseToPlannedBirthday.setChecked(mUseBiasDaysForPlannedBirthday);
            }
        } else {
            cbChangeBaseToPlannedBirthday.setChecked(mUseBiasDaysForPlannedBirthday);
        }
        // The listener is attached after the initial setChecked calls, so restoring the saved
        // state does not run onBaseChange, write preferences or redraw.
        cbChangeBaseToPlannedBirthday.setOnCheckedChangeListener(onBaseChange);
        initLineChart();

        mCalendar = Calendar.getInstance();

        // The default baby name is read from evvolin_pref, keyed by the same resource string that
        // also serves as the fallback. A current baby profile overrides it below.
        SharedPreferences prefs = ((Activity) getActivity()).getSharedPreferences("evvolin_pref",
                Activity.MODE_PRIVATE);
        mBabyName = prefs.getString(getResources().getString(R.string.pref_default_baby_name), getResources()
                .getString(R.string.pref_default_baby_name));

        // "U" is treated like "M" here and in getDbColumnsByCountry, so an unknown gender uses the
        // boy columns.
        String babyGender = "U";

        BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        if (babyListItem != null && babyListItem.getBabyProfileResult() != null) {
            babyGender = babyListItem.getBabyProfileResult().getGender();
            mBabyName = babyListItem.getBabyName();
        }

        // Width of one percentile group in the standard query. It is chosen by the same gender and
        // country rule as getDbColumnsByCountry, because the offsets below are derived from it.
        int numberOfCols = 0;
        if ("M".equals(babyGender) || "U".equals(babyGender))   {
            if (Util.isChineseUser(this.getActivity().getApplicationContext())){
                numberOfCols = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY_CN.length;
            }else {
                numberOfCols = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY.length;
            }
        } else {
            if (Util.isChineseUser(this.getActivity().getApplicationContext())){
                numberOfCols = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_GIRL_CN.length;
            }else {
                numberOfCols = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_GIRL.length;
            }
        }

        TextView tv = rootView.findViewById(R.id.tvHintForChart);
        SharedPreferences pref = this.getActivity().getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE);
        String standardDB = pref.getString("prefKeySelectedGrowthDatabase", null);
        // Korean users on the 2007 standard get a highlighted note about it. The other branches
        // pick either the share hint or the global hint.
        if("growth_standard_2007".equals(standardDB) && Util.isKoreanUser(this.getActivity().getApplicationContext())){
            tv.setText(R.string.growth_chart_is_based_on_2007);
            tv.setTextColor(this.getResources().getColor(R.color.accentPink));
        }else if(Util.isKoreanUser(this.getActivity().getApplicationContext())) {
            tv.setText(R.string.hint_chart_share);
        }else if(Util.isChineseUser(this.getActivity().getApplicationContext())) {
            tv.setText(R.string.hint_chart_share);
        }else{
            tv.setText(R.string.hint_global_growth_chart);
        }

        // The standard cursor holds days first, then the height, weight and head groups, each
        // numberOfCols wide. With 7 columns per group, heights are columns 1-7, weights 8-14 and
        // head 15-21. The offsets assume the weight and head groups are as wide as the height
        // group.
        STD_CURSOR_COLUMN_HEIGHTS_OFFSET = CURSOR_COLUMN_HEIGHT;
        STD_CURSOR_COLUMN_WEIGHTS_OFFSET = STD_CURSOR_COLUMN_HEIGHTS_OFFSET + numberOfCols;
        STD_CURSOR_COLUMN_HEAD_OFFSET = STD_CURSOR_COLUMN_WEIGHTS_OFFSET + numberOfCols;
        mCursorStdColumn = STD_CURSOR_COLUMN_HEIGHTS_OFFSET;

        return rootView;
    }

    /**
     * Builds the timestamped PNG name before the switch, so save and share use the same name
     * pattern. Save writes the chart bitmap into the gallery folder; share writes it into the
     * share folder.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // yyyyMMddHHmmss gives a name with one-second resolution, so two saves within the same
        // second target the same path.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        final String fileName = "EvvoLin_growth_" + dateFormatter.format(mCalendar.getTime()) + ".png";
        final String folder = Util.getFullDirForSavingToGallery(getContext());
        final String fullFilePath = folder + File.separator + fileName;

        switch (id) {
            case R.id.actionSaveToGallery:
                PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(TAG, "SaveToGallery", mTabTitles[mGrowthType]);

                        // After a successful write, the media scanner is asked to index the file
                        // so that it appears in the gallery, and then a confirmation dialog is
                        // shown.
                        if (Util.saveBitmapToPNG(mLineChart.getChartBitmap(), fullFilePath)) {
                            MediaScanner scanner;
                            scanner = MediaScanner.newInstance(getActivity());
                            scanner.mediaScanning(fullFilePath);

                            Util.showDialogForConfirm(getActivity(), getString(R.string.save_to_gallery),
                                    getString(R.string.save_image_success));
                        } else {
                            Util.showDialogForConfirm(getActivity(), getString(R.string.error), getString(R.string.save_fail));
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Util.sendGAEvent(TAG, "PermissionDenied", "SaveToGallery");
                    }
                };

                // On API 30 and later the listener is called directly. Earlier versions first
                // request WRITE_EXTERNAL_STORAGE and, on denial, only send the event.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    permissionListener.onPermissionGranted();   // scoped storage 이므로, permission check 패스
                }else{
                    TedPermission.with(getActivity())
                            .setPermissionListener(permissionListener)
                            .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                            .setDeniedMessage(getString(R.string.permission_access_denied_message))
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .setGotoSettingButtonText(R.string.settings)
                            .check();
                }

                return true;
            case R.id.actionShare:
                Util.sendGAEvent(TAG, "Share", mTabTitles[mGrowthType]);

                final String shareDir = Util.getShareDir(getContext());
                final String shareFullFilePath = shareDir + File.separator + fileName;

                // Sharing writes its own copy of the bitmap and hands the file on only when
                // saveBitmapToPNG reports success.
                if (Util.saveBitmapToPNG(mLineChart.getChartBitmap(), shareFullFilePath)) {
                    shareImage(shareFullFilePath);
                } else {
                    Util.showToast(getActivity(), getString(R.string.save_fail));
                }
                return true;
            case R.id.actionAttention:
                showAttentionDialog();
                return true;
            case R.id.actionSelectGrowthDatabase:
                showSelectDatabaseDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Order matters here: the standard cursor must be open before runSync or refreshUI reach
     * setLineChartXData and the standard lines. The growth type picks the unit tag and the
     * percentile group. The obesity type keeps the height defaults, which its BMI path does not
     * read.
     */
    @Override
    public void onResume() {
        super.onResume();

        openStandardDataBase();

        switch (mGrowthType) {
            case GROWTH_TYPE_HEIGHT:
                mCursorColumn = CURSOR_COLUMN_HEIGHT;
                mCursorStdColumn = STD_CURSOR_COLUMN_HEIGHTS_OFFSET;
                break;
            case GROWTH_TYPE_WEIGHT:
                mCursorColumn = CURSOR_COLUMN_WEIGHT;
                mCursorStdColumn = STD_CURSOR_COLUMN_WEIGHTS_OFFSET;
                break;
            case GROWTH_TYPE_HEAD:
                mCursorColumn = CURSOR_COLUMN_HEAD;
                mCursorStdColumn = STD_CURSOR_COLUMN_HEAD_OFFSET;
                break;
        }

        if(Util.isKoreanUser(this.getActivity().getApplicationContext())) {
            //최초 성장차트 보는 시점에 안내 dialog 호출
            showAttentionOnce();
        }

        // Set before the sync or redraw, so checkbox toasts are shown from now on.
        mIsResumed = true;

        // A finished sync is kept across pauses, so later resumes only redraw. A failed sync is
        // retried on each resume.
        if (!mIsGrowthDataSynced) {
            runSync();
        } else {
            refreshUI();
        }
    }

    /**
     * Fetches this baby's records for the current type. The callback receives a list of day-keyed
     * maps. The first map is this type's records; for the obesity type, two more follow with
     * heights and weights. On success the data is marked synced and redrawn; on failure or an
     * empty list, nothing changes.
     */
    private void runSync() {
        ActivityRecordSyncManager recordSyncManager = ActivityRecordSyncManager.getInstance();
        recordSyncManager.runGrowthChartDataTask(getActivity(), BabyListManager.getInstance().getCurrentBabyId(),
                mGrowthType, new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {

            @Override
            public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
                // The callback can arrive after the fragment is detached; returning here keeps it
                // from touching views and resources that are gone.
                if (!isAdded()) {
                    return;
                }

                ArrayList<HashMap<Integer, GrowthChartDataResult>> items = (ArrayList<HashMap<Integer, GrowthChartDataResult>>) data;
                if (result.isOK() && items.size() >= 1) {
                    int i = 0;
                    mGrowthDataMap = items.get(i++);

                    if (mGrowthType == GROWTH_TYPE_OBESITY) {
                        // items.size() is 3 for obesity.
                        if (items.size() < 3) {
                            // With fewer than three maps, the obesity chart returns without
                            // setting the synced flag, so the next resume tries again.
                            return;
                        }

                        mGrowthHeightMap = items.get(i++);
                        mGrowthWeightMap = items.get(i++);
                    }

                    if (mGrowthType == GROWTH_TYPE_WEIGHT) {            //출생시 몸무게를 동기화한다.
                        HashMap<Integer, GrowthChartDataResult> map = mGrowthDataMap;
                        GrowthChartDataResult r = map.get(1);       //출생시 기록
                        if (r != null) {
                            BabyListManager bm = BabyListManager.getInstance();
                            BabyListItem curBabyItem = bm.getCurrentBabyListItem();
                            if (curBabyItem != null) {
                                curBabyItem.setBirthWeight(r.getValue(), r.getUnit());
                            }
                        }
                    }

                    mIsGrowthDataSynced = true;
                    refreshUI();
                }
            }
        });
    }

    /**
     * Redraws from the current maps and returns early until a sync has succeeded, so early
     * checkbox or dialog events do nothing. With records, it fits the X range, rebuilds the lines
     * for the type and reapplies the current view mode. With none, it disables the controls and
     * clears the chart so that its no-data text shows.
     */
    private synchronized void refreshUI() {
        boolean percentEnabled = false;
        if (!mIsGrowthDataSynced) {
            return;
        }

        if (mGrowthDataMap != null && mGrowthDataMap.size() > 0) {
            setLineChartXData();

            if (mGrowthType != GROWTH_TYPE_OBESITY) {
                refreshHeightWeightHeadLine();
                percentEnabled = true;
            } else {
                refreshObesityLine();
            }

            updateViewStatus(mViewStatus);
            // Both buttons are re-enabled, but mPercentSettingEnabled still allows the percentile
            // dialog only for non-BMI charts.
            btPercent.setEnabled(true);
            btViewStatus.setEnabled(true);
            mPercentSettingEnabled = percentEnabled;
            cbChangeBaseToPlannedBirthday.setEnabled(true);
        } else {
            btPercent.setEnabled(false);
            btViewStatus.setEnabled(false);
            mPercentSettingEnabled = false;
            mLineChart.clear();
            mLineChart.notifyDataSetChanged();
            mLineChart.invalidate();

            if (!mUseBiasDaysForPlannedBirthday) {
                cbChangeBaseToPlannedBirthday.setEnabled(false);            // 출산 예정일을 기준으로 보기가 이미 설정된 경우라면 이 체크박스는 유지한다.
                cbChangeBaseToPlannedBirthday.setTextColor(getResources().getColor(R.color.button_text_raised_dark_disabled));
            }
        }
    }

    /**
     * Rebuilds in a fixed order. The baby's line first creates a new LineData, then each checked
     * percentile line is appended to it, so the baby set stays at index 0, where zoomChart reads
     * it. The percentile dialog also calls this method.
     */
    private void refreshHeightWeightHeadLine(){
        removeData();

        //키, 몸무게, 머리둘레 월령 차트
        setLineChartYData(mCursorColumn, getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY), mBabyName, 3f, false, false, true);

        // Index i picks both the label, colour and width and the column mCursorStdColumn + i, so
        // the percentile arrays must follow the column order of the group.
        for (int i = 0; i < mPercentChecked.length; i++) {
            if (mPercentChecked[i])
                setStandardLineChartYData(mStandardCursor, mCursorStdColumn + i, getResources().getColor(mColorForStandard[i]),
                        mPercentStringArray[i], mPercentLineWidth[i], true, true, false);
        }

        drawChart(false);
    }

    /**
     * The BMI chart is drawn with a legend that names the BMI line and the under- and overweight
     * colours.
     */
    private void refreshObesityLine(){
        removeData();

        setObesityData(getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY), 3f, false, false, true);

        drawChart(true);
    }

    /**
     * Empties the chart before a rebuild. A chart that never had data is left as it is.
     */
    private void removeData(){
        LineData data = mLineChart.getData();
        if (data == null) {
            return;
        }

        // Sets are removed from the last index down until none remain, and then the chart itself
        // is cleared.
        while(data.getDataSetCount() > 0){
            ILineDataSet tempData = data.getDataSetByIndex(data.getDataSetCount() - 1);
            data.removeDataSet(tempData);	//remove Data
        }

        mLineChart.clear();
    }

    /**
     * Builds the message from four string resources, using dark-theme variants for the first
     * three, and renders it as HTML.
     */
    private void showAttentionDialog() {
        String msg = Util.isDarkTheme(getContext()) ?
                getString(R.string.growth_attention_msg1_darktheme)
                        + getString(R.string.growth_attention_msg2_darktheme)
                        + getString(R.string.growth_attention_msg3_darktheme)
                        + getString(R.string.growth_attention_msg4)
                        : getString(R.string.growth_attention_msg1)
                        + getString(R.string.growth_attention_msg2)
                        + getString(R.string.growth_attention_msg3)
                        + getString(R.string.growth_attention_msg4);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.note_for_growth_chart))
                .setMessage(Html.fromHtml(msg))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the notice only once. The flag is written right after the dialog is shown, whether or
     * not the user reads it.
     */
    private void showAttentionOnce(){
        SharedPreferences pref = getActivity().getSharedPreferences(PREF, Activity.MODE_PRIVATE);
        boolean attentionShowedValue = pref.getBoolean(PREF_KEY_GROWTH_CHART_ATTENTION_SHOWED, false);

        if(!attentionShowedValue){
            showAttentionDialog();

            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean(PREF_KEY_GROWTH_CHART_ATTENTION_SHOWED, true);
            prefEditor.apply();
        }
    }

    /**
     * Only a stored 2007 table preselects the 2007 item; any other or missing value preselects
     * 2017. Picking an item stores the table name and asks the host, cast to
     * GrowthStatChartActivity, to refresh its pager. This fragment's open cursor is not requeried
     * here.
     */
    private void showSelectDatabaseDialog(){
        SharedPreferences pref = this.getActivity().getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE);
        String selected = pref.getString("prefKeySelectedGrowthDatabase", null);
        int defaultChecked = ("growth_standard_2007".equals(selected)) ? this.ID_OF_GROWTH_CHART_2007 : this.ID_OF_GROWTH_CHART_2017;

        CharSequence[] arr = {getString(R.string.growth_chart_2017), getString(R.string.growth_chart_2007)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_growth_database);
        builder.setSingleChoiceItems(arr, defaultChecked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                switch(which){
                    case ID_OF_GROWTH_CHART_2017:
                        getActivity().getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE)
                                .edit()
                                .putString("prefKeySelectedGrowthDatabase", "growth_standard")
                                .apply();
                        break;
                    case ID_OF_GROWTH_CHART_2007:
                        getActivity().getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE)
                                .edit()
                                .putString("prefKeySelectedGrowthDatabase", "growth_standard_2007")
                                .apply();
                        break;
                }

                //리스트가 달라졌으므로 그래프를 다시 그려줘야 한다.
                GrowthStatChartActivity activity = (GrowthStatChartActivity) getActivity();
                activity.refreshViewPager();
            }
        });
        builder.show();
    }

    /**
     * Does nothing if the activity is no longer alive. Otherwise it shares the file as an image,
     * but only when the file exists and is readable.
     */
    private void shareImage(String fullFilePath) {
        FragmentActivity context = getActivity();
        if (!Util.isActivityAlive(context)) return;

        File shareFile = new File(fullFilePath);
        if (shareFile.exists() && shareFile.canRead()) {
            Util.startShareFileIntent(context, shareFile, getString(R.string.share_image), "image/*",
                    getString(R.string.subject_for_sharing_growth_chart),
                    getString(R.string.attached_file) + ": " + shareFile.getName());
        } else {
            Util.showToast(context, getString(R.string.no_downloaded_file));
        }
    }

    /**
     * 성장차트를 그리기 위해서 X축 범위를 구한다.
     * <p>
     * 최소 VIEWING_PERIOD 만큼의 기간을 보여주도록 설정한다.
     */
    private void setLineChartXData() {
        Iterator it;

        int maxDay = 0;

        //최대 월령을 찾는다.
        TreeMap<Integer, GrowthChartDataResult> sorted_map = new TreeMap<>(Collections.reverseOrder());
        // A reverse-ordered TreeMap puts the largest day first, so the first key is the latest
        // record. mGrowthDataMap must not be empty, which refreshUI checks before calling here.
        sorted_map.putAll(mGrowthDataMap);
        it = sorted_map.keySet().iterator();
        if (it.hasNext()) {
            int val = (Integer)it.next();
            maxDay = val;
        }

        mMaxDay = 0;
        mMinDay = 0;

        // Example: a latest record on day 20 gives 60 before fitting, while one on day 400 stays
        // 400.
        if (maxDay < VIEWING_PERIOD) {
            mMaxDay = VIEWING_PERIOD;
        } else {
            mMaxDay = maxDay;
        }

        //표준 데이터의 날짜에 맞춘다.
        mMaxDay = fittingPeriodSize(mMaxDay);
    }

    /**
     * 표준 데이터에서 mMaxDay 이상인 첫 날짜를 찾는다.
     *
     * @param mMaxDay 그래프 Max X 축 mMaxDay
     * @return 찾은 날짜와 VIEWING_OVERVIEW_BASE_DAY 중 큰 값을 돌려준다.
     */
    private int fittingPeriodSize(int mMaxDay) {
        int result = mMaxDay;

        // Walks the rows in ascending day order. result ends at the first day that is not below
        // the requested maximum, or at the last row's day if no row reaches it.
        mStandardCursor.moveToFirst();
        for (int i = 0; i < mStandardCursor.getCount(); i++) {
            result = mStandardCursor.getInt(CURSOR_COLUMN_DAYS);

            if (result >= mMaxDay)
                break;

            if (!mStandardCursor.moveToNext())  //앞으로 움직일 수 없는 경우
                break;
        }

        // Example: a request of 60 yields a standard day at or above 60, and taking the max raises
        // it to 1095 whenever it is smaller. Only records past that floor widen the axis further.
        return Math.max(result, VIEWING_OVERVIEW_BASE_DAY);
    }

    /**
     * Opens the database and the cursor once per fragment, under EvvoLin.dbLock. The table and
     * columns are fixed at that moment, so later changes to the preference or the current baby do
     * not reach this cursor.
     */
    private void openStandardDataBase() {
        synchronized (EvvoLin.dbLock) {
            if (mStandardDatabase == null) {
                GrowthStandardDBOpenHelper standardDBOpenHelper = GrowthStandardDBOpenHelper.getInstance(this.getActivity());
                mStandardDatabase = standardDBOpenHelper.getReadableDatabase();
                mStandardCursor = mStandardDatabase.query(getDbTableByCountry(), getDbColumnsByCountry(),
                        null, null, null, null, "days ASC");
            }
        }
    }

    /**
     *  사용자가 백분위 선택창에서 선택한 백분위 정보를 저장한다. 이후 다시 차트를 그릴 때 사용자가 가장 마지막으로
     *  선택한 백분위 정보가 사용된다.
     */
    private void putUserSaveGrowthPercentToStore(){
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit();

        // Stores labels rather than indexes, with the mode flag beside them, so
        // getUserSavedGrowthPercentFromStore can rebuild a boolean array in the matching label
        // set.
        Set<String> checkedPercentSet = new HashSet<String>();
        for(int i=0;i<mPercentStringArray.length;i++){
            if(mPercentChecked[i]){
                checkedPercentSet.add(mPercentStringArray[i]);
            }
        }

        editor.putStringSet(PREF_KEY_GROWTH_CHART_PERCENT_USER_SAVED, checkedPercentSet).apply();

        //사용자가 체크한 백분위수가 몇퍼센트인지 찍는 것이다. 국가에 따라 다르기 때문에, 국가 구분값을 넣어준다.
        editor.putBoolean(PREF_KEY_GROWTH_CHART_CHINESE_MODE, Util.isChineseUser(this.getContext())).apply();
    }

    /**
     * Korean users get the stored table only when it is one of the two known names, and the
     * default table otherwise. Chinese users get the CN table, and all other users get the default
     * table.
     */
    private String getDbTableByCountry() {

        String userCountry;
        String table = "growth_standard";

        userCountry = (Util.isChineseUser(this.getActivity().getApplicationContext()) ? "CN" :Util.isKoreanUser(this.getActivity().getApplicationContext()) ? "KR": "other country..");
        if (Util.isKoreanUser(this.getActivity().getApplicationContext())) {
            SharedPreferences pref = this.getActivity().getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE);
            String selected = pref.getString("prefKeySelectedGrowthDatabase", null);

            if("growth_standard".equals(selected) || "growth_standard_2007".equals(selected)){
                table = selected;
            }
        }else if(Util.isChineseUser(this.getActivity().getApplicationContext())){
            table = "growth_standard_cn";
        }

        return table;
    }

    /**
     * Builds the query projection: days first, then the height, weight and head groups for the
     * baby's gender from the CN or default column sets. The offsets in onCreateView assume this
     * order.
     */
    private String[] getDbColumnsByCountry() {
        List<String> columnsList = new ArrayList<>();
        String babyGender = "U";
        String col[];

        BabyListManager bm = BabyListManager.getInstance();
        BabyListItem item = bm.getCurrentBabyListItem();
        if (item != null && item.getBabyProfileResult() != null) {
            babyGender = item.getBabyProfileResult().getGender();
        }

        columnsList.add("days");

        String userCountry;

        userCountry = (Util.isChineseUser(this.getActivity().getApplicationContext()) ? "CN" :Util.isKoreanUser(this.getActivity().getApplicationContext()) ? "KR": "other country..");
        if (Util.isChineseUser(this.getActivity().getApplicationContext())) {
            if("M".equals(babyGender) || "U".equals(babyGender))   {
                col = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY_CN;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_BOY_CN;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_HEAD_BOY_CN;
                java.util.Collections.addAll(columnsList, col);

            } else {
                col = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_GIRL_CN;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_GIRL_CN;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_HEAD_GIRL_CN;
                java.util.Collections.addAll(columnsList, col);
            }
        }
        else {

            if ("M".equals(babyGender) || "U".equals(babyGender)) {
                col = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_BOY;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_HEAD_BOY;
                java.util.Collections.addAll(columnsList, col);

            } else {
                col = GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_GIRL;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_GIRL;
                java.util.Collections.addAll(columnsList, col);
                col = GrowthStandardDBOpenHelper.COLUMN_HEAD_GIRL;
                java.util.Collections.addAll(columnsList, col);
            }
        }

        return  columnsList.toArray(new String[columnsList.size()]);
    }

    /**
     * Creates the chart in code and adds it to chartLayout, so it needs mRootView and the
     * formatters from onCreate. Both axes start at 0, the right axis is off, and X labels sit at
     * the top. mTabTitles[mGrowthType] goes into the chart description.
     */
    private void initLineChart() {

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        mMaxDay = 0;
        mMinDay = 0;
        mLineChart = new LineChart(this.getActivity());
        RelativeLayout chartIn = (RelativeLayout) mRootView.findViewById(R.id.chartLayout);
        chartIn.addView(mLineChart, layoutParams);

        mLineChart.setDrawGridBackground(false);
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));

        //db의 책정된 데이터가 없을때가 있다.
        mLineChart.setNoDataText(getString(R.string.write_growth_data));

        Description description = mLineChart.getDescription();
        description.setEnabled(true);
        description.setText(getString(R.string.description_for_growth_chart) + " : " + mTabTitles[mGrowthType]);
        description.setTextColor(getResources().getColor(R.color.text_default_black));
        description.setTextSize(DESCRIPTION_FONT_SIZE);

        mLineChart.setHighlightPerTapEnabled(true);
        // enable touch gestures
        mLineChart.setTouchEnabled(true);
        // enable scaling and dragging
        mLineChart.setDragEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        mLineChart.setPinchZoom(false);

        // The marker uses the same formatters as the axes, so a tapped point shows its day and
        // value in the axis format.
        MyMarkerView mv = new MyMarkerView(this.getActivity(), mXAxisValueFormatter, mYAxisValueFormatter);
        mv.setChartView(mLineChart);
        mLineChart.setMarker(mv);

        mLineChart.getAxisRight().setEnabled(false);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setAxisMinimum(0);
        leftAxis.setValueFormatter(mYAxisValueFormatter);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setTextColor(getResources().getColor(R.color.text_default_black));

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setAxisMinimum(0);
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
    }

    /**
     * Plots BMI for each day that has both a height and a weight record. It also adds two
     * legend-only sets and limit lines at 13 and 20. It replaces the chart data, so it runs after
     * removeData and before drawChart.
     */
    private void setObesityData(int color, float lineWidth, boolean doCurve, boolean dotted, boolean setFill) {
        if (mMaxDay <= 0) {
            return;
        }
        ArrayList<Entry> entries = new ArrayList<>();

        // Iterates this type's days in ascending order; the BMI for each day is computed only from
        // the height and weight maps.
        TreeMap<Integer, GrowthChartDataResult> sorted_map = new TreeMap<>(mGrowthDataMap);

        ArrayList<Entry> underweightEntries = new ArrayList<>();
        ArrayList<Entry> overweightEntries = new ArrayList<>();

        float maxBmi = 0f;
        Set<Integer> keys = sorted_map.keySet();
        int i = 0;
        for (Integer day : keys) {
            float value = 0f;

            // 키와 몸무게가 모두 있는 날만 BMI 를 구한다.
            GrowthChartDataResult heightResult = mGrowthHeightMap.get(day);
            if (heightResult == null) {
                continue;
            }

            float height = heightResult.getValue();
            String heightUnit = heightResult.getUnit();

            GrowthChartDataResult weightResult = mGrowthWeightMap.get(day);
            if (weightResult == null) {
                continue;
            }

            float weight = weightResult.getValue();
            String weightUnit = weightResult.getUnit();

            // BMI takes kilograms and centimetres, whatever units the chart shows.
            height = UnitUtils.isStandardLengthUnit(getActivity(), heightUnit) ? height : UnitUtils.fromInchToCm(height);
            weight = UnitUtils.isStandardWeightUnit(getActivity(), weightUnit) ? weight : UnitUtils.fromLbToKg(weight);

            if (height > 0 && weight > 0) {
                // BMI = kg / cm² * 10000. Example: 10 kg at 80 cm gives 10 / 6400 * 10000 =
                // 15.625. Only values strictly between 1 and 50 are plotted, but maxBmi tracks
                // every computed value.
                value = weight / (height * height) * 10000;
                if (maxBmi < value) {
                    maxBmi = value;
                }

                if (value > 1 && value < 50f) {
                    if (mUseBiasDaysForPlannedBirthday && mGrowthType != GROWTH_TYPE_OBESITY) {
                        entries.add(new Entry(day - mBiasDays, value));
                    } else {
                        entries.add(new Entry(day, value));
                    }
                }
            } else {
                value = 0f;
            }

            // Only the first day with both measurements adds a point to the under- and overweight
            // sets, so each holds one entry. With zero line width, they show up only as coloured
            // legend items.
            if (i == 0) {               //임의 데이터
                underweightEntries.add(new Entry(day, value));
                overweightEntries.add(new Entry(day, value));
            }

            i++;
        }
        // The Y maximum is at least 20 + 5 = 25, so the upper limit line stays in range even when
        // all BMI values are low.
        if (maxBmi < 20f) {
            maxBmi = 20f;
        }

        LineDataSet dataSet = new LineDataSet(entries, getString(R.string.obesity_of_s));

        dataSet.setColor(color);
        dataSet.setLineWidth(lineWidth);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(4f);
        dataSet.enableDashedLine(10f, 5f, 0f);
        dataSet.setDrawValues(false);               // hide floating number

        if (doCurve)
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        else
            dataSet.setMode(LineDataSet.Mode.LINEAR);

        dataSet.setDrawCircles(setFill);

        if (!dotted)
            dataSet.disableDashedLine();

        //오픈소스 차트 라이브러리를 통한 저체중과 과체중 구분선 표시 추가.
        LineDataSet underweightDataSet = new LineDataSet(underweightEntries, getString(R.string.underweight));
        underweightDataSet.setColor(getResources().getColor(R.color.md_green_500));
        underweightDataSet.setLineWidth(0f);
        underweightDataSet.setDrawCircles(false);
        underweightDataSet.setDrawValues(false);
        LineDataSet overweightDataSet = new LineDataSet(overweightEntries, getString(R.string.overweight));
        overweightDataSet.setColor(getResources().getColor(R.color.md_red_500));
        overweightDataSet.setLineWidth(0f);
        overweightDataSet.setDrawCircles(false);
        overweightDataSet.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        dataSets.add(underweightDataSet);
        dataSets.add(overweightDataSet);

        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.BLACK);
        data.setValueTextSize(CHART_FONT_SIZE);
        data.setDrawValues(false);

        mLineChart.clearAllViewportJobs();
        mLineChart.setData(data);
        mLineChart.getXAxis().setAxisMaximum(mMaxDay);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setAxisMaximum(maxBmi + 5);            // bmi 값의 최대치보다 약간 더 크게 설정함.
        // The BMI axis shows plain numbers without a unit suffix, replacing the unit formatter set
        // in initLineChart.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringFromFloat(value);
            }
        });

        // Reference lines on the left axis, green at 13 and red at 20, in the same colours as the
        // under- and overweight legend sets.
        float minObesityBMI = 13.0f;
        LimitLine minLl = new LimitLine(minObesityBMI, String.valueOf(minObesityBMI));
        minLl.setLineWidth(1f);
        minLl.setLineColor(getResources().getColor(R.color.md_green_500));
        minLl.setTextSize(12f);
        leftAxis.addLimitLine(minLl);

        float maxObesityBMI = 20.0f;
        LimitLine maxLl = new LimitLine(maxObesityBMI, String.valueOf(maxObesityBMI));
        maxLl.setLineWidth(1f);
        maxLl.setLineColor(getResources().getColor(R.color.md_red_500));
        maxLl.setTextSize(12f);
        leftAxis.addLimitLine(maxLl);
    }

    /**
     * Appends one percentile line read from the standard cursor. It adds to the chart's current
     * LineData, so setLineChartYData must have run first in the same rebuild, and the cursor must
     * hold at least one row.
     */
    private void setStandardLineChartYData(Cursor cursor, int dataColumn, int color, String legendName,
                                           float lineWidth, boolean doCurve, boolean dotted, boolean setFill) {
        if (mMaxDay <= 0) {
            return;
        }
        int day;
        float value;
        ArrayList<Entry> entries = new ArrayList<>();

        cursor.moveToFirst();
        // Reads rows from the first one until a day past mMaxDay or the last row. Rows with a
        // value of 0 or less add no point.
        while (true) {
            day = cursor.getInt(CURSOR_COLUMN_DAYS);
            value = cursor.getFloat(dataColumn);
            if (day > mMaxDay) {
                break;
            }

            if (value > 0) {
                // The column range tells the unit: height and head columns go to UnitUtils with
                // "cm" as their unit, and weight columns with "kg".
                if (dataColumn >= STD_CURSOR_COLUMN_HEIGHTS_OFFSET && dataColumn < STD_CURSOR_COLUMN_WEIGHTS_OFFSET
                        || dataColumn >= STD_CURSOR_COLUMN_HEAD_OFFSET) {
                    value = UnitUtils.convertLengthValue(value, "cm");
                } else if (dataColumn >= STD_CURSOR_COLUMN_WEIGHTS_OFFSET && dataColumn < STD_CURSOR_COLUMN_HEAD_OFFSET) {
                    value = UnitUtils.convertWeightValue(value, "kg");
                } else {
                }

                entries.add(new Entry(day, value));
            }

            if (cursor.isLast()) {
                break;
            }

            cursor.moveToNext();
        }

        LineDataSet dataSet = new LineDataSet(entries, legendName);

        dataSet.setColor(color);
        dataSet.setLineWidth(lineWidth);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(4f);
        dataSet.setDrawValues(false);                 // hide floating number
        dataSet.enableDashedLine(10f, 5f, 0);
        dataSet.setDrawCircles(setFill);

        if (doCurve)
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        else
            dataSet.setMode(LineDataSet.Mode.LINEAR);

        if (!dotted)
            dataSet.disableDashedLine();

        LineData lineData = mLineChart.getLineData();
        lineData.addDataSet(dataSet);
        mLineChart.setData(lineData);
    }

    /**
     * Builds the baby's own line from mGrowthDataMap and installs it as a new LineData, dropping
     * any earlier sets. dataColumn only picks the unit helper; each value is converted with the
     * unit stored on its own record.
     */
    private void setLineChartYData(int dataColumn, int color, String legendName, float lineWidth, boolean doCurve,
                                   boolean dotted, boolean setFill) {
        if (mMaxDay <= 0) {
            return;
        }
        Integer day;
        float value;
        ArrayList<Entry> entries = new ArrayList<>();

        // Copying into a TreeMap orders the days ascending, so the entries arrive in X order and
        // the loop can stop at the first day beyond mMaxDay.
        TreeMap<Integer, GrowthChartDataResult> sorted_map = new TreeMap<>(mGrowthDataMap);
        Set<Integer> keys = sorted_map.keySet();
        for (Integer integer : keys) {
            day = integer;
            if (day > mMaxDay) {
                break;
            }

            GrowthChartDataResult r = mGrowthDataMap.get(day);
            value = r.getValue();
            String unit = r.getUnit();
            if (value <= 0) {
                continue;
            }

            if (dataColumn == CURSOR_COLUMN_HEIGHT || dataColumn == CURSOR_COLUMN_HEAD) {
                value = UnitUtils.convertLengthValue(value, unit);
            } else if (dataColumn == CURSOR_COLUMN_WEIGHT) {
                value = UnitUtils.convertWeightValue(value, unit);
            } else {
            }

            // Due-date mode shifts each point left by mBiasDays. Example: with the due date 30
            // days after the birthday, a record on day 100 is plotted at day 70. The cutoff above
            // still uses the unshifted day.
            if (mUseBiasDaysForPlannedBirthday) {
                entries.add(new Entry(day - mBiasDays, value));
            } else {
                entries.add(new Entry(day, value));
            }
        }

        LineDataSet gSet = new LineDataSet(entries, legendName);

        gSet.setColor(color);
        gSet.setLineWidth(lineWidth);
        gSet.setCircleColor(color);
        gSet.setCircleRadius(4f);
        gSet.enableDashedLine(10f, 5f, 0);
        gSet.setDrawCircles(setFill);

        if (doCurve)
            gSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        else
            gSet.setMode(LineDataSet.Mode.LINEAR);

        if (!dotted)
            gSet.disableDashedLine();

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(gSet);

        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.BLACK);
        data.setValueTextSize(CHART_FONT_SIZE);
        data.setDrawValues(false);                 // hide floating number

        mLineChart.clearAllViewportJobs();
        mLineChart.setData(data);
    }

    /**
     * Stores the mode, sets the button to name the other mode, and applies the matching zoom.
     */
    private void updateViewStatus(int viewStatus) {
        switch (viewStatus) {
            case VIEW_OVERVIEW:
                mViewStatus = VIEW_OVERVIEW;
                btViewStatus.setText(getString(R.string.partview));
                break;
            case VIEW_PARTVIEW:
                mViewStatus = VIEW_PARTVIEW;
                btViewStatus.setText(getString(R.string.overview));
                break;
        }

        zoomChart();
    }

    /**
     * Resets the zoom, then in partial view zooms onto the baby's latest entries, up to nine of
     * them. It reads data set 0 as the baby's line, which holds because the builders install that
     * line first.
     */
    private void zoomChart() {
        // 줌 상태를 초기화한다.
        mLineChart.fitScreen();

        switch (mViewStatus) {
            case VIEW_OVERVIEW:
                break;
            case VIEW_PARTVIEW:
                if (mMaxDay <= 0) {
                    return;
                }
                LineData lineData = mLineChart.getData();
                List<ILineDataSet> iLineDataSet = lineData.getDataSets();
                ILineDataSet iBabySet = iLineDataSet.get(0);        //baby data
                if (iBabySet.getEntryCount() <= 0) {
                    return;
                }
                float xScale, yScale;

                // curDay and maxValue start from the latest entry; minDay then becomes the day of
                // the oldest entry in the window.
                Entry entry = iBabySet.getEntryForIndex(iBabySet.getEntryCount() - 1);
                int curDay = (int) entry.getX();
                float maxValue = entry.getY();

                entry = iBabySet.getEntryForIndex(iBabySet.getEntryCount() - 1);
                float minValue = entry.getY();
                int minDay = (int) entry.getX();
                entry = iBabySet.getEntryForIndex(Math.max(iBabySet.getEntryCount() - ZOOMING_ITEM_SIZE, 0));
                minDay = (int) entry.getX();

                // Scans the window from newest to oldest for the lowest and highest values.
                for (int i=iBabySet.getEntryCount() - 1; i>=Math.max(iBabySet.getEntryCount() - ZOOMING_ITEM_SIZE, 0); i--) {
                    entry = iBabySet.getEntryForIndex(i);
                    float value = entry.getY();
                    if (value < minValue) {
                        minValue = value;
                    }

                    if (value > maxValue) {
                        maxValue = value;
                    }
                }

                // For BMI, the value range always covers 13 to 20, so both limit lines stay in
                // view.
                if (mGrowthType == GROWTH_TYPE_OBESITY) {
                    if (maxValue < 20f) {
                        maxValue = 20f;
                    }
                    if (minValue > 13f) {
                        minValue = 13f;
                    }
                }

                // Adds a fifth of the range above and below. Example: values from 60 to 70 become
                // 58 and 72.
                float dif = maxValue - minValue;
                float ratio = 5f;
                maxValue += (dif / ratio);      // 위아래로 여백을 둔다.
                minValue -= (dif / ratio);
                if (minValue < 0) {
                    minValue = 0f;
                }

                // Example: mMaxDay 1095 and a window from day 100 to 180 give 1095 / 85 ≈ 12.9,
                // capped to 10; for Y, 72 / (72 - 58) ≈ 5.14. A single entry makes the X divisor
                // 5, and equal values make the Y divisor 0, which gives infinity before the cap
                // applies.
                xScale = ((float) mMaxDay / (curDay - minDay + 5));          // 최근 기록 구간 + 5 일 만큼의 공간을 보여준다.
                yScale = maxValue / (maxValue - minValue);


                if (xScale > MAX_ZOOM_SCALE_FOR_X) {
                    xScale = MAX_ZOOM_SCALE_FOR_X;
                }
                if (yScale > MAX_ZOOM_SCALE_FOR_Y) {
                    yScale = MAX_ZOOM_SCALE_FOR_Y;
                }

                mLineChart.zoom(xScale, yScale, 0, 0);

                // The X centre halves the span with integer division: days 100 and 180 give 140.
                // The Y centre is raised by a seventh of the range, e.g. 65 + 14 / 7 = 67.
                float centerDay = minDay + (curDay - minDay) / 2;
                mLineChart.centerViewTo(centerDay, (minValue + maxValue) / 2 + (maxValue - minValue) / 7,
                        YAxis.AxisDependency.LEFT);
                break;
        }
    }

    /**
     * Animates the X axis and shows the legend only when asked. It then reapplies the current
     * zoom, notifies and invalidates, so the rebuilt data is drawn.
     */
    private void drawChart(boolean showLegend) {
        mLineChart.animateX(TOTAL_ANIMATION_TIME);

        Legend legend = mLineChart.getLegend();
        legend.setEnabled(showLegend);

        if (showLegend) {
            legend.setForm(Legend.LegendForm.LINE);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setDrawInside(false);
            legend.setFormSize(CHART_FONT_SIZE);
            legend.setTextSize(CHART_FONT_SIZE);
            legend.setTextColor(getResources().getColor(R.color.text_default_black));
            legend.setFormToTextSpace(8f);
            legend.setXEntrySpace(10f);
        }

        zoomChart();

        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();
    }

    /**
     * Toggles between the two modes; the data stays the same and only the zoom changes.
     */
    private View.OnClickListener onChartView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateViewStatus(mViewStatus == VIEW_OVERVIEW ? VIEW_PARTVIEW : VIEW_OVERVIEW);
        }
    };

    /**
     * Opens a dialog with one checkbox per percentile label, each coloured like its line. OK
     * copies the boxes back into mPercentChecked by index, saves the choice and rebuilds the
     * lines. Cancel leaves everything unchanged.
     */
    private View.OnClickListener onPercent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mPercentSettingEnabled) {
                Util.showToast(getActivity(), getString(R.string.not_supported_in_this_status));
                return;
            }

            final LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < mPercentStringArray.length; i++) {
                int id = i;
                final CheckBox checkBox = new AppCompatCheckBox(getActivity());
                checkBox.setChecked(mPercentChecked[id]);
                checkBox.setText(mPercentStringArray[id]);
                checkBox.setTextColor(getResources().getColor(mColorForStandard[id]));
                layout.addView(checkBox);
            }

            int horizontalPadding = (int)Util.dpToPx(getActivity(), 24);
            layout.setPadding(horizontalPadding, (int)Util.dpToPx(getActivity(), 16), horizontalPadding, 0);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.choose_percent)
            .setView(layout)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Child i is the checkbox created for label i, so the indexes line up with
                    // mPercentChecked.
                    for (int i = 0; i < layout.getChildCount(); i++)
                    {
                        AppCompatCheckBox child = (AppCompatCheckBox)layout.getChildAt(i);
                        mPercentChecked[i] = child.isChecked();
                    }

                    //사용자가 선택한 percent 를 저장해준다.
                    putUserSaveGrowthPercentToStore();

                    refreshHeightWeightHeadLine();
                    dialog.dismiss();
                }
            })
                    .show();
        }
    };

    /**
     * Turning the box on is refused when either date is missing or the gap exceeds 140 days.
     * Unchecking it in code then re-enters this listener with false, which stores false and
     * redraws. Otherwise the choice is stored and the chart is redrawn with or without the shift.
     */
    private CompoundButton.OnCheckedChangeListener onBaseChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                if (!mIsAvailableBiasDay||mBiasDays > MAX_BIAS_DAYS||mBiasDays < -MAX_BIAS_DAYS) { //  출산예정일이나 출산일이 세팅되어 있지 않거나 차이가 너무 큰 경우
                    Util.showToast(getActivity(), getString(R.string.check_birthday_and_due_date));
                    buttonView.setChecked(false);
                    return;
                }

                mUseBiasDaysForPlannedBirthday = true;
                getActivity().getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit()
                        .putBoolean(PREF_KEY_USE_PLANNED_BIRTHDAY, true).apply();
                if (mIsResumed) {
                    Util.showToast(getActivity(), getString(R.string.revise_with_due_date), Toast.LENGTH_SHORT);
                }
            } else {
                mUseBiasDaysForPlannedBirthday = false;
                getActivity().getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit()
                        .putBoolean(PREF_KEY_USE_PLANNED_BIRTHDAY, false).apply();
                if (mIsResumed) {
                    Util.showToast(getActivity(), getString(R.string.shown_based_on_birthday), Toast.LENGTH_SHORT);
                }
            }
            refreshUI();
        }
    };

    /**
     * The due-date view is possible only when both the birthday and the due date are set.
     */
    private boolean isAvailableBiasDays() {
        return BackendUtil.isBirthdaySet() && BackendUtil.isDueDateSet();
    }

    /**
     * Returns whole days from the birthday to the due date, truncated by integer division. The
     * result is positive when the due date is later: a birthday 45.9 days before the due date
     * gives 45. Returns 0 when a date is missing.
     */
    private int getBiasDaysForPlannedBirthdayView() {
        if (!isAvailableBiasDays()) {
            return 0;
        }
        long birthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        long plannedBirthMillis = BackendUtil.getDueDateCalendar().getTimeInMillis();

        return (int)((plannedBirthMillis - birthMillis) / Constant.TIME_DAY_MILLIS);
    }

    private String getFormattedStringFromFloat(float value) {
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat integerNoRoundingDecimalFormat = new DecimalFormat("##", decimalFormatSymbols);
        DecimalFormat floatNoRoundingDecimalFormat = new DecimalFormat("##.#", decimalFormatSymbols);
        DecimalFormat newDecimalFormat = new DecimalFormat();
        newDecimalFormat.format((double)value);

        if (newDecimalFormat.isParseIntegerOnly()) {
            return integerNoRoundingDecimalFormat.format((double)value);
        }

        // The "##.#" pattern with the default locale's symbols gives at most one fractional digit,
        // e.g. 12.34 becomes "12.3" and 20.0 becomes "20".
        return floatNoRoundingDecimalFormat.format((double) value);
    }

    /* insert unit string into data string */
    private String getFormattedStringWithVolumeUnit(float value) {
        String returnValue;

        returnValue = getFormattedStringFromFloat(value);

        // Height and head values get the length unit and weight values the weight unit; the
        // obesity type gets the bare number.
        switch (this.mGrowthType) {
            case GROWTH_TYPE_HEIGHT:
            case GROWTH_TYPE_HEAD:
                returnValue = returnValue + " " + UnitUtils.getLengthUnit(getContext());
                break;
            case GROWTH_TYPE_WEIGHT:
                returnValue = returnValue + " " + UnitUtils.getWeightUnit(getContext());
                break;
        }

        return returnValue;
    }

    /**
     * 사용자가 사전에 선택했던 백분위정보를 Shared Preference 에서 가져온다.
     */
    private boolean[] getUserSavedGrowthPercentFromStore(){
        Activity context = getActivity();
        SharedPreferences pref = context.getSharedPreferences(PREF, Activity.MODE_PRIVATE);

        Set<String> percentsSet = pref.getStringSet(PREF_KEY_GROWTH_CHART_PERCENT_USER_SAVED, null);
        boolean savedChineseMode = pref.getBoolean(PREF_KEY_GROWTH_CHART_CHINESE_MODE, false);

        // With nothing saved yet, the defaults chosen in onCreate stay in place.
        if(percentsSet == null){
            return null;
        }

        //해당 기기에 저장되어 있는 정보가 국가 설정과 맞는지 확인한다. 값이 맞지 않다면 return null
        if(Util.isChineseUser(this.getContext()) != savedChineseMode){
            // Both keys are removed, so the stale set is not checked again on the next start.
            pref.edit().remove(PREF_KEY_GROWTH_CHART_PERCENT_USER_SAVED).apply();
            pref.edit().remove(PREF_KEY_GROWTH_CHART_CHINESE_MODE).apply();
            return null;
        }

        String[] percentStringArray;
        if(savedChineseMode){
            percentStringArray = PERCENT_STRING_FOR_CN;
        }else{
            percentStringArray = PERCENT_STRING;
        }

        boolean[] result = new boolean[percentStringArray.length];

        // Each label in the mode's list becomes true when it is present in the saved set. Example:
        // {"3%", "50%", "97%"} in the default mode gives true at indexes 0, 4 and 8.
        for(int i=0;i<percentStringArray.length;i++){
            boolean contains = percentsSet.contains(percentStringArray[i]);
            result[i] = contains;
        }

        return result;
    }
}
