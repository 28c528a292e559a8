/*
 * Sends activity-record requests to a JSON backend and turns the replies into BackendResult
 * objects. Each network method builds a request body, either by serializing a model with Gson or
 * by assembling it by hand, or builds a query string, and passes it to BackendApi.httpRequest. It
 * reads the reply's "result" field: on "true" it maps "data" into a model and calls setOk, and
 * otherwise it passes the "error" object to setBackendErrorWithJsonString. A transport failure
 * becomes an ERROR_CODE_CLIENT_NETWORK_ERROR BackendError. Two server timestamps are cached in
 * static fields and persisted in the shared preferences from BackendApi. Write calls overwrite
 * both timestamps, and list and recent reads only move the server timestamp forward.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.backend.model.SearchRecordParams;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;

/**
 * Every member is static, so callers use the methods without an instance, and the two timestamp
 * fields are shared by all callers in the process.
 */
public class Activity {
    private static final String TAG = "Activity";

    /**
     * Create, update and delete all use this one URL and are told apart only by HTTP method: POST,
     * PUT and DELETE.
     */
    static final String CREATE_ACTIVITY_ENDPOINT = "https://backend.example/v1/activity";
    static final String GET_COUNT_ACTIVITIES_ENDPOINT = "https://backend.example/ext/count/activity";
    static final String DELETE_ACTIVITY_ENDPOINT = CREATE_ACTIVITY_ENDPOINT;
    static final String UPDATE_ACTIVITY_ENDPOINT = CREATE_ACTIVITY_ENDPOINT;
    static final String GET_ACTIVITY_LIST_ENDPOINT = "https://backend.example/v1/activity/list";
    static final String GET_SIMPLE_ACTIVITY_LIST_ENDPOINT = "https://backend.example/v1/activity/simple_list";
    static final String GET_DAILY_ACTIVITY_ENDPOINT = "https://backend.example/v1/activity/list/daily";
    static final String GET_SEARCH_ACTIVITY_ENDPOINT = "https://backend.example/v1/activity/search";
    static final String GET_RECENT_ACTIVITY_ENDPOINT = "https://backend.example/v1/activity/recent";
    static final String GET_RECENT_ACTIVITY_STATUS_ENDPOINT = "https://backend.example/v1/activity/recent_status";
    static final String BULK_ACTIVITIES_ENDPOINT = "https://backend.example/v1/activity/bulk";

    /**
     * In-memory copy of the persisted server timestamp. Its getter treats 0 or less as "not loaded
     * yet" and then falls back to preferences.
     */
    private static double sTimestampUpdatedInServer = 0;
    /**
     * In-memory copy of the timestamp returned by this client's own writes. It is loaded lazily in
     * the same way as the field above.
     */
    private static double sLocalTimestampByServer = 0;

    /**
     * Preference keys under which the two timestamps are stored as raw long bits, since
     * SharedPreferences has no double type.
     */
    private static final String PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_activity_timestamp_updated_in_server";
    private static final String PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER = "pref_key_local_activity_timestamp_by_server";


    /**
     * Posts a batch of records in a single request. On success it records the reply's timestamp
     * through putTimestampToStore, just as the single-record writes do, and returns the parsed
     * BulkActivityRecordsResult.
     */
    public static BackendResult<BulkActivityRecordsResult> bulkActivityRecords(final BulkActivityRecords records) {
        BackendResult<BulkActivityRecordsResult> result = new BackendResult<>();

        // The model goes through Gson to a string and then into a JSONObject, so the request body
        // is whatever Gson emits for the model's fields. A JSONException on that reparse returns a
        // JSON_CONVERT_ERROR without any network call.
        Gson gson = new Gson();
        JSONObject json;

        try {
            json = new JSONObject(gson.toJson(records));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert BulkActivityRecords to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BULK_ACTIVITIES_ENDPOINT,
                json.toString(), "POST");

        // isOK false means the transport failed. Its error code and message are logged, and only
        // the message is carried into the BackendError.
        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                // Android's org.json getString converts any value to text, so a JSON boolean true
                // in "result" also matches the "true" check below. A missing "result" key throws
                // and ends in the catch at the bottom.
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // A successful write sets both the local and the server timestamp to the
                        // value the server returned.
                        putTimestampToStore(responseJson.getDouble("timestamp"));
                    }catch (JSONException e){
                        // If the reply has no numeric "timestamp", both stored timestamps are
                        // reset to 0 instead of being left at their old values.
                        putTimestampToStore(0);
                    }
                    JSONObject dataJson = responseJson.getJSONObject("data");
                    gson = new Gson();
                    // "data" is turned back into a string and parsed by Gson, so its field names
                    // must match BulkActivityRecordsResult.
                    BulkActivityRecordsResult recordResult = gson.fromJson(dataJson.toString(), BulkActivityRecordsResult.class);
                    result.setOk(recordResult);
                } else {
                    // Any "result" other than "true" is treated as a backend error. The whole
                    // "error" object is handed to BackendResult for parsing.
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Zeroes both cached timestamps and deletes both preference keys. After this, both getters
     * find no key and return 0 until the next write or list read stores a value.
     */
    public static void clearTimeStamps() {
        sLocalTimestampByServer = 0;
        sTimestampUpdatedInServer = 0;
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER).apply();
        prefs.edit().remove(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER).apply();
    }
    /**
     * Posts a new record. It follows the same reply handling as bulkActivityRecords, including the
     * timestamp update, and returns the created record as an ActivityRecordResult.
     */
    public static BackendResult<ActivityRecordResult> createActivityRecord(final ActivityRecord activityRecord) {
        BackendResult<ActivityRecordResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(activityRecord));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile to json"));
            return result;
        }

        // POST on the shared activity URL means create. updateActivityRecord uses PUT on the same
        // URL.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_ACTIVITY_ENDPOINT,
                json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // A missing timestamp leads to putTimestampToStore(0) in the catch below,
                        // which clears both timestamps.
                        putTimestampToStore(responseJson.getDouble("timestamp"));
                    }catch (JSONException e){
                        putTimestampToStore(0);
                    }
                    JSONObject dataJson = responseJson.getJSONObject("data");
                    gson = new Gson();
                    ActivityRecordResult recordResult = gson.fromJson(dataJson.toString(), ActivityRecordResult.class);
                    result.setOk(recordResult);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Passes -1 as updatedAt. Because -1 is not above 0, the request leaves out the updated_at
     * parameter.
     */
    public static BackendResult<Void> deleteActivityRecord(String activityOid, String babyOid) {
        return deleteActivityRecord(activityOid, babyOid, -1);
    }
    /**
     * Fetches a total from the count endpoint with a GET and no body. It does not touch the stored
     * timestamps.
     */
    public static BackendResult<Long> getActivityCount() {
        BackendResult<Long> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_COUNT_ACTIVITIES_ENDPOINT, null,
                "GET");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // getLong also accepts numbers sent as doubles or numeric strings. If
                        // "count" is missing or not numeric, the empty catch leaves the result
                        // unset, with no log.
                        long count = responseJson.getLong("count");

                        result.setOk(count);
                    } catch (JSONException e) {
                    }
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }
    /**
     * Posts list parameters and returns an ActivityRecordListResult. When updateServerTimestamp is
     * true, it also moves the stored server timestamp forward to the reply's timestamp.
     */
    public static BackendResult<ActivityRecordListResult> getActivityRecord(ActivityRecordListParams params, boolean updateServerTimestamp) {
        BackendResult<ActivityRecordListResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_ACTIVITY_LIST_ENDPOINT,
                json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            // Hands the full raw response body to Util.showAllLogInfo under this class's tag
            // before parsing.
            Util.showAllLogInfo(TAG, "BackendApi.httpRequest response = " + response);
            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // The stored server timestamp only ever increases here. For example, with
                        // 10.0 stored, a reply of 12.5 stores 12.5, while a reply of 8.0 leaves
                        // 10.0 in place.
                        if(updateServerTimestamp) {
                            // This local variable shadows the static field of the same name. It
                            // holds the value returned by the getter, which may have just been
                            // loaded from preferences.
                            double sTimestampUpdatedInServer = getServerTimestampFromStore();
                            double timestamp = responseJson.getDouble("timestamp");
                            if(timestamp > sTimestampUpdatedInServer){
                                putServerTimestampToStore(timestamp);
                            }
                        }
                    }catch (JSONException e){
                        // Only reached when updateServerTimestamp is true and the reply lacks a
                        // numeric "timestamp". In that case the server timestamp is reset to 0 and
                        // the local one is left alone.
                        putServerTimestampToStore(0);
                    }
                    JSONObject dataJson = responseJson.getJSONObject("data");

                    gson = new Gson();
                    ActivityRecordListResult listResult = gson.fromJson(dataJson.toString(), ActivityRecordListResult.class);
                    result.setOk(listResult);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Same request and reply flow as getActivityRecord, but against the simple-list endpoint and
     * with no timestamp handling at all.
     */
    public static BackendResult<ActivityRecordListResult> getActivitySimpleList(SimpleActivityRecordListParams params) {
        BackendResult<ActivityRecordListResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_SIMPLE_ACTIVITY_LIST_ENDPOINT,
                json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject dataJson = responseJson.getJSONObject("data");

                    gson = new Gson();
                    ActivityRecordListResult listResult = gson.fromJson(dataJson.toString(), ActivityRecordListResult.class);
                    result.setOk(listResult);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Builds its body by hand instead of through a Gson model, and returns one day's records as a
     * DailyActivityRecordListResult.
     */
    public static BackendResult<DailyActivityRecordListResult> getDailyActivityRecords(String baby_oid,
                                                                                       double date,
                                                                                       String direction,
                                                                                       String[] filters,
                                                                                       String tz) {
        BackendResult<DailyActivityRecordListResult> result = new BackendResult<>();

        Gson gson;
        // org.json's put removes a key when the value is null. As a result, a null baby_oid,
        // direction, filters or tz is left out of the body rather than sent as JSON null.
        JSONObject json = new JSONObject();
        JSONArray listJson;

        try {
            json.put("baby_oid", baby_oid);
            // A date of 0 means "no date". In that case neither date nor direction is sent, so
            // direction is only used alongside a non-zero date.
            if(date != 0) {
                json.put("date", date);
                json.put("direction", direction);
            }
            // The filters array is wrapped as a JSONArray of strings. When filters is null, the
            // key is omitted through the put rule noted above.
            json.put("filters", filters == null ? null : new JSONArray(Arrays.asList(filters)));
            json.put("tz", tz);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_DAILY_ACTIVITY_ENDPOINT,
                json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject dataJson = responseJson.getJSONObject("data");
                    // getJSONArray throws when "list" is missing or is not an array. That
                    // exception lands in the outer catch, so the result is left unset rather than
                    // empty.
                    listJson = dataJson.getJSONArray("list");

                    // A non-empty list is parsed from the whole "data" object, so any other fields
                    // in "data" are mapped too.
                    if(listJson != null && listJson.length() > 0) {
                        gson = new Gson();
                        DailyActivityRecordListResult listResult = gson.fromJson(dataJson.toString(), DailyActivityRecordListResult.class);
                        result.setOk(listResult);
                    } else {
                        // An empty list returns a freshly constructed
                        // DailyActivityRecordListResult, and any other fields in "data" are
                        // ignored.
                        result.setOk(new DailyActivityRecordListResult());
                    }

                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Posts recent-record parameters. When updateServerTimestamp is true and the request is not
     * status-only, it moves the server timestamp forward with the same rule as getActivityRecord.
     */
    public static BackendResult<RecentActivityRecordResult> getRecentActivityRecord(RecentActivityRecordParams params, boolean updateServerTimestamp) {
        BackendResult<RecentActivityRecordResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;

        try {
            json = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_ACTIVITY_ENDPOINT, json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        // A status-only request never changes the stored timestamps, whether or
                        // not the reply carries one.
                        if(updateServerTimestamp && !params.getStatus_only()) {
                            double sTimestampUpdatedInServer = getServerTimestampFromStore();
                            double timestamp = responseJson.getDouble("timestamp");
                            if(timestamp > sTimestampUpdatedInServer){
                                putServerTimestampToStore(timestamp);
                            }
                        }
                    }catch (JSONException e){
                        // Matches the guard above: only a full request with a missing reply
                        // timestamp resets the server timestamp to 0.
                        if(!params.getStatus_only()) {
                            putServerTimestampToStore(0);
                        }
                    }
                    JSONObject dataJson = responseJson.getJSONObject("data");
                    gson = new Gson();
                    RecentActivityRecordResult recentResult = gson.fromJson(dataJson.toString(), RecentActivityRecordResult.class);
                    result.setOk(recentResult);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Posts status parameters to the recent-status endpoint and returns the mapped "data". It
     * reads no timestamp.
     */
    public static BackendResult<RecentActivityStatusResult> getRecentStatus(RecentActivityStatusParams params) {
        BackendResult<RecentActivityStatusResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_ACTIVITY_STATUS_ENDPOINT,
                json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject dataJson = responseJson.getJSONObject("data");
                    gson = new Gson();
                    RecentActivityStatusResult statusResult = gson.fromJson(dataJson.toString(), RecentActivityStatusResult.class);
                    result.setOk(statusResult);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // The log line differs from the other methods, so failures from this call can be
            // picked out in the logs.
            Log.e(TAG, "recent Status httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Posts search parameters and maps "data" into the same ActivityRecordListResult type used by
     * the list calls. Stored timestamps are left alone.
     */
    public static BackendResult<ActivityRecordListResult> getSearchActivityResult(SearchRecordParams params) {
        BackendResult<ActivityRecordListResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_SEARCH_ACTIVITY_ENDPOINT,
                json.toString(), "POST");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    JSONObject dataJson = responseJson.getJSONObject("data");

                    gson = new Gson();
                    ActivityRecordListResult listResult = gson.fromJson(dataJson.toString(), ActivityRecordListResult.class);
                    result.setOk(listResult);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Returns the server timestamp, preferring the cached field. It reads preferences only while
     * the cache is 0 or negative.
     */
    public static double getServerTimestampFromStore() {
        if(sTimestampUpdatedInServer > 0)
            return sTimestampUpdatedInServer;


        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // A missing key returns 0 without caching, so later calls keep checking preferences until
        // a value is stored.
        if(!prefs.contains(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER))
            return 0;
        // Reverses doubleToRawLongBits. For example, 12.5 stored as its bit pattern reads back as
        // exactly 12.5, and a stored 0.0 reads back as 0 and stays uncached.
        sTimestampUpdatedInServer = Double.longBitsToDouble(prefs.getLong(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER, 0));
        return sTimestampUpdatedInServer;
    }

    /**
     * Returns the timestamp set by this client's own writes. It uses the same caching and the same
     * "missing key means 0" rule as getServerTimestampFromStore.
     */
    public static double getTimestampFromStore() {

        if(sLocalTimestampByServer > 0)
            return sLocalTimestampByServer;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        if(!prefs.contains(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER))
            return 0;

        sLocalTimestampByServer = Double.longBitsToDouble(prefs.getLong(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER, 0));
        return sLocalTimestampByServer;
    }

    /**
     * Overwrites the cache and the preference without comparing values. The only-increase rule
     * lives in the two list and recent callers, not here.
     */
    public static void putServerTimestampToStore(double timestamp) {
        sTimestampUpdatedInServer = timestamp;
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // apply writes to preferences asynchronously, but the cache is already set, so getters in
        // this process see the new value at once.
        prefs.edit()
                .putLong(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER,
                        Double.doubleToRawLongBits(sTimestampUpdatedInServer))
                .apply();
    }

    /**
     * Called after each successful write. It stores the reply's timestamp as the local timestamp
     * and then mirrors it into the server timestamp.
     */
    private static void putTimestampToStore(double timestamp) {
        sLocalTimestampByServer = timestamp;
        SharedPreferences pref = BackendApi.getSharedPreferences();
        pref.edit()
                .putLong(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER,
                        Double.doubleToRawLongBits(sLocalTimestampByServer))
                .apply();
        // This mirror can move the server timestamp backwards. For example, a write reply of 5.0
        // replaces a stored 10.0, unlike the list reads, which only raise it.
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    /**
     * Sends the full record with PUT to the shared activity URL and returns the updated record.
     * Timestamp handling is the same as in createActivityRecord.
     */
    public static BackendResult<ActivityRecordResult> updateActivityRecord(final ActivityRecord activityRecord) {
        BackendResult<ActivityRecordResult> result = new BackendResult<>();

        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(activityRecord));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity record to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_ACTIVITY_ENDPOINT,
                json.toString(), "PUT");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        putTimestampToStore(responseJson.getDouble("timestamp"));
                    }catch (JSONException e){
                        putTimestampToStore(0);
                    }

                    JSONObject dataJson = responseJson.getJSONObject("data");

                    gson = new Gson();
                    ActivityRecordResult updatedActivityList = gson.fromJson(dataJson.toString(), ActivityRecordResult.class);
                    result.setOk(updatedActivityList);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /**
     * Deletes one record by id with a DELETE request that has no body. On success it updates both
     * timestamps and returns an ok result with a null value.
     */
    public static BackendResult<Void> deleteActivityRecord(String id, String baby_oid, double updatedAt) {
        BackendResult<Void> result = new BackendResult<>();

        // The id and baby_oid are URL-encoded with Uri.encode. An empty or null baby_oid is left
        // out of the query.
        String paras = "?_id=" + Uri.encode(id);
        if(!TextUtils.isEmpty(baby_oid))
            paras += "&baby_oid=" + Uri.encode(baby_oid);
        // updatedAt is added as text through Double.toString. For example, 12.5 becomes
        // "&updated_at=12.5", while 1.5E9 is written in that scientific form.
        if(updatedAt>0)
            paras += "&updated_at=" + updatedAt;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_ACTIVITY_ENDPOINT + paras, null, "DELETE");

        if (httpResult.isOK) {
            String response = httpResult.body;

            try {
                JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");

                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    try {
                        putTimestampToStore(responseJson.getDouble("timestamp"));
                    }catch (JSONException e){
                        putTimestampToStore(0);
                    }
                    // Void has no value, so null marks success here. Callers should check for an
                    // error rather than test the value.
                    result.setOk(null);
                } else {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorJson.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }
}
