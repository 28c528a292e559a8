/*
 * Sends the account's profile, deletion, password, email-verification and baby-list requests to
 * the backend. Each request goes through BackendApi.httpRequest and returns a BackendResult that
 * carries the data, a backend error built from the response's "error" object, or a client network
 * error. The user profile and the baby list are also kept in two static fields mirrored as Gson
 * JSON in SharedPreferences, so a successful getUserProfile or getBabyList refreshes both the
 * memory copy and the stored copy. Cache readers fall back to SharedPreferences while the field is
 * null, and clear() wipes both entries. getBabyListInBackground runs getBabyList on a new thread
 * and hands the outcome to a callback.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;

public class User {
    private static final String TAG = "User";

    /**
     * The same address as UNREGISTER_ENDPOINT; only the HTTP method sent with it (GET here, DELETE
     * for unregistering) tells the two requests apart.
     */
    static final String GET_PROFILE_ENDPOINT = "https://evvolin.example/v1/users";
    static final String UPDATE_PROFILE_ENDPOINT = "https://evvolin.example/v1/users/profile";
    static final String UNREGISTER_ENDPOINT = "https://evvolin.example/v1/users";
    static final String REQUEST_TO_CHANGE_PASSWORD_ENDPOINT = "https://evvolin.example/v1/users/password/mail";
    static final String CHANGE_PASSWORD_ENDPOINT = "https://evvolin.example/v1/users/password/change/app";
    static final String VERIFY_EMAIL = "https://evvolin.example/v1/users/email/verification";
    static final String BABY_LIST_ENDPOINT = "https://evvolin.example/v1/users/babies";

    /**
     * SharedPreferences keys: the first holds one UserProfile as Gson JSON, the second a JSON
     * array of BabyProfileResult.
     */
    final static String PREF_KEY_USER_PROFILE = "pref_key_user_profile";
    final static String PREF_KEY_BABY_PROFILES = "pref_key_baby_profiles";

    // user's role id: AD_Removal, AddCaregiver, Admin
    public final static long ROLE_ID_FOR_AD_REMOVAL = 20001;
    public final static long ROLE_ID_FOR_ADD_CAREGIVER = 20002;
    public final static long ROLE_ID_FOR_ADMIN = 30001;

    // User Profile: Get Authenticated User Profile
    public static BackendResult<UserProfileResult> getUserProfile() {
        // A new result object per call, so nothing from an earlier request leaks into this one.
        BackendResult<UserProfileResult> backendResult = new BackendResult<UserProfileResult>();

        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_PROFILE_ENDPOINT, /*requestBodyString*/null, "GET");
        // Every request below follows one pattern. If the body does not parse, or "error" is
        // absent when result is not "true", the exception is logged. Here, in changePassword and
        // in getBabyList a client error is then set; the other requests return the result
        // without setOk or setBackendError having been called.
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                // getString throws when "result" is absent, which lands in the catch below. It
                // converts non-string values, so both a JSON boolean true and the string "true"
                // pass the comparison.
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // Success: Get profile information
                    JSONObject jsonProfile = responseJsonObj.getJSONObject("data");

                    // Try avoid using type information explicitly like new TypeToken<UserProfileResult>(){}.getType(),
                    // since ProGuard would obfuscate the classes' names and anything called through reflection would fail.
                    UserProfileResult userProfile = new Gson().fromJson(jsonProfile.toString(), UserProfileResult.class);

                    // save user profile
                    putUserProfileToStore(userProfile.toUserProfile());
                    // The profile is stored before the result is marked ok, so the cache already
                    // matches the server by the time the caller sees success.
                    backendResult.setOk(userProfile);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    // The error object is turned back into a string for BackendResult to parse
                    // into its own error form.
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                // constructing JSON ERROR
                Log.e(TAG, Log.getStackTraceString(e));
                // A parse failure reuses the network error code, with the exception's message as
                // text.
                backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", e.getMessage()));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);

            // Only errorMessage reaches the caller; errorCode goes to the log alone.
            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    // User Profile: Update User's Profile
    public static BackendResult<Void> updateUserProfile(UserProfile userProfile) {
        // Gson writes every UserProfile field under its Java or annotated name and leaves null
        // fields out by default, so a field left null is not sent in the PUT body.
        String requestBodyJson = new Gson().toJson(userProfile, UserProfile.class);

        BackendResult<Void> backendResult = new BackendResult<Void>();
        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_PROFILE_ENDPOINT, requestBodyJson, "PUT");
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // Success carries no data and leaves the cached profile as it was; a caller
                    // that wants the cache to match must call setCurrentUserToCache itself.
                    backendResult.setOk(null);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                // constructing JSON ERROR
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    // User Profile: Unregister
    public static BackendResult<Void> unRegister() {
        // Local caches are not touched here; UnregisterTask in UserSyncManager deletes local data
        // only after this reports success.
        BackendResult<Void> backendResult = new BackendResult<Void>();
        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UNREGISTER_ENDPOINT, /*requestBodyString*/ null, "DELETE");
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                // constructing JSON ERROR
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);

            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    // Password Management
    // User Profile Management: Request to Change Password
    public static BackendResult<Void> requestToChangePassword() {
        // Needs a profile in memory or in SharedPreferences, since getEmail is called directly on
        // what the cache returns.
        String email = User.getCurrentUserFromCache().getEmail();
        return requestToChangePassword(email);
    }
    public static BackendResult<Void> requestToChangePassword(String email) {
        JSONObject jsonObj = new JSONObject();
        try {
            // On Android's org.json, putting a null value removes the key, so a null email gives
            // the body "{}".
            jsonObj.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Body shape is {"email": ...}; verifyEmail sends the same shape to its own endpoint.
        String requestBodyJson = jsonObj.toString();

        BackendResult<Void> backendResult = new BackendResult<Void>();
        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(REQUEST_TO_CHANGE_PASSWORD_ENDPOINT,
                requestBodyJson, "POST");
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                // constructing JSON ERROR
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    // Verify email, but do not sign in here!
    public static BackendResult<Void> verifyEmail(String email) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        String requestBodyJson = jsonObj.toString();

        BackendResult<Void> backendResult = new BackendResult<Void>();

        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(VERIFY_EMAIL, requestBodyJson, "POST");
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                // constructing JSON ERROR
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    // Password Management
    // User Profile Management: Change Password
    public static BackendResult<Void> changePassword(String oldPassword, String newPassword) {
        JSONObject jsonObj = new JSONObject();
        try {
            // The server expects the current and the new password under the keys "old" and "new".
            jsonObj.put("old", oldPassword);
            jsonObj.put("new", newPassword);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        String requestBodyJson = jsonObj.toString();

        BackendResult<Void> backendResult = new BackendResult<Void>();
        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHANGE_PASSWORD_ENDPOINT,
                requestBodyJson, "POST");
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                // constructing JSON ERROR
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", e.getMessage()));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }

    /**
     * In-memory copy of the signed-in profile. It stays null until one is set or fetched and after
     * clearCurrentUserToCache, and reads then go to SharedPreferences.
     */
    private static UserProfile sUserProfileCache;
    public static void setCurrentUserToCache(@NonNull UserProfile userProfile) {
        // cache it
        sUserProfileCache = userProfile;

        // write into SharedPreferences
        putUserProfileToStore(userProfile);
    }

    /**
     * A miss reads SharedPreferences but does not fill the field, so each miss parses the stored
     * JSON again. With nothing stored the result is null.
     */
    public static UserProfile getCurrentUserFromCache() {
        if (sUserProfileCache != null) return sUserProfileCache;
        else return getUserProfileFromStore();
    }

    public static void clearCurrentUserToCache() {
        sUserProfileCache = null;

        // remove from SharedPreferences
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // The field is cleared first, so the next read goes to SharedPreferences, and remove has
        // already updated the in-memory preferences even though apply writes to disk
        // asynchronously.
        prefs.edit().remove(PREF_KEY_USER_PROFILE).apply();
    }

    /**
     * Also replaces sUserProfileCache, so getUserProfile updates memory and disk in one step.
     */
    private static void putUserProfileToStore(UserProfile userProfile) {
        sUserProfileCache = userProfile;

        String userJson = new Gson().toJson(userProfile, UserProfile.class);
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putString(PREF_KEY_USER_PROFILE, userJson).apply();
    }

    private static UserProfile getUserProfileFromStore() {
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // A null default goes to Gson, and fromJson on a null string returns null, which callers
        // see as "no user".
        String userJson = prefs.getString(PREF_KEY_USER_PROFILE, null);
        return new Gson().fromJson(userJson, UserProfile.class);
    }

    /**
     * In-memory baby list, mirrored in SharedPreferences under PREF_KEY_BABY_PROFILES. It is null
     * when unknown.
     */
    private static ArrayList<BabyProfileResult> sBabyProfileResults;
    public static void setBabyProfileResultsToCache(ArrayList<BabyProfileResult> babyProfileResults) {
        // cache it
        sBabyProfileResults = babyProfileResults;

        // write into SharedPreferences
        String userJson = new Gson().toJson(babyProfileResults,
                new TypeToken<List<BabyProfileResult>>(){}.getType()
        );
        // The TypeToken for List<BabyProfileResult> makes Gson write a JSON array of baby objects.
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putString(PREF_KEY_BABY_PROFILES, userJson).apply();
    }

    /**
     * Gson builds an ArrayList for a List type, which matches the declared return type. A read
     * from SharedPreferences is not put back into the field.
     */
    public static ArrayList<BabyProfileResult> getBabyProfileResultsFromCache() {
        if (sBabyProfileResults != null) {
            return sBabyProfileResults;
        }

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        String babyProfilesJson = prefs.getString(PREF_KEY_BABY_PROFILES, null);
        // Nothing stored, either never fetched or cleared, gives null rather than an empty list; a
        // fetched empty list is stored as "[]" and comes back empty.
        if (babyProfilesJson == null) {
            sBabyProfileResults = null;
            return null;
        }

        return new Gson().fromJson(
                babyProfilesJson,
                new TypeToken<List<BabyProfileResult>>(){}.getType()
        );
    }

    public static void clearBabyProfileResultsToCache() {
        sBabyProfileResults = null;

        // remove from SharedPreferences
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_BABY_PROFILES).apply();
    }

    /**
     * Wipes the profile and the baby list, both from memory and from SharedPreferences.
     */
    public static void clear() {
        clearCurrentUserToCache();
        clearBabyProfileResultsToCache();
    }

    // Get list of authenticated user's baby accounts
    public static BackendResult<BabyProfileResult[]> getBabyList() {
        // Unlike most requests here, every failing path sets an error, apart from the null-result
        // branch.
        BackendResult<BabyProfileResult[]> backendResult = new BackendResult<BabyProfileResult[]>();

        // httpRequest()
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BABY_LIST_ENDPOINT, /*requestBodyString*/null, "GET");
        if (httpResult.isOK) {
            String responseBody = httpResult.body;

            // JSON Parsing by org.json.JSONObject
            JSONObject responseJsonObj = null;
            try {
                responseJsonObj = new JSONObject(responseBody);
                String result = responseJsonObj.getString("result");
                if (result == null) {
                    // fatal server error
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // Success: get profile information
                    JSONArray jsonArray = responseJsonObj.getJSONArray("data");
                    // Keeps the order the server sent.
                    ArrayList<BabyProfileResult> results = new ArrayList<>();
                    String data = "";
                    for (int i=0; i<jsonArray.length(); i++) {
                        data += "\nBaby " + i;
                        JSONObject jsonProfile = jsonArray.getJSONObject(i);

                        // Try avoid using type information explicitly like new TypeToken<UserProfileResult>(){}.getType(),
                        // since ProGuard would obfuscate the classes' names and anything called through reflection would fail.
                        String birthdayStr = "";
                        // Birthday is optional: a missing key is swallowed and birthdayStr stays
                        // "".
                        try {
                            birthdayStr = jsonProfile.getString("birthday");
                        } catch (JSONException e) {}

                        // getString() fails the whole list if name or due_dts is missing
                        data += " name:" + jsonProfile.getString("name") +
                                ", birthday: " + birthdayStr +
                                ", due_dts: " + jsonProfile.getString("due_dts");

                        // Each array element is mapped on its own by Gson from its JSON text into
                        // a BabyProfileResult.
                        BabyProfileResult r = new Gson().fromJson(jsonProfile.toString(), BabyProfileResult.class);
                        results.add(r);
                    }

                    // save current baby list
                    setBabyProfileResultsToCache(results);

                    // The array is sized to the list, e.g. two babies give a two-slot array; an
                    // empty "data" array caches an empty list and returns a zero-length array.
                    BabyProfileResult[] resultsArray = new BabyProfileResult[results.size()];
                    results.toArray(resultsArray);
                    backendResult.setOk(resultsArray);
                } else {
                    // API error:
                    String backendErrorJsonString = responseJsonObj.getJSONObject("error").toString();
                    backendResult.setBackendErrorWithJsonString(backendErrorJsonString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e)); // constructing JSON ERROR
                // Any exception in the loop, such as a missing name, ends here before
                // setBabyProfileResultsToCache, so the cached baby list stays as it was.
                backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", e.getMessage()));
            }
        } else {
            // API error: network error, ...
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);

            BackendError backendError = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            backendResult.setBackendError(backendError);
        }

        return backendResult;
    }
    /**
     * Starts a new thread on every call. The callback runs on that worker thread, not the
     * caller's, so UI work inside it must be posted to the main thread.
     */
    public static void getBabyListInBackground(final BackendCallback<BabyProfileResult[]> callback) {
        // run in a thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<BabyProfileResult[]> babyListResult = getBabyList();
                BabyProfileResult[] results = null;
                BackendError backendError = null;
                // The callback gets the array on success and a null error; on failure it gets null
                // data and the result's error.
                if (babyListResult.isOk()) {
                    results = babyListResult.getData();
                } else {
                    backendError = babyListResult.getBackendError();
                }

                callback.done(results, backendError);
            }
        }).start();
    }

    public static boolean isMyId(String id) {
        UserProfile currentUser = User.getCurrentUserFromCache();
        // False when no profile is cached or stored; otherwise the id string must match the
        // profile's get_id exactly.
        return currentUser != null && currentUser.get_id().equals(id);
    }
}
