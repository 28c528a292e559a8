/*
 * Stand-in for the app's backend, written for this project: sign-up, sign-in and sign-out (email
 * and provider), token check, find account, and the user routes (profile, password, email
 * verification, unregister, baby list), as Auth, Account and User call them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;


import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;

class AccountRoutes implements StandInServer.Routes {
    private final Store mStore;

    AccountRoutes(Store store) {
        mStore = store;
    }

    @Override
    public boolean route(Call c) {
        if (c.is("GET", "/v1/auth/validation/btoken")) {
            c.user();
            c.ok(null);
        } else if (c.is("POST", "/v1/auth/validation/email")) {
            String email = checkedEmail(J.str(c.body(), "email"));
            if (mStore.userByEmail(email) != null) throw new ApiError("ALREADY_EXIST_ACCOUNT", "Email already registered");
            c.ok(null);
        } else if (c.is("POST", "/v1/auth/signup/email")) {
            signUpEmail(c);
        } else if (c.is("POST", "/v1/auth/signin/email")) {
            signInEmail(c);
        } else if (c.is("POST", "/v1/auth/signup/provider")) {
            signUpProvider(c);
        } else if (c.is("POST", "/v1/auth/signin/provider")) {
            signInProvider(c);
        } else if (c.is("POST", "/v1/auth/signout")) {
            c.user();
            mStore.tokens.remove(c.token());
            c.ok(null);
        } else if (c.is("POST", "/v1/account/find_account")) {
            findAccount(c);
        } else if (c.is("GET", "/v1/users")) {
            c.ok(profile(c.user()));
        } else if (c.is("PUT", "/v1/users/profile")) {
            updateProfile(c);
        } else if (c.is("DELETE", "/v1/users")) {
            unregister(c);
        } else if (c.is("POST", "/v1/users/password/mail")) {
            passwordMail(c);
        } else if (c.is("POST", "/v1/users/password/change/app")) {
            changePassword(c);
        } else if (c.is("POST", "/v1/users/email/verification")) {
            verifyEmail(c);
        } else if (c.is("GET", "/v1/users/babies")) {
            Store.User u = c.user();
            JsonArray list = new JsonArray();
            for (Store.Baby b : mStore.babies.values()) {
                if (Store.relation(b, u._id) != null) list.add(mStore.babyResult(b, u._id));
            }
            c.ok(list);
        } else {
            return false;
        }
        return true;
    }

    private static String checkedEmail(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError("NOT_AVAILABLE_EMAIL", "Not a valid email address");
        }
        return email;
    }

    /** The extra code naming the kind of account that already holds this email, or null. */
    private String extraCodeForEmail(String email) {
        Store.User other = email == null || email.isEmpty() ? null : mStore.userByEmail(email);
        if (other == null) return null;
        return "email".equals(other.provider) ? "EXIST_IN_EMAIL_ACCOUNT"
                : "EXIST_IN_SNS_" + other.provider.toUpperCase() + "_ACCOUNT";
    }

    private Store.User newUser(String email, String provider) {
        Store.User u = new Store.User();
        u._id = mStore.newId();
        u.email = email;
        u.provider = provider;
        u.shortId = Long.toString(Long.parseLong(u._id.substring(16), 16) + 100000, 36);
        u.createdAt = Store.now();
        mStore.users.put(u._id, u);
        return u;
    }

    /** Issues a new token for the account as the one Set-Cookie header. */
    private void signIn(Call c, Store.User u) {
        String token = mStore.newToken();
        mStore.tokens.put(token, u._id);
        c.setToken(token);
    }

    /** SignInResult: the status tells the app what the account still lacks. */
    private JsonObject signInResult(Store.User u) {
        String status = "ok";
        if (J.str(u.profile, "nickname", "").isEmpty()) {
            status = "need_profile";
        } else {
            boolean hasBaby = false;
            for (Store.Baby b : mStore.babies.values()) hasBaby |= Store.relation(b, u._id) != null;
            if (!hasBaby) status = "has_no_baby";
        }
        return J.of("status", status, "_id", u._id);
    }

    private void signUpEmail(Call c) {
        String email = checkedEmail(J.str(c.body(), "email"));
        String password = J.str(c.body(), "password", "");
        Store.User other = mStore.userByEmail(email);
        if (other != null && "email".equals(other.provider)) {
            throw new ApiError("ALREADY_EXIST_ACCOUNT", "Email already registered");
        } else if (other != null) {
            throw new ApiError("ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT", "Email used by another account",
                    extraCodeForEmail(email));
        }
        if (password.isEmpty()) throw new ApiError("INVALID_PARAMETER", "No password");
        Store.User u = newUser(email, "email");
        u.password = password;
        u.profile.addProperty("timezone", J.str(c.body(), "timezone"));
        signIn(c, u);
        c.ok(J.of("_id", u._id));
    }

    private void signInEmail(Call c) {
        String email = J.str(c.body(), "email");
        Store.User u = mStore.userByEmail(email);
        if (u == null || !"email".equals(u.provider)) {
            throw new ApiError("NOT_REGISTERED_ACCOUNT", "No email account for " + email, extraCodeForEmail(email));
        }
        if (!u.password.equals(J.str(c.body(), "password"))) {
            throw new ApiError("INCORRECT_PASSWORD", "Incorrect password");
        }
        signIn(c, u);
        c.ok(signInResult(u));
    }

    /** The provider account named by pt and its email, or by pt and its token when no email is given. */
    private Store.User providerUser(String pt, String at, String email) {
        for (Store.User u : mStore.users.values()) {
            if (!pt.equals(u.provider)) continue;
            if (email != null && !email.isEmpty() ? email.equalsIgnoreCase(u.email) : at != null && at.equals(u.providerToken)) {
                return u;
            }
        }
        return null;
    }

    private static String provider(Call c) {
        String pt = J.str(c.body(), "pt");
        for (String p : Store.PROVIDERS) {
            if (p.equals(pt)) return pt;
        }
        throw new ApiError("INVALID_PARAMETER", "Unknown provider " + pt);
    }

    private void signUpProvider(Call c) {
        String pt = provider(c);
        String at = J.str(c.body(), "at");
        String email = J.str(c.body(), "email");
        if (at == null || at.isEmpty()) throw new ApiError("INVALID_PARAMETER", "No provider token");
        if (providerUser(pt, at, email) != null) throw new ApiError("ALREADY_EXIST_ACCOUNT", "Account already registered");
        String extra = extraCodeForEmail(email);
        if (extra != null) throw new ApiError("ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT", "Email used by another account", extra);
        Store.User u = newUser(email == null || email.isEmpty() ? null : email, pt);
        u.providerToken = at;
        signIn(c, u);
        c.ok(signInResult(u));
    }

    private void signInProvider(Call c) {
        String pt = provider(c);
        String at = J.str(c.body(), "at");
        String email = J.str(c.body(), "email");
        Store.User u = providerUser(pt, at, email);
        if (u == null) {
            throw new ApiError("NOT_REGISTERED_ACCOUNT", "No " + pt + " account", extraCodeForEmail(email));
        }
        u.providerToken = at;
        signIn(c, u);
        c.ok(signInResult(u));
    }

    /** The find type is not sent; it follows from the keys present (baby name, user name, or both birthdays). */
    private void findAccount(Call c) {
        JsonObject q = c.body();
        String babyName = J.str(q, "baby_name");
        String userName = J.str(q, "user_name");
        String babyGender = J.str(q, "baby_gender");
        String babyBirthday = digits(J.str(q, "baby_birthday"));
        String userBirthday = digits(J.str(q, "user_birthday"));
        JsonArray found = new JsonArray();
        for (Store.User u : mStore.users.values()) {
            boolean match;
            if (userName != null) {
                match = userName.equals(J.str(u.profile, "nickname")) && userBirthday.equals(digits(J.str(u.profile, "birthday")));
            } else {
                boolean babyMatch = false;
                for (Store.Baby b : mStore.babies.values()) {
                    if (Store.relation(b, u._id) == null) continue;
                    babyMatch |= babyGender != null && babyGender.equals(J.str(b.profile, "gender"))
                            && babyBirthday.equals(digits(J.str(b.profile, "birthday")))
                            && (babyName == null || babyName.equals(J.str(b.profile, "name")));
                }
                match = babyMatch && (babyName != null || userBirthday.equals(digits(J.str(u.profile, "birthday"))));
            }
            if (match) found.add(J.of("type", u.provider, "account", u.email != null ? u.email : ""));
        }
        c.ok(found);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** UserProfileResult. */
    private static JsonObject profile(Store.User u) {
        JsonObject o = J.of("_id", u._id, "email", u.email, "short_id", u.shortId);
        for (String k : new String[]{"nickname", "birthday", "gender", "email_second", "email_verified", "images"}) {
            if (u.profile.has(k)) o.add(k, u.profile.get(k));
        }
        JsonArray roles = new JsonArray();
        for (Long r : u.roles) roles.add(r);
        o.add("roles", roles);
        return o;
    }

    /** The profile fields a user may change; id, email, roles and verification stay the server's. */
    private void updateProfile(Call c) {
        Store.User u = c.user();
        for (String k : new String[]{"nickname", "birthday", "gender", "images"}) {
            if (c.body().has(k)) u.profile.add(k, c.body().get(k));
        }
        c.ok(null);
    }

    private void unregister(Call c) {
        Store.User u = c.user();
        for (Store.Baby b : mStore.babies.values()) {
            Store.Relation r = Store.relation(b, u._id);
            if (r != null && r.allowed) throw new ApiError("BABY_EXIST", "Remove the relations to the babies first");
        }
        for (Store.Baby b : mStore.babies.values()) b.relations.removeIf(r -> r.userOid.equals(u._id));
        mStore.tokens.values().removeIf(id -> id.equals(u._id));
        mStore.users.remove(u._id);
        mStore.quickNotes.remove(u._id);
        c.ok(null);
    }

    /** Password reset mail: the stand-in sends no mail; it records the request for an email account. */
    private void passwordMail(Call c) {
        String email = J.str(c.body(), "email");
        Store.User u = mStore.userByEmail(email);
        if (u == null) throw new ApiError("HAS_NO_EMAIL", "No account with " + email);
        if (!"email".equals(u.provider)) {
            throw new ApiError("UNABLE_TO_CHANGE_PASSWORD", "Account signs in with " + u.provider, extraCodeForEmail(email));
        }
        u.profile.addProperty("password_mail_requested_at", Store.now());
        c.ok(null);
    }

    private void changePassword(Call c) {
        Store.User u = c.user();
        if (u.password == null) throw new ApiError("UNABLE_TO_CHANGE_PASSWORD", "Account signs in with " + u.provider);
        if (!u.password.equals(J.str(c.body(), "old"))) throw new ApiError("INCORRECT_PASSWORD", "Incorrect password");
        String next = J.str(c.body(), "new", "");
        if (next.isEmpty()) throw new ApiError("INVALID_PARAMETER", "No new password");
        u.password = next;
        c.ok(null);
    }

    /** Email verification: the stand-in sends no mail, so the address counts as verified at once. */
    private void verifyEmail(Call c) {
        Store.User u = c.user();
        String email = checkedEmail(J.str(c.body(), "email"));
        for (Store.User other : mStore.users.values()) {
            if (other != u && (email.equalsIgnoreCase(other.email) || email.equalsIgnoreCase(J.str(other.profile, "email_second")))) {
                throw new ApiError("ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION", "Email used by another account");
            }
        }
        u.profile.addProperty("email_second", email);
        u.profile.addProperty("email_verified", true);
        if (u.email == null) u.email = email;
        c.ok(null);
    }
}
