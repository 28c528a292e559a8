/*
 * Tracks, for each pattern view (daily, weekly, timeline), which activity kinds are shown, and
 * maps recorded activities to data types, colors and icons. The enabled flags live in the
 * "evvolin_pref" SharedPreferences under keys built from a pattern type and a fixed order number
 * per button. init loads them into three PatternToggleStatus objects held by one shared instance;
 * setEnabled writes the preferences, and the bulk setters reload afterwards. A link flag, on by
 * default, sends each write to all three pattern types, and switching it on copies the current
 * type's flags to the other two. Reads such as isEnabledByButtonId and isEnabledByDataType answer
 * from the loaded objects, not from the preferences.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionSleep;

public class PatternHelper {
    public static final String TAG = "PatternButtons";

    /**
     * Format for per-type keys: the first %d is the pattern type and the second is the order
     * number from getPrefOrderByButtonId. For example, the weekly sleep flag is
     * "pattern_type_1_enabled_bt_6".
     */
    private static final String PREF_KEY_BT_ENABLE_PREFIX_BY_INDEX = "pattern_type_%d_enabled_bt_%d";
    /**
     * Older keys carried only the order number, so one flag was shared by all pattern types;
     * migratePatternPref reads and removes them.
     */
    private static final String PREF_KEY_BT_ENABLE_OLD_PREFIX = "enabled_bt_";
    /**
     * Only the presence of this key is checked, never its value.
     */
    private static final String PREF_KEY_FIRST_SHOW_INFO_VIEW = "pattern_first_show_info_view";
    /**
     * Persisted link flag; when absent it reads as true, so linking is on until it is toggled off.
     */
    private static final String PREF_KEY_BT_ENABLE_LINK_OTHER_PATTERN_TYPE = "pattern_link_enabled_bt_other_type";

    /**
     * Each button in the pattern order list whose old key exists has that value copied to the
     * daily, weekly and timeline keys, and the old key is then removed. A second run therefore
     * finds nothing to move and leaves the newer keys alone. Buttons without an old key keep their
     * per-type value, or the default true. All edits share one editor and one apply. It is static
     * and does not touch a loaded instance, so an instance created earlier keeps its old flags
     * until notifyDatasetChanged.
     */
    public static void migratePatternPref(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (DailyItemButtons.DailyItemButton b : DailyItemButtons.getOrderedButtonsForPattern(c)) {
            int order = getPrefOrderByButtonId(b.buttonId);
            String oldKey = getOldPrefKeyByOrder(order);
            if (prefs.contains(oldKey)) {
                // The default true is never used, since contains was checked first.
                boolean enabled = prefs.getBoolean(oldKey, true);
                editor.putBoolean(getPrefKeyByOrder(PATTERN_TYPE_DAILY, order), enabled);
                editor.putBoolean(getPrefKeyByOrder(PATTERN_TYPE_WEEKLY, order), enabled);
                editor.putBoolean(getPrefKeyByOrder(PATTERN_TYPE_TIMELINE, order), enabled);
                editor.remove(oldKey);
            }
        }
        editor.apply();
    }

    private static String getOldPrefKeyByOrder(int order) {
        return PREF_KEY_BT_ENABLE_OLD_PREFIX + order;
    }

    private static String getPrefKeyByOrder(int patternType, int order) {
        return String.format(PREF_KEY_BT_ENABLE_PREFIX_BY_INDEX, patternType, order);
    }

    /**
     * Looks the preference up on each call, so it turns false as soon as setShowInfoViewDone has
     * stored the key.
     */
    public boolean isNeedInfoView() {
        return !mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).contains(PREF_KEY_FIRST_SHOW_INFO_VIEW);
    }

    public void setShowInfoViewDone() {
        SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_KEY_FIRST_SHOW_INFO_VIEW, true).apply();
    }

    /**
     * Created lazily by getInstance and never reset here. It holds the application context passed
     * to the constructor.
     */
    private static PatternHelper sInstance;

    public static final int PATTERN_TYPE_DAILY = 0;
    public static final int PATTERN_TYPE_WEEKLY = 1;
    public static final int PATTERN_TYPE_TIMELINE = 2;
    /**
     * Count of pattern types, one more than the highest type value.
     */
    public static final int MAX_PATTERN_TYPE = 3;

    private Context mContext;
    /**
     * Loaded from the link preference by init. setEnabled reads it to decide whether a write goes
     * to one type or to all three. Assigning it directly is not persisted, and the next init
     * overwrites it.
     */
    public boolean isLinkChecked;

    /**
     * The three status objects are created once here and later only refilled, so references taken
     * from the public fields stay current after a reload.
     */
    private PatternHelper(Context c) {
        mContext = c;
        mDailyToggleStatus = new PatternToggleStatus();
        mWeeklyToggleStatus = new PatternToggleStatus();
        mTimelineToggleStatus = new PatternToggleStatus();
        init();
    }

    /**
     * Synchronized so that two first callers still build one instance. Storing the application
     * context keeps the singleton from holding on to an Activity the caller passed.
     */
    public static synchronized PatternHelper getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new PatternHelper(c.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Reloads every pattern type's flags and the link flag from the preferences, overwriting any
     * in-memory changes that were not saved.
     */
    private synchronized void init() {
        SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        init(PATTERN_TYPE_DAILY);
        init(PATTERN_TYPE_WEEKLY);
        init(PATTERN_TYPE_TIMELINE);
        isLinkChecked = prefs.getBoolean(PREF_KEY_BT_ENABLE_LINK_OTHER_PATTERN_TYPE, true);
    }

    /**
     * Each flag defaults to true, so a button with no stored key shows as enabled. Unknown pattern
     * types are ignored, because getToggleStatus returns null for them.
     */
    private synchronized void init(int patternType) {
        SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        PatternToggleStatus s = getToggleStatus(patternType);
        if (s == null) return;
        // The literals passed to getPrefOrderByButtonId are button ids. savePrefFromToggleStatus
        // pairs the same ids with the same flags, so the two lists must change together.
        s.isMMChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(0)), true);
        s.isMMBChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(1)), true);
        s.isMMPChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(2)), true);
        s.isDMChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(3)), true);
        s.isFDChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(4)), true);
        s.isDPChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(5)), true);
        s.isSLChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(6)), true);
        s.isBathChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(7)), true);
        s.isHospitalChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(9)), true);
        s.isTemperatureChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(10)), true);
        s.isMedicineChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(11)), true);
        s.isSnackChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(12)), true);
        s.isMilkChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(14)), true);
        s.isWaterChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(15)), true);
        s.isPlayChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(13)), true);
        s.isEtcChecked = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(8)), true);
        // The memo-only flag has no preference key and is reset to false on each load.
        s.isMemoOnlyChecked = false;
    }

    /**
     * One flag per button kind, plus isMemoOnlyChecked, which has neither a button nor a stored
     * key.
     */
    public static class PatternToggleStatus {
        public boolean isMMChecked;
        public boolean isMMBChecked;
        public boolean isMMPChecked;
        public boolean isDMChecked;
        public boolean isFDChecked;
        public boolean isDPChecked;
        public boolean isSLChecked;
        public boolean isBathChecked;
        public boolean isHospitalChecked;
        public boolean isTemperatureChecked;
        public boolean isMedicineChecked;
        public boolean isSnackChecked;
        public boolean isMilkChecked;
        public boolean isWaterChecked;
        public boolean isPlayChecked;
        public boolean isEtcChecked;

        public boolean isMemoOnlyChecked;

        /**
         * True only when all sixteen button flags are false. isMemoOnlyChecked is not considered,
         * so a status with only memo-only set still counts as none checked.
         */
        public boolean isNoneChecked() {
            return !isMMChecked && !isMMBChecked && !isMMPChecked
                    && !isDMChecked && !isFDChecked && !isDPChecked && !isSLChecked
                    && !isBathChecked && !isHospitalChecked && !isTemperatureChecked
                    && !isMedicineChecked && !isSnackChecked && !isMilkChecked
                    && !isWaterChecked && !isPlayChecked && !isEtcChecked;
        }

        /**
         * Copies all seventeen flags from src, memo-only included; src must not be null.
         */
        public void sync(PatternToggleStatus src) {
            this.isMMChecked = src.isMMChecked;
            this.isMMBChecked = src.isMMBChecked;
            this.isMMPChecked = src.isMMPChecked;
            this.isDMChecked = src.isDMChecked;
            this.isFDChecked = src.isFDChecked;
            this.isDPChecked = src.isDPChecked;
            this.isSLChecked = src.isSLChecked;
            this.isBathChecked = src.isBathChecked;
            this.isHospitalChecked = src.isHospitalChecked;
            this.isTemperatureChecked = src.isTemperatureChecked;
            this.isMedicineChecked = src.isMedicineChecked;
            this.isSnackChecked = src.isSnackChecked;
            this.isMilkChecked = src.isMilkChecked;
            this.isWaterChecked = src.isWaterChecked;
            this.isPlayChecked = src.isPlayChecked;
            this.isEtcChecked = src.isEtcChecked;

            this.isMemoOnlyChecked = src.isMemoOnlyChecked;
        }
    }

    /**
     * Public and mutable. Writes through these fields change only memory and are lost on the next
     * init unless savePrefFromToggleStatus stores them.
     */
    public PatternToggleStatus mDailyToggleStatus;
    public PatternToggleStatus mWeeklyToggleStatus;
    public PatternToggleStatus mTimelineToggleStatus;

    /**
     * Returns null for any type other than the three constants; the callers below check for that.
     */
    public PatternToggleStatus getToggleStatus(int patternType) {
        switch (patternType) {
            case PATTERN_TYPE_DAILY:
                return mDailyToggleStatus;
            case PATTERN_TYPE_WEEKLY:
                return mWeeklyToggleStatus;
            case PATTERN_TYPE_TIMELINE:
                return mTimelineToggleStatus;
            default:
                return null;
        }
    }

    public void setAllEnabled(List<DailyItemButtons.DailyItemButton> buttons, int patternType) {
        if (buttons == null) return;
        for (DailyItemButtons.DailyItemButton b: buttons) {
            // SPECIAL_BUTTON_ID_LINK is the link button, whose state lives in its own preference key rather than
            // in a per-type flag. Bulk operations skip it; passing it to setEnabled would map to
            // order -1 and write a key ending in "_bt_-1".
            if (b.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK) continue;
            setEnabled(true, patternType, b.buttonId);
        }
        // setEnabled only writes the preferences, so this reload brings the in-memory flags in
        // line. apply updates the in-memory preference map at once, so init sees the new values
        // before they reach disk.
        init();
    }

    /**
     * Enables myButtonId and disables every other listed button for the pattern type, or for all
     * three types when linked. If myButtonId is not in the list, every listed button ends up
     * disabled.
     */
    public void setAllDiabledExceptMe(List<DailyItemButtons.DailyItemButton> buttons, int patternType, int myButtonId) {
        if (buttons == null) return;
        for (DailyItemButtons.DailyItemButton b: buttons) {
            if (b.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK) continue;
            setEnabled((b.buttonId == myButtonId), patternType, b.buttonId);
        }
        init();
    }

    /**
     * A null list gives false, while an empty list, or one holding only myButtonId and the link button, gives
     * true.
     */
    public boolean isAllDisabledExceptMe(List<DailyItemButtons.DailyItemButton> buttons, int patternType, int myButtonId) {
        if (buttons == null) return false;
        for (DailyItemButtons.DailyItemButton b: buttons) {
            if (b.buttonId == myButtonId) continue;
            if (b.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK) continue;
            // Reads the loaded flags, so a change written by toggleEnabled is seen only after a
            // reload.
            if (isEnabledByButtonId(patternType, b.buttonId)) return false;
        }
        return true;
    }

    /**
     * Call this after anything that writes the preferences without reloading, such as
     * toggleEnabled or migratePatternPref.
     */
    public void notifyDatasetChanged() {
        init();
    }

    /**
     * Flips one button's stored flag. For a known pattern type the current value comes from the
     * loaded flags; for an unknown type it comes from the stored key, with default true. Only the
     * preferences change, so isEnabledByButtonId returns the old value until notifyDatasetChanged
     * reloads. Example: daily sleep is loaded as true and the link is off, so
     * "pattern_type_0_enabled_bt_6" becomes false.
     */
    public void toggleEnabled(int patternType, int buttonId) {
        boolean currentValue;
        PatternToggleStatus s = getToggleStatus(patternType);
        if (s == null) {
            SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
            currentValue = prefs.getBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(buttonId)), true);
            setEnabled(!currentValue, patternType, buttonId);
        } else {
            currentValue = isEnabledByButtonId(patternType, buttonId);
        }
        setEnabled(!currentValue, patternType, buttonId);
    }

    /**
     * Several data types share one flag: the three diaper types answer with isDPChecked and both
     * sleep types with isSLChecked. DATA_TYPE_FUTURE is always enabled, while DATA_TYPE_NO_DATA,
     * unknown bytes and unknown pattern types give false.
     */
    public boolean isEnabledByDataType(int patternType, byte dataType) {
        PatternToggleStatus s = getToggleStatus(patternType);
        if (s == null) return false;
        switch (dataType) {
            case PatternHelper.DATA_TYPE_MOTHER_MILK:
                return s.isMMChecked;
            case PatternHelper.DATA_TYPE_MOTHER_MILK_BOTTLE:
                return s.isMMBChecked;
            case PatternHelper.DATA_TYPE_MOTHER_MILK_PUMP:
                return s.isMMPChecked;
            case PatternHelper.DATA_TYPE_DRY_MILK:
                return s.isDMChecked;
            case PatternHelper.DATA_TYPE_FOOD:
                return s.isFDChecked;
            case PatternHelper.DATA_TYPE_DIAPER_URINE:
            case PatternHelper.DATA_TYPE_DIAPER_FECES:
            case PatternHelper.DATA_TYPE_DIAPER_FECES_NON_IMAGE:
                return s.isDPChecked;
            case PatternHelper.DATA_TYPE_SLEEP_DAY:
                return s.isSLChecked;
            case PatternHelper.DATA_TYPE_SLEEP_NIGHT:
                return s.isSLChecked;
            case PatternHelper.DATA_TYPE_BATH:
                return s.isBathChecked;
            case PatternHelper.DATA_TYPE_HOSPITAL:
                return s.isHospitalChecked;
            case PatternHelper.DATA_TYPE_TEMPERATURE:
                return s.isTemperatureChecked;
            case PatternHelper.DATA_TYPE_MEDICINE:
                return s.isMedicineChecked;
            case PatternHelper.DATA_TYPE_SNACK:
                return s.isSnackChecked;
            case PatternHelper.DATA_TYPE_MILK:
                return s.isMilkChecked;
            case PatternHelper.DATA_TYPE_WATER:
                return s.isWaterChecked;
            case PatternHelper.DATA_TYPE_PLAY:
                return s.isPlayChecked;
            case PatternHelper.DATA_TYPE_ETC:
                return s.isEtcChecked;
            case PatternHelper.DATA_TYPE_FUTURE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The link button id reports the link flag rather than a per-type flag. Unknown ids and unknown pattern
     * types give false.
     */
    public boolean isEnabledByButtonId(int patternType, int buttonId) {
        PatternToggleStatus s = getToggleStatus(patternType);
        if (s == null) return false;
        switch (buttonId) {
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK:
                return s.isMMChecked;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE:
                return s.isMMBChecked;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP:
                return s.isMMPChecked;
            case DailyItemButtons.BUTTON_ID_DRY_MILK:
                return s.isDMChecked;
            case DailyItemButtons.BUTTON_ID_FOOD:
                return s.isFDChecked;
            case DailyItemButtons.BUTTON_ID_DIAPER:
                return s.isDPChecked;
            case DailyItemButtons.BUTTON_ID_SLEEP:
                return s.isSLChecked;
            case DailyItemButtons.BUTTON_ID_BATH:
                return s.isBathChecked;
            case DailyItemButtons.BUTTON_ID_HOSPITAL:
                return s.isHospitalChecked;
            case DailyItemButtons.BUTTON_ID_TEMPERATURE:
                return s.isTemperatureChecked;
            case DailyItemButtons.BUTTON_ID_MEDICINE:
                return s.isMedicineChecked;
            case DailyItemButtons.BUTTON_ID_SNACK:
                return s.isSnackChecked;
            case DailyItemButtons.BUTTON_ID_MILK:
                return s.isMilkChecked;
            case DailyItemButtons.BUTTON_ID_WATER:
                return s.isWaterChecked;
            case DailyItemButtons.BUTTON_ID_PLAY:
                return s.isPlayChecked;
            case DailyItemButtons.BUTTON_ID_ETC:
                return s.isEtcChecked;
            case DailyItemButtons.SPECIAL_BUTTON_ID_LINK:
                return isLinkChecked;
            default:
                return false;
        }
    }

    /**
     * Unknown pattern types give false, the same answer as when at least one button is checked.
     */
    public boolean isNoneChecked(int patternType) {
        switch (patternType) {
            case PATTERN_TYPE_DAILY:
                return mDailyToggleStatus.isNoneChecked();
            case PATTERN_TYPE_WEEKLY:
                return mWeeklyToggleStatus.isNoneChecked();
            case PATTERN_TYPE_TIMELINE:
                return mTimelineToggleStatus.isNoneChecked();
            default:
                return false;
        }
    }

    /**
     * Picks the on or off resource for the button from its loaded flag. For an unknown pattern
     * type the flag reads false, so the off resource is used.
     */
    public int getToggleResId(int patternType, int buttonId) {
        return DailyItemButtons.getToggleModeOnOffResId(buttonId, isEnabledByButtonId(patternType, buttonId));
    }

    /**
     * Writes one flag without reloading. With the link on, the value goes to pattern types 0, 1
     * and 2, whatever patternType is; otherwise it goes only to patternType. An id with no case
     * maps to order -1 and still writes a key ending in "_bt_-1". All puts share one apply.
     */
    private void setEnabled(boolean isEnabled, int patternType, int buttonId) {
        int order = getPrefOrderByButtonId(buttonId);
        SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (isLinkChecked) {
            editor.putBoolean(getPrefKeyByOrder(0, order), isEnabled);
            editor.putBoolean(getPrefKeyByOrder(1, order), isEnabled);
            editor.putBoolean(getPrefKeyByOrder(2, order), isEnabled);
        } else {
            editor.putBoolean(getPrefKeyByOrder(patternType, order), isEnabled);
        }
        editor.apply();
    }

    public boolean isLinkOtherPatternType() {
        return isLinkChecked;
    }

    /**
     * Makes the given type's loaded flags the flags of every type, both in memory and in the
     * preferences. Syncing the current status with itself changes nothing. An unknown type leaves
     * everything unchanged.
     */
    private void saveAllToggleStatusWithCurrentStatus(int currentPatternType) {
        PatternToggleStatus currentToggleStatus = null;
        if (currentPatternType == PATTERN_TYPE_DAILY) {
            currentToggleStatus = mDailyToggleStatus;
        } else if (currentPatternType == PATTERN_TYPE_WEEKLY) {
            currentToggleStatus = mWeeklyToggleStatus;
        } else if (currentPatternType == PATTERN_TYPE_TIMELINE) {
            currentToggleStatus = mTimelineToggleStatus;
        }
        if (currentToggleStatus != null) {
            // 현재 상태를 모든 PatternToggleStatus와 동기화
            mDailyToggleStatus.sync(currentToggleStatus);
            mWeeklyToggleStatus.sync(currentToggleStatus);
            mTimelineToggleStatus.sync(currentToggleStatus);

            // Sharedpref 저장(3종류)
            savePrefFromToggleStatus(PATTERN_TYPE_DAILY, mDailyToggleStatus);
            savePrefFromToggleStatus(PATTERN_TYPE_WEEKLY, mWeeklyToggleStatus);
            savePrefFromToggleStatus(PATTERN_TYPE_TIMELINE, mTimelineToggleStatus);
        }
    }

    /**
     * The write-side counterpart of init(int), using the same keys and the same id-to-flag pairs.
     * Memo-only is not saved, and each call applies its own editor.
     */
    private void savePrefFromToggleStatus(int patternType, PatternToggleStatus status) {
        SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(0)), status.isMMChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(1)), status.isMMBChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(2)), status.isMMPChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(3)), status.isDMChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(4)), status.isFDChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(5)), status.isDPChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(6)), status.isSLChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(7)), status.isBathChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(9)), status.isHospitalChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(10)), status.isTemperatureChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(11)), status.isMedicineChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(12)), status.isSnackChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(14)), status.isMilkChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(15)), status.isWaterChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(13)), status.isPlayChecked);
        editor.putBoolean(getPrefKeyByOrder(patternType, getPrefOrderByButtonId(8)), status.isEtcChecked);
        editor.apply();
    }

    /**
     * Flips the stored link flag (absent counts as true) and mirrors it in isLinkChecked. Only
     * switching the link on spreads the current type's flags. Example: with the link off, daily
     * sleep false and weekly sleep true, turning it on from the daily view stores sleep false for
     * weekly and timeline too. Switching it off keeps every type's stored flags, which start out
     * equal and then diverge with later writes.
     */
    public void toggleLinkOtherPatternType(int currentPatternType) {
        SharedPreferences prefs = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        boolean isLink = !prefs.getBoolean(PREF_KEY_BT_ENABLE_LINK_OTHER_PATTERN_TYPE, true);
        prefs.edit().putBoolean(PREF_KEY_BT_ENABLE_LINK_OTHER_PATTERN_TYPE, isLink).apply();
        isLinkChecked = isLink;
        if (isLink) {
            saveAllToggleStatusWithCurrentStatus(currentPatternType);
        }
    }

    // HelperFunctions
    private int getButtonIdByDataType(byte dataType) {
        switch (dataType) {
            case DATA_TYPE_MOTHER_MILK:
                return 0;
            case DATA_TYPE_MOTHER_MILK_BOTTLE:
                return 1;
            case DATA_TYPE_MOTHER_MILK_PUMP:
                return 2;
            case DATA_TYPE_DRY_MILK:
                return 3;
            case DATA_TYPE_FOOD:
                return 4;
            case DATA_TYPE_DIAPER_URINE:
            case DATA_TYPE_DIAPER_FECES:
            case DATA_TYPE_DIAPER_FECES_NON_IMAGE:
                return 5;
            case DATA_TYPE_SLEEP_DAY:
            case DATA_TYPE_SLEEP_NIGHT:
                return 6;
            case DATA_TYPE_BATH:
                return 7;
            case DATA_TYPE_ETC:
                return 8;

            case DATA_TYPE_HOSPITAL:
                return 9;
            case DATA_TYPE_TEMPERATURE:
                return 10;
            case DATA_TYPE_MEDICINE:
                return 11;
            case DATA_TYPE_SNACK:
                return 12;
            case DATA_TYPE_PLAY:
                return 13;
            default:
                return -1;
        }
    }

    /**
     * The returned number is part of the stored key, so renumbering a button makes its saved
     * setting read as the default true. Ids without a case give -1.
     */
    private static int getPrefOrderByButtonId(int buttonId) {
        switch (buttonId) {
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK: return 0;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE: return 1;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP: return 2;
            case DailyItemButtons.BUTTON_ID_DRY_MILK: return 3;
            case DailyItemButtons.BUTTON_ID_FOOD: return 4;

            case DailyItemButtons.BUTTON_ID_DIAPER: return 5;
            case DailyItemButtons.BUTTON_ID_SLEEP: return 6;

            case DailyItemButtons.BUTTON_ID_BATH: return 7;
            case DailyItemButtons.BUTTON_ID_ETC: return 8;
            case DailyItemButtons.BUTTON_ID_HOSPITAL: return 9;
            case DailyItemButtons.BUTTON_ID_TEMPERATURE: return 10;
            case DailyItemButtons.BUTTON_ID_MEDICINE: return 11;
            case DailyItemButtons.BUTTON_ID_SNACK: return 12;
            case DailyItemButtons.BUTTON_ID_PLAY: return 13;
            case DailyItemButtons.BUTTON_ID_MILK: return 14;
            case DailyItemButtons.BUTTON_ID_WATER: return 15;
            default: return -1;
        }
    }

    /**
     * Gives the same order numbers as getPrefOrderByButtonId, reached from data types: the three
     * diaper types give 5 and both sleep types give 6. NO_DATA, FUTURE and other values give -1.
     */
    private int getPrefOrderByDataType(int dataType) {
        switch (dataType) {
            case DATA_TYPE_MOTHER_MILK: return 0;
            case DATA_TYPE_MOTHER_MILK_BOTTLE: return 1;
            case DATA_TYPE_MOTHER_MILK_PUMP: return 2;
            case DATA_TYPE_DRY_MILK: return 3;
            case DATA_TYPE_FOOD: return 4;

            case DATA_TYPE_DIAPER_URINE:
            case DATA_TYPE_DIAPER_FECES:
            case DATA_TYPE_DIAPER_FECES_NON_IMAGE: return 5;
            case DATA_TYPE_SLEEP_DAY:
            case DATA_TYPE_SLEEP_NIGHT: return 6;

            case DATA_TYPE_BATH: return 7;
            case DATA_TYPE_ETC: return 8;
            case DATA_TYPE_HOSPITAL: return 9;
            case DATA_TYPE_TEMPERATURE: return 10;
            case DATA_TYPE_MEDICINE: return 11;
            case DATA_TYPE_SNACK: return 12;
            case DATA_TYPE_PLAY: return 13;
            case DATA_TYPE_MILK: return 14;
            case DATA_TYPE_WATER: return 15;
            default: return -1;
        }
    }

    /**
     * Byte codes used by isEnabledByDataType, the color lookup and getDataTypeByActivityType.
     * NO_DATA marks an unrecognized activity, and FUTURE has no toggle but always counts as
     * enabled.
     */
    public static final byte DATA_TYPE_MOTHER_MILK = 0;
    public static final byte DATA_TYPE_MOTHER_MILK_BOTTLE = 1;
    public static final byte DATA_TYPE_MOTHER_MILK_PUMP = 2;
    public static final byte DATA_TYPE_DRY_MILK = 3;
    public static final byte DATA_TYPE_FOOD = 4;
    public static final byte DATA_TYPE_DIAPER_URINE = 5;
    public static final byte DATA_TYPE_DIAPER_FECES = 6;
    public static final byte DATA_TYPE_DIAPER_FECES_NON_IMAGE = 7;
    public static final byte DATA_TYPE_SLEEP_DAY = 8;
    public static final byte DATA_TYPE_SLEEP_NIGHT = 9;
    public static final byte DATA_TYPE_BATH = 10;
    public static final byte DATA_TYPE_ETC = 11;
    public static final byte DATA_TYPE_HOSPITAL = 12;
    public static final byte DATA_TYPE_TEMPERATURE = 13;
    public static final byte DATA_TYPE_MEDICINE = 14;
    public static final byte DATA_TYPE_SNACK = 15;
    public static final byte DATA_TYPE_PLAY = 16;
    public static final byte DATA_TYPE_MILK = 17;
    public static final byte DATA_TYPE_WATER = 18;
    public static final byte DATA_TYPE_NO_DATA = 19;
    public static final byte DATA_TYPE_FUTURE = 20;

    /**
     * Unlike the toggles, urine and feces get distinct colors, and so do day and night sleep;
     * NON_IMAGE feces share the feces color. NO_DATA and any unknown value fall to the grey
     * background.
     */
    public int getColorResByDataType(int dataType) {
        switch(dataType) {
            case PatternHelper.DATA_TYPE_FUTURE:
                return R.color.likeWhite;
            case PatternHelper.DATA_TYPE_MOTHER_MILK:
                return R.color.breast_feeding;
            case PatternHelper.DATA_TYPE_MOTHER_MILK_PUMP:
                return R.color.pumping;
            case PatternHelper.DATA_TYPE_MOTHER_MILK_BOTTLE:
                return R.color.pumped;
            case PatternHelper.DATA_TYPE_DRY_MILK:
                return R.color.dry_milk;
            case PatternHelper.DATA_TYPE_FOOD:
                return R.color.weaning;
            case PatternHelper.DATA_TYPE_DIAPER_URINE:
                return R.color.diaper_urine;
            case PatternHelper.DATA_TYPE_DIAPER_FECES:
            case PatternHelper.DATA_TYPE_DIAPER_FECES_NON_IMAGE:
                return R.color.diaper_feces;
            case PatternHelper.DATA_TYPE_SLEEP_DAY:
                return R.color.sleep_day;
            case PatternHelper.DATA_TYPE_SLEEP_NIGHT:
                return R.color.sleep_night;
            case PatternHelper.DATA_TYPE_BATH:
                return R.color.bath;
            case PatternHelper.DATA_TYPE_ETC:
                return R.color.etc;
            case PatternHelper.DATA_TYPE_HOSPITAL:
                return R.color.hospital;
            case PatternHelper.DATA_TYPE_TEMPERATURE:
                return R.color.temperature;
            case PatternHelper.DATA_TYPE_MEDICINE:
                return R.color.medicine;
            case PatternHelper.DATA_TYPE_SNACK:
                return R.color.snack;
            case PatternHelper.DATA_TYPE_PLAY:
                return R.color.play;
            case PatternHelper.DATA_TYPE_MILK:
                return R.color.milk;
            case PatternHelper.DATA_TYPE_WATER:
                return R.color.water;
            default:
                return R.color.greyBG;
        }
    }

    /**
     * A null or unknown activity name gives DATA_TYPE_NO_DATA, because equals on a literal returns
     * false for null. subTypeObj is cast without a check: for "diaper" it must be an OptionDiaper
     * and for "sleep" an OptionSleep, or the cast throws ClassCastException.
     * DIAPER_FECES_NON_IMAGE is never returned here.
     */
    public byte getDataTypeByActivityType(String activityType, Object subTypeObj, long startTime, long endTime) {
        if ("breast_feeding".equals(activityType)) {
            return PatternHelper.DATA_TYPE_MOTHER_MILK;
        } else if ("pumping".equals(activityType)) {
            return PatternHelper.DATA_TYPE_MOTHER_MILK_PUMP;
        } else if ("pumped_milk".equals(activityType)) {
            return PatternHelper.DATA_TYPE_MOTHER_MILK_BOTTLE;
        } else if ("dried_milk".equals(activityType)) {
            return PatternHelper.DATA_TYPE_DRY_MILK;
        } else if ("weaning".equals(activityType)) {
            return PatternHelper.DATA_TYPE_FOOD;
        } else if ("diaper".equals(activityType)) {
            // 오줌/대변
            if (subTypeObj != null) {
                OptionDiaper subType = (OptionDiaper) subTypeObj;
                String diaperType = subType.getDiaper_type();
                if (diaperType != null && diaperType.equals("pee")) {
                    return PatternHelper.DATA_TYPE_DIAPER_URINE;
                } else {
                    return PatternHelper.DATA_TYPE_DIAPER_FECES;
                }
            } else {
                return PatternHelper.DATA_TYPE_DIAPER_URINE;
            }
        } else if ("sleep".equals(activityType)) {
            // check day or night
            if (subTypeObj != null) {
                OptionSleep ss = (OptionSleep) subTypeObj;
                String sleepType = ss.getSleep_type();

                if (sleepType != null && sleepType.equals("day")) {
                    if (startTime < endTime)
                        return PatternHelper.DATA_TYPE_SLEEP_NIGHT;
                    else
                        return PatternHelper.DATA_TYPE_SLEEP_DAY;
                } else {
                    return PatternHelper.DATA_TYPE_SLEEP_NIGHT;
                }
            } else {
                return PatternHelper.DATA_TYPE_SLEEP_DAY;
            }
        } else if ("bath".equals(activityType)) {
            return PatternHelper.DATA_TYPE_BATH;
        } else if ("etc".equals(activityType)) {
            return PatternHelper.DATA_TYPE_ETC;
        } else if ("hospital".equals(activityType)) {
            return PatternHelper.DATA_TYPE_HOSPITAL;
        } else if ("temperature".equals(activityType)) {
            return PatternHelper.DATA_TYPE_TEMPERATURE;
        } else if ("medicine".equals(activityType)) {
            return PatternHelper.DATA_TYPE_MEDICINE;
        } else if ("snack".equals(activityType)) {
            return PatternHelper.DATA_TYPE_SNACK;
        } else if ("play".equals(activityType)) {
            return PatternHelper.DATA_TYPE_PLAY;
        } else if ("milk".equals(activityType)) {
            return PatternHelper.DATA_TYPE_MILK;
        } else if ("water".equals(activityType)) {
            return PatternHelper.DATA_TYPE_WATER;
        } else {
            return PatternHelper.DATA_TYPE_NO_DATA;
        }
    }


    /**
     * Finds the icon for a stool color by turning each of five color resources into a hex string
     * with Util.getColorHexString and testing it for exact string equality with hexData. hexData
     * must therefore be in the same form that helper produces. A null or unmatched value gives
     * ic_poo_0, and each call reads the resources again.
     */
    public static int getPooResId(Context context, String hexData) {
        if (hexData != null) {
            if (Util.getColorHexString(context.getResources().getColor(R.color.poo_825422)).equals(hexData)) {
                return R.drawable.ic_poo_1;
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_4f3818)).equals(hexData)) {
                return R.drawable.ic_poo_2;
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_6c7a1b)).equals(hexData)) {
                return R.drawable.ic_poo_3;
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_c65136)).equals(hexData)) {
                return R.drawable.ic_poo_4;
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_c6b9b9)).equals(hexData)) {
                return R.drawable.ic_poo_5;
            }
        }
        return R.drawable.ic_poo_0;
    }

}
