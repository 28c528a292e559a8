/*
 * Holds the values for a vaccine update. They are either set field by field through the
 * no-argument constructor and setters, or copied in one step from a VaccineRecordItem or a
 * VaccineListItem. Both copying constructors pass everything to the private all-fields constructor
 * and divide the two time values by 1000 on the way. The setters store whatever they are given
 * unchanged.
 */
package obvetra.application.evvolin.backend.model.Vaccine;

import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

public class VaccineUpdateParams {
    String baby_oid;
    String vaccine_list_id;
    String vaccine_id;
    int vaccine_index;
    /**
     * When built from an item, this holds the source value divided by 1000, so a source value of
     * 1500 is stored as 1.5; setShot_millis does no such division, so a caller using the setter
     * must pass the already-divided value, and the same holds for alarm_millis.
     */
    double shot_millis;
    double alarm_millis;
    String status;
    String memo;

    public VaccineUpdateParams() {}

    public double getAlarm_millis() {
        return alarm_millis;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getMemo() {
        return memo;
    }

    public double getShot_millis() {
        return shot_millis;
    }

    public String getStatus() {
        return status;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public int getVaccine_index() {
        return vaccine_index;
    }

    public void setAlarm_millis(double alarm_millis) {
        this.alarm_millis = alarm_millis;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setShot_millis(double shot_millis) {
        this.shot_millis = shot_millis;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVaccine_id(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }

    public void setVaccine_index(int vaccine_index) {
        this.vaccine_index = vaccine_index;
    }

    /**
     * Copies every field of the record, taking the list id from getVaccine_listId and dividing
     * getMillis and getAlarmMillis by 1000 into doubles, so 90000 becomes 90.0.
     */
    public VaccineUpdateParams(VaccineRecordItem record) {
        this(record.getBaby_oid(), record.getVaccine_listId(), record.getVaccine_id(), record.getIndex(),
                ((double) record.getMillis())/1000d,
                ((double) record.getAlarmMillis())/1000d,
                record.getStatus(), record.getMemo());
    }

    public VaccineUpdateParams(VaccineListItem item) {
        this(item.getBaby_oid(), item.getVaccine_listId(), item.getVaccine_id(), item.getIndex(),
                ((double) item.getShot_millis())/1000d,
                ((double) item.getAlarm_millis())/1000d,
                item.getStatus(), item.getMemo());
    }

    private VaccineUpdateParams(String baby_oid, String vaccine_list_id, String vaccine_id, int vaccine_index, double shot_millis, double alarm_millis, String status, String memo) {
        this.baby_oid = baby_oid;
        this.vaccine_list_id = vaccine_list_id;
        this.vaccine_id = vaccine_id;
        this.vaccine_index = vaccine_index;
        this.shot_millis = shot_millis;
        this.alarm_millis = alarm_millis;
        this.status = status;
        this.memo = memo;
    }
}
