/*
 * Guides the user from the old on-device databases to cloud mode as a saved sequence of screens:
 * register, ready to upload, uploading, finished, or upload error. initViewsByStep is the one
 * state switch: it rebinds the main button for the step, logs the step to analytics, and saves it
 * in the shared preferences file so onResume can restore it and isDoing can report an unfinished
 * change. Showing the register step starts LegacyDbBackupTask for a one-time copy of the legacy
 * files. Showing the uploading step starts ModeChangeTask, which backs up, imports and uploads the
 * legacy databases, deletes them, and then turns on cloud mode. Both tasks report back on the UI
 * thread, and ModeChangeTask stores a flag per stage so a retry after an error skips the stages
 * that already finished.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;

// 하위 호환을 위한 버전 변경을 위한 절차를 위한 화면임.
public class ModeChangeActivity extends StandaloneBaseActivity {

    private static final String TAG = "ModeChangeActivity";
    private Context mContext;
    /**
     * Time of the last accepted main-button press, from SystemClock.elapsedRealtime. It is shared
     * by every listener that initViewsByStep installs, so presses less than one second apart are
     * dropped.
     */
    private long mLastClickTime = 0;
    private ImageView ivHeadImage;
    private TextView tvTitle, tvDescription, tvHelp;
    private Button btDo;
    /**
     * Visible only during the uploading step, where it takes the place of btDo. The pbUpdating bar
     * and the tvUploadingRate text inside it are driven by updatePercent.
     */
    private LinearLayout lyProgressContent;
    private ProgressBar pbUpdating;
    private TextView tvUploadingRate;

    /**
     * True while a LegacyDbBackupTask is pending, so backupLegacyDbIfNeeded does not start a
     * second one; that task's onPostExecute clears it. When neither legacy file exists, the flag
     * is set but no task runs, so later calls in this activity instance return early.
     */
    private boolean mIsDoingLastLegacyBackup = false;

    /**
     * Request code for the LoginIntroActivity launch in the register step; onActivityResult acts
     * only on this code.
     */
    public static final int ACTIVITY_RESULT_MODE_CHANGE = 100;
    /**
     * RESULT_OK here hides the inherited Activity.RESULT_OK, so inside this class resultCode is
     * compared with 101, not with the framework value.
     */
    public static final int RESULT_OK = 101;
    public static final int RESULT_FAIL = 102;
    public static final int RESULT_BACK = 103;

    /**
     * Step numbers are saved under PREF_KEY_MODE_CHANGE_STEP and restored in onResume, so their
     * values must stay stable. The error step uses 5 and sits outside the numeric order of the
     * other steps.
     */
    public static final int STEP_1_REGISTER = 1;
    public static final int STEP_2_DATA_UPLOAD = 2;
    public static final int STEP_2_DATA_UPLOAD_ERROR = 5;
    public static final int STEP_3_DATA_UPLOADING = 3;
    public static final int STEP_4_FINISHED = 4;

    /**
     * Optional string extra read from the result Intent when the login screen returns RESULT_FAIL;
     * it is shown as a toast.
     */
    public static final String EXTRA_ERR_MESSAGE = "extra_err_message";

    /**
     * Set only when LegacyDbBackupTask succeeds for both databases. While it is false, showing the
     * register step tries the backup again, unless the pending flag is set.
     */
    private static final String PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE = "pref_key_legacy_db_initial_backup_done";
    /**
     * Holds the current step while a mode change is unfinished. It is removed when the finished
     * step is shown, so isDoing reports false afterwards.
     */
    public static final String PREF_KEY_MODE_CHANGE_STEP = "PrefKeyModeChangeStep";

    /**
     * Copies each legacy database into the backup folder once, before any account or upload work,
     * behind a blocking progress dialog. A database counts as a success when its file is missing,
     * when it holds no data, or when the copy returns a file; anything thrown counts as a failure.
     * The done flag is written only when both databases succeed.
     */
    private class LegacyDbBackupTask extends AsyncTask<Void, Integer, Boolean> {
        Context context;
        private final ProgressDialog dialog;
        private final Activity activity;
        SharedPreferences pref;
        public LegacyDbBackupTask(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
            this.context = activity.getApplicationContext();
            // Same preferences file the activity uses for the step key, so backupLegacyDbIfNeeded
            // sees the done flag written here.
            this.pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(activity.getString(R.string.doing_legacy_db));
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            // Starts true and is cleared by a failure in either database block. One failure fails
            // the whole task, but the other block still runs.
            boolean allSuccess = true;

            {

                boolean success = false;
                try {
                    File f = mContext.getDatabasePath("baby_time.db");
                    if (f.exists()) {
                        EvvoLinDBOpenHelper db = EvvoLinDBOpenHelper.getInstance(mContext);

                        LastEventInfo info = db.getLastItemTime(null); // 저장된 가장 마지막 입력 데이터를 구함.
                        // A null result, an error flag or a non-positive time all mean there is no
                        // entry worth keeping, which counts as success without a copy.
                        if (info == null || info.hasError() || info.millis <= 0) {
                            // 데이터 존재하지 않으므로, 백업 불필요
                            success = true;
                        } else {
                            // Copies into the ConvertBackup area under the Legacy_DB name; a null
                            // return is treated as a failed copy.
                            File output = Util.saveLegacyDailyDB(getApplicationContext(), "ConvertBackup", "Legacy_DB", false);
                            if (output != null) {
                                // 일단 초기 백업이 필요치 않다고 판단하는 기준은, 첫번째 백업을 수행햇거나, 백업 대상이 되지 않아 백업 폴더가 안만들어지기만 하면 어떤 이유든 백업 성공한거임.
                                success = true;
                            } else {
                                Log.e(TAG, "Error: Failed to copy activity DB file!");
                                success = false;
                            }
                        }
                    } else {
                        // 존재하지 않으면, 백업 불필요
                        success = true;
                    }
                } catch (Throwable e) {
                    // Any Throwable is caught here, errors included, so the growth block below
                    // still runs.
                    success = false;
                }

                if (!success) allSuccess = false;
            }



            {
                // growth db
                boolean success = false;
                try {
                    File f = mContext.getDatabasePath("baby_time_growth.db");
                    if (f.exists()) {
                        // 데이터가 실제로 존재할 때만 백업
                        GrowthDBOpenHelper dbHelper = GrowthDBOpenHelper.getInstance(mContext);
                        // The growth database is copied only when isDataExist reports data; an
                        // existing but empty file is treated like a missing one.
                        if (dbHelper.isDataExist()) {
                            File output = Util.saveLegacyGrowthDB(getApplicationContext(), "ConvertBackup", "Legacy_DB", false);
                            if (output != null) {
                                // 일단 초기 백업이 필요치 않다고 판단하는 기준은, 첫번째 백업을 수행햇거나, 백업 대상이 되지 않아 백업 폴더가 안만들어지기만 하면 어떤 이유든 백업 성공한거임.
                                success = true;
                            } else {
                                Log.e(TAG, "Error: Failed to copy growth DB file!");
                                success = false;
                            }
                        } else {
                            // 데이터 존재할 때만 백업하는 걸로 하고...
                            // 백업 대상 아님.
                            success = true;
                        }
                    } else {
                        // 존재하지 않으면, 백업 불필요
                        success = true;
                    }
                } catch (Throwable e) {
                    success = false;
                }
                if (!success) allSuccess = false;
            }

            if (allSuccess) {
                // commit() writes synchronously on this background thread, so the flag is stored
                // before onPostExecute runs.
                pref.edit().putBoolean(PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE, true).commit();
                return true;
            } else return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the liveness check so that a later backupLegacyDbIfNeeded call in
            // this instance can start a new task.
            mIsDoingLastLegacyBackup = false;
            // If the activity has finished while the copy ran, nothing is dismissed or shown.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            // dismiss is wrapped in a try block and any exception is ignored, so a dialog whose
            // window is already gone cannot break the callback.
            if (this.dialog != null && this.dialog.isShowing()) {
                try {
                    this.dialog.dismiss();
                } catch (Exception e) {
                }
            }

            // A failure only informs the user. The step stays the same and the done flag stays
            // unset, so the backup is retried the next time the register step is shown.
            if (!success) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setMessage(R.string.failed_to_backup_legacy_db);
                dialog.show();
            }
        }

    }

    // 1. 기존 활동 기조기록 DB를 업로드함.
    // 2. 기존 DiaryRecord 을 업로드함.
    // 3. 구 버전 DB는 모두 지움.
    // 4. StatusCheckManager.setCloudModeEnabled(true) 를 콜함.
    private class ModeChangeTask extends AsyncTask<Void, Integer, Boolean> {
        Context context;
        /**
         * Baby id captured when the task is created; both the activity import and the activity
         * upload target it.
         */
        private final String targetBabyId;

        /**
         * Set by the failing stage, from a backend code or a fixed string, and appended to the
         * error screen text in onPostExecute. It stays empty when a stage fails without a code.
         */
        private String errorCode;

        SharedPreferences pref;

        /**
         * Flags for each stage, kept in the shared preferences. Each one is written with apply()
         * as soon as its stage succeeds, so a later task can skip that stage.
         */
        private static final String PREF_KEY_LEGACY_ACTIVITY_DB_UPLOADED = "pref_key_legacy_activity_db_uploaded";
        private static final String PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED = "pref_key_legacy_activity_db_converted";
        private static final String PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED = "pref_key_converted_activity_db_uploaded";


        private static final String PREF_KEY_LEGACY_DIARY_DB_CONVERTED = "pref_key_legacy_diary_db_converted";
        private static final String PREF_KEY_CONVERTED_DIARY_DB_UPLOADED = "pref_key_converted_diary_db_uploaded";

        /**
         * Copies of the preference flags, loaded at the start of doInBackground. Later stages read
         * these copies, not the preferences.
         */
        boolean legacyActivityDbConverted = false;
        boolean legacyDiaryDbConverted = false;
        boolean legacyActivityDbUploaded = false;
        boolean convertedActivityDbUploaded = false;
        boolean convertedDiaryDbUploaded = false;

        public ModeChangeTask(final Context context, final String targetBabyId) {
            this.context = context;
            this.targetBabyId = targetBabyId;
            this.pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
            this.errorCode = "";
        }

        @Override
        protected void onPreExecute() {
            // Resets the bar to 0 on the UI thread before the work starts, so a retry does not
            // show the previous run's percentage.
            updatePercent(0);
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            // 만약 이미 클라우드모드일 경우, 아무것도 안함 (클라우드 모드 오인식시 발생할 수 있는 에러 방지)
            if (StatusCheckManager.isCloudModeEnabled()) {
                return true;
            }

            // result becomes true only after every stage has passed and the delete blocks have
            // run. success is reused by each stage in turn.
            boolean result = false;
            boolean success;

            // Reading the flags here lets a retry after an error resume at the first unfinished
            // stage. For example, if the activity conversion finished but its upload failed, the
            // retry skips the activity backup copy and the activity import.
            legacyActivityDbConverted = pref.getBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED, false);
            legacyDiaryDbConverted = pref.getBoolean(PREF_KEY_LEGACY_DIARY_DB_CONVERTED, false);
            legacyActivityDbUploaded = pref.getBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_UPLOADED, false);
            convertedActivityDbUploaded = pref.getBoolean(PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED, false);
            convertedDiaryDbUploaded = pref.getBoolean(PREF_KEY_CONVERTED_DIARY_DB_UPLOADED, false);

            // 0. 현재 사용중인 구 버전 DB를 백업 (여기서 오류가 날 경우, 추가로 도와줄 수 있음.)
            {
                // The backup copies run before the import but never stop the flow; their outcome
                // only goes to analytics. The AutoSave_DB name keeps these copies apart from the
                // Legacy_DB copies made by LegacyDbBackupTask.
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Copy Legacy Activity DB");
                if (!legacyActivityDbConverted) {
                    try {
                        File f = mContext.getDatabasePath("baby_time.db");
                        if (f.exists()) {
                            EvvoLinDBOpenHelper db = EvvoLinDBOpenHelper.getInstance(mContext);

                            LastEventInfo info = db.getLastItemTime(null); // 저장된 가장 마지막 입력 데이터를 구함.
                            // 데이터가 있을 때만 백업
                            if (info != null && !info.hasError() && info.millis > 0) {
                                File output = Util.saveLegacyDailyDB(getApplicationContext(), "ConvertBackup", "AutoSave_DB", false);
                                if (output != null) {
                                    bundle.putString("Success", "true");
                                } else {
                                    Log.e(TAG, "Error: Failed to copy activity DB file!");
                                    bundle.putString("Success", "false");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        bundle.putString("Success", "false");
                    }
                } else {
                    bundle.putString("Success", "skip");
                }

                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }

            {
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Copy Legacy Diary DB");
                // Like the activity copy, but for the growth database. It is skipped once the
                // diary import has been recorded as done.
                if (!legacyDiaryDbConverted) {
                    try {
                        File f = mContext.getDatabasePath("baby_time_growth.db");
                        // 데이터가 실제로 존재할 때만 백업
                        if (f.exists()) {
                            GrowthDBOpenHelper dbHelper = GrowthDBOpenHelper.getInstance(mContext);
                            if (dbHelper.isDataExist()) {
                                File output = Util.saveLegacyGrowthDB(getApplicationContext(), "ConvertBackup", "AutoSave_DB", false);
                                if (output != null) {
                                    bundle.putString("Success", "true");
                                } else {
                                    Log.e(TAG, "Error: Failed to copy growth DB file!");
                                    bundle.putString("Success", "false");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        bundle.putBoolean("Success", false);
                    }
                } else {
                    bundle.putString("Success", "skip");
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }

            {
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Import Legacy Activity DB");
                // The import must succeed before any upload starts. On failure the task returns a
                // fixed error code and leaves the flag false, so the next retry imports again.
                if (!legacyActivityDbConverted) {
                    final long t1 = System.currentTimeMillis();

                    success = ActivityRecordSyncManager.getInstance().importLegacyActivityDatabase(targetBabyId);
                    if (success) {
                        bundle.putString("Success", "true");
                        pref.edit().putBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED, true).apply();

                        Bundle param = new Bundle();
                        // Elapsed time in whole seconds by integer division; for example, 2,500 ms
                        // is logged as 2.
                        param.putLong("time", (System.currentTimeMillis() - t1) / 1000);
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_ConvertLegacyActivity", param);
                    } else {
                        bundle.putString("Success", "false");
                    }
                } else{
                    bundle.putString("Success", "skip");
                    success = true;
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }
            if (!success) {
                errorCode = "FAILED_TO_CONVERT_ACTIVITY_DB";
                return false;
            }

            {
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Upload ActivityRecords");
                // This stage has two parts: the raw legacy file is sent to the server first, then
                // the converted records are synced. The first part has its own flag, so a retry
                // after a failed sync does not send the file again.
                if (!convertedActivityDbUploaded) {
                    success = false;

                    // 만약 구 버전 DB를 업로드 안 한 상태라면 실행
                    if (!legacyActivityDbUploaded) {
                        try {
                            File file = mContext.getDatabasePath("baby_time.db");  // 임포트한 DB 를 다시 읽어들이지 않고, 그대로 서버에 보냄, 이 DB는 변환하지 않은 순수 구 DB 그대로임.
                            // 파일이 없으면 실패로 처리함
                            if (file.exists()) {
                                long t1 = System.currentTimeMillis();
                                BackendResult<Void> result2 = BackendApi.uploadLegacyDbFile("activity", file);
                                if (!result2.isOk()) {
                                    final BackendError bkErr = result2.getBackendError();
                                    // The backend code, when present, becomes the detail shown on
                                    // the error screen.
                                    if (bkErr != null && bkErr.getCode() != null) {
                                        errorCode = bkErr.getCode();
                                        Log.e(TAG, "uploadLegacyDbFile error! " + bkErr.getCode());
                                    } else {
                                        Log.e(TAG, "uploadLegacyDbFile error!");
                                    }

                                    Bundle param = new Bundle();
                                    param.putString("success", "false");
                                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_BackupDb", param);
                                    success = false;
                                } else {
                                    success = true;
                                    pref.edit().putBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_UPLOADED, true).apply();

                                    Bundle param = new Bundle();
                                    param.putString("success", "true");
                                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_BackupDb", param);
                                }
                            }
                        } catch (Exception e) {
                            // 업로드가 이미 성공한 뒤의 오류는 넘어감.
                            Bundle param = new Bundle();
                            // If the exception was thrown after success was set to true, that
                            // value stands and the sync still runs; if it was thrown before,
                            // success stays false.
                            param.putString("success", "false");
                            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_BackupDb", param);
                        }
                    } else {
                        // 스킵
                        Bundle param = new Bundle();
                        param.putString("success", "skip");
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_BackupDb", param);
                        success = true;
                    }

                    ActivityRecordSyncManager mgr = ActivityRecordSyncManager.getInstance();
                    final long t1 = System.currentTimeMillis();
                    if (success) {
                        // The manager is marked as uploading legacy data only around upSync, and
                        // the mark is cleared right after, whatever the result.
                        mgr.setUploadingLegacyData(true);

                        ActivityRecordSyncManager.SyncResult res = mgr.upSync(targetBabyId, new ActivityRecordSyncManager.ProgressCallback() {
                            @Override
                            public void onProgressUpdate(int percent) {
                                // The activity upload fills the first half of the bar: percent p
                                // becomes p / 2, so 40 becomes 20 and 100 becomes 50.
                                ModeChangeTask.this.publishProgress((percent + 100 * 0) / 2);
                            }
                        }, null);

                        mgr.setUploadingLegacyData(false);
                        if (res.isOK()) {
                            pref.edit().putBoolean(PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED, true).apply();
                            bundle.putString("Success", "true");

                            Bundle param = new Bundle();
                            param.putLong("time", (System.currentTimeMillis() - t1) / 1000);
                            param.putLong("count", res.numSuccess);
                            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_UploadActivity", param);

                            success = true;
                        } else {
                            // The sync manager's error code replaces any code left from the raw
                            // file upload.
                            errorCode = res.getErrorCode();
                            bundle.putString("Success", "false");
                            success = false;
                        }
                    }
                } else {
                    bundle.putString("Success", "skip");
                    success = true;
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }
            if (!success) {
                return false;
            }


            {
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Import Legacy Diary DB");
                if (!legacyDiaryDbConverted) {
                    final long t1 = System.currentTimeMillis();

                    // The diary import runs only after the activity records are uploaded, and it
                    // takes no baby id.
                    success = DiaryRecordSyncManager.getInstance().importLegacyDiaryDatabase();
                    if (success) {
                        bundle.putString("Success", "true");
                        pref.edit().putBoolean(PREF_KEY_LEGACY_DIARY_DB_CONVERTED, true).apply();

                        Bundle param = new Bundle();
                        param.putLong("time", (System.currentTimeMillis() - t1) / 1000);
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_ConvertLegacyDiary", param);
                    } else {
                        bundle.putString("Success", "false");
                    }
                } else {
                    bundle.putString("Success", "skip");
                    success = true;
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }
            if (!success) {
                errorCode = "FAILED_TO_CONVERT_DIARY_DB";
                return false;
            }


            {
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Upload DiaryRecords");
                if (!convertedDiaryDbUploaded) {
                    DiaryRecordSyncManager mgr = DiaryRecordSyncManager.getInstance();
                    mgr.setUploadingLegacyData(true);

                    final long t1 = System.currentTimeMillis();

                    // The diary upload fills the second half of the bar: (p + 100) / 2, so 40
                    // becomes 70 and 100 becomes 100.
                    final DiaryRecordSyncManager.SyncResult res = mgr.upSync(
                            percent -> publishProgress((percent + 100 * 1) / 2), null);

                    mgr.setUploadingLegacyData(false); // 상태 해제
                    if (res.isOK()) {
                        pref.edit().putBoolean(PREF_KEY_CONVERTED_DIARY_DB_UPLOADED, true).apply();
                        bundle.putString("Success", "true");

                        Bundle param = new Bundle();
                        param.putLong("time", (System.currentTimeMillis() - t1) / 1000);
                        param.putLong("count", res.numSuccess);
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange_UploadDiary", param);

                        success = true;
                    } else {
                        errorCode = res.getErrorCode();
                        bundle.putString("Success", "false");
                        success = false;
                    }

                } else {
                    bundle.putString("Success", "skip");
                    success = true;
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }

            if (!success) {
                return false;
            }

            // 모든 구 db를 지워도 됨.
            if (success) {
                // Delete results are logged but do not change success, so a file that cannot be
                // deleted does not stop cloud mode from being enabled.
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Delete legacy Activity DB");
                File file = mContext.getDatabasePath("baby_time.db");
                if (file.exists()) {
                    if (file.delete()) {
                        bundle.putString("Success", "true");
                    } else {
                        bundle.putString("Success", "false");
                    }
                } else {
                    bundle.putString("Success", "skip");
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }

            if (success) {
                Bundle bundle = new Bundle();
                bundle.putString("Step", "Delete legacy Diary DB");
                File file = mContext.getDatabasePath("baby_time_growth.db");
                if (file.exists()) {
                    if (file.delete()) {
                        bundle.putString("Success", "true");
                    } else {
                        bundle.putString("Success", "false");
                    }
                } else {
                    bundle.putString("Success", "skip");
                }
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeSync", bundle);
            }

            if (success) {
                // Clears the conversion flags and the converted-upload flags only after the full
                // run. On any earlier return they remain, ready for the retry.
                result = true;
                pref.edit().
                        remove(PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED).
                        remove(PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED).
                        remove(PREF_KEY_LEGACY_DIARY_DB_CONVERTED).
                        remove(PREF_KEY_CONVERTED_DIARY_DB_UPLOADED).apply();
            }

            // 모든 과정이 성공/스킵된 경우 (이미 업로드된 경우 등) cloud 모드로 설정함
            if (result) {
                // Set from the background thread after the deletes. Once this is on, onResume
                // shows the finished step, and a new task returns true at once.
                StatusCheckManager.setCloudModeEnabled(true);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread. Success shows the finished step; failure shows the error
            // step, whose button starts a new task.
            if (result) {
                initViewsByStep(STEP_4_FINISHED);
            } else {
                Log.e(TAG, "Error while mode change!");
                initViewsByStep(STEP_2_DATA_UPLOAD_ERROR, errorCode);
            }
        }

        @Override
        protected void onProgressUpdate(final Integer ... percents) {
            // Receives the halved percentages published during the two upSync calls.
            updatePercent(percents[0]);
        }

    }

    /**
     * Starts LegacyDbBackupTask only when no task is pending, the done flag is unset and at least
     * one legacy file exists. It is called each time the register step is drawn, including from
     * onResume.
     */
    private void backupLegacyDbIfNeeded() {
        if (mIsDoingLastLegacyBackup) return;
        {
            boolean done = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE, false);
            if (!done) {
                mIsDoingLastLegacyBackup = true;
                File f1 = mContext.getDatabasePath("baby_time.db");
                File f2 = mContext.getDatabasePath("baby_time_growth.db");
                boolean isExist = (f1.exists() || f2.exists());
                if (isExist) {
                    LegacyDbBackupTask task = new LegacyDbBackupTask(ModeChangeActivity.this);
                    task.execute();
                }
            }
        }
    }

    /**
     * Builds a temporary BabyProfile from the old settings and hands it to ProfileActivity before
     * the login flow is opened for account creation.
     */
    private void changeBabyProfileTempForCreateFromOldPreference() {
        final BabyProfile babyProfile = new BabyProfile();
        SettingsUtil pref = SettingsUtil.getInstance();
        babyProfile.setName(pref.getBabyName());
        // Dates become eight-digit year-month-day strings; Locale.US keeps the digits ASCII
        // whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

        boolean birthdaySet = pref.getBirthdayMillisSet();
        boolean dueDateSet = pref.getDueDateMillisSet();

        if (birthdaySet || dueDateSet) {
            if (dueDateSet) {
                babyProfile.setWas_born(false);
                babyProfile.setDue_date(formatter.format(new Date(pref.getDueDateMillis())));
            }
            // The birthday is applied after the due date, so when both are set the profile is
            // marked as born and keeps both dates.
            if (birthdaySet) {
                babyProfile.setWas_born(true);
                babyProfile.setBirthday(formatter.format(new Date(pref.getBirthdayMillis())));
            }
        }

        final String legacySexVal = pref.getBabySex();
        babyProfile.setGender(BabyListItem.getBabySexFromPref(legacySexVal));

        ProfileActivity.putBabyProfileTempForCreateBaby(babyProfile);
    }

    /**
     * Back is ignored so the user cannot leave partway through; the back button in the layout is
     * also hidden in onCreate.
     */
    @Override
    public void onBackPressed() {
        // 백버튼은 무시함
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this before onResume, so the step saved here is the one onResume
        // restores next.
        if (requestCode == ACTIVITY_RESULT_MODE_CHANGE) {
            if (resultCode == RESULT_OK) {
                // login intro 성공 완료후 돌아온 케이스
                initViewsByStep(STEP_2_DATA_UPLOAD);
            } else if (resultCode == RESULT_FAIL) {
                // On failure a toast shows the message if one was sent. The saved step is
                // unchanged, so onResume draws the register step again.
                if (data != null) {
                    String errorMessage = data.getStringExtra(EXTRA_ERR_MESSAGE);
                    if (errorMessage != null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Overload with no error detail.
     */
    private void initViewsByStep(int step) {
        initViewsByStep(step, null);
    }

    /**
     * Central step switch. It replaces the button listener, logs and saves the step, shows either
     * the progress area or the button, then sets the text, image and help for the step. Entering
     * the uploading step also starts ModeChangeTask, and entering the register step may start the
     * backup.
     */
    private void initViewsByStep(final int step, String optionalErrorDetail) {
        btDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press within 1000 ms of the last accepted press is ignored; for example, a
                // second tap 400 ms later does nothing.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if (step == STEP_1_REGISTER) {
                    // 서버 계정이 없는 경우, 계정을 만들도록 유도
                    if (!StatusCheckManager.getInstance().checkStatusAllOk()) {
                        changeBabyProfileTempForCreateFromOldPreference();
                        Intent intent = new Intent(ModeChangeActivity.this, LoginIntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("extra_modechange", true);
                        startActivityForResult(intent, ACTIVITY_RESULT_MODE_CHANGE);
                    } else {
                        // 서버 계정이 app 실행을 통해 등록 완료된 상황이라면 바로 sync 단계로 넘어감
                        initViewsByStep(STEP_2_DATA_UPLOAD);
                    }
                } else if (step == STEP_2_DATA_UPLOAD) {
                    initViewsByStep(STEP_3_DATA_UPLOADING);
                } else if (step == STEP_2_DATA_UPLOAD_ERROR) {
                    // A retry from the error step starts a new ModeChangeTask, which skips the
                    // stages whose flags are already set.
                    initViewsByStep(STEP_3_DATA_UPLOADING);
                } else if (step == STEP_4_FINISHED) {
                    Bundle bundle = new Bundle();
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeEnd", bundle);

                    Intent intent = new Intent(ModeChangeActivity.this, EvvoLin.class);
                    // Clears the task stack so the main screen starts fresh and this screen cannot
                    // be returned to.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });

        Bundle bundle = new Bundle();
        bundle.putInt("Step", step);
        bundle.putString("StepName", getStringOfStep(step));
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChange", bundle);

        // commit() writes synchronously, so the saved step is stored before the finished step
        // removes it further below.
        getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putInt(PREF_KEY_MODE_CHANGE_STEP, step).commit();

        if (step == STEP_3_DATA_UPLOADING) {
            lyProgressContent.setVisibility(View.VISIBLE);
            btDo.setVisibility(View.GONE);
        } else {
            lyProgressContent.setVisibility(View.GONE);
            btDo.setVisibility(View.VISIBLE);
        }

        if (step == STEP_1_REGISTER) {
            btDo.setText(getResources().getString(R.string.modechange_button_step_1_register));
            tvHelp.setVisibility(View.VISIBLE);
            tvHelp.setText(R.string.modechange_button_step1_moreinfo);
            tvHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ModeChangeActivity.this);
                    dialog.setTitle(R.string.help);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The help text names the folder where legacy copies are saved: the download
                    // directory plus Temp and ConvertBackup, passed through
                    // Util.getPathForUSBStorage.
                    String myPathForFileManager = Util.getDownloadDir().getAbsolutePath();
                    String updateHelpMessage =  getString(R.string.modechange_step_1_help_message,
                            getString(R.string.legacy_db_backup_folder_s,
                                    Util.getPathForUSBStorage(myPathForFileManager + File.separator + "Temp" + File.separator + "ConvertBackup")));


                    dialog.setMessage(updateHelpMessage);
                    dialog.show();
                }
            });
            // The backup check runs every time this step is drawn; the done flag and the pending
            // flag keep it to a single copy.
            backupLegacyDbIfNeeded();
        } else if (step == STEP_2_DATA_UPLOAD) {
            btDo.setText(getResources().getString(R.string.modechange_button_step_2_sync));
            tvTitle.setText(R.string.modechange_step_2_title);
            tvDescription.setText(R.string.modechange_step_2_description);
            tvHelp.setVisibility(View.GONE);
            ivHeadImage.setImageResource(R.drawable.img_cloud);
        } else if (step == STEP_3_DATA_UPLOADING) {
            tvTitle.setText(R.string.modechange_step_3_title);
            tvDescription.setText(R.string.modechange_step_3_description);
            tvHelp.setVisibility(View.GONE);
            ivHeadImage.setImageResource(R.drawable.img_cloud);

            // The current baby id is read when this step is entered. Every entry to this step,
            // including one from onResume, starts another task.
            final String targetBabyId = BabyListManager.getInstance().getCurrentBabyId();
            new ModeChangeTask(getApplicationContext(), targetBabyId).execute();
        } else if (step == STEP_4_FINISHED) {
            btDo.setText(R.string.modechange_button_step_3_complete);
            tvTitle.setText(R.string.modechange_step_finish_title);
            tvDescription.setText(R.string.modechange_step_finish_description);
            tvHelp.setVisibility(View.GONE);
            ivHeadImage.setImageResource(R.drawable.img_cloud_finished);

            // Removing the key right after it was saved marks the change as complete for isDoing.
            getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().remove(PREF_KEY_MODE_CHANGE_STEP).commit();

        } else if (step == STEP_2_DATA_UPLOAD_ERROR) {
            btDo.setText(R.string.modechange_button_error);
            tvTitle.setText(R.string.modechange_err_title);

            String errMessage = getString(R.string.modechange_err_description);
            // A non-empty detail is appended in parentheses, for example the description followed
            // by " (FAILED_TO_CONVERT_DIARY_DB)".
            if (!TextUtils.isEmpty(optionalErrorDetail)) {
                errMessage = errMessage + " (" + optionalErrorDetail + ")";
            }
            tvDescription.setText(errMessage);

            ivHeadImage.setImageResource(R.drawable.img_cloud_error);
            tvHelp.setVisibility(View.VISIBLE);
            tvHelp.setText(R.string.modechange_button_error_moreinfo);
            tvHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ModeChangeActivity.this);
                    dialog.setTitle(R.string.help);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Neutral button that lets the user write an email through
                    // Util.sendEmailIntent.
                    dialog.setNeutralButton(R.string.send_email, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Util.sendEmailIntent(ModeChangeActivity.this);
                            dialog.dismiss();
                        }
                    });
                    String updateHelpMessage =  getString(R.string.modechange_err_help);
                    dialog.setMessage(updateHelpMessage);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Maps a step number to its constant name for analytics; any unrecognized number gives
     * "Unknown Step".
     */
    private String getStringOfStep(int step) {
        String stepName = "Unknown Step";
        switch (step) {
            case STEP_1_REGISTER:
                stepName = "STEP_1_REGISTER";
                break;
            case STEP_2_DATA_UPLOAD:
                stepName = "STEP_2_DATA_UPLOAD";
                break;
            case STEP_2_DATA_UPLOAD_ERROR:
                stepName = "STEP_2_DATA_UPLOAD_ERROR";
                break;
            case STEP_3_DATA_UPLOADING:
                stepName = "STEP_3_DATA_UPLOADING";
                break;
            case STEP_4_FINISHED:
                stepName = "STEP_4_FINISHED";
                break;
        }
        return stepName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, used by both tasks to resolve database paths.
        mContext = this;

        // The window feature must be requested before setContentView to take effect. Touches
        // outside this dialog-styled window do not close it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);

        setContentView(R.layout.dialog_modechange);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hidden, and with onBackPressed doing nothing, the flow can be left only through its
        // steps or by denying the permission.
        btnBack.setVisibility(View.GONE);


        ivHeadImage = (ImageView) findViewById(R.id.head_image);
        tvTitle = (TextView) findViewById(R.id.title);
        tvDescription = (TextView) findViewById(R.id.description);
        tvHelp = (TextView) findViewById(R.id.help);
        tvHelp.setText(Html.fromHtml(getString(R.string.modechange_step_1_help)));
        btDo = (Button) findViewById(R.id.btnNext);
        lyProgressContent = (LinearLayout) findViewById(R.id.lyProgress);
        pbUpdating = (ProgressBar) findViewById(R.id.pbUploadingProgress);
        tvUploadingRate = (TextView) findViewById(R.id.tvUploadingRate);

        {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // 여기서는 아무처리 안하고 STEP별 첫대이얼로그도 그대로 보여줌.

                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    // 퍼미션을 획득하지 못했으면 이셋업을 계속하지 않음.

                    lyProgressContent.setVisibility(View.GONE);
                    // On denial the screen shows the error title, hides the help and description,
                    // and finishes.
                    tvTitle.setText(R.string.modechange_err_title);
                    btDo.setVisibility(View.VISIBLE);
                    btDo.setText(getResources().getString(R.string.modechange_button_step_1_register));
                    tvHelp.setVisibility(View.GONE);
                    tvDescription.setVisibility(View.GONE);
                    ModeChangeActivity.this.finish();
                }
            };

            // From API 30 (R) on, the storage permission is not requested and the granted path
            // runs directly; earlier versions ask for WRITE_EXTERNAL_STORAGE first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                permissionlistener.onPermissionGranted();
            } else {
                // 구 버전 DB를 백업하기 위해 권한을 획득함.
                TedPermission.with(ModeChangeActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_to_backup_old_db_title))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }
        }

        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ModeChangeStart", bundle);
    }

    /**
     * Reports an unfinished mode change: the step key exists from the first drawn step until the
     * finished step removes it.
     */
    public static boolean isDoing(Context context) {
        return context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).contains(PREF_KEY_MODE_CHANGE_STEP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // 키보드가 자동으로 보여지지 않도록 하기 위한 flag 처리.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();


        // Restores the saved step and defaults to register on a first run. If cloud mode is
        // already on, the finished step is shown whatever was saved.
        int savedStep = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(PREF_KEY_MODE_CHANGE_STEP, STEP_1_REGISTER);
        if (StatusCheckManager.isCloudModeEnabled()) {
            savedStep = STEP_4_FINISHED;
        }
        initViewsByStep(savedStep);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void updatePercent(final int percent) {
        // Called on the UI thread only, from onPreExecute and onProgressUpdate. The text shows the
        // integer percent, for example "50%".
        pbUpdating.setProgress(percent);
        tvUploadingRate.setText(percent + "%");
    }
}
