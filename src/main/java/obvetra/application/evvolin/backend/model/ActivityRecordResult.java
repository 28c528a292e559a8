/*
 * Turns an activity record list result into a plain ActivityRecord that holds its own copies of
 * the images and tags arrays.
 */
package obvetra.application.evvolin.backend.model;

/*
 * Result gets from activity record list
 */
public class ActivityRecordResult extends ActivityRecord {
    public ActivityRecordResult(){
        super();
    }

    public ActivityRecord toActivityRecord() {
        Image[] images_copy = null;
        String[] tags_copy = null;

        if(this.images != null) {
            images_copy = this.images.clone();
        }

        if(this.tags != null) {
            tags_copy = this.tags.clone();
        }

        // Array clone is shallow, so the Image objects and the option are still shared with this
        // result. from_legacy is private to the parent and is not carried over.
        return new ActivityRecord(this._id, this.type, this.temp_id, this.updated_at, this.baby_oid, this.started_at, this.ended_at, tags_copy, this.desc, this.option, images_copy);
    }
}
