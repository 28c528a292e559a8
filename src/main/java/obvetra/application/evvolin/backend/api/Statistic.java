/*
 * Fetches activity statistics from the backend and returns them as a typed StatisticResult inside
 * a BackendResult. getStatistic serializes the request parameters to JSON with Gson and POSTs
 * them. On a successful envelope it deserializes the "data" object into the stat class that
 * matches the request's activity type. Conversion, network and backend failures come back as a
 * BackendError on the result, but an unknown activity type or a parse exception is only logged, so
 * the returned result then carries neither data nor an error from this method.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.StatisticResult;

public class Statistic {
    public static final String FILTER_ALL = "all";
    public static final String FILTER_ALL_WITHOUT_INTERVAL = "all_without_interval";

    private static final String TAG = "Statistic";

    private static final String GET_STATISTIC_FEEDING_ENDPOINT = "https://backend.example/v1/statistic/feeding/daily";
    private static final String GET_STATISTIC_ENDPOINT = "https://backend.example/v1/statistic";

    /**
     * Runs the HTTP request on the calling thread. params.getActivity_type() is sent to the
     * backend and also picks the Gson target type for the response, so it must name one of the
     * cases handled below for any data to be returned.
     */
    public static BackendResult<StatisticResult<Object>> getStatistic(StatisticResult.StatisticParams params) {
        BackendResult<StatisticResult<Object>> result = new BackendResult<>();

        String activityType = params.getActivity_type();
        String jsonStr;

        try {
            Gson gson = new Gson();
            // The Gson output is parsed again with JSONObject, so output that cannot be parsed is
            // reported as JSON_CONVERT_ERROR before any request is made.
            JSONObject jsonObj = new JSONObject(gson.toJson(params));
            jsonStr = jsonObj.toString();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert statistic parameters to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_STATISTIC_ENDPOINT, jsonStr, "POST");
        if (httpResult.isOK) {
            String resultStr = httpResult.body;
            try {
                JSONObject jsonResult = new JSONObject(resultStr);
                String resultStatus;
                // The backend envelope is read as "result" equal to "true" on success, with the
                // payload in "data", and an "error" object otherwise.
                resultStatus = jsonResult.getString("result");
                if (resultStatus == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStatus)) {
                    JSONObject dataObj = jsonResult.getJSONObject("data");
                    StatisticResult statResult;
                    Gson gson = new Gson();

                    // Each case deserializes the same data object and only the element type
                    // differs, so "sleep" yields StatisticResult<SleepStat>. A null activity type
                    // makes this switch throw NullPointerException, which the catch below logs
                    // without setting an error.
                    switch (activityType) {
                        case "breast_feeding":
                            // The anonymous TypeToken subclass keeps the full generic type at
                            // runtime, which Gson needs to build the inner stat objects instead of
                            // generic maps.
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.BreastFeedingStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "pumped_milk":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.PumpedMilkStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "pumping":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.PumpingStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "dried_milk":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.DriedMilkStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "weaning":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.WeaningStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "diaper":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.DiaperStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "sleep":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.SleepStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "total_feeding_stat":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.TotalFeedingStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "play":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.PlayStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "snack":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.SnackStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "milk":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.MilkStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        case "water":
                            statResult = gson.fromJson(dataObj.toString(), new TypeToken<StatisticResult<StatisticResult.WaterStat>>() {
                            }.getType());
                            result.setOk(statResult);
                            break;

                        // An unrecognized type is only logged, so the returned result has no data
                        // set by this method.
                        default:
                            Log.e(TAG, "Unknown Activity type! " + activityType);
                            break;
                    }
                } else {
                    JSONObject errorObj = jsonResult.getJSONObject("error");
                    // The backend's error object is passed to BackendResult as JSON text and
                    // parsed there.
                    result.setBackendErrorWithJsonString(errorObj.toString());
                }
            } catch (Exception e) {
                // Catches a JSONException from missing keys and any Gson parse failure alike, and
                // the result is then returned unchanged.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // A transport failure gets the client network error code, the same code that
            // StatusCheckManager treats as not requiring a new login.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR",
                    httpResult.errorMessage));
        }

        return result;
    }

}
