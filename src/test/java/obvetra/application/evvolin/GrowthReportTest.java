/*
 * Robolectric tests turn on the growth report with enableGrowthReport and then check what it and
 * the growth chart show. The first test saves a weight and a height through the report's growth
 * dialog and reads them back from the weight, height and BMI tabs of GrowthStatChartActivity. The
 * second test builds accounts with GrowthScreens.account, signs in as one baby's parent, records
 * sleep and a weight, and checks the birth-weight group, the chart lines and the sleep figures.
 * The third test expects the report to close with a toast for an unborn baby and for one born
 * today. assertEntries compares chart points in kilograms after converting them to the unit shown.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.SettingLayout;

import static obvetra.application.evvolin.Accounts.baby;
import static obvetra.application.evvolin.GrowthScreens.account;
import static obvetra.application.evvolin.GrowthScreens.enableGrowthReport;
import static obvetra.application.evvolin.GrowthScreens.shownChart;
import static obvetra.application.evvolin.Host.drawer;
import static org.junit.Assert.assertEquals;

/**
 * The growth report (a labs feature: every test turns it on in Settings first), and the growth
 * dialog on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthReportTest {
    /**
     * A baby made 30 days old is on chart day 31 today, because the birth day is day 1.
     */
    private static final int DAYS_OLD = 30;

    @Test
    public void aMeasurementSavedFromTheGrowthDialogAppearsInTheGrowthChart() {
        // Called before anything is set up, so the day counts in the test are taken at the time it
        // sets.
        Host.aboutNoon();
        Host host = new Host();
        enableGrowthReport(host, Accounts.mainScreen(host, "Tomi"));
        GrowthReportActivity report = host.openFromDrawer(host.top(), R.id.growth_report, GrowthReportActivity.class);
        Host.tap(report.findViewById(R.id.btInputGrowth));
        Dialog input = ShadowDialog.getLatestDialog();
        ((SettingLayout) input.findViewById(R.id.sWeight)).setEditString("9.8");
        ((SettingLayout) input.findViewById(R.id.sHeight)).setEditString("21.5");
        Host.tap(input.findViewById(R.id.btDone));
        // The dialog closes only after the measurement is saved, so its closing marks the save.
        Host.waitUntil("the growth dialog closes after saving", () -> !input.isShowing());

        GrowthStatChartActivity chart = host.openFromDrawer(host.top(), R.id.growth_chart, GrowthStatChartActivity.class);
        Host.tab(chart, chart.getString(R.string.weight));
        ILineDataSet baby = shownChart(chart).getLineData().getDataSetByIndex(0);
        Host.picture(chart, "target/growth-chart.png");
        assertEquals("Tomi", baby.getLabel());
        // The days since birth are mapped to the day used on the chart, and the single weight
        // point must sit on that day.
        int today = SettingsUtil.getInstance().getGrowthDayForUI((int) EvvoLinUtils.getDaysFromBirth(
                BabyListManager.getInstance().getCurrentBabyId()));
        assertEquals(1, baby.getEntryCount());
        assertEquals(today, baby.getEntryForIndex(0).getX(), 0);
        assertEquals(9.8f, baby.getEntryForIndex(0).getY(), 0.01f);

        Host.tab(chart, chart.getString(R.string.height));
        ILineDataSet height = shownChart(chart).getLineData().getDataSetByIndex(0);
        assertEquals(21.5f, height.getEntryForIndex(0).getY(), 0.01f);

        // BMI from 9.8 lb (4.45 kg) and 21.5 in (54.61 cm), with the US units shown.
        Host.tab(chart, chart.getString(R.string.obesity));
        ILineDataSet bmi = shownChart(chart).getLineData().getDataSetByIndex(0);
        assertEquals(1, bmi.getEntryCount());
        // 9.8 lb is about 4.45 kg and 21.5 in is 0.5461 m, so the BMI is 4.45 / 0.2982, about
        // 14.9.
        assertEquals(UnitUtils.fromLbToKg(9.8f) / (float) Math.pow(UnitUtils.fromInchToCm(21.5f) / 100, 2),
                bmi.getEntryForIndex(0).getY(), 0.01f);
    }

    @Test
    public void theReportShowsTheBabyAgainstTheGroupOfItsBirthWeight() {
        Host.aboutNoon();
        // Two boys whose birth weights lie within 0.25 kg of 2.9 kg, and one outside the group.
        int today = DAYS_OLD + 1;
        // Peer A and Peer B were born at 2.8 and 3.0 kg, inside 2.9 plus or minus 0.25 kg. Each
        // has a weight on day 10 and on today's day.
        account(Accounts.newEmail("peer"), baby("Peer A", Baby.SEX_TYPE_BOY, DAYS_OLD, 2.8f), DAYS_OLD, new int[]{10, today}, new float[]{3.2f, 4.6f});
        account(Accounts.newEmail("peer"), baby("Peer B", Baby.SEX_TYPE_BOY, DAYS_OLD, 3.0f), DAYS_OLD, new int[]{10, today}, new float[]{3.6f, 4.8f});
        // At 3.6 kg this boy falls outside the 2.65 to 3.15 kg group, so his 5.9 kg on day 10 must
        // not affect the means.
        account(Accounts.newEmail("other"), baby("Other", Baby.SEX_TYPE_BOY, DAYS_OLD, 3.6f), DAYS_OLD, new int[]{10}, new float[]{5.9f});
        String email = Accounts.newEmail("parent");
        // Noa starts with only a birth weight, so his line has a point on day 1 and later one on
        // today's day.
        account(email, baby("Noa", Baby.SEX_TYPE_BOY, DAYS_OLD, 2.9f), DAYS_OLD, new int[0], new float[0]);

        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        // Slept 7 hours yesterday: an hour a day over the report's week, for Noa and for the group, where Noa alone has records.
        StatisticsTest.record(main, ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY,
                StatisticsTest.yesterday(9, 0), 420, 0);
        // The sleep record is synced to the server first, so it can count in the group figures as
        // well.
        RecordScreens.syncFromMainScreen(main);
        enableGrowthReport(host, main);
        GrowthReportActivity report = host.openFromDrawer(host.top(), R.id.growth_report, GrowthReportActivity.class);
        // Weighed today: 8.8 lb (3.99 kg), where the group (with Noa) weighs 4.46 kg on average.
        Host.tap(report.findViewById(R.id.btInputGrowth));
        Dialog input = ShadowDialog.getLatestDialog();
        ((SettingLayout) input.findViewById(R.id.sWeight)).setEditString("8.8");
        Host.tap(input.findViewById(R.id.btDone));
        // The status text changes to attention only after the report recomputes with the new
        // weight, so the wait covers both the save and the refresh.
        Host.waitUntil("the report after the new weight", () -> !input.isShowing()
                && report.getString(R.string.growth_report_status_attention).equals(text(report, R.id.tvStatus)));
        Host.picture(report, "target/growth-report.png");

        // The group range is 2.9 plus or minus 0.25 kg, shown in pounds with two decimals.
        assertEquals(String.format("%.2f lb ~ %.2f lb", UnitUtils.fromKgToLb(2.65f), UnitUtils.fromKgToLb(3.15f)),
                text(report, R.id.groupTitle));
        assertEquals(report.getString(R.string.tr_generic_boyBaby), text(report, R.id.groupGender));
        LineChart chart = report.findViewById(R.id.chartLayout);
        ILineDataSet group = chart.getLineData().getDataSetByIndex(0);
        ILineDataSet baby = chart.getLineData().getDataSetByIndex(1);
        assertEquals(report.getString(R.string.group_legend), group.getLabel());
        assertEquals("Noa", baby.getLabel());
        // The group's mean on the birth day, on day 10 and today; the boy outside it is left out.
        float noaKg = UnitUtils.fromLbToKg(8.8f);
        // On day 1 the mean is (2.8 + 3.0 + 2.9) / 3 = 2.9. On day 10 only the two peers have a
        // weight, so it is (3.2 + 3.6) / 2 = 3.4. Today Noa's 3.99 kg joins them, giving about
        // 4.46.
        assertEntries(group, new float[]{1, 10, today}, new float[]{2.9f, 3.4f, (4.6f + 4.8f + noaKg) / 3});
        assertEntries(baby, new float[]{1, today}, new float[]{2.9f, noaKg});
        List<String> sleep = Host.texts(report.findViewById(R.id.statTotalSleep));
        // The "1 hour and 0 minutes" text must appear twice, once for Noa and once for the group.
        assertEquals(sleep.toString(), 2, Collections.frequency(sleep, report.getString(R.string.n_hours_and_n_minutes, 1, 0)));
    }

    @Test
    public void theReportRefusesABabyNotYetBornAndOneBornToday() {
        String email = Accounts.newEmail("expecting");
        BabyProfile unborn = baby("Bump", Baby.SEX_TYPE_BOY, 0, 0);
        unborn.setWas_born(false);
        // The due date is 60 days ahead, in the yyyyMMdd form the profile uses.
        unborn.setDue_date(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 60 * 86400000L)));
        // One account holds both babies, and selectBaby switches between them on the same main
        // screen.
        account(email, unborn, 0, new int[0], new float[0], baby("Newborn", Baby.SEX_TYPE_BOY, 0, 3.3f));
        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        enableGrowthReport(host, main);

        Accounts.selectBaby(main, "Bump");
        drawer(main, R.id.growth_report);
        // The report closes by itself, so the wait settles the host on each try until the main
        // screen is back on top.
        Host.waitUntil("the report closes", () -> {
            host.settle();
            return host.top() == main;
        });
        assertEquals(main.getString(R.string.fail_not_invalid_growth_report_not_was_born), ShadowToast.getTextOfLatestToast());

        Accounts.selectBaby(main, "Newborn");
        drawer(main, R.id.growth_report);
        Host.waitUntil("the report closes", () -> {
            host.settle();
            return host.top() == main;
        });
        assertEquals(main.getString(R.string.fail_not_invalid_growth_report_days), ShadowToast.getTextOfLatestToast());
    }

    private static void assertEntries(ILineDataSet line, float[] days, float[] kgs) {
        // Each line must have as many points as there are expected days.
        assertEquals(line.getLabel() + " points", days.length, line.getEntryCount());
        for (int i = 0; i < days.length; i++) {
            Entry e = line.getEntryForIndex(i);
            assertEquals(line.getLabel() + " day", days[i], e.getX(), 0);
            // Expected weights are given in kilograms and converted to the displayed unit; days
            // must match exactly, weights within 0.01.
            assertEquals(line.getLabel() + " on day " + days[i], UnitUtils.convertWeightValue(kgs[i], "kg"), e.getY(), 0.01f);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
