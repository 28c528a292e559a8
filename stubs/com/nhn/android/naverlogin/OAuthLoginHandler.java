/*
 * Stand-in for Naver login's OAuthLoginHandler (4.x API), written for this project: the callback
 * OAuthLogin.startOauthLoginActivity reports the sign-in's outcome to, on the main thread.
 */
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
