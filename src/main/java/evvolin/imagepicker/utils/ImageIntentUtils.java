package evvolin.imagepicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files and intents of the picker: temp files, the camera and the crop screen.
 */
public class ImageIntentUtils {
    private static final String TAG = "ImageIntentUtils";
    /** Used when the caller gives no temp folder. */
    private static final String DEFAULT_TEMP_DIR_NAME = "imagepicker";
    /** The app's FileProvider authority is its package name with this suffix. */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * A new, empty JPEG file in dirPath, or in the app's cache when dirPath is empty.
     * Returns null when the folder or the file can't be made.
     */
    public static File getTempFile(Context context, String dirPath) {
        File dir = TextUtils.isEmpty(dirPath) ? new File(context.getCacheDir(), DEFAULT_TEMP_DIR_NAME) : new File(dirPath);
        return newImageFile(dir);
    }

    /**
     * A new, empty JPEG file in the public Pictures/appLabel folder, where the gallery finds camera
     * shots. Returns null when the folder or the file can't be made.
     */
    public static File getTempOutputMediaFile(Context context, String appLabel) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appLabel);
        return newImageFile(dir);
    }

    private static File newImageFile(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot make " + dir);
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        int i = 0;
        try {
            // Made here, so that the next call (crop input, then output) gets a name of its own.
            do {
                file = new File(dir, "IMG_" + stamp + "_" + (i++) + ".jpg");
            } while (!file.createNewFile());
        } catch (IOException e) {
            Log.e(TAG, "cannot make a file in " + dir, e);
            return null;
        }
        return file;
    }

    /**
     * Starts the camera to write its photo to the file of fileUri. From API 24 the camera gets a
     * content URI of the caller app's FileProvider (authority mainPackage + ".fileprovider"), as
     * a file URI may not leave the app there. Returns false when no camera app is there.
     */
    public static boolean startCamera(Activity activity, String mainPackage, int requestCode, Uri fileUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        Uri outputUri = fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(activity, mainPackage + FILE_PROVIDER_SUFFIX, new File(fileUri.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Opens the crop screen on src; the result, written to the file URI dest, comes back with
     * requestCode. The crop screen is the app's own activity, so file URIs stay inside the app.
     */
    public static void startCrop(Activity activity, int requestCode, Uri src, Uri dest, boolean circleCrop, boolean onlySquare) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCircleDimmedLayer(circleCrop);
        UCrop uCrop = UCrop.of(src, dest).withOptions(options);
        if (onlySquare) {
            uCrop = uCrop.withAspectRatio(1, 1);
        }
        activity.startActivityForResult(uCrop.getIntent(activity), requestCode);
    }
}
