/*
 * Drives the main screen through the quick-add buttons and checks the stopwatch panels those
 * buttons start. Each test builds its own Host and signs in with Accounts.mainScreen before
 * touching any view. A long press shows a panel and inserts a running record at row 0. `restart`
 * replaces the activity, so a test must look its views up again afterwards. Finishing a stopwatch
 * hides its panel and writes the record's end time, which the tests read back from
 * ActivityRecordDatabaseHelper by the record's temp id.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.DailyItemStopWatch.PumpStopWatchView;

import static obvetra.application.evvolin.RecordScreens.*;
import static org.junit.Assert.*;

/**
 * The stopwatch panels above the day's list: started by the quick-add buttons, kept across a
 * restart of the screen, and written into their record when they stop.
 */
@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {
    @Test
    public void aSleepStopwatchSurvivesARestartAndItsRunBecomesTheRecord() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ari");
        // Taken before the long press, so it is a lower bound for the run's start and lets the end
        // time be bounded from below.
        long pressed = System.currentTimeMillis();
        longPress(quickAddButton(main, "sleep"));
        View panel = main.findViewById(R.id.stopwatch_layout_for_sleep);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The long press has already inserted the running sleep record as the first row; its temp
        // id is kept to reread the stored record after the restart.
        DailyRecordItem started = record(main, 0);
        assertEquals("sleep", started.getType());
        // The start time shown before the restart; finding the same text afterwards shows the
        // panel resumed this run rather than starting a new one.
        String startShown = text(main, R.id.sleepStartTimeOnSL);

        // `restart` hands back a different EvvoLin instance, so the old `panel` view is stale and
        // is looked up again on the new screen.
        EvvoLin again = restart(host, main);
        main = again;
        panel = main.findViewById(R.id.stopwatch_layout_for_sleep);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The pattern's empty first branch also matches an empty text; the wait ends only once the
        // counter shows something other than empty, 0:00 or 0:01, which is what the end check
        // below relies on for its 2000 ms margin.
        Host.waitUntil("the sleep to count on", () -> !text(again, R.id.sleepTimeOnSL).matches("|0:00|0:01"));
        assertEquals(startShown, text(main, R.id.sleepStartTimeOnSL));

        Host.tap(main.findViewById(R.id.finishControlLayoutForSL));
        long finished = System.currentTimeMillis();
        assertEquals(View.GONE, panel.getVisibility());
        // Read from the database rather than from the list, so the check is on what was stored
        // when the stopwatch stopped.
        DailyRecordItem stopped = ActivityRecordDatabaseHelper.getInstance(main).getEventDataByTempId(started.getTempId());
        // The start stays the moment of the long press; only the end time is filled in.
        assertEquals(started.getMillis(), stopped.getMillis());
        assertTrue(stopped.getEndMillis() + " within " + pressed + ".." + finished,
                stopped.getEndMillis() >= pressed + 2000 && stopped.getEndMillis() <= finished);
        waitUntilUploaded(main);
    }

    @Test
    public void aBreastFeedingStopwatchKeepsItsSidesAcrossARestart() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Bo");
        longPress(quickAddButton(main, "breast_feeding"));
        View panel = main.findViewById(R.id.stopwatch_layout_for_mother_milk);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first tap names the side fed since the start; the next starts the other side.
        Host.tap(main.findViewById(R.id.rightControlLayout));
        Host.tap(main.findViewById(R.id.leftControlLayout));
        // A final copy for the lambda, since `main` is reassigned after the restart.
        EvvoLin before = main;
        Host.waitUntil("the left side to count", () -> !text(before, R.id.tvLeftSpentTime).matches("|0:00"));
        String left = text(main, R.id.tvLeftSpentTime);
        String right = text(main, R.id.tvRightSpentTime);
        // Tapping the left side pauses the right one, whose time is then frozen.
        assertEquals("Paused", text(main, R.id.tvRightSpentTimeMsg));

        // After the restart the left side runs on from where it was; the right side stays.
        EvvoLin after = restart(host, main);
        main = after;
        panel = main.findViewById(R.id.stopwatch_layout_for_mother_milk);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Compares the shown texts as strings, which orders same-shaped counters such as "0:03"
        // after "0:02"; the left side must have moved on past its value from before the restart.
        Host.waitUntil("the left side to run on", () -> text(after, R.id.tvLeftSpentTime).compareTo(left) > 0);
        // The paused right side must come back with exactly its old time.
        assertEquals(right, text(main, R.id.tvRightSpentTime));
        assertEquals("Paused", text(main, R.id.tvRightSpentTimeMsg));

        Host.tap(main.findViewById(R.id.finishControlLayout));
        assertEquals(View.GONE, panel.getVisibility());
        DailyRecordItem feed = record(main, 0);
        assertEquals("breast_feeding", feed.getType());
        assertTrue(feed.getEndMillis() > feed.getMillis());
    }

    @Test
    public void editingTheRunningRecordTakesItsTimesAndEndsTheStopwatch() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Cy");
        longPress(quickAddButton(main, "sleep"));
        // Lets 1200 ms pass, so the record handed to the editor has an end after its start.
        Host.run(1200);
        Host.tap(main.findViewById(R.id.detailControlLayoutForSL));
        EvvoLinEditActivity editor = host.waitFor(EvvoLinEditActivity.class);
        // The editor receives the running record as a Serializable extra under the key
        // "DailyRecordItem", with its end already filled in.
        DailyRecordItem handed = (DailyRecordItem) editor.getIntent().getSerializableExtra("DailyRecordItem");
        assertTrue(handed.getEndMillis() > handed.getMillis());
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        // The same `main` instance is checked, since no restart happened; saving the running
        // record also stopped its stopwatch.
        assertEquals(View.GONE, main.findViewById(R.id.stopwatch_layout_for_sleep).getVisibility());
        assertEquals(handed.getEndMillis(), record(main, 0).getEndMillis());
    }

    @Test
    public void withTheShortPressChosenAShortTapStartsTheStopwatchAndALongPressDoesNot() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Di");
        // Opens the stopwatch settings dialog and picks the short-touch mode before any quick-add
        // button is used.
        Host.menu(main, R.id.records_menu_stopwatch);
        Dialog settings = ShadowDialog.getLatestDialog();
        Host.press(settings.findViewById(R.id.rbShortTouch));
        Host.tap(settings.findViewById(R.id.btOk));

        // In this mode a long press only adds a row, leaving the dried milk panel hidden.
        longPress(quickAddButton(main, "dried_milk"));
        assertEquals(1, rows(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.stopwatch_layout_for_dry_milk).getVisibility());
        // A short tap now adds the second row and starts the sleep stopwatch.
        Host.tap(quickAddButton(main, "sleep"));
        assertEquals(2, rows(main).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stopwatch_layout_for_sleep).getVisibility());
    }

    @Test
    public void pumpingBothSidesAtOnceForAnHourEndsWhenItIsFinished() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Eda");
        longPress(quickAddButton(main, "pumping"));
        DailyRecordItem started = record(main, 0);
        // The pump panel is found as a view in the decor tree to reach its stopwatch object
        // directly.
        PumpStopWatchView pump = Host.find(main.getWindow().getDecorView(), PumpStopWatchView.class);
        // Started 61 minutes ago, then both sides at once since the start.
        pump.getStopWatchPump().startTime -= 61 * 60 * 1000L;
        Host.tap(pump.findViewById(R.id.bothAtOnceControlLayout));
        // The editor opened meanwhile gets the times so far; it is left without saving.
        Host.tap(pump.findViewById(R.id.detailControlLayout));
        EvvoLinEditActivity editor = host.waitFor(EvvoLinEditActivity.class);
        DailyRecordItem handed = (DailyRecordItem) editor.getIntent().getSerializableExtra("DailyRecordItem");
        // The end handed to the editor while the run goes on may not lie in the future.
        assertTrue(handed.getEndMillis() + " by " + System.currentTimeMillis(), handed.getEndMillis() <= System.currentTimeMillis());
        // Two back presses leave the editor without saving; the main screen is then waited for
        // before the pump panel is used again.
        host.back();
        host.back();
        host.waitFor(EvvoLin.class);
        Host.tap(pump.findViewById(R.id.finishControlLayout));
        long finished = System.currentTimeMillis();
        DailyRecordItem pumped = ActivityRecordDatabaseHelper.getInstance(main).getEventDataByTempId(started.getTempId());
        // After both sides at once, the stored position must be exactly the string BL=R.
        assertEquals("BL=R", pumped.getPosition());
        assertTrue(pumped.getEndMillis() + " by " + finished, pumped.getEndMillis() <= finished);
    }

    private static String text(EvvoLin main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The app starts its main screen anew, as after a restart. */
    private static EvvoLin restart(Host host, EvvoLin main) {
        // `Intent.makeRestartActivityTask` clears the task and starts EvvoLin as its new root, as
        // a fresh launch of the app would.
        main.startActivity(Intent.makeRestartActivityTask(new ComponentName(main, EvvoLin.class)));
        host.settle();
        EvvoLin again = host.waitFor(EvvoLin.class);
        // A different instance proves the screen was rebuilt; state must have come from storage,
        // not from the old activity.
        assertNotSame(main, again);
        return again;
    }
}
