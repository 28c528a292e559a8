/*
 * Stand-in for the app's backend, written for this project: the in-memory store of everything
 * the app sends, and the account and baby access rules every route shares.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.StandInServer.ApiError;

class Store {
    static final long ROLE_ADMIN = 30001;
    static final String[] PROVIDERS = {"facebook", "google", "naver", "apple"};

    static class User {
        String _id;
        String email;
        String password;
        /** "email" for email accounts, else the provider type (pt). */
        String provider = "email";
        String providerToken;
        String shortId;
        JsonObject profile = new JsonObject();
        List<Long> roles = new ArrayList<>();
        double createdAt;
    }

    static class Relation {
        String userOid;
        String type;
        boolean allowed = true;
        String diaryPermission = "writable";
        double createdAt;
    }

    static class Baby {
        String _id;
        /** The profile fields as the app sent them (name, birthday, due_date, gender, ...). */
        JsonObject profile = new JsonObject();
        String createdBy;
        double createdAt;
        /** Change markers of the baby profile, its activity records and its diary. */
        double updatedAt;
        double activityTs;
        double diaryTs;
        List<Relation> relations = new ArrayList<>();
    }

    static class ShareCode {
        int code;
        String babyOid;
        String relation;
        String createdBy;
        double createdAt;
    }

    static final int SHARE_CODE_VALID_SECONDS = 3600;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Baby> babies = new LinkedHashMap<>();
    final Map<Integer, ShareCode> shareCodes = new HashMap<>();
    /** Per user: wrong share-code tries and the time of the last one. */
    final Map<String, double[]> shareCodeFailures = new HashMap<>();
    final Map<String, JsonObject> activities = new LinkedHashMap<>();
    final Map<String, JsonObject> diaries = new LinkedHashMap<>();
    final List<JsonObject> growths = new ArrayList<>();
    final Map<String, Set<String>> blockedBabies = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<byte[]> legacyDbs = new ArrayList<>();
    final Map<String, JsonObject> threads = new LinkedHashMap<>();
    final Map<String, JsonObject> comments = new LinkedHashMap<>();
    final Map<String, Set<String>> likes = new HashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, Map<String, JsonObject>> quickNotes = new HashMap<>();
    final Map<String, JsonObject> vaccines = new LinkedHashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    /** The board's tags (id, name, default flag): the board's own setup, not user data. */
    final String[][] tags = {{"talk", "Talk", "true"}, {"question", "Question", "false"}, {"tip", "Tip", "false"}};
    /** The entries of the app's notification file. */
    final JsonArray notices = new JsonArray();

    private final SecureRandom mRandom = new SecureRandom();
    private long mIdCounter;

    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    /** A marker newer than now and clearly newer than the previous one (the app asks with its own marker + 0.001). */
    static double bump(double previous) {
        return Math.max(now(), previous + 0.002);
    }

    /** A 24 hex digit id that sorts in creation order. */
    String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++mIdCounter);
    }

    String newToken() {
        return String.format("%016x%016x", mRandom.nextLong(), mRandom.nextLong());
    }

    int newShareCode() {
        int code;
        do {
            code = 100000 + mRandom.nextInt(900000);
        } while (shareCodes.containsKey(code));
        return code;
    }

    User userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    static Relation relation(Baby b, String userOid) {
        for (Relation r : b.relations) {
            if (r.userOid.equals(userOid)) return r;
        }
        return null;
    }

    /** The baby, if the user is an allowed caregiver of it. */
    Baby baby(User u, String babyOid) {
        Baby b = babyOid == null ? null : babies.get(babyOid);
        Relation r = b == null ? null : relation(b, u._id);
        if (r == null) throw new ApiError("PERMISSION_ERROR", "No relation to baby " + babyOid);
        if (!r.allowed) throw new ApiError("CANCELED_RELATION", "The relation to this baby was canceled");
        return b;
    }

    /** The baby, if the user may write (needWrite) or read its diary. */
    Baby diaryBaby(User u, String babyOid, boolean needWrite) {
        Baby b = baby(u, babyOid);
        String p = relation(b, u._id).diaryPermission;
        if ("no_permission".equals(p) || (needWrite && "read_only".equals(p))) {
            throw new ApiError("PERMISSION_ERROR", "No diary permission");
        }
        return b;
    }

    /** The creator and the parents (mom, dad) manage a baby's caregivers. */
    static boolean isParent(Baby b, User u) {
        Relation r = relation(b, u._id);
        return u._id.equals(b.createdBy) || (r != null && ("mom".equals(r.type) || "dad".equals(r.type)));
    }

    static boolean isAdmin(User u) {
        return u.roles.contains(ROLE_ADMIN);
    }

    static double utcMidnight(String yyyyMMdd) {
        LocalDate d = J.ymd(yyyyMMdd);
        return d == null ? 0 : d.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    /** A baby as the app reads it (BabyProfileResult), seen by userOid. */
    JsonObject babyResult(Baby b, String userOid) {
        JsonObject o = b.profile.deepCopy();
        o.addProperty("_id", b._id);
        if (!o.has("name")) o.addProperty("name", "");
        double birth = utcMidnight(J.str(o, "birthday"));
        double due = utcMidnight(J.str(o, "due_date"));
        o.addProperty("birth_dts", birth);
        o.addProperty("due_dts", due != 0 ? due : birth);
        Relation mine = relation(b, userOid);
        o.addProperty("allowed", mine != null && mine.allowed);
        o.addProperty("created_by", b.createdBy);
        o.addProperty("created_at", b.createdAt);
        o.addProperty("updated_at", b.updatedAt);
        o.addProperty("unlock_caregiver_status", false);
        o.remove("unlock_caregiver_user");
        o.remove("relation");
        JsonArray rels = new JsonArray();
        for (Relation r : b.relations) {
            User u = users.get(r.userOid);
            rels.add(J.of("user_oid", r.userOid, "type", r.type, "allowed", r.allowed,
                    "diary_permission", r.diaryPermission, "created_at", r.createdAt,
                    "name", u == null ? null : J.str(u.profile, "nickname"),
                    "email", u == null ? null : u.email,
                    "account_provider", u == null ? null : u.provider));
        }
        o.add("relations", rels);
        return o;
    }

    /** Removes a baby and everything recorded for it. */
    void deleteBaby(Baby b) {
        babies.remove(b._id);
        activities.values().removeIf(r -> b._id.equals(J.str(r, "baby_oid")));
        diaries.values().removeIf(r -> b._id.equals(J.str(r, "baby_oid")));
        growths.removeIf(r -> b._id.equals(J.str(r, "baby_oid")));
        shareCodes.values().removeIf(s -> b._id.equals(s.babyOid));
        vaccines.values().removeIf(r -> b._id.equals(J.str(r, "baby_oid")));
    }

    Set<String> blocked(String userOid) {
        return blockedBabies.computeIfAbsent(userOid, k -> new HashSet<>());
    }
}
