package obvetra.application.evvolin.backend.model;

/**
 * Whether diary records changed since the asked timestamp: status is "CHANGED" when they did.
 */
public class RecentDiaryRecordResult {
    private String status;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "status: " + status;
    }
}
