/*
 * Registers or cancels a single timed alarm: the user picks a date and time, a notification sound
 * and a display mode. The chosen moment is handed to Alarm and stored with Alarm.saveTriggerTime.
 * onCreate fills the picker from an intent extra, the saved trigger time or the current time. It
 * also loads the sound and mode from the "prefs" SharedPreferences file, writing defaults on first
 * use. The sound picker's result returns through onActivityResult, and the mode dialog writes its
 * choice directly; both update the on-screen labels and the same preference keys that onCreate
 * reads. A successful registration or a confirmed cancellation closes the screen.
 */
package obvetra.application.evvolin;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class AlarmMain extends BaseActivity {
    private static final String TAG = "AlarmMain";
    /**
     * Request code passed to startActivityForResult by showRingtonePickerDialog; onActivityResult
     * acts only on results carrying this value.
     */
    public static final int REQUEST_CODE = 999;  //< Ringtone Picker 識別用
    /**
     * Name of the private SharedPreferences file holding "ringtone_path" and "noti_type"; every
     * preference read and write in this class uses it.
     */
    static final String PREF = "prefs";

    private DateTimePicker mDateTimePicker;
    private Toolbar mToolbar;
    private TextView mTvAlarmSound;
    private TextView mTvAlarmMethod;

    /**
     * Set once in onCreate from Util.is24Format and passed to the picker to choose between 24-hour
     * and AM/PM display.
     */
    private boolean mIs24Format = false;

    /**
     * アラーム時刻情報をシステムに登録する。
     * @param dateTime 登録希望の時刻
     * @return true:アラーム登録成功
     */
    private boolean addAlarm(long dateTime) {
        //秒以下の単位を0とする
        long triggerTime = dateTime - (dateTime % Constant.TIME_MIN_MILLIS);

        //現在時刻から登録希望の時刻までのミリ秒値を求める
        long time = triggerTime - System.currentTimeMillis();
        // A difference of exactly zero passes this check; only a time already behind the clock is
        // rejected, and any earlier alarm and saved time are left as they were.
        if (time < 0) {
            //現在時刻よりも前の時点を指定していたら通知しアラーム登録しない(アラーム解除の必要なし)
            Toast.makeText(getApplicationContext()
                    , getString(R.string.cannot_add_alarm_check_date_and_time),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // The system alarm is registered first; the toast and the saved trigger time follow only
        // on this non-negative path.
        Alarm alarm = new Alarm();
        alarm.setAlarm(getApplicationContext(), triggerTime);

        //指定時刻までの時間を算出する

        long timeTemp = time / (1000 * 60 * 60);
        // Whole hours come from the unrounded difference above, and only the minutes get the added
        // 30 seconds, so they round to the nearest minute. Example: 1 h 29 m 45 s = 5,385,000 ms
        // gives 1 hour; 5,415,000 − 3,600,000 = 1,815,000 ms, divided by 60,000, is 30 minutes, so
        // the toast reads 1 hour 30 minutes.
        time += 30 * 1000;  //四捨五入
        long hour = timeTemp;
        long minute = (time - (timeTemp * 3600 * 1000)) / (1000 * 60);

        String hourMsg;
        // With less than one hour left, the message shows minutes only.
        if (hour > 0) {
            hourMsg = String.format(getString(R.string.alarm_is_set_to_n_hour_n_minute),
                    hour, minute);
        } else {
            hourMsg = String.format(getString(R.string.alarm_is_set_to_n_minute), minute);
        }

        Toast.makeText(getApplicationContext(), hourMsg, Toast.LENGTH_LONG).show();
        // Storing the trigger time lets onCreate pre-fill the picker with it on a later visit, as
        // long as it is still in the future.
        Alarm.saveTriggerTime(getApplicationContext(), triggerTime);

        return true;
    }

    /**
     * 登録されたアラーム時刻情報を破棄する
     */
    private void cancelAlarm() {
        new Alarm().cancelAlarm(getApplicationContext());
        Toast.makeText(getApplicationContext(), getString(R.string.alarm_canceled),
                Toast.LENGTH_LONG).show();
        // Removing the saved time stops onCreate from pre-filling the picker with the cancelled
        // moment.
        Alarm.removeTriggerTime(getApplicationContext());
    }

    /**
     * アラームの解除を問い合わせるダイアログを表示する。
     */
    private void showCheckToCancelDialog() {
        // Confirming clears both the added and completed alarm notifications, cancels the alarm
        // and closes the screen; answering no only dismisses the dialog and leaves the screen
        // open.
        new AlertDialog.Builder(this).setTitle(getString(R.string.unregister_alarm))
                .setMessage(getString(R.string.unregister_alarm_and_exit_configuration))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //Notification をクリアし、アラームを解除
                        NotificationManager mgr = (NotificationManager) getSystemService(
                                android.content.Context.NOTIFICATION_SERVICE);
                        mgr.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
                        mgr.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED);
                        cancelAlarm();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //何もしない
                    }
                }).show();
    }

    /**
     * 通知タイプ選択ダイアログを表示する。
     */
    private void showNotiTypePickerDialog() {
        SharedPreferences sharedPref = getSharedPreferences(PREF, Context.MODE_PRIVATE);

        // The stored value is used directly as the checked index, so it must be 0 (status bar) or
        // 1 (full screen); the default of 0 here differs from the -1 that onCreate uses to detect
        // an unset value.
        int cur = sharedPref.getInt("noti_type", 0);

        CharSequence [] choice = new CharSequence[2];
        choice[0] = getString(R.string.show_alarm_on_statusbar);
        choice[1] = getString(R.string.show_alarm_on_full_screen);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.select_alarm_type));
        // Tapping an item saves it and updates the label at once, with no separate OK button;
        // commit writes synchronously before the dialog is dismissed.
        dialog.setSingleChoiceItems(choice, cur, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //選択されたモードを SharedPreferences に格納する。
                SharedPreferences sharedPref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("noti_type", id);
                editor.commit();

                if (id == 0) {
                    mTvAlarmMethod.setText(getString(R.string.status_bar));
                } else {
                    mTvAlarmMethod.setText(getString(R.string.full_screen));
                }
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * 着信音設定Intentを起動する。
     */
    private void showRingtonePickerDialog() {
        try {

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_alarm_sound));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // The list shows notification sounds, the same type whose system default onCreate
            // looks up on first launch.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

            SharedPreferences sharedPref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String existUri = sharedPref.getString("ringtone_path", "");
            // An empty stored path marks silent, so nothing is preselected for it.
            if (!existUri.equals("")) {
                Uri uri = Uri.parse(existUri);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            }

            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e){
            // If no activity handles the picker action, a toast is shown instead of letting the
            // exception escape.
            Util.showToast(this, getString(R.string.not_supported_in_this_status));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is checked before the request code, so a cancelled or failed result of
        // any request is ignored and the stored sound stays unchanged.
        if (resultCode != RESULT_OK) {
            // 選択中止 or エラー の場合
            return;
        }

        if (requestCode == REQUEST_CODE) {
            //着信音の変更結果を取得する。
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            String ringtonePath = "";

            // A null URI from the picker is handled as the silent choice.
            if (uri != null) {
                // サイレント以外が選ばれた場合
                String pickedPath = uri.toString();

                Log.d(TAG, "onActivityResult: ringtonePath=" + pickedPath);

                Toast.makeText(getApplicationContext(),
                        getString(R.string.alarm_sound_was_changed), Toast.LENGTH_SHORT).show();

                //Ringtone オブジェクトから情報を取得する。
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);

                // A URI that RingtoneManager cannot resolve is also labelled silent, and
                // ringtonePath stays empty so it is stored as silent.
                if (ringtone == null) {
                    //サイレントが選ばれた場合
                    mTvAlarmSound.setText(getString(R.string.silent));

                } else {
                    //指定された着信音が取得できた場合
                    mTvAlarmSound.setText(ringtone.getTitle(getApplicationContext()));
                    ringtonePath = pickedPath;
                }
            } else {
                // サイレントが選ばれた場合
                Toast.makeText(getApplicationContext(), getString(R.string.warn_silent_selected),
                        Toast.LENGTH_LONG).show();
                mTvAlarmSound.setText(getString(R.string.silent));//サイレント
            }

            // 選択された着信音のuri文字列 or ""(サイレントの場合)を格納する。
            SharedPreferences sharedPref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The empty string is the silent marker; onCreate tells it apart from null, which
            // means the key was never written.
            editor.putString("ringtone_path", ringtonePath);
            editor.commit();
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //活性化時の処理。
        super.onCreate(savedInstanceState);

        // レイアウトを設定する。
        inflateContents(R.layout.alarm_main);
        setAdsContainer(R.id.ads);

        // Kept in a field because onPostCreate sets the toolbar's title and close action after
        // this method returns.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // ロケールにより 24サイクルorAM/PM を変える
        mIs24Format = Util.is24Format(getApplicationContext());

        mDateTimePicker = findViewById(R.id.DateTimePicker);
        mDateTimePicker.initMode(1);  // 日付と時刻を選択するモード
        mDateTimePicker.setIs24HourView(mIs24Format);

        // Final local copy captured by the register-button listener below.
        final DateTimePicker fDateTimePicker = mDateTimePicker;

        //アラームに用いられる着信音をテキストビューへ表示し、クリックイベントリスナを設定する。
        mTvAlarmSound = findViewById(R.id.tvAlarmSound);
        mTvAlarmSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRingtonePickerDialog();
            }
        });
        mTvAlarmMethod = (TextView)findViewById(R.id.tvAlarmMethod);
        mTvAlarmMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotiTypePickerDialog();
            }
        });
        //DateTimePickerの初期値を設定する。
        //タイマーからのインテントから引き継がれた値があれば優先してそれを用いる。
        //どれも無い場合は、現在日時を用いる。
        Intent intent = getIntent();
        long now = System.currentTimeMillis();
        long recommended =
                intent.getLongExtra("extra_key_recommended_time", 0);
        // Priority is a future time passed in the intent, then a future saved trigger time, then
        // now; a missing extra reads as 0 and never passes this test.
        if (recommended > now) {
            //タイマーからの推奨値が渡されている場合
            Log.d(TAG, "intent recommended=" + recommended);
            mDateTimePicker.setTimeInMillis(recommended);
        } else {
            long timeInPrefs = Alarm.readTriggerTime(getApplicationContext());
            if (timeInPrefs > now) {
                //アラームが現在時刻より未来へストレージ(SharedPreferences)に保存されている場合
                //他のアクティビティからのインテントの値を取得することができなかったときへの措置
                Log.d(TAG, "savedTime=" + timeInPrefs);
                mDateTimePicker.setTimeInMillis(timeInPrefs);
            } else {
                //インテント無し 及び ストレージ保存済み無しのときは、現在時刻を用いる。
                Log.d(TAG, "now=" + now);
                mDateTimePicker.setTimeInMillis(now);
            }
        }

        SharedPreferences sharedPref = getSharedPreferences(PREF, Context.MODE_PRIVATE);

        //Ringtone に関する SharedPreference より FilePath に対応する URI 文字列 および
        //タイトル(アラームへのサウンド設定)を取得する。
        String ringtonePath = sharedPref.getString("ringtone_path", null);
        String ringtoneTitle = getString(R.string.silent); //デフォルトの Ringtone をセットする
        // A value of -1 means no mode has been stored yet.
        int notiType = sharedPref.getInt("noti_type", -1);

        // Only the preference is written here; notiType keeps -1, which the label code below maps
        // to full screen, matching the stored 1.
        if (notiType < 0) {
            // 未設定の場合は全画面表示を保存する
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("noti_type", 1);
            editor.apply();
        }

        //初回仕様時の処理： SharedPreferences に何も InitValue の null が入っている場合は
        //デフォルトの Uri を SharedPreferences を用いながら取得する。
        if (ringtonePath == null) {
            // A null path means first launch: the system default notification sound is looked up
            // once and its URI saved, or an empty string if there is none, so later launches skip
            // this branch.
            Uri defaultUri = null;
            // Runtime exceptions from the lookup are logged and handled like having no default
            // sound.
            try {
                defaultUri
                        = RingtoneManager.getActualDefaultRingtoneUri(
                                getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            } catch (RuntimeException e) {
                Util.addExceptionLogForCrash(e);
            }

            //Ringtone オブジェクトを取得し、Uri ならびに Ring Title を取得する。
            //Uri(String) は正常な文字列です。
            ringtonePath = "";
            if (defaultUri != null) {
                Ringtone tone = RingtoneManager.getRingtone(getApplicationContext(), defaultUri);
                // The default URI is kept only if it resolves to a Ringtone; otherwise the path
                // stays empty and the title stays silent.
                if (tone != null) {
                    ringtonePath = defaultUri.toString();
                    ringtoneTitle = tone.getTitle(getApplicationContext());
                }
            }

            Log.d(TAG, "ringtone init:" + ringtonePath);
            //デフォルトで設定されたURI(文字列のみ！！)を SharedPreferences に XML ファイルへ
            //保持させる。
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ringtone_path", ringtonePath);
            editor.apply();
        } else if (!TextUtils.isEmpty(ringtonePath)) {  // null 以外 ＝ String でもからの場合以外

            //SharedPreferences から既に Uri が格納されている場合はその Uri を取得し、
            //Ringtone オブジェクトから Title を取得する。
            Uri uri = Uri.parse(ringtonePath);
            Ringtone tone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            // A stored URI that no longer resolves is labelled unknown, while the stored path
            // itself is left unchanged.
            ringtoneTitle = getString(R.string.unknown_name);
            if (tone != null) {
                ringtoneTitle = tone.getTitle(getApplicationContext());
            }
            Log.d(TAG, "use sound: " + ringtoneTitle);
        }

        //出力する着信音名を出す。
        mTvAlarmSound.setText(ringtoneTitle);

        // Any value other than 0, including the -1 of a first launch, is shown as full screen.
        if (notiType == 0){
            mTvAlarmMethod.setText(this.getString(R.string.status_bar));
        }else{
            mTvAlarmMethod.setText(this.getString(R.string.full_screen));
        }

        //登録ボタンを押したイベントリスナに登録処理を定義する。
        ((Button) findViewById(R.id.SetDateTime)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //テキストフィールドのフォーカスを外す
                fDateTimePicker.clearFocus();

                //アラーム登録する。
                long dateTime = fDateTimePicker.getTimeInMillis();
                // On failure addAlarm has already shown a toast, and the screen stays open so the
                // date and time can be corrected.
                if (AlarmMain.this.addAlarm(dateTime)) {
                    //アラームが正常に登録できたら、画面を閉じる。
                    finish();
                }
            }
        });

        //キャンセルボタンを押したイベントリスナに処理を定義する。
        //ただ画面を閉じるだけ。
        ((Button) findViewById(R.id.CancelDialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here leaves any registered alarm and its saved time unchanged.
                finish();
            }
        });

        //アラーム解除ボタンを押したイベントリスナに処理を定義する。
        ((Button) findViewById(R.id.CancelAlarm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckToCancelDialog();
            }
        });
    }

    /**
     * メニューを作成する。
     * @param menu メニュー
     * @return true:メニュー作成
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class's result is returned, so whether the menu is shown follows what the base
        // class decides.
        boolean ret = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alarm_main_menu, menu);
        //Activityでメニュー表示するときに呼び出されるメソッド
        return ret;
    }

    //Activityでメニューが選択されたときに呼び出されるメソッド
    public boolean onOptionsItemSelected(final MenuItem item){
        // These two items open the same dialogs as tapping the sound and mode labels; every other
        // item goes to the base class.
        switch (item.getItemId()) {
            case R.id.ID_CHANGE_SOUND:
                showRingtonePickerDialog();
                return true;
            case R.id.ID_CHANGE_NOTIFICATION_MODE:
                showNotiTypePickerDialog();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        //終了時の処理
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, when the toolbar field and the support action bar are already set.
        super.onPostCreate(savedInstanceState);

        // X ボタンで画面を閉じる
        mToolbar.setTitle(getString(R.string.register_alarm));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The close icon is set after enabling the up display, so it replaces the default up
        // indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

    }

    @Override
    public void onResume() {
        // 活性化時の処理
        super.onResume(); // Always call the superclass method first
    }
    @Override
    public void onStop() {
        // 他処理へ遷移時などでも、今のActivityが見えなくなったときに呼び出される。
        super.onStop(); // Always call the superclass method first
    }

    @Override
    protected int getCurrentNavItemID() {
        // Tells BaseActivity which navigation item this screen corresponds to.
        return R.id.register_alarm;
    }
}
