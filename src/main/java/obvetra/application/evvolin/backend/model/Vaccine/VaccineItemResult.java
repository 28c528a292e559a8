/*
 * Holds one dose's stored state as the backend sends it. All fields can be read, but only status
 * and alarm time can be changed afterwards.
 */
package obvetra.application.evvolin.backend.model.Vaccine;

/**
 * The stored state of one dose of one vaccine for a baby. shot_millis, alarm_millis and
 * updated_at are seconds, despite the names.
 */
public class VaccineItemResult {
    private String baby_oid;
    private String vaccine_id;
    private int vaccine_index;
    private String status;
    private String memo;
    /**
     * The times are doubles, so fractional values in the JSON still read in. A caller wanting
     * milliseconds must multiply: 1.5 seconds gives 1500.
     */
    private double shot_millis;
    private double alarm_millis;
    private double updated_at;

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public int getVaccine_index() {
        return vaccine_index;
    }

    public String getStatus() {
        return status;
    }

    public String getMemo() {
        return memo;
    }

    public double getShot_millis() {
        return shot_millis;
    }

    public double getAlarm_millis() {
        return alarm_millis;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAlarm_millis(double alarm_millis) {
        this.alarm_millis = alarm_millis;
    }

    @Override
    public String toString() {
        // Names the dose by baby, vaccine, index and status only, leaving memo and times out of
        // the text.
        return "baby_oid: " + baby_oid + ", vaccine_id: " + vaccine_id + ", index: " + vaccine_index + ", status: " + status;
    }
}
