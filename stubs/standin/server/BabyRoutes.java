/*
 * Stand-in for the app's backend, written for this project: baby profiles and caregiver sharing
 * (share codes, relations), as Baby calls them.
 */
package standin.server;

import com.google.gson.JsonObject;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

class BabyRoutes implements StandInServer.Routes {
    /** The profile fields the app sends and reads back as they were sent. */
    private static final String[] PROFILE_FIELDS = {"name", "birthday", "due_date", "gender", "was_born", "tz",
            "images", "human_race", "birth_body_info"};
    private static final int SHARE_CODE_TRIES = 5;

    private final Store mStore;

    BabyRoutes(Store store) {
        mStore = store;
    }

    @Override
    public boolean route(Call c) {
        if (c.is("POST", "/v1/baby/recent_status")) {
            Store.Baby b = mStore.baby(c.user(), J.str(c.body(), "baby_oid"));
            boolean changed = b.updatedAt > J.num(c.body(), "timestamp", 0);
            c.ok(J.of("status", changed ? "CHANGED" : "NOT_CHANGED"), b.updatedAt);
        } else if (c.is("POST", "/v1/baby")) {
            createBaby(c);
        } else if (c.is("GET", "/v1/baby/*")) {
            Store.User u = c.user();
            Store.Baby b = mStore.baby(u, c.seg(2));
            c.ok(mStore.babyResult(b, u._id), b.updatedAt);
        } else if (c.is("PUT", "/v1/baby/*")) {
            updateBaby(c);
        } else if (c.is("DELETE", "/v1/baby/*")) {
            Store.User u = c.user();
            Store.Baby b = mStore.baby(u, c.seg(2));
            if (!Store.isParent(b, u)) throw new ApiError("PERMISSION_ERROR", "Only a parent deletes a baby");
            mStore.deleteBaby(b);
            c.ok(null);
        } else if (c.is("POST", "/v1/relation/confirm_cancel")) {
            Store.User u = c.user();
            Store.Baby b = mStore.babies.get(J.str(c.body(), "baby_oid"));
            if (b == null || !b.relations.removeIf(r -> r.userOid.equals(u._id))) {
                throw new ApiError("PERMISSION_ERROR", "No relation to this baby");
            }
            b.updatedAt = Store.bump(b.updatedAt);
            c.ok(null, b.updatedAt);
        } else if (c.is("PUT", "/v1/relation/update")) {
            Store.Baby b = managedBaby(c, J.str(c.body(), "baby_oid"));
            Store.Relation r = target(b, J.str(c.body(), "target_user"));
            String permission = J.str(c.body(), "diary_permission");
            if (!"writable".equals(permission) && !"read_only".equals(permission) && !"no_permission".equals(permission)) {
                throw new ApiError("INVALID_PARAMETER", "Unknown diary permission " + permission);
            }
            r.diaryPermission = permission;
            b.updatedAt = Store.bump(b.updatedAt);
            c.ok(null, b.updatedAt);
        } else if (c.is("DELETE", "/v1/relation/remove/*/*")) {
            Store.Baby b = managedBaby(c, c.seg(3));
            target(b, c.seg(4)).allowed = false;
            b.updatedAt = Store.bump(b.updatedAt);
            c.ok(null, b.updatedAt);
        } else if (c.is("GET", "/v1/relation/*")) {
            Store.User u = c.user();
            Store.ShareCode code = validCode(u, c.seg(2));
            JsonObject o = J.of("_id", code.babyOid, "relation", code.relation);
            Store.Baby b = mStore.babies.get(code.babyOid);
            for (String k : new String[]{"name", "birthday", "due_date", "human_race", "was_born", "tz", "images"}) {
                if (b.profile.has(k)) o.add(k, b.profile.get(k));
            }
            c.ok(o);
        } else if (c.is("POST", "/v1/relation/*")) {
            // Create a code for baby x when a relation is sent; redeem code x when there is no body.
            if (c.hasBody()) createShareCode(c);
            else redeemShareCode(c);
        } else if (c.is("DELETE", "/v1/relation/*")) {
            Store.User u = c.user();
            Store.ShareCode code = mStore.shareCodes.get(parseCode(c.seg(2)));
            if (code == null) throw new ApiError("CODE_INVALID", "No such code");
            mStore.baby(u, code.babyOid);
            mStore.shareCodes.remove(code.code);
            c.ok(null);
        } else {
            return false;
        }
        return true;
    }

    private static void copyProfile(JsonObject from, JsonObject to) {
        for (String k : PROFILE_FIELDS) {
            if (from.has(k)) to.add(k, from.get(k));
        }
    }

    private void createBaby(Call c) {
        Store.User u = c.user();
        Store.Baby b = new Store.Baby();
        b._id = mStore.newId();
        copyProfile(c.body(), b.profile);
        b.createdBy = u._id;
        b.createdAt = Store.now();
        b.updatedAt = b.createdAt;
        Store.Relation r = new Store.Relation();
        r.userOid = u._id;
        r.type = J.str(c.body(), "relation", "mom");
        r.createdAt = b.createdAt;
        b.relations.add(r);
        mStore.babies.put(b._id, b);
        c.ok(J.of("_id", b._id), b.updatedAt);
    }

    private void updateBaby(Call c) {
        Store.User u = c.user();
        Store.Baby b = mStore.baby(u, c.seg(2));
        copyProfile(c.body(), b.profile);
        String relation = J.str(c.body(), "relation");
        if (relation != null) Store.relation(b, u._id).type = relation;
        b.updatedAt = Store.bump(b.updatedAt);
        c.ok(mStore.babyResult(b, u._id), b.updatedAt);
    }

    /** The baby, if the caller manages its caregivers. */
    private Store.Baby managedBaby(Call c, String babyOid) {
        Store.User u = c.user();
        Store.Baby b = mStore.baby(u, babyOid);
        if (!Store.isParent(b, u)) throw new ApiError("PERMISSION_ERROR", "Only a parent manages caregivers");
        return b;
    }

    private static Store.Relation target(Store.Baby b, String userOid) {
        Store.Relation r = userOid == null ? null : Store.relation(b, userOid);
        if (r == null) throw new ApiError("INVALID_PARAMETER", "No caregiver " + userOid);
        return r;
    }

    private static int parseCode(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void createShareCode(Call c) {
        Store.User u = c.user();
        Store.Baby b = mStore.baby(u, c.seg(2));
        Store.ShareCode code = new Store.ShareCode();
        code.code = mStore.newShareCode();
        code.babyOid = b._id;
        code.relation = J.str(c.body(), "relation");
        code.createdBy = u._id;
        code.createdAt = Store.now();
        mStore.shareCodes.put(code.code, code);
        c.ok(J.of("code", code.code, "created_at", code.createdAt, "valid_period_in_sec", Store.SHARE_CODE_VALID_SECONDS));
    }

    /**
     * The code, if it is live and the user is not already a caregiver of its baby. Wrong tries are
     * counted per user for as long as a code lives: the one before the limit warns, and from the
     * limit on every try is refused.
     */
    private Store.ShareCode validCode(Store.User u, String s) {
        double[] failures = mStore.shareCodeFailures.get(u._id);
        if (failures != null && Store.now() > failures[1] + Store.SHARE_CODE_VALID_SECONDS) failures = null;
        if (failures != null && failures[0] >= SHARE_CODE_TRIES) throw new ApiError("CODE_TRY_LIMIT", "Too many wrong codes");
        Store.ShareCode code = mStore.shareCodes.get(parseCode(s));
        String error = null;
        if (code == null) {
            error = "CODE_INVALID";
        } else if (Store.now() > code.createdAt + Store.SHARE_CODE_VALID_SECONDS) {
            mStore.shareCodes.remove(code.code);
            error = "CODE_EXPIRED";
        }
        if (error != null) {
            int count = failures == null ? 1 : (int) failures[0] + 1;
            mStore.shareCodeFailures.put(u._id, new double[]{count, Store.now()});
            if (count >= SHARE_CODE_TRIES) error = "CODE_TRY_LIMIT";
            else if (count == SHARE_CODE_TRIES - 1) error = "CODE_RETRY_WARNING";
            throw new ApiError(error, "Share code " + s + " cannot be used");
        }
        mStore.shareCodeFailures.remove(u._id);
        Store.Relation r = Store.relation(mStore.babies.get(code.babyOid), u._id);
        if (r != null && r.allowed) throw new ApiError("CANNOT_INVITE_FOR_ONESELF", "Already a caregiver of this baby");
        return code;
    }

    private void redeemShareCode(Call c) {
        Store.User u = c.user();
        Store.ShareCode code = validCode(u, c.seg(2));
        Store.Baby b = mStore.babies.get(code.babyOid);
        b.relations.removeIf(r -> r.userOid.equals(u._id));
        Store.Relation r = new Store.Relation();
        r.userOid = u._id;
        r.type = code.relation;
        r.createdAt = Store.now();
        b.relations.add(r);
        mStore.shareCodes.remove(code.code);
        b.updatedAt = Store.bump(b.updatedAt);
        c.ok(null, b.updatedAt);
    }
}
