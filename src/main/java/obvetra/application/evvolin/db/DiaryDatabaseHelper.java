/*
 * Keeps a local SQLite store of growth-diary records in two tables with identical schemas: the
 * main diary table and a pattern-mode table. getInstance hands out one process-wide helper. That
 * helper holds one shared connection in mDatabase, and most public methods reopen it lazily while
 * holding EvvoLin.dbLock. Rows arrive through importLegacyDatabase (which reads the older growth
 * database, wipes both tables and bulk-inserts), bulkInsert, insertEvent and updateEvent. They
 * leave through cursor adapters, a dirty-row cursor and lookups by diary id or row id, which
 * rebuild DiaryRecordItem objects via getDiaryRecordItem. The dirty and deleted columns carry
 * per-row sync state, and queries are scoped by baby oid, with a placeholder built from the
 * current time used whenever that id is null.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.DiaryRecordItem;

/**
 * DB Helper for New Diary Database.
 */
public class DiaryDatabaseHelper extends SQLiteOpenHelper{
	public static final String TAG = "DiaryDatabaseHelper";

	/**
	 * Created on first getInstance call and kept for the life of the process.
	 */
	private static DiaryDatabaseHelper sInstance = null;
	/**
	 * Application context from the first getInstance call; shared statically and used for shared
	 * preferences, the legacy helper, the adapters and the formatted height, weight and head
	 * strings.
	 */
	private static Context mCtx;
	/**
	 * Shared connection reused across calls. SQLiteOpenHelper caches the database it hands out, so
	 * a close through any handle it returned (as in touch) also closes this one; that is why
	 * callers check isOpen before use.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Passed to SQLiteOpenHelper; onUpgrade only logs, so raising this number alone changes no
	 * schema.
	 */
	public static final int DB_VERSION = 1;
	public static final String DATABASE_NAME = "diary_record.db";
	public static final String TABLE_NAME = "diary_table";
	public static final String PATTERN_MODE_TABLE_NAME = "pattern_mode_diary_table";

	public static final String COLUMN_KEY_ID = "_id";
	public static final String COLUMN_HEIGHT = "height";
	public static final String COLUMN_HEAD = "head";
	public static final String COLUMN_WEIGHT = "weight";
	public static final String COLUMN_HEAD_BIND = "head_str";
	public static final String COLUMN_HEIGHT_BIND = "height_str";
	public static final String COLUMN_WEIGHT_BIND = "weight_str";
	public static final String COLUMN_GROWTH = "growth";
	public static final String COLUMN_HEIGHT_UNIT = "height_unit";
	public static final String COLUMN_WEIGHT_UNIT = "weight_unit";
	public static final String COLUMN_HEAD_SIZE_UNIT = "head_size_unit";
	public static final String COLUMN_DIARY_ID = "diary_id";
	public static final String COLUMN_BABY_OID = "baby_oid";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_DATE_MILLIS = "date_millis";
	public static final String COLUMN_IMAGE_ID = "image_id";
	public static final String COLUMN_IMAGE_NUM = "image_num";
	public static final String COLUMN_IMAGES = "images";
	public static final String COLUMN_SHARE_TYPE = "share_type";
	public static final String COLUMN_SHARED_SCOPE = "shared_scope";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_DIRTY = "dirty";
	public static final String COLUMN_UPDATED_AT = "updated_at";

	public static final String KEY_WEIGHT_UNIT_KG = "kg";
	public static final String KEY_WEIGHT_UNIT_LB = "lb";
	public static final String KEY_LENGTH_UNIT_CM = "cm";
	public static final String KEY_LENGTH_UNIT_INCH = "in";
	/**
	 * Stored as image_num for rows converted from the legacy database, whose image_id then holds
	 * the name of an exported image file.
	 */
	public static final int IMAGE_NUM_FOR_CONVERTED_DIARY = -100;

	/**
	 * In-memory count returned by getActionCount; it starts at 0 for each new instance and changes
	 * only through setActionCount.
	 */
	private long mCurrentCount = 0;

	/**
	 * Builds the schema shared by both tables. Column order matters: bulkInsert reads the column
	 * names back from the table and binds values by position, so adding, removing or reordering a
	 * column here needs the same change in bulkInsert's bind sequence. Dirty defaults to 1 and
	 * deleted to 0 for inserts that omit them.
	 */
	private String getSqlForCreateDatabase(String tableName) {
		return "CREATE TABLE if not exists " + tableName + " ("
			+ COLUMN_KEY_ID + " integer primary key, "
			+ COLUMN_HEIGHT + " integer, "
			+ COLUMN_HEIGHT_BIND + " text, "
			+ COLUMN_HEIGHT_UNIT + " text, "
			+ COLUMN_WEIGHT + " integer, "
			+ COLUMN_WEIGHT_BIND + " text, " 
			+ COLUMN_WEIGHT_UNIT + " text, "
			+ COLUMN_HEAD + " integer, "
			+ COLUMN_HEAD_BIND + " text, "
			+ COLUMN_HEAD_SIZE_UNIT + " text, "
			+ COLUMN_GROWTH + " text, " 
			+ COLUMN_DIARY_ID + " text,"
			+ COLUMN_BABY_OID + " text,"
			+ COLUMN_DATE + " text,"	//	date in string 
			+ COLUMN_DATE_MILLIS + " integer,"	// date in millis
			+ COLUMN_IMAGE_ID + " text,"
			+ COLUMN_IMAGE_NUM + " integer,"
			+ COLUMN_IMAGES + " text,"	// Images information.
			+ COLUMN_SHARED_SCOPE + " text,"
			+ COLUMN_SHARE_TYPE + " text,"
			+ COLUMN_UPDATED_AT +" integer," //last modified date
			+ COLUMN_DELETED + " integer default 0,"
			+ COLUMN_DIRTY + " integer default 1"
		+ ");"
		;
	}
	
	/**
	 * Returns false only when opening the connection fails; any failure in the final create step
	 * is swallowed, so true does not prove the tables exist.
	 */
	public boolean createDatabase(boolean isDrop) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
					checkAndFixColumns();
				} catch(Exception e) {
					return false;
				}
			}
			// dropTable already recreates both tables, so the create below is then a no-op thanks
			// to IF NOT EXISTS.
			if(isDrop) {
				dropTable();
			}
			try {
				//Create database
				createDatabase(mDatabase);
			} catch(Exception e) {
			}
			return true;
		}
	}
	
	/**
	 * Opens a connection, creates any missing table and closes it. Because the helper caches the
	 * database, this close also closes mDatabase, and the next locked method reopens it.
	 */
	public boolean touch() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			createDatabase(db);
		} catch(Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		} finally {
			if(db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * Maps an age in days to an ISO-8601 date, counting the birthday as day 1. Example: birthday
	 * on the 10th and age 3 gives the 12th (10 + 3 - 1). A missing birthday or an age of 0 or less
	 * yields an empty string.
	 */
	private String getDateIso8601StringByAgeDay(int age) {
		Calendar birthdayCalendar = BackendUtil.getBirthdayCalendar();
		String dateStr = "";
		if(birthdayCalendar != null && age > 0) {
			// Cloned so adding days does not move the shared birthday calendar.
			Calendar cal = (Calendar)birthdayCalendar.clone();
			cal.add(Calendar.DAY_OF_MONTH, age - 1);
			dateStr = BackendUtil.getISO8601StringFromDate(cal.getTimeInMillis());
		}
		return dateStr;
	}

	/**
	 * Copies every legacy row into the main table, replacing whatever both tables held. Returns
	 * false if the legacy database or the birthday is unavailable, otherwise the bulk insert's
	 * outcome; an empty legacy table counts as success.
	 */
	public boolean importLegacyDatabase() {
		synchronized (EvvoLin.dbLock) {
			GrowthDBOpenHelper legacyDbHelper = GrowthDBOpenHelper.getInstance(mCtx);
			SQLiteDatabase legacyDatabase = legacyDbHelper.getReadableDatabase();
			int count = 0;
			if(legacyDatabase != null) {
				Calendar birthdayCal = BackendUtil.getBirthdayCalendar();
				final int  birthBaseDay = SettingsUtil.getInstance().getBirthBaseDayInt();
				// Checked before dropTable, so this early return leaves the existing diary data in
				// place.
				if(birthdayCal == null) {
					Log.e(TAG, "cannot get BirthdayCalendar from SettingsUtil");
					return false;
				}

				//delete current content.
				dropTable();

				String babyId = BabyListManager.getInstance().getCurrentBabyId();
				//Get cursor;
				String queryString = "SELECT * FROM " + legacyDbHelper.getTableName();
				Cursor cursor = legacyDatabase.rawQuery(queryString, null);
				// Only reads happen inside this transaction, so ending it without marking success
				// discards nothing.
				legacyDatabase.beginTransaction();

				ArrayList<DiaryRecordItem> diaryItems = new ArrayList<DiaryRecordItem>();
				long startTime = System.currentTimeMillis();
				long endTime;
				//Build info from legacy SQLite data
				while(cursor.moveToNext()) {

					DiaryRecordItem item = new DiaryRecordItem();
					// getColumnIndex returns -1 for a missing column, so the legacy table must
					// have every column named in these reads.
					long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
					int days = cursor.getInt(cursor.getColumnIndex("days"));
					float height = cursor.getFloat(cursor.getColumnIndex("height"));
					float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
					// The legacy column num1 is read as the head measurement.
					float head = cursor.getFloat(cursor.getColumnIndex("num1"));
					String growth = cursor.getString(cursor.getColumnIndex("growth"));
					String heightUnit = cursor.getString(cursor.getColumnIndex("height_unit"));
					String weightUnit = cursor.getString(cursor.getColumnIndex("weight_unit"));
					String headSizeUnit = cursor.getString(cursor.getColumnIndex("head_size_unit"));
					byte[] blobImage = cursor.getBlob(cursor.getColumnIndex("image"));
					String dateStr = getDateIso8601StringByAgeDay(days);
					Log.d(TAG, "days = " + days + ", date = " + dateStr);

					Date date = BackendUtil.getDateFromISO8601String(dateStr);
					// Stays 0 when the derived date string cannot be parsed, for example when days
					// is 0 or less and the string is empty.
					long dateMillis = 0;
					if(date != null) {
						dateMillis = date.getTime();
					}
					item.setData(
						days
						, dateMillis
						, birthBaseDay
						, height
						, weight
						, head
						, growth
						, heightUnit
						, weightUnit
						, headSizeUnit
						, null);
					// The legacy _id is kept on the item but bulkInsert does not bind _id, so
					// inserted rows get fresh row ids; the old id survives only in the exported
					// image filename.
					item.setId(rowId);
					// An empty diary id with dirty set to 1 puts the row among those returned by
					// getCursorOfDirtyItems.
					item.setDiaryId("");
					item.setBabyOid(babyId);
					item.setDate(getDateIso8601StringByAgeDay(days));
					item.setSharedScope("family");
					item.setShareType("B");
					item.setUpdatedAt(System.currentTimeMillis());
					item.setDirty(1);
					// Rows without a blob keep the item's default image fields; rows with one get
					// the image written to a file and the sentinel image number.
					if(blobImage != null) {
						String filename = GrowthDBOpenHelper.getFilenameForImageExport(days, rowId);
						//Export blob image
						GrowthDBOpenHelper.exportImageFile(blobImage, filename);
						item.setImageId(filename);
						item.setImageNum(IMAGE_NUM_FOR_CONVERTED_DIARY);
					}
					item.setImages(null);
					diaryItems.add(item);
					count++;
				}
				legacyDatabase.endTransaction();
				cursor.close();
				endTime = System.currentTimeMillis();
				Log.d(TAG, "Read finished! count = " + count + ", time=" + (endTime - startTime));

				startTime = System.currentTimeMillis();
				// The empty-list check is needed because bulkInsert itself returns false for an
				// empty list.
				boolean inserted = diaryItems.isEmpty() || bulkInsert(diaryItems);
				endTime = System.currentTimeMillis();
				Log.d(TAG, "BulkInsert finished ! count = " + count + ", time=" + (endTime - startTime));
				return inserted;
			} else {
				Log.e(TAG, "legacyDatabase is null");
			}
		}
		return false;
	}

	private DiaryDatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DB_VERSION);
		mCtx = ctx;
	}
	
	/**
	 * Synchronized so concurrent first calls build a single instance. Only the first caller's
	 * context is used, and it is reduced to the application context before being stored
	 * statically.
	 */
	public static synchronized DiaryDatabaseHelper getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new DiaryDatabaseHelper(ctx.getApplicationContext());
		}
		return sInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createDatabase(db);
	}
	
	/**
	 * Leaves the schema untouched for any version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//Do nothing.
		Log.v(TAG, "onUpgrade: db=" + db.getPath() + ", oldVersion=" + oldVersion + ", newVersion=" + newVersion);
	}
	
	/**
	 * Both tables get the identical schema; IF NOT EXISTS makes repeated calls harmless.
	 */
	private void createDatabase(SQLiteDatabase db) {
		String createSql = getSqlForCreateDatabase(TABLE_NAME);
		Log.d(TAG, "Create SQL : " + createSql);
		db.execSQL(createSql);

		createSql = getSqlForCreateDatabase(PATTERN_MODE_TABLE_NAME);
		Log.d(TAG, "Create SQL : " + createSql);
		db.execSQL(createSql);
	}
	
	/**
	 * Both tables are dropped and recreated empty. This method takes no lock itself; the callers
	 * shown hold EvvoLin.dbLock. If either DROP throws, the tables are not recreated and false is
	 * returned.
	 */
	public boolean dropTable() {
		// Unlike the other reopen sites, opening here is outside any try, so an open failure
		// propagates to the caller.
		if(mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = this.getWritableDatabase();
		}
		boolean result = true;
		try {
			// DROP TABLE has no IF EXISTS, so a missing table throws. Recreation is then skipped
			// and false is returned; if the first drop throws, the pattern table is neither
			// dropped nor recreated.
			mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
			mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
			createDatabase(mDatabase);
		} catch(Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Rebuilds only the pattern-mode table empty; the main diary table is not touched. Returns
	 * false if the reopen or the drop fails.
	 */
	public boolean clearTableForPatterModeCache() {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
					checkAndFixColumns();
				} catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return false;
				}
			}
			boolean result = true;
			try {
				mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
				createDatabase(mDatabase);
			} catch(Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				result = false;
			}
			return result;
		}
	}
	
	public long getActionCount() {
		return mCurrentCount;
	}
	
		
	/**
	 * Updates the in-memory count and queues an asynchronous write of it to the app's shared
	 * preferences through apply.
	 */
	public void setActionCount(long currentCount) {
		mCurrentCount = currentCount;
		SharedPreferences prefs = mCtx.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE);
		prefs.edit().putLong("current_count", currentCount).apply();
	}
	
	/** Returns SQLiteDatabase of tables can be write/read. */
	public SQLiteDatabase getWritableDb() {
		// Returns the same cached connection that mDatabase holds, so closing the result also
		// closes mDatabase.
		return this.getWritableDatabase();
	}
	
	public SQLiteDatabase getReadableDb() {
		return this.getReadableDatabase();
	}

	/**
	 * Has no body, so the calls made after each reopen do nothing.
	 */
	public void checkAndFixColumns() {
	}
	
	//CAUTION: This method does NOT open/close DB.
	public boolean bulkInsert(ArrayList<DiaryRecordItem> items) {
		return bulkInsert(TABLE_NAME, items);
	}
	public boolean bulkInsertToPatternData(ArrayList<DiaryRecordItem> items) {
		return bulkInsert(PATTERN_MODE_TABLE_NAME, items);
	}
	//CAUTION: This method does NOT open/close DB.
	public boolean bulkInsert(String tableName, ArrayList<DiaryRecordItem> items) {
		// Null or empty input returns false without touching the database, so callers with nothing
		// to insert must treat false accordingly.
		if(items == null || items.size() == 0) {
			return false;
		}
		SQLiteDatabase db;
		String columns = "";
		String values = "";
		try {
			// This method takes no lock; callers that need exclusion must hold EvvoLin.dbLock, as
			// importLegacyDatabase does.
			db = this.getWritableDatabase();
			// Queries the table only to learn its column names in table order; the cursor is
			// closed right away.
			Cursor cursor = db.query(tableName, null, null, null, null, null, null);
			String[] columnNames = cursor.getColumnNames();
			cursor.close();
			if(columnNames == null || columnNames.length == 0) {
				Log.e(TAG, "cannot get columnNames!");
				return false;
			}
			// Index 0 is _id, left out so SQLite assigns row ids. With the current schema of 23
			// columns this yields 22 names and 22 placeholders, matching the 22 binds below.
			for(int i = 1; i < columnNames.length; i++) {
				//ignore columnName[0] because it is auto_incrementing ID column.
				if(i > 1) {
					columns += ", ";
					values += ", ";
				}
				columns += columnNames[i];
				values += "?";
			}
			Log.d(TAG, "columns = " + columns);
			Log.d(TAG, "values = " + values);
		} catch (RuntimeException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			Util.addExceptionLogForCrash(e);
			return false;
		}

		boolean result = true;
		// One transaction for the whole list: either every row is committed or, on any exception,
		// none is.
		db.beginTransaction();
		try {
				String sql = "INSERT INTO " + tableName + " (" + columns + ")  values(" + values + ")";
				SQLiteStatement insert = db.compileStatement(sql);
				int n = 1;
				for(DiaryRecordItem item : items) {
					// Binding restarts at index 1 for each item, and bind order must follow the
					// table's column order from getSqlForCreateDatabase.
					n = 1;
					insert.bindDouble(n++, item.getHeight());
					insert.bindString(n++, item.getStringHeight(mCtx));
					// Empty or null units fall back to cm for length and kg for weight.
					insert.bindString(n++, TextUtils.isEmpty(item.getHeightUnit()) ? KEY_LENGTH_UNIT_CM : item.getHeightUnit());
					insert.bindDouble(n++, item.getWeight());
					insert.bindString(n++, item.getStringWeight(mCtx));
					insert.bindString(n++, TextUtils.isEmpty(item.getWeightUnit()) ? KEY_WEIGHT_UNIT_KG : item.getWeightUnit());
					insert.bindDouble(n++, item.getHead());
					insert.bindString(n++, item.getStringHead(mCtx));
					insert.bindString(n++, TextUtils.isEmpty(item.getHeadSizeUnit()) ? KEY_LENGTH_UNIT_CM : item.getHeadSizeUnit());
					insert.bindString(n++, item.getGrowth() == null ? "" : item.getGrowth());
					insert.bindString(n++, item.getDiaryId() == null ? "" : item.getDiaryId());
					insert.bindString(n++, item.getBabyOid() == null ? "" : item.getBabyOid());
					// Unlike the other text fields this one has no null guard; bindString rejects
					// null with an exception, which rolls back the batch and makes the method
					// return false.
					insert.bindString(n++, item.getDate());
					insert.bindLong(n++, item.getDateMillis());
					insert.bindString(n++, item.getImageId() == null ? "" : item.getImageId());
					insert.bindLong(n++, item.getImageNum());
					insert.bindString(n++, item.getImages() == null ? "" : item.getImages());
					insert.bindString(n++, item.getSharedScope() == null ? "" : item.getSharedScope());
					insert.bindString(n++, item.getShareType() == null ? "" : item.getShareType());
					insert.bindLong(n++, item.getUpdatedAt());
					// Deleted is always 0 for bulk-inserted rows, while dirty is taken from each
					// item.
					insert.bindLong(n++, 0);
					insert.bindLong(n++, item.getDirty());
					insert.execute();
				}
				insert.close();
				// Reached only after every row executed; without it endTransaction would roll
				// everything back.
				db.setTransactionSuccessful();
			} catch(RuntimeException e) {
				Util.addExceptionLogForCrash(e);
				result = false;
			} finally {
				if (db.isOpen()) {
					db.endTransaction();
				}
			}
		return result;
	}

	/**
	 * Adds one row with deleted and dirty both 0 and returns the new row id, or -1 if SQLite
	 * rejects the insert. Unlike bulkInsert, null fields go in as null and units get no defaults.
	 */
	public long insertEvent(DiaryRecordItem item) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = this.getWritableDatabase();
			}
			ContentValues newValues = new ContentValues();
			newValues.put(COLUMN_HEIGHT, item.getHeight());
			newValues.put(COLUMN_HEIGHT_BIND, item.getStringHeight(mCtx));
			newValues.put(COLUMN_WEIGHT, item.getWeight());
			newValues.put(COLUMN_WEIGHT_BIND, item.getStringWeight(mCtx));
			newValues.put(COLUMN_HEAD, item.getHead());
			newValues.put(COLUMN_HEAD_BIND, item.getStringHead(mCtx));
			newValues.put(COLUMN_GROWTH, item.getGrowth());
			newValues.put(COLUMN_HEIGHT_UNIT, item.getHeightUnit());
			newValues.put(COLUMN_WEIGHT_UNIT, item.getWeightUnit());
			newValues.put(COLUMN_HEAD_SIZE_UNIT, item.getHeadSizeUnit());
			newValues.put(COLUMN_DIARY_ID, item.getDiaryId());
			newValues.put(COLUMN_BABY_OID, item.getBabyOid());
			newValues.put(COLUMN_DATE, item.getDate());
			newValues.put(COLUMN_DATE_MILLIS, item.getDateMillis());
			newValues.put(COLUMN_SHARED_SCOPE, item.getSharedScope());
			newValues.put(COLUMN_IMAGE_ID, item.getImageId());
			newValues.put(COLUMN_IMAGE_NUM, item.getImageNum());
			newValues.put(COLUMN_IMAGES, item.getImages());
			newValues.put(COLUMN_SHARE_TYPE, item.getShareType());
			newValues.put(COLUMN_DELETED, 0);
			newValues.put(COLUMN_DIRTY, 0);
			newValues.put(COLUMN_UPDATED_AT, item.getUpdatedAt());

			Log.d(TAG, "insertEvent() diaryId = " + item.getDiaryId() + ", imageId = " + item.getImageId());
			return mDatabase.insert(TABLE_NAME, null, newValues);
		}
	}
	
	public long updateEvent(DiaryRecordItem item) {
		return updateEvent(TABLE_NAME, item);
	}
	public long updateEventToPatternData(DiaryRecordItem item) {
		return updateEvent(PATTERN_MODE_TABLE_NAME, item);
	}
	/**
	 * Rewrites every data column of the row whose _id equals the item's row id and returns how
	 * many rows changed, 0 when none match. The diary id is left as is (setDiaryIdAndDirty changes
	 * it), deleted is reset to 0 and dirty comes from the item.
	 */
	public long updateEvent(String table, DiaryRecordItem item) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = this.getWritableDatabase();
			}
			ContentValues updateValues = new ContentValues();
			updateValues.put(COLUMN_HEIGHT, item.getHeight());
			updateValues.put(COLUMN_HEIGHT_BIND, item.getStringHeight(mCtx));
			updateValues.put(COLUMN_WEIGHT, item.getWeight());
			updateValues.put(COLUMN_WEIGHT_BIND, item.getStringWeight(mCtx));
			updateValues.put(COLUMN_HEAD, item.getHead());
			updateValues.put(COLUMN_HEAD_BIND, item.getStringHead(mCtx));
			updateValues.put(COLUMN_GROWTH, item.getGrowth());
			updateValues.put(COLUMN_HEIGHT_UNIT, item.getHeightUnit());
			updateValues.put(COLUMN_WEIGHT_UNIT, item.getWeightUnit());
			updateValues.put(COLUMN_HEAD_SIZE_UNIT, item.getHeadSizeUnit());
			updateValues.put(COLUMN_BABY_OID, item.getBabyOid());
			updateValues.put(COLUMN_DATE, item.getDate());
			updateValues.put(COLUMN_DATE_MILLIS, item.getDateMillis());
			updateValues.put(COLUMN_SHARED_SCOPE, item.getSharedScope());
			updateValues.put(COLUMN_IMAGE_ID, item.getImageId());
			updateValues.put(COLUMN_IMAGE_NUM, item.getImageNum());
			updateValues.put(COLUMN_IMAGES, item.getImages());
			updateValues.put(COLUMN_SHARE_TYPE, item.getShareType());
			updateValues.put(COLUMN_DELETED, 0);
			updateValues.put(COLUMN_DIRTY, item.getDirty());
			updateValues.put(COLUMN_UPDATED_AT, item.getUpdatedAt());

			String where = COLUMN_KEY_ID + " = ?";
			String whereArgs[] = {Long.toString(item.getRowId())};
			return mDatabase.update(table, updateValues, where, whereArgs);
		}
	}

	/**
	 * Records a diary id and dirty flag on one row of the main table; true only if a row with that
	 * _id existed.
	 */
	public boolean setDiaryIdAndDirty(long rowId, String diaryId, int dirty) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = this.getWritableDb();
			}
			ContentValues values = new ContentValues();
			values.put(COLUMN_DIARY_ID, diaryId);
			values.put(COLUMN_DIRTY, dirty);
			String[] whereArgs = {Long.toString(rowId)};
			String where = COLUMN_KEY_ID + " = ?";
			boolean result = false;
			int count = mDatabase.update(TABLE_NAME, values, where, whereArgs);
			if(count > 0) {
				result = true;
			}
			return result;
		}
	}

	public boolean deleteEvent(long rowId) {
		return deleteEvent(TABLE_NAME, rowId);
	}
	public boolean deleteEventToPatternData(long rowId) {
		return deleteEvent(PATTERN_MODE_TABLE_NAME, rowId);
	}
	/**
	 * The row is physically removed. Returns true when at least one row matched the _id, false
	 * otherwise.
	 */
	public boolean deleteEvent(String table, long rowId) {
		Log.d(TAG, "deleteEvent: rowId=" + rowId);
		synchronized (EvvoLin.dbLock) {
			boolean result = true;
			if(mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = this.getWritableDatabase();
			}
			ContentValues values = new ContentValues();
			values.put(COLUMN_DELETED, 1);
			values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());
			values.put(COLUMN_DIRTY, 1);
			String whereArgs[] = {Long.toString(rowId)};
			String where = COLUMN_KEY_ID + " = ?";
			//Real delete from table
			int c = mDatabase.delete(table, where, whereArgs);
			if(c <= 0) {
				result = false;
			}
			return result;
		}
	}

	/** Not supported; always returns -1. */
	public int deleteOldEvent(long targetDate) {
		synchronized (EvvoLin.dbLock) {
			return -1;
		}
	}
	
	/**
	 * Removes the current baby's rows whose dirty flag is not 1 and returns how many went, or -1
	 * if the database cannot be opened.
	 */
	public int deleteSyncedItems() {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return -1;
				}
			}
			String currentId = BabyListManager.getInstance().getCurrentBabyId();
			if(currentId == null) {
				currentId = "no id - " + System.currentTimeMillis();
			}
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " != 1";
			String[] whereArgs = {currentId};
			return mDatabase.delete(TABLE_NAME, where, whereArgs);
		}
	}

	/**
	 * Deletes pattern-mode rows for one baby whose date_millis lies in the inclusive range.
	 * Example: start 1000 and end 2000 removes rows at 1000, 1500 and 2000 but not 2001. Returns
	 * the count, or -1 if opening fails.
	 */
	public int deletePatternModeCacheByPeriod(String babyOid, long startMilli, long endMilli) {
		synchronized (EvvoLin.dbLock) {
			// The formatter only serves the log line below.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Date startDate = new Date(startMilli);
			Date endDate = new Date(endMilli);
			Log.d(TAG, "deletePatternModeCacheByPeriod-startMilli:" + startMilli + ", endMilli:" + endMilli);
			Log.d(TAG, "deletePatternModeCacheByPeriod-start:" + dateFormat.format(startDate) + ", endMilli:" + dateFormat.format(endDate));
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return -1;
				}
			}
			if(babyOid == null) {
				babyOid = "no id - " + System.currentTimeMillis();
			}
			String where = COLUMN_BABY_OID + " = ? AND "
					+ COLUMN_DATE_MILLIS + " >= ? AND "
					+ COLUMN_DATE_MILLIS + " <= ?";
			String[] whereArgs = {babyOid
					, Long.toString(startMilli)
					, Long.toString(endMilli)};
			return mDatabase.delete(PATTERN_MODE_TABLE_NAME, where, whereArgs);
		}
	}

	/**
	 * Returns the current baby's dirty rows, highest row id first, including rows marked deleted.
	 * A count of 0 or less means no limit. The caller owns the cursor and must close it; null
	 * means the database could not be opened.
	 */
	public Cursor getCursorOfDirtyItems(int count) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
					checkAndFixColumns();
				} catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return null;
				}
			}
			String currentId = BabyListManager.getInstance().getCurrentBabyId();
			if(currentId == null) {
				currentId = "no id - " + System.currentTimeMillis();
			}
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " = 1";
			String[] whereArgs = {currentId};
			String limit = null;
			if(count > 0) {
				limit = Integer.toString(count);
			}
			Cursor cursor = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN_KEY_ID + " DESC", limit);
			return cursor;
		}
	}
	
	public boolean isExist(String currentBabyId, String diaryId) {
		return isExist(currentBabyId, TABLE_NAME, diaryId);
	}
	public boolean isExistInPatternData(String currentBabyId, String diaryId) {
		return isExist(currentBabyId, PATTERN_MODE_TABLE_NAME, diaryId);
	}
	/**
	 * True when at least one row matches both the baby oid and the diary id. The cursor is closed
	 * in the finally block on every path, and an IllegalStateException from the cursor counts as
	 * not found.
	 */
	public boolean isExist(String currentBabyId, String table, String diaryId) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch(Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return false;
				}
			}
			if(currentBabyId == null) {
				currentBabyId = "no id - " + System.currentTimeMillis();
			}
			String[] whereArgs = {currentBabyId , diaryId};
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIARY_ID + " = ?";
			
			Cursor cursor = mDatabase.query(table, null, where, whereArgs, null, null, COLUMN_KEY_ID+" DESC");
			if(cursor != null) {
				try {
					int cnt = cursor.getCount();
					if(cnt > 0) {
						return true;
					}
				} catch(IllegalStateException e) {
					return false;
				} finally {
					cursor.close();
				}
			}
			return false;
		}
	}
	
	/**
	 * Builds a list adapter over the baby's non-deleted rows, newest date first. The cursor stays
	 * open under the adapter, which owns it from here; null means the database could not be
	 * opened.
	 */
	public CursorAdapter getCursorAdapter(String currentBabyId) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
					checkAndFixColumns();
				} catch(Exception e) {
					return null;
				}
			}

			Log.d(TAG, "currentBabyId = " + currentBabyId);
			if(currentBabyId == null) {
				currentBabyId = "no id - " + System.currentTimeMillis();
			}
			String[] whereArgs = {currentBabyId};
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
			Cursor cursor = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN_DATE_MILLIS+" DESC");
			// TABLE_COLUMN and TABLE_COL_ID pair up by position, one column per view.
			CursorAdapter cursorAdapter = new SimpleCursorAdapter(mCtx, R.layout.list_item_growth, cursor, TABLE_COLUMN, TABLE_COL_ID);
			return cursorAdapter;
		}
	}

	/**
	 * Same as getCursorAdapter but on the pattern-mode table; a positive tillWhen adds an
	 * inclusive upper bound on date_millis.
	 */
	public CursorAdapter getCursorAdapterFromPatternData(String currentBabyId, long tillWhen) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
					checkAndFixColumns();
				} catch(Exception e) {
					return null;
				}
			}

			Log.d(TAG, "currentBabyId = " + currentBabyId);
			if(currentBabyId == null) {
				currentBabyId = "no id - " + System.currentTimeMillis();
			}
			String[] whereArgs = {currentBabyId};
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
			if(tillWhen > 0) {
				where = where + " AND " + COLUMN_DATE_MILLIS + " <= ?";
				String[] whereArgs2 = {currentBabyId, Long.toString(tillWhen)};
				whereArgs = whereArgs2;
			}
			Cursor cursor = mDatabase.query(PATTERN_MODE_TABLE_NAME, null, where, whereArgs, null, null, COLUMN_DATE_MILLIS+" DESC");
			CursorAdapter cursorAdapter = new SimpleCursorAdapter(mCtx, R.layout.list_item_growth, cursor, TABLE_COLUMN, TABLE_COL_ID);
			return cursorAdapter;
		}
	}

	/**
	 * Picks the filter from which bounds are positive. Example: start 1000 with end 0 keeps rows
	 * at 1000 or later and applies no upper bound. A bound of 0 or less is ignored, and both
	 * bounds are inclusive.
	 */
	public CursorAdapter getCursorAdapterFromPatternData(String currentBabyId, long startTime, long endTime) {
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDatabase();
					checkAndFixColumns();
				} catch(Exception e) {
					return null;
				}
			}

			Log.d(TAG, "currentBabyId = " + currentBabyId);
			if(currentBabyId == null) {
				currentBabyId = "no id - " + System.currentTimeMillis();
			}
			String[] whereArgs;
			String where;
			if(startTime > 0 && endTime > 0) {
				where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_DATE_MILLIS + " >= ? AND " + COLUMN_DATE_MILLIS + " <= ?";
				whereArgs = new String[]{currentBabyId, Long.toString(startTime), Long.toString(endTime)};
			} else if(startTime > 0) {
				where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_DATE_MILLIS + " >= ?";
				whereArgs = new String[]{currentBabyId, Long.toString(startTime)};
			} else if(endTime > 0) {
				where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_DATE_MILLIS + " <= ?";
				whereArgs = new String[]{currentBabyId, Long.toString(endTime)};
			} else {
				String[] whereArgs1 = {currentBabyId};
				where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
				whereArgs = whereArgs1;
			}
			Cursor cursor = mDatabase.query(PATTERN_MODE_TABLE_NAME, null, where, whereArgs, null, null, COLUMN_DATE_MILLIS+" DESC");
			CursorAdapter cursorAdapter = new SimpleCursorAdapter(mCtx, R.layout.list_item_growth, cursor, TABLE_COLUMN, TABLE_COL_ID);
			return cursorAdapter;
		}
	}

	/**
	 * Reads the row at the cursor's current position without moving or closing the cursor, so the
	 * caller must position it first. Days is passed to setData as -1 and the birth base day is
	 * read from settings.
	 */
	public DiaryRecordItem getDiaryRecordItem(Cursor cursor) {
		if(cursor == null) {
			return null;
		}
		DiaryRecordItem editItem = new DiaryRecordItem();
		long rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_KEY_ID));
		float height = cursor.getFloat(cursor.getColumnIndex(COLUMN_HEIGHT));
		float weight = cursor.getFloat(cursor.getColumnIndex(COLUMN_WEIGHT));
		float head = cursor.getFloat(cursor.getColumnIndex(COLUMN_HEAD));
		String growth = cursor.getString(cursor.getColumnIndex(COLUMN_GROWTH));
		String heightUnit = cursor.getString(cursor.getColumnIndex(COLUMN_HEIGHT_UNIT));
		String weightUnit = cursor.getString(cursor.getColumnIndex(COLUMN_WEIGHT_UNIT));
		String headSizeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_HEAD_SIZE_UNIT));
		String oid = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
		String diaryId = cursor.getString(cursor.getColumnIndex(COLUMN_DIARY_ID));
		String date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
		long dateMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_MILLIS));
		String scopedId = cursor.getString(cursor.getColumnIndex(COLUMN_SHARED_SCOPE));
		String imageId = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_ID));
		int imageNum = cursor.getInt(cursor.getColumnIndex(COLUMN_IMAGE_NUM));
		String images = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGES));
		String shareType = cursor.getString(cursor.getColumnIndex(COLUMN_SHARE_TYPE));
		long updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
		int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRTY));

		final int  birthBaseDay = SettingsUtil.getInstance().getBirthBaseDayInt();

		editItem.setData(
				-1,
				dateMillis,
				birthBaseDay,
				height,
				weight,
				head,
				growth,
				heightUnit,
				weightUnit,
				headSizeUnit,
				null);
		editItem.setId(rowId);
		editItem.setDiaryId(diaryId);
		editItem.setBabyOid(oid);
		editItem.setDate(date);
		editItem.setSharedScope(scopedId);
		editItem.setImageId(imageId);
		editItem.setImageNum(imageNum);
		editItem.setImages(images);
		editItem.setShareType(shareType);
		editItem.setUpdatedAt(updatedAt);
		editItem.setDirty(dirty);

		return editItem;
	}

	public DiaryRecordItem getEventData(String currentBabyId, String diaryId) {
		return getEventData(currentBabyId, TABLE_NAME, diaryId);
	}
	public DiaryRecordItem getEventDataFromPatternData(String currentBabyId, String diaryId) {
		return getEventData(currentBabyId, PATTERN_MODE_TABLE_NAME, diaryId);
	}
	/**
	 * Never returns null: a null diary id or no matching row yields a fresh, empty
	 * DiaryRecordItem, so callers must tell that apart from a real record. When several rows
	 * match, only the first one is read.
	 */
	public DiaryRecordItem getEventData(String currentBabyId, String table, String diaryId) {
		DiaryRecordItem editItem = new DiaryRecordItem();
		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = this.getWritableDatabase();
			}
			if(currentBabyId == null) {
				currentBabyId = "no id - " + System.currentTimeMillis();
			}
			if(diaryId == null) {
				return editItem;
			}
			String[] whereArgs = {currentBabyId, diaryId};
			String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIARY_ID + " =?";
			Cursor cursor = mDatabase.query(true, table, null, where,
					whereArgs, null, null, null,null);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
					return editItem;
				}
				editItem = getDiaryRecordItem(cursor);
				cursor.close();
				return editItem;
			} else {
				Log.e(TAG, "Cursor error!");
			}
			return editItem;
		}
	}

	public DiaryRecordItem getEventData(String currentBabyId, long rowId) {
		return getEventData(currentBabyId, TABLE_NAME, rowId);
	}
	public DiaryRecordItem getEventDataFromPatternData(String currentBabyId, long rowId) {
		return getEventData(currentBabyId, PATTERN_MODE_TABLE_NAME, rowId);
	}
	/**
	 * Looks the row up by _id, then returns an empty item unless its baby oid equals the given id.
	 * A null id is replaced by the time-based placeholder before that check.
	 */
	public DiaryRecordItem getEventData(String currentBabyId, String table, long rowId) {
		DiaryRecordItem editItem = new DiaryRecordItem();

		synchronized (EvvoLin.dbLock) {
			if(mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = this.getWritableDatabase();
			}
			String[] whereArgs = {Long.toString(rowId)};
			String where = COLUMN_KEY_ID + " = ?";
			Cursor cursor = mDatabase.query(true, table, null, where, whereArgs, null, null, null, null);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
					return editItem;
				}
				String babyId = currentBabyId;
				if(babyId == null) {
					babyId = "no id - " + System.currentTimeMillis();
				}
				if(!babyId.equals(cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID)))) {
					cursor.close();
					return editItem;
				}
				editItem = getDiaryRecordItem(cursor);
				cursor.close();
				return editItem;
			} else {
				Log.e(TAG, "Cursor error!");
			}
			return editItem;
		}
	}

	/**
	 * Both arrays hold ten entries; date feeds the first two views and height_str the next two.
	 */
	final private static int[] TABLE_COL_ID = new int[] {R.id.tvDays, R.id.tvMonths, R.id.lyGrowth,R.id.lyHeight,
			R.id.lyWeight, R.id.lyHead,R.id.tvGrowth,R.id.tvShared,R.id.tvDateFromDays,R.id.ivPicture};

	final private static String[] TABLE_COLUMN =new String[] { COLUMN_DATE, COLUMN_DATE, COLUMN_HEIGHT_BIND, COLUMN_HEIGHT_BIND,
			COLUMN_WEIGHT_BIND,COLUMN_HEAD_BIND,COLUMN_GROWTH,COLUMN_SHARED_SCOPE,COLUMN_HEAD, COLUMN_IMAGE_ID };

	public String getDbName(){
		return DATABASE_NAME;
	}

	/**
	 * Names only the main table, not the pattern-mode one.
	 */
	public String getTableName(){
		return TABLE_NAME;
	}
}
