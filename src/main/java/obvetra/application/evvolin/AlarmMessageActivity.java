/*
 * Shows an alarm message full screen over the lock screen, in one of two modes chosen by the
 * "alarm_msg_type" extra. One mode is a completion notice with an OK button; the other asks
 * whether to cancel the registered alarm. The OK and run-app buttons both go through onClick to
 * finishWithClearNoti, which clears the completion notification and the trigger time saved by
 * Alarm. The cancel prompt instead cancels the alarm and clears the added-alarm notification.
 */
package obvetra.application.evvolin;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class AlarmMessageActivity extends StandaloneBaseActivity implements View.OnClickListener {
    private static final String TAG = "AlarmMessageActivity";

    //アラーム解除ボタン用ダイアログを表示する。
    private void showCheckToCancelDialog() {
        // Yes cancels the alarm and closes the screen; no, or dismissing the dialog, also closes
        // the screen but leaves the alarm registered, so the activity never stays open without
        // this dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select))
                .setMessage(getString(R.string.do_you_want_to_unregister_alarm))
                .setIcon(R.drawable.icon)

                //はい
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(AlarmMessageActivity.this,
                                getString(R.string.alarm_was_unregistered), Toast.LENGTH_SHORT).show();

                        //登録済みアラームの通知を消去する。
                        NotificationManager mgr = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        // Only the ADDED notification is cleared here. The COMPLETED one is cleared
                        // in finishWithClearNoti.
                        mgr.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);

                        new Alarm().cancelAlarm(getApplicationContext());
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        //キャンセル時は画面を閉じる。
                        finish();
                    }
                }).show();
    }

    //通知を消去し、画面を閉じる。
    private void finishWithClearNoti() {
        NotificationManager mgr =
                (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mgr.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED);
        // Removing the saved trigger time keeps AlarmMain from pre-filling its picker with this
        // finished alarm.
        Alarm.removeTriggerTime(getApplicationContext());
        finish();
    }

    //各ボタンがクリックされた際の処理
    public void onClick(View v) {
        if (v.getId() == R.id.AlarmMessageOK) {
            finishWithClearNoti();

        } else if (v.getId() == R.id.AlarmMessageRunApp) {
            //アプリ本体を起動する。
            Intent intent = new Intent(this, EvvoLin.class);
            // CLEAR_TASK together with NEW_TASK starts the main activity as the root of a fresh
            // task, discarding the activities already in it.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishWithClearNoti();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra reads as 0; a type matching neither constant below shows the layout
        // without changing the OK button or the stored time.
        int type = intent.getIntExtra("alarm_msg_type",0);
        // Window features must be requested before setContentView, so this call comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);   //上部タイトルを除去
        setContentView(R.layout.alarm_message);

        //ロック画面上に全画面で表示し、画面を点灯させる。
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // These flags let the message appear over the lock screen, dismiss the keyguard and switch
        // the display on.
        getWindow().addFlags(flags);

        SettingsUtil.initializeInstance(this);

        findViewById(R.id.AlarmMessageOK).setOnClickListener(this);
        findViewById(R.id.AlarmMessageRunApp).setOnClickListener(this);

        if (type == Alarm.ALARM_MSG_TYPE_ALARM_COMPLETED) {
            //完了メッセージを表示する時の処理
            //1 OK ボタンを表示する
            //2 保存済みのアラーム時刻を削除する。
            findViewById(R.id.AlarmMessageOK).setVisibility(View.VISIBLE);
            // The alarm has finished, so the saved time is cleared as soon as the message is
            // shown, not only when OK is pressed.
            Alarm.removeTriggerTime(getApplicationContext());
        } else if (type == Alarm.ALARM_MSG_TYPE_CHECK_TO_CANCEL_ALARM) {
            //アラーム解除問い合わせダイアログを表示させる時の処理
            findViewById(R.id.AlarmMessageOK).setVisibility(View.INVISIBLE);
            //アラーム解除の問い合わせダイアログ表示。
            showCheckToCancelDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        // 他処理へ遷移時などでも、今のActivityが見えなくなったときに呼び出される。
        super.onStop(); // Always call the superclass method first
    }
}
