/*
 * Turns a Naver access token into a ProviderLoginInfo and refreshes the cached UserProfile from
 * the Naver profile response. The profile JSON comes from the OAuthLogin SDK or, when that returns
 * nothing, from the backend. The id and email go onto the login info, while the email and an
 * accepted nickname are written back to the User cache.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.data.ProviderLoginInfo;

public class SNSLoginUtil {
    private static final String TAG = "SNSLoginUtil";

    public static ProviderLoginInfo getNaverProviderUserInfo(Context context, OAuthLogin oauthLoginInstance, String
            mAccessToken, boolean updateUserNickname) {
        ProviderLoginInfo providerLoginInfo = null;

        String userInfo = "";
        userInfo = oauthLoginInstance.requestApi(context, mAccessToken, "https://openapi.naver.com/v1/nid/me");
        if (userInfo == null || userInfo.equals("")) {
            // Fall back to fetching the profile through the backend
            BackendResult<String> backendResult = Auth.getUserProfileFromNaver(mAccessToken);
            if (backendResult.isOk()) {
                userInfo = backendResult.getData();
            } else {
                // Neither answered: the sign-in goes on with the token alone.
                userInfo = "";
            }
        }

        // This check runs after the network requests, so a duplicate callback inside the 90-second
        // login window still makes those calls but is dropped here with an analytics warning.
        if (StatusCheckManager.isProcessingLogin()) {
            Util.sendGAEvent("WARN_CASE", "Duplicated_Naver_Callback", " ");
            return null;
        }

        providerLoginInfo = new ProviderLoginInfo("naver");
        providerLoginInfo.setAccessToken(mAccessToken);

        try {
            // An empty userInfo makes this constructor throw, so the caller still gets the
            // token-only result.
            JSONObject obj = new JSONObject(userInfo);
            String resultcode = obj.getString("resultcode");
            // Any resultcode other than "00" skips all profile updates.
            if (resultcode.equals("00")) {
                JSONObject response = obj.getJSONObject("response");
                if (response.has("id")) {
                    String id = response.getString("id");
                    providerLoginInfo.setProviderId(id);
                }

                String email = null;
                if (response.has("email")) {
                    email = response.getString("email");
                    providerLoginInfo.setEmail(email);
                }

                String nickname = null;
                if (response.has("nickname")) {
                    nickname = response.getString("nickname");
                    // Nicknames of three characters or fewer are dropped, so "abcd" is kept but
                    // "abc" leaves the cached nickname as it was.
                    if (!updateUserNickname || nickname == null || nickname.length() <= 3) {
                        // do nothing.
                        nickname = null;
                    }
                }

                UserProfile userProfile = User.getCurrentUserFromCache();
                if (userProfile == null) {
                    userProfile = new UserProfile();
                }

                // The email is written even when the response has none, in which case null is
                // stored.
                userProfile.setEmail(email);
                if (!TextUtils.isEmpty(nickname)) {
                    userProfile.setNickname(nickname);
                }
                // Later readers of User.getCurrentUserFromCache, such as
                // StatusCheckManager.needUserProfile, see the new values.
                User.setCurrentUserToCache(userProfile);
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return providerLoginInfo;
    }

}
