package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.DailyItemButtons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * "The baby may be hungry": a feed saved on the main screen schedules the baby's hunger alarms,
 * and the one that comes due posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class HungryAlarmTest {
    private static final int STATUS_NORMAL_FULL = 2;
    private static final int STATUS_HUNGRY = 3;
    private static final int STATUS_VERY_HUNGRY = 4;

    @Test
    public void aFeedSchedulesTheHungryAlarmsAndTheDueOnePostsItsNotification() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Haru");
        String babyId = BabyListManager.getInstance().getCurrentBabyId();

        long before = System.currentTimeMillis();
        quickAdd(main, "dried_milk");

        List<ShadowAlarmManager.ScheduledAlarm> alarms = hungryAlarms();
        assertEquals("normal-full, hungry and very hungry are ahead", 3, alarms.size());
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

        shadowOf(alarmManager()).fireAlarm(alarmOf(alarms, STATUS_VERY_HUNGRY));
        Host.run(100);

        Notification notification = theHungryNotification();
        assertTrue(notification.getChannelId().startsWith(NotificationHelper.HUNGRY_NOTIFICATION_CHANNEL_ID));
        assertNotNull("its channel was created", app().getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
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
        quickAdd(main, "dried_milk");
        shadowOf(alarmManager()).fireAlarm(alarmOf(hungryAlarms(), STATUS_VERY_HUNGRY));
        Host.run(100);
        theHungryNotification();

        quickAdd(main, "dried_milk");
        assertEquals("the baby was just fed", 0, notifications().size());
        assertEquals(3, hungryAlarms().size());
    }

    /** A short press on the main screen's quick-add button of the record type. */
    static void quickAdd(EvvoLin main, String type) {
        RecyclerView buttons = main.findViewById(R.id.recycler_daily_item);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            Object tag = button.getTag();
            if (tag instanceof DailyItemButtons.DailyItemButton && type.equals(((DailyItemButtons.DailyItemButton) tag).activityType)) {
                Host.tap(button);
                Host.run(100);
                return;
            }
        }
        fail("no quick-add button for " + type);
    }

    private static Notification theHungryNotification() {
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        assertEquals("one notification", 1, shown.length);
        return shown[0].getNotification();
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmOf(List<ShadowAlarmManager.ScheduledAlarm> alarms, int status) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("extra_hungry_status", 0) == status) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for hunger level " + status);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> hungryAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && AlarmHungry.class.getName().equals(intent.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AlarmManager alarmManager() {
        return app().getSystemService(AlarmManager.class);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }
}
