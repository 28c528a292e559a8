/*
 * Static helpers that turn a vaccine schedule entry and a baby's birthday into display data. They
 * produce recommended date ranges, status colours, icons and labels, and name strings with an
 * index suffix. Dates are computed by adding the entry's period number and unit to the birthday
 * with `Calendar`. Status and type strings are compared against the constants declared here plus
 * the literal "skip".
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;

public class VaccineListItemHelper implements Serializable, Cloneable {
	public static final String STATUS_NONE = "none";
	public static final String STATUS_SHOT = "shot";
	public static final String STATUS_NOT = "not";
	public static final String STATUS_ALARM = "alarm";
	
	public static final String UNIT_DAY = "day";
	public static final String UNIT_MONTH = "month";
	public static final String UNIT_YEAR = "year";
	
	public static final String TYPE_NECESSARY = "necessary";
	public static final String TYPE_SELECT = "select";
	
	/**
	 * Maps "year" to `Calendar.YEAR` and "month" to `Calendar.MONTH`. Any other value, null
	 * included, falls through to `Calendar.DAY_OF_YEAR`.
	 */
	public static int getCalendarUnit(String unit) {
		if (UNIT_YEAR.equals(unit)) {
			return Calendar.YEAR;
		} else if (UNIT_MONTH.equals(unit)) {
			return Calendar.MONTH;
		} else {
			return Calendar.DAY_OF_YEAR;
		}
	}
	
	/**
	 * A zero or negative number, or an empty unit, leaves the reference time unchanged. Otherwise
	 * the unit is resolved through `VaccineListItem.getCalendarUnit` and the number is added to
	 * the reference time.
	 */
	public static long getMillis(long refMillis, int refNumber, String refUnit) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(refMillis);
		
		if (refNumber > 0 && !TextUtils.isEmpty(refUnit)) {
			calendar.add(VaccineListItem.getCalendarUnit(refUnit), refNumber);
		}
		
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Shows the start date alone, or "start ~ end". The end date is moved back one day, so the
	 * range ends on the day before the period end. For example, if the units map to months, a
	 * birthday of Jan 10 with start 2 and end 4 gives "Mar 10 ~ May 9". When no end period is set,
	 * or the end lands on the start day after the one-day step back, only the start date is shown.
	 * The `ctx` parameter is not read.
	 */
	public static String getRecommendDurationString(Context ctx, long birthdayMillis, VaccineListItem item) {
		Calendar startCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		
		startCalendar.setTimeInMillis(birthdayMillis);
		endCalendar.setTimeInMillis(birthdayMillis);
		
		if (item.getPeriod_start() > 0 && !TextUtils.isEmpty(item.getPeriod_start_unit())) {
			startCalendar.add(VaccineListItem.getCalendarUnit(item.getPeriod_start_unit()), item.getPeriod_start());
		}
		
		if (item.getPeriod_end() > 0 && !TextUtils.isEmpty(item.getPeriod_end_unit())) {
			endCalendar.add(VaccineListItem.getCalendarUnit(item.getPeriod_end_unit()), item.getPeriod_end());
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);
		}
		
		return EvvoLinUtils.getDateOnlyString(startCalendar.getTimeInMillis()) 
				+ (endCalendar.getTimeInMillis() > startCalendar.getTimeInMillis() 
						? (" ~ " + EvvoLinUtils.getDateOnlyString(endCalendar.getTimeInMillis())) : "");
	}
	
	/**
	 * "skip" and "alarm" get their own colours; "none", "not" and any unknown status share the
	 * light grey.
	 */
	public static int getStatusColor(Context ctx, String status) {
		if (STATUS_SHOT.equals(status)) {
			return ctx.getResources().getColor(R.color.primaryBlue); 
		} else if ("skip".equals(status)) {
			return ctx.getResources().getColor(R.color.diaper);
		} else if (STATUS_ALARM.equals(status)) {
			return ctx.getResources().getColor(R.color.dry_milk);
		} else {
			return ctx.getResources().getColor(R.color.textLightGrey);
		}
	}
	
	public static int getStatusResId(Context ctx, String status) {
		if (STATUS_SHOT.equals(status)) {
			return R.drawable.ic_vaccine_shot;
		} else if ("skip".equals(status)) {
			return R.drawable.ic_vaccine_not;
		} else if (STATUS_ALARM.equals(status)) {
			return R.drawable.ic_vaccine_alarm;
		} else {
			return R.drawable.ic_vaccine_none;
		}
	}
	
	public static String getStatusString(Context ctx, String status) {
		return getStatusString(ctx, status, true, 0);
	}
	
	public static String getStatusString(Context ctx, String status, long alarmMillis) {
		return getStatusString(ctx, status, true, alarmMillis);
	}
	
	// the flag is not used: the alarm status is always left out here
	public static String getStatusString(Context ctx, String status, boolean useAlarmStatus) {
		return getStatusString(ctx, status, false, 0L);
	}		
	
	public static String getStatusString(
			Context ctx, String status, boolean useAlarmStatus, long alarmMillis) {
		if (STATUS_SHOT.equals(status)) {
			return ctx.getString(R.string.vaccine_status_shot);
		} else if ("skip".equals(status)) {
			return ctx.getString(R.string.vaccine_status_not);
		} else if (STATUS_ALARM.equals(status) && useAlarmStatus) {
			long currentMillis = System.currentTimeMillis();
			
			// An `alarmMillis` of 0 counts as a pending alarm, so the one-argument overload
			// reports the alarm label rather than the done label. A time at or before now reports
			// the alarm as done.
			if (alarmMillis == 0 || alarmMillis > currentMillis) {
				return ctx.getString(R.string.vaccine_status_alarm);
			} else {
				return ctx.getString(R.string.vaccine_status_alarm_done);
			}
		} else {
			return ctx.getString(R.string.vaccine_status_none);
		}		
	}
	
	public static String getTypeString(Context ctx, String type) {
		if (VaccineListItem.isNecessary(type)) {
			return ctx.getString(R.string.vaccine_type_necessary);
		} else {
			return ctx.getString(R.string.vaccine_type_select);
		}			
	}	
	
	/**
	 * With one dose in total and index 1, the single-dose format is used. With more than one dose
	 * and an index of at least 1, the indexed format is used; for example, index 2 of 3 fills the
	 * format with 2. Any other case appends just a space. Every result ends in a suffix that
	 * starts with a space.
	 */
	public static String getVaccineNameString(Context ctx, String vaccineName, int index, int totalIndex) {
		String nameFormat = (totalIndex == 1 && index == 1) ? " " + ctx.getString(R.string.vaccine_append_index_justone, index)
				: totalIndex > 1 && index >= 1 ? " " + ctx.getString(R.string.vaccine_append_index, index) : " ";  
		
		return vaccineName + nameFormat;
	}
	
	public static String getVaccineNameHtmlString(Context ctx, String vaccineTitle, String vaccineName, int index, int totalIndex) {
		String nameFormat = (totalIndex == 1 && index == 1) ? " " + ctx.getString(R.string.vaccine_append_index_justone, index)
				: totalIndex > 1 && index >= 1 ? " " + ctx.getString(R.string.vaccine_append_index, index) : " ";  
		
		return "<b>" + vaccineTitle + "</b>" + " - " + vaccineName + nameFormat;				
	}	
	
	public static boolean isNecessary(String type) {
		return TYPE_NECESSARY.equals(type);
	}
	
	/**
	 * True only when the period start falls in a later calendar year than today. Only the years
	 * are compared, so a start later in the current year returns false.
	 */
	public static boolean isOverThisYearPeriodStart(Context ctx, long birthdayMillis, VaccineListItem item) {
		Calendar startCalendar = Calendar.getInstance();
		Calendar thisYearCalendar = Calendar.getInstance();
		
		startCalendar.setTimeInMillis(birthdayMillis);
		
		if (item.getPeriod_start() > 0 && !TextUtils.isEmpty(item.getPeriod_start_unit())) {
			startCalendar.add(VaccineListItem.getCalendarUnit(item.getPeriod_start_unit()), item.getPeriod_start());
		}		
		
		return thisYearCalendar.get(Calendar.YEAR) < startCalendar.get(Calendar.YEAR);
	}
	
}
