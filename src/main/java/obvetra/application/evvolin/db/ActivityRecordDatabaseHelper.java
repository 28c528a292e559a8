/*
 * Keeps a baby's typed activity records in a local SQLite database that has two tables of the same
 * layout. activity_table holds the recorded items, and pattern_mode_activity_table is what the
 * pattern list, the health lists and the daily statistics read. One helper instance from
 * getInstance caches a writable handle in mDatabase; most methods take EvvoLin.dbLock and reopen
 * that handle whenever it is null or closed, because getDailyStatInfo and touch close the shared
 * database object. A row is found by its local _id or, once it has one, by its activity_id, while
 * a random temp_id given at insert lets setActivityIdAndDirty attach the activity id afterwards.
 * New and changed rows carry dirty = 1 and deletions mostly set deleted = 1, so
 * getCursorOfDirtyItems can hand out pending changes and deleteSyncedItems can later clear rows
 * whose dirty flag is no longer 1.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.BuildConfig;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.PrefUtils;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.DailyItemEditor.DriedMilkAmountView;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.widget.WidgetDataHelper;

/**
 * Android calls onCreate or onUpgrade from this helper the first time getReadableDatabase or
 * getWritableDatabase runs against a file whose stored version differs from DB_VERSION (0 for a
 * new file), so any query method here can trigger schema creation or migration.
 */
public class ActivityRecordDatabaseHelper extends SQLiteOpenHelper {

    public static final String			TAG					= "ActivityDBHelper";
    private static final String			DATABASE_NAME 		= "activity_record.db";

    /**
     * Fresh installs get the full schema from getSqlForCreateDatabase and skip onUpgrade, so a new
     * column must be added both to that CREATE statement and as a new version step in onUpgrade,
     * with this number raised.
     */
    public static final int				DB_VERSION			= 3;
    private static final String			TABLE_NAME			= "activity_table";
    /**
     * Created from the same CREATE statement as activity_table, so both tables share their
     * columns; each schema step in this class alters both of them.
     */
    private static final String			PATTERN_MODE_TABLE_NAME = "pattern_mode_activity_table";
    /**
     * Primary key column; CursorAdapter requires a column with this exact name, which the adapter
     * queries get by selecting all columns.
     */
    public static final String			COLUMN_KEY_ID 		= "_id";
    /**
     * Display time text derived from millis with EvvoLinUtils.getTimeStringFromMillis; updateEvent
     * and bulkInsert recompute it from millis instead of copying a stored value.
     */
    public static final String 			COLUMN_TIME_BIND 	= "time_str";
    public static final String 			COLUMN_MILLIS 		= "millis";
    public static final String 			COLUMN_TYPE 		= "type";
    /**
     * Holds a ready-made summary string from the DailyRecordItem.getSecondInfo helpers; the list
     * adapters bind it straight to a text view, so it must be rebuilt whenever the values it
     * summarizes change, as updateEvent and bulkInsert do.
     */
    public static final String 			COLUMN_2ND_INFO 	= "second_info";
    public static final String 			COLUMN_SPENT_TIME 	= "spent_time";
    /**
     * Second duration in minutes; the last-feed and last-pumping queries use it alone for position
     * R and add it to spent_time for the both-sides positions.
     */
    public static final String 			COLUMN_SPENT_TIME2	= "spent_time2";
    public static final String 			COLUMN_END_MILLIS	= "end_millis";
    public static final String 			COLUMN_AMOUNT 		= "amount";
    /**
     * Amount converted to the standard unit by UnitUtils.getVolumeValueInStandardUnit at insert
     * time; for temperature rows insertEvent stores the raw amount here unchanged.
     */
    public static final String 			COLUMN_AMOUNT_STD 	= "amount_std";
    public static final String 			COLUMN_LEFT_AMOUNT 	= "left_amount";
    public static final String 			COLUMN_LEFT_AMOUNT_STD 	= "left_amount_std";
    public static final String 			COLUMN_RIGHT_AMOUNT = "right_amount";
    public static final String 			COLUMN_RIGHT_AMOUNT_STD="right_amount_std";
    /**
     * Unit of the amount column; food rows created by addNewEvent carry the weaning unit from
     * UnitUtils.getSystemWeaningUnit instead of the volume unit.
     */
    public static final String 			COLUMN_VOLUME_UNIT 	= "amount_unit";
    public static final String 			COLUMN_ITEM_NAME 	= "food";        //음식단위이름: 약이름, 음식이름 ...
    public static final String 			COLUMN_POSITION 	= "position";
    public static final String 			COLUMN_WASTE        = "diaper_type";             //기저귀 교체 소변, 대변, 양변
    public static final String 			COLUMN_SLEEP        = "sleep_type";      //수면 - 낮잠, 수면
    public static final String 			COLUMN_MEMO	        = "desc";
    public static final String 			COLUMN_ACTIVITY_ID  = "activity_id";
    /**
     * Random UUID assigned when a row is inserted locally; setActivityIdAndDirty and
     * getEventDataByTempId find the row by it while activity_id is still empty.
     */
    public static final String 			COLUMN_TEMP_ID      = "temp_id";
    /**
     * Owner of the row; every per-baby query binds the baby id as an argument against this column.
     */
    public static final String 			COLUMN_BABY_OID     = "baby_oid";
    public static final String 			COLUMN_TAGS       	= "tags";
    public static final String 			COLUMN_IMAGE_ID     = "image_id";
    public static final String 			COLUMN_UPDATED_AT   = "updated_at";
    public static final String 			COLUMN_DELETED	    = "deleted";
    /**
     * A value of 1 marks a row whose latest change is pending: inserts, deleteEvent and the CREATE
     * default set 1, getCursorOfDirtyItems selects dirty = 1, and deleteSyncedItems removes rows
     * whose value is anything else.
     */
    public static final String 			COLUMN_DIRTY	    = "dirty";
    /**
     * ISO 8601 day string from getTargetDateOfSleep for sleep rows, and an empty string for the
     * other rows written by insertEvent.
     */
    public static final String 			COLUMN_TARGET_DATE  = "target_date";
    public static final String 			COLUMN_POO_TYPE     = "poo_type";
    public static final String 			COLUMN_HOSPITAL_TYPE = "hospital_type";
    public static final String 			COLUMN_VISIT_REASON = "visit_reason";
    public static final String 			COLUMN_HOSPITAL_DETAIL = "hospital_details";

    public static final int 			MIN_SPENT_TIME = 0; // 분단위
    public static final int 			MIN_SLEEP_TIME = 0; // 분단위
    public static final int 			MIN_FEED_TIME = 0; // 분단위
    public static final int 			MAX_SPENT_TIME = 120; // 분 단위
    public static final int 			MAX_SLEEP_TIME = 960; // 분 단위
    public static final int 			MAX_FEED_TIME = 120; // 분 단위
    public static final float 			MAX_PUMPING_AMOUNT_IN_ML = 700.0f; // 최대유축량
    public static final float 			MAX_PUMPING_AMOUNT_IN_FLOZ = 24.0f;
    public static final float 			MAX_MILK_BOTTLE_AMOUNT_IN_ML = 500.0f; // 최대분유량
    public static final float 			MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ = 17.0f;
    public static final float 			MAX_FOOD_AMOUNT_IN_ML = 700.0f; // 최대이유식량
    public static final float 			MAX_FOOD_AMOUNT_IN_FLOZ = 24.0f;
    public static final float 			DEFAULT_TEMP_C = 36.5f;
    public static final float				MIN_TEMP_C = 33.0f;
    public static final float				MAX_TEMP_C = 44.0f;

    public static final int 			DEFAULT_GENERAL_DURATION_IN_MINUTE = 15; // 분단위
    public static final int 			DEFAULT_HOSPITAL_DURATION_IN_MINUTE = 60; // 분단위
    public static final int 			DEFAULT_DIAPER_DURATION_IN_MINUTE = 10; // 분단위
    public static final int 			MAX_DM_TIME  = 2 * 60; // 수유시간
    public static final int 			MAX_FD_TIME  = 2 * 60; // 이유식시간
    public static final int 			MAX_MM_TIME  = 2 * 60; // 유축시간
    public static final int 			MAX_BATH_TIME  = 60; // 목욕
    public static final int 			MAX_PLAY_TIME  = 6 * 60; // 놀기
    public static final int 			MAX_SNACK_TIME  = 60; // 간식
    public static final int 			MAX_ETC_TIME  = 18 * 60; // etc

    /**
     * These values are persisted in the type column and matched by literal SQL and string
     * comparisons, and getTotalAmountsOfDailyNursingNew repeats some of them as plain literals, so
     * changing one would stop existing rows from matching.
     */
    public static final String 			KEY_MOTHER_MILK_FEED = "breast_feeding";
    public static final String 			KEY_MOTHER_MILK_BOTTLE = "pumped_milk";
    public static final String 			KEY_MOTHER_MILK_PUMP = "pumping";
    public static final String 			KEY_DRY_MILK = "dried_milk";
    public static final String 			KEY_MILK = "milk";
    public static final String 			KEY_WATER = "water";
    public static final String 			KEY_FOOD = "weaning";
    public static final String 			KEY_SNACK = "snack";
    public static final String 			KEY_DIAPER = "diaper";
    public static final String 			KEY_SLEEP = "sleep";
    public static final String 			KEY_BATH = "bath";
    public static final String 			KEY_PLAY = "play";
    public static final String 			KEY_ETC = "etc";
    public static final String 			KEY_TEMPERATURE = "temperature";
    public static final String 			KEY_HOSPITAL = "hospital";
    public static final String 			KEY_MEDICINE = "medicine";

    public static final String 	KEY_FEED_WEIGHT_UNIT_GRAM	= "g";
    public static final String 	KEY_FEED_WEIGHT_UNIT_OZ		= "oz";
    /**
     * Volume unit values stored in amount_unit; bulkInsert writes KEY_VOLUME_UNIT_ML when an item
     * has no unit.
     */
    public static final String 	KEY_VOLUME_UNIT_FL_OZ 		= "fl oz";
    public static final String 	KEY_VOLUME_UNIT_ML 			= "ml";

    /**
     * Position codes stored in the position column; the legacy import maps its old labels onto
     * them, and getStringByKey has a label for each.
     */
    public static final String KEY_DIRECTION_NONE			= "U";   //None
    public static final String KEY_DIRECTION_LEFT			= "L";
    public static final String KEY_DIRECTION_RIGHT			= "R";
    public static final String KEY_DIRECTION_BOTH			= "B";
    public static final String KEY_DIRECTION_BOTH_LEFT_TO_RIGHT	= "LTR";
    public static final String KEY_DIRECTION_BOTH_RIGHT_TO_LEFT	= "RTL";
    public static final String KEY_DIRECTION_BOTH_AT_ONCE       = "BL=R";
    /**
     * Stored in diaper_type, sleep_type and hospital_type respectively; getTargetDateOfSleep
     * branches on the two sleep values.
     */
    public static final String KEY_DIAPER_TYPE_URINE        = "pee";
    public static final String KEY_DIAPER_TYPE_FECES        = "poo";
    public static final String KEY_DIAPER_TYPE_BOTH         = "both";
    public static final String KEY_SLEEP_TYPE_NIGHT         = "night";
    public static final String KEY_SLEEP_TYPE_DAY           = "day";
    public static final String KEY_HOSPITAL_TYPE_CHECKUP    = "checkup";
    public static final String KEY_HOSPITAL_TYPE_DISEASE    = "disease";
    public static final String KEY_TEMP_UNIT_C              = "C";
    public static final String KEY_TEMP_UNIT_F              = "F";


    /**
     * A null limit makes SQLiteDatabase.query add no LIMIT clause, so the adapter cursors return
     * every matching row.
     */
    public static final String QUERY_LIMIT_NUM = null;
    /**
     * Static so that the static getTargetDateOfSleep can pass it to the date formatters in its
     * debug logs; the constructor fills it with the application context.
     */
    private static Context mCtx;

    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static ActivityRecordDatabaseHelper sInstance;

    /**
     * Cached handle used by most methods. SQLiteOpenHelper hands out one shared object, so when
     * touch or getDailyStatInfo closes its handle this one is closed too, which is why each user
     * checks isOpen() first.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Counter mirrored in the "evvolin_pref" preferences under "current_count":
     * createDatabase(boolean) loads it and setActionCount saves it.
     */
    private long mCurrentCount = 0L;

    /**
     * Synchronized so that two threads calling it at once cannot build two helpers; the
     * application context is stored so the singleton does not keep an Activity alive.
     */
    public static synchronized ActivityRecordDatabaseHelper getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new ActivityRecordDatabaseHelper(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private so that instances only come from getInstance; the null CursorFactory selects the
     * default cursors.
     */
    private ActivityRecordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mCtx = context;
    }

    /**
     * Runs only for a new database file and builds both tables at the current schema, so onUpgrade
     * is not called afterwards for that file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    /**
     * Both statements use CREATE TABLE if not exists, so calling this again on an existing
     * database changes nothing; createDatabase(boolean), touch, dropTable and
     * clearTableForPatterModeCache rely on that to recreate only what is missing.
     */
    private void createDatabase(SQLiteDatabase db) {
        String createTableSql = getSqlForCreateDatabase(TABLE_NAME);
        if (BuildConfig.DEBUG) {
            Log.e(TAG, "Create SQL : " + createTableSql);
        }
        db.execSQL(createTableSql);

        String createPatternTableSql = getSqlForCreateDatabase(PATTERN_MODE_TABLE_NAME);
        if (BuildConfig.DEBUG) {
            Log.e(TAG, "Create SQL : " + createPatternTableSql);
        }
        db.execSQL(createPatternTableSql);
    }

    /**
     * The steps are cumulative by version: a file at version 1 runs both fixColumnForTempID and
     * fixColumnForPumpingAmount, while a file at version 2 runs only the second.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String message = "onUpgrade: db=" + db.getPath() + ", oldVersion=" + oldVersion + ", newVersion=" + newVersion  ;
        if (BuildConfig.DEBUG) {
            Log.e(TAG, message);
        }

        if (oldVersion < 2) {
            fixColumnForTempID(db);
        }

        if (oldVersion < 3) {
            fixColumnForPumpingAmount(db);
        }
    }

    /**
     * Adds temp_id to both tables inside one transaction, so either both get the column or neither
     * does. A failure, such as the column already existing, is only logged; checkAndFixColumns
     * probes for the column later and calls this again.
     */
    private void fixColumnForTempID(SQLiteDatabase db) {
        try {
            // SQLite refuses ALTER TABLE ADD COLUMN with NOT NULL unless a non-null default is
            // given, so existing rows receive the empty string.
            String sqlAddTempId1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEMP_ID + " TEXT NOT NULL DEFAULT ''";
            String sqlAddTempId2 = "ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_TEMP_ID + " TEXT NOT NULL DEFAULT ''";

            db.beginTransaction();
            db.execSQL(sqlAddTempId1);
            db.execSQL(sqlAddTempId2);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the four per-side amount columns to each table, eight ALTER statements in one
     * transaction. If any of them fails, for example because that column already exists, none of
     * the eight stay, and the error is only logged.
     */
    private void fixColumnForPumpingAmount(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            String sqlAddLeftAmount = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LEFT_AMOUNT + " INTEGER"  ;
            db.execSQL(sqlAddLeftAmount);

            String sqlAddRightAmount = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RIGHT_AMOUNT + " INTEGER"  ;
            db.execSQL(sqlAddRightAmount);

            String sqlAddLeftAmountStd = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LEFT_AMOUNT_STD + " INTEGER"  ;
            db.execSQL(sqlAddLeftAmountStd);

            String sqlAddRightAmountStd = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RIGHT_AMOUNT_STD + " INTEGER"  ;
            db.execSQL(sqlAddRightAmountStd);

            String sqlAddLeftAmount2 = "ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_LEFT_AMOUNT + " INTEGER"  ;
            db.execSQL(sqlAddLeftAmount2);

            String sqlAddRightAmount2 = "ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_RIGHT_AMOUNT + " INTEGER"  ;
            db.execSQL(sqlAddRightAmount2);

            String sqlAddLeftAmountStd2 = "ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_LEFT_AMOUNT_STD + " INTEGER"  ;
            db.execSQL(sqlAddLeftAmountStd2);

            String sqlAddRightAmountStd2 = "ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_RIGHT_AMOUNT_STD + " INTEGER"  ;
            db.execSQL(sqlAddRightAmountStd2);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds the full current schema, including temp_id and the per-side amount columns, so a
     * table made from it already matches DB_VERSION 3. deleted defaults to 0 and dirty to 1 for
     * rows inserted without those values.
     */
    private String getSqlForCreateDatabase(String tableName) {
        String sql = "CREATE TABLE if not exists " + tableName +
                        " (" + COLUMN_KEY_ID + " integer primary key, "
                        + COLUMN_MILLIS + " integer not null, "
                        + COLUMN_TIME_BIND + " text not null, "
                        + COLUMN_TYPE + " text not null, "
                        + COLUMN_2ND_INFO + " text, "
                        + COLUMN_SPENT_TIME + " integer, "
                        + COLUMN_SPENT_TIME2 + " integer,"
                        + COLUMN_END_MILLIS + " integer,"
                        + COLUMN_POSITION + " text, "
                        + COLUMN_AMOUNT + " integer, "
                        + COLUMN_LEFT_AMOUNT + " integer, "
                        + COLUMN_RIGHT_AMOUNT + " integer, "
                        + COLUMN_ITEM_NAME + " text, "
                        + COLUMN_WASTE + " text, "
                        + COLUMN_MEMO + " text, "
                        + COLUMN_SLEEP + " text, "
                        + COLUMN_VOLUME_UNIT + " text,"
                        + COLUMN_ACTIVITY_ID + " text,"
                        + COLUMN_TEMP_ID + " text,"
                        + COLUMN_BABY_OID + " text,"
                        + COLUMN_TAGS + " text,"
                        + COLUMN_IMAGE_ID + " text,"
                        + COLUMN_AMOUNT_STD + " integer,"
                        + COLUMN_LEFT_AMOUNT_STD + " integer,"
                        + COLUMN_RIGHT_AMOUNT_STD + " integer,"
                        + COLUMN_TARGET_DATE + " text,"
                        + COLUMN_POO_TYPE + " text,"
                        + COLUMN_HOSPITAL_TYPE + " text,"
                        + COLUMN_HOSPITAL_DETAIL + " text,"
                        + COLUMN_VISIT_REASON + " text,"
                        + COLUMN_UPDATED_AT + " integer,"
                        + COLUMN_DELETED + " integer default 0,"
                        + COLUMN_DIRTY + " integer default 1"
                        + ");";
        return sql;
    }

    /**
     * Opens the database if needed, optionally wipes both tables, and makes sure both exist. It
     * returns false only when the database cannot be opened; errors from dropping or creating
     * tables are printed and it still returns true.
     */
    public boolean createDatabase(boolean rebuild) {

        // Read before the lock is taken; getActionCount returns this cached value afterwards.
        mCurrentCount = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getLong("current_count", 0);

        synchronized (EvvoLin.dbLock) {
            // checkAndFixColumns runs only when this call opened a new handle, so the column probe
            // happens once per open rather than on every call.
            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }

                checkAndFixColumns();
            }

            // DROP TABLE without IF EXISTS throws for a missing table; the catch lets the create
            // step below still run.
            if (rebuild) {
                try {
                    mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
                    mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Recreates whichever tables the rebuild dropped; with rebuild false it only fills in
            // a missing table.
            try {
                createDatabase(mDatabase);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Copies every row of the legacy table into activity_table for babyOid. Both current tables
     * are dropped and recreated first, so records already stored here are removed before the
     * legacy data is read. Returns false when the legacy database is null or the insert fails.
     */
    public boolean importLegacyDatabase(String babyOid) {
        synchronized (EvvoLin.dbLock) {

            // The legacy records come from another helper's database; only its table name and
            // readable handle are used here.
            EvvoLinDBOpenHelper ldHelper = EvvoLinDBOpenHelper.getInstance(mCtx);
            SQLiteDatabase legacyDatabase = ldHelper.getReadableDatabase();

            if (legacyDatabase == null) {
                Log.e(TAG, "legacyDatabase is null");
                return false;
            }

            // The result of dropTable is ignored, so the import goes on reading and inserting even
            // if the drop or recreate failed.
            dropTable();

            // Legacy rows are read with no filter; every row becomes one item, including rows
            // whose type is not recognized.
            String query = "SELECT * FROM " + ldHelper.getTableName();
            Cursor cursor = legacyDatabase.rawQuery(query, null);

            int count = 0;
            legacyDatabase.beginTransaction();

            ArrayList<DailyRecordItem> list = new ArrayList<>();
            long start = System.currentTimeMillis();
            while (cursor.moveToNext()) {

                DailyRecordItem item = new DailyRecordItem();

                // The legacy table uses its own column names (waste, memo, reserved1,
                // volume_unit), which differ from the current names for the same data, so they are
                // written out as literals here.
                long millis = cursor.getLong(cursor.getColumnIndex("millis"));
                long endMillis = cursor.getLong(cursor.getColumnIndex("end_millis"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                int spentTime = cursor.getInt(cursor.getColumnIndex("spent_time"));
                int spentTime2 = cursor.getInt(cursor.getColumnIndex("spent_time2"));
                String position = cursor.getString(cursor.getColumnIndex("position"));
                float amount = cursor.getFloat(cursor.getColumnIndex("amount"));
                String itemName = cursor.getString(cursor.getColumnIndex("food"));
                String waste = cursor.getString(cursor.getColumnIndex("waste"));
                String memo = cursor.getString(cursor.getColumnIndex("memo"));
                String reserved1 = cursor.getString(cursor.getColumnIndex("reserved1"));
                String volumeUnit = cursor.getString(cursor.getColumnIndex("volume_unit"));

                // The original label is kept apart because type is overwritten below with the new
                // key while the later comparisons still need the old text.
                String legacyType = type;
                String diaperType = "";
                String sleepType = "";
                String targetDate = "";

                // The two legacy labels tested here keep a side position: the first maps to
                // KEY_MOTHER_MILK_FEED and the second to KEY_MOTHER_MILK_PUMP, and their position
                // text is translated into a direction code.
                if ("모유".equals(legacyType) || "유축저장".equals(legacyType)) {
                    type = "모유".equals(legacyType)? KEY_MOTHER_MILK_FEED : KEY_MOTHER_MILK_PUMP;

                    // Each known legacy side label becomes one direction code; any other text,
                    // including null, is logged and stored as KEY_DIRECTION_NONE, so the row is
                    // still imported.
                    if ("모름".equals(position)) {
                        position = KEY_DIRECTION_NONE;
                    } else if ("왼쪽".equals(position)) {
                        position = KEY_DIRECTION_LEFT;
                    } else if ("오른쪽".equals(position)) {
                        position = KEY_DIRECTION_RIGHT;
                    } else if ("양쪽LR".equals(position)) {
                        position = KEY_DIRECTION_BOTH_LEFT_TO_RIGHT;
                    } else if ("양쪽RL".equals(position)) {
                        position = KEY_DIRECTION_BOTH_RIGHT_TO_LEFT;
                    } else if ("양쪽".equals(position)) {
                        position = KEY_DIRECTION_BOTH;
                    } else {
                        Log.e(TAG, "cannot convert position: " + position);
                        position = KEY_DIRECTION_NONE;
                    }
                } else if ("유축".equals(legacyType)) {
                    type = KEY_MOTHER_MILK_BOTTLE;
                    position = "";
                } else if ("분유".equals(legacyType)) {
                    type = KEY_DRY_MILK;
                    position = "";
                } else if ("이유식".equals(legacyType)) {
                    type = KEY_FOOD;
                    position = "";
                } else if ("기저귀".equals(legacyType)) {
                    type = KEY_DIAPER;
                    position = "";

                    // The legacy waste text picks the diaper kind; unknown or null text falls back
                    // to KEY_DIAPER_TYPE_URINE.
                    if ("소변".equals(waste)) {
                        diaperType = KEY_DIAPER_TYPE_URINE;
                    } else if ("대변".equals(waste)) {
                        diaperType = KEY_DIAPER_TYPE_FECES;
                    } else if ("양변".equals(waste)) {
                        diaperType = KEY_DIAPER_TYPE_BOTH;
                    } else {
                        Log.e(TAG, "cannot convert diaper type: " + waste);
                        diaperType = KEY_DIAPER_TYPE_URINE;
                    }

                } else if ("수면".equals(legacyType)) {
                    type = KEY_SLEEP;
                    position = "";

                    // The sleep kind sits in the legacy reserved1 column; unknown values fall back
                    // to KEY_SLEEP_TYPE_DAY.
                    if ("수면".equals(reserved1)) {
                        sleepType = KEY_SLEEP_TYPE_NIGHT;
                    } else if ("낮잠".equals(reserved1)) {
                        sleepType = KEY_SLEEP_TYPE_DAY;
                    } else {
                        Log.e(TAG, "cannot convert sleep type: " + reserved1);
                        sleepType = KEY_SLEEP_TYPE_DAY;
                    }

                    // Only sleep rows get a target date, computed with the same
                    // getTargetDateOfSleep that insertEvent uses, so imported and newly created
                    // rows agree.
                    targetDate = getTargetDateOfSleep(millis, spentTime, sleepType);
                } else if ("목욕".equals(legacyType)) {
                    type = KEY_BATH;
                    position = "";
                } else if ("기타".equals(legacyType)) {
                    type = KEY_ETC;
                    position = "";
                } else {
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "Unknown type: " + type);
                    }
                    type = "";
                    position = "";
                }

                // The standard amount is derived from the legacy amount and unit in the same way
                // insertEvent does it for new rows.
                float amountStd = UnitUtils.getVolumeValueInStandardUnit(mCtx, amount, volumeUnit);

                item.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, diaperType, memo, sleepType, volumeUnit);
                item.setActivityId("");
                // Each imported row gets a fresh random temp id and an empty activity id, its
                // event time as updated_at, and dirty 1, so it is treated like a newly created row
                // that is not yet confirmed.
                item.setTempId(UUID.randomUUID().toString());
                item.setBabyOid(babyOid);
                item.setTags("");
                item.setImageId("");
                item.setAmountStd(amountStd);
                item.setTargetDate(targetDate);
                item.setUpdatedAt(millis);
                item.setDirty(1);
                item.setPooColor("");
                item.setHospitalType("");
                item.setVisitReason("");
                item.setHospitalDetails("");

                list.add(item);
                count++;

            }

            legacyDatabase.endTransaction();
            cursor.close();

            if (BuildConfig.DEBUG) {
                Log.e(TAG, "Read finished! count = " + count + ", time=" + (System.currentTimeMillis() - start));
            }

            long startTimeOfBulkInsert = System.currentTimeMillis();
            // All rows are collected in memory and written in one bulk transaction. If that batch
            // fails it rolls back as a whole, both tables stay empty from the drop above, and the
            // import reports failure.
            boolean inserted = bulkInsert(list);
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "BulkInsert finished ! count = " + count + ", time=" + (System.currentTimeMillis() - startTimeOfBulkInsert));
            }

            return inserted;
        }
    }

    /**
     * Returns temperature and medicine rows, plus hospital rows when includeHospitalItems is true,
     * from the pattern table for one baby, grouped by type with each list newest first. It returns
     * null when the query throws or yields no cursor; this object's monitor is held for the whole
     * call and EvvoLin.dbLock while reading.
     */
    public synchronized HashMap<String, ArrayList<DailyRecordItem>> getHealthRecordItem(Context ctx, String babyOid, long startMillisOfRange, long endMillisOfRange, boolean includeHospitalItems) {

        SQLiteDatabase db = getReadableDb();
        // This local hides the TABLE_NAME constant, so the query below reads the pattern table,
        // not activity_table.
        String TABLE_NAME = getPatternModeTableName();

        // The range applies only when both bounds are positive; if either is 0 or negative, every
        // matching row of the baby is returned.
        boolean hasRange = startMillisOfRange > 0 && endMillisOfRange > 0;
        // Example with hospital items and a range: "baby_oid = ? AND deleted = 0 AND
        // (type='temperature' OR type='medicine' OR type='hospital') AND millis >= ? AND millis <=
        // ?", whose three placeholders take the baby id, start and end in that order.
        String selection = "baby_oid = ? AND deleted = 0 AND (type='" + KEY_TEMPERATURE + "'" + " OR type='" + KEY_MEDICINE + "'"
                        + (includeHospitalItems? " OR type='" + KEY_HOSPITAL + "'" : "") + ")"
                        + (hasRange ? " AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ?" : "");

        // The array length must equal the number of placeholders: three with a range and one
        // without.
        String[] selectionArgs = hasRange ? new String[3] : new String[1];
        selectionArgs[0] = babyOid;
        if (hasRange) {
            selectionArgs[1] = Long.toString(startMillisOfRange);
            selectionArgs[2] = Long.toString(endMillisOfRange);
        }

        HashMap<String, ArrayList<DailyRecordItem>> itemListMap;
        boolean errorDriven = false;
        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            try {

                cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, ActivityRecordDatabaseHelper.COLUMN_MILLIS + " DESC");

            } catch (Exception e) {
                Log.e(TAG, "Health Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            if (cursor == null || errorDriven == true) {
                Log.e(TAG, "Error while querying for getLastFeedTime()!");
                return null;
            }

            itemListMap = new HashMap<>();
            DailyRecordItem item;
            ArrayList<DailyRecordItem> itemList;

            while (!(cursor.isClosed()) && cursor.moveToNext()) {
                item = new DailyRecordItem();

                long rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_KEY_ID));
                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                String itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
                String memo = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO));
                String volumeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                String activityId = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_ID));
                String babyOidLocal = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
                String tags = cursor.getString(cursor.getColumnIndex(COLUMN_TAGS));
                float amountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT_STD));
                String hospitalType = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_TYPE));
                String visitReason = cursor.getString(cursor.getColumnIndex(COLUMN_VISIT_REASON));
                String hospitalDetails = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

                // Only the columns these health lists need are read; durations, position, waste
                // and sleep type are passed as 0 or null.
                item.setData(millis, endMillis, type, 0, 0, null, amount, itemName, null, memo, null, volumeUnit);
                item.setId(rowId);
                item.setActivityId(activityId);
                item.setBabyOid(babyOidLocal);
                item.setTags(tags);
                item.setAmountStd(amountStd);
                item.setHospitalType(hospitalType);
                item.setVisitReason(visitReason);
                item.setHospitalDetails(hospitalDetails);

                // A list is created for a type as soon as one of its rows is seen, so a type whose
                // rows are all skipped below still maps to an empty list.
                itemList = itemListMap.get(type);
                if (itemList == null) {
                    itemList = new ArrayList<>();
                    itemListMap.put(type, itemList);
                }

                // Temperature rows with a zero or negative reading are left out; a temperature row
                // created by addNewEvent stores amount 0 and so stays hidden until a value is
                // entered.
                if (KEY_TEMPERATURE.equals(type) && amount <= 0) {
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "dailyItem not added temper 0 : " + item.toString());
                    }

                } else {
                    itemList.add(item);
                }
            }

            cursor.close();
        }
        return itemListMap;
    }

    /**
     * Short form for callers without per-side amounts or health fields; it passes 0 for both side
     * amounts and empty strings for poo type, hospital type, visit reason and hospital details.
     */
    private long insertEvent(long millis, String timeStr, String type, String secondInfo,
                                   int spentTime, String position, float amount, String itemName,
                                   String waste, String memo, String sleepType, String volumeUnit) {
        return insertEvent(millis, timeStr, type, secondInfo, spentTime, position, amount, 0, 0, itemName, waste, memo, sleepType, volumeUnit,
                "", "", "", "");
    }

    /**
     * Inserts one new row into activity_table, never into the pattern table, and returns the new
     * row id, or -1 when SQLiteDatabase.insert fails.
     */
    private long insertEvent(long millis, String timeStr, String type, String secondInfo,
                            int spentTime, String position, float amount, float leftAmount, float rightAmount, String itemName,
                             String waste, String memo, String sleepType, String volumeUnit, String pooType, String hospitalType, String visitReason, String hospitalDetails) {

        synchronized (EvvoLin.dbLock) {

            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            // The owner comes from the current baby in BabyListManager, not from a parameter, so
            // rows go to whichever baby is selected at the moment of the call.
            String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

            float amountStd = amount;
            float leftAmountStd = leftAmount;
            float rightAmountStd = rightAmount;

            // Temperature amounts are readings, not volumes, so they are copied to the standard
            // columns unconverted; every other type converts all three amounts with the row's
            // unit.
            if (!KEY_TEMPERATURE.equals(type)) {
                amountStd = UnitUtils.getVolumeValueInStandardUnit(mCtx, amount, volumeUnit);
                leftAmountStd = UnitUtils.getVolumeValueInStandardUnit(mCtx, leftAmount, volumeUnit);
                rightAmountStd = UnitUtils.getVolumeValueInStandardUnit(mCtx, rightAmount, volumeUnit);
            }

            ContentValues data = new ContentValues();
            data.put(COLUMN_MILLIS, millis);
            data.put(COLUMN_TIME_BIND, timeStr);
            data.put(COLUMN_TYPE, type);
            data.put(COLUMN_2ND_INFO, secondInfo);
            data.put(COLUMN_SPENT_TIME, spentTime);
            data.put(COLUMN_POSITION, position);
            data.put(COLUMN_AMOUNT, amount);
            data.put(COLUMN_LEFT_AMOUNT, leftAmount);
            data.put(COLUMN_RIGHT_AMOUNT, rightAmount);
            data.put(COLUMN_ITEM_NAME, itemName);
            data.put(COLUMN_WASTE, waste);
            data.put(COLUMN_MEMO, memo);
            data.put(COLUMN_SLEEP, sleepType);
            data.put(COLUMN_VOLUME_UNIT, volumeUnit);
            data.put(COLUMN_ACTIVITY_ID, "");
            String tempId = UUID.randomUUID().toString();
            data.put(COLUMN_TEMP_ID, tempId);
            data.put(COLUMN_BABY_OID, currentBabyId);
            data.put(COLUMN_DELETED, 0);
            data.put(COLUMN_DIRTY, 1);
            // updated_at takes the event time rather than the clock, so a row logged for an
            // earlier moment carries that earlier time.
            data.put(COLUMN_UPDATED_AT, millis);
            data.put(COLUMN_TAGS, "");
            data.put(COLUMN_IMAGE_ID, "");
            data.put(COLUMN_AMOUNT_STD, amountStd);
            data.put(COLUMN_LEFT_AMOUNT_STD, leftAmountStd);
            data.put(COLUMN_RIGHT_AMOUNT_STD, rightAmountStd);
            // Sleep rows get their target day from getTargetDateOfSleep; with spentTime 0 a night
            // sleep's midpoint equals its start.
            if (KEY_SLEEP.equals(type)) {
                data.put(COLUMN_TARGET_DATE, getTargetDateOfSleep(millis, spentTime, sleepType));
            } else {
                data.put(COLUMN_TARGET_DATE, "");
            }
            data.put(COLUMN_POO_TYPE, pooType);
            data.put(COLUMN_HOSPITAL_TYPE, hospitalType);
            data.put(COLUMN_HOSPITAL_DETAIL, hospitalDetails);
            data.put(COLUMN_VISIT_REASON, visitReason);

            Util.addLogForCrash("activity_table insert(): " + type);
            return mDatabase.insert(TABLE_NAME, null, data);
        }
    }

    /**
     * Creates a starter row for the given type at the current time with default values and returns
     * its row id, or -1 on failure. itemKey carries a type-specific choice such as the diaper,
     * sleep or hospital kind.
     */
    public long addNewEvent(String type, String itemKey) {
        long millis = System.currentTimeMillis();
        String volumeUnit = UnitUtils.getSystemVolumeUnit(mCtx);
        String timeStr = EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false);

        long rowId = -1;

        switch (type) {
        // When the saved target amount is enabled, both the summary text and the stored amount use
        // it; otherwise the summary is built from 0 and the row stores -1. With a target of 160
        // the row stores 160 and its summary is built from 160.
        case KEY_DRY_MILK:

            boolean dmTargetLoaded = DriedMilkAmountView.loadTargetAmountEnabled(mCtx, false);

            float amount = 0f;
            float targetAmount = -1;

            if (dmTargetLoaded) {
                targetAmount = DriedMilkAmountView.loadTargetAmount(mCtx,0);
                amount = targetAmount;
            }

            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Drymilk(mCtx, 0, amount, volumeUnit), 0, KEY_DIRECTION_NONE,
                    targetAmount, "", "", "", KEY_SLEEP_TYPE_DAY, volumeUnit);
            break;

        // Food rows use the weaning unit rather than the volume unit, both for the summary and for
        // amount_unit.
        case KEY_FOOD:
            String weaningVolumeUnit = UnitUtils.getSystemWeaningUnit(mCtx);
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Food(mCtx, "", 0, 0, weaningVolumeUnit), 0, KEY_DIRECTION_NONE,
                    -1, "", itemKey, "", KEY_SLEEP_TYPE_DAY, weaningVolumeUnit);
            break;

        case KEY_SNACK:
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Snack(mCtx, 0, 0f, volumeUnit), 0, KEY_DIRECTION_NONE,
                    -1, "", "", "", KEY_SLEEP_TYPE_DAY, volumeUnit);
            break;

        // These three types share the dried-milk summary builder with amount 0 and store -1 as the
        // amount.
        case KEY_MOTHER_MILK_BOTTLE:
        case KEY_MILK:
        case KEY_WATER:
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Drymilk(mCtx, 0, 0f, volumeUnit), 0, KEY_DIRECTION_NONE,
                    -1, "", "", "", KEY_SLEEP_TYPE_DAY, volumeUnit);
            break;

        // Breast feeding starts with no side and zero durations in its summary.
        case KEY_MOTHER_MILK_FEED:
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_MotherMilk(mCtx, this, KEY_DIRECTION_NONE, 0, 0), 0, KEY_DIRECTION_NONE,
                    -1, "", "", "", KEY_SLEEP_TYPE_DAY, volumeUnit);
            break;

        case KEY_MOTHER_MILK_PUMP:
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Pumping(mCtx, KEY_DIRECTION_NONE, 0, 0, 0f, 0f, 0f, volumeUnit), 0, KEY_DIRECTION_NONE,
                    -1, "", "", "", KEY_SLEEP_TYPE_DAY, volumeUnit);
            break;

        // The diaper kind from itemKey is stored in the waste column (diaper_type), and the
        // summary stays empty.
        case KEY_DIAPER :

            rowId = insertEvent(millis, timeStr, type, "", 0, KEY_DIRECTION_NONE,
                    -1, "", itemKey, "", KEY_SLEEP_TYPE_DAY, volumeUnit);

            break;

        // itemKey is the sleep kind; insertEvent uses it with spentTime 0 to compute target_date.
        case KEY_SLEEP:
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Sleep(mCtx, 0), 0, KEY_DIRECTION_NONE,
                    -1, "", "", "", itemKey, volumeUnit);
            break;

        // Uses the full overload: amount and both side amounts are 0, the volume unit is empty,
        // and itemKey is passed in the sleep-type and hospital-type positions; since the type is
        // temperature, insertEvent skips unit conversion.
        case KEY_TEMPERATURE:
            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Temperature(mCtx, this, 0, ""), 0, KEY_DIRECTION_NONE,
                    0, 0, 0, "", "", "", itemKey, "", "", itemKey, "", null);
            break;

        // The hospital kind is wrapped in an OptionHospital and serialized with Gson; that JSON
        // goes both into the summary builder and into hospital_details, while itemKey also fills
        // hospital_type.
        case KEY_HOSPITAL:
            OptionHospital optionHospital = new OptionHospital();
            optionHospital.setHospital_type(itemKey);

            String optionHospitalJson =  new Gson().toJson(optionHospital, OptionHospital.class);

            rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Hospital(mCtx, this, itemKey, "", optionHospitalJson), 0, KEY_DIRECTION_NONE,
                    -1, 0,0, "", "", "", itemKey, volumeUnit, "", itemKey, "", optionHospitalJson);
            break;

        // Any other type, such as bath, play, medicine or etc, gets a row with an empty summary
        // and amount -1.
        default:
            rowId = insertEvent(millis, timeStr, type, "", 0, KEY_DIRECTION_NONE,
                    -1, "", "", "", KEY_SLEEP_TYPE_DAY, volumeUnit);
            break;
        }

        return rowId;
    }

    /**
     * Marks a row deleted and dirty rather than removing it, except in the pattern case described
     * below. The row is first loaded through getEventData for the current baby; the return value
     * tells whether the update changed at least one row.
     */
    public boolean deleteEvent(long rowId, boolean deletePattern) {

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            DailyRecordItem realItem;
            String babyOid = BabyListManager.getInstance().getCurrentBabyId();
            // deletePattern decides which table the row id refers to.
            if (deletePattern) {
                realItem = getEventData(babyOid, PATTERN_MODE_TABLE_NAME, rowId);
            } else {
                realItem = getEventData(babyOid, TABLE_NAME, rowId);
            }

            if (realItem == null) {
                return false;
            }

            ContentValues data = new ContentValues();

            // updated_at takes the clock here, unlike insertEvent, so the deletion time is
            // recorded.
            data.put(COLUMN_DELETED, 1);
            data.put(COLUMN_UPDATED_AT,System.currentTimeMillis());
            data.put(COLUMN_DIRTY, 1);

            String whereClause;
            String[] whereArgs;

            // A row with an activity id is matched by that id, so every row sharing it in the
            // target table is marked; a row without one is matched by its _id.
            if( TextUtils.isEmpty(realItem.getActivityId())) {
                whereClause = COLUMN_KEY_ID + " = ?";
                whereArgs = new String[] {Long.toString(realItem.getRowId())};
            } else {
                whereArgs =  new String[] {realItem.getActivityId()};
                whereClause =  COLUMN_ACTIVITY_ID + " = ?";
            }

            // 패턴모드인 경우는 패턴모드로 연결된 실제 데이터를 찾아서 삭제여부 판단
            boolean result = false;
            // For a pattern row carrying an activity id that also exists in activity_table, the
            // main-table copy is marked deleted and the pattern row is removed outright; otherwise
            // only the pattern row is marked deleted. Example: a pattern row and a main row that
            // both have activity id "a1" end with the main row at deleted = 1 and the pattern row
            // gone.
            if (deletePattern) {
                if (!TextUtils.isEmpty(realItem.getActivityId()) && null != getEventDataByActivityId(realItem.getActivityId())) {
                    int nDeleted = mDatabase.update(TABLE_NAME, data, whereClause, whereArgs);
                    result = nDeleted > 0;

                    String patternWhereClause;
                    String[] patternWhereArgs;
                    if (TextUtils.isEmpty(realItem.getActivityId())) {
                        patternWhereClause = COLUMN_KEY_ID + " = ?";
                        patternWhereArgs = new String[] {Long.toString(rowId)};
                    } else {
                        patternWhereArgs = new String[] {realItem.getActivityId()};
                        patternWhereClause = COLUMN_ACTIVITY_ID + " = ?";
                    }
                    // The returned result reflects only the main-table update; the outcome of this
                    // delete is not reported.
                    mDatabase.delete(PATTERN_MODE_TABLE_NAME, patternWhereClause, patternWhereArgs);
                } else {
                    int nDeleted = mDatabase.update(PATTERN_MODE_TABLE_NAME, data, whereClause, whereArgs);
                    result = nDeleted > 0;
                }
            } else {
                int nDeleted = mDatabase.update(TABLE_NAME, data, whereClause, whereArgs);
                result = nDeleted > 0;
            }

            return result;
        }
    }

    public int deleteOldEvent(long expired) {
        synchronized (EvvoLin.dbLock) {
            return -1;
        }
    }

    /**
     * True when the table has at least one row for the baby with the given activity id,
     * soft-deleted rows included. It returns false when the database cannot be opened or the query
     * throws IllegalStateException.
     */
    private boolean isExist(String babyOid, String tableName, String activityId) {

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }
            }

            Cursor cursor = null;
            // A null baby id is replaced with clock-based text because SQLiteDatabase rejects null
            // bind arguments; stored ids are then compared against that text.
            String babyOidLocal = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();
            String[] args = new String[2];
            args[0] = babyOidLocal;
            args[1] = activityId;

            int count;
            try {
                cursor = mDatabase.query(tableName, null, COLUMN_BABY_OID + " = ? AND " + COLUMN_ACTIVITY_ID + " = ?", args, null, null, COLUMN_KEY_ID + " DESC");
                if (cursor == null) {
                    return false;
                }
                count = cursor.getCount();
                cursor.close();
            } catch (IllegalStateException e) {
                return false;
            }

            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isExist(String babyOid, String activityId) {
        return isExist(babyOid, TABLE_NAME, activityId);
    }

    /**
     * Same check against the pattern table.
     */
    public boolean isExistInPatternData(String babyOid, String activityId) {
        return isExist(babyOid, PATTERN_MODE_TABLE_NAME, activityId);
    }

    /**
     * Reads the newest non-deleted diaper row for the baby and saves the result through
     * saveLastWasteTimeToStore. The type field is filled with the diaper kind (pee, poo or both),
     * not with the row type.
     */
    public LastEventInfo getLastWasteTime(String babyOid) {

        LastEventInfo lastEventInfo = new LastEventInfo();
        long lastMillis = -1;
        String type = "";
        String lastDiaperType = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_TYPE, COLUMN_WASTE};

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + babyOid);
        }

        // A null id returns errorCode -10 at once without touching the database or the store.
        if (babyOid == null) {
            lastEventInfo.errorCode = -10;
            lastEventInfo.millis = -1;
            lastEventInfo.type = "";
            return lastEventInfo;
        }

        String[] selectionArgs = {babyOid};

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            boolean errorDriven = false;

            try {
                // ORDER BY millis DESC with limit "1" yields at most the single latest diaper row.
                cursor = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND deleted = 0 AND type='" + KEY_DIAPER + "'", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastWasteTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            // Throwables other than Exception produce this error object, while an Exception above
            // makes the method return null, so callers must handle both outcomes.
            if (errorDriven == true) {
                Log.e(TAG, "Error while querying for getLastWasteTime()!");
                lastEventInfo.errorCode = -10;
                lastEventInfo.millis = -1;
                lastEventInfo.type = "";
                return lastEventInfo;
            }

            // With no diaper row, millis stays -1 and the type stays empty, and those values are
            // still saved to the store below.
            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {
                lastMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                lastDiaperType = cursor.getString(cursor.getColumnIndex(COLUMN_WASTE));

                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Type: " + type.toString() + ":" + lastDiaperType.toString() + " millis: " + String.format("%d", lastMillis));
                    Log.e(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, lastMillis, false));
                }
            }

            cursor.close();
        }

        lastEventInfo.millis = lastMillis;
        lastEventInfo.type = lastDiaperType;

        lastEventInfo.saveLastWasteTimeToStore(mCtx, babyOid);

        return lastEventInfo;
    }

    /**
     * The public wrappers take (rowId, babyOid) while the private method takes (babyOid, table,
     * rowId), so the argument order differs between them.
     */
    public DailyRecordItem getEventData(long rowId, String babyOid) {
        return getEventData(babyOid, TABLE_NAME, rowId);
    }

    public DailyRecordItem getEventDataFromPatternData(long rowId, String babyOid) {
        return getEventData(babyOid, PATTERN_MODE_TABLE_NAME, rowId);
    }

    /**
     * Loads one row by _id into a DailyRecordItem. It never returns null: when the cursor is null,
     * no row matches or the row belongs to another baby, it returns a fresh empty item.
     */
    private DailyRecordItem getEventData(String babyOid, String tableName, long rowId) {

        DailyRecordItem item = new DailyRecordItem();

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }
            String[] args = {Long.toString(rowId)};
            // The row is selected by _id alone; ownership is checked afterwards against baby_oid,
            // and soft-deleted rows are returned like any other.
            Cursor cursor = mDatabase.query(true, tableName, null,
                    COLUMN_KEY_ID + " = ?", args, null, null, null, null);
            if (cursor == null) {
                return item;
            }
            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {

                // A null baby id is replaced with clock-based text before the comparison, which
                // then passes only if the row's owner holds that same text.
                String currentBabyOid = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();
                String babyOidFromCursor = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
                if (!currentBabyOid.equals(babyOidFromCursor)) {
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "baby_id is not matching! rowID=" + rowId + ", current=" + currentBabyOid + ", fromCursor=" + babyOidFromCursor);
                    }
                    cursor.close();
                    return item;
                }

                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
                String position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
                float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                float leftAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_LEFT_AMOUNT));
                float rightAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_RIGHT_AMOUNT));
                String itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
                String waste = cursor.getString(cursor.getColumnIndex(COLUMN_WASTE));
                String memo = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO));
                String sleepType = cursor.getString(cursor.getColumnIndex(COLUMN_SLEEP));
                String volumeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                String activityId = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_ID));
                String tempId = cursor.getString(cursor.getColumnIndex(COLUMN_TEMP_ID));
                String babyOidLocal = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
                String tags = cursor.getString(cursor.getColumnIndex(COLUMN_TAGS));
                String imageId = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_ID));
                float amountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT_STD));
                float leftAmountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_LEFT_AMOUNT_STD));
                float rightAmountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_RIGHT_AMOUNT_STD));
                String targetDate = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_DATE));
                long updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
                int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRTY));
                String pooType = cursor.getString(cursor.getColumnIndex(COLUMN_POO_TYPE));
                String hospitalType = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_TYPE));
                String visitReason = cursor.getString(cursor.getColumnIndex(COLUMN_VISIT_REASON));
                String hospitalDetails = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

                // setData takes the core fields; the side amounts, ids and newer columns are set
                // one by one after it.
                item.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, waste, memo, sleepType, volumeUnit);
                item.setId(rowId);
                item.setActivityId(activityId);
                item.setTempId(tempId);
                item.setBabyOid(babyOidLocal);
                item.setTags(tags);
                item.setImageId(imageId);
                item.setAmountStd(amountStd);
                item.setLeftAmount(leftAmount);
                item.setRightAmount(rightAmount);
                item.setLeftAmountStd(leftAmountStd);
                item.setRightAmountStd(rightAmountStd);
                item.setTargetDate(targetDate);
                item.setUpdatedAt(updatedAt);
                item.setDirty(dirty);
                item.setPooColor(pooType);
                item.setHospitalType(hospitalType);
                item.setVisitReason(visitReason);
                item.setHospitalDetails(hospitalDetails);

            } else {
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "moveToFirst() returned false! " + Log.getStackTraceString(new Exception("Trace!")));
                }
            }

            cursor.close();
        }
        return item;
    }

    /**
     * Returns the first row of activity_table with the given activity id, with no baby or deleted
     * condition, or null when none exists or the cursor is null. deleteEvent uses it to check
     * whether a pattern row still has a main-table copy.
     */
    public DailyRecordItem getEventDataByActivityId(String activityId) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }
            String[] args = {activityId};
            Cursor cursor = mDatabase.query(true, TABLE_NAME, null,
                    COLUMN_ACTIVITY_ID + " = ?", args, null, null, null, null);
            if (cursor == null) {
                return null;
            }

            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {

                long rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_KEY_ID));
                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
                String position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
                float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                float leftAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_LEFT_AMOUNT));
                float rightAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_RIGHT_AMOUNT));
                String itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
                String waste = cursor.getString(cursor.getColumnIndex(COLUMN_WASTE));
                String memo = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO));
                String sleepType = cursor.getString(cursor.getColumnIndex(COLUMN_SLEEP));
                String volumeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                String rowActivityId = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_ID));
                String tempId = cursor.getString(cursor.getColumnIndex(COLUMN_TEMP_ID));
                String babyOidLocal = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
                String tags = cursor.getString(cursor.getColumnIndex(COLUMN_TAGS));
                String imageId = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_ID));
                float amountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT_STD));
                float leftAmountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_LEFT_AMOUNT_STD));
                float rightAmountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_RIGHT_AMOUNT_STD));
                String targetDate = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_DATE));
                long updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
                int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRTY));
                String pooType = cursor.getString(cursor.getColumnIndex(COLUMN_POO_TYPE));
                String hospitalType = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_TYPE));
                String visitReason = cursor.getString(cursor.getColumnIndex(COLUMN_VISIT_REASON));
                String hospitalDetails = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

                DailyRecordItem item = new DailyRecordItem();
                item.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, waste, memo, sleepType, volumeUnit);
                item.setId(rowId);
                item.setActivityId(rowActivityId);
                item.setTempId(tempId);
                item.setBabyOid(babyOidLocal);
                item.setTags(tags);
                item.setImageId(imageId);
                item.setAmountStd(amountStd);
                item.setLeftAmountStd(leftAmountStd);
                item.setRightAmountStd(rightAmountStd);
                item.setLeftAmount(leftAmount);
                item.setRightAmount(rightAmount);
                item.setTargetDate(targetDate);
                item.setUpdatedAt(updatedAt);
                item.setDirty(dirty);
                item.setPooColor(pooType);
                item.setHospitalType(hospitalType);
                item.setVisitReason(visitReason);
                item.setHospitalDetails(hospitalDetails);

                // The cursor is closed on both the found and the not-found path before returning.
                cursor.close();
                return item;
            } else {

                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "moveToFirst() returned false! " + Log.getStackTraceString(new Exception("Trace!")));
                }
            }
            cursor.close();
        }
        return null;
    }

    /**
     * The same lookup keyed by temp_id, which each locally inserted row gets as a random UUID;
     * returns null when no row has it.
     */
    public DailyRecordItem getEventDataByTempId(String tempId) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }
            String[] args = {tempId};
            Cursor cursor = mDatabase.query(true, TABLE_NAME, null,
                    COLUMN_TEMP_ID + " = ?", args, null, null, null, null);
            if (cursor == null) {
                return null;
            }

            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {

                long rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_KEY_ID));
                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
                String position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
                float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                float leftAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_LEFT_AMOUNT));
                float rightAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_RIGHT_AMOUNT));
                String itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
                String waste = cursor.getString(cursor.getColumnIndex(COLUMN_WASTE));
                String memo = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO));
                String sleepType = cursor.getString(cursor.getColumnIndex(COLUMN_SLEEP));
                String volumeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                String activityId = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_ID));
                String rowTempId = cursor.getString(cursor.getColumnIndex(COLUMN_TEMP_ID));
                String babyOidLocal = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
                String tags = cursor.getString(cursor.getColumnIndex(COLUMN_TAGS));
                String imageId = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_ID));
                float amountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT_STD));
                float leftAmountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_LEFT_AMOUNT_STD));
                float rightAmountStd = cursor.getFloat(cursor.getColumnIndex(COLUMN_RIGHT_AMOUNT_STD));
                String targetDate = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_DATE));
                long updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
                int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRTY));
                String pooType = cursor.getString(cursor.getColumnIndex(COLUMN_POO_TYPE));
                String hospitalType = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_TYPE));
                String visitReason = cursor.getString(cursor.getColumnIndex(COLUMN_VISIT_REASON));
                String hospitalDetails = cursor.getString(cursor.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

                DailyRecordItem item = new DailyRecordItem();
                item.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, waste, memo, sleepType, volumeUnit);
                item.setId(rowId);
                item.setActivityId(activityId);
                item.setTempId(rowTempId);
                item.setBabyOid(babyOidLocal);
                item.setTags(tags);
                item.setImageId(imageId);
                item.setAmountStd(amountStd);
                item.setLeftAmount(leftAmount);
                item.setRightAmount(rightAmount);
                item.setLeftAmountStd(leftAmountStd);
                item.setRightAmountStd(rightAmountStd);
                item.setTargetDate(targetDate);
                item.setUpdatedAt(updatedAt);
                item.setDirty(dirty);
                item.setPooColor(pooType);
                item.setHospitalType(hospitalType);
                item.setVisitReason(visitReason);
                item.setHospitalDetails(hospitalDetails);

                cursor.close();
                return item;
            } else {

                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "moveToFirst() returned false! " + Log.getStackTraceString(new Exception("Trace!")));
                }
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Both wrappers forward to the private updateEvent with the table name as the first argument.
     */
    public long updateEvent(DailyRecordItem item) {
        return updateEvent(TABLE_NAME, item);
    }

    public long updateEventToPatternData(DailyRecordItem item) {
        return updateEvent(PATTERN_MODE_TABLE_NAME, item);
    }

    /**
     * Sets temp_id on the activity_table row whose _id equals rowId, passed as text, and returns
     * true when a row was updated.
     */
    public boolean setTempId(String rowId, String tempId) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            ContentValues data = new ContentValues();
            data.put(COLUMN_TEMP_ID, tempId);

            String whereArgs = rowId;

            int nDeleted = mDatabase.update(TABLE_NAME, data, COLUMN_KEY_ID + " = ?",
                    new String[]{whereArgs});
            return nDeleted > 0;
        }
    }

    /**
     * Records the activity id and dirty flag on the activity_table row found by temp id; this is
     * how a row known only by its temp id becomes findable by activity id.
     */
    public boolean setActivityIdAndDirty(String tempId, String activityId, int dirty) {

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            ContentValues data = new ContentValues();
            data.put(COLUMN_ACTIVITY_ID, activityId);
            data.put(COLUMN_DIRTY, dirty);

            String whereArgs = tempId;
            int nDeleted = mDatabase.update(TABLE_NAME, data, COLUMN_TEMP_ID + " = ?",
                    new String[]{whereArgs});
            return nDeleted > 0;
        }
    }

    /**
     * Sets dirty on every activity_table row with this activity id; setDirtyPattern does the same
     * in the pattern table.
     */
    public boolean setDirty(String activityId, int dirty) {

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            ContentValues data = new ContentValues();
            data.put(COLUMN_DIRTY, dirty);
            int nUpdated = mDatabase.update(TABLE_NAME, data, COLUMN_ACTIVITY_ID + " = ?",
                    new String[] {activityId});
            return nUpdated > 0;
        }
    }

    public boolean setDirtyPattern(String activityId, int dirty) {

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            ContentValues data = new ContentValues();
            data.put(COLUMN_DIRTY, dirty);
            int nUpdated = mDatabase.update(PATTERN_MODE_TABLE_NAME, data, COLUMN_ACTIVITY_ID + " = ?",
                    new String[] {activityId});
            return nUpdated > 0;
        }
    }

    /**
     * Overwrites every data column of the matching row from the item. The parameter named
     * TABLE_NAME hides the constant, so the table chosen by the public wrapper is the one updated.
     * Returns the number of rows changed, 0 when nothing matched.
     */
    private long updateEvent(String TABLE_NAME, DailyRecordItem item) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            if (BuildConfig.DEBUG) {
                Log.e(TAG, "updateEvent: amount=" + item.getAmount());
                Log.e(TAG, "time1 = " + item.getSpentTime() + ", time2 = "  + item.getSpentTime2());
            }

            ContentValues data = new ContentValues();
            data.put(COLUMN_MILLIS, item.getMillis());
            data.put(COLUMN_END_MILLIS, item.getEndMillis());
            // time_str and second_info are rebuilt from the item rather than copied, keeping the
            // list text in step with the edited values.
            data.put(COLUMN_TIME_BIND, EvvoLinUtils.getTimeStringFromMillis(mCtx, item.getMillis(), false));
            data.put(COLUMN_TYPE, item.getType());
            data.put(COLUMN_2ND_INFO, item.getSecondInfo(mCtx));
            data.put(COLUMN_SPENT_TIME, item.getSpentTime());
            data.put(COLUMN_SPENT_TIME2, item.getSpentTime2());
            data.put(COLUMN_POSITION, item.getPosition());
            data.put(COLUMN_AMOUNT, item.getAmount());
            data.put(COLUMN_LEFT_AMOUNT, item.getLeftAmount());
            data.put(COLUMN_RIGHT_AMOUNT, item.getRightAmount());
            data.put(COLUMN_ITEM_NAME, item.getItemName());
            data.put(COLUMN_WASTE, item.getWaste());
            data.put(COLUMN_MEMO, item.getMemo());
            data.put(COLUMN_SLEEP, item.getSleep());
            data.put(COLUMN_VOLUME_UNIT, item.getVolumeUnit());
            data.put(COLUMN_BABY_OID, item.getBabyOid());
            // deleted is forced to 0, so updating a soft-deleted row makes it visible again.
            data.put(COLUMN_DELETED, 0);
            data.put(COLUMN_DIRTY, item.getDirty());
            // updated_at and dirty come from the item as given; a caller that wants the change
            // marked pending must set dirty on the item first.
            data.put(COLUMN_UPDATED_AT, item.getUpdatedAt());

            data.put(COLUMN_ACTIVITY_ID, item.getActivityId());
            data.put(COLUMN_TAGS, item.getTags());
            data.put(COLUMN_IMAGE_ID, item.getImageId());
            data.put(COLUMN_AMOUNT_STD, item.getAmountStd());
            data.put(COLUMN_LEFT_AMOUNT_STD, item.getLeftAmountStd());
            data.put(COLUMN_RIGHT_AMOUNT_STD, item.getRightAmountStd());
            data.put(COLUMN_TARGET_DATE, item.getTargetDate());
            data.put(COLUMN_POO_TYPE, item.getPooColor());
            data.put(COLUMN_HOSPITAL_TYPE, item.getHospitalType());
            data.put(COLUMN_VISIT_REASON, item.getVisitReason());
            data.put(COLUMN_HOSPITAL_DETAIL, item.getHospitalDetails());

            String whereClause;
            String[] whereArgs;
            // Same key choice as deleteEvent: the activity id when present, else _id. With an
            // activity id, every row sharing it is overwritten.
            if( TextUtils.isEmpty(item.getActivityId())) {
                whereClause = COLUMN_KEY_ID + " = ?";
                whereArgs = new String[] {Long.toString(item.getRowId())};
            } else {
                whereArgs =  new String[] {item.getActivityId()};
                whereClause =  COLUMN_ACTIVITY_ID + " = ?";
            }

            return mDatabase.update(TABLE_NAME, data, whereClause, whereArgs);
        }
    }

    /**
     * Deletes the baby's activity_table rows whose dirty flag is not 1, soft-deleted or not, and
     * returns the count, or -1 when the database cannot be opened. Rows still at dirty = 1 are
     * kept.
     */
    public int deleteSyncedItems(String babyOid) {
        synchronized (EvvoLin.dbLock) {

            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return -1;
                }
            }

            String babyOidLocal = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();
            String[] args = new String[1];
            args[0] = babyOidLocal;

            // Rows whose dirty is NULL are also kept, because a comparison with NULL is never true
            // in SQL.
            return mDatabase.delete(TABLE_NAME, COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " != 1", args);
        }
    }

    /**
     * Empties only the pattern table: it is dropped and createDatabase recreates it, while the
     * if-not-exists statement leaves activity_table untouched. Returns false if the drop or create
     * throws, which includes a pattern table that does not exist.
     */
    public boolean clearTableForPatterModeCache() {
        synchronized (EvvoLin.dbLock) {

            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }
                checkAndFixColumns();
            }

            try {
                mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
                createDatabase(mDatabase);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return false;
            }

            return true;
        }
    }

    /**
     * Removes the baby's pattern rows that start at or after startMillis and whose end_millis is
     * at or before endMillis, returning the count, or -1 if the database cannot be opened.
     */
    public int deletePatternModeCacheByPeriod(String babyOid, long startMillis, long endMillis) {

        synchronized (EvvoLin.dbLock) {

            // These formatted strings feed only the debug log.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            String start = sdf.format(new Date(startMillis));
            String end = sdf.format(new Date(endMillis));

            if (BuildConfig.DEBUG) {
                Log.e(TAG, "deletePatternModeCacheByPeriod-startMilli:" + startMillis + ", endMilli:" + endMillis);
                Log.e(TAG, "deletePatternModeCacheByPeriod-start:" + start + ", endMilli:" + end);
            }

            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return -1;
                }
            }

            String babyOidLocal = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();

            String[] args = {babyOidLocal,Long.toString(startMillis), Long.toString(endMillis)};

            // end_millis is compared for the upper bound, not millis: a row starting in range
            // whose end_millis is 0 still matches, since 0 is at most endMillis, while a row
            // running past endMillis stays.
            int result = mDatabase.delete(PATTERN_MODE_TABLE_NAME, COLUMN_BABY_OID + " = ? AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_END_MILLIS + " <= ?", args);

            return result;
        }
    }

    /**
     * Counts breast feeding, bottle, dried milk, milk and food as feeding; water, snack and
     * pumping do not. The same five types are searched by getLastFeedTimeList(String, int).
     */
    public boolean isFeedingType(String type) {
        if (KEY_MOTHER_MILK_FEED.equals(type) || KEY_DRY_MILK.equals(type) || KEY_MILK.equals(type) || KEY_FOOD.equals(type) || KEY_MOTHER_MILK_BOTTLE.equals(type)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rows are sorted by millis ascending with limit 1, so the result holds the baby's earliest
     * non-deleted record of any type; nothing is saved to the store.
     */
    public LastEventInfo getLastItemTime(String babyOid) {

        LastEventInfo lastEventInfo = new LastEventInfo();
        long lastMillis = -1;
        String type = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_TYPE};

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + babyOid);
        }

        // As elsewhere, a null id becomes clock-based text so that the bind argument is never
        // null.
        String babyOidLocal = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();
        String[] selectionArgs = {babyOidLocal};

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            boolean errorDriven = false;

            try {
                cursor = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND deleted = 0", selectionArgs, null, null, COLUMN_MILLIS + " ASC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastItem Exception: " + e.getMessage());
                errorDriven = true;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            if (errorDriven) {
                Log.e(TAG, "Error while querying for getLastItemTime()!");
                lastEventInfo.errorCode = -10;
                lastEventInfo.millis = -1;
                lastEventInfo.type = "";
                return lastEventInfo;
            }

            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {
                lastMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Type: " + type.toString() + " millis: " + String.format("%d", lastMillis));
                    Log.e(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, lastMillis, true));
                }
            }
            cursor.close();
        }

        lastEventInfo.millis = lastMillis;
        lastEventInfo.type = type;

        return lastEventInfo;
    }

    /**
     * Reads the latest non-deleted medicine row and saves it through saveLastMedicineTimeToStore.
     * Unlike the other error paths, a null id or a throwable leaves type set to KEY_MEDICINE.
     */
    public LastEventInfo getLastMedicineTime(String babyOid) {

        LastEventInfo lastEventInfo = new LastEventInfo();
        long lastMillis = -1;
        long lastEndMillis = -1;
        String type = "";
        String itemName = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_ITEM_NAME};

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + babyOid);
        }

        if (babyOid == null) {
            lastEventInfo.errorCode = -10;
            lastEventInfo.millis = -1;
            lastEventInfo.type = KEY_MEDICINE;
            lastEventInfo.itemName = "";
            return lastEventInfo;
        }

        String[] selectionArgs = {babyOid};

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            boolean errorDriven = false;

            try {
                cursor = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND deleted = 0 AND type='" + KEY_MEDICINE + "'", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastSleepTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            if (errorDriven == true) {
                Log.e(TAG, "Error while querying for getLastSleepTime()!");
                lastEventInfo.errorCode = -10;
                lastEventInfo.millis = -1;
                lastEventInfo.type = KEY_MEDICINE;
                lastEventInfo.amount = 0;
                return lastEventInfo;
            }

            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {
                lastMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                lastEndMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Type: " + type.toString() + ", itemName:" + itemName + " millis: " + String.format("%d", lastMillis));
                    Log.e(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, lastMillis, true));
                }
            }

            cursor.close();
        }

        lastEventInfo.millis = lastMillis;
        // 예를 들어 수유는 lastEndMillis = 0 이므로 체크 후 사용
        lastEventInfo.endMillis = lastEndMillis > lastMillis? lastEndMillis : lastMillis;
        lastEventInfo.type = type;
        lastEventInfo.itemName = itemName;

        lastEventInfo.saveLastMedicineTimeToStore(mCtx, babyOid);

        return lastEventInfo;
    }

    /**
     * Reads the latest non-deleted sleep row and saves it with saveLastSleepTimeToStore. With no
     * row, millis, endMillis and spentTime stay -1 and the type stays empty.
     */
    public LastEventInfo getLastSleepTime(String babyOid) {

        LastEventInfo lastEventInfo = new LastEventInfo();
        long lastMillis = -1;
        long lastEndMillis = -1;
        String sleepTypeLocal = "";
        int spentTime = -1;

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SLEEP, COLUMN_SPENT_TIME};

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + babyOid);
        }

        if (babyOid == null) {
            lastEventInfo.errorCode = -10;
            lastEventInfo.millis = -1;
            lastEventInfo.type = "";
            lastEventInfo.spentTime = 0;
            return lastEventInfo;
        }

        String[] selectionArgs = {babyOid};

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            boolean errorDriven = false;

            try {
                cursor = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND deleted = 0 AND type='" + KEY_SLEEP + "'", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastSleepTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            if (errorDriven == true) {
                Log.e(TAG, "Error while querying for getLastSleepTime()!");
                lastEventInfo.errorCode = -10;
                lastEventInfo.millis = -1;
                lastEventInfo.type = "";
                lastEventInfo.spentTime = 0;
                return lastEventInfo;
            }

            boolean isMovedToFirst = cursor.moveToFirst();
            if (isMovedToFirst) {
                lastMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                lastEndMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                sleepTypeLocal = cursor.getString(cursor.getColumnIndex(COLUMN_SLEEP));
                spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Type: " + type.toString() + ":" + sleepTypeLocal.toString() + " millis: " + String.format("%d", lastMillis) + ", spentTime:" + spentTime);
                    Log.e(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, lastMillis, true));
                }
            }

            cursor.close();
        }

        lastEventInfo.millis = lastMillis;
        // The end is whichever of end_millis and millis is later: a row starting at 1,000 with
        // end_millis 0 reports 1,000 as its end.
        lastEventInfo.endMillis = lastEndMillis > lastMillis? lastEndMillis : lastMillis;
        // The type field receives the sleep kind (night or day) from sleep_type, not the row type
        // "sleep".
        lastEventInfo.type = sleepTypeLocal;
        lastEventInfo.spentTime = spentTime;

        lastEventInfo.saveLastSleepTimeToStore(mCtx, babyOid);

        return lastEventInfo;
    }

    /**
     * First entry of the list for the five feed types with number 1, so the store is updated as a
     * side effect; null only when that list is null or empty.
     */
    public LastEventInfo getLastFeedTime(String babyOid) {

        ArrayList<LastEventInfo> lastEvents = getLastFeedTimeList(babyOid);
        if (lastEvents != null && lastEvents.size() > 0) {
            return lastEvents.get(0);
        } else {
            return null;
        }
    }

    public ArrayList<LastEventInfo> getLastFeedTimeList(String babyOid) {

        return getLastFeedTimeList(babyOid, 1);
    }

    /**
     * Searches the five feeding types and saves the newest result with saveLastFeedTimeToStore
     * and, when at least two rows came back, the second newest with saveLastFeed2TimeToStore.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList(String babyOid, int number) {

        String[] feedTypes = new String[] {KEY_MOTHER_MILK_FEED, KEY_MOTHER_MILK_BOTTLE, KEY_DRY_MILK, KEY_MILK, KEY_FOOD};
        ArrayList<LastEventInfo> lastEvents = getLastFeedTimeList(babyOid, feedTypes, number);

        // A null or empty list, or a first entry reporting hasError(), is returned without
        // touching the store, so a failed query does not overwrite saved times.
        if (lastEvents == null || lastEvents.size() == 0 || lastEvents.get(0).hasError()) {
            return lastEvents;
        }

        // 최초 수유시간을 SharedPrefernece 에 넣기
        lastEvents.get(0).saveLastFeedTimeToStore(mCtx, babyOid);

        // The second save needs at least two entries and a second entry without an error; with
        // number 1 only the first time is saved.
        if (lastEvents.size() > 1 && !lastEvents.get(1).hasError()) {
            lastEvents.get(1).saveLastFeed2TimeToStore(mCtx, babyOid);
        }

        return lastEvents;
    }

    /**
     * Reads the latest non-deleted pumping row, folds its two durations by position, and saves the
     * result with saveLastPumpingTimeToStore. A query Exception returns null; a null cursor or
     * another throwable returns an error object instead.
     */
    public LastEventInfo getLastPumpingTime(String babyOid) {

        LastEventInfo lastEventInfo = new LastEventInfo();

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT, COLUMN_POSITION};

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + babyOid);
        }

        if (babyOid == null) {
            lastEventInfo.errorCode = -10;
            lastEventInfo.millis = -1;
            lastEventInfo.type = "";
            lastEventInfo.spentTime = 0;
            lastEventInfo.amount = 0;
            lastEventInfo.amountUnit = KEY_VOLUME_UNIT_ML;
            lastEventInfo.position = "";
            return lastEventInfo;
        }

        String[] selectionArgs = {babyOid};

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            boolean errorDriven = false;

            try {
                cursor = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND deleted = 0 AND type='" + KEY_MOTHER_MILK_PUMP + "'", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastPumpingTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            if (cursor == null || errorDriven == true) {
                Log.e(TAG, "Error while querying for getLastPumpingTime()!");
                lastEventInfo.errorCode = -10;
                lastEventInfo.millis = -1;
                lastEventInfo.type = "";
                lastEventInfo.spentTime = 0;
                lastEventInfo.amount = 0;
                lastEventInfo.amountUnit = KEY_VOLUME_UNIT_ML;
                lastEventInfo.position = "";
                return lastEventInfo;
            }

            // The limit of 1 means this loop body runs at most once; with no row, the object keeps
            // its constructor defaults and those are saved.
            while (!(cursor.isClosed()) && cursor.moveToNext()) {

                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
                float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                String volumeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                String position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));

                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Type: " + type + ", millis: " + millis + ", spentTime:" + spentTime
                                + ", spentTime2:" + spentTime2 + ", position:" + position);
                    Log.e(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false));
                }

                lastEventInfo.millis = millis;
                lastEventInfo.endMillis = endMillis > millis? endMillis : millis;
                lastEventInfo.type = type;
                lastEventInfo.amount = amount;
                lastEventInfo.amountUnit = volumeUnit;

                // Both-side positions add the two durations and R uses only the second; L and any
                // other position keep spent_time. Example: position LTR with 10 and 5 gives 15,
                // position R with 10 and 5 gives 5.
                if (KEY_DIRECTION_BOTH.equals(position) || KEY_DIRECTION_BOTH_LEFT_TO_RIGHT.equals(position)
                                || KEY_DIRECTION_BOTH_RIGHT_TO_LEFT.equals(position) || KEY_DIRECTION_BOTH_AT_ONCE.equals(position)) {
                    spentTime += spentTime2;
                } else if (KEY_DIRECTION_RIGHT.equals(position)) {
                    spentTime = spentTime2;
                }

                lastEventInfo.spentTime = spentTime;
                lastEventInfo.position = position;
            } // while()

            cursor.close();
        }

        lastEventInfo.saveLastPumpingTimeToStore(mCtx, babyOid);

        return lastEventInfo;
    }

    /**
     * Like getLastFeedTime(String), but for caller-chosen types and without saving to the store.
     */
    public LastEventInfo getLastFeedTime(String babyOid, String[] feedTypes) {

        ArrayList<LastEventInfo> lastEvents = getLastFeedTime(babyOid, feedTypes, 1);
        if (lastEvents != null && lastEvents.size() > 0) {
            return lastEvents.get(0);
        } else {
            return null;
        }
    }

    /**
     * Turns an empty result into null; error entries are passed through as a one-element list.
     */
    public ArrayList<LastEventInfo> getLastFeedTime(String babyOid, String[] feedTypes, int number) {

        ArrayList<LastEventInfo> lastEvents = getLastFeedTimeList(babyOid, feedTypes, number);
        if (lastEvents != null && lastEvents.size() > 0) {
            return lastEvents;
        } else {
            return null;
        }
    }


    /**
     * Core query for the latest feeds: returns up to number rows, newest first, each as its own
     * LastEventInfo. A null baby id or a failed query gives a one-element list holding an error
     * entry, while an Exception from the query returns null.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList(String babyOid, String[] feedTypes, int number) {

        ArrayList<LastEventInfo> lastEventInfoList = new ArrayList<>();
        LastEventInfo lastEventInfo = new LastEventInfo();

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT, COLUMN_POSITION};

        String selection = COLUMN_BABY_OID + " = ? AND deleted = 0";
        boolean hasTypeFilter = false;

        // Type values are written into the SQL text, not bound. For {"dried_milk", "milk"} the
        // selection becomes "baby_oid = ? AND deleted = 0 AND (type='dried_milk' OR type='milk')";
        // an empty array adds no type condition, so every type matches.
        for (int i = 0; i < feedTypes.length; i ++) {
            if (i == 0) {
                selection += " AND (";
                hasTypeFilter = true;
            } else if (i > 0) {
                selection += " OR ";
            }
            selection += COLUMN_TYPE + "='" + feedTypes[i] + "'";
        }
        if (hasTypeFilter) {
            selection += ")";
        }

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + babyOid);
        }

        if (babyOid == null) {
            lastEventInfo.errorCode = -10;
            lastEventInfo.millis = -1;
            lastEventInfo.type = "";
            lastEventInfo.spentTime = 0;
            lastEventInfo.amount = 0;
            lastEventInfo.amountUnit = KEY_VOLUME_UNIT_ML;
            lastEventInfo.position = "";
            lastEventInfoList.add(lastEventInfo);
            return lastEventInfoList;
        }

        String[] selectionArgs = {babyOid};

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            boolean errorDriven = false;

            try {
                // number becomes the LIMIT: 0 returns no rows and so an empty list, and SQLite
                // treats a negative limit as no limit.
                cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC", Integer.toString(number));
            } catch (Exception e) {
                Log.e(TAG, "LastFeedTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError soe) {
                Log.e(TAG, "StackOverflowError");
                errorDriven = true;
            } catch (Error error) {
                Log.e(TAG, "Error");
                errorDriven = true;
            } catch (Throwable t) {
                Log.e(TAG, "Throwable");
                errorDriven = true;
            }

            if (cursor == null || errorDriven == true) {
                Log.e(TAG, "Error while querying for getLastFeedTime()!");
                lastEventInfo.errorCode = -10;
                lastEventInfo.millis = -1;
                lastEventInfo.type = "";
                lastEventInfo.spentTime = 0;
                lastEventInfo.amount = 0;
                lastEventInfo.amountUnit = KEY_VOLUME_UNIT_ML;
                lastEventInfo.position = "";
                lastEventInfoList.add(lastEventInfo);
                return lastEventInfoList;
            }

            while (!(cursor.isClosed()) && cursor.moveToNext()) {

                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
                float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                String amountUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                String position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));

                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Type: " + type + ", millis: " + millis + ", spentTime:" + spentTime
                            + ", spentTime2:" + spentTime2 + ", position:" + position);
                    Log.e(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false));
                }

                // A new object is made per row; the one created at the top serves only the error
                // paths.
                lastEventInfo = new LastEventInfo();
                lastEventInfo.millis = millis;
                lastEventInfo.endMillis = endMillis > millis? endMillis : millis;
                lastEventInfo.type = type;
                lastEventInfo.amount = amount;
                lastEventInfo.amountUnit = amountUnit;

                // Breast feeding folds its durations by position as getLastPumpingTime does;
                // bottle, dried milk, milk and food keep spent_time with an empty position; any
                // other type gets duration 0.
                if (type.equals(KEY_MOTHER_MILK_FEED)) {
                    if (KEY_DIRECTION_BOTH.equals(position) || KEY_DIRECTION_BOTH_LEFT_TO_RIGHT.equals(position)
                            || KEY_DIRECTION_BOTH_RIGHT_TO_LEFT.equals(position) || KEY_DIRECTION_BOTH_AT_ONCE.equals(position)) {
                        spentTime += spentTime2;
                    } else if (KEY_DIRECTION_RIGHT.equals(position)) {
                        spentTime = spentTime2;
                    }

                    lastEventInfo.spentTime = spentTime;
                    lastEventInfo.position = position;
                } else if (lastEventInfo.type.equals(KEY_MOTHER_MILK_BOTTLE) ||
                            lastEventInfo.type.equals(KEY_DRY_MILK) || lastEventInfo.type.equals(KEY_MILK) ||
                            lastEventInfo.type.equals(KEY_FOOD)) {
                    lastEventInfo.spentTime = spentTime;
                    lastEventInfo.position = "";
                } else {
                    lastEventInfo.spentTime = 0;
                    lastEventInfo.position = "";
                }

                lastEventInfoList.add(lastEventInfo);
            } // while()

            cursor.close();
        }

        return lastEventInfoList;
    }

    /**
     * Builds the statistics for the day containing targetMillis from the pattern table in two
     * passes: every row of that day, then sleep rows from the start of the previous day, which
     * initStatInfoByCursorForSleep receives with the sleep window chosen by the cut-sleep setting.
     * Returns null when either cursor is null; a query exception only skips that pass.
     */
    public synchronized StatInfo getDailyStatInfo(Context tpCtx, long targetMillis) {

        StatInfo returnStatInfo = new StatInfo(tpCtx);

        long startRange = EvvoLinUtils.getStartMillisFromDayMillis(targetMillis);
        long endRange = EvvoLinUtils.getEndMillisFromDayMillis(targetMillis);

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "getDailyStatInfo ============================= { "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, targetMillis));
            Log.e(TAG, "startRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, startRange));
            Log.e(TAG, "endRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, endRange));
        }

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = null;
        String TABLE_NAME = getPatternModeTableName();
        boolean errorOccured = false;

        try {
            // The range values are inlined into the SQL, and rows are matched on millis alone,
            // with no baby or deleted condition.
            cursor = db.query(TABLE_NAME, null, COLUMN_MILLIS + ">=" + startRange + " AND " + COLUMN_MILLIS + "<=" + endRange, null,
                    null, null, ActivityRecordDatabaseHelper.COLUMN_MILLIS + " DESC");
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            errorOccured = true;
        }

        if (errorOccured == false) {
            if (cursor == null) {
                Log.e(TAG, "cursor is null");
                return null;
            }

            // isValid is only ever set to true here, when a pass finds at least one row.
            cursor.moveToFirst();
            Log.e(TAG, "cursor.getCount = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                returnStatInfo.isValid = true;
            }

            // The cursor is positioned on its first row before StatInfo reads it.
            returnStatInfo.initStatInfoByCursor(cursor);

            cursor.close();
            cursor = null;
        }

        // The mode only chooses two flags and an offset for initStatInfoByCursorForSleep: the
        // start-time mode passes neither flag, the target-date mode passes only cutSleepEnd, and
        // every other mode, unknown values included, passes only cutSleepStart.
        int cutSleepMode = SettingsUtil.getInstance().getCutSleepModeInt();
        long offsetMillisForSleep = 0;
        boolean cutSleepStart = false;
        boolean cutSleepEnd = false;

        if (cutSleepMode == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_START_TIME) { // None
            cutSleepStart = false;
            cutSleepEnd = false;
        } else if (cutSleepMode == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR) { // 당일 수면 모드
            cutSleepStart = true;
            cutSleepEnd = false;
        } else if (cutSleepMode == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE) { // 옵션 수면 모드
            cutSleepStart = true;
            cutSleepEnd = false;
            if (SettingsUtil.getInstance().getAutoNightSleep()) {
                // The offset is (24 - hour) hours minus minute minutes. Example: hour 20 and minute
                // 0 give 4 * 3,600,000 = 14,400,000 ms. Taking the day-end value as the last
                // millisecond of the day, the sleep window then runs from 20:00 of the previous
                // day to just before 20:00 of the target day, instead of midnight to midnight. All
                // factors are int, and the largest result (24 hours, under 90,000,000) fits.
                offsetMillisForSleep = (24 - SettingsUtil.getInstance().getThresholdOfNightSleepStartHour()) * 60 * 60 * 1000 - SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute() * 60 * 1000;
            }
        } else if (cutSleepMode == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE) { // 기존 패턴 수면 모드
            cutSleepStart = false;
            cutSleepEnd = true;
        } else {
            cutSleepStart = true;
            cutSleepEnd = false;
        }

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "calculation for Sleep: offsetMillisForSleep = " + offsetMillisForSleep);
        }

        // The query covers the previous day too; the offset range is applied when building the statistics
        long queryStartRangeForSleep = EvvoLinUtils.getPrevDayStartMillis(targetMillis);
        // With offset 0 the sleep window is the target day itself, from the previous day's end
        // plus 1 up to endRange; a positive offset moves both edges earlier by the same amount.
        long sleepStartRange = EvvoLinUtils.getEndMillisFromDayMillis(EvvoLinUtils.getPrevDayStartMillis(targetMillis)) + 1 - offsetMillisForSleep;
        long sleepEndRange = endRange - offsetMillisForSleep;

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "sleep startRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, queryStartRangeForSleep));
            Log.e(TAG, "sleep endRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, endRange));
        }

        Cursor cursorForSleep = null;
        errorOccured = false;

        try {
            // Only sleep rows are read, newest first, from the previous day's start to the target
            // day's end.
            cursorForSleep = db.query(TABLE_NAME, null, COLUMN_TYPE + "='"+ KEY_SLEEP + "' AND " + COLUMN_MILLIS + ">=" + queryStartRangeForSleep + " AND " + COLUMN_MILLIS + "<=" + endRange, null,
                    null, null, ActivityRecordDatabaseHelper.COLUMN_MILLIS + " DESC");
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            errorOccured = true;
        }

        if (errorOccured == false) {
            if (cursorForSleep == null) {
                Log.e(TAG, "cursorForSleep is null");
                return null;
            }

            cursorForSleep.moveToFirst();
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "cursorForSleep.getCount = " + cursorForSleep.getCount());
            }
            if (cursorForSleep.getCount() > 0) {
                returnStatInfo.isValid = true;
            }

            returnStatInfo.initStatInfoByCursorForSleep(cursorForSleep, sleepStartRange, sleepEndRange, cutSleepStart, cutSleepEnd);

            cursorForSleep.close();
            cursorForSleep = null;
        }

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "getDailyStatInfo ============================= } "
                    + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, targetMillis));
        }

        // SQLiteOpenHelper hands out one shared database object, so this also closes mDatabase.
        // The methods that use mDatabase reopen it through their isOpen() checks. The close waits
        // for EvvoLin.dbLock, so it never lands in the middle of another thread's work under it.
        if (db != null) {
            synchronized (EvvoLin.dbLock) {
                db.close();
            }
        }

        return returnStatInfo;
    }

    /**
     * Cached value loaded by createDatabase(boolean); it reads 0 until that method or
     * setActionCount has run.
     */
    public long getActionCount() {
        return mCurrentCount;
    }

    /**
     * Updates the cache and saves it with apply(), which writes to disk in the background while
     * the new value is already visible in memory.
     */
    public void setActionCount(long count) {
        mCurrentCount = count;
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("current_count", mCurrentCount).apply();
    }

    /**
     * Drops and recreates both tables, erasing every record, and takes no EvvoLin.dbLock itself.
     * DROP without IF EXISTS fails on a missing table, which skips the remaining drop and the
     * recreate and returns false.
     */
    public boolean dropTable() {

        if( mDatabase==null || !mDatabase.isOpen() ) {
            mDatabase = getWritableDatabase();
        }

        try {
            mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
            mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
            createDatabase(mDatabase);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Opens the database, which runs onCreate or onUpgrade when needed, makes sure both tables
     * exist, and closes the shared handle. That close also closes mDatabase, so later calls reopen
     * it through their isOpen() checks.
     */
    public boolean touch() {
        SQLiteDatabase db = null;
        try {

            db = getWritableDb();
            createDatabase(db);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            if (db != null) db.close();
        }
        return true;
    }

    public String getDbName() {
        return DATABASE_NAME;
    }

    public String getTableName() {
        return TABLE_NAME;
    }
    public String getPatternModeTableName() { return PATTERN_MODE_TABLE_NAME; }

    /**
     * Detects columns a failed upgrade step left out by reading the column names of
     * activity_table. Only temp_id and left_amount are probed, each standing for its whole upgrade
     * step, and the pattern table is assumed to match. It takes no lock itself; every caller in
     * this class calls it while holding EvvoLin.dbLock.
     */
    public void checkAndFixColumns() {

        long startTimeOfCheckAndFix = System.currentTimeMillis();

        if ((mDatabase == null || !mDatabase.isOpen())) {
            try {
                mDatabase = getWritableDb();
            } catch(Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return;
            }
        }

        // The WHERE _id = 0 condition keeps the result to at most one row; only the cursor's
        // column list is used, and getColumnIndex returns -1 for a column the table lacks.
        Cursor cursorTB1 = mDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY_ID + " = 0", null);
        int nIndex = cursorTB1.getColumnIndex(COLUMN_TEMP_ID);
        if (nIndex < 0) {
            fixColumnForTempID(mDatabase);
        }

        nIndex = cursorTB1.getColumnIndex(COLUMN_LEFT_AMOUNT);
        if (nIndex < 0) {
            fixColumnForPumpingAmount(mDatabase);
        }

        cursorTB1.close();

        long finishTimeOfCheckAndFix = System.currentTimeMillis();
        if (BuildConfig.DEBUG) {
            Log.e(TAG, "Time in checkAndFixColumns() : " + (finishTimeOfCheckAndFix - startTimeOfCheckAndFix));
        }
    }

    /**
     * Both wrappers normally return SQLiteOpenHelper's shared database object, so closing a handle
     * from either one also closes the other.
     */
    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    /**
     * Recomputes today's feeding totals, stores them in the baby's widget data with the current
     * unit and update time, and returns the bottle total as the widget data reports it.
     */
    public float getTotalAmountOfTodayNursing(String babyOid) {

        String unitOfTotalAmount = UnitUtils.getSystemVolumeUnit(mCtx);
        HashMap<String, Float> map = getTotalAmountsOfDailyNursingNew(babyOid);

        long updatedMillis = System.currentTimeMillis();

        WidgetDataHelper dataHelper = WidgetDataHelper.getInstance(mCtx);
        WidgetData widgetData = dataHelper.loadFromStore(babyOid);

        // The today key is reset to an empty string before the new totals are written.
        widgetData.setTodayKey("");

        widgetData.setTotalAmountUnitOfTodayNursingBottle(unitOfTotalAmount);
        widgetData.setUpdatedMillisOfTodayNursingBottle(updatedMillis);
        widgetData.setTotalAmountOfTodayHashMap(mCtx, map);

        dataHelper.putToStore(babyOid, widgetData);

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "todayAmount = " + widgetData.getTotalAmountBottleOfToday(mCtx) + ", updatedMillisOfBottleAmount = " + updatedMillis);
        }

        // The returned value is read back from the widget data after the map has been stored
        // there, not taken from the map directly.
        return widgetData.getTotalAmountBottleOfToday(mCtx);
    }

    /**
     * Sums today's amounts per type for the baby from activity_table: volume types and food or
     * snack converted into the current units, breast feeding as total minutes. Returns null when
     * the database or query fails, and an empty map when nothing matched.
     */
    private HashMap<String, Float> getTotalAmountsOfDailyNursingNew(String currentBabyId) {

        HashMap<String, Float> resultMap = new HashMap<>();
        long thresholdMillis = System.currentTimeMillis();
        long startMillis = EvvoLinUtils.getStartMillisFromDayMillis(thresholdMillis);

        String[] columns = new String[] {COLUMN_MILLIS, COLUMN_TYPE, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2};

        // Six types are selected; water and pumping are not included, so they never appear in the
        // map.
        String selection = "(" + COLUMN_TYPE + "='" + KEY_DRY_MILK + "' OR " + COLUMN_TYPE + "='" + KEY_MOTHER_MILK_BOTTLE  + "' OR " + COLUMN_TYPE + "='" + KEY_FOOD
                + "' OR " + COLUMN_TYPE + "='" + KEY_SNACK  + "'" + " OR " + COLUMN_TYPE + "='" + KEY_MILK  + "'" + " OR " + COLUMN_TYPE + "='" + KEY_MOTHER_MILK_FEED  + "')";
        selection += " AND " + COLUMN_BABY_OID + " = ? AND deleted = 0";
        selection += " AND " + COLUMN_MILLIS + " >= " + startMillis;
        selection += " AND " + COLUMN_MILLIS + " <= " + EvvoLinUtils.getEndMillisFromDayMillis(thresholdMillis);

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "currentBabyId = " + currentBabyId);
        }

        String[] selectionArgs = new String[1];
        // A null id becomes clock-based text so that the bind argument is never null.
        selectionArgs[0] = currentBabyId != null? currentBabyId : "no id - " + System.currentTimeMillis();

        synchronized (EvvoLin.dbLock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = getReadableDb();
                if (db == null) {
                    return null;
                }

                cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC");
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return null;
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long startCalculationTime = System.currentTimeMillis();

                    // In a do-while loop, continue jumps to the moveToNext() condition, so skipped
                    // rows still advance the cursor and the loop ends normally.
                    do {
                        // 현재 ROW 를 하나씩 돌면서 이하 실행
                        String typeKey = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                        float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                        String unit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));

                        // These literals equal KEY_DRY_MILK, KEY_MOTHER_MILK_BOTTLE and KEY_MILK;
                        // rows with zero or negative amounts, such as starter rows storing -1, add
                        // nothing.
                        if ("dried_milk".equals(typeKey) || "pumped_milk".equals(typeKey) || "milk".equals(typeKey)) {

                            if (amount <= 0) {
                                continue;
                            }

                            // Each amount is converted from its own stored unit before summing, so
                            // rows kept in ml and in fl oz can be added together. Example: two
                            // dried-milk rows whose converted amounts are 120 and 80 leave 200
                            // under dried_milk.
                            float amountInUnit = UnitUtils.convertVolumeUnitValue(amount, unit);

                            if (resultMap.containsKey(typeKey)) {
                                float tempAmt = resultMap.get(typeKey);

                                float totalAmt = tempAmt + amountInUnit;
                                resultMap.put(typeKey, totalAmt);
                            } else {
                                resultMap.put(typeKey, amountInUnit);
                            }

                        } else if ("weaning".equals(typeKey) || "snack".equals(typeKey)) {

                            if (amount <= 0) {
                                continue;
                            }

                            // Weaning and snack use the weaning converter with the same unit
                            // column.
                            String weaningUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                            float amountInUnit = UnitUtils.convertWeaningUnitValue(amount, weaningUnit);

                            if (resultMap.containsKey(typeKey)) {
                                float tempAmt = resultMap.get(typeKey);

                                float totalAmt = tempAmt + amountInUnit;
                                resultMap.put(typeKey, totalAmt);
                            } else {
                                resultMap.put(typeKey, amountInUnit);
                            }

                        } else if ("breast_feeding".equals(typeKey)) {

                            int spentTime1 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                            int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));

                            // The minutes of both sides are added regardless of position: 10 and 5
                            // give 15, stored as 15.0 under breast_feeding.
                            int spentTime = spentTime1 + spentTime2;

                            if (spentTime <= 0) {
                                continue;
                            }

                            if (resultMap.containsKey(typeKey)) {
                                float tempAmt = resultMap.get(typeKey);

                                float totalAmt = tempAmt + spentTime;
                                resultMap.put(typeKey, totalAmt);
                            } else {
                                resultMap.put(typeKey, (float) spentTime);
                            }
                        }

                    } while (cursor.moveToNext());
                    if (BuildConfig.DEBUG) {
                        long calculationTime = System.currentTimeMillis() - startCalculationTime;
                        Log.e(TAG, "calculation time = " + calculationTime);
                    }
                }
                cursor.close();
            }
        }

        if (BuildConfig.DEBUG) {
            String diagnosticMessage = "Nursing Map : " + EvvoLinUtils.getTimeDigitalClockStringFromMillisAndDuration(mCtx, startMillis, EvvoLinUtils.getEndMillisFromDayMillis(thresholdMillis), true, Util.is24Format(mCtx));
            Log.e(TAG, diagnosticMessage);
            diagnosticMessage = "Nursing Map : " + resultMap.toString();
            Log.e(TAG, diagnosticMessage);
        }

        return resultMap;
    }

    /**
     * Inserts into activity_table and returns the transaction's outcome.
     */
    public boolean bulkInsert(ArrayList<DailyRecordItem> list) {
        return bulkInsert(list, false);
    }

    /**
     * Pattern-table variant; its result is not passed on to the caller.
     */
    public void bulkInsertToPatternData(ArrayList<DailyRecordItem> list) {
        bulkInsert(list, true);
    }

    /**
     * Inserts all items in one transaction through one compiled statement. A null or empty list
     * returns before the database is touched. Any RuntimeException is logged and the transaction
     * ends without being marked successful, so the whole batch is rolled back and false is
     * returned.
     */
    private boolean bulkInsert(ArrayList<DailyRecordItem> list, boolean setToPattern) {
        synchronized (EvvoLin.dbLock) {
            SQLiteDatabase database = null;
            SQLiteStatement statement;

            // A null or empty list counts as success, so callers cannot tell it apart from a
            // completed insert.
            if(list == null || list.size() < 1) {
                return true;
            }

            try {
                database = getWritableDatabase();
                database.beginTransaction();

                String tableName = setToPattern? PATTERN_MODE_TABLE_NAME : TABLE_NAME;
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "TableName = " + tableName);
                }
                // 32 columns and 32 placeholders in the same order; the bind indexes below must
                // follow this list exactly, and _id is left out so SQLite assigns it.
                String query = "INSERT INTO " + tableName + " (" + COLUMN_MILLIS + ", " + COLUMN_TIME_BIND + ", " + COLUMN_TYPE + ", " + COLUMN_2ND_INFO + ", " + COLUMN_SPENT_TIME
                                        + ", " + COLUMN_SPENT_TIME2 + ", " + COLUMN_END_MILLIS + ", " + COLUMN_POSITION + ", " + COLUMN_AMOUNT + ", " + COLUMN_LEFT_AMOUNT + ", " + COLUMN_RIGHT_AMOUNT + ", " + COLUMN_ITEM_NAME + ", "
                                        + COLUMN_WASTE + ", " + COLUMN_MEMO + ", " + COLUMN_SLEEP + ", " + COLUMN_VOLUME_UNIT + ", "
                                        + COLUMN_ACTIVITY_ID + ", " + COLUMN_TEMP_ID + ", " + COLUMN_BABY_OID + ", " + COLUMN_TAGS + ", " + COLUMN_IMAGE_ID + ", "
                                        + COLUMN_AMOUNT_STD + ", " + COLUMN_LEFT_AMOUNT_STD + ", " + COLUMN_RIGHT_AMOUNT_STD + ", " + COLUMN_TARGET_DATE  + ", " + COLUMN_POO_TYPE  + ", "
                                        + COLUMN_HOSPITAL_TYPE  + ", " + COLUMN_VISIT_REASON  + ", " + COLUMN_HOSPITAL_DETAIL  + ", "
                                        + COLUMN_UPDATED_AT + ", " + COLUMN_DELETED + ", " + COLUMN_DIRTY + ") "
                                                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                statement = database.compileStatement(query);

                for(DailyRecordItem item : list) {

                    statement.bindLong(1, item.getMillis());
                    statement.bindString(2, EvvoLinUtils.getTimeStringFromMillis(mCtx, item.getMillis(),false));
                    statement.bindString(3, item.getType());
                    // second_info is rebuilt for each item with the three-argument getSecondInfo
                    // rather than read from the item.
                    statement.bindString(4, item.getSecondInfo(mCtx, this, true));
                    statement.bindLong(5, item.getSpentTime());
                    statement.bindLong(6, item.getSpentTime2());
                    statement.bindLong(7, item.getEndMillis());
                    // SQLiteStatement.bindString throws on null, so each nullable text is swapped
                    // for an empty string first.
                    statement.bindString(8, item.getPosition() == null? "" : item.getPosition());
                    statement.bindDouble(9, item.getAmount());
                    statement.bindDouble(10, item.getLeftAmount());
                    statement.bindDouble(11, item.getRightAmount());
                    statement.bindString(12, item.getItemName() == null? "" : item.getItemName());
                    statement.bindString(13, item.getWaste() == null? "" : item.getWaste());
                    statement.bindString(14, item.getMemo() == null? "" : item.getMemo());
                    statement.bindString(15, item.getSleep() == null? "" : item.getSleep());
                    // A missing unit defaults to ml.
                    statement.bindString(16, TextUtils.isEmpty(item.getVolumeUnit()) ? KEY_VOLUME_UNIT_ML : item.getVolumeUnit());
                    // The item's activity id must be non-null, an empty string for local rows, or
                    // this bind throws and the whole batch rolls back.
                    statement.bindString(17, item.getActivityId());
                    statement.bindString(18, item.getTempId() == null? "" : item.getTempId());
                    statement.bindString(19, item.getBabyOid() == null? "" : item.getBabyOid());
                    statement.bindString(20, item.getTags() == null? "" : item.getTags());
                    statement.bindString(21, item.getImageId() == null? "" : item.getImageId());
                    statement.bindDouble(22, item.getAmountStd());
                    statement.bindDouble(23, item.getLeftAmountStd());
                    statement.bindDouble(24, item.getRightAmountStd());
                    statement.bindString(25, item.getTargetDate() == null? "" : item.getTargetDate());
                    statement.bindString(26, item.getPooColor() == null? "" : item.getPooColor());
                    statement.bindString(27, item.getHospitalType() == null? "" : item.getHospitalType());
                    statement.bindString(28, item.getVisitReason() == null? "" : item.getVisitReason());
                    statement.bindString(29, item.getHospitalDetails() == null? "" : item.getHospitalDetails());
                    statement.bindLong(30, item.getUpdatedAt());
                    // deleted is always written as 0, while the item's own dirty value is kept.
                    statement.bindLong(31, 0);
                    statement.bindLong(32, item.getDirty());

                    statement.execute();
                }
                statement.close();

                database.setTransactionSuccessful();

            } catch (RuntimeException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return false;
            } finally {
                // endTransaction runs on both paths and commits only if setTransactionSuccessful
                // was reached.
                if (database != null && database.isOpen()) {
                    database.endTransaction();
                }
            }
            return true;
        }
    }

    /**
     * Builds the type and owner filter for the pattern list from the toggles. The placeholders
     * come in the order baby id, then start and end when both are positive, and the caller's
     * argument array must follow that order.
     */
    public String getSelectionStringFromFilters(long startMillis, long endMillis, PatternHelper.PatternToggleStatus patternMode, boolean containMemo) {
        // A null toggle set turns every type on.
        boolean isMMChecked = patternMode == null ? true : patternMode.isMMChecked;
        boolean isMMBChecked = patternMode == null ? true : patternMode.isMMBChecked;
        boolean isMMPChecked = patternMode == null ? true : patternMode.isMMPChecked;
        boolean isDMChecked = patternMode == null ? true : patternMode.isDMChecked;
        boolean isFDChecked = patternMode == null ? true : patternMode.isFDChecked;
        boolean isDPChecked = patternMode == null ? true : patternMode.isDPChecked;
        boolean isSLChecked = patternMode == null ? true : patternMode.isSLChecked;
        boolean isBathChecked = patternMode == null ? true : patternMode.isBathChecked;
        boolean isHospitalChecked = patternMode == null ? true : patternMode.isHospitalChecked;
        boolean isTemperatureChecked = patternMode == null ? true : patternMode.isTemperatureChecked;
        boolean isMedicineChecked = patternMode == null ? true : patternMode.isMedicineChecked;
        boolean isSnackChecked = patternMode == null ? true : patternMode.isSnackChecked;
        boolean isMilkChecked = patternMode == null ? true : patternMode.isMilkChecked;
        boolean isWaterChecked = patternMode == null ? true : patternMode.isWaterChecked;
        boolean isPlayChecked = patternMode == null ? true : patternMode.isPlayChecked;
        boolean isEtcChecked = patternMode == null ? true : patternMode.isEtcChecked;

        // The 20 slots hold at most the 16 types that can be switched on.
        final int rowCount = 20;
        String[] types = new String[rowCount];
        int filterCount = 0;
        String whereClause = null;

        if (startMillis > 0 && endMillis > 0) {
            whereClause = COLUMN_BABY_OID + " = ? AND deleted = 0 AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ?";
        } else {
            whereClause = COLUMN_BABY_OID + " = ? AND deleted = 0";
        }

        if (isMMChecked) {
            types[filterCount ++] = KEY_MOTHER_MILK_FEED;
        }

        if (isMMBChecked) {
            types[filterCount ++] = KEY_MOTHER_MILK_BOTTLE;
        }

        if (isMMPChecked) {
            types[filterCount ++] = KEY_MOTHER_MILK_PUMP;
        }

        if (isDMChecked) {
            types[filterCount ++] = KEY_DRY_MILK;
        }

        if (isFDChecked) {
            types[filterCount ++] = KEY_FOOD;
        }

        if (isDPChecked) {
            types[filterCount ++] = KEY_DIAPER;
        }

        if (isSLChecked) {
            types[filterCount ++] = KEY_SLEEP;
        }

        if (isBathChecked) {
            types[filterCount ++] = KEY_BATH;
        }

        if (isHospitalChecked) {
            types[filterCount ++] = KEY_HOSPITAL;
        }

        if (isTemperatureChecked) {
            types[filterCount ++] = KEY_TEMPERATURE;
        }

        if (isMedicineChecked) {
            types[filterCount ++] = KEY_MEDICINE;
        }

        if (isSnackChecked) {
            types[filterCount ++] = KEY_SNACK;
        }

        if (isMilkChecked) {
            types[filterCount ++] = KEY_MILK;
        }

        if (isWaterChecked) {
            types[filterCount ++] = KEY_WATER;
        }

        if (isPlayChecked) {
            types[filterCount ++] = KEY_PLAY;
        }

        if (isEtcChecked) {
            types[filterCount ++] = KEY_ETC;
        }

        String typeClause;
        // With every toggle off, a type value that no row uses keeps the clause valid while
        // matching nothing.
        if (filterCount < 1) {
            Log.e(TAG, "ERROR: filterCount < 1");
            typeClause = "(" + COLUMN_TYPE + "='Non exist type'" ;
        } else {

            typeClause = "(" + COLUMN_TYPE + "='" + types[0] + "'";

            for (int i = 1 ; i < filterCount ; i ++) {
                typeClause += " OR " + COLUMN_TYPE + "='" + types[i] + "'";
            }
        }
        typeClause += ")";

        // Example with only breast feeding and diaper on and no range: "(type='breast_feeding' OR
        // type='diaper') AND baby_oid = ? AND deleted = 0".
        String selection = typeClause + " AND " + whereClause;

        String memoClause = null;
        // The memo filter keeps only rows with a non-empty memo; NULL memos are dropped by IS NOT
        // NULL.
        if (containMemo) {
            memoClause = COLUMN_MEMO + " IS NOT NULL AND " + COLUMN_MEMO + " != ''";
            selection += " AND " + memoClause;
        }

        if (BuildConfig.DEBUG) {
            Log.e(TAG, "selection=" + memoClause);
        }

        return selection;
    }

    /**
     * Returns a SimpleCursorAdapter over the baby's non-deleted activity_table rows, newest first,
     * limited to a millis range when both bounds are positive; returns null if the database cannot
     * be opened.
     */
    public CursorAdapter getCursorAdaptor(String babyOid, long startMillis, long endMillis) {

        synchronized (EvvoLin.dbLock) {

            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }
                checkAndFixColumns();
            }

            String selection;
            String[] selectionArgs;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            String start = sdf.format(new Date(startMillis));
            String end = sdf.format(new Date(endMillis));

            if (BuildConfig.DEBUG) {
                Log.e(TAG, "getCursorAdaptor-startMilli:" + startMillis + ", endMilli:" + endMillis);
                Log.e(TAG, "getCursorAdaptor-start:" + start + ", endMilli:" + end);
                Log.e(TAG, "currentBabyId = " + babyOid);
            }
            String currentBabyId = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();

            if (startMillis > 0 && endMillis > 0) {
                selection = COLUMN_BABY_OID + " = ? AND deleted = 0 AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ?";
                selectionArgs = new String[]{currentBabyId, Long.toString(startMillis), Long.toString(endMillis)};
            } else {
                selection = COLUMN_BABY_OID + " = ? AND deleted = 0";
                selectionArgs = new String[]{currentBabyId};
            }

            int rowId = R.layout.listview_daily_record_layout;

            // The row layout follows the saved list size: the large layout for LARGE, the regular
            // one for any other value.
            switch (PrefUtils.getDailyRecordSize(mCtx)) {
                case LARGE:
                    rowId = R.layout.listview_daily_record_layout_large;
                    break;
                default:
                    rowId = R.layout.listview_daily_record_layout;
                    break;
            }

            String TABLE_NAME = getTableName();
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "TableName = " + TABLE_NAME);
            }
            // The cursor is not closed here; the returned adapter holds it, and the caller must
            // close it or replace it through the adapter when done.
            Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC", QUERY_LIMIT_NUM);
            // Columns bind by position to the view ids: time to tvTime, second_info to tv2ndInfo,
            // memo to tvMemo, millis to ivType, image id to ivPicture, item name to tvSubTitle and
            // poo type to ivPooImage, while type pairs with 0 instead of a view id.
            CursorAdapter adapter = new SimpleCursorAdapter(mCtx,
                    rowId,
                    cursor,
                    new String[]{ActivityRecordDatabaseHelper.COLUMN_TIME_BIND,
                            ActivityRecordDatabaseHelper.COLUMN_TYPE,
                            ActivityRecordDatabaseHelper.COLUMN_2ND_INFO,
                            ActivityRecordDatabaseHelper.COLUMN_MEMO,
                            ActivityRecordDatabaseHelper.COLUMN_MILLIS,
                            ActivityRecordDatabaseHelper.COLUMN_IMAGE_ID,
                            ActivityRecordDatabaseHelper.COLUMN_ITEM_NAME,
                            ActivityRecordDatabaseHelper.COLUMN_POO_TYPE},
                    new int[]{R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType, R.id.ivPicture, R.id.tvSubTitle, R.id.ivPooImage}
            );
            return adapter;
        }
    }

    /**
     * Pattern-table counterpart of getCursorAdaptor, with type toggles and an optional memo filter
     * from getSelectionStringFromFilters; the main-view flag picks a separate row layout.
     */
    public CursorAdapter getCursorAdaptorFromPattern(String babyOid, long startMillis, long endMillis, PatternHelper.PatternToggleStatus patternMode, boolean containMemo, boolean isInMainView) {

        synchronized (EvvoLin.dbLock) {
            String selection = getSelectionStringFromFilters(startMillis, endMillis, patternMode, containMemo);

            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            if (BuildConfig.DEBUG) {
                Log.e(TAG, "currentBabyId = " + babyOid);
            }
            String currentBabyId = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();

            String[] selectionArgs = null;
            // The argument array must follow the same positive-bounds test as the selection, or
            // the placeholder count and argument count would differ.
            if (startMillis > 0 && endMillis > 0) {
                selectionArgs = new String[]{currentBabyId, Long.toString(startMillis), Long.toString(endMillis)};
            } else {
                selectionArgs = new String[]{currentBabyId};
            }

            int rowId = R.layout.listview_daily_record_layout;

            // 메인화면에 보여지는 동적 타임라인의 경우 별도의 레이아웃을 사용하도록 한다.
            if (isInMainView) {
                rowId = R.layout.listview_daily_record_layout_pattern;
            } else {
                switch (PrefUtils.getDailyRecordSize(mCtx)) {
                case LARGE:
                    rowId = R.layout.listview_daily_record_layout_large;
                    break;
                default:
                    rowId = R.layout.listview_daily_record_layout;
                    break;
                }
            }

            String patternTableName = getPatternModeTableName();
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "TableName = " + patternTableName);
            }
            Cursor cursor = mDatabase.query(patternTableName, null, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC", QUERY_LIMIT_NUM);

            CursorAdapter adapter = new SimpleCursorAdapter(mCtx,
                    rowId,
                    cursor,
                    new String[]{ActivityRecordDatabaseHelper.COLUMN_TIME_BIND,
                            ActivityRecordDatabaseHelper.COLUMN_TYPE,
                            ActivityRecordDatabaseHelper.COLUMN_2ND_INFO,
                            ActivityRecordDatabaseHelper.COLUMN_MEMO,
                            ActivityRecordDatabaseHelper.COLUMN_MILLIS,
                            ActivityRecordDatabaseHelper.COLUMN_IMAGE_ID,
                            ActivityRecordDatabaseHelper.COLUMN_ITEM_NAME,
                            ActivityRecordDatabaseHelper.COLUMN_POO_TYPE},
                    new int[]{R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType, R.id.ivPicture, R.id.tvSubTitle, R.id.ivPooImage}
            );
            return adapter;
        }
    }

    /**
     * Passes endMillis 0, so neither bound applies and the main view gets every non-deleted
     * pattern row of the baby with all types on; startMillis has no effect here.
     */
    public CursorAdapter getCursorAdaptorFromPatternInMainView(String babyOid, long startMillis) {
        return getCursorAdaptorFromPattern(babyOid, startMillis, 0, null, false, true);
    }

    /**
     * Returns an open cursor over the baby's activity_table rows with dirty = 1, soft-deleted ones
     * included, highest _id first. The caller must close it; a limit of 0 or below means no limit,
     * and null is returned if the database cannot be opened.
     */
    public Cursor getCursorOfDirtyItems(String babyOid, int limit) {
        synchronized (EvvoLin.dbLock) {

            String selection;
            String[] selectionArgs;
            Cursor cursor;

            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }
                checkAndFixColumns();
            }

            String currentBabyId = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();

            selection = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " = 1";
            selectionArgs = new String[]{currentBabyId};
            String limitClause = null;

            if (limit > 0) {
                limitClause = Integer.toString(limit);
            }
            cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, COLUMN_KEY_ID + " DESC", limitClause);

            return cursor;
        }
    }

    /**
     * The same selection over the pattern table.
     */
    public Cursor getCursorOfDirtyItemsForPattern(String babyOid, int limit) {
        synchronized (EvvoLin.dbLock) {

            String selection;
            String[] selectionArgs;
            Cursor cursor;

            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }
                checkAndFixColumns();
            }

            String currentBabyId = babyOid != null ? babyOid : "no id - " + System.currentTimeMillis();

            selection = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " = 1";
            selectionArgs = new String[]{currentBabyId};
            String limitClause = null;

            if (limit > 0) {
                limitClause = Integer.toString(limit);
            }
            cursor = mDatabase.query(PATTERN_MODE_TABLE_NAME, null, selection, selectionArgs, null, null, COLUMN_KEY_ID + " DESC", limitClause);

            return cursor;
        }
    }

    public String getStringByKey(Context context, String key) {
        return getStringByKey(context, key, false);
    }

    /**
     * Maps a stored key to its localized label, with shortString choosing the short text where one
     * exists. Unknown keys are logged and give an empty string, and a null key throws
     * NullPointerException from the switch.
     */
    public String getStringByKey(Context context, String key, boolean shortString) {
        String result = "";

        // All case constants must differ, since Java rejects duplicate case labels; a new key
        // whose value equals an existing one cannot be added to this switch.
        switch (key) {
            case KEY_MOTHER_MILK_BOTTLE:
                result = context.getString(R.string.mother_milk_bottle);
                break;

            case KEY_MOTHER_MILK_FEED:
                result = context.getString(R.string.mother_milk);
                break;

            case KEY_MOTHER_MILK_PUMP:
                result = context.getString(R.string.mother_milk_pump);    //"유축";
                break;

            case KEY_WATER:
                result = context.getString(R.string.water);       //"물";
                break;

            case KEY_MILK:
                result = context.getString(R.string.milk);        //"우유";
                break;

            case KEY_FOOD:
                result = context.getString(R.string.food);        //"이유식";
                break;

            case KEY_DRY_MILK:
                result = context.getString(R.string.dry_milk);    //"분유";
                break;

            case KEY_SNACK:
                result = context.getString(R.string.snack);       //"보조 식품";
                break;

            case KEY_BATH:
                result = context.getString(R.string.bath);        //"목욕";
                break;

            case KEY_PLAY:
                result = context.getString(R.string.play);        //"놀기";
                break;

            case KEY_HOSPITAL:
                result = context.getString(R.string.hospital);    //"병원";
                break;

            case KEY_MEDICINE:
                result = context.getString(R.string.medicine);    //"투약";
                break;

            case KEY_TEMPERATURE:
                result = context.getString(R.string.temperature); //"체온";
                break;

            case KEY_ETC:
                result = context.getString(R.string.etc);         //"기타";
                break;

            case KEY_SLEEP:
                result = context.getString(R.string.sleep);
                break;

            case KEY_DIAPER:
                result = context.getString(R.string.diaper);
                break;

            case KEY_DIRECTION_LEFT:
                if (shortString) {
                    result = context.getString(R.string.left_of_feeding_position_type_short);
                } else {
                    result = context.getString(R.string.left_of_feeding_position_type);
                }
                break;
            case KEY_DIRECTION_RIGHT:
                if (shortString) {
                    result = context.getString(R.string.right_of_feeding_position_type_short);
                } else {
                    result = context.getString(R.string.right_of_feeding_position_type);
                }
                break;
            // KEY_DIRECTION_NONE has a single label for both lengths.
            case KEY_DIRECTION_NONE:
                result = context.getString(R.string.none_of_feeding_position_type);
                break;
            case KEY_DIRECTION_BOTH:
                if (shortString) {
                    result = context.getString(R.string.both_of_feeding_position_type_short);
                } else {
                    result = context.getString(R.string.both_of_feeding_position_type);
                }
                break;
            case KEY_DIRECTION_BOTH_LEFT_TO_RIGHT:
                if (shortString) {
                    result = context.getString(R.string.both_left_to_right_feeding_position_type_short);
                } else {
                    result = context.getString(R.string.both_left_to_right_feeding_position_type);
                }
                break;
            case KEY_DIRECTION_BOTH_RIGHT_TO_LEFT:
                if (shortString) {
                    result = context.getString(R.string.both_right_to_left_feeding_position_type_short);
                } else {
                    result = context.getString(R.string.both_right_to_left_feeding_position_type);
                }
                break;
            case KEY_DIRECTION_BOTH_AT_ONCE:
                if (shortString) {
                    result = context.getString(R.string.both_at_once_of_feeding_position_type_short);
                } else {
                    result = context.getString(R.string.both_at_once_of_feeding_position_type);
                }
                break;
            case KEY_DIAPER_TYPE_URINE:
                result = context.getString(R.string.urine);
                break;
            case KEY_DIAPER_TYPE_FECES:
                result = context.getString(R.string.feces);
                break;
            case KEY_DIAPER_TYPE_BOTH:
                if (shortString) {
                    result = context.getString(R.string.both_urine_and_feces);
                } else {
                    result = context.getString(R.string.both_urine_and_feces_title);
                }
                break;
            case KEY_SLEEP_TYPE_DAY:
                result = context.getString(R.string.day_of_sleep_type);
                break;
            // The short form of a night sleep uses the general sleep label.
            case KEY_SLEEP_TYPE_NIGHT:
                if (shortString) {
                    result = context.getString(R.string.sleep);
                } else {
                    result = context.getString(R.string.night_of_sleep_type);
                }
                break;
            case KEY_HOSPITAL_TYPE_CHECKUP:
                result = context.getString(R.string.hospital_type_checkup);
                break;
            case KEY_HOSPITAL_TYPE_DISEASE:
                result = context.getString(R.string.hospital_type_disease);
                break;

            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.getStackTraceString(new Exception("unknown type: " + key));

        }

        return result;
    }

    /**
     * Maps a type key to its color, falling back to colorPrimary after logging for anything else;
     * position and kind keys also take that default.
     */
    public int getColorByKey(Context context, String key) {
        int result =  ContextCompat.getColor(context, R.color.colorPrimary);

        switch (key) {
            case KEY_MOTHER_MILK_BOTTLE:
                result = ContextCompat.getColor(context, R.color.pumped);
                break;
            case KEY_MOTHER_MILK_FEED:
                result = ContextCompat.getColor(context, R.color.breast_feeding);
                break;
            case KEY_MOTHER_MILK_PUMP:
                result = ContextCompat.getColor(context, R.color.pumping);
                break;
            case KEY_WATER:
                result = ContextCompat.getColor(context, R.color.water);
                break;
            case KEY_MILK:
                result = ContextCompat.getColor(context, R.color.milk);
                break;
            case KEY_FOOD:
                result = ContextCompat.getColor(context, R.color.weaning);
                break;
            case KEY_DRY_MILK:
                result = ContextCompat.getColor(context, R.color.dry_milk);
                break;
            case KEY_SNACK:
                result = ContextCompat.getColor(context, R.color.snack);
                break;
            case KEY_BATH:
                result = ContextCompat.getColor(context, R.color.bath);
                break;
            case KEY_PLAY:
                result = ContextCompat.getColor(context, R.color.play);
                break;
            case KEY_HOSPITAL:
                result = ContextCompat.getColor(context, R.color.hospital);    //"병원";
                break;
            case KEY_MEDICINE:
                result = ContextCompat.getColor(context, R.color.medicine);
                break;
            case KEY_TEMPERATURE:
                result = ContextCompat.getColor(context, R.color.temperature);
                break;
            case KEY_ETC:
                result = ContextCompat.getColor(context, R.color.etc);
                break;
            case KEY_SLEEP:
                result = ContextCompat.getColor(context, R.color.sleep);
                break;
            case KEY_DIAPER:
                result = ContextCompat.getColor(context, R.color.diaper);
                break;
            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.getStackTraceString(new Exception("unknown type: " + key));
        }

        return result;
    }

    /**
     * Maps a type key to its button drawable; KEY_ETC and unknown keys keep daily_buttons_etc, the
     * unknown ones after a log entry.
     */
    public int getResIdByKey(Context context, String key) {

        int res = R.drawable.daily_buttons_etc;
        switch (key) {
            case KEY_MOTHER_MILK_BOTTLE:
                res = R.drawable.daily_buttons_pumped;
                break;
            case KEY_MOTHER_MILK_FEED:
                res = R.drawable.daily_buttons_breast_feeding;
                break;
            case KEY_MOTHER_MILK_PUMP:
                res = R.drawable.daily_buttons_pumping;
                break;
            case KEY_WATER:
                res = R.drawable.daily_buttons_water;
                break;
            case KEY_MILK:
                res = R.drawable.daily_buttons_milk;
                break;
            case KEY_FOOD:
                res = R.drawable.daily_buttons_weaning;
                break;
            case KEY_DRY_MILK:
                res = R.drawable.daily_buttons_dry;
                break;
            case KEY_SNACK:
                res = R.drawable.daily_buttons_snack;
                break;
            case KEY_BATH:
                res = R.drawable.daily_buttons_bath;
                break;
            case KEY_PLAY:
                res = R.drawable.daily_buttons_play;
                break;
            case KEY_HOSPITAL:
                res = R.drawable.daily_buttons_hospital;
                break;
            case KEY_MEDICINE:
                res = R.drawable.daily_buttons_medicine;
                break;
            case KEY_TEMPERATURE:
                res = R.drawable.daily_buttons_temperature;
                break;
            case KEY_ETC:
                break;
            case KEY_SLEEP:
                res = R.drawable.daily_buttons_sleeping;
                break;
            case KEY_DIAPER:
                res = R.drawable.daily_buttons_diaper;
                break;
            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.getStackTraceString(new Exception("unknown type: " + key));

        }

        return res;
    }

    /**
     * Chooses the calendar day a sleep counts toward, as BackendUtil's ISO 8601 string of that
     * day's start. Day sleeps and unknown kinds use their start day; a night sleep uses the next
     * day when its midpoint falls after the night threshold on the start day.
     */
    static public String getTargetDateOfSleep(long startMillis, int spentTime, String sleepType) {

        String result = "";

        if (KEY_SLEEP_TYPE_NIGHT.equals(sleepType)) {
            // spentTime is in minutes, and the 1000L factor makes the product long. Example: a
            // 600-minute sleep lasts 36,000,000 ms, so its midpoint lies 18,000,000 ms, five
            // hours, after the start.
            long middleTimeMillis = (spentTime * 60 * 1000L / 2L) + startMillis;
            Calendar thresholdOfNightRollingCalendar = Calendar.getInstance();
            // The threshold is placed on the start day, using the hour and minute from settings.
            thresholdOfNightRollingCalendar.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(startMillis));
            thresholdOfNightRollingCalendar.set(Calendar.HOUR_OF_DAY, SettingsUtil.getInstance().getThresholdOfNightSleepStartHour());
            thresholdOfNightRollingCalendar.set(Calendar.MINUTE, SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute());

            long thresholdOfNightRollingTimeMillis = thresholdOfNightRollingCalendar.getTimeInMillis();

            // With a threshold of 20:00, a night sleep from 21:00 lasting 600 minutes has its
            // midpoint at 02:00 the next day, later than 20:00, so it counts for the next day; one
            // from 01:00 lasting 360 minutes has its midpoint at 04:00 and stays on its start day;
            // a midpoint of exactly 20:00 also stays, since the test is strictly greater.
            if (middleTimeMillis > thresholdOfNightRollingTimeMillis) {
                long millisOfNextDay = EvvoLinUtils.getNextDayStartMillis(startMillis);
                result = BackendUtil.getISO8601StringFromDate(millisOfNextDay);
            } else {
                result = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getStartMillisFromDayMillis(startMillis));
            }
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "NightSleep start:"
                        + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, startMillis)
                        + ", middle:"
                        + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, middleTimeMillis)
                        + ", threshold:"
                        + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, thresholdOfNightRollingTimeMillis)
                        + ", targetDate:"
                        + result);
            }
        } else if (KEY_SLEEP_TYPE_DAY.equals(sleepType)) {
            result = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getStartMillisFromDayMillis(startMillis));
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "DaySleep start:"
                        + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, startMillis)
                        + ", targetDate:"
                        + result);
            }
        } else {
            result = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getStartMillisFromDayMillis(startMillis));
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "Unknown SleepType! start:"
                                + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, startMillis)
                                + ", targetDate:"
                                + result);
            }
        }
        return result;
    }

    /**
     * Plain holder that pairs a hasNext flag with a long interval.
     */
    public static class IntervalOfLastItem {
        public boolean hasNext;
        public long interval;
    }
}
