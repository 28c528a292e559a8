/*
 * Stand-in for Naver login's OAuthLogin (com.nhn.android.naverlogin, 4.x API), written for this
 * project: a sign-in service that isn't served and isn't rebuilt here. Only the members the app
 * calls. Signing in opens no Naver screen: it hands out a session token kept on this device (the
 * same one until logout), so the app's own provider sign-in runs with it. requestApi() answers
 * null, as there is no Naver service to ask (the app then asks its own backend).
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class OAuthLogin {
    private static final String PREF_NAME = "naver_login_stand_in";
    private static final String KEY_TOKEN = "access_token";
    private static final OAuthLogin sInstance = new OAuthLogin();

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return sInstance;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        SharedPreferences prefs = prefs(activity);
        if (prefs.getString(KEY_TOKEN, null) == null) {
            prefs.edit().putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
        }
        handler.post(() -> handler.run(true));
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public void logout(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).apply();
    }

    public String requestApi(Context context, String accessToken, String url) {
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
