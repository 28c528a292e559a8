package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The growth report (a labs feature: every test turns it on in Settings first), and the growth
 * dialog on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthReportTest {
    private static final int DAYS_OLD = 30;

    @Test
    public void aMeasurementSavedFromTheGrowthDialogAppearsInTheGrowthChart() {
        Host host = new Host();
        enableGrowthReport(host, Accounts.mainScreen(host, "Tomi"));
        drawer(host.top(), R.id.growth_report);
        GrowthReportActivity report = host.waitFor(GrowthReportActivity.class);
        Host.tap(report.findViewById(R.id.btInputGrowth));
        Dialog input = ShadowDialog.getLatestDialog();
        ((SettingLayout) input.findViewById(R.id.sWeight)).setEditString("9.8");
        ((SettingLayout) input.findViewById(R.id.sHeight)).setEditString("21.5");
        Host.tap(input.findViewById(R.id.btDone));
        Host.waitUntil("the growth dialog closes after saving", () -> !input.isShowing());

        drawer(host.top(), R.id.growth_chart);
        GrowthStatChartActivity chart = host.waitFor(GrowthStatChartActivity.class);
        Host.tap(tab(chart, R.string.weight));
        ILineDataSet baby = shownChart(chart).getLineData().getDataSetByIndex(0);
        Host.picture(chart, "target/growth-chart.png");
        assertEquals("Tomi", baby.getLabel());
        int today = SettingsUtil.getInstance().getGrowthDayForUI((int) EvvoLinUtils.getDaysFromBirth(
                BabyListManager.getInstance().getCurrentBabyId()));
        assertEquals(1, baby.getEntryCount());
        assertEquals(today, baby.getEntryForIndex(0).getX(), 0);
        assertEquals(9.8f, baby.getEntryForIndex(0).getY(), 0.01f);

        Host.tap(tab(chart, R.string.height));
        ILineDataSet height = shownChart(chart).getLineData().getDataSetByIndex(0);
        assertEquals(21.5f, height.getEntryForIndex(0).getY(), 0.01f);
    }

    @Test
    public void theReportShowsTheBabyAgainstTheGroupOfItsBirthWeight() {
        // Two boys whose birth weights lie within 0.25 kg of 2.9 kg, and one outside the group.
        int today = DAYS_OLD + 1;
        account(Accounts.newEmail("peer"), boy("Peer A", DAYS_OLD, 2.8f), new int[]{10, today}, new float[]{3.2f, 4.6f});
        account(Accounts.newEmail("peer"), boy("Peer B", DAYS_OLD, 3.0f), new int[]{10, today}, new float[]{3.6f, 4.8f});
        account(Accounts.newEmail("other"), boy("Other", DAYS_OLD, 3.6f), new int[]{10}, new float[]{5.9f});
        String email = Accounts.newEmail("parent");
        account(email, boy("Noa", DAYS_OLD, 2.9f), new int[0], new float[0]);

        Host host = new Host();
        enableGrowthReport(host, Accounts.signInFromStart(host, email));
        drawer(host.top(), R.id.growth_report);
        GrowthReportActivity report = host.waitFor(GrowthReportActivity.class);
        // Weighed today: 8.8 lb (3.99 kg), where the group (with Noa) weighs 4.46 kg on average.
        Host.tap(report.findViewById(R.id.btInputGrowth));
        Dialog input = ShadowDialog.getLatestDialog();
        ((SettingLayout) input.findViewById(R.id.sWeight)).setEditString("8.8");
        Host.tap(input.findViewById(R.id.btDone));
        Host.waitUntil("the report after the new weight", () -> !input.isShowing()
                && report.getString(R.string.growth_report_status_attention).equals(text(report, R.id.tvStatus)));
        Host.picture(report, "target/growth-report.png");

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
        assertEntries(group, new float[]{1, 10, today}, new float[]{2.9f, 3.4f, (4.6f + 4.8f + noaKg) / 3});
        assertEntries(baby, new float[]{1, today}, new float[]{2.9f, noaKg});
    }

    @Test
    public void theReportRefusesABabyNotYetBornAndOneBornToday() {
        String email = Accounts.newEmail("expecting");
        BabyProfile unborn = boy("Bump", 0, 0);
        unborn.setWas_born(false);
        unborn.setDue_date(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 60 * 86400000L)));
        account(email, unborn, new int[0], new float[0], boy("Newborn", 0, 3.3f));
        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        enableGrowthReport(host, main);

        selectBaby(main, "Bump");
        drawer(main, R.id.growth_report);
        Host.waitUntil("the report closes", () -> {
            host.settle();
            return host.top() == main;
        });
        assertEquals(main.getString(R.string.fail_not_invalid_growth_report_not_was_born), ShadowToast.getTextOfLatestToast());

        selectBaby(main, "Newborn");
        drawer(main, R.id.growth_report);
        Host.waitUntil("the report closes", () -> {
            host.settle();
            return host.top() == main;
        });
        assertEquals(main.getString(R.string.fail_not_invalid_growth_report_days), ShadowToast.getTextOfLatestToast());
    }

    /** Picks the baby in the main screen's toolbar list of babies. */
    private static void selectBaby(EvvoLin main, String name) {
        Host.tap(main.findViewById(R.id.babyIcon));
        ListView babies = main.findViewById(R.id.baby_change_list);
        for (int i = 0; i < babies.getAdapter().getCount(); i++) {
            Object item = babies.getAdapter().getItem(i);
            if (item instanceof BabyListItem && name.equals(((BabyListItem) item).getBabyName())) {
                babies.performItemClick(null, i, i);
                Host.run(100);
                assertEquals(name, BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
                return;
            }
        }
        throw new AssertionError("no baby " + name);
    }

    private static View tab(GrowthStatChartActivity chart, int title) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chart.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (Host.texts(tabs.getChildAt(i)).contains(chart.getString(title))) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + chart.getString(title));
    }

    /** The chart of the page the pager shows, once its data is drawn. */
    private static LineChart shownChart(GrowthStatChartActivity chart) {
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

    private static void assertEntries(ILineDataSet line, float[] days, float[] kgs) {
        assertEquals(line.getLabel() + " points", days.length, line.getEntryCount());
        for (int i = 0; i < days.length; i++) {
            Entry e = line.getEntryForIndex(i);
            assertEquals(line.getLabel() + " day", days[i], e.getX(), 0);
            assertEquals(line.getLabel() + " on day " + days[i], UnitUtils.convertWeightValue(kgs[i], "kg"), e.getY(), 0.01f);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static BabyProfile boy(String name, int daysOld, float birthKg) {
        BabyProfile baby = new BabyProfile();
        baby.setName(name);
        String birthday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysOld * 86400000L));
        baby.setBirthday(birthday);
        baby.setDue_date(birthday);
        baby.setWas_born(true);
        baby.setGender(Baby.SEX_TYPE_BOY);
        baby.setRelation(Baby.RELATION_TYPE_MOTHER);
        baby.setTz("UTC");
        if (birthKg > 0) {
            baby.setGrowthDataWeight(birthKg, "kg");
        }
        return baby;
    }

    /**
     * An account made as Accounts.createWithBaby makes it, with this baby and its weights on the
     * given age days (the birth day is day 1), and any further babies; then signed out.
     */
    private static void account(String email, BabyProfile baby, int[] days, float[] kgs, BabyProfile... siblings) {
        Host.server();
        assertTrue("sign-up", Auth.signUpByEmail(email, Accounts.PASSWORD, "UTC").isOk());
        UserProfile profile = User.getUserProfile().getData().toUserProfile();
        profile.setNickname("Parent of " + baby.getName());
        assertTrue("profile", User.updateUserProfile(profile).isOk());
        String babyId = Baby.createBabyInfo(baby).getData();
        assertNotNull("baby", babyId);
        for (int i = 0; i < days.length; i++) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, days[i] - 1 - DAYS_OLD);
            GrowthData growth = new GrowthData();
            growth.setWeight(new GrowthData.ValueWithUnit(kgs[i], "kg"));
            assertTrue("growth", Diary.createGrowth(new CreateGrowthParams(babyId,
                    BackendUtil.getISO8601StringFromDate(date.getTime()), days[i], "US", "en", growth)).isOk());
        }
        for (BabyProfile sibling : siblings) {
            assertNotNull("baby", Baby.createBabyInfo(sibling).getData());
        }
        BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), false, true, true, true);
    }

    /** Turns the labs switch for the growth report on in Settings, as a person does. */
    private static void enableGrowthReport(Host host, Activity from) {
        drawer(from, R.id.nav_settings);
        SettingsActivity settings = host.waitFor(SettingsActivity.class);
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        root.findPreference(settings.getString(R.string.pref_key_labs_setting)).performClick();
        host.settle();
        PreferenceFragmentCompat labs = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        labs.findPreference(settings.getString(R.string.pref_key_labs_enable_growth_report)).performClick();
        host.back();
        host.back();
        host.waitFor(EvvoLin.class);
    }

    private static void drawer(Activity screen, int itemId) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        assertTrue("the drawer offers " + screen.getResources().getResourceEntryName(itemId),
                nav.getMenu().findItem(itemId).isVisible());
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
    }
}
