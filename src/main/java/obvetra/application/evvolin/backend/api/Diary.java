/*
 * Static calls to a remote diary service cover diary records, their sharing scope, blocking,
 * growth data, public diary lists and recent-diary status. Each method builds either a query
 * string or a JSON body (by Gson or by hand) and sends it through BackendApi.httpRequest. It then
 * reads the response's "result" field: the string "true" means success, and "data" is parsed into
 * a model with Gson; any other value copies the "error" object into the returned BackendResult.
 * Two server timestamps are cached in static fields and mirrored in SharedPreferences as raw long
 * bits. Calls that change records overwrite both timestamps, and the unfiltered first page of
 * getDiaryRecord can only raise the second one.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicGrowthData;
import obvetra.application.evvolin.backend.model.RecentDiaryRecordResult;

/**
 * Diary APIs class implementation.
 */
public class Diary {

    private static final String TAG = "Diary";

    /**
     * Preferences key for the timestamp that putTimestampToStore records from responses to create,
     * update, delete and scope-change calls.
     */
    private static final String PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER = "pref_key_local_diary_timestamp_by_server";
    /**
     * In-memory copy of the value under the key above. A value of 0 (or any non-positive value)
     * makes getTimestampFromStore fall back to reading preferences.
     */
    private static double sLocalTimestampByServer;
    /**
     * Preferences key for the timestamp written by putServerTimestampToStore. Both the diary list
     * response and putTimestampToStore write it.
     */
    private static final String PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER =
            "pref_key_diary_timestamp_updated_in_server";
    /**
     * In-memory copy of the value under the key above. A non-positive value again makes the getter
     * reread preferences.
     */
    private static double sTimestampUpdatedInServer;

    /**
     * Returns the cached value when it is positive, otherwise loads it from preferences. The
     * double is stored as its raw 64-bit pattern, so longBitsToDouble restores it exactly; for
     * example 12.5 survives the round trip unchanged. A stored 0 or negative value never stays
     * cached, so each call reads preferences again.
     */
    public static double getTimestampFromStore() {
        if(sLocalTimestampByServer > 0)
            return sLocalTimestampByServer;

        SharedPreferences sharedPrefs = BackendApi.getSharedPreferences();
        // An absent key yields 0 and leaves the static field untouched, so a later write is picked
        // up on the next call.
        if(!sharedPrefs.contains(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER))
            return 0;

        // The default of 0L is never used here because contains() was checked first; its bit
        // pattern would decode to 0.0 anyway.
        sLocalTimestampByServer =
                Double.longBitsToDouble(sharedPrefs.getLong(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER, 0));
        return sLocalTimestampByServer;
    }

    /**
     *
     * @param timestamp Timestamp
     */
    private static void putTimestampToStore(double timestamp) {
        Log.d(TAG, "putTimestampToStore() : " + timestamp);
        // The static field is set before the asynchronous apply(), so getters in this process see
        // the new value at once, before the preferences write finishes.
        sLocalTimestampByServer = timestamp;

        SharedPreferences sharedPrefs = BackendApi.getSharedPreferences();
        sharedPrefs.edit()
                .putLong(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER, Double.doubleToRawLongBits(timestamp))
                .apply();
        // Also overwrites the server timestamp with the same value, with no comparison, so after
        // any of this client's writes both stored timestamps are equal. For example, a create
        // response carrying 12.5 sets both to 12.5, even if the server timestamp had been 15.0.
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    /**
     *
     * @return server timestamp
     */
    public static double getServerTimestampFromStore() {
        // Same cache-then-preferences lookup as getTimestampFromStore, applied to the second key.
        if(sTimestampUpdatedInServer > 0)
            return sTimestampUpdatedInServer;

        SharedPreferences sharedPrefs = BackendApi.getSharedPreferences();
        if(!sharedPrefs.contains(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER))
            return 0;

        sTimestampUpdatedInServer =
                Double.longBitsToDouble(sharedPrefs.getLong(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER, 0));
        return sTimestampUpdatedInServer;
    }

    /**
     *
     * @param timestamp Timestamp
     */
    public static void putServerTimestampToStore(double timestamp) {
        Log.d(TAG, "putServerTimestampToStore() : " + timestamp);
        // Overwrites whatever was stored without comparing. Callers that want the value only to
        // grow, such as getDiaryRecord, must do the comparison themselves first.
        sTimestampUpdatedInServer = timestamp;

        SharedPreferences sharedPrefs = BackendApi.getSharedPreferences();
        sharedPrefs.edit()
                   .putLong(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER,
                            Double.doubleToRawLongBits(sTimestampUpdatedInServer))
                   .apply();
    }

    /**
     * Clear in shared preferences and static variable.
     */
    public static void clearTimeStamp() {
        // Zeroing the fields makes both getters go to preferences, and once the keys below are
        // removed they return 0.
        sLocalTimestampByServer = 0.0;
        sTimestampUpdatedInServer = 0.0;

        SharedPreferences sharedPrefs = BackendApi.getSharedPreferences();
        // Each key is removed in its own editor and committed with apply(). This removal only
        // touches these two keys, not the rest of the shared preferences.
        sharedPrefs.edit().remove(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER).apply();
        sharedPrefs.edit().remove(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER).apply();
    }

    // Set share state of record
    static final String CHANGE_SHARED_SCOPE_OF_DIARY_ENDPOINT = "https://backend.example/v1/diary/shared";
    /**
     * Sends a PUT with a DiaryRecord that carries only the id, baby oid, shared scope and, when
     * given, the share type. Gson serialises the record, so every other field appears as
     * DiaryRecord's defaults produce it. On success the response timestamp is stored through
     * putTimestampToStore, and the result is OK with no value.
     */
    public static BackendResult<Void> changeSharedScope(String diaryId, String babyOid, String sharedScope,
                                                        String shareType) {
        BackendResult<Void> backendResult = new BackendResult<>();

        // Make parameters to json
        Gson gson = new Gson();
        DiaryRecord diaryRecord = new DiaryRecord();
        diaryRecord.set_id(diaryId);
        diaryRecord.setBaby_oid(babyOid);
        diaryRecord.setShared_scope(sharedScope);

        // When shareType is null the setter is skipped, so the record keeps its default for that
        // field rather than having null set explicitly.
        if (shareType != null) {
            diaryRecord.setShare_type(shareType);
        }

        JSONObject jsonObject;
        try {
            // Gson's text is reparsed into a JSONObject so the same body can be logged and sent as
            // a string. Only malformed Gson output would reach the catch.
            jsonObject = new JSONObject(gson.toJson(diaryRecord));
        } catch (JSONException e) {
            // cannot reach here
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary record to json"));
            return backendResult;
        }

        Log.d(TAG, "changeSharedScope(): " + jsonObject.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHANGE_SHARED_SCOPE_OF_DIARY_ENDPOINT, jsonObject.toString(), "PUT");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                // getString throws when "result" is absent, which lands in the outer catch. On
                // Android a boolean true is coerced to the string "true", so both forms count as
                // success.
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    try {
                        // getDouble throws when "timestamp" is missing or not numeric, and the
                        // fallback stores 0. That leaves both getters reporting no usable
                        // timestamp.
                        putTimestampToStore(jsonObject.getDouble("timestamp"));
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    backendResult.setOk(null);
                } else {
                    // The server's error object is handed over as raw JSON text for BackendResult
                    // to parse. A missing "error" key throws into the catch below.
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // Any non-OK HTTP outcome is reported under one client network error code, carrying
            // the transport's message.
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    // DiaryRecord
    static final String GET_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    /**
     * Convenience overload with no date range: the start and end dates are passed as null, so
     * neither is added to the query.
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String babyOid, int size, String nextKey) {
        return getDiaryRecord(babyOid, null, null, size, nextKey);
    }
    /**
     * Convenience overload that filters only by end date.
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String babyOid, String endDate, int size,
                                                                      String nextKey) {
        return getDiaryRecord(babyOid, null, endDate, size, nextKey);
    }
    /**
     * GETs one page of a baby's diary records and parses "data" into DiaryRecordListResult. The
     * query is built by plain concatenation. In the dates only '+' is escaped to %2B, so an offset
     * such as "+01:00" is not decoded as a space; the other values go in as given. Example:
     * babyOid "b1", endDate "T+01:00", size 20 and no next key give
     * "?baby_oid=b1&end_date=T%2B01:00&size=20".
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String babyOid, String startDate, String endDate,
                                                                      int size, String nextKey) {
        BackendResult<DiaryRecordListResult> backendResult = new BackendResult<>();

        // Set query(GET) parameters
        String params = "?baby_oid=" + babyOid;

        if(!TextUtils.isEmpty(startDate))
            params += ("&start_date=" + startDate.replace("+", "%2B"));

        if(!TextUtils.isEmpty(endDate))
            params += ("&end_date=" + endDate.replace("+", "%2B"));

        // A size of 0 or less is left out, leaving the page size to the server.
        if(size >= 1)
            params += ("&size=" + size);

        // A non-empty nextKey asks for the page after a previous response. When it is present, the
        // timestamp below is not stored.
        if(!TextUtils.isEmpty(nextKey))
            params += ("&next_key=" + nextKey);

        Log.d(TAG, "getDiaryRecord() params: " + params);
        Log.d(TAG, "getDiaryRecord() next_key: " + nextKey);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_DIARY_ENDPOINT + params, null, "GET");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // Store timestamp only for an unfiltered first page

                    if(TextUtils.isEmpty(nextKey) &&
                            TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
                        try {
                            double storedTimestamp = getServerTimestampFromStore();
                            double timestamp = jsonObject.getDouble("timestamp");
                            // The stored server timestamp only moves forward here. With 12.5
                            // stored, a response of 10.0 leaves it unchanged and 15.0 replaces it.
                            // A missing or non-numeric timestamp falls through to the reset to 0
                            // below.
                            if(timestamp > storedTimestamp) {
                                putServerTimestampToStore(timestamp);
                            }
                        } catch (JSONException e) {
                            // Invalidate timestamp
                            putServerTimestampToStore(0);
                        }
                    }

                    // Parse data
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    // The "data" object is round-tripped through its string form so Gson can map
                    // it onto the model class.
                    DiaryRecordListResult result = gson.fromJson(dataObject.toString(), DiaryRecordListResult.class);
                    Log.d(TAG, "OK: " + result.toString());
                    backendResult.setOk(result);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Unlike some sibling methods, every parsing failure here is turned into a
                // JSON_CONVERT_ERROR result. That covers a missing "result", "data" or "error" key
                // as well as a Gson failure.
                backendResult.setBackendError(
                        new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary records received to json"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * GETs a single diary record by id from a separate lookup endpoint and parses "data" into
     * DiaryRecordResult. It does not touch either stored timestamp. The raw BackendResult type
     * lets the generic result be returned under the declared parameterised type.
     */
    public static BackendResult<DiaryRecordResult> getDiaryRecordById(String diaryId) {
        BackendResult backendResult = new BackendResult();

        // Set query(GET) parameters
        String params = "?diary_id=" + diaryId;

        Log.d(TAG, "getDiaryRecordById() params: " + params);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest("https://backend.example/v1/diary/admin/find" + params, null, "GET");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // Parse data
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    DiaryRecordResult result = gson.fromJson(dataObject.toString(), DiaryRecordResult.class);
                    Log.d(TAG, "OK: " + result.toString());
                    backendResult.setOk(result);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Any failure while reading the body, including a missing "data" object, is
                // reported as JSON_CONVERT_ERROR.
                backendResult.setBackendError(
                        new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary record received to json"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    static final String BLOCK_BABY_ENDPOINT = "https://backend.example/v1/diary/block_baby";
    /**
     * POSTs {"diary_id": id} to the block endpoint. Success carries no data and leaves both stored
     * timestamps untouched.
     */
    public static BackendResult<Void> blockBaby(String diaryId) {
        BackendResult<Void> backendResult = new BackendResult<>();

        // Make parameters to json
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // With org.json, putting a null value removes the key, so a null diaryId sends an
            // empty object.
            jsonObject.put("diary_id", diaryId);
        } catch (JSONException e) {
            // cannot reach here
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert parameter to json"));
            return backendResult;
        }

        Log.d(TAG, "blockBaby(): " + jsonObject.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BLOCK_BABY_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    backendResult.setOk(null);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    static final String CREATE_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    /**
     * POSTs a whole DiaryRecord serialised by Gson. On success it returns the new record's "_id",
     * read from the response's "data" object.
     */
    public static BackendResult<String> createDiaryRecord(DiaryRecord diaryRecord) {
        BackendResult<String> backendResult = new BackendResult<>();

        // Make parameters to json
        Gson gson = new Gson();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(gson.toJson(diaryRecord));
        } catch (JSONException e) {
            // cannot reach here
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary record to json"));
            return backendResult;
        }

        Log.d(TAG, "createDiaryRecord(): " + jsonObject.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_DIARY_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    try {
                        // The timestamp is stored before "data" is read. So a response with a
                        // valid timestamp but a missing "data" or "_id" still updates both stored
                        // timestamps, even though the call then reports JSON_CONVERT_ERROR.
                        putTimestampToStore(jsonObject.getDouble("timestamp"));
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // getString throws when "_id" is missing, which turns the result into
                    // JSON_CONVERT_ERROR rather than an OK with no id.
                    String _id = dataObject.getString("_id");
                    Log.d(TAG, "_id=" + _id);
                    backendResult.setOk(_id);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Any other failure reading the body, such as a missing "result", is reported as
                // JSON_CONVERT_ERROR.
                backendResult.setBackendError(
                        new BackendError("JSON_CONVERT_ERROR", "Cannot convert created diary record received to json"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    static final String UPDATE_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    /**
     * PUTs the full record as Gson serialises it, so every field it emits is sent to the server.
     * Success stores the response timestamp the same way the create and delete calls do.
     */
    public static BackendResult<Void> updateDiaryRecord(DiaryRecord diaryRecord) {
        BackendResult<Void> backendResult = new BackendResult<>();

        // Make parameters to json
        Gson gson = new Gson();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(gson.toJson(diaryRecord));
        } catch (JSONException e) {
            // cannot reach here
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary to json"));
            return backendResult;
        }

        Log.d(TAG, "updateDiaryRecord(): " + jsonObject.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_DIARY_ENDPOINT, jsonObject.toString(), "PUT");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // A missing timestamp again stores 0 through putTimestampToStore, which also
                    // resets the server timestamp.
                    try {
                        putTimestampToStore(jsonObject.getDouble("timestamp"));
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    backendResult.setOk(null);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Changes only the sharing scope, by POSTing diary_id and shared_scope to an endpoint separate
     * from changeSharedScope. Unlike that method, it sends no baby oid or share type. Success
     * stores the response timestamp.
     */
    public static BackendResult<Void> updateSharedScopeOfDiaryRecord(String diaryId, String sharedScope) {
        BackendResult<Void> backendResult = new BackendResult<>();

        // Make parameters to json
        JSONObject jsonObject = new JSONObject();
        try {
            // A null argument removes its key from the body instead of sending a JSON null.
            jsonObject.put("diary_id", diaryId);
            jsonObject.put("shared_scope", sharedScope);
        } catch (JSONException e) {
            // cannot reach here
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary to json"));
            return backendResult;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest("https://backend.example/v1/diary/admin/change_scope", jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    try {
                        putTimestampToStore(jsonObject.getDouble("timestamp"));
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    backendResult.setOk(null);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    static final String DELETE_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    // qParams: "?_id=XXX", optionally followed by "&baby_oid=XXX"
    public static BackendResult<Void> deleteDiaryRecord(String diaryId, String babyOid) {
        // Deletes through query parameters with no request body. The diary id is always sent, and
        // the baby oid is added only when non-empty. For example, ids "d1" and "b1" give
        // "?_id=d1&baby_oid=b1", while an empty babyOid gives just "?_id=d1".
        BackendResult<Void> backendResult = new BackendResult<>();

        String params = ("?_id=" + diaryId);
        if(!TextUtils.isEmpty(babyOid)) {
            params = params + ("&baby_oid=" + babyOid);
        }

        Log.d(TAG, "deleteDiaryRecord(): " + params);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_DIARY_ENDPOINT + params, null, "DELETE");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // As in the other changing calls, a missing timestamp resets both stored
                    // values to 0 through putTimestampToStore.
                    try {
                        putTimestampToStore(jsonObject.getDouble("timestamp"));
                    } catch (JSONException e) {
                        putTimestampToStore(0);
                    }
                    backendResult.setOk(null);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    // Growth
    static final String CREATE_GROWTH_DATA_ENDPOINT = "https://backend.example/v1/growth/create";
    /**
     * POSTs the growth parameters as serialised by Gson. On success it reports OK with a null
     * value, not reading any id from the response. Neither stored timestamp is changed by this
     * call.
     */
    public static BackendResult<String> createGrowth(CreateGrowthParams createGrowthParams) {
        BackendResult<String> backendResult = new BackendResult<>();

        // Make parameters to json
        Gson gson = new Gson();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(gson.toJson(createGrowthParams));
        } catch (JSONException e) {
            // cannot reach here
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert growth to json"));
            return backendResult;
        }

        Log.d(TAG, "createGrowth(): " + jsonObject.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_GROWTH_DATA_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    backendResult.setOk(null);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    static final String GET_PUBLIC_GROWTH_ENDPOINT = "https://backend.example/v1/diary/growth/public";
    /**
     * Queries public growth data by baby oid, or by baby gid when oid is null; if both are given
     * only the oid is sent. With both null it returns null rather than a BackendResult, so callers
     * must check for null.
     */
    public static BackendResult<PublicGrowthData[]> getPublicGrowthData(String babyOid, String babyGid) {
        BackendResult backendResult = new BackendResult();

        // Set query(GET) parameters
        String params;
        if (babyOid != null) {
            params = "?baby_oid=" + babyOid;
        } else if (babyGid != null) {
            params = "?baby_gid=" + babyGid;
        } else {
            Log.e(TAG, "getPublicGrowthData(): invalid parameters");
            return null;
        }

        Log.d(TAG, "getPublicGrowthData() params: " + params);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_PUBLIC_GROWTH_ENDPOINT + params, null, "GET");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // Parse data
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    Gson gson = new Gson();
                    PublicGrowthData[] result = gson.fromJson(jsonArray.toString(), PublicGrowthData[].class);
                    Log.d(TAG, "OK: " + result.toString());
                    backendResult.setOk(result);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    static final String GET_GROWTH_DATA_ENDPOINT = "https://backend.example/v1/diary/growth/data";
    /**
     * Both babyOid and type are required. If either is null the method returns null without
     * sending any request. For example, babyOid "b1" and type "t" give "?baby_oid=b1&type=t".
     */
    public static BackendResult<GrowthChartDataResult[]> getGrowthChartData(String babyOid, String type) {
        BackendResult backendResult = new BackendResult();

        // Set query(GET) parameters
        String params;
        if (babyOid != null) {
            params = "?baby_oid=" + babyOid;
        } else {
            Log.e(TAG, "baby_oid is null");
            return null;
        }

        if(type != null) {
            params += ("&type=" + type);
        } else {
            Log.e(TAG, "getGrowthChartData(): invalid parameters");
            return null;
        }

        Log.d(TAG, "getGrowthChartData() params: " + params);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_GROWTH_DATA_ENDPOINT + params, null, "GET");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // Parse data
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    Gson gson = new Gson();
                    // The array is parsed the same way as in getPublicGrowthData, mapped onto
                    // GrowthChartDataResult.
                    GrowthChartDataResult[] result = gson.fromJson(jsonArray.toString(), GrowthChartDataResult[].class);
                    Log.d(TAG, "OK: " + result.toString());
                    backendResult.setOk(result);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    // Public Diary
    static final String GET_PUBLIC_DIARY_ENDPOINT = "https://backend.example/v1/diary/public";

    /**
     * @param target Target, omitted when negative
     * @param size Number of data, omitted when not positive
     * @param start Start position of data, omitted when not positive
     * @param nextKey Next key
     * @param localeLang Language
     * @param timezone Value sent as locale
     */
    public static BackendResult<PublicDiaryRecordListResult> getPublicDiaryRecord(int target,
                                                                                  int size, int start,
                                                                                  String nextKey,
                                                                                  String localeLang,
                                                                                  String timezone) {
        // Builds the query by hand. Target opens it when non-negative; otherwise size, or the
        // first later parameter, follows a bare '?'. Example: target 2, size 20, start 0, nextKey
        // "k", lang "en" and timezone "z" give "?target=2&size=20&next_key=k&lang=en&locale=z".
        // With target -1 and size 10 the query is "?size=10".
        BackendResult<PublicDiaryRecordListResult> backendResult = new BackendResult<>();

        // Set query(GET) parameters
        String params = "";

        if (target >= 0) {
            params += ("?target=" + target);
        }

        // The separator is placed once, after target, so that size needs none of its own. Every
        // later parameter adds its own leading '&'.
        if(params.length() > 0) {
            params += "&";
        } else {
            params += "?";
        }

        if(size > 0) {
            params += ("size=" + size);
        }

        if(start > 0) {
            params += ("&start=" + start);
        }

        if(!TextUtils.isEmpty(nextKey))
            params += ("&next_key=" + nextKey);

        if(!TextUtils.isEmpty(localeLang))
            params += ("&lang=" + localeLang);

        // The timezone argument is sent under the "locale" key, separate from the "lang" value
        // above.
        if(!TextUtils.isEmpty(timezone))
            params += ("&locale=" + timezone);

        Log.d(TAG, "getPublicDiaryRecord() params: " + params);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_PUBLIC_DIARY_ENDPOINT + params, null, "GET");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                JSONObject jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // Parse data
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    // "data" is parsed into PublicDiaryRecordListResult. Neither stored timestamp
                    // is read or written by this call.
                    PublicDiaryRecordListResult result = gson.fromJson(dataObject.toString(), PublicDiaryRecordListResult.class);
                    Log.d(TAG, "OK: " + result.toString());
                    backendResult.setOk(result);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    // Recent Diary
    static final String GET_RECENT_DIARY_ENDPOINT = "https://backend.example/v1/diary/recent";
    /**
     * POSTs the baby oid and a numeric timestamp, then parses "data" into RecentDiaryRecordResult.
     * This call leaves the stored timestamps unchanged, so the caller decides which timestamp to
     * pass.
     */
    public static BackendResult<RecentDiaryRecordResult> getRecentDiaryStatus(String babyOid, double timestamp) {
        BackendResult<RecentDiaryRecordResult> backendResult = new BackendResult<>();

        // Make parameters to json
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("baby_oid", babyOid);
            // org.json rejects NaN and infinite doubles with a JSONException, so such a timestamp
            // ends in the JSON_CONVERT_ERROR branch without any request being sent.
            jsonObject.put("timestamp", timestamp);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary recent parameters  to json"));
            return backendResult;
        }

        Log.d(TAG, "getRecentDiaryStatus(): " + jsonObject.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_DIARY_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            Log.d(TAG, "BackendApi.httpRequest response = " + httpResult.body);
            try {
                jsonObject = new JSONObject(httpResult.body);
                String resultStr = jsonObject.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr) == true) {
                    // The inner try turns a missing "data" object into a specific
                    // JSON_CONVERT_ERROR result before the outer handler sees it.
                    try {
                        // Parse data
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        RecentDiaryRecordResult result = gson.fromJson(dataObject.toString(), RecentDiaryRecordResult.class);
                        Log.d(TAG, "OK: " + result.toString());
                        backendResult.setOk(result);
                    } catch (JSONException e) {
                        backendResult.setBackendError(
                                new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary recent received  to json"));
                    }
                } else {
                    // When "result" is anything other than "true", the server's "error" object is
                    // passed through as in the other methods.
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(
                    new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

}
