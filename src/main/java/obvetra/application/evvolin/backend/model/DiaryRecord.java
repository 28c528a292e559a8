/*
 * Holds one diary entry for a baby: its text, images, optional growth data, sharing scope and
 * share type, with scope and type stored as the short strings defined here. Fields are filled by
 * the eight-argument constructor or by individual setters. The date can also be stored as an ISO
 * 8601 string produced by BackendUtil.
 */
package obvetra.application.evvolin.backend.model;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;

public class DiaryRecord {

    /**
     * Leaves every field null, so getBirth_base_day reads 0 until birth_base_day is set.
     */
    public DiaryRecord() {
    }

    /**
     * Allowed values for shared_scope, matching the field's comment.
     */
    public static final String SHARED_SCOPE_FAMILY = "family";
    public static final String SHARED_SCOPE_PUBLIC = "public";

    /**
     * Codes for share_type; each constant's value is the first letter of the last word of its
     * name.
     */
    public static final String SHARE_TYPE_TEXT = "T";
    public static final String SHARE_TYPE_IMAGE = "I";
    public static final String SHARE_TYPE_BOTH = "B";

    protected String _id;
    protected String baby_oid;
    protected String date;
    protected String shared_scope;        // 'family' or 'public'
    protected String desc;
    protected Image[] images;
    protected String share_type;             // text, image or both
    protected GrowthData growth;
    /**
     * Boxed so it can be absent; the getter maps null to 0.
     */
    protected Integer birth_base_day;
    /**
     * Only a setter exists for this flag; nothing in the class reads it.
     */
    private Boolean from_legacy;
    /**
     * Has no setter here; toString shows it only when it is not null.
     */
    protected Boolean blocked_by_admin;


    public String getBaby_oid() {
        return baby_oid;
    }

    public int getBirth_base_day() {
        return (birth_base_day == null) ? 0 : birth_base_day;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public GrowthData getGrowth() {
        return growth;
    }

    public Image[] getImages() {
        return images;
    }

    public String getShare_type() {
        return share_type;
    }

    public String getShared_scope() {
        return shared_scope;
    }

    public String get_id() {
        return _id;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setBirth_base_day(int birth_base_day) {
        this.birth_base_day = new Integer(birth_base_day);
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Converts the Date through BackendUtil and overwrites the same date field that setDate
     * writes.
     */
    public void setDateAsISO8601(Date date) {
        String formattedDate = BackendUtil.getISO8601StringFromDate(date);
        this.date = formattedDate;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFrom_legacy(Boolean from_legacy) {
        this.from_legacy = from_legacy;
    }

    public void setGrowth(GrowthData growth) {
        this.growth = growth;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setShare_type(String share_type) {
        this.share_type = share_type;
    }

    public void setShared_scope(String shared_scope) {
        this.shared_scope = shared_scope;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Leaves out the blocked_by_admin part entirely when it is null, and prints the image count
     * rather than the images.
     */
    public String toString() {
        int imageCount = (images != null) ? images.length : 0;
        String blocked_by_admin_string = (blocked_by_admin != null) ? ", " + "blocked_by_admin: " + blocked_by_admin : "";
        return "_id: " + _id + ", date: " + date + ", baby_oid: " + baby_oid + blocked_by_admin_string +
                ", scope: " + shared_scope + ", shareType: " + share_type + ", desc: " + desc + ", images: " + imageCount + ", ...";
    }

    /**
     * Sets everything except birth_base_day, from_legacy and blocked_by_admin, which stay null.
     */
    public DiaryRecord(String oid, String baby_oid, String date, String shared_scope, String desc,
                       Image[] images, String share_type, GrowthData growth) {
        this._id = oid;
        this.baby_oid = baby_oid;
        this.date = date;
        this.shared_scope = shared_scope;
        this.desc = desc;
        this.images = images;
        this.share_type = share_type;
        this.growth = growth;
    }
}
