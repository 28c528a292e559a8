/*
 * Schedules and shows feeding-status notifications for each baby, and also acts as the broadcast
 * receiver for the alarms it schedules. setHungryAlarms derives status thresholds from the last
 * feed time and the age-based fullness period. It shows a notification for the stage already
 * reached and sets one exact alarm for each later stage. When an alarm fires, onReceive calls
 * setNotification for that stage. State is shared through the "evvolin_pref" SharedPreferences: a
 * running notification id counter, plus two per-baby Gson JSON maps holding the last posted
 * notification id and the last status item.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.hungry.HungryAlarmItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.FullnessPeriod;

/**
 * 허기짐 상태 알람과 알림에 사용한다.
 */
public class AlarmHungry extends BroadcastReceiver {
    private final static String TAG = "AlarmHBR";
    /**
     * Intent extra keys written by setAlarm and read back in onReceive; the baby id key is also
     * put on the activity intent opened from the notification.
     */
    private final static String EXTRA_BABY_ID = "extra_baby_id";
    private final static String EXTRA_BABY_NAME = "extra_baby_name";
    private final static String EXTRA_HUNGRY_STATUS = "extra_hungry_status";
    private final static String EXTRA_NOTIFY_FIRE_MILLIS = "extra_notify_fire_millis";
    private final static String EXTRA_FEED_MILLIS = "extra_feed_millis";
    private final static String EXTRA_FULLNESS_ID = "extra_fullness_id";
    /**
     * Preference key of a JSON map from baby id to the last posted notification id, with each id
     * kept as a string.
     */
    private final static String PREF_KEY_LAST_HUNGRY_NOTIFY_ID_MAP = "pref_key_last_hungry_noti_id_map";
    /**
     * Preference key of a JSON map from baby id to its LastHungryItem; it is package-private,
     * unlike the other keys, so other code in the same package can read it.
     */
    final static String PREF_KEY_LAST_HUNGRY_ITEM_MAP = "pref_key_last_hungry_noti_map";
    /**
     * Preference key of the counter that createNotificationId increments for every new
     * notification id.
     */
    private final static String PREF_KEY_INCREMENT_ID_FOR_WIDGET = "pref_key_increment_id_for_widget";
    /**
     * Prefix of the key string whose hashCode becomes an alarm's request code; see
     * getStringForAlarmId.
     */
    static final String ID_SET_ALARM_PREFIX = "obvetra.application.evvolin.ALARM.SET.Hungry.ID_";
    /**
     * 배부름 1, 정상 배부름 2, 허기짐 3, 매우 허기짐 4, 알수없음 0
     */
    private static final int HUNGRY_STATUS_FULL = 1;
    private static final int HUNGRY_STATUS_NORMAL_FULL = 2;
    private static final int HUNGRY_STATUS_HUNGRY = 3;
    private static final int HUNGRY_STATUS_VERY_HUNGRY = 4;
    /**
     * Default read in onReceive when the intent carries no status; onReceive then does nothing.
     */
    private static final int HUNGRY_STATUS_NO_INFORMATION = 0;

    /** 6시간(3600000 * 6). 6시간이 넘으면 알림 생성하지 않는다. */
    private static final long HUNGRY_NOTIFY_LIMIT_TIME = 3600000 * 6;

    /**
     * Last status recorded for one baby by setNotification, persisted through Gson under the
     * SerializedName keys; notificationId stays 0 until a notification is actually posted.
     */
    public static class LastHungryItem implements Serializable, Cloneable {
        @SerializedName("baby_oid") String baby_oid;
        @SerializedName("notificationId") int notificationId;
        @SerializedName("fullnessId") String fullnessId;
        @SerializedName("hungry_status") int hungry_status;
        @Override
        public String toString() {
            return "baby_oid=" + baby_oid
                    + ", notificationId=" + notificationId
                    + ", fullnessId=" + fullnessId
                    + ", hungry_status=" + hungry_status;
        }
    }

    /**
     * Reads, increments and writes back the counter, so the first id handed out is 1. apply()
     * writes to disk asynchronously, but the in-memory preference value changes at once, so the
     * next call sees the new number.
     */
    private static int incrementAndGetId(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        int lastId = pref.getInt(PREF_KEY_INCREMENT_ID_FOR_WIDGET, 0);
        lastId++;
        pref.edit().putInt(PREF_KEY_INCREMENT_ID_FOR_WIDGET, lastId).apply();

        return lastId;
    }

    /**
     * Every call consumes a new id, even when setNotification later returns without posting
     * anything.
     */
    public static int createNotificationId(Context context) {
        return incrementAndGetId(context);
    }

    public static void setAlarm(Context context, HungryAlarmItem hsAlarmMng) {
        //같은 알람을 취소한다.(하나만 만들려고 매번 치우고 1개만 만드는 것)
        cancelAlarm(context, hsAlarmMng);

        //이미 지나간 시간이라면 알람을 만들지 않는다.
        if (System.currentTimeMillis() > hsAlarmMng.getAlarmMillis()) return;

        // The same baby and status always give the same request code, which is what lets
        // cancelAlarm find this PendingIntent again.
        int alarmId = getAlarmId(hsAlarmMng.getBabyId(), hsAlarmMng.getHungryStatus());
        if (BuildConfig.DEBUG) {
            Log.e(TAG, "setAlarm:baby=" + hsAlarmMng.getBabyId()
                    + ", status=" + hsAlarmMng.getHungryStatus()
                    + ", alarmID=" + alarmId);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmHungry.class);
        intent.putExtra(EXTRA_BABY_ID, hsAlarmMng.getBabyId());
        intent.putExtra(EXTRA_BABY_NAME, hsAlarmMng.getBabyName());
        intent.putExtra(EXTRA_HUNGRY_STATUS, hsAlarmMng.getHungryStatus());
        intent.putExtra(EXTRA_FEED_MILLIS, hsAlarmMng.getFeedMillis());
        intent.putExtra(EXTRA_NOTIFY_FIRE_MILLIS, hsAlarmMng.getAlarmMillis());
        intent.putExtra(EXTRA_FULLNESS_ID, hsAlarmMng.getFullnessId());

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so onReceive gets
        // this item's fire time, feed time and fullness id rather than stale ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Passes the wall-clock RTC_WAKEUP time and the pending intent to Util, which does the
        // actual scheduling.
        Util.setExactAndAllowWhileIdleWithoutAppKill(am, AlarmManager.RTC_WAKEUP,
                hsAlarmMng.getAlarmMillis(), pendingIntent);
    }

    public static void cancelAlarm(Context context, HungryAlarmItem hsAlarmMng) {
        cancelAlarm(context, hsAlarmMng.getBabyId(), hsAlarmMng.getHungryStatus());
    }

    /**
     * Rebuilds an intent with the same component and request code. PendingIntent matching ignores
     * extras, so this matches the one setAlarm created for the pair and lets AlarmManager cancel
     * it. Cancelling a pair that was never set changes nothing.
     */
    public static void cancelAlarm(Context context, String baby_oid, int hungryStatusType) {
        int alarmId = getAlarmId(baby_oid, hungryStatusType);

        Intent intent = new Intent(context, AlarmHungry.class);
        intent.putExtra(EXTRA_BABY_ID, baby_oid);
        intent.putExtra(EXTRA_HUNGRY_STATUS, hungryStatusType);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /** 아기의 모든 허기짐 알림을 취소한다. */
    public static void cancelAllAlarm(Context context, String babyId) {
        // Cancels each of the four real statuses; status 0 is left alone.
        AlarmHungry.cancelAlarm(context, babyId, HUNGRY_STATUS_FULL);
        AlarmHungry.cancelAlarm(context, babyId, HUNGRY_STATUS_NORMAL_FULL);
        AlarmHungry.cancelAlarm(context, babyId, HUNGRY_STATUS_HUNGRY);
        AlarmHungry.cancelAlarm(context, babyId, HUNGRY_STATUS_VERY_HUNGRY);
    }

    /**
     * 각 상황 별 허기짐 이벤트 시간을 만들고, 지금 알림을 울려야 할 상태인지 확인후 알림과 알람을 설정한다.
     */
    public static void setHungryAlarms(Context context, String baby_oid) {
        // Starts from a clean slate, so only the alarms chosen below remain for this baby.
        cancelAllAlarm(context, baby_oid);

        // Disabled hungry notifications or a negative widget interval turn the feature off: only
        // the last posted notification is removed and no alarm is set.
        int setWidgetInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
        if (!SettingsUtil.getInstance().getEnableToNotifyHungryStatus() || setWidgetInterval < 0) {
            clearHungryWarningNotified(context, getLastNotifiedId(context, baby_oid));
            return;
        }

        // Without the baby record there is no name or age, so nothing is scheduled; the
        // cancellations above still apply.
        BabyListItem baby = BabyListManager.getInstance().getBabyListItem(baby_oid);
        if (baby == null) {
            if (BuildConfig.DEBUG) Log.e(TAG, "There is no baby by id:" + baby_oid);
            return;
        }

        String babyName = baby.getBabyName();
        long nowMillis = System.currentTimeMillis();

        // Age in days selects the fullness period. Its end time anchors every threshold below, and
        // its hash travels with each alarm as the fullness id that setNotification uses to skip a
        // repeated status.
        int days = (int)EvvoLinUtils.getDaysFromBirth(baby_oid);
        //알고싶은 날짜에 배부른 시간을 가져온다.
        FullnessPeriod feedFullPeriod = EvvoLinUtils.getFeedFullPeriodByAge(context, baby_oid, days);
        long fullMillis = feedFullPeriod.getFullnessEndTime();
        String fullnessId = feedFullPeriod.getFullnessHashValue();

        LastEventInfo feedingRecord = ActivityRecordDatabaseHelper.getInstance(context)
                .getLastFeedTime(baby_oid);

        // With no usable feed record there is no start time for the full stage, so the last
        // notification is removed and nothing is scheduled.
        if (feedingRecord == null || feedingRecord.millis <= 0L) {
            clearHungryWarningNotified(context, baby_oid);
            return;
        }
        long feedMillis = feedingRecord.millis;

        // Uses the age-based interval unless the setting is 30 to 360 minutes; for example, 180
        // gives 180 * 60 * 1000 = 10,800,000 ms. The int product peaks at 21,600,000, so it cannot
        // overflow. Non-negative values outside that range fall back to the age-based interval.
        long intervalMillis = EvvoLinUtils.getFeedIntervalByAge(days);
        if (setWidgetInterval >= 30 && setWidgetInterval <= 360) 
            intervalMillis = setWidgetInterval * 60 * 1000;

        // Positive while the full period is still running; zero or negative once it has ended.
        long diff = fullMillis - nowMillis;
        if (BuildConfig.DEBUG) {
            String feedResult = feedingRecord.type;
            Log.d(TAG, "feed info : " + feedResult + ", millis:" + EvvoLinUtils.getTimeStringFromMillis(context, feedMillis, false));
            Log.d(TAG, "fullMillis : " + EvvoLinUtils.getTimeStringFromMillis(context, fullMillis, false));
            Log.d(TAG, "remainMillisFromFull : " + diff);
        }

        // Multiplying diff by 0.0 leaves verHungryNotifyMillis equal to fullMillis. With a
        // 10,800,000 ms interval, the hungry threshold falls 2,160,000 ms (36 min) before
        // fullMillis, and the normal-full threshold 7,236,000 ms (120.6 min) before it.
        long verHungryNotifyMillis = fullMillis - (long)(diff * 0.0);   //최대 오버슛
        long hungryNotifyMillis = fullMillis -  (long)(intervalMillis * 0.20);    //정상 배고픔 시기 수준
        long normalFullNotifyMillis = fullMillis - (long)(intervalMillis * 0.67);   //정상수준 과 정상범위내 배부른 수준의 경계
        // 배부른 상태

        long fullBaseMillis = feedMillis;

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "nowMillis : " + EvvoLinUtils.getTimeStringFromMillis(context, nowMillis, false));
            Log.d(TAG, "full : " + EvvoLinUtils.getTimeStringFromMillis(context, fullBaseMillis, false));
            Log.d(TAG, "normal full : " + EvvoLinUtils.getTimeStringFromMillis(context, normalFullNotifyMillis, false));
            Log.d(TAG, "hungry : " + EvvoLinUtils.getTimeStringFromMillis(context, hungryNotifyMillis, false));
            Log.d(TAG, "very hungry : " + EvvoLinUtils.getTimeStringFromMillis(context, verHungryNotifyMillis, false));
        }

        // One item for each later stage. setHungryAlarms never schedules the full stage; it is
        // only shown directly below.
        HungryAlarmItem halMngOr = new HungryAlarmItem(baby_oid, babyName, fullnessId, HUNGRY_STATUS_VERY_HUNGRY, verHungryNotifyMillis, feedMillis);
        HungryAlarmItem halMngHunger = new HungryAlarmItem(baby_oid, babyName, fullnessId, HUNGRY_STATUS_HUNGRY, hungryNotifyMillis, feedMillis);
        HungryAlarmItem halMngNormal = new HungryAlarmItem(baby_oid, babyName, fullnessId, HUNGRY_STATUS_NORMAL_FULL, normalFullNotifyMillis, feedMillis);

        // Checks run from the latest stage back, so the first threshold already passed wins and
        // only later stages get alarms. Because verHungryNotifyMillis equals fullMillis, both
        // conditions here mean the same thing. If now is before feedMillis, no branch runs and
        // nothing is shown or scheduled.
        if (nowMillis >= verHungryNotifyMillis || diff <= 0) {
            setNotification(context, baby_oid, babyName, fullnessId, HUNGRY_STATUS_VERY_HUNGRY, feedMillis, verHungryNotifyMillis);
        } else if(nowMillis >= hungryNotifyMillis) {
            setNotification(context, baby_oid, babyName, fullnessId, HUNGRY_STATUS_HUNGRY, feedMillis, hungryNotifyMillis);
            setAlarm(context, halMngOr);
        } else if(nowMillis >= normalFullNotifyMillis) {
            setNotification(context, baby_oid, babyName, fullnessId, HUNGRY_STATUS_NORMAL_FULL, feedMillis, normalFullNotifyMillis);
            setAlarm(context, halMngHunger);
            setAlarm(context, halMngOr);
        } else if(nowMillis >= fullBaseMillis) {
            setNotification(context, baby_oid, babyName, fullnessId, HUNGRY_STATUS_FULL, feedMillis, fullBaseMillis);
            setAlarm(context, halMngNormal);
            setAlarm(context, halMngHunger);
            setAlarm(context, halMngOr);
        }
    }

    /**
     * Shared path for showing a status, called by setHungryAlarms and by onReceive. It records the
     * status, then posts at most one notification per baby, replacing the previous one, unless
     * settings, a repeated status or an old reference time stop it.
     */
    private static void setNotification(Context context, String baby_oid, String babyName, String fullnessId,
                                       int hungryStatusType, long feedMillis, long notifyFireMillis) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, "setNotification(): babyName=" + babyName
                    + ", hungryStatusType=" + hungryStatusType
                    + ", fullnessId=" + fullnessId);
        }

        //대표 상태이니, 완전히 동일하다면 패스
        int lastNotifyId = getLastNotifiedId(context, baby_oid);
        // Read before it is overwritten below, so the repeat check compares against the previous
        // call's status.
        LastHungryItem lastHungryItem = getLastHungryItem(context, baby_oid);
        String lastFullnessId = null;
        int lastHungryType = 0;
        if (lastHungryItem != null) {
            lastHungryType = lastHungryItem.hungry_status;
            lastFullnessId = lastHungryItem.fullnessId;
        }

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "get LastNotifyId():" + lastNotifyId);
            Log.e(TAG, "get lastHungryType():" + lastHungryType);
            Log.e(TAG, "get lastFullnessId():" + lastFullnessId);
        }

        // Stored before any gate, so the last status is remembered even when nothing is shown;
        // notificationId is still 0 at this point.
        LastHungryItem lastHungryMng = new LastHungryItem();
        lastHungryMng.baby_oid = baby_oid;
        lastHungryMng.fullnessId = fullnessId;
        lastHungryMng.hungry_status = hungryStatusType;
        putLastHungryItem(context, baby_oid, lastHungryMng);

        //어차피 저장은 해야 하니...
        int notificationId = createNotificationId(context);

        // When hungry notifications are disabled, or SettingsUtil.isAvailableHungryAlarmTime() is
        // false, this only removes the previous notification.
        if (!SettingsUtil.getInstance().getEnableToNotifyHungryStatus()) {
            //마지막 알림 지우기(없다면 알아서 놔두기)
            clearHungryWarningNotified(context, lastNotifyId);
            return;
        }

        //정해둔 시간이 아닌 경우
        if (!SettingsUtil.getInstance().isAvailableHungryAlarmTime()) {
            //마지막 알림 지우기(없다면 알아서 놔두기)
            clearHungryWarningNotified(context, lastNotifyId);
            return;
        }

        // A matching non-empty fullness id and the same status as last time means the shown
        // notification is already current, so it is kept and nothing is posted. An empty id on
        // either side never counts as a repeat.
        if(!TextUtils.isEmpty(lastFullnessId) && !TextUtils.isEmpty(fullnessId) &&
                lastFullnessId.equals(fullnessId) && lastHungryType == hungryStatusType) {
            return;
        }

        // Uses the alarm's fire time, or the feed time when the fire time is 0 (onReceive's
        // default). For example, an alarm handled 7 hours after its fire time exceeds the
        // 21,600,000 ms limit and only clears the old notification.
        long refMillis = (notifyFireMillis <= 0) ? feedMillis : notifyFireMillis;
        if (System.currentTimeMillis() - refMillis > HUNGRY_NOTIFY_LIMIT_TIME) {
            //마지막 알림 지우기
            clearHungryWarningNotified(context, lastNotifyId);
            return;
        }

        boolean isNotified = false;
        int imageId = R.drawable.widget_status_00;
        String statusString = "";

        // Maps each status to its text, icon and per-status user toggle; the full status uses the
        // widget's toggle. Any other value keeps the empty text, the default icon and isNotified
        // false.
        switch(hungryStatusType) {
            case HUNGRY_STATUS_VERY_HUNGRY:
                statusString = context.getString(R.string.hungry_status_very_hungry);
                imageId = R.drawable.widget_status_04;
                isNotified = SettingsUtil.getInstance().getNotifyVeryHungryStatus();
                break;
            case HUNGRY_STATUS_HUNGRY:
                statusString = context.getString(R.string.hungry_status_hungry);
                imageId = R.drawable.widget_status_03;
                isNotified = SettingsUtil.getInstance().getNotifyHungryStatus();
                break;
            case HUNGRY_STATUS_NORMAL_FULL:
                statusString = context.getString(R.string.hungry_status_normal_full);
                imageId = R.drawable.widget_status_02;
                isNotified = SettingsUtil.getInstance().getNotifyNormalFullStatus();
                break;
            case HUNGRY_STATUS_FULL:
                statusString = context.getString(R.string.hungry_status_full);
                imageId = R.drawable.widget_status_01;
                isNotified = SettingsUtil.getInstance().getNotifyFullStatusFromWidget();
                break;
        }

        //어차피 이 이후의 알림은 모두 지워지는 것이므로,,, 지우자...
        clearHungryWarningNotified(context, lastNotifyId);

        // The previous notification has just been removed, so a status whose toggle is off leaves
        // no notification at all.
        if (!isNotified) return;

        // The ticker joins the feeding-status label and the status; the title combines the status
        // with the baby name.
        String notiTickerText = context.getString(R.string.format_string_dash_string,
                context.getString(R.string.feeding_status_notification), statusString);
        String notiTitleText = context.getString(R.string.format_string_and_bracket_string, statusString, babyName);
        String notiContentText = context.getString(R.string.check_if_baby_is_hungry);

        Intent notificationIntent = new Intent(context, EvvoLin.class);
        notificationIntent.putExtra(EXTRA_BABY_ID, baby_oid);

        // SINGLE_TOP with REORDER_TO_FRONT brings an existing EvvoLin activity forward instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        //알림 클릭 시 앱 열기
        PendingIntent pendingClickIntentOr = PendingIntent.getActivity(context,
                5921 + notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //설정 버튼
        Intent settingsIntent = new Intent(context, SettingsActivity.class);
        settingsIntent.putExtra("PREFERENCE_SCREEN_KEY", context.getString(R.string.pref_key_screen_for_feed_status));
        // Shares the request code with the content intent but targets a different activity, so the
        // two PendingIntents stay distinct.
        PendingIntent pendingSettingsIntent = PendingIntent.getActivity(context,
                5921 + notificationId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Custom layout with the status icon, the current time in 12- or 24-hour form as the
        // device is set, the title, the text and a button that opens the feeding-status settings
        // screen.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_of_simple_action_notification);
        remoteView.setImageViewResource(R.id.ivNotificationIcon, imageId);
        remoteView.setTextViewText(R.id.tvNotificationTime,
                EvvoLinUtils.getNotificationTimeStringFromMillis(context, System.currentTimeMillis(), Util.is24Format(context)));
        remoteView.setTextViewText(R.id.tvNotificationTitle, notiTitleText);
        remoteView.setTextViewText(R.id.tvNotificationText, notiContentText);
        remoteView.setOnClickPendingIntent(R.id.btNotificationActionButton, pendingSettingsIntent);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NotificationHelper.getHungryChannelId());
        notiBuilder.setContentIntent(pendingClickIntentOr)
                .setWhen(System.currentTimeMillis())
                .setCustomContentView(remoteView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)   //잠금화면에 보이도록
                .setSmallIcon(R.drawable.ic_evvolin_notification)
                .setTicker(notiTickerText)
                .setAutoCancel(true)
                .setContentTitle(notiTitleText)
                .setContentText(notiContentText);

        // Below API 26, sound and vibration are set on each notification from the user's chosen
        // type; from 26 onward they come from the channel instead.
        if (Build.VERSION.SDK_INT < 26) {
            NotificationHelper.NotifyType notifyType = NotificationHelper.NotifyType.fromInt(
                    SettingsUtil.getInstance().getNotifyHungryAlarmTypeInt());
            if (notifyType == NotificationHelper.NotifyType.SOUND || notifyType == NotificationHelper.NotifyType.SOUND_N_VIBRATE) {
                notiBuilder.setSound(NotificationHelper.getHungryNotiSoundUri());
            }
            if (notifyType == NotificationHelper.NotifyType.VIBRATE || notifyType == NotificationHelper.NotifyType.SOUND_N_VIBRATE) {
                notiBuilder.setVibrate(NotificationHelper.getHungryNotiVibratePattern());
            }
        }

        // Posted under the fresh id, which is then saved in both maps so the next call can cancel
        // this notification.
        NotificationHelper.getManager(context).notify(notificationId, notiBuilder.build());

        lastHungryMng.notificationId = notificationId;

        putLastHungryItem(context, baby_oid, lastHungryMng);
        putLastHungryNotificationId(context, baby_oid, notificationId);
    }

    /**
     * The request code is the hashCode of the prefixed key; for example, a baby at status 3 gets a
     * key ending in "_hungry_3".
     */
    private static int getAlarmId(String baby_oid, int hungryStatusType) {
        return getStringForAlarmId(baby_oid, hungryStatusType).hashCode();
    }

    private static String getStringForAlarmId(String baby_oid, int hungryStatusType) {
        return ID_SET_ALARM_PREFIX + "babyId_" + baby_oid + "_hungry_" + hungryStatusType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BuildConfig.DEBUG) Log.e(TAG, "Hungry Alarm received! action:" + intent.getAction());
        // Needs a baby id and a known status, and rechecks that the baby still has a feed record.
        // The feed time and fire time passed on come from the alarm's extras, not from the fresh
        // record.
        String baby_oid = intent.getStringExtra(EXTRA_BABY_ID);
        int hungryStatusType = intent.getIntExtra(EXTRA_HUNGRY_STATUS, HUNGRY_STATUS_NO_INFORMATION);
        String babyName = intent.getStringExtra(EXTRA_BABY_NAME);
        long notifyFireMillis = intent.getLongExtra(EXTRA_NOTIFY_FIRE_MILLIS, 0);
        long feedMillis = intent.getLongExtra(EXTRA_FEED_MILLIS, 0);
        String fullnessId = intent.getStringExtra(EXTRA_FULLNESS_ID);

        if (!TextUtils.isEmpty(baby_oid) && hungryStatusType != HUNGRY_STATUS_NO_INFORMATION) {
            LastEventInfo feedingRecord = ActivityRecordDatabaseHelper.getInstance(context)
                    .getLastFeedTime(baby_oid);

            if (feedingRecord != null && feedingRecord.millis > 0L) {
                AlarmHungry.setNotification(context, baby_oid, babyName, fullnessId,
                        hungryStatusType, feedMillis, notifyFireMillis);
            }
        }
    }

    /**
     * Returns null rather than an empty map when nothing is stored; callers check for that.
     */
    private static HashMap<String, String> getLastHungryNotificationIdMap(Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String idMapString = pref.getString(PREF_KEY_LAST_HUNGRY_NOTIFY_ID_MAP, null);
        if (TextUtils.isEmpty(idMapString)) {
            return null;
        }

        return gson.fromJson(idMapString, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    /**
     * Read-modify-write of the whole JSON map; the id is kept as a string and parsed back in
     * getLastNotifiedId.
     */
    private static void putLastHungryNotificationId(Context context, String baby_oid, int notificationId) {
        HashMap<String, String> lastIdMap = getLastHungryNotificationIdMap(context);
        if (lastIdMap == null) lastIdMap = new HashMap<>();

        lastIdMap.put(baby_oid, String.valueOf(notificationId));

        Gson gson = new Gson();
        String idMapString = gson.toJson(lastIdMap, new TypeToken<Map<String, String>>() {}.getType());

        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        pref.edit().putString(PREF_KEY_LAST_HUNGRY_NOTIFY_ID_MAP, idMapString).apply();
    }

    /**
     * Returns -1 when no id is stored for the baby, which clearHungryWarningNotified treats as
     * nothing to cancel.
     */
    private static int getLastNotifiedId(Context context, String baby_oid) {
        HashMap<String, String> lastIdMap = getLastHungryNotificationIdMap(context);

        String id = null;
        if (lastIdMap != null && lastIdMap.size() > 0) {
            id = lastIdMap.get(baby_oid);
            if (!TextUtils.isEmpty(id)) {
                return Integer.parseInt(id);
            }
        }

        return -1;
    }



    /**
     * Null when the key was never written; otherwise the map for every baby is parsed on each
     * call.
     */
    private static HashMap<String, LastHungryItem> getLastHungryItemMap(Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String savedJson = pref.getString(PREF_KEY_LAST_HUNGRY_ITEM_MAP, null);
        if (savedJson == null) return null;

        HashMap<String, LastHungryItem> savedMap = null;

        savedMap = gson.fromJson(savedJson, new TypeToken<HashMap<String, LastHungryItem>>() {}.getType());

        return savedMap;
    }

    /**
     * Replaces this baby's entry while keeping the other babies' entries. It runs twice for each
     * posted notification: before the id is known and after.
     */
    private static void putLastHungryItem(Context context, String baby_oid, LastHungryItem lastHungryMng) {
        if (BuildConfig.DEBUG) Log.e(TAG, "putLastHungryItem:babyId=" + baby_oid + ", LastHungryItem=" + lastHungryMng.toString());
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        HashMap<String, LastHungryItem> savedMap = getLastHungryItemMap(context);
        if (savedMap == null) savedMap = new HashMap<>();
        savedMap.put(baby_oid, lastHungryMng);

        Gson gson = new Gson();
        String toSaveJson = gson.toJson(savedMap, new TypeToken<Map<String, LastHungryItem>>() {}.getType());

        pref.edit().putString(PREF_KEY_LAST_HUNGRY_ITEM_MAP, toSaveJson).apply();
    }

    /**
     * Null when the map is missing, empty or has no entry for the baby.
     */
    private static LastHungryItem getLastHungryItem(Context context, String baby_oid) {
        HashMap<String, LastHungryItem> savedMap = getLastHungryItemMap(context);

        if (savedMap != null && savedMap.size() > 0) {
            return savedMap.get(baby_oid);
        }

        return null;
    }

    /**
     * Looks up the baby's last posted id; an empty baby id does nothing.
     */
    private static void clearHungryWarningNotified(Context context, String babyId) {
        if (TextUtils.isEmpty(babyId)) return;

        int id = getLastNotifiedId(context, babyId);
        clearHungryWarningNotified(context, id);
    }

    /**
     * Negative ids, such as the -1 default, are skipped; cancelling an id that is no longer shown
     * changes nothing.
     */
    private static void clearHungryWarningNotified(Context context, int notificationId) {
        if (notificationId < 0) return;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }
}
