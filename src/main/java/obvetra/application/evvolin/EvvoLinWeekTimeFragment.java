/*
 * Shows a seven-day chart of one baby's activity records and lets the user page between weeks,
 * pick a date, or long-press to return to the week ending today. setTime fixes the shared window
 * mStartMillis..mEndMillis. Each navigation handler then runs the same steps in order: setTime,
 * refreshButtonUI, refreshDateUI, runSync. runSync fetches the window's records through
 * ActivityRecordSyncManager, whose background callback uses
 * generateActivityTimeDataFromActivityList to split them into one ActivityTimeDataSet per day,
 * kept in mData; setChart then turns mData into chart entries. Guideline visibility and the
 * user-moved guideline time are kept in a private preferences file and reapplied whenever the
 * chart builder is updated, and data changes that arrive while the fragment is off screen wait in
 * mNeedReloadData until onResumeFragment.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.Chart.ActivityTimeData;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;
import obvetra.application.evvolin.ui.Chart.WeeklyChart;
import obvetra.application.evvolin.ui.Chart.WeeklyChartEntry;
import obvetra.application.evvolin.ui.Chart.WeeklyChartEntrySet;
import obvetra.application.evvolin.ui.Chart.WeeklyChartImageEntry;

public class EvvoLinWeekTimeFragment extends EvvoLinPatternFragment{

    /**
     * Serves both as the log tag and as the category of the analytics event sent when a date is
     * picked.
     */
    private static final String TAG = "WeekTimeFragment";

    private static final String PREF_KEY_WEEKLYCHART_TIP_USER_CLOSE = "pref_weekly_tip_user_close";
    private static final String PREF_KEY_WEEKLYCHART_GUIDELINE_VISIBILITY = "pref_weekly_guideline_visibility";
    /**
     * Stored as minutes since midnight (hour * 60 + minute); when the key is absent, readers turn
     * the -1 default into hour and minute of -1.
     */
    private static final String PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME = "pref_weekly_guideline_user_moved_time";

    private static final String PREF_LOCAL = "evvolin_pref_local";

    private Cursor mCurrDayCursor;
    private Cursor mPrevDayCursor;

    private TextView mTvDay;
    private ImageButton mIbPrevDay;
    private ImageButton mIbNextDay;

    /**
     * Number of days in the window: setTime reaches VIEW_PERIOD - 1 days back from the end day,
     * and onNext jumps forward by this amount.
     */
    private static final int VIEW_PERIOD = 7;

    /**
     * Only setTime writes these; runSync compares them with its captured copies to notice a window
     * change made while a sync was running.
     */
    private long mStartMillis;
    private long mEndMillis;

    private long mBirthMillis;
    private boolean mBirthSet;

    /**
     * True only after a sync for the current window returned data; cleared when a sync starts or
     * removeData runs, and read by onResumeFragment to choose between fetching and redrawing.
     */
    private boolean mIsSynced;

    private WeeklyChart mWeeklyChart;
    private ViewGroup mTipLayout;

    PatternHelper mPatternHelper;
    String mTimeZone;

    /**
     * One set per day of the window, keyed by that day's start millis; null until the first sync
     * result or removeData, which is why callers check it before setChart.
     */
    private ArrayList<ActivityTimeDataSet> mData;

    private View mRootView;

    /**
     * Long press jumps back to the week that ends today, then refreshes the controls and fetches
     * that week.
     */
    View.OnLongClickListener onDayButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            setTime(System.currentTimeMillis());
            refreshButtonUI();
            refreshDateUI();
            runSync();
            return true;
        }
    };

    View.OnClickListener onDayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the window's last day; the chosen date becomes the new end day,
            // so the shown week ends on it.
            Calendar dateToSet = Calendar.getInstance();
            dateToSet.setTime(new Date(mEndMillis));

            Context dialogContext = Util.getSafeContextForDatePicker(getActivity());

            new DatePickerDialog(
                    dialogContext,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Util.sendGAEvent(TAG, "Click Button", "Change Date");

                            Calendar setCal = Calendar.getInstance();
                            setCal.set(year, monthOfYear, dayOfMonth);

                            long startMillis = EvvoLinUtils.getStartOfDay(setCal);
                            // setTime only needs a time inside the chosen day; it takes that day's
                            // end and clamps it to today's end, so a future date shows the week
                            // ending today.
                            setTime(startMillis);
                            refreshButtonUI();
                            refreshDateUI();
                            runSync();
                        }
                    },
                    dateToSet.get(Calendar.YEAR),
                    dateToSet.get(Calendar.MONTH),
                    dateToSet.get(Calendar.DAY_OF_MONTH))
                    .show();
        }
    };

    View.OnClickListener onPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // the day before the current start becomes the new end of the week
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mStartMillis);
            calendar = EvvoLinUtils.setDaysBefore(calendar, 1);
            setTime(calendar.getTimeInMillis());
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves the end VIEW_PERIOD days past the current end through
            // EvvoLinUtils.setDaysAfter; setTime pulls a result past today back to today's end, so
            // the last step forward can be shorter than a week.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mEndMillis);
            calendar = EvvoLinUtils.setDaysAfter(calendar, VIEW_PERIOD);
            setTime(calendar.getTimeInMillis());
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    private void initBirthInfo () {
        // Caches the birthday state from BackendUtil when the view is created.
        mBirthSet = BackendUtil.isBirthdaySet();
        mBirthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
    }

    @Override
    public void onChangedPatternDailyItemButtons() {
        if(!isAdded()) return;

        // While off screen the redraw waits: onResumeFragment sees mNeedReloadData and calls
        // setChart then. The null check keeps setChart from running before any data exists.
        if(!mIsVisibleOnScreen) {
            mNeedReloadData = true;
            return;
        }

        if(mData != null) {
            setChart();
        }
    }

    @Override
    public void onToggleDailyItemButton(int pos, boolean checked) {
        if(!isAdded()) return;

        // Same deferral as onChangedPatternDailyItemButtons; the toggle takes effect because
        // setChart rebuilds the entries through isEnabledByDataType.
        if(!mIsVisibleOnScreen) {
            mNeedReloadData = true;
            return;
        }

        if(mData != null) {
            setChart();
        }
    }

    private boolean isSynced() {
        return mIsSynced;
    }

    private void refreshButtonUI() {
        long maxEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        // Next is disabled once the window already ends at today's day end, since setTime would
        // not move it further.
        if (mEndMillis >= maxEndMillis) {
            mIbNextDay.setEnabled(false);
        } else {
            mIbNextDay.setEnabled(true);
        }
    }

    private void refreshDateUI() {
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(mStartMillis);
        // Calendar months are 0-based, hence the +1; comparing months alone is enough here because
        // the window spans seven days.
        int startMonth = calStart.get(Calendar.MONTH)+1;

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(mEndMillis);
        int endMonth = calEnd.get(Calendar.MONTH)+1;
        int endDay = calEnd.get(Calendar.DAY_OF_MONTH);

        String startDaystring = EvvoLinUtils.getDayString(mContext, calStart.getTimeInMillis());

        String endDaystring;
        // In the same month the end shows only its day number from n02_days (for example a start
        // string, " - ", then the text for 14); across months the end uses the short day string.
        if(startMonth == endMonth) {
            endDaystring = getString(R.string.n02_days, endDay);
        } else {
            endDaystring = EvvoLinUtils.getDayStringShort(mContext, calEnd.getTimeInMillis());
        }
        String dayString = startDaystring + " - " + endDaystring;

        mTvDay.setText(dayString);
    }

    private void removeData() {
        // Replaces the chart contents with empty day sets for the current window so the previous
        // week's bars don't stay visible, and leaves the data unsynced so onResumeFragment fetches
        // again.
        mIsSynced = false;
        mData = initActivityTimeDataSet(mStartMillis, mEndMillis);
        setChart();
    }

    private void runSync() {
        // Does nothing while off screen or while a sync is running; mIsSynced stays false, so
        // onResumeFragment starts it later. The window is copied into finals so the background
        // conversion and the result check use the range that was requested.
        if(!mIsVisibleOnScreen) return;
        if(mIsDoingSync) return;

        mIsDoingSync = true;
        mIsSynced = false;
        final long startMillis = mStartMillis;
        final long endMillis = mEndMillis;

        ActivityRecordSyncManager.getInstance().runPatternSyncTaskForWeeklyStat(getActivity(),
                BabyListManager.getInstance().getCurrentBabyId(),
                startMillis, endMillis,
                new ActivityRecordSyncManager.OnWeeklyStatDoInBackground(){
                    @Override
                    public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] result) {
                        // Uses the same range that was passed to the sync call above.
                        return generateActivityTimeDataFromActivityList(startMillis, endMillis, result);
                    }
                },
                new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
                        mIsDoingSync = false;
                        // If the user navigated while this sync ran, the result belongs to an old
                        // window: it is dropped and a sync for the current window starts
                        // (mIsDoingSync was just cleared, so the guard lets it through).
                        if(startMillis != mStartMillis || endMillis != mEndMillis) {
                            runSync();
                            return;
                        }
                        // A failed sync or missing data shows an empty chart for the window
                        // instead of keeping older bars.
                        if(!result.isOK() || data == null) {
                            removeData();
                        } else {
                            mIsSynced = true;
                            mData = (ArrayList<ActivityTimeDataSet>)data;
                            setChart();
                        }
                    }
                });
    }

    /**
     * Builds the empty day sets first so every day of the window appears even without records,
     * then lets makeTimeData file each record. Being synchronized, two conversions on the same
     * fragment never interleave.
     */
    private synchronized ArrayList<ActivityTimeDataSet> generateActivityTimeDataFromActivityList(long startMillis, long endMillis, ActivityRecordResult[] resultArray) {
        ArrayList<ActivityTimeDataSet> dataList = initActivityTimeDataSet(startMillis, endMillis);

        for(ActivityRecordResult info : resultArray) {
            makeTimeData(dataList, info, startMillis, endMillis);
        }

        // longest ranges first
        Iterator<ActivityTimeDataSet> dataSetItr = dataList.iterator();
        while(dataSetItr.hasNext()) {
            ActivityTimeDataSet set = dataSetItr.next();
            List<ActivityTimeData> data = set.getList();
            if(data != null && data.size() > 1) {
                Collections.sort(data, new Comparator<ActivityTimeData>() {
                    @Override
                    public int compare(ActivityTimeData activityTimeData, ActivityTimeData t1) {
                        // Orders each day by range, largest first: for ranges 30 and 90 the
                        // comparator returns -(30 - 90) = 60 > 0, so 90 comes before 30.
                        return -(activityTimeData.getRange() - t1.getRange());
                    }
                });
            }
        }

        return dataList;
    }

    /**
     * Steps one calendar day at a time from startMillis while before endMillis; for a window from
     * a day's start to the seventh day's end this yields seven sets, each keyed by its day millis
     * and titled with its day of month.
     */
    private ArrayList<ActivityTimeDataSet> initActivityTimeDataSet(long startMillis, long endMillis) {
        ArrayList<ActivityTimeDataSet> dataList = new ArrayList<ActivityTimeDataSet>();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startMillis);
        EvvoLinUtils.getStartOfDay(cal);
        while(cal.getTimeInMillis() < endMillis) {
            dataList.add(new ActivityTimeDataSet(cal.getTimeInMillis(), getDateString(cal.getTimeInMillis()), new ArrayList<ActivityTimeData>()));
            cal.add(Calendar.DATE, 1);
        }

        return dataList;
    }

    private String getDateString(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return getString(R.string.n02_days, cal.get(Calendar.DATE));
    }


    /**
     * Adds to the first set whose key equals dateStartMillis exactly; when no day matches, such as
     * a day before the window, the data is not stored anywhere.
     */
    private void addTimedataSet(ArrayList<ActivityTimeDataSet> dataList, long dateStartMillis, ActivityTimeData timeData) {
        Iterator<ActivityTimeDataSet> itr = dataList.iterator();
        while(itr.hasNext()) {
            ActivityTimeDataSet dataSet = itr.next();
            if (dataSet.getMillis() == dateStartMillis) {
                dataSet.addData(timeData);
                break;
            }
        }
    }

    private void makeTimeData(ArrayList<ActivityTimeDataSet> dataList, ActivityRecordResult activity, long startMillisOfRange, long endMillisOfRange) {
        String uid = activity.getType();
        Object option = activity.getOption();
        // Record times are in seconds; casting to long before multiplying keeps the millisecond
        // value from overflowing int.
        long started_at = (long)activity.getStarted_at() * 1000;
        long ended_at = (long)activity.getEnded_at() * 1000;

        // records shorter than a minute get a default length for display
        if(ended_at - started_at < 60 * 1000) {
            if("hospital".equals(uid)) {
                ended_at = started_at + 60 * 60 * 1000;
            } else if("diaper".equals(uid)) {
                ended_at = started_at + 10 * 60 * 1000;
            } else {
                ended_at = started_at + 15 * 60 * 1000;
            }
        }

        // The equals checks above are null-safe, so a null type already got the fifteen-minute
        // default; it is renamed here before the label and type lookups.
        if(uid == null) {
            uid = "Unknown type";
        }
        // Day bounds come from the original start, so a record is filed under the day on which it
        // began.
        long dateStartMillis = EvvoLinUtils.getStartMillisFromDayMillis(started_at);
        long dateEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(started_at);

        // Records that end before the window starts are skipped.
        if(started_at > ended_at || ended_at < startMillisOfRange) {
            return;
        }

        // The data type is decided from the unclipped start and its day start, before any
        // splitting.
        byte dataType = mPatternHelper.getDataTypeByActivityType(uid, option, started_at, dateStartMillis);
        String label = mDbHelper.getStringByKey(mContext, uid);

        int color = ContextCompat.getColor(mContext, mPatternHelper.getColorResByDataType(dataType));

        // Splits a record that starts in its day and ends after that day's end. Example: 23:30 to
        // 01:15 gives 23:30 to the day's end on the first day and the next day's start to 01:15 on
        // the second. Anything beyond the next day's end is cut, so at most two days get a
        // segment.
        if(started_at >= dateStartMillis && started_at < dateEndMillis && ended_at > dateEndMillis) {
            // the record crosses midnight: split it into this day and the next
            long segmentStart = started_at;
            if(segmentStart < dateStartMillis) {
                segmentStart = dateStartMillis;
            }
            long segmentEnd = ended_at;
            if(segmentEnd > dateEndMillis) {
                segmentEnd = dateEndMillis;
            }

            ActivityTimeData timeData;
            // DIAPER_FECES segments with a diaper option get PooExtData built from the poo colour and
            // this segment's range. Without the option there is no ext data.
            if(dataType == PatternHelper.DATA_TYPE_DIAPER_FECES) {
                OptionDiaper diaperInfo = (OptionDiaper) activity.getOption();
                if(diaperInfo != null) {
                    timeData = new ActivityTimeData<>(color, dataType, label, segmentStart, segmentEnd);
                    timeData.setExtData(new ActivityTimeData.PooExtData(diaperInfo.getPoo_color(), timeData.getRange()));
                } else {
                    timeData = new ActivityTimeData<>(color, dataType, label, segmentStart, segmentEnd);
                }
            } else {
                timeData = new ActivityTimeData<>(color, dataType, label, segmentStart, segmentEnd);
            }
            addTimedataSet( dataList, dateStartMillis, timeData);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateStartMillis);
            cal.add(Calendar.DATE, 1);

            // The next day's bounds are this day's bounds moved forward by one calendar day.
            long newDateStartMills = cal.getTimeInMillis();
            cal.setTimeInMillis(dateEndMillis);
            cal.add(Calendar.DATE, 1);

            long newDateEndMills = cal.getTimeInMillis();

            // Moves the second segment's start up to the next day's start; its end is capped at
            // the next day's end.
            if(started_at < newDateStartMills) {
                started_at = newDateStartMills;
            }

            if(ended_at > newDateEndMills) {
                ended_at = newDateEndMills;
            }

            // The continuation segment of a DIAPER_FECES record is stored as DIAPER_FECES_NON_IMAGE
            // without PooExtData. Only the first segment carries the poo colour that the DIAPER_FECES
            // chart branch reads.
            if(dataType == PatternHelper.DATA_TYPE_DIAPER_FECES) {
                timeData = new ActivityTimeData<>(color, PatternHelper.DATA_TYPE_DIAPER_FECES_NON_IMAGE, label, started_at, ended_at);
            } else {
                timeData = new ActivityTimeData<>(color, dataType, label, started_at, ended_at);
            }

            addTimedataSet( dataList, newDateStartMills, timeData);
        } else {

            // Unsplit records are clamped to the whole window using the fragment fields, not to
            // their own day. dateStartMillis still comes from the original start, so a record that
            // began before the window finds no matching day in addTimedataSet and is not stored.
            if(started_at < mStartMillis) {
                started_at = mStartMillis;
            }

            if(ended_at > mEndMillis) {
                ended_at = mEndMillis;
            }

            ActivityTimeData timeData;
            // As in the split branch, a DIAPER_FECES record with a diaper option carries
            // PooExtData with its poo colour and range; without the option it has none.
            if(dataType == PatternHelper.DATA_TYPE_DIAPER_FECES) {
                OptionDiaper diaperInfo = (OptionDiaper) activity.getOption();
                if(diaperInfo != null) {
                    timeData = new ActivityTimeData<>(color, dataType, label, started_at, ended_at);
                    timeData.setExtData(new ActivityTimeData.PooExtData(diaperInfo.getPoo_color(), timeData.getRange()));
                } else {
                    timeData = new ActivityTimeData<>(color, dataType, label, started_at, ended_at);
                }
            } else {
                timeData = new ActivityTimeData<>(color, dataType, label, started_at, ended_at);
            }
            addTimedataSet( dataList, dateStartMillis, timeData);
        }
    }

    private void initChart() {
        // Sets the chart's colors, line widths, saved guideline state and both listeners. setChart
        // and refreshChartUI later change only the time, guideline state and entries on the
        // builder from getBuilder. onStart calls this before removeData can draw.
        final Context context = getActivity();

        final SharedPreferences localPref = context.getSharedPreferences(PREF_LOCAL, Context.MODE_PRIVATE);

        boolean visibilityOfGuideLine = localPref.getBoolean(PREF_KEY_WEEKLYCHART_GUIDELINE_VISIBILITY, true);
        int userMovedTime = localPref.getInt(PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME, -1);
        // Example: a stored 450 gives hour 7 and minute 30; a missing key gives -1 for both.
        int userMovedHour = userMovedTime < 0 ? -1 : (userMovedTime / 60);
        int userMovedMin = userMovedTime < 0 ? -1 : (userMovedTime % 60);

        mWeeklyChart.init();
        WeeklyChart.Builder builder = mWeeklyChart.getBuilder(context)
                .setTimeMillis(System.currentTimeMillis())
                .setTextColor(ContextCompat.getColor(context, R.color.textLightGrey))
                .setWeekBarBackgroundColor(ContextCompat.getColor(context, R.color.greyBG))
                .setGuideLineColor(ContextCompat.getColor(context, R.color.weekChartGuideLine))
                .setGuideLineWidth((int)Util.dpToPx(context,1.0f))
                .setUserGuideLineWidth((int)Util.dpToPx(context,1.5f))
                .setGuideLineVisibility(visibilityOfGuideLine)
                .setCurrentTimeLineColor(ContextCompat.getColor(context, R.color.weekChartCurrentTimeLine))
                .setUserGuideTextColor(ContextCompat.getColor(context, R.color.weekChartUserMovedTextColor))
                .setSavedUserMovedTime(userMovedHour,userMovedMin)
                .setChartClickListener(new WeeklyChart.OnChartClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = localPref.edit();

                        // A click toggles guideline visibility. If no user-moved line exists yet,
                        // one is placed at the current hour and minute and saved, so it is
                        // restored on the next rebuild.
                        boolean isVisibilityOfGuideLine = !mWeeklyChart.getTimeGuideLineVisibility();
                        boolean isUserMovedAvailable = mWeeklyChart.isUserMovedLineAvailable();

                        Calendar cal = Calendar.getInstance();

                        WeeklyChart.Builder builder = mWeeklyChart.getBuilder(mContext);
                        builder.setGuideLineVisibility(isVisibilityOfGuideLine);
                        builder.setTimeMillis(cal.getTimeInMillis());
                        if(!isUserMovedAvailable) {
                            builder.setSavedUserMovedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                        }
                        mWeeklyChart.setBuilder(builder);

                        editor.putBoolean(PREF_KEY_WEEKLYCHART_GUIDELINE_VISIBILITY, isVisibilityOfGuideLine);
                        if(!isUserMovedAvailable) {
                            // Read back from the chart after setBuilder, so the saved minutes
                            // match what the chart now shows.
                            editor.putInt(PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME, mWeeklyChart.getUserMovedTimeHour() * 60 + mWeeklyChart.getUserMovedTimeMin());
                        }
                        editor.apply();
                    }
                })
                .setChartGuideMoveListener(new WeeklyChart.OnChartGuideMoveListener() {
                    @Override
                    public void onMoved(View v, int hour, int minute) {
                        localPref.edit()
                                .putInt(PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME, hour * 60 + minute)
                                .apply();
                    }

                    @Override
                    public void onUserMovedHide(View v) {
                        // Removing the key makes later reads return -1, so no user-moved line is
                        // restored.
                        localPref.edit()
                                .remove(PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME)
                                .apply();
                    }
                });

        mWeeklyChart.setBuilder(builder);
    }

    private void refreshChartUI() {
        // Updates only the current time and guideline settings and keeps the existing entry sets;
        // used when the data is already current.
        SharedPreferences localPref = getContext().getSharedPreferences(PREF_LOCAL, Context.MODE_PRIVATE);

        boolean visibilityOfGuideLine = localPref.getBoolean(PREF_KEY_WEEKLYCHART_GUIDELINE_VISIBILITY, true);
        int userMovedTime = localPref.getInt(PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME, -1);
        int userMovedHour = userMovedTime < 0 ? -1 : (userMovedTime / 60);
        int userMovedMin = userMovedTime < 0 ? -1 : (userMovedTime % 60);

        WeeklyChart.Builder builder = mWeeklyChart.getBuilder(mContext)
                .setTimeMillis(System.currentTimeMillis())
                .setSavedUserMovedTime(userMovedHour,userMovedMin)
                .setGuideLineVisibility(visibilityOfGuideLine);

        mWeeklyChart.setBuilder(builder);
    }

    private void setChart() {
        // generateChartEntrySet iterates mData, so callers must make sure it is non-null first;
        // the guideline settings are reloaded from preferences on each call.
        SharedPreferences localPref = getContext().getSharedPreferences(PREF_LOCAL, Context.MODE_PRIVATE);

        boolean visibilityOfGuideLine = localPref.getBoolean(PREF_KEY_WEEKLYCHART_GUIDELINE_VISIBILITY, true);
        int userMovedTime = localPref.getInt(PREF_KEY_WEEKLYCHART_GUIDELINE_USER_MOVED_TIME, -1);
        int userMovedHour = userMovedTime < 0 ? -1 : (userMovedTime / 60);
        int userMovedMin = userMovedTime < 0 ? -1 : (userMovedTime % 60);

        ArrayList<WeeklyChartEntrySet> dataset = generateChartEntrySet();

        WeeklyChart.Builder builder = mWeeklyChart.getBuilder(mContext)
                .setTimeMillis(System.currentTimeMillis())
                .setSavedUserMovedTime(userMovedHour,userMovedMin)
                .setGuideLineVisibility(visibilityOfGuideLine)
                .setEntrySets(dataset);
        mWeeklyChart.setBuilder(builder);
    }

    /**
     * Turns each day set into a chart entry set, skipping data types that are disabled for the
     * current pattern type.
     */
    private ArrayList<WeeklyChartEntrySet> generateChartEntrySet() {
        ArrayList<WeeklyChartEntrySet> entrySets = new ArrayList<>();

        Iterator<ActivityTimeDataSet> setItr = mData.iterator();
        while(setItr.hasNext()) {
            ActivityTimeDataSet timeData = setItr.next();
            WeeklyChartEntrySet entrySet = new WeeklyChartEntrySet(timeData.getMillis(), timeData.getTitle());

            List<ActivityTimeData> timeDataList = timeData.getList();
            if(timeDataList != null) {
                Iterator<ActivityTimeData> timeDataItr = timeDataList.iterator();
                while(timeDataItr.hasNext()) {
                    ActivityTimeData data = timeDataItr.next();
                    if(!mPatternHelper.isEnabledByDataType(getPatternType(), data.getType())) {
                        continue;
                    }

                    // start and end are used as minutes of the day: end is capped at 1439 and a
                    // negative span becomes 0. Example: start 1380 and end 1500 give end 1439 and
                    // range 59.
                    int start = data.getStart();
                    int end = data.getEnd() > 1439 ? 1439 : data.getEnd();
                    int range = end - start;
                    if(range < 0) range = 0;

                    // Type 6 with extra data draws the image from PatternHelper.getPooResId for
                    // its poo colour. Type 14 always uses the medicine drawable. Every other entry
                    // is a plain colored bar.
                    if (data.getType() == 6 && data.getExtData() != null) {
                        ActivityTimeData.PooExtData extData = (ActivityTimeData.PooExtData) data.getExtData();
                        WeeklyChartImageEntry entry = new WeeklyChartImageEntry(getResources().getColor(mPatternHelper.getColorResByDataType(data.getType())), data.getType(), start, range, PatternHelper.getPooResId(getContext(), extData.getPooColor()));
                        entrySet.addData(entry);
                    } else if (data.getType() == 14) {
                        WeeklyChartImageEntry entry = new WeeklyChartImageEntry(getResources().getColor(mPatternHelper.getColorResByDataType(data.getType())), data.getType(), start, range, R.drawable.ic_medicine);
                        entrySet.addData(entry);
                    } else {
                        WeeklyChartEntry entry = new WeeklyChartEntry(getResources().getColor(mPatternHelper.getColorResByDataType(data.getType())), data.getType(), start, range);
                        entrySet.addData(entry);
                    }
                }
            }

            entrySets.add(entrySet);
        }
        return entrySets;
    }

    private void setTime(long millis) {
        // The end becomes the day end that EvvoLinUtils gives for millis; a value past today's end
        // or not positive falls back to today's end. The start is VIEW_PERIOD - 1 days earlier: an
        // end on a Wednesday gives a start on the previous Thursday, seven days in all.
        long maxEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        long endMillis = EvvoLinUtils.getEndMillisFromDayMillis(millis);
        if (endMillis > maxEndMillis || endMillis <= 0) {
            endMillis = maxEndMillis;
        }

        mEndMillis = endMillis;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mEndMillis);
        cal.add(Calendar.DATE, -(VIEW_PERIOD - 1));

        EvvoLinUtils.getStartOfDay(cal);

        mStartMillis = cal.getTimeInMillis();
    }


    @Override
    protected String getSavedFileName(long millis) {
        // Joins a fixed prefix, the date-time number string for millis and the .png extension.
        return "EvvoLin_WeeklyChart_" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, millis)+".png";
    }

    @Override
    protected boolean saveChartAsFile(String path) {
        final String TAG = "WeekTimeFragment";
        // Captures the layout that wraps the chart through its drawing cache and writes it as PNG.
        // The stream is closed by try-with-resources, any exception is logged and returns false,
        // and the cache is turned off in both cases.
        View v = mRootView.findViewById(R.id.layoutForSavingChart);

        v.setDrawingCacheEnabled(true);
        Bitmap bm = v.getDrawingCache();
        try {

            try (FileOutputStream fos = new FileOutputStream(path)) {
                bm.compress(Bitmap.CompressFormat.PNG, Constant.PNG_QUALITY_OF_CAPTURE_CONTENT, fos);
                fos.flush();
            }
            v.invalidate();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            v.setDrawingCacheEnabled(false);
        }

        return true;
    }


    static EvvoLinWeekTimeFragment newInstance() {
        return new EvvoLinWeekTimeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window and sync state start at zero and false; onCreateView sets the real window.
        mTimeZone = TimeZone.getDefault().getID();
        mEndMillis = 0;
        mStartMillis = 0;
        mBirthMillis = 0;
        mBirthSet = false;
        mIsSynced = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The same pattern type 1 is reported through onPatternTypeChanged in onResume and
        // onResumeFragment, and getPatternType returns it when entries are filtered.
        setPatternType(1);
        mPatternHelper = PatternHelper.getInstance(getActivity());


        mNeedReloadData = false;
        mRootView = inflater.inflate(R.layout.evvolin_week_time_fragment,container, false);

        mTvDay = (TextView) mRootView.findViewById(R.id.tvDay);
        mTvDay.setOnClickListener(onDayButtonClickListener);
        mTvDay.setOnLongClickListener(onDayButtonLongClickListener);

        mIbPrevDay = (ImageButton) mRootView.findViewById(R.id.ibPrevDay);
        mIbNextDay = (ImageButton) mRootView.findViewById(R.id.ibNextDay);
        mIbPrevDay.setOnClickListener(onPrev);
        mIbNextDay.setOnClickListener(onNext);
        mIbNextDay.setEnabled(false);

        mWeeklyChart = (WeeklyChart) mRootView.findViewById(R.id.weeklyChart);

        mTipLayout = (ViewGroup) mRootView.findViewById(R.id.tipLayout);

        SharedPreferences localPref = mContext.getSharedPreferences(PREF_LOCAL, Context.MODE_PRIVATE);
        // Once the close button has stored its timestamp, the tip stays hidden; only the key's
        // presence is checked.
        if(localPref.contains(PREF_KEY_WEEKLYCHART_TIP_USER_CLOSE)) {
            mTipLayout.setVisibility(View.INVISIBLE);
        } else {
            View view = mTipLayout.findViewById(R.id.ivCloseTip);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.getSharedPreferences(PREF_LOCAL, Context.MODE_PRIVATE)
                            .edit()
                            .putLong(PREF_KEY_WEEKLYCHART_TIP_USER_CLOSE, System.currentTimeMillis())
                            .apply();

                    mTipLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        initBirthInfo();
        // Sets the window to the week ending today before the date label and next button are
        // drawn; records are fetched later, through onResumeFragment or onStart.
        setTime(System.currentTimeMillis());

        refreshButtonUI();
        refreshDateUI();

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.time_pie_chart_menu, menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start resets the window to the week ending today. If that moves the end, for
        // example because the date changed while stopped or the user had paged to another week,
        // the old data is cleared and a sync starts; otherwise the existing data is kept.
        long shownEndMillis = mEndMillis;
        setTime(System.currentTimeMillis());
        refreshButtonUI();
        refreshDateUI();
        initChart();
        if (shownEndMillis != mEndMillis) {
            removeData();
            runSync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPatternActivity.onPatternTypeChanged(1);
    }

    @Override
    public void onResumeFragment() {
        if(!isAdded()) return;
        mIsVisibleOnScreen = true;
        mPatternActivity.onPatternTypeChanged(1);

        // Without synced data a fetch starts. Otherwise the chart is rebuilt from mData if an
        // update was held back while off screen, or only the time and guideline are refreshed.
        if(!isSynced()) {
            runSync();
        } else {
            if(mNeedReloadData && mData != null) {
                mNeedReloadData = false;
                setChart();
            } else {
                refreshChartUI();
            }
        }
    }

    @Override
    public void onPauseFragment() {
        // Marks the fragment as off screen, so runSync returns early and the daily-item callbacks
        // hold their updates.
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mCurrDayCursor != null) {
            mCurrDayCursor.close();
            mCurrDayCursor = null;
        }
        if(mPrevDayCursor != null) {
            mPrevDayCursor.close();
            mPrevDayCursor = null;
        }
    }
}
