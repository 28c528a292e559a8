package obvetra.application.evvolin.backend.model;

/**
 * Bath option of an activity record: its duration in seconds.
 */
public class OptionBath {
    private Double duration;

    public double getDuration() {
        return duration == null ? 0.0 : duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
