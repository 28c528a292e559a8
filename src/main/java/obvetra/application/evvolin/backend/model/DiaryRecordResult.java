package obvetra.application.evvolin.backend.model;

/**
 * A diary record as the backend returns it.
 */
public class DiaryRecordResult extends DiaryRecord {

    /**
     * Builds a plain DiaryRecord from this result. Only the images array is cloned, shallowly; the
     * growth data stays shared.
     */
    public DiaryRecord toDiaryRecord() {
        Image[] images_copy = (images != null) ? images.clone() : null;
        return new DiaryRecord(_id, baby_oid, date, shared_scope, desc, images_copy, share_type, growth);
    }
}
