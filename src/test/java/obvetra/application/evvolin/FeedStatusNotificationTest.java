package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.model.DailyItemButtons;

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
        Host.tap(dailyItemButton(main, "dried_milk"));

        // A feed arms the alarms of the later hunger levels; the last one is "very hungry".
        List<ShadowAlarmManager.ScheduledAlarm> alarms = hungryAlarms(app);
        assertEquals(3, alarms.size());
        alarms.get(2).operation.send();
        Host.run(100);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Android shows a notification only on a channel the app has made.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertTrue(Host.texts(shown).toString(), Host.texts(shown).contains("Very hungry (Ari)"));
        shown.findViewById(R.id.btNotificationActionButton).performClick();
        SettingsActivity settings = host.waitFor(SettingsActivity.class);
        assertEquals(settings.getString(R.string.pref_feed_status), settings.getSupportActionBar().getTitle());
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertNotNull(screen.findPreference(settings.getString(R.string.pref_key_notify_very_hungry_status)));

        SwitchPreferenceCompat alerts = screen.findPreference(settings.getString(R.string.pref_key_enable_to_notify_hungry_status));
        alerts.performClick();
        assertTrue(!alerts.isChecked());
        alarms.get(1).operation.send();
        Host.run(100);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** The hungry alarms in the order they go off. */
    private static List<ShadowAlarmManager.ScheduledAlarm> hungryAlarms(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && AlarmHungry.class.getName().equals(shadowOf(operation).getSavedIntent().getComponent().getClassName())) {
                alarms.add(alarm);
            }
        }
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return alarms;
    }

    private static View dailyItemButton(EvvoLin main, String type) {
        RecyclerView buttons = main.findViewById(R.id.recycler_daily_item);
        buttons.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        buttons.layout(0, 0, 480, 2000);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            DailyItemButtons.DailyItemButton button = (DailyItemButtons.DailyItemButton) buttons.getChildAt(i).getTag();
            if (button != null && type.equals(button.activityType)) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no quick button for " + type);
    }
}
