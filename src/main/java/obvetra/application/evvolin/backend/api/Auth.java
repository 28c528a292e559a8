/*
 * Client calls for the backend's authentication endpoints: email check, sign-up and sign-in by
 * email or provider, token validation and logout, plus a profile fetch from Naver's open API. Each
 * network method builds a JSON body, sends it through BackendApi.httpRequest, and reads a reply of
 * the form {"result": ..., "data"|"error": ...} into a BackendResult holding either data or an
 * error. Successful sign-in and sign-up save a login method and id in shared preferences, and
 * logout removes them along with the access token. Provider flows save the access token before the
 * request, so it stays stored even if the call fails. Every network method blocks, so callers must
 * stay off the UI thread or use signInByEmailInBackground.
 */
package obvetra.application.evvolin.backend.api;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Auth.SignInProviderParams;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;

/**
 * Stateless holder of static calls; all persistent state lives in BackendApi's shared preferences
 * and token store.
 */
public class Auth {
    private static final String TAG = "Auth";

    /* * * * * * * * * * * * * * * * * *
     *  Referenced values
     * * * * * * * * * * * * * * * * * */

    public static final String EMAIL = "email";

    /**
     * Public provider names for callers; the provider flows below store whatever params.getPt()
     * returns as the login method.
     */
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_GOOGLE = "google";
    public static final String PROVIDER_NAVER = "naver";
    public static final String PROVIDER_APPLE = "apple";

    /**
     * Status strings that callers can compare against SignInResult.getStatus(); the methods here
     * only log the status and do not branch on it.
     */
    public static final String SIGN_IN_STATUS_OK = "ok";
    public static final String SIGN_IN_STATUS_NEED_PROFILE = "need_profile";
    public static final String SIGN_IN_STATUS_HAS_NO_BABY = "has_no_baby";
    public static final String SIGN_IN_STATUS_INACTIVE = "inactive";
    public static final String SIGN_IN_STATUS_CANCELED = "canceled";
    public static final String SIGN_IN_STATUS_BLOCKED = "blocked";

    /* * * * * * * * * * * * * * * * * *
     *  Caution - Don't change or delete following constants!
     * * * * * * * * * * * * * * * * * */

    static final String PREF_KEY_LOGIN_METHOD = "pref_key_login_method";
    /**
     * Preference keys written by putLoginInfoToStore and read by the getters; renaming one would
     * make values saved under the old key unreadable.
     */
    static final String PREF_KEY_LOGIN_ID = "pref_key_login_id";


    /* * * * * * * * * * * * * * * * * *
     *  API end points
     * * * * * * * * * * * * * * * * * */

    public static final String CHECK_EMAIL_ENDPOINT = "https://api.service.example/v1/auth/validation/email";
    /**
     * Private endpoints are reached only through the matching methods below, while
     * CHECK_EMAIL_ENDPOINT is public.
     */
    private static final String SIGNUP_EMAIL_ENDPOINT = "https://api.service.example/v1/auth/signup/email";
    private static final String SIGNIN_EMAIL_ENDPOINT = "https://api.service.example/v1/auth/signin/email";
    private static final String SIGNUP_PROVIDER_ENDPOINT = "https://api.service.example/v1/auth/signup/provider";
    private static final String SIGNIN_PROVIDER_ENDPOINT = "https://api.service.example/v1/auth/signin/provider";
    private static final String CHECK_TOKEN_ENDPOINT = "https://api.service.example/v1/auth/validation/btoken";
    private static final String LOGOUT_ENDPOINT = "https://api.service.example/v1/auth/signout";


    /* * * * * * * * * * * * * * * * * *
     *  Methods
     * * * * * * * * * * * * * * * * * */

    public static BackendResult<Void> checkEvvoLinToken() {
        // Asks the server whether the stored token is still valid; a GET with no body, so the
        // check depends on what httpRequest attaches to the request.
        BackendResult<Void> backendResult = new BackendResult<Void>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_TOKEN_ENDPOINT, null, "GET");
        if(httpResult.isOK){
            String receivedJsonString = httpResult.body;

            Object obj;
            JSONObject jsonObject;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);
            try{
                jsonObject = new JSONObject(receivedJsonString);
                // Android's org.json getString coerces non-string values, so both a JSON boolean
                // true and the string "true" match the comparison below.
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    backendResult.setOk(null);
                } else {
                    // Any result other than "true" reads the "error" object; if that object is
                    // missing, the JSONException goes to the catch and becomes JSON_CONVERT_ERROR
                    // instead.
                    obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());

                    // A rejected token is also reported to Firebase Analytics, which uses
                    // BackendApi.getContext(), so that context must be set before this runs.
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "Invalid Token from server");
                    FirebaseAnalytics.getInstance(BackendApi.getContext())
                            .logEvent("NeedLogin_invalidTokenFromServer", bundle);
                }
            }catch (Exception e) {
                // Catches every parse failure, e.g. a body of "not json" or a reply with no
                // "result" key, and reports it as JSON_CONVERT_ERROR.
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse response"));
            }
        }else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // Transport failures keep the HTTP layer's message but replace its error code with a
            // fixed client network code.
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    public static BackendResult<Void> checkEmail(String email)  {
        // A put with a String value should not throw, so the catch is only a guard; if it did
        // throw, the request would go out without the email.
        JSONObject requestJson = new JSONObject();

        try{
            requestJson.put("email", email);
        }catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        Log.d(TAG, "checkEmail(): " + requestJson.toString());

        BackendResult<Void> backendResult = new BackendResult<Void>();

        // Success here only means the server accepted the address; no data comes back, so the
        // result carries null on success.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_EMAIL_ENDPOINT, requestJson.toString(), "POST");
        if(httpResult.isOK) {
            String receivedJsonString = httpResult.body;

            Object obj;
            JSONObject jsonObject;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);
            try{
                jsonObject = new JSONObject(receivedJsonString);
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    backendResult.setOk(null);
                } else {
                    obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());
                }
            }catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse response"));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    public static BackendResult<String> getUserProfileFromNaver(String Token)  {
        // The Naver token goes into the shared token store before the request, replacing any
        // backend token stored there.
        BackendApi.putAccessTokenToStore(Token);

        BackendResult<String> backendResult = new BackendResult<String>();

        // Returns the raw profile JSON unparsed; an empty body is passed for the GET and the
        // caller parses the reply.
        BackendApi.HttpResult httpResult = BackendApi.httpRequestForNaver("https://openapi.naver.com/v1/nid/me", "", "GET");
        if(httpResult.isOK) {
            String receivedJsonString = httpResult.body;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);
            if(receivedJsonString != null) {
                try{
                    // A null or empty body leaves backendResult without data or error, so callers
                    // must treat that case apart from success.
                    if(receivedJsonString.length() > 0)
                        backendResult.setOk(receivedJsonString);

                }catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    public static BackendResult<Void> logout() {
        BackendResult<Void> backendResult = new BackendResult<Void>();
        // Sends the logout request with the current stored token state; local login info is kept
        // unless the server confirms.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(LOGOUT_ENDPOINT, null, "POST");
        if(httpResult.isOK){

            String receivedJsonString = httpResult.body;
            Object obj;
            JSONObject jsonObject;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);

            try{
                jsonObject = new JSONObject(receivedJsonString);
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    // Local logout happens only after the server returns "true": the saved login
                    // method and id are removed first, then the access token.
                    clearLoginInfoFromStore();
                    BackendApi.clearAccessTokenFromStore();
                    backendResult.setOk(null);
                } else {
                    obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());
                }
            }catch (Exception e) {
                // Unlike the other calls, a parse failure here is only logged and no error is set,
                // and local login info stays in place.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Login and registration both persist the same two preference values; the separate methods
     * only differ in their log line.
     */
    private static void onLoginSuccess(String method, String id) {
        Log.d(TAG, "onLoginSuccess: " + method + ", " + id);
        putLoginInfoToStore(method, id);
    }
    private static void onRegisterSuccess(String method, String id) {
        Log.d(TAG, "onRegisterSuccess: " + method + ", " + id);
        putLoginInfoToStore(method, id);
    }

    private static void clearLoginInfoFromStore() {
        // Each removal uses its own editor with apply(), which writes asynchronously, so a process
        // kill between the two could leave one key behind.
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_LOGIN_METHOD).apply();
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_LOGIN_ID).apply();
    }

    private static void putLoginInfoToStore(String method, String id) {
        // Method is written before id, each with its own asynchronous apply(); a null id here
        // stores a null value under the id key.
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_LOGIN_METHOD, method).apply();
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_LOGIN_ID, id).apply();
        Log.d(TAG, "putLoginInfoToStore: " + method + ", " + id);
    }

    public static String getLoginIdFromStore() {
        // Returns null when nothing was stored, such as before the first login or after logout.
        String loginId = BackendApi.getSharedPreferences().getString(PREF_KEY_LOGIN_ID, null);
        Log.d(TAG, "getLoginIdFromStore: " + loginId);
        return loginId;
    }

    public static String getLoginMethodFromStore() {
        String loginMethod = BackendApi.getSharedPreferences().getString(PREF_KEY_LOGIN_METHOD, null);
        Log.d(TAG, "getLoginMethodFromStore: " + loginMethod);
        return loginMethod;
    }

    /**
     * Sign in with Email. Caution: this method makes network call. Avoid using in UI thread.
     * @param email email address
     * @param password password
     * @return result holding the SignInResult on success, or the backend error on failure.
     */
    public static BackendResult<SignInResult> signInByEmail(String email, String password) {
        // Body sent: email, password and "dt", the device token read from BackendApi; a null
        // device token is dropped by JSONObject.put.
        JSONObject requestJson = new JSONObject();

        try{
            requestJson.put("email", email);
            requestJson.put("password", password);
            requestJson.put("dt", BackendApi.getDeviceToken());
        }catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        BackendResult<SignInResult> backendResult = new BackendResult<SignInResult>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNIN_EMAIL_ENDPOINT, requestJson.toString(), "POST");
        if(httpResult.isOK) {
            String receivedJsonString = httpResult.body;
            Object obj;
            JSONObject jsonObject;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);
            try{
                jsonObject = new JSONObject(receivedJsonString);
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    // Gson maps the "data" object onto SignInResult fields by name; keys with no
                    // matching field are ignored.
                    obj = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    SignInResult signInResult = gson.fromJson(obj.toString(), SignInResult.class);

                    Log.d(TAG, "OK: status = " + signInResult.getStatus());
                    // setOk runs before the login info is saved, so the caller's result is already
                    // set even if saving the preferences throws.
                    backendResult.setOk(signInResult);
                    // Email logins always store the EMAIL constant as the method, so
                    // getLoginMethodFromStore returns "email" afterwards.
                    onLoginSuccess(EMAIL, signInResult.getId());
                } else {
                    obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());
                }
            }catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse response"));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    public static void signInByEmailInBackground(String email, String password,
                                                 final BackendCallback<SignInResult> callback) {
        // Starts a new thread for each call; nothing limits how many sign-ins run at once.
        new Thread(new Runnable() {
            public void run() {
                BackendResult<SignInResult> result = signInByEmail(email, password);
                SignInResult signInResult = null;
                BackendError backendError = null;
                // Only one of the two values is filled from the result: data when isOk() is true,
                // otherwise the error, and the other stays null.
                if(result.isOk())
                    signInResult = result.getData();
                else
                    backendError = result.getBackendError();

                // The callback runs on this worker thread, not the main thread, so UI updates
                // inside it must be posted to the main thread.
                callback.done(signInResult, backendError);
            }
        }).start();
    }

    /**
     * Sign in with Provider. Caution: this method makes network call. Avoid using in UI thread.
     * @return result holding the SignInResult on success, or the backend error on failure.
     */
    public static BackendResult<SignInResult> signInByProvider(@NonNull SignInProviderParams params) {
        BackendResult<SignInResult> backendResult = new BackendResult<SignInResult>();
        JSONObject requestJson;

        try{
            Gson gson = new Gson();
            // Gson serializes params, then JSONObject parses it back; only a JSONException aborts
            // early with JSON_CONVERT_ERROR, before the token is stored or any request is sent.
            requestJson = new JSONObject(gson.toJson(params));
        }catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return backendResult;
        }

        Log.d(TAG, "signInProvider(): " + params.getPt());


        String token = params.getAt();
        // The provider access token is saved before the request, so it stays stored even when the
        // sign-in later fails.
        BackendApi.putAccessTokenToStore(token);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNIN_PROVIDER_ENDPOINT, requestJson.toString(), "POST");
        if(httpResult.isOK) {
            String receivedJsonString = httpResult.body;
            Object obj;
            JSONObject jsonObject;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);

            try{
                jsonObject = new JSONObject(receivedJsonString);
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    obj = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    SignInResult signInResult = gson.fromJson(obj.toString(), SignInResult.class);
                    Log.d(TAG, "OK: status = " + signInResult.getStatus());
                    backendResult.setOk(signInResult);
                    // The login method saved is params.getPt() instead of a fixed constant, so
                    // getLoginMethodFromStore afterwards returns that value.
                    onLoginSuccess(params.getPt(), signInResult.getId());
                } else {
                    obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());
                }
            }catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse response"));
            }
        }else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Sign up by Email. Caution: this method makes network call. Avoid using in UI thread.
     * @return String. _id. Success when _id is not null.
     */
    public static BackendResult<String> signUpByEmail(String email, String password, String timezone) {

        // Like sign-in but with "timezone" added; a null timezone is left out of the body because
        // JSONObject.put removes null values.
        JSONObject requestJson = new JSONObject();

        try{
            requestJson.put("email", email);
            requestJson.put("password", password);
            requestJson.put("dt", BackendApi.getDeviceToken());
            requestJson.put("timezone", timezone);
        }catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        Log.d(TAG, "signUpByEmail(): " + email + ", " + timezone);

        BackendResult<String> backendResult = new BackendResult<String>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNUP_EMAIL_ENDPOINT, requestJson.toString(), "POST");
        if(httpResult.isOK) {
            String receivedJsonString = httpResult.body;
            JSONObject jsonObject;
            // _id stays null unless the "true" branch runs; only that branch passes it to setOk.
            String _id = null;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);
            try{
                jsonObject = new JSONObject(receivedJsonString);
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    // The new account id is read from data._id; a reply without it throws and ends
                    // as JSON_CONVERT_ERROR before any login info is saved.
                    _id = jsonObject.getJSONObject("data").getString("_id");
                    Log.d(TAG, "OK: _id = " + _id);
                    backendResult.setOk(_id);
                    // A successful sign-up also stores the login info, so the new account counts
                    // as logged in locally without a separate sign-in.
                    onRegisterSuccess(EMAIL, _id);
                } else {
                    Object obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());
                }
            }catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse response"));
            }

        }else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Sign up by Provider. Caution: this method makes network call. Avoid using in UI thread.
     * @return result holding the SignInResult on success, or the backend error on failure.
     */
    public static BackendResult<SignInResult> signUpByProvider(@NonNull SignUpProviderParams params) {
        BackendResult<SignInResult> backendResult = new BackendResult<SignInResult>();
        JSONObject requestJson;

        try{
            Gson gson = new Gson();
            // Same conversion as signInByProvider; only a JSONException aborts early, before the
            // token is stored or any request is sent.
            requestJson = new JSONObject(gson.toJson(params));
        }catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return backendResult;
        }

        Log.d(TAG, "signUpProvider(): " + params.getPt());

        String token = params.getAt();
        // The provider access token is stored before the sign-up request, so it also stays after a
        // failed sign-up.
        BackendApi.putAccessTokenToStore(token);

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNUP_PROVIDER_ENDPOINT, requestJson.toString(), "POST");
        if(httpResult.isOK) {
            String receivedJsonString = httpResult.body;
            JSONObject jsonObject;

            Log.d(TAG, "httpRequest response = " + receivedJsonString);
            try{
                jsonObject = new JSONObject(receivedJsonString);
                String result = jsonObject.getString("result");

                if(result == null) Log.e(TAG, "result is null");
                else if ( "true".equals(result) ) {
                    Object obj = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    // Sign-up by provider returns the same SignInResult shape as sign-in, so
                    // callers can check getStatus() in the same way.
                    SignInResult signInResult = gson.fromJson(obj.toString(), SignInResult.class);
                    Log.d(TAG, "OK: status = " + signInResult.getStatus());
                    backendResult.setOk(signInResult);
                    // Registration saves params.getPt() and the returned id, the same values a
                    // later provider sign-in would save.
                    onRegisterSuccess(params.getPt(), signInResult.getId());
                } else {
                    Object obj = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(obj.toString());
                }
            }catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot parse response"));
            }

        }else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }
  
}
