package obvetra.application.evvolin.backend.model;

/**
 * Breast feeding option of an activity record. direction is U, L, R, B, LTR or RTL; a one-sided
 * or unknown session uses duration, both sides use left_duration and right_duration. Durations
 * are seconds, and an unset one reads as 0.
 */
public class OptionBreastFeeding {
    private String direction;
    private Double duration;
    private Double left_duration;
    private Double right_duration;

    public String getDirection() {
        return direction;
    }

    public double getDuration() {
        return duration == null ? 0.0 : duration;
    }

    public double getLeft_duration() {
        return left_duration == null ? 0.0 : left_duration;
    }

    public double getRight_duration() {
        return right_duration == null ? 0.0 : right_duration;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setLeft_duration(double left_duration) {
        this.left_duration = left_duration;
    }

    public void setRight_duration(double right_duration) {
        this.right_duration = right_duration;
    }

    public String toString() {
        return String.format("direction: %s, duration: %s, left: %s, right: %s", direction, duration, left_duration, right_duration);
    }
}
