package obvetra.application.evvolin.ui.thread;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import evvolin.imagepicker.ImagePicker;
import obvetra.application.evvolin.Util;

/**
 * Picks photos for threads, diaries and baby profiles through the app's image picker, whose result
 * (request code ImagePicker.REQUEST_GET_IMAGE_PICKER) the calling activity receives and hands back
 * with sendFinish. It also keeps the temporary image files of the editors and prepares images for
 * upload.
 */
public class PhotoAlbumManager {
    private static final String TAG = "PhotoAlbumManager";
    private static final String TEMP_DIR_NAME = "photo_temp";
    /** Uploaded images are scaled down until neither side is longer than this. */
    private static final int MAX_UPLOAD_SIDE = 1920;

    public interface OnGetImageListener {
        void onGetImages(ArrayList<String> uris);

        void onOneGetImage(String uri);
    }

    private OnGetImageListener mListener;

    public void setListener(OnGetImageListener listener) {
        mListener = listener;
    }

    /**
     * Passes a picked image to the listener.
     */
    public void sendFinish(String path) {
        if (mListener == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        mListener.onGetImages(paths);
        mListener.onOneGetImage(path);
    }

    public static void startForThread(Activity activity) {
        new ImagePicker().single().setTempDirPath(getTempDir(activity).getAbsolutePath())
                .start(activity, ImagePicker.REQUEST_GET_IMAGE_PICKER);
    }

    public static void startForDiary(Activity activity, int maxCount) {
        new ImagePicker().multi().setMax(maxCount).setTempDirPath(getTempDir(activity).getAbsolutePath())
                .start(activity, ImagePicker.REQUEST_GET_IMAGE_PICKER);
    }

    /**
     * One square photo, cropped to a circle, for the profile picture.
     */
    public static void startForBabyProfile(Activity activity) {
        new ImagePicker().single().circleCrop(true).setTempDirPath(getTempDir(activity).getAbsolutePath())
                .start(activity, ImagePicker.REQUEST_GET_IMAGE_PICKER);
    }

    /**
     * The result comes to the activity with UCrop.REQUEST_CROP.
     */
    public static void startCropImageActivity(Activity activity, Uri source, Uri destination) {
        UCrop.of(source, destination).start(activity);
    }

    private static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), TEMP_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A new, not yet existing file in the temporary folder, or null when the folder can't be made.
     */
    public static File createTempFilePath(Context context) {
        File dir = getTempDir(context);
        if (!dir.isDirectory()) {
            return null;
        }
        File file;
        int i = 0;
        do {
            file = new File(dir, "img_" + System.currentTimeMillis() + "_" + (i++) + ".jpg");
        } while (file.exists());
        return file;
    }

    public static void deleteTempFiles(Context context) {
        Util.deleteAllFiles(getTempDir(context), false);
    }

    /**
     * Writes the bitmap as a JPEG. Returns false when there is no bitmap or the file can't be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The image file as JPEG bytes for upload: scaled down to MAX_UPLOAD_SIDE and turned upright
     * by its EXIF orientation. Throws IOException when the file is no image.
     */
    public static byte[] decodeFile(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + path);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_UPLOAD_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode: " + path);
        }

        int degrees = 0;
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
