/*
 * Keeps the app's settings in one private SharedPreferences file named by SETTINGS_PREF and
 * exposes them through a single shared instance. initializeInstance must run before getInstance,
 * which logs an error and returns null until then. Building the instance first runs a
 * version-based unit migration and then writes the first-run unit defaults, so keys set by the
 * migration are not overwritten. Most getters look up their key and fallback from string
 * resources, and the *Int variants parse those strings, returning 0 on any failure. The
 * night-sleep window is stored as an hour-and-minute string, and the main and widget info-type
 * lists are stored as JSON arrays through Gson.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.LastEventInfoHelper;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Every instance method reads and writes through mPref. The static save and remove helpers open
 * the same file by name, so writes from either path land in one store.
 */
public class SettingsUtil {
    // PREF_KEY 변수명은 PREF_KEY_ 로 시작.
    public static final String PREF_KEY_BIRTHDAY_MILLIS = "birthday";
    /**
     * Written as true together with the birthday millis by setCurrentBabyInfo, and deleted with it
     * by removeOldVersionBabyProfile.
     */
    public static final String PREF_KEY_BIRTHDAY_MILLIS_SET = "birthday_set";
    public static final String PREF_KEY_DUE_DATE_MILLIS = "planned_birthday";
    public static final String PREF_KEY_DUE_DATE_MILLIS_SET = "planned_birthday_set";
    public static final String PREF_KEY_PROFILE_IMAGE_SET = "profile_image_set";
    public static final String PREF_KEY_RELATION = "profile_relation";
    public static final String PREF_KEY_TIME_OF_UNIT_INITIALIZATION = "time_of_unit_initialization";
    /**
     * Resolved against the files directory of the context passed to removeOldVersionBabyProfile,
     * which deletes the file when it exists.
     */
    public static final String PROFILE_IMAGE_FILE_NAME = "profile_image.jpg";
    /**
     * The static save and remove open the file through this name, so they reach the same store as
     * mPref only while the two agree.
     */
    public static String SETTINGS_PREF = "evvolin_pref";

    /**
     * These are the raw values stored under the baby sex key. getBabySex falls back to
     * KEY_SEX_NONE, and getBabySexString maps each one to localized text.
     */
    public static final String KEY_SEX_BOY = "남";
    public static final String KEY_SEX_GIRL = "여";
    public static final String KEY_SEX_NONE = "모름";

    /**
     * getCutSleepModeInt passes through only TO_USE_0_HOUR (1) and TO_USE_TARGET_DATE (3). Every
     * other stored value, including 0 and 2, comes back as 3.
     */
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_START_TIME = 0;
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR = 1;
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE = 2;
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE = 3;

    /**
     * Matched against getTypeOfAgeExpressionInt, which parses the stored string and returns 0 when
     * parsing fails.
     */
    public static final int TYPE_OF_AGE_EXPRESSION_BASED_ON_DAYS_OF_MONTH = 0;
    public static final int TYPE_OF_AGE_EXPRESSION_BASED_ON_30_DAYS = 1;

    /**
     * getWidgetFeedBaseInt returns END_TIME when the stored widget feed-base boolean is true, and
     * START_TIME when it is false or absent.
     */
    public static final int FEED_BASE_START_TIME = 0;
    public static final int FEED_BASE_END_TIME = 1;
    private static final String TAG = "SettingsUtil";

    /**
     * Assigned once inside the synchronized initializeInstance and read by the synchronized
     * getInstance, so both see the same reference.
     */
    private static SettingsUtil sInstance = null;

    private final SharedPreferences mPref;
    private final Context mCtx;
    /**
     * Used by getWidgetBgAlphaPercent when the alpha key has never been stored.
     */
    private final int DEFAULT_WIDGET_BG_ALPHA_PERCENT = 80;

    /**
     * mPref must be assigned before the two calls because both read it. Migration runs first so
     * that upgraders from US English builds at 325 or lower get their unit flags written before
     * initializeUnits checks which keys exist. Without that order, initializeUnits would store the
     * non-standard defaults for those users.
     */
    private SettingsUtil(Context context) {
        this.mCtx = context;
        this.mPref = context.getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
        handleMigration();
        initializeUnits();
    }

    private void handleMigration() {
        // The last seen build number lives in a separate local preferences file, not in
        // SETTINGS_PREF.
        SharedPreferences localPref = mCtx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
        // -1 is the marker for a build number that was never stored.
        int lastVersionCode = localPref.getInt("PrefKeyBuildNumber", -1);

        // fall back to the version code stored by the change log
        if (lastVersionCode < 0) {
            // Only consulted when the local file had no number. It stays -1 when neither source
            // has one.
            lastVersionCode = PreferenceManager.getDefaultSharedPreferences(mCtx)
                    .getInt("ckChangeLog_last_version_code", -1);
        }

        try {
            // Example: last 320 and current 330 runs the migration. Last 326 skips it because it
            // is above 325, and last -1 skips it because it is below 0.
            int currentVersionCode =
                    mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0).versionCode;
            // A fresh install reads -1 here and is left to initializeUnits for its defaults.
            if (0 <= lastVersionCode && lastVersionCode <= 325 && 325 < currentVersionCode) {
                Log.d(TAG, "handleMigration for " + lastVersionCode + " <= 325");
                migrateUsaUserStandardUnitFor326();
            }
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, is only logged. Construction still
            // continues to initializeUnits.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Callers must handle a null result when initializeInstance has not run yet; this method only
     * logs the error.
     */
    public static synchronized SettingsUtil getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Only the first call's context is kept. Later calls with another context do nothing.
     */
    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsUtil(context);
        }
    }

    /**
     * Acts only for US English users. It sets the five standard-unit flags to true and the
     * zero-birth-base flag to false, and each key is written only when it is absent, so any choice
     * the user already stored is kept.
     */
    private void migrateUsaUserStandardUnitFor326() {
        if (Util.isEnUsaUser(mCtx)) {
            // One editor is reused for all keys. Each apply flushes whatever has been put so far,
            // so every key reaches the store.
            SharedPreferences.Editor editor = mPref.edit();
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_volume_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_volume_unit), true).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_feed_weight_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_feed_weight_unit), true).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_length_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_length_unit), true).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit), true).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_temperature_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_temperature_unit), true).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_use_zero_for_birth_base_day))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_use_zero_for_birth_base_day), false).apply();
            }
        }
    }

    /**
     * Converts the old hour-only start and end keys into the hour-plus-minute string, using minute
     * 0. For example, a stored "21" is formatted with 21 and 0. The old value is read through the
     * deprecated Int getter before its key is removed. Because the key is removed, calling this
     * again finds nothing to convert.
     */
    public void migrateNightSleepTime() {
        boolean hasOldStart = mPref.contains(mCtx.getResources()
                .getString(R.string.pref_key_threshold_of_night_sleep_start));
        // The minute argument passed to the format resource for both converted thresholds.
        Integer zeroMinute = 0;
        if (hasOldStart) {
            String date = mCtx.getResources()
                    .getString(R.string.pref_threshold_of_night_sleep_date_string_format,
                            getThresholdOfNightSleepStartInt(), zeroMinute);
            mPref.edit()
                    .putString(mCtx.getResources()
                            .getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute), date).apply();
            // Removal comes after the new value is written. This keeps the deprecated getters from
            // reading an old key once the new one exists.
            mPref.edit().remove(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_start)).apply();
        }
        if (mPref.contains(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end))) {
            String date = mCtx.getResources()
                    .getString(R.string.pref_threshold_of_night_sleep_date_string_format,
                            getThresholdOfNightSleepEndInt(), zeroMinute);
            mPref.edit()
                    .putString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute),
                            date).apply();
            mPref.edit().remove(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end)).apply();
        }
    }

    /**
     * Maps the old widget font-size values to the new step values: 1 to 1, 2 to 2, 0 to 3, 3 to 4
     * and 4 to 5. Step 3 is the unchanged size in makeWidgetFontSize. Any other old value writes
     * no step, but the old key is still removed.
     */
    public void migrateWidgetFontSizeFor331() {
        if (mPref.contains(mCtx.getResources().getString(R.string.pref_key_widget_font_size))) {
            String oldKey = mCtx.getResources().getString(R.string.pref_key_widget_font_size);
            String oldValue = mPref.getString(oldKey, "0");
            String newKey = mCtx.getResources().getString(R.string.pref_key_widget_font_size_step);
            // map the old font size values onto the new step values
            if ("1".equals(oldValue)) {
                mPref.edit().putString(newKey, "1").apply();
            } else if ("2".equals(oldValue)) {
                mPref.edit().putString(newKey, "2").apply();
            } else if ("0".equals(oldValue)) {
                mPref.edit().putString(newKey, "3").apply();
            } else if ("3".equals(oldValue)) {
                mPref.edit().putString(newKey, "4").apply();
            } else if ("4".equals(oldValue)) {
                mPref.edit().putString(newKey, "5").apply();
            }
            mPref.edit().remove(oldKey).apply();
        }
    }

    /**
     * Only a stored interval that parses to -1 triggers this; an unparseable value reads as 0 and
     * is left alone. In that case the widget hunger status is turned off and the interval is reset
     * to the default resource. getInstance() is the same object as this once initialized.
     */
    public void migrateWidgetHungerStatusSettingFor336() {
        if (getInstance().getWidgetIntervalInt() == -1) {
            String key = mCtx.getResources().getString(R.string.pref_key_widget_show_hunger_status);
            mPref.edit().putBoolean(key, false).apply();
            String defaultInterval = mCtx.getResources().getString(R.string.pref_default_widget_interval);
            getInstance().setWidgetInterval(defaultInterval);
        }
    }

    public void registerChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Each notify getter reads a boolean under its resource key and returns false when the key is
     * absent.
     */
    public boolean getNotifyFullStatusFromWidget() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_full_status), false);
    }

    public boolean getNotifyNormalFullStatus() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_normal_full_status), false);
    }

    public boolean getNotifyHungryStatus() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_hungry_status), false);
    }

    /**
     * Returns the old hour-only value, or the default resource when the old key is absent. It
     * remains readable so that migrateNightSleepTime can convert it.
     */
    @Deprecated
    public String getThresholdOfNightSleepStart() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_start),
                mCtx.getResources().getString(R.string.pref_default_threshold_of_night_sleep_start));
    }

    /**
     * Returns the hour-plus-minute start string that the Hour and Minute getters slice and
     * isNightSleepTime parses whole.
     */
    public String getThresholdOfNightSleepStartFull() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute),
                mCtx.getResources().getString(R.string.pref_default_threshold_of_night_sleep_start_with_minute));
    }

    /**
     * Parses the old hour string. A missing or non-numeric value gives 0, which
     * migrateNightSleepTime would then store as the hour.
     */
    @Deprecated
    public int getThresholdOfNightSleepStartInt() {
        try {
            return Integer.parseInt(getThresholdOfNightSleepStart());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The hour is the first two characters. For example, "2130" gives 21. A shorter or non-numeric
     * string throws inside the try and yields 0.
     */
    public int getThresholdOfNightSleepStartHour() {
        String data = getThresholdOfNightSleepStartFull();
        try {
            return Integer.parseInt(data.substring(0, 2));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The minute is characters two through four. For example, "2130" gives 30. A string shorter
     * than four characters yields 0.
     */
    public int getThresholdOfNightSleepStartMinute() {
        String data = getThresholdOfNightSleepStartFull();
        try {
            return Integer.parseInt(data.substring(2, 4));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The hour and minute are formatted into the same HHMM-style string the getters slice.
     */
    public void setThresholdOfNightSleepStartFull(int hour, int minute) {
        // The format resource receives hour and minute as arguments, the same way
        // migrateNightSleepTime builds its strings.
        String date = mCtx.getString(R.string.pref_threshold_of_night_sleep_date_string_format, hour, minute);
        mPref
                .edit()
                .putString(
                        mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute),
                        date
                ).apply();
    }

    /**
     * Return the same results as the start-side methods above, read from the end-of-night keys and
     * defaults.
     */
    @Deprecated
    public String getThresholdOfNightSleepEnd() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end),
                mCtx.getResources().getString(R.string.pref_default_threshold_of_night_sleep_end));
    }

    public String getThresholdOfNightSleepEndFull() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute),
                mCtx.getResources().getString(R.string.pref_default_threshold_of_night_sleep_end_with_minute));
    }

    @Deprecated
    public int getThresholdOfNightSleepEndInt() {
        try {
            return Integer.parseInt(getThresholdOfNightSleepEnd());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Slices the first two characters of the end string. For example, "0700" gives 7, and a
     * failure gives 0.
     */
    public int getThresholdOfNightSleepEndHour() {
        String data = getThresholdOfNightSleepEndFull();
        try {
            return Integer.parseInt(data.substring(0, 2));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Slices characters two through four of the end string. For example, "0730" gives 30.
     */
    public int getThresholdOfNightSleepEndMinute() {
        String data = getThresholdOfNightSleepEndFull();
        try {
            return Integer.parseInt(data.substring(2, 4));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the same format resource as the start setter, so both thresholds parse the same way.
     */
    public void setThresholdOfNightSleepEndFull(int hour, int minute) {
        String date = mCtx.getString(R.string.pref_threshold_of_night_sleep_date_string_format, hour, minute);
        mPref.edit()
                .putString(
                        mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute),
                        date
                ).apply();
    }


    /**
     * Each *Int helper below parses the matching string setting and returns 0 if the value is
     * absent or non-numeric.
     */
    public int getWidgetBackgroundInt() {
        try {
            return Integer.parseInt(getWidgetBackground());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A stored "-1" comes back as -1, which is the marker migrateWidgetHungerStatusSettingFor336
     * looks for.
     */
    public int getWidgetIntervalInt() {
        try {
            return Integer.parseInt(getWidgetInterval());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the font step that makeWidgetFontSize maps to a size change. A result of 0 leaves
     * the size unchanged.
     */
    public int getWidgetFontTypeInt() {
        try {
            return Integer.parseInt(getWidgetFontType());
        } catch (Exception e) {
            return 0;
        }
    }

    public int getNotifyHungryAlarmTypeInt() {
        try {
            return Integer.parseInt(getNotifyHungryAlarmType());
        } catch (Exception e) {
            return 0;
        }
    }

    public int getTypeOfAgeExpressionInt() {
        try {
            return Integer.parseInt(getTypeOfAgeExpression());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns its argument so a caller can store and use the value in one expression. apply writes
     * to disk asynchronously.
     */
    public boolean putKeepScreenOn(boolean keep) {
        mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_keep_screen_on), keep).apply();
        return keep;
    }

    public boolean getKeepScreenOn() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_keep_screen_on), false);
    }

    public boolean putAutoSyncAvailable(boolean isAvailable) {
        mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_use_auto_sync), isAvailable).apply();
        return isAvailable;
    }

    public boolean getAutoSyncAvailable() {
        // Defaults to true when the key was never written.
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_use_auto_sync), true);
    }

    public boolean getBabyPictureSet() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_baby_picture_set), false);
    }

    public void setBabyPictureSet(boolean isBabyPictureSet) {
        mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_baby_picture_set), isBabyPictureSet)
                .apply();
    }

    public boolean getEnableToNotifyHungryStatus() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_enable_to_notify_hungry_status), true);
    }

    public boolean getHungerAlarmManualIntervalWithFeeding() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_hunger_alarm_manual_interval_with_feeding), false);
    }

    public boolean getEnableGrowthReport() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_labs_enable_growth_report), false);
    }

    public boolean putEnableGrowthReport(boolean keep) {
        mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_labs_enable_growth_report), keep).apply();
        return keep;
    }

    /**
     * Works before initializeInstance because it opens the file from the given context. commit
     * writes synchronously, so the value is on disk when this returns.
     */
    public static void save(Context context, final String prefKey, final String value) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, value);
        editor.commit();
    }

    /**
     * The instance form of save. It also commits synchronously, unlike most setters here, which
     * use apply.
     */
    public void save(final String prefKey, final String value) {
        mPref.edit().putString(prefKey, value).commit();
    }

    /**
     * Opens the file by name, so like static save it works without the shared instance, and commit
     * writes synchronously.
     */
    public static void remove(Context context, final String prefKey) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(prefKey);
        editor.commit();
    }

    public void remove(final String prefKey) {
        mPref.edit().remove(prefKey).commit();
    }

    public void unregisterChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Parses getFirstTabForGrowthChart, which always returns the default resource rather than a
     * stored value.
     */
    public int getFirstTabForGrowthChartInt() {
        try {
            return Integer.parseInt(getFirstTabForGrowthChart());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The standard-unit getters all delegate to getStandardUnitUsed, so an absent key reads as
     * true.
     */
    public boolean getStandardVolumeUnitUsed() {
        return getStandardUnitUsed(R.string.pref_key_standard_volume_unit);
    }

    public boolean getStandardFeedWeightUnitUsed() {
        return getStandardUnitUsed(R.string.pref_key_standard_feed_weight_unit);
    }

    public boolean getStandardWeaningUnitUsed() {
        return getStandardUnitUsed(R.string.pref_key_standard_weaning_unit);
    }

    public boolean getStandardLengthUnitUsed() {
        return getStandardUnitUsed(R.string.pref_key_standard_length_unit);
    }

    public boolean getStandardWeightUnitUsed() {
        return getStandardUnitUsed(R.string.pref_key_standard_weight_unit);
    }

    public boolean getStandardTempUnitUsed() {
        return getStandardUnitUsed(R.string.pref_key_standard_temperature_unit);
    }

    private boolean getStandardUnitUsed(int resId) {
        return mPref.getBoolean(mCtx.getResources().getString(resId), true);
    }

    /**
     * Stores only whether UnitUtils classes the given unit as a standard weight unit, not the unit
     * string itself.
     */
    public void setWeightUnit(String unit) {
        mPref.edit()
                .putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit),
                        UnitUtils.isStandardWeightUnit(mCtx, unit)).apply();
    }

    /**
     * Runs only while the timestamp marker is absent, so it acts once per data store.
     * Non-US-English users default the standard-unit flags to true and US English users to false.
     * The weaning flag is always true, and the zero birth base is true only for US English users.
     * Keys already present, such as those written by the 326 migration, are kept.
     */
    public void initializeUnits() {
        if (!mPref.contains(SettingsUtil.PREF_KEY_TIME_OF_UNIT_INITIALIZATION)) {
            SharedPreferences.Editor editor = mPref.edit();

            boolean defaultToKoreanUsing = !Util.isEnUsaUser(mCtx);
            boolean defaultBirthBaseDayZero = Util.isEnUsaUser(mCtx);

            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_volume_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_volume_unit), defaultToKoreanUsing).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_feed_weight_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_feed_weight_unit), defaultToKoreanUsing).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_weaning_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weaning_unit), true).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_length_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_length_unit), defaultToKoreanUsing).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit), defaultToKoreanUsing).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_standard_temperature_unit))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_temperature_unit), defaultToKoreanUsing).apply();
            }
            if (!mPref.contains(mCtx.getResources().getString(R.string.pref_key_use_zero_for_birth_base_day))) {
                editor.putBoolean(mCtx.getResources().getString(R.string.pref_key_use_zero_for_birth_base_day), defaultBirthBaseDayZero).apply();
            }
            // The marker is written last. This stops the block from running again on later
            // constructions, even if the user changes units afterwards.
            editor.putLong(PREF_KEY_TIME_OF_UNIT_INITIALIZATION, System.currentTimeMillis()).apply();
        }
    }

    /**
     * A stored true gives base 0. A stored false or an absent key gives base 1.
     */
    public int getBirthBaseDayInt() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_use_zero_for_birth_base_day), false) ? 0 : 1;
    }

    /**
     * Converts a UI day to a server day. With base 0, UI day 5 becomes 6. With base 1, it stays 5.
     * Negative days pass through unchanged.
     */
    public int getGrowthDayForServer(int uiDay) {
        if (uiDay < 0) {
            return uiDay;
        } else {
            return getBirthBaseDayInt() == 0 ? uiDay + 1 : uiDay;
        }
    }

    /**
     * The inverse of getGrowthDayForServer. With base 0, server day 6 becomes 5, and server day 1
     * becomes UI day 0. Zero and negative server days pass through unchanged.
     */
    public int getGrowthDayForUI(int serverDay) {
        if (serverDay <= 0) {
            return serverDay;
        } else {
            return getBirthBaseDayInt() == 0 ? serverDay - 1 : serverDay;
        }
    }

    /**
     * Read together with useSystem24Format. That setting defaults to true when absent, and this
     * user choice defaults to false.
     */
    public boolean is24FormatFromUser() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_time_expression_by_user_24h), false);
    }

    public boolean useSystem24Format() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_time_expression_by_system), true);
    }

    /**
     * Falls back to the default-name resource, which getDefaultBabyName returns on its own.
     */
    public String getBabyName() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_name), mCtx.getResources().getString(R.string.pref_default_baby_name));
    }

    public String getDefaultBabyName() {
        return mCtx.getResources().getString(R.string.pref_default_baby_name);
    }

    public void setBabyName(String name) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(mCtx.getResources().getString(R.string.pref_key_baby_name), name);
        editor.apply();
    }

    public String getBabySex() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_sex), KEY_SEX_NONE);
    }

    /**
     * Returns 0 for every stored value, whether boy, girl or unknown.
     */
    public int getBabySexImageResources() {
        String babySex = mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_sex), KEY_SEX_NONE);
        if (babySex.equals(KEY_SEX_BOY)) {
            return 0;
        }
        // no separate image resource is used for either sex
        babySex.equals(KEY_SEX_GIRL);
        return 0;
    }

    public String getDefaultBabySexString() {
        return mCtx.getResources().getString(R.string.baby_sex_unknown);
    }

    /**
     * Unknown or unexpected stored values keep the baby_sex_unknown text.
     */
    public String getBabySexString() {
        String babySex = mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_sex), KEY_SEX_NONE);
        String str = mCtx.getString(R.string.baby_sex_unknown);
        if (babySex.equals(KEY_SEX_BOY)) {
            str = mCtx.getString(R.string.boy);
        } else if (babySex.equals(KEY_SEX_GIRL)) {
            str = mCtx.getString(R.string.girl);
        }
        return str;
    }

    public void setBabySex(String sex) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(mCtx.getResources().getString(R.string.pref_key_baby_sex), sex);
        editor.apply();
    }

    /**
     * Reads the legacy birthday key written by setCurrentBabyInfo and returns 0 when it is absent.
     * The Set getters below return false when absent.
     */
    public long getBirthdayMillis() {
        Log.getStackTraceString(new Exception("Deprecated Call"));
        return mPref.getLong(PREF_KEY_BIRTHDAY_MILLIS, 0);
    }

    public boolean getBirthdayMillisSet() {
        Log.getStackTraceString(new Exception("Deprecated Call"));
        return mPref.getBoolean(PREF_KEY_BIRTHDAY_MILLIS_SET, false);
    }

    public long getDueDateMillis() {
        Log.getStackTraceString(new Exception("Deprecated Call"));
        return mPref.getLong(PREF_KEY_DUE_DATE_MILLIS, 0);
    }

    public boolean getDueDateMillisSet() {
        Log.getStackTraceString(new Exception("Deprecated Call"));
        return mPref.getBoolean(PREF_KEY_DUE_DATE_MILLIS_SET, false);
    }

    /**
     * An absent relation reads as the empty string.
     */
    public String getRelation() {
        return mPref.getString(PREF_KEY_RELATION, "");
    }

    public void setRelation(String relation) {
        mPref.edit().putString(PREF_KEY_RELATION, relation).apply();
    }

    /**
     * Removes every legacy single-profile key in one apply, then deletes the profile image file
     * from the given context's files directory when it exists.
     */
    public void removeOldVersionBabyProfile(Context context) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove(PREF_KEY_BIRTHDAY_MILLIS);
        editor.remove(PREF_KEY_BIRTHDAY_MILLIS_SET);
        editor.remove(PREF_KEY_DUE_DATE_MILLIS);
        editor.remove(PREF_KEY_DUE_DATE_MILLIS_SET);
        editor.remove(PREF_KEY_RELATION);
        editor.remove(mCtx.getResources().getString(R.string.pref_key_baby_name));
        editor.remove(mCtx.getResources().getString(R.string.pref_key_baby_sex));
        editor.remove(mCtx.getResources().getString(R.string.pref_key_baby_picture_set));

        editor.apply();

        File file = new File(context.getFilesDir(), PROFILE_IMAGE_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Commits synchronously, so getTypeOfAgeExpression sees the new value as soon as this returns.
     */
    public void setTypeOfAgeExpression(String type) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(mCtx.getResources().getString(R.string.pref_key_type_of_age_expression), type);
        editor.commit();
    }

    public boolean getIsBasedOnDueDatePublicDiary() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_based_on_due_date_public_diary), false);
    }

    /**
     * A key holding a non-string value makes getString throw ClassCastException. The catch turns
     * that, or any other failure, into the caller's default.
     */
    public String get(String key, String defaultValue) {
        try {
            return mPref.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Copies the selected baby's profile into the legacy profile keys in one chained editor, so a
     * single apply stores them all together. Both set flags are forced to true, and the picture
     * flag is true only when the item has an image id.
     */
    public void setCurrentBabyInfo(BabyListItem item) {
        BabyProfileResult result = item.getBabyProfileResult();
        boolean hasProfileImage = item.getImageId() != null;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(mCtx.getResources().getString(R.string.pref_key_baby_name), result.getName())
                .putString(mCtx.getResources().getString(R.string.pref_key_baby_sex), BabyListItem.getBabySexForPref(result.getGender()))
                .putLong(PREF_KEY_BIRTHDAY_MILLIS, result.getBirthMillisInCurrentTimezone())
                .putBoolean(PREF_KEY_BIRTHDAY_MILLIS_SET, true)
                .putLong(PREF_KEY_DUE_DATE_MILLIS, result.getDueDateMillisInCurrentTimezone())
                .putBoolean(PREF_KEY_DUE_DATE_MILLIS_SET, true)
                .putString(PREF_KEY_RELATION, item.getRelationForNavigationDrawer(mCtx))
                .putBoolean(mCtx.getResources().getString(R.string.pref_key_baby_picture_set), hasProfileImage)
                .apply();
    }

    public String getTypeOfAgeExpression() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_type_of_age_expression),
                mCtx.getResources().getString(R.string.pref_default_type_of_age_expression));
    }

    public String getWidgetBackground() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_widget_background), mCtx.getResources().getString(R.string.pref_default_widget_background));
    }

    public void setWidgetBackground(String interval) {
        mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_widget_background), interval).commit();
    }

    public String getWidgetFontType() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_widget_font_size_step), mCtx.getResources().getString(R.string.pref_default_widget_font_size));
    }

    /**
     * Maps font steps 1 through 5 to -4sp, -2sp, no change, +2sp and +4sp, each converted to
     * pixels for the given context. For example, step 4 returns defaultFontSize plus the pixel
     * size of 2sp. Any other step, including 0 from a failed parse, returns defaultFontSize.
     */
    public float makeWidgetFontSize(Context context, float defaultFontSize) {
        int type = getWidgetFontTypeInt();
        if (type == 1) {
            return defaultFontSize - Util.spToPx(context, 4.0F);
        }
        if (type == 2) {
            return defaultFontSize - Util.spToPx(context, 2.0F);
        }
        if (type == 3) {
            return defaultFontSize;
        }
        if (type == 4) {
            return defaultFontSize + Util.spToPx(context, 2.0F);
        }
        if (type == 5) {
            return defaultFontSize + Util.spToPx(context, 4.0F);
        }
        return defaultFontSize;
    }

    public void setWidgetFontSize(String fontSize) {
        mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_widget_font_size_step), fontSize).commit();
    }

    public boolean getWidgetFeedBase() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_widget_feed_base), false);
    }

    /**
     * Clamps the stored percent into 0 to 100. For example, a stored 130 reads as 100 and -5 reads
     * as 0.
     */
    public int getWidgetBgAlphaPercent() {
        int percentAlpha = mPref.getInt(mCtx.getResources().getString(R.string.pref_key_widget_bg_alpha), DEFAULT_WIDGET_BG_ALPHA_PERCENT);
        if (percentAlpha < 0) {
            percentAlpha = 0;
        }
        if (percentAlpha > 100) {
            percentAlpha = 100;
        }
        return percentAlpha;
    }

    /**
     * Clamps the value before storing it, so only in-range percents are written through this
     * setter.
     */
    public void setWidgetBgAlphaPercent(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }

        mPref.edit().putInt(mCtx.getResources().getString(R.string.pref_key_widget_bg_alpha), percent).apply();
    }

    public int getWidgetFeedBaseInt() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_widget_feed_base), false) ? FEED_BASE_END_TIME : FEED_BASE_START_TIME;
    }

    /**
     * Stores true for end-time basing, which getWidgetFeedBaseInt reports as FEED_BASE_END_TIME.
     */
    public void setWidgetFeedBase(boolean endTime) {
        mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_widget_feed_base), endTime).commit();
    }

    /**
     * Defaults to true. migrateWidgetHungerStatusSettingFor336 turns it off only for the -1
     * interval case.
     */
    public boolean getShowHungerStatusOnWidget() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_widget_show_hunger_status), true);
    }

    public String getWidgetInterval() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_widget_interval), mCtx.getResources().getString(R.string.pref_default_widget_interval));
    }

    /**
     * Commits synchronously, so a following getWidgetIntervalInt sees the new value.
     */
    public void setWidgetInterval(String interval) {
        mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_widget_interval), interval).commit();
    }

    public void setHungerAlarmManualIntervalWithFeeding(boolean enable) {
        mPref.edit()
                .putBoolean(mCtx.getResources().getString(R.string.pref_key_hunger_alarm_manual_interval_with_feeding), enable)
                .commit();
    }

    public String getNotifyHungryAlarmType() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_notify_hungry_alarm_type), mCtx.getResources().getString(R.string.pref_default_hungry_alarm_noti_type));
    }

    public String getCutSleepMode() {
        return mPref.getString(mCtx.getResources().getString(R.string.pref_key_mode_of_cut_sleep_stat), mCtx.getResources().getString(R.string.pref_default_mode_of_cut_sleep_stat));
    }

    /**
     * Example: a stored "1" or "3" is returned as is, while "0", "2" or "abc" all return 3.
     */
    public int getCutSleepModeInt() {
        try {
            int cutSleepMode = Integer.parseInt(getCutSleepMode());
            if (cutSleepMode == MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE || cutSleepMode == MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR) {
                return cutSleepMode;
            } else {
                // return default
                return MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE;
            }
        } catch (Exception e) {
            // return default
            return MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE;
        }
    }

    public boolean getAutoNightSleep() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_auto_night_sleep), true);
    }

    /**
     * Reports whether the hungry-alarm type key has been stored at all. getNotifyHungryAlarmType
     * cannot show this, because it substitutes the default when the key is absent.
     */
    public boolean isSetNotifyHungryAlarmType() {
        return mPref.contains(mCtx.getResources().getString(R.string.pref_key_notify_hungry_alarm_type));
    }

    public String getFirstTabForGrowthChart() {
        return mCtx.getResources().getString(R.string.pref_default_first_tab_for_growth_chart);
    }

    public boolean getUseAnonymousAnalytics() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_use_anonymous_analytics), true);
    }

    /**
     * Gson writes the array as a JSON list, for example [1,2,5], which getLastInfoTypeForMain
     * reads back with the same int[] type.
     */
    public void setLastInfoTypeForMain(int[] infoTypes) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(infoTypes, int[].class);

        mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_last_info_type_for_main), jsonString).commit();
    }

    /**
     * An absent or empty string, a null parse, or a length that LastEventInfoHelper rejects for
     * the main screen all return that helper's main defaults instead of the stored list.
     */
    public int[] getLastInfoTypeForMain() {
        Gson gson = new Gson();
        String jsonString = mPref.getString(mCtx.getResources().getString(R.string.pref_key_last_info_type_for_main), null);

        int[] infoTypes = null;
        if (!TextUtils.isEmpty(jsonString)) {
            infoTypes = gson.fromJson(jsonString, int[].class);
        }
        if (infoTypes == null || !LastEventInfoHelper.isAvailableLastInfoSize(mCtx, infoTypes.length, false)) {
            return LastEventInfoHelper.getDefaultTypesForMain(mCtx);
        } else {
            return infoTypes;
        }
    }

    public void setLastInfoTypeForWidget(int[] infoTypes) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(infoTypes, int[].class);

        mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_last_info_type_for_widget), jsonString).commit();
    }

    /**
     * Merges the two lists, keeping main's order first and then adding each widget value not
     * already present. For example, main [1,2] and widget [2,3] give [1,2,3]. Repeats inside the
     * main list are kept, because only widget values are checked.
     */
    public int[] getLastInfoTypeForAll() {
        int[] mainInfoTypes = getLastInfoTypeForMain();
        int[] widgetInfoTypes = getLastInfoTypeForWidget();

        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int value : mainInfoTypes) {
            list.add(value);
        }

        for (int value : widgetInfoTypes) {
            if (!list.contains(value)) {
                list.add(value);
            }
        }

        int size = list.size();
        int[] infoTypes = new int[size];
        for (int i = 0; i < size; i++) {
            infoTypes[i] = list.get(i);
        }

        return infoTypes;
    }

    /**
     * Mirrors getLastInfoTypeForMain, but passes true to the size check and falls back to the
     * widget defaults.
     */
    public int[] getLastInfoTypeForWidget() {
        Gson gson = new Gson();
        String jsonString = mPref.getString(mCtx.getResources().getString(R.string.pref_key_last_info_type_for_widget), null);

        int[] infoTypes = null;
        if (!TextUtils.isEmpty(jsonString)) {
            infoTypes = gson.fromJson(jsonString, int[].class);
        }
        if (infoTypes == null || !LastEventInfoHelper.isAvailableLastInfoSize(mCtx, infoTypes.length, true)) {
            return LastEventInfoHelper.getDefaultTypesForWidget(mCtx);
        } else {
            return infoTypes;
        }
    }

    public boolean getNotifyVeryHungryStatus() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_very_hungry_status), true);
    }

    public boolean getNotifyHungryShowNightSleepTime() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_hungry_show_night_sleep), true);
    }

    /**
     * Builds the current time as an HHMM integer. For example, 22:30 becomes 2230. It then
     * compares that against the start and end strings parsed as whole integers.
     */
    public boolean isNightSleepTime() {
        try {
            Calendar now = Calendar.getInstance();
            String strTime = String.format("%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            int nowTime = Integer.parseInt(strTime);
            int nightSleepStartTime = Integer.parseInt(getThresholdOfNightSleepStartFull());
            int nightSleepEndTime = Integer.parseInt(getThresholdOfNightSleepEndFull());
            Log.d(TAG, "now time? " + nowTime);
            Log.d(TAG, "night sleep start:" + nightSleepStartTime);
            Log.d(TAG, "night sleep end:" + nightSleepEndTime);

            // The OR treats the window as wrapping past midnight, and both comparisons are strict.
            // For example, with start 2100 and end 0700, 2101 and 0659 are night, while 2100, 0700
            // and 1200 are not.
            if (nowTime > nightSleepStartTime || nowTime < nightSleepEndTime) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException ex) {
            // A threshold string that does not parse as an integer is printed and treated as not
            // night.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Hunger alarms are always allowed when night-time notification is on. Otherwise they are
     * allowed only outside the night window reported by isNightSleepTime.
     */
    public boolean isAvailableHungryAlarmTime() {
        Log.d(TAG, "getNotifyNightHungry:" + getNotifyHungryShowNightSleepTime()
                + ", isNotNight:" + !isNightSleepTime());

        if (getNotifyHungryShowNightSleepTime()) {
            return true;
        } else {
            /*
              true when notifyHungry is on night and currently is not night
             */
            if (!isNightSleepTime()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
