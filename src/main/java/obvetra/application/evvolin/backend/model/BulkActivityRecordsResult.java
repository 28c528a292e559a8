package obvetra.application.evvolin.backend.model;

import java.util.Arrays;

/**
 * Outcome of a bulk write: the inserted records with their new _id and the temp_id they were
 * sent with, the ids updated and deleted, and the items the server refused.
 */
public class BulkActivityRecordsResult {
    private ActivityRecord[] insert;
    private String[] update;
    private String[] delete;
    private RejectItem[] reject;

    public ActivityRecord[] getInsert() {
        return insert;
    }

    public String[] getUpdate() {
        return update;
    }

    public String[] getDelete() {
        return delete;
    }

    public RejectItem[] getReject() {
        return reject;
    }

    @Override
    public String toString() {
        return "insert: " + Arrays.toString(insert) + ", update: " + Arrays.toString(update)
                + ", delete: " + Arrays.toString(delete) + ", reject: " + (reject == null ? 0 : reject.length);
    }

    public static class RejectItem {
        private String _id;

        public String get_id() {
            return _id;
        }
    }
}
