package obvetra.application.evvolin;

import android.util.Log;

/**
 * Debug log: written only in debug builds.
 */
public class DLog {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
