/*
 * Tests the two paid features under Robolectric. Two tests open a purchase screen from settings
 * through purchasesScreen. assertBillingUnavailable then checks the error dialog, the hidden
 * progress layout and the disabled buy button. Those tests also confirm that the product role and
 * the local purchased flag both stay false. The third test uses backend calls alone to join
 * caregivers to the owner's baby. Then, through the screens, it shows that the owner's invite
 * button leads to the purchases screen.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeResult;
import obvetra.application.evvolin.billing.BillingRemoveAdActivity;
import obvetra.application.evvolin.billing.BillingUnlockCaregiverActivity;
import obvetra.application.evvolin.billing.RemoveAdProduct;
import obvetra.application.evvolin.billing.UnlockCaregiverProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The two purchases. No store answers under Robolectric, so each purchase screen reports that
 * billing cannot be set up and the user stays unpaid; the free caregiver cap stays in force and
 * leads to the unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void removeAdScreenReportsBillingUnavailableAndTheUserStaysUnpaid() {
        Host host = new Host();
        SettingsActivity purchases = purchasesScreen(host, Accounts.mainScreen(host, "Ada"));
        // Clicking the remove-ad preference starts BillingRemoveAdActivity, and waitFor returns
        // that activity.
        Host.clickPreference(purchases, R.string.pref_key_iab_remove_ad);
        assertBillingUnavailable(host.waitFor(BillingRemoveAdActivity.class));
        assertFalse(RemoveAdProduct.doesCurrentUserHaveRole());
        // localPurchase reads the flag from the app's local preferences file, so this checks
        // storage as well as the role.
        assertFalse(localPurchase("pref_key_purchased_remove_ad"));
    }

    @Test
    public void unlockCaregiverScreenReportsBillingUnavailableAndTheUserStaysUnpaid() {
        Host host = new Host();
        SettingsActivity purchases = purchasesScreen(host, Accounts.mainScreen(host, "Bea"));
        Host.clickPreference(purchases, R.string.pref_key_iab_unlock_caregiver);
        assertBillingUnavailable(host.waitFor(BillingUnlockCaregiverActivity.class));
        assertFalse(UnlockCaregiverProduct.doesCurrentUserHaveRole());
        assertFalse(UnlockCaregiverProduct.hasBabyWithUnlockCaregiver());
        assertFalse(localPurchase("pref_key_purchased_unlock_caregiver"));
    }

    @Test
    public void invitingBeyondTheFreeCaregiversAsksForTheUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        // free is read from resources, so this test follows whatever cap the app ships with.
        int free = app.getResources().getInteger(R.integer.max_invite_member_for_free);
        String owner = Accounts.newEmail("owner");
        Accounts.createWithBaby(owner, "Cy", 30);
        // Caregivers join with a share code the owner made, until the free count is reached.
        for (int caregivers = 1; caregivers < free; caregivers++) {
            // Each round signs the owner back in and refreshes the baby list, so the first baby's
            // id is read for that session.
            assertTrue(Auth.signInByEmail(owner, Accounts.PASSWORD).isOk());
            assertTrue(User.getUserProfile().isOk());
            BackendResult<BabyProfileResult[]> babies = BabyListManager.getInstance().refresh();
            String babyId = babies.getData()[0].get_id();
            // The owner signs out after making the code. The caregiver then signs up and registers
            // the code under its own session.
            BabyShareCodeResult code = Baby.createShareCode(babyId, Baby.RELATION_TYPE_FATHER).getData();
            Accounts.signOut();

            Accounts.signUp(Accounts.newEmail("caregiver"), "Caregiver " + caregivers);
            // getCode is passed through String.valueOf, because registerShareCode takes the code
            // as a string.
            assertTrue(Baby.registerShareCode(babyId, String.valueOf(code.getCode())).isOk());
            Accounts.signOut();
        }

        Host host = new Host();
        Activity profile = Accounts.openFromSettings(host, Accounts.signInFromStart(host, owner), R.string.pref_key_set_baby_info);
        Button invite = profile.findViewById(R.id.inviteCaregiver);
        // The tap is made only once the button shows the full-caregivers text formatted with free.
        // Before that, the count may not be loaded.
        Host.waitUntil("the caregivers", () -> invite.getText().toString()
                .equals(profile.getString(R.string.info_full_caregiver_with_n_persons_for_free, free)));
        Host.tap(invite);
        SettingsActivity purchases = host.waitFor(SettingsActivity.class);
        // The purchases screen is recognised by its action bar title and by the unlock preference
        // being present.
        assertEquals(purchases.getString(R.string.pref_iab_category_title), purchases.getSupportActionBar().getTitle());
        assertTrue(Host.preferences(purchases).findPreference(purchases.getString(R.string.pref_key_iab_unlock_caregiver)) != null);
    }

    /** Main screen, drawer, settings, then the purchases screen. */
    private static SettingsActivity purchasesScreen(Host host, EvvoLin main) {
        // Settings is opened from the main screen's drawer. The purchases entry is then clicked in
        // that same activity.
        SettingsActivity settings = host.openSettings(main);
        Host.clickPreference(settings, R.string.pref_key_screen_for_iab);
        // settle runs before return, so callers see the purchases entries in place.
        host.settle();
        return settings;
    }

    private static void assertBillingUnavailable(Activity billing) {
        // The null check covers the time before any dialog exists. isShowing then waits for the
        // billing answer's dialog to appear.
        Host.waitUntil("the billing answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Only the prefix "Error: " plus the localized text is required, and any detail after it
        // is allowed. The whole message is also the assertion message.
        assertTrue(message, message.startsWith("Error: " + billing.getString(R.string.iab_error_while_setting_purchase_and_contact_developer)));
        assertEquals(View.GONE, billing.findViewById(R.id.progressBarLayout).getVisibility());
        // Without the store's product there is nothing to buy.
        assertFalse(billing.findViewById(R.id.btPurchase).isEnabled());
    }

    private static boolean localPurchase(String key) {
        // The file is evvolin_pref_local in private mode. A key that was never written reads as
        // false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
