/*
 * Schedules a one-shot exact alarm and posts an ongoing notification showing its month, day, hour
 * and minute. When the broadcast fires, it wakes the screen, shows a toast, can open a full-screen
 * activity, vibrates, plays the chosen ringtone and replaces the ongoing notification with a
 * completion one. setAlarm and cancelAlarm build matching broadcast PendingIntents, so a cancel
 * hits the alarm that was set. The trigger time, ringtone path and notification type all live in
 * the "prefs" SharedPreferences file.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class Alarm extends BroadcastReceiver {
    private static final String TAG = "AlarmBR";

    /**
     * setAlarm and cancelAlarm must use the same request code, because a PendingIntent is matched
     * by request code plus intent; if only one changes, cancelAlarm misses the scheduled alarm.
     */
    final static int REQUEST_CODE = 2933;

    /**
     * These are values for the "alarm_msg_type" extra: COMPLETED goes to AlarmMessageActivity from
     * onReceive, and CHECK_TO_CANCEL goes to AlarmMain from the ongoing notification.
     */
    final static int ALARM_MSG_TYPE_ALARM_COMPLETED = 1;
    final static int ALARM_MSG_TYPE_CHECK_TO_CANCEL_ALARM = 2;
    final static String NOTIFICATION_ALARM_ID = "obvetra.application.evvolin.ALARM.ID";
    final static String NOTIFICATION_ALARM_COMPLETE_ID = "obvetra.application.evvolin.ALARM_COMPLETE.ID";
    final static String NOTIFICATION_ALARM_TITLE = "EvvoLin Alarm";

    final static String EXTRA_KEY_RECOMMENDED_TIME = "extra_key_recommended_time";

    /**
     * These are values stored under "noti_type"; any value other than 1 gets only the toast and
     * the status bar notification.
     */
    final static int NOTI_TYPE_STATUSBAR = 0;
    final static int NOTI_TYPE_FULLSCREEN_POPUP = 1;

    /**
     * When no time is saved, this returns the current clock time rather than a sentinel, so
     * "unset" reads the same as "now".
     */
    public static long readTriggerTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getLong("trigger_time", System.currentTimeMillis());
    }

    /**
     * commit() writes synchronously, so the key is gone by the time this returns.
     */
    public static void removeTriggerTime(Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        ed.remove("trigger_time");
        ed.commit();
    }

    public static void saveTriggerTime(Context context, long trigger_time) {
        SharedPreferences.Editor ed = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        ed.putLong("trigger_time", trigger_time);
        ed.commit();
    }

    /**
     * This rebuilds the same component and request code as setAlarm, so AlarmManager.cancel
     * matches the pending alarm; the ongoing notification is left in place.
     */
    public void cancelAlarm(Context context) {
        Intent i = new Intent(context, Alarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, i, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Runs when AlarmManager delivers the broadcast, and reads the ringtone and notification
     * settings fresh on each firing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // An empty path means no custom ringtone, so sound stays null below.
        String path_ringtone = prefs.getString("ringtone_path", "");
        int noti_type = prefs.getInt("noti_type", NOTI_TYPE_STATUSBAR);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire and ON_AFTER_RELEASE keeps it lit a
        // little after release, which is why an immediate release still shows the screen.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "EvvoLin:" + TAG);
        // briefly wake the screen
        wakeLock.acquire();
        wakeLock.release();

        Toast.makeText(context, context.getString(R.string.it_is_the_time_you_set_for_alarm), Toast.LENGTH_LONG).show();

        // The popup is an extra; the notification below is posted for both types, and the popup
        // needs FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an Activity.
        if (noti_type == NOTI_TYPE_FULLSCREEN_POPUP) {
            Intent i = new Intent(context, AlarmMessageActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("alarm_msg_type", ALARM_MSG_TYPE_ALARM_COMPLETED);
            context.startActivity(i);
        }

        Intent notiIntent = new Intent(context, AlarmMessageActivity.class);
        // Tapping the completion notification opens AlarmMessageActivity without an
        // "alarm_msg_type" extra.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notiIntent, 0);

        Uri sound = null;

        if (!path_ringtone.equals("")) {
            sound = Uri.parse(path_ringtone);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, sound and vibration belong to the notification channel, so this branch
        // vibrates and plays the ringtone directly; the older branch puts them on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification n = new Notification.Builder(context, NotificationHelper.getDefaultChannelId())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.noti_of_evvolin_alarm))
                    .setContentText(context.getString(R.string.it_is_the_time_you_set_for_alarm))
                    .setSmallIcon(R.drawable.ic_evvolin_notification)
                    .setTicker(context.getString(R.string.noti_for_alarm_complete_2lines))
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)

                    .setVisibility(Notification.VISIBILITY_PUBLIC)

                    .build();

            // Durations in milliseconds alternate off and on, starting with an initial delay, for
            // 2400 ms in total; a repeat index of -1 plays the pattern once.
            long[] pattern = {200, 200, 400, 300, 500, 300, 200, 300};
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));

            Ringtone r = RingtoneManager.getRingtone(context, sound);
            if (r != null) {
                // A playback failure is logged instead of thrown, so the notifications are still
                // swapped afterwards.
                try {
                    r.play();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            // Removes the ongoing "alarm set" notification (ADDED) and replaces it with the fired
            // notification (COMPLETED).
            manager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
            manager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED, n);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_evvolin_notification);
            builder.setTicker(context.getString(R.string.noti_for_alarm_complete_2lines));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(context.getString(R.string.noti_of_evvolin_alarm));
            builder.setContentText(context.getString(R.string.it_is_the_time_you_set_for_alarm));
            builder.setContentIntent(pIntent);
            long[] pattern = {200, 200, 400, 300, 500, 300, 200, 300};
            builder.setVibrate(pattern);
            builder.setAutoCancel(true);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            if (sound != null) {
                builder.setSound(sound);
            }

            // The same ADDED to COMPLETED swap happens here, but the notification itself carries
            // the vibration and the optional sound.
            manager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
            manager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED, builder.build());
        }
    }

    /**
     * Uses the RTC_WAKEUP wall-clock time, so the device wakes at trigger_time; the trigger time
     * is not persisted here, and saveTriggerTime does that separately.
     */
    public void setAlarm(Context context, long trigger_time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, Alarm.class);
        // With the same request code and flags 0, the existing PendingIntent is reused, so
        // scheduling again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);

        Util.setExactAndAllowWhileIdleWithoutAppKill(alarmManager, AlarmManager.RTC_WAKEUP,
                trigger_time, pendingIntent);

        Intent intent_to_Main = new Intent(context, AlarmMain.class);
        intent_to_Main.putExtra("alarm_msg_type", ALARM_MSG_TYPE_CHECK_TO_CANCEL_ALARM);
        // Tapping the ongoing notification opens AlarmMain so the user can check or cancel the
        // alarm.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent_to_Main, 0);

        Calendar tcal = Calendar.getInstance();

        tcal.setTimeInMillis(trigger_time);

        // Calendar.MONTH is zero-based; for example, March 7 at 15:05 in the default time zone
        // gives tmonth 3, tday 7, thour 15 and tminute 5.
        int tmonth = tcal.get(Calendar.MONTH) + 1;
        int tday = tcal.get(Calendar.DAY_OF_MONTH);
        int thour = tcal.get(Calendar.HOUR_OF_DAY);
        int tminute = tcal.get(Calendar.MINUTE);

        String msg;

        // The string resource must take four integer arguments in the order month, day, hour,
        // minute.
        msg = String.format(context.getString(R.string.n_month_n_day_n_hour_n_minute),
                tmonth,
                tday,
                thour,
                tminute);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both old notifications are cleared so that a stale completion notice does not sit beside
        // the new alarm.
        manager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
        manager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification is ongoing and not auto-cancelled, so it stays until onReceive or
            // the next setAlarm cancels the ADDED id.
            Notification notification = new Notification.Builder(context, NotificationHelper.getDefaultChannelId())
                    .setSmallIcon(R.drawable.ic_evvolin_notification)
                    .setContentTitle("(" + context.getString(R.string.alarm) + ") " + msg)
                    .setContentText(context.getString(R.string.click_to_modify_or_cancel_alarm))
                    .setTicker(context.getString(R.string.evvolin_added_alarm))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pIntent)

                    .setVisibility(Notification.VISIBILITY_PUBLIC)

                    .build();
            manager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.drawable.ic_evvolin_notification);
            builder.setTicker(context.getString(R.string.evvolin_added_alarm));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle("(" + context.getString(R.string.alarm) + ") " + msg);
            builder.setContentText(context.getString(R.string.click_to_modify_or_cancel_alarm));
            builder.setContentIntent(pIntent);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            manager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED, builder.build());
        }
    }
}
