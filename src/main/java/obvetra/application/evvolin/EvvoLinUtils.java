/*
 * Static helpers that turn epoch-millisecond timestamps into local-calendar day counts, age
 * strings and formatted dates and times, plus a feeding-interval calculation whose result is saved
 * for a widget. Day arithmetic centres on daysBetween, which moves both ends to local midnight
 * through getStartMillisFromDayMillis and counts calendar days inclusively. getDaysBetween and the
 * age-string methods build on it, and several age strings pass the raw count through the
 * SettingsUtil singleton before formatting. Formatting methods read Calendar fields in the default
 * time zone and fill string resources from the given Context, or use SimpleDateFormat with the
 * default locale. getFeedFullPeriodByAge joins the settings, age-based interval formulas, recent
 * feed records from the activity database and the widget store. The only field is the log tag, and
 * every method is static, so callers share no state through this class beyond the singletons it
 * calls.
 */
package obvetra.application.evvolin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.FullnessPeriod;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.widget.WidgetDataHelper;

public class EvvoLinUtils {
    /**
     * Log tag for the error messages written by the day-count and baby lookup methods.
     */
    private static final String TAG = "EvvoLinUtils";

    /**
     * Counts calendar days inclusively, so any two instants on the same local day give 1. Reversed
     * arguments give a negative count without the extra day: for a start on the 3rd and an end on
     * the 1st, the forward count is 3 and the result is 1 - 3 = -2. Because of this asymmetry the
     * method never returns 0.
     */
    public static long daysBetween(long minTimeMillis, long maxTimeMillis) {
        Calendar minDay = Calendar.getInstance();
        Calendar maxDay = Calendar.getInstance();
        minDay.setTimeInMillis(getStartMillisFromDayMillis(minTimeMillis));
        maxDay.setTimeInMillis(getStartMillisFromDayMillis(maxTimeMillis));
        // Equal midnights are not "after", so the same-day case stays on the forward path and
        // returns 1.
        if (minDay.after(maxDay))
            return 1 - daysBetween(maxTimeMillis, minTimeMillis);

        // Dividing by a fixed 24 hours can be off by one when a daylight-saving day in the range
        // lasts 23 or 25 hours. For example, a span of N days containing a 23-hour day truncates
        // to N - 1. The clone is then stepped one calendar day at a time until it meets maxDay,
        // and fraction holds the correction.
        Calendar fallBackCalendar = (Calendar) minDay.clone();
        long days = (maxDay.getTimeInMillis() - minDay.getTimeInMillis()) / (24 * 60 * 60 * 1000);
        fallBackCalendar.add(Calendar.DAY_OF_YEAR, (int) days);

        long fraction = 0;
        if (fallBackCalendar.before(maxDay)) {
            while (fallBackCalendar.before(maxDay)) {
                fallBackCalendar.add(Calendar.DAY_OF_MONTH, 1);
                fraction++;
            }
        } else if (maxDay.before(fallBackCalendar)) {
            while (maxDay.before(fallBackCalendar)) {
                fallBackCalendar.add(Calendar.DAY_OF_MONTH, -1);
                fraction--;
            }
        }
        // The +1 makes the count inclusive: midnights two days apart give 3.
        return days + fraction + 1;
    }

    /**
     * Only positive values get a plus sign; zero gives "D0" and -3 gives "D-3", because the minus
     * sign comes from String.valueOf.
     */
    public static String getDDayString(int dDay) {
        String ddayStr = "";
        if (dDay > 0) {
            ddayStr = "D+" + String.valueOf(dDay);
        } else {
            ddayStr = "D" + String.valueOf(dDay);
        }
        return ddayStr;
    }

    /**
     * Age day 1 is the birth date itself, so day - 1 days are added to a clone, which leaves the
     * caller's Calendar unchanged. A null calendar or a day below 1 returns the empty string.
     */
    public static String getDateIso8601StringByAgeDay(Calendar birthCalendar, int day) {
        String dateStr = "";
        if (birthCalendar != null && day > 0) {
            Calendar c = (Calendar) birthCalendar.clone();
            c.add(Calendar.DATE, day - 1);
            dateStr = BackendUtil.getISO8601StringFromDate(c.getTimeInMillis());
        }
        return dateStr;
    }

    /**
     * Same age-day rule as the ISO variant, with 0 as the result for a null calendar or a day
     * below 1. The time of day of birthCalendar carries over to the result.
     */
    public static long getDateMillisByAgeDay(Calendar birthCalendar, int day) {
        long dateMillis = 0;
        if (birthCalendar != null && day > 0) {
            Calendar c = (Calendar) birthCalendar.clone();
            c.add(Calendar.DATE, day - 1);
            dateMillis = c.getTimeInMillis();
        }
        return dateMillis;
    }

    /**
     * Formats in the default locale and time zone, so the same millis can give a different date on
     * a device in another zone.
     */
    public static String getDateOnlyString(long dniMillis) {
        String result = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        Date req = new Date(dniMillis);
        result = format.format(req);
        return result;
    }

    /**
     * Builds a compact year-month-day key from the local calendar date. Two instants on the same
     * local day share a key.
     */
    public static String getDateStringForKey(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return format.format(c.getTime());
    }

    public static String getDateStringWithWeekDay(long dniMillis) {
        String result = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd(E)", Locale.getDefault());
        Date req = new Date(dniMillis);
        result = format.format(req);
        return result;
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. The six numbers reach the resource in the order
     * year, month, day, hour, minute, second.
     */
    public static String getDateTimeNumberStringFromMillis(Context context, long dniMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dniMillis);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        return context.getString(R.string.format_date_full_day_time, year, month, day, hour, min, second);
    }

    /**
     * The 12-hour pattern uses "a" for the AM/PM marker and "hh", which runs from 01 to 12.
     */
    public static String getDateTimeStringWithWeekDay(long dniMillis, boolean is24HourFormat) {
        String result = "";
        SimpleDateFormat format = null;
        if (is24HourFormat) {
            format = new SimpleDateFormat("yyyy.MM.dd(E) HH:mm", Locale.getDefault());
        } else {
            format = new SimpleDateFormat("yyyy.MM.dd(E) a hh:mm", Locale.getDefault());
        }
        Date req = new Date(dniMillis);
        result = format.format(req);
        return result;
    }

    public static String getDayString(final Context context, long millis) {
        return getDayString(context, millis, Locale.getDefault(), true /* without week day */, false, null);
    }

    public static String getDayStringLong(final Context context, long millis) {
        return getDayString(context, millis, Locale.getDefault(), false /* with week day */, false, null);
    }

    /**
     * Both forceYear and fullYear are true, so a four-digit year appears even for dates in the
     * current year.
     */
    public static String getDayStringLongWithYear(final Context context, long millis) {
        return getDayString(context, millis, Locale.getDefault(), true /* without week day */, false,
                true /* force year */, true /* full year */, null);
    }

    public static String getDayStringShort(final Context context, long millis) {
        return getDayString(context, millis, Locale.getDefault(), true /* without week day */, true /* hide year */, null);
    }

    /**
     * When the first instant is later than the second, this falls back to a plain signed day
     * count. Otherwise the inclusive count goes through getGrowthDayForUI and is split into 30-day
     * months and leftover days. For example, a value of 75 gives 2 months and 15 days, and a value
     * of 20 gives an empty month part and 20 days. The two parts are joined with no separator.
     */
    public static String getDaysBasedOn30DdaysString(Context context, long curMillis, long calMillis) {
        String daysText = "";
        if (curMillis > calMillis) {
            daysText = getDaysNumberString(context, curMillis, calMillis);
        } else {
            long realDays = getDaysBetween(curMillis, calMillis);
            long growthDays = SettingsUtil.getInstance().getGrowthDayForUI((int) realDays);
            int months = (int) (growthDays / 30);
            String monthStr = context.getString(R.string.n_months, months);
            if (months < 1) {
                monthStr = "";
            }
            String dayStr = context.getString(R.string.n_days, (int) (growthDays - months * 30));
            daysText = monthStr + dayStr;
        }
        return daysText;
    }

    /**
     * Counts whole calendar months from the birth day of month, then the days since the last
     * monthly anniversary. The first argument is the birth instant and the second the current one.
     * A later birth instant falls back to the signed day count.
     */
    public static String getDaysBasedOnDaysOfMonthString(Context context, long curMillis, long calMillis) {
        StringBuilder sb = new StringBuilder();
        sb.append("getDaysBasedOnDaysOfMonthString").append("(").append("birthMillis=").append(curMillis);
        sb.append(", curMillis=").append(calMillis);

        String daysText = "";

        Calendar birthCal = Calendar.getInstance();
        Calendar curCal = Calendar.getInstance();
        if (curMillis > calMillis) {
            daysText = getDaysNumberString(context, curMillis, calMillis);
        } else {
            birthCal.setTimeInMillis(curMillis);
            curCal.setTimeInMillis(calMillis);
            int birthYear = birthCal.get(Calendar.YEAR);
            int birthMonth = birthCal.get(Calendar.MONTH);
            int birthDay = birthCal.get(Calendar.DAY_OF_MONTH);
            sb.append("\n").append("birth: ").append(birthYear).append("/").append(birthMonth).append("/").append(birthDay);

            int year = curCal.get(Calendar.YEAR);
            int month = curCal.get(Calendar.MONTH);
            int day = curCal.get(Calendar.DAY_OF_MONTH);
            sb.append("\n").append("cur: ").append(year).append("/").append(month).append("/").append(day);

            // The month difference can overcount by one when the current day of month is before
            // the birth day. The days < 0 branch below handles that case.
            int months = (year - birthYear) * 12 + (month - birthMonth);
            int days = (day - birthDay) + 1;  // +1 : 태어나는 날도 1일이 되도록.
            if (SettingsUtil.getInstance().getBirthBaseDayInt() == 0) {
                days -= 1; // 태어난 날은 0일이 되도록.
            }

            // Borrows a month. Example with birth on the 20th and the current date on the 5th two
            // months later, with a 28-day month between, and birthday counted as day 1: months = 2
            // and days = 5 - 20 + 1 = -14. The anchor becomes the 20th of the previous month, 13
            // days back, so days = 14 and months = 1.
            if (days < 0) {
                Calendar curCalBak = Calendar.getInstance();
                int _year = year;
                // When the current month is January this gives -1, which the default lenient
                // Calendar rolls back to December of the previous year.
                int _month = month - 1;
                if (months < 0) {
                    _month = Calendar.DECEMBER;
                    _year -= 1;
                }

                // Setting the time from curMillis first keeps the birth time of day on the anchor.
                // Both ends are moved to local midnight before the day division below.
                curCalBak.setTimeInMillis(curMillis);
                // A birth day that the anchor month lacks rolls forward. For example, day 31 in a
                // 28-day month lands on the 3rd of the next month, and the day count is then taken
                // from there.
                curCalBak.set(_year, _month, birthDay);

                long diffMillis = getStartMillisFromDayMillis(calMillis) - getStartMillisFromDayMillis(curCalBak.getTimeInMillis());
                // Rounding absorbs the one-hour difference that a daylight-saving change between
                // the two midnights leaves in diffMillis.
                days = (int) (Math.round(diffMillis / (double) (1000 * 60 * 60 * 24)) + 1);
                if (SettingsUtil.getInstance().getBirthBaseDayInt() == 0) {
                    days -= 1;  // 태어난 날은 0일이 되도록.
                }
                sb.append("diffMillis=").append(diffMillis).append(", day=").append(days);

                // The borrowed month is taken off the month total.
                months -= 1;
            }

            String monthStr = context.getString(R.string.n_months, months);
            if (months < 1) {
                monthStr = "";
            }
            String dayStr = context.getString(R.string.n_days, days);
            // The month and day parts are joined with a space, so the text starts with that space
            // when the month part is empty.
            daysText = monthStr + " " + dayStr;
            sb.append("\n").append("  ==>").append(months).append("개월 ").append(days).append("일")
            .append(", dayText=").append(dayStr);
        }
        return daysText;
    }

    /**
     * Splits the adjusted day count into weeks and leftover days, with no fallback branch for a
     * later first instant; the sign is handled instead. For example, 17 gives 2 weeks and 3 days
     * through n_week_n_days, and 5 gives only n_days.
     */
    public static String getDaysBasedOnDaysOfWeekString(Context context, long curMillis, long calMillis) {
        StringBuilder sb = new StringBuilder();
        sb.append("getDaysBasedOnDaysOfWeekString").append("(").append("birthMillis=").append(curMillis);
        sb.append(", curMillis=").append(calMillis);

        String daysText = "";

        // Each end is moved to the last millisecond of its day, but daysBetween moves both back to
        // midnight, so the count is the same inclusive day count used elsewhere.
        long realDays = getDaysBetween(getEndMillisFromDayMillis(curMillis), getEndMillisFromDayMillis(calMillis));
        long growthDays = SettingsUtil.getInstance().getGrowthDayForUI((int) realDays);
        // Zero counts as not positive, so a value of 0 is also wrapped in the n_text_ago resource.
        boolean isPositive = growthDays > 0;
        if (!isPositive) {
            growthDays = -growthDays;
        }

        int weeks = (int) (growthDays / 7);
        int days = (int) (growthDays % 7);
        String dayString = "";
        if (weeks <= 0) {
            dayString = context.getString(R.string.n_days, days);
        } else {
            dayString = context.getString(R.string.n_week_n_days, weeks, days);
        }
        if (!isPositive) {
            dayString = context.getString(R.string.n_text_ago, dayString);
        }
        daysText = dayString;

        return daysText;
    }

    /**
     * Same branching as the 30-day variant, but the whole adjusted count goes into a single n_days
     * string.
     */
    public static String getDaysBasedOnTotalDaysString(Context context, long curMillis, long calMillis) {
        String daysText = "";
        if (curMillis > calMillis) {
            daysText = getDaysNumberString(context, curMillis, calMillis);
        } else {
            long realDays = getDaysBetween(curMillis, calMillis);
            daysText = context.getString(R.string.n_days, (long) SettingsUtil.getInstance().
                    getGrowthDayForUI((int) realDays));
        }

        return daysText;
    }

    /**
     * Identical to getDaysBasedOnTotalDaysString except for the string resource used for the
     * non-negative case.
     */
    public static String getDaysBasedOnTotalDaysString_daily_stat(Context context, long curMillis, long calMillis) {
        String daysText = "";
        if (curMillis > calMillis) {
            daysText = getDaysNumberString(context, curMillis, calMillis);
        } else {
            long realDays = getDaysBetween(curMillis, calMillis);
            daysText = context.getString(R.string.n_days_daily_stat, (long) SettingsUtil.getInstance().
                    getGrowthDayForUI((int) realDays));
        }
        return daysText;
    }

    /**
     * Thin wrapper kept as the call point for the age and D-day methods; all results follow
     * daysBetween's inclusive and signed rules.
     */
    public static long getDaysBetween(long curMillis, long calMillis) {
        return daysBetween(curMillis, calMillis);
    }

    /**
     * Steps day by day from one midnight to the other and stops after 9999 steps with an error
     * log. The forward case adds 1 for an inclusive count, and the backward case returns the plain
     * negative step count. Same day gives 1 and one day back gives -1, as with daysBetween.
     */
    public static long getDaysBetweenDeprecated(long curMillis, long calMillis) {
        long result = 0;

        if (curMillis <= calMillis) {
            Calendar birthDay = Calendar.getInstance();
            Calendar curDay = Calendar.getInstance();
            birthDay.setTimeInMillis(getStartMillisFromDayMillis(curMillis));
            curDay.setTimeInMillis(getStartMillisFromDayMillis(calMillis));
            while (birthDay.before(curDay)) {
                birthDay.add(Calendar.DATE, 1);
                result++;
                if (Math.abs(result) >= 9999) {
                    Log.e(TAG, "Too much difference between two days! : " + result);
                    break;
                }
            }
            result += 1;
        } else {
            Calendar birthDay = Calendar.getInstance();
            Calendar curDay = Calendar.getInstance();
            birthDay.setTimeInMillis(getStartMillisFromDayMillis(curMillis));
            curDay.setTimeInMillis(getStartMillisFromDayMillis(calMillis));
            while (curDay.before(birthDay)) {
                curDay.add(Calendar.DATE, 1);
                result--;
                if (Math.abs(result) >= 9999) {
                    Log.e(TAG, "Too much difference between two days! : " + result);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 when the list item or profile is missing or the birth millis is not positive.
     * Because getDaysBetween never yields 0, a 0 result can only come from these early returns.
     * Otherwise a baby born today gives 1.
     */
    public static long getDaysFromBirth(String babyId) {
        BabyListItem item = BabyListManager.getInstance().getBabyListItem(babyId, false);
        if (item == null) {
            Log.e(TAG, "babyListItem is null! babyId = " + babyId);
            return 0;
        }

        BabyProfileResult profile = item.getBabyProfileResult();
        if (profile == null) {
            Log.e(TAG, "babyProfileResult is null! babyId = " + babyId);
            return 0;
        }

        long oMillisFromBirth = profile.getBirthMillisInCurrentTimezone();
        long o = 0;
        if (oMillisFromBirth > 0) {
            o = getDaysBetween(oMillisFromBirth, System.currentTimeMillis());
        }
        return o;
    }

    /**
     * Same lookups and 0 fallbacks as getDaysFromBirth, counted from the due date. Before the due
     * date the result is negative.
     */
    public static long getDaysFromDueDate(String babyId) {
        BabyListItem item = BabyListManager.getInstance().getBabyListItem(babyId, false);
        if (item == null) {
            Log.e(TAG, "babyListItem is null! babyId = " + babyId);
            return 0;
        }

        BabyProfileResult profile = item.getBabyProfileResult();
        if (profile == null) {
            Log.e(TAG, "babyProfileResult is null! babyId = " + babyId);
            return 0;
        }

        long oMillisFromDueDate = profile.getDueDateMillisInCurrentTimezone();
        long o = 0;
        if (oMillisFromDueDate > 0) {
            o = getDaysBetween(oMillisFromDueDate, System.currentTimeMillis());
        }
        return o;
    }

    /**
     * A negative count is shown with its absolute value through the "ago" resource, so one day
     * back becomes n_days_ago with 1. Zero and positive counts use n_days.
     */
    public static String getDaysNumberString(Context context, long curMillis, long calMillis) {
        long daysBetween = getDaysBetween(curMillis, calMillis);
        if (daysBetween < 0) {
            return context.getString(R.string.n_days_ago, Math.abs(daysBetween));
        } else {
            return context.getString(R.string.n_days, daysBetween);
        }
    }

    /**
     * Sets each time field to its actual maximum, giving the last millisecond (23:59:59.999) of
     * the local day containing dniMillis.
     */
    public static long getEndMillisFromDayMillis(long dniMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dniMillis);
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    /**
     * Same end-of-day rule, but it mutates the Calendar passed in as well as returning its millis.
     */
    public static long getEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    /**
     * Negative ages are clamped to 0 before any interval is derived. SettingsUtil is initialized
     * here before getInstance is read, so the method can run without earlier setup of the
     * singleton.
     */
    public static FullnessPeriod getFeedFullPeriodByAge(Context context, String babyId, int days) {
        long curMillis = System.currentTimeMillis();
        if (days < 0) {
            days = 0;
        }

        SettingsUtil.initializeInstance(context);
        long intervalMillisMilk = 0;
        long intervalMillisDryMilk = 0;
        long feedAlarmInterval = SettingsUtil.getInstance().getWidgetIntervalInt();  // 분 단위 수치
        // The stored widget interval is in minutes and is used only between 30 and 360 minutes,
        // for both milk types. For example, 180 gives 180 * 60 * 1000 = 10,800,000 ms. Values
        // outside the range, including 0, fall back to the age formulas.
        if (feedAlarmInterval >= 30 && feedAlarmInterval <= 6 * 60) {
            intervalMillisMilk = feedAlarmInterval * 60 * 1000;
            intervalMillisDryMilk = intervalMillisMilk;
        } else {
            intervalMillisMilk = EvvoLinUtils.getFeedIntervalByAge(days);
            intervalMillisDryMilk = EvvoLinUtils.getFeedIntervalForDryMilkByAge(days);
        }

        FullnessPeriod.Builder b = new FullnessPeriod.Builder(context, days, intervalMillisMilk, intervalMillisDryMilk);
        b.curMillis(curMillis);

        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(context);
        // Each feed type is queried separately from the activity database with the same limit
        // argument and handed to its own builder list before build() runs.
        b.recentMotherMilkList(dbHelper.getLastFeedTime(babyId, new String[]{"breast_feeding"}, 2));
        b.recentFoodList(dbHelper.getLastFeedTime(babyId, new String[]{"weaning"}, 2));
        b.recentPumpedList(dbHelper.getLastFeedTime(babyId, new String[]{"pumped_milk"}, 2));
        b.recentDryMilkList(dbHelper.getLastFeedTime(babyId, new String[]{"dried_milk"}, 2));
        b.recentMilkList(dbHelper.getLastFeedTime(babyId, new String[]{"milk"}, 2));
        FullnessPeriod fullnessPeriod = b.build();
        long fullMillis = fullnessPeriod.getFullnessEndTime();

        // The widget record for this baby is loaded, given the new fullness end time and written
        // back, so the other fields of the stored record are kept.
        WidgetDataHelper widgetHelper = WidgetDataHelper.getInstance(context);
        WidgetData widgetData = widgetHelper.loadFromStore(babyId);
        widgetData.setLastFeedFullMillis(fullMillis);
        widgetHelper.putToStore(babyId, widgetData);
        StringBuilder sb = new StringBuilder();
        sb.append("fullMillis = ").append(getDateTimeNumberStringFromMillis(context, fullMillis));
        sb.append(", baby: ").append(babyId);
        sb.append(", days: ").append(days);

        return fullnessPeriod;
    }

    /**
     * Returns milliseconds. Negative ages keep 90 minutes, ages 0 to 119 use 90 + 1.28 per day,
     * and 120 and over use 210 + 0.278 per day, all capped at 260 minutes. For example, age 60
     * gives 166.8 minutes, or 10,008,000 ms. Age 180 gives 260.04 minutes, which is capped to 260.
     */
    public static long getFeedIntervalByAge(int age) {
        double minutes = 90;
        if (age >= 120) {
            minutes = 180 + 30 + 0.278 * (age);
        } else if (age >= 0) {
            minutes = 90 + 1.28 * (age);
        }

        double max = 260.0;
        if (minutes > max) {
            minutes = max;
        }
        return (long) (minutes * 60 * 1000);
    }

    /**
     * Same shape as the milk formula but starts at 120 minutes with a 1.025 slope below 120 days.
     * For example, age 100 gives 222.5 minutes, or 13,350,000 ms. From 120 days the two formulas
     * match.
     */
    public static long getFeedIntervalForDryMilkByAge(int age) {
        double minutes = 120;
        if (age >= 120) {
            minutes = 180 + 30 + 0.278 * (age);
        } else if (age >= 0) {
            minutes = 120 + 1.025 * (age);
        }

        double max = 260.0;
        if (minutes > max) {
            minutes = max;
        }
        return (long) (minutes * 60 * 1000);
    }

    /**
     * Same age-day rule as getDateMillisByAgeDay: day 1 is the birth instant, and 0 is returned
     * for a null calendar or a day below 1.
     */
    public static long getMillisByAgeDay(Context context, Calendar birthCal, int day) {
        long millis = 0;
        if (birthCal != null && day > 0) {
            Calendar c = (Calendar) birthCal.clone();
            c.add(Calendar.DATE, day - 1);
            millis = c.getTimeInMillis();
        }
        return millis;
    }

    /**
     * On the last day of a year the year is advanced first and the day of year reset to 1;
     * otherwise the day of year is just incremented. The result is then moved to local midnight,
     * so the time of day of millis does not matter.
     */
    public static long getNextDayStartMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        if (cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMaximum(Calendar.DAY_OF_YEAR)) {
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        } else {
            cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
        }
        return getStartMillisFromDayMillis(cal.getTimeInMillis());
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. In 12-hour mode PM hours above 12 are reduced
     * and midnight shows hour 12.
     */
    public static String getNotificationTimeStringFromMillis(Context context, long millis, boolean is24HoursFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int ampm = cal.get(Calendar.AM_PM);
        int minute = cal.get(Calendar.MINUTE);
        if (!is24HoursFormat) {
            String ampmStr = "";
            if (ampm == Calendar.AM) {
                ampmStr = context.getString(R.string.am);
                if (hour == 0) hour = 12;
            } else {
                ampmStr = context.getString(R.string.pm);
                if (hour > 12) {
                    hour -= 12;
                }
            }

            // The resource pattern receives month, day, the localized AM/PM label, hour and
            // minute, in that order.
            return String.format(context.getString(R.string.n_month_n_day_am_pm_n_hour_n_minute),
                    month, day, ampmStr, hour, minute);
        } else {
            return String.format(context.getString(R.string.n_month_n_day_n_hour_n_minute_digit),
                    month, day, hour, minute);
        }
    }

    /**
     * YEAR is set before getActualMaximum is read, so the maximum is the length of the previous
     * year, 365 or 366, and the first day of a year steps back to the previous year's last day.
     */
    public static long getPrevDayStartMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        if (cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMinimum(Calendar.DAY_OF_YEAR)) {
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        } else {
            cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 1);
        }
        return getStartMillisFromDayMillis(cal.getTimeInMillis());
    }

    /**
     * Same patterns as getDateTimeStringWithWeekDay without the weekday field.
     */
    public static String getSimpleDateAndTimeString(long millis, boolean is24HourFormat) {
        String result = "";
        SimpleDateFormat format = null;
        if (is24HourFormat) {
            format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        } else {
            format = new SimpleDateFormat("yyyy.MM.dd a hh:mm", Locale.getDefault());
        }
        Date req = new Date(millis);
        result = format.format(req);
        return result;
    }

    /**
     * Sets each time field to its actual minimum, giving local midnight of the day containing
     * dniMillis. This is the normalization every day count in this class relies on.
     */
    public static long getStartMillisFromDayMillis(long dniMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dniMillis);
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    /**
     * Same start-of-day rule, but it mutates the Calendar passed in as well as returning its
     * millis.
     */
    public static long getStartOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    /**
     * Uses the AM_english and PM_english resources, not the am and pm resources used by the
     * notification and date-time strings.
     */
    public static String getTimeAmPm(Context context, Calendar cal) {
        int ampm = cal.get(Calendar.AM_PM);
        String ampmStr = "";
        if (ampm == Calendar.AM) {
            ampmStr = context.getString(R.string.AM_english);
        } else {
            ampmStr = context.getString(R.string.PM_english);
        }
        return ampmStr;
    }

    public static String getTimeDigitalClockString(Context context, Calendar cal, boolean is24hourFormat) {
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // In 12-hour mode, hours 13 to 23 become 1 to 11 and hour 0 becomes 12. Hour 12 is left as
        // it is, and no AM/PM marker is added.
        if (!is24hourFormat && hour == 0) {
            hour = 12;
        } else if (is24hourFormat || hour <= 12) {
            // 24-hours
        } else {
            hour -= 12;
        }
        return context.getString(R.string.format_time_digital_clock_hour_min, hour, min);
    }

    /**
     * The duration argument is used as an end timestamp: it is compared with millis and converted
     * to a clock time. The " ~ end" part is added only when it is later than the start. showDate
     * prefixes a bracketed month and day.
     */
    public static String getTimeDigitalClockStringFromMillisAndDuration(Context context, long millis, long duration, boolean showDate, boolean is24HourFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int ampm = cal.get(Calendar.AM_PM);
        String ampmStr = "";
        // In 12-hour mode midnight becomes 12 and PM hours above 12 are reduced, so 13:05 is
        // formatted with hour 1, minute 5 and the PM label.
        if (!is24HourFormat) {
            if (ampm == Calendar.AM) {
                ampmStr = context.getString(R.string.AM_english);
                if (hour == 0) hour = 12;
            } else {
                ampmStr = context.getString(R.string.PM_english);
                if (hour > 12) {
                    hour -= 12;
                }
            }
        }

        String str1 = "";
        if (showDate) {
            str1 = String.format("[" + context.getString(R.string.n_month_n_day) + "]", month, day) + " ";
        }
        if (!is24HourFormat) {
            str1 += String.format(context.getString(R.string.n_hour_n_minute_ampm_in_digital_style), hour, min, ampmStr);
        } else {
            str1 += String.format(context.getString(R.string.format_time_digital_clock_hour_min), hour, min);
        }
        if (duration > millis) {
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(duration);
            hour = cal2.get(Calendar.HOUR_OF_DAY);
            min = cal2.get(Calendar.MINUTE);
            ampm = cal2.get(Calendar.AM_PM);
            // For the end time the PM reduction runs before the AM/PM check, and the 0-to-12
            // change applies only to AM, which gives the same hour values as the start-time rules.
            if (is24HourFormat || hour <= 12) {
                // 24-hours
            } else {
                hour -= 12;
            }
            ampmStr = "";
            if (!is24HourFormat) {
                if (ampm == Calendar.AM) {
                    ampmStr = context.getString(R.string.AM_english);
                    if (hour == 0) hour = 12;
                } else {
                    ampmStr = context.getString(R.string.PM_english);
                }
            }

            if (!is24HourFormat) {
                str1 += " ~ " + String.format(context.getString(R.string.n_hour_n_minute_ampm_in_digital_style), hour, min, ampmStr);
            } else {
                str1 += " ~ " + String.format(context.getString(R.string.format_time_digital_clock_hour_min), hour, min);
            }
        }
        return str1;
    }

    /**
     * The names here do not match the units. minutes holds milliseconds per hour (3,600,000) and
     * sec holds milliseconds per minute (60,000), so hours is whole hours and minutes2 is the
     * remaining whole minutes.
     */
    public static String getTimeIntervalStringFromMillis(Context context, long millis) {
        long ms = 1000;
        long sec = 60 * ms;
        long minutes = ms * 60 * 60;
        long days = minutes * 24;

        long hours = millis / minutes;
        long minutes2 = (millis - (hours * 60 * 60) * 1000) / sec;

        // Only counts strictly above 24 hours switch to days, and minutes are dropped there. For
        // example, 90,000,000 ms gives 1 day 1 hour, while exactly 86,400,000 ms stays in the last
        // branch as 24 hours. 5,400,000 ms gives 1 hour 30 minutes, and anything under an hour
        // gives only minutes.
        if (hours > 24) {
            days = hours / 24;
            long hours2 = (hours - (days * 24));
            String time = "";
            if (hours2 == 0) {
                time = String.format(context.getString(R.string.n_days), days);
            } else {
                time = String.format(context.getString(R.string.n_days_n_hours), days, hours2);
            }
            return time;
        } else if (hours <= 0) {
            return String.format(context.getString(R.string.n_minutes), minutes2);
        } else {
            String time = "";
            if (minutes2 == 0) {
                time = String.format(context.getString(R.string.n_hours), hours);
            } else {
                time = String.format(context.getString(R.string.n_hours_n_minutes), hours, minutes2);
            }
            return time;
        }
    }

    public static String getTimeStringFromMillis(Context context, long millis, boolean is24HourFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int ampm = cal.get(Calendar.AM_PM);
        String ampmStr = "";
        if (ampm == Calendar.AM) {
            ampmStr = context.getString(R.string.am);
            if (!is24HourFormat && hour == 0) hour = 12;
        } else {
            ampmStr = context.getString(R.string.pm);
            if (!is24HourFormat) { // 24시간 형식이면 PM이어도 12시간 자르지 않는다.
                if (hour > 12) {
                    hour -= 12;
                }
            }
        }
        int min = cal.get(Calendar.MINUTE);

        // The output is the month and day in parentheses, then either hour and minute or the AM/PM
        // form. The AM/PM label is passed only to the 12-hour resource.
        return "(" + context.getString(R.string.n_month_n_day, month, day) + ") "
                + (is24HourFormat
                ? context.getString(R.string.n_hour_n_minute, hour, min)
                : context.getString(R.string.ampm_n_hour_n_minute, ampmStr, hour, min));
    }

    /**
     * Mutates and returns the same Calendar, moving it one day at a time through day of year with
     * a year wrap, so the time of day is kept. A days value of zero or below leaves it unchanged.
     */
    public static Calendar setDaysAfter(Calendar cal, int days) {
        while (days > 0) {
            if (cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMaximum(Calendar.DAY_OF_YEAR)) {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
            } else {
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
            }
            days--;
        }
        return cal;
    }

    /**
     * Mirror of setDaysAfter. The year is set before getActualMaximum, so stepping back from the
     * first day of a year lands on that previous year's real last day.
     */
    public static Calendar setDaysBefore(Calendar cal, int days) {
        while (days > 0) {
            if (cal.get(Calendar.DAY_OF_YEAR) == cal.getActualMinimum(Calendar.DAY_OF_YEAR)) {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
                cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            } else {
                cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 1);
            }
            days--;
        }
        return cal;
    }




    /**
     * setContentView is called after show() because a ProgressDialog installs its own layout when
     * it is first shown, and a custom layout set earlier would be replaced. The transparent window
     * background leaves only the progress_circle layout visible. Since the dialog cannot be
     * cancelled, the caller must keep the returned dialog and dismiss it.
     */
    public static ProgressDialog showCircleProgressDialog(Context context) {
        ProgressDialog dialog = null;
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false); // back 버튼으로 제거가 되지 않도록
        dialog.show();
        dialog.setContentView(R.layout.progress_circle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public static String getDayString(final Context context, long millis, boolean withoutWeekDay) {
        return getDayString(context, millis, Locale.getDefault(), withoutWeekDay, false /* hide year */, null);
    }

    /**
     * A non-empty dateFormat skips the automatic pattern choice; it is used as a skeleton on newer
     * SDKs.
     */
    public static String getDayString(final Context context, long millis, String dateFormat) {
        return getDayString(context, millis, Locale.getDefault(), true /* without week day */, false /* hide year */, dateFormat);
    }

    private static String getDayString(final Context context, long millis,
                                       final Locale curLocale, boolean withoutWeekDay, boolean hideYear, String dateFormat) {
        // forceYear and fullYear are both false here, so when a year is shown it has two digits.
        return getDayString(context, millis, curLocale, withoutWeekDay, hideYear, false, false, dateFormat);
    }

    // @param withoutWeekDay: the week day is not displayed
    // @param hideYear: year is not displayed even if it differs from the current year
    // @param forceYear: year will always be displayed
    // @param fullYear: year is displayed with four digits
    private static String getDayString(final Context context, long millis,
                                       final Locale curLocale, boolean withoutWeekDay, boolean hideYear, final boolean forceYear, boolean fullYear, String dateFormat) {
        // Both the target and the current instant are read in the local zone only to compare their
        // years.
        Time then = new Time();
        then.set(millis);
        int thenYear = then.year;
        Time now = new Time();
        now.set(System.currentTimeMillis());
        int currentYear = now.year;

        if (TextUtils.isEmpty(dateFormat)) {
            // The year is left out for dates in the current year or when hideYear is set, unless
            // forceYear overrides both.
            if (!forceYear && (thenYear == currentYear || hideYear)) {
                dateFormat = withoutWeekDay ? "MMM dd" : "MMM dd(E)";
            } else if (withoutWeekDay) {
                dateFormat = fullYear ? "yyyy MMM dd" : "yy MMM dd";
            } else {
                dateFormat = fullYear ? "yyyy MMM dd(E)" : "yy MMM dd(E)";
            }
        }

        Date mDate = new Date(millis);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // getBestDateTimePattern treats the chosen string as a skeleton and reorders its
            // fields for the locale before SimpleDateFormat formats the date.
            return new SimpleDateFormat(DateFormat.getBestDateTimePattern(curLocale, dateFormat), curLocale).format(mDate);
        } else {
            // Below that SDK level the chosen pattern and the weekday and year flags are not used.
            // The output is the system short date without a year for the current year, and the
            // long date format otherwise.
            if (thenYear == currentYear) {
                return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
            } else {
                return DateFormat.getLongDateFormat(context).format(mDate);
            }
        }
    }
}
