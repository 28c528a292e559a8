/*
 * Stand-in for Naver login's OAuthLogin (com.nhn.android.naverlogin, 4.x API), written for this
 * project: a sign-in service that isn't served and isn't rebuilt here. Only the members the app
 * calls. There is no Naver session: requestApi() answers null (the app then asks its own backend)
 * and logout() has nothing to end.
 */
package com.nhn.android.naverlogin;

import android.content.Context;

public final class OAuthLogin {
    private static final OAuthLogin sInstance = new OAuthLogin();

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return sInstance;
    }

    public void logout(Context context) {
    }

    public String requestApi(Context context, String accessToken, String url) {
        return null;
    }
}
