package evvolin.imagepicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image file helpers of the picker: picked and camera images are turned upright by their EXIF
 * orientation and scaled down to MAX_SIDE before they are handed on.
 */
public class ImageUtils {
    private static final String TAG = "ImagePicker";
    /** Images whose longer side is above this are scaled down. */
    private static final int MAX_SIDE = 2048;
    private static final int JPEG_QUALITY = 95;

    /**
     * The picker's trace of its steps, read when a crash report is looked at.
     */
    public static void addLogForCrash(String message) {
        Log.i(TAG, message);
    }

    /**
     * Writes an upright, scaled-down copy of src to dest. Returns false, writing nothing, when the
     * image needs neither (or can't be read): the caller then uses or copies the original.
     */
    public static boolean handleBitmap(Context context, Uri src, File dest) {
        try {
            int degrees = getRotationDegrees(context, src);
            BitmapFactory.Options bounds = readBounds(context, src);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            if (degrees == 0 && Math.max(bounds.outWidth, bounds.outHeight) <= MAX_SIDE) {
                return false;
            }
            BitmapSaveToFileCache(Uri.fromFile(dest), decodeSampledBitmap(context, src), JPEG_QUALITY);
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Copies the content of src (a file or content URI) to dest.
     */
    public static boolean copy(Context context, Uri src, File dest) {
        if (src == null || dest == null) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The image at uri, no side longer than about MAX_SIDE and turned upright.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = readBounds(context, uri);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = openStream(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode: " + uri);
        }
        int degrees = getRotationDegrees(context, uri);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG to the file of a file URI, making its folder if needed.
     */
    public static void BitmapSaveToFileCache(Uri fileUri, Bitmap bitmap, int quality) throws IOException {
        if (bitmap == null || fileUri == null || fileUri.getPath() == null) {
            throw new IOException("Nothing to save to " + fileUri);
        }
        File file = new File(fileUri.getPath());
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /**
     * Deletes the file of a file URI. Content URIs belong to other apps and are left alone.
     */
    public static void removeFile(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "removeFile() failed: " + file);
            }
        }
    }

    private static InputStream openStream(Context context, Uri uri) throws IOException {
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (SecurityException e) {
            throw new IOException(e);
        }
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private static BitmapFactory.Options readBounds(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openStream(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    private static int getRotationDegrees(Context context, Uri uri) throws IOException {
        try (InputStream in = openStream(context, uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
    }
}
