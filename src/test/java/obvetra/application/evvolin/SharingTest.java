/*
 * Four tests of invitation codes between accounts. The first and the last build a code through the
 * profile screens (pick a relation, create, wait for six digits); the first then copies and shares
 * it and joins with a second account through the sign-in profile steps, while the last cancels it
 * with the server out of reach. The second turns the screen during a code check. The third joins a
 * sitter through direct API calls, then changes that sitter's permission and disconnects them from
 * the parent's caregiver list, and checks the notice at the sitter's next launch. signOut runs
 * after each test and between accounts inside them.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.data.RelationProvider;
import obvetra.application.evvolin.fragment.BabyProfileFragment;
import obvetra.application.evvolin.fragment.ConfirmBabyFragment;
import obvetra.application.evvolin.fragment.InviteFragment;

import static obvetra.application.evvolin.Accounts.openFromSettings;
import static obvetra.application.evvolin.Accounts.waitForFragment;
import static obvetra.application.evvolin.Host.chooseItem;
import static obvetra.application.evvolin.Host.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Family sharing: a parent makes an invitation code for the baby and shares it, a second account
 * redeems it and confirms the baby; the parent then changes that caregiver's diary permission and
 * disconnects them, which the caregiver is told at the next start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @After
    public void signOut() {
        // Each test ends signed in, so signing out keeps the next test from starting inside an
        // account.
        Accounts.signOut();
    }

    @Test
    public void anInvitationCodeSharedByTheParentLetsASecondAccountJoinTheBaby() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Rumi");
        // Kept to check that the second account ends on this same baby.
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        ProfileActivity profile = openFromSettings(host, main, R.string.pref_key_set_baby_info);
        Host.tap(waitForFragment(profile, BabyProfileFragment.class).getView().findViewById(R.id.inviteCaregiver));

        View select = waitForFragment(profile, ConfirmBabyFragment.class).getView();
        View create = select.findViewById(R.id.btCreateShareCode);
        // The create button stays disabled until a relation is chosen.
        assertFalse("a relation comes first", create.isEnabled());
        Host.tap(select.findViewById(R.id.btSelectRelation));
        chooseItem(2); // family
        Host.tap(create);
        InviteFragment invite = waitForFragment(profile, InviteFragment.class);
        TextView tvCode = (TextView) invite.getView().findViewById(R.id.tvCode);
        // The code is read only once the view holds exactly six digits, since before that it may
        // show other text.
        Host.waitUntil("the code", () -> tvCode.getText().toString().matches("\\d{6}"));
        String code = tvCode.getText().toString();

        Host.tap(invite.getView().findViewById(R.id.btCopy));
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the code as the first clip item.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Host.menu(invite, R.id.ID_SHARE);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        // The share menu starts a chooser; the actual send intent, with the code in its text,
        // rides in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        signOut();

        // A second account, with no baby yet, signs in and enters the code.
        String email = Accounts.newEmail("grandma");
        // Signing up and out leaves an account with no baby, which signing in then sends to the
        // profile steps.
        Accounts.signUp(email, "Grandma");
        signOut();
        Host second = new Host();
        ProfileActivity join = signInToTheProfileSteps(second, email);
        // The yes button of the invite step leads to the step holding the code field.
        Host.tap(waitForFragment(join, InviteFragment.class).getView().findViewById(R.id.btYes));
        View input = codeInput(join);
        // Adds one and wraps at a million so the wrong code always differs and keeps six digits:
        // "123456" gives "123457", "999999" gives "000000".
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        ((EditText) input.findViewById(R.id.etCode)).setText(wrong);
        Host.tap(input.findViewById(R.id.btNext));
        // The rejection dialog is dismissed so the same input view can take the right code.
        waitForDialogWith(join.getString(R.string.tr_signUp_invaildCodeDetail)).dismiss();
        ((EditText) input.findViewById(R.id.etCode)).setText(code);
        Host.tap(input.findViewById(R.id.btNext));
        View confirm = waitForFragment(join, ConfirmBabyFragment.class).getView();
        // The confirm step shows the baby's name once it has loaded.
        Host.waitUntil("the baby to confirm", () -> Host.texts(confirm).contains("Rumi"));
        Host.tap(confirm.findViewById(R.id.btYes));

        second.waitFor(EvvoLin.class);
        assertEquals(babyId, BabyListManager.getInstance().getCurrentBabyId());
        BabyProfileResult baby = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult();
        // The joined user's relation carries the "family" type picked by the parent and is
        // allowed.
        Relation mine = relationOf(baby, User.getCurrentUserFromCache().get_id());
        assertEquals("family", mine.getType());
        assertTrue(mine.isAllowed());
    }

    /** The screen turns while an entered code is checked: the reply finds the old screen gone, and the new one checks the code again. */
    @Test
    public void aCodeCheckedWhileTheScreenTurnedIsCheckedAgainOnTheNewScreen() {
        String email = Accounts.newEmail("uncle");
        Accounts.signUp(email, "Uncle");
        signOut();
        Host host = new Host();
        ProfileActivity join = signInToTheProfileSteps(host, email);
        Host.tap(waitForFragment(join, InviteFragment.class).getView().findViewById(R.id.btYes));
        View input = codeInput(join);
        ((EditText) input.findViewById(R.id.etCode)).setText("000000");
        // Tap and recreation run while the server holds its reply, so the reply can only arrive
        // after recreateTop has replaced the activity.
        Host.whileServerWaits(() -> {
            Host.tap(input.findViewById(R.id.btNext));
            host.recreateTop();
        });

        // The recreated activity is taken from the top; join and input still refer to the
        // destroyed one.
        ProfileActivity turned = host.top(ProfileActivity.class);
        View again = codeInput(turned);
        ((EditText) again.findViewById(R.id.etCode)).setText("000000");
        Host.tap(again.findViewById(R.id.btNext));
        // The invalid-code dialog on the new screen shows its own check ran and got an answer
        // there.
        waitForDialogWith(turned.getString(R.string.tr_signUp_invaildCodeDetail));
    }

    @Test
    public void theParentChangesTheCaregiversPermissionAndDisconnectsThem() {
        String parent = Accounts.newEmail("mom");
        // The parent, baby and sitter are set up through direct API calls, without screens.
        Accounts.createWithBaby(parent, "Dain", 50);
        assertTrue(Auth.signInByEmail(parent, Accounts.PASSWORD).isOk());
        User.getUserProfile();
        BabyListManager.getInstance().refresh();
        String babyId = BabyListManager.getInstance().getBabyListItems().get(0).getBabyId();
        // The API gives the code as a number; formatting pads it to six digits as it would be
        // typed, so 4521 becomes "004521".
        String code = String.format("%06d", Baby.createShareCode(babyId, "sitter").getData().getCode());
        signOut();
        String sitter = Accounts.newEmail("sitter");
        Accounts.signUp(sitter, "Sitter Kim");
        signOut();
        assertTrue(Auth.signInByEmail(sitter, Accounts.PASSWORD).isOk());
        // Checking and then registering the code joins the sitter to the baby.
        assertTrue(Baby.checkShareCode(code).isOk());
        assertTrue(Baby.registerShareCode(babyId, code).isOk());
        // The sitter's id finds their relation on the baby after each change.
        String sitterId = User.getUserProfile().getData().toUserProfile().get_id();
        signOut();

        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, parent);
        ProfileActivity profile = openFromSettings(host, main, R.string.pref_key_set_baby_info);
        View screen = waitForFragment(profile, BabyProfileFragment.class).getView();
        ListView caregivers = (ListView) screen.findViewById(R.id.list_caregiver);
        // The caregiver list fills in after the screen opens, so the sitter's row is awaited.
        Host.waitUntil("the sitter's row", () -> rowNamed(caregivers, "Sitter Kim") != null);

        Host.tap(rowNamed(caregivers, "Sitter Kim").findViewById(R.id.btAccountInfo));
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btChangePermission));
        Dialog permissions = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) permissions.findViewById(R.id.listView);
        // Clicks position 2 with a row built fresh by the adapter, id 2, rather than a laid-out
        // child.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2); // writable
        Host.tap(permissions.findViewById(R.id.btOk));
        // The dialog closes once the new permission is saved, so the cached profile is read only
        // after that.
        Host.waitUntil("the new permission", () -> !permissions.isShowing());
        assertEquals("writable", RelationProvider.getDiaryPermission(
                relationOf(BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult(), sitterId)));

        Host.tap(rowNamed(caregivers, "Sitter Kim").findViewById(R.id.btAccountInfo));
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btDisconnect));
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk));
        Host.waitUntil("the sitter's row gone", () -> rowNamed(caregivers, "Sitter Kim") == null);
        // The relation stays on the baby's profile, marked not allowed; if relationOf found none,
        // this line would fail with a NullPointerException.
        assertFalse(relationOf(BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult(), sitterId).isAllowed());
        signOut();

        // The sitter's next start of the app tells them, and the confirmation drops the baby.
        Accounts.signInFromStart(new Host(), sitter);
        Host sitterHost = new Host();
        // A fresh host started from the launcher counts as the sitter's next start of the app.
        sitterHost.startFromLauncher();
        ProfileActivity notice = sitterHost.waitFor(ProfileActivity.class);
        View disconnected = waitForFragment(notice, ConfirmBabyFragment.class).getView();
        // The disconnect notice names the baby the sitter lost.
        assertTrue(Host.texts(disconnected).contains("Dain"));
        Host.tap(disconnected.findViewById(R.id.btYes));
        Dialog told = waitForDialogWith(notice.getString(R.string.tr_notification_disconnect));
        Host.tap(told.findViewById(R.id.btOk));
        // After confirming, the sitter has no baby left on the device.
        Host.waitUntil("no baby left", () -> !BabyListManager.getInstance().isExistBabies());
    }

    @Test
    public void aCodeCancelThatCannotReachTheServerSaysSoAndKeepsTheCode() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Yuna");
        ProfileActivity profile = openFromSettings(host, main, R.string.pref_key_set_baby_info);
        Host.tap(waitForFragment(profile, BabyProfileFragment.class).getView().findViewById(R.id.inviteCaregiver));
        View select = waitForFragment(profile, ConfirmBabyFragment.class).getView();
        Host.tap(select.findViewById(R.id.btSelectRelation));
        chooseItem(2); // family
        Host.tap(select.findViewById(R.id.btCreateShareCode));
        InviteFragment invite = waitForFragment(profile, InviteFragment.class);
        TextView tvCode = (TextView) invite.getView().findViewById(R.id.tvCode);
        Host.waitUntil("the code", () -> tvCode.getText().toString().matches("\\d{6}"));
        String code = tvCode.getText().toString();

        // Tapping cancel and waiting for the network error both happen while the server cannot be
        // reached.
        Host.whileServerIsOutOfReach(() -> {
            Host.tap(invite.getView().findViewById(R.id.btCancel));
            waitForDialogWith(profile.getString(R.string.network_error_client_default));
        });
        // No dialog shown at any point may have said the code was canceled.
        assertFalse("told it was canceled", ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> Host.texts(dialog.getWindow().getDecorView()).contains(profile.getString(R.string.canceled))));
        assertFalse(profile.isFinishing());
        // parseInt drops leading zeros to match the integer keys of the server's kept share codes,
        // so the cancel left the code in place.
        assertTrue("the code stays valid", Host.<Map<Integer, ?>>serverKept("shareCodes").containsKey(Integer.parseInt(code)));
    }

    /** Launcher → (intro →) sign-in of an account with no baby → the profile steps. */
    private static ProfileActivity signInToTheProfileSteps(Host host, String email) {
        Accounts.signIn(Accounts.loginScreen(host), email, Accounts.PASSWORD);
        // An account with no baby lands on the profile steps after sign-in.
        return host.waitFor(ProfileActivity.class);
    }

    /** The profile step that asks for an invitation code, once it shows. */
    private static View codeInput(ProfileActivity profile) {
        // The fragment is looked up afresh on each check, since the steps replace the one in
        // fragment_area; the wait ends only when its view holds the code field.
        Host.waitUntil("the code input", () -> profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area).getView() != null
                && profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area).getView().findViewById(R.id.etCode) != null);
        return profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area).getView();
    }

    /**
     * Linear search by user id; returns null when the user has no relation to the baby.
     */
    private static Relation relationOf(BabyProfileResult baby, String userId) {
        for (Relation relation : baby.getRelations()) {
            if (userId.equals(relation.getUser_oid())) {
                return relation;
            }
        }
        return null;
    }

    /** The caregiver list's row for the name, as its adapter builds it. */
    private static View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter instead of taken from laid-out children, so rows
            // off screen count too; returning null when no name matches lets the waits detect both
            // the row appearing and its removal.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
