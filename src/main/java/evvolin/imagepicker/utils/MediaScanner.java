package evvolin.imagepicker.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds a saved file to the media store, so that the gallery shows it. The finish listener runs
 * on the scanner's thread once the scan is done.
 */
public class MediaScanner {
    public interface OnFinishListener {
        void onFinish();
    }

    private final Context mContext;
    private OnFinishListener mOnFinishListener;

    private MediaScanner(Context context) {
        mContext = context;
    }

    public static MediaScanner newInstance(Activity activity) {
        return new MediaScanner(activity.getApplicationContext());
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public void mediaScanning(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        if (mOnFinishListener != null) {
                            mOnFinishListener.onFinish();
                        }
                    }
                });
    }
}
