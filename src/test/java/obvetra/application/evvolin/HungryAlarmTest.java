/*
 * Drives the app in Robolectric from a signed-in main screen and checks the hunger alarms. A
 * quick-added dried-milk feed should leave three AlarmHungry alarms, one per hunger level, each
 * carrying the baby's id and name. The first test fires the very-hungry alarm by hand through Host
 * and reads the posted notification back from the shadow NotificationManager. It then checks the
 * notification's channel, texts, action button and tap intent. The other tests check that a second
 * feed clears the notification and re-arms the alarms, and that deleting the feed removes them.
 * Alarms are told apart only by the "extra_hungry_status" int in their saved intent.
 */
package obvetra.application.evvolin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import obvetra.application.evvolin.backend.api.BabyListManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "The baby may be hungry": a feed saved on the main screen schedules the baby's hunger alarms,
 * and the one that comes due posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class HungryAlarmTest {
    /**
     * Hunger levels as the alarms carry them in "extra_hungry_status"; the first test walks them
     * with status++, so the three values must stay consecutive.
     */
    private static final int STATUS_NORMAL_FULL = 2;
    private static final int STATUS_HUNGRY = 3;
    private static final int STATUS_VERY_HUNGRY = 4;

    @Test
    public void aFeedSchedulesTheHungryAlarmsAndTheDueOnePostsItsNotification() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Haru");
        String babyId = BabyListManager.getInstance().getCurrentBabyId();

        // Taken before the tap so that even the earliest alarm must trigger strictly after the
        // moment of feeding.
        long before = System.currentTimeMillis();
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = Host.alarmsTo(AlarmHungry.class);
        assertEquals("normal-full, hungry and very hungry are ahead", 3, alarms.size());
        // Each level's trigger time must be strictly greater than the one before, starting from
        // before, which proves normal-full < hungry < very hungry.
        long last = before;
        for (int status = STATUS_NORMAL_FULL; status <= STATUS_VERY_HUNGRY; status++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(alarms, status);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(babyId, intent.getStringExtra("extra_baby_id"));
            assertEquals("Haru", intent.getStringExtra("extra_baby_name"));
            assertTrue("each level comes later than the one before", alarm.triggerAtTime > last);
            last = alarm.triggerAtTime;
        }
        // Only "very hungry" is notified by default.
        assertEquals(0, notifications().size());

        // Delivering the alarm's pending intent here stands in for the system's alarm delivery;
        // the notification can only appear after this call.
        Host.fire(alarmOf(alarms, STATUS_VERY_HUNGRY));

        Notification notification = theHungryNotification();
        // Only the start of the channel id is checked, so any channel whose id begins with the
        // helper's hungry channel id passes.
        assertTrue(notification.getChannelId().startsWith(NotificationHelper.HUNGRY_NOTIFICATION_CHANNEL_ID));
        assertNotNull("its channel was created", app().getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        // Inflates the notification's custom RemoteViews into a real view, so its texts can be
        // read and its button clicked.
        View shown = notification.contentView.apply(app(), null);
        List<String> texts = Host.texts(shown);
        assertTrue(texts.toString(), texts.contains(app().getString(R.string.format_string_and_bracket_string,
                app().getString(R.string.hungry_status_very_hungry), "Haru")));
        assertTrue(texts.contains(app().getString(R.string.check_if_baby_is_hungry)));

        // Its button opens the feed-status settings.
        shown.findViewById(R.id.btNotificationActionButton).performClick();
        SettingsActivity settings = host.waitFor(SettingsActivity.class);
        assertTrue(Host.texts(settings).contains(app().getString(R.string.pref_item_enable_to_notify_hungry_status)));
        host.back();

        // A tap on it, once the app was left, opens the main screen on that baby.
        host.back();
        assertNull(host.top());
        // The content intent is started by hand, as a tap in the shade would; the baby id in it
        // decides which baby the main screen opens on.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(babyId, tapped.getStringExtra(EvvoLin.EXTRA_BABY_ID));
        host.start(tapped);
        host.waitFor(EvvoLin.class);
        assertEquals(babyId, BabyListManager.getInstance().getCurrentBabyId());
    }

    @Test
    public void aNewFeedTakesBackTheHungryNotificationAndStartsTheAlarmsAgain() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Nari");
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));
        Host.fire(alarmOf(Host.alarmsTo(AlarmHungry.class), STATUS_VERY_HUNGRY));
        theHungryNotification();

        // A second feed must cancel the shown notification and schedule all three levels again.
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));
        assertEquals("the baby was just fed", 0, notifications().size());
        assertEquals(3, Host.alarmsTo(AlarmHungry.class).size());
    }

    @Test
    public void deletingTheOnlyFeedTakesItsHungryAlarmsAway() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Dami");
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));
        assertEquals(3, Host.alarmsTo(AlarmHungry.class).size());

        EvvoLinEditActivity editor = RecordScreens.openRow(host, main, 0);
        Host.tap(editor.findViewById(R.id.btDelete));
        // Confirms the delete dialog; the alarms are checked only after the main screen is back.
        Host.tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        host.waitFor(EvvoLin.class);
        assertEquals("no feed is left to be hungry after", 0, Host.alarmsTo(AlarmHungry.class).size());
    }

    private static Notification theHungryNotification() {
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        // Fails unless exactly one notification is active, so callers get the hungry one and no
        // other.
        assertEquals("one notification", 1, shown.length);
        return shown[0].getNotification();
    }

    /**
     * Returns the first alarm whose saved intent carries the given level. A missing extra reads as
     * 0, which matches none of levels 2 to 4. When no alarm matches, it throws AssertionError with
     * the level instead of returning null.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(List<ShadowAlarmManager.ScheduledAlarm> alarms, int status) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("extra_hungry_status", 0) == status) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for hunger level " + status);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }
}
