/*
 * Static client for the thread board's backend: it fetches, creates, edits and deletes threads and
 * comments, toggles likes, and lists tags, threads, comments and replies. Each network method
 * builds a JSON body or a path from its arguments and hands it to BackendApi.httpRequest, then
 * turns the response envelope into a BackendResult. A "result" of "true" leads to setOk with data
 * parsed by Gson, any other value leads to setBackendErrorWithJsonString with the "error" object,
 * and a failed request gives a client network error. The list methods page by offset and return
 * the next start value to the caller. A separate flag, held both in a static field and in
 * SharedPreferences, records whether an information notice was closed.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.api.BackendApi.HttpResult;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.CommentReply;
import obvetra.application.evvolin.backend.model.Thread.CommentReplyListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;

public class Board {
    private static final String TAG = "Board";
    /**
     * Thread and comment endpoints are built by appending paths to these two bases. getThreadItem,
     * deleteThread and deleteComment also append "/" and an oid when they are called.
     */
    static final String API_THREAD_BASE_URL = "https://backend.example/v1/"
            + "thread";
    static final String API_COMMENT_BASE_URL = "https://backend.example/v1/"
            + "comment";
    static final String GET_THREAD_TAG_LIST_ENDPOINT = API_THREAD_BASE_URL+"/tag/list";
    static final String GET_THREAD_MINE_TAG_LIST_ENDPOINT = API_THREAD_BASE_URL+"/mine/tag";
    static final String GET_THREAD_LIST_ENDPOINT = API_THREAD_BASE_URL+"/list";
    static final String GET_THREAD_MINE_LIST_ENDPOINT = API_THREAD_BASE_URL+"/mine";
    static final String GET_THREAD_LIKE_ENDPOINT = API_THREAD_BASE_URL+"/like";
    static final String GET_COMMENT_LIST_ENDPOINT = API_COMMENT_BASE_URL+"/list";
    static final String GET_COMMENT_REPLY_LIST_ENDPOINT = API_COMMENT_BASE_URL+"/replay/list";

    /**
     * Page size sent as "size" by both thread list methods; neither getMyThreadList nor
     * getThreadList lets callers pass another value.
     */
    public final static int THREAD_LIST_SIZE    = 20;
    /**
     * Default page size for comment lists and the only size used for reply lists. Only the
     * four-argument getCommentList accepts a different value.
     */
    public final static int COMMENT_LIST_SIZE   = 500;
    public final static int DETAIL_VIEW_COMMENT_LIST_SIZE   = 10;
    /**
     * Sent unchanged in the "sort" field of comment and reply list requests. getCommentList
     * defaults to SORT_OLDER and getCommentReplyList to SORT_RECENT.
     */
    public final static int SORT_RECENT = -1;
    public final static int SORT_OLDER = 1;
    public final static int STATUS_OK = 0;
    public final static int STATUS_DELETED = 10;
    public final static int STATUS_BLOCKED_USER = 20;
    public final static int STATUS_BLOCKED_MANAGER = 30;
    /**
     * Values for the "status" field posted by uploadLike: like sends STATUS_LIKE and cancelLike
     * sends STATUS_LIKE_CANCEL.
     */
    public final static int STATUS_LIKE = 0;
    public final static int STATUS_LIKE_CANCEL = 10;


    /**
     * Only the presence of this key is checked by isCloseInformation; the long stored under it is
     * never read back.
     */
    private final static String PREF_KEY_THREAD_INFORMATION_CLOSE = "pref_key_thread_information_close";

    /**
     * In-memory copy of the last value given to putCloseInformation, set back to 0 by
     * clearGroupFromStore. It acts as a fast path in isCloseInformation; after a process restart
     * it starts at 0 again and the preference decides.
     */
    private static long sCloseInfomation = 0;

    /**
     * True when the field is positive or the preference key exists at all. Because the stored
     * number is not compared, putCloseInformation(0) still makes this return true through the
     * preference check, even though the field test (0 > 0) fails.
     */
    public static boolean isCloseInformation() {
        if(sCloseInfomation>0) return true;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        if(prefs.contains(PREF_KEY_THREAD_INFORMATION_CLOSE)) return true;

        return false;
    }

    /**
     * Writes the given id to the static field and to SharedPreferences. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so isCloseInformation
     * sees the change straight away.
     */
    public static void putCloseInformation(final long baby_oid) {
        Log.d(TAG, "putUploadFeedback() : "+baby_oid);

        final Long oid = Long.valueOf(baby_oid);
        sCloseInfomation = oid;
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putLong(PREF_KEY_THREAD_INFORMATION_CLOSE, oid).apply();
    }

    /**
     * Reverses putCloseInformation by zeroing the field and removing the key. Both steps are
     * needed, because isCloseInformation returns true if either one still holds a value.
     */
    public static void clearGroupFromStore() {
        sCloseInfomation = 0;
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_THREAD_INFORMATION_CLOSE).apply();
    }

    /**
     * Fetches one thread by sending a GET to the thread base path plus "/" and the oid. On success
     * the "data" object is turned back into JSON text and mapped by Gson onto ThreadItem. The oid
     * is concatenated as given, so it must already be usable as a path segment.
     */
    public static BackendResult<ThreadItem> getThreadItem(@Nonnull String thread_oid) {
        BackendResult<ThreadItem> result = new BackendResult<>();

        final String address = API_THREAD_BASE_URL + "/" + thread_oid;
        // A GET carries no body, so null is passed; the HTTP method goes to BackendApi as plain
        // text.
        HttpResult hr = BackendApi.httpRequest(address, null, "GET");

        if (hr.isOK) {
            final String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                // getString coerces the value to text, so a JSON boolean true and the string
                // "true" both match below. A missing "result" key throws, and the catch leaves the
                // result with neither setOk nor an error called on it.
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    JSONObject jData = jsonResponse.getJSONObject("data");
                    Gson gson = new Gson();
                    result.setOk(gson.fromJson(jData.toString(), ThreadItem.class));
                } else {
                    // Any value other than "true" counts as a failure, and the "error" object is
                    // handed over as JSON text for BackendResult to interpret.
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            // Transport failure, reported with a fixed client-side code and the message from
            // HttpResult. Every network method below handles this case the same way.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Creates a new thread. The null oid makes the two-argument overload send a POST without a
     * thread_oid field.
     */
    public static BackendResult<String> uploadThread(UploadThreadParams threadParams) {
        return uploadThread(null, threadParams);
    }

    public static BackendResult<String> uploadThread(String thread_oid,
                                                     UploadThreadParams threadParams) {
        BackendResult<String> result = new BackendResult<>();

        // 이미 등록된 글의 경우에는 thread_oid 를 사용. 새로운 글일 경우에는 null 이다.
        final String uploadAddress;
        // TextUtils.isEmpty treats null and "" alike, so an empty oid also creates a new thread
        // instead of updating one.
        final boolean postOid = !TextUtils.isEmpty(thread_oid);
        JSONObject jObject;
        try {
            Gson gson = new Gson();

            uploadAddress = API_THREAD_BASE_URL;
            // Gson serialises the params, and the text is parsed back into a JSONObject so
            // thread_oid can be added as an extra field. Create and update both go to the same
            // base address; only this field and the HTTP method differ.
            jObject = new JSONObject(gson.toJson(threadParams));
            if(postOid) jObject.put("thread_oid", thread_oid);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return result;
        }

        Log.d(TAG, "uploadThread(): " + jObject.toString());
        // The method comes from the same postOid flag that decided the body field: PUT when an oid
        // was given, POST otherwise. This keeps the body and the method in agreement.
        final HttpResult hr = BackendApi.httpRequest(uploadAddress, jObject.toString(),
                postOid ? "PUT" : "POST");

        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    // An update returns the oid the caller passed in and does not read "data". A
                    // create reads the new id from data._id; for example, uploadThread(params)
                    // with a reply data {"_id":"abc"} yields ok("abc").
                    if(postOid) {
                        result.setOk(thread_oid);
                    } else {
                        JSONObject jData = jsonResponse.getJSONObject("data");
                        String oid = jData.getString("_id");
                        Log.d(TAG, "OK: _id = " + oid);
                        result.setOk(oid);
                    }
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Top-level comment: it delegates with a null parent, so no parent_oid is sent.
     */
    public static BackendResult<Void> uploadComment(@NonNull String threadOid,
                                                    final String content) {
        return uploadCommentReply(threadOid, null, content);
    }

    /**
     * Posts a comment or a reply to API_COMMENT_BASE_URL. The body always has thread_oid and
     * content, and adding parent_oid (only when non-empty) is what makes it a reply. Success
     * carries no data, so setOk(null) is used.
     */
    public static BackendResult<Void> uploadCommentReply(@NonNull String threadOid,
                                                         final String parentOid,
                                                         final String content) {
        BackendResult<Void> result = new BackendResult<>();

        final String uploadAddress;
        JSONObject jObject;
        try {
            uploadAddress = API_COMMENT_BASE_URL;
            jObject = new JSONObject();
            jObject.put("thread_oid", threadOid);
            jObject.put("content", content);
            if(!TextUtils.isEmpty(parentOid))
                jObject.put("parent_oid", parentOid);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return result;
        }

        Log.d(TAG, "uploadCommentReply(): " + jObject.toString());
        // Always a POST, for new top-level comments and for replies.
        final HttpResult hr = BackendApi.httpRequest(uploadAddress, jObject.toString(), "POST");

        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    result.setOk(null);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Changes a comment's content with a PUT to the comment base path. The comment is identified
     * by comment_oid in the body, not in the path as deleteComment does.
     */
    public static BackendResult<Void> editComment(@NonNull String comment_oid,
                                                  final String content) {
        BackendResult<Void> result = new BackendResult<>();

        JSONObject jObject;
        try {
            jObject = new JSONObject();
            jObject.put("comment_oid", comment_oid);
            jObject.put("content", content);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return result;
        }

        Log.d(TAG, "editComment(): " + jObject.toString());
        final HttpResult hr = BackendApi.httpRequest(API_COMMENT_BASE_URL, jObject.toString(), "PUT");

        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    result.setOk(null);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Deletes a comment by putting its oid in the path and sending a DELETE with no body. Success
     * carries no data.
     */
    public static BackendResult<Void> deleteComment(@NonNull String comment_oid) {
        BackendResult<Void> result = new BackendResult<>();

        final String address = API_COMMENT_BASE_URL + "/" + comment_oid;
        HttpResult hr = BackendApi.httpRequest(address, null, "DELETE");

        if (hr.isOK) {
            final String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    result.setOk(null);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * like and cancelLike post to the same endpoint and differ only in the status value passed to
     * uploadLike.
     */
    public static BackendResult<Void> like(@NonNull String thread_oid) {
        return uploadLike(thread_oid, STATUS_LIKE);
    }

    public static BackendResult<Void> cancelLike(@NonNull String thread_oid) {
        return uploadLike(thread_oid, STATUS_LIKE_CANCEL);
    }

    /**
     * Sends {"thread_oid": ..., "status": status} to the like endpoint. Any int is passed through
     * unchecked; the two STATUS_LIKE constants are the values like and cancelLike pass.
     */
    public static BackendResult<Void> uploadLike(@NonNull String thread_oid, final int status) {
        BackendResult<Void> result = new BackendResult<>();

        JSONObject jObject;
        try {
            Gson gson = new Gson();

            jObject = new JSONObject();
            jObject.put("thread_oid", thread_oid);
            jObject.put("status", status);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert baby profile to json"));
            return result;
        }

        Log.d(TAG, "uploadLike(): " + jObject.toString());
        final HttpResult hr = BackendApi.httpRequest(GET_THREAD_LIKE_ENDPOINT, jObject.toString(), "POST");

        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    result.setOk(null);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Same flow as deleteComment, but the oid is appended to the thread base path.
     */
    public static BackendResult<Void> deleteThread(@NonNull String thread_oid) {
        BackendResult<Void> result = new BackendResult<>();

        final String address = API_THREAD_BASE_URL + "/" + thread_oid;
        HttpResult hr = BackendApi.httpRequest(address, null, "DELETE");

        if (hr.isOK) {
            final String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    result.setOk(null);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Returns three fixed tags without any network request. Their ids and names are "thread",
     * "comment" and "like", each built with 10 as the third constructor argument.
     */
    public static BackendResult<Tag.MyTag[]> getMyTags_Test() {
        BackendResult<Tag.MyTag[]> result = new BackendResult<>();
        Tag.MyTag[] myTags = new Tag.MyTag[3];
        myTags[0] = new Tag.MyTag("thread","thread", 10);
        myTags[1] = new Tag.MyTag("comment","comment", 10);
        myTags[2] = new Tag.MyTag("like","like", 10);
        result.setOk(myTags);
        return result;
    }

    /**
     * Lists the caller's own tag entries with a GET to the mine tag endpoint. "data" must be a
     * JSON array here; it is mapped to Tag.MyTag[], and an object in its place lands in the catch.
     */
    public static BackendResult<Tag.MyTag[]> getMyTags() {
        BackendResult<Tag.MyTag[]> result = new BackendResult<>();

            final String address = Board.GET_THREAD_MINE_TAG_LIST_ENDPOINT;
            HttpResult hr = BackendApi.httpRequest(address, null, "GET");

        if (hr.isOK) {
            final String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    JSONArray jData = jsonResponse.getJSONArray("data");
                    Gson gson = new Gson();
                    result.setOk(gson.fromJson(jData.toString(), Tag.MyTag[].class));
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Lists all thread tags. The flow matches getMyTags, but it uses the tag list endpoint and
     * plain Tag objects.
     */
    public static BackendResult<Tag[]> getTags() {
        BackendResult<Tag[]> result = new BackendResult<>();

        final String address = Board.GET_THREAD_TAG_LIST_ENDPOINT;
        HttpResult hr = BackendApi.httpRequest(address, null, "GET");

        if (hr.isOK) {
            final String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    JSONArray jData = jsonResponse.getJSONArray("data");
                    Gson gson = new Gson();
                    result.setOk(gson.fromJson(jData.toString(), Tag[].class));
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Fetches a page of the caller's own threads, sending the tag's id as mine_type. The
     * ThreadListResult holds the single tag, the page, and next = start + threads received; for
     * example, start 20 with 20 threads returned gives next 40, and an empty page leaves next at
     * start.
     */
    public static BackendResult<ThreadListResult> getMyThreadList(@NonNull final Tag mTag, final int start) {
        BackendResult<ThreadListResult> result = new BackendResult<>();
        JSONObject jObject;
        try {
            jObject = new JSONObject();
            jObject.put("mine_type", mTag.get_id());
            jObject.put("size", THREAD_LIST_SIZE);
            jObject.put("start", start);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        Log.d(TAG, "getMyThreadList(): " + jObject.toString());

        // List requests use POST and carry the paging parameters in the JSON body rather than in a
        // query string.
        final HttpResult hr = BackendApi.httpRequest(GET_THREAD_MINE_LIST_ENDPOINT, jObject.toString(), "POST");
        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    JSONArray tList = jsonResponse.getJSONArray("data");
                    ThreadListResult tLResult = new ThreadListResult();
                    Gson gson = new Gson();
                    ThreadList[] tt = gson.fromJson(tList.toString(), ThreadList[].class);
                    // The single tag is wrapped in a one-element array so the result has the same
                    // shape as the one getThreadList returns.
                    tLResult.setTags(new Tag[]{mTag});
                    tLResult.setList(tt);
                    tLResult.setNext(start + tt.length);
                    result.setOk(tLResult);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Fetches a page of threads filtered by tags. The tags are reduced to their ids for the
     * request, and paging works as in getMyThreadList.
     */
    public static BackendResult<ThreadListResult> getThreadList(@NonNull final Tag[] tags, final int start) {
        BackendResult<ThreadListResult> result = new BackendResult<>();
        String[] tag_ids;
        // A null or empty array becomes an empty id array, so the request always contains a "tags"
        // field.
        if(tags!=null && tags.length>0) {
            tag_ids = new String[tags.length];
            for(int i =0;i<tags.length;i++) {
                tag_ids[i] = tags[i].get_id();
            }
        } else {
            tag_ids = new String[0];
        }

        JSONObject jObject;
        try {
            jObject = new JSONObject();
            // Arrays.asList gives JSONArray a list to copy. With no tags, this sends "tags": [].
            jObject.put("tags", new JSONArray(Arrays.asList(tag_ids)));
            jObject.put("size", THREAD_LIST_SIZE);
            jObject.put("start", start);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        Log.d(TAG, "getThreadList(): " + jObject.toString());

        final HttpResult hr = BackendApi.httpRequest(GET_THREAD_LIST_ENDPOINT, jObject.toString(), "POST");
        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    JSONArray tList = jsonResponse.getJSONArray("data");
                    ThreadListResult tLResult = new ThreadListResult();
                    Gson gson = new Gson();
                    ThreadList[] tt = gson.fromJson(tList.toString(), ThreadList[].class);
                    // The caller's array is stored as given, not the id list that was sent, so it
                    // may be null here.
                    tLResult.setTags(tags);
                    tLResult.setList(tt);
                    tLResult.setNext(start + tt.length);
                    result.setOk(tLResult);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Defaults to oldest first and a page size of COMMENT_LIST_SIZE (500).
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String thread_oid,
                                                                  final int start) {
        return getCommentList(thread_oid, start, SORT_OLDER, COMMENT_LIST_SIZE);
    }

    public static BackendResult<CommentListResult> getCommentList(@NonNull String thread_oid,
                                                                  final int start, final int sort) {
        return getCommentList(thread_oid, start, sort, COMMENT_LIST_SIZE);
    }

    /**
     * Posts thread_oid, size, start and sort to the comment list endpoint and maps the "data"
     * array to CommentItem[]. The page size is only a request value; the result holds whatever the
     * server returned.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String thread_oid,
                                                                  final int start,
                                                                  final int sort, final int size) {
        BackendResult<CommentListResult> result = new BackendResult<>();
        JSONObject jObject;
        try {
            jObject = new JSONObject();
            jObject.put("thread_oid", thread_oid);
            jObject.put("size", size);
            jObject.put("start", start);
            jObject.put("sort", sort);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        Log.d(TAG, "getCommentList(): " + jObject.toString());

        final HttpResult hr = BackendApi.httpRequest(GET_COMMENT_LIST_ENDPOINT, jObject.toString(), "POST");
        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    JSONArray jData = jsonResponse.getJSONArray("data");
                    CommentListResult cLResult = new CommentListResult();
                    Gson gson = new Gson();
                    CommentItem[] cc = gson.fromJson(jData.toString(), CommentItem[].class);
                    cLResult.setList(cc);
                    // next advances by the length of the "data" array, which equals the number of
                    // CommentItems Gson produced. For example, start 0 with 37 comments returned
                    // gives next 37.
                    cLResult.setNext(start + jData.length());
                    result.setOk(cLResult);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }

    /**
     * Defaults replies to newest first.
     */
    public static BackendResult<CommentReplyListResult> getCommentReplyList(@NonNull String parent_oid,
                                                                            final int start) {
        return getCommentReplyList(parent_oid, start, SORT_RECENT);
    }

    /**
     * Requests replies to one parent comment, always with COMMENT_LIST_SIZE as the page size.
     * Unlike getCommentList, no overload accepts a size.
     */
    public static BackendResult<CommentReplyListResult> getCommentReplyList(@NonNull String parent_oid,
                                                                            final int start,
                                                                            final int sort) {
        BackendResult<CommentReplyListResult> result = new BackendResult<>();
        JSONObject jObject;
        try {
            jObject = new JSONObject();
            // Replies are selected by the parent comment's oid alone; no thread oid is sent.
            jObject.put("parent_oid", parent_oid);
            jObject.put("size", COMMENT_LIST_SIZE);
            jObject.put("start", start);
            jObject.put("sort", sort);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(
                    new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        Log.d(TAG, "getCommentReplyList(): " + jObject.toString());

        final HttpResult hr = BackendApi.httpRequest(GET_COMMENT_REPLY_LIST_ENDPOINT, jObject.toString(), "POST");
        if (hr.isOK) {
            String response = hr.body;
            Log.d(TAG, "BackendApi.httpRequest response = " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String bResult = jsonResponse.getString("result");
                if (bResult == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(bResult)) {
                    // Here "data" is an object holding the replies under "list", while the thread
                    // and comment list methods read it as an array. A response with an array here
                    // goes to the catch block.
                    JSONObject jData = jsonResponse.getJSONObject("data");
                    CommentReplyListResult cLResult = new CommentReplyListResult();
                    Gson gson = new Gson();
                    CommentReply[] cc = gson.fromJson(jData.getJSONArray("list").toString(), CommentReply[].class);
                    cLResult.setList(cc);
                    // The next offset advances by the number of replies received.
                    cLResult.setNext(start + cc.length);
                    result.setOk(cLResult);
                } else {
                    JSONObject e = jsonResponse.getJSONObject("error");
                    result.setBackendErrorWithJsonString(e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + hr.errorCode + ": " + hr.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", hr.errorMessage));
        }
        return result;
    }
}
