package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import com.google.gson.annotations.SerializedName;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionMedicine;
import obvetra.application.evvolin.backend.model.OptionMilk;
import obvetra.application.evvolin.backend.model.OptionPumping;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.db.LastEventInfo;

public class ActivityRecordSyncManager {

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }
    public interface OnSyncWithDataFinishListener {
        void done(SyncResult result, Object data);
    }
    public interface DownSyncCallback {
        void done(DownSyncResult result);
    }
    public interface OnCreateActivityId {
        void onNewActivityId(String prevId, String newId);
    }

    public interface OnResultListener {
        void done(boolean ok);
    }

    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    private static Context mCtx;

    public static class SyncResult {

        public BackendError backendError;
        public int numSuccess;
        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            } else {
                return null;
            }
        }
        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            } else {
                return null;
            }
        }
        /**
         * A negative count counts as failure even with no backendError, which is how a result that
         * never ran (see -1 in PatternSyncTask) is told apart from a success of zero records.
         */
        public boolean isOK() {
            return numSuccess >= 0 && backendError == null;
        }
    }
    public static class DailyActivitySyncResult {
        public long targetMillis;
        public BackendError backendError;
        public boolean isOk() {
            return targetMillis >= 0 && backendError == null;
        }
        public String getErrorMessage() {
            return backendError != null ? backendError.getMessage() : null;
        }
        public String getErrorCode() {
            return backendError != null ? backendError.getCode() : null;
        }
        public BackendError getBackendError() {return backendError; }
    }
    public static class DownSyncResult {
        public int numSuccess;
        public String nextKey;
        public double nextTimestamp;
        public BackendError backendError;
        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }
    public static class WidgetInfo {
        /**
         * Gson reads and writes these JSON keys, so renaming the field leaves the stored key
         * unchanged, but changing the annotation does not.
         */
        @SerializedName("updatedMillis")
        public long updatedMillis;

        @SerializedName("activityRecordMap")
        public HashMap<String, RecentActivityRecord> activityRecordMap;
        public WidgetInfo(long updatedMillis) {
            this.updatedMillis = updatedMillis;
        }
        public LastEventInfo getLastFeedTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                // -10 means there is no map at all and -5 means the map has no entry under this
                // key. Every getLast... method uses these two codes the same way.
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            // The map is keyed by category, and the record's own type tells which kind of feeding
            // it was, which decides the option cast below.
            ActivityRecord latestRecord = activityRecordMap.get("feeding");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            // Stored times are seconds. The cast to long comes before the multiply so large second
            // counts do not overflow int, e.g. 90 s gives 90000 ms.
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            long latestEndTime = (long) latestRecord.getEnded_at() * 1000L;
            String type = latestRecord.getType();

            lastEventInfo.millis = latestTime;
            // endMillis is never earlier than millis, so an ended_at of 0 or one before started_at
            // leaves endMillis equal to millis.
            lastEventInfo.endMillis = (latestEndTime > latestTime) ? latestEndTime: latestTime;
            lastEventInfo.type = type;
            if (lastEventInfo.type.equals("breast_feeding")){
                OptionBreastFeeding option = (OptionBreastFeeding) latestRecord.getOption();
                lastEventInfo.position = option.getDirection();
                // The duration is truncated to whole units before the multiply by 60, e.g. 12.7
                // becomes 12, giving 720.
                lastEventInfo.spentTime = ((int)option.getDuration())*60;
            } else if (lastEventInfo.type.equals("dried_milk")) {
                OptionDriedMilk option = (OptionDriedMilk) latestRecord.getOption();
                lastEventInfo.position = "";
                lastEventInfo.spentTime = ((int)option.getDuration())*60;
            } else if (lastEventInfo.type.equals("milk")) {
                OptionMilk option = (OptionMilk) latestRecord.getOption();
                lastEventInfo.position = "";
                lastEventInfo.spentTime = ((int)option.getDuration())*60;
            } else {
                lastEventInfo.spentTime = 0;
                lastEventInfo.position = "";
            }
            return lastEventInfo;
        }

        public LastEventInfo getLastSleepTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("sleep");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            long latestEndTime = (long) latestRecord.getEnded_at() * 1000L;
            lastEventInfo.millis = latestTime;
            lastEventInfo.endMillis = (latestEndTime > latestTime) ? latestEndTime: latestTime;
            OptionSleep option = (OptionSleep) latestRecord.getOption();
            // For sleep, type comes from the option's sleep type, not from the record's type as
            // for feeding and pumping.
            lastEventInfo.type = option.getSleep_type();
            lastEventInfo.spentTime = ((int)option.getDuration())*60;

            return lastEventInfo;
        }

        public LastEventInfo getLastWasteTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("diaper");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            lastEventInfo.millis = latestTime;
            OptionDiaper option = (OptionDiaper) latestRecord.getOption();
            // Only millis and type are set here; endMillis and spentTime keep LastEventInfo's
            // defaults.
            lastEventInfo.type = option.getDiaper_type();

            return lastEventInfo;
        }
        public LastEventInfo getLastPumpingTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("pumping");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }

            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            long latestEndTime = (long) latestRecord.getEnded_at() * 1000L;
            String type = latestRecord.getType();
            lastEventInfo.millis = latestTime;
            lastEventInfo.endMillis = (latestEndTime > latestTime) ? latestEndTime: latestTime;

            lastEventInfo.type = type;
            OptionPumping option = (OptionPumping) latestRecord.getOption();
            lastEventInfo.position = option.getDirection();
            lastEventInfo.spentTime = ((int)option.getDuration())*60;
            return lastEventInfo;
        }

        public LastEventInfo getLastMedicineTime() {
            LastEventInfo lastEventInfo = new LastEventInfo();
            if (activityRecordMap == null) {
                lastEventInfo.errorCode = -10;
                return lastEventInfo;
            }
            ActivityRecord latestRecord = activityRecordMap.get("medicine");
            if (latestRecord == null) {
                lastEventInfo.errorCode = -5;
                return lastEventInfo;
            }
            long latestTime = (long) latestRecord.getStarted_at() * 1000L;
            lastEventInfo.millis = latestTime;
            OptionMedicine option = (OptionMedicine) latestRecord.getOption();
            // itemName becomes empty when the record carries no option.
            if (option == null) {
                lastEventInfo.itemName = "";
            } else {
                lastEventInfo.itemName = option.getMedicine_type();
            }
            return lastEventInfo;
        }
        @Override
        public String toString() {
            String msg = "updatedMillis: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, updatedMillis);
            if (activityRecordMap != null && !activityRecordMap.isEmpty()) {
                ActivityRecord feeding = activityRecordMap.get("feeding");
                ActivityRecord diaper = activityRecordMap.get("diaper");
                ActivityRecord sleep = activityRecordMap.get("sleep");
                ActivityRecord pumping = activityRecordMap.get("pumping");
                ActivityRecord medicine = activityRecordMap.get("medicine");
                if (feeding != null) {
                    msg += ", feeding(" + feeding.getType() + "): " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) feeding.getStarted_at() * 1000L);
                }
                if (diaper != null) {
                    msg += ", diaper: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) diaper.getStarted_at() * 1000L);
                }
                if (sleep != null) {
                    msg += ", sleep: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) sleep.getStarted_at() * 1000L);
                }
                if (pumping != null) {
                    msg += ", pumping: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) pumping.getStarted_at() * 1000L);
                }
                if (medicine != null) {
                    msg += ", medicine: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx,
                            (long) medicine.getStarted_at() * 1000L);
                }
            }
            return msg;
        }
    }
    /**
     * This task is an inner class, not static, because it calls this manager's upSyncPattern and
     * runUpSyncPatternTask.
     */
    private class UpsyncPatternTask extends AsyncTask<Void,String,SyncResult> {
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private OnSyncFinishListener onSyncFinishListener;
        OnCreateActivityId onCreateActivityId;
        public UpsyncPatternTask(android.app.Activity activity, String babyId, OnCreateActivityId onCreateActivityId, OnSyncFinishListener listener) {
            this.activity = activity;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(activity);
            this.onCreateActivityId = onCreateActivityId;
            onSyncFinishListener = listener;
        }
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so the user cannot close it while the task runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... args) {
            return upSyncPattern(currentBabyId, null, onCreateActivityId);
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is gone, the dialog and the listener are both skipped.
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                // The dismiss is wrapped in try so a dialog whose window is already detached does
                // not crash onPostExecute.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);

            successDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Retry the pattern up-sync with the same arguments
            successDialog.setPositiveButton(R.string.modechange_button_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Retry starts a fresh task with the same baby, id callback and listener, so
                    // the chain of retries ends in a single done() call.
                    runUpSyncPatternTask(activity, currentBabyId, onCreateActivityId, onSyncFinishListener);
                }
            });

            // The error code is appended to the formatted resource text, and Html.fromHtml renders
            // any markup in the string.
            if (!result.isOK()) {
                successDialog.setMessage(Html.fromHtml(String.format(
                    activity.getApplicationContext().getString(Util.isDarkTheme(activity.getApplicationContext()) ?
                        R.string.fail_pattern_upsync_retry_darktheme : R.string.fail_pattern_upsync_retry) +
                    ": " + result.getErrorCode())));
                successDialog.show();
            } else {
                // The listener runs only on success. On failure it waits for a retry that
                // succeeds, and Cancel leaves it uncalled.
                onSyncFinishListener.done(result);
            }
        }
    }
    private static class SyncTask extends AsyncTask<Void,String,SyncResult> {
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private OnSyncFinishListener onSyncFinishListener;

        public SyncTask(android.app.Activity act, String babyId) {
            activity = act;
            currentBabyId = babyId;

            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = null;
        }
        public SyncTask(android.app.Activity act, String babyId, OnSyncFinishListener listener) {
            activity = act;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = listener;
        }
        @Override
        protected void onPreExecute() {
            // If the activity is already gone, the dialog is never shown. onPostExecute checks the
            // activity again before dismissing.
            if (!Util.isActivityAlive(activity)) return;
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... args) {
            final ActivityRecordSyncManager syncMgr = ActivityRecordSyncManager.getInstance();
            // publishProgress hands the text to onProgressUpdate on the UI thread, which replaces
            // the dialog message.
            publishProgress(activity.getString(R.string.doing_up_sync));
            SyncResult result = ActivityRecordSyncManager.getInstance().upSync(currentBabyId);

            // Down-sync runs only after a successful up-sync, and its result replaces the up-sync
            // result.
            if (result.isOK()) {
                publishProgress(activity.getString(R.string.doing_down_sync));
                result = ActivityRecordSyncManager.downSyncMinimum2DaysData(currentBabyId);
                // Widget info is fetched and saved even when the down-sync failed. It is skipped
                // only when nothing comes back.
                WidgetInfo info = syncMgr.getWidgetInfo(currentBabyId);
                if (info != null) {
                    syncMgr.saveWidgetInfoToStore(info, currentBabyId);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);
            successDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                // The general backend error handler gets the first chance, and the generic
                // sync-failure dialog shows only if it did not handle the error.
                if (!BackendApi.handleGeneralError(activity, result.backendError)) {
                    Util.showFailedToSyncDialog(activity, result.getErrorCode());
                }
            }
            // Unlike UpsyncPatternTask, this listener runs on both success and failure.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }
    }
    private static class PatternSyncTask extends AsyncTask<Long,String,SyncResult> {
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private OnSyncFinishListener onSyncFinishListener;

        public PatternSyncTask(android.app.Activity act, String babyId) {
            activity = act;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = null;
        }
        public PatternSyncTask(android.app.Activity act, String babyId, OnSyncFinishListener listener) {
            activity = act;
            currentBabyId = babyId;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = listener;
        }
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        // Syncs the pattern data day by day from args[0] up to args[1]
        @Override
        protected SyncResult doInBackground(Long... args) {
            // Two values are expected: the start of the range and its exclusive end, both in epoch
            // millis.
            long millis = args[0];
            long endMillis = args[1];

            // Starting at -1 makes isOK() false, so an empty range (start not before end) reports
            // failure and shows the failure dialog, even though nothing was tried.
            SyncResult result = new SyncResult(-1);
            final ActivityRecordSyncManager syncMgr = ActivityRecordSyncManager.getInstance();
            // The range is half-open: a day whose start equals endMillis is not synced. The loop
            // stops at the first failing day, and days already synced stay synced.
            while (millis < endMillis) {
                String dateStr = ActivityRecordSyncManager.getDateString(millis);
                publishProgress(activity.getString(R.string.getting_s_data, dateStr));
                result = syncMgr.syncPatternDataOfDay(currentBabyId, dateStr);

                if (!result.isOK()) {
                    return result;
                }
                // The next step goes to the following day's start, so a first millis in mid-day
                // still yields one call per calendar day.
                millis = EvvoLinUtils.getNextDayStartMillis(millis);
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);
            successDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // Failure here shows a plain message with only an OK button, with no retry.
            if (!result.isOK()) {
                successDialog.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                successDialog.show();
            }
            // The listener runs after the failure dialog is shown, whatever the result.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }
    }
}
