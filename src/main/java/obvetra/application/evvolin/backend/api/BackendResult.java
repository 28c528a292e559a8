package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Outcome of one backend call: either the reply data (setOk) or a BackendError. A fresh result
 * holds neither and is not ok.
 */
public class BackendResult<T> {
    private static final String TAG = "BackendResult";

    private boolean ok = false;
    private T data;
    private BackendError backendError;

    public BackendResult() {
    }

    public boolean isOk() {
        return ok;
    }

    public T getData() {
        return data;
    }

    public BackendError getBackendError() {
        return backendError;
    }

    public void setOk(T data) {
        this.ok = true;
        this.data = data;
        this.backendError = null;
    }

    /**
     * Data set before is kept, so a failed call can still hand over what it got.
     */
    public void setBackendError(BackendError backendError) {
        this.ok = false;
        this.backendError = backendError;
    }

    /**
     * Reads the reply's "error" object ({code, message, extra_code}); keys it lacks keep the
     * BackendError defaults. Text that is not such an object gives the default error.
     */
    public void setBackendErrorWithJsonString(String jsonString) {
        BackendError error = null;
        try {
            error = new Gson().fromJson(jsonString, BackendError.class);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        setBackendError(error != null ? error : new BackendError());
    }

    /**
     * Reads a reply of BackendApi.httpRequest in the envelope of the JSON calls: "data" becomes
     * dataType (skipped when dataType is null), "error" the BackendError. A transport failure gives
     * ERROR_CODE_CLIENT_NETWORK_ERROR, and an unreadable reply neither data nor error.
     */
    static <T> BackendResult<T> fromHttpResult(BackendApi.HttpResult httpResult, Type dataType) {
        BackendResult<T> result = new BackendResult<>();
        if (!httpResult.isOK) {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError(BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
            return result;
        }
        try {
            JSONObject json = new JSONObject(httpResult.body);
            if ("true".equals(json.getString("result"))) {
                T data = null;
                if (dataType != null) {
                    data = new Gson().fromJson(json.get("data").toString(), dataType);
                }
                result.setOk(data);
            } else {
                result.setBackendErrorWithJsonString(json.getJSONObject("error").toString());
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }
}
