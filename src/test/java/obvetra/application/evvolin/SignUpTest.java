/*
 * Drives one fresh install end to end through the real screens: launch, the intro, the login
 * screen, then sign-up with an e-mail and password. A mismatched password confirmation is tried
 * first and must not bring up the terms dialog; the matching one does, and agreeing there creates
 * the account and opens ProfileActivity. Each profile step is a fragment of that activity, awaited
 * with waitForFragment before its views are touched: name, invitation declined, baby already born,
 * the baby form, then its confirmation. The test ends on the main screen by reading the current
 * baby's stored fields back.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.fragment.ConfirmBabyFragment;
import obvetra.application.evvolin.fragment.CreateBabyProfileFragment;
import obvetra.application.evvolin.fragment.InviteFragment;
import obvetra.application.evvolin.fragment.UserProfileFragment;
import obvetra.application.evvolin.fragment.WasBornCheckFragment;

import static obvetra.application.evvolin.Accounts.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A first start on a fresh install: the intro, its sign-in and sign-up ways, then e-mail sign-up
 * with the terms, the user profile and a born baby, to the main screen. The only test of its class,
 * so it starts with nothing stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void firstStartShowsTheIntroThenSignUpWithTermsProfileAndBabyReachesTheMainScreen() {
        // Called before the host starts; StartTest's provider tests call it the same way ahead of
        // their sign-ups.
        Host.server();
        Host host = new Host();
        host.startFromLauncher();
        host.waitFor(LoginIntroActivity.class);

        // The intro's last page offers sign-in and sign-up; sign-in's own link leads to sign-up.
        LoginActivity login = Accounts.fromIntroToLoginScreen(host);
        Host.tap(login.findViewById(R.id.tvGoRegister));
        RegisterActivity register = host.waitFor(RegisterActivity.class);

        // The generated address is kept because the cached user's e-mail is compared with it once
        // sign-up is done.
        String email = Accounts.newEmail("newparent");
        ((EditText) register.findViewById(R.id.etEmail)).setText(email);
        ((EditText) register.findViewById(R.id.etPassword)).setText(Accounts.PASSWORD);
        ((EditText) register.findViewById(R.id.etPasswordAgain)).setText(Accounts.PASSWORD + "x");
        // The confirmation differs from the password by one trailing character, so this tap must
        // not get as far as the terms.
        Host.tap(register.findViewById(R.id.btRegister));
        // On a fresh run no dialog may have been shown yet, so a null latest dialog counts as "no
        // terms" just as a hidden one does.
        assertFalse("mismatched passwords show no terms", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) register.findViewById(R.id.etPasswordAgain)).setText(Accounts.PASSWORD);
        Host.tap(register.findViewById(R.id.btRegister));

        // The terms: OK only once agreed.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        View ok = terms.findViewById(R.id.btOk_button);
        // The OK button starts disabled; checking the box alone enables it, with no tap on the box
        // needed.
        assertFalse(ok.isEnabled());
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        assertTrue(ok.isEnabled());
        Host.tap(ok);

        ProfileActivity profile = host.waitFor(ProfileActivity.class);
        // Sign-up has already cached the user by the time the profile screen appears, before any
        // profile step is filled in.
        assertEquals(email, User.getCurrentUserFromCache().getEmail());

        UserProfileFragment userProfile = waitForFragment(profile, UserProfileFragment.class);
        ((EditText) userProfile.getView().findViewById(R.id.etName)).setText("Jin");
        Host.tap(userProfile.getView().findViewById(R.id.btNext));
        InviteFragment invite = waitForFragment(profile, InviteFragment.class);
        // The nickname is only checked once the invite fragment is up, after Next on the user
        // profile step.
        assertEquals("Jin", User.getCurrentUserFromCache().getNickname());
        // No invitation code: a new baby.
        Host.tap(invite.getView().findViewById(R.id.btNo));
        WasBornCheckFragment wasBorn = waitForFragment(profile, WasBornCheckFragment.class);
        Host.tap(wasBorn.getView().findViewById(R.id.btYes));

        CreateBabyProfileFragment create = waitForFragment(profile, CreateBabyProfileFragment.class);
        View form = create.getView();
        ((EditText) form.findViewById(R.id.etBabyName)).setText("Haru");
        Calendar birthday = Calendar.getInstance();
        // Ten days before today, so the baby fits the "was born" answer given above.
        birthday.add(Calendar.DAY_OF_MONTH, -10);
        Host.tap(form.findViewById(R.id.tvBirthday));
        Host.pickDate(birthday);
        // The girl button is what makes the stored gender come back as "F" below.
        Host.press(form.findViewById(R.id.rgirl));
        ((EditText) form.findViewById(R.id.etWeight)).setText("3.2");
        Host.tap(form.findViewById(R.id.btNext));

        ConfirmBabyFragment confirm = waitForFragment(profile, ConfirmBabyFragment.class);
        assertTrue(Host.texts(confirm.getView()).contains("Haru"));
        Host.tap(confirm.getView().findViewById(R.id.btYes));

        host.waitFor(EvvoLin.class);
        // The main screen can appear before the baby list is filled, so the current item is polled
        // for rather than read at once.
        Host.waitUntil("the baby on the main screen", () -> BabyListManager.getInstance().getCurrentBabyListItem() != null);
        BabyProfileResult baby = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult();
        assertEquals("Haru", baby.getName());
        assertEquals("F", baby.getGender());
        assertTrue(baby.isWas_born());
        // Both sides use the same yyyyMMdd pattern, so only the picked day is compared and not the
        // time of day that Calendar.getInstance() carried.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(birthday.getTime()), baby.getBirthday());
        assertEquals("the intro gave way", "EvvoLin", host.toString());
    }
}
