/*
 * Static final constants read by other classes: intent extra keys, folder and file name parts,
 * date patterns, time spans in milliseconds, notification ids, image qualities and decimal
 * separators.
 */
package obvetra.application.evvolin;

public class Constant {

    public static final String APP_NAME = "EvvoLin";
    public static final String APP_FOLDER_PREFIX = "baby_time";
    public static final String APP_FILE_PREFIX = "EvvoLin";

    public static final String GROWTH_MODE_PAST = "mode_past";
    public static final String GROWTH_MODE_TODAY = "mode_today";
    public static final String GROWTH_TYPE_CREATE = "type_create";
    public static final String GROWTH_TYPE_EDIT = "type_edit";
    public static final String GROWTH_TYPE_DETAIL = "type_detail";

    /**
     * Profile birthdates use this yyyyMMdd pattern, e.g. 20200131; the two server-defined dates
     * below have the same eight-digit shape.
     */
    public static final String DATE_FORMAT_PROFILE_BIRTHDATE = "yyyyMMdd";
    public static final float TOOLBAR_SHOW_THRESHOLD = 70;
    public static final float TOOLBAR_HIDE_THRESHOLD = 10;

    /**
     * Spans in milliseconds: 60000 is 60 × 1000, the hour is 60 minutes and the day is 24 hours.
     */
    public static final long TIME_MIN_MILLIS = 60000;
    public static final long TIME_HOUR_MILLIS = 3600000;
    public static final long TIME_DAY_MILLIS = 86400000;
    /**
     * The month is a fixed length of about 30.44 days, so the year below, 12 × 2629743831 =
     * 31556925972, is longer than 365 days (31536000000), and spans converted with these are
     * approximate. The L suffix is required because the literal exceeds the int range.
     */
    public static final long TIME_MONTH_MILLIS = 2629743831L;
    public static final long TIME_YEAR_MILLIS = 12 * TIME_MONTH_MILLIS;

    public static final String SERVER_DEFINE_UNDER_14_DATE = "18000101";
    public static final String SERVER_DEFINE_OVER_14_DATE = "18000102";

    public static final int CHECK_AT_LEAST_YEARS_OLD = 14;

    public static final String DATE_FORMAT_PATTERN_CACHE = "yyyyMMdd";

    public static final int ALARM_MSG_KEY_VACCINE_COMPLETE = 100;
    public static final String ALARM_MSG_KEY = "alarm_msg_type";

    public static final int JPEG_QUALITY_OF_PHOTO = 95;
    public static final int PNG_QUALITY_OF_CAPTURE_CONTENT = 95;

    public static final String EXTRA_DAYS = "days";
    public static final String EXTRA_VACCINE_NAME = "extra_vaccine_name";

    public static final String FOLDER_FOR_SHARE = "Share";
    public static final String FOLDER_FOR_GALLERY = "EvvoLin";

    public static final String FOLDER_FOR_TEMP = "Temp";
    public static final String FOLDER_FOR_BABY_PROFILE_IMAGE_CACHE= "BabyProfileImage";

    public static final String FOLDER_FOR_CONVERT_BACKUP = "ConvertBackup";

    /**
     * Android replaces a shown notification when another is posted with the same id, so these
     * three values stay distinct from each other and from any new id.
     */
    public static final int NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED = 30010;
    public static final int NOTIFICATION_ID_FOR_TIME_ALARM_ADDED = 30011;

    public static final int NOTIFICATION_ID_FOR_WIDGET_REFRESH = 40103;

    public static final String PREF_KEY_LAST_ITEM_MILLIS = "last_item_millis";
    public static final String PREF_KEY_LAST_ITEM_TYPE = "last_item_type";

    /**
     * Equals BuildConfig.APPLICATION_ID followed by .fileprovider.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "obvetra.application.evvolin.fileprovider";

    public static final String EXTRA_BABY_ID = "extra_baby_id";
    public static final String EXTRA_GROWTH_MODE = "extra_mode";

    public static final String EXTRA_VACCINE_ID = "extra_vaccine_id";
    public static final String EXTRA_VACCINE_INDEX = "extra_vaccine_index";
    public static final String EXTRA_VACCINE_TOTAL_INDEX = "extra_vaccine_total_index";

    public static final String EXTRA_GROWTH_TYPE = "extra_type";

    public static final String EXTRA_THREAD_OID = "extra_thread_oid";
    public static final String EXTRA_THREAD_WRITE_MODE = "extra_thread_write_mode";

    public static final int REQUEST_CODE_ADD_BABY = 99;

    public static final String FOLDER_FOR_EXPORT = "Export";

    /**
     * Has the same value as DECIMAL_SEPARATOR_DOT; the comma is the only other separator declared
     * here.
     */
    public static final String DEFAULT_DECIMAL_SEPARATOR = ".";

    public static final String DECIMAL_SEPARATOR_DOT = ".";
    public static final String DECIMAL_SEPARATOR_COMMA = ",";
}
