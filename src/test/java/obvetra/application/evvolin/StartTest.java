package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in from the launcher: e-mail (and a wrong password), Google, Facebook and Naver, and opening
 * the app on a given baby from the widget and the notification. Each test starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void signInFromTheLauncherReachesTheMainScreenOfTheBaby() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Minu");
        assertEquals("Minu", BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult().getName());
        Host.picture(main, "target/main.png");
    }

    @Test
    public void signingUpWithATakenAddressShowsTheError() {
        String email = Accounts.newEmail("twice");
        Accounts.createWithBaby(email, "Sol", 3);
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);
        Host.tap(login.findViewById(R.id.tvGoRegister));
        RegisterActivity register = host.waitFor(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.etEmail)).setText(email);
        ((EditText) register.findViewById(R.id.etPassword)).setText(Accounts.PASSWORD);
        ((EditText) register.findViewById(R.id.etPasswordAgain)).setText(Accounts.PASSWORD);
        Host.tap(register.findViewById(R.id.btRegister));
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        Host.tap(terms.findViewById(R.id.btOk_button));

        Host.waitForDialogWith(register.getString(R.string.err_already_registered_account));
        host.settle();
        assertTrue(host.top() == register && !register.isFinishing());
    }

    /**
     * Without Play services the Google SDK's own sign-in screen answers failure, which the app
     * reports. Its success result, an account as the SDK hands it back, signs in through the app's
     * provider sign-in.
     */
    @Test
    public void googleSignInGoesThroughTheAppsProviderSignIn() throws Exception {
        String email = Accounts.newEmail("gmail");
        providerAccountWithBaby(Auth.PROVIDER_GOOGLE, "108641", email, "Gaon");
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);

        Host.tap(login.findViewById(R.id.btGoogle));
        host.settle();
        assertEquals(login.getString(R.string.start_sign_in_failed), ShadowToast.getTextOfLatestToast());

        Host.tap(login.findViewById(R.id.btGoogle));
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa("108641", null, email, "Gaon's parent", null, null, null,
                Long.MAX_VALUE / 2000, "108641", Collections.emptySet());
        Intent result = new Intent().putExtra("googleSignInAccount", account);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, result);

        host.waitFor(EvvoLin.class);
        assertEquals(Auth.PROVIDER_GOOGLE, Auth.getLoginMethodFromStore());
        assertEquals("Gaon", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    /**
     * The Facebook SDK's login screen can't sign in here (no Facebook app); the result it hands
     * back on success, a token for the app's request, goes through the SDK's callback to the app's
     * provider sign-in.
     */
    @Test
    public void facebookSignInGoesThroughTheAppsProviderSignIn() throws Exception {
        String token = "EAAB" + System.nanoTime();
        providerAccountWithBaby(Auth.PROVIDER_FACEBOOK, token, null, "Bomi");
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);

        Host.tap(login.findViewById(R.id.btFacebook));
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("FacebookActivity"));
        // The SDK's login screen answers with a LoginClient.Result (package-private in the SDK)
        // for the request it was started with.
        Parcelable request = signIn.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, login.getString(R.string.start_facebook_app_id), "10001",
                Collections.singleton("email"), null, null, null, new Date(System.currentTimeMillis() + 86400000L), null, null);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken));
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, result);

        host.waitFor(EvvoLin.class);
        assertEquals(Auth.PROVIDER_FACEBOOK, Auth.getLoginMethodFromStore());
        assertEquals("Bomi", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    /**
     * The Naver stand-in hands out a session token; a token no account knows is refused, and once
     * an account signed up with it the same tap signs in.
     */
    @Test
    public void naverSignInGoesThroughTheAppsProviderSignIn() {
        Host.server();
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);
        Host.tap(login.findViewById(R.id.btNaver));
        Host.waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                        .startsWith("[" + login.getString(R.string.err_not_registered_account)));
        ShadowDialog.getLatestDialog().dismiss();

        String token = OAuthLogin.getInstance().getAccessToken(login);
        assertNotNull(token);
        providerAccountWithBaby(Auth.PROVIDER_NAVER, token, null, "Nari");
        Host.tap(login.findViewById(R.id.btNaver));

        host.waitFor(EvvoLin.class);
        assertEquals(Auth.PROVIDER_NAVER, Auth.getLoginMethodFromStore());
        assertEquals("Nari", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    /**
     * Sign-up with a provider: the sign-up screen's Naver button runs the provider's sign-in, and
     * a new account is signed up through the app's provider sign-up once the terms are agreed to;
     * the user profile step follows, and the next sign-in with that token finds the account.
     */
    @Test
    public void naverSignUpFromTheSignUpScreenAfterTheTerms() {
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);
        Host.tap(login.findViewById(R.id.tvGoRegister));
        RegisterActivity register = host.waitFor(RegisterActivity.class);
        Host.tap(register.findViewById(R.id.btNaver));
        Host.waitUntil("the terms", () -> {
            host.settle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.cbAgree) != null;
        });
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        Host.tap(terms.findViewById(R.id.btOk_button));

        host.waitFor(ProfileActivity.class);
        assertEquals(Auth.PROVIDER_NAVER, Auth.getLoginMethodFromStore());
        String token = OAuthLogin.getInstance().getAccessToken(register);
        assertEquals(Auth.SIGN_IN_STATUS_NEED_PROFILE,
                Auth.signInByProvider(new SignUpProviderParams(Auth.PROVIDER_NAVER, token, null)).getData().getStatus());
    }

    /**
     * The widget starts the app afresh on its baby; the hunger notification brings the running
     * main screen to the front with its baby. Both intents as those two build them.
     */
    @Test
    public void theWidgetAndTheNotificationOpenTheAppOnTheirBaby() {
        String email = Accounts.newEmail("twins");
        Accounts.createWithBaby(email, "Ara", 40);
        String second = Accounts.addBabyTo(email, Accounts.baby("Bora", Baby.SEX_TYPE_BOY, 40, 0));

        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        Host.waitUntil("both babies", () -> BabyListManager.getInstance().getBabyListItems().size() == 2);
        String first = otherBaby(second);
        main.onBabySelected(BabyListManager.getInstance().getBabyListItem(first, false));

        Context context = RuntimeEnvironment.getApplication();
        Intent widget = new Intent(context, EvvoLin.class).putExtra("ExtraKeySelectedBabyId", second)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        main.startActivity(widget);
        host.settle();
        EvvoLin fromWidget = host.waitFor(EvvoLin.class);
        assertTrue(fromWidget != main);
        assertEquals(second, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Bora", ((TextView) fromWidget.findViewById(R.id.tvBabyName)).getText().toString());

        Intent notification = new Intent(context, EvvoLin.class).putExtra("extra_baby_id", first)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        fromWidget.startActivity(notification);
        host.settle();
        assertTrue(host.top() == fromWidget);
        assertEquals(first, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Ara", ((TextView) fromWidget.findViewById(R.id.tvBabyName)).getText().toString());
    }

    /**
     * A provider account with a nickname and a baby, made through the app's own provider sign-up,
     * then signed out locally.
     */
    private static void providerAccountWithBaby(String provider, String token, String email, String babyName) {
        Host.server();
        assertTrue("sign-up", Auth.signUpByProvider(new SignUpProviderParams(provider, token, email)).isOk());
        Accounts.setNickname("Parent of " + babyName);
        Accounts.addBaby(Accounts.baby(babyName, Baby.SEX_TYPE_BOY, 30, 0));
        Accounts.signOut();
    }

    private static String otherBaby(String babyId) {
        for (obvetra.application.evvolin.model.BabyListItem item : BabyListManager.getInstance().getBabyListItems()) {
            if (!item.getBabyId().equals(babyId)) {
                return item.getBabyId();
            }
        }
        throw new AssertionError("no other baby");
    }
}
