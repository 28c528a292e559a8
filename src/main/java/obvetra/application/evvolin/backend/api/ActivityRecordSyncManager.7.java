package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.model.ImageInfo;

/**
 * Runs board and growth-diary requests on background AsyncTasks. Each task shows a progress
 * dialog, shows an alert on failure, and then reports to its listener on the UI thread.
 */
public class ActivityRecordSyncManager {

    /**
     * Listener that will be called when an async operation is done.
     */
    public static interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    /**
     * Listener that will be called when an async operation is done.
     */
    public static interface OnSyncWithDataFinishListener {
        void done(SyncResult result, Object data);
    }

    /**
     * Outcome of one task. numSuccess starts at -1 and is set to 1 only when the whole request
     * chain succeeds.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int success) {
            numSuccess = success;
        }

        public String getErrorCode() {
            if (backendError != null)
                return backendError.getCode();
            return null;
        }

        public String getErrorMessage() {
            if (backendError != null)
                return backendError.getMessage();
            return null;
        }

        /**
         * Both parts are required. A result that was never set to success counts as failed even
         * when backendError is null, so getErrorCode() can return null for a failed result.
         */
        public boolean isOK() {
            return (numSuccess >= 0 && backendError == null);
        }
    }

    /**
     * Uploads any local images first, then creates or updates the thread, then re-reads it. The
     * listener receives the re-read ThreadItem, or null if any step failed.
     */
    public class UploadThreadTask extends AsyncTask<List<ImageInfo>, Void, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncWithDataFinishListener listener;

        private ThreadItem item;

        private UploadThreadParams threadParams;

        private String thread_oid;

        public UploadThreadTask(@NonNull android.app.Activity activity,
                                @NonNull String thread_oid,
                                @NonNull UploadThreadParams threadParams,
                                @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.threadParams = threadParams;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(List<ImageInfo>... data) {
            SyncResult syncResult = new SyncResult(-1);

            List<ImageInfo> imageInfos = data[0];

            List<Image> uploadedImages = new ArrayList<>();
            Image[] images;

            if (imageInfos != null && imageInfos.size() > 0) {
                for (ImageInfo imageInfo : imageInfos) {

                    // Images already on the server are referenced by ID only and are not uploaded
                    // again.
                    if (imageInfo.isSeverImage()) {
                        Image image = new Image();
                        image.set_id(imageInfo.getServerImageId());
                        uploadedImages.add(image);
                    } else {

                        Image retImage = null;
                        File imageFile = new File(imageInfo.getLocalImagePath());
                        // A local file that no longer exists is skipped silently and does not fail
                        // the task.
                        if (imageFile.exists()) {
                            // upload and add image ID
                            BackendResult<Image> backendResult = ImageApi.uploadThreadImage(imageFile);
                            if (backendResult.isOk()) {
                                retImage = backendResult.getData();
                                uploadedImages.add(retImage);
                                // After a successful upload the local copy is deleted and the path
                                // cleared, so this ImageInfo no longer points to a file. The
                                // caller's list is changed in place.
                                imageFile.delete();
                                imageInfo.setLocalImagePath("");
                            } else {
                                // The first failed upload aborts the task before the thread
                                // request. Images uploaded earlier in the loop stay on the server,
                                // and their local files are already gone.
                                syncResult.backendError = backendResult.getBackendError();
                                return syncResult;
                            }
                        }
                    }
                }
            }

            if (uploadedImages.size() > 0) {
                images = new Image[uploadedImages.size()];
                images = uploadedImages.toArray(images);
                threadParams.setImages(images);
            } else {
                // Always set, so the request carries an empty array rather than whatever images
                // the params held before.
                threadParams.setImages(new Image[0]);
            }

            BackendResult<String> backendResult = Board.uploadThread(thread_oid, threadParams);
            if (backendResult.isOk()) {
                String tmpStr = backendResult.getData();
                // The server may answer with a thread oid, which replaces the one passed in. An
                // empty answer keeps the original.
                if (!TextUtils.isEmpty(tmpStr)) {
                    thread_oid = tmpStr;
                }

                // Re-reading the thread gives the listener the server's stored version. If only
                // this read fails, the thread was still saved, but the result reports an error and
                // item stays null.
                BackendResult<ThreadItem> threadItemResult = Board.getThreadItem(thread_oid);
                if (threadItemResult.isOk()) {
                    syncResult.numSuccess = 1;
                    this.item = threadItemResult.getData();
                } else {
                    syncResult.backendError = threadItemResult.getBackendError();
                }
            } else {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            // When the activity is gone, nothing more happens: the dialog is not dismissed, no
            // alert is shown and the listener is never called.
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    // dismiss() can throw if the dialog's window is already detached, so the error
                    // is caught here instead of crashing the UI thread.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                alertDialogBuilder.show();
            }
            // The listener is called on success and on failure alike, after any alert is shown.
            if (listener != null) {
                listener.done(result, item);
            }
        }
    }

    /**
     * Likes or un-likes a thread, then reloads it with its comments so the caller can redraw the
     * like state.
     */
    public class ThreadLikeTask extends AsyncTask<Boolean, Void, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncWithDataFinishListener listener;

        private String thread_oid;

        private ThreadItemResult item;

        public ThreadLikeTask(@NonNull android.app.Activity activity,
                                @NonNull String thread_oid,
                                @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Boolean... datas) {
            SyncResult syncResult = new SyncResult(-1);

            // true cancels an existing like, false adds one.
            boolean cancel = datas[0];

            BackendResult<Void> backendResult = null;

            if (cancel) {
                backendResult =  Board.cancelLike(thread_oid);
            } else {
                backendResult = Board.like(thread_oid);
            }

            // If the like request fails, the thread is not reloaded and item stays null.
            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }

            BackendResult<ThreadItemResult> threadItemResult = getThreadItemAndComments(thread_oid, 1, 10);
            if (threadItemResult.isOk()) {
                syncResult.numSuccess = 1;
                this.item = threadItemResult.getData();
            } else {
                syncResult.backendError = threadItemResult.getBackendError();
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_default_fail));
                alertDialogBuilder.show();
            }
            if (listener != null) {
                listener.done(result, item);
            }
        }
    }

    /**
     * Loads a thread with its comments and converts the BackendResult into a SyncResult on the UI
     * thread.
     */
    public class ThreadDetailTask extends AsyncTask<String, Void, BackendResult<ThreadItemResult>> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncWithDataFinishListener listener;

        public ThreadDetailTask(@NonNull android.app.Activity activity,
                              @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected BackendResult<ThreadItemResult> doInBackground(String... datas) {
            SyncResult syncResult = new SyncResult(-1);

            // get thread detail
            String thread_oid = datas[0];

            return getThreadItemAndComments(thread_oid, 1, 10);
        }

        @Override
        protected void onPostExecute(BackendResult<ThreadItemResult> result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            SyncResult syncResult = new SyncResult(-1);
            if (!result.isOk()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_get_data_fail));
                alertDialogBuilder.show();

                syncResult.backendError = result.getBackendError();
            } else {
                syncResult.numSuccess = 1;
            }

            if (listener != null) {
               // The data is passed even when the request failed, so the listener must check the
               // result before using it.
               listener.done(syncResult, result.getData());
            }
        }
    }

    /**
     * Deletes the thread whose oid is passed to execute(). The listener receives only the
     * SyncResult.
     */
    public class ThreadRemoveTask extends AsyncTask<String, Void, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        private OnSyncFinishListener listener;

        private String thread_oid;

        private ThreadItem item;

        public ThreadRemoveTask(@NonNull android.app.Activity activity,
                                @NonNull OnSyncFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(String... datas) {
            SyncResult syncResult = new SyncResult(-1);

            String thread_oid = datas[0];
            BackendResult<Void> backendResult = Board.deleteThread(thread_oid);

            if (backendResult.isOk()) {
                syncResult.numSuccess = 1;
            } else {
                syncResult.backendError = backendResult.getBackendError();
            }

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                alertDialogBuilder.setMessage(activity.getApplicationContext().getString(R.string.thread_remove_fail));
                alertDialogBuilder.show();
            }
            if (listener != null) {
                listener.done(result);
            }
        }
    }

    /**
     * Loads all board tags and then one page of threads for the requested tags. The tag list is
     * needed first because the requested tags are checked against it.
     */
    public static class GetThreadListTask extends AsyncTask<Integer, Integer, SyncResult> {

        private android.app.Activity activity;

        private ProgressDialog progressDialog;

        /**
         * The listener gets onError or onComplete, and never both.
         */
        private OnThreadListener listener;

        private boolean isProgress;

        private int start;

        private Tag[] req_tags;

        private Tag[] totalTags;

        private ThreadListResult retThread;

        public static interface OnThreadListener {

            void onComplete(Tag[] totalTags, Tag[] current_req_tags, ThreadListResult threadListResult2);

            void onError(SyncResult result);
        }

        public GetThreadListTask(@NonNull android.app.Activity activity,
                                 Tag[] req_tags,
                                 boolean isProgress,
                                 @NonNull OnThreadListener listener) {
            this.activity = activity;
            this.req_tags = req_tags;
            this.isProgress = isProgress;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // With isProgress false no dialog is created, and progressDialog stays null.
            if (isProgress) {
                progressDialog = ProgressDialog.show(activity, null, null, false, false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_circle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... datas) {
            start = datas[0];
            SyncResult syncResult = new SyncResult(-1);

            // get thread tags list
            BackendResult<Tag[]> backendResultTags = Board.getTags();
            Tag[] tagArray = backendResultTags.getData();
            // A successful response with no tags is treated as a failure. numSuccess stays -1 and
            // backendError may be null.
            if (backendResultTags.isOk() && tagArray!=null && tagArray.length>0) {
                Tag[] tags = backendResultTags.getData();

                List<Tag> defaultTags = new ArrayList<Tag>();
                for (Tag tag: tags) {
                    if (tag.isDefault()) {
                        defaultTags.add(tag);
                    }
                }

                // Default tags come first, then the others, each group in server order.
                List<Tag> tagsResult = new ArrayList<Tag>();
                tagsResult.addAll(defaultTags);
                for (Tag tag: tags) {
                    if (!tag.isDefault()) {
                        tagsResult.add(tag);
                    }
                }

                totalTags = new Tag[tagsResult.size()];
                totalTags = tagsResult.toArray(totalTags);

                // Requested tags are kept only if their _id still exists on the server. The
                // requested Tag object is kept, not the server's copy.
                if (req_tags != null && req_tags.length > 0) {
                    List<Tag> tempRequest = new ArrayList<>();
                    for (Tag tempTag: req_tags) {
                        for (Tag tag2: tagsResult) {
                            if (tag2.get_id().equals(tempTag.get_id())) {
                                tempRequest.add(tempTag);
                                break;
                            }
                        }
                    }
                    // fall back to the default tags when some requested tags no longer exist
                    if (req_tags.length != tempRequest.size() || tempRequest.size() <= 0) {
                        // Any change to the requested tag set resets paging to 0, because the old
                        // offset belonged to a different query. Example: request [A, B] with only
                        // A on the server gives [A] and start 0. If none match, the default tags
                        // are used.
                        start = 0;
                        if (tempRequest.size() <= 0) {
                            tempRequest.addAll(defaultTags);
                        }
                        req_tags = new Tag[tempRequest.size()];
                        req_tags = tempRequest.toArray(req_tags);
                    }
                } else {
                    req_tags = new Tag[defaultTags.size()];
                    req_tags = defaultTags.toArray(req_tags);
                    // No requested tags means the default tags, starting from the first page.
                    start = 0;
                }

                BackendResult<ThreadListResult> result = Board.getThreadList(req_tags, start);
                if (result.isOk()) {
                    retThread = result.getData();
                    syncResult.numSuccess = 1;
                } else {
                    // This error carries no code from the server response.
                    syncResult.backendError = new BackendError();
                }
            } else {
                syncResult.backendError = backendResultTags.getBackendError();
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            } else if (isProgress && progressDialog != null && progressDialog.isShowing()){
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            if (!result.isOK() && listener != null) {
                listener.onError(result);
            } else if (listener != null){
                // req_tags may differ from the tags passed to the constructor, so callers should
                // adopt current_req_tags. totalTags and retThread are set only on success.
                listener.onComplete(totalTags, req_tags, retThread);
            }
        }
    }

    /**
     * Sends growth data for the day given to execute(), dated relative to the stored birthday.
     */
    private static class CreateGrowthTask extends android.os.AsyncTask<Integer, String, SyncResult> {

        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private String currentBabyId;
        private int currentBabyDay;
        private GrowthData babyGrowthData;
        private OnSyncFinishListener onSyncFinishListener;

        public CreateGrowthTask(android.app.Activity activity, String currentBabyId, GrowthData babyGrowthData, OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.babyGrowthData = babyGrowthData;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Integer ... datas) {
            // Age in days, used by getDateIso8601StringByAgeDay to build the record date.
            currentBabyDay = datas[0];
            SyncResult syncResult = new SyncResult(-1);

            CreateGrowthParams params = new CreateGrowthParams(currentBabyId, currentBabyDay);
            // set data
            long birthday = BackendUtil.getBirthdayCalendar().getTimeInMillis();
            boolean isBirthdaySet = BackendUtil.isBirthdaySet();
            Calendar todayCalendar = Calendar.getInstance();

            // Without a birthday no date can be derived, so the task fails with an error that has
            // no code.
            if (!isBirthdaySet) {
                syncResult.backendError = new BackendError();
                return syncResult;
            } else {
                // todayCalendar holds the birthday here, not the current date.
                todayCalendar.setTimeInMillis(birthday);
                Locale defaultLocale = Locale.getDefault();
                params.setDate(EvvoLinUtils.getDateIso8601StringByAgeDay(todayCalendar, currentBabyDay));
                // Country and language are sent separately. For example, Locale.KOREA gives "KR"
                // and "ko".
                params.setLocale(defaultLocale.getCountry());
                params.setLang(defaultLocale.getLanguage());
                params.setGrowth(babyGrowthData);
                // send create request to the server
                BackendResult<String> createGrowthResult = Diary.createGrowth(params);
                if (createGrowthResult.isOk()) {
                    syncResult.numSuccess = 1;
                } else {
                    syncResult.backendError = createGrowthResult.getBackendError();
                }
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                // The message depends on the error code, which is null when the birthday is not
                // set.
                alertDialogBuilder.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                alertDialogBuilder.show();
            }
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String ... values) {
            progressDialog.setMessage(values[0]);
        }
    }

}
