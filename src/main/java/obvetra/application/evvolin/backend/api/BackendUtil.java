/*
 * Converts timestamps to and from ISO 8601-style strings and resolves the birthday and due date
 * that other code reads. Both date resolvers prefer the currently selected baby's profile from
 * BabyListManager. Next they use the value stored in SettingsUtil when its flag is set, and
 * otherwise they return the current time. The isSet checks follow the same order, so a fallback to
 * now is not taken for a real date.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.model.BabyListItem;

public class BackendUtil {
	public static final String TAG = "BackendUtil";
	
	/**
	 * Tries three zone patterns in turn and returns the first successful parse, or null when all
	 * fail. Each failure is recorded with Util.addLogForCrash; only the second and third also log
	 * a stack trace. A new SimpleDateFormat is built per call, so no instance of that
	 * non-thread-safe class is shared. Parsing uses the default locale, while formatting below
	 * uses Locale.US.
	 */
	public static Date getDateFromISO8601String(String in) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());

      try {
          return sdf.parse(in);
      } catch (ParseException e) {
          Util.addLogForCrash("BackendUtil[1st try] getDateFromISO8601String(" + in + ") => null");
      }
      
      sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.getDefault());
      try {
          return sdf.parse(in);
      } catch (ParseException e) {
          Log.e(TAG, Log.getStackTraceString(e));
          Util.addLogForCrash("BackendUtil[2nd try] getDateFromISO8601String(" + in + ") => null");
      }
      
      sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
      try {
          return sdf.parse(in);
      } catch (ParseException e) {
          Log.e(TAG, Log.getStackTraceString(e));
          Util.addLogForCrash("BackendUtil[3rd try] getDateFromISO8601String(" + in + ") => null");
      }

      return null;
	}

	public static String getISO8601StringFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
		return sdf.format(date);
	}

	/**
	 * DateFormat.format accepts a Number as epoch milliseconds, so the long is formatted directly
	 * with the same pattern as the Date overload.
	 */
	public static String getISO8601StringFromDate(long dateInMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
		return sdf.format(dateInMillis);
	}
	
	/**
	 * Returns a new Calendar on every call, so callers may change it without affecting other
	 * callers.
	 */
	public static Calendar getBirthdayCalendar() {
		Calendar cal = Calendar.getInstance();
	
		BabyListManager babyListManager = BabyListManager.getInstance();
		BabyListItem babyItem = babyListManager.getCurrentBabyListItem();
		if (babyItem != null && babyItem.getBabyProfileResult() != null) {
			cal.setTimeInMillis(babyItem.getBabyProfileResult().getBirthMillisInCurrentTimezone());
		} else {
			SettingsUtil settings = SettingsUtil.getInstance();
			long timeInMillis = settings.getBirthdayMillis();
			boolean birthdaySet = settings.getBirthdayMillisSet();
			if (birthdaySet == true) {
				cal.setTimeInMillis(timeInMillis);
			} else {
				// set current time
				cal = Calendar.getInstance();
			}
		}
		return cal;
	}

	public static Calendar getDueDateCalendar() {
		Calendar cal = Calendar.getInstance();

		BabyListManager babyListManager = BabyListManager.getInstance();
		BabyListItem babyItem = babyListManager.getCurrentBabyListItem();
		if (babyItem != null && babyItem.getBabyProfileResult() != null) {
			cal.setTimeInMillis(babyItem.getBabyProfileResult().getDueDateMillisInCurrentTimezone());
		} else {
			long timeInMillis = SettingsUtil.getInstance().getDueDateMillis();
			boolean dueDateSet = SettingsUtil.getInstance()
					.getDueDateMillisSet();
			if (dueDateSet == true) {
				cal.setTimeInMillis(timeInMillis);
			} else {
				// set current time
				cal = Calendar.getInstance();
			}
		}
		return cal;
	}
	
	/**
	 * Without a current baby profile, the stored setting must be flagged as set, since the unset
	 * fallback is the current time. Otherwise this is false only when the chosen source holds a
	 * value of 0 or less; the same holds for isDueDateSet.
	 */
	public static boolean isBirthdaySet() {
		if (!hasCurrentBabyProfile() && !SettingsUtil.getInstance().getBirthdayMillisSet()) {
			return false;
		}
		return isBirthdayValid(getBirthdayCalendar().getTimeInMillis());
	}

	public static boolean isDueDateSet() {
		if (!hasCurrentBabyProfile() && !SettingsUtil.getInstance().getDueDateMillisSet()) {
			return false;
		}
		return isDueDateValid(getDueDateCalendar().getTimeInMillis());
	}

	/**
	 * Must match the condition in getBirthdayCalendar and getDueDateCalendar; if they diverge, the
	 * isSet checks could accept the current-time fallback as a set date.
	 */
	private static boolean hasCurrentBabyProfile() {
		BabyListItem babyItem = BabyListManager.getInstance().getCurrentBabyListItem();
		return babyItem != null && babyItem.getBabyProfileResult() != null;
	}

	/**
	 * A value of 0 (the epoch) or a negative value counts as unset.
	 */
	private static boolean isBirthdayValid(long birthdayMillis) {
		return (birthdayMillis > 0);
	}

	private static boolean isDueDateValid(long dueDateMillis) {
		return (dueDateMillis > 0);
	}	
}
