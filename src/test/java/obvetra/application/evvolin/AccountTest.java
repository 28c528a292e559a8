/*
 * Drives the account screens end to end under Robolectric: each test builds a Host, reaches a
 * screen through the Accounts helpers, taps views and waits on dialogs, toasts or the top
 * activity, then checks the result in the UI and in User's cache, the token store or an Auth
 * sign-in. Two tests recreate the top activity inside Host.whileServerWaits and then repeat the
 * action on the new screen, so they pass only when the recreated screen still works. The signOut
 * step after each test leaves the next one starting without a user.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.fragment.BabyProfileFragment;
import obvetra.application.evvolin.fragment.EditUserProfileFragment;
import obvetra.application.evvolin.fragment.FindAccountFragment;
import obvetra.application.evvolin.fragment.FindAccountResultFragment;
import obvetra.application.evvolin.fragment.ReissuePasswordFragment;
import obvetra.application.evvolin.fragment.VerifyEmailFragment;

import static obvetra.application.evvolin.Accounts.waitForFragment;
import static obvetra.application.evvolin.Host.pickDate;
import static obvetra.application.evvolin.Host.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs: reissuing the password and finding the account from the sign-in screen, and
 * from the settings the profile edit, e-mail verification, logout and unregistering.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs after every test, passed or failed, so no signed-in user carries over into the next
     * test.
     */
    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void theSignInScreenReissuesThePasswordAndFindsTheAccountByItsBaby() {
        String email = Accounts.newEmail("lost");
        Accounts.createWithBaby(email, "Yuna", 12);
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);

        Host.tap(login.findViewById(R.id.tvForgotPassword));
        ProfileActivity reissue = host.waitFor(ProfileActivity.class);
        View form = waitForFragment(reissue, ReissuePasswordFragment.class).getView();
        ((EditText) form.findViewById(R.id.etEmail)).setText("nobody" + email);
        // The first try sends "nobody" in front of the registered address, which must bring the
        // has_no_email toast before the real address is entered.
        Host.tap(form.findViewById(R.id.btNext));
        Host.waitUntil("the unknown address", () -> reissue.getString(R.string.has_no_email).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        Host.tap(form.findViewById(R.id.btNext));
        Dialog sent = waitForDialogWith(reissue.getString(R.string.tr_signIn_forgotPasswordAlret_detail));
        Host.tap(sent.findViewById(R.id.btOk));
        // The sent dialog must return to the very same LoginActivity instance, compared by
        // reference, not to a new one.
        assertTrue(host.waitFor(LoginActivity.class) == login);

        Host.tap(login.findViewById(R.id.tvFindAccount));
        ProfileActivity find = host.waitFor(ProfileActivity.class);
        View findForm = waitForFragment(find, FindAccountFragment.class).getView();
        Host.tap(findForm.findViewById(R.id.btSelectFindType));
        Host.chooseItem(0); // by the baby: gender, birthday, name
        Host.press(findForm.findViewById(R.id.rboy));
        Calendar birthday = Calendar.getInstance();
        // 12 * 86400000L is 12 days in milliseconds, so the picked birthday lies 12 days before
        // now, the same 12 that createWithBaby got for Yuna.
        birthday.setTimeInMillis(System.currentTimeMillis() - 12 * 86400000L);
        Host.tap(findForm.findViewById(R.id.tvBabyBirthday));
        pickDate(birthday);
        ((EditText) findForm.findViewById(R.id.etBabyName)).setText("Yuna");
        View findButton = findForm.findViewById(R.id.btFind);
        // Only checks that the button is enabled once gender, birthday and name are set, before it
        // is tapped.
        assertTrue(findButton.isEnabled());
        Host.tap(findButton);

        // The result comes as another ProfileActivity, so each poll settles the host and accepts
        // any ProfileActivity on top except the find screen.
        Host.waitUntil("the result screen", () -> {
            host.settle();
            return host.top() != find && host.top() instanceof ProfileActivity;
        });
        FindAccountResultFragment result = waitForFragment((ProfileActivity) host.top(), FindAccountResultFragment.class);
        // Passes once the registered address appears among the texts of the result fragment's
        // view.
        Host.waitUntil("the found account", () -> Host.texts(result.getView()).contains(email));
    }

    /** The screen turns while the reissue request is out: its reply finds the old form gone, and the new form sends again. */
    @Test
    public void theReissueFormSendsAgainAfterTheScreenTurnedWhileItWaited() {
        String email = Accounts.newEmail("turned");
        Accounts.createWithBaby(email, "Mina", 3);
        Host host = new Host();
        LoginActivity login = Accounts.loginScreen(host);
        Host.tap(login.findViewById(R.id.tvForgotPassword));
        View form = waitForFragment(host.waitFor(ProfileActivity.class), ReissuePasswordFragment.class).getView();
        ((EditText) form.findViewById(R.id.etEmail)).setText("nobody" + email);
        Host.whileServerWaits(() -> {
            Host.tap(form.findViewById(R.id.btNext));
            host.recreateTop();
        });

        // The recreated activity is looked up again, because form belonged to the destroyed
        // instance; the real address must then bring the sent dialog on the new screen.
        ProfileActivity turned = host.top(ProfileActivity.class);
        View again = waitForFragment(turned, ReissuePasswordFragment.class).getView();
        ((EditText) again.findViewById(R.id.etEmail)).setText(email);
        Host.tap(again.findViewById(R.id.btNext));
        waitForDialogWith(turned.getString(R.string.tr_signIn_forgotPasswordAlret_detail));
    }

    @Test
    public void theAccountSettingsChangeTheNicknameAndVerifyTheEmail() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Siwoo");
        ProfileActivity account = openAccountSettings(host, main);
        View screen = waitForFragment(account, EditUserProfileFragment.class).getView();
        // Waiting for "Parent of Siwoo" makes sure the profile has loaded before its rows are
        // tapped.
        Host.waitUntil("the profile", () -> Host.texts(screen).contains("Parent of Siwoo"));

        Host.tap(screen.findViewById(R.id.ly_profile_name));
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.etName)).setText("Siwoo's dad");
        Host.tap(nameDialog.findViewById(R.id.btOk));
        host.back(); // a changed profile is saved on leaving
        host.waitFor(SettingsActivity.class);
        // The new nickname must show both in the cached user and in the profile that
        // User.getUserProfile returns.
        assertEquals("Siwoo's dad", User.getCurrentUserFromCache().getNickname());
        assertEquals("Siwoo's dad", User.getUserProfile().getData().toUserProfile().getNickname());

        // The account screen is opened again from whatever activity is now on top, the settings
        // screen waited for above.
        account = openAccountSettings(host, host.top());
        View again = waitForFragment(account, EditUserProfileFragment.class).getView();
        View verifyRow = again.findViewById(R.id.ly_profile_verify_email);
        // The row is awaited until visible; after the verify step the same row on a fresh
        // EditUserProfileFragment must turn GONE and the cached user must read as verified.
        Host.waitUntil("the verify row", () -> verifyRow.getVisibility() == View.VISIBLE);
        Host.tap(verifyRow);
        View verify = waitForFragment(account, VerifyEmailFragment.class).getView();
        // The address typed is the one the cached user already has.
        String email = User.getCurrentUserFromCache().getEmail();
        ((EditText) verify.findViewById(R.id.etEmail)).setText(email);
        Host.tap(verify.findViewById(R.id.btVerify));
        Dialog sent = waitForDialogWith(account.getString(R.string.tr_settings_accountSettingsVerifyEmailGuide));
        Host.tap(sent.findViewById(R.id.btOk));
        View afterVerify = waitForFragment(account, EditUserProfileFragment.class).getView();
        Host.waitUntil("the verified e-mail", () -> afterVerify.findViewById(R.id.ly_profile_verify_email).getVisibility() == View.GONE);
        assertTrue(User.getCurrentUserFromCache().getEmail_verified());
    }

    /** The screen turns while a password change is out: the change takes, and the new screen changes it again. */
    @Test
    public void aPasswordChangeSentBeforeTheScreenTurnedTakesAndTheNewScreenChangesItAgain() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Jiho");
        ProfileActivity account = openAccountSettings(host, main);
        // The first change goes from Accounts.PASSWORD to second-pw2, and the recreated screen
        // uses second-pw2 as the old password, so the second change can succeed only if the first
        // one took.
        Dialog first = passwordDialog(waitForFragment(account, EditUserProfileFragment.class).getView(), Accounts.PASSWORD, "second-pw2");
        Host.whileServerWaits(() -> {
            Host.tap(first.findViewById(R.id.btOk));
            host.recreateTop();
        });

        ProfileActivity turned = host.top(ProfileActivity.class);
        Dialog again = passwordDialog(waitForFragment(turned, EditUserProfileFragment.class).getView(), "second-pw2", "third-pw3");
        Host.tap(again.findViewById(R.id.btOk));
        // Success is read from the latest toast matching success_change_password on the recreated
        // activity.
        Host.waitUntil("the changed password", () -> turned.getString(R.string.success_change_password).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutRestartsTheAppAtTheIntro() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Hana");
        ProfileActivity account = openAccountSettings(host, main);
        View screen = waitForFragment(account, EditUserProfileFragment.class).getView();
        Host.tap(screen.findViewById(R.id.btLogout));
        // This OK confirms the logout; the sign-out success dialog that follows must also be
        // closed before the intro is expected.
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk));
        Dialog done = waitForDialogWith(account.getString(R.string.tr_settings_signOut_success));
        Host.tap(done.findViewById(R.id.btOk));

        host.waitFor(LoginIntroActivity.class);
        assertEquals("EvvoLin LoginIntroActivity", host.toString());
        // After logout both the stored access token and the cached user must be gone.
        assertNull(BackendApi.getAccessTokenFromStore());
        assertNull(User.getCurrentUserFromCache());
    }

    /**
     * The server keeps an account while a baby is linked to it, and the app says so; once the
     * last baby is removed the app offers to delete the account; back on the main screen the app
     * starts again at the intro.
     */
    @Test
    public void unregisteringNeedsTheBabiesGoneThenDeletesTheAccount() {
        String email = Accounts.newEmail("leaving");
        Host host = new Host();
        // This mainScreen call is given the address as well, so the last check can try to sign in
        // with it.
        EvvoLin main = Accounts.mainScreen(host, email, "Doha", 5);
        ProfileActivity account = openAccountSettings(host, main);
        View screen = waitForFragment(account, EditUserProfileFragment.class).getView();
        Host.tap(screen.findViewById(R.id.btUnregister));
        Dialog confirm = ShadowDialog.getLatestDialog();
        View ok = confirm.findViewById(R.id.btOk);
        // The OK button starts disabled; the test then types the delete_account_check_keyword text
        // and taps it.
        assertFalse(ok.isEnabled());
        ((EditText) confirm.findViewById(R.id.etDelete)).setText(account.getString(R.string.delete_account_check_keyword));
        Host.tap(ok);
        // With Doha still linked the app answers with unregister_dialog_beforeDeleteBabyRelation;
        // both dialogs are dismissed here and the test backs out to settings.
        waitForDialogWith(account.getString(R.string.unregister_dialog_beforeDeleteBabyRelation));
        ShadowDialog.getLatestDialog().dismiss();
        confirm.dismiss();
        host.back();
        SettingsActivity settings = host.waitFor(SettingsActivity.class);

        ProfileActivity babies = Accounts.openFromSettings(host, settings, R.string.pref_key_set_baby_info);
        View profile = waitForFragment(babies, BabyProfileFragment.class).getView();
        Host.tap(profile.findViewById(R.id.btDeleteBaby));
        Dialog typeName = ShadowDialog.getLatestDialog();
        ((EditText) typeName.findViewById(R.id.etDelete)).setText("Doha");
        Host.tap(typeName.findViewById(R.id.btOk));
        // This confirmation and the notConnectedBaby dialog after it use btOk_button, not the btOk
        // of the typed-name dialogs.
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button));
        Dialog noBaby = waitForDialogWith(babies.getString(R.string.dialog_notConnectedBaby));
        Host.tap(noBaby.findViewById(R.id.btOk_button));
        // After the last baby goes, the next dialog asks for the delete keyword again, this time
        // for the account.
        Dialog keyword = ShadowDialog.getLatestDialog();
        ((EditText) keyword.findViewById(R.id.etDelete)).setText(babies.getString(R.string.delete_account_check_keyword));
        Host.tap(keyword.findViewById(R.id.btOk));
        Dialog deleted = waitForDialogWith(babies.getString(R.string.unregister_done));
        Host.tap(deleted.findViewById(R.id.btOk));
        // Back on the main screen, the sign-in gate finds no account.
        host.waitFor(SettingsActivity.class);
        host.back();
        host.waitFor(LoginIntroActivity.class);
        // The account must be gone on the server: signing in with the same address and
        // Accounts.PASSWORD has to fail with NOT_REGISTERED_ACCOUNT.
        assertEquals("NOT_REGISTERED_ACCOUNT", Auth.signInByEmail(email, Accounts.PASSWORD).getBackendError().getCode());
    }

    /** The account screen's password change dialog, filled in with the old and the new password. */
    private static Dialog passwordDialog(View screen, String oldPassword, String newPassword) {
        Host.tap(screen.findViewById(R.id.ly_profile_change_password));
        // The dialog is the latest one shown after the tap, and the new password goes into both
        // new fields so they match.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etOldPassword)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.etNewPassword)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.etNewPasswordAgain)).setText(newPassword);
        // OK is left untapped, so the caller can tap it inside or outside whileServerWaits.
        return dialog;
    }

    private static ProfileActivity openAccountSettings(Host host, android.app.Activity from) {
        // Each test opens the account screen from settings through the preference key of the
        // account info entry.
        return Accounts.openFromSettings(host, from, R.string.pref_key_set_my_account_info);
    }
}
