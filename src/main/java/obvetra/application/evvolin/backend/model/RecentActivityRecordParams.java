package obvetra.application.evvolin.backend.model;

/**
 * Request for the latest record of each category in filters, changed after timestamp (seconds).
 * status_only stays out of the request unless set.
 */
public class RecentActivityRecordParams {
    private String baby_oid;
    private String[] filters;
    private double timestamp;
    private Boolean status_only;

    public RecentActivityRecordParams(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public boolean getStatus_only() {
        return status_only != null && status_only;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }
}
