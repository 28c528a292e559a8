/*
 * One Robolectric test follows a feed through to the hunger alarms. A quick-added feed schedules
 * three AlarmHungry alarms, and the test fires the latest one itself to get the notification. It
 * checks the notification's channel and text, then taps its button, which opens SettingsActivity
 * on the feed status preferences. After the alerts switch is turned off, firing an earlier alarm
 * must leave no notification at all.
 */
package obvetra.application.evvolin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "baby may be hungry" notification: its settings button opens the feeding status screen,
 * where switching the alerts off keeps the next alarm from showing one.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedStatusNotificationTest {

    @Test
    public void hungryNotificationButtonOpensTheFeedStatusScreenWhereAlertsTurnOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ari");
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));

        // A feed arms the alarms of the later hunger levels; the last one is "very hungry".
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Host.alarmsTo(AlarmHungry.class);
        // Sorting by trigger time makes index 2 the latest alarm ("very hungry") and index 1 the
        // one before it.
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        assertEquals(3, alarms.size());
        // The alarm is fired directly instead of waiting for its time to come.
        Host.fire(alarms.get(2));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Android shows a notification only on a channel the app has made.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        // The notification's RemoteViews are inflated into a real view, so its texts can be read
        // and its button clicked.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        // The text ends with the name given to Accounts.mainScreen.
        assertTrue(Host.texts(shown).toString(), Host.texts(shown).contains("Very hungry (Ari)"));
        shown.findViewById(R.id.btNotificationActionButton).performClick();
        SettingsActivity settings = host.waitFor(SettingsActivity.class);
        assertEquals(settings.getString(R.string.pref_feed_status), settings.getSupportActionBar().getTitle());
        PreferenceFragmentCompat screen = Host.preferences(settings);
        assertNotNull(screen.findPreference(settings.getString(R.string.pref_key_notify_very_hungry_status)));

        SwitchPreferenceCompat alerts = screen.findPreference(settings.getString(R.string.pref_key_enable_to_notify_hungry_status));
        // One click turns the switch off; the next assertion confirms that.
        alerts.performClick();
        assertTrue(!alerts.isChecked());
        Host.fire(alarms.get(1));
        // The count must be zero rather than one, so the notification from the first alarm must
        // also be gone by now.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
