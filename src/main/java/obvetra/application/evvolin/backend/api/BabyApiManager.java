/*
 * Holds a process-wide singleton that drives two baby-profile backend operations. A throttled
 * background check asks the backend whether a baby's profile changed and, on a "CHANGED" status,
 * has BabyListManager fetch and cache the newest profile, reporting through
 * OnRecentResultListener. A profile update runs as an AsyncTask that shows a progress dialog,
 * applies an image change to the profile, sends the update, refreshes the cached baby on success
 * and hands a SyncResult back on the UI thread. init must run before getInstance returns anything
 * but null.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.RecentBabyStatusResult;

/**
 * Manager class for management of Baby profile API
 */
public class BabyApiManager {
    /**
     * Throttle window in milliseconds; a check started within 1000 ms of the previous accepted one
     * is answered with done(false, false) without contacting the backend.
     */
    private static final long DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA = 1000;

    public static final String TAG = "BabyMgr";

    /**
     * Created once by init; getInstance only reads it, so calls made before init log an error and
     * return null.
     */
    private static BabyApiManager sInstance = null;
    /**
     * Static and written by the constructor, so it keeps the context passed to the first init
     * call.
     */
    private static Context mCtx = null;
    private static SharedPreferences mPref = null;

    public synchronized static BabyApiManager getInstance() {
        if (sInstance == null) Log.e(TAG, "getInstance() failed!!!");
        return sInstance;
    }

    /**
     * Epoch milliseconds of the last accepted check; zero means no check yet, which always passes
     * the throttle because the interval then equals the current time.
     */
    private long lastCheckTimeForNewData;

    public synchronized static void init(Context ctx) {
        // Repeated calls are ignored, so the first context wins.
        if (sInstance == null) sInstance = new BabyApiManager(ctx);
    }

    private BabyApiManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

    }

    public void clear(){
        // Resetting to zero makes the next refreshBabyProfileIfNeededInBackground call skip the
        // throttle.
        this.lastCheckTimeForNewData = 0;

    }

    /**
     * 最後の新着チェックから {@link #DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA}
     * ミリ秒経過していた場合、バックグラウンドで新着チェックを行い、新着があれば最新のベビープロフィールを取得する。
     * 最後の新着チェックから {@link #DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA}
     * ミリ秒しか経過していなかった場合、何もせずに戻る。
     *
     * @param currentBabyId   最新のベビープロフィールを取得する場合のbaby ID
     * @param onResultListner 通信完了後に呼び出されるリスナ
     */
    public void refreshBabyProfileIfNeededInBackground(final String currentBabyId,
                                                       final OnRecentResultListener onResultListner) {
        // Check interval
        long interval = System.currentTimeMillis() - lastCheckTimeForNewData;
        // Example: last check at 5000 ms and now 5600 ms gives 600 < 1000, so the listener is
        // called synchronously on the caller's thread and no thread is started.
        if (interval < DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA) {
            onResultListner.done(false, false);
            return;
        } else {
            // The time is recorded before the request runs, so a failed check still blocks another
            // attempt for the full window.
            lastCheckTimeForNewData = System.currentTimeMillis();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding sSyncLock keeps concurrent checks from overlapping; the listener is
                // called on this worker thread, not the UI thread, for every outcome below.
                synchronized (sSyncLock) {

                    boolean findNewTimeline = false;

                    // Get recent baby profile status
                    BackendResult<RecentBabyStatusResult> result = Baby.getRecentBabyProfileStatus(currentBabyId);
                    if (!result.isOk()) {
                        onResultListner.done(false, false);
                        return;
                    }
                    RecentBabyStatusResult babyProfileStatus = result.getData();
                    if (babyProfileStatus == null) {
                        onResultListner.done(false, false);
                        return;
                    }

                    Log.d(TAG, "babyProfileStatus:" + babyProfileStatus.toString());

                    // Only the exact status "CHANGED" triggers a fetch; refreshBaby with notify
                    // true also stores the list and fires onChangedBabyList listeners on this
                    // thread.
                    if ("CHANGED".equals(babyProfileStatus.getStatus())) {
                        // let's get newest baby profile!

                        if (BabyListManager.getInstance().refreshBaby(currentBabyId, true).isOk()) {
                            findNewTimeline = true;
                        }
                    }

                    // isOK is true once the status call succeeded, even if the profile fetch
                    // failed; the second flag is true only when the new profile was fetched.
                    onResultListner.done(true, findNewTimeline);
                }
            }
        }).start();
    }

    /**
     * ベビープロフィール更新を実行する
     * @param targetBabyId
     * @param imageFilePath
     * @param listener
     */
    public void runUpdateBabyProfile(Activity activity, BabyProfile targetBabyId,  String imageFilePath,OnSyncFinishListener listener) {
        // Call from the UI thread: the task shows its dialog in onPreExecute and reports to the
        // listener in onPostExecute.
        UpdateBabyProfileTask task = new UpdateBabyProfileTask(activity, targetBabyId,imageFilePath, listener);
        task.execute();
    }


    private static class UpdateBabyProfileTask extends AsyncTask<Void, String, SyncResult> {

        private Activity activity;
        private ProgressDialog progressDialog = null;
        private OnSyncFinishListener onSyncFinishListener = null;
        private BabyProfile babyProfile =null;
        private String newImageFilePath = null;


        /**
         * コンストラクタ
         * @param activity 呼び出し元のActivity
         * @param babyProfile 更新するベビープロフィール
         * @param newImageFilePath 追加する画像ファイルのパス（空文字列の場合は画像を削除）
         * @param onSyncFinishListener 当該処理完了時のリスナ
         */
        public UpdateBabyProfileTask(Activity activity, BabyProfile babyProfile, String newImageFilePath,OnSyncFinishListener onSyncFinishListener) {
            this.activity  = activity;
            this.babyProfile = babyProfile;
            this.newImageFilePath = newImageFilePath;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected SyncResult doInBackground(Void... params) {


            // A null path leaves the profile's images as they are; otherwise they are always
            // replaced: cleared for the delete sentinel, a missing file or a failed upload, or set
            // to the single uploaded image. The passed BabyProfile is modified in place.
            if(newImageFilePath != null) {
                if(BabyApiManager.DELETE_IMAGE_COMMAND_FOR_FILE_PATH.equals(newImageFilePath)) {
                    babyProfile.setImages(new Image[0]);
                } else {
                    File imageFile = new File(newImageFilePath);
                    if (imageFile.exists()){
                        BackendResult<Image> imageResult = ImageApi.uploadBabyImage(imageFile);
                        if (imageResult.isOk()) {
                            Image image = imageResult.getData();
                            Log.d(TAG, "OK: _id=" + image.get_id());
                            babyProfile.setImages(new Image[]{image});
                        } else {
                            babyProfile.setImages(new Image[0]);
                        }
                    }else{
                        babyProfile.setImages(new Image[0]);
                    }
                }
            }


            // The update is sent even when the image upload failed; failure only sets
            // backendError, while success reloads the cached entry and notifies list listeners
            // from this background thread.
            BackendResult<BabyProfileResult> result = Baby.updateBabyProfile(babyProfile);
            SyncResult syncResult = new SyncResult();
            if (result.isOk()) {
                BabyListManager.getInstance().refreshBaby(
                        babyProfile.get_id(), true);
            } else {
                syncResult.backendError = result.getBackendError();
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // When the Activity is gone the dialog is not dismissed and the listener is not
            // called.
            if(!Util.isActivityAlive(activity)){
                return;
            }
            // Exceptions from dismiss are swallowed so they cannot stop the listener call below.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            if (onSyncFinishListener != null) onSyncFinishListener.done(result);
        }
    }

    public interface OnResultListener {
        public void done(boolean isOK);
    }

    public interface OnRecentResultListener {
        public void done(boolean isOK, boolean isFinedNewData);
    }

    public interface OnSyncWithDataFinishListener {
        public void done(SyncResult object, Object data);
    }

    public interface OnSyncFinishListener {
        public void done(SyncResult object);
    }

    /**
     * Zero-length array used only as a monitor; in this file only the refresh check takes it.
     */
    public final static Object[] sSyncLock = new Object[0];

    /**
     * Success is the absence of backendError; every accessor returns null on success.
     */
    public static class SyncResult {
        public BackendError backendError;

        public String getErrorCode(){
            return backendError != null? backendError.getCode(): null;
        }

        public String getErrorMessage(){
            return backendError != null? backendError.getMessage(): null;
        }

        public String getMessageString(Context context){
            return backendError != null? backendError.getStringFromErrorCode(context): null;
        }
        public boolean isOK() {
            return backendError == null;
        }
    }
    /**
     * Sentinel compared with the image path in UpdateBabyProfileTask; a match clears the profile's
     * images instead of uploading a file.
     */
    public static final String DELETE_IMAGE_COMMAND_FOR_FILE_PATH="";
}
