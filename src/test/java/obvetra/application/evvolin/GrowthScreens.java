package obvetra.application.evvolin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.UserProfile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the growth tests share: the drawer, accounts with weighed babies, the growth chart's pages. */
class GrowthScreens {

    /** A tap on the drawer's item. */
    static void drawer(Activity screen, int itemId) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        assertTrue("the drawer offers " + screen.getResources().getResourceEntryName(itemId),
                nav.getMenu().findItem(itemId).isVisible());
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
    }

    /** Turns the labs switch for the growth report on in Settings, as a person does. */
    static void enableGrowthReport(Host host, Activity from) {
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

    static BabyProfile baby(String name, String sex, int daysOld, float birthKg) {
        BabyProfile baby = new BabyProfile();
        baby.setName(name);
        String birthday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysOld * 86400000L));
        baby.setBirthday(birthday);
        baby.setDue_date(birthday);
        baby.setWas_born(true);
        baby.setGender(sex);
        baby.setRelation(Baby.RELATION_TYPE_MOTHER);
        baby.setTz("UTC");
        if (birthKg > 0) {
            baby.setGrowthDataWeight(birthKg, "kg");
        }
        return baby;
    }

    /**
     * An account made as Accounts.createWithBaby makes it, with this baby and its weights on the
     * given age days (the birth day is day 1, the baby daysOld days old), and any further babies;
     * then signed out.
     */
    static void account(String email, BabyProfile baby, int daysOld, int[] days, float[] kgs, BabyProfile... siblings) {
        Host.server();
        assertTrue("sign-up", Auth.signUpByEmail(email, Accounts.PASSWORD, "UTC").isOk());
        UserProfile profile = User.getUserProfile().getData().toUserProfile();
        profile.setNickname("Parent of " + baby.getName());
        assertTrue("profile", User.updateUserProfile(profile).isOk());
        String babyId = Baby.createBabyInfo(baby).getData();
        assertNotNull("baby", babyId);
        for (int i = 0; i < days.length; i++) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, days[i] - 1 - daysOld);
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

    /** The growth chart's tab with the title. */
    static View tab(GrowthStatChartActivity chart, int title) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chart.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (Host.texts(tabs.getChildAt(i)).contains(chart.getString(title))) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + chart.getString(title));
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
