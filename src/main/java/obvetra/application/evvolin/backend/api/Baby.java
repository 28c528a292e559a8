/*
 * Wraps the baby-profile and caregiver-relation calls of a remote JSON backend as static methods
 * that each return a BackendResult. Every method builds a URL, and where needed a JSON body from
 * Gson or a hand-built JSONObject, then sends it through BackendApi.httpRequest and reads the
 * reply's "result" field. On "true" it fills the result from "data" with setOk; otherwise it hands
 * the "error" object to setBackendErrorWithJsonString, and transport failures become
 * ERROR_CODE_CLIENT_NETWORK_ERROR. Calls that change a baby store the reply's "timestamp" in the
 * shared BabyListManager singleton, keyed by baby id, and getRecentBabyProfileStatus reads that
 * value back to ask only for later changes.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeCheckResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeResult;
import obvetra.application.evvolin.backend.model.RecentBabyStatusResult;
import obvetra.application.evvolin.backend.model.UpdateRelationParams;

/**
 * Holds only constants and static methods, so the one piece of state shared between calls is the
 * timestamp map in BabyListManager.
 */
public class Baby {

    private static final String TAG = "Baby";

    /**
     * Four relation operations share this base URL and differ only by HTTP method and path suffix:
     * GET /{code} checks a code, POST /{babyOid} creates one, POST /{code} registers it and DELETE
     * /{code} cancels it.
     */
    static final String CHECK_SHARE_CODE_ENDPOINT =
            "https://backend.example/v1/relation";

    /**
     * Profile calls likewise share one base: POST with no suffix creates a profile, while GET, PUT
     * and DELETE append the baby id.
     */
    static final String CREATE_BABY_PROFILE_ENDPOINT =
            "https://backend.example/v1/baby";

    static final String GET_BABY_PROFILE_ENDPOINT =
            "https://backend.example/v1/baby";

    /**
     * Takes its parameters in a POST body rather than in the path; see getRecentBabyProfileStatus.
     */
    static final String GET_RECENT_BABY_PROFILE_STATUS_ENDPOINT =
            "https://backend.example/v1/baby/recent_status";

    static final String UPDATE_BABY_PROFILE_ENDPOINT =
            "https://backend.example/v1/baby";

    static final String CREATE_SHARE_CODE_ENDPOINT =
            "https://backend.example/v1/relation";

    static final String REGISTER_SHARE_CODE_ENDPOINT =
            "https://backend.example/v1/relation";

    static final String CANCEL_INVITE_CODE_ENDPOINT =
            "https://backend.example/v1/relation";

    static final String DELETE_BABY_PROFILE_ENDPOINT =
            "https://backend.example/v1/baby";

    /**
     * The path continues with /{babyOid}/{caregiverOid}, built in deleteRelation.
     */
    static final String DELETE_RELATION_ENDPOINT =
            "https://backend.example/v1/relation/remove";

    /**
     * Takes the baby id in a POST body, not in the path.
     */
    static final String DELETE_RELATION_CONFIRM_ENDPOINT =
            "https://backend.example/v1/relation/confirm_cancel";

    /**
     * Takes the whole serialized UpdateRelationParams as a PUT body, with nothing appended to the
     * path.
     */
    static final String UPDATE_RELATION_ENDPOINT =
            "https://backend.example/v1/relation/update";

    public static final String SEX_TYPE_BOY = "M";
    public static final String SEX_TYPE_GIRL = "F";
    public static final String SEX_TYPE_UNKNOWN = "U";

    /**
     * Relation names as plain strings; createShareCode forwards whatever relation string it is
     * given without checking it against these.
     */
    public static final String RELATION_TYPE_FATHER = "dad";
    public static final String RELATION_TYPE_MOTHER = "mom";
    public static final String RELATION_TYPE_SITTER = "sitter";
    public static final String RELATION_TYPE_FAMILY = "family";

    public static final String RELATION_PERMISSION_WRITABLE = "writable";
    public static final String RELATION_PERMISSION_READ_ONLY = "read_only";
    public static final String RELATION_PERMISSION_NO_PERMISSION = "no_permission";

    public static final float MAX_BABY_BIRTH_WEIGHT_KG = 10.0f;

    public static final String PREF_KEY_SELECTED_INVITE_CAREGIVER = "pref_key_selected_caregiver";

    /**
     * 아기의 내 프로파일 읽기 시도
     */
    public static BackendResult<BabyProfileResult> getBabyProfile(
            String babyOid) {
        // Every method starts from a fresh result, and each branch below decides whether it ends
        // up ok or carrying an error.
        BackendResult<BabyProfileResult> retval = new BackendResult<>();

        // The id is appended as is, without URL encoding; a null babyOid becomes the literal path
        // segment "null".
        String url = GET_BABY_PROFILE_ENDPOINT + "/" + babyOid;

        // A null body makes this a plain GET. httpRequest hands back its HttpResult directly, so
        // this method returns only after the reply or a transport failure.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                null,
                "GET");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                // Android's JSONObject.getString coerces non-string values, so both a JSON true
                // and the string "true" match below; a missing result field throws and lands in
                // the catch.
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    // Starts at 0.0 (the long literal widens to double) and stays 0.0 when the
                    // reply has no numeric timestamp, because that JSONException is swallowed.
                    double timestamp = 0L;
                    try {
                        timestamp = responseJson.getDouble("timestamp");
                    } catch (JSONException e) { }

                    // data is turned back into a string so Gson can map it onto BabyProfileResult
                    // by field name.
                    final JSONObject babyProfileResultData = responseJson.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyProfileResult resultObject = gson.fromJson(babyProfileResultData.toString(), BabyProfileResult.class);
                    // Unlike the calls that change a baby, this one only attaches the timestamp to
                    // the returned object and writes nothing to BabyListManager.
                    resultObject.setTimestamp(timestamp);
                    retval.setOk(resultObject);
                } else { // false
                    // The error object is passed on as a JSON string for BackendResult to
                    // interpret.
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Any parse or mapping failure, including a missing data or error field, becomes
                // JSON_CONVERT_ERROR; setOk is the last step of the try, so an ok result cannot be
                // overwritten here.
                retval.setBackendError(new BackendError(
                        "JSON_CONVERT_ERROR",
                        "Cannot parse baby profile reply"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            // Only errorMessage reaches the caller; errorCode appears in the log alone.
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기의 내 프로파일 수정 시도
     */
    public static BackendResult<BabyProfileResult> updateBabyProfile(
            BabyProfile newProfile) {
        BackendResult<BabyProfileResult> retval = new BackendResult<>();

        // Convert BabyProfile to JSON string
        JSONObject profileJson;
        // Gson serializes the profile and JSONObject re-parses it. A null profile serializes to
        // "null", which JSONObject rejects, so the method returns JSON_CONVERT_ERROR before get_id
        // is ever called.
        try {
            final Gson gson = new Gson();
            final String profileJsonString = gson.toJson(newProfile);
            profileJson = new JSONObject(profileJsonString);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            retval.setBackendError(new BackendError(
                    "JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return retval;
        }

        // The target id is taken from the profile itself, so newProfile must carry the id of the
        // baby being updated.
        String url = UPDATE_BABY_PROFILE_ENDPOINT + "/" + newProfile.get_id();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                profileJson.toString(),
                "PUT");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    final JSONObject babyProfileResultData = responseJson.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyProfileResult resultObject = gson.fromJson(babyProfileResultData.toString(), BabyProfileResult.class);
                    // setOk runs before the timestamp is stored, and the isOk guard in the catch
                    // below depends on that order: a failure after this point leaves the
                    // successful update reported as ok.
                    retval.setOk(resultObject);
                    try {
                        // The timestamp is keyed by the id in the reply, not in the request. A
                        // reply without one stores 0.0, so the next getRecentBabyProfileStatus
                        // asks from zero, without the 0.001 offset.
                        double timestamp = responseJson.getDouble("timestamp");
                        BabyListManager.getInstance().putTimestamp(resultObject.get_id(), timestamp);
                    } catch (JSONException e) {
                        BabyListManager.getInstance().putTimestamp(resultObject.get_id(), 0.0);
                    }
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                if (!retval.isOk()) retval.setBackendError(new BackendError(
                        "JSON_CONVERT_ERROR",
                        "Cannot parse baby profile update reply"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기의 최근 변경 상태 조회 시도
     */
    public static BackendResult<RecentBabyStatusResult> getRecentBabyProfileStatus(
            String babyOid) {
        BackendResult retval = new BackendResult<>();

        // This is the value last stored for the baby by any changing call in this class, or by an
        // earlier CHANGED reply below.
        double timestamp = BabyListManager.getInstance().getTimestamp(babyOid);
        // Ask only for changes made after the last known timestamp
        if (timestamp > 0) {
            // Example: a stored 120.25 is sent as 120.251, so a change stamped exactly 120.25 is
            // not reported again; zero or a negative value is sent unchanged.
            timestamp = timestamp + 0.001;
        }
        // Build request parameters JSON
        JSONObject profileJson;
        // put with a double throws only for NaN or an infinite value, so a stored timestamp of
        // that kind is the one way into this catch.
        try {
            profileJson = new JSONObject();
            profileJson.put("baby_oid", babyOid);
            profileJson.put("timestamp", timestamp);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            retval.setBackendError(new BackendError(
                    "JSON_CONVERT_ERROR",
                    "Cannot convert baby recent parameters to json"));
            return retval;
        }

        String url = GET_RECENT_BABY_PROFILE_STATUS_ENDPOINT;

        // POST with the id and timestamp in the body, unlike the path-based GET of getBabyProfile.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                profileJson.toString(),
                "POST");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    final JSONObject data = responseJson.getJSONObject("data");
                    Gson gson = new Gson();
                    // Mapped by Gson; only getStatus is read here, and the whole object goes to
                    // the caller.
                    RecentBabyStatusResult resultObject = gson.fromJson(data.toString(), RecentBabyStatusResult.class);
                    retval.setOk(resultObject);
                    // Only a CHANGED status advances the stored timestamp; any other status leaves
                    // it as it was, so the next poll sends the same query again.
                    if ("CHANGED".equals(resultObject.getStatus())) {
                        try {
                            // Overwrites the local value that was sent. A reply without a
                            // timestamp resets the stored value to 0.0, so the next poll asks from
                            // zero.
                            timestamp = responseJson.getDouble("timestamp");
                            BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                        } catch (JSONException e) {
                            BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                        }
                    }
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Unlike getBabyProfile, this catch only logs: retval is returned in whatever
                // state it had reached when the exception was thrown.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 새로 생성한 아기 프로파일 등록 시도
     */
    public static BackendResult<String> createBabyInfo(BabyProfile newProfile) {
        BackendResult<String> retval = new BackendResult<>();

        // Convert BabyProfile to JSON string
        JSONObject profileJson;
        // Same conversion as updateBabyProfile, but the URL carries no id; the new id comes back
        // in the reply.
        try {
            final Gson gson = new Gson();
            final String profileJsonString = gson.toJson(newProfile);
            profileJson = new JSONObject(profileJsonString);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            retval.setBackendError(new BackendError(
                    "JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return retval;
        }

        String url = CREATE_BABY_PROFILE_ENDPOINT;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                profileJson.toString(),
                "POST");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    // Only data._id is read, and the rest of data is ignored. The returned String
                    // is this newly assigned baby id.
                    final JSONObject _id = responseJson.getJSONObject("data");
                    String baby_oid = _id.getString("_id");
                    retval.setOk(baby_oid);
                    try {
                        // Stored under the new id, so a later getRecentBabyProfileStatus for this
                        // baby asks only for changes after its creation.
                        double timestamp = responseJson.getDouble("timestamp");
                        BabyListManager.getInstance().putTimestamp(baby_oid, timestamp);
                    } catch (JSONException e) {
                        BabyListManager.getInstance().putTimestamp(baby_oid, 0.0);
                    }
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // The isOk guard keeps a created baby reported as ok even if something fails after
                // setOk.
                if (!retval.isOk()) retval.setBackendError(new BackendError(
                        "JSON_CONVERT_ERROR",
                        "Cannot parse baby create reply"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기의 등록 패스코드 조회 시도
     */
    public static BackendResult<BabyShareCodeCheckResult> checkShareCode(
            String shareCode) {
        BackendResult<BabyShareCodeCheckResult> retval = new BackendResult<>();

        // The code goes into the path unencoded. This GET only reads the code's details and stores
        // no timestamp.
        String url = CHECK_SHARE_CODE_ENDPOINT + "/" + shareCode;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                null, "GET");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    final JSONObject babyShareCodeInfo = responseJson.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyShareCodeCheckResult resultObject = gson.fromJson(babyShareCodeInfo.toString(), BabyShareCodeCheckResult.class);
                    retval.setOk(resultObject);
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Parse failures are only logged here, so retval keeps whatever state it had
                // reached.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기의 등록 패스코드 생성 시도
     */
    public static BackendResult<BabyShareCodeResult> createShareCode(
            String babyOid,
            String relation) {
        BackendResult<BabyShareCodeResult> retval = new BackendResult<>();

        // Unlike checkShareCode, the path carries the baby id, and the relation travels in the
        // body as {"relation": ...}.
        String url = CREATE_SHARE_CODE_ENDPOINT + "/" + babyOid;

        // Create relation JSON object
        JSONObject relationJson = new JSONObject();
        try {
            // On Android a null relation removes the key instead of throwing, so the body is then
            // {}.
            relationJson.put("relation", relation);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            retval.setBackendError(new BackendError(
                    "JSON_ERROR",
                    "Cannot put relation value"));
            return retval;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                relationJson.toString(),
                "POST");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    final JSONObject babyShareCodeInfo = responseJson.getJSONObject("data");
                    Gson gson = new Gson();
                    // Gson maps data onto BabyShareCodeResult, which is returned to the caller as
                    // is.
                    BabyShareCodeResult resultObject = gson.fromJson(babyShareCodeInfo.toString(), BabyShareCodeResult.class);
                    retval.setOk(resultObject);
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기에 대한 등록하기 시도
     */
    public static BackendResult<Void> registerShareCode(
            String babyOid,
            String code) {
        BackendResult<Void> retval = new BackendResult<>();

        // The URL holds only the code; babyOid is not sent and serves only as the key for the
        // stored timestamp, so it must name the baby the code belongs to.
        String url = REGISTER_SHARE_CODE_ENDPOINT + "/" + code;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                null, "POST");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    // With a Void result, setOk(null) marks success without a payload.
                    retval.setOk(null);
                    try {
                        double timestamp = responseJson.getDouble("timestamp");
                        // Stored under the caller's babyOid rather than an id from the reply,
                        // since this reply's data is not read.
                        BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                    } catch (JSONException e) {
                        BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                    }
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Same guard as in createBabyInfo: a registration already marked ok stays ok.
                if (!retval.isOk()) retval.setBackendError(new BackendError(
                        "JSON_CONVERT_ERROR",
                        "Cannot parse share code register reply"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기의 등록 패스코드 취소 시도
     */
    public static BackendResult<Void> cancelInviteCode(
            String code) {
        BackendResult<Void> retval = new BackendResult<>();

        // Same path as checkShareCode and registerShareCode; only the DELETE method makes this a
        // cancellation.
        String url = CANCEL_INVITE_CODE_ENDPOINT + "/" + code;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                null,
                "DELETE");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    // Cancelling a code stores no timestamp.
                    retval.setOk(null);
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Parse failures are only logged, as in checkShareCode.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기 프로파일 삭제 시도
     */
    public static BackendResult<Void> deleteBabyProfile(
            String babyOid) {
        BackendResult<Void> retval = new BackendResult<>();

        // The id is appended unencoded, as in getBabyProfile, and sent with DELETE.
        String url = DELETE_BABY_PROFILE_ENDPOINT + "/" + babyOid;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                null,
                "DELETE");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    // Success does not touch BabyListManager, so any timestamp already stored for
                    // this id stays there.
                    retval.setOk(null);
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기에 대한 관계 삭제
     */
    public static BackendResult<Void> deleteRelation(
            String babyOid,
            String caregiverOid) {
        BackendResult<Void> retval = new BackendResult<>();

        // Both ids go into the path in baby, then caregiver order; swapping the arguments builds a
        // different URL.
        String url = DELETE_RELATION_ENDPOINT + "/" + babyOid + "/" + caregiverOid;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                null,
                "DELETE");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    retval.setOk(null);
                    try {
                        double timestamp = responseJson.getDouble("timestamp");
                        // Removing a relation counts as a change to the baby, so its timestamp is
                        // advanced like an update.
                        BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                    } catch (JSONException e) {
                        BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                    }
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Parse failures are only logged, and no JSON_CONVERT_ERROR is set.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기에 대한 관계 삭제 확정
     */
    public static BackendResult<Void> deleteRelationConfirm(
            String babyOid) {
        BackendResult<Void> retval = new BackendResult<>();

        // Build request parameters JSON
        JSONObject profileJson;
        try {
            profileJson = new JSONObject();
            // A String value never makes put throw for this fixed key; a null babyOid removes the
            // key, giving the body {}.
            profileJson.put("baby_oid", babyOid);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            retval.setBackendError(new BackendError(
                    "JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return retval;
        }

        // Fixed URL with the baby id in the POST body.
        String url = DELETE_RELATION_CONFIRM_ENDPOINT;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                profileJson.toString(),
                "POST");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    // Unlike deleteRelation, confirming stores no timestamp.
                    retval.setOk(null);
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }

    /**
     * 아기에 대한 관계 설정을 업데이트
     */
    public static BackendResult<Void> updateRelation(
            UpdateRelationParams params) {
        BackendResult<Void> retval = new BackendResult<>();

        // Read before serializing because the timestamp below is stored under this id; params must
        // not be null, since this call runs first.
        String babyOid = params.getBaby_oid();
        // Convert UpdateRelationParams to JSON string
        JSONObject paramsJson;
        try {
            final Gson gson = new Gson();
            // Passing the class makes Gson serialize by the declared type UpdateRelationParams.
            final String paramsJsonString = gson.toJson(params, UpdateRelationParams.class);
            paramsJson = new JSONObject(paramsJsonString);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            retval.setBackendError(new BackendError(
                    "JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return retval;
        }

        // Fixed URL: everything the server needs has to be in the serialized params.
        String url = UPDATE_RELATION_ENDPOINT;

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url,
                paramsJson.toString(),
                "PUT");
        if (httpResult.isOK) {
            final String response = httpResult.body;

            try {
                final JSONObject responseJson = new JSONObject(response);
                final String resultTemp = responseJson.getString("result");
                if (resultTemp == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultTemp)) {
                    retval.setOk(null);
                    try {
                        double timestamp = responseJson.getDouble("timestamp");
                        // Stored under the baby id taken from params before the request, not under
                        // an id from the reply.
                        BabyListManager.getInstance().putTimestamp(babyOid, timestamp);
                    } catch (JSONException e) {
                        BabyListManager.getInstance().putTimestamp(babyOid, 0.0);
                    }
                } else { // false
                    retval.setBackendErrorWithJsonString(responseJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Parse failures are only logged, so retval keeps whatever state it had reached.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " +
                    httpResult.errorCode + ": " + httpResult.errorMessage);
            retval.setBackendError(new BackendError(
                    "ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return retval;
    }
}
