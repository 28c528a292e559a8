package obvetra.application.evvolin.billing;

import android.content.Context;

import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;

/**
 * The "remove ads" purchase. The entitlement is the server's role on the user
 * (User.ROLE_ID_FOR_AD_REMOVAL), which the backend grants only for a receipt it has validated;
 * the app keeps a local copy of the outcome.
 */
public class RemoveAdProduct {
    private static final String PREF_NAME_LOCAL = "evvolin_pref_local";
    private static final String PREF_KEY_PURCHASED = "pref_key_purchased_remove_ad";

    /**
     * Reads the cached user profile; false without one.
     */
    public static boolean doesCurrentUserHaveRole() {
        UserProfile user = User.getCurrentUserFromCache();
        if (user == null || user.getRoles() == null) return false;
        for (Long role : user.getRoles()) {
            if (role != null && role == User.ROLE_ID_FOR_AD_REMOVAL) return true;
        }
        return false;
    }

    public static void setPurchased(Context context, boolean purchased) {
        context.getSharedPreferences(PREF_NAME_LOCAL, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_KEY_PURCHASED, purchased).apply();
    }

    /**
     * Makes the local copy follow the role on the cached profile.
     */
    public static void updatePurchaseFromUserProfileCache(Context context) {
        setPurchased(context, doesCurrentUserHaveRole());
    }
}
