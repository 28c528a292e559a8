package obvetra.application.evvolin.backend.model;

/**
 * Play option of an activity record: what was played and the duration in seconds.
 */
public class OptionPlay {
    private String play_type;
    private Double duration;

    public String getPlay_type() {
        return play_type;
    }

    public double getDuration() {
        return duration == null ? 0.0 : duration;
    }

    public void setPlay_type(String play_type) {
        this.play_type = play_type;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
