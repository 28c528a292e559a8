package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

public class ActivityRecordSyncManager {
    
    /**
     * numSuccess stays -1 until the backend call succeeds. isOK() needs numSuccess >= 0 and a null
     * backendError, so either one alone marks a failure.
     */
    public static class SyncResult {
        public BackendError backendError;
        public int numSuccess;
        
        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
        
        /**
         * Returns null when there is no backend error, including the case where numSuccess is
         * still -1.
         */
        public String getErrorCode() {
            if(backendError != null) {
                return backendError.getCode();
            }
            
            return null;
        }
        
        public String getErrorMessage() {
            if(backendError != null) {
                return backendError.getMessage();
            }
            
            return null;
        }
        
        public boolean isOK() {
            return numSuccess >= 0 && backendError == null;
        }
    }
    
    @FunctionalInterface
    public interface OnSyncFinishListener {
        public abstract void done(SyncResult syncResult);
    }

    
    @FunctionalInterface
    public interface OnSyncWithDataFinishListener {
        public abstract void done(SyncResult syncResult, Object data);
    }
    
    /**
     * Shows a transparent spinner while it fetches records for a time range, then hands the built
     * data sets to the listener.
     */
    private static class PatternSyncTaskForWeeklyStat extends AsyncTask<Long, String, SyncResult> {
        
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private android.app.Activity activity;
        private OnSyncWithDataFinishListener onSyncFinishListener;
        ArrayList<ActivityTimeDataSet> dataSetList;
        private OnWeeklyStatDoInBackground onDoBackgorund;

        public PatternSyncTaskForWeeklyStat(android.app.Activity activity, String currentBabyId,
                                            OnWeeklyStatDoInBackground onDoBackgorund,
                                   OnSyncWithDataFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.onSyncFinishListener = onSyncFinishListener;
            this.onDoBackgorund = onDoBackgorund;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(activity, null, null, false, false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_circle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            // execute() must get at least two values, start then end, in milliseconds.
            long startTime = params[0];
            long endTime = params[1];

            // Starting at -1 makes isOK() false on any early return, even if the backend gave no
            // error object.
            SyncResult syncResult = new SyncResult(-1);
            SimpleActivityRecordListParams simpleActivityRecordListParams =
                    new SimpleActivityRecordListParams(currentBabyId);
            simpleActivityRecordListParams.setInclude_edge(true);
            simpleActivityRecordListParams.setCompact_type("semi_compact_1");

            // The backend takes seconds as a double, so milliseconds are divided by 1000; 1500 ms
            // becomes 1.5.
            simpleActivityRecordListParams.setStart_dts((double)startTime/1000);
            simpleActivityRecordListParams.setEnd_dts((double)endTime/1000);
            
            BackendResult<ActivityRecordListResult> backendResult = Activity.getActivitySimpleList(simpleActivityRecordListParams);

            
            if (backendResult.isOk() == false) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }

            // A successful call counts as OK from here on, even if the data below is null and no
            // data set is built.
            syncResult.numSuccess = 0;
            ActivityRecordListResult activityRecordListResult = backendResult.getData();
            if(activityRecordListResult == null) {
                return syncResult;
            }
            
            ActivityRecordResult[] activityRecordResults = activityRecordListResult.getActivityRecordResults();

            // Without a callback dataSetList stays null, and the listener gets null as its data.
            if(onDoBackgorund != null) {
                dataSetList = onDoBackgorund.makeWeeklyDataSet(activityRecordResults);
            }

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is gone, the spinner is not dismissed and the listener is never
            // called.
            if(Util.isActivityAlive(activity) == false) {
                return;
            }
            
            // An exception from dismiss() is caught, so the listener still runs.
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // The alert only shows on failure. The listener below runs on success and on failure.
            if(result.isOK() == false) {
                builder.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                builder.show();
            }
            
            if(onSyncFinishListener != null) {
                onSyncFinishListener.done(result, dataSetList);
            }
        }
    }

    public interface OnWeeklyStatDoInBackground{
        public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] activityRecordResults);
    }

    /**
     * Loads the user's tags, then one page of threads for a tag. With isProgress false, no spinner
     * is shown.
     */
    public static class GetMyThreadListTask extends AsyncTask<Integer, Integer, SyncResult>{

        private boolean isProgress;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private GetThreadListTask.OnThreadListener listener;
        private Tag[] totalTags;
        private ThreadListResult retThread;
        private int start;
        private Tag myTag;

        public GetMyThreadListTask(@NonNull android.app.Activity activity, Tag myTag, boolean isProgress, @NonNull GetThreadListTask.OnThreadListener listener) {
            this.activity=activity;
            this.myTag=myTag;
            this.listener=listener;
            this.isProgress=isProgress;
        }

        @Override
        protected void onPreExecute() {
            if(isProgress){
            progressDialog = ProgressDialog.show(activity, null, null, false, false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_circle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... params) {
            start=params[0];

            SyncResult syncResult = new SyncResult(-1);
            BackendResult<Tag[]> tagsBackendResult= Board.getMyTags();
            // The data is read before isOk() is checked; an empty or null tag array fails the task
            // just like a backend error.
            Tag[] totalTags = tagsBackendResult.getData();
            if(!tagsBackendResult.isOk() || totalTags == null || totalTags.length <=0 ){
                syncResult.backendError =tagsBackendResult.getBackendError();
                return syncResult;
            }else{
                // This sets the field; the local totalTags above shadows it, and only the field
                // reaches onComplete().
                this.totalTags=tagsBackendResult.getData();
            }
            if(myTag == null){
                // With no tag given, the first tag from the server is used and the start index is
                // reset to 0, so any index passed to execute() is ignored in that case.
                myTag=this.totalTags[0];
                start=0;
            }
            BackendResult<ThreadListResult> backendResult = Board.getMyThreadList(myTag, start);
            if (backendResult.isOk() == false) {
                // A fresh BackendError is stored here rather than the one from backendResult, so
                // the listener gets no server error details for a failed thread list.
                syncResult.backendError = new BackendError();
                return syncResult;
            }
            retThread = backendResult.getData();
            syncResult.numSuccess=1;

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // Once the activity is gone, neither onError nor onComplete is called.
            if(Util.isActivityAlive(activity) == false) {
                return;
            }

            if(isProgress){
                if(progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                }
            }
            if(result.isOK() == false) {
                if(listener != null) listener.onError(result);
            } else {
                // The chosen tag is wrapped in a one-element array; when no tag was passed in,
                // this is the first tag from the server.
                if(listener != null) listener.onComplete(totalTags, new Tag[]{myTag}, retThread);
            }

        }
    }
    
    /**
     * This and the tasks below are inner classes, so they can only be built from an
     * ActivityRecordSyncManager instance.
     */
    public class EditCommentTask extends AsyncTask<String, Void, SyncResult> {
        private ThreadItemResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener listener;
        
        public EditCommentTask(@NonNull android.app.Activity activity, @NonNull OnSyncFinishListener listener) {
            this.activity = activity;
            // The dialog is created here but only shown in onPreExecute.
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }
        
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // A non-cancellable dialog keeps the user from acting until the task finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String data = params[1];
            // params[0] is passed first and params[1] is the new text; execute() needs both.
            BackendResult<Void> rtn = Board.editComment(params[0], data);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                result.numSuccess = 1;
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            
            // The listener gets only the result, with no data, even on success.
            if(listener != null) listener.done(result);
        }
    }

    /**
     * This task shows no progress dialog. Only the alert on failure is visible to the user.
     */
    public class CommentListTask extends AsyncTask<Integer, Void, SyncResult> {
        private CommentListResult item;
        private android.app.Activity activity;
        private OnSyncWithDataFinishListener listener;
        private String thread_oid;
        private int sort;
        
        public CommentListTask(@NonNull android.app.Activity activity, @NonNull String thread_oid, int sort, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.sort = sort;
            this.listener = listener;
        }
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected SyncResult doInBackground(Integer... params) {
            SyncResult result = new SyncResult(-1);
            // params[0] is the start index for the comment list; the sort order comes from the
            // constructor.
            int start_index = params[0];
            BackendResult<CommentListResult> rtn = Board.getCommentList(thread_oid, start_index, sort);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                result.numSuccess = 1;
                this.item = rtn.getData();
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_get_data_fail));
                builder.show();
            }
            
            // item is null when the call failed.
            if(listener != null) listener.done(result, this.item);
        }
    }
    
    public class RemoveCommentTask_ListPage extends AsyncTask<String, Void, SyncResult> {
        private CommentListResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private int sort;
        private OnSyncWithDataFinishListener listener;
        
        public RemoveCommentTask_ListPage(@NonNull android.app.Activity activity, int sort, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.sort = sort;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String comment_oid = params[1];
            // The comment is deleted before the list is reloaded. If the reload fails, the result
            // is a failure even though the delete went through.
            BackendResult<Void> rtn = Board.deleteComment(comment_oid);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                // The list is always reloaded from index 0, whatever page the caller was on.
                BackendResult<CommentListResult> rst = Board.getCommentList(thread_oid, 0, sort);
                if(!rst.isOk()) {
                    result.backendError = rst.getBackendError();
                } else {
                    this.item = rst.getData();
                    result.numSuccess = 1;
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;
            
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            
            // item holds the reloaded first page only when both calls succeeded.
            if(listener != null) listener.done(result, this.item);
        }
    }
    
    public class RemoveCommentTask_DetailPage extends AsyncTask<String, Void, SyncResult> {
        private ThreadItemResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;
        
        public RemoveCommentTask_DetailPage(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String comment_oid = params[1];
            BackendResult<Void> rtn = Board.deleteComment(comment_oid);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                // After a delete, the thread is fetched again with 1 and 10. A failed fetch
                // reports failure even though the comment is already gone.
                BackendResult rst = getThreadItemAndComments(thread_oid, 1, 10);
                if(!rst.isOk()) {
                    result.backendError = rst.getBackendError();
                } else {
                    // The raw BackendResult needs this cast, and it is the only thing that sets
                    // item.
                    this.item = (ThreadItemResult) rst.getData();
                    result.numSuccess = 1;
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;
            
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }
    
    public class UploadCommentTask extends AsyncTask<String, Void, SyncResult> {
        private CommentListResult item;
        private int startIndex, order;
        private android.app.Activity activity;
        private String content;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;
        private boolean notGetList;
        
        /**
         * The comment text comes from this constructor, not from execute(). execute() takes the
         * thread oid and the parent oid.
         */
        public UploadCommentTask(@NonNull android.app.Activity activity, @NonNull String content, int startIndex, int order, boolean notGetList, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.content = content;
            progressDialog = new ProgressDialog(activity);
            this.listener = listener;
            this.startIndex = startIndex;
            this.order = order;
            this.notGetList = notGetList;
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            // params[1] is the parent comment oid here. In UploadCommentTask_Detail, params[1] is
            // the comment text instead.
            String parent_oid = params[1];
            String comment = this.content;
            BackendResult<Void> rtn = Board.uploadCommentReply(thread_oid, parent_oid, comment);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                // When notGetList is true, the upload alone counts as success and item stays null.
                if(!notGetList) {
                    // The list is reloaded from the caller's startIndex and order. If the reload
                    // fails, the whole task reports failure even though the reply was posted.
                    BackendResult<CommentListResult> rst =
                            Board.getCommentList(thread_oid, startIndex, order, 500);
                    if(!rst.isOk()) {
                        result.backendError = rst.getBackendError();
                    } else {
                        result.numSuccess = 1;
                        this.item = rst.getData();
                    }
                } else {
                    result.numSuccess = 1;
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }
            
            // item is null on failure or when notGetList was set.
            if(listener != null) listener.done(result, this.item);
        }
    }
    
    public class UploadCommentTask_Detail extends AsyncTask<String, Void, SyncResult> {
        private ThreadItemResult item;
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;
        
        public UploadCommentTask_Detail(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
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
        protected SyncResult doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);
            String thread_oid = params[0];
            String parent_oid = null; // 상위 댓글 없이 등록한다.
            // The text is read from params[1], so execute() takes the thread oid then the comment
            // text.
            String comment = params[1];
            BackendResult<Void> rtn = Board.uploadCommentReply(thread_oid, parent_oid, comment);
            if(!rtn.isOk()) {
                result.backendError = rtn.getBackendError();
            } else {
                // The thread is fetched again with 1 and 10 after posting, the same as the delete
                // on the detail page.
                BackendResult rst = getThreadItemAndComments(thread_oid, 1, 10);
                if(!rst.isOk()) {
                    result.backendError = rst.getBackendError();
                } else {
                    result.numSuccess = 1;
                    // The raw result is cast. item is left null if the fetch fails.
                    this.item = (ThreadItemResult)rst.getData();
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(@NonNull SyncResult result) {
            if(Util.isActivityAlive(activity) == false) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            if(result.isOK() == false) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }
            
            if(listener != null) listener.done(result, this.item);
        }
    }

}
