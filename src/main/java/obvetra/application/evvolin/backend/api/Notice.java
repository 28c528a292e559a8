package obvetra.application.evvolin.backend.api;

/**
 * The app's notification file, a JSON document fetched as it is and kept in the store.
 */
public class Notice {
    static final String NOTIFICATION_URL = "https://s3-us-west-2.amazonaws.com/evvolin-notification/evvolin_notification.json";

    private static final String PREF_KEY_NOTICE = "pref_key_notice";

    /**
     * Fetches the notification file; its text is the result and is kept in the store.
     */
    public static BackendResult<String> getNotice() {
        BackendResult<String> result = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(NOTIFICATION_URL, null, BackendApi.GET);
        if (httpResult.isOK) {
            BackendApi.putStringToStore(PREF_KEY_NOTICE, httpResult.body);
            result.setOk(httpResult.body);
        } else {
            result.setBackendError(new BackendError(BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
        }
        return result;
    }

    public static void clear() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_NOTICE).apply();
    }
}
