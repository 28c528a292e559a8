/*
 * Sends a user report about a post to the server and turns the reply into a BackendResult.
 * sendReport rejects an empty type or id, copies the four arguments into ReportParams, and
 * serializes them with Gson, so the field names become the JSON keys. It then POSTs the JSON and
 * reads "result": the string "true" sets an ok result with null data, and anything else is parsed
 * from the reply's "error" object.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {

    public static final String DIARY_TYPE_KEY = "diary";
    public static final String THREAD_TYPE_KEY = "thread";

    private static final String TAG = "Report";

    private static final String SEND_REPORT = "https://api.example/v1/report";

    /**
     * Gson uses these field names as the request's JSON keys, so renaming a field changes the body
     * the server receives.
     */
    static class ReportParams {
        String report_type;
        String target_id;
        String reason_type;
        String reason_note;
    }

    /**
     * Send a report to the server
     *
     * @param report_type the type of post
     * @param target_id the id of the post
     * @param reason_type the reason
     * @param reason_note the text description of the reason
     * @return BackendResult
     */
    public static BackendResult sendReport(String report_type, String target_id, String reason_type, String reason_note) {
        BackendResult result = new BackendResult();
        // Only report_type and target_id are required; the reason fields may be empty or null and
        // are passed through as they are.
        if(TextUtils.isEmpty(report_type) || TextUtils.isEmpty(target_id)) {
            result.setBackendError(new BackendError("PARAMETER ERROR",
                    "INVALID_PARAMETER"));
            return result;
        }
        ReportParams params = new ReportParams();
        params.report_type = report_type;
        params.target_id = target_id;
        params.reason_type = reason_type;
        params.reason_note = reason_note;

        JSONObject param_json_obj;
        try {
            Gson gson = new Gson();
            // The Gson output is round-tripped through JSONObject and then sent as a string. Gson
            // leaves out null fields by default, so a null reason_note is simply absent from the
            // body.
            param_json_obj = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert params to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SEND_REPORT, param_json_obj.toString(), "POST");
        if (httpResult.isOK) {
            String response = httpResult.body;
            // Parse response as json
            try {
                JSONObject json = new JSONObject(response);
                String jsonResult = json.getString("result"); // true or false
                if (jsonResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(jsonResult)) {
                    // A successful report carries no data, so the ok result holds null.
                    result.setOk(null);
                } else {
                    // Parse json as backend error
                    result.setBackendErrorWithJsonString(json.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // A malformed reply is only logged; no error is set on result, which is returned
                // as it was before parsing.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // A failed transport becomes the client network error code, with the HTTP layer's
            // message as the detail.
            result.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }
}
