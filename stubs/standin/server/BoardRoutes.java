/*
 * Stand-in for the app's backend, written for this project: the community board (threads, tags,
 * the "mine" lists, likes, comments and replies) and reports, as Board and Report call them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

class BoardRoutes implements StandInServer.Routes {
    static final int COMMENT_OK = 0;
    static final int COMMENT_DELETED = 10;

    private final Store mStore;

    BoardRoutes(Store store) {
        mStore = store;
    }

    @Override
    public boolean route(Call c) {
        if (c.is("GET", "/v1/thread/tag/list")) {
            c.user();
            JsonArray tags = new JsonArray();
            for (String[] t : mStore.tags) {
                tags.add(J.of("_id", t[0], "name", t[1], "is_default", Boolean.parseBoolean(t[2]), "acl_desc", "",
                        "thread_count", threads(t[0]).size()));
            }
            c.ok(tags);
        } else if (c.is("GET", "/v1/thread/mine/tag")) {
            Store.User u = c.user();
            JsonArray tags = new JsonArray();
            for (String mine : new String[]{"thread", "comment", "like"}) {
                tags.add(J.of("_id", mine, "name", mine, "thread_count", mine(u, mine).size()));
            }
            c.ok(tags);
        } else if (c.is("POST", "/v1/thread/list")) {
            c.user();
            List<JsonObject> list = new ArrayList<>();
            List<String> tags = J.strings(c.body(), "tags");
            for (JsonObject t : threads(null)) {
                if (tags.isEmpty() || J.strings(t, "tags").stream().anyMatch(tags::contains)) list.add(t);
            }
            c.ok(page(c.body(), list));
        } else if (c.is("POST", "/v1/thread/mine")) {
            Store.User u = c.user();
            c.ok(page(c.body(), mine(u, J.str(c.body(), "mine_type", ""))));
        } else if (c.is("POST", "/v1/thread/like")) {
            Store.User u = c.user();
            JsonObject t = thread(J.str(c.body(), "thread_oid"));
            Set<String> likers = mStore.likes.computeIfAbsent(J.str(t, "_id"), k -> new HashSet<>());
            if ((int) J.num(c.body(), "status", 0) == 0) likers.add(u._id);
            else likers.remove(u._id);
            c.ok(null);
        } else if (c.is("POST", "/v1/thread")) {
            Store.User u = c.user();
            JsonObject t = threadFields(c.body(), new JsonObject());
            double now = Store.now();
            t.addProperty("_id", mStore.newId());
            t.addProperty("user_oid", u._id);
            t.addProperty("created_at", now);
            t.addProperty("updated_at", now);
            mStore.threads.put(J.str(t, "_id"), t);
            c.ok(J.of("_id", J.str(t, "_id")));
        } else if (c.is("PUT", "/v1/thread")) {
            JsonObject t = own(c, thread(J.str(c.body(), "thread_oid")));
            threadFields(c.body(), t).addProperty("updated_at", Store.now());
            c.ok(null);
        } else if (c.is("GET", "/v1/thread/*")) {
            Store.User u = c.user();
            JsonObject t = thread(c.seg(2));
            JsonObject o = threadResult(t);
            o.add("tags", t.get("tags"));
            o.addProperty("like", mStore.likes.getOrDefault(J.str(t, "_id"), new HashSet<>()).contains(u._id));
            c.ok(o);
        } else if (c.is("DELETE", "/v1/thread/*")) {
            JsonObject t = own(c, thread(c.seg(2)));
            t.addProperty("deleted", true);
            c.ok(null);
        } else if (c.is("POST", "/v1/comment")) {
            addComment(c);
        } else if (c.is("PUT", "/v1/comment")) {
            JsonObject cm = own(c, comment(J.str(c.body(), "comment_oid")));
            cm.addProperty("content", J.str(c.body(), "content", ""));
            c.ok(null);
        } else if (c.is("DELETE", "/v1/comment/*")) {
            own(c, comment(c.seg(2))).addProperty("status", COMMENT_DELETED);
            c.ok(null);
        } else if (c.is("POST", "/v1/comment/list")) {
            c.user();
            JsonObject t = thread(J.str(c.body(), "thread_oid"));
            boolean newestFirst = J.num(c.body(), "sort", 1) < 0;
            List<JsonObject> flat = new ArrayList<>();
            for (JsonObject top : comments(J.str(t, "_id"), "", newestFirst)) {
                flat.add(top);
                flat.addAll(comments(J.str(t, "_id"), J.str(top, "_id"), false));
            }
            c.ok(page(c.body(), flat));
        } else if (c.is("POST", "/v1/comment/replay/list")) {
            c.user();
            JsonObject parent = comment(J.str(c.body(), "parent_oid"));
            List<JsonObject> replies = comments(J.str(parent, "thread_oid"), J.str(parent, "_id"),
                    J.num(c.body(), "sort", 1) < 0);
            c.ok(J.of("list", page(c.body(), replies)));
        } else if (c.is("POST", "/v1/report")) {
            report(c);
        } else {
            return false;
        }
        return true;
    }

    private JsonObject thread(String id) {
        JsonObject t = id == null ? null : mStore.threads.get(id);
        if (t == null || J.bool(t, "deleted")) throw new ApiError("NO_EXIST_THREAD", "No thread " + id);
        return t;
    }

    private JsonObject comment(String id) {
        JsonObject cm = id == null ? null : mStore.comments.get(id);
        if (cm == null) throw new ApiError("INVALID_PARAMETER", "No comment " + id);
        return cm;
    }

    /** The item, if the caller wrote it or is an admin. */
    private static JsonObject own(Call c, JsonObject item) {
        Store.User u = c.user();
        if (!u._id.equals(J.str(item, "user_oid")) && !Store.isAdmin(u)) throw new ApiError("NOT_PERMITTED", "Not yours");
        return item;
    }

    private static JsonObject threadFields(JsonObject from, JsonObject to) {
        to.addProperty("title", J.str(from, "title", ""));
        to.addProperty("content", J.str(from, "content", ""));
        JsonArray tags = new JsonArray();
        for (String tag : J.strings(from, "tags")) tags.add(tag);
        to.add("tags", tags);
        to.addProperty("manner_photo", J.bool(from, "manner_photo"));
        to.add("images", from.has("images") ? from.get("images") : new JsonArray());
        return to;
    }

    /** Live threads, newest first, with the tag (any tag when null). */
    private List<JsonObject> threads(String tag) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : mStore.threads.values()) {
            if (J.bool(t, "deleted")) continue;
            if (tag != null && !J.strings(t, "tags").contains(tag)) continue;
            out.add(t);
        }
        out.sort(Comparator.comparingDouble((JsonObject t) -> -J.num(t, "created_at", 0)));
        return out;
    }

    /** The user's threads, the threads the user commented on, or the threads the user likes. */
    private List<JsonObject> mine(Store.User u, String mineType) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : threads(null)) {
            String id = J.str(t, "_id");
            boolean match;
            if ("thread".equals(mineType)) {
                match = u._id.equals(J.str(t, "user_oid"));
            } else if ("comment".equals(mineType)) {
                match = mStore.comments.values().stream().anyMatch(cm -> id.equals(J.str(cm, "thread_oid"))
                        && u._id.equals(J.str(cm, "user_oid")) && (int) J.num(cm, "status", 0) == COMMENT_OK);
            } else {
                match = "like".equals(mineType) && mStore.likes.getOrDefault(id, new HashSet<>()).contains(u._id);
            }
            if (match) out.add(t);
        }
        return out;
    }

    /** A thread as ThreadList, with its counts and the writer's current nickname. */
    private JsonObject threadResult(JsonObject t) {
        String id = J.str(t, "_id");
        return J.of("_id", id, "created_at", J.num(t, "created_at", 0), "updated_at", J.num(t, "updated_at", 0),
                "title", J.str(t, "title"), "content", J.str(t, "content"), "user_oid", J.str(t, "user_oid"),
                "nickname", nickname(J.str(t, "user_oid")), "images", t.get("images"),
                "manner_photo", J.bool(t, "manner_photo"),
                "like_count", mStore.likes.getOrDefault(id, new HashSet<>()).size(),
                "comment_count", mStore.comments.values().stream().filter(cm -> id.equals(J.str(cm, "thread_oid"))).count());
    }

    private String nickname(String userOid) {
        Store.User u = userOid == null ? null : mStore.users.get(userOid);
        return u == null ? "" : J.str(u.profile, "nickname", "");
    }

    /** Items [start, start + size) of a list; threads are shown as ThreadList, comments with the writer's nickname. */
    private JsonArray page(JsonObject q, List<JsonObject> items) {
        int start = Math.max(0, (int) J.num(q, "start", 0));
        int size = (int) J.num(q, "size", items.size());
        JsonArray out = new JsonArray();
        for (int i = start; i < items.size() && i < start + size; i++) {
            JsonObject item = items.get(i);
            if (item.has("title")) {
                out.add(threadResult(item));
            } else {
                JsonObject cm = item.deepCopy();
                cm.addProperty("nickname", nickname(J.str(item, "user_oid")));
                out.add(cm);
            }
        }
        return out;
    }

    /** The comments of a thread under a parent ("" for top level), oldest first unless newestFirst. */
    private List<JsonObject> comments(String threadOid, String parentOid, boolean newestFirst) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject cm : mStore.comments.values()) {
            if (threadOid.equals(J.str(cm, "thread_oid")) && parentOid.equals(J.str(cm, "parent_oid"))) out.add(cm);
        }
        Comparator<JsonObject> byTime = Comparator.comparingDouble(cm -> J.num(cm, "created_at", 0));
        out.sort(newestFirst ? byTime.reversed() : byTime);
        return out;
    }

    /** A comment (depth 1, parent_oid "") or a reply (depth 2, under the top-level comment). */
    private void addComment(Call c) {
        Store.User u = c.user();
        JsonObject t = thread(J.str(c.body(), "thread_oid"));
        String parentOid = "";
        int depth = 1;
        String parentSent = J.str(c.body(), "parent_oid");
        if (parentSent != null && !parentSent.isEmpty()) {
            JsonObject parent = comment(parentSent);
            String grand = J.str(parent, "parent_oid", "");
            parentOid = grand.isEmpty() ? parentSent : grand;
            depth = 2;
        }
        JsonObject cm = J.of("_id", mStore.newId(), "thread_oid", J.str(t, "_id"), "content", J.str(c.body(), "content", ""),
                "parent_oid", parentOid, "depth", depth, "status", COMMENT_OK, "created_at", Store.now(),
                "user_oid", u._id);
        mStore.comments.put(J.str(cm, "_id"), cm);
        c.ok(null);
    }

    private void report(Call c) {
        Store.User u = c.user();
        String type = J.str(c.body(), "report_type");
        String target = J.str(c.body(), "target_id");
        boolean known = "diary".equals(type) ? mStore.diaries.containsKey(target)
                : "thread".equals(type) && mStore.threads.containsKey(target);
        if (!known) throw new ApiError("INVALID_PARAMETER", "Nothing to report as " + type + " " + target);
        JsonObject r = c.body().deepCopy();
        r.addProperty("user_oid", u._id);
        r.addProperty("created_at", Store.now());
        mStore.reports.add(r);
        c.ok(null);
    }
}
