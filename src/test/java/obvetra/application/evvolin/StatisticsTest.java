/*
 * Checks the statistics screen against records written straight into the local record database,
 * synced as the main screen syncs them, and then read back from the screen's summary views and
 * charts. Each test begins signed in on a fresh main screen (setUp). It writes its records with
 * record(), syncs, and opens EvvoLinStatActivity from the drawer. The formula tab can be selected
 * at once, while other tabs are first switched on through the tab-setting screen (showStatTabs)
 * and then selected with showTab. Chart values are read only after waitForEntries. Amounts are
 * stored in ml and shown in fluid ounces, so the expected values divide by ML_PER_FL_OZ.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.SlidingTabLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics screen from the drawer, on records put in on the main screen and synced the way
 * the main screen syncs them; the stand-in server computes the statistics from those records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest {
    /**
     * One minute in milliseconds, as a long so that minutes * MINUTE is long arithmetic; 480
     * minutes gives 28,800,000 ms.
     */
    static final long MINUTE = 60 * 1000L;
    /**
     * Millilitres in one US fluid ounce; 200 ml / 29.5735 ≈ 6.76 fl oz, the figure the summary
     * shows.
     */
    private static final float ML_PER_FL_OZ = 29.5735f;

    /**
     * Set fresh by setUp before every test, so no test sees another's host or main screen.
     */
    private Host mHost;
    private EvvoLin mMain;

    @Before
    public void setUp() {
        Host.aboutNoon();
        mHost = new Host();
        // The name passed here becomes the current baby's name, as StartTest's first test asserts.
        mMain = Accounts.mainScreen(mHost, "Stats");
    }

    @Test
    public void dailySummaryShowsTodaysTotalsAgainstYesterdays() {
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(8, 0), 10, 120);
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(11, 0), 10, 80);
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", yesterday(9, 0), 10, 100);
        // The statistics are read from synced data, so the records only count once this sync has
        // run.
        RecordScreens.syncFromMainScreen(mMain);

        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
        View driedMilk = stat.findViewById(R.id.dsv_drymilk);
        ViewGroup rows = driedMilk.findViewById(R.id.layoutSubItems);
        // The summary rows are filled asynchronously; reading the texts before any row exists
        // would find no totals.
        Host.waitUntil("the formula totals", () -> rows.getChildCount() > 0);
        List<String> texts = Host.texts(driedMilk);
        // 200 ml today against 100 ml yesterday, in the device's unit.
        assertTrue(texts.toString(), texts.contains("6.76fl oz"));
        // The difference from yesterday: (200 − 100) ml / 29.5735 ≈ 3.38 fl oz.
        assertTrue(texts.toString(), texts.contains("+3.38"));
        // There are no sleep records, so the sleep summary is hidden rather than shown with zeros.
        assertEquals(View.GONE, stat.findViewById(R.id.dsv_sleep).getVisibility());
    }

    @Test
    public void trendChartsHoldTheStoredFormulaAmountsAndSleepHours() {
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", yesterday(9, 0), 10, 100);
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(8, 0), 10, 120);
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(11, 0), 10, 80);
        // Three sleeps: 60 min by day yesterday, 300 min at night from 01:00 today, and 90 min by
        // day at 09:00 today.
        record(mMain, ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, yesterday(13, 0), 60, 0);
        record(mMain, ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_NIGHT, today(1, 0), 300, 0);
        record(mMain, ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, today(9, 0), 90, 0);
        RecordScreens.syncFromMainScreen(mMain);
        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);

        Fragment formula = showTab(stat, stat.getString(R.string.dry_milk));
        LineChart line = chartOf(formula);
        waitForEntries(line);
        // Selects the amount series so that data set 0 holds the daily amounts.
        checkLegend(formula, R.string.amount);
        IDataSet<?> perDay = line.getData().getDataSetByIndex(0);
        // One point a day of the 28, each at its day's x: today's is the last.
        assertEquals(28, perDay.getEntryCount());
        // Index 26 is yesterday: its single 100 ml feed in fluid ounces.
        assertEquals(100 / ML_PER_FL_OZ, perDay.getEntryForIndex(26).getY(), 0.01);
        // Index 27 is today: 120 + 80 = 200 ml.
        assertEquals(200 / ML_PER_FL_OZ, perDay.getEntryForIndex(27).getY(), 0.01);

        // The sleep tab has to be switched on in the tab setting before showTab can find it.
        showStatTabs(mHost, stat, stat.getString(R.string.sleep));
        BarChart bars = chartOf(showTab(stat, stat.getString(R.string.sleep)));
        waitForEntries(bars);
        IDataSet<?> days = bars.getData().getDataSetByIndex(0);
        assertEquals(28, days.getEntryCount());
        // Each day's bar stacks the day sleep hours under the night sleep hours.
        assertArrayEquals(new float[]{1f, 0f}, ((BarEntry) days.getEntryForIndex(26)).getYVals(), 0.01f);
        // Today: 90 min = 1.5 h of day sleep stacked under 300 min = 5 h of night sleep.
        // Yesterday, just above, has 60 min = 1 h of day sleep and no night sleep.
        assertArrayEquals(new float[]{1.5f, 5f}, ((BarEntry) days.getEntryForIndex(27)).getYVals(), 0.01f);
    }

    /** With sleep split at midnight (a setting), the night's hours before midnight stay on its first day. */
    @Test
    public void sleepChartSplitsANightAtMidnightWhenSetSo() {
        // A night sleep from 22:00 yesterday for 480 minutes, so it ends at 06:00 today.
        record(mMain, ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_NIGHT, yesterday(22, 0), 480, 0);
        RecordScreens.syncFromMainScreen(mMain);
        String key = mMain.getString(R.string.pref_key_mode_of_cut_sleep_stat);
        // commit() writes synchronously, so the value is in place before the screen opens and
        // reads it.
        settings().edit().putString(key, "1").commit();
        try {
            EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
            showStatTabs(mHost, stat, stat.getString(R.string.sleep));
            BarChart bars = chartOf(showTab(stat, stat.getString(R.string.sleep)));
            waitForEntries(bars);

            IDataSet<?> days = bars.getData().getDataSetByIndex(0);
            int count = days.getEntryCount();
            // With the split on, the 2 hours before midnight stay on yesterday's bar, the second
            // to last.
            assertArrayEquals(new float[]{0f, 2f}, ((BarEntry) days.getEntryForIndex(count - 2)).getYVals(), 0.01f);
            // The 6 hours after midnight go to today's bar, the last.
            assertArrayEquals(new float[]{0f, 6f}, ((BarEntry) days.getEntryForIndex(count - 1)).getYVals(), 0.01f);
        } finally {
            // Removed in finally because these preferences outlive the test (see settings()); left
            // set, the split would leak into later tests of this class.
            settings().edit().remove(key).commit();
        }
    }

    @Test
    public void feedingChartFollowsTheFeedingGroupSetting() {
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(8, 0), 10, 120);
        // 60 ml of the milk type next to the 120 ml formula feed, so the two group settings give
        // different totals.
        record(mMain, ActivityRecordDatabaseHelper.KEY_MILK, "", today(10, 0), 10, 60);
        RecordScreens.syncFromMainScreen(mMain);
        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
        showStatTabs(mHost, stat, stat.getString(R.string.feeding_group));
        Fragment feeding = showTab(stat, stat.getString(R.string.feeding_group));
        LineChart chart = chartOf(feeding);
        waitForEntries(chart);
        // The default group (formula, solid food, pumped milk) leaves the milk out.
        assertEquals(120 / ML_PER_FL_OZ, chart.getData().getDataSetByIndex(0).getEntryForIndex(27).getY(), 0.01);

        Host.tap(feeding.getView().findViewById(R.id.btOptions));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing the milk button adds milk to the group, so today's point should become 120 + 60
        // = 180 ml.
        Host.press(dialog.findViewById(R.id.rbMilk));
        assertTrue(((CheckBox) dialog.findViewById(R.id.rbMilk)).isChecked());
        Host.tap(dialog.findViewById(R.id.btOk_button));

        assertTrue(!dialog.isShowing());
        // The same chart object is read again, so the new total is drawn into the existing chart
        // and not into a replacement.
        assertEquals(180 / ML_PER_FL_OZ, chart.getData().getDataSetByIndex(0).getEntryForIndex(27).getY(), 0.01);
    }

    /**
     * Breastfeeding joins the feeding group at an amount per minute: the dialog offers the default
     * 10 ml a minute in the device's unit, refuses more than 40 ml, and the chart counts the
     * minutes at the rate taken.
     */
    @Test
    public void feedingGroupCountsBreastfeedingMinutesAtTheAmountPerMinute() {
        // A 30-minute breastfeed with no amount; only the per-minute rate can turn it into an
        // amount.
        record(mMain, ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_FEED, "", today(8, 0), 30, 0);
        RecordScreens.syncFromMainScreen(mMain);
        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
        showStatTabs(mHost, stat, stat.getString(R.string.feeding_group));
        Fragment feeding = showTab(stat, stat.getString(R.string.feeding_group));
        LineChart chart = chartOf(feeding);
        waitForEntries(chart);
        // Breastfeeding is not in the default group yet, so today's point is 0.
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getEntryForIndex(27).getY(), 0.001);

        Host.tap(feeding.getView().findViewById(R.id.btOptions));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        Host.press(dialog.findViewById(R.id.rbBreastfeeding));
        Host.press(dialog.findViewById(R.id.cbUseAutoAPM));
        EditText perMinute = dialog.findViewById(R.id.etBreastfeedingInputed);
        // With the default locale, 10 ml / 29.5735 formats to "0.34".
        assertEquals(String.format("%.2f", 10 / ML_PER_FL_OZ), perMinute.getText().toString());

        // 2 fl oz a minute is about 59 ml, above the 40 ml cap. The toast names the cap as 40 /
        // 29.5735 ≈ "1.35".
        perMinute.setText("2");
        Host.tap(dialog.findViewById(R.id.btOk_button));
        // The refused value keeps the dialog open, so the same field can be corrected and
        // submitted again.
        assertTrue(dialog.isShowing());
        assertEquals(stat.getString(R.string.fail_toast_max_breastfeeding_amount, String.format("%.2f", 40 / ML_PER_FL_OZ)),
                ShadowToast.getTextOfLatestToast());

        perMinute.setText("0.5");
        Host.tap(dialog.findViewById(R.id.btOk_button));
        assertTrue(!dialog.isShowing());
        // 30 minutes × 0.5 fl oz a minute = 15 fl oz on today's point.
        assertEquals(30 * 0.5f, chart.getData().getDataSetByIndex(0).getEntryForIndex(27).getY(), 0.01);
    }

    /** A window without any feed of the group draws its average line at 0, not at NaN. */
    @Test
    public void feedingAverageIsZeroWithoutAFeedOfTheGroup() {
        // The only feed is a breastfeed, which the default feeding group leaves out, so the window
        // has no feed of the group.
        record(mMain, ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_FEED, "", today(8, 0), 30, 0);
        RecordScreens.syncFromMainScreen(mMain);
        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
        showStatTabs(mHost, stat, stat.getString(R.string.feeding_group));
        LineChart chart = chartOf(showTab(stat, stat.getString(R.string.feeding_group)));
        waitForEntries(chart);
        // The first limit line on the left axis is taken as the average line.
        com.github.mikephil.charting.components.LimitLine average = chart.getAxisLeft().getLimitLines().get(0);
        assertEquals(0f, average.getLimit(), 0.001);
        assertTrue(average.getLabel(), !average.getLabel().contains("NaN"));
    }

    @Test
    public void chartSavedToTheGalleryIsAFileWithTheDrawnChart() {
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", yesterday(9, 0), 10, 100);
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(8, 0), 10, 120);
        RecordScreens.syncFromMainScreen(mMain);
        // Granted before the save so the screen can write to shared storage without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
        waitForEntries(chartOf(showTab(stat, stat.getString(R.string.dry_milk))));

        Host.menu(stat, R.id.actionSaveToGallery);

        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(stat.getString(R.string.save_image_success)));
        // Takes the newest PNG in the gallery directory and checks that it holds more than a blank
        // image.
        assertDrawnPicture(newestPng(new File(Util.getFullDirForSavingToGallery(stat))));
    }

    @Test
    public void aPeriodWithoutRecordsShowsTheNoDataText() {
        record(mMain, ActivityRecordDatabaseHelper.KEY_DRY_MILK, "", today(8, 0), 10, 120);
        RecordScreens.syncFromMainScreen(mMain);
        EvvoLinStatActivity stat = mHost.openFromDrawer(mMain, R.id.statistics, EvvoLinStatActivity.class);
        Fragment formula = showTab(stat, stat.getString(R.string.dry_milk));
        LineChart chart = chartOf(formula);
        waitForEntries(chart);
        // While there is data, the no-data text must not be among the texts the chart draws.
        assertTrue(!drawnTexts(chart).contains(stat.getString(R.string.put_data)));

        TextView period = formula.getView().findViewById(R.id.tvPeriod);
        String shown = period.getText().toString();
        // Moves to the previous period, which has no records. The period label changing is the
        // sign that the page has reloaded.
        Host.tap(formula.getView().findViewById(R.id.ibPrev));
        Host.waitUntil("the period before", () -> !shown.equals(period.getText().toString()));

        assertTrue(chart.isEmpty());
        // Checks the drawn text rather than a view, because the chart draws its no-data message
        // itself.
        assertTrue(drawnTexts(chart).contains(stat.getString(R.string.put_data)));
    }

    // ---------------------------------------------------------------- helpers (PatternTest uses some of them too)

    static long today(int hour, int minute) {
        // Starts from the current time in the default time zone and sets only the clock fields, so
        // today(8, 0) is today at 08:00:00.000. Calendar is lenient, so an hour of 24 rolls over
        // into the next day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    static long yesterday(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(today(hour, minute));
        // Steps back one calendar day rather than 24 hours, so the clock time stays the same even
        // across a daylight-saving change.
        cal.add(Calendar.DATE, -1);
        return cal.getTimeInMillis();
    }

    /**
     * A record added the way a quick-add button adds it, then given its time, length and amount
     * the way the record editor saves them.
     */
    static void record(Activity main, String type, String itemKey, long start, int minutes, float ml) {
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(main);
        // The new row is read back as an item so that its fields can be overwritten and saved over
        // the same row.
        long rowId = db.addNewEvent(type, itemKey);
        DailyRecordItem item = db.getEventData(rowId, BabyListManager.getInstance().getCurrentBabyId());
        item.setMillis(start);
        item.setEndMillis(start + minutes * MINUTE);
        item.setSpentTime(minutes);
        // Only positive amounts are written, so sleep and breastfeeding records keep no amount.
        // The display amount and the standard amount both get the ml value.
        if (ml > 0) {
            item.setAmountWithUnit(ml, "ml");
            item.setAmountStd(ml);
        }
        if (ActivityRecordDatabaseHelper.KEY_SLEEP.equals(type)) {
            // A sleep's target date depends on its start, its length and its sleep type, so it is
            // worked out here as the editor would.
            item.setTargetDate(ActivityRecordDatabaseHelper.getTargetDateOfSleep(start, minutes, item.getSleep()));
        }
        // Marked dirty with a fresh update time before saving, as the editor's save marks it.
        item.setDirty(1);
        item.setUpdatedAt(System.currentTimeMillis());
        db.updateEvent(item);
    }

    /**
     * The preferences the settings are read from: SettingsUtil keeps those of the application it
     * was first made with, and a class's tests share it although each test has an application.
     */
    private static SharedPreferences settings() {
        try {
            // Reads SettingsUtil's private preferences field by reflection. A field that is
            // missing or unreadable fails the test with an AssertionError.
            Field pref = SettingsUtil.class.getDeclaredField("mPref");
            pref.setAccessible(true);
            return (SharedPreferences) pref.get(SettingsUtil.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the tab with the title and hands back its page once the page has its view. */
    static Fragment showTab(Activity screen, String title) {
        ViewPager pager = screen.findViewById(R.id.view_pager);
        SlidingTabLayout.SlidingTabPagerAdapter adapter = (SlidingTabLayout.SlidingTabPagerAdapter) pager.getAdapter();
        int found = -1;
        // Scans every title without stopping early, so with duplicate titles the last match wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(String.valueOf(adapter.getPageTitle(i)))) {
                found = i;
            }
        }
        assertTrue("no tab " + title, found >= 0);
        Host.tab(screen, title);
        final int position = found;
        // The wait needs three things together: the page fragment, its view and the pager's
        // current item, so the returned page is the one on screen.
        Host.waitUntil("the page " + title, () -> adapter.getPageFragment(position) != null
                && adapter.getPageFragment(position).getView() != null && pager.getCurrentItem() == position);
        return adapter.getPageFragment(position);
    }

    /** The stat tab setting, from the button beside the tabs: the named tabs switched on and saved. */
    private static void showStatTabs(Host host, EvvoLinStatActivity stat, String... titles) {
        Host.tap(stat.findViewById(R.id.ibStatTabSetting));
        DailyItemReorderActivity reorder = host.waitFor(DailyItemReorderActivity.class);
        ListView list = reorder.findViewById(R.id.listView);
        for (String title : titles) {
            View icon = null;
            // A ListView only has child views for the rows it shows, so each position is scrolled
            // into view and settled before the visible children are searched.
            for (int position = 0; position < list.getCount() && icon == null; position++) {
                list.setSelection(position);
                host.settle();
                for (int i = 0; i < list.getChildCount() && icon == null; i++) {
                    View row = list.getChildAt(i);
                    if (title.contentEquals(((TextView) row.findViewById(R.id.item_title)).getText())) {
                        icon = row.findViewById(R.id.item_img);
                    }
                }
            }
            assertTrue("no row " + title, icon != null);
            Host.tap(icon);
        }
        // Saving brings the statistics screen back, which the next line waits for.
        Host.menu(reorder, R.id.ID_SAVE);
        host.waitFor(EvvoLinStatActivity.class);
    }

    @SuppressWarnings("unchecked")
    static <T extends Chart<?>> T chartOf(Fragment page) {
        // The chart is the first child of chartLayout. The unchecked cast means a wrong chart type
        // only fails, with a ClassCastException, where the caller assigns the result.
        return (T) ((ViewGroup) page.getView().findViewById(R.id.chartLayout)).getChildAt(0);
    }

    static void waitForEntries(Chart<?> chart) {
        Host.waitUntil("the chart's entries", () -> !chart.isEmpty());
    }

    /** Checks the legend radio button with the title, as a tap does. */
    private static void checkLegend(Fragment page, int titleId) {
        RadioGroup legend = page.getView().findViewById(R.id.rgLegend);
        for (int i = 0; i < legend.getChildCount(); i++) {
            TextView button = (TextView) legend.getChildAt(i);
            if (page.getString(titleId).contentEquals(button.getText())) {
                Host.press(button);
                return;
            }
        }
        throw new AssertionError("no legend " + page.getString(titleId));
    }

    /** The texts the view draws. */
    static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        // At least 1×1, because Bitmap.createBitmap rejects a zero width or height, as a view that
        // has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Records only the drawText(String, float, float, Paint) overload; text drawn through
        // other overloads is not collected.
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    static File newestPng(File dir) {
        File newest = null;
        File[] files = dir.listFiles();
        // listFiles() returns null for a missing directory, which is treated as empty so that the
        // assertion below reports it.
        for (File file : files == null ? new File[0] : files) {
            // With >=, files sharing the newest modification time go to the one listed last.
            if (file.getName().endsWith(".png") && (newest == null || file.lastModified() >= newest.lastModified())) {
                newest = file;
            }
        }
        assertTrue("no picture in " + dir, newest != null);
        return newest;
    }

    /** A PNG that holds a picture: more than one colour over a fair part of it. */
    static void assertDrawnPicture(File png) {
        Bitmap bitmap = BitmapFactory.decodeFile(png.getAbsolutePath());
        assertTrue(png + " is no picture", bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
        // The top-left pixel stands for the background; any sampled pixel that differs from it
        // counts as drawn.
        int background = bitmap.getPixel(0, 0);
        int drawn = 0;
        // Samples every second pixel in each direction, about a quarter of all pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != background) {
                    drawn++;
                }
            }
        }
        assertNotEquals(png + " is blank", 0, drawn);
        // The drawn samples must exceed 1/400 of the sample count. For 800×400 there are 80,000
        // samples, so more than 200 have to differ from the background.
        assertTrue(png + " is nearly blank: " + drawn, drawn * 400 > bitmap.getWidth() * bitmap.getHeight() / 4);
    }
}
