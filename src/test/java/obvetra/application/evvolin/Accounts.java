package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;

import static org.junit.Assert.assertTrue;

/**
 * Accounts on the stand-in server for tests, made through the app's own backend classes, and the
 * way in from the launcher: intro, sign-in screen, main screen.
 */
public class Accounts {
    public static final String PASSWORD = "secret-pw1";
    private static final AtomicInteger sCount = new AtomicInteger();

    /** A new e-mail address that no account holds yet. */
    public static String newEmail(String name) {
        return name + sCount.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
    }

    /**
     * Signs up with e-mail, sets the nickname and adds a boy born the given number of days ago,
     * then leaves the app signed out again, as on a fresh install.
     */
    public static void createWithBaby(String email, String babyName, int daysOld) {
        Host.server();
        BackendResult<String> signUp = Auth.signUpByEmail(email, PASSWORD, "UTC");
        assertTrue("sign-up", signUp.isOk());
        UserProfile profile = User.getUserProfile().getData().toUserProfile();
        profile.setNickname("Parent of " + babyName);
        assertTrue("profile", User.updateUserProfile(profile).isOk());

        BabyProfile baby = new BabyProfile();
        baby.setName(babyName);
        String birthday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysOld * 86400000L));
        baby.setBirthday(birthday);
        baby.setDue_date(birthday);
        baby.setWas_born(true);
        baby.setGender(Baby.SEX_TYPE_BOY);
        baby.setRelation(Baby.RELATION_TYPE_MOTHER);
        baby.setTz("UTC");
        baby.setGrowthDataWeight(3.4f, "kg");
        assertTrue("baby", Baby.createBabyInfo(baby).isOk());

        BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), false, true, true, true);
    }

    /** Launcher → intro → sign-in with e-mail → the main screen. */
    public static EvvoLin signInFromStart(Host host, String email) {
        Host.server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.start(launch);
        // A first start shows the intro; once an account was used here, the sign-in screen.
        Host.waitUntil("the intro or the sign-in screen", () -> {
            host.settle();
            return host.top() instanceof LoginIntroActivity || host.top() instanceof LoginActivity;
        });
        if (host.top() instanceof LoginIntroActivity) {
            Activity intro = host.top();
            intro.startActivityForResult(new Intent(intro, LoginActivity.class), 100);
        }
        LoginActivity login = host.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        Host.tap(login.findViewById(R.id.btLogin));
        return host.waitFor(EvvoLin.class);
    }

    /** A new account with a baby, signed in from the launcher: the main screen. */
    public static EvvoLin mainScreen(Host host, String babyName) {
        String email = newEmail("parent");
        createWithBaby(email, babyName, 30);
        return signInFromStart(host, email);
    }
}
