/*
 * Carries the query settings for listing the activity records of one baby, each set through its
 * own setter; size is the only field with a getter.
 */
package obvetra.application.evvolin.backend.model;

public class ActivityRecordListParams {
    int size;
    /**
     * end_dts and start_dts are boxed Double so they stay null until set. By contrast, size starts
     * at 0 and start_align starts false.
     */
    Double end_dts;
    String next_key;
    boolean start_align;
    Double start_dts;
    String[] filter_option_type;
    String[] filters;
    String baby_oid;
    String tz;

    public ActivityRecordListParams() {
    }

    public int getSize() {
        return size;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setEnd_dts(double end_dts) {
        this.end_dts = end_dts;
    }

    public void setFilter_option_type(String[] filter_option_type) {
        this.filter_option_type = filter_option_type;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    public void setNext_key(String next_key) {
        this.next_key = next_key;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStart_align(boolean start_align) {
        this.start_align = start_align;
    }

    public void setStart_dts(double start_dts) {
        this.start_dts = start_dts;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    /**
     * Sets only baby_oid; every other field keeps its default.
     */
    public ActivityRecordListParams(String baby_oid) {
        this.baby_oid = baby_oid;
    }
}
