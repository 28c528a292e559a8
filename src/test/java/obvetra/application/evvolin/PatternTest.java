/*
 * Tests the pattern screen opened from the drawer against records entered through the main screen.
 * setUp records a 9:00 diaper and a 10:00 to 11:00 nap, syncs them and opens the screen. Each test
 * then shows a tab through StatisticsTest.showTab and polls with Host.waitUntil, since the charts
 * and the list fill in later. Pie slices are read back as minute values. Today's weekly bar is
 * checked by drawing it one pixel per minute. The timeline is counted as adapter rows minus
 * footers. The last test must close two first-use tips before the toggle strip takes taps.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.adapter.DailyItemPatternAdapter;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.ui.Chart.WeeklyBar;

import static obvetra.application.evvolin.StatisticsTest.record;
import static obvetra.application.evvolin.StatisticsTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pattern screen from the drawer: the 24-hour pie, the weekly bars and the timeline of the
 * records put in on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternTest {
    /**
     * Host, main screen and pattern screen made in setUp and used by every test; the timeline test
     * adds records through mMain.
     */
    private Host mHost;
    private EvvoLin mMain;
    private EvvoLinPatternActivity mPattern;

    /** Today: a diaper at 9:00 (shown as 10 minutes) and a nap from 10:00 to 11:00. */
    @Before
    public void setUp() {
        // Both records fall between 9:00 and 11:00 of today, so the clock is set before any record
        // is made.
        Host.aboutNoon();
        mHost = new Host();
        EvvoLin main = mMain = Accounts.mainScreen(mHost, "Pattern");
        record(main, ActivityRecordDatabaseHelper.KEY_DIAPER, ActivityRecordDatabaseHelper.KEY_DIAPER_TYPE_FECES, today(9, 0), 0, 0);
        // The 60 is the nap's length in minutes, so it ends at 11:00; the diaper above is given 0.
        record(main, ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, today(10, 0), 60, 0);
        // The records are synced before the pattern screen opens, since it reads what is stored.
        RecordScreens.syncFromMainScreen(main);
        mPattern = mHost.openFromDrawer(main, R.id.pattern, EvvoLinPatternActivity.class);
    }

    @Test
    public void eachPatternTabShowsTheStoredRecords() {
        PieChart pie = pieOf(StatisticsTest.showTab(mPattern, mPattern.getString(R.string.pattern_of_24h)));
        Host.waitUntil("the day's pie", () -> sliceMinutes(pie).size() > 2);
        List<Float> minutes = sliceMinutes(pie);
        // 0:00-9:00 empty, the diaper's 10 minutes, empty till 10:00, the nap's hour, then empty.
        assertTrue(minutes.toString(), minutes.size() >= 5);
        assertEquals(minutes.toString(), 540f, minutes.get(0), 1f);
        assertEquals(minutes.toString(), 10f, minutes.get(1), 1f);
        assertEquals(minutes.toString(), 60f, minutes.get(3), 1f);

        Fragment week = StatisticsTest.showTab(mPattern, mPattern.getString(R.string.pattern_of_week));
        ViewGroup chart = week.getView().findViewById(R.id.weeklyChart);
        // Seven bars, the last being today's with its two records; the list must be non-null
        // first, as it is null until loaded.
        Host.waitUntil("the week's bars", () -> chart.getChildCount() == 7
                && ((WeeklyBar) chart.getChildAt(6)).getDataSet().getList() != null
                && ((WeeklyBar) chart.getChildAt(6)).getDataSet().getList().size() == 2);
        // The six earlier days have no records; a null or an empty list are both accepted.
        for (int day = 0; day < 6; day++) {
            List<?> entries = ((WeeklyBar) chart.getChildAt(day)).getDataSet().getList();
            assertTrue(entries == null || entries.isEmpty());
        }
        // Today's bar, one pixel a minute: the nap fills 10:00-11:00, nothing is drawn at 3:00.
        Bitmap today = drawn(chart.getChildAt(6), 1440);
        assertNotEquals(today.getPixel(2, 3 * 60), today.getPixel(2, 10 * 60 + 30));
        assertEquals(today.getPixel(2, 3 * 60), today.getPixel(2, 12 * 60 + 30));

        Fragment timeline = StatisticsTest.showTab(mPattern, mPattern.getString(R.string.pattern_of_timeline));
        ListView list = timeline.getView().findViewById(R.id.IndexList);
        Host.waitUntil("the timeline's rows", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        List<String> texts = Host.texts(list);
        assertTrue(texts.toString(), texts.contains(mPattern.getString(R.string.day_of_sleep_type)));
        assertTrue(texts.toString(), texts.contains(mPattern.getString(R.string.feces)));
    }

    /** The timeline loads 40 records a page, and the next page once its end is shown. */
    @Test
    public void timelineLoadsTheNextPageAtItsEnd() {
        // 40 urine records every 30 minutes from yesterday 0:00, i.e. 0:00 to 19:30; with today's
        // two there are 42 in all.
        for (int i = 0; i < 40; i++) {
            record(mMain, ActivityRecordDatabaseHelper.KEY_DIAPER, ActivityRecordDatabaseHelper.KEY_DIAPER_TYPE_URINE,
                    StatisticsTest.yesterday(0, 0) + i * 30 * StatisticsTest.MINUTE, 0, 0);
        }
        RecordScreens.syncFromMainScreen(mMain);
        Fragment timeline = StatisticsTest.showTab(mPattern, mPattern.getString(R.string.pattern_of_timeline));
        ListView list = timeline.getView().findViewById(R.id.IndexList);
        // The first page holds 40 of the 42 records.
        Host.waitUntil("the first page", () -> rows(list) == 40);

        // Selecting index 39, the last row of the first page, shows the end of the list, which
        // loads the 2 remaining rows.
        list.setSelection(39);
        Host.waitUntil("the next page", () -> rows(list) == 42);
    }

    private static int rows(ListView list) {
        // A missing adapter counts as 0 rows, so waitUntil can poll before the list is set up.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void sharedPieIsAFileWithTheDrawnChart() {
        PieChart pie = pieOf(StatisticsTest.showTab(mPattern, mPattern.getString(R.string.pattern_of_24h)));
        Host.waitUntil("the day's pie", () -> sliceMinutes(pie).size() > 2);

        // Share from the menu must start a chooser wrapping an ACTION_SEND intent.
        Host.menu(mPattern, R.id.actionShare);

        Intent chooser = shadowOf(mPattern).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The newest PNG in the share directory is the one just written; the stream URI must end
        // with its file name.
        File png = StatisticsTest.newestPng(new File(Util.getShareDir(mPattern)));
        assertEquals(png.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        StatisticsTest.assertDrawnPicture(png);
    }

    /**
     * On first use the toggle strip waits behind two tips; once they are closed, a type's button
     * takes that type off the open tab's chart and puts it back.
     */
    @Test
    public void toggleStripTakesATypeOffThePieAfterTheFirstUseTips() {
        View blocker = mPattern.findViewById(R.id.touchBlockingLayer);
        // The blocking layer covers the screen until both tips are closed.
        assertEquals(View.VISIBLE, blocker.getVisibility());
        // A one-element array lets the lambda see the popup just dismissed, so each round waits
        // for a new popup that is showing.
        PopupWindow[] shown = new PopupWindow[1];
        for (int tip = 0; tip < 2; tip++) {
            Host.waitUntil("a tip", () -> {
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup != shown[0] && popup.isShowing();
            });
            shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            shown[0].dismiss();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, blocker.getVisibility());

        PieChart pie = pieOf(StatisticsTest.showTab(mPattern, mPattern.getString(R.string.pattern_of_24h)));
        Host.waitUntil("the day's pie", () -> sliceMinutes(pie).size() > 2);
        // The nap's 60-minute slice must be there before the toggle is tried.
        assertTrue(sliceMinutes(pie).toString(), hasSlice(pie, 60));

        RecyclerView strip = mPattern.findViewById(R.id.recycler_daily_item);
        List<DailyItemButtons.DailyItemButton> buttons = ((DailyItemPatternAdapter) strip.getAdapter()).getList();
        // Finds the sleep button's index by its activity type; with no sleep button the loop runs
        // past the end and get throws.
        int sleep = 0;
        while (!"sleep".equals(buttons.get(sleep).activityType)) {
            sleep++;
        }
        // The button is scrolled into view and laid out first, because a view holder exists only
        // for a position that is bound.
        strip.scrollToPosition(sleep);
        Host.run(100);
        View sleepButton = strip.findViewHolderForAdapterPosition(sleep).itemView;
        Host.tap(sleepButton);
        // With sleep off, the 60-minute nap slice is gone while the diaper's 10 stays; a second
        // tap brings the nap back.
        assertTrue(sliceMinutes(pie).toString(), !hasSlice(pie, 60) && hasSlice(pie, 10));
        Host.tap(sleepButton);
        assertTrue(sliceMinutes(pie).toString(), hasSlice(pie, 60));
    }

    private static List<Float> sliceMinutes(PieChart pie) {
        List<Float> minutes = new ArrayList<>();
        // Empty while the chart has no data yet, which the waitUntil conditions depend on.
        if (pie.getData() != null && pie.getData().getDataSetCount() > 0) {
            IDataSet<?> slices = pie.getData().getDataSetByIndex(0);
            for (int i = 0; i < slices.getEntryCount(); i++) {
                minutes.add(slices.getEntryForIndex(i).getY());
            }
        }
        return minutes;
    }

    /** A slice of about the minutes (a record's end minute is painted too). */
    private static boolean hasSlice(PieChart pie, int minutes) {
        for (float slice : sliceMinutes(pie)) {
            // One minute of tolerance, so a slice of 59 to 61 counts for 60.
            if (Math.abs(slice - minutes) <= 1) {
                return true;
            }
        }
        return false;
    }

    private static PieChart pieOf(Fragment page) {
        return page.getView().findViewById(R.id.pieChart);
    }

    /**
     * Measures and lays out the view at exactly 5 by height pixels and draws it into an ARGB
     * bitmap; the tests sample column 2, the middle one.
     */
    private static Bitmap drawn(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(5, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 5, height);
        Bitmap bitmap = Bitmap.createBitmap(5, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
