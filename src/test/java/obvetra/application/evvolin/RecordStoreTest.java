/*
 * Tests ActivityRecordDatabaseHelper directly, without screens. Before each test, signIn creates
 * an account with a baby and forces an email login. It keeps the current baby id and the helper in
 * fields for the tests' reads and dirty counts. The tests cover a written record reading back
 * after an update, the sync bookkeeping of dirty rows and server ids, and a hospital record with
 * empty details.
 */
package obvetra.application.evvolin;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The local store of the day's records, ActivityRecordDatabaseHelper, for a signed-in account's
 * baby.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    private ActivityRecordDatabaseHelper mDb;
    private String mBabyId;

    @Before
    public void signIn() {
        String email = Accounts.newEmail("records");
        Accounts.createWithBaby(email, "Haru", 40);
        // The current baby id is read only after this login. assertNotNull stops the test early if
        // the login left no baby selected.
        assertTrue(BackendApi.forceLoginByEmail(email, Accounts.PASSWORD).isOk());
        mBabyId = BabyListManager.getInstance().getCurrentBabyId();
        assertNotNull(mBabyId);
        mDb = ActivityRecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aRecordWrittenThroughTheHelperReadsBack() {
        // addNewEvent takes a type and its subtype and returns a row id, which must be positive.
        long rowId = mDb.addNewEvent(ActivityRecordDatabaseHelper.KEY_DIAPER, ActivityRecordDatabaseHelper.KEY_DIAPER_TYPE_FECES);
        assertTrue(rowId > 0);

        DailyRecordItem item = mDb.getEventData(rowId, mBabyId);
        assertEquals(ActivityRecordDatabaseHelper.KEY_DIAPER, item.getType());
        assertEquals(ActivityRecordDatabaseHelper.KEY_DIAPER_TYPE_FECES, item.getWaste());
        assertEquals(mBabyId, item.getBabyOid());
        // A new row starts with dirty = 1.
        assertEquals("not yet on the server", 1, item.getDirty());
        // The record is stamped within a minute of the current clock.
        assertTrue(Math.abs(System.currentTimeMillis() - item.getMillis()) < 60000);

        // The start moves one hour back (3,600,000 ms), and the end is set 10 minutes (600,000 ms)
        // after it. updateEvent must report one changed row.
        long millis = item.getMillis() - 3600000L;
        item.setMillis(millis);
        item.setEndMillis(millis + 600000L);
        item.setMemo("green, a little runny");
        item.setPooColor("6C7A1B");
        assertEquals(1, mDb.updateEvent(item));

        DailyRecordItem read = mDb.getEventData(rowId, mBabyId);
        assertEquals(millis, read.getMillis());
        assertEquals(millis + 600000L, read.getEndMillis());
        assertEquals("green, a little runny", read.getMemo());
        assertEquals("6C7A1B", read.getPooColor());
        // The temp id survives the update, and setActivityIdAndDirty later finds the row by it.
        assertEquals(item.getTempId(), read.getTempId());
    }

    @Test
    public void syncBookkeepingDirtyRowsServerIdsDeletesAndOtherBabies() {
        long rowId = mDb.addNewEvent(ActivityRecordDatabaseHelper.KEY_SLEEP, ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY);
        DailyRecordItem item = mDb.getEventData(rowId, mBabyId);
        assertEquals(1, dirtyRows());

        // The server's id for the record, as an up-sync stores it.
        assertTrue(mDb.setActivityIdAndDirty(item.getTempId(), "activity-1", 0));
        assertEquals(0, dirtyRows());
        assertEquals(rowId, mDb.getEventDataByActivityId("activity-1").getRowId());
        assertTrue(mDb.isExist(mBabyId, "activity-1"));
        // isExist matches only the pair of baby id and server id.
        assertFalse(mDb.isExist("another-baby", "activity-1"));

        // Another baby's screen does not see the row.
        DailyRecordItem hidden = mDb.getEventData(rowId, "another-baby");
        // For another baby, getEventData still returns an item, but with a different row id and an
        // empty type.
        assertTrue(hidden.getRowId() != rowId && hidden.getType().isEmpty());

        // A delete marks the row to be sent again rather than removing it.
        assertTrue(mDb.deleteEvent(rowId, false));
        assertEquals(1, dirtyRows());
        assertNotNull(mDb.getEventDataByActivityId("activity-1"));
    }

    /** A hospital visit that came from the server without its details (no option) is saved. */
    @Test
    public void aHospitalVisitWithoutDetailsIsSaved() {
        long rowId = mDb.addNewEvent(ActivityRecordDatabaseHelper.KEY_HOSPITAL, ActivityRecordDatabaseHelper.KEY_HOSPITAL_TYPE_CHECKUP);
        DailyRecordItem item = mDb.getEventData(rowId, mBabyId);
        item.setHospitalDetails("");
        assertEquals(1, mDb.updateEvent(item));
        assertEquals("", mDb.getEventData(rowId, mBabyId).getHospitalDetails());
    }

    /**
     * The cursor is closed in finally, so a failing count does not leave it open.
     */
    private int dirtyRows() {
        Cursor cursor = mDb.getCursorOfDirtyItems(mBabyId, 0);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
