/*
 * Turns two settings away from their defaults on their sub-screens, runs the reset from the help
 * sub-screen and its confirmation dialog, then checks both the stored values in SettingsUtil and
 * the switches shown afterwards, and finally that the main screen still has the baby from sign-in.
 * Each subScreenSwitch call opens a sub-screen and is followed by host.back(), so the next call
 * starts again from the settings root.
 */
package obvetra.application.evvolin;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvetra.application.evvolin.backend.api.BabyListManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Reset from the settings' help screen: the settings go back to their defaults, the units to the
 * ones of the region, and the account stays signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPreferencesTest {

    @Test
    public void resetFromTheHelpScreenRestoresTheDefaultsAndKeepsTheAccount() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Rue");
        SettingsActivity settings = host.openSettings(main);

        // Volume in ml instead of this region's fl oz, and no hunger alerts.
        SwitchPreferenceCompat volumeInMl = subScreenSwitch(host, settings, R.string.pref_key_screen_for_unit, R.string.pref_key_standard_volume_unit);
        // One click turns the switch on, storing ml as the volume unit.
        volumeInMl.performClick();
        // Leaves the unit sub-screen so the feed-status screen's key can be found on the settings
        // root.
        host.back();
        SwitchPreferenceCompat hungerAlerts = subScreenSwitch(host, settings, R.string.pref_key_screen_for_feed_status, R.string.pref_key_enable_to_notify_hungry_status);
        hungerAlerts.performClick();
        host.back();
        // Both changes must reach the stored settings; otherwise the reset below would have
        // nothing to undo.
        assertTrue(SettingsUtil.getInstance().getStandardVolumeUnitUsed());
        assertFalse(SettingsUtil.getInstance().getEnableToNotifyHungryStatus());

        Host.clickPreference(settings, R.string.pref_key_screen_for_help);
        host.settle();
        Host.clickPreference(settings, R.string.pref_key_reset_pref);
        // The newest dialog is taken as the reset confirmation, so no other dialog may open
        // between the click and this line.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        host.settle();
        assertEquals(settings.getString(R.string.reset_preferences_done), ShadowToast.getTextOfLatestToast());

        assertFalse(SettingsUtil.getInstance().getStandardVolumeUnitUsed());
        assertTrue(SettingsUtil.getInstance().getEnableToNotifyHungryStatus());
        host.back();
        // The switches are read from whatever settings screen is on top now rather than from the
        // earlier reference.
        settings = (SettingsActivity) host.top();
        // Checks the shown switch as well as the stored value, so a widget that kept its old state
        // fails here.
        assertFalse(subScreenSwitch(host, settings, R.string.pref_key_screen_for_unit, R.string.pref_key_standard_volume_unit).isChecked());
        host.back();
        assertTrue(subScreenSwitch(host, settings, R.string.pref_key_screen_for_feed_status, R.string.pref_key_enable_to_notify_hungry_status).isChecked());
        host.back();
        // The second back leaves the settings for the main screen.
        host.back();
        host.waitFor(EvvoLin.class);
        assertEquals("Rue", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    /**
     * findPreference's result is cast to the switch type by inference, so a key naming another
     * preference type fails with a ClassCastException; callers must go back afterwards.
     */
    private static SwitchPreferenceCompat subScreenSwitch(Host host, SettingsActivity settings, int screenKey, int switchKey) {
        Host.clickPreference(settings, screenKey);
        host.settle();
        return Host.preferences(settings).findPreference(settings.getString(switchKey));
    }
}
