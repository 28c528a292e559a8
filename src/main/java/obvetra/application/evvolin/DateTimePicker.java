/*
 * Compound view that lets the user pick one moment, using a date page and a time page held in a
 * ViewSwitcher, with a summary row above them. The picker callbacks onDateChanged and
 * onTimeChanged write each change into the shared Calendar. Every change path ends in
 * updateTimeGuide, which redraws the summary and the countdown hint. Tapping the date or time part
 * of the summary selects the wanted page and then restyles the summary to mark the active part.
 * Callers choose which extras show with initMode and move the value through setTimeInMillis and
 * getTimeInMillis.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements View.OnClickListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener {

	private final static String TAG = "DateTimePicker";
	private final static int CURRENT_VIEW_TIME = 0;
	private final static int CURRENT_VIEW_DATE = 1;
	/**
	 * Wanted page of the switcher; its values 0 and 1 match the child indices used when the time
	 * and date pages are added in the constructor.
	 */
	private int mCurrentSetView = CURRENT_VIEW_TIME;
	/**
	 * The selected moment; the pickers only display it, and each of their change callbacks copies
	 * their fields back here.
	 */
	private Calendar mCalendar;
	private TimePicker mTimePicker;
	private DatePicker mDatePicker;
	private ViewSwitcher mViewSwitcher;
	private ViewGroup lyDate, lyTime;
	private TextView mTvYear, mTvDate, mTvTime, mTvAmPm;

	public final static int MODE_GENERAL_PICKER = 0;
	public final static int MODE_ALARM_PICKER = 1;
	public final static int MODE_START_TIME_PICKER = 2;
	public final static int MODE_START_TIME_PICKER_WITH_DATE = 3;
	public final static int MODE_END_TIME_PICKER = 4;
	public final static int MODE_VACCINE_TIME_PICKER = 5;

	private Context mContext;
	private LinearLayout mLayoutTimeDiffGuide;
	private CheckBox mCbAdjustSpentTimeAlso;

	@Override
	public void onClick(View v) {
		// Tapping the date or time part switches the page first, because updateTriggerTimeViewUI
		// styles the summary by the child the switcher actually displays.
		switch (v.getId()) {
			case R.id.RefreshDiffTime:
				updateDiffTime();
				break;
			case R.id.lyDate:
				mCurrentSetView = CURRENT_VIEW_DATE;
				updateDateTimeView();
				updateTriggerTimeViewUI();
				break;
			case R.id.lyTime:
				mCurrentSetView = CURRENT_VIEW_TIME;
				updateDateTimeView();
				updateTriggerTimeViewUI();
				break;
			case R.id.btReset:
				reset();
				break;
		}
	}

	public DateTimePicker(Context context) {
		this(context, null);
	}

	private void updateDateTimeView() {
		// The switcher only toggles, so do nothing when the wanted view is already shown
		if (mViewSwitcher.getDisplayedChild() == mCurrentSetView) {
			return;
		}
		if (mCurrentSetView == CURRENT_VIEW_DATE) {
			mViewSwitcher.showPrevious();
		} else {
			mViewSwitcher.showNext();
		}
	}

	/**
	 * Shows how far the selected moment lies ahead of now, rounded to the nearest minute; when it
	 * is 20 seconds ahead or less, or already past, the plain set_alarm_time text stays.
	 */
	private void updateDiffTime() {

		long timeMillis = mCalendar.getTimeInMillis() - System.currentTimeMillis();

		String strDiffTime = mContext.getString(R.string.set_alarm_time);
		if (timeMillis > 20000) {

			long timeHour = timeMillis / (1000 * 60 * 60);
			// Keeps the remainder after whole hours and adds 30 seconds so the division below
			// rounds to the nearest minute; for 2 h 14 min 40 s (8,080,000 ms) the hour is 2, the
			// remainder 880,000 + 30,000 = 910,000 ms, and the minutes 15.
			timeMillis = timeMillis + 30000 - (timeHour * 1000 * 3600);
			long timeMin = timeMillis / (1000 * 60);

			if (timeHour > 0) {
				strDiffTime = String.format(mContext.getString(R.string.alarm_plan_to_n_hour_n_minute), timeHour, timeMin);
			} else {
				strDiffTime = String.format(mContext.getString(R.string.alarm_plan_to_n_minute), timeMin);
			}
		}

		TextView tv = (TextView) findViewById(R.id.tvDiffTimeHint);
		tv.setText(strDiffTime);
	}

	/**
	 * Redraws the summary row from mCalendar: the year only when it differs from the current year,
	 * the short day text, and the time in 24-hour or 12-hour form following Util.is24Format rather
	 * than the TimePicker's own is24HourView setting.
	 */
	private void updateTimeGuide() {
		Calendar calendar = Calendar.getInstance();
		if (calendar.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)) {
			mTvYear.setVisibility(View.GONE);
		} else {
			mTvYear.setText(String.valueOf(get(Calendar.YEAR)));
			mTvYear.setVisibility(View.VISIBLE);
		}
		String mDate = EvvoLinUtils.getDayStringShort(mContext, mCalendar.getTimeInMillis());
		mTvDate.setText(mDate);
		if (Util.is24Format(mContext)) {
			String mTime = mContext.getString(R.string.format_time_digital_clock_hour_min, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
			mTvTime.setText(mTime);
			mTvAmPm.setText("");
		} else {
			int hr = mCalendar.get(Calendar.HOUR_OF_DAY);
			// Hours 13..23 map to 1..11, 0 shows as 12 and 12 stays 12; the AM/PM label carries the
			// half of the day.
			hr = hr > 12 ? hr - 12 : (hr == 0 ? 12 : hr);
			String mTime = mContext.getString(R.string.format_time_digital_clock_hour_min, hr, mCalendar.get(Calendar.MINUTE));
			mTvTime.setText(mTime);
			mTvAmPm.setText(EvvoLinUtils.getTimeAmPm(mContext, mCalendar));
		}
		updateDiffTime();
	}

	/**
	 * Styles the summary from the switcher's displayed child, so it must run after
	 * updateDateTimeView: the active part gets bold blue text and the thumb background, the other
	 * part plain black text and no background.
	 */
	private void updateTriggerTimeViewUI() {
		if (mViewSwitcher.getDisplayedChild() == CURRENT_VIEW_TIME) {
			mTvDate.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
			mTvDate.setTypeface(null, Typeface.NORMAL);
			mTvTime.setTextColor(ContextCompat.getColor(mContext, R.color.primaryBlue));
			mTvTime.setTypeface(null, Typeface.BOLD);
			mTvAmPm.setTextColor(ContextCompat.getColor(mContext, R.color.primaryBlue));
			mTvAmPm.setTypeface(null, Typeface.BOLD);
			lyTime.setBackgroundResource(R.drawable.preference_switch_thumb);
			lyDate.setBackground(null);
		} else {
			mTvDate.setTextColor(ContextCompat.getColor(mContext, R.color.primaryBlue));
			mTvDate.setTypeface(null, Typeface.BOLD);
			mTvTime.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
			mTvTime.setTypeface(null, Typeface.NORMAL);
			mTvAmPm.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
			mTvAmPm.setTypeface(null, Typeface.NORMAL);
			lyTime.setBackground(null);
			lyDate.setBackgroundResource(R.drawable.preference_switch_thumb);
		}
	}

	public int get(int field) {
		return mCalendar.get(field);
	}

	/**
	 * getDateTimeMillis and getTimeInMillis return the same value.
	 */
	public long getDateTimeMillis() {
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Reflects the checkbox even while it is hidden, so callers in modes without it still read the
	 * stored preference.
	 */
	public boolean getSyncSpentTime() {
		return mCbAdjustSpentTimeAlso.isChecked();
	}

	public long getTimeInMillis() {
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Sets which extras show for each mode: the countdown row only for MODE_ALARM_PICKER, the sync
	 * checkbox only for MODE_END_TIME_PICKER, while MODE_GENERAL_PICKER and unknown values fall
	 * into the final branch. Only the two modes that set CURRENT_VIEW_DATE move to the date page;
	 * the others leave the page as it is.
	 */
	public void initMode(int mode) {

		if (mode == MODE_ALARM_PICKER) {
			mLayoutTimeDiffGuide.setVisibility(VISIBLE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);
		} else if (mode == MODE_START_TIME_PICKER) {
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);

		} else if (mode == MODE_START_TIME_PICKER_WITH_DATE) {
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);
			mCurrentSetView = CURRENT_VIEW_DATE;
			updateDateTimeView();
		} else if (mode == MODE_END_TIME_PICKER) {
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(VISIBLE);
		} else if (mode == MODE_VACCINE_TIME_PICKER) {
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);
			mCurrentSetView = CURRENT_VIEW_DATE;
			updateDateTimeView();
		} else {
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);
		}
		updateTriggerTimeViewUI();
	}

	public boolean is24HourView() {
		return mTimePicker.is24HourView();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// Month is zero-based as in Calendar; hour and minute are kept, and because this form of
		// set leaves seconds and milliseconds untouched, those carry over from the earlier value.
		mCalendar.set(year, month, day, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
		updateTimeGuide();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Keeps the date part and replaces only hour and minute.
		mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), hourOfDay, minute);
		updateTimeGuide();
	}

	/**
	 * Writes the current date and time to the pickers only; mCalendar follows through the pickers'
	 * change callbacks.
	 */
	public void reset() {
		Calendar now = Calendar.getInstance();
		updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		updateTimeGuide();
	}

	public void setIs24HourView(boolean is24HourView) {
		mTimePicker.setIs24HourView(is24HourView);
	}

	/**
	 * Sets mCalendar first so the fields read back are the new ones, then pushes them to both
	 * pickers so both pages show the same moment.
	 */
	public void setTimeInMillis(long millis) {
		mCalendar.setTimeInMillis(millis);
		updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
		updateTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
		updateTimeGuide();
	}

	public void setVisibilitySyncSpentTime(boolean visible) {
		mCbAdjustSpentTimeAlso.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Moves the date picker and redraws the summary; mCalendar itself changes through
	 * onDateChanged.
	 */
	public void updateDate(int year, int month, int day) {
		mDatePicker.updateDate(year, month, day);
		updateTimeGuide();
	}

	public void updateTime(int hourOfDay, int minute) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		updateTimeGuide();
	}

	public DateTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates the frame layout into this view, so the summary, switcher and buttons are found
		// with this view's findViewById.
		inflater.inflate(R.layout.datetimepicker, this, true);

		lyDate = findViewById(R.id.lyDate);
		lyTime = findViewById(R.id.lyTime);

		mTvYear = findViewById(R.id.tvTriggerYear);
		mTvDate = findViewById(R.id.tvTriggerDate);
		mTvTime = findViewById(R.id.tvTriggerTime);
		mTvAmPm = findViewById(R.id.tvTriggerAmPm);

		mLayoutTimeDiffGuide = findViewById(R.id.TimeDiffGuide);
		mCbAdjustSpentTimeAlso = findViewById(R.id.cbAdjustSpentTimeAlso);
		// The initial state comes from the stored preference, or true when none is stored; it is
		// set before the listener below is attached, so loading it writes nothing back.
		mCbAdjustSpentTimeAlso.setChecked(mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
				.getBoolean("sync_spent_time_in_date_time_picker", true));
		// Each toggle is saved with apply, so the choice persists for later pickers.
		mCbAdjustSpentTimeAlso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
						.edit()
						.putBoolean("sync_spent_time_in_date_time_picker", isChecked)
						.apply();
			}
		});

		// Page layouts are inflated without a parent and attached to the switcher at the end.
		LinearLayout datePickerView = (LinearLayout) inflater.inflate(R.layout.datepicker, null);
		LinearLayout timePickerView = (LinearLayout) inflater.inflate(R.layout.timepicker, null);

		mCalendar = Calendar.getInstance();

		mViewSwitcher = findViewById(R.id.DateTimePickerVS);
		mDatePicker = datePickerView.findViewById(R.id.DatePicker);
		// Starts the date picker at the Calendar's current date and registers this view as its
		// change listener.
		mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), this);

		mTimePicker = timePickerView.findViewById(R.id.TimePicker);
		mTimePicker.setOnTimeChangedListener(this);
		lyDate.setOnClickListener(this);
		lyTime.setOnClickListener(this);
		findViewById(R.id.RefreshDiffTime).setOnClickListener(this);
		findViewById(R.id.btReset).setOnClickListener(this);
		// Time goes at index 0 and date at index 1, matching the CURRENT_VIEW_TIME and
		// CURRENT_VIEW_DATE values that updateDateTimeView compares with getDisplayedChild.
		mViewSwitcher.addView(timePickerView, 0);
		mViewSwitcher.addView(datePickerView, 1);
	}
}
