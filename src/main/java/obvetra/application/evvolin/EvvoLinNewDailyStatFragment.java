/*
 * Shows one day's baby-activity totals next to the previous day's, in ten expandable sections such
 * as feeding, diaper, sleep and water. onCreateView computes the allowed date range in
 * initTimeInfos, binds each section to an activity key, and labels the selected day. Data is
 * fetched only while the pager page is visible: onResumeFragment, the arrows, the date picker and
 * the Today menu all call syncDailyActivityForNetwork. Its callback hands a two-entry list,
 * previous day then current day, to setViewFromData. mTargetDateMilli is shared by the navigation
 * handlers and that callback, which compares it with the date it fetched to drop stale results.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.growth.DailyStatSubItemView;
import obvetra.application.evvolin.ui.growth.DailyStatView;

public class EvvoLinNewDailyStatFragment extends Fragment implements ViewPagerFragmentLifeCycle {
	private final String TAG = "DailyStatChartFragment";
	private static final boolean DEFAULT_BASE_OF_SLEEP_IS_NAP = false;
	private static final String KEY_IS_SET_BIRTH = "setOfBirth";
	private static final String KEY_COUNT_OF_DAYS = "countOfDays";
	private static final String KEY_DATEMILLI = "dateMilli";
	private static final int ONE_DAT_MILLI = 24 * 60 * 60 * 1000;
	private static final String PREF_KEY_BASE_OF_SLEEP_IS_NAP = "base_of_sleep_is_nap";
	private boolean mIsSetBirth;
	/**
	 * Set by onResumeFragment and cleared by onPauseFragment; while false,
	 * syncDailyActivityForNetwork returns without fetching.
	 */
	private boolean mIsVisibleOnScreen;
	private Activity mCallerActivity;

	private View mRootView;
	private View mEmptyView;
	private LayoutInflater mInflater;
	/**
	 * Holds the last good sync result, index 0 the previous day and index 1 the selected day; null
	 * while nothing is held or a fetch is running, which isSynced relies on.
	 */
	private ArrayList<StatInfo> mDailyStatInfoList;
	private long mBirthMillis = 0;
	/**
	 * Start of today when the view was created; the next arrow never moves past it.
	 */
	private long mMillisOfToday = 0;
	private int mDays = 0;
	private ViewGroup mViewContainer;
	/**
	 * Start of the day on screen; the sync callback compares it with the date it fetched to detect
	 * a change made mid-fetch.
	 */
	private long mTargetDateMilli;
	/**
	 * Days between the earliest allowed day and today; setButtonEnabledForDay turns the next arrow
	 * off when the selected day is this far from the start.
	 */
	private int mCountOfDaysForViewPager;
	/**
	 * Earliest day the user can go back to: the start of the birth day when a past birthday is
	 * set, otherwise the start of today.
	 */
	private long mLastMillisForViewPager;

	private static final int VIEWING_PERIOD = 2; // amount of days - daily stat
												// requires least 2 days of
												// data.

	private TextView tvDate;
	private ImageButton ibPrev, ibNext;
	private DailyStatSubItemView mTitle;

	private DailyStatView msBreastFeeding;
	private DailyStatView msPumped;
	private DailyStatView msDrymilk;
	private DailyStatView msBabyfood;
	private DailyStatView msDiaper;
	private DailyStatView msSleep;
	private DailyStatView msPumping;
	private DailyStatView msSnack;
	private DailyStatView msMilk;
	private DailyStatView msWater;
	ActivityRecordDatabaseHelper mDbHelper;

	/**
	 * True from the start of a fetch until its callback runs, so a second fetch cannot start
	 * meanwhile.
	 */
	private boolean mIsDoingSync = false;

	static EvvoLinNewDailyStatFragment newInstance() {
		EvvoLinNewDailyStatFragment instance = new EvvoLinNewDailyStatFragment();

		return instance;
	}

	public EvvoLinNewDailyStatFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is not invoked and the Today item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.daily_stat_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mCallerActivity = getActivity();

		// Must be set before initDailyStatView, which reads section labels and icons through it.
		mDbHelper = ActivityRecordDatabaseHelper
				.getInstance(getActivity());
		mRootView = inflater.inflate(R.layout.evvolin_daily_stat_fragment,
				container, false);
		mViewContainer = (ViewGroup) mRootView.findViewById(R.id.item_container);
		mInflater = inflater;

		// Runs before updateUI below, which needs mTargetDateMilli and mBirthMillis.
		initTimeInfos();

		ibPrev = (ImageButton) mRootView.findViewById(R.id.ibPrev);
		ibNext = (ImageButton) mRootView.findViewById(R.id.ibNext);

		// On API 21 and later both arrows get the theme's borderless ripple, resolved from the
		// attribute to a drawable resource id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getActivity().getTheme();
			theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true);
			int drawableResId = typedValue.resourceId;
			ibPrev.setBackgroundResource(drawableResId);
			ibNext.setBackgroundResource(drawableResId);
		}
		ibPrev.setOnClickListener(onPrevClickListener);
		ibNext.setOnClickListener(onNextClickListener);

		tvDate = (TextView) mRootView.findViewById(R.id.tvPeriod);
		tvDate.setOnClickListener(onDayButtonClickListener);

		mEmptyView = (TextView) mRootView.findViewById(R.id.tvEmptyData);

		mTitle = (DailyStatSubItemView) mRootView.findViewById(R.id.title);

		msBreastFeeding = (DailyStatView) mRootView.findViewById(R.id.dsv_breastFeeding);
		msPumped = (DailyStatView) mRootView.findViewById(R.id.dsv_pumped);
		msDrymilk = (DailyStatView) mRootView.findViewById(R.id.dsv_drymilk);
		msBabyfood = (DailyStatView) mRootView.findViewById(R.id.dsv_babyFood);
		msDiaper = (DailyStatView) mRootView.findViewById(R.id.dsv_diaper);
		msSleep = (DailyStatView) mRootView.findViewById(R.id.dsv_sleep);
		msPumping = (DailyStatView) mRootView.findViewById(R.id.dsv_pumping);
		msSnack = (DailyStatView) mRootView.findViewById(R.id.dsv_snack);
		msMilk = (DailyStatView) mRootView.findViewById(R.id.dsv_milk);
		msWater = (DailyStatView) mRootView.findViewById(R.id.dsv_water);

		// Starts unsynced, so the first onResumeFragment triggers a fetch; this method itself only
		// labels the date and loads nothing.
		mDailyStatInfoList = null;
		initDailyStatView();

		// annotation : foot_note_for_daily_stat
		TextView tvFootNote = (TextView) mRootView.findViewById(R.id.tvFootNote);
		// noinspection deprecation
		tvFootNote.setText(Html.fromHtml(getString(R.string.foot_note_for_daily_stat)));

		updateUI(mTargetDateMilli);
		return mRootView;
	}

	@Override
	public void onDestroy() {
		// Drops the held result so a later isSynced check reports false.
		removeSyncedData();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == R.id.ID_TODAY) {
			Util.sendGAEvent("DailyStatChartFragment", "Click Menu", "Move to today");
			// Jumps straight to today; returning true marks the menu item handled, and other items
			// go to the superclass.
			mTargetDateMilli = mMillisOfToday;
			updateUI(mTargetDateMilli);
			syncDailyActivityForNetwork(mTargetDateMilli);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPauseFragment() {
		// Later syncs are skipped until the page is shown again.
		mIsVisibleOnScreen = false;
	}

	@Override
	public void onResumeFragment() {
		// The pager can call this before the fragment is attached; without the guard the views
		// used by a sync may not exist yet.
		if (!isAdded()) {
			return;
		}

		mIsVisibleOnScreen = true;
		// Refetches only when no complete two-day result is held, so swiping back to the page
		// reuses loaded data.
		if (!isSynced()) {
			syncDailyActivityForNetwork(mTargetDateMilli);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Empties every section so setViewFromData rebuilds rows instead of appending to the old ones.
	 */
	private void clearDailyStatView() {
		msBreastFeeding.removeAllSubItems();
		msPumped.removeAllSubItems();
		msDrymilk.removeAllSubItems();
		msBabyfood.removeAllSubItems();
		msDiaper.removeAllSubItems();
		msSleep.removeAllSubItems();
		msPumping.removeAllSubItems();
		msSnack.removeAllSubItems();
		msMilk.removeAllSubItems();
		msWater.removeAllSubItems();
	}

	private void enablePrevNextButton(boolean enabled) {
		enablePrevButton(enabled);
		enableNextButton(enabled);
	}

	public void setVisibilityEmptyView(boolean enabled) {
		mEmptyView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Disabled state is shown by dimming the image from full opacity 255 to 128; the next arrow
	 * uses 160.
	 */
	private void enablePrevButton(boolean enabled) {
		ibPrev.setEnabled(enabled);

		if (enabled) {
			ibPrev.setAlpha(255);
		} else {
			ibPrev.setAlpha(128);
		}
	}

	private void enableNextButton(boolean enabled) {
		ibNext.setEnabled(enabled);

		if (enabled) {
			ibNext.setAlpha(255);
		} else {
			ibNext.setAlpha(160);
		}
	}

	private String getDateString(long dateMilli) {
		// Formats the day without the trailing flag's variant, using the application context so
		// the string does not depend on the current activity instance.
		return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), dateMilli, false);
	}

	/**
	 * Gives each section its activity key plus the label and icon looked up by that key; all ten
	 * share one expand listener, so expanding any section refreshes all of them.
	 */
	private void initDailyStatView() {
		Context cxt = getContext();

		msBreastFeeding.setOnExpandChangeListener(mOnExpandChangeListener);
		msBreastFeeding.setActivityType("breast_feeding", mDbHelper.getStringByKey(cxt, "breast_feeding"),
				mDbHelper.getResIdByKey(cxt, "breast_feeding"));

		msPumped.setOnExpandChangeListener(mOnExpandChangeListener);
		msPumped.setActivityType("pumped_milk", mDbHelper.getStringByKey(cxt, "pumped_milk"),
				mDbHelper.getResIdByKey(cxt, "pumped_milk"));

		msDrymilk.setOnExpandChangeListener(mOnExpandChangeListener);
		msDrymilk.setActivityType("dried_milk", mDbHelper.getStringByKey(cxt, "dried_milk"),
				mDbHelper.getResIdByKey(cxt, "dried_milk"));

		msBabyfood.setOnExpandChangeListener(mOnExpandChangeListener);
		msBabyfood.setActivityType("weaning", mDbHelper.getStringByKey(cxt, "weaning"),
				mDbHelper.getResIdByKey(cxt, "weaning"));

		msDiaper.setOnExpandChangeListener(mOnExpandChangeListener);
		msDiaper.setActivityType("diaper", mDbHelper.getStringByKey(cxt, "diaper"),
				mDbHelper.getResIdByKey(cxt, "diaper"));

		msSleep.setOnExpandChangeListener(mOnExpandChangeListener);
		msSleep.setActivityType("sleep", mDbHelper.getStringByKey(cxt, "sleep"),
				mDbHelper.getResIdByKey(cxt, "sleep"));

		msPumping.setOnExpandChangeListener(mOnExpandChangeListener);
		msPumping.setActivityType("pumping", mDbHelper.getStringByKey(cxt, "pumping"),
				mDbHelper.getResIdByKey(cxt, "pumping"));

		msSnack.setOnExpandChangeListener(mOnExpandChangeListener);
		msSnack.setActivityType("snack", mDbHelper.getStringByKey(cxt, "snack"),
				mDbHelper.getResIdByKey(cxt, "snack"));

		msMilk.setOnExpandChangeListener(mOnExpandChangeListener);
		msMilk.setActivityType("milk", mDbHelper.getStringByKey(cxt, "milk"),
				mDbHelper.getResIdByKey(cxt, "milk"));

		msWater.setOnExpandChangeListener(mOnExpandChangeListener);
		msWater.setActivityType("water", mDbHelper.getStringByKey(cxt, "water"),
				mDbHelper.getResIdByKey(cxt, "water"));
	}

	private void initTimeInfos() {
		// update current time
		mMillisOfToday = EvvoLinUtils.getStartMillisFromDayMillis(System
				.currentTimeMillis());
		// The birthday is read even when unset; mIsSetBirth decides whether it is used for the
		// range.
		mBirthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();

		mIsSetBirth = BackendUtil.isBirthdaySet();
		mTargetDateMilli = mMillisOfToday;

		int countOfDayFromBirth = 0;
		// A birthday on or after today counts like no birthday, so the range collapses to today
		// alone.
		if (mIsSetBirth && mBirthMillis < mMillisOfToday) {
			countOfDayFromBirth = (int) EvvoLinUtils.getDaysBetween(mBirthMillis, mMillisOfToday);
			mDays = countOfDayFromBirth;
			mCountOfDaysForViewPager = countOfDayFromBirth;
			mLastMillisForViewPager = EvvoLinUtils
					.getStartMillisFromDayMillis(mBirthMillis);

		} else {
			mDays = 0;
			// Both ends are today, so the count is the days between today and itself.
			mCountOfDaysForViewPager = (int) EvvoLinUtils.getDaysBetween(mMillisOfToday, mMillisOfToday);
			mLastMillisForViewPager = EvvoLinUtils
					.getStartMillisFromDayMillis(mMillisOfToday);
		}
	}

	private boolean isSynced() {
		// A result counts as synced only when it has exactly two entries.
		if (mDailyStatInfoList == null || mDailyStatInfoList.size() != 2) { // current day(today) and previous day.
			return false;
		}

		return true;
	}

	/**
	 * Clears the list before dropping it; the sync callback always installs a fresh list.
	 */
	private void removeSyncedData() {
		if (mDailyStatInfoList != null) {
			mDailyStatInfoList.clear();
		}

		mDailyStatInfoList = null;
	}

	/**
	 * Walks the 41 stat indices 0 to 40 and adds each as a row to the section owning its index
	 * range, showing the selected day's value and its difference from the previous day. A row is
	 * added even when both days are zero; a section is only marked valid when some row has a
	 * positive value on either day. For example, index 18 with 0 today and 3 yesterday falls in 17
	 * to 24 and makes sleep valid.
	 */
	private void setViewFromData(StatInfo previousInfo, StatInfo currentInfo) {
		clearDailyStatView();

		boolean validityBreastFeeding = false;
		boolean validityPumped = false;
		boolean validityDrymilk = false;
		boolean validityBabyfood = false;
		boolean validityDiaper = false;
		boolean validitySleep = false;
		boolean validityPumping = false;
		boolean validitySnack = false;
		boolean validityMilk = false;
		boolean validityWater = false;

		// The upper bound 40 must match the last range below; indices outside every range would be
		// skipped silently.
		for (int i=0; i<= 40; i++) {
			boolean validityForLine = false;
			if (currentInfo.getData(i) > 0 || previousInfo.getData(i) > 0) {
				validityForLine = true;
			}

			if (i >= 0 && i <= 4) { // breast feeding
				if (validityForLine) {
					validityBreastFeeding = true;
				}
				msBreastFeeding.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 5 && i <= 7) { // pumped milk
				if (validityForLine) {
					validityPumped = true;
				}
				msPumped.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 8 && i <= 10) { // milk powder
				if (validityForLine) {
					validityDrymilk = true;
				}
				msDrymilk.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 11 && i <= 13) { // baby food
				if (validityForLine) {
					validityBabyfood = true;
				}
				msBabyfood.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 14 && i <= 16) { // diaper
				if (validityForLine) {
					validityDiaper = true;
				}
				msDiaper.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 17 && i <= 24) { // sleep
				if (validityForLine) {
					validitySleep = true;
				}
				msSleep.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 25 && i <= 31) { // pumping
				if (validityForLine) {
					validityPumping = true;
				}
				msPumping.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 32 && i <= 34) { // snack
				if (validityForLine) {
					validitySnack = true;
				}
				msSnack.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 35 && i <= 37) { // milk
				if (validityForLine) {
					validityMilk = true;
				}
				msMilk.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			} else if (i >= 38 && i <= 40) { // water
				if (validityForLine) {
					validityWater = true;
				}
				msWater.addSubItem(currentInfo.getInfoTitle(i),
						currentInfo.getDataStringWithUnit(i), currentInfo.getDiffDataString(i, previousInfo));
			}
		}

		msBreastFeeding.setValid(validityBreastFeeding);
		msPumped.setValid(validityPumped);
		msDrymilk.setValid(validityDrymilk);
		msBabyfood.setValid(validityBabyfood);
		msDiaper.setValid(validityDiaper);
		msSleep.setValid(validitySleep);
		msPumping.setValid(validityPumping);
		msSnack.setValid(validitySnack);
		msMilk.setValid(validityMilk);
		msWater.setValid(validityWater);

		// Runs after every section's rows and validity are set, so each view redraws once with its
		// final content.
		updateStatViews();

		// The empty message shows only when no section had any positive value on either day.
		setVisibilityEmptyView(
				!validityBreastFeeding
						&& !validityPumped
						&& !validityDrymilk
						&& !validityBabyfood
						&& !validityDiaper
						&& !validitySleep
						&& !validityPumping
						&& !validitySnack
						&& !validityMilk
						&& !validityWater
		);
	}

	private void syncDailyActivityForNetwork(long targetDateMilli) {
		// Only one fetch runs at a time, and only while the page is on screen. Taps made during a
		// running sync change the date label, and that date is fetched when the sync finishes.
		if (!mIsVisibleOnScreen || mIsDoingSync) {
			return;
		}

		mIsDoingSync = true;
		// Clearing here keeps isSynced false while the fetch runs, so a failed fetch is retried on
		// the next resume.
		removeSyncedData();

		// The request spans from the start of the day reached by setDaysBefore with 2 up to the
		// end of the selected day, covering the previous day and the selected one.
		long endMillis = EvvoLinUtils
				.getEndMillisFromDayMillis(targetDateMilli);

		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(targetDateMilli);
		startCal = EvvoLinUtils.setDaysBefore(startCal, 2);
		long startMillis = EvvoLinUtils.getStartOfDay(startCal);
		// The buttons stay off until a two-entry result or a failed sync reaches
		// setButtonEnabledForDay.
		enablePrevNextButton(false);

		ActivityRecordSyncManager manager = ActivityRecordSyncManager
				.getInstance();

		BabyListManager listmgr = BabyListManager.getInstance();
		// Stats are fetched for whichever baby is currently selected.
		String baby_id = listmgr.getCurrentBabyId();

		manager.runPatternSyncTaskForDailyStat(mCallerActivity, baby_id,
				startMillis, endMillis,
				new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
					@Override
					@SuppressWarnings("unchecked")
					public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
						// Cleared first, so the re-fetch just below is not blocked by the guard at
						// the top.
						mIsDoingSync = false;
						// targetDateMilli is the date this fetch was started for, captured from
						// the parameter.
						if (targetDateMilli != mTargetDateMilli && !isDetached()) {
							// The date changed while this fetch ran, so fetch the current one.
							syncDailyActivityForNetwork(mTargetDateMilli);
							return;
						}
						if (!result.isOK()) {
							// Unknown error occurred to sync
							if (!isDetached()) {
								setButtonEnabledForDay();
							}
							return;
						}

						// A detached fragment has no views to update, so the result is dropped.
						if (isDetached()) {
							return;
						}

						boolean networkError = false;
						if (data != null) {
							ArrayList<StatInfo> statInfoList = (ArrayList<StatInfo>) data;
							// Any size other than two is treated like a missing result: toast, no
							// view change.
							if (statInfoList.size() == 2) {
								mDailyStatInfoList = statInfoList;
								StatInfo previousDayInfo = mDailyStatInfoList.get(0);
								StatInfo currentDayInfo = mDailyStatInfoList.get(1);
								setViewFromData(previousDayInfo, currentDayInfo);

								setButtonEnabledForDay();
							} else {
								networkError = true;
							}
						} else {
							networkError = true;
						}

						if (networkError) {
							// The arrows are re-enabled even on failure, so the user can move to
							// another day and retry.
							Util.showFailedToSyncToast(mCallerActivity, "");
							setButtonEnabledForDay();
						}
					}
				});
	}

	/**
	 * Tells every section its rows changed.
	 */
	private void updateStatViews() {
		msBreastFeeding.notifyDataSetChanged();
		msPumped.notifyDataSetChanged();
		msDrymilk.notifyDataSetChanged();
		msBabyfood.notifyDataSetChanged();
		msDiaper.notifyDataSetChanged();
		msSleep.notifyDataSetChanged();
		msPumping.notifyDataSetChanged();
		msSnack.notifyDataSetChanged();
		msMilk.notifyDataSetChanged();
		msWater.notifyDataSetChanged();
	}

	private void updateUI(long targetDateMilli) {
		// Negative times are clamped to the epoch before formatting.
		if (targetDateMilli < 0) {
			targetDateMilli = 0;
		}

		tvDate.setText(getDateString(targetDateMilli));
		// The title shows the selected day relative to the birth date.
		mTitle.setTitle(EvvoLinUtils.getDaysBasedOnTotalDaysString_daily_stat(getContext(),
				mBirthMillis, targetDateMilli));
	}

	private View.OnClickListener onPrevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Moves one day back; a day before the earliest allowed one turns the arrow off and
			// leaves the date unchanged.
			long prevDateMillis = EvvoLinUtils
					.getPrevDayStartMillis(mTargetDateMilli);

			if (prevDateMillis < mLastMillisForViewPager) {
				enablePrevButton(false);
				return;
			}

			mTargetDateMilli = prevDateMillis;

			// The label updates at once even when a fetch is running; that fetch's callback then
			// loads this date.
			updateUI(mTargetDateMilli);
			syncDailyActivityForNetwork(mTargetDateMilli);
		}
	};

	private View.OnClickListener onNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long nextDateMillis = EvvoLinUtils
					.getNextDayStartMillis(mTargetDateMilli);

			// Days after today are ignored and the arrow state is left as is.
			if (nextDateMillis > mMillisOfToday) {
				return;
			}

			mTargetDateMilli = nextDateMillis;

			updateUI(mTargetDateMilli);
			syncDailyActivityForNetwork(mTargetDateMilli);
		}
	};

	/**
	 * Enables both arrows, then turns each off at its bound. For example, with a count of 10, a
	 * result of 1 or less disables prev and a result of 10 or more disables next.
	 */
	public void setButtonEnabledForDay() {
		enablePrevNextButton(true);

		int daysBetween = (int) EvvoLinUtils.getDaysBetween(
				mLastMillisForViewPager, mTargetDateMilli);

		if (daysBetween <= 1) {
			enablePrevButton(false);
		}

		if (daysBetween >= mCountOfDaysForViewPager) {
			enableNextButton(false);
		}
	}

	View.OnClickListener onDayButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.sendGAEvent("DailyStatChartFragment", "Click Button", "Select Date");

			// Full current time, not the start of today, so picking today's date still passes the
			// check below.
			final long millisOfToday = System.currentTimeMillis();

			Calendar calendar = Calendar.getInstance();
			// The picker opens on the day currently shown.
			calendar.setTimeInMillis(mTargetDateMilli);

			Context dialogContext = Util.getSafeContextForDatePicker(getActivity());

			DatePickerDialog dialog = new DatePickerDialog(dialogContext, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// getInstance carries the current time of day, which set keeps; the next line
					// moves it to the start of the picked day.
					Calendar modifiedCal = Calendar.getInstance();
					modifiedCal.set(year, month, dayOfMonth);
					modifiedCal.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(modifiedCal.getTimeInMillis()));
					long newTargetDateMillis = modifiedCal.getTimeInMillis();
					// Rejects future days and days before the earliest allowed one with a toast;
					// the shown date does not change.
					if (newTargetDateMillis >= millisOfToday
							|| newTargetDateMillis < EvvoLinUtils.getStartMillisFromDayMillis(mLastMillisForViewPager)) {
						Util.showToast(getActivity(), getString(R.string.select_date_again));
						return;
					}

					mTargetDateMilli = newTargetDateMillis;
					updateUI(mTargetDateMilli);
					syncDailyActivityForNetwork(mTargetDateMilli);
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

			dialog.show();
		}
	};

	/**
	 * Ignores the expanded flag and redraws all ten sections whenever any one of them expands or
	 * collapses.
	 */
	private OnExpandChangeListener mOnExpandChangeListener = new OnExpandChangeListener() {
		@Override
		public void onExpandChanged(boolean expanded) {
			updateStatViews();
		}
	};

	/**
	 * Callback each DailyStatView receives through setOnExpandChangeListener; here it triggers a
	 * redraw of all sections.
	 */
	public interface OnExpandChangeListener {
		void onExpandChanged(boolean expanded);
	}
}
