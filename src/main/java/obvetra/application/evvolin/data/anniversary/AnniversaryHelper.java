/*
 * Builds lists of anniversary entries for a child from a birth time: milestone day counts from
 * resources plus the day counts to the first yearly birthdays, each turned into an item with a day
 * number, a formatted date and a title. One shared instance is kept, and getInstance replaces the
 * birth time on every call, so all callers see the latest one. makeList sets the next-only flag
 * before building items, and getDateString reads that flag, so a direct getDateString call follows
 * the mode of the last makeList call.
 */
package obvetra.application.evvolin.data.anniversary;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;

public class AnniversaryHelper {
    private Context mCtx;
    private SimpleDateFormat mDateFormat;
    private Calendar mBirthCalendar;
    private SettingsUtil mSettingsUtil;

    private boolean mIsViewOnlyNext;

    private static AnniversaryHelper sInstance;

    private AnniversaryHelper(Context ctx) {
        mCtx = ctx;
        // The pattern gives year, month, day and short weekday name, using the default locale.
        mDateFormat = new SimpleDateFormat("yyyy. MM. dd (E)");
        mBirthCalendar = Calendar.getInstance();
        mSettingsUtil = SettingsUtil.getInstance();
        mIsViewOnlyNext = false;
    }

    public synchronized static AnniversaryHelper getInstance(Context context, long millis) {
        if(sInstance == null) {
            sInstance = new AnniversaryHelper(context.getApplicationContext());
        }

        sInstance.setBirthMillis(millis);

        return sInstance;
    }

    public void setBirthMillis(long millis) {
        mBirthCalendar.setTimeInMillis(millis);
    }

    /**
     * Collects milestone days from the anniversary_days resource, each passed through
     * getGrowthDayForServer, then the day count from birth to each of the first anniversary_years
     * birthdays. The result is sorted ascending and duplicates are kept.
     */
    private ArrayList<Integer> getAnniversaryDays() {
        ArrayList<Integer> items;

        items = new ArrayList<>();

        int[] Days = mCtx.getResources().getIntArray(R.array.anniversary_days);
        for(int day : Days) {
            items.add(mSettingsUtil.getGrowthDayForServer(day));
        }

        int years = mCtx.getResources().getInteger(R.integer.anniversary_years);
        // A copy is stepped one year at a time so mBirthCalendar itself stays at the birth time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mBirthCalendar.getTimeInMillis());
        for(int year = 0 ; year < years ; year++) {
            calendar.add(Calendar.YEAR, 1);
            items.add((int)EvvoLinUtils.daysBetween(mBirthCalendar.getTimeInMillis(), calendar.getTimeInMillis()));
        }

        Collections.sort(items);

        return items;
    }

    public String getDateString(long millis) {
        String dateString;
        // Both times are cut to the start of their day, so any moment of today matches; the today
        // label is used only in next-only mode.
        long nowDate = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
        long itemDate = EvvoLinUtils.getStartMillisFromDayMillis(millis);

        if(mIsViewOnlyNext && (nowDate == itemDate)) {
            dateString = mCtx.getString(R.string.today);
        } else {
            dateString = mDateFormat.format(new Date(millis));
        }

        return dateString;
    }

    public String getTitleString(int days, long millis) {
        // Add special anniversaries in here!
        String title = "";

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        // A day count of zero or less gives the due date label; a date on the birth month and day
        // gives a birthday title; anything else gets the D-day text for the count.
        if(days <= 0) {
            title = mCtx.getString(R.string.tr_generic_babyDueDate);
        } else if( (calendar.get(Calendar.MONTH) == mBirthCalendar.get(Calendar.MONTH)) && (calendar.get(Calendar.DAY_OF_MONTH) == mBirthCalendar.get(Calendar.DAY_OF_MONTH)) ) {
            // happy birthday!
            int nBirthdays = calendar.get(Calendar.YEAR) - mBirthCalendar.get(Calendar.YEAR);
            // Years since birth index special_births: born in year Y, an item in year Y+2 gives
            // index 2. An index past the array's end falls back to the birthday_nth format with
            // the count.
            String[] special_births = mCtx.getResources().getStringArray(R.array.special_births);

            if(special_births != null) {
                if (nBirthdays < 0) {
                    // date lies before the birth year
                    title = "";
                } else if (nBirthdays < special_births.length) {
                    title = special_births[nBirthdays];
                } else {
                    title = mCtx.getString(R.string.birthday_nth, nBirthdays);
                }
            }
        } else {
            title = EvvoLinUtils.getDDayString(days);
        }

        return title;
    }

    public AnniversaryItem makeItem(int days) {
        AnniversaryItem item = new AnniversaryItem();
        // Day 1 is the birth date itself, since days - 1 is added: days = 100 lands 99 days after
        // birth. The title is built from the UI-numbered day, not the raw value.
        item.days = mSettingsUtil.getGrowthDayForUI(days);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mBirthCalendar.getTimeInMillis());
        calendar.add(Calendar.DATE, days - 1);

        item.date = getDateString(calendar.getTimeInMillis());
        item.millis = calendar.getTimeInMillis();

        item.title = getTitleString(item.days, item.millis);

        return item;
    }

    public ArrayList<AnniversaryItem> makeList(long millis) {
        return makeList(millis, false, 0);
    }

    public ArrayList<AnniversaryItem> getNextAnniversaries(long millis, int nItems) {
        // make a list of remarkable growth days
        return makeList(millis, true, nItems);
    }

    /**
     * Entry used for any time before birth: day 0 at the birth time, so its title is the due date
     * label.
     */
    public AnniversaryItem makePrebirthItem() {
        AnniversaryItem pad = new AnniversaryItem();

        pad.days = 0;
        pad.millis = mBirthCalendar.getTimeInMillis();

        pad.date = getDateString(mBirthCalendar.getTimeInMillis());
        pad.title = getTitleString(pad.days, pad.millis);

        return pad;
    }

    public ArrayList<AnniversaryItem> makeList(long millis, boolean viewOnlyNext, int nItems) {

        mIsViewOnlyNext = viewOnlyNext;

        // today is the day count from birth to millis, in UI numbering; a negative value yields
        // only the pre-birth item.
        long today = EvvoLinUtils.getDaysBetween(mBirthCalendar.getTimeInMillis(), millis);
        today = SettingsUtil.getInstance().getGrowthDayForUI((int)today);

        ArrayList<AnniversaryItem> growthItems = new ArrayList<>();

        if(today < 0) {
            AnniversaryItem pad = makePrebirthItem();
            growthItems.add(pad);
        } else {
            ArrayList<Integer> daysList = getAnniversaryDays();

            if(daysList.size() <= 0) {
                return growthItems;
            }

            // Zero or less means no limit, so the whole sorted list is built.
            if(nItems <= 0) {
                nItems = daysList.size();
            }

            for(int index = 0 ; index < daysList.size() && growthItems.size() < nItems ; index++) {
                int days = daysList.get(index);

                // In next-only mode, days already passed are skipped. Because the list is sorted,
                // the result is the next nItems days. The comparison is strict, so an anniversary
                // falling today is kept. today is in the UI numbering, so days is compared in it too.
                if(mIsViewOnlyNext && (today > mSettingsUtil.getGrowthDayForUI(days))) {
                    continue;
                }

                AnniversaryItem newItem = makeItem(days);

                growthItems.add(newItem);
            }
        }
        return growthItems;
    }
}
