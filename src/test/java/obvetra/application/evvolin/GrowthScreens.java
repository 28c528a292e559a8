package obvetra.application.evvolin;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.GrowthData;

import static org.junit.Assert.assertTrue;

/** What the growth tests share: the growth report's labs switch, accounts with weighed babies, the growth chart's pages. */
class GrowthScreens {

    /** Turns the labs switch for the growth report on in Settings, as a person does. */
    static void enableGrowthReport(Host host, Activity from) {
        SettingsActivity settings = host.openSettings(from);
        Host.clickPreference(settings, R.string.pref_key_labs_setting);
        host.settle();
        Host.clickPreference(settings, R.string.pref_key_labs_enable_growth_report);
        host.back();
        host.back();
        host.waitFor(EvvoLin.class);
    }

    /**
     * An account made as Accounts.createWithBaby makes it, with this baby and its weights on the
     * given age days (the birth day is day 1, the baby daysOld days old), and any further babies;
     * then signed out.
     */
    static void account(String email, BabyProfile baby, int daysOld, int[] days, float[] kgs, BabyProfile... siblings) {
        Accounts.signUp(email, "Parent of " + baby.getName());
        String babyId = Accounts.addBaby(baby);
        for (int i = 0; i < days.length; i++) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, days[i] - 1 - daysOld);
            GrowthData growth = new GrowthData();
            growth.setWeight(new GrowthData.ValueWithUnit(kgs[i], "kg"));
            assertTrue("growth", Diary.createGrowth(new CreateGrowthParams(babyId,
                    BackendUtil.getISO8601StringFromDate(date.getTime()), days[i], "US", "en", growth)).isOk());
        }
        for (BabyProfile sibling : siblings) {
            Accounts.addBaby(sibling);
        }
        Accounts.signOut();
    }

    /** The chart of the page the growth chart shows, once its data is drawn. */
    static LineChart shownChart(GrowthStatChartActivity chart) {
        int current = ((ViewPager) chart.findViewById(R.id.view_pager)).getCurrentItem();
        LineChart[] shown = new LineChart[1];
        Host.waitUntil("the chart of page " + current, () -> {
            for (Fragment f : chart.getSupportFragmentManager().getFragments()) {
                if (f instanceof GrowthStatChartFragment && f.getView() != null && f.getArguments().getInt("type") == current) {
                    shown[0] = (LineChart) ((ViewGroup) f.getView().findViewById(R.id.chartLayout)).getChildAt(0);
                }
            }
            return shown[0] != null && shown[0].getLineData() != null;
        });
        return shown[0];
    }
}
