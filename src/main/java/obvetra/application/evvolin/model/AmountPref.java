package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;

import obvetra.application.evvolin.UnitUtils;

/**
 * Remembers the last amount entered per record type ("pumped_milk", "dried_milk", ...), so the next
 * record of that type starts with it. The amount is kept with the volume unit it was entered in and
 * read back in the current unit.
 */
public class AmountPref {
    private static final String PREF_NAME = "evvolin_pref_local";
    private static final String PREF_KEY_AMOUNT_PREFIX = "amount_pref_";
    private static final String PREF_KEY_UNIT_PREFIX = "amount_pref_unit_";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when nothing has been stored for the type.
     */
    public static float getAmountFromPref(Context context, String type) {
        SharedPreferences pref = getPref(context);
        float amount = pref.getFloat(PREF_KEY_AMOUNT_PREFIX + type, -1f);
        if (amount < 0) {
            return -1f;
        }
        return UnitUtils.convertVolumeUnitValue(amount, pref.getString(PREF_KEY_UNIT_PREFIX + type, null));
    }

    /**
     * A positive amount (one the record already has) is kept. Otherwise the stored amount of the
     * type is returned, or the given amount when none is stored.
     */
    public static float getAmountFromPref(Context context, String type, float amount) {
        if (amount > 0) {
            return amount;
        }
        float stored = getAmountFromPref(context, type);
        return stored < 0 ? amount : stored;
    }

    public static void putAmountToPref(Context context, String type, float amount) {
        putAmountToPref(context, type, amount, false);
    }

    /**
     * The amount is in the current system volume unit. With commitNow the value is on disk when
     * this returns; otherwise it is written in the background.
     */
    public static void putAmountToPref(Context context, String type, float amount, boolean commitNow) {
        SharedPreferences.Editor editor = getPref(context).edit()
                .putFloat(PREF_KEY_AMOUNT_PREFIX + type, amount)
                .putString(PREF_KEY_UNIT_PREFIX + type, UnitUtils.getSystemVolumeUnit(context));
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
