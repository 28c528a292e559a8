/*
 * Stores growth records (age in days, height, weight, head size, their units, free text and an
 * optional image) in one SQLite table keyed by _id. One instance from getInstance keeps a writable
 * handle in mDatabase. The row methods take EvvoLin.dbLock and check that handle first. Most of
 * them reopen it when it is null or closed, and some then call checkAndFixColumns to add the unit
 * and image columns an older table may lack. Inserts and updates store each measurement both as a
 * number and as a display string formatted with the context, and the list adapter binds those
 * strings. onUpgrade adds the same columns by schema version.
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

import java.io.File;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DiaryRecordItem;

/**
 * Singleton helper for the growth-record table. Methods that use mDatabase do so under
 * EvvoLin.dbLock, and they reopen the handle whenever it is null or has been closed.
 */
public class GrowthDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Static so the static exportImageFile can use it. It is set only by the constructor, so it
     * stays null until getInstance has run once; getInstance always passes the application
     * context.
     */
    private static Context mCtx ;
    private static GrowthDBOpenHelper sInstance = null;

    /**
     * Shared handle used by the row methods under EvvoLin.dbLock. Every use first checks isOpen,
     * because touch closes the database it gets from getWritableDatabase, and SQLiteOpenHelper
     * hands out one cached connection.
     */
    private SQLiteDatabase mDatabase = null;


    public static final String KEY_LENGTH_UNIT_CM  = "cm";
    public static final String KEY_LENGTH_UNIT_INCH  = "in";
    public static final String KEY_WEIGHT_UNIT_LB  = "lb";
    public static final String KEY_WEIGHT_UNIT_KG  = "kg";

    /**
     * In-memory only. Nothing in this class loads it from preferences, so getActionCount returns 0
     * until setActionCount is called on this instance.
     */
    private long mCurrentCount = 0;

    public static final String DATABASE_NAME = "baby_time_growth.db";
    /**
     * onUpgrade acts on versions below 3 (image column) and below 4 (the three unit columns).
     */
    public static final int DB_VERSION = 4;
    public static final String TABLE_NAME = "baby_time_growth_table";

    public static final String COLUMN_KEY_ID = "_id";
    public static final String COLUMN_DAYS = "days";
    public static final String COLUMN_DAYS_BIND = "days_str";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_HEIGHT_BIND = "height_str";
    public static final String COLUMN_WEIGHT = "weight";
    public static final String COLUMN_WEIGHT_BIND = "weight_str";
    /**
     * The head-size value lives in the column "num1", and its display string lives in "info2".
     */
    public static final String COLUMN_HEAD = "num1";
    public static final String COLUMN_HEAD_BIND = "info2";
    public static final String COLUMN_GROWTH = "growth";
    public static final String COLUMN_INFO1 = "info1";
    public static final String COLUMN_NUM2 = "num2";
    public static final String COLUMN_HEIGHT_UNIT = "height_unit";
    public static final String COLUMN_WEIGHT_UNIT = "weight_unit";
    public static final String COLUMN_HEAD_SIZE_UNIT = "head_size_unit";
    public static final String COLUMN_IMAGE = "image";

    /**
     * "if not exists" lets createDatabase and touch run this repeatedly without error. An older
     * table that already exists keeps its columns, which is why checkAndFixColumns and onUpgrade
     * add the newer ones.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE if not exists " + TABLE_NAME + " (" +
            COLUMN_KEY_ID + " integer primary key, " +
            COLUMN_DAYS + " integer not null, " +
            COLUMN_DAYS_BIND + " text not null, " +
            COLUMN_HEIGHT + " integer, " +
            COLUMN_HEIGHT_BIND + " text, " +
            COLUMN_WEIGHT + " integer, " +
            COLUMN_WEIGHT_BIND + " text, " +
            COLUMN_GROWTH + " text, " +
            COLUMN_INFO1 + " text, " +
            COLUMN_HEAD_BIND + " text, " +
            COLUMN_HEAD+ " integer, " +
            COLUMN_NUM2 + " integer, " +
            COLUMN_HEIGHT_UNIT + " text, " +
            COLUMN_WEIGHT_UNIT + " text, " +
            COLUMN_HEAD_SIZE_UNIT + " text, " +
            COLUMN_IMAGE + " BLOB " + ");";

    public static final  String TAG = "GrowthDBOpenHelper";

    /**
     * Private, so getInstance is the only way to build the helper and set mCtx.
     */
    private GrowthDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mCtx = context;
    }

    /**
     * Returns false for null data. Otherwise it returns true only when Util.writeBytesToFile gives
     * back a non-null path, and the file goes under getSubFolderPathForImageExport.
     */
    public static boolean exportImageFile(byte[] data, String fileName) {
        if(data==null) return false;
        String subfolder = getSubFolderPathForImageExport();
        String imagePath = null;
        imagePath = Util.writeBytesToFile(mCtx, data, subfolder, fileName);

        if(imagePath!=null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, days 120 and key 7 give "day_120_item_7.jpg".
     */
    public static String getFilenameForImageExport(int days, long key) {
        return String.format("day_%d_item_%d.jpg", days, key);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. The context of every
     * later call is ignored.
     */
    public static synchronized GrowthDBOpenHelper getInstance(Context context) {
        if(sInstance==null)
            sInstance = new GrowthDBOpenHelper(context.getApplicationContext());
        return sInstance;
    }

   /**
    * A relative path, "ConvertBackup" then "diary_images" joined by the platform separator;
    * exportImageFile hands it to Util.writeBytesToFile with mCtx.
    */
   public static String getSubFolderPathForImageExport() {
       String p =  "ConvertBackup" + File.separator + "diary_images";
       return p;
   }

    /**
     * Adds any of the image and unit columns that the existing table lacks. It takes no lock and
     * opens its own handle through getWritableDatabase.
     */
    public void checkAndFixColumns() {
        SQLiteDatabase db = getWritableDatabase();
        // Only the cursor's column set is used, and a cursor reports its columns even when no row
        // has _id 0.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY_ID + " = 0", null);

        if (cursor.getColumnIndex(COLUMN_IMAGE) < 0) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IMAGE + " BLOB");
        }

        if (cursor.getColumnIndex(COLUMN_HEIGHT_UNIT) < 0) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEIGHT_UNIT + " text");
        }
        if (cursor.getColumnIndex(COLUMN_WEIGHT_UNIT) < 0) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_WEIGHT_UNIT + " text");
        }
        if (cursor.getColumnIndex(COLUMN_HEAD_SIZE_UNIT) < 0) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEAD_SIZE_UNIT + " text");
        }
        cursor.close();
    }

    /**
     * Opens the handle if needed, optionally drops the table, and then creates it if it is
     * missing. It returns false only when opening fails. Errors from DROP or CREATE are caught and
     * do not change the true result. Passing true erases every stored record.
     */
    public boolean createDatabase(boolean newTable) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                try {
                    mDatabase = getWritableDatabase();
                } catch (Exception ex) {
                    return false;
                }
                // Runs only after a fresh open, and before the optional DROP.
                checkAndFixColumns();
            }
            if (newTable) {
                try {
                    // A plain DROP throws when the table does not exist. The catch lets CREATE
                    // still run.
                    mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
                } catch (Exception ex) {
                    android.util.Log.getStackTraceString(ex);
                }
            }
            try {
                mDatabase.execSQL(DATABASE_CREATE);
            } catch (Exception ex) {
                android.util.Log.getStackTraceString(ex);
            }
            return true;
        }
    }

    /**
     * Does not reopen the handle: it returns false unless an earlier call left mDatabase open.
     * Otherwise it returns true when at least one row matched the id.
     */
    public boolean deleteEvent(long rowId) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                return false;
            }
            return mDatabase.delete(TABLE_NAME, COLUMN_KEY_ID
                    + "=" + rowId, null) > 0;
        }
    }

    /**
     * Deletes the given row and every row whose days value is at most that row's value, then
     * returns the number of rows deleted. It returns -1 when there is no open handle or no row
     * with that id. For example, if the row has days 30, every record from day 0 through day 30 is
     * removed.
     */
    public int deleteOldEvent(long rowId) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                return -1;
            }
            Cursor cursor = mDatabase.query(true, TABLE_NAME, new String[]{
                            COLUMN_DAYS},
                    COLUMN_KEY_ID + "=" + rowId, null, null, null, null,
                    null);
            // This default is never used for the delete, because both failure paths return -1
            // before reaching it.
            long days = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    days = cursor.getInt(cursor
                            .getColumnIndex(COLUMN_DAYS));
                } else { // Error!
                    cursor.close();
                    return -1;
                }
                cursor.close();
            } else {
                return -1;
            }

            return mDatabase.delete(TABLE_NAME, COLUMN_DAYS
                    + "<=" + days, null);
        }
    }

    public long getActionCount() {
        return mCurrentCount;
    }

    /**
     * Builds a list adapter over every row, sorted by days with the largest value first. Columns
     * pair with view ids by position, so reordering either array changes which view shows which
     * column. The cursor stays open and is handed to the adapter. It returns null if the database
     * cannot be opened.
     */
    public CursorAdapter getCursorAdapter() {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                try {
                    mDatabase = getWritableDatabase();
                } catch (Exception ex) {
                    return null;
                }
                checkAndFixColumns();
            }
            Cursor c = mDatabase
                    .query(TABLE_NAME, null, null, null, null, null,
                            COLUMN_DAYS + " DESC");

            return new SimpleCursorAdapter(
                    mCtx,
                    R.layout.list_item_growth,
                    c,
                    new String[] { COLUMN_DAYS, COLUMN_HEIGHT_BIND,
                            COLUMN_HEIGHT_BIND, COLUMN_WEIGHT_BIND, COLUMN_HEAD_BIND,
                            COLUMN_GROWTH, COLUMN_INFO1, COLUMN_HEAD, COLUMN_INFO1},
                    new int[] {R.id.tvDays, R.id.lyGrowth, R.id.lyHeight, R.id.lyWeight, R.id.lyHead, R.id.tvShared, R.id.tvDateFromDays, R.id.ivPicture}
            );
        }
    }

    /**
     * Returns an empty DiaryRecordItem when the cursor is null or no row has this id, so callers
     * cannot tell a missing row from an empty one by the return value alone. Unlike
     * createDatabase, exceptions from opening the database are not caught here.
     */
    public DiaryRecordItem getEventData(long rowId) {
        DiaryRecordItem item = new DiaryRecordItem();
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                mDatabase = getWritableDatabase();
            }
            String[] whereArgs = {Long.toString(rowId)};
            Cursor c = mDatabase.query(true, TABLE_NAME, null,
                    COLUMN_KEY_ID + " = ?", whereArgs, null, null, null, null);

            int days;
            float height;
            float weight;
            float head;
            String growth;
            String heightUnit;
            String weightUnit;
            String headSizeUnit;
            byte[] image;

            if (c != null) {
                if (c.moveToFirst()) {
                    days = c.getInt(c.getColumnIndex(COLUMN_DAYS));
                    height = c.getFloat(c.getColumnIndex(COLUMN_HEIGHT));
                    weight = c.getFloat(c.getColumnIndex(COLUMN_WEIGHT));
                    head = c.getFloat(c.getColumnIndex(COLUMN_HEAD));
                    growth = c.getString(c.getColumnIndex(COLUMN_GROWTH));

                    heightUnit = c.getString(c.getColumnIndex(COLUMN_HEIGHT_UNIT));
                    weightUnit = c.getString(c.getColumnIndex(COLUMN_WEIGHT_UNIT));
                    headSizeUnit = c.getString(c.getColumnIndex(COLUMN_HEAD_SIZE_UNIT));

                    image = c.getBlob(c.getColumnIndex(COLUMN_IMAGE));
                } else { // Error!
                    c.close();
                    return item;
                }

                // The record's date in millis is derived from the birthday stored in settings plus
                // the row's age in days, through EvvoLinUtils.getDateMillisByAgeDay. The base-day
                // setting is passed through alongside.
                int basisDays = SettingsUtil.getInstance().getBirthBaseDayInt();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(SettingsUtil.getInstance().getBirthdayMillis());

                item.setData(days,
                        EvvoLinUtils.getDateMillisByAgeDay(cal, days), // millis
                        basisDays,
                        height,
                        weight,
                        head,
                        growth,
                        heightUnit,
                        weightUnit,
                        headSizeUnit,
                        image);
                // Closed only after every value, including the image blob, has been copied out of
                // the cursor.
                c.close();
            } else { // Error!
                Log.e(TAG, "Cursor error!");
                return item;
            }
        }
        return item;
    }

    /**
     * Plain pass-throughs to SQLiteOpenHelper that take no lock and do not update mDatabase.
     */
    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    /**
     * Sets every column except _id. SQLite assigns _id as the new rowid, which is returned, or -1
     * if SQLiteDatabase.insert fails. The display strings are formatted with mCtx at write time,
     * so they keep the formatting in effect when the row was saved.
     */
    public long insertEvent(DiaryRecordItem data) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                mDatabase = getWritableDatabase();
            }

            ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_HEIGHT, data.getHeight());
            initialValues.put(COLUMN_HEIGHT_BIND, data.getStringHeight(mCtx));
            initialValues.put(COLUMN_WEIGHT, data.getWeight());
            initialValues.put(COLUMN_WEIGHT_BIND, data.getStringWeight(mCtx));
            initialValues.put(COLUMN_HEAD, data.getHead());
            initialValues.put(COLUMN_HEAD_BIND, data.getStringHead(mCtx));
            initialValues.put(COLUMN_GROWTH, data.getGrowth());

            initialValues.put(COLUMN_HEIGHT_UNIT, data.getHeightUnit());
            initialValues.put(COLUMN_WEIGHT_UNIT, data.getWeightUnit());
            initialValues.put(COLUMN_HEAD_SIZE_UNIT, data.getHeadSizeUnit());

            initialValues.put(COLUMN_DAYS, data.getDays());
            initialValues.put(COLUMN_DAYS_BIND, data.getStringDays(mCtx));
            initialValues.put(COLUMN_INFO1, data.getInfo1());
            initialValues.put(COLUMN_IMAGE, data.getImage());

            return mDatabase.insert(TABLE_NAME, null, initialValues);
        }
    }

    /**
     * Returns true when a LIMIT 1 query over the whole table yields a row. It returns false when
     * the table is empty or opening fails.
     */
    public boolean isDataExist() {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                try {
                    mDatabase = getReadableDb();
                } catch (Exception ex) {
                    Log.e(TAG, android.util.Log.getStackTraceString(ex));
                    return false;
                }
                checkAndFixColumns();
            }
            String limit = Integer.toString(1);
            Cursor c = mDatabase.query(TABLE_NAME, null, null, null, null, null, null, limit);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                }
                c.close();
            }
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Each version step runs in its own transaction, and only IllegalStateException is caught and
     * logged. For example, upgrading from version 2 runs both blocks, adding the image column and
     * then the three unit columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IMAGE + " BLOB");

                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 4) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEIGHT_UNIT + " text");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_WEIGHT_UNIT + " text");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEAD_SIZE_UNIT + " text");

                db.setTransactionSuccessful();
            } catch (IllegalStateException ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes to "evvolin_growth_pref" under "current_count". apply() saves to disk in the
     * background.
     */
    public void setActionCount(long count) {
        // Updated before the preference write, so getActionCount sees the new value at once.
        mCurrentCount = count;

        SharedPreferences pref =
                mCtx.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE);
        pref.edit().putLong("current_count", mCurrentCount).apply();
    }

    /**
     * Opens the database, which can trigger onCreate or onUpgrade, and ensures the table exists.
     * It then closes that handle, which leaves mDatabase closed, so the next row method must
     * reopen it. It returns false if any step throws.
     */
    public boolean touch() {
        synchronized (EvvoLin.dbLock) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return false;
            } finally {
                if(db != null) db.close();
            }
            return true;
        }
    }

    /**
     * Writes the same columns as insertEvent into the row whose _id equals data.getRowId(). It
     * returns the number of rows changed, which is 0 when no row has that id.
     */
    public long updateEvent(DiaryRecordItem data) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || (!mDatabase.isOpen())) {
                mDatabase = getWritableDatabase();
            }

            ContentValues args = new ContentValues();
            args.put(COLUMN_HEIGHT, data.getHeight());
            args.put(COLUMN_HEIGHT_BIND, data.getStringHeight(mCtx));
            args.put(COLUMN_WEIGHT, data.getWeight());
            args.put(COLUMN_WEIGHT_BIND, data.getStringWeight(mCtx));
            args.put(COLUMN_HEAD, data.getHead());
            args.put(COLUMN_HEAD_BIND, data.getStringHead(mCtx));
            args.put(COLUMN_GROWTH, data.getGrowth());

            args.put(COLUMN_HEIGHT_UNIT, data.getHeightUnit());
            args.put(COLUMN_WEIGHT_UNIT, data.getWeightUnit());
            args.put(COLUMN_HEAD_SIZE_UNIT, data.getHeadSizeUnit());

            args.put(COLUMN_DAYS, data.getDays());
            args.put(COLUMN_DAYS_BIND, data.getStringDays(mCtx));
            args.put(COLUMN_INFO1, data.getInfo1());
            args.put(COLUMN_IMAGE, data.getImage());

            String[] whereArgs = {Long.toString(data.getRowId())};
            return mDatabase.update(TABLE_NAME, args, COLUMN_KEY_ID + " = ?", whereArgs);
        }
    }

    public String getDbName() { return DATABASE_NAME; }
    public String getTableName() { return TABLE_NAME; }
}
