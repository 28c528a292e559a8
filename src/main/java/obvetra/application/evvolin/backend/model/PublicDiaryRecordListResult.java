package obvetra.application.evvolin.backend.model;

/**
 * One page of diary records shared in public, with the next-page cursor in the form of
 * DiaryRecordListResult.
 */
public class PublicDiaryRecordListResult {
    private PublicDiaryRecordResult[] public_diaries;
    private DiaryRecordListResult.Next next;

    public PublicDiaryRecordResult[] getPublicDiaries() {
        return public_diaries;
    }

    /**
     * Null when there is no next cursor.
     */
    public String getNextId() {
        return next == null ? null : next._id;
    }
}
