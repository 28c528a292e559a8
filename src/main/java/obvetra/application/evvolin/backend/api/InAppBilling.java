package obvetra.application.evvolin.backend.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the backend check a store purchase. The backend records a valid receipt and grants the
 * matching role; errors are ALREADY_REGISTERED_RECEIPT and CANCELED_RECEIPT.
 */
public class InAppBilling {
    private static final String TAG = "InAppBilling";

    static final String VALIDATE_RECEIPT_ENDPOINT = BackendApi.API_BASE_SERVER_AND_VERSION_URL + "/billing/receipt";

    /**
     * POSTs {receipt: the purchase's original JSON text} on a new thread; the callback runs on
     * that thread with true when the receipt was accepted, else false and the error.
     */
    public static void validateReceiptInBackground(final String receiptJson, final BackendCallback<Boolean> callback) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("receipt", receiptJson);
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                BackendResult<Void> result = BackendResult.fromHttpResult(
                        BackendApi.httpRequest(VALIDATE_RECEIPT_ENDPOINT, json.toString(), BackendApi.POST), null);
                callback.done(result.isOk(), result.getBackendError());
            }
        }).start();
    }
}
