package obvetra.application.evvolin.backend.model;

/**
 * Whether the baby profile changed since the asked timestamp: status is "CHANGED" when they did.
 */
public class RecentBabyStatusResult {
    private String status;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "status: " + status;
    }
}
