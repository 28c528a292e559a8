/*
 * Registers the app's Android notification channels (default, hungry, vaccine and lullaby) and
 * rebuilds the hungry channel whenever its alert style changes. createChannels is the entry point:
 * it initializes SettingsUtil, then each create*Channel method resolves an id and a localized name
 * and passes them to the five-argument createChannel. That method sets lock-screen visibility,
 * vibration and sound, then registers the channel through getManager. The hungry channel's id
 * carries a numeric suffix from NotifyType, so each alert style gets its own channel, and
 * setHungryChannelAlarmType deletes the channel for the stored style and creates one for the new
 * style. Below Android O, creating or deleting a channel does nothing and creation returns null.
 */
package obvetra.application.evvolin;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Helper class for creating and deleting notification channels.
 */
public class NotificationHelper {

    private final static String TAG = "NotiMgr";

    /**
     * 通知Channel関係
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_notification_channel_id";
    /**
     * Base for the hungry channel id; the id actually registered appends the NotifyType number,
     * see getHungryChannelId(NotifyType).
     */
    public static final String HUNGRY_NOTIFICATION_CHANNEL_ID = "hungry_notification_channel_id";
    public static final String LULLABY_NOTIFICATION_CHANNEL_ID = "lullaby_notification_channel_id";
    public static final String VACCINE_NOTIFICATION_CHANNEL_ID = "vaccine_notification_channel_id";


    public static String getDefaultChannelId(){
        return DEFAULT_NOTIFICATION_CHANNEL_ID;
    }
    public static String getLullabyChannelId(){
        return LULLABY_NOTIFICATION_CHANNEL_ID;
    }
    public static String getVaccineChannelId(){
        return VACCINE_NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Builds the id from the style stored in SettingsUtil, so SettingsUtil must be initialized
     * first and the stored number must be 0 to 3; any other number makes fromInt return null.
     */
    public static String getHungryChannelId(){
        NotifyType type = loadHungryNotifyType();
        return getHungryChannelId(type);
    }

    /**
     * Appends the style number to the base id, e.g. SOUND gives "hungry_notification_channel_id_1"
     * and SOUND_N_VIBRATE gives "hungry_notification_channel_id_3". Each style needs its own id
     * because Android does not let an app change a channel's sound, vibration or importance after
     * it has been created; type must not be null.
     */
    public static String getHungryChannelId(NotifyType type) {
        String hungryChannelId = String.format("%s_%d", HUNGRY_NOTIFICATION_CHANNEL_ID, type.toInt());
        return hungryChannelId;
    }


    /**
     * Alert style for the hungry channel, stored in settings as 0 to 3; fromInt and toInt convert
     * between the two in declaration order.
     */
    public enum NotifyType {
        MUTE, SOUND, VIBRATE,SOUND_N_VIBRATE;

        /**
         * Returns null for any number outside 0 to 3, so callers that pass the result on must
         * handle that case.
         */
        public static NotifyType fromInt(int value) {
            switch (value) {
                case 0:
                    return MUTE;
                case 1:
                    return SOUND;
                case 2:
                    return VIBRATE;
                case 3:
                    return SOUND_N_VIBRATE;
            }
            return null;
        }

        public int toInt(){
            switch (this){
                case MUTE:
                    return 0;
                case SOUND:
                    return 1;
                case VIBRATE:
                    return 2;
                case SOUND_N_VIBRATE:
                    return 3;
            }
            return -1;
        }
    }

    //通知Channelの生成
    private static NotificationChannel createChannel(Context context, String id, String name) {
        // Used by the default and vaccine channels, which get default importance.
        return createChannel(context,id,name,NotificationManager.IMPORTANCE_DEFAULT);
    }

    //通知Channelの生成
    private static NotificationChannel createChannel(Context context, String id, String name, int importance) {
        // Treats the channel as MUTE, so it gets no custom vibration pattern and no sound.
        return createChannel(context,id,name,importance,NotifyType.MUTE);
    }

    //通知Channelの生成
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(Context context, String id, String name, int importance, NotifyType notifyType) {
        // Channels exist only from Android O; on older versions nothing is registered and null is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            //ロック画面での表示
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // VIBRATE and SOUND_N_VIBRATE get the 2400 ms pattern from
            // getHungryNotiVibratePattern, while MUTE and SOUND get a single zero-length entry.
            if (notifyType == NotifyType.VIBRATE || notifyType == NotifyType.SOUND_N_VIBRATE) {
                //バイブON
                channel.enableVibration(true);
                //バイブパターン
                channel.setVibrationPattern(getHungryNotiVibratePattern());
            } else {
                //バイブON
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0});
            }

            // SOUND and SOUND_N_VIBRATE play the system default notification sound with
            // notification usage attributes; the other styles set the sound to null so the channel
            // is silent.
            if (notifyType == NotifyType.SOUND || notifyType == NotifyType.SOUND_N_VIBRATE) {
                //音
                channel.enableVibration(true);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        // setUsage() でどのように音を鳴らすかを設定します。
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                //サウンドの設定
                String debugString = "sound uri=" + getHungryNotiSoundUri();
                if(debugString!=null) {
                    getHungryNotiSoundUri().getPath();
                }
                channel.setSound(getHungryNotiSoundUri(), audioAttributes);
            } else {
                channel.setSound(null,null);
            }
            // Registering an id that already exists keeps that channel's earlier sound and
            // vibration; only a new id picks up the values set above.
            NotificationManager manager = getManager(context);
            manager.createNotificationChannel(channel);
            return channel;
        } else {
            return null;
        }
    }

    /**
     * Has no effect below Android O.
     */
    private static void deleteChannel(Context context,String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getManager(context);
            manager.deleteNotificationChannel(id);
        }
    }

    /**
     * Reads the stored style number; SettingsUtil.initializeInstance must have run before this.
     */
    private static NotifyType loadHungryNotifyType(){
        SettingsUtil settings = SettingsUtil.getInstance();
        NotifyType notifyType = NotifyType.fromInt(settings.getNotifyHungryAlarmTypeInt());
        return notifyType;
    }

    public static Uri getHungryNotiSoundUri(){
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static long[] getHungryNotiVibratePattern(){
        // Android reads the pattern as alternating off and on durations in milliseconds, starting
        // with off. So this waits 200, vibrates 200, waits 400 and so on, 2400 ms in total.
        long[] VibratePattern = {200, 200, 400, 300, 500, 300, 200, 300};
        return VibratePattern;
    }

    /**
     * SettingsUtil is initialized first because loadHungryNotifyType and createHungryChannel both
     * read its shared instance.
     */
    public static void createChannels(Context context) {
        SettingsUtil.initializeInstance(context);
        createDefaultChannel(context);
        createHungryChannel(context,loadHungryNotifyType());
        createVaccineChannel(context);
        createLullabyChannel(context);
    }

    private static NotificationChannel createDefaultChannel(Context context) {
        return createChannel(context, getDefaultChannelId(),
                                context.getString(R.string.notification_channel_default_name));
    }
    private static NotificationChannel createLullabyChannel(Context context) {
        return createChannel(context,
                getLullabyChannelId(),
                context.getString(R.string.notification_channel_lullaby_name),
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * When no hungry alert style has been saved, a channel registered under the bare base id, with
     * no style suffix, is removed before the suffixed channel is created.
     */
    private static NotificationChannel createHungryChannel(Context context, NotifyType notifyType) {
        SettingsUtil settings = SettingsUtil.getInstance();
        boolean isNotiAlarm = settings.isSetNotifyHungryAlarmType();
        if(false==isNotiAlarm) {
          deleteChannel(context, HUNGRY_NOTIFICATION_CHANNEL_ID);
        }

        return createChannel(context,
                getHungryChannelId(notifyType),
                context.getString(R.string.notification_channel_hungry_name),
                getImportanceFromNotifyType(notifyType),
                notifyType);
    }

    /**
     * The id comes from the style currently stored in settings, so this removes the old channel
     * only if it runs before the new style is saved.
     */
    private static void deleteHungryChannel(Context context){
        deleteChannel(context,getHungryChannelId());
    }

    /**
     * Deletes the channel for the stored style, then registers one for notifyAlarmType.
     * notifyAlarmType must be 0 to 3, because fromInt returns null for other values.
     */
    public static void setHungryChannelAlarmType(Context context,int notifyAlarmType){
        deleteHungryChannel(context);
        NotifyType notifyType = NotifyType.fromInt(notifyAlarmType);
        createHungryChannel(context,notifyType);
    }

    /**
     * MUTE maps to low importance, which shows the notification without an alert sound; VIBRATE,
     * SOUND and SOUND_N_VIBRATE map to default importance.
     */
    public static int getImportanceFromNotifyType(NotifyType notifyType){
        int importance;
            switch (notifyType) {
                case MUTE:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case VIBRATE:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case SOUND:
                case SOUND_N_VIBRATE:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                default:
                    importance = NotificationManager.IMPORTANCE_LOW;
        }
        return importance;
    }

    /**
     * Builds the vaccine channel object without registering it. It uses a different name resource
     * from the one createVaccineChannel uses.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getVaccineChannel(Context context) {
        return new NotificationChannel(
                VACCINE_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.notification_channel_vaccination_name),
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createVaccineChannel(Context context) {
        return createChannel(context,
                VACCINE_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.vaccination));
    }

    public static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
