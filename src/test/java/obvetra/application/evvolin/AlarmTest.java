/*
 * Drives the personal alarm through the app's screens under Robolectric, each test starting from a
 * fresh account with a baby signed in through Accounts.mainScreen and opening the alarm screen
 * from the drawer. A time is put into the DateTimePicker and the set button tapped; the results
 * are then read from Robolectric's shadow alarm manager and notification manager rather than from
 * the app. The first test fires the scheduled alarm and follows the message screen back to the
 * main screen. The second checks that a past time is refused, then replays the ongoing
 * notification's intent to reopen the screen and cancel.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal alarm: set from the drawer's alarm screen, it fires its notification and the
 * message screen, and its ongoing notification leads back to cancelling it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Ids under which the tests look up the two alarm notifications in the notification manager;
     * the set one must be gone once the fired one shows.
     */
    private static final int NOTIFICATION_ALARM_SET = 30011;
    private static final int NOTIFICATION_ALARM_FIRED = 30010;

    @Test
    public void anAlarmSetFromTheDrawerFiresItsNotificationAndMessageScreen() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Sora");
        AlarmMain alarmMain = host.openFromDrawer(main, R.id.register_alarm, AlarmMain.class);

        // Ninety minutes ahead cannot be refused as a past time, and a whole minute lets
        // triggerAtTime be compared for exact equality.
        long when = nextWholeMinute(90);
        ((DateTimePicker) alarmMain.findViewById(R.id.DateTimePicker)).setTimeInMillis(when);
        Host.tap(alarmMain.findViewById(R.id.SetDateTime));
        // A valid time closes the alarm screen back to the main screen, so waiting for it means
        // the tap's work has finished before anything is checked.
        host.waitFor(EvvoLin.class);

        // theAlarm also asserts that exactly one alarm aimed at Alarm is scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = theAlarm();
        assertEquals("the alarm is set for the chosen minute", when, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Notification set = notifications().getNotification(NOTIFICATION_ALARM_SET);
        assertNotNull("an ongoing notification tells of the alarm", set);
        assertTrue((set.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The time comes: the system fires what the app scheduled.
        Host.fire(alarm);

        Notification fired = notifications().getNotification(NOTIFICATION_ALARM_FIRED);
        assertNotNull("the alarm's notification", fired);
        assertEquals(app().getString(R.string.noti_of_evvolin_alarm), fired.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Firing must replace the ongoing notification, not add a second one beside it.
        assertNull("the set-alarm notification gives way", notifications().getNotification(NOTIFICATION_ALARM_SET));
        assertEquals(app().getString(R.string.it_is_the_time_you_set_for_alarm), ShadowToast.getTextOfLatestToast());

        // A first alarm shows full screen: the message screen says the time has come.
        AlarmMessageActivity message = host.waitFor(AlarmMessageActivity.class);
        assertEquals(View.VISIBLE, message.findViewById(R.id.AlarmMessageOK).getVisibility());
        assertTrue(Host.texts(message).contains(app().getString(R.string.it_is_the_time_you_set_for_alarm)));

        // "Run app" opens the main screen and clears the alarm's notification.
        Host.tap(message.findViewById(R.id.AlarmMessageRunApp));
        host.waitFor(EvvoLin.class);
        assertEquals("EvvoLin", host.toString());
        // Leaving through "Run app" must also remove the fired notification.
        assertNull(notifications().getNotification(NOTIFICATION_ALARM_FIRED));
    }

    @Test
    public void aPastTimeIsRefusedAndTheOngoingNotificationLeadsToCancellingTheAlarm() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Bomi");
        AlarmMain alarmMain = host.openFromDrawer(main, R.id.register_alarm, AlarmMain.class);
        DateTimePicker picker = alarmMain.findViewById(R.id.DateTimePicker);

        // Five minutes in the past, which the screen has to reject.
        picker.setTimeInMillis(System.currentTimeMillis() - 5 * 60000L);
        Host.tap(alarmMain.findViewById(R.id.SetDateTime));
        // settle, not waitFor, because the screen is expected to stay where it is.
        host.settle();
        assertEquals(app().getString(R.string.cannot_add_alarm_check_date_and_time), ShadowToast.getTextOfLatestToast());
        assertTrue("the screen stays open to correct the time", host.top() instanceof AlarmMain);
        assertTrue(Host.alarmsTo(Alarm.class).isEmpty());

        long when = nextWholeMinute(30);
        picker.setTimeInMillis(when);
        Host.tap(alarmMain.findViewById(R.id.SetDateTime));
        host.waitFor(EvvoLin.class);
        // Only the second, valid attempt schedules anything.
        assertEquals(1, Host.alarmsTo(Alarm.class).size());

        // The ongoing notification opens the alarm screen at the time that was set.
        Notification set = notifications().getNotification(NOTIFICATION_ALARM_SET);
        // The intent saved in the notification's PendingIntent is what a tap would launch, so
        // starting it stands in for the user's tap.
        Intent tapped = shadowOf(set.contentIntent).getSavedIntent();
        AlarmMain again = (AlarmMain) host.start(tapped);
        assertEquals(when, ((DateTimePicker) again.findViewById(R.id.DateTimePicker)).getTimeInMillis());

        Host.tap(again.findViewById(R.id.CancelAlarm));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms the cancelling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertTrue("the alarm is taken back", Host.alarmsTo(Alarm.class).isEmpty());
        assertNull(notifications().getNotification(NOTIFICATION_ALARM_SET));
        // Cancelling must also drop the stored trigger_time from the "prefs" preferences.
        assertFalse("the time is forgotten", app().getSharedPreferences("prefs", 0).contains("trigger_time"));
        assertFalse(host.top() instanceof AlarmMain);
    }

    /** A whole minute the given number of minutes from now (the alarm keeps whole minutes). */
    private static long nextWholeMinute(int minutes) {
        // Example: now = 125,000 ms gives 125,000 - 5,000 = 120,000, plus 30 minutes = 1,920,000
        // ms; the L suffix keeps the product in long.
        long now = System.currentTimeMillis();
        return now - now % 60000 + minutes * 60000L;
    }

    private static ShadowAlarmManager.ScheduledAlarm theAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Host.alarmsTo(Alarm.class);
        assertEquals("one alarm is scheduled", 1, alarms.size());
        return alarms.get(0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }
}
