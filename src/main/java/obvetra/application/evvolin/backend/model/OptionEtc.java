package obvetra.application.evvolin.backend.model;

/**
 * Option of an "etc" activity record: the user's name for it and the duration in seconds.
 */
public class OptionEtc {
    private String etc_name;
    private Double duration;

    public String getEtc_name() {
        return etc_name;
    }

    public double getDuration() {
        return duration == null ? 0.0 : duration;
    }

    public void setEtc_name(String etc_name) {
        this.etc_name = etc_name;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
