/*
 * A record is either built empty and filled with setData, or built complete with dirty set to 0.
 * Getters expose every field; only status, alarm time and dirty can be changed one at a time.
 * equalVaccine compares content, so a caller can tell whether two copies of the same dose differ
 * in what they record.
 */
package obvetra.application.evvolin.data.vaccine;

import android.text.TextUtils;

/**
 * One row of the vaccine database: the status of one dose for one baby and vaccine list.
 * Dirty 1 means changed here and not yet synced.
 */
public class VaccineRecordItem {
    /**
     * Only the empty constructor leaves this at -1; every other path sets the row id explicitly.
     */
    private long rowId = -1;
    private String baby_oid;
    private String vaccine_listId;
    private String vaccine_id;
    private int index;
    private String status;
    private String memo;
    private long millis;
    private long alarmMillis;
    private long updatedAt;
    /**
     * A plain int flag rather than a boolean, holding the values the database row stores.
     */
    private int dirty;

    public VaccineRecordItem() {
    }

    public VaccineRecordItem(long rowId, String baby_oid, String vaccine_listId, String vaccine_id, int index,
                             String status, String memo, long millis, long alarmMillis, long updatedAt) {
        // The full constructor always passes dirty as 0, so a record built this way counts as
        // synced. Use setData or setDirty to mark it changed.
        setData(rowId, baby_oid, vaccine_listId, vaccine_id, index, status, memo, millis, alarmMillis, updatedAt, 0);
    }

    /**
     * Overwrites every field at once, including rowId and dirty, so one object can be refilled
     * from another row without leaving old values behind.
     */
    public void setData(long rowId, String baby_oid, String vaccine_listId, String vaccine_id, int index,
                        String status, String memo, long millis, long alarmMillis, long updatedAt, int dirty) {
        this.rowId = rowId;
        this.baby_oid = baby_oid;
        this.vaccine_listId = vaccine_listId;
        this.vaccine_id = vaccine_id;
        this.index = index;
        this.status = status;
        this.memo = memo;
        this.millis = millis;
        this.alarmMillis = alarmMillis;
        this.updatedAt = updatedAt;
        this.dirty = dirty;
    }

    /**
     * Same dose with the same content: baby, list, vaccine, index, status, memo and both times.
     * Row id, update time and dirty flag are not compared; an empty memo equals a missing one.
     */
    public boolean equalVaccine(VaccineRecordItem other) {
        // For example, a memo of null on one side and "" on the other compares equal. The same
        // dose with alarmMillis 0 on one side and 1000 on the other does not, even when its row id
        // and dirty flag differ.
        return other != null
                && TextUtils.equals(baby_oid, other.baby_oid)
                && TextUtils.equals(vaccine_listId, other.vaccine_listId)
                && TextUtils.equals(vaccine_id, other.vaccine_id)
                && index == other.index
                && TextUtils.equals(status, other.status)
                && TextUtils.equals(memo == null ? "" : memo, other.memo == null ? "" : other.memo)
                && millis == other.millis
                && alarmMillis == other.alarmMillis;
    }

    public long getRowId() {
        return rowId;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getVaccine_listId() {
        return vaccine_listId;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public int getIndex() {
        return index;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public long getMillis() {
        return millis;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }

    /**
     * Changes only the alarm time. dirty is left as it is, so the caller must set it if this
     * change has to be synced.
     */
    public void setAlarmMillis(long alarmMillis) {
        this.alarmMillis = alarmMillis;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }
}
