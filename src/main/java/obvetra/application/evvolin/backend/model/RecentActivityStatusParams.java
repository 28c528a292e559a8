package obvetra.application.evvolin.backend.model;

/**
 * Asks whether a baby's activity records changed after timestamp (seconds).
 */
public class RecentActivityStatusParams {
    private String baby_oid;
    private double timestamp;

    public RecentActivityStatusParams(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }
}
