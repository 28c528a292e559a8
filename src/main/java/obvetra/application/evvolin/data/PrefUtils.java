package obvetra.application.evvolin.data;

import android.content.Context;

import obvetra.application.evvolin.SettingsUtil;

/**
 * Display choices kept in the settings' SharedPreferences (SettingsUtil.SETTINGS_PREF), where the
 * settings screen writes them.
 */
public class PrefUtils {
    public static final String PREF_KEY_DAILY_RECORD_SIZE = "daily_record_size";

    /**
     * Row size of the daily record list. LARGE selects the large row layout.
     */
    public enum DailyRecordSize {
        NORMAL,
        LARGE
    }

    /**
     * The name of the size is stored. A missing or unknown value is NORMAL.
     */
    public static DailyRecordSize getDailyRecordSize(Context context) {
        String name = context.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE)
                .getString(PREF_KEY_DAILY_RECORD_SIZE, DailyRecordSize.NORMAL.name());
        try {
            return DailyRecordSize.valueOf(name);
        } catch (IllegalArgumentException e) {
            return DailyRecordSize.NORMAL;
        }
    }
}
