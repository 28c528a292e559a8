/*
 * Stores baby-care records (feeds, pumping, diapers, sleep, bath and others) as rows of one SQLite
 * table and serves them to lists, editors and home-screen widgets. One helper instance, got
 * through getInstance, lazily opens a writable connection cached in mDatabase and repairs older
 * schemas with checkAndFixColumns when createDatabase or the first getCursorAdaptor overload opens
 * it; most data methods do their database work inside EvvoLin.dbLock. Each row carries a type key
 * from the KEY_ constants, which getStringByKey and getColorByKey turn into display text and
 * colors. Most getLast methods read the newest row of one kind, fold the two spent-time columns by
 * nursing position, and several write the result into WidgetDataHelper's store under a widget key.
 * createDatabase should run first, since it loads the persisted action count and opens the
 * connection that deleteEvent and deleteOldEvent need.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.widget.WidgetDataHelper;

/**
 *  SQLite Database
 *
 */

public class EvvoLinDBOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = "EvvoLinDBHelper";

    public static final String DATABASE_NAME = "baby_time.db";
    /**
     * Version 4 drives onUpgrade: a file written under version 1 or 2 runs both upgrade blocks
     * there, while a version 3 file runs only the second.
     */
    public static final int DB_VERSION = 4;
    private static final String TABLE_NAME = "baby_time_table";
    /**
     * Schema for new tables, also re-run by touch and createDatabase; "if not exists" makes a
     * repeat a no-op when the table is already there. spent_time and spent_time2 hold minutes, as
     * the end_millis backfill multiplies their sum by 60000. Here end_millis and spent_time2 get
     * no DEFAULT, unlike the columns added by migration.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE if not exists " +
            TABLE_NAME +
            " (_id integer primary key, millis integer not null, time_str text not null, type text not null, second_info text, " +
            "spent_time integer, position text, amount integer, food text, waste text, memo text, reserved1 text, volume_unit text," +
            "spent_time2 integer,end_millis integer " +
            ");";

    /**
     * The _id primary key is also the column CursorAdapter requires; the adapters built in
     * getCursorAdaptor work because their queries pass null columns and so return it.
     */
    public static final String COLUMN_KEY_ID = "_id";
    public static final String COLUMN_MILLIS = "millis";
    public static final String COLUMN_TIME_BIND = "time_str";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_2ND_INFO = "second_info";
    public static final String COLUMN_SPENT_TIME = "spent_time";
    public static final String COLUMN_SPENT_TIME2 = "spent_time2";
    public static final String COLUMN_END_MILLIS = "end_millis";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_AMOUNT = "amount";
    /**
     * The item name is stored in the column named food.
     */
    public static final String COLUMN_ITEM_NAME = "food";
    public static final String COLUMN_WASTE = "waste";
    public static final String COLUMN_MEMO = "memo";
    /**
     * The sleep type (KEY_SLEEP_TYPE_NIGHT or KEY_SLEEP_TYPE_DAY) is kept in reserved1;
     * getLastSleepTime returns this value as its type, and addNewEvent writes KEY_SLEEP_TYPE_DAY
     * here even for non-sleep rows.
     */
    public static final String COLUMN_SLEEP = "reserved1";
    public static final String COLUMN_VOLUME_UNIT = "volume_unit";

    // keys
    public static final String KEY_MOTHER_MILK_FEED = "모유";
    /**
     * The type keys are stored verbatim in the type column and matched by exact string in every
     * query, so changing a value stops existing rows from matching. They are also inlined as
     * quoted SQL literals, which works because none of them contains a quote.
     */
    public static final String KEY_MOTHER_MILK_BOTTLE = "유축";
    public static final String KEY_MOTHER_MILK_PUMP = "유축저장";
    public static final String KEY_DRY_MILK = "분유";
    public static final String KEY_FOOD = "이유식";
    public static final String KEY_DIAPER = "기저귀";
    public static final String KEY_SLEEP = "수면";
    public static final String KEY_BATH = "목욕";
    public static final String KEY_ETC = "기타";

    /**
     * Position keys are stored in the position column. The getLast methods sum spent_time and
     * spent_time2 for BOTH, BOTH_LEFT_TO_RIGHT and BOTH_RIGHT_TO_LEFT, use spent_time2 alone for
     * RIGHT, and keep spent_time for anything else.
     */
    public static final String KEY_MOTHER_MILK_POSITION_NONE = "모름";
    public static final String KEY_MOTHER_MILK_POSITION_BOTH = "양쪽";
    public static final String KEY_MOTHER_MILK_POSITION_LEFT = "왼쪽";
    public static final String KEY_MOTHER_MILK_POSITION_RIGHT = "오른쪽";
    public static final String KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT = "양쪽LR";
    public static final String KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT = "양쪽RL";

    /**
     * KEY_SLEEP_TYPE_NIGHT has the same value as KEY_SLEEP, so the KEY_SLEEP case in
     * getStringByKey serves both; Java rejects two case labels with the same string constant, so
     * only one can appear in the switch.
     */
    public static final String KEY_SLEEP_TYPE_NIGHT = "수면";
    public static final String KEY_SLEEP_TYPE_DAY = "낮잠";

    /**
     * Waste keys go in the waste column; getStringByKey turns them into labels, and
     * getLastWasteTime returns the stored one as its type.
     */
    public static final String KEY_WASTE_TYPE_URINE = "소변";
    public static final String KEY_WASTE_TYPE_FECES = "대변";
    public static final String KEY_WASTE_TYPE_BOTH = "양변";

    /**
     * Unit values for volume_unit; migrated rows default to "ml", and the getLast methods return
     * KEY_VOLUME_UNIT_ML when no row is found.
     */
    public static final String KEY_VOLUME_UNIT_ML = "ml";
    public static final String KEY_VOLUME_UNIT_OZ = "fl oz";


    /**
     * Long-form label; same as calling the three-argument version with shortForm false.
     */
    public String getStringByKey(Context ctx, String key) {
        return getStringByKey(ctx, key, false);
    }

    /**
     * Maps a stored key to a localized label from string resources. A key with no case, including
     * KEY_DIAPER, KEY_BATH and KEY_ETC, logs an error with a stack trace and returns the empty
     * string. A null key throws NullPointerException, because a Java switch on a String calls
     * hashCode. shortForm only matters for the two directional both-sides positions.
     */
    public String  getStringByKey(Context ctx, String key, boolean shortForm) {
        String str = "";

        switch(key)
        {
            case KEY_DRY_MILK: str = ctx.getString(R.string.dry_milk); break;
            case KEY_FOOD: str = ctx.getString(R.string.food); break;
            case KEY_MOTHER_MILK_BOTTLE: str = ctx.getString(R.string.mother_milk_bottle); break;
            case KEY_MOTHER_MILK_FEED: str = ctx.getString(R.string.mother_milk); break;
            case KEY_MOTHER_MILK_PUMP: str = ctx.getString(R.string.mother_milk_pump); break;
            case KEY_MOTHER_MILK_POSITION_BOTH: str = ctx.getString(R.string.both_of_feeding_position_type); break;
            case KEY_MOTHER_MILK_POSITION_LEFT: str = ctx.getString(R.string.left_of_feeding_position_type); break;
            case KEY_MOTHER_MILK_POSITION_RIGHT: str = ctx.getString(R.string.right_of_feeding_position_type); break;
            case KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT:
                if (shortForm)
                    str = ctx.getString(R.string.both_left_to_right_feeding_position_type_short);
                else
                    str = ctx.getString(R.string.both_left_to_right_feeding_position_type);
                break;
            case KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT:
                if (shortForm)
                    str = ctx.getString(R.string.both_right_to_left_feeding_position_type_short);
                else
                    str = ctx.getString(R.string.both_right_to_left_feeding_position_type);
                break;
            case KEY_MOTHER_MILK_POSITION_NONE: str = ctx.getString(R.string.none_of_feeding_position_type); break;
            case KEY_SLEEP: str = ctx.getString(R.string.night_of_sleep_type); break;
            case KEY_SLEEP_TYPE_DAY: str = ctx.getString(R.string.day_of_sleep_type); break;
            case KEY_WASTE_TYPE_BOTH: str = ctx.getString(R.string.both_urine_and_feces); break;
            case KEY_WASTE_TYPE_URINE: str = ctx.getString(R.string.urine); break;
            case KEY_WASTE_TYPE_FECES: str = ctx.getString(R.string.feces); break;
            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.d(TAG, Log.getStackTraceString(new Exception()));
                break;
        }

        return str;
    }

    /**
     * Maps a record type to a resource color. Unlike getStringByKey, an unknown key falls back to
     * colorPrimary rather than 0. Position, waste and KEY_SLEEP_TYPE_DAY keys get that fallback,
     * while KEY_SLEEP_TYPE_NIGHT, equal to KEY_SLEEP, gets the sleep color. A null key throws
     * NullPointerException from the switch.
     */
    public int  getColorByKey(Context ctx, String key) {
        int color = 0;

        switch(key)
        {
            case KEY_BATH : color = ContextCompat.getColor(ctx, R.color.bath); break;
            case KEY_DIAPER: color = ContextCompat.getColor(ctx, R.color.diaper); break;
            case KEY_DRY_MILK: color = ContextCompat.getColor(ctx, R.color.dry_milk); break;
            case KEY_FOOD: color = ContextCompat.getColor(ctx, R.color.weaning); break;
            case KEY_MOTHER_MILK_BOTTLE: color = ContextCompat.getColor(ctx, R.color.pumped); break;
            case KEY_MOTHER_MILK_FEED: color = ContextCompat.getColor(ctx, R.color.breast_feeding); break;
            case KEY_MOTHER_MILK_PUMP: color = ContextCompat.getColor(ctx, R.color.pumping); break;
            case KEY_SLEEP: color = ContextCompat.getColor(ctx, R.color.sleep); break;
            case KEY_ETC: color = ContextCompat.getColor(ctx, R.color.etc); break;
            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.d(TAG, Log.getStackTraceString(new Exception("unknown type: " + key)));
                color = ContextCompat.getColor(ctx, R.color.colorPrimary);
                break;
        }

        return color;
    }

    /**
     * A null limit adds no LIMIT clause, so both list queries return every matching row.
     */
    private static final String QUERY_LIMIT_NUM = null;
    /**
     * Static and reassigned by the constructor; getInstance passes the application context, so
     * this holds no Activity. Every method uses it for strings, preferences and the widget store.
     */
    private static Context mCtx;

    /**
     * The cached connection is checked with isOpen() before use and reopened by most methods.
     * touch() closes the object that getWritableDatabase hands out, so this reference can be
     * closed underneath the field. deleteEvent and deleteOldEvent do not reopen it.
     */
    private SQLiteDatabase mDatabase;

    /**
     * In-memory copy of the "current_count" preference: loaded by createDatabase, written by
     * setActionCount, and 0 until one of them runs.
     */
    private long mCurrentCount = 0;

    /**
     * The single shared helper, so the whole app shares one SQLiteOpenHelper and its one cached
     * connection.
     */
    private static EvvoLinDBOpenHelper sInstance;

    /**
     * Private, so instances only come from getInstance. With DB_VERSION passed, SQLiteOpenHelper
     * calls onCreate or onUpgrade the first time a connection is opened.
     */
    private EvvoLinDBOpenHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DB_VERSION);
        mCtx = ctx;
    }

    /**
     *  Synchronized method for getting an instance of EvvoLinDBOpenHelper
     * @param context   Context
     * @return  an instance of EvvoLinDBOpenHelper
     */
    public static synchronized EvvoLinDBOpenHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            // Built lazily under the class lock taken by synchronized, so concurrent first calls
            // still produce one helper, and every later context argument is ignored.
            sInstance = new EvvoLinDBOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Method to get SQLite DB
     * @return  SqLiteDatabase
     */
    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    /**
     * Returns SQLiteOpenHelper's cached writable connection while it is open; opening it runs
     * onCreate or onUpgrade when needed and throws if the file cannot be opened.
     */
    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    /**
     * Method to get DatabaseName
     */
    public String getDbName() {
        return DATABASE_NAME;
    }

    /**
     * Method to get Database TableName
     */
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Always returns null, so callers must cope with a null table name.
     */
    public String getPatternModeTableName() {
        return null;
    }

    /**
     * This method is for databse check.
     * @return true if the table could be created or already exists
     */
    public boolean touch() {

        // Runs DATABASE_CREATE and reports whether that succeeded. The finally block closes the
        // shared connection even on success, so methods that use mDatabase later must reopen it,
        // which they do through their isOpen() checks. Errors from opening or executing are logged
        // and give false.
        SQLiteDatabase db = null;
        try {
            db = getWritableDb();
            db.execSQL(
                    DATABASE_CREATE);

            return true;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (db != null)
                db.close();
        }

        return false;
    }

    /**
     * This method is for creating database table
     * @param dropExisting true to drop the existing table first
     * @return false if the database could not be opened
     */
    public boolean createDatabase(boolean dropExisting) {

        // Read outside the lock, and on every call, so the count is refreshed from the preferences
        // even when the connection is already open.
        SharedPreferences pref = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        mCurrentCount = pref.getLong("current_count", 0);

        // Every use of mDatabase in this class happens inside EvvoLin.dbLock.
        synchronized (EvvoLin.dbLock)
        {

            // Schema repair runs only when the connection is freshly opened; calling this again on
            // an open connection skips checkAndFixColumns. A failure to open returns false before
            // anything else is tried.
            if (mDatabase == null || mDatabase.isOpen() == false) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }

                checkAndFixColumns();

            }


            // Errors while dropping, such as a missing table, are swallowed so the CREATE below
            // still runs.
            if (dropExisting) {
                // 기존 테이블을 드롭한다.
                try {
                    mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // create table
            try {
                // A failed CREATE is only printed and the method still returns true, so true means
                // the connection opened, not that the table exists.
                mDatabase
                        .execSQL(
                                DATABASE_CREATE);
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            return true;

        }
    }

    /**
     * Adds columns that tables from older schemas may lack, whatever version onUpgrade believed
     * the file had. The order matters: spent_time2 is added before the end_millis step because
     * that step's UPDATE reads spent_time2. Each ALTER failure is logged and the next check still
     * runs.
     */
    private void checkAndFixColumns() {
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = getWritableDb();


        // check if the volume_unit is exist or not
        // (for the old DB created in old versions of this app)
        Cursor curs = db.rawQuery("SELECT * FROM " + TABLE_NAME  + " WHERE _id = 0", null);
        // The query filtered on _id = 0 is used only for its result columns; getColumnIndex reads
        // the result's column list, so it works when no row matches, and -1 means the column is
        // absent.
        int colIndex = curs.getColumnIndex(COLUMN_VOLUME_UNIT);
        if (colIndex < 0) {
            try {
                // NOT NULL needs the DEFAULT so SQLite can add the column to a table that already
                // has rows; each existing row gets 'ml'.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VOLUME_UNIT + " TEXT NOT NULL DEFAULT 'ml'");
            } catch(Exception e) {
                Log.e( TAG, Log.getStackTraceString(e) );
            }
        }

        colIndex = curs.getColumnIndex(COLUMN_SPENT_TIME2);
        if (colIndex < 0) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN spent_time2 INTEGER DEFAULT 0");
            } catch(Exception e) {
                Log.e( TAG, Log.getStackTraceString(e) );
            }
        }

        // Adding end_millis and backfilling it share one transaction, so a failure rolls both
        // back. The backfill converts minutes to milliseconds: millis 1,000,000 with spent_time 10
        // and spent_time2 5 gives (10+5)*60000 + 1,000,000 = 1,900,000. A NULL spent_time makes
        // the SQL sum NULL, so that row's end_millis becomes NULL.
        colIndex = curs.getColumnIndex(COLUMN_END_MILLIS);
        if (colIndex < 0) {
            Cursor allRows = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN end_millis INTEGER DEFAULT 0");
                db.execSQL( "UPDATE " + TABLE_NAME + " SET end_millis = (spent_time+spent_time2)*60000+millis" );
                db.setTransactionSuccessful();
            } catch(Exception e) {
                Log.e( TAG, Log.getStackTraceString(e) );
            } finally {
                // endTransaction commits only when setTransactionSuccessful ran before it, and
                // rolls back otherwise.
                db.endTransaction();
                allRows.close();
            }
        }

        curs.close();

        Log.d(TAG, "Time in checkAndFixColumns() : " + (System.currentTimeMillis() - startTime) );

    }

    /**
     * This method is for upgrade database
     * it is called when database is upgraded like
     * modifying the table structure,
     *  adding constraints to database, etc
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // it is called when database is upgraded like
        // modifying the table structure,
        //  adding constraints to database, etc

        Log.d(TAG, "onUpgrade: db=" + db.getPath()
                    + ", oldVersion=" + oldVersion
                    + ", newVersion=" + newVersion);


        // Upgrade steps are cumulative by old version: a version 2 file runs this block and the
        // next, a version 3 file only the next. Each block's failure is logged rather than
        // rethrown; checkAndFixColumns later adds any column that is still missing when
        // createDatabase or the first getCursorAdaptor overload opens the connection.
        if (oldVersion < 3) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VOLUME_UNIT + " TEXT NOT NULL DEFAULT 'ml'");
                db.setTransactionSuccessful();
            } catch(Exception e) {
                Log.e( TAG, Log.getStackTraceString(e) );
            } finally {
                db.endTransaction();
            }
        }

        // Adds both time columns and backfills end_millis with the same minutes-to-milliseconds
        // formula as checkAndFixColumns; spent_time2 is added first because the UPDATE reads it.
        if(oldVersion < 4) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN spent_time2 INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN end_millis INTEGER DEFAULT 0");
                db.execSQL( "UPDATE " + TABLE_NAME + " SET end_millis = (spent_time+spent_time2)*60000+millis" );
                db.setTransactionSuccessful();
            } catch(Exception e) {
                Log.e( TAG, Log.getStackTraceString(e) );
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * This method is used when database is created.
     * Database is created only once in whole life cycle of
     * the application
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the file has no table yet; DATABASE_CREATE already includes every column,
        // so a new database needs no upgrade step.
        db.execSQL(
                DATABASE_CREATE);
    }

    /**
     * Builds a WHERE clause from the pattern toggles: an OR group of the checked type keys, plus a
     * time window with two ? placeholders. The caller must supply the two bound values exactly
     * when both millis arguments are positive, as the adaptor and interval methods do. Returns
     * null when no toggle is checked.
     */
    public String getSelectionStringFromFilters(long startMillis, long endMillis,
                                                 PatternHelper.PatternToggleStatus patternStatus)
    {
        boolean isMMChecked = patternStatus.isMMChecked;
        boolean isMMBChecked = patternStatus.isMMBChecked;
        boolean isMMPChecked = patternStatus.isMMPChecked;
        boolean isDMChecked = patternStatus.isDMChecked;
        boolean isFDChecked = patternStatus.isFDChecked;
        boolean isDPChecked = patternStatus.isDPChecked;
        boolean isSLChecked = patternStatus.isSLChecked;
        boolean isBathChecked = patternStatus.isBathChecked;
        boolean isEtcChecked = patternStatus.isEtcChecked;

        String selection = null;
        String timeTag = null;

        // Both bounds must be positive; if either is zero or negative, the time clause is left out
        // and no arguments are expected.
        if (startMillis > 0 && endMillis > 0)
            timeTag = "millis >= ? AND millis <= ?";


        // common filter
        String[] selectionArgs = new String[20];
        // There are nine toggles, so filterCount is at most 9 and the 20 slots cannot overflow.
        int filterCount = 0;

        if (isMMChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_MOTHER_MILK_FEED;

        if (isMMBChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_MOTHER_MILK_BOTTLE;

        if (isMMPChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_MOTHER_MILK_PUMP;

        if (isDMChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_DRY_MILK;

        if (isFDChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_FOOD;

        if (isDPChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_DIAPER;

        if (isSLChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_SLEEP;

        if (isBathChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_BATH;

        if (isEtcChecked)
            selectionArgs[filterCount++] = EvvoLinDBOpenHelper.KEY_ETC;



        // With nothing checked the method returns null, which callers pass straight to query; that
        // means no WHERE clause, so all rows come back and the time window is dropped too.
        if (filterCount < 1) {
            Log.e(TAG, "ERROR: filterCount < 1");
            return null;
        }

        // The parentheses keep the AND time clause applied to the whole OR group. Example: feed
        // and diaper checked with a window gives "(type='<KEY_MOTHER_MILK_FEED>' OR
        // type='<KEY_DIAPER>') AND millis >= ? AND millis <= ?".
        selection = "(type='" + selectionArgs[0] + "'";

        for (int i = 1; i < filterCount; i++)
        {
            selection += " OR type='" + selectionArgs[i] + "'";
        }

        if (timeTag == null)
            selection += ")";
        else
            selection += ") AND " + timeTag;

        Log.d(TAG, "selection=" + selection);

        return selection;

    }

    /**
     * A method for getting cursor
     * @param cName
     * @return
     */
    public CursorAdapter getCursorAdaptor(String cName, boolean isAsc, boolean bPattern, long startMillis, long endMillis,
                                          boolean memoOnly ) {

        // Builds a list adapter over whole rows, newest first, optionally limited to a time window
        // and to rows with a memo. This overload repairs the schema when it opens the connection,
        // because it may be the first to do so, and returns null if opening fails.
        synchronized (EvvoLin.dbLock)
        {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                try {
                    mDatabase = getWritableDb();
                } catch(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }
                checkAndFixColumns();
            }

            String selection = null;
            String[] selectionArgs = null;
            String timeTag = null;

            // Four cases: without memoOnly, a window gives the time clause and no window gives a
            // null selection and all rows; with memoOnly, a window adds the non-empty memo test,
            // and no window uses the memo test alone with no arguments.
            if ( memoOnly == false ) {
                if (startMillis > 0 && endMillis > 0) {
                    timeTag = "millis >= ? AND millis <= ?";
                    selectionArgs = new String[2];
                    selectionArgs[0] = Long.toString(startMillis);
                    selectionArgs[1] = Long.toString(endMillis);

                }

                selection = timeTag;
            } else {
                if (startMillis > 0 && endMillis > 0) {
                    timeTag = "millis >= ? AND millis <= ? AND memo IS NOT NULL AND memo != ''";
                    selectionArgs = new String[2];
                    selectionArgs[0] = Long.toString(startMillis);
                    selectionArgs[1] = Long.toString(endMillis);

                } else {
                    timeTag = "memo IS NOT NULL AND memo != ''";
                    selectionArgs = null;
                }

                selection = timeTag;
            }

            String[] columns = null;
            String groupBy = null;
            String having = null;
            // The order is always newest first.
            String order = "millis DESC";

            String limit = QUERY_LIMIT_NUM;
            Cursor c = null;

            c = mDatabase.query(false, TABLE_NAME, columns, selection,
                    selectionArgs, groupBy, having, order, limit);

            // Each column in the from array binds to the view id at the same index in the to
            // array. The cursor is not closed here; it stays open inside the adapter for the list
            // to read.
            SimpleCursorAdapter ret = new SimpleCursorAdapter(mCtx, R.layout.listview_daily_record_layout, c,
                    new String[] { "time_str",
                            EvvoLinDBOpenHelper.COLUMN_TYPE, "second_info", EvvoLinDBOpenHelper.COLUMN_MEMO,
                            EvvoLinDBOpenHelper.COLUMN_MILLIS }, new int[] {
                    R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType, });

            return ret;
        }
    }

    /**
     * A method for getting cursor filtered by the pattern toggles
     * @param cName
     * @param sortOrder  "ASC" or "DESC"
     * @return
     */
    public CursorAdapter getCursorAdaptor(String cName, String sortOrder, long startMillis, long endMillis,
                                          PatternHelper.PatternToggleStatus patternStatus) {

        // Like the other overload, but filtered by the pattern toggles and sorted by sortOrder.
        // This one does not run checkAndFixColumns, and an exception from getWritableDb propagates
        // to the caller instead of returning null.
        synchronized (EvvoLin.dbLock)
        {
            String selection = getSelectionStringFromFilters(startMillis, endMillis, patternStatus);

            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            // The same positive-bounds test as in getSelectionStringFromFilters decides whether
            // two arguments are bound.
            String[] selectionArgs = null;
            // Built only when a selection exists and the same startMillis/endMillis > 0 test that
            // adds the time clause in getSelectionStringFromFilters holds, so the placeholder count
            // and the argument count stay in step.
            if (selection != null && startMillis > 0 && endMillis > 0) {
                selectionArgs = new String[2];
                selectionArgs[0] = Long.toString(startMillis);
                selectionArgs[1] = Long.toString(endMillis);
            }

            // sortOrder is pasted into the ORDER BY clause as is, so it must be "ASC" or "DESC";
            // "DESC" gives "millis DESC".
            String order = "millis " + sortOrder;

            Cursor c = mDatabase.query(TABLE_NAME, null, selection,
                    selectionArgs, null, null, order, QUERY_LIMIT_NUM);

            SimpleCursorAdapter ret = new SimpleCursorAdapter(mCtx, R.layout.listview_daily_record_layout, c,
                    new String[] { "time_str",
                            EvvoLinDBOpenHelper.COLUMN_TYPE, "second_info", EvvoLinDBOpenHelper.COLUMN_MEMO,
                            EvvoLinDBOpenHelper.COLUMN_MILLIS }, new int[] {
                    R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType, });

            return ret;
        }
    }

    /**
     * Interval from the latest record matching the filters until now
     * @param cName
     * @param sortOrder  the interval is only computed for "ASC"
     * @return
     */
    public ActivityRecordDatabaseHelper.IntervalOfLastItem getIntervalOfLastItem(String cName, String sortOrder,
                                                                                 long startMillis, long endMillis,
                                                                                 PatternHelper.PatternToggleStatus patternStatus) {

        // The result starts at interval -1 with hasNext false; only the "ASC" branch below changes
        // the interval, and nothing here sets hasNext.
        ActivityRecordDatabaseHelper.IntervalOfLastItem intervalInfo = new ActivityRecordDatabaseHelper.IntervalOfLastItem();
        intervalInfo.interval = -1;
        intervalInfo.hasNext = false;

        synchronized (EvvoLin.dbLock)
        {
            String selection = getSelectionStringFromFilters(startMillis, endMillis, patternStatus);

            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            String[] selectionArgs = null;
            if (selection != null && startMillis > 0 && endMillis > 0) {
                selectionArgs = new String[2];
                selectionArgs[0] = Long.toString(startMillis);
                selectionArgs[1] = Long.toString(endMillis);
            }

            // Read before the query; a value of 1 lets finished milk feeds count from their end
            // time, as tested below.
            int widgetFeedBase = SettingsUtil.getInstance().getWidgetFeedBaseInt();

            // Only the newest matching row is needed, so the query sorts by millis descending with
            // limit 1 whatever the list order is.
            if ("ASC".equals(sortOrder)) {
                // only the latest record is needed
                Cursor c = mDatabase.query(TABLE_NAME, null, selection,
                        selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");

                if (c != null) {
                    // With no matching row the interval stays -1.
                    if (c.getCount() > 0 && c.moveToFirst()) {
                        long millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
                        long lastEndMillis = c.getLong(c.getColumnIndex(COLUMN_END_MILLIS));
                        String type = c.getString(c.getColumnIndex(COLUMN_TYPE));
                        int spent = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME));
                        int spent2 = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME2));

                        long now = System.currentTimeMillis();

                        // finished sleeps, and finished feeds when the widget counts from the feed's end,
                        // are measured from the end time
                        boolean fromEnd;
                        // A sleep counts from its end only once it has a duration and the end lies
                        // in the past, so a sleep still in progress is measured from its start.
                        if (KEY_SLEEP.equals(type)) {
                            fromEnd = spent > 0 && now > lastEndMillis;
                        } else {
                            // Only breast and dry-milk feeds can count from their end, and only
                            // when the widget setting is 1, the two durations sum above zero and
                            // the end has passed; every other type counts from its start.
                            fromEnd = (KEY_MOTHER_MILK_FEED.equals(type) || KEY_DRY_MILK.equals(type))
                                    && widgetFeedBase == 1
                                    && spent + spent2 > 0 && now > lastEndMillis;
                        }

                        // Example: a sleep that started at 10:00 with a 90-minute duration ends at
                        // 11:30, so at 12:00 the interval is 30 minutes in milliseconds; the same
                        // row of a type counted from its start gives 2 hours.
                        intervalInfo.interval = now - (fromEnd ? lastEndMillis : millis);
                    }
                    c.close();
                }
            }

            return intervalInfo;
        }
    }

    /**
     * insertEvent
     * @param type
     * @param second_info
     * @param spentTime
     * @param position
     * @return row id of the new record
     */
    private long insertEvent(long millis, String timeBind, String type, String second_info, int spentTime, String position, float amount,
                                        String itemName, String waste, String memo, String sleepType, String volumeUnit) {

        // Inserts one new row and returns its id, or -1 when SQLiteDatabase.insert fails.
        // spent_time2 and end_millis are not written, so they take the column default: NULL in a
        // table made by DATABASE_CREATE, 0 where migration added the column. Opens the connection
        // if needed, without schema repair.
        ContentValues values = null;
        synchronized (EvvoLin.dbLock)
        {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            String twolineInfo = second_info;
            // For diapers, second_info is always rebuilt from the diaper prefix and the waste
            // label joined by the format_string_and_space_string resource, replacing whatever the
            // caller passed.
            if ( type.equals(EvvoLinDBOpenHelper.KEY_DIAPER) ) {
                String prefix = mCtx.getString(R.string.prefix_type_for_diaper);
                String wastStr = getStringByKey(mCtx, waste);
                twolineInfo = mCtx.getString(R.string.format_string_and_space_string, prefix, wastStr);
            }

            String logStr = String.format("millis=%d", millis );
            logStr = String.format("time_str=%s", timeBind);
            logStr = String.format("type=%s", type );
            logStr = String.format("second_info=%s", twolineInfo );
            logStr = String.format("spent_Time=%d", spentTime);
            logStr = String.format("position=%s", position );
            logStr = String.format("amount=%f", amount );
            logStr = String.format("itemName=%s", itemName );
            logStr = String.format("waste=%s", waste );
            logStr = String.format("memo=%s", memo );
            logStr = String.format("sleepType=%s", sleepType );
            logStr = String.format("volumeUnit=%s", volumeUnit );

            // 디비에 삽입할 준비를 한다.
            values = new ContentValues();

            // amount is stored as a float, so the -1 that addNewEvent passes arrives as -1.0.
            values.put(EvvoLinDBOpenHelper.COLUMN_MILLIS, millis);
            values.put(EvvoLinDBOpenHelper.COLUMN_TIME_BIND, timeBind);
            values.put(EvvoLinDBOpenHelper.COLUMN_TYPE, type);
            values.put(EvvoLinDBOpenHelper.COLUMN_2ND_INFO, twolineInfo);
            values.put(EvvoLinDBOpenHelper.COLUMN_SPENT_TIME, spentTime);
            values.put(EvvoLinDBOpenHelper.COLUMN_POSITION, position);
            values.put(EvvoLinDBOpenHelper.COLUMN_AMOUNT, amount);
            values.put(EvvoLinDBOpenHelper.COLUMN_ITEM_NAME, itemName);
            values.put(EvvoLinDBOpenHelper.COLUMN_WASTE, waste);
            values.put(EvvoLinDBOpenHelper.COLUMN_MEMO, memo);
            values.put(EvvoLinDBOpenHelper.COLUMN_SLEEP, sleepType);
            values.put(EvvoLinDBOpenHelper.COLUMN_VOLUME_UNIT, volumeUnit);

            // 디비에 삽입한다.
            long insertId = mDatabase.insert(EvvoLinDBOpenHelper.TABLE_NAME,
                    null, values);

            return insertId;
        }
    }

    /**
     * updateEvent
     * @param newRecord
     * @return number of updated rows
     */
    public long updateEvent(DailyRecordItem newRecord) {

        // Rewrites every stored field of the row whose _id equals newRecord.getRowId() and returns
        // how many rows changed: 1 on a match, 0 when no row has that id. time_str is regenerated
        // from millis so the display string follows the edited time, and unlike insertEvent this
        // writes end_millis and spent_time2.
        long update_count = 0;

        ContentValues values = null;
        synchronized (EvvoLin.dbLock)
        {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            Log.d(TAG, "updateEvent: amount=" + newRecord.getAmount());

            // 디비에 삽입할 준비를 한다.
            values = new ContentValues();
            values.put(EvvoLinDBOpenHelper.COLUMN_MILLIS, newRecord.getMillis());
            values.put(EvvoLinDBOpenHelper.COLUMN_END_MILLIS, newRecord.getEndMillis());
            values.put(EvvoLinDBOpenHelper.COLUMN_TIME_BIND, EvvoLinUtils.getTimeStringFromMillis(mCtx, newRecord.getMillis(), false));
            values.put(EvvoLinDBOpenHelper.COLUMN_TYPE, newRecord.getType());
            values.put(EvvoLinDBOpenHelper.COLUMN_2ND_INFO, newRecord.getSecondInfo(mCtx));
            values.put(EvvoLinDBOpenHelper.COLUMN_SPENT_TIME, newRecord.getSpentTime());
            values.put(EvvoLinDBOpenHelper.COLUMN_SPENT_TIME2, newRecord.getSpentTime2());
            values.put(EvvoLinDBOpenHelper.COLUMN_POSITION, newRecord.getPosition());
            values.put(EvvoLinDBOpenHelper.COLUMN_AMOUNT, newRecord.getAmount());
            values.put(EvvoLinDBOpenHelper.COLUMN_ITEM_NAME, newRecord.getItemName());
            values.put(EvvoLinDBOpenHelper.COLUMN_WASTE, newRecord.getWaste());
            values.put(EvvoLinDBOpenHelper.COLUMN_MEMO, newRecord.getMemo());
            values.put(EvvoLinDBOpenHelper.COLUMN_SLEEP, newRecord.getSleep());
            values.put(EvvoLinDBOpenHelper.COLUMN_VOLUME_UNIT, newRecord.getVolumeUnit());

            // update the row with the matching id
            update_count = mDatabase.update(EvvoLinDBOpenHelper.TABLE_NAME, values,
                    EvvoLinDBOpenHelper.COLUMN_KEY_ID + "=" + newRecord.getRowId(), null);

            return update_count;
        }
    }


    /**
     * deleteEvent
     * @param currRowId
     */
    public boolean deleteEvent(long currRowId, boolean calledfromWidget) {
        // Needs a connection already opened by another method; when mDatabase is null or closed it
        // returns false without trying to open it. Returns true only if a row with that _id was
        // removed.
        synchronized (EvvoLin.dbLock)
        {
            if (mDatabase == null || mDatabase.isOpen() == false)
                return false;


            return mDatabase.delete(TABLE_NAME, COLUMN_KEY_ID
                    + "=" + currRowId, null) > 0;
        }
    }


    /**
     * deleteOldEvent: deletes the given record and every older one
     * @param currRowId
     */
    public int deleteOldEvent(long currRowId) {

        // Deletes the given row and every row whose millis is not later than its own. Example:
        // rows at 100, 200 and 300 with the given row at 200 delete the 100 and 200 rows and
        // return 2; other rows with exactly 200 go too. Returns -1 when the connection is not open
        // or the id is not found.
        synchronized (EvvoLin.dbLock)
        {
            if (mDatabase == null || mDatabase.isOpen() == false)
                return -1;

            Cursor curs = mDatabase.query(true, TABLE_NAME,
                    new String[] { COLUMN_MILLIS },
                    COLUMN_KEY_ID + "=" + currRowId, null, null, null, null, null);

            if (null != curs) {
                if (curs.moveToFirst()) {
                    long millis = curs.getLong(curs.getColumnIndex(COLUMN_MILLIS));

                    curs.close();
                    return mDatabase.delete(TABLE_NAME, COLUMN_MILLIS
                            + "<=" + millis, null);
                } else {
                    curs.close();
                    return -1;
                }

            } else {
                return -1;
            }
        }
    }

    /**
     * Returns the cached count; it is 0 until createDatabase or setActionCount has run.
     */
    public long getActionCount() {
        return mCurrentCount;
    }

    /**
     * Updates memory at once and saves asynchronously through apply(), so createDatabase reads the
     * new value on its next call.
     */
    public void setActionCount(long count) {
        mCurrentCount = count;

        SharedPreferences pref = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        pref.edit().putLong("current_count", mCurrentCount).apply();
    }

    /**
     * getEventData
     * @param rowInfoId
     * @return DailyRecordItem
     */
    public DailyRecordItem getEventData(long rowInfoId, String patternDataActivityId) {

        // Loads one row by _id into a new DailyRecordItem. When no row matches, the item comes
        // back as built by its constructor and setId is never called, so callers cannot rely on it
        // being null.
        DailyRecordItem eventData = new DailyRecordItem();

        synchronized (EvvoLin.dbLock)
        {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            String selection = EvvoLinDBOpenHelper.COLUMN_KEY_ID + "=" + rowInfoId;

            String[] columns = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;

            Cursor curs = mDatabase.query(true, TABLE_NAME, columns, selection,
                    null, groupBy, having, orderBy, limit);

            if (null != curs) {
                if (curs.moveToFirst()) {
                    eventData.setData(
                            curs.getLong(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_MILLIS)),
                            curs.getLong(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_END_MILLIS)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_TYPE)),
                            curs.getInt(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_SPENT_TIME)),
                            curs.getInt(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_SPENT_TIME2)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_POSITION)),
                            curs.getFloat(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_AMOUNT)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_ITEM_NAME)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_WASTE)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_MEMO)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_SLEEP)),
                            curs.getString(curs.getColumnIndex(EvvoLinDBOpenHelper.COLUMN_VOLUME_UNIT)));
                    eventData.setId(rowInfoId);
                }
                curs.close();
            }
        }

        return eventData;
    }

    /**
     * Always returns null.
     */
    public DailyRecordItem getEventDataFromPatternData(long rowInfoId, String patternDataActivityId) {
        return null;
    }

    /**
     * Always returns -1 without touching the database.
     */
    public long updateEventToPatternData(DailyRecordItem newRecord) {
        return -1;
    }

    /**
     * Always returns null.
     */
    public DailyRecordItem getEventDataByActivityId(String activityId) {
        return null;
    }

    /**
     * Reads the newest pumping row (type KEY_MOTHER_MILK_PUMP), folds its durations by position,
     * stores the result in the widget store under widgetKey, and returns it. A thrown Exception
     * returns null without touching the store; a thrown Error returns an info with errorCode set,
     * also without storing. When no row exists, the -1 and empty defaults are stored and returned.
     */
    public LastEventInfo getLastPumpTime( String widgetKey )
    {

        LastEventInfo lastItemInfo = new LastEventInfo();
        long returnedMillis = -1;
        long returnedEndMillis = -1;
        String returnedType = "";
        int returnedSpentTime = -1;
        float returnedAmount = -1;
        String returnedUnit = KEY_VOLUME_UNIT_ML;
        String returnedPosition = "";

        // The handle is fetched before the lock, and the query runs inside EvvoLin.dbLock.
        SQLiteDatabase db = getReadableDb();

        // The connection is fetched before the lock is taken; only the query and cursor reads run
        // inside EvvoLin.dbLock.
        String[] columns = new String[] {
                COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT,
                COLUMN_POSITION
        };
        // The key is inlined as a quoted literal, so no selection arguments are passed.
        String selection = COLUMN_TYPE + "='" + KEY_MOTHER_MILK_PUMP + "'";
        Cursor cursor = null;

        boolean error = false;

        synchronized (EvvoLin.dbLock)
        {

            try {
                cursor = db.query(TABLE_NAME, columns, selection, null, null, null, COLUMN_MILLIS+ " DESC", "1");
            } catch(Exception e)
            {
                Log.e(TAG, "LastFeedTime Exception: " + e.getMessage());
                cursor = null;
                return null;
            } catch(StackOverflowError err)
            {
                Log.e(TAG, "StackOverflowError");
                cursor = null;
                error = true;
            } catch(Error e) {
                Log.e(TAG, "Error");
                cursor = null;
                error = true;
            } catch(Throwable e)
            {
                Log.e(TAG, "Throwable");
                cursor = null;
                error = true;
            }

            // The error result is returned before the widget store is touched, so the widget keeps
            // its previous value.
            if ( error == true ) {
                Log.e(TAG, "Error while querying for getLastFeedTime()!");
                lastItemInfo.errorCode = -10;
                lastItemInfo.millis = -1;
                lastItemInfo.type = "";
                lastItemInfo.spentTime = 0;
                lastItemInfo.amount = 0;
                lastItemInfo.amountUnit = KEY_VOLUME_UNIT_ML;
                lastItemInfo.position = "";
                return lastItemInfo;
            }

            // With no pumping row the defaults survive: millis, spent time and amount -1, type and
            // position empty, unit "ml".
            if (cursor.moveToFirst()) {
                int index1 = cursor.getColumnIndex(COLUMN_MILLIS);
                long value = cursor.getLong(index1);

                returnedMillis = value;

                index1 = cursor.getColumnIndex(COLUMN_END_MILLIS);
                long value2 = cursor.getLong(index1);

                returnedEndMillis = value2;

                index1 = cursor.getColumnIndex(COLUMN_TYPE);
                String type = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_SPENT_TIME);
                int spent = cursor.getInt(index1);

                index1 = cursor.getColumnIndex(COLUMN_SPENT_TIME2);
                int spent2 = cursor.getInt(index1);

                index1 = cursor.getColumnIndex(COLUMN_AMOUNT);
                float amount = cursor.getFloat(index1);

                index1 = cursor.getColumnIndex(COLUMN_VOLUME_UNIT);
                String unit = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_POSITION);
                String position = cursor.getString(index1);

                Log.d(TAG, "Type: " + type + ", millis: " + value + ", spentTime:" + spent
                        + ", spentTime2:" + spent2
                        +", position:" + position);

                String str = EvvoLinUtils.getTimeStringFromMillis(mCtx, value, false);

                Log.d(TAG, " => " + str );

                returnedMillis = value;
                returnedType = type;
                returnedAmount = amount;
                returnedUnit = unit;

                // Example: spent_time 7 and spent_time2 5 give 12 for any both-sides position, 5
                // for RIGHT, and 7 for LEFT, NONE or anything else.
                if ( KEY_MOTHER_MILK_POSITION_BOTH.equals(position) || KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT.equals(position)
                    || KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT.equals(position)) {
                    spent = spent + spent2;
                }
                else if ( KEY_MOTHER_MILK_POSITION_RIGHT.equals(position)) {
                    spent = spent2;
                }
                else {
                    // spent time is fine!
                }

                returnedSpentTime = spent;
                returnedPosition = position;
            }

            cursor.close();

        }

        // returns result
        lastItemInfo.millis = returnedMillis;
        // endMillis is never earlier than millis; an end at or before the start, such as a zero
        // end value, falls back to the start time.
        if ( returnedEndMillis > returnedMillis )
            lastItemInfo.endMillis = returnedEndMillis;
        else
            lastItemInfo.endMillis = returnedMillis;
        lastItemInfo.type = returnedType;
        lastItemInfo.amount = returnedAmount;
        lastItemInfo.amountUnit = returnedUnit;
        lastItemInfo.spentTime = returnedSpentTime;
        lastItemInfo.position = returnedPosition;

        // update widget data
        WidgetDataHelper helper = WidgetDataHelper.getInstance(mCtx);
        // This load, change and store of the widget data runs outside EvvoLin.dbLock.
        WidgetData widgetData = helper.loadFromStore(widgetKey);
        widgetData.setLastPumpingTime( lastItemInfo );
        helper.putToStore( widgetKey, widgetData );

        // a little cleaning up
        columns = null;
        cursor = null;

        return lastItemInfo;
    }


    /**
     * Newest row among the four feed types, and its widget store update, by way of the
     * two-argument list method; returns null when the list is null or empty.
     */
    public LastEventInfo getLastFeedTime( String widgetKey ) {
        ArrayList<LastEventInfo> list = getLastFeedTimeList(widgetKey);
        if ( list != null && list.size() > 0 )
            return list.get(0);
        else
            return null;
    }

    /**
     * Newest row among the caller's types; this path goes straight to the three-argument method,
     * so the widget store is not updated.
     */
    public LastEventInfo getLastFeedTime( String widgetKey, String[] types ) {
        ArrayList<LastEventInfo> list = getLastFeedTimeList(widgetKey, types, 1);
        if ( list != null && list.size() > 0 )
            return list.get(0);
        else
            return null;
    }


    /**
     * Same as asking for a count of 1.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList( String widgetKey ) {
        return getLastFeedTimeList(widgetKey, 1);
    }

    /**
     * Fixed feed types: breast feed, bottle, dry milk and weaning food. The three-argument method
     * is given no widget key, and its list holds exactly one entry unless a query Exception makes
     * it null.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList( String widgetKey, int count ) {
        String[] types = { EvvoLinDBOpenHelper.KEY_MOTHER_MILK_FEED,
                            EvvoLinDBOpenHelper.KEY_MOTHER_MILK_BOTTLE,
                            EvvoLinDBOpenHelper.KEY_DRY_MILK,
                            EvvoLinDBOpenHelper.KEY_FOOD};

        ArrayList<LastEventInfo> arr = getLastFeedTimeList( null, types, count );
        // Only an entry without an error reaches the widget store, so after a failed query the
        // widget keeps its last feed time.
        if (arr != null && arr.size() > 0 && arr.get(0).hasError() == false)
        {
            WidgetDataHelper helper = WidgetDataHelper.getInstance(mCtx);
            WidgetData widgetData = helper.loadFromStore(widgetKey);
            widgetData.setLastFeedTime( arr.get(0) );
            helper.putToStore( widgetKey, widgetData );
        }

        return arr;
    }

    /**
     * Returns a one-element list with the newest row among types, its duration and position
     * adjusted by type. A thrown Exception returns null, and a thrown Error returns a list holding
     * one info with errorCode set. This method never writes to the widget store.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList( String widgetKey, String[] types, int count ) {

        ArrayList<LastEventInfo> retList = new ArrayList<LastEventInfo>();

        LastEventInfo lastItemInfo = new LastEventInfo();
        long returnedMillis = -1;
        long returnedEndMillis = -1;
        String returnedType = "";
        int returnedSpentTime = -1;
        int returnedSpentTime2 = -1;
        float returnedAmount = -1;
        String returnedUnit = KEY_VOLUME_UNIT_ML;
        String returnedPosition = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] {
                COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT,
                COLUMN_POSITION
        };
        // Joins one equality test per type with OR; {A, B} gives "type='A' OR type='B'".
        String selection = "";
        for (int i = 0 ; i < types.length ; i++ ) {
            if (i > 0)
                selection = selection + " OR ";

            selection = selection + COLUMN_TYPE + "='" + types[i] + "'";
        }
        Cursor cursor = null;

        boolean error = false;

        synchronized (EvvoLin.dbLock)
        {

            try {
                cursor = db.query(TABLE_NAME, columns, selection, null, null, null, COLUMN_MILLIS+ " DESC", "1");
            } catch(Exception e)
            {
                Log.e(TAG, "LastFeedTime Exception: " + e.getMessage());
                cursor = null;
                return null;
            } catch(StackOverflowError err)
            {
                Log.e(TAG, "StackOverflowError");
                cursor = null;
                error = true;
            } catch(Error e) {
                Log.e(TAG, "Error");
                cursor = null;
                error = true;
            } catch(Throwable e)
            {
                Log.e(TAG, "Throwable");
                cursor = null;
                error = true;
            }

            if ( error == true ) {
                Log.e(TAG, "Error while querying for getLastFeedTime()!");
                lastItemInfo.errorCode = -10;
                lastItemInfo.millis = -1;
                lastItemInfo.type = "";
                lastItemInfo.spentTime = 0;
                lastItemInfo.amount = 0;
                lastItemInfo.amountUnit = KEY_VOLUME_UNIT_ML;
                lastItemInfo.position = "";
                retList.add( lastItemInfo );
                return retList;
            }

            if (cursor.moveToFirst()) {
                int index1 = cursor.getColumnIndex(COLUMN_MILLIS);
                long value = cursor.getLong(index1);

                returnedMillis = value;

                index1 = cursor.getColumnIndex(COLUMN_END_MILLIS);
                long value2 = cursor.getLong(index1);

                returnedEndMillis = value2;

                index1 = cursor.getColumnIndex(COLUMN_TYPE);
                String type = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_SPENT_TIME);
                int spent = cursor.getInt(index1);

                index1 = cursor.getColumnIndex(COLUMN_SPENT_TIME2);
                int spent2 = cursor.getInt(index1);

                index1 = cursor.getColumnIndex(COLUMN_AMOUNT);
                float amount = cursor.getFloat(index1);

                index1 = cursor.getColumnIndex(COLUMN_VOLUME_UNIT);
                String unit = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_POSITION);
                String position = cursor.getString(index1);

                Log.d(TAG, "Type: " + type + ", millis: " + value + ", spentTime:" + spent
                        + ", spentTime2:" + spent2
                        +", position:" + position);

                String str = EvvoLinUtils.getTimeStringFromMillis(mCtx, value, false);

                Log.d(TAG, " => " + str );

                returnedMillis = value;
                returnedType = type;
                returnedAmount = amount;
                returnedUnit = unit;
                returnedSpentTime = spent;
                returnedSpentTime2 = spent2;
                returnedPosition = position;
            }

            cursor.close();

        }

        // Folding by type: breast feeding combines the two sides as getLastPumpTime does; dry milk
        // keeps spent_time and drops the position; every other case, including bottle, food and
        // the no-row empty type, zeroes the spent time and clears the position.
        if ( returnedType.equals(KEY_MOTHER_MILK_FEED)) {
            if (KEY_MOTHER_MILK_POSITION_BOTH.equals(returnedPosition)
                    || KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT.equals(returnedPosition)
                    || KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT.equals(returnedPosition)) {
                returnedSpentTime = returnedSpentTime + returnedSpentTime2;
            } else if (KEY_MOTHER_MILK_POSITION_RIGHT.equals(returnedPosition)) {
                returnedSpentTime = returnedSpentTime2;
            } else {
                // spent time is fine!
            }
        }
        else if ( returnedType.equals(KEY_DRY_MILK ) ) {
            returnedPosition = "";
        }
        else {
            returnedSpentTime = 0;
            returnedPosition = "";
        }

        // returns result
        lastItemInfo.millis = returnedMillis;
        // Same start-time fallback for an end at or before the start as in getLastPumpTime.
        if ( returnedEndMillis > returnedMillis )
            lastItemInfo.endMillis = returnedEndMillis;
        else
            lastItemInfo.endMillis = returnedMillis;

        lastItemInfo.type = returnedType;
        lastItemInfo.amount = returnedAmount;
        lastItemInfo.amountUnit = returnedUnit;
        lastItemInfo.spentTime = returnedSpentTime;
        lastItemInfo.position = returnedPosition;

        retList.add( lastItemInfo );

        // a little cleaning up
        columns = null;
        cursor = null;

        return retList;
    }

    /**
     * Sorted by millis ascending with limit 1, so this returns the earliest row of any type.
     * Unlike its siblings, an Exception here also yields an info with errorCode rather than null,
     * and nothing is written to the widget store.
     */
    public LastEventInfo getLastItemTime(String widgetKey)
    {

        LastEventInfo lastItemInfo = new LastEventInfo();
        long returnedMillis = -1;
        String returnedType = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] { COLUMN_MILLIS, COLUMN_TYPE };
        Cursor cursor = null;

        boolean error = false;

        synchronized (EvvoLin.dbLock)
        {
            try {
                cursor = db.query(TABLE_NAME, columns, null, null, null, null, COLUMN_MILLIS+ " ASC", "1");
            } catch(Exception e)
            {
                Log.e(TAG, "LastItem Exception: " + e.getMessage());
                cursor = null;
                error = true;
            } catch(StackOverflowError err)
            {
                Log.e(TAG, "StackOverflowError");
                cursor = null;
                error = true;
            } catch(Error e) {
                Log.e(TAG, "Error");
                cursor = null;
                error = true;
            } catch(Throwable e)
            {
                Log.e(TAG, "Throwable");
                cursor = null;
                error = true;
            }

            if ( error ) {
                Log.e(TAG, "Error while querying for getLastItemTime()!");
                lastItemInfo.errorCode = -10;
                lastItemInfo.millis = -1;
                lastItemInfo.type = "";
                return lastItemInfo;
            }

            if (cursor.moveToFirst()) {
                int index1 = cursor.getColumnIndex(COLUMN_MILLIS);
                long value = cursor.getLong(index1);

                returnedMillis = value;

                index1 = cursor.getColumnIndex(COLUMN_TYPE);
                String type = cursor.getString(index1);

                Log.d(TAG, "Type: " + type.toString() + " millis: " + String.format("%d", value));

                String str = String.format("%s", EvvoLinUtils.getTimeStringFromMillis(mCtx, value, false));

                Log.d(TAG, " => " + str );

                returnedMillis = value;
                returnedType = type;
            }
            cursor.close();
        }

        // returns result
        lastItemInfo.millis = returnedMillis;
        lastItemInfo.type = returnedType;

        // a little cleaning up
        columns = null;
        cursor = null;

        return lastItemInfo;
    }

    /**
     * Reads the newest KEY_SLEEP row and returns its sleep type from reserved1 as the type,
     * together with start, end and duration in minutes, then stores the result under widgetKey. A
     * thrown Exception returns null and a thrown Error returns an info with errorCode, neither
     * touching the store.
     */
    public LastEventInfo getLastSleepTime(String widgetKey)
    {

        LastEventInfo lastSleepTime = new LastEventInfo();
        long returnedMillis = -1;
        long returnedEndMillis = -1;
        int returnedSpentTime = -1;
        String returnedType = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] { COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SLEEP,
                COLUMN_SPENT_TIME };
        String selection = COLUMN_TYPE + "='" + KEY_SLEEP + "'";
        Cursor cursor = null;

        boolean error = false;

        synchronized (EvvoLin.dbLock)
        {

            try {
                cursor = db.query(TABLE_NAME, columns, selection, null, null, null, COLUMN_MILLIS+ " DESC", "1");
            } catch(Exception e)
            {
                Log.e(TAG, "LastSleepTime Exception: " + e.getMessage());
                cursor = null;
                return null;
            } catch(StackOverflowError err)
            {
                Log.e(TAG, "StackOverflowError");
                cursor = null;
                error = true;
            } catch(Error e) {
                Log.e(TAG, "Error");
                cursor = null;
                error = true;
            } catch(Throwable e)
            {
                Log.e(TAG, "Throwable");
                cursor = null;
                error = true;
            }

            if ( error == true ) {
                Log.e(TAG, "Error while querying for getLastSleepTime()!");
                lastSleepTime.errorCode = -10;
                lastSleepTime.millis = -1;
                lastSleepTime.type = "";
                lastSleepTime.spentTime = 0;

                return lastSleepTime;
            }

            if (cursor.moveToFirst()) {
                int index1 = cursor.getColumnIndex(COLUMN_MILLIS);
                long value = cursor.getLong(index1);

                returnedMillis = value;

                index1 = cursor.getColumnIndex(COLUMN_END_MILLIS);
                long value2 = cursor.getLong(index1);

                returnedEndMillis = value2;

                index1 = cursor.getColumnIndex(COLUMN_TYPE);
                String type = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_SLEEP);
                String sec2 = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_SPENT_TIME);
                int spent = cursor.getInt(index1);

                Log.d(TAG, "Type: " + type.toString() + ":" + sec2.toString()  + " millis: " + String.format("%d", value)
                        + ", spentTime:" + spent);

                String str = EvvoLinUtils.getTimeStringFromMillis(mCtx, value, false);

                Log.d(TAG, " => " + str );

                returnedMillis = value;
                returnedType = sec2;
                returnedSpentTime = spent;
            }
            cursor.close();
        }

        // returns result
        lastSleepTime.millis = returnedMillis;
        // The same end-time fallback: an end at or before the start becomes the start time.
        if ( returnedEndMillis > returnedMillis )
            lastSleepTime.endMillis = returnedEndMillis;
        else
            lastSleepTime.endMillis = returnedMillis;
        lastSleepTime.type = returnedType;
        lastSleepTime.spentTime = returnedSpentTime;


        // update the data
        WidgetDataHelper helper = WidgetDataHelper.getInstance(mCtx);
        WidgetData widgetData = helper.loadFromStore(widgetKey);
        widgetData.setLastSleepTime( lastSleepTime );
        helper.putToStore( widgetKey, widgetData );

        // a little cleaning up
        columns = null;
        cursor = null;

        return lastSleepTime;
    }

    /**
     * Reads the newest diaper row and returns its waste key as the type, with no duration; the
     * result is stored under widgetKey. A thrown Exception returns null and a thrown Error returns
     * an info with errorCode, neither touching the store.
     */
    public LastEventInfo getLastWasteTime(String widgetKey)
    {

        LastEventInfo lastWasteTime = new LastEventInfo();
        long returnedMillis = -1;
        String returnedType = "";

        SQLiteDatabase db = getReadableDb();

        String[] columns = new String[] { COLUMN_MILLIS, COLUMN_TYPE, COLUMN_WASTE };
        String selection = COLUMN_TYPE + "='" + KEY_DIAPER + "'";
        Cursor cursor = null;

        boolean error = false;

        synchronized (EvvoLin.dbLock)
        {

            try {
                cursor = db.query(TABLE_NAME, columns, selection, null, null, null, COLUMN_MILLIS+ " DESC", "1");
            } catch(Exception e)
            {
                Log.e(TAG, "LastWasteTime Exception: " + e.getMessage());
                cursor = null;
                return null;
            } catch(StackOverflowError err)
            {
                Log.e(TAG, "StackOverflowError");
                cursor = null;
                error = true;
            } catch(Error e) {
                Log.e(TAG, "Error");
                cursor = null;
                error = true;
            } catch(Throwable e)
            {
                Log.e(TAG, "Throwable");
                cursor = null;
                error = true;
            }

            if ( error == true ) {
                Log.e(TAG, "Error while querying for getLastWasteTime()!");
                lastWasteTime.errorCode = -10;
                lastWasteTime.millis = -1;
                lastWasteTime.type = "";
                return lastWasteTime;
            }

            if (cursor.moveToFirst()) {
                int index1 = cursor.getColumnIndex(COLUMN_MILLIS);
                long value = cursor.getLong(index1);

                returnedMillis = value;

                index1 = cursor.getColumnIndex(COLUMN_TYPE);
                String type = cursor.getString(index1);

                index1 = cursor.getColumnIndex(COLUMN_WASTE);
                String sec2 = cursor.getString(index1);

                Log.d(TAG, "Type: " + type.toString() + ":" + sec2.toString()  + " millis: " + String.format("%d", value) );

                String str = EvvoLinUtils.getTimeStringFromMillis(mCtx, value, false);

                Log.d(TAG, " => " + str );

                returnedMillis = value;
                returnedType = sec2;
            }
            cursor.close();
        }

        // returns result
        lastWasteTime.millis = returnedMillis;
        lastWasteTime.type = returnedType;


        // update the data
        WidgetDataHelper helper = WidgetDataHelper.getInstance(mCtx);
        WidgetData widgetData = helper.loadFromStore(widgetKey);
        widgetData.setLastWasteTime( lastWasteTime );
        helper.putToStore( widgetKey, widgetData );

        // a little cleaning up
        columns = null;
        cursor = null;

        return lastWasteTime;
    }

    /**
     * Quick-adds an event of type newEventName stamped with the current time and placeholder
     * values, returning the new row id or -1. args means the sleep type for KEY_SLEEP and the
     * waste key for KEY_DIAPER and is not read for other types; bAutoByPattern only picks the
     * label suffix for sleep.
     */
    public long addNewEvent( String newEventName, String args, boolean bAutoByPattern )
    {
        long millis = System.currentTimeMillis();
        String volumeUnit = UnitUtils.getSystemVolumeUnit(mCtx);

        long retVal = -1;
        String timeBind = EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false);
        int spentTime = 0;
        // No duration or amount has been entered yet, so the row starts with 0 minutes and a
        // volume of -1 until edited.
        float volume = -1;

        String position = mCtx.getString(R.string.not_edited);
        String memo = "";
        String waste = "";
        String itemName = "";
        String secondInfo = mCtx.getString(R.string.press_to_edit);

        // Non-sleep events still get KEY_SLEEP_TYPE_DAY stored in reserved1.
        String sleepType = EvvoLinDBOpenHelper.KEY_SLEEP_TYPE_DAY;

        if ( newEventName.equals(EvvoLinDBOpenHelper.KEY_SLEEP)) {
            sleepType = args;

            String sleeping = getStringByKey(mCtx, sleepType);

            // Sleep rows added by pattern get the auto-edited suffix; other sleep rows get the
            // not-edited suffix.
            if ( bAutoByPattern ) {
                secondInfo = sleeping + " " + mCtx.getString(R.string._auto_edited_);
            }
            else
                secondInfo = sleeping + " " + mCtx.getString(R.string._not_edited_);
        }
        else if ( newEventName.equals(EvvoLinDBOpenHelper.KEY_DIAPER) ) {
            // The text built here for diapers is replaced in insertEvent, which rebuilds
            // second_info for every KEY_DIAPER row from the prefix and waste label.
            waste = args;
            String wasteStr = getStringByKey(mCtx, args);
            secondInfo = wasteStr + " " + mCtx.getString(R.string._not_edited_);
        }

        // insert to DB
        retVal = insertEvent(millis, timeBind, newEventName, secondInfo, spentTime, position, volume,
                                itemName, waste, memo, sleepType, volumeUnit);

        return retVal;

    }

}
