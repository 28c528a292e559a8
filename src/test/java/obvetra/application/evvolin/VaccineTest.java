/*
 * Tests the vaccine screen as reached from the main screen's drawer. `openFromDrawer` waits for
 * sync progress and closes the first-use notice. `row` finds a dose by vaccine id and index in the
 * schedule fragment's RecyclerView and scrolls it into view. Expected dates come from
 * Accounts.birthday(DAYS_OLD) through `monthsAfter`. Reminders are read from the AlarmManager of
 * the context held by the VaccineListProvider singleton, found by reflection, because it can
 * differ from the current test's application. A second sign-in or a start from a notification runs
 * in a new Host.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vaccinations from the main screen's drawer: the schedules, a dose marked as given and synced to
 * a second sign-in, a reminder and its notification, and the baby switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccineTest {
    /**
     * The age in days given to every test baby; birthday(DAYS_OLD) gives the matching birth date
     * for the expected dates.
     */
    private static final int DAYS_OLD = 75;

    @Test
    public void theUsAndKoreanSchedulesListTheirVaccinesForTheBabysAge() {
        Host host = new Host();
        VaccineActivity vaccine = openFromDrawer(host, Accounts.mainScreen(host, Accounts.newEmail("lists"), "Yuna", DAYS_OLD));

        // At 75 days the schedule opens at the next doses, those of 4 months; the status tab holds
        // every group of the list.
        List<String> us = Host.texts(vaccine);
        assertEquals(us.toString(), "Rotavirus (dose 2)", firstDose(us));
        // The date four months after the birth must appear among the shown texts.
        assertTrue(us.toString(), us.contains(EvvoLinUtils.getDateOnlyString(monthsAfter(Accounts.birthday(DAYS_OLD), 4))));
        assertTrue(us.toString(), us.contains("Respiratory syncytial virus (RSV)"));
        assertFalse(us.toString(), us.contains("BCG"));

        // The list choice in the menu: the Korean schedule.
        Host.menu(vaccine, R.id.ID_SELECT_LIST);
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView lists = choice.findViewById(R.id.listView);
        // The Korean entry's index among the dialog list's texts is used as the position for the
        // item click.
        int korea = Host.texts(lists).indexOf(vaccine.getString(R.string.vaccine_select_kr_list));
        lists.performItemClick(lists.getChildAt(korea), korea, 0);
        Host.tap(choice.findViewById(R.id.btOk));
        // Switching lists syncs; the status tab is reopened and laid out before its texts are
        // read.
        settleSync(host);
        Host.tab(vaccine, vaccine.getString(R.string.vaccine_status));
        frame();

        List<String> kr = Host.texts(vaccine);
        assertEquals(kr.toString(), "DTaP (dose 2)", firstDose(kr));
        assertTrue(kr.toString(), kr.contains(EvvoLinUtils.getDateOnlyString(monthsAfter(Accounts.birthday(DAYS_OLD), 4))));
        assertTrue(kr.toString(), kr.contains("BCG"));
        assertFalse(kr.toString(), kr.contains("Respiratory syncytial virus (RSV)"));
    }

    @Test
    public void aDoseMarkedAsGivenWithDateAndMemoIsSyncedToASecondSignIn() {
        Host host = new Host();
        String email = Accounts.newEmail("shot");
        VaccineActivity vaccine = openFromDrawer(host, Accounts.mainScreen(host, email, "Dami", DAYS_OLD));
        String babyId = BabyListManager.getInstance().getCurrentBabyId();

        // The dose of 2 months, given three days late.
        Host.tap(row(vaccine, "dtap", 1));
        Dialog status = ShadowDialog.getLatestDialog();
        Host.tap(status.findViewById(R.id.viShot));
        // The date setting opens a date picker in an AlertDialog.
        Host.tap(status.findViewById(R.id.sDate).findViewById(R.id.tvSetting));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar given = Calendar.getInstance();
        // Two months after birth plus three days, e.g. a birth on January 10 gives March 13.
        given.setTimeInMillis(monthsAfter(Accounts.birthday(DAYS_OLD), 2));
        given.add(Calendar.DAY_OF_YEAR, 3);
        // The picker takes a zero-based month, the same as Calendar.MONTH.
        Host.find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(given.get(Calendar.YEAR), given.get(Calendar.MONTH), given.get(Calendar.DAY_OF_MONTH));
        Host.tap(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        ((EditText) status.findViewById(R.id.etMemo)).setText("left thigh, no fever");
        Host.tap(status.findViewById(R.id.btOk));
        settleSync(host);

        String givenDay = EvvoLinUtils.getDateStringWithWeekDay(given.getTimeInMillis());
        List<String> shown = Host.texts(row(vaccine, "dtap", 1));
        assertTrue(shown.toString(), shown.contains("Given") && shown.contains(givenDay) && shown.contains("left thigh, no fever"));
        // A hidden dirty mark means the status has been uploaded.
        assertEquals("synced", View.GONE, row(vaccine, "dtap", 1).findViewById(R.id.ivDirty).getVisibility());
        BackendResult<VaccineItemResult[]> kept = Vaccine.getVaccineStatusList(babyId, "US");
        assertEquals(1, kept.getData().length);
        assertEquals("shot", kept.getData()[0].getStatus());
        // The server's shot_millis holds seconds, the given time's millis divided by 1000.
        assertEquals(given.getTimeInMillis() / 1000, (long) kept.getData()[0].getShot_millis());

        // Signed out with the local data gone, as on another phone, then signed in again: the
        // first sync brings the dose back.
        Accounts.signOut();
        // A new Host for the screens of the second sign-in.
        Host second = new Host();
        vaccine = openFromDrawer(second, Accounts.signInFromStart(second, email));
        shown = Host.texts(row(vaccine, "dtap", 1));
        assertTrue(shown.toString(), shown.contains("Given") && shown.contains(givenDay) && shown.contains("left thigh, no fever"));
    }

    @Test
    public void aDoseWithAnAlarmNotifiesAndTheNotificationOpensTheVaccineScreen() throws Exception {
        Host host = new Host();
        VaccineActivity vaccine = openFromDrawer(host, Accounts.mainScreen(host, Accounts.newEmail("alarm"), "Hana", DAYS_OLD));

        // A reminder for the dose of 12 months, at the start of its day.
        Host.tap(row(vaccine, "mmr", 1));
        Dialog status = ShadowDialog.getLatestDialog();
        // Only the alarm option is set before saving, without marking the dose as given.
        Host.tap(status.findViewById(R.id.viAlarm));
        Host.tap(status.findViewById(R.id.btOk));
        settleSync(host);
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(vaccine.getString(R.string.vaccine_alarm_set_title)));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) appContextOfSingletons().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm goes off at midnight of the day twelve months after birth.
        assertEquals(monthsAfter(Accounts.birthday(DAYS_OLD), 12), alarms.get(0).getTriggerAtMs());

        // It goes off.
        alarms.get(0).operation.send();
        Host.run(200);
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Vaccination reminder: MMR (dose 1)", shadowOf(posted.get(0)).getContentTitle().toString());

        // A tap on it opens the vaccine screen at that dose.
        posted.get(0).contentIntent.send();
        Host fromNotification = new Host();
        fromNotification.start(shadowOf(app).getNextStartedActivity());
        VaccineActivity opened = fromNotification.waitFor(VaccineActivity.class);
        frame();
        assertEquals("MMR (dose 1)", firstDose(Host.texts(opened)));
    }

    @Test
    public void switchingTheBabySwitchesTheStatus() {
        // Jiho has the dose of 2 months given, Sora nothing yet.
        String email = Accounts.newEmail("two");
        // Jiho's account and dose are set up through the backend before any screen is started.
        Accounts.createWithBaby(email, "Jiho", DAYS_OLD);
        BackendApi.forceLoginByEmail(email, Accounts.PASSWORD);
        String jiho = BabyListManager.getInstance().getCurrentBabyId();
        long given = monthsAfter(Accounts.birthday(DAYS_OLD), 2);
        // The dose is saved on the server as given with the memo "at the clinic" at two months.
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1, jiho, "US", "dtap", 1,
                "shot", "at the clinic", given, 0, System.currentTimeMillis()))).isOk());
        Accounts.addBaby(Accounts.baby("Sora", Baby.SEX_TYPE_GIRL, 90, 3.2f));
        Accounts.signOut();

        Host host = new Host();
        VaccineActivity vaccine = openFromDrawer(host, Accounts.signInFromStart(host, email));
        // The picture opens the list and a second tap closes it again.
        Host.tap(vaccine.findViewById(R.id.babyIcon));
        Host.tap(vaccine.findViewById(R.id.babyIcon));
        assertEquals(View.GONE, vaccine.findViewById(R.id.baby_change_list_content).getVisibility());
        // Jiho, Sora, Jiho checks that the status is reloaded in both directions; the switch is
        // skipped when the baby is already current.
        for (String baby : new String[]{"Jiho", "Sora", "Jiho"}) {
            if (!baby.equals(BabyListManager.getInstance().getCurrentBabyListItem().getBabyName())) {
                switchBaby(host, vaccine, baby);
            }
            List<String> shown = Host.texts(row(vaccine, "dtap", 1));
            if (baby.equals("Jiho")) {
                assertTrue(shown.toString(), shown.contains("Given") && shown.contains("at the clinic"));
            } else {
                // Sora has no status, so the row reads "Not scheduled" without Jiho's memo.
                assertTrue(shown.toString(), shown.contains("Not scheduled") && !shown.contains("at the clinic"));
            }
        }
    }

    @Test
    public void aReminderOfOneBabyIsNotSetForTheNextBabyShown() throws Exception {
        // Hana gets a reminder for the dose of 12 months; her sister Sora has none.
        String email = Accounts.newEmail("sisters");
        Accounts.createWithBaby(email, "Hana", DAYS_OLD);
        Accounts.addBabyTo(email, Accounts.baby("Sora", Baby.SEX_TYPE_GIRL, 90, 3.2f));
        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        // Which baby is current after the sign-in is not fixed, so Hana is picked when needed.
        if (!"Hana".equals(BabyListManager.getInstance().getCurrentBabyListItem().getBabyName())) {
            switchBaby(host, main, "Hana");
        }
        String hana = BabyListManager.getInstance().getCurrentBabyId();
        VaccineActivity vaccine = openFromDrawer(host, main);
        Host.tap(row(vaccine, "mmr", 1));
        Dialog status = ShadowDialog.getLatestDialog();
        Host.tap(status.findViewById(R.id.viAlarm));
        Host.tap(status.findViewById(R.id.btOk));
        settleSync(host);
        host.back();
        host.waitFor(EvvoLin.class);

        // Sora on the main screen, then her vaccinations: Hana's reminder stays hers alone.
        switchBaby(host, main, "Sora");
        String sora = BabyListManager.getInstance().getCurrentBabyId();
        openFromDrawer(host, main);
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) appContextOfSingletons().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        List<String> babies = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Each alarm's PendingIntent keeps the intent it was made with; its "extra_baby_id"
            // tells whose reminder it is.
            babies.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("extra_baby_id"));
        }
        assertTrue(babies.toString(), babies.contains(hana) && !babies.contains(sora));
    }

    /** The baby picture on the toolbar, then the baby's row in the list it opens. */
    private static void switchBaby(Host host, BabyChangeActivity screen, String name) {
        Host.tap(screen.findViewById(R.id.babyIcon));
        frame();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.baby_change_list_content).getVisibility());
        ListView babies = screen.findViewById(R.id.baby_change_list);
        int position = Host.texts(babies).indexOf(name);
        // The position is passed as both the position and the id of the clicked item.
        babies.performItemClick(babies.getChildAt(position), position, position);
        settleSync(host);
        // The switch counts only if BabyListManager now has the baby as current.
        assertEquals(name, BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    /** The drawer item, as a person picks it on the main screen; the notice shown on first use is closed. */
    private static VaccineActivity openFromDrawer(Host host, EvvoLin main) {
        VaccineActivity vaccine = host.openFromDrawer(main, R.id.nav_vaccine, VaccineActivity.class);
        settleSync(host);
        Host.closeNotice();
        return vaccine;
    }

    /** Waits until no sync or upload shows its progress. */
    private static void settleSync(Host host) {
        Host.waitUntil("the sync", () -> {
            host.settle();
            // Any showing ProgressDialog means a sync or upload is still running, so the check is
            // repeated.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        frame();
    }

    /** The first dose the schedule shows, e.g. "DTaP (dose 2)". */
    private static String firstDose(List<String> texts) {
        for (String text : texts) {
            // Returns the first text ending in "(dose n)"; with none it returns null and the
            // caller's assertEquals fails, showing the texts.
            if (text.matches(".* \\(dose \\d+\\)")) {
                return text;
            }
        }
        return null;
    }

    /**
     * Robolectric makes a new Application for each test, while the app's singletons (the vaccine
     * list provider among them) keep the one they were first made with; reminders are set through it.
     */
    private static Context appContextOfSingletons() throws Exception {
        java.lang.reflect.Field context = VaccineListProvider.class.getDeclaredField("mCtx");
        context.setAccessible(true);
        // Reads the private `mCtx` field of the provider instance to reach the context the
        // singletons use.
        return (Context) context.get(VaccineListProvider.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Lets the screen lay itself out. */
    private static void frame() {
        // Runs the main looper's tasks due within the next 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The schedule's row of the dose, scrolled into view as a person would. */
    private static View row(VaccineActivity vaccine, String vaccineId, int index) {
        RecyclerView list = null;
        // The schedule's RecyclerView is taken from the VaccineListFragment among the activity's
        // fragments.
        for (Fragment fragment : vaccine.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VaccineListFragment) {
                list = fragment.getView().findViewById(R.id.vaccineRecycler);
            }
        }
        VaccineListFragment.VaccineListAdapter adapter = (VaccineListFragment.VaccineListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VaccineListItem item = adapter.getItem(i);
            if (vaccineId.equals(item.getVaccine_id()) && item.getIndex() == index) {
                // A row gets a view holder only once it is bound, hence the scroll and the frame
                // before the lookup.
                list.scrollToPosition(i);
                frame();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for " + vaccineId + " " + index);
    }

    /** Midnight of the day the given number of months after the birthday. */
    private static long monthsAfter(String birthday, int months) {
        Calendar day = Calendar.getInstance();
        try {
            // The birthday is a yyyyMMdd string; a parse failure fails the test.
            day.setTime(new SimpleDateFormat("yyyyMMdd").parse(birthday));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
        // Adding months keeps the day of the month where it can and clamps it otherwise, e.g.
        // January 31 plus one month gives the last day of February.
        day.add(Calendar.MONTH, months);
        return day.getTimeInMillis();
    }
}
