/*
 * Checks the app's e-mail account calls and the sign-in screen's errors. The first test goes from
 * sign-up to sign-out to sign-in. It reads the token, login method and login id back from the
 * app's store after each step, and compares the profile with the sign-up's id. The second test
 * drives LoginActivity through Accounts helpers. It waits with Host.waitUntil for a toast on a
 * wrong password and a dialog on an unknown account, and checks each time that the form is still
 * on top.
 */
package obvetra.application.evvolin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.UserProfileResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * E-mail accounts through Auth and BackendApi against the stand-in server, and the sign-in
 * screen's answer to a wrong password or an unknown account.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Test
    public void emailSignUpThenSignInKeepsTheTokenAndTheProfileComesBack() {
        Host.server();
        String email = Accounts.newEmail("backend");

        BackendResult<String> signUp = Auth.signUpByEmail(email, Accounts.PASSWORD, "Asia/Seoul");
        assertTrue(signUp.isOk());
        // The token is read from the app's store, not from the result, so this checks what sign-up
        // left for later calls to send.
        String signUpToken = BackendApi.getAccessTokenFromStore();
        assertNotNull("the token of the sign-up", signUpToken);
        assertEquals(Auth.EMAIL, Auth.getLoginMethodFromStore());
        // The sign-up result's data is the account id; the sign-in and profile checks below
        // compare against the same value.
        assertEquals(signUp.getData(), Auth.getLoginIdFromStore());

        // Signed out on this phone: no token, and the server refuses the profile.
        Accounts.signOut();
        assertNull(BackendApi.getAccessTokenFromStore());
        // With no stored token the profile call fails, and the server's code is reached through
        // getBackendError().
        assertEquals("INVALID_TOKEN", User.getUserProfile().getBackendError().getCode());

        BackendResult<SignInResult> signIn = Auth.signInByEmail(email, Accounts.PASSWORD);
        assertTrue(signIn.isOk());
        assertEquals(signUp.getData(), signIn.getData().getId());
        // The account was made by sign-up alone, with no nickname set, so sign-in reports that a
        // profile is still needed.
        assertEquals("a new account has no nickname yet", Auth.SIGN_IN_STATUS_NEED_PROFILE, signIn.getData().getStatus());
        String token = BackendApi.getAccessTokenFromStore();
        assertNotNull(token);
        // Sign-in rewrites the stored token; an equal value would mean the sign-up token was left
        // in place.
        assertTrue("a new token", !token.equals(signUpToken));

        BackendResult<UserProfileResult> profile = User.getUserProfile();
        assertTrue(profile.isOk());
        assertEquals(email, profile.getData().toUserProfile().getEmail());
        assertEquals(signUp.getData(), profile.getData().toUserProfile().get_id());
        // The cache is read after getUserProfile, which this test expects to fill it with the same
        // e-mail.
        assertEquals(email, User.getCurrentUserFromCache().getEmail());
    }

    @Test
    public void aWrongPasswordOrAnUnknownAccountGivesTheAppsErrorOnTheSignInScreen() {
        Host host = new Host();
        String email = Accounts.newEmail("wrong");
        // Unlike the first test, the account is made with a baby and then signed in from the
        // screen.
        Accounts.createWithBaby(email, "Bomi", 20);
        LoginActivity login = Accounts.loginScreen(host);

        Accounts.signIn(login, email, "not-the-password");
        // The error arrives after a server call, so the test polls until a toast exists before
        // comparing its exact text, which carries the server's code.
        Host.waitUntil("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The password is incorrect. (code: INCORRECT_PASSWORD)", ShadowToast.getTextOfLatestToast());
        assertEquals("the form stays", login, host.top());
        // A failed sign-in leaves no token in the store.
        assertNull(BackendApi.getAccessTokenFromStore());

        Accounts.signIn(login, Accounts.newEmail("nobody"), Accounts.PASSWORD);
        // An unknown account gets a dialog instead of a toast; the wait needs the latest dialog to
        // be showing and to hold the message among its texts.
        Host.waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This account is not registered."));
        assertEquals(login, host.top());
    }
}
