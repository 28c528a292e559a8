/*
 * Talks to the app's backend over HTTP(S) and keeps the session token in a private
 * SharedPreferences file. The low-level senders (httpRequest, httpUpload, httpDownload and
 * httpRequestForNaver) open a connection, attach headers and the stored token, and fold every
 * outcome into an HttpResult. httpRequest also stores a fresh token taken from the response
 * cookie. Higher layers wrap these results into BackendResult values, route BackendError codes to
 * dialogs, toasts or screens, and run login checks and forced logins on AsyncTasks behind progress
 * dialogs. init must run first, because it sets the preferences, the context and the header values
 * that the senders and store methods read.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.LoginActivity;
import obvetra.application.evvolin.LoginIntroActivity;
import obvetra.application.evvolin.ModeChangeActivity;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Auth.SignInProviderParams;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.net.SimpleMultipartEntity;
import obvetra.application.evvolin.widget.WidgetDataHelper;

public class BackendApi {
    private static final String TAG = "BackendApi";
    /**
     * Name of the private preferences file that init opens; every store method below reads and
     * writes this file.
     */
    public static final String PREF_NAME = "evvolin_pref";
    /**
     * Key holding the session token. httpRequest writes it from a Set-Cookie header, and each
     * sender reads it when building a request.
     */
    static final String PREF_KEY_ACCESS_TOKEN = "pref_key_access_token";
    /**
     * Key holding the epoch millis of the last putAccessTokenToStore call.
     * clearAccessTokenFromStore leaves it in place; only clearAccessTokenUpdateTime removes it.
     */
    static final String PREF_KEY_ACCESS_TOKEN_UPDATED_TIME = "pref_key_access_token_updated_time";
    /**
     * Null until init runs. The get, put and contains helpers check for null, but the token-time
     * and clear methods use it directly and throw if init has not run.
     */
    private static SharedPreferences sharedPreferences;

    public static final boolean IS_TEST_USER_ACCESSTOKEN = false;
    public static final String ACCESSTOKEN_TEMP = "";

    /**
     * Context given to init. httpRequest skips its connectivity check while this is null, and the
     * toasts and analytics events here use it.
     */
    private static Context sContext;
    /**
     * Error code that uploadLegacyDbFile puts into its BackendError when httpUpload does not come
     * back OK.
     */
    public static final String ERROR_CODE_CLIENT_NETWORK_ERROR = "ERROR_CODE_CLIENT_NETWORK_ERROR";
    public static final String ERROR_CODE_CLIENT_INVALID_INPUT_ERROR = "ERROR_CODE_CLIENT_INVALID_INPUT_ERROR";
    public static final String ERROR_CODE_RCV_DATA_NOT_INVALID = "ERROR_CODE_RCV_DATA_NOT_INVALID";

    /**
     * Upload type that makes httpUpload send the bytes as a JPEG part; any other type is sent as a
     * database part.
     */
    public static final String UPLOAD_TYPE_IMAGE = "image";
    /**
     * Types accepted by uploadLegacyDbFile(String, byte[]) to choose an endpoint; any other value
     * makes it return early.
     */
    public static final String LEGACY_DB_TYPE_ACTIVITY = "activity";
    public static final String LEGACY_DB_TYPE_DIARY = "diary";
    /**
     * Type that uploadLegacyDbFile passes to httpUpload, which sends it through the database-part
     * branch.
     */
    public static final String UPLOAD_TYPE_SQLITE = "legacy_db";

    static final String API_VERSION = "v1";

    static final String API_BASE_SERVER_URL = "https://api.service.example";
    static final String API_BASE_SERVER_AND_VERSION_URL = "https://api.service.example/v1";
    static final String API_IMAGE_SERVER_URL = "https://api.service.example:8889";
    static final String API_DATA_EXPORT_SERVER_URL = "https://api.service.example:5200";


    /**
     * Targets of uploadLegacyDbFile for the activity and diary types. Like every httpUpload URL,
     * toBackendUrl may move them to another host.
     */
    static final String UPLOAD_LEGACY_ACTIVITY_DB_ENDPOINT = "https://api.service.example/upload/client/db/activity";
    static final String UPLOAD_LEGACY_DIARY_DB_ENDPOINT = "https://api.service.example/upload/client/db/diary";

    /**
     * Java system property naming the backend address, e.g. "http://127.0.0.1:18080". When it is
     * set, every request of httpRequest, httpUpload and httpDownload goes to that scheme, host and
     * port instead of the coded one, keeping the path and query.
     */
    public static final String BACKEND_URL_PROPERTY = "evvolin.backend.url";

    static String toBackendUrl(String codedUrl) {
        String backendUrl = System.getProperty(BACKEND_URL_PROPERTY);
        if (TextUtils.isEmpty(backendUrl) || codedUrl == null) {
            return codedUrl;
        }
        try {
            URL coded = new URL(codedUrl);
            URL backend = new URL(backendUrl);
            return new URL(backend.getProtocol(), backend.getHost(), backend.getPort(), coded.getFile()).toString();
        } catch (MalformedURLException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return codedUrl;
        }
    }

    /**
     * Method names that httpRequest compares with equals. Only GET suppresses the request body and
     * adds the no-cache header.
     */
    static final String GET = "GET";
    static final String POST = "POST";
    static final String PUT = "PUT";
    static final String DELETE = "DELETE";
    /**
     * Cookie name that carries the session token. AUTH_COOKIE_EQ is the prefix sent in the Cookie
     * header and also the prefix matched at the start of Set-Cookie.
     */
    static final String AUTH_COOKIE = "token";
    public static final String AUTH_COOKIE_EQ = AUTH_COOKIE + "=";

    /**
     * Header values sent on every httpRequest, httpUpload and httpDownload call. The version code,
     * device id and language keep these placeholder defaults until init overwrites them, so any
     * request made before init sends the placeholders.
     */
    private static class AndroidPlatform {
        public static String name = "android";
        public static String version = android.os.Build.VERSION.RELEASE;
        public static String sdkVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
        public static String appVersionCode = "-1";
        public static String udid = "-1";
        public static String lang = "unknown";
        /**
         * Sent as Accept-Encoding. Each sender wraps the response stream in GZIPInputStream only
         * when the server answers with Content-Encoding gzip.
         */
        public static String acceptEncoding = "gzip";
        public static String userAgent = "Android " + android.os.Build.MODEL;
    }

    /**
     * Client-side result codes that httpRequest writes into HttpResult.errorCode; the other
     * senders use raw HTTP status codes instead.
     */
    public enum ClientError {
        OK(0, "OK."),
        UNKNOWN_ERROR(-1, "Unknown Error."),
        NETWORK_DISCONNECTED(-10, "Network is not available."),
        NETWORK_IO_ERROR(-11, "Error while using network."),
        HTTP_RESPONSE_ERROR(-12, "HTTP Response Error.")
                ;

        private final int code;
        private final String message;

        ClientError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Joins the code and the message; for example, NETWORK_DISCONNECTED prints "-10: Network
         * is not available.".
         */
        @Override
        public String toString() {
            return code + ": " + message;
        }
    }

    /**
     * Server error codes that handleGeneralError matches to decide whether it shows a dialog, a
     * toast or a screen, or leaves the error to the caller.
     */
    public static class ResponseErrorCode {
        public static final String EXPIRED_TOKEN = "EXPIRED_TOKEN";
        public static final String INVALID_TOKEN = "INVALID_TOKEN";

        public static final String APP_FAULT = "APP_FAULT";
        public static final String API_DEPRECATED = "API_DEPRECATED";
        public static final String NOT_PERMITTED = "NOT_PERMITTED";
        public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
        public static final String INVALID_REQUEST_HEADER = "INVALID_REQUEST_HEADER";

        // 사용자 계정 관련
        public static final String INCORRECT_PASSWORD = "INCORRECT_PASSWORD";
        public static final String NO_EXIST_THREAD = "NO_EXIST_THREAD";
        public static final String NOT_AVAILABLE_EMAIL = "NOT_AVAILABLE_EMAIL";
        public static final String INVALID_EMAIL_ACCOUNT = "INVALID_EMAIL_ACCOUNT";
        public static final String HAS_NO_EMAIL = "HAS_NO_EMAIL";
        public static final String UNABLE_TO_CHANGE_PASSWORD = "UNABLE_TO_CHANGE_PASSWORD";
        public static final String ALREADY_EXIST_ACCOUNT = "ALREADY_EXIST_ACCOUNT";

        // 아기 관련
        public static final String BABY_EXIST = "BABY_EXIST";
        public static final String HAS_NO_BORN_DATA = "HAS_NO_BORN_DATA";

        // 연동 관련
        public static final String CODE_EXPIRED = "CODE_EXPIRED";
        public static final String CODE_INVALID = "CODE_INVALID";
        public static final String CODE_TRY_LIMIT = "CODE_TRY_LIMIT";
        public static final String CODE_RETRY_WARNING = "CODE_RETRY_WARNING";
        public static final String ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION = "ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION";
        public static final String PASSWORD_TRY_LIMIT = "PASSWORD_TRY_LIMIT";
        public static final String NOT_REGISTERED_ACCOUNT = "NOT_REGISTERED_ACCOUNT";
        public static final String CANNOT_INVITE_FOR_ONESELF = "CANNOT_INVITE_FOR_ONESELF";
        public static final String CANCELED_RELATION = "CANCELED_RELATION";
        public static final String PERMISSION_ERROR = "PERMISSION_ERROR";
        public static final String ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT = "ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT";
    }

    /**
     * Secondary codes an error can carry. authErrorDialog passes a BackendError's extra code,
     * together with its main code, to the message lookup.
     */
    public static class ResponseErrorExtraCode {
        public static final String EXIST_IN_EMAIL_ACCOUNT = "EXIST_IN_EMAIL_ACCOUNT";
        public static final String EXIST_IN_SNS_APPLE_ACCOUNT = "EXIST_IN_SNS_APPLE_ACCOUNT";
        public static final String EXIST_IN_SNS_GOOGLE_ACCOUNT = "EXIST_IN_SNS_GOOGLE_ACCOUNT";
        public static final String EXIST_IN_SNS_FACEBOOK_ACCOUNT = "EXIST_IN_SNS_FACEBOOK_ACCOUNT";
        public static final String EXIST_IN_SNS_NAVER_ACCOUNT = "EXIST_IN_SNS_NAVER_ACCOUNT";
    }

    /**
     * Reports only whether an active network says it is connected. getActiveNetworkInfo returns
     * null when there is no active network, and that counts as disconnected. A true result does
     * not prove the backend is reachable.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Downloads with GET and no body, because the three-argument form chooses GET whenever
     * postData is null or empty.
     */
    static HttpResult httpDownload(String baseUrl, File targetFile) {
        return httpDownload(baseUrl, null, targetFile);
    }

    /**
     * Sends fileBytes as a single multipart part and returns the raw response. errorCode is 0 on
     * HTTP 200, the raw HTTP status on any other code, and -1 on any exception, with the exception
     * message in errorMessage. body is filled only on a 200 response.
     */
    static HttpResult httpUpload(String baseUrl, String type, String token,
                                        String method, byte[] fileBytes) {
        Log.d(TAG, "httpUpload " + method + " " + baseUrl);
        Util.addLogForCrash("httpUpload " + method + " " + baseUrl);

        HttpURLConnection connection = null;

        HttpResult output = new HttpResult();

        long dummy = System.currentTimeMillis();
        Log.d(TAG, "dummy " + dummy);
        // Start time for the elapsed-milliseconds log line written just before returning.
        long t = System.currentTimeMillis();
        try {
            // toBackendUrl may change the scheme, so the cast to HttpsURLConnection happens only
            // when the final URL is https.
            URL url = new URL(toBackendUrl(baseUrl));
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                connection = https;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("User-Agent", AndroidPlatform.userAgent);
            connection.setRequestProperty("bt-pf", AndroidPlatform.name);
            connection.setRequestProperty("bt-pf-ver", AndroidPlatform.version);
            connection.setRequestProperty("bt-app-ver", AndroidPlatform.appVersionCode);
            connection.setRequestProperty("bt-udid", AndroidPlatform.udid);
            connection.setRequestProperty("bt-lang", AndroidPlatform.lang);
            connection.setRequestProperty("Accept-Encoding", AndroidPlatform.acceptEncoding);

            // The Cookie header is set only when a token is stored. Before login, or after
            // clearAccessTokenFromStore, the request goes out without it.
            String accessToken = getAccessTokenFromStore();
            if (accessToken != null) {
                connection.setRequestProperty("Cookie", AUTH_COOKIE_EQ + accessToken);
                Log.d(TAG, "set Cookie for token");
            }

            connection.setDoOutput(true);

            connection.setDoInput(true);
            // Allows 17 s to connect and 25 s for each read. A timeout raises an exception that
            // lands in the catch below with errorCode -1.
            connection.setConnectTimeout(17000);
            connection.setReadTimeout(25000);
            connection.setRequestMethod(method);

            SimpleMultipartEntity reqEntity = new SimpleMultipartEntity();
            // Image uploads go as part "data" named image.jpg. Everything else, including the
            // legacy database type, goes as part "db" named evvolin.db.
            if (UPLOAD_TYPE_IMAGE.equals(type)) {
                reqEntity.addPart("data", "image.jpg", fileBytes, "image/jpg");
            } else {
                reqEntity.addPart("db", "evvolin.db", fileBytes, "binary/octet-stream");
            }

            Log.d(TAG, "Content-Type: " + reqEntity.getContentType().getValue());
            Log.d(TAG, "Content-length: " + reqEntity.getContentLength() + "");
            // The headers come from the entity, so the content type and length match what writeTo
            // sends. They must be set before getOutputStream opens the body.
            connection.setRequestProperty("Content-Type", reqEntity.getContentType().getValue());
            connection.setRequestProperty("Content-length", reqEntity.getContentLength() + "");
            OutputStream os = connection.getOutputStream();
            try {
                reqEntity.writeTo(os);
                os.flush();
            } finally {
                os.close();
            }

            // 데이터 받기
            int responseCode = connection.getResponseCode();
            // getResponseCode completes the request if needed and waits for the status line before
            // this comparison.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for httpUpload " + method + " " + baseUrl);
                output.isOK = true;
                output.errorCode = 0;

                InputStream is = null;
                // Decompresses only when the server labels the body gzip; sending the
                // Accept-Encoding header does not by itself change the stream.
                if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // Copies the whole body into memory in 1 KB chunks until read returns -1, then
                // decodes it with the platform default charset.
                while ((len = is.read(buf, 0, 1024)) != -1) {
                    baos.write(buf, 0, len);
                }
                byte[] data = baos.toByteArray();
                String body = new String(data);

                output.body = body;
                is.close();
                connection.disconnect();
            } else {
                // A non-200 answer leaves body null and puts the HTTP status, for example 413,
                // into errorCode.
                output.isOK = false;
                output.errorCode = responseCode;
                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for httpUpload " + method + " " + baseUrl);
            }
        } catch (Exception e) {
            // Any exception, from a bad URL to a timeout, gives errorCode -1. The connection is
            // disconnected here, while the 200 branch disconnects it itself.
            Util.addLogForCrash("Exception for httpUpload " + method + " " + baseUrl);
            output.isOK = false;
            output.errorCode = -1;
            output.errorMessage = e.getMessage();
            Log.e(TAG, Log.getStackTraceString(e));
            if (connection != null) {
                connection.disconnect();
            }
        }

        long t_ = System.currentTimeMillis();
        Log.d(TAG, "time:" + (t_ - t));

        return output;
    }

    /**
     * Streams the response into targetFile instead of into memory. On 200, body holds the file's
     * absolute path. On any other status, errorCode holds the status and body holds the Error-Code
     * header value, or an empty string if there is none. On an exception, errorCode is -1 and body
     * stays null.
     */
    static HttpResult httpDownload(String baseUrl, String postData, File targetFile) {
        Log.d(TAG, "httpDownload " + baseUrl + " to " + targetFile.getAbsolutePath());
        Util.addLogForCrash("httpDownload " + baseUrl);

        HttpURLConnection connection = null;

        HttpResult output = new HttpResult();

        long dummy = System.currentTimeMillis();
        Log.d(TAG, "dummy " + dummy);
        long t = System.currentTimeMillis();
        try {
            URL url = new URL(toBackendUrl(baseUrl));
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                connection = https;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("User-Agent", AndroidPlatform.userAgent);
            connection.setRequestProperty("bt-pf", AndroidPlatform.name);
            connection.setRequestProperty("bt-pf-ver", AndroidPlatform.version);
            connection.setRequestProperty("bt-app-ver", AndroidPlatform.appVersionCode);
            connection.setRequestProperty("bt-udid", AndroidPlatform.udid);
            connection.setRequestProperty("bt-lang", AndroidPlatform.lang);
            connection.setRequestProperty("Accept-Encoding", AndroidPlatform.acceptEncoding);

            String accessToken = getAccessTokenFromStore();
            if (accessToken != null) {
                connection.setRequestProperty("Cookie", AUTH_COOKIE_EQ + accessToken);
                Log.d(TAG, "set Cookie for token");
            }

            connection.setDoInput(true);

            connection.setConnectTimeout(17000);
            connection.setReadTimeout(25000);

            // A null or empty postData makes a GET with no body; any other value is POSTed as
            // UTF-8 text.
            if(TextUtils.isEmpty(postData)) {
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
            } else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                // The writer and the stream are both closed before getResponseCode, which then
                // completes the request.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();
            }
            // 데이터 받기
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for httpDownload " + baseUrl);
                output.isOK = true;
                output.errorCode = 0;

                // getContentLength gives -1 when the server sends no length. The value only feeds
                // the progress log line.
                long size = connection.getContentLength();
                Log.d(TAG, "File size = " + size);

                InputStream is;
                if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }

                // Any earlier file at this path is deleted and recreated empty, so a download that
                // fails from here on leaves a partial or empty file, not the old content.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                targetFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(targetFile);

                try {
                    byte[] buff=new byte[1024];
                    long downloaded=0;
                    int byteRead;
                    while((byteRead = is.read(buff)) != -1){
                        downloaded += byteRead;
                        // Logs downloaded * 100 / size; for example, 512 of 2048 bytes logs 25.
                        Log.d(TAG, downloaded *100/size + " % downloaded");
                        fos.write(buff,0, byteRead);
                    }
                } finally {
                    // Both streams are closed even if a read or write fails; the exception then
                    // reaches the outer catch with errorCode -1.
                    fos.close();
                    is.close();
                }

                // body is set to the path only if the file still exists after writing.
                if (targetFile.exists()) {
                    output.body = targetFile.getAbsolutePath();
                }
            } else {
                output.isOK = false;
                output.errorCode = responseCode;
                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for httpDownload " + baseUrl);
                // Scans every header for the exact key Error-Code; if that key appears more than
                // once, the last entry's first value wins.
                Map<String, List<String>> map = connection.getHeaderFields();
                String errorCode = "";
                for(Map.Entry<String, List<String>> entry : map.entrySet()) {
                    if("Error-Code".equals(entry.getKey())) {
                        errorCode = entry.getValue().get(0);
                    }
                    Log.d(TAG, "Key : " + entry.getKey() + " ,Value : " + entry.getValue());
                }
                output.body = errorCode;
            }
        } catch (Exception e) {
            Util.addLogForCrash("Exception for httpDownload " + baseUrl);
            output.isOK = false;
            output.errorCode = -1;
            output.errorMessage = e.getMessage();
            Log.e(TAG, Log.getStackTraceString(e));
            if (connection != null) {
                connection.disconnect();
            }
        }

        long t_ = System.currentTimeMillis();
        Log.d(TAG, "time:" + (t_ - t));

        return output;
    }

    /**
     * Logs an analytics event when a response gave no token (null) or a token containing a comma.
     * httpRequest passes the raw Set-Cookie header as baseUrl, so the cookie_string parameter
     * holds that header. The event name embeds url, as in "WrongToken_" + url + "_by_null".
     */
    static void addInvalidTokenEventTracking(String tokenValue, String baseUrl, String extra_tag, String url) {
        // Sign-in, sign-up, email validation, password mail and two count or notification URLs are
        // matched by substring and never reported. A null url skips this filter and can still be
        // reported.
        if (url != null) {
            boolean skip = false;

            if ((url.contains("https://api.service.example/v1/auth/validation/email")) ||
                    (url.contains("/auth/signin/")) ||
                    (url.contains("/auth/signup/")) ||
                    url.contains("https://api.service.example/v1/users/password/mail")) {
                skip = true;
            } else if ((url.contains("https://api.service.example/ext/count/activity")) ||
                    url.contains("https://s3-us-west-2.amazonaws.com/evvolin-notification/evvolin_notification.json")) {
                skip = true;
            }

            if (skip == true) {
                Log.d(TAG, "Skip tracking invalid token event: " + url);
                return;
            }
        }
        
        // httpRequest passes tokenValue null whenever the response has no Set-Cookie starting with
        // token=. So every such OK response to a URL not skipped above logs a _by_null event.
        if (tokenValue == null) {
            Bundle params = new Bundle();
            params.putString("api", extra_tag);
            params.putString("end_point", url);
            params.putString("reason", "null");
            params.putString("cookie_string", " " + baseUrl);

            String event_name = "WrongToken_" + url + "_by_null";

            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent(event_name, params);
        } else if (tokenValue.contains(",")) {
            Bundle params = new Bundle();
            params.putString("api", extra_tag);
            params.putString("end_point", url);
            params.putString("reason", "comma");
            params.putString("cookie_string", " " + baseUrl);

            String event_name = "WrongToken_" + url + "_by_comma";

            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent(event_name, params);
        }
    }

    /**
     * Main sender for API calls. It attaches the device headers and the stored token cookie,
     * writes postData for non-GET methods, and on HTTP 200 stores any new token from Set-Cookie
     * and returns the body as text. errorCode uses ClientError codes: 0 on 200, -12 on any other
     * status (with the status in errorMessage), -11 on IOException, and -1 on any other exception.
     */
    static HttpResult httpRequest(String baseUrl, String postData, String method) {
        Log.d(TAG, "httpRequest " + method + " " + baseUrl);
        Log.d(TAG, "httpRequest " + method + " " + baseUrl + " body:\n" + postData);

        // The crash log gets the URL without its query; for example, ".../v1/babies?since=5" is
        // logged as ".../v1/babies". The debug log above keeps the full URL.
        if (baseUrl.length() > 0 && baseUrl.contains("?")) {
            Util.addLogForCrash("httpRequest " + method + " " + baseUrl.substring(0, baseUrl.indexOf("?")));
        } else {
            Util.addLogForCrash("httpRequest " + method + " " + baseUrl);
        }

        HttpURLConnection connection = null;

        HttpResult output = new HttpResult();

        // 네트워크가 없어도 요청은 그대로 시도함
        if ((sContext != null) && !isNetworkConnected(sContext)) {
            // This only logs and presets the error. The request below still runs, and each outcome
            // overwrites these fields.
            output.isOK = false;
            output.errorCode = ClientError.NETWORK_DISCONNECTED.getCode();
            output.errorMessage = ClientError.NETWORK_DISCONNECTED.getMessage();
            Log.e(TAG, "Error: " + ClientError.NETWORK_DISCONNECTED.toString());
        }

        // Login id read before the request; it is compared with the id read after the response to
        // decide whether a received token may be stored.
        String originShortId = Auth.getLoginIdFromStore();

        long dummy = System.currentTimeMillis();
        Log.d(TAG, "dummy " + dummy);
        long t = System.currentTimeMillis();
        try {
            URL url = new URL(toBackendUrl(baseUrl));
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                connection = https;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("User-Agent", AndroidPlatform.userAgent);
            connection.setRequestProperty("bt-pf", AndroidPlatform.name);
            connection.setRequestProperty("bt-pf-ver", AndroidPlatform.version);
            connection.setRequestProperty("bt-app-ver", AndroidPlatform.appVersionCode);
            connection.setRequestProperty("bt-udid", AndroidPlatform.udid);
            connection.setRequestProperty("bt-lang", AndroidPlatform.lang);
            connection.setRequestProperty("Accept-Encoding", AndroidPlatform.acceptEncoding);


            String accessToken = getAccessTokenFromStore();
            if (accessToken != null) {
                connection.setRequestProperty("Cookie", AUTH_COOKIE_EQ + accessToken);
                Log.d(TAG, "set Cookie for token");
            }

            // Only GET gets Cache-Control: no-cache, and a GET never sends a body even if postData
            // is given.
            if (GET.equals(method)) {
                connection.addRequestProperty("Cache-Control", "no-cache");
            }

            connection.setDoInput(true);
            connection.setConnectTimeout(17000);
            connection.setReadTimeout(25000);
            connection.setRequestMethod(method);
            // The body bytes use the platform default charset. A null postData sends a non-GET
            // request with no body.
            if (!GET.equals(method) && postData != null) {
                Log.d(TAG, " body:" + postData);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(postData.getBytes());
                os.flush();
                os.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for httpRequest " + method + " " + baseUrl);
                output.isOK = true;
                output.errorCode = ClientError.OK.getCode();
                output.errorMessage = ClientError.OK.getMessage();

                String tokenValue = null;
                // getHeaderField returns only the last Set-Cookie header, and only a header
                // starting with token= is read. For "token=abc123; Path=/; HttpOnly", cookieValue
                // is "abc123; Path=/; HttpOnly", semi is 6, and tokenValue becomes "abc123".
                String cookieString = connection.getHeaderField("Set-Cookie");
                Log.d(TAG, "cookieString received: " + (cookieString != null));
                if ((cookieString != null) && cookieString.startsWith(AUTH_COOKIE_EQ)) {
                    String cookieValue = cookieString.substring(AUTH_COOKIE_EQ.length());
                    int semi = cookieValue.indexOf(";");
                    if (semi > -1) {
                        tokenValue = cookieValue.substring(0, semi);
                    } else {
                        tokenValue = cookieValue;
                    }

                    if (cookieValue.length() > 0) {
                        Log.d(TAG, "tokenValue received");
                        // The new token is returned to the caller in output.token even when it is
                        // not stored below.
                        output.token = tokenValue;
                        String newShortId = Auth.getLoginIdFromStore();
                        // If the stored login id changed while this request was in flight (both
                        // reads non-null and different), the token is not stored, which leaves the
                        // newer login's token in place. A TokenChanged event records both ids.
                        if ((originShortId != null) &&
                                (newShortId != null) &&
                                (originShortId.equals(newShortId) == false)) {
                            Log.d(TAG, "TEST!!! " + baseUrl + ": " + originShortId + " -> " + newShortId + ", Skip updating token because shortId is changed!");
                            Bundle params = new Bundle();
                            params.putString("userId", originShortId + "->" + newShortId);
                            params.putString("end_point", baseUrl);
                            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("TokenChanged", params);
                        } else {
                            putAccessTokenToStore(tokenValue);
                        }
                    }
                }
                // Runs on every 200 response, whether or not a token cookie came back.
                addInvalidTokenEventTracking(tokenValue, cookieString, "httpRequest", baseUrl);

                InputStream is = null;
                if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf, 0, 1024)) != -1) {
                    baos.write(buf, 0, len);
                }
                byte[] data = baos.toByteArray();
                String body = new String(data);

                output.body = body;

            } else {
                // A non-200 answer carries no body; the status appears only inside errorMessage,
                // for example "HttpResponseError: 401".
                output.isOK = false;
                output.errorCode = ClientError.HTTP_RESPONSE_ERROR.getCode();
                output.errorMessage = "HttpResponseError: " + responseCode;
                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for httpRequest " + method + " " + baseUrl);
            }
        } catch (IOException e) {
            // IOException is caught before Exception, so timeouts, refused connections and
            // malformed URLs (MalformedURLException is an IOException) map to NETWORK_IO_ERROR
            // rather than UNKNOWN_ERROR.
            Util.addLogForCrash("IOException for httpRequest " + method + " " + baseUrl);
            output.isOK = false;
            output.errorCode = ClientError.NETWORK_IO_ERROR.getCode();
            output.errorMessage = ClientError.NETWORK_IO_ERROR.getMessage();
            Log.e(TAG, "IOException: " + e);
        } catch (Exception e) {
            Util.addLogForCrash("Exception for httpRequest " + method + " " + baseUrl);
            output.isOK = false;
            output.errorCode = ClientError.UNKNOWN_ERROR.getCode();
            output.errorMessage = ClientError.UNKNOWN_ERROR.getMessage();
            Log.e(TAG, "Exception: " + e);
        } finally {
            // The connection is always released here, after the body has been read or the failure
            // recorded.
            if (connection != null) {
                connection.disconnect();
            }
        }

        long t_ = System.currentTimeMillis();
        Log.d(TAG, "httpRequest() time:" + (t_ - t));

        return output;
    }

    /**
     * Unlike httpRequest, it calls baseUrl as given, without toBackendUrl, and sends only an
     * Authorization Bearer header built from the stored token. It skips the device headers and all
     * cookie handling, and reports the raw HTTP status in errorCode, or -1 with the exception
     * message on failure.
     */
    static HttpResult httpRequestForNaver(String baseUrl, String postData, String method) {
        Log.d(TAG, "httpRequestForCommon " + method + " " + baseUrl);
        Util.addLogForCrash("httpRequestForCommon " + method);

        HttpURLConnection connection = null;
        HttpResult output = new HttpResult();

        long dummy = System.currentTimeMillis();
        Log.d(TAG, "dummy " + dummy);
        long t = System.currentTimeMillis();
        try {
            URL url = new URL(baseUrl);
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                connection = https;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setRequestProperty("Authorization", "Bearer " + getAccessTokenFromStore());

            connection.setConnectTimeout(17000);
            connection.setReadTimeout(25000);
            connection.setRequestMethod(method);
            // Same body rule as httpRequest: only non-GET methods with a non-null postData write
            // bytes.
            if (!GET.equals(method) && postData != null) {
                Log.d(TAG, " body:" + postData);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(postData.getBytes());
                os.flush();
                os.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Util.addLogForCrash("OK for httpRequestForCommon " + method);
                output.isOK = true;
                output.errorCode = 0;

                InputStream is = null;
                if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf, 0, 1024)) != -1) {
                    baos.write(buf, 0, len);
                }
                byte[] data = baos.toByteArray();
                String body = new String(data);

                output.body = body;
                is.close();
                connection.disconnect();
            } else {
                output.isOK = false;
                output.errorCode = responseCode;

                Log.e(TAG, "HTTP NOT_OK! responseCode=" + responseCode);
                Util.addLogForCrash("NOT_OK for httpRequestForCommon " + method);
            }
        } catch (Exception e) {
            Util.addLogForCrash("Exception for httpRequestForCommon " + method);
            output.isOK = false;
            output.errorCode = -1;
            output.errorMessage = e.getMessage();
            Log.e(TAG, Log.getStackTraceString(e));
            if (connection != null) {
                connection.disconnect();
            }
        }

        long t_ = System.currentTimeMillis();
        Log.d(TAG, "time:" + (t_ - t));

        return output;
    }

    /**
     * Must run before any request or store call. It opens the preferences file, keeps the context,
     * fills in the header values that AndroidPlatform holds at defaults, and then initialises each
     * manager with the same context.
     */
    public static void init(@NonNull Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Kept for toasts, analytics events and the connectivity check in httpRequest. The static
        // field holds this context for as long as the process lives.
        sContext = context;
        try {
            // If the package lookup fails, the version code header stays "-1".
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            AndroidPlatform.appVersionCode = Integer.toString(pkgInfo.versionCode);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, Log.getStackTraceString(nnfe));
        }

        // Locale.toString gives values such as "en_US", which is sent as the bt-lang header.
        AndroidPlatform.lang = context.getResources().getConfiguration().locale.toString();
        AndroidPlatform.udid = Util.getDeviceUUID(context);
        Log.d(TAG, "udid = " + AndroidPlatform.udid);

        StatusCheckManager.init(context);
        BabyListManager.init(context);
        ActivityRecordSyncManager.init(context);
        BabyApiManager.init(context);
        DiaryRecordSyncManager.init(context);
        VaccineRecordSyncManager.init(context);
        QuickNoteRecordSyncManager.init(context);
        UserSyncManager.init(context);
        AccountSyncManager.init(context);
    }

    static public void connectSsl() {
    }

    /**
     * Returns false before init, as well as when the key is missing.
     */
    public static boolean containsKeyInStore(String key) {
        return sharedPreferences != null && sharedPreferences.contains(key);
    }

    public static void putStringToStore(String key, String string) {
        // Empty keys and calls made before init are refused with only a log line. apply writes to
        // disk in the background, but getStringFromStore sees the new value immediately.
        if (sharedPreferences != null && !TextUtils.isEmpty(key)) {
            sharedPreferences.edit().putString(key, string).apply();
        } else {
            Log.e(TAG, "setStringToStore error!");
        }
    }

    public static String getStringFromStore(String key) {
        String string = null;
        // Returns null when the key is absent or when init has not run.
        if (sharedPreferences != null) {
            string = sharedPreferences.getString(key, null);
        } else {
            Log.e(TAG, "getStringFromStore error!");
        }
        return string;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAccessTokenFromStore() {
        return getStringFromStore(PREF_KEY_ACCESS_TOKEN);
    }

    /**
     * Stores the token and stamps the current epoch millis under the update-time key. Unlike
     * putStringToStore, this throws before init because it uses sharedPreferences directly.
     */
    static public void putAccessTokenToStore(String string) {
        putStringToStore(PREF_KEY_ACCESS_TOKEN, string);
        sharedPreferences.edit().putLong(PREF_KEY_ACCESS_TOKEN_UPDATED_TIME, System.currentTimeMillis()).apply();
        Log.d(TAG, "putAccessTokenToStore");
    }

    /**
     * Removes only the token; its update time stays until clearAccessTokenUpdateTime is called.
     */
    public static void clearAccessTokenFromStore() {
        sharedPreferences.edit().remove(PREF_KEY_ACCESS_TOKEN).apply();
    }

    public static void clearAccessTokenUpdateTime() {
        sharedPreferences.edit().remove(PREF_KEY_ACCESS_TOKEN_UPDATED_TIME).apply();
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Seven days in milliseconds: 1 * 24 * 60 * 60 * 1000 * 7 = 604,800,000, which still fits in
     * int arithmetic before widening to long.
     */
    private static final long INTERVAL_MILLIS_FOR_FORCE_TOKEN_CHECK = 1 * 24 * 60 * 60 * 1000 * 7;

    /**
     * Returns 0 when no token time has been stored since the key was last cleared. The log line
     * formats the value through EvvoLinUtils using the stored context.
     */
    public static long getAccessTokenUpdateTime() {
        long updatedTime = sharedPreferences.getLong(PREF_KEY_ACCESS_TOKEN_UPDATED_TIME, 0);
        Log.d(TAG, "getAccessTokenUpdateTime: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(BackendApi.getContext(), updatedTime));
        return updatedTime;
    }

    public static String getDeviceToken() {
        String token = "test-device-token-string"; // TODO - 실제 fcm 토큰 값 얻어야함
        return token;
    }

    public static boolean handleGeneralError(Activity activity, BackendError backendError) {
        return handleGeneralError(activity, backendError, null);
    }

    /**
     * Returns true when it has shown something itself: the relation screen for CANCELED_RELATION,
     * a dialog for token and permission errors, or a long toast for the account-form errors. It
     * returns false for a null error, for the codes left to the caller, and for any unknown code.
     * Except for CANCELED_RELATION, the listener is either called here or handed to the dialog
     * helper.
     */
    public static boolean handleGeneralError(Activity activity, BackendError backendError, OnGeneralErrorCompleteListener l) {
        if (backendError == null) {
            if (l != null) {
                l.handleErrorComplete(null);
            }
            return false;
        }

        String error_code = backendError.getCode();

        // Every non-empty code except the literal UNKNOWN_ERROR_CODE is logged as an analytics
        // event named API_ERROR_ plus the code. For INVALID_TOKEN, the event also records whether
        // the stored token contains a comma.
        if (!TextUtils.isEmpty(error_code) && ("UNKNOWN_ERROR_CODE".equals(error_code) == false)) {
            Bundle errorParams = new Bundle();
            errorParams.putString("error_code", error_code);
            if (BackendApi.ResponseErrorCode.INVALID_TOKEN.equals(error_code)) {
                // 혹시 토큰값에 comma가 있나 확인
                String tokenString = BackendApi.getAccessTokenFromStore();
                if (TextUtils.isEmpty(tokenString) == false) {
                    if (tokenString.contains(",")) {
                        errorParams.putString("token_has_comma", "true");
                    } else {
                        errorParams.putString("token_has_comma", "false");
                    }
                }
            }
            FirebaseAnalytics.getInstance(BackendApi.getContext()).logEvent("API_ERROR_" + error_code, errorParams);
        }

        boolean handling = false;
        if (ResponseErrorCode.CANCELED_RELATION.equals(error_code)) {
            Util.showDeleteRelationConfirmActivity(activity);
            handling = true;
        } else if (ResponseErrorCode.APP_FAULT.equals(error_code) ||
                ResponseErrorCode.API_DEPRECATED.equals(error_code) ||
                ResponseErrorCode.NOT_PERMITTED.equals(error_code) ||
                ResponseErrorCode.INVALID_PARAMETER.equals(error_code) ||
                ResponseErrorCode.INVALID_REQUEST_HEADER.equals(error_code) ||
                ResponseErrorCode.ALREADY_EXIST_ACCOUNT.equals(error_code)) {
            // 호출한 쪽에서 처리
        } else if (ResponseErrorCode.EXPIRED_TOKEN.equals(error_code) ||
                ResponseErrorCode.INVALID_TOKEN.equals(error_code)) {
            Util.showErrorDefaultDialog(activity, backendError.getCode(), backendError.getErrorMessage(activity), l);
            handling = true;
        } else if (ResponseErrorCode.PERMISSION_ERROR.equals(error_code)) {
            Util.showNeedSyncBabyDialog(activity, l);
            handling = true;
        } else if (ResponseErrorCode.INCORRECT_PASSWORD.equals(error_code) ||
                ResponseErrorCode.NOT_AVAILABLE_EMAIL.equals(error_code) ||
                ResponseErrorCode.INVALID_EMAIL_ACCOUNT.equals(error_code) ||
                ResponseErrorCode.UNABLE_TO_CHANGE_PASSWORD.equals(error_code)) {
            Toast.makeText(activity, backendError.getErrorMessage(activity), Toast.LENGTH_LONG).show();
            if (l != null) {
                l.handleErrorComplete(error_code);
            }
            handling = true;
        }

        // Covers the caller-handled and unknown codes. The branches that set handling to true have
        // already called the listener, passed it to a dialog helper, or, for CANCELED_RELATION,
        // not used it.
        if (!handling && (l != null)) {
            l.handleErrorComplete(error_code);
        }

        return handling;
    }

    public static void defaultCheckErrorDialog(Activity activity, BackendError backendError) {
        defaultCheckErrorDialog(activity, backendError, true);
    }

    /**
     * Shows a plain OK dialog only when handleGeneralError showed nothing itself. useExtraCode is
     * passed on to the error's message lookup.
     */
    public static void defaultCheckErrorDialog(Activity activity, BackendError backendError, boolean useExtraCode) {
        boolean hadHandled = BackendApi.handleGeneralError(activity, backendError);
        if (hadHandled) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        String error_message = backendError.getErrorMessage(activity, useExtraCode);
        builder.setMessage(error_message);
        builder.show();
    }

    /**
     * Same fallback as defaultCheckErrorDialog, but as a short toast. The toast uses the context
     * kept by init, while the message is resolved with the activity.
     */
    public static void defaultCheckErrorAndToast(Activity activity, BackendError backendError) {
        boolean hadHandled = BackendApi.handleGeneralError(activity, backendError);
        if (hadHandled) return;
        Toast.makeText(sContext, backendError.getErrorMessage(activity), Toast.LENGTH_SHORT).show();
    }

    /**
     * Like defaultCheckErrorDialog, but the message comes from the static lookup using the error's
     * code and extra code.
     */
    public static void authErrorDialog(Activity activity, BackendError backendError) {
        boolean hadHandled = BackendApi.handleGeneralError(activity, backendError);
        if (hadHandled) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        String error_message = BackendError.getErrorMessage(activity, backendError.getCode(), backendError.getExtra_code());
        builder.setMessage(error_message);
        builder.show();
    }

    /**
     * Counts a baby as existing when either a birthday or a due date is set; a null baby counts as
     * absent.
     */
    public static boolean isExistOldBaby(BabyProfile baby){
        if(baby == null) return false;
        String birthday = baby.getBirthday();
        String dueDate = baby.getDue_date();
        return birthday != null || dueDate != null;
    }
    /**
     * Returns 5 for an existing baby whose was_born flag is set, 4 for an existing baby without
     * it, and 1 when isExistOldBaby is false, including for a null baby.
     */
    public static int getNextActionForceLogin(BabyProfile baby){
        if(isExistOldBaby(baby)){
            if(baby.isWas_born()){
                return 5;
            }else{
                return 4;
            }
        }else{
            return 1;
        }
    }

    /**
     * Wraps an error into a new sign-in result that holds no data, so callers see a failed login.
     */
    public static BackendResult<SignInResult> makeLoginResultForForceLoginApi(BackendError error){
        BackendResult<SignInResult> loginResult = new BackendResult<SignInResult>();
        loginResult.setBackendError(error);
        return loginResult;
    }

    /**
     * 로그인 결과의 상태에 따라 유저 정보와 아기 리스트를 가져온다.
     */
    private static BackendResult<SignInResult> fetchAvailableData(BackendResult<SignInResult> backendResult, String email){
        // A failed sign-in passes through unchanged. For status "ok", the user profile is fetched
        // and the baby list refreshed; for "has_no_baby", only the profile is fetched. Any other
        // status fetches nothing and caches a profile holding just the email. A profile-fetch
        // error replaces the successful sign-in result with one carrying that error, and the
        // result of the baby-list refresh is not checked.
        if(backendResult.isOk()){
            SignInResult signInResult = backendResult.getData();
            String status = signInResult.getStatus();
            boolean doGetUserProfile = false;
            boolean doGetBabyList = false;

            if("ok".equals(status)){
                doGetUserProfile = true;
                doGetBabyList = true;
            }else if("has_no_baby".equals(status)){
                doGetUserProfile = true;
            }

            if(doGetUserProfile){
                BackendResult<UserProfileResult> userProfileResult = User.getUserProfile();
                if(userProfileResult.isOk()){
                    if(doGetBabyList){
                        BabyListManager.getInstance().refresh();
                    }
                }else{
                    BackendError error = userProfileResult.getBackendError();
                    return makeLoginResultForForceLoginApi(error);
                }
            }else{
                // 메모리에 프로필을 저장하는 부분
                UserProfile profile = User.getCurrentUserFromCache();
                if(profile == null){
                    profile = new UserProfile();
                }
                profile.setEmail(email);
                User.setCurrentUserToCache(profile);
            }
            return backendResult;
        }
        return backendResult;
    }

    /**
     * 이메일로 로그인한 뒤 로그인 상태에 맞는 정보를 가져온다.
     * @param email
     * @param password
     * @return
     */
    public static BackendResult<SignInResult> forceLoginByEmail(String email, String password){
        // Runs on the calling thread and makes several network calls, which Android forbids on the
        // main thread, so it belongs in a worker such as ForceLoginTask.
        BackendResult<SignInResult> backendResult = Auth.signInByEmail(email, password);
        return fetchAvailableData(backendResult, email);
    }

    public static BackendResult<SignInResult> forceLoginByProvider(SignInProviderParams params){
        BackendResult<SignInResult> backendResult = Auth.signInByProvider(params);
        // The email cached for a non-ok status comes from the provider params.
        return fetchAvailableData(backendResult, params.getEmail());
    }

    /**
     * execute must be called on the main thread, and each AsyncTask instance can run only once, so
     * a new task is built for every call.
     */
    public static void runForceLoginProviderTask(Activity activity, SignUpProviderParams params, ForceLoginProviderTask.OnTaskCompleted l) {
        new ForceLoginProviderTask(activity, l).execute(params);
    }

    public static void runForceLoginTask(Activity activity, String email, String password, ForceLoginTask.OnTaskCompleted l) {
        new ForceLoginTask(activity, l).execute(email, password);
    }

    /**
     * Clears the token, the cached user, baby, vaccine, notice, feedback and board data, and the
     * downloaded baby images. Activity and diary records are cleared only with withRecordData,
     * while quick notes and vaccine records are always cleared. Alarms and the app's shared
     * preferences are cleared only when their flags are set, and runCheckInBackground resets
     * StatusCheckManager first.
     */
    public static void deleteUserAndBabyDatas(Context context, boolean runCheckInBackground, boolean withRecordData, boolean clearAlarms, boolean clearSharedPreferences) {
        if (runCheckInBackground) {
            StatusCheckManager.reset();
        }
        // The token update time is not removed here.
        clearAccessTokenFromStore();
        Feedback.clearFeedbackInfoFromStore();
        Board.clearGroupFromStore();

        User.clear();
        Vaccine.clear();
        Notice.clear();
        BabyListManager.getInstance().clear();
        BabyApiManager.getInstance().clear();
        Util.deleteAllFiles(new File(ImageApi.getBabyImageDownloadDirectoryPath()), false);
        if (withRecordData) {
            ActivityRecordSyncManager.getInstance().clearActivityAndPatternCacheData();
            DiaryRecordSyncManager.getInstance().clearDiaryData();
        }
        QuickNoteRecordSyncManager.getInstance().clear();
        VaccineRecordSyncManager.getInstance().clear();
        VaccineListProvider.getInstance(context).clear();
        if (clearAlarms) {
            Util.removeAllAlarm(context);
        }
        if (clearSharedPreferences) {
            Util.removeSharedPreferences(context);
        }
        WidgetDataHelper.getInstance(context).clear();
        SettingsUtil.getInstance().initializeUnits();
    }

    /**
     * Maps the blocked, canceled and inactive statuses to their messages; any other status yields
     * an empty string.
     */
    public static String getMessageLoginStatus(Context context, String status){
        if(status.equals("blocked")){
            return context.getResources().getString(R.string.err_login_blocked);
        }else if(status.equals("canceled")){
            return context.getResources().getString(R.string.err_login_canceled);
        }else if(status.equals("inactive")){
            return context.getResources().getString(R.string.err_login_inactive);
        }
        return "";
    }

    /**
     * Called with the error code when handleGeneralError finishes, or with null when it was given
     * a null error.
     */
    public interface OnGeneralErrorCompleteListener {
        void handleErrorComplete(String error_code);
    }

    /**
     * Refreshes the baby list on a worker thread behind a sync progress dialog. A successful
     * result goes to the listener, and a failure goes to defaultCheckErrorAndToast.
     */
    public static class BabyListTask extends AsyncTask<String, Void, BackendResult<BabyProfileResult[]>> {
        private OnTaskCompleted listener;
        private Activity activity;
        private ProgressDialog dialog;
        String err = "";

        public BabyListTask(Activity activity) {
            this.activity = activity;
            // The dialog is built in the constructor, so the task has to be created on the main
            // thread.
            this.dialog = new ProgressDialog(activity);
        }

        public BabyListTask(Activity activity, OnTaskCompleted l) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(activity.getString(R.string.doing_sync));
            dialog.show();
        }

        @Override
        protected void onPostExecute(BackendResult<BabyProfileResult[]> babyListResult) {
            // Once the activity is no longer alive, nothing else runs here, so neither the
            // listener nor the error toast fires.
            if (Util.isActivityAlive(activity) == false) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                // dismiss can throw if the dialog's window is already gone; that exception is
                // ignored.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

            if (babyListResult.isOk()) {
                //BackendResult에서 error를 가지고 있지 않고 있는 경우
                //UI에서는 error에 대한 핸들링을 할 필요가 없음
                if (listener != null) {
                    listener.onBabySyncCompleted(babyListResult);
                }
            } else {
                BackendError backendError = babyListResult.getBackendError();
                defaultCheckErrorAndToast(activity, backendError);
            }
        }

        @Override
        protected BackendResult<BabyProfileResult[]> doInBackground(String... arg0) {
            // The String arguments are ignored; refresh does all the network work.
            return BabyListManager.getInstance().refresh();
        }

        public interface OnTaskCompleted {
            void onBabySyncCompleted(BackendResult backendResult);
        }
    }

    /**
     * Checks the login state on a worker thread and chooses at most one screen to open.
     * doInBackground returns false as soon as a check needs a screen and keeps that screen's
     * intent, and onPostExecute starts it on the main thread.
     */
    public static class CheckLoginTask extends AsyncTask<Void, Void, Boolean> {
        private OnTaskCompleted listener;
        private Activity activity;
        private ProgressDialog dialog;

        boolean needToRunActivity = false;
        Intent runIntent = null;

        public CheckLoginTask(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
            this.listener = null;
        }

        public CheckLoginTask(Activity activity, OnTaskCompleted l) {
            this(activity);
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(activity.getString(R.string.doing_login)); // Doing Login
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... url) {
            // The checks run in this order and stop at the first one that needs a screen: mode
            // conversion, registration, login, user profile, baby profile, then disconnected baby.
            // Listener callbacks made in this method run on the worker thread, not the main
            // thread.
            StatusCheckManager statusCheckManager = StatusCheckManager.getInstance();

            if (statusCheckManager.needConvert()) {
                needToRunActivity = true;
                runIntent = new Intent(activity, ModeChangeActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // onModeChangeStarted fires only in this branch, just before returning.
                if (listener != null) listener.onModeChangeStarted();
                return false;
            }

            if (statusCheckManager.needRegister()) {
                needToRunActivity = true;
                runIntent = new Intent(activity,LoginIntroActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return false;
            }

            if (statusCheckManager.needLogin(true)) {
                // LoginActivity
                needToRunActivity = true;
                runIntent = new Intent(activity,LoginActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return false;
            }

            // The profile is fetched once and the need is then checked again. If the fetch fails
            // or the profile is still needed, the profile screen opens on the user-profile
            // fragment.
            if (statusCheckManager.needUserProfile()) {
                BackendResult<UserProfileResult> userProfileResult = null;
                boolean error_deadline = false;
                userProfileResult = User.getUserProfile();
                if (userProfileResult.isOk()) {
                    if (statusCheckManager.needUserProfile() == false) {
                        error_deadline = false;
                    } else {
                        error_deadline = true;
                    }
                } else {
                    error_deadline = true;
                    Log.e(TAG, "getUserProfile() error while CheckLoginTask");
                }
                if (error_deadline) {
                    needToRunActivity = true;
                    runIntent = new Intent(activity, ProfileActivity.class);
                    runIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    runIntent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_USER_PROFILE);
                    return false;
                }
                if (listener != null) listener.onUserProfileCompleted(userProfileResult);
            }

            // After a refresh, a baby profile that is still needed opens the invite-code fragment.
            // Otherwise the listener gets null rather than the refresh result.
            if (statusCheckManager.needBabyProfile()) {
                BabyListManager.getInstance().refresh();
                if (statusCheckManager.needBabyProfile()) {
                    needToRunActivity = true;
                    runIntent = new Intent(activity, ProfileActivity.class);
                    runIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    runIntent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
                    return false;
                }
                if (listener != null) listener.onBabyProfilesCompleted(null);
            }

            if (statusCheckManager.needShowDisconnectBaby()) {
                needToRunActivity = true;
                runIntent = new Intent(activity, ProfileActivity.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                runIntent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_DISCONNECT_BABY);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (Util.isActivityAlive(activity) == false) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
            // false only means a screen was chosen. It is logged, and the chosen intent is started
            // just below.
            if (!result) {
                Log.e(TAG, "CheckLoginTask return Error!");
            }
            if (needToRunActivity && runIntent != null) {
                activity.startActivity(runIntent);
            }
        }

        public interface OnTaskCompleted {
            void onUserProfileCompleted(BackendResult backendResult);

            void onBabyProfilesCompleted(BackendResult backendResult);

            void onModeChangeStarted();
        }
    }

    public static void runCheckLoginTask(Activity activity) {
        runCheckLoginTask(activity, null);
    }

    public static void runCheckLoginTask(Activity activity, CheckLoginTask.OnTaskCompleted l) {
        new CheckLoginTask(activity, l).execute();
    }

    /**
     * Runs forceLoginByEmail with values[0] as the email and values[1] as the password. The
     * listener gets the result whether or not it succeeded, so showing any error is up to the
     * listener.
     */
    public static class ForceLoginTask extends AsyncTask<String, Void, BackendResult<SignInResult>> {
        private OnTaskCompleted listener;
        private Activity activity;
        private ProgressDialog dialog;

        public ForceLoginTask(Activity activity) {
            this.activity = activity;
        }

        public ForceLoginTask(Activity activity, OnTaskCompleted l) {
            this.activity = activity;
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            // The dialog comes from EvvoLinUtils and is dismissed in onPostExecute if it is still
            // showing.
            this.dialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected BackendResult<SignInResult> doInBackground(String... values) {
            String email = values[0];
            String oldPassword = values[1];
            return forceLoginByEmail(email, oldPassword);
        }

        @Override
        protected void onPostExecute(BackendResult<SignInResult> result) {
            if (Util.isActivityAlive(activity) == false) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

            if (listener != null) {
                listener.onForceLoginComplete(result);
            }
        }

        public interface OnTaskCompleted {
            void onForceLoginComplete(BackendResult<SignInResult> backendResult);
        }
    }

    /**
     * Works like ForceLoginTask but for provider sign-in. A failed result goes to
     * defaultCheckErrorDialog, and the listener is called only on success.
     */
    public static class ForceLoginProviderTask extends AsyncTask<SignUpProviderParams, Void, BackendResult<SignInResult>> {
        private OnTaskCompleted listener;
        private Activity activity;
        private ProgressDialog dialog;

        public ForceLoginProviderTask(Activity activity) {
            this.activity = activity;
        }

        public ForceLoginProviderTask(Activity activity, OnTaskCompleted l) {
            this.activity = activity;
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            this.dialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected BackendResult<SignInResult> doInBackground(SignUpProviderParams... values) {
            // Only the first parameter is used.
            SignUpProviderParams params = values[0];
            return forceLoginByProvider(params);
        }

        @Override
        protected void onPostExecute(BackendResult<SignInResult> result) {
            if (Util.isActivityAlive(activity) == false) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

            if (result.isOk()) {
                if (listener != null) {
                    listener.onForceLoginComplete(result);
                }
            } else {
                BackendError error = result.getBackendError();
                BackendApi.defaultCheckErrorDialog(activity, error);
            }
        }

        public interface OnTaskCompleted {
            void onForceLoginComplete(BackendResult<SignInResult> backendResult);
        }
    }

    /**
     * Outcome of one sender call. isOK starts false while errorCode and errorMessage start at the
     * OK values, so each sender sets isOK itself. What errorCode means depends on the sender:
     * ClientError codes for httpRequest, and a raw HTTP status or -1 for the others.
     */
    static class HttpResult {
        public boolean isOK = false;
        /**
         * Set only by httpRequest, from a Set-Cookie header that starts with token=.
         */
        public String token = null;
        /**
         * Holds the response text, the downloaded file's path, or the Error-Code header value,
         * depending on the sender and the outcome.
         */
        public String body = null;
        public int errorCode;
        public String errorMessage;

        public HttpResult() {
            errorCode = ClientError.OK.getCode();
            errorMessage = ClientError.OK.getMessage();
        }
    }

    /**
     * Reads the whole file into memory and forwards the bytes. A missing file gives
     * FILE_NOT_FOUND, and a read failure gives FILE_READ_ERROR, both without any network call. The
     * file length is cast to int.
     */
    public static BackendResult<Void> uploadLegacyDbFile(String type, File imageFile) {
        Log.d(TAG, "uploadLegacyDbFile(): type=" + type + ", imageFile=" + imageFile.getAbsolutePath());
        if (imageFile.exists() == false) {
            BackendResult<Void> backendResult = new BackendResult<>();
            backendResult.setBackendError(new BackendError("FILE_NOT_FOUND", "Image file not found"));
            return backendResult;
        }

        int size = (int) imageFile.length();
        Log.d(TAG, "image size = " + size);

        byte[] imageBytes = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
            // A single read call fills the buffer. An empty file yields a zero-length array, which
            // is still uploaded.
            buf.read(imageBytes, 0, imageBytes.length);
            buf.close();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            BackendResult<Void> backendResult = new BackendResult<>();
            backendResult.setBackendError(new BackendError("FILE_READ_ERROR", "Cannot read file"));
            return backendResult;
        }

        return uploadLegacyDbFile(type, imageBytes);
    }

    /**
     * Chooses the endpoint from type and posts the bytes as a multipart database part. An unknown
     * type returns the new result at once, with neither setOk nor an error applied.
     */
    public static BackendResult<Void> uploadLegacyDbFile(String type, byte[] bytes) {
        BackendResult<Void> backendResult = new BackendResult<>();
        String url = null;
        if (LEGACY_DB_TYPE_ACTIVITY.equals(type)) {
            url = UPLOAD_LEGACY_ACTIVITY_DB_ENDPOINT;
        } else if (LEGACY_DB_TYPE_DIARY.equals(type)) {
            url = UPLOAD_LEGACY_DIARY_DB_ENDPOINT;
        } else {
            Log.e(TAG, "Unknown type: " + type);
            return backendResult;
        }

        // UPLOAD_TYPE_SQLITE makes httpUpload send the part named db, and httpUpload attaches the
        // stored token cookie itself.
        HttpResult httpResult = BackendApi.httpUpload(url, UPLOAD_TYPE_SQLITE, null, POST, bytes);

        if (httpResult.isOK) {
            String jsonString = httpResult.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + jsonString);
            try {
                // Android's JSONObject.getString coerces a boolean, so both true and "true" pass
                // the check below. A missing key throws, and the exception is only logged, leaving
                // the result untouched.
                JSONObject jobj = new JSONObject(jsonString);
                String result = jobj.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else {
                    if ("true".equals(result)) {
                        backendResult.setOk(null);
                    } else {
                        // Any other result value is treated as a server error: the error object's
                        // JSON text is handed to setBackendErrorWithJsonString.
                        JSONObject jerror = jobj.getJSONObject("error");
                        String errString = jerror.toString();
                        backendResult.setBackendErrorWithJsonString(errString);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // Transport failures and non-200 statuses from httpUpload both map to
            // ERROR_CODE_CLIENT_NETWORK_ERROR.
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError(ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
        }

        return backendResult;
    }
}
