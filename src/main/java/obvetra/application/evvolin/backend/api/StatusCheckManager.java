/*
 * Decides which setup step the app still needs (converting legacy local data, registering, logging
 * in, or creating a user or baby profile) and tracks a short login-in-progress window. Cloud mode
 * and registration are read once from the BackendApi shared preferences into tri-state static
 * Booleans and written back on every change. The login window and the token age live only in
 * preferences. init must run before anything that reads mCtx or mPref, because only the
 * constructor sets them. checkStatusAllOk then runs the instance checks in a fixed order.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;

public class StatusCheckManager {

    public static final String TAG = "StatusCheckerManager";

    private static final int REQUEST_CONVERT = 1;
    private static final int REQUEST_REGISTER = 2;
    private static final int REQUEST_LOGIN = 3;
    private static final int REQUEST_USER_PROFILE = 4;
    private static final int REQUEST_BABY_PROFILE = 5;
    private static final int REQUEST_LOGOUT = 6;

    /**
     * Thirty days in milliseconds is 2,592,000,000, which exceeds the int range; the leading 1000L
     * keeps the product in long arithmetic.
     */
    public static final long EXPIRE_PERIOD_OF_ACCESS_TOKEN = 1000L * 60 * 60 * 24 * 30;  // 30 days

    private static StatusCheckManager sInstance;
    /**
     * Set only by the constructor, so the hasDataInLegacy helpers and needConvert need init to
     * have run first.
     */
    private static Context mCtx;
    private static SharedPreferences mPref;

    static final String PREF_KEY_CLOUD_MODE_ENABLED = "pref_key_cloud_mode_enabled";

    static final String PREF_KEY_REGISTERED = "pref_key_registered";

    /**
     * Null means not yet read; the first isCloudModeEnabled call fills it from preferences or from
     * the legacy databases.
     */
    private static Boolean sIsCloudModeEnabled = null;

    /**
     * Null means not yet read; isRegistered fills it from preferences and defaults to false.
     */
    private static Boolean sIsRegistered = null;

    private static final String PREF_KEY_START_MILLIS_OF_PROCESSING_LOGIN = "pref_key_start_millis_of_processing_login";
    /**
     * A 90,000 ms window during which isProcessingLogin reports true after setProcessingLogin.
     */
    private static final long EXPIRE_PERIOD_OF_PROCESSING_LOGIN = 1000 * 90; // 90 secs.

    private StatusCheckManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        // Clearing the caches makes the next reads go to preferences.
        sIsCloudModeEnabled = null;
        sIsRegistered = null;
    }

    /**
     * Removing the key makes isProcessingLogin read the default start of 0 and return false.
     */
    public static void clearIsProcessingLogin() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_START_MILLIS_OF_PROCESSING_LOGIN).apply();
    }

    /**
     * Logs and returns null if init has not been called.
     */
    public static synchronized StatusCheckManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Legacy data counts only when the file exists and its last item time reads back without error
     * and with a positive millis value.
     */
    public static boolean hasDataInLegacyActivityDatabase() {
        String dbName = "baby_time.db";
        File f = mCtx.getDatabasePath(dbName);

        boolean hasDataToConvert = false;
        if (f.exists()) {
            EvvoLinDBOpenHelper dbHelper = EvvoLinDBOpenHelper.getInstance(mCtx);
            LastEventInfo info = dbHelper.getLastItemTime(null);
            if (info != null && !info.hasError() && info.millis > 0) {
                hasDataToConvert = true;
            }
        }
        return hasDataToConvert;
    }

    public static boolean hasDataInLegacyGrowthDatabase() {
        String dbName = "baby_time_growth.db";
        File f = mCtx.getDatabasePath(dbName);

        boolean hasDataToConvert = false;
        if (f.exists()) {
            GrowthDBOpenHelper dbHelper = GrowthDBOpenHelper.getInstance(mCtx);
            hasDataToConvert = dbHelper.isDataExist();
        }
        return hasDataToConvert;
    }

    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new StatusCheckManager(ctx);
        }
    }

    /**
     * With no stored choice, cloud mode is turned on only when neither legacy database holds data.
     * That outcome is stored, so later launches skip the database checks. A fresh install without
     * baby_time.db gets true, while a device with old activity rows gets false until
     * setCloudModeEnabled(true) is called.
     */
    public static boolean isCloudModeEnabled() {
        if (sIsCloudModeEnabled != null) {
            return sIsCloudModeEnabled;
        }
        if (BackendApi.containsKeyInStore(PREF_KEY_CLOUD_MODE_ENABLED)) {
            sIsCloudModeEnabled = BackendApi.getSharedPreferences().getBoolean(PREF_KEY_CLOUD_MODE_ENABLED, false);
        } else {
            if (hasDataInLegacyActivityDatabase() || hasDataInLegacyGrowthDatabase()) {
                sIsCloudModeEnabled = false;
            } else {
                sIsCloudModeEnabled = true;
            }
            BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_CLOUD_MODE_ENABLED, sIsCloudModeEnabled).apply();
        }
        return sIsCloudModeEnabled;
    }

    public static boolean isProcessingLogin() {
        long startTime = BackendApi.getSharedPreferences().getLong(PREF_KEY_START_MILLIS_OF_PROCESSING_LOGIN, 0);
        // Calling setProcessingLogin at time T and checking at T+30 s gives 30,000 < 90,000, so
        // true; at T+100 s the result is false. With no key the start is 0, the difference is the
        // whole clock value, and the result is false.
        return (System.currentTimeMillis() - startTime < EXPIRE_PERIOD_OF_PROCESSING_LOGIN);
    }

    public static boolean isRegistered() {
        if (sIsRegistered != null) {
            return sIsRegistered;
        }
        if (BackendApi.containsKeyInStore(PREF_KEY_REGISTERED)) {
            sIsRegistered = BackendApi.getSharedPreferences().getBoolean(PREF_KEY_REGISTERED, false);
        } else {
            sIsRegistered = false;
            // Storing false makes the key present, so later reads take it from preferences instead
            // of writing it again.
            BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_REGISTERED, false).apply();
        }
        return sIsRegistered;
    }

    /**
     * Returns the manager to a logged-out, first-run state: afterwards isRegistered is false and
     * isCloudModeEnabled recomputes from the legacy databases on its next call.
     */
    public static void reset() {
        sIsCloudModeEnabled = null;
        sIsRegistered = null;
        BackendApi.getSharedPreferences().edit()
            .remove(PREF_KEY_REGISTERED)
            .remove(PREF_KEY_CLOUD_MODE_ENABLED)
            .remove(PREF_KEY_START_MILLIS_OF_PROCESSING_LOGIN)
            .apply();
        BackendApi.clearAccessTokenFromStore();
        BackendApi.clearAccessTokenUpdateTime();
        User.clear();
    }

    public static void setCloudModeEnabled(boolean enabled) {
        sIsCloudModeEnabled = enabled;
        BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_CLOUD_MODE_ENABLED, sIsCloudModeEnabled).apply();
    }

    public static void setProcessingLogin() {
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_START_MILLIS_OF_PROCESSING_LOGIN, System.currentTimeMillis()).apply();
    }

    public static void setRegistered(boolean registered) {
        sIsRegistered = registered;
        BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_REGISTERED, sIsRegistered).apply();
    }

    /**
     * It checks status managed by status manager only.
     * - Does NOT check any thing from backend!!!
     *
     * @return true if no step needs attention
     */
    public boolean checkStatusAllOk() {
        // The else-if chain stops at the first step that needs attention, so later checks,
        // including needLogin with its analytics side effect, do not run when an earlier step
        // fails.
        boolean needAttention = false;

        // Check whether need convert
        if (needConvert()) {
            needAttention = true;
        } else if (needRegister()) {
            needAttention = true;
        } else if (needLogin()) {
            needAttention = true;
        } else if (needUserProfile()) {
            needAttention = true;
        } else if (needBabyProfile()) {
            needAttention = true;
        } else {
            needAttention = false;
        }
        return !needAttention;
    }

    /**
     * Validates the stored token against the backend on a new thread and calls onFinish.done from
     * that thread, not the caller's. A network error reports true, so an unreachable backend does
     * not count as an invalid token; any other backend error reports false.
     */
    public void checkTokenInBackground(final OnFinish onFinish) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<Void> backendResult = Auth.checkEvvoLinToken();
                if (backendResult.isOk()) {
                    onFinish.done(backendResult.isOk());
                } else {
                    String errorCode = backendResult.getBackendError().getCode();
                    Log.e(TAG, "checkTokenInBackground(): errorCode = " + errorCode);
                    if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)){
                        onFinish.done(true);
                    } else {
                        onFinish.done(false);
                    }
                }
            }
        });
        t.start();
    }

    public boolean needBabyProfile() {
        boolean needAttention = false;

        ArrayList<BabyProfileResult> babyProfileResult = User.getBabyProfileResultsFromCache();
        if (babyProfileResult == null) {
            needAttention = true;
        } else {
            if (babyProfileResult.size() == 0) {
                needAttention = true;
            }
        }

        return needAttention;
    }

    /**
     * When cloud mode is on this returns false at once. Otherwise it runs the same file and
     * content checks as the static hasDataInLegacy helpers, activity database first.
     */
    public boolean needConvert() {
        boolean needAttention = false;
        if (StatusCheckManager.isCloudModeEnabled()) {
            return needAttention;
        }

        if (!needAttention) {
            // Check if the old database has any data
            String dbName = "baby_time.db";
            File f = mCtx.getDatabasePath(dbName);
            boolean hasDataToConvert = false;
            if (f.exists()) {
                EvvoLinDBOpenHelper dbHelper = EvvoLinDBOpenHelper.getInstance(mCtx);
                LastEventInfo info = dbHelper.getLastItemTime(null);
                if (info != null && !info.hasError() && info.millis > 0) {
                    hasDataToConvert = true;
                }
            }
            needAttention = hasDataToConvert;
        }

        if (!needAttention) {
            String dbName = "baby_time_growth.db";
            File f = mCtx.getDatabasePath(dbName);
            boolean hasDataToConvert = false;
            if (f.exists()) {
                GrowthDBOpenHelper dbHelper = GrowthDBOpenHelper.getInstance(mCtx);
                hasDataToConvert = dbHelper.isDataExist();
            }
            needAttention = hasDataToConvert;
        }
        return needAttention;
    }

    public boolean needLogin() {
        return needLogin(false);
    }

    /**
     * checkRemote adds a blocking backend call on the calling thread, made only when the stored
     * token is younger than 30 days.
     */
    public boolean needLogin(boolean checkRemote) {
        boolean needLogin = false;
        String accessToken = BackendApi.getAccessTokenFromStore();
        if (accessToken == null) {
            needLogin = true;
        } else {
            long accessTokenUpdateTime = BackendApi.getAccessTokenUpdateTime();
            // A token stored 45 days ago gives 45 × 86,400,000 ms, which is over the 30-day limit,
            // so login is required and daysExpired becomes 45.
            if (System.currentTimeMillis() - accessTokenUpdateTime > EXPIRE_PERIOD_OF_ACCESS_TOKEN) {
                // This preference flag limits the analytics event to one per expiry; it is cleared
                // again when the token passes every check below.
                if (mPref.getBoolean("prefKeyTrackingForExpiredTokenEvent", false) == false) {
                    long daysExpired = (System.currentTimeMillis() - accessTokenUpdateTime) / (1000 * 60 * 60 * 24);
                    SimpleDateFormat accessTokenUpdateTimeFormat = new SimpleDateFormat("yyyy/MM/dd");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(accessTokenUpdateTime);
                    String tokenUpdateDate = accessTokenUpdateTimeFormat.format(cal.getTime());

                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "Local EXPIRE_PERIOD_OF_ACCESS_TOKEN");
                    bundle.putString("tokenUpdatedDate", tokenUpdateDate);
                    bundle.putLong("away_days", daysExpired);
                    // The event name embeds both the day count and the update date, as
                    // NeedLogin_localExpired_45_ followed by the yyyy/MM/dd date.
                    FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("NeedLogin_localExpired_" + daysExpired + "_" + tokenUpdateDate, bundle);
                    // Only need to send the analytics event once.
                    mPref.edit().putBoolean("prefKeyTrackingForExpiredTokenEvent", true).apply();
                }
                needLogin = true;
            } else {
                if (checkRemote) {
                    BackendResult<Void> backendResult = Auth.checkEvvoLinToken();
                    if (!backendResult.isOk()) {
                        String errorCode = backendResult.getBackendError().getCode();
                        Log.e(TAG, "checkTokenInBackground(): errorCode = " + errorCode);
                        // As in checkTokenInBackground, an unreachable backend keeps the user
                        // logged in; the early return skips resetting the analytics flag.
                        if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                            needLogin = false;
                        } else {
                            needLogin = true;
                        }
                        return needLogin;
                    }
                }
                needLogin = false;
                mPref.edit().putBoolean("prefKeyTrackingForExpiredTokenEvent", false).apply();
            }
        }
        return needLogin;
    }

    public boolean needRegister() {
        return !isRegistered();
    }

    /**
     * True only when both the current baby and the cached user exist and the baby's relation for
     * this user is present but not allowed; a missing relation gives false.
     */
    public boolean needShowDisconnectBaby() {
        boolean showDisconnectedNotice = false;
        UserProfile userProfile = User.getCurrentUserFromCache();
        BabyListItem currentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        if (currentBaby != null && userProfile != null) {
            String babyId = currentBaby.getBabyId();
            Relation relation = currentBaby.getRelationForUserId(userProfile.get_id());
            if (relation != null && !relation.isAllowed()) {
                showDisconnectedNotice = true;
            }
        }
        return showDisconnectedNotice;
    }

    /**
     * A cached profile with a null or empty nickname still needs attention, which ties this check
     * to the nickname the Naver login writes into the cache.
     */
    public boolean needUserProfile() {
        boolean needAttention = false;
        UserProfile userProfile = User.getCurrentUserFromCache();
        if (userProfile == null) {
            needAttention = true;
        } else {
            if (TextUtils.isEmpty(userProfile.getNickname())) {
                needAttention = true;
            }
        }
        return needAttention;
    }

    /**
     * The listed request codes are accepted and do nothing here; only an unrecognized code is
     * logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONVERT:
            case REQUEST_REGISTER:
            case REQUEST_LOGIN:
            case REQUEST_USER_PROFILE:
            case REQUEST_BABY_PROFILE:
                break;

            default:
                Log.e(TAG, "Unknown request code!");
                break;
        }
    }

    public void setLoginResultStatus(String status) {
    }

    /**
     * Callback for checkTokenInBackground; isAllOk is true when the token is valid or the backend
     * was unreachable.
     */
    public interface OnFinish {
        void done(boolean isAllOk);
    }
}
