/*
 * Shows a baby's growth report, comparing its weights and its feeding, sleep and diaper statistics
 * with those of a group and an average curve. onResume picks the current baby and either starts a
 * GrowthReportTask through runSync or reuses the cached result. On success the task's listener
 * caches the result and calls updateUI. updateUI works out an error status and a weight status,
 * draws the chart through setLineChartYData and setEmptyExtendLineChart, and fills each statistics
 * section unless the baby's age passes the day limits set by initDataRegion. A stored
 * breastfeeding speed chooses which per-speed figures of the report are shown, and three flags
 * decide when re-rendering and the bottom-of-scroll feedback dialog may happen; feedback is sent
 * by a second task.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Feedback;
import obvetra.application.evvolin.backend.api.Group;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Group.GrowthReportResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.data.SummaryHelper;
import obvetra.application.evvolin.dialog.GrowthFeedbackDialog;
import obvetra.application.evvolin.dialog.GrowthInputDialog;
import obvetra.application.evvolin.dialog.GrowthPoorFeedbackDialog;
import obvetra.application.evvolin.dialog.MotherMilkSettingDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.growth.GrowthFeedingGraph;
import obvetra.application.evvolin.ui.growth.GrowthStatusBar;
import obvetra.application.evvolin.ui.growth.MotherMilkStatView;
import obvetra.application.evvolin.ui.growth.StatSectionView;
import obvetra.application.evvolin.ui.growth.StatView;

public class GrowthReportFragment extends Fragment {
  private final String TAG = "GrowthReport";
  /**
   * Minimum width of the chart's x axis in days, and the number of days past the current day that
   * the task asks weights for.
   */
  private static final int VIEWING_PERIOD = 60; // Date unit : days
  /**
   * Preference key that holds the keyId of a BreastFeedingSpeed; the older key without the _id
   * suffix held a JSON multiplier and is only read by the migration helper.
   */
  private static final String PREF_KEY_MOTHER_MILK_FEED_SPEED = "pref_key_mothermilk_feed_speed_id";
  /**
   * Birth weight, compared in kg, at or above which the average curve is drawn for a baby whose
   * profile gender is not "F".
   */
  private static final double THRESHOLD_OF_AVERAGE_LINE_FOR_BOY = 3.5;
  private static final double THRESHOLD_OF_AVERAGE_LINE_FOR_GIRL = 3.4;
  /**
   * Chosen in onResume from the baby's profile gender and read only by setLineChartYData when
   * deciding whether to add the average data set.
   */
  private double mThresholdWeightOfAverageLine = THRESHOLD_OF_AVERAGE_LINE_FOR_BOY;
  private Context mCtx;
  private ViewGroup mMainView;

  private LineChart mLineChart;
  private ViewGroup mInfoLayout;
  private TextView mInfoWithTotalActivities;

  private ViewGroup mReportView;
  private ViewGroup mUnknownView;
  private GrowthStatusBar mGrowthStatusBar;
  private TextView mContentTitle;
  private TextView mContentDesc;
  private GrowthFeedingGraph mGrowthFeedingGraph;

  private TextView mGroupTitle;
  private TextView mGroupGender;
  private View mStatusUnknown;

  private BabyListItem mCurrentBaby;
  private ImageView mBabyPictureView;

  private TextView mFeedStatDuration;
  private ViewGroup mStatSectionFeeding;
  private StatView mStatBreastFeeding;
  private StatView mStatFormula;
  private MotherMilkStatView mStatBreastFeedingSpeed;
  private StatView mStatPumpedMilk;
  private StatView mStatFood;

  private TextView mSleepStatDuration;
  private ViewGroup mInfoLayoutOfSleep;
  private StatView mStatSleep;
  private StatView mStatSleep_day;
  private StatView mStatSleep_night;

  private TextView mDiaperStatDuration;
  private ViewGroup mInfoLayoutOfDiaper;
  private StatView mStatDiaper;
  private StatView mStatDiaper_pee;
  private StatView mStatDiaper_poo;
  private StatView mStatDiaper_both;

  private TextView mTvWarnForInsufficientFeeding;
  private TextView mTvWarnForInsufficientSleep;
  private TextView mTvWarnForInsufficientDiaper;

  private TextView mWarningWithTotalActivities;
  private TextView mWarningInfo;

  private TextView mTvErrorOfFeeding;
  private TextView mTvErrorOfSleep;
  private TextView mTvErrorOfDiaper;

  private ScrollView mScrollView;

  // Format X Axes of Chart
  private IAxisValueFormatter mXAxisValueFormatter;
  /**
   * Speed chosen in the mother milk setting dialog; loaded from preferences in onCreateView,
   * written back on save, and used for the dialog's initial selection and for the speed stat
   * title.
   */
  private BreastFeedingSpeed mBreastFeedingSpeed;
  /**
   * True only after a report has arrived for the current sync; runSync clears it, onResume uses it
   * to choose between a new sync and the cache, and the scroll listener needs it before offering
   * feedback.
   */
  private boolean mIsGrowthDataSynced;
  /**
   * Set while a feedback dialog is open, so onResume skips both syncing and re-rendering until a
   * dialog callback or finished send clears it.
   */
  private boolean mIsFeedbackDialogShown;
  /**
   * Unit label read from UnitUtils in onCreateView; it is appended to every weight string and axis
   * label and decides whether the weight formatters convert between kg and lb.
   */
  private String mWeightUnitForUI;

  /**
   * Backend region chosen for the user; keyString is the text the report task sends, and NONE is
   * used when no region test matches or no activity is available.
   */
  enum DataRegion {
    ASIA("asia"),
    NORTH_AMERICA("north_america"),
    EUROPE("europe"),
    NONE("none");
    private final String keyString;
    DataRegion(String keyString) { this.keyString = keyString; }
    public String getKeyString() { return keyString; }
  }

  /**
   * Tests run in a fixed order, so a context that passes more than one test gets the first match:
   * Asia before North America before Europe.
   */
  static DataRegion getCurrentDataRegion(Context ctx) {
    DataRegion region;
    if (Util.isAsiaUser(ctx)) {
      region = DataRegion.ASIA;
    } else if (Util.isNorthAmericaUser(ctx)) {
      region = DataRegion.NORTH_AMERICA;
    } else if (Util.isEuropeUser(ctx)) {
      region = DataRegion.EUROPE;
    } else {
      region = DataRegion.NONE;
    }

    return region;
  }

  /**
   * Region and day limits are replaced by initDataRegion in onCreate; the initial values only hold
   * before that call.
   */
  private DataRegion dataRegion = DataRegion.NONE;
  /**
   * Days from birth past which each part of the report is hidden; updateUI compares the baby's
   * age, and for weight also the last weight day, against these.
   */
  private int mMaxDayForWeight = 1000;
  private int mMaxDayForFeeding = 450;
  private int mMaxDayForSleepStat = 1000;
  private int mMaxDayForDiaperStat = 1000;

  /**
   * Set by updateUI to true whenever the weight report has an error status, which stops the scroll
   * listener from opening the feedback dialog for such a report.
   */
  private boolean mHideFeedbackDialog = false;

  /**
   * Only ASIA gets the longer limits: 450 days for feeding and 1000 for sleep and diaper
   * statistics; every other region, NONE included, gets 365 and 730, while weight stays at 1000
   * everywhere.
   */
  private void initDataRegion() {
    this.dataRegion = getCurrentDataRegion(mCtx);

    switch (this.dataRegion) {
      case ASIA:
        mMaxDayForWeight = 1000;
        mMaxDayForFeeding = 450;
        mMaxDayForSleepStat = 1000;
        mMaxDayForDiaperStat = 1000;
        break;
      default:
        mMaxDayForWeight = 1000;
        mMaxDayForFeeding = 365;
        mMaxDayForSleepStat = 730;
        mMaxDayForDiaperStat = 730;
        break;
    }
  }

  /**
   * Configures a static, non-interactive chart: touch, drag, scaling and pinch zoom are all turned
   * off, and the legend is placed below the chart, left aligned and horizontal.
   */
  private void initLineChart() {
    mLineChart.setDrawGridBackground(false);
    mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));
    mLineChart.setScaleEnabled(false);
    mLineChart.setDrawBorders(false);
    mLineChart.setNoDataText(getString(R.string.group_growth_chart_content));
    mLineChart.setTouchEnabled(false);
    mLineChart.setDragEnabled(false);
    mLineChart.setPinchZoom(false);
    mLineChart.setScaleEnabled(false);
    Description desc = mLineChart.getDescription();
    desc.setEnabled(true);
    desc.setText(getString(R.string.group_growth_chart_content));
    desc.setTextColor(getResources().getColor(R.color.text_default_black));
    desc.setTextSize(11);

    // The marker takes mXAxisValueFormatter, which onCreate has already built because onCreate
    // runs before onCreateView calls this method.
    MarkerView mv = new MyMarkerView(getActivity(), mXAxisValueFormatter);
    mv.setChartView(mLineChart); // For bounds control
    mLineChart.setMarker(mv); // Set the marker to the chart

    Legend legend = mLineChart.getLegend();
    legend.setTextSize(11);
    legend.setTextColor(getResources().getColor(R.color.text_default_black));
    legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
    legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
    legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
    legend.setDrawInside(false);
  }

  /**
   * Last report received by onSuccess, or null after an error; updateUI is run again from it on
   * resume and after a speed change, and a null value there shows the network error view.
   */
  private GrowthReportResult growthReportResultCache = null;

  /**
   * Migrates the legacy mother milk speed setting, stored as a JSON multiplier,
   * to the key id of a BreastFeedingSpeed.
   */
  static void migrateMotherMilkSpeedSettingOfReport(Context ctx) {
    // Migration leaves the legacy entry in place when it is empty, when its JSON cannot be read or
    // when its "value" is 0; only a non-zero multiplier leads to the new key being written and the
    // old one removed.
    SharedPreferences sharedPreferences = ctx.getSharedPreferences("evvolin_growth_pref",
        Context.MODE_PRIVATE);
    String legacyValue = sharedPreferences.getString("pref_key_mothermilk_feed_speed", "");
    if (!TextUtils.isEmpty(legacyValue)) {
      float multiplier = 1.0F;
      try {
        JSONObject jsonObject = new JSONObject(legacyValue);
        multiplier = (float)jsonObject.getDouble("value");
        if (multiplier == 0.0F) return;
      } catch (JSONException e) {
        Log.e("GrowthReportFragment", Log.getStackTraceString(e));
        return; // fail safe
      }
      int keyId;
      // Exact float comparison works because the double read from JSON is cast to float just as
      // the enum literals are: "{\"value\":0.85}" gives 0.85F, which equals SLOW's multiplier, so
      // key 20 is stored.
      if (Float.compare(multiplier, BreastFeedingSpeed.VERY_SLOW.getMultiplier()) == 0) {
        keyId = BreastFeedingSpeed.VERY_SLOW.getKeyId();
      } else if (Float.compare(multiplier, BreastFeedingSpeed.SLOW.getMultiplier()) == 0) {
        keyId = BreastFeedingSpeed.SLOW.getKeyId();
      } else if (Float.compare(multiplier, BreastFeedingSpeed.NORMAL.getMultiplier()) == 0) {
        keyId = BreastFeedingSpeed.NORMAL.getKeyId();
      } else if (Float.compare(multiplier, BreastFeedingSpeed.FAST.getMultiplier()) == 0) {
        keyId = BreastFeedingSpeed.FAST.getKeyId();
      } else if (Float.compare(multiplier, BreastFeedingSpeed.VERY_FAST.getMultiplier()) == 0) {
        keyId = BreastFeedingSpeed.VERY_FAST.getKeyId();
      } else {
        keyId = BreastFeedingSpeed.NORMAL.getKeyId();
      }
      // Save as new setting
      sharedPreferences.edit().putInt(PREF_KEY_MOTHER_MILK_FEED_SPEED, keyId).apply();
      // Remove old setting
      sharedPreferences.edit().remove("pref_key_mothermilk_feed_speed").apply();
    }
  }

  /**
   * Needs an attached activity for getActivity(); a missing or unknown stored key resolves to
   * NORMAL, the first through the default value and the second through getTypeByKeyId.
   */
  private BreastFeedingSpeed getMotherMilkSpeedFromStore() {
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("evvolin_growth_pref",
        Context.MODE_PRIVATE);
    int speedKeyId = sharedPreferences.getInt(PREF_KEY_MOTHER_MILK_FEED_SPEED, BreastFeedingSpeed.NORMAL.getKeyId());
    return BreastFeedingSpeed.getTypeByKeyId(speedKeyId);
  }

  /**
   * Persists mBreastFeedingSpeed, so the caller must assign the new speed to that field before
   * calling this.
   */
  private void putMotherMilkSpeedToStore() {
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("evvolin_growth_pref",
        Context.MODE_PRIVATE);
    sharedPreferences.edit().putInt(PREF_KEY_MOTHER_MILK_FEED_SPEED, mBreastFeedingSpeed.getKeyId()).apply();
  }

  /**
   * keyId is the persisted identity of a speed and stringResId is its label; within this class the
   * multiplier is read only by the legacy migration, when it is matched against a stored value.
   */
  public enum BreastFeedingSpeed {
    VERY_SLOW(10, R.string.growth_report_breastfeeding_speed_very_slow, 0.700F),
    SLOW(20, R.string.growth_report_breastfeeding_speed_slow, 0.850F),
    NORMAL(30, R.string.growth_report_breastfeeding_speed_normal, 1.000F),
    FAST(40, R.string.growth_report_breastfeeding_speed_fast, 1.150F),
    VERY_FAST(50, R.string.growth_report_breastfeeding_speed_very_fast, 1.300F);

    private final int keyId;
    private final @StringRes int stringResId;
    private final float multiplier;
    BreastFeedingSpeed(int keyId, @StringRes int stringResId, float multiplier) {
      this.keyId = keyId;
      this.stringResId = stringResId;
      this.multiplier = multiplier;
    }

    /**
     * Linear lookup over the five key ids; any other id, such as 0 or 35, yields NORMAL, so
     * callers never receive null.
     */
    public static BreastFeedingSpeed getTypeByKeyId(int whichKeyId) {
      if (whichKeyId == VERY_SLOW.keyId) return VERY_SLOW;
      if (whichKeyId == SLOW.keyId) return SLOW;
      if (whichKeyId == NORMAL.keyId) return NORMAL;
      if (whichKeyId == FAST.keyId) return FAST;
      if (whichKeyId == VERY_FAST.keyId) return VERY_FAST;
      return NORMAL;
    }

    public int getKeyId() { return keyId; }
    public float getMultiplier() { return multiplier; }
    public String getString(Context ctz) { return ctz.getString(stringResId); }
    public int getStringResId() { return stringResId; }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // mCtx is the application context, so it outlives the fragment; it stays null if no activity
    // is attached at this point, and initDataRegion below then passes that null on.
    if (getActivity() != null) {
      mCtx = getActivity().getApplicationContext();
    }
    // A newly created fragment has no synced data and no open feedback dialog, so the first
    // onResume starts a sync.
    mIsGrowthDataSynced = false;
    mIsFeedbackDialogShown = false;

    initDataRegion();

    // Chart x values are day numbers; the value is cast to int, so 12.7 is shown as 12 through the
    // n_days string.
    mXAxisValueFormatter = new IAxisValueFormatter() {
      @Override
      public String getFormattedValue(float value, AxisBase axis) {
        return getString(R.string.n_days, (int)value);
      }
    };
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Unit and stored speed are read each time the view is built, so a setting changed elsewhere
    // takes effect the next time the view is created.
    mWeightUnitForUI = UnitUtils.getWeightUnit(mCtx);
    mBreastFeedingSpeed = getMotherMilkSpeedFromStore();
    View view = inflater.inflate(R.layout.group_report_fragment, container, false);
    mMainView = view.findViewById(R.id.mainView);
    mReportView = view.findViewById(R.id.reportView);

    // Prepare line chart
    mLineChart = view.findViewById(R.id.chartLayout);

    initLineChart();

    mInfoLayout = view.findViewById(R.id.infoLayout);
    View closeButton = mInfoLayout.findViewById(R.id.closeInfo);
    // Closing the info panel records the time through Feedback; updateUI later uses
    // Feedback.isCloseInformation to keep it hidden, and the scroll listener requires it before
    // offering feedback.
    closeButton.setOnClickListener(v -> {
      Feedback.putCloseInformation(System.currentTimeMillis());
      setInfoLayoutVisibility(false);
    });
    mInfoWithTotalActivities = mInfoLayout.findViewById(R.id.infoWithTotalAcount);

    mUnknownView = view.findViewById(R.id.dimTotalUnknownLayout);
    mGrowthStatusBar = view.findViewById(R.id.growthStatusView);
    mContentTitle = view.findViewById(R.id.content_title);
    mContentDesc = view.findViewById(R.id.content_desc);
    Button btInputGrowth = view.findViewById(R.id.btInputGrowth);
    btInputGrowth.setOnClickListener(v -> showGrowthDialog());
    mGrowthFeedingGraph = view.findViewById(R.id.growthFeedingGraph);

    mGroupTitle = view.findViewById(R.id.groupTitle);
    mGroupGender = view.findViewById(R.id.groupGender);
    mStatusUnknown = view.findViewById(R.id.dimLayout);

    StatSectionView sectionBaby = view.findViewById(R.id.section);
    mBabyPictureView = sectionBaby.getSecondImageView();

    mFeedStatDuration = view.findViewById(R.id.tvFeedStatDuration);
    mSleepStatDuration = view.findViewById(R.id.tvSleepStatDuration);
    mDiaperStatDuration = view.findViewById(R.id.tvDiaperStatDuration);

    mStatSectionFeeding = view.findViewById(R.id.stat_section_feeding);
    mStatBreastFeeding = view.findViewById(R.id.statBreastFeeding);
    mStatFormula = view.findViewById(R.id.statFomula);
    mStatPumpedMilk = view.findViewById(R.id.statPumpedMilk);
    mStatFood = view.findViewById(R.id.statFood);
    mStatBreastFeedingSpeed = view.findViewById(R.id.statBreastFeedingSpeed);
    // Title comes from the speed loaded just above; the save callback of the setting dialog
    // re-renders the stats but does not reset this title.
    mStatBreastFeedingSpeed.setTitle(getContext().getString(mBreastFeedingSpeed.getStringResId()));
    mStatBreastFeedingSpeed.setOnSettingListener(new MotherMilkStatView.OnSettingClickListener() {
      @Override
      public void onSetting() {
        showMotherMilkSettingDialog();
      }
    });

    mInfoLayoutOfSleep = view.findViewById(R.id.infoLayoutOfSleep);
    mStatSleep = view.findViewById(R.id.statTotalSleep);
    mStatSleep_day = view.findViewById(R.id.statSleepDay);
    mStatSleep_night =  view.findViewById(R.id.statSleepNight);

    mInfoLayoutOfDiaper = view.findViewById(R.id.infoLayoutOfDiaper);
    mStatDiaper = view.findViewById(R.id.statTotalDiaper);
    mStatDiaper_pee = view.findViewById(R.id.statDiaperPee);
    mStatDiaper_poo = view.findViewById(R.id.statDiaperPoo);
    mStatDiaper_both = view.findViewById(R.id.statDiaperBoth);

    mTvWarnForInsufficientFeeding = view.findViewById(R.id.warn_insufficient_feeding_data);
    mTvWarnForInsufficientSleep = view.findViewById(R.id.warn_insufficient_sleep_data);
    mTvWarnForInsufficientDiaper = view.findViewById(R.id.warn_insufficient_diaper_data);

    mWarningWithTotalActivities = view.findViewById(R.id.warningWithTotalAcount);
    mWarningInfo = view.findViewById(R.id.warningInfo);

    mTvErrorOfFeeding = view.findViewById(R.id.tvErrorInfoOfFeeding);
    mTvErrorOfSleep = view.findViewById(R.id.tvErrorInfoOfSleep);
    mTvErrorOfDiaper = view.findViewById(R.id.tvErrorInfoOfDiaper);

    mScrollView = view.findViewById(R.id.scrollView);
    // Offers the feedback dialog when the user has scrolled to the end of the report and every
    // condition holds: no feedback uploaded, not opted out, no dialog already open, data synced,
    // no weight error, Korean language and info panel closed.
    mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        if (mScrollView == null) return;
        View view = mScrollView.getChildAt(0);
        // headerHeight is how far the content can scroll: the first child's bottom minus the
        // visible height. With content ending at 2400 and a 1600 high view, scrollY reaches 800 at
        // the bottom.
        int headerHeight = view.getBottom() - mScrollView.getHeight();
        int scrollY = mScrollView.getScrollY();
        if (headerHeight <= scrollY) { // screen down completely
          if (!Feedback.isUploadFeedback() && !Feedback.getRemainNotShow() && !mIsFeedbackDialogShown
              && mIsGrowthDataSynced && !mHideFeedbackDialog
              && Util.isKoreanLanguage(mCtx) && Feedback.isCloseInformation()) {
            showFeedbackDialog();
          }
        }
      }
    });

    // Both dim overlays start hidden; updateUI and setContentDesc show them only for the error
    // statuses that need them.
    mStatusUnknown.setVisibility(View.GONE);
    mUnknownView.setVisibility(View.GONE);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * The info panel and the warning texts show the same message in two places, so exactly one of
   * them is visible at a time.
   */
  private void setInfoLayoutVisibility(boolean visible) {
    if (visible) {
        mInfoLayout.setVisibility(View.VISIBLE);
        mWarningWithTotalActivities.setVisibility(View.GONE);
        mWarningInfo.setVisibility(View.GONE);
    }
    else {
      mInfoLayout.setVisibility(View.GONE);
      mWarningWithTotalActivities.setVisibility(View.VISIBLE);
      mWarningInfo.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The current baby is read again on every resume, so a baby switched elsewhere is picked up;
    // without one the fragment leaves its screen.
    mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
    if (mCurrentBaby == null) {
      Util.showToast(getActivity(), getString(R.string.fail_current_baby));
      getActivity().onBackPressed();
      return;
    }

    // Only a profile gender of exactly "F" selects the lower girl threshold; a missing profile or
    // any other value uses the boy threshold.
    BabyProfileResult babyProfileResult = mCurrentBaby.getBabyProfileResult();
    if (babyProfileResult != null && "F".equals(babyProfileResult.getGender())) {
      mThresholdWeightOfAverageLine = THRESHOLD_OF_AVERAGE_LINE_FOR_GIRL;
    } else {
      mThresholdWeightOfAverageLine = THRESHOLD_OF_AVERAGE_LINE_FOR_BOY;
    }

    // While a feedback dialog is open nothing is refreshed, which keeps a sync's progress dialog
    // or a re-render from landing under it.
    if (!mIsFeedbackDialogShown) {
      if (!mIsGrowthDataSynced) {
        runSync();
      } else {
        updateUI(growthReportResultCache);
      }
    }
  }

  /**
   * Renders the whole report from one result; it is called from the sync callback, from onResume
   * with the cache and after a speed change, so it resets every view it touches.
   */
  private void updateUI(final GrowthReportResult reportData) {
    if (reportData == null) {
      Log.e(TAG, "reportData is null!");
      showNetworkError(true);
      return;
    }

    showNetworkError(false);

    // Reads the current baby again instead of using mCurrentBaby, and leaves the screen if it has
    // become null.
    final BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
    if (baby == null) {
      Util.showToast(getActivity(), getString(R.string.fail_current_baby));
      getActivity().onBackPressed();
      return;
    }
    final int daysFromBirth = (int)EvvoLinUtils.getDaysFromBirth(baby.getBabyId());

    // Baby picture is loaded with Glide, cropped to a circle, with the default profile drawable
    // used if loading fails.
    RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity())
        .load(baby.getDownloadedImageForIcon())
        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
        .error(R.drawable.icn_profile_default);
    requestBuilder.into(mBabyPictureView);

    // Info panel visibility follows the stored close flag, so once it has been closed it stays
    // closed across renders.
    setInfoLayoutVisibility(!Feedback.isCloseInformation());
    GrowthData birthBody = reportData.birth_body_info;
    String birthWeightString;
    double birthWeightReal;
    double birthWeightInKg;
    // The birth weight keeps its raw value for the threshold test and the chart, a formatted
    // string for the status bar, and a converted value for the difference; without birth data the
    // string is "?" and both numbers are 0.
    if (birthBody != null) {
      birthWeightInKg = birthBody.getWeightValue();
      String weightUnitFromReport = reportData.birth_body_info.getWeightUnit();
      birthWeightString = getWeightUnitStringFrom(birthWeightInKg, weightUnitFromReport);
      birthWeightReal = UnitUtils.convertWeightValue((float)birthWeightInKg, weightUnitFromReport);
    } else {
      birthWeightString = "?";
      birthWeightReal = 0F;
      birthWeightInKg = 0F;
    }
    final double lastWeightValue = reportData.last_weight_value;
    final String lastWeightString = getWeightUnitStringFrom(lastWeightValue, reportData.last_weight_unit);
    double convertedWeight = UnitUtils.convertWeightValue((float)lastWeightValue, reportData.last_weight_unit);
    // Both weights go through convertWeightValue with their own report units before subtracting;
    // e.g. a converted birth weight of 3.2 and last weight of 5.0 give a gain of 1.8 for the
    // title.
    final double lastWeightDiffToBirthWeight = convertedWeight - birthWeightReal;

    // Group range bounds are taken as kg and turned into the display unit, giving a label like
    // "4.50 kg ~ 5.20 kg" for the group title and the description.
    final String groupRangeKGStartString = getWeightUnitStringFromKg(reportData.group_range_start);
    final String groupRangeKGEndString = getWeightUnitStringFromKg(reportData.group_range_end);

    String groupRangeString = String.format(Locale.getDefault(), "%s ~ %s",
        groupRangeKGStartString,
        groupRangeKGEndString);

    mGroupTitle.setText(groupRangeString);
    mGroupGender.setText(BabyListItem.getBabySexString(mCtx, reportData.group_gender));
    int resId = BabyListItem.getBabySexDrawableForStat(reportData.group_gender);
    mGroupGender.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);

    final int lastWeightDay = reportData.last_weight_day;
    // Weight is out of range when either the baby's age or the day of its last weighing passes the
    // limit; with the limit 1000, an age of 1001 days is enough.
    final boolean isOverMaxDay = (daysFromBirth > mMaxDayForWeight) || (lastWeightDay > mMaxDayForWeight);
    final boolean isOverMaxDayOfFeeding = (daysFromBirth > mMaxDayForFeeding);
    final boolean isOverMaxDayOfSleepStat = (daysFromBirth > mMaxDayForSleepStat);
    final boolean isOverMaxDayOfDiaperStat = (daysFromBirth > mMaxDayForDiaperStat);

    // A weighing is stale when more days have passed since it than the allowed gap: 15 days before
    // day 180 and 30 after. At age 100 with the last weight on day 80, 20 > 15 so it is stale; a
    // last weight on day 1 or earlier always counts as stale.
    final int remainDay = daysFromBirth - lastWeightDay;
    final int remainToCheckDay;
    if (daysFromBirth < 180) {
      remainToCheckDay = 15;
    } else {
      remainToCheckDay = 30;
    }
    boolean checkHeight = ((remainDay > remainToCheckDay) || (lastWeightDay <= 1));

    // 0: available, -1: last weight is outdated, -2: no weight data of the baby or at birth,
    // -3: over the max day, -4: no group data or last weight
    GrowthReportResult.DayWeight[] babyWeights = reportData.weights_of_baby;
    // Starts at -2 when the baby has no weight entries; the chain below may replace that, but in
    // the branch with group data and a fresh last weight the -2 is kept.
    int errorStatus = ((babyWeights != null) && (babyWeights.length > 0)) ? 0 : -2;
    // Precedence: no birth weight first, then the over-max status, then a stale last weight when
    // group data and a positive last weight exist, otherwise -4.
    if (birthWeightInKg <= 0) {
      errorStatus = -2;
    } else if (isOverMaxDay) {
      errorStatus = Group.STATUS_OVER_MAX;
    } else if ((reportData.weights_of_group != null) && (reportData.weights_of_group.length > 0)
        && !(lastWeightValue <= 0)) {
      if (checkHeight) {
        errorStatus = -1;
      }
    } else {
      errorStatus = -4;
    }

    String statusAPI = reportData.weight_status;
    int weightStatus;
    // Only an error-free report uses the API status text; "good", "attention" and "caution" map to
    // Group constants and any other text to STATUS_UNKNOWN. An error status is passed on as the
    // weight status itself.
    if (errorStatus == 0) {
      mHideFeedbackDialog = false;
      switch (statusAPI) {
        case "good":
          weightStatus = Group.STATUS_GOOD;
          break;
        case "attention":
          weightStatus = Group.STATUS_ATTENTION;
          break;
        case "caution":
          weightStatus = Group.STATUS_CAUTION;
          break;
        default:
          weightStatus = Group.STATUS_UNKNOWN;
          break;
      }
    } else {
      mHideFeedbackDialog = true;
      weightStatus = errorStatus;
    }
    // Status bar gets both the weight status and the error status so it can tell a real rating
    // from an error case.
    mGrowthStatusBar.init(getActivity(),
        weightStatus,
        errorStatus,
        birthWeightString,
        lastWeightString,
        mCurrentBaby.getDownloadedImageForIcon());

    setContentDesc(baby.getBabyName(), groupRangeString, weightStatus, errorStatus, lastWeightDay, lastWeightDiffToBirthWeight);
    mWarningWithTotalActivities.setText(R.string.group_frag_warning);
    mInfoWithTotalActivities.setText(R.string.group_frag_warning);

    // The chart is rebuilt before the over-max extension is added, because setEmptyExtendLineChart
    // adds its dashed set to the existing chart data when there is any.
    setLineChartYData(birthWeightInKg, reportData);

    // For the over-max status the grey dim layer is shown and a dashed grey line is drawn from the
    // baby's last point toward the group's last point.
    if (errorStatus == Group.STATUS_OVER_MAX) {
      mStatusUnknown.setVisibility(View.VISIBLE);
      setEmptyExtendLineChart(reportData, getResources().getColor(R.color.textGrey));
    } else {
      mStatusUnknown.setVisibility(View.GONE);
    }

    // Two steps map the API feeding type: first to a key, then to a speed and a FeedingType.
    // Breastfeeding and mixed use the stored speed; "dried_milk" uses NORMAL; "none" and any
    // unknown text leave feedingType null, which later hides the feeding section.
    String feedingTypeString = reportData.feeding_type;
    int feedingTypeKeyID;
    SummaryHelper.FeedingType feedingType;
    BreastFeedingSpeed breastfeedingSpeed;
    switch (feedingTypeString) {
      case "breastfeeding":
        feedingTypeKeyID = 0;
        break;
      case "mixed":
        feedingTypeKeyID = 1;
        break;
      case "dried_milk":
        feedingTypeKeyID = 2;
        break;
      case "none":
        feedingTypeKeyID = 3;
        break;
      default:
        feedingTypeKeyID = -1;
    }
    switch (feedingTypeKeyID) {
      case 0:
        breastfeedingSpeed = getMotherMilkSpeedFromStore();
        feedingType = SummaryHelper.FeedingType.ALL_BREASTFEEDING;
        break;
      case 1:
        breastfeedingSpeed = getMotherMilkSpeedFromStore();
        feedingType = SummaryHelper.FeedingType.MIXED;
        break;
      case 2:
        breastfeedingSpeed = BreastFeedingSpeed.NORMAL;
        feedingType = SummaryHelper.FeedingType.ALL_DRYMILK;
        break;
      case 3:
      default:
        breastfeedingSpeed = BreastFeedingSpeed.NORMAL;
        feedingType = null;
    }

    // The report holds status, ratio and breastfeeding amount keyed by speed name; the chosen
    // speed selects one of the "very_slow", "slow", "normal", "fast" and "very_fast" entries from
    // each map.
    Map<String, String> statusesByApm = reportData.stat_of_baby.feeding_statuses_by_apm;
    Map<String, Double> statusRatiosByApm = reportData.stat_of_baby.feeding_status_ratios_by_apm;
    Map<String, Double> amountsByApm = reportData.stat_of_baby.breastfeeding_amounts_by_apm;
    String feedingStatusString = null;
    // Defaults that remain if a lookup fails: no status text, ratio 1.0 and amount 0.0; a lookup
    // can also return null, which the code below checks for.
    Double feedingStatusRatio = 1.0;
    Double breastfeedingAmount = 0.0;
    try {
      switch (breastfeedingSpeed) {
        case VERY_SLOW:
          feedingStatusString = statusesByApm.get("very_slow");
          feedingStatusRatio = statusRatiosByApm.get("very_slow");
          breastfeedingAmount = amountsByApm.get("very_slow");
          break;
        case SLOW:
          feedingStatusString = statusesByApm.get("slow");
          feedingStatusRatio = statusRatiosByApm.get("slow");
          breastfeedingAmount = amountsByApm.get("slow");
          break;
        case FAST:
          feedingStatusString = statusesByApm.get("fast");
          feedingStatusRatio = statusRatiosByApm.get("fast");
          breastfeedingAmount = amountsByApm.get("fast");
          break;
        case VERY_FAST:
          feedingStatusString = statusesByApm.get("very_fast");
          feedingStatusRatio = statusRatiosByApm.get("very_fast");
          breastfeedingAmount = amountsByApm.get("very_fast");
          break;
        case NORMAL:
        default:
          feedingStatusString = statusesByApm.get("normal");
          feedingStatusRatio = statusRatiosByApm.get("normal");
          // With NORMAL speed and formula-only or unknown feeding the breastfeeding amount is
          // forced to 0, so no mother-milk volume from the report is shown in those cases.
          if ((feedingType == null) || (feedingType == SummaryHelper.FeedingType.ALL_DRYMILK)) {
            breastfeedingAmount = 0.0;
          } else {
            breastfeedingAmount = amountsByApm.get("normal");
          }
          break;
      }
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }

    // Feeding status text becomes a graph index: less2 → 2, less1 → 3, normal → 4, more1 → 5,
    // more2 → 6. A null or unrecognised status also gives 4.
    int index;
    if (feedingStatusString != null) {
      int statusKeyId;
      switch (feedingStatusString) {
        case "less2":
          statusKeyId = 0;
          break;
        case "less1":
          statusKeyId = 1;
          break;
        case "more1":
          statusKeyId = 2;
          break;
        case "more2":
          statusKeyId = 3;
          break;
        case "normal":
          statusKeyId = 4;
          break;
        default:
          statusKeyId = -1;
          break;
      }

      switch (statusKeyId) {
        case 0:
          index = 2;
          break;
        case 1:
          index = 3;
          break;
        case 2:
          index = 5;
          break;
        case 3:
          index = 6;
          break;
        case 4:
        default:
          index = 4;
      }
    } else {
      index = 4;
    }

    // Supplementary food is marked only when the feeding extras array holds exactly
    // "include_weaning".
    boolean hasSupplementaryFood = false;
    String[] feedingTypeExtras = reportData.feeding_type_extras;
    if (feedingTypeExtras != null) {
      hasSupplementaryFood = Arrays.asList(feedingTypeExtras).contains("include_weaning");
    }
    // Feeding section has three states: too old for the region's feeding limit, which shows the
    // limit in the message; no usable feeding type, which shows the not-enough-data message; or
    // the graph with the index, ratio (0 when null) and feeding type.
    if (isOverMaxDayOfFeeding) {
      mStatSectionFeeding.setVisibility(View.GONE);
      mGrowthFeedingGraph.setVisibility(View.GONE);
      mFeedStatDuration.setVisibility(View.GONE);
      mTvErrorOfFeeding.setText(getString(R.string.group_frag_warning_over_max_n_day_of_this_info, mMaxDayForFeeding));
      mTvErrorOfFeeding.setVisibility(View.VISIBLE);
    } else if (feedingType == null) {
      mStatSectionFeeding.setVisibility(View.GONE);
      mGrowthFeedingGraph.setVisibility(View.GONE);
      mFeedStatDuration.setVisibility(View.GONE);
      mTvErrorOfFeeding.setText(R.string.group_frag_warning_not_enough_feeding_data);
      mTvErrorOfFeeding.setVisibility(View.VISIBLE);
    } else {
      mStatSectionFeeding.setVisibility(View.VISIBLE);
      mGrowthFeedingGraph.setVisibility(View.VISIBLE);
      mFeedStatDuration.setVisibility(View.VISIBLE);
      mTvErrorOfFeeding.setVisibility(View.GONE);
      mGrowthFeedingGraph.show(getActivity(), index, (feedingStatusRatio != null)?feedingStatusRatio.floatValue() : 0F,
          feedingType, hasSupplementaryFood, baby.getBabyName(), baby.getDownloadedImageForIcon());
    }

    // Feeding stats are filled whenever the age is within the limit, even when a null feeding type
    // has hidden the section.
    if (!isOverMaxDayOfFeeding) {
      setStatFeeding(reportData, (breastfeedingAmount != null) ? breastfeedingAmount.doubleValue() : 0.0, breastfeedingSpeed.getString(mCtx), feedingType);
    }

    // Sleep and diaper sections follow the same rule with their own day limits; their values are
    // filled only when shown.
    if (isOverMaxDayOfSleepStat) {
      mInfoLayoutOfSleep.setVisibility(View.GONE);
      mSleepStatDuration.setVisibility(View.GONE);
      mTvErrorOfSleep.setText(getString(R.string.group_frag_warning_over_max_n_day_of_this_info, mMaxDayForSleepStat));
      mTvErrorOfSleep.setVisibility(View.VISIBLE);
    } else {
      mInfoLayoutOfSleep.setVisibility(View.VISIBLE);
      mSleepStatDuration.setVisibility(View.VISIBLE);
      mTvErrorOfSleep.setVisibility(View.GONE);

      setSleepStat(reportData);
    }

    if (isOverMaxDayOfDiaperStat) {
      mInfoLayoutOfDiaper.setVisibility(View.GONE);
      mDiaperStatDuration.setVisibility(View.GONE);
      mTvErrorOfDiaper.setText(getString(R.string.group_frag_warning_over_max_n_day_of_this_info, mMaxDayForDiaperStat));
      mTvErrorOfDiaper.setVisibility(View.VISIBLE);
    } else {
      mInfoLayoutOfDiaper.setVisibility(View.VISIBLE);
      mDiaperStatDuration.setVisibility(View.VISIBLE);
      mTvErrorOfDiaper.setVisibility(View.GONE);

      setDiaperStat(reportData);
    }

    // Insufficient-data warnings depend only on the report's flags, independent of the age limits
    // above.
    if (reportData.stat_of_baby.is_enough_data_for_breastfeeding) {
      mTvWarnForInsufficientFeeding.setVisibility(View.GONE);
    } else {
      mTvWarnForInsufficientFeeding.setVisibility(View.VISIBLE);
    }
    if (reportData.stat_of_baby.is_enough_data_for_sleep) {
      mTvWarnForInsufficientSleep.setVisibility(View.GONE);
    } else {
      mTvWarnForInsufficientSleep.setVisibility(View.VISIBLE);
    }
    if (reportData.stat_of_baby.is_enough_data_for_diaper) {
      mTvWarnForInsufficientDiaper.setVisibility(View.GONE);
    } else {
      mTvWarnForInsufficientDiaper.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Report volumes are in ml; they stay ml when the user's volume unit is the standard one and
   * become fl oz otherwise.
   */
  private double getCurrentVolumeFromMl(double mlValue) {
    String userVolumeUnit = UnitUtils.getVolumeUnit(mCtx);
    if (UnitUtils.isStandardVolumeUnit(mCtx, userVolumeUnit)) {
      return mlValue;
    }
    return UnitUtils.fromMlToFlOz((float)mlValue);
  }

  /**
   * Each stat view gets the group value first and the baby value second. Volumes are converted to
   * the user's unit, while food is converted with "ml" as its source unit.
   */
  private void setStatFeeding(@NonNull GrowthReportResult reportData, double breastfeedingAmountByApm, String breastfeedingSpeedString, SummaryHelper.FeedingType feedingType) {
    // Both ends of the day range are counted, so stat_start_day 10 and stat_end_day 16 give a
    // duration of 7 days.
    final int duration = reportData.stat_end_day - reportData.stat_start_day + 1;
    Spanned durationString = Html.fromHtml(mCtx.getString(R.string.group_stat_title_duration, reportData.stat_start_day, duration));
    mFeedStatDuration.setText(durationString);

    GrowthReportResult.StatOfGroup statOfGroup = reportData.stat_of_group;
    GrowthReportResult.StatOfBaby statOfBaby = reportData.stat_of_baby;

    mStatBreastFeeding.setValue((float)statOfGroup.breast_feeding, (float)statOfBaby.breast_feeding);
    // The speed stat shows the chosen speed's label, the group amount for that speed and the baby
    // amount chosen in updateUI.
    mStatBreastFeedingSpeed.setValue(breastfeedingSpeedString,
        (float)getCurrentVolumeFromMl(statOfGroup.breastfeeding_amount_by_group_apm),
        (float)getCurrentVolumeFromMl(breastfeedingAmountByApm));
    mStatFormula.setValue((float)getCurrentVolumeFromMl(statOfGroup.dried_milk), (float)getCurrentVolumeFromMl(statOfBaby.dried_milk));
    mStatPumpedMilk.setValue((float)getCurrentVolumeFromMl(statOfGroup.pumped_milk), (float)getCurrentVolumeFromMl(statOfBaby.pumped_milk));
    mStatFood.setValue(UnitUtils.convertWeaningUnitValue((float)statOfGroup.weaning, "ml"),
        UnitUtils.convertWeaningUnitValue((float)statOfBaby.weaning, "ml"));

    // Rows shown by feeding type: breastfeeding hides formula, formula hides the breastfeeding,
    // speed and pumped-milk rows, and mixed or null shows all four. The food row is shown in every
    // case.
    if (feedingType == SummaryHelper.FeedingType.ALL_BREASTFEEDING) {
      mStatBreastFeeding.setVisibility(View.VISIBLE);
      mStatBreastFeedingSpeed.setVisibility(View.VISIBLE);
      mStatPumpedMilk.setVisibility(View.VISIBLE);
      mStatFormula.setVisibility(View.GONE);
    } else if (feedingType == SummaryHelper.FeedingType.ALL_DRYMILK) {
      mStatBreastFeeding.setVisibility(View.GONE);
      mStatBreastFeedingSpeed.setVisibility(View.GONE);
      mStatPumpedMilk.setVisibility(View.GONE);
      mStatFormula.setVisibility(View.VISIBLE);
    } else { // FeedingType.MIXED is included
      mStatBreastFeeding.setVisibility(View.VISIBLE);
      mStatBreastFeedingSpeed.setVisibility(View.VISIBLE);
      mStatPumpedMilk.setVisibility(View.VISIBLE);
      mStatFormula.setVisibility(View.VISIBLE);
    }
    mStatFood.setVisibility(View.VISIBLE);
  }

  /**
   * Same duration text as the feeding section, followed by total, day and night sleep, group value
   * before baby value.
   */
  private void setSleepStat(@NonNull GrowthReportResult reportData) {

    final int duration = reportData.stat_end_day - reportData.stat_start_day + 1;
    Spanned durationString = Html.fromHtml(mCtx.getString(R.string.group_stat_title_duration, reportData.stat_start_day, duration));
    mSleepStatDuration.setText(durationString);

    GrowthReportResult.StatOfGroup statOfGroup = reportData.stat_of_group;
    GrowthReportResult.StatOfBaby statOfBaby = reportData.stat_of_baby;

    mStatSleep.setValue((float)statOfGroup.sleep_total, (float)statOfBaby.sleep_total);
    mStatSleep_day.setValue((float)statOfGroup.sleep_day, (float)statOfBaby.sleep_day);
    mStatSleep_night.setValue((float)statOfGroup.sleep_night, (float)statOfBaby.sleep_night);
  }

  /**
   * Same duration text, followed by total, pee, poo and both diaper counts, group value before
   * baby value.
   */
  private void setDiaperStat(@NonNull GrowthReportResult reportData) {

    final int duration = reportData.stat_end_day - reportData.stat_start_day + 1;
    Spanned durationString = Html.fromHtml(mCtx.getString(R.string.group_stat_title_duration, reportData.stat_start_day, duration));
    mDiaperStatDuration.setText(durationString);

    GrowthReportResult.StatOfGroup statOfGroup = reportData.stat_of_group;
    GrowthReportResult.StatOfBaby statOfBaby = reportData.stat_of_baby;

    mStatDiaper.setValue((float)statOfGroup.diaper_total, (float)statOfBaby.diaper_total);
    mStatDiaper_pee.setValue((float)statOfGroup.diaper_pee, (float)statOfBaby.diaper_pee);
    mStatDiaper_poo.setValue((float)statOfGroup.diaper_poo, (float)statOfBaby.diaper_poo);
    mStatDiaper_both.setValue((float)statOfGroup.diaper_both, (float)statOfBaby.diaper_both);
  }

  /**
   * Formats a value already in the display unit: values of 10 and above use the _d_point_1 format
   * and smaller ones the _d_point_2 format, so 12.5 and 3.25 take different formats.
   */
  private String getWeightUnitString(float kgValue) {
    if (kgValue >= 10) {
      return getString(R.string.format_float_value_and_unit_d_point_1, kgValue, mWeightUnitForUI);
    }
    return getString(R.string.format_float_value_and_unit_d_point_2, kgValue, mWeightUnitForUI);
  }

  /**
   * Value is taken as kg and changed with fromKgToLb only when the display unit is not the
   * standard one; the format is chosen after conversion, so the 10 cut-off applies to the
   * displayed number.
   */
  private String getWeightUnitStringFromKg(double kg) {
      if (!UnitUtils.isStandardWeightUnit(mCtx, mWeightUnitForUI)) {
        kg = UnitUtils.fromKgToLb((float)kg);
      }
      if (kg >= 10) {
        return getString(R.string.format_float_value_and_unit_d_point_1, kg, mWeightUnitForUI);
      }
      return getString(R.string.format_float_value_and_unit_d_point_2, kg, mWeightUnitForUI);
  }

  /**
   * Mirror of the kg version: the value is taken as lb and changed with fromLbToKg only when the
   * display unit is the standard one.
   */
  private String getWeightUnitStringFromLb(double lb) {
    if (UnitUtils.isStandardWeightUnit(mCtx, mWeightUnitForUI)) {
      lb = UnitUtils.fromLbToKg((float)lb);
    }
    if (lb >= 10) {
      return getString(R.string.format_float_value_and_unit_d_point_1, lb, mWeightUnitForUI);
    }
    return getString(R.string.format_float_value_and_unit_d_point_2, lb, mWeightUnitForUI);
  }

  /**
   * The report's own unit picks the source unit: a standard unit sends the value to the kg
   * formatter, any other to the lb formatter, each of which then converts to the display unit.
   */
  private String getWeightUnitStringFrom(double kg, String weightUnitFromReport) {
    if (UnitUtils.isStandardWeightUnit(mCtx, weightUnitFromReport)) {
      return getWeightUnitStringFromKg(kg);
    }
    return getWeightUnitStringFromLb(kg);
  }

  /**
   * Adds a dashed segment that runs from the day after the baby's last weighing, at that weight,
   * to the group's last day and weight. With the baby's last point at day 990, 12.1 and the
   * group's at day 1000, 13.0, the entries are (991, 12.1) and (1000, 13.0).
   */
  private void setEmptyExtendLineChart(@NonNull GrowthReportResult reportData, @ColorInt int lineColor) {
    GrowthReportResult.DayWeight[] babyList = reportData.weights_of_baby;
    GrowthReportResult.DayWeight[] groupList = reportData.weights_of_group;
    // Collections.max below throws on an empty key set, so both lists must be non-empty before the
    // maps are built.
    if ((babyList == null) || (babyList.length == 0) || (groupList == null) || (groupList.length == 0)) return;

    Map<Integer, Float> babyMap = new HashMap<>();
    for (GrowthReportResult.DayWeight dayWeight : babyList) {
      babyMap.put(dayWeight.day, UnitUtils.convertWeightValue((float)dayWeight.weight, "kg"));
    }

    Map<Integer,Float> groupMap = new HashMap<>();
    for (GrowthReportResult.DayWeight dayWeight : groupList) {
      groupMap.put(dayWeight.day, UnitUtils.convertWeightValue((float)dayWeight.weight, "kg"));
    }

    int baby_lastKey = Collections.max(babyMap.keySet());
    int group_lastKey = Collections.max(groupMap.keySet());

    // Nothing is rendered when the last day of the baby is out of range
    if ((baby_lastKey > 1000) || (baby_lastKey > group_lastKey)) {
      // Returning here leaves the chart as setLineChartYData drew it, with no extension.
      return;
    }

    // Weights go through the same convertWeightValue call from kg as in setLineChartYData, so the
    // segment is in the chart's unit.
    float babyWeightOnLastKey = babyMap.get(baby_lastKey);

    float groupWeightOnLastKey = groupMap.get(group_lastKey);

    ArrayList<Entry> valsGroup = new ArrayList<Entry>();

    // Starting one day after the baby's last point keeps the dashed segment from sitting on the
    // baby's final circle.
    baby_lastKey++;
    valsGroup.add(new Entry(baby_lastKey, babyWeightOnLastKey));

    valsGroup.add(new Entry(group_lastKey, groupWeightOnLastKey));

    mLineChart.clearAllViewportJobs();
    // This runs after setLineChartYData, so chart data normally exists. In that case a dashed set
    // is added to it; new chart data is built only when the chart is empty.
    if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
      // The extension is added with an empty label and without value labels, next to the data sets
      // drawn before.
      LineDataSet extendSet = new LineDataSet(valsGroup, "");
      extendSet.setColor(lineColor);
      extendSet.setLineWidth(2F);
      extendSet.enableDashedLine(15f, 7f, 0f);
      extendSet.enableDashedHighlightLine(15f, 7f, 0f);
      extendSet.setDrawCircles(false);
      extendSet.setDrawValues(false);
      mLineChart.getData().addDataSet(extendSet);
      mLineChart.getData().notifyDataChanged();
      mLineChart.notifyDataSetChanged();
    } else {
      // Render Group Line Chart
      LineDataSet set;
      set = new LineDataSet(valsGroup, "");
      int color = lineColor;
      set.setColor(color);
      set.setLineWidth(2F);
      set.enableDashedLine(15f, 7f, 0f);
      set.enableDashedHighlightLine(15f, 7f, 0f);
      set.setDrawCircles(false);

      ArrayList<ILineDataSet> chartDatasets = new ArrayList<>();
      chartDatasets.add(set);
      LineData data = new LineData(chartDatasets);
      data.setValueTextColor(Color.BLACK);
      data.setDrawValues(false);
      mLineChart.clearAllViewportJobs();
      mLineChart.setData(data);
    }

    // animateX also redraws the chart with its new data.
    mLineChart.animateX(300);
    mLineChart.invalidate();
  }

  /**
   * Builds the chart's three sets: the average (only for heavy enough births), the group and the
   * baby. It also sizes both axes from the points that are kept.
   */
  private void setLineChartYData(double birthWeightInKg, @NonNull GrowthReportResult reportData) {
    GrowthReportResult.DayWeight[] babyList = reportData.weights_of_baby;
    GrowthReportResult.DayWeight[] groupList = reportData.weights_of_group;
    GrowthReportResult.DayWeight[] averageList = reportData.weights_of_average;

    // Without baby or group weights a warning toast is shown and the chart keeps whatever it
    // showed before.
    if ((babyList == null) || (groupList == null)) {
      Util.showToast(getActivity(), getActivity().getString(R.string.warn_wrong_value), 0);
      return;
    }

    Map<Integer, Float> babyMap = new HashMap<>();
    // The day weights come in kg; the chart shows them in the unit of the settings, as its axis says.
    // Keying by day keeps only the last weight sent for a repeated day.
    for (GrowthReportResult.DayWeight dayWeight : babyList) {
      babyMap.put(dayWeight.day, UnitUtils.convertWeightValue((float)dayWeight.weight, "kg"));
    }

    Map<Integer,Float> groupMap = new HashMap<>();
    for (GrowthReportResult.DayWeight dayWeight : groupList) {
      groupMap.put(dayWeight.day, UnitUtils.convertWeightValue((float)dayWeight.weight, "kg"));
    }

    Map<Integer, Float> averageMap = new HashMap<>();
    if (averageList != null) {
      for (GrowthReportResult.DayWeight dayWeight : averageList) {
        averageMap.put(dayWeight.day, UnitUtils.convertWeightValue((float) dayWeight.weight, "kg"));
      }
    }

    // Entries are only added in ascending day order, because each HashMap key set is walked
    // through a TreeSet copy; line data sets expect entries sorted by x.
    ArrayList<Entry> valsGroup = new ArrayList<Entry>();
    ArrayList<Entry> valsBaby = new ArrayList<Entry>();
    ArrayList<Entry> valsAverage = new ArrayList<Entry>();

    int color = getResources().getColor(R.color.accent);
    int colorBaby = getResources().getColor(R.color.md_indigo_400);
    int colorAverage = getResources().getColor(R.color.md_grey_300);

    // maxDay is the largest day with a positive weight over all three series, and maxYWeight is
    // the largest such weight.
    int maxDay = 0;
    int maxDayOfIterable = 0;
    float maxYWeight = 0.0F;
    float minYWeight = 0.0F;
    if (babyMap.size() > 0) {
      for (Integer day: new TreeSet<>(babyMap.keySet())) {
        float y = babyMap.get(day);
        // Zero or negative weights are skipped, so such days give neither a point nor an axis
        // extent.
        if (y <= 0F) continue;

        maxDayOfIterable = day;
        if (maxDay < maxDayOfIterable) maxDay = maxDayOfIterable;

        if (maxYWeight < y) maxYWeight = y;

        if ((minYWeight == 0F) || (minYWeight > y)) minYWeight = y;

        valsBaby.add(new Entry(day, y));
      }
    }

    if (groupMap.size() > 0) {
      for (Integer day: new TreeSet<>(groupMap.keySet())) {
        float y = groupMap.get(day);
        if (y <= 0F) continue;

        maxDayOfIterable = day;
        if (maxDay < maxDayOfIterable) maxDay = maxDayOfIterable;

        if (maxYWeight < y) maxYWeight = y;

        if ((minYWeight == 0F) || (minYWeight > y)) minYWeight = y;

        valsGroup.add(new Entry(day, y));
      }
    }

    if (averageMap.size() > 0) {
      for (Integer day: new TreeSet<>(averageMap.keySet())) {
        float y = averageMap.get(day);
        if (y <= 0F) continue;

        maxDayOfIterable = day;
        if (maxDay < maxDayOfIterable) maxDay = maxDayOfIterable;

        if (maxYWeight < y) maxYWeight = y;

        if ((minYWeight == 0F) || (minYWeight > y)) minYWeight = y;

        valsAverage.add(new Entry(day, y));
      }
    }

    // X axis is at least VIEWING_PERIOD days wide: if the last point is on day 45 the axis still
    // runs from 1 to 60.
    if (maxDay < VIEWING_PERIOD) maxDay = VIEWING_PERIOD;

    XAxis xAxis = mLineChart.getXAxis();
    xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
    xAxis.setDrawGridLines(true);
    xAxis.setGridColor(getResources().getColor(R.color.md_grey_200));
    xAxis.setDrawAxisLine(true);
    xAxis.setAxisMinimum(1);
    xAxis.setAxisMaximum(maxDay);
    xAxis.setValueFormatter(mXAxisValueFormatter);

    YAxis leftAxis = mLineChart.getAxisLeft();
    leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
    leftAxis.setTextColor(getResources().getColor(R.color.text_default_black));
    leftAxis.setDrawGridLines(true);
    leftAxis.setGridColor(getResources().getColor(R.color.md_grey_200));
    // Y axis runs from 0 to one unit above the heaviest point, so a top weight of 7.2 gives an
    // axis maximum of 8.2.
    leftAxis.setAxisMaximum(maxYWeight+1f);
    leftAxis.setAxisMinimum(0f - 0F);
    leftAxis.setDrawZeroLine(true);
    // Y labels use the format_float_value_and_unit_only_d string together with the display unit.
    leftAxis.setValueFormatter(new IAxisValueFormatter() {
      @Override
      public String getFormattedValue(float value, AxisBase axis) {
        return getString(R.string.format_float_value_and_unit_only_d, value, mWeightUnitForUI);
      }
    });

    // limit lines are drawn behind data (and not on top)
    leftAxis.setDrawLimitLinesBehindData(true);

    // Only the left axis carries labels.
    mLineChart.getAxisRight().setEnabled(false);

    ArrayList<ILineDataSet> chartDataSets = new ArrayList<>();
    LineDataSet setGroup;
    LineDataSet setAverage;
    LineDataSet setBaby;
    // Render Group Line Chart
    setGroup = new LineDataSet(valsGroup, this.getString(R.string.group_legend));
    setGroup.setColor(color);
    setGroup.setLineWidth(1F);
    setGroup.setValueTextSize(9F);
    setGroup.setDrawFilled(false);
    setGroup.setDrawCircles(false);

    // The baby's name is the legend label of the baby line; it is drawn thickest, with hollow
    // circles at each point.
    setBaby = new LineDataSet(valsBaby, mCurrentBaby.getBabyName());
    setBaby.setColor(colorBaby);
    setBaby.setCircleColor(colorBaby);
    setBaby.setLineWidth(3F);
    setBaby.setCircleRadius(4F);
    setBaby.setValueTextSize(9F);
    setBaby.setDrawFilled(false);
    setBaby.setDrawCircleHole(true);
    setBaby.setDrawCircles(true);

    // Threshold is in kg, so a birth weight the report gives in a non-standard unit goes through
    // fromLbToKg before comparing.
    double birthWeightForThreshold = birthWeightInKg;
    if ((reportData.birth_body_info != null)
        && !UnitUtils.isStandardWeightUnit(mCtx, reportData.birth_body_info.getWeightUnit())) {
      birthWeightForThreshold = UnitUtils.fromLbToKg((float)birthWeightInKg);
    }
    // Average curve is drawn only with average points and a birth weight at or above the gender
    // threshold: a girl born at 3.3 kg gets none (3.3 < 3.4), a boy born at 3.5 kg gets one.
    if ((valsAverage.size() > 0) && (birthWeightForThreshold >= mThresholdWeightOfAverageLine)) {
      setAverage = new LineDataSet(valsAverage, this.getString(R.string.average_legend));
      setAverage.setColor(colorAverage);
      setAverage.setLineWidth(0.7F);
      setAverage.setValueTextSize(9F);
      setAverage.setDrawFilled(false);
      setAverage.setDrawCircles(false);
      setAverage.enableDashedLine(10f, 5f, 0f);
      chartDataSets.add(setAverage);
    }
    // Sets are drawn in list order, so the average goes behind the group line and the baby's line
    // is drawn on top.
    chartDataSets.add(setGroup);
    chartDataSets.add(setBaby);

    LineData data = new LineData(chartDataSets);
    data.setValueTextColor(Color.BLACK);
    data.setValueTextSize(9F);
    data.setDrawValues(false);
    // Pending viewport jobs are cleared before new data is set.
    mLineChart.clearAllViewportJobs();
    mLineChart.setData(data);

    // 확대 상태를 적용시키기 위해 호출됨.
    mLineChart.fitScreen();

    mLineChart.invalidate();
  }

  /**
   * Does nothing without a current baby id. Otherwise it clears the synced flag and starts a
   * report task for the baby's day number, whose listener caches the result and renders it or
   * routes the error code.
   */
  private void runSync(){
    if ((mCurrentBaby != null) && !TextUtils.isEmpty(mCurrentBaby.getBabyId())) {
      int queryDay = (int)EvvoLinUtils.getDaysFromBirth(mCurrentBaby.getBabyId());
      // With a birth base day setting of 0, a day number above 0 is lowered by one, so 30 becomes
      // 29 while 0 stays 0.
      if ((queryDay > 0) && (SettingsUtil.getInstance().getBirthBaseDayInt() == 0)) { queryDay--; }

      mIsGrowthDataSynced = false;
      // mMaxDayForWeight limits how far past the current day the task asks for weights.
      GrowthReportTask growthReportTask = new GrowthReportTask(getActivity(),
          mCurrentBaby.getBabyId(), mMaxDayForWeight, new GrowthReportTask.OnFinishListener() {
        @Override
        public void onSuccess(String babyId, GrowthReportResult result) {
          // Success marks the data synced, which lets onResume reuse the cache and lets the
          // feedback dialog appear.
          mIsGrowthDataSynced = true;
          growthReportResultCache = result;
          updateUI(result);
        }
        @Override
        public void onError(String errorCode) {
          // Any error drops the cache, so a later updateUI call from it shows the network error
          // view.
          growthReportResultCache = null;
          // The host activity is cast to GrowthReportActivity, the only type whose birth-input
          // method is called here.
          GrowthReportActivity reportActivity = (GrowthReportActivity)getActivity();
          if ("HAS_NO_BORN_DATA".equals(errorCode)) {
            // Go to Input Baby Data directly!
            if (Util.isActivityAlive(reportActivity)) {
              // A baby without birth data is sent straight to the birth growth input screen
              // instead of being shown an error.
              reportActivity.showBirthGrowthInputFragment();
            }
          } else if ("PERMISSION_ERROR".equals(errorCode)) {
            if (Util.isActivityAlive(reportActivity)) {
              Util.showToast(reportActivity, getString(R.string.err_not_permitted));
              reportActivity.finish();
            }
          } else if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
            // Network failures show the inline retry view, whose button calls runSync again.
            showNetworkError(true);
          } else if ("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR".equals(errorCode)) {
            // Invalid-input errors show an alert whose close button also finishes the activity if
            // it is still alive.
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity());
            alert_confirm
                .setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (Util.isActivityAlive(reportActivity)) {
                          reportActivity.finish();
                        }
                      }
                    });
            alert_confirm.setMessage(getString(R.string.fail_result_data_empty));
            alert_confirm.show();
          } else {
            // Any other code, or null when there was no backend result, goes to the generic error
            // dialog.
            showErrorDialog(errorCode);
          }
        }
      });
      // The day number is the task's only parameter and is read as day[0] in doInBackground.
      growthReportTask.execute(queryDay);
    }
  }

  /**
   * Shows a one-button dialog whose button goes back; nothing is shown when the activity is no
   * longer alive.
   */
  private void showErrorDialog(String errorCode) {
    Activity activity = getActivity();

    if (!Util.isActivityAlive(activity)) return;

    final Dialog thread_fail_dialog = new Dialog(activity, R.style.customDialogThemeWithBackgroundTransparent);
    thread_fail_dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);

    TextView thread_dialog_title = thread_fail_dialog.findViewById(R.id.dialog_title);
    TextView thread_dialog_msg = thread_fail_dialog.findViewById(R.id.dialog_msg);

    thread_dialog_title.setText(getString(R.string.thread_default_fail));
    String errorMessage = getString(R.string.thread_fail_desc);
    // A non-empty error code is appended on its own line in parentheses, e.g. "(SOME_CODE)", for
    // display.
    if (!TextUtils.isEmpty(errorCode)) {
      errorMessage += "\n(" + errorCode + ")";
    }
    thread_dialog_msg.setText(errorMessage);

    Button ok_button = thread_fail_dialog.findViewById(R.id.btOk_button);
    ok_button.setText(getString(R.string.goBack));

    ok_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        thread_fail_dialog.dismiss();
        activity.onBackPressed();
      }
    });

    thread_fail_dialog.show();
  }

  /**
   * Shows or removes an inline error layout inside mMainView and toggles the report view the other
   * way.
   */
  private void showNetworkError(boolean show) {
    if (show) {
      // Lookup by id keeps repeated error calls from inflating a second error layout.
      if (mMainView.findViewById(R.id.layout_network_error) == null) {
        View networkErrorView = LayoutInflater.from(mCtx).inflate(R.layout.layout_network_error, mMainView, true);
        View btRetry = networkErrorView.findViewById(R.id.btRetry);
        btRetry.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            runSync();
          }
        });
      }
      mReportView.setVisibility(View.GONE);
    } else {
      // Removal goes through the view's own parent, which is the container it was inflated into.
      View networkErrorContainerView = mMainView.findViewById(R.id.layout_network_error);
      if (networkErrorContainerView != null) {
        ViewGroup parent = (ViewGroup) networkErrorContainerView.getParent();
        parent.removeView(networkErrorContainerView);
      }
      mReportView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Opens the speed setting dialog with the current speed; saving stores the new speed and redraws
   * the report from the cache without a network call.
   */
  private void showMotherMilkSettingDialog() {
    final MotherMilkSettingDialog settingDialog = new MotherMilkSettingDialog(getActivity(), mBreastFeedingSpeed);
    settingDialog.setListener(new MotherMilkSettingDialog.OnMotherMilkFeedSpeedListener() {
      @Override
      public void onSave(MotherMilkSettingDialog dialog, BreastFeedingSpeed speed) {
        mBreastFeedingSpeed = speed;
        putMotherMilkSpeedToStore();
        // With no cached report this call shows the network error view.
        updateUI(growthReportResultCache);
      }
    });
    settingDialog.show();
  }

  /**
   * Fills the title and description from the weight and error status. The over-max status gets a
   * limit message, any other negative error status gets the dim unknown layer, and a valid status
   * gets the name, day, weight gain and a coloured rating inside HTML markup.
   */
  private void setContentDesc(String babyName, String groupRangeString, int weightStatus, int errorStatus, int day, double diffWeight) {
    String childName;
    // Name and suffix_of_name are joined through KoreanUtil with an empty fallback, and the joined
    // name is used both in the title and in bold in the description.
    childName = KoreanUtil.getComleteWordByJongsung(babyName, getString(R.string.suffix_of_name), "");
    int colorBlack = getResources().getColor(R.color.textBlack);
    int colorNormal = getResources().getColor(R.color.textLightGrey);
    // Colour ints go straight into the font tags; Html.fromHtml in this method turns these strings
    // into styled text.
    String boldColorBabyName = "<b><font color="+colorBlack+">"+childName+"</font></b>";
    String boldColorWeightRange = "<b><font color="+colorBlack+">"+getString(R.string.growth_report_weight_label)+"["+groupRangeString+"]"+"</font></b>";
    @StringRes int statusStringResId;
    String boldColorWeightStatus;

    switch (weightStatus) {
      case Group.STATUS_GOOD:
        statusStringResId = R.string.growth_report_content_desc_status_good;
        colorNormal = getResources().getColor(R.color.hungry_status_2_text);
        break;
      // GOOD, ATTENTION and CAUTION come from the good, attention and caution mapping in updateUI;
      // anything else, including the negative error codes, gets the unknown text in the default
      // grey.
      case Group.STATUS_ATTENTION:
        statusStringResId = R.string.growth_report_content_desc_status_attention;
        colorNormal = getResources().getColor(R.color.hungry_status_3_text); // 주의
        break;
      case Group.STATUS_CAUTION:
        statusStringResId = R.string.growth_report_content_desc_status_caution;
        colorNormal = getResources().getColor(R.color.hungry_status_4_text); // 경고
        break;
      default:
        statusStringResId = R.string.growth_report_content_desc_status_unknown;
        break;
    }

    // The rating text is coloured with the status colour picked in the switch, or with the light
    // grey for unknown.
    boldColorWeightStatus = "<b><font color="+colorNormal+">"+getString(statusStringResId)+"</font></b>";

    // OVER_MAX must be tested before the general negative branch, because it is also less than or equal
    // to -1.
    if (errorStatus == Group.STATUS_OVER_MAX) {
      // Literal 1000 is used for the title and the description, not the field mMaxDayForWeight.
      mContentTitle.setText(getString(R.string.growth_report_content_title_max_over, 1000));
      String day1000String = "<b><font color="+colorBlack+">1000"+mCtx.getString(R.string.unit_day)+"</font></b>";
      mContentDesc.setText(Html.fromHtml(getString(R.string.growth_report_content_desc_max_over,
          boldColorBabyName, boldColorWeightRange, day1000String)));

      mContentTitle.setVisibility(View.VISIBLE);
      mContentDesc.setVisibility(View.VISIBLE);
      mUnknownView.setVisibility(View.GONE);
    }
    else if (errorStatus <= -1) {
      // Error states hide the title and description and show the dim layer, whose text is
      // formatted with the literal 15.
      mContentTitle.setVisibility(View.GONE);
      mContentDesc.setVisibility(View.GONE);
      TextView dimTitle = mUnknownView.findViewById(R.id.tvDimInfo);
      dimTitle.setText(getString(R.string.growth_report_content_title_unknown, 15));
      mUnknownView.setVisibility(View.VISIBLE);
    } else {
      // Weight gain is passed as a float and formatted with getWeightUnitString, which expects a
      // value already in the display unit.
      mContentTitle.setText(getString(R.string.growth_report_content_title,
          childName, day, getWeightUnitString((float)diffWeight)));
      mContentDesc.setText(Html.fromHtml(getString(R.string.growth_report_content_desc,
          boldColorBabyName, boldColorWeightRange, boldColorWeightStatus)));

      mContentTitle.setVisibility(View.VISIBLE);
      mContentDesc.setVisibility(View.VISIBLE);
      mUnknownView.setVisibility(View.GONE);
    }
  }

  /**
   * Opens the weight input dialog for the current baby; finishing it, whatever its result, forces
   * a new sync so the chart includes the new entry, and cancelling does nothing.
   */
  private void showGrowthDialog() {
    new GrowthInputDialog.Builder(getActivity()).setBabyId(mCurrentBaby.getBabyId()).setListener(new GrowthInputDialog.OnGrowthInputListener() {
      @Override
      public void onGrowthInputFinishListener(GrowthInputDialog dialog, boolean result) {
        mIsGrowthDataSynced = false;
        runSync();
      }

      @Override
      public void onCancelClickListener(GrowthInputDialog dialog, View view) {

      }
    }).show();
  }

  /**
   * Shows the rating dialog and sets mIsFeedbackDialogShown after show(), so the scroll listener
   * cannot open a second one. Cancel clears the flag. A poor rating closes this dialog and opens
   * the opinion dialog; any other rating is sent, and the dialog closes when the send finishes.
   */
  private void showFeedbackDialog() {
    new GrowthFeedbackDialog.Builder(getActivity())
        .setListener(new GrowthFeedbackDialog.OnGrowthFeedbackListener() {
          @Override
          public void onCancelClickListener(GrowthFeedbackDialog dialog, View view) {
            mIsFeedbackDialogShown = false;
          }

          @Override
          public void onRateClickListener(GrowthFeedbackDialog dialog, View view) {
            if (dialog.isPoorSelected()) {
              dialog.dismiss();
              mIsFeedbackDialogShown = false;
              showPoorOpinionDialog();
            } else {
              sendFeedback(dialog.getRateId(), "", new OnFeedbackResult() {
                @Override
                public void done(boolean result) {
                  dialog.dismiss();
                }
              });
            }
          }
        }).show();
    // The flag stays set until the cancel callback, the poor-rating path or the finished send
    // clears it.
    mIsFeedbackDialogShown = true;
    sendFabricEventForFeedback("ShowFeedbackDialog");
  }

  /**
   * Collects a written opinion for a poor rating and sends it with the rating id; cancel closes
   * the dialog and clears the open-dialog flag, and sending clears it when the task finishes.
   */
  private void showPoorOpinionDialog() {
    // Poor Opinion Dialog
    final GrowthPoorFeedbackDialog poorFeedbackDialog = new GrowthPoorFeedbackDialog(getActivity());
    poorFeedbackDialog.setRateClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendFeedback(poorFeedbackDialog.getRateId(), poorFeedbackDialog.getOpinionString(), new OnFeedbackResult() {
          @Override
          public void done(boolean result) {
            poorFeedbackDialog.getDialog().dismiss();
          }
        });
      }
    });
    poorFeedbackDialog.setCancelClickLIstener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        poorFeedbackDialog.dismiss();
        mIsFeedbackDialogShown = false;
      }
    });
    poorFeedbackDialog.show();
    // Set after show() like the rating dialog, so onResume keeps skipping refreshes while this one
    // is open.
    mIsFeedbackDialogShown = true;
    sendFabricEventForFeedback("showPoorOpinionDialog");
  }

  /**
   * Logs a GrowthReportFeedback analytics event whose StepName tells which feedback step was
   * reached.
   */
  private void sendFabricEventForFeedback(String name) {
    Bundle params = new Bundle();
    params.putString("StepName", name);
    FirebaseAnalytics
        .getInstance(getActivity().getApplicationContext())
        .logEvent("GrowthReportFeedback", params);
  }

  /**
   * Sends a "grouping" feedback for the cached current user, then runs the caller's listener
   * before clearing the dialog flag; the completion toast and analytics event need a live
   * activity.
   */
  private void sendFeedback(int rateId, final String opinion, final OnFeedbackResult listener) {
    sendFabricEventForFeedback("sendFeedback");
    runSendFeedback(getActivity(), User.getCurrentUserFromCache().get_id(),
        "grouping", rateId, opinion, new SendFeedbackTask.OnFinishListener() {
          @Override
          public void done(boolean result) {
            if (listener != null) {
              listener.done(result);
            }
            mIsFeedbackDialogShown = false;
            Activity activity = getActivity();
            if (Util.isActivityAlive(activity)) {
              Util.showToast(activity, mCtx.getString(R.string.group_feedback_done_toast), 0);
              sendFabricEventForFeedback("sendFeedback completed");
            }
          }
        });
  }

  /**
   * Callback a dialog uses to close itself once a feedback send finishes; true means the backend
   * accepted it.
   */
  public interface OnFeedbackResult {
    void done(boolean result);
  }
  /**
   * Fetches the growth report off the main thread behind a non-cancellable spinner and reports
   * success or an error code to its listener on the main thread. The activity is held weakly, so a
   * finished activity gets no callback.
   */
  public static class GrowthReportTask extends AsyncTask<Integer, String, BackendResult<GrowthReportResult>> {
    public static final String TAG = "GrowthReportTask";
    private final WeakReference<Activity> activityWeakReference;
    private final String currentBabyId;
    private final ProgressDialog progressDialog;
    private final OnFinishListener onFinishListener;
    /**
     * Upper day limit for the requested weight range, passed in from the fragment's region
     * setting.
     */
    private final int maxEndDayForWeight;

    public GrowthReportTask(Activity activity, String currentBabyId, int maxEndForWeight, OnFinishListener onFinishListener) {
      this.activityWeakReference = new WeakReference<Activity>(activity);
      this.currentBabyId = currentBabyId;
      this.maxEndDayForWeight = maxEndForWeight;
      // The progress dialog is created here from the activity, so the task must be built on the
      // main thread with a live activity.
      this.progressDialog = new ProgressDialog(activity);
      this.onFinishListener = onFinishListener;
    }

    @Override
    protected void onPreExecute() {
      Activity activity = activityWeakReference.get();
      if (activity != null) {
        progressDialog.setMessage(activity.getString(R.string.doing_sync));
      }
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected BackendResult<GrowthReportResult> doInBackground(Integer... day) {
      final int currentDay = day[0];
      // NONE's key is sent when the activity is gone; otherwise the region is worked out again
      // from the application context.
      String regionText = DataRegion.NONE.getKeyString();
      Activity activity = activityWeakReference.get();
      if (activity != null) {
        publishProgress(activity.getString(R.string.growth_report_sync_group));
        regionText = GrowthReportFragment.getCurrentDataRegion(activity.getApplicationContext()).getKeyString();
      }

      // The day is raised to at least 7, so the seven-day window before it never starts below day
      // 0.
      int displayDay = Math.max(currentDay, 7);
      // prevDay and prevDay - 6 form the seven-day pair sent with the request: day 3 is raised to
      // 7, giving 0 to 6, and day 200 gives 193 to 199.
      int prevDay = displayDay - 1;
      // Weights are asked for up to VIEWING_PERIOD days past the display day but never past the
      // limit: day 200 gives 260, day 995 gives min(1055, 1000) = 1000.
      int weightDayRange = Math.min((displayDay + VIEWING_PERIOD), maxEndDayForWeight);

      // Statistics cover the last seven days, from 7 days ago up to yesterday
      double startDateUnixTime = (double)EvvoLinUtils.getStartOfDay(EvvoLinUtils.setDaysBefore(Calendar.getInstance(), 7))/1000.0;
      // Both bounds come from EvvoLinUtils start- and end-of-day values divided by 1000.0 and are
      // sent as seconds.
      double endDateUnixTime = (double)EvvoLinUtils.getEndOfDay(EvvoLinUtils.setDaysBefore(Calendar.getInstance(), 1))/1000.0;

      BackendResult<GrowthReportResult> growthReportBackendResult = Group.getGrowthReport(
            currentBabyId, regionText,
            1,  weightDayRange,
            prevDay - 6, prevDay, startDateUnixTime, endDateUnixTime);
      return growthReportBackendResult;
    }

    @Override
    protected void onPostExecute(BackendResult<GrowthReportResult> growthReportResultBackendResult) {
      Activity activity = activityWeakReference.get();
      // When the activity has gone, this returns before dismissing the dialog or calling the
      // listener, so nothing touches a dead screen.
      if (!Util.isActivityAlive(activity)) return;

      if (progressDialog.isShowing()) {
        try {
          progressDialog.dismiss();
        } catch (Exception e) {
        }
      }

      // A null result and a failed result both lead to onError; only a failed one carries its
      // backend error code, and a null one passes null.
      if ((growthReportResultBackendResult == null) || !growthReportResultBackendResult.isOk()) {
        if (onFinishListener != null) {
          onFinishListener.onError((growthReportResultBackendResult == null) ? null
              : growthReportResultBackendResult.getBackendError().getCode());
        }
      } else if (onFinishListener != null) {
        onFinishListener.onSuccess(currentBabyId, growthReportResultBackendResult.getData());
      }
    }

    /**
     * Shows progress text sent from doInBackground, such as the group-sync message.
     */
    @Override
    protected void onProgressUpdate(String... strings) {
      progressDialog.setMessage(strings[0]);
    }

    public interface OnFinishListener {
      void onSuccess(String babyId, GrowthReportResult data);
      void onError(String errorCode);
    }
  }

  /**
   * Starts a SendFeedbackTask right away; the listener is called on the main thread once the
   * backend replies.
   */
  public void runSendFeedback(Activity activity, String userId, String type, int rateId, String opinion, SendFeedbackTask.OnFinishListener listener) {
    new SendFeedbackTask(activity, userId, type, rateId, opinion, listener).execute();
  }

  /**
   * Posts one feedback entry off the main thread behind a non-cancellable spinner, shows a failure
   * toast on error and gives the listener true or false.
   */
  private static class SendFeedbackTask extends AsyncTask<Void, String, BackendResult<Void>> {
    public static final String TAG = "SendFeedbackTask";
    private final WeakReference<Activity> activityWeakReference;
    private final ProgressDialog progressDialog;
    private final OnFinishListener onFinishListener;
    private final String userId;
    private final String type;
    private final int rateId;
    private final String opinion;

    public SendFeedbackTask(Activity activity, String userId, String type, int rateId, String opinion, OnFinishListener onFinishListener) {
      this.activityWeakReference = new WeakReference<Activity>(activity);
      this.userId = userId;
      this.type = type;
      this.rateId = rateId;
      this.opinion = opinion;
      this.progressDialog = new ProgressDialog(activity);
      this.onFinishListener = onFinishListener;
    }

    @Override
    protected void onPreExecute() {
      Activity activity = activityWeakReference.get();
      if (activity != null) {
        progressDialog.setMessage(activity.getString(R.string.doing_sync));
      }
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected BackendResult<Void> doInBackground(Void... input) {
      // The returned result is passed to onPostExecute as is, which reads isOk() on it.
      BackendResult<Void> result = Feedback.sendFeedback(userId, type, rateId, opinion);
      if (!result.isOk()) {
        result.setBackendError(result.getBackendError());
      }
      return result;
    }

    @Override
    protected void onPostExecute(BackendResult<Void> result) {
      Activity activity = activityWeakReference.get();
      // A dead activity ends the task silently: no dialog dismissal, no toast and no listener
      // call.
      if (!Util.isActivityAlive(activity)) return;

      if (progressDialog.isShowing()) {
        try {
          progressDialog.dismiss();
        }
        catch (Exception e) {
        }
      }

      // Failure gets its own toast here, before the listener is told the result.
      if (!result.isOk()) {
        Util.showToast(activity, activity.getString(R.string.fail_send)
            , 0);
      }
      if (onFinishListener != null) {
        onFinishListener.done(result.isOk());
      }
    }

    /**
     * done receives true only when the backend reported success.
     */
    public interface OnFinishListener {
      void done(boolean result);
    }
  }
}
