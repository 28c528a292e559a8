/*
 * Builds image URLs and local file paths, uploads images, and downloads images to disk, wrapping
 * every outcome in a BackendResult. Uploads start from a File, are decoded to bytes by
 * PhotoAlbumManager, then posted by the byte[] overload, which reads a JSON reply of the form
 * {result, data|error}. Downloads save to "<id>.jpg" in one of two directories, a baby-profile one
 * or a temp one. isExistDownloadedImage uses the same name rule, so a caller can check for a saved
 * file before downloading. The directory helpers read the context held by BackendApi, so that
 * context must be set before any of them is called.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

import org.json.JSONObject;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class ImageApi {
    private static final String TAG = "ImageApi";
    /**
     * The four upload endpoints differ only in the last path segment, and each is used by one of
     * the thin wrappers that delegate to uploadImage(String, File).
     */
    static final String UPLOAD_BABY_PROFILE_IMAGE_ENDPOINT  = "https://api.example:8889/upload/baby";
    static final String UPLOAD_DIARY_IMAGE_ENDPOINT  = "https://api.example:8889/upload/diary";
    static final String UPLOAD_ACTIVITY_IMAGE_ENDPOINT  = "https://api.example:8889/upload/activity";
    static final String UPLOAD_THREAD_IMAGE_ENDPOINT  = "https://api.example:8889/upload/thread";

    /**
     * This is the single naming rule shared by the downloads and the existence check: id "abc"
     * becomes "abc.jpg". If they used different names, isExistDownloadedImage would never find a
     * downloaded file.
     */
    public static String getImageFileName(String id) { return id + ".jpg"; }
    public static boolean isExistBabyProfileImage(String id) {
        return isExistDownloadedImage(getBabyImageDownloadDirectoryPath(), id);
    }
    /**
     * This only tests whether the file is present; a partly written file still counts as existing.
     */
    public static boolean isExistDownloadedImage(String directory, String id) {
        File file = new File(directory, ImageApi.getImageFileName(id));
        return file.exists();
    }

    /**
     * Baby profile images are kept in their own app directory, apart from the "Temp" directory
     * that downloadImage writes to.
     */
    public static String getBabyImageDownloadDirectoryPath() { return Util.getAppDir(BackendApi.getContext(), "BabyProfileImage"); }
    public static String getImageDownloadDirectoryPath() { return Util.getEvvoLinAppDir(BackendApi.getContext(), "Temp"); }

    public final static String CREATE_BABY_TEMP_FILE_NAME = "create_temp_file.jpg";
    /**
     * The temp file has a fixed name in the app's internal files directory, so each new
     * baby-creation image replaces the last one.
     */
    public static File getTempImageFileCreateBaby(Context ctx) { return new File(ctx.getFilesDir(), CREATE_BABY_TEMP_FILE_NAME); }
    public static void removeTempImageFileCreateBaby(Context ctx) {
        File f = getTempImageFileCreateBaby(ctx);
        // The boolean returned by delete is ignored, so a failed delete leaves the file in place
        // silently.
        if (f != null && f.exists()) { f.delete(); }
    }

    public static BackendResult<Image> uploadBabyImage(File imageFile) { return uploadImage(UPLOAD_BABY_PROFILE_IMAGE_ENDPOINT, imageFile); }
    public static BackendResult<Image> uploadDiaryImage(File imageFile) { return uploadImage(UPLOAD_DIARY_IMAGE_ENDPOINT, imageFile); }
    public static BackendResult<Image> uploadActivityImage(File imageFile) { return uploadImage(UPLOAD_ACTIVITY_IMAGE_ENDPOINT, imageFile); }
    public static BackendResult<Image> uploadThreadImage(File imageFile) { return uploadImage(UPLOAD_THREAD_IMAGE_ENDPOINT, imageFile); }
    /**
     * A null id returns null instead of a URL. The size type is appended as given, so id "42" with
     * type "thumb" gives a path ending "/image/42/thumb", and a null type is appended as the text
     * "null".
     */
    public static String getImageUrlWithImageId(String imageId, String imageSizeType) {
        if (imageId == null) {
            return null;
        }
        String imageUrl = "https://api.example/v1/image" + "/" + imageId + "/" + imageSizeType;
        // Glide loads this URL itself, so it gets the backend address setting here.
        return BackendApi.toBackendUrl(imageUrl);
    }
    public static BackendResult<File> downloadBabyProfileImage(String imageId, String imageSizeType) {
        BackendResult<File> result = new BackendResult<File>();
        if (imageId == null) {
            // A null id is rejected with WRONG_DATA before any directory is created or any network
            // call is made.
            result.setBackendError(new BackendError("WRONG_DATA", "image id is null"));
            return result;
        }

        String dirPath = getBabyImageDownloadDirectoryPath();
        String fileName = getImageFileName(imageId);
        File dir = new File(dirPath);
        File file;
        // mkdirs creates any missing parent directories, and its result is not checked; if the
        // directory cannot be made, the failure shows up as a failed httpDownload.
        dir.mkdirs();

        file = new File(dir, fileName);

        // The same id always maps to the same path, so downloading it again overwrites the earlier
        // file.
        BackendApi.HttpResult httpResult = BackendApi.httpDownload(getImageUrlWithImageId(imageId, imageSizeType), file);
        if (httpResult.isOK) {
            result.setOk(file);
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    /**
     * This is the same flow as downloadBabyProfileImage, except that the file goes to the temp
     * download directory.
     */
    public static BackendResult<File> downloadImage(String imageId, String imageSizeType) {
        BackendResult<File> result = new BackendResult<File>();
        if (imageId == null) {
            result.setBackendError(new BackendError("WRONG_DATA", "image id is null"));
            return result;
        }
        String dirPath = getImageDownloadDirectoryPath();
        String fileName = getImageFileName(imageId);
        File dir = new File(dirPath);
        File file;
        dir.mkdirs();

        file = new File(dir, fileName);

        BackendApi.HttpResult httpResult = BackendApi.httpDownload(getImageUrlWithImageId(imageId, imageSizeType), file);
        if (httpResult.isOK) {
            result.setOk(file);
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    public static BackendResult<Image> uploadImage(String endpoint, File imageFile) {
        // The existence check sits outside the try block, so a null imageFile throws
        // NullPointerException out of this method instead of becoming a BackendError.
        if (!imageFile.exists()) {
            BackendResult<Image> result = new BackendResult<Image>();
            result.setBackendError(new BackendError("FILE_NOT_FOUND", "Image file not found"));
            return result;
        }

        byte[] bytes;
        try {
            // The bytes sent are whatever PhotoAlbumManager.decodeFile returns, not a raw read of
            // the file. Any exception from it becomes FILE_READ_ERROR.
            bytes = PhotoAlbumManager.decodeFile(imageFile.getAbsolutePath());
            return uploadImage(endpoint, bytes);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            BackendResult<Image> result = new BackendResult<Image>();
            result.setBackendError(new BackendError("FILE_READ_ERROR", "Cannot read image file"));
            return result;
        }
    }

    public static BackendResult<Image> uploadImage(String endpoint, byte[] bytes) {
        BackendResult<Image> result = new BackendResult<Image>();

        // The bytes are posted under the form field name "image".
        BackendApi.HttpResult httpResult = BackendApi.httpUpload(endpoint,  "image", null, "POST", bytes);
        if (httpResult.isOK) {
            String response = httpResult.body;
            // Parse response as json
            try {
                JSONObject json = new JSONObject(response);
                // Success is detected by comparing the value to the string "true". For example,
                // {"result":"true","data":{...}} turns data into an Image through Gson.
                String jsonResult = json.getString("result"); // true or false
                if (jsonResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(jsonResult)) {
                    JSONObject jsonData = json.getJSONObject("data");
                    Image data = new Gson().fromJson(jsonData.toString(), Image.class);
                    result.setOk(data);
                } else {
                    // Parse json as backend error
                    result.setBackendErrorWithJsonString(json.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // This catch covers malformed JSON, missing keys and Gson mapping failures, all
                // reported as "Invalid upload response".
                Log.e(TAG, Log.getStackTraceString(e));
                result.setBackendError(new BackendError("WRONG_DATA", "Invalid upload response"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // A failed transport is mapped to the client network error code, with the HTTP layer's
            // message kept as the detail.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }
}
