/*
 * Holds the loaded vaccine schedule for one locale and merges each baby's saved statuses into it
 * from a SQLite cursor. `init()` must run before any database work, because it creates
 * `mDbHelper`. `notifyVaccineList` reloads the schedule from assets when the locale changes, and
 * replaces the previous cursor with a fresh one. `setupStatus` then copies the matching rows onto
 * the schedule items, and the registered listener is told about the change. Status updates write a
 * dirty record, reset the alarm and notify the listener. The chosen tab and locale are kept in
 * private SharedPreferences.
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import obvetra.application.evvolin.AlarmVaccine;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public class VaccineListProvider {
	/**
	 * Used only as a monitor; it guards `mList`, the selected locale id and `mCursor` during
	 * reloads and alarm scans.
	 */
	private final Object[] LOCK = new Object[1];
	public static final String PREF = "evvolin_vaccine_pref";
	public static final String PREF_KEY_VACCINE_CURRENT_TAB = "saved_tab";
	public static final String PREF_KEY_VACCINE_CURRENT_VACCINE_LIST_LOCALE = "vaccine_saved_list_locale";
	
	
	public class VaccineListIdItem {
		public VaccineListIdItem(String name, String countryCode) {
			this.name = name;
			this.countryCode = countryCode;
		}
		
		public String name;
		public String countryCode;
	}
	
	public interface OnVaccineDataChangedListener {
		void onChanged(String babyId, VaccineListItem[] items);
		void onUpdated(String babyId, VaccineListItem item);
	}

	private static VaccineListProvider sInstance;
	private OnVaccineDataChangedListener mChangedListener;
	
	private Context mCtx;
	private VaccineDatabaseHelper mDbHelper;
	private VaccineListItem[] mList;
	private String mSelectedLocaleVaccineListId;
	private VaccineListIdItem[] mVaccineListIds;
	private Cursor mCursor;
	
	
	private VaccineListProvider(Context ctx) {
		mCtx = ctx;
	}
	
	public synchronized static VaccineListProvider getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new VaccineListProvider(ctx.getApplicationContext());
		}
		
		return sInstance;
	}
	
	/**
	 * Reads the cursor from its current position to the end. After this runs, the cursor held in
	 * `mCursor` and returned by `getVaccineStatusCursor` sits past its last row.
	 */
	private ArrayList<VaccineRecordItem> getStatusListFromDB(Cursor c) {
		ArrayList<VaccineRecordItem> items = new ArrayList<>();
		if (c == null || c.isClosed()) {
			return items;
		}
		
		while(c.moveToNext()) {
			items.add(mDbHelper.getVaccineItem(c));
		}
		
		return items;
	}
	
	private VaccineListItem[] getVaccineListItem(String vaccineLocale) {
		mSelectedLocaleVaccineListId = vaccineLocale;
		
		return VaccineInfoHelpher.getInstance(mCtx).getVaccineList(mSelectedLocaleVaccineListId);
	}
	
	public void clear() {
		SharedPreferences pref = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(PREF_KEY_VACCINE_CURRENT_TAB);
		editor.remove(PREF_KEY_VACCINE_CURRENT_VACCINE_LIST_LOCALE);
		editor.apply();
	}
	
	public void close() {
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
			mCursor = null;
		}
		
		SQLiteDatabase db = mDbHelper.getReadableDb();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	
	public String getCurrentVaccineLocaleFromStore(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		
		return pref.getString(PREF_KEY_VACCINE_CURRENT_VACCINE_LIST_LOCALE, Util.getVaccineDefaultLocale(ctx));
	}
	
	/**
	 * The lock is held across the lazy load, the status refresh and the scan. Only items whose
	 * status is "alarm" and whose alarm time is strictly after `whereMillis` are returned.
	 */
	public ArrayList<VaccineListItem> getVaccineAlarmList(String babyId, String vaccineLocale, long whereMillis) {
		ArrayList<VaccineListItem> results = new ArrayList<>();
		
		synchronized (LOCK) {
            // Lazy load with useLocalDB false, so the listener is not called from here. The
            // statuses are read again for this baby and locale, whichever were loaded last.
            if ((mList == null || mList.length == 0)) {
                mList = getVaccineListItem(vaccineLocale);
            }
            notifyVaccineList(babyId, vaccineLocale, false);

            for (VaccineListItem item : mList) {
                if (item.getStatus().equals("alarm")
                        && item.getAlarm_millis() > whereMillis) {
                    results.add(item);
                }
            }
        }

        return results;
    }
	
	public VaccineListItem[] getVaccineList() {
		return mList;
	}
	
	public VaccineListIdItem[] getVaccineListIdList() {
		return mVaccineListIds;
	}
	
	public Cursor getVaccineStatusCursor() {
		return mCursor;
	}
	
	public int getVaccineTabFromStore(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		
		return pref.getInt(PREF_KEY_VACCINE_CURRENT_TAB, 0);
	}
	
	/**
	 * Must be called before `notifyDatasetChanged`, `close`, `getVaccineAlarmList` or
	 * `updateVaccineStatus`, which all use `mDbHelper`.
	 */
	public void init() {
		mDbHelper = VaccineDatabaseHelper.getInstance(mCtx);
		mDbHelper.createDatabase(false);
		
		mVaccineListIds = loadVaccineListIdList();
	}

	public VaccineListIdItem[] loadVaccineListIdList() {
		VaccineListIdItem[] items = new VaccineListIdItem[] {
				new VaccineListIdItem(mCtx.getString(R.string.vaccine_select_us_list), mCtx.getString(R.string.country_code_us)),
				new VaccineListIdItem(mCtx.getString(R.string.vaccine_select_kr_list), mCtx.getString(R.string.country_code_kr)),				
		};
					
		return items;
	}
	
	public void notifyDatasetChanged(String babyId, String vaccineLocale, boolean useLocalDB) {
		notifyVaccineList(babyId, vaccineLocale, useLocalDB);
	}
	
	/**
	 * The schedule is reloaded from assets when the list is empty, the locale is empty, or the
	 * locale differs from the last one loaded. Otherwise the items are reused, and their statuses
	 * are overwritten from a new query.
	 */
	private void notifyVaccineList(String babyId, String vaccineLocale, boolean useLocalDB) {
		synchronized (LOCK) {
		
		// load from the assets json file
		if (mList == null || mList.length == 0 || TextUtils.isEmpty(vaccineLocale)
				|| !mSelectedLocaleVaccineListId.equals(vaccineLocale)) {
			mList = getVaccineListItem(vaccineLocale);
		}
		
		String vaccineListId = Vaccine.getVaccineListId(vaccineLocale);
		
		Cursor cursor = mDbHelper.getCursor(babyId, vaccineListId);
		
		// The previous cursor is closed before being replaced, so only one status cursor stays
		// open at a time.
		if (mCursor == null) {
			mCursor = cursor;
		} else {
			mCursor.close();
			mCursor = null;
			mCursor = cursor;
		}
		
		// set status
		setupStatus(babyId, vaccineListId, mList, mCursor);
		}
		
		// notify
		if (useLocalDB && mChangedListener != null) {
			// The listener is called outside the lock, and only when `useLocalDB` is true.
			mChangedListener.onChanged(babyId, mList);
		}
	}

	public void putCurrentVaccineLocaleToStore(Context ctx, String tab) {
		ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(
				PREF_KEY_VACCINE_CURRENT_VACCINE_LIST_LOCALE, tab).apply();
	}
	
	public void putVaccineTabTotore(Context ctx, int tabPosition) {
		ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_VACCINE_CURRENT_TAB, tabPosition).apply();
	}
	
	public void setAlarmIfSetted(VaccineListItem item, boolean isUserSet) {
		BabyListManager bm = BabyListManager.getInstance();
		VaccineAlarmItem alarmItem = new VaccineAlarmItem(bm.getCurrentBabyId(), 
				item.getVaccine_id(), item.getVaccine_name(), item.getIndex(), 
				item.getTotal_index(), item.getAlarm_millis());
		
		AlarmVaccine.cancelAlarm(mCtx, alarmItem);
		
		if ("alarm".equals(item.getStatus())) { 
			AlarmVaccine.setAlarm(mCtx, alarmItem, isUserSet);
		}
	}	
	
	public void setOnVaccineDataChangedListener(OnVaccineDataChangedListener listener) {
		mChangedListener = listener;
	}	
	
	/**
	 * Each item is reset with `setInitialize(babyId)` and given the current list id before
	 * matching. An item with no matching row therefore keeps the initialized values rather than
	 * stale ones from another baby. A row matches when its list id, vaccine id and index all
	 * agree, and only the first match is copied.
	 */
	private void setupStatus(String babyId, String vaccineListId, VaccineListItem[] vaccineItems, Cursor c) {
		if (vaccineItems == null || vaccineItems.length <= 0) {
			return;
		}		
		
		ArrayList<VaccineRecordItem> records = getStatusListFromDB(c);
		
		if (records == null) {
			return;
		}
		
		for (VaccineListItem vaccineItem : vaccineItems) {
			vaccineItem.setInitialize(babyId);
			
			vaccineItem.setVaccine_listId(vaccineListId);
			for (VaccineRecordItem record : records) {
				if (!record.getVaccine_listId().equals(vaccineListId)) {
					continue;
				}
				
				if (!record.getVaccine_id().equals(vaccineItem.getVaccine_id())) {
					continue;
				}					
				
				if (record.getIndex() == vaccineItem.getIndex()) {
					vaccineItem.setVaccine_listId(record.getVaccine_listId());
					vaccineItem.setStatus(record.getStatus());
					vaccineItem.setShot_millis(record.getMillis());
					vaccineItem.setAlarm_millis(record.getAlarmMillis());
					vaccineItem.setMemo(record.getMemo());
					vaccineItem.setRowId(record.getRowId());
					// A dirty flag of 0 means the row is synced; `updateVaccineStatus` writes 1,
					// so locally edited rows read back as unsynced.
					vaccineItem.setSynced(record.getDirty() == 0);
					
					break;
				}
			}
		}
	}
	
	/**
	 * The record's baby id is taken from `BabyListManager`'s current baby; the `babyId` argument
	 * is only passed on to the listener.
	 */
	public long updateVaccineStatus(String babyId, VaccineListItem item) {
		VaccineRecordItem updatedItem = new VaccineRecordItem(item.getRowId(), 
				BabyListManager.getInstance().getCurrentBabyId(),
				item.getVaccine_listId(),
				item.getVaccine_id(),
				item.getIndex(),
				item.getStatus(),
				item.getMemo(),
				item.getShot_millis(),
				item.getAlarm_millis(),
				System.currentTimeMillis());
		updatedItem.setDirty(1);
		
		long result = mDbHelper.updateEvent(updatedItem);
		
		// The existing alarm is always cancelled, and a new one is set only when the status is
		// "alarm". So changing the status to anything else drops the scheduled alarm.
		setAlarmIfSetted(item, true);
		
		if (mChangedListener != null) {
			mChangedListener.onUpdated(babyId, item);
		}
		
		return result;
	}
}
