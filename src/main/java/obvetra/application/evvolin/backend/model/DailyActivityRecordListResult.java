package obvetra.application.evvolin.backend.model;

/**
 * The records of one day. date is that day in seconds; 0 means there is no such day.
 */
public class DailyActivityRecordListResult {
    private double date;
    private ActivityRecordResult[] list;

    public double getDate() {
        return date;
    }

    public ActivityRecordResult[] getActivityRecordResults() {
        return list;
    }
}
