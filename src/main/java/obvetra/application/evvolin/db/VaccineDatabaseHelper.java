/*
 * Stores per-baby vaccine records in one SQLite table, where a row is found by baby id, vaccine
 * list id, vaccine id and dose index. It offers upsert, lookup, delete and bulk-load operations
 * over that table. One helper instance is shared through getInstance. It keeps a lazily opened
 * writable handle in mDatabase, which many methods reopen when it is null or closed. The query and
 * update methods run inside blocks synchronized on EvvoLin.dbLock, so callers on different threads
 * take turns using that handle. The dirty column marks rows that getCursorOfDirtyItems returns and
 * that updateDirty rewrites; bulkInsert writes its rows as not dirty, and deleteSyncedItems
 * removes non-dirty, non-alarm rows for one baby and list.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate for a new file and onUpgrade when the
 * stored version is below DB_VERSION; the private constructor means instances come only from
 * getInstance.
 */
public class VaccineDatabaseHelper extends SQLiteOpenHelper {

	public static final String TAG = "VaccineDbHelper";
	
	/**
	 * Handle shared by the instance methods. Each method checks it for null or closed before use;
	 * deleteEvent is the exception and returns early instead of opening it.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Set in the constructor; when reached through getInstance it always holds the application
	 * context.
	 */
	private static Context mCtx;
	
	private static VaccineDatabaseHelper sInstance;
	
	private long mCurrentCount = 0;
	
	/**
	 * Files stored below version 2 get COLUMN_VACCINE_LIST_ID added and backfilled in onUpgrade.
	 */
	public static final int DB_VERSION = 2;
	
	public static final String DATABASE_NAME = "vaccine_activity.db";
	
	public static final String TABLE_NAME = "vaccine_activity";
	
	public static final String COLUMN_KEY_ID = "_id";
	public static final String COLUMN_BABY_OID = "baby_id";
	
	public static final String COLUMN_VACCINE_ID = "vaccine_id";
	public static final String COLUMN_INDEX = "vaccine_index";
	public static final String COLUMN_SHOT_MILLIS = "shot_millis";
	public static final String COLUMN_ALARM_MILLIS = "alarm_millis";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_MEMO = "memo";
	public static final String COLUMN_UPDATED_AT = "updated_at";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_DIRTY = "dirty";
	public static final String COLUMN_VACCINE_LIST_ID = "vaccine_list_id";
	
	/**
	 * Column order matters: bulkInsert reads the table's column names, skips the first (_id) and
	 * binds positions 1 to 11 in this order, so adding or reordering columns must be matched
	 * there. IF NOT EXISTS lets createDatabase and touch run this repeatedly. New rows default to
	 * deleted 0 and dirty 1.
	 */
	public static final String DATABASE_CREATE = 
		"CREATE TABLE if not exists " + TABLE_NAME + " (" 
				+ COLUMN_KEY_ID + " integer primary key , " 
				+ COLUMN_BABY_OID + " text not null , "
				+ COLUMN_VACCINE_ID + " text not null , "
				+ COLUMN_INDEX + " integer , "
				+ COLUMN_SHOT_MILLIS + " integer , "
				+ COLUMN_ALARM_MILLIS + " integer , "
				+ COLUMN_STATUS + " text , "
				+ COLUMN_MEMO + " text , "
				+ COLUMN_UPDATED_AT + " integer , "
				+ COLUMN_DELETED + " integer default " + 0 + " , "
				+ COLUMN_DIRTY + " integer default " + 1 + " , "
				+ COLUMN_VACCINE_LIST_ID + " text not null "
			+ ") ;";

	/**
	 * Synchronized so two threads cannot each build a helper; only the first call's context is
	 * used.
	 */
	public static synchronized VaccineDatabaseHelper getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new VaccineDatabaseHelper(ctx.getApplicationContext());
		}
		return sInstance;
	}
	
	private VaccineDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
		mCtx = context;
	}
	
	/**
	 * Adds the list-id column when the table lacks it, even if onUpgrade has not. It reads the
	 * table's column layout, then in one transaction adds the column and fills every existing row
	 * with the list id for "kr". Failures to open the database or run the query are logged and end
	 * the method early.
	 */
	public void checkAndFixColumns() {
		long startTime = System.currentTimeMillis();
		
		if (mDatabase == null || !mDatabase.isOpen()) {
			try {
				mDatabase = getWritableDb();
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return;
			}
		}
		
		Cursor c;
		try {
			// The row filter does not matter here; the cursor is used only for its column names.
			c = mDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE _id = 0", null);
		} catch (SQLException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return;
		}
		
		int index = c.getColumnIndex(COLUMN_VACCINE_LIST_ID);		// Check column of database version 2 
		if (index < 0) {		// Not exists
			try {
				mDatabase.beginTransaction();
				
				// SQLite's ADD COLUMN needs a default for a NOT NULL column, hence the empty
				// string, which the next UPDATE overwrites.
				mDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VACCINE_LIST_ID + " TEXT NOT NULL DEFAULT ''");
				mDatabase.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_VACCINE_LIST_ID + " = '" + Vaccine.getVaccineListId("kr") + "' ;");
				
				// Without this mark, endTransaction rolls back both the ALTER and the UPDATE.
				mDatabase.setTransactionSuccessful();
				
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				
			} finally {
				mDatabase.endTransaction();
			}
		}		// end of database version 2
		c.close();
		
		long endTime = System.currentTimeMillis();
	}
	
    /**
     * Can run any number of times, because DATABASE_CREATE uses IF NOT EXISTS.
     */
    private void createDatabase(SQLiteDatabase db) {

		db.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(DATABASE_CREATE);
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Same column add and backfill as checkAndFixColumns, applied to the handle the framework
		// passes in. Once a file is upgraded here, that later check finds the column and does
		// nothing.
		if (oldVersion < 2) {
			try {
				db.beginTransaction();
				
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VACCINE_LIST_ID + " TEXT NOT NULL DEFAULT ''");
				db.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_VACCINE_LIST_ID + " = '" + Vaccine.getVaccineListId("kr") + "' ;");
				
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				
			} finally {
				db.endTransaction();
			}
		}
		
	}
	
	/**
	 * Empties the table by dropping and recreating it, and returns false if either statement
	 * throws. It does not take EvvoLin.dbLock itself; createDatabase(true) calls it while holding
	 * the lock.
	 */
	public boolean dropTable() {
		
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		
		try {
			mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
			
			createDatabase(mDatabase);
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Opening the database makes SQLiteOpenHelper run onCreate or onUpgrade when needed. This
	 * method then makes sure the table exists and closes the handle. The helper caches that
	 * handle, so the next method finds mDatabase closed and reopens it.
	 */
	public boolean touch() {
		
		boolean ret = false;
		
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			
			
			createDatabase(db);
			ret = true;
			
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
			
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Under the lock it opens mDatabase if needed, and runs checkAndFixColumns only right after
	 * such an open. It then drops and recreates the table when drop is true, and finally makes
	 * sure the table exists. It returns false only when opening fails; an exception from the final
	 * create is ignored.
	 */
	public boolean createDatabase(boolean drop) {
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
				} catch(Exception e) {
					return false;
				}
				
				checkAndFixColumns();
			}
			
			if (drop) {
				dropTable();
			}
			
			try {
				createDatabase(mDatabase);
			} catch (Exception e) {
			}
			
		}	// end of sync db
		
		return true;
	}
	
	/**
	 * Upserts one record found by its four keys, using a lookup to choose between update and
	 * insert. Both paths set deleted back to 0 and copy dirty from the item. Example: the first
	 * call for dose index 2 inserts a row and returns its new _id, or -1 if the insert fails; a
	 * second call with the same keys updates and returns the number of rows matched, 1.
	 */
	public long updateEvent(VaccineRecordItem vaccineItem) {
		
		long ret = -1;
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			
			
			String oid = vaccineItem.getBaby_oid();
			
			// A null baby id is replaced by a key built from the current time, so the lookup binds
			// a non-null argument.
			if (oid == null) {
				oid = "no id - " + System.currentTimeMillis();
			}
			
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_VACCINE_LIST_ID + " = ? AND " + COLUMN_VACCINE_ID + " = ? AND " + COLUMN_INDEX + " = ?";
			String[] whereArgs = {oid, vaccineItem.getVaccine_listId(), vaccineItem.getVaccine_id(), Integer.toString(vaccineItem.getIndex())};
			
			Cursor c = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, null);
			// Any match, even several duplicate rows, picks the update path, and that update then
			// rewrites every matching row.
			boolean found = c != null && c.getCount() > 0;
			if (c != null) {
				c.close();
			}
			if (found) {			// update event
				
				ContentValues values = new ContentValues();
				values.put(COLUMN_BABY_OID, vaccineItem.getBaby_oid());
				values.put(COLUMN_VACCINE_ID, vaccineItem.getVaccine_id());
				values.put(COLUMN_INDEX, vaccineItem.getIndex());
				values.put(COLUMN_STATUS, vaccineItem.getStatus());
				values.put(COLUMN_SHOT_MILLIS, vaccineItem.getMillis());
				values.put(COLUMN_ALARM_MILLIS, vaccineItem.getAlarmMillis());
				values.put(COLUMN_MEMO, vaccineItem.getMemo());
				values.put(COLUMN_UPDATED_AT, vaccineItem.getUpdatedAt());
				values.put(COLUMN_DELETED, 0);
				values.put(COLUMN_DIRTY, vaccineItem.getDirty());
				values.put(COLUMN_VACCINE_LIST_ID, vaccineItem.getVaccine_listId());
				
				where = COLUMN_BABY_OID + " = ? AND " + COLUMN_VACCINE_LIST_ID + " = ? AND " + COLUMN_VACCINE_ID + " = ? AND " + COLUMN_INDEX + " =? ";
				whereArgs = new String[] {vaccineItem.getBaby_oid(), vaccineItem.getVaccine_listId(), vaccineItem.getVaccine_id(), Integer.toString(vaccineItem.getIndex())};
				
				ret = mDatabase.update(TABLE_NAME, values, where, whereArgs);
				
				
			} else {			// Insert event
				
				ContentValues values = new ContentValues();
				values.put(COLUMN_BABY_OID, vaccineItem.getBaby_oid());
				values.put(COLUMN_VACCINE_ID, vaccineItem.getVaccine_id());
				values.put(COLUMN_INDEX, vaccineItem.getIndex());
				values.put(COLUMN_STATUS, vaccineItem.getStatus());
				values.put(COLUMN_SHOT_MILLIS, vaccineItem.getMillis());
				values.put(COLUMN_ALARM_MILLIS, vaccineItem.getAlarmMillis());
				values.put(COLUMN_MEMO, vaccineItem.getMemo());
				values.put(COLUMN_UPDATED_AT, vaccineItem.getUpdatedAt());
				values.put(COLUMN_DELETED, 0);
				values.put(COLUMN_DIRTY, vaccineItem.getDirty());
				values.put(COLUMN_VACCINE_LIST_ID, vaccineItem.getVaccine_listId());
				
				
				ret = mDatabase.insert(TABLE_NAME, null, values);
			}
			
		}	// end of sync db
		
		return ret;
	}
	
	
	/**
	 * True when any row matches the four keys, whether or not it is marked deleted; the sort order
	 * does not change the answer. Returns false if the database cannot be opened.
	 */
	public boolean isExist(String babyKey, String vaccine_listId, String vaccine_id, int index) {
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return false;
				}
			}
			
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_VACCINE_LIST_ID + " = ? AND " + COLUMN_VACCINE_ID + " = ? AND " + COLUMN_INDEX + " = ?";
			String[] whereArgs = new String[] {(babyKey != null ? babyKey : "no id - " + System.currentTimeMillis()), vaccine_listId, vaccine_id, Integer.toString(index)};
			
			Cursor c = mDatabase.query(TABLE_NAME, null, where,
					whereArgs, null, null, 
			COLUMN_KEY_ID + " DESC");
			
			boolean exists = c != null && c.getCount() > 0;
			if (c != null) {
				c.close();
			}
			return exists;
		}
	}
	
	
	
	/**
	 * Removes the row with this _id and reports whether one was removed. Returns false without
	 * trying when mDatabase is not already open, because this method does not open it.
	 */
	public boolean deleteEvent(long id) {
		
		boolean ret = false;
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				return ret;
			}
			
			ContentValues values = new ContentValues();
			values.put(VaccineDatabaseHelper.COLUMN_DELETED, 1);
			values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());
			
			String where = COLUMN_KEY_ID + " = ?";
			String[] whereArgs = {Long.toString(id)};
			
			int r = mDatabase.delete(TABLE_NAME, where, whereArgs);
			
			ret = (r > 0);
		}
		
		return ret;
	}
	
	/**
	 * Removes every row matching the item's four keys and returns how many were removed. Returns
	 * -1 when mDatabase is not open.
	 */
	public long deleteEvent(VaccineRecordItem vaccineItem) {
		
		long ret = -1;
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				return ret;
			}
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_DELETED, 1);
			values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());
			
			
			String oid = vaccineItem.getBaby_oid();
			
			if (oid == null) {
				oid = "no id - " + System.currentTimeMillis();
			}
			
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_VACCINE_LIST_ID + " = ? AND " + COLUMN_VACCINE_ID + " = ? AND " + COLUMN_INDEX + " = ?" ;
			String[] whereArgs = {oid, vaccineItem.getVaccine_listId(), vaccineItem.getVaccine_id(), Integer.toString(vaccineItem.getIndex())};
			ret = mDatabase.delete(TABLE_NAME, where, whereArgs);
			
		}	// end of sync db
		
		return ret;
	}
	
	
	/**
	 * For one baby and list, removes rows whose dirty value is not 1 and whose status is not
	 * 'alarm'; returns the count removed, or -1 if opening fails. Example: for rows (dirty 0,
	 * done), (dirty 1, done) and (dirty 0, alarm), only the first is deleted. A row with a NULL
	 * status also stays, because NULL != 'alarm' is not true in SQL.
	 */
	public int deleteSyncedItems(String baby_oid, String vaccine_listId) {
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return -1;
				}
			}
			
			int deleted = 0;
			
			// delete synced items except alarms
			String where = COLUMN_BABY_OID + " = ?"
					+ " AND " + COLUMN_VACCINE_LIST_ID + " = ?"
					+ " AND " + COLUMN_STATUS + " != 'alarm'"
					+ " AND " + COLUMN_DIRTY + " != 1";		// delete synced items 		-> 0
			String[] whereArgs = {	(baby_oid != null ? baby_oid : "no id - " + System.currentTimeMillis())
					, vaccine_listId
			};
			
			deleted = mDatabase.delete(TABLE_NAME, where, whereArgs);
			
			return deleted;
		}	// end of sync db
	}
	
	
	/**
	 * Returns a cursor over one baby's live rows in one list, earliest shot time first, or null if
	 * opening fails. The caller must close it. The cursor is read after the lock is released, so
	 * reading it is not covered by dbLock.
	 */
	public Cursor getCursor(String babyKey, String vaccine_listId) {

		Cursor c = null;
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
					
				} catch (Exception e) {
					return null;
				}
				
				checkAndFixColumns();
			}
			
			String where = VaccineDatabaseHelper.COLUMN_BABY_OID + " = ?";
			where += " AND " + VaccineDatabaseHelper.COLUMN_VACCINE_LIST_ID + " = ?";
			where += " AND " + VaccineDatabaseHelper.COLUMN_DELETED + " = " + 0;			// column deleted는 '삭제됨'의 의미를 가진다.  가져오기 제외.
			
			String[] whereArgs = {(babyKey != null ? babyKey : "no id - " + System.currentTimeMillis()), vaccine_listId};
			String orderBy = VaccineDatabaseHelper.COLUMN_SHOT_MILLIS + " ASC";
			
			c = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, orderBy);
			
		}	// end of sync db
		
		return c;
	}
	
	
	/**
	 * Returns dirty rows for one baby across all lists, newest _id first; rows marked deleted are
	 * included. Example: limit 20 adds LIMIT 20, while limit 0 or below leaves the clause null,
	 * which means no limit. The caller closes the cursor.
	 */
	public Cursor getCursorOfDirtyItems(String babyKey, int limit) {

		Cursor c = null;
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return null;
				}
				
				checkAndFixColumns();
			}
			
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " = 1";
			String[] whereArgs = {(babyKey != null ? babyKey : "no id - " + System.currentTimeMillis())};
			String orderBy = COLUMN_KEY_ID + " DESC";
			
			String limitClause = null;
			
			if (limit > 0) {
				limitClause = Integer.toString(limit);
			}
			
			c = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, orderBy, limitClause);
			
			
			
		}	// end of sync db
		
		return c;
	}
	
	/**
	 * Reads the first live row for the four keys with a DISTINCT query and turns it into a record
	 * with getVaccineItem(Cursor). Returns null when nothing matches or no cursor comes back, and
	 * closes the cursor on every path that opened one.
	 */
	public VaccineRecordItem getVaccineItem(String baby_oid, String vaccine_listId, String vaccine_id, int index) {

		VaccineRecordItem item = null;
		
		synchronized (EvvoLin.dbLock) {
			
			if (mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			
			
			String where = COLUMN_BABY_OID + " = ?"
					+ " AND " + COLUMN_VACCINE_LIST_ID + " = ?"
					+ " AND " + COLUMN_VACCINE_ID + " = ?" 
					+ " AND " + COLUMN_INDEX + " = ?"
					+ " AND " + COLUMN_DELETED + " = ?";			// column deleted는 '삭제됨'의 의미를 가진다.  가져오기 제외.
			String[] whereArgs = new String[] {baby_oid, vaccine_listId, vaccine_id, Integer.toString(index), Integer.toString(0)};
			
			Cursor cursor = mDatabase.query(true, TABLE_NAME, null, where, whereArgs,
					null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					item = getVaccineItem(cursor);
				} else {
					cursor.close();
					return item;
				}
			} else {
				Log.e(TAG, "Cursor error!");
				return item;
			}
			cursor.close();
		}	// end of sync db
		
		return item;
	}
	
	
	/**
	 * Inserts many records in one transaction through one compiled statement, storing each with
	 * deleted 0 and dirty 0. A null or empty list returns true without opening the database. A
	 * RuntimeException is logged and returns false, and because setTransactionSuccessful was not
	 * reached, the rows inserted so far are rolled back.
	 */
	public boolean bulkInsert(ArrayList<VaccineRecordItem> insertList) {
		
		SQLiteDatabase db = null;
		
		try {
			if (insertList == null || insertList.size() <= 0) {
				return true;
			}
			
			db = getWritableDatabase();
			
			// Takes the table's real column list from an unfiltered query, so the INSERT names
			// exactly the columns that exist.
			Cursor tempCursor = db.query(TABLE_NAME, null, null, null, null, null, null);
			
			String[] columnNames = tempCursor.getColumnNames();
			tempCursor.close();
			if (columnNames == null || columnNames.length == 0) {
				Log.e(TAG, "cannot get columnNames!");
				return false;
			}
			
			String columns = "";
			String values = "";
			
			// Starts at 1 to skip _id, so SQLite assigns it. Example: a table with 12 columns
			// gives 11 names and 11 placeholders.
			for (int i = 1; i < columnNames.length; i++) {
				
				if (i > 1) {
					columns += ", ";
					values += ", ";
				}
				
				columns += columnNames[i];
				values += "?";
			}
			
			db.beginTransaction();
			SQLiteStatement statement = db.compileStatement("INSERT INTO " + TABLE_NAME + " (" + columns + ")  values(" + values + ")");
			
			for (VaccineRecordItem item : insertList) {
				// Bind positions follow DATABASE_CREATE order after _id. bindString throws on
				// null, so a null baby id, vaccine id, status or list id aborts the whole batch; a
				// null memo is stored as an empty string instead.
				statement.bindString(1, item.getBaby_oid());
				statement.bindString(2, item.getVaccine_id());
				statement.bindLong(3, item.getIndex());
				statement.bindLong(4, item.getMillis());
				statement.bindLong(5, item.getAlarmMillis());
				statement.bindString(6, item.getStatus());
				statement.bindString(7, (item.getMemo() != null ? item.getMemo() : ""));
				statement.bindLong(8, item.getUpdatedAt());
				statement.bindLong(9, 0);						// deleted 를 0으로 setting
				statement.bindLong(10, 0);						// dirty 를 0으로 setting
				statement.bindString(11, item.getVaccine_listId());
				
				// All 11 bindings are set again on every pass, so no value carries over from the
				// previous item.
				statement.execute();
			}
			
			statement.close();
			
			db.setTransactionSuccessful();
			
			
		} catch(RuntimeException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
			
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		
		return true;
	}
	
	
	// update the dirty flag of the item
	public boolean updateDirty(String baby_oid, String vaccine_listId, String vaccine_id, int index, int dirty) {
		
		// Sets dirty on every row with the four keys, whether deleted or not, and reports whether
		// any row changed. The index is bound as text, and SQLite's integer affinity on that
		// column lets it still match stored integers.
		boolean ret = false;
		
		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = getWritableDb();
			}
			
			ContentValues values = new ContentValues();
			values.put(VaccineDatabaseHelper.COLUMN_DIRTY, dirty);
			
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_VACCINE_LIST_ID + " =? AND " + COLUMN_VACCINE_ID + " =? AND " + COLUMN_INDEX + " =?";
			String[] whereArgs = new String[] {baby_oid, vaccine_listId, vaccine_id, Long.toString(index)};
			
			int r = mDatabase.update(TABLE_NAME, values, where, whereArgs);
			
			ret = (r > 0);
		}
		
		return ret;
	}
	
	
	public SQLiteDatabase getReadableDb() {
		
		return this.getReadableDatabase();
	}
	
	
	/**
	 * The methods that catch open failures use this wrapper; the first call runs onCreate or
	 * onUpgrade as needed.
	 */
	public SQLiteDatabase getWritableDb() {
		
		return this.getWritableDatabase();
	}
	
	/**
	 * Maps the cursor's current row to a record, so the caller must already have moved it onto a
	 * row. Returns null only for a null cursor. Columns are looked up by name, so their order in
	 * the query does not matter, but each one must be present. The deleted column is not read.
	 */
	public VaccineRecordItem getVaccineItem(Cursor c) {
		
		VaccineRecordItem item = null;
		
		if (c == null) {
			return item;
		}
		
		item = new VaccineRecordItem();
		
		
		long id = c.getLong(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_KEY_ID));
		String oid = c.getString(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_BABY_OID));
		String vaccine_id = c.getString(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_VACCINE_ID));
		int index = c.getInt(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_INDEX));
		
		long millis = c.getLong(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_SHOT_MILLIS));
		long alarmMillis = c.getLong(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_ALARM_MILLIS));
		
		String status = c.getString(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_STATUS));
		
		String memo = c.getString(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_MEMO));
		
		long updatedAt = c.getLong(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_UPDATED_AT));
		int dirty = c.getInt(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_DIRTY));
		
		String vaccine_listId = c.getString(c.getColumnIndex(VaccineDatabaseHelper.COLUMN_VACCINE_LIST_ID));
		
		item.setData(id, oid, vaccine_listId, vaccine_id, index, status, memo, millis, alarmMillis, updatedAt, dirty);
		
		return item;
	}
	
	
	/**
	 * Converts a 1-based age in days into an ISO 8601 date by adding ageDay - 1 days to a copy of
	 * the birthday calendar, so the calendar from BackendUtil itself is not shifted. Example:
	 * ageDay 1 gives the birthday and ageDay 30 gives 29 days later. Returns an empty string when
	 * no birthday is set or ageDay is 0 or below.
	 */
	private String getDateIso8601StringByAgeDay(int ageDay) {
		
		String iso8601String = "";
		
		Calendar birthdayCal = BackendUtil.getBirthdayCalendar();
	    
	    if (birthdayCal != null && ageDay > 0) {		// ageDay: 1 based 
	    	Calendar calendar = (Calendar)birthdayCal.clone();
	    	
	    	calendar.add(Calendar.DATE, ageDay - 1);
	    	
	    	iso8601String = BackendUtil.getISO8601StringFromDate(calendar.getTimeInMillis());
	    }
		
		return iso8601String;
	}
	
	
	
}
