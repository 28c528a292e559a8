/*
 * Collects a baby's activity changes into three arrays: records to insert, records to update and
 * delete markers, each filled through its own setter. toString reports the baby id and the size of
 * each array, counting a null array as 0.
 */
package obvetra.application.evvolin.backend.model;

public class BulkActivityRecords {
    /**
     * Package-private with no getters; only the setters and toString touch these fields here.
     */
    String baby_oid;
    ActivityRecord[] insert;
    ActivityRecord[] update;
    DeleteActivityRecordInfo[] delete;

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setDelete(DeleteActivityRecordInfo[] delete) {
        this.delete = delete;
    }

    public void setInsert(ActivityRecord[] insert) {
        this.insert = insert;
    }

    public void setUpdate(ActivityRecord[] update) {
        this.update = update;
    }

    public String toString() {
        int insertCount = insert != null ? insert.length : 0;
        int updateCount = update != null ? update.length : 0;
        int deleteCount = delete != null ? delete.length : 0;
        return "baby_oid: " + baby_oid + ", insert: " + insertCount + ", update: " + updateCount + ", delete: " + deleteCount;
    }

    /**
     * A delete entry carries just the record id and an updated_at value rather than a whole
     * ActivityRecord.
     */
    public static class DeleteActivityRecordInfo {
        String _id;
        double updated_at;

        public DeleteActivityRecordInfo(String oid, double updated_at) {
            this._id = oid;
            this.updated_at = updated_at;
        }

        public double getUpdated_at() {
            return updated_at;
        }

        public String get_id() {
            return _id;
        }

        public void setUpdated_at(double updated_at) {
            this.updated_at = updated_at;
        }

        public void set_id(String _id) {
            this._id = _id;
        }
    }
}
