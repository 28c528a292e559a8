/*
 * Lets the user export a baby's data (daily records, daily stats or growth diary) to a file for
 * one month, then share that file. Tapping a type button loads the last saved file path for that
 * type from local preferences and starts ExportCountListTask, which fetches per-month record
 * counts from the backend. On a non-empty reply, showDataMonthSelection builds mMonthList,
 * switches to the month layout and wires the month picker, the last-file share row and the
 * download button. The download button confirms, builds DataExportParams and a file name, and runs
 * DataExportTask, which writes the file, stores its path and refreshes the share row. mMonthList
 * and mIndexOfSelectedMonth are written by month selection and read by the download handler;
 * isTypeSelectionShown decides what back and up navigation do.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Export;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.backend.model.ExportCountListParams;
import obvetra.application.evvolin.backend.model.ExportCountListResult;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Screen with two layouts in one view, type selection and month selection, toggled by visibility
 * rather than by separate activities or fragments.
 */
public class DataExportActivity extends BaseActivityWithToolbar {
    public static final String TAG = "DataExportActivity";

    /**
     * Preference keys under "evvolin_pref_local" holding the absolute path of the last successful
     * download per type; read in the type button handlers and written in
     * DataExportTask.onPostExecute.
     */
    public static final String PREF_KEY_LAST_DOWNLOADED_ACTIVITY_FILE_PATH = "pref_key_last_downloaded_activity_file_path";
    public static final String PREF_KEY_LAST_DOWNLOADED_STAT_FILE_PATH = "pref_key_last_downloaded_stat_file_path";
    public static final String PREF_KEY_LAST_DOWNLOADED_DIARY_FILE_PATH = "pref_key_last_downloaded_diary_file_path";

    /**
     * Months offered for the chosen type, rebuilt on every entry into month selection; entry 0 is
     * the one shown on the picker button at first.
     */
    private ArrayList<MonthInfo> mMonthList;

    /**
     * elapsedRealtime of the last accepted download confirmation, used to ignore a second
     * confirmation within 1000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * Last downloaded file per type; loaded from preferences when a type button is tapped and
     * replaced after a successful export. Null means no file is known.
     */
    private File mLastDownloadedActivityFile;
    private File mLastDownloadedStatFile;
    private File mLastDownloadedDiaryFile;

    /**
     * Index into mMonthList of the chosen month; reset to 0 whenever month selection is shown and
     * read by the download handler.
     */
    private int mIndexOfSelectedMonth;

    /**
     * Builds and creates, level by level, the folder <download
     * dir>/Export/<exportDataType.toString()> and returns its absolute path. The mkdirs() results
     * are ignored here, so callers that need a writable folder must check it themselves, as the
     * download handler does.
     */
    private String getDownloadPath(DataExportParams.ExportDataType exportDataType) {
        File defaultDownloadDir = Util.getDownloadDir();
        if (!defaultDownloadDir.exists()) {
            defaultDownloadDir.mkdirs();
        }

        File baseDir = new File(defaultDownloadDir, "Export");
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        File specificDir = new File(baseDir, exportDataType.toString());
        if (!specificDir.exists()) {
            specificDir.mkdirs();
        }

        return specificDir.getAbsolutePath();
    }

    /**
     * Maps an export type to the string resource naming it; returns -1 if no case matches. The
     * overload below does the same for the count-list enum, which has the same three cases.
     */
    private static int getTypeNameResId(DataExportParams.ExportDataType exportDataType) {
        int typeNameResId = -1;
        switch (exportDataType) {
            case ACTIVITY:
                typeNameResId = R.string.daily_record;
                break;

            case STAT:
                typeNameResId = R.string.daily_stat;
                break;

            case DIARY:
                typeNameResId = R.string.growth_diary;
                break;
        }

        return typeNameResId;
    }

    private static int getTypeNameResId(ExportCountListParams.ExportCountListDataType dataType) {
        int typeNameResId = -1;
        switch (dataType) {
            case ACTIVITY:
                typeNameResId = R.string.daily_record;
                break;

            case STAT:
                typeNameResId = R.string.daily_stat;
                break;

            case DIARY:
                typeNameResId = R.string.growth_diary;
                break;
        }

        return typeNameResId;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar may be absent depending on the theme, hence the null check.
        if (getSupportActionBar()!= null) {
            getSupportActionBar().setTitle(R.string.pref_export_data_category_title);
        }

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // Up navigation mirrors onBackPressed: from month selection it returns to type
            // selection, and only from type selection does it close the screen.
            toolbar.setNavigationOnClickListener(v -> {
                if (isTypeSelectionShown) {
                    finish();
                } else {
                    showDataTypeSelection();
                }
            });
        }

        // The screen always opens on type selection, which also sets isTypeSelectionShown before
        // any navigation can happen.
        showDataTypeSelection();

        // Same preference file that DataExportTask writes, so a path saved after a download is
        // seen the next time a type button is tapped.
        final SharedPreferences sharedPreferences = getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);

        findViewById(R.id.btDailyRecord).setOnClickListener(v ->  {
            // The path is re-read on each tap so the cached File reflects the latest stored
            // download; a missing or empty value clears the cache to null.
            String filePath = sharedPreferences.getString(PREF_KEY_LAST_DOWNLOADED_ACTIVITY_FILE_PATH, null);
            if (filePath != null && !TextUtils.isEmpty(filePath)) {
                mLastDownloadedActivityFile = new File(filePath);
            } else {
                mLastDownloadedActivityFile = null;
            }

            getExportCountListData(ExportCountListParams.ExportCountListDataType.ACTIVITY);
        });

        findViewById(R.id.btDailyStat).setOnClickListener(v -> {
            String filePath = sharedPreferences.getString(PREF_KEY_LAST_DOWNLOADED_STAT_FILE_PATH, null);
            if (filePath != null && !TextUtils.isEmpty(filePath)) {
                mLastDownloadedStatFile = new File(filePath);
            } else {
                mLastDownloadedStatFile = null;
            }

            getExportCountListData(ExportCountListParams.ExportCountListDataType.STAT);
        });

        findViewById(R.id.btGrowthDiary).setOnClickListener(v -> {
            String filePath = sharedPreferences.getString(PREF_KEY_LAST_DOWNLOADED_DIARY_FILE_PATH, null);
            if (filePath != null && !TextUtils.isEmpty(filePath)) {
                mLastDownloadedDiaryFile = new File(filePath);
            } else {
                mLastDownloadedDiaryFile = null;
            }

            getExportCountListData(ExportCountListParams.ExportCountListDataType.DIARY);
        });
    }

    /**
     * Needs a current baby; without one it shows an error toast and sends no request. The callback
     * opens month selection only for a non-null, non-empty result; null or an empty array shows a
     * "not found" dialog. On backend failure the task first shows its own error dialog and then
     * still calls back with whatever data the failed result carries.
     */
    private void getExportCountListData(ExportCountListParams.ExportCountListDataType exportCountListDataType) {
        BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        if (currentBabyListItem == null) {
            Util.showToast(this, getString(R.string.export_error_code_unknown_error));
            return;
        }

		// The device's default time zone is sent so the backend can group records into months as
		// the user sees them.
		ExportCountListParams params = new ExportCountListParams(currentBabyListItem.getBabyId(), exportCountListDataType, Util.getDefaultTimezoneId());
		ExportCountListTask task = new ExportCountListTask(this, exportCountListDataResults -> {
            if (exportCountListDataResults != null && exportCountListDataResults.length > 0) {
                showDataMonthSelection(exportCountListDataType, exportCountListDataResults);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(DataExportActivity.this);
                dialog.setPositiveButton(R.string.confirm, (dialog1, which) -> dialog1.dismiss());
                dialog.setMessage(getString(R.string.data_for_this_is_not_found));
                dialog.show();
            }
        });

		task.execute(params);
	}

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
        super.onStop();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_data_export;
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes a repeated launch while this screen is on top reuse it
     * instead of stacking a second copy.
     */
    public static Intent newIntent(final Activity activity) {
        Intent intent = new Intent(activity, DataExportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * True while the type layout is visible; set by showDataTypeSelection and cleared by
     * showDataMonthSelection.
     */
    private boolean isTypeSelectionShown;

    /**
     * Replaces the download button's listener for the given type. The baby item and profile are
     * captured now, so a download uses the baby that was current when month selection opened. On
     * API 30 and above the granted path runs directly; below that TedPermission asks for
     * WRITE_EXTERNAL_STORAGE first.
     */
    private void initDownloadButton(final DataExportParams.ExportDataType exportDataType) {
        final BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        final BabyProfileResult babyProfileResult = currentBabyListItem.getBabyProfileResult();

        findViewById(R.id.btExportData).setOnClickListener(v -> {
			PermissionListener permissionListener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					Util.sendGAEvent(TAG, "Click Button", "Start Download");

					String path = getDownloadPath(exportDataType);
					File targetDir = new File(getDownloadPath(exportDataType));
					// Precedence makes this (!exists && !mkdirs) || !canWrite: it fails when the
					// folder is missing and cannot be made, or exists but is not writable.
					if (!targetDir.exists() && !targetDir.mkdirs() || !targetDir.canWrite()) {
						Log.e(TAG, "*** Cannot create download directory!: " + path);
						// The log message calls mkdirs() again, so the logged mkdirs value is from
						// a second attempt, not the first.
						Log.e(TAG, " ==> exists: " + targetDir.exists()
								+ ", mkdirs: " + targetDir.mkdirs()
								+ ", canWrite: " + targetDir.canWrite());

						Util.showErrorDefaultDialog(DataExportActivity.this, "CANNOT_CREATE_DIRECTORY", getString(R.string.save_error) + "\n(CANNOT_CREATE_DIRECTORY)");
						return;
					}

					// The confirmation names the baby and the chosen month's display label, e.g.
					// index 2 shows mMonthList.get(2).yyyymm.
					String desc = String.format(getString(R.string.do_you_want_to_download_data_s_of_s), currentBabyListItem.getBabyName(), mMonthList.get(mIndexOfSelectedMonth).yyyymm);

					AlertDialog.Builder builder = new AlertDialog.Builder(DataExportActivity.this);
					builder.setMessage(desc);
					builder.setPositiveButton(R.string.download, (dialog, which) -> {
						// Debounce on the confirm button: with a tap accepted at 5000 ms, a tap at
						// 5600 ms is dropped (600 < 1000), while one at 6200 ms proceeds.
						if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
							return;
						}
						mLastClickTime = SystemClock.elapsedRealtime();
						Util.sendGAEvent(TAG, "Click Button", "Start Download Task");

						// The birth time is cut back to the start of its day before being sent.
						long birthMillis = EvvoLinUtils.getStartMillisFromDayMillis(babyProfileResult.getBirthMillisInCurrentTimezone());
						// The month is sent as MonthInfo.millis, the parsed start of that month in
						// the default time zone.
						DataExportParams dataExportParams = new DataExportParams(exportDataType, currentBabyListItem.getBabyId(), birthMillis, mMonthList.get(mIndexOfSelectedMonth).millis);
						dataExportParams.setTimezone(Util.getDefaultTimezoneId());
						dataExportParams.setLang(getResources().getConfiguration().locale.getLanguage());
						if (exportDataType == DataExportParams.ExportDataType.DIARY) {
							// Only diary exports carry the birth-base-day setting.
							dataExportParams.setBirthBaseDay(SettingsUtil.getInstance().getBirthBaseDayInt());
						}

                        // Replace characters that are not allowed in file names
                        String babyName = currentBabyListItem.getBabyName();
                        // Each entry is a regex replaced with "_": "\\\\" matches one backslash,
                        // and *, ? and | sit in brackets because they are regex metacharacters.
                        // For example a name "A/B:C" becomes "A_B_C".
                        final String regex[] = {"\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]"};
                        for (int i = 0; i < regex.length; i++) {
                            babyName = babyName.replaceAll(regex[i], "_");
                        }
						// Name = type prefix + cleaned baby name + "_" + month from the params +
						// type extension, so exporting the same baby, type and month again targets
						// the same file.
						String filename = exportDataType.getPrefix() + babyName + "_" + dataExportParams.getYm() + exportDataType.getExtension();

						File downloadTargetFile = new File(getDownloadPath(exportDataType), filename);
						DataExportTask dataExportTask = new DataExportTask(DataExportActivity.this, downloadTargetFile);
						dataExportTask.execute(dataExportParams);
					});
					builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

					builder.show();
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
                    Util.sendGAEvent(TAG, "PermissionDenied", "Export");
				}
            };

            // From API 30 the storage permission is not requested
            if (Build.VERSION.SDK_INT >= 30) {
                permissionListener.onPermissionGranted();
            } else {
				TedPermission.with(DataExportActivity.this)
						.setPermissionListener(permissionListener)
						.setRationaleMessage(getString(R.string.permission_access_data_export_title))
						.setDeniedMessage(getString(R.string.permission_access_denied_message))
						.setGotoSettingButtonText(R.string.settings)
						.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.check();
			}
        });
    }

    /**
     * Shows the cached last file for the given type in the share row; no case matching leaves file
     * null, which shows the empty state.
     */
    private void initLastFileShareButton(DataExportParams.ExportDataType exportDataType) {
        File file = null;
        switch (exportDataType) {
            case ACTIVITY: file = mLastDownloadedActivityFile; break;
            case STAT:     file = mLastDownloadedStatFile;     break;
            case DIARY:    file = mLastDownloadedDiaryFile;    break;
        }

        updateFileShareButton(exportDataType, file);
    }

    /**
     * Static so DataExportTask can call it with the activity from its weak reference. A null,
     * missing or unreadable file only shows a toast; otherwise it starts a share intent typed
     * text/plain whose subject joins the app label, the type name and the file name, and whose
     * body gives the file path as formatted by Util.getPathForUSBStorage.
     */
    private static void shareFile(final Activity activity, DataExportParams.ExportDataType exportDataType, File file) {
	    final Context appContext = activity.getApplicationContext();

        if (file == null || !file.exists() || !file.canRead()) {
            Util.showToast(activity, activity.getString(R.string.no_downloaded_file));
        } else {
            int typeNameResId = getTypeNameResId(exportDataType);
            String typeName = activity.getApplicationContext().getString(typeNameResId);
            Util.startShareFileIntent(
                    activity,
                    file,
                    appContext.getString(R.string.select_gmail_app),
                    "text/plain",
                    appContext.getString(R.string._evvolin_share_) + " " + typeName + " " + file.getName(),
                    appContext.getString(R.string.attached_file) + ": " + Util.getPathForUSBStorage(file.getAbsolutePath())
            );
        }
    }

    /**
     * Always shows the download folder for the type. A readable file shows its name in accent pink
     * with the share button visible; otherwise a placeholder in default black is shown and the
     * button is hidden with its listener cleared, so a stale listener cannot share an old file.
     */
    private void updateFileShareButton(DataExportParams.ExportDataType exportDataType, File file) {
        boolean noDownloadedFile = false;

        TextView tvLastFileName = findViewById(R.id.tvLastFilename);
        TextView tvLastDownloadPath = findViewById(R.id.tvDownloadFolder);
        Button btShareLastFile = findViewById(R.id.btShareLastFile);

        String filename = null;
        if (file == null || !file.exists() || !file.canRead()) {
            noDownloadedFile = true;
        } else {
            // A failure reading the name is logged and treated as no file.
            try {
                filename = file.getName();
            } catch (Exception e) {
                noDownloadedFile = true;
                filename = null;
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        tvLastDownloadPath.setText(Util.getPathForUSBStorage(getDownloadPath(exportDataType)));

        if (noDownloadedFile) {
            tvLastFileName.setText(R.string.no_downloaded_file);

            // Context.getColor exists from API 23 (M); older devices go through ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvLastFileName.setTextColor(getApplicationContext().getColor(R.color.text_default_black));
            } else {
                tvLastFileName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_default_black));
            }

            btShareLastFile.setVisibility(View.GONE);
            btShareLastFile.setOnClickListener(null);
        } else {
            tvLastFileName.setText(filename);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvLastFileName.setTextColor(getApplicationContext().getColor(R.color.accentPink));
            } else {
                tvLastFileName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accentPink));
            }

            btShareLastFile.setVisibility(View.VISIBLE);
            btShareLastFile.setOnClickListener(v -> shareFile(DataExportActivity.this, exportDataType, file));
        }
    }

    /**
     * One selectable month: millis is the parsed month start, yyyymm holds the display label
     * formatted "MMM yyyy" (not the yyyy-MM text), and count is the backend's record count for
     * that month.
     */
    private static class MonthInfo {
        public long millis;
        public String yyyymm;
        public int count;

        public MonthInfo(long millis, String yyyymm, int count) {
            this.millis = millis;
            this.yyyymm = yyyymm;
            this.count = count;
        }
    }

    /**
     * Fetches per-month counts off the main thread. The activity is held weakly so the running
     * request does not keep a closed screen reachable.
     */
    private static class ExportCountListTask extends AsyncTask<ExportCountListParams, Integer, BackendResult<ExportCountListResult[]>> {
		private final WeakReference<Activity> activityWeakReference;
		private final ProgressDialog progressDialog;
		private final OnTaskFinishListener onTaskFinishListener;

		public ExportCountListTask(Activity activity, OnTaskFinishListener onTaskFinishListener) {
			activityWeakReference = new WeakReference<>(activity);
			progressDialog = new ProgressDialog(activity);
			this.onTaskFinishListener = onTaskFinishListener;
		}

		/**
		 * Called on the main thread with the result data, whether or not the request succeeded.
		 */
		interface OnTaskFinishListener {
			void onReceived(ExportCountListResult[] exportCountListDataResults);
		}

		@Override
		protected BackendResult<ExportCountListResult[]> doInBackground(ExportCountListParams... params) {
            return Export.getExportCountList(params[0]);
		}

		@Override
		protected void onPostExecute(BackendResult<ExportCountListResult[]> result) {
			// If the activity is gone or finishing, nothing is shown and the listener is not
			// called.
			Activity activity = activityWeakReference.get();
			if (!Util.isActivityAlive(activity)) {
				return;
			}

			// Dismiss errors are swallowed so a dialog whose window has already gone cannot abort
			// the result handling.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			if (!result.isOk()) {
				BackendError backendError = result.getBackendError();
				String messageExtra = "";
				// A backend error code is appended to the message, e.g. code "E100" adds "
				// (E100)"; with no code the generic failure text is shown alone.
				if (backendError != null && !TextUtils.isEmpty(backendError.getCode())) {
					messageExtra = " (" + backendError.getCode() + ")";
				}

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setMessage(Util.getStringFailedToSyncWithMessage(activity, messageExtra))
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }

			if (onTaskFinishListener != null) {
				onTaskFinishListener.onReceived(result.getData());
			}
		}
    }

    /**
     * Downloads one export into the given file. A progress dialog is shown while it runs; the type
     * and error text are recorded on the worker thread and read in onPostExecute, which AsyncTask
     * runs after doInBackground completes.
     */
    private static class DataExportTask extends AsyncTask<DataExportParams, Integer, Boolean> {
        private final WeakReference<Activity> activityWeakReference;
        private final ProgressDialog dialog;
        private final File file;
        private String errorMessage;
        private DataExportParams.ExportDataType exportDataType;

        public DataExportTask(Activity activity, File file) {
            activityWeakReference = new WeakReference<Activity>(activity);
            this.dialog = new ProgressDialog(activity);
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown only if the activity is still reachable.
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                dialog.setMessage(activity.getString(R.string.downloading));
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(final DataExportParams... params) {
            DataExportParams dataExportParams = params[0];

            // Export.exportData is given the target file to write; the result says whether that
            // succeeded.
            BackendResult<DataExportResult> backendResult = Export.exportData(dataExportParams, file);
            exportDataType = dataExportParams.getExportDataType();

            if (backendResult.isOk()) {
                return Boolean.TRUE;

            } else {
                // A failure prefers the result's own error code, turned into a localized message;
                // otherwise it falls back to the raw backend error code.
                DataExportResult result = backendResult.getData();
                if (result != null) {
                    errorMessage = activityWeakReference.get().getString(result.getErrorCode().getMessageResId());
                } else {
                    errorMessage = backendResult.getBackendError().getCode();
                }

                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Activity activity = activityWeakReference.get();
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            Context context = activity.getApplicationContext();
            // The cast holds because the task is created only by DataExportActivity with itself as
            // the activity.
            final DataExportActivity dataExportActivity = ((DataExportActivity) activity);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            final String resultMessage;
            if (success) {
                resultMessage = String.format(context.getString(R.string.download_completed_and_file_path_s), Util.getPathForUSBStorage(file.getAbsolutePath()));
                MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[] {file.getAbsolutePath()}, null, null);
                Util.sendGAEvent(TAG, "Click Button", "Show Download Success");

                SharedPreferences sharedPreferences = context.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
                switch (exportDataType) {
                    case ACTIVITY:
                        dataExportActivity.mLastDownloadedActivityFile = file;
                        sharedPreferences.edit().putString(PREF_KEY_LAST_DOWNLOADED_ACTIVITY_FILE_PATH, file.getAbsolutePath()).apply();
				        break;

                    case STAT:
                        dataExportActivity.mLastDownloadedStatFile = file;
                        sharedPreferences.edit().putString(PREF_KEY_LAST_DOWNLOADED_STAT_FILE_PATH, file.getAbsolutePath()).apply();
                        break;

                    case DIARY:
                        dataExportActivity.mLastDownloadedDiaryFile = file;
                        sharedPreferences.edit().putString(PREF_KEY_LAST_DOWNLOADED_DIARY_FILE_PATH, file.getAbsolutePath()).apply();
                        break;
                }
            } else {
                resultMessage = String.format(context.getString(R.string.download_failed_and_error_message_s), errorMessage);
                Util.sendGAEvent(TAG, "Click Button", "Show Download Fail");
            }

            // After a failure the row still shows the target file if one with that name exists and
            // is readable, for example from an earlier export of the same month.
            dataExportActivity.updateFileShareButton(exportDataType, file);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.setNeutralButton(activity.getString(R.string.send_email), (dialog, which) -> {
                dialog.dismiss();
                // Sharing after a failed export goes through the same checks, so a missing file
                // only shows a toast.
                shareFile(activity, exportDataType, file);
            });
            builder.setMessage(resultMessage);
            builder.show();
        }
    }

    /**
     * Maps the count-list type to the export type, rebuilds mMonthList and switches to the month
     * layout. It needs a current baby with a profile; with no profile it logs and returns before
     * the month layout is shown.
     */
    private void showDataMonthSelection(ExportCountListParams.ExportCountListDataType exportCountListDataType, ExportCountListResult[] exportCountListDataResults) {
        isTypeSelectionShown = false;

        mMonthList = new ArrayList<>();
        mIndexOfSelectedMonth = 0;

        BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        BabyProfileResult babyProfileResult = currentBabyListItem.getBabyProfileResult();
        String title = String.format(getString(R.string.s_of_s), currentBabyListItem.getBabyName(), getString(getTypeNameResId(exportCountListDataType)));
        DataExportParams.ExportDataType exportDataType = null;
        // The two enums are mapped by name; an unmatched value leaves null and stops at the check
        // below.
        if (exportCountListDataType == ExportCountListParams.ExportCountListDataType.ACTIVITY) {
            exportDataType = DataExportParams.ExportDataType.ACTIVITY;
        } else if (exportCountListDataType == ExportCountListParams.ExportCountListDataType.STAT) {
            exportDataType = DataExportParams.ExportDataType.STAT;
        } else if (exportCountListDataType == ExportCountListParams.ExportCountListDataType.DIARY) {
            exportDataType = DataExportParams.ExportDataType.DIARY;
        }

        if (babyProfileResult == null || exportDataType == null) {
            Log.e(TAG, "babyProfileResult is null! or exportDataType is incorrect!", new Exception());
            return;
        }

        ((TextView) findViewById(R.id.tvSelectedDataType)).setText(title);

        findViewById(R.id.lySelectDataType).setVisibility(View.GONE);
        findViewById(R.id.lySelectDataMonth).setVisibility(View.VISIBLE);

        Util.sendGAEvent(TAG, "Click Button", exportCountListDataType.toString());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        SimpleDateFormat simpleDateFormatToMonthName = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        // Walks the backend array from last to first, so mMonthList is in reverse of the order the
        // backend returned.
        for (int i = exportCountListDataResults.length - 1; i >= 0; i--) {
            try {
                // Each "yyyy-MM" month is parsed to the start of that month in the default time
                // zone and relabelled as abbreviated month name plus year; a month that fails to
                // parse is logged and skipped, so the list can be shorter than the reply.
                Date date = simpleDateFormat.parse(exportCountListDataResults[i].getMonth());
                if (date != null) {
                    String formatted = simpleDateFormatToMonthName.format(date.getTime());
                    mMonthList.add(new MonthInfo(date.getTime(), formatted, exportCountListDataResults[i].getCount()));
                }
            } catch (ParseException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        // Expects at least one parsed month, since the picker labels itself from
        // mMonthList.get(0).
        initMonthSelectionButton();

        // Copy into a local for the setup calls below.
        DataExportParams.ExportDataType finalExportDataType = exportDataType;
        initLastFileShareButton(finalExportDataType);
        initDownloadButton(finalExportDataType);
    }

    /**
     * Shows the type layout and hides the month layout; the month list and listeners stay as they
     * were until the next month selection.
     */
    private void showDataTypeSelection() {
        findViewById(R.id.lySelectDataType).setVisibility(View.VISIBLE);
        findViewById(R.id.lySelectDataMonth).setVisibility(View.GONE);
        isTypeSelectionShown = true;
    }

    /**
     * Labels the button with month 0 and its count. A tap opens a single-choice list with the
     * current index preselected; picking an entry relabels the button and stores the index the
     * download handler reads, e.g. picking entry 3 makes mIndexOfSelectedMonth 3.
     */
    private void initMonthSelectionButton() {
        final Button button = (Button)findViewById(R.id.btSelectDataExportMonth);

        button.setText(getString(R.string.tr_export_format_month, mMonthList.get(0).yyyymm, mMonthList.get(0).count));
        button.setOnClickListener(v -> {
            Util.sendGAEvent(TAG, "Click Button", "Select Month");

            final String[] listItems = new String[mMonthList.size()];
            for (int i = 0; i < mMonthList.size(); i++) {
                listItems[i] = getString(R.string.tr_export_format_month, mMonthList.get(i).yyyymm, mMonthList.get(i).count);
            }

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(DataExportActivity.this);
            mBuilder.setTitle(getString(R.string.select_month_to_export_data));
            mBuilder.setSingleChoiceItems(listItems, mIndexOfSelectedMonth, (dialog, which) -> {
                button.setText(getString(R.string.tr_export_format_month, mMonthList.get(which).yyyymm, mMonthList.get(which).count));
                mIndexOfSelectedMonth = which;

                dialog.dismiss();
            });
            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        });
    }

    @Override
    public void onBackPressed() {
        if (isTypeSelectionShown) {
            super.onBackPressed();
        } else {
            showDataTypeSelection();
        }
    }
}
