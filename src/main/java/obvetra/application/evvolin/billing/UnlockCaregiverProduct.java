package obvetra.application.evvolin.billing;

import android.content.Context;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * The "unlock caregivers" purchase. The buyer gets the server's role User.ROLE_ID_FOR_ADD_CAREGIVER
 * and each of their babies the server's unlock_caregiver_status; the backend grants both only for
 * a receipt it has validated. The app keeps a local copy of the outcome.
 */
public class UnlockCaregiverProduct {
    private static final String PREF_NAME_LOCAL = "evvolin_pref_local";
    private static final String PREF_KEY_PURCHASED = "pref_key_purchased_unlock_caregiver";

    /**
     * Reads the cached user profile; false without one.
     */
    public static boolean doesCurrentUserHaveRole() {
        UserProfile user = User.getCurrentUserFromCache();
        if (user == null || user.getRoles() == null) return false;
        for (Long role : user.getRoles()) {
            if (role != null && role == User.ROLE_ID_FOR_ADD_CAREGIVER) return true;
        }
        return false;
    }

    /**
     * True when a baby in the cached list is unlocked, whoever of its caregivers bought it.
     */
    public static boolean hasBabyWithUnlockCaregiver() {
        ArrayList<BabyListItem> items = BabyListManager.getInstance().getBabyListItems();
        if (items == null) return false;
        for (BabyListItem item : items) {
            if (item != null && item.hasUnlockCaregiverRole()) return true;
        }
        return false;
    }

    public static void setPurchased(Context context, boolean purchased) {
        context.getSharedPreferences(PREF_NAME_LOCAL, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_KEY_PURCHASED, purchased).apply();
    }

    /**
     * Makes the local copy follow the role on the cached profile, and returns that role.
     */
    public static boolean updatePurchaseFromUserProfileCache(Context context) {
        boolean hasRole = doesCurrentUserHaveRole();
        setPurchased(context, hasRole);
        return hasRole;
    }
}
