package obvetra.application.evvolin.backend.model;

/**
 * One page of a baby's diary records and the cursor of the next page, in the same form as
 * ActivityRecordListResult.
 */
public class DiaryRecordListResult {
    private DiaryRecordResult[] diaries;
    private Next next;

    static class Next {
        double ts;
        String _id;
    }

    public DiaryRecordResult[] getDiaryRecordResults() {
        return diaries;
    }

    /**
     * Null when there is no next cursor.
     */
    public String getNextId() {
        return next == null ? null : next._id;
    }
}
