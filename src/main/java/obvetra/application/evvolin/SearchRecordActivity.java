/*
 * Collects the criteria for searching stored activity records and runs the search off the main
 * thread. The criteria are a set of record types chosen on another screen, a keyword and a day
 * range. Type selection goes out through startActivityForResult and comes back through
 * onActivityResult, which replaces the list and refreshes the button label. Date picks pass
 * through updateDateRange, which rejects future days and moves the other end of the range so its
 * length stays between MIN_PERIOD_DAYS and MAX_PERIOD_DAYS. The search click builds
 * SearchRecordParams, runs SearchRecordTask, converts each returned record to a DailyRecordItem
 * and opens SearchRecordResultActivity with that list.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.SearchRecordParams;
import obvetra.application.evvolin.data.DailyRecordItem;

public class SearchRecordActivity extends BaseActivityWithToolbar {

	@SuppressWarnings("unused")
	private static final String TAG = SearchRecordActivity.class.getSimpleName();

	/**
	 * Request code that onActivityResult matches to know a result came from the type-selection
	 * screen.
	 */
	private static final int REQUEST_CODE_FOR_SEARCH_TYPE = 100;
	/**
	 * Key under which the type-selection screen hands back the chosen types as a string ArrayList.
	 */
	public static final String EXTRA_KEY_SELECTED_TYPE = "extra_key_selected_type";

	private Button mBtSelectRecordType;
	private Button mBtSearch;
	private EditText mEtSearchKeyword;
	/**
	 * Starts empty, so onResume keeps the search button disabled until at least one type is
	 * chosen.
	 */
	private ArrayList<String> mSelectedTypeList;

	private TextView mTvStartDate, mTvEndDate;
	final int MAX_PERIOD_DAYS = 30;	// Range 1~30 days
	final int MIN_PERIOD_DAYS = 1;	// Range 1~30 days
	/**
	 * Start is kept at the start of its day and end at the end of its day; mPeriodDays caches
	 * getDaysBetween of the two and is recomputed on every date change.
	 */
	private long mStartDateMillis = 0, mEndDateMillis = 0, mPeriodDays;
	/**
	 * True from a search click until the task's callback runs, so a second click cannot start an
	 * overlapping search.
	 */
	private boolean mIsDoingSync;

	private enum DateType {
		START_DATE,
		END_DATE;
	}

	public SearchRecordActivity() {
		mSelectedTypeList = new ArrayList<>();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_search_record;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FOR_SEARCH_TYPE && resultCode == RESULT_OK) {
			// The returned list replaces the current selection rather than merging with it.
			mSelectedTypeList = data.getStringArrayListExtra(EXTRA_KEY_SELECTED_TYPE);
			setSelectedTypeCount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.search_record);
		}

		mBtSelectRecordType = (Button) findViewById(R.id.btSelectRecordType);
		if (mBtSelectRecordType != null) {
			mBtSelectRecordType.setOnClickListener( (view) -> {
				final Intent intent = DailyItemReorderActivity.getIntentForSearchRecordType(SearchRecordActivity.this);
				// The current selection is passed along so the type screen can show it as already
				// chosen.
				intent.putStringArrayListExtra("extra_key_search_record_selected_activities", mSelectedTypeList);
				startActivityForResult(intent, REQUEST_CODE_FOR_SEARCH_TYPE);
			});
		}

		// Runs once at creation so the label shows the starting count of zero in the warning
		// colour.
		setSelectedTypeCount();

		// Start Date
		mStartDateMillis = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
		// The range initially covers only today, from its first to its last millisecond.
		mTvStartDate = (TextView) findViewById(R.id.tvStartDate);
		mTvStartDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mStartDateMillis));
		mTvStartDate.setOnClickListener((view) -> {
			showDatePickerForSearchPeriod(DateType.START_DATE);
		});

		// End Date
		mEndDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
		mTvEndDate = (TextView) findViewById(R.id.tvEndDate);
		mTvEndDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mEndDateMillis));
		mTvEndDate.setOnClickListener((view) -> {
			showDatePickerForSearchPeriod(DateType.END_DATE);
		});

		// With both ends on today this is the initial one-day span that updateDateRange later
		// compares against the limits.
		mPeriodDays = EvvoLinUtils.getDaysBetween(mStartDateMillis, mEndDateMillis);

		mEtSearchKeyword = (EditText) findViewById(R.id.etSearchKeyword);
		mBtSearch = (Button) findViewById(R.id.btSearchRecord);
		if (mBtSearch != null) {
			// Built once and reused by every search; each successful search overwrites the result
			// extra before startActivity.
			final Intent intent = new Intent(this, SearchRecordResultActivity.class);
			mBtSearch.setOnClickListener( (view) -> {
				if (mIsDoingSync) {
					return;
				}

				mIsDoingSync = true;
				// Disabled until the callback either re-enables it on failure or onResume does so
				// after returning from the result screen.
				mBtSearch.setEnabled(false);

				String babyId = BabyListManager.getInstance().getCurrentBabyListItem().getBabyId();
				SearchRecordParams params = new SearchRecordParams(babyId);
				params.setSearchKeyword(mEtSearchKeyword.getText().toString());

				// SearchRecordParams takes a String array, so the list is copied into one of
				// matching size.
				String[] typeArray = new String[mSelectedTypeList.size()];
				mSelectedTypeList.toArray(typeArray);
				params.setActivityType(typeArray);

				// The backend takes seconds; dividing and casting truncates, e.g. 1700000000999 ms
				// becomes 1700000000.
				params.setStartDts((long) (mStartDateMillis / 1000.0));
				params.setEndDts((long) (mEndDateMillis / 1000.0));
				// The callback runs on the main thread from onPostExecute, so it may touch views
				// and start an activity.
				new SearchRecordTask((isOk, result) -> {
					ActivityRecordListResult data = result.getData();
					// With no data, or once this screen is finishing or gone, only the guard and
					// the button are restored, re-enabling it by the same rule onResume uses.
					if (data == null || !Util.isActivityAlive(SearchRecordActivity.this)) {
						// Do nothing and return from Activity
						mIsDoingSync = false;
						mBtSearch.setEnabled(mSelectedTypeList.size() > 0);
						return;
					}

					ActivityRecordResult[] items = data.getActivityRecordResults();

					ArrayList<DailyRecordItem> searchResultList = new ArrayList<>();
					ActivityRecordSyncManager ari = ActivityRecordSyncManager.getInstance();
					// Each backend record is turned into an activity record and then into the
					// display item the result screen expects.
					for (ActivityRecordResult item : items) {
						DailyRecordItem daily = ari.getDailyRecordItem(item.toActivityRecord());
						searchResultList.add(daily);
					}

					intent.putExtra(SearchRecordResultActivity.EXTRA_KEY_SEARCH_RECORD_RESULT_LIST, searchResultList);
					startActivity(intent);

					// The button is not re-enabled here; onResume does that when the user comes
					// back from the result screen.
					mIsDoingSync = false;
				}).execute(params);
			});
		}
	}

	/**
	 * Puts the selected-type count into the button label and colours it pink when nothing is
	 * chosen, black otherwise.
	 */
	private void setSelectedTypeCount() {
		int count = mSelectedTypeList.size();
		mBtSelectRecordType.setText(String.format(getString(R.string.search_record_selected_type_count), count));
		if (count == 0) {
			mBtSelectRecordType.setTextColor(getResources().getColor(R.color.accentPink));
		} else {
			mBtSelectRecordType.setTextColor(getResources().getColor(R.color.textBlack));
		}
	}

	/**
	 * Opens a date picker preset to the current start or end day; the chosen day is normalised to
	 * local midnight before updateDateRange applies it.
	 */
	private void showDatePickerForSearchPeriod(final DateType dtype) {
		long initMillis;
		if (dtype == DateType.START_DATE) {
			initMillis = mStartDateMillis;
		} else if (dtype == DateType.END_DATE) {
			initMillis = mEndDateMillis;
		} else {
			initMillis = 0;
		}

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(initMillis);

		Context context = Util.getSafeContextForDatePicker(this);
		DatePickerDialog dpD = new DatePickerDialog(context,
				(datePicker, year, month, dayOfMonth) -> {
					Calendar calendar = Calendar.getInstance();
					// set(year, month, day) keeps the current time of day, so the next four lines
					// zero it to get midnight.
					calendar.set(year, month, dayOfMonth);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					updateDateRange(dtype, calendar);
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DATE));
		dpD.show();
	}

	private void updateDateRange(DateType dtype, Calendar selectedDate) {

		// A day is rejected if its midnight is not before now, so any future day fails while today
		// passes, since its midnight has already gone by.
		if (selectedDate.getTimeInMillis() >= System.currentTimeMillis()) {
			Util.showToast(SearchRecordActivity.this, getString(R.string.select_date_again));
			return;
		}

		// A new start that makes the span too long drags the end to MAX_PERIOD_DAYS - 1 days (29
		// with the current value) after it; a start past the end pulls the end onto the start's
		// day.
		if (dtype == DateType.START_DATE) {
			// Change start-date
			mStartDateMillis = EvvoLinUtils.getStartMillisFromDayMillis(selectedDate.getTimeInMillis());
			mTvStartDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mStartDateMillis));

			mPeriodDays = EvvoLinUtils.getDaysBetween(mStartDateMillis, mEndDateMillis);
			// Only the start branch's oversize case shows the notice; collapsing to a single day
			// is silent.
			if (mPeriodDays > MAX_PERIOD_DAYS) {
				// Move end-date to (start + max)
				EvvoLinUtils.setDaysAfter(selectedDate, MAX_PERIOD_DAYS - 1);
				mEndDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(selectedDate.getTimeInMillis());
				mTvEndDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mEndDateMillis));

				Util.showToast(SearchRecordActivity.this, getString(R.string.search_record_period_range_notification));
			}
			else if (mPeriodDays < MIN_PERIOD_DAYS) {
				// Move end-date to start
				mEndDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(mStartDateMillis);
				mTvEndDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mEndDateMillis));
			}

		} else if (dtype == DateType.END_DATE) {
			// Change end-date
			mEndDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(selectedDate.getTimeInMillis());
			mTvEndDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mEndDateMillis));

			mPeriodDays = EvvoLinUtils.getDaysBetween(mStartDateMillis, mEndDateMillis);
			if (mPeriodDays > MAX_PERIOD_DAYS) {
				// Move start-date to (end - max)
				EvvoLinUtils.setDaysBefore(selectedDate, MAX_PERIOD_DAYS - 1);
				mStartDateMillis = EvvoLinUtils.getStartMillisFromDayMillis(selectedDate.getTimeInMillis());
				mTvStartDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mStartDateMillis));

				Util.showToast(SearchRecordActivity.this, getString(R.string.search_record_period_range_notification));
			}

			else if (mPeriodDays < MIN_PERIOD_DAYS) {
				// Move start-date to end
				mStartDateMillis = EvvoLinUtils.getStartMillisFromDayMillis(mEndDateMillis);
				mTvStartDate.setText(EvvoLinUtils.getDayStringLongWithYear(getApplicationContext(), mStartDateMillis));
			}
		}
	}

	@Override
	public void onResume() {
		// onActivityResult runs before onResume, so a selection just returned from the type screen
		// is already counted when the button state is set here.
		super.onResume();

		// Disable search button if no activity-type is selected!
		mBtSearch.setEnabled(false);
		if (mSelectedTypeList.size() > 0) {
			mBtSearch.setEnabled(true);
		}
	}

	/**
	 * Being static, the task holds no implicit reference to the activity; the listener passed in
	 * still captures it. It calls the backend in doInBackground and hands the result to the
	 * listener on the main thread.
	 */
	private static class SearchRecordTask extends AsyncTask<SearchRecordParams, Void, BackendResult<ActivityRecordListResult>> {

		@Override
		protected BackendResult<ActivityRecordListResult> doInBackground(SearchRecordParams... params) {
			return Activity.getSearchActivityResult(params[0]);
		}

		@Override
		protected void onPostExecute(BackendResult<ActivityRecordListResult> result) {
			if (onSearchResultListener != null) {
				// The success flag is passed separately, but the activity's callback decides only
				// by whether the result carries data.
				onSearchResultListener.done(result.isOk(), result);
			}
		}

		public interface OnSearchResultListener {
			void done(boolean isOk, BackendResult<ActivityRecordListResult> result);
		}

		private final OnSearchResultListener onSearchResultListener;

		public SearchRecordTask(OnSearchResultListener onSearchResultListener) {
			this.onSearchResultListener = onSearchResultListener;
		}

		@Override
		protected void onPreExecute() {
		}
	}

}
