package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's rating of a feature, and keeps in the store whether feedback was sent, when
 * the user asked not to be asked again, and whether the feature's information box was closed.
 */
public class Feedback {
    private static final String TAG = "Feedback";

    static final String SEND_FEEDBACK_ENDPOINT = BackendApi.API_BASE_SERVER_AND_VERSION_URL + "/feedback";

    private static final String PREF_KEY_FEEDBACK_UPLOAD = "pref_key_feedback_upload";
    private static final String PREF_KEY_FEEDBACK_REMAIN_NOT_SHOW = "pref_key_feedback_remain_not_show";
    private static final String PREF_KEY_GROUP_INFORMATION_CLOSE = "pref_key_group_information_close";

    /**
     * How long the prompt stays away after "don't show": the days the feedback dialog names.
     */
    private static final long REMAIN_NOT_SHOW_MILLIS = 60L * 24 * 60 * 60 * 1000;

    /**
     * POSTs {user_oid, type, rate_id, opinion}. A sent feedback is remembered, so isUploadFeedback
     * turns true.
     */
    public static BackendResult<Void> sendFeedback(String userId, String type, int rateId, String opinion) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_oid", userId);
            json.put("type", type);
            json.put("rate_id", rateId);
            json.put("opinion", opinion);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        BackendResult<Void> result = BackendResult.fromHttpResult(
                BackendApi.httpRequest(SEND_FEEDBACK_ENDPOINT, json.toString(), BackendApi.POST), null);
        if (result.isOk()) {
            BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_FEEDBACK_UPLOAD, System.currentTimeMillis()).apply();
        }
        return result;
    }

    public static boolean isUploadFeedback() {
        return BackendApi.getSharedPreferences().contains(PREF_KEY_FEEDBACK_UPLOAD);
    }

    public static void putRemainNotShow() {
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_FEEDBACK_REMAIN_NOT_SHOW, System.currentTimeMillis()).apply();
    }

    /**
     * True for REMAIN_NOT_SHOW_MILLIS after putRemainNotShow.
     */
    public static boolean getRemainNotShow() {
        long since = BackendApi.getSharedPreferences().getLong(PREF_KEY_FEEDBACK_REMAIN_NOT_SHOW, 0);
        return since > 0 && System.currentTimeMillis() - since < REMAIN_NOT_SHOW_MILLIS;
    }

    public static void putCloseInformation(long millis) {
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_GROUP_INFORMATION_CLOSE, millis).apply();
    }

    public static boolean isCloseInformation() {
        return BackendApi.getSharedPreferences().contains(PREF_KEY_GROUP_INFORMATION_CLOSE);
    }

    public static void clearFeedbackInfoFromStore() {
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_FEEDBACK_UPLOAD).remove(PREF_KEY_FEEDBACK_REMAIN_NOT_SHOW)
                .remove(PREF_KEY_GROUP_INFORMATION_CLOSE).apply();
    }
}
