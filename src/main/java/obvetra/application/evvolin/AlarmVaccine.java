/*
 * Schedules, persists and fires vaccination reminder alarms, and posts a notification when one
 * goes off. Each reminder is keyed by baby id, vaccine id and dose index. That triple is turned
 * into a string key and then into an int request code. setAlarm registers a broadcast
 * PendingIntent with AlarmManager and records the item in a JSON list in SharedPreferences.
 * cancelAlarm rebuilds an equal PendingIntent to cancel it and drops the record. onReceive also
 * drops the record and shows the notification, and setAllAlarmFromShared re-registers every stored
 * item from that list.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;

public class AlarmVaccine extends BroadcastReceiver {
    private static final String TAG = "AlarmVBR" ;

    public static final String PREF = "prefs_vaccine" ;
    private static final String PREF_SAVED_VACCINE = "alarm_vaccine_list" ;


    /**
     * Prefixes keep the notification key and the alarm key for the same triple different, so their
     * hash codes are computed from different strings.
     */
    static final String ID_NOTI_COMPLETE = "obvetra.application.evvolin.NOTI_COMPLETE.Vaccine.ID_" ;
    static final String ID_SET_ALARM = "obvetra.application.evvolin.ALARM.SET.Vaccine.ID_" ;



    /**
     * Upserts by triple: a matching entry is removed and the new item is appended at the end, so
     * list order follows the last update. A missing list starts empty.
     */
    public static void addAlarmSharedPreference(Context context, VaccineAlarmItem info) {
        ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context) ;

        if(alarmList == null) {
            alarmList = new ArrayList<>() ;
        }
        else {
            int rst = existVaccineInfo(alarmList, info) ;

            if(rst >= 0) { // 이미 쌓여있는 정보. 혹시 업데이트된 정보일수 있으므로 제거하고 다시 넣어서 정보를 갱신한다.
                alarmList.remove(rst) ;
            }
        }
        alarmList.add(info) ;

        saveListToShared(context, alarmList) ;
    }

    /**
     * 알람을 해제한다.
     * @param context
     * @param item
     */
    public static void cancelAlarm(Context context, VaccineAlarmItem item) {
        // Only the id fields are used here; the name and total index go into the intent extras,
        // which PendingIntent matching does not compare.
        cancelAlarm(context, item.getBaby_id(), item.getVaccine_id(), item.getVaccine_name(), item.getIndex(), item.getTotalIndex()) ;
    }

    /**
     * 이 예방접종 정보가 이미 알람목록에 있는지 체크하고, 있으면 목록에서의 위치를 반환한다.
     * @param list
     * @param info
     * @return
     */
    private static int existVaccineInfo(ArrayList<VaccineAlarmItem> list, VaccineAlarmItem info) {
        // Match on baby id, vaccine id and index only; other fields such as alarm time may differ.
        return existVaccineInfo(list, info.getBaby_id(), info.getVaccine_id(), info.getIndex()) ;
    }

    /**
     * Returns null, not an empty list, when nothing is stored or the stored string is empty, so
     * every caller must null-check.
     */
    public static ArrayList<VaccineAlarmItem> getAlarmListFromShared(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        ArrayList<VaccineAlarmItem> alarmList = null ;
        String json = pref.getString(PREF_SAVED_VACCINE, null) ;
        if(!TextUtils.isEmpty(json)) {
            Gson gson = new Gson() ;
            // The anonymous TypeToken subclass keeps the generic element type so Gson builds
            // VaccineAlarmItem objects rather than maps.
            TypeToken<List<VaccineAlarmItem>> tt = new TypeToken<List<VaccineAlarmItem>>() {} ;
            alarmList = gson.fromJson(json, tt.getType()) ;
        }

        return alarmList ;
    }

    public static int get_INT_NOTI_COMPLETE_ID(String baby_id, String vaccine_id, int index) {
        // String.hashCode is deterministic, so the same triple always yields the same request
        // code; cancelAlarm relies on this to find the PendingIntent created by setAlarm.
        return get_NOTI_COMPLETE_ID(baby_id, vaccine_id, index).hashCode() ;
    }

    public static int get_INT_SET_ALARM_ID(String baby_id, String vaccine_id, int index) {
        return get_SET_ALARM_ID(baby_id, vaccine_id, index).hashCode() ;
    }

    public static String get_NOTI_COMPLETE_ID(String baby_id, String vaccine_id, int index) {
        return ID_NOTI_COMPLETE +
                "babyId_" + baby_id + "_" +
                "vaccineId_" + vaccine_id + "_" +
                "index_" + String.valueOf(index) ;
    }


    /**
     * Example: ("b1", "v2", 3) gives ID_SET_ALARM + "babyId_b1_vaccineId_v2_index_3".
     */
    public static String get_SET_ALARM_ID(String baby_id, String vaccine_id, int index) {
        return ID_SET_ALARM +
                "babyId_" + baby_id + "_" +
                "vaccineId_" + vaccine_id + "_" +
                "index_" + String.valueOf(index) ;
    }


    /**
     * 이 예방접종 정보를 알람 목록으로 부터 제거한다.(주로 알람이 해제될때 사용된다.)
     * @param context
     * @param baby_id
     * @param vaccine_id
     * @param index
     */
    public static void removeAlarmSharedPrefence(Context context, String baby_id, String vaccine_id, int index) {
        ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context) ;

        if(alarmList != null) {
            int rst = existVaccineInfo(alarmList, baby_id, vaccine_id, index) ;

            if(rst >= 0) { // 알람 목록에 이 정보가 있다면 제거한다.
                alarmList.remove(rst) ;
                saveListToShared(context, alarmList) ;
            }
        }
    }

    /**
     * Iterates the list loaded once here; cancelAlarm removes each entry from storage separately,
     * so the loop never modifies the list it walks.
     */
    public static void removeAllAlarmFromShared(Context context) {
        ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context) ;

        if(alarmList != null) {
            for(final VaccineAlarmItem item : alarmList) {
                cancelAlarm(context, item) ;
            }
        }
    }
    /**
     * commit writes synchronously, so a read right after this call sees the new list.
     */
    public static void saveListToShared(Context context, ArrayList<VaccineAlarmItem> alarmList) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        // null값을 넣으면 지우는 기능도 한다.
        if(alarmList == null) {
            pref.edit().remove(PREF_SAVED_VACCINE).commit() ;
        }
        else {
            Gson gson = new Gson() ;
            TypeToken<List<VaccineAlarmItem>> tt = new TypeToken<List<VaccineAlarmItem>>() {} ;
            String json = gson.toJson(alarmList, tt.getType()) ;
            pref.edit().putString(PREF_SAVED_VACCINE, json).commit() ;
        }
    }

    public static void setAlarm(Context context, VaccineAlarmItem item) {
        setAlarm(context, item, true) ;
    }

    /**
     * cancelAlarm removes each item from storage and setAlarm re-adds it, so an item whose time
     * has already passed is left out of the stored list afterwards. Toasts are suppressed because
     * this runs as a batch.
     */
    public static void setAllAlarmFromShared(Context context) {
        ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context) ;

        if(alarmList != null) {
            for(VaccineAlarmItem item : alarmList) {
                // 이전 알람이 존재하면 확실히 해제한다.
                cancelAlarm(context, item) ;
                // 새 알람을 셋팅한다.
                setAlarm(context, item, false) ;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rebuilds the item from the extras written by
        // VaccineActivity.addExtraVaccineInfoFromAlarm; the integer extras default to -1 if
        // absent.
        VaccineAlarmItem item = new VaccineAlarmItem() ;
        item.setVaccine_id(intent.getStringExtra("extra_vaccine_id")) ;
        item.setVaccine_name(intent.getStringExtra("extra_vaccine_name")) ;
        item.setIndex(intent.getIntExtra("extra_vaccine_index", -1)) ;
        item.setTotalIndex(intent.getIntExtra("extra_vaccine_total_index", -1)) ;
        item.setBaby_id(intent.getStringExtra("extra_baby_id")) ;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "EvvoLin:AlarmVBR");
        wakeLock.acquire();
        wakeLock.release();

        // The alarm has fired, so its entry leaves the stored list and will not be rescheduled by
        // setAllAlarmFromShared.
        AlarmVaccine.removeAlarmSharedPrefence(context, item.getBaby_id(), item.getVaccine_id(), item.getIndex()) ;

        // noti 만든다.
        int notiId = AlarmVaccine.get_INT_NOTI_COMPLETE_ID(item) ;

        // 클릭시 예방접종 관리 화면을 보여줘야 함으로 인텐트를 작성함.
        Intent intent_noti = VaccineActivity.createIntentFromAlarm(context, item) ;

        // Using notiId as the request code keeps one content intent per reminder;
        // FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
        PendingIntent pd = PendingIntent.getActivity(context, notiId, intent_noti, PendingIntent.FLAG_UPDATE_CURRENT) ;

        String notiTitle = context.getString(R.string.vaccine_noti_complete_title,
                VaccineListItemHelper.getVaccineNameString(context,
                        item.getVaccine_name(),
                        item.getIndex(),
                        item.getTotalIndex())) ;
        String notiMessage = context.getString(R.string.vaccine_noti_complete_msg) ;




        NotificationCompat.Builder notibuider = new NotificationCompat.Builder(context, NotificationHelper.getVaccineChannelId()) ;

        notibuider.setContentIntent(pd).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_evvolin_notification)
                .setTicker(context.getString(R.string.noti_for_alarm_complete_2lines))
                .setOngoing(true).setAutoCancel(true).setContentTitle(notiTitle).setContentText(notiMessage);

        // Alternating off/on durations in milliseconds, starting with a delay.
        long[] longVibArray = {200, 200, 400, 300, 500, 300, 200, 300} ;

        Uri sound = null ;

        // Failure to read the default sound is logged and the notification is still shown, just
        // without a custom sound.
        try {
            sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) ;
        }
        catch (RuntimeException e) {
            Util.addExceptionLogForCrash(e) ;
        }

        // From API 26 the sound is put on the channel and vibration is triggered directly through
        // Vibrator, with repeat -1 meaning play once. Older versions set both on the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = NotificationHelper.getVaccineChannel(context) ;
            AudioAttributes aa = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).build() ;
            if(sound != null) {
                mChannel.setSound(sound, aa) ;
            }
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createWaveform(longVibArray, -1));
        } else {
            notibuider.setVibrate(longVibArray) ;
            if(sound != null) {
                notibuider.setSound(sound) ;
            }
        }
        NotificationHelper.getManager(context).notify(notiId, notibuider.build()) ;
    }

    /**
     * Every step is keyed only by the triple, so it works even when the alarm was never set or
     * already fired.
     */
    public static void cancelAlarm(Context context, String baby_id, String vaccine_id, String vaccine_name_kind, int index, int total_index) {
        int NotiId =  AlarmVaccine.get_INT_NOTI_COMPLETE_ID(baby_id, vaccine_id, index);

        int alarmId = AlarmVaccine.get_INT_SET_ALARM_ID(baby_id, vaccine_id, index) ;

        Intent intent = new Intent(context, AlarmVaccine.class);
        VaccineActivity.addExtraVaccineInfoFromAlarm(intent, baby_id, vaccine_id, vaccine_name_kind, index, total_index) ;

        // The request code and an intent for the same component must match what setAlarm used for
        // AlarmManager to find and cancel the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        am.cancel(sender);

        NotificationHelper.getManager(context).cancel(NotiId) ; // 열려있는 notification을 닫는다.

        // 알람이 해제되면 shared preference에서도 해당 데이타를 비운다.
        AlarmVaccine.removeAlarmSharedPrefence(context, baby_id, vaccine_id, index) ;
    }

    /**
     * baby_id and vaccine_id must be non-null because equals is called on them. Returns the first
     * matching position, or -1 when the list is null or has no match.
     */
    private static int existVaccineInfo(ArrayList<VaccineAlarmItem> list, String baby_id, String vaccine_id, int index) {
        if(list == null) {
            return -1 ;
        }
        else {
            for(int i = 0 ; i < list.size() ; i++) {
                VaccineAlarmItem obj = list.get(i) ;

                if(baby_id.equals(obj.getBaby_id()) && vaccine_id.equals(obj.getVaccine_id())) {
                    if(index == obj.getIndex()) { // 동일한 데이타가 존재함. list에서 이 객체의 배열위치를 반환한다.
                        return i ;
                    }
                }
            }
        }

        return -1 ;
    }

    public static int get_INT_NOTI_COMPLETE_ID(VaccineAlarmItem item) {
        return get_INT_NOTI_COMPLETE_ID(
                item.getBaby_id(),
                item.getVaccine_id(),
                item.getIndex()) ;
    }

    public static int get_INT_SET_ALARM_ID(VaccineAlarmItem item) {
        return get_INT_SET_ALARM_ID(
                item.getBaby_id(),
                item.getVaccine_id(),
                item.getIndex()) ;
    }

    public static String get_NOTI_COMPLETE_ID(VaccineAlarmItem item) {
        return get_NOTI_COMPLETE_ID(item.getBaby_id(),
                item.getVaccine_id(),
                item.getIndex()) ;
    }

    public static String get_SET_ALARM_ID(VaccineAlarmItem item) {
        return get_SET_ALARM_ID(item.getBaby_id(),
                item.getVaccine_id(),
                item.getIndex()) ;
    }

    /**
     * Rejects a time already in the past, with an optional toast. Otherwise it schedules a wake-up
     * alarm at item.getAlarmMillis(), clears any shown notification for the same triple, and
     * upserts the stored record.
     */
    public static void setAlarm(Context context, VaccineAlarmItem item, boolean showToast) {
        // 알람 시간이 이미 지났으면 설정하지 않는다.
        if(System.currentTimeMillis() > item.getAlarmMillis()) {
            if(showToast) {
                Toast.makeText(context, context.getString(R.string.fail_alarm_time_before), Toast.LENGTH_SHORT).show();
            }
            return ;
        }
        int alarmid = AlarmVaccine.get_INT_SET_ALARM_ID(item) ;

        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmVaccine.class);
        intent = VaccineActivity.addExtraVaccineInfoFromAlarm(intent, item) ;

        // Same request code and target as cancelAlarm, so a second setAlarm for the triple
        // replaces the pending alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Util.setExactAndAllowWhileIdleWithoutAppKill(am, AlarmManager.RTC_WAKEUP, item.getAlarmMillis(), sender);

        // 알림도 해제한다.
        int notiId = AlarmVaccine.get_INT_NOTI_COMPLETE_ID(item) ;
        NotificationHelper.getManager(context).cancel(notiId) ;

        // shared preference 정보를 갱신한다.
        AlarmVaccine.addAlarmSharedPreference(context, item) ;
    }
}
