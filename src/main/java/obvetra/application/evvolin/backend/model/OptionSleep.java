package obvetra.application.evvolin.backend.model;

/**
 * Sleep option of an activity record: day or night sleep, its duration in seconds, and for a
 * night sleep the ISO 8601 date of the day it counts toward.
 */
public class OptionSleep {
    private String sleep_type;
    private Double duration;
    private String target_date;

    public String getSleep_type() {
        return sleep_type;
    }

    public double getDuration() {
        return duration == null ? 0.0 : duration;
    }

    public String getTarget_date() {
        return target_date;
    }

    public void setSleep_type(String sleep_type) {
        this.sleep_type = sleep_type;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * The date must already be an ISO 8601 string, as the local database stores it.
     */
    public void setTargetDateAsISO8601(String target_date) {
        this.target_date = target_date;
    }
}
