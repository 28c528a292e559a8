package obvetra.application.evvolin;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        signUp(email, "Parent of " + babyName);
        addBaby(baby(babyName, Baby.SEX_TYPE_BOY, daysOld, 3.4f));
        signOut();
    }

    /** Signs up with e-mail and sets the nickname; the new account stays signed in. */
    public static void signUp(String email, String nickname) {
        Host.server();
        assertTrue("sign-up", Auth.signUpByEmail(email, PASSWORD, "UTC").isOk());
        setNickname(nickname);
    }

    /** The nickname of the signed-in account. */
    public static void setNickname(String nickname) {
        UserProfile profile = User.getUserProfile().getData().toUserProfile();
        profile.setNickname(nickname);
        assertTrue("profile", User.updateUserProfile(profile).isOk());
    }

    /** A baby born the given number of days ago, of the mother; with its birth weight unless 0. */
    public static BabyProfile baby(String name, String sex, int daysOld, float birthKg) {
        BabyProfile baby = new BabyProfile();
        baby.setName(name);
        baby.setBirthday(birthday(daysOld));
        baby.setDue_date(birthday(daysOld));
        baby.setWas_born(true);
        baby.setGender(sex);
        baby.setRelation(Baby.RELATION_TYPE_MOTHER);
        baby.setTz("UTC");
        if (birthKg > 0) {
            baby.setGrowthDataWeight(birthKg, "kg");
        }
        return baby;
    }

    /** The birthday of a baby born the given number of days ago, as yyyyMMdd. */
    public static String birthday(int daysOld) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysOld * 86400000L));
    }

    /** Adds the baby to the signed-in account; returns its id. */
    public static String addBaby(BabyProfile baby) {
        BackendResult<String> created = Baby.createBabyInfo(baby);
        assertTrue("baby", created.isOk());
        assertNotNull("baby", created.getData());
        return created.getData();
    }

    /** Adds the baby to the account of the e-mail, signed in through the app's Auth call and out again; returns its id. */
    public static String addBabyTo(String email, BabyProfile baby) {
        assertTrue(Auth.signInByEmail(email, PASSWORD).isOk());
        String id = addBaby(baby);
        signOut();
        return id;
    }

    /** Signs out on this phone alone: the token and the local user and baby data go. */
    public static void signOut() {
        BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), false, true, true, true);
    }

    /** Launcher → intro's sign-in button (or straight to sign-in once an account was used here). */
    public static LoginActivity loginScreen(Host host) {
        Host.server();
        host.startFromLauncher();
        return fromIntroToLoginScreen(host);
    }

    /**
     * Waits for what the app shows while no one is signed in: the intro on a first start, where
     * its last page's sign-in button is taken, or else the sign-in screen.
     */
    public static LoginActivity fromIntroToLoginScreen(Host host) {
        Host.waitUntil("the intro or the sign-in screen", () -> {
            host.settle();
            return host.top() instanceof LoginIntroActivity || host.top() instanceof LoginActivity;
        });
        if (host.top() instanceof LoginIntroActivity) {
            ViewPager pager = (ViewPager) host.top().findViewById(R.id.intro_view_pager);
            pager.setCurrentItem(4, false);
            host.settle();
            Host.tap(pager.findViewById(R.id.btLogin));
        }
        return host.waitFor(LoginActivity.class);
    }

    /** Types the e-mail and password into the sign-in screen and taps its sign-in button. */
    public static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        Host.tap(login.findViewById(R.id.btLogin));
    }

    /** Launcher → intro → sign-in with e-mail → the main screen. */
    public static EvvoLin signInFromStart(Host host, String email) {
        signIn(loginScreen(host), email, PASSWORD);
        return host.waitFor(EvvoLin.class);
    }

    /** A new account with a baby, signed in from the launcher: the main screen. */
    public static EvvoLin mainScreen(Host host, String babyName) {
        return mainScreen(host, newEmail("parent"), babyName, 30);
    }

    /** An account of the e-mail with a baby of the age, made and signed in from the launcher: the main screen. */
    public static EvvoLin mainScreen(Host host, String email, String babyName, int daysOld) {
        createWithBaby(email, babyName, daysOld);
        return signInFromStart(host, email);
    }

    /** From the main screen (through the drawer) or the settings: the settings item with the key. */
    public static ProfileActivity openFromSettings(Host host, Activity from, int keyId) {
        SettingsActivity settings = from instanceof SettingsActivity ? host.waitFor(SettingsActivity.class) : host.openSettings(from);
        Host.clickPreference(settings, keyId);
        return host.waitFor(ProfileActivity.class);
    }

    /** Waits until the profile screen shows the step of the type, with its view. */
    public static <T extends Fragment> T waitForFragment(ProfileActivity profile, Class<T> type) {
        Host.waitUntil(type.getSimpleName(), () -> type.isInstance(profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area))
                && profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area).getView() != null);
        return type.cast(profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area));
    }

    /** Picks the baby in the main screen's toolbar list of babies. */
    public static void selectBaby(EvvoLin main, String name) {
        Host.tap(main.findViewById(R.id.babyIcon));
        ListView babies = main.findViewById(R.id.baby_change_list);
        for (int i = 0; i < babies.getAdapter().getCount(); i++) {
            Object item = babies.getAdapter().getItem(i);
            if (item instanceof BabyListItem && name.equals(((BabyListItem) item).getBabyName())) {
                babies.performItemClick(null, i, i);
                Host.run(100);
                assertEquals(name, BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
                return;
            }
        }
        throw new AssertionError("no baby " + name);
    }
}
