/*
 * Refreshes the data behind one widget for one baby on a worker thread, while running in the
 * foreground with an ongoing notification. onHandleIntent needs the baby id and widget id extras,
 * records its start time so isAvailable can reject calls within 15 seconds, shows loading on the
 * widget and down-syncs at least two days of records. It then stores the server widget info and,
 * for feed, waste, sleep, pumping and medicine, saves the server's last-event value only when the
 * local database has none. Finally it resets the hungry alarms, schedules a reload broadcast 500
 * ms ahead, clears the start time and leaves the foreground.
 */
package obvetra.application.evvolin.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import obvetra.application.evvolin.AlarmHungry;
import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.NotificationHelper;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;

public class WidgetDataRefreshService extends IntentService {
    public static final String TAG = "WidgetRefresh";
    /**
     * The value under this key is read as the baby id in onHandleIntent.
     */
    public static final String EXTRA_KEY_OF_BABY_ID = "BabyName";
    public static final String EXTRA_KEY_OF_APP_WIDGET_ID = "AppWidgetId";
    /**
     * Holds the millis when a refresh started; it is set back to 0 when the refresh finishes.
     */
    private static final String PREF_KEY_WIDGET_LAST_REFRESH_START_TIME = "PrefKeyWidgetLastRefreshStartedTime";

    // 15 seconds : miliseconds
    private static int MINIMUM_INTERVAL_FOR_REQUEST = 1000 * 15 * 1;

    public WidgetDataRefreshService() {
        super("WidgetRefresh");
    }

    public WidgetDataRefreshService(String name) {
        super(name);
    }

    /**
     * With a start recorded at 100,000 ms, a check at 110,000 gives diff 10,000 and returns false,
     * while a check at 115,000 returns true; a stored 0 gives a diff equal to the current time, so
     * it does not block.
     */
    public static boolean isAvailable(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        long lastStartedTime = pref.getLong(PREF_KEY_WIDGET_LAST_REFRESH_START_TIME, 0);
        long diff = System.currentTimeMillis() - lastStartedTime;
        return (diff >= MINIMUM_INTERVAL_FOR_REQUEST);
    }

    private Notification makeForegroundNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NotificationHelper.getDefaultChannelId());

        // The notification is ongoing and has no content intent, so it stays until stopForeground
        // removes it.
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_sync_white_24dp)
                .setTicker(getString(R.string.notification_message_for_refresh_widget))
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_message_for_refresh_widget))
                .setContentText(getString(R.string.sync_in_progress));

        return mBuilder.build();
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification even when onHandleIntent ends before reaching its
        // own stopForeground call.
        super.onDestroy();

        // 혹시 강제로 중단이 될 경우를 대비해야 한다.
        stopForeground(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String currentBabyId = intent.getStringExtra(EXTRA_KEY_OF_BABY_ID);
        // Missing extras return before the foreground notification and before the start time is
        // written, so isAvailable is not blocked by such calls.
        if (currentBabyId == null) {
            Log.e(TAG, "currentBabyId is null");
            return;
        }

        int appWidgetId = intent.getIntExtra(EXTRA_KEY_OF_APP_WIDGET_ID, -1);
        if (appWidgetId < 0) {
            Log.e(TAG, "appWidgetId is invalid");
            return;
        }

        // Foreground status starts before the network work, so the sync runs while the
        // notification is shown.
        startForeground(Constant.NOTIFICATION_ID_FOR_WIDGET_REFRESH, makeForegroundNotification());

        SharedPreferences pref = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        // Marks the start time that isAvailable compares against.
        pref.edit().putLong(PREF_KEY_WIDGET_LAST_REFRESH_START_TIME, System.currentTimeMillis()).apply();

        ActivityRecordSyncManager mgr = ActivityRecordSyncManager.getInstance();

        // 위젯에 동기화 화면을 띄워준다.
        EvvoLinWidget.showLoadingToWidget(getApplicationContext(), appWidgetId);

        // 최소 2일치 데이터를 내려받는다
        ActivityRecordSyncManager.SyncResult downSyncMinimum2DaysData = ActivityRecordSyncManager.downSyncMinimum2DaysData(currentBabyId);

        // A failed sync shows a toast but does not stop the refresh; the steps below still run
        // with whatever data is stored locally.
        if (!downSyncMinimum2DaysData.isOK()) {
            Log.e(TAG, "Failed to downSyncMinimum2DaysData()");

            // 동기화 실패 메시지를 띄운다, 권한 문제일 때는 "새로 위젯을 만들어야 합니다"라는 문구도 띄운다
            String message = "";
            // Only the "PERMISSION_ERROR" code adds the extra line asking the user to add a new
            // widget; other errors show the toast with an empty message.
            if (!TextUtils.isEmpty(downSyncMinimum2DaysData.getErrorCode()) &&
                    "PERMISSION_ERROR".equals(downSyncMinimum2DaysData.getErrorCode())) {

                message = "\n" + getString(R.string.wrong_baby_info_so_add_new_widget);
            }

            final String finalMessage = message;

            // UI Thread를 사용해서 Toast를 띄워줘야 한다
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Util.showFailedToSyncToastWithMessage(getApplicationContext(), finalMessage);
                }
            });
        }

        // Server info is saved only when non-null, and localWidgetInfo is read back from the
        // store, so it holds the fresh server data or, failing that, what an earlier refresh
        // stored.
        ActivityRecordSyncManager.WidgetInfo serverWidgetInfo = mgr.getWidgetInfo(currentBabyId);

        if (serverWidgetInfo != null) {
            mgr.saveWidgetInfoToStore(serverWidgetInfo, currentBabyId);
        }

        ActivityRecordSyncManager.WidgetInfo localWidgetInfo = mgr.getWidgetInfoFromStore(currentBabyId);

        if (localWidgetInfo != null) {
            new StringBuilder().append("local widgetInfo = " ).append( localWidgetInfo.toString());
        }

        // 마지막에 WidgetData를 갱신한다

        // 1. DatabaseHelper 얻기
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());

        // 2. 아기 나이에 따른 수유 주기와 오늘 수유 총량
        int ageInDays = (int)EvvoLinUtils.getDaysFromBirth(currentBabyId);
        EvvoLinUtils.getFeedFullPeriodByAge(getApplicationContext(), currentBabyId, ageInDays); // For widget
        dbHelper.getTotalAmountOfTodayNursing(currentBabyId); // Amount

        // 3. Last Event 데이터: local DB에 값이 없으면 서버 widgetInfo 의 값을 저장한다
        // Last Feed
        LastEventInfo localLastFeedInfo = dbHelper.getLastFeedTime(currentBabyId);

        LastEventInfo serverLastFeedInfo = null;

        // Local value wins: a local last feed with millis above 0 leaves the store untouched;
        // otherwise the stored server value is saved if it has no error or its error is the
        // no-data kind.
        if (localLastFeedInfo != null && localLastFeedInfo.millis > 0) {
            // local 값이 있다면 서버 값은 저장하지 않는다
        } else if (localWidgetInfo != null) {
            serverLastFeedInfo = localWidgetInfo.getLastFeedTime();

            // id error check
            if (!serverLastFeedInfo.hasError() || serverLastFeedInfo.isNoDataError()) {
                // Local 에 저장
                serverLastFeedInfo.saveLastFeedTimeToStore(getApplicationContext(), currentBabyId);
            }
        }

        // Last Waste
        LastEventInfo localLastWasteInfo = dbHelper.getLastWasteTime(currentBabyId);

        LastEventInfo serverLastWasteInfo = null;

        // Same rule as for feed: the server value is saved only when the local database has no
        // last waste time above 0.
        if (localLastWasteInfo != null && localLastWasteInfo.millis > 0) {
            // local 값이 있다면 서버 값은 저장하지 않는다
        } else if (localWidgetInfo != null) {
            serverLastWasteInfo = localWidgetInfo.getLastWasteTime();

            // id error check
            if (!serverLastWasteInfo.hasError() || serverLastWasteInfo.isNoDataError()) {
                serverLastWasteInfo.saveLastWasteTimeToStore(getApplicationContext(), currentBabyId);
            }
        }


        // Last Sleep
        LastEventInfo localLastSleepInfo = dbHelper.getLastSleepTime(currentBabyId);

        LastEventInfo serverLastSleepInfo = null;

        // Same local-first rule for the last sleep time.
        if (localLastSleepInfo != null && localLastSleepInfo.millis > 0) {
            // local 값이 있다면 서버 값은 저장하지 않는다
        } else if (localWidgetInfo != null) {
            serverLastSleepInfo = localWidgetInfo.getLastSleepTime();

            // id error check
            if (!serverLastSleepInfo.hasError() || serverLastSleepInfo.isNoDataError()) {
                serverLastSleepInfo.saveLastSleepTimeToStore(getApplicationContext(), currentBabyId);
            }
        }

        // Last Pumping
        LastEventInfo localLastPumpingInfo = dbHelper.getLastPumpingTime(currentBabyId);

        LastEventInfo serverLastPumpingInfo = null;

        // Same local-first rule for the last pumping time.
        if (localLastPumpingInfo != null && localLastPumpingInfo.millis > 0) {
            // local 값이 있다면 서버 값은 저장하지 않는다
        } else if (localWidgetInfo != null) {
            serverLastPumpingInfo = localWidgetInfo.getLastPumpingTime();

            // id error check
            if (!serverLastPumpingInfo.hasError() || serverLastPumpingInfo.isNoDataError()) {
                serverLastPumpingInfo.saveLastPumpingTimeToStore(getApplicationContext(), currentBabyId);
            }
        }

        // Last MEDICINE
        LastEventInfo localLastMedicineInfo = dbHelper.getLastMedicineTime(currentBabyId);

        LastEventInfo serverLastMedicineInfo = null;

        // Same local-first rule for the last medicine time.
        if (localLastMedicineInfo != null && localLastMedicineInfo.millis > 0) {
            // local 값이 있다면 서버 값은 저장하지 않는다
        } else if (localWidgetInfo != null) {
            serverLastMedicineInfo = localWidgetInfo.getLastMedicineTime();

            // id error check
            if (!serverLastMedicineInfo.hasError() || serverLastMedicineInfo.isNoDataError()) {
                serverLastMedicineInfo.saveLastMedicineTimeToStore(getApplicationContext(), currentBabyId);
            }
        }

        // 알람이 설정되어야 하는 상태이고 시간이 설정되었다면 알람을 다시 만들어야 한다!
        AlarmHungry.setHungryAlarms(getApplicationContext(), currentBabyId);

        // 위젯에 알린다
        Intent reloadIntent = new Intent(getApplicationContext(), EvvoLinWidget.class);
        reloadIntent.setAction("EVVOLIN_WIDGET_RELOAD"); //BroadCast 가 받을 이벤트 ACTION
        // The reload is scheduled only after every store above has been written, so the widget
        // reads the updated values.
        long alarmTime = System.currentTimeMillis() + 500L; // 0.5초 완충시간
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1925, reloadIntent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Util.setExactAndAllowWhileIdleWithoutAppKill(am, AlarmManager.RTC, alarmTime, pi);

        // Resetting to 0 lets isAvailable accept the next request at once instead of waiting out
        // the 15 seconds.
        pref.edit().putLong(PREF_KEY_WIDGET_LAST_REFRESH_START_TIME, 0).apply();

        // Removes the foreground notification once the refresh is complete.
        stopForeground(true);
    }
}
