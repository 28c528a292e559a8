/*
 * Holds one page of activity record results with an optional next marker made of a timestamp and
 * an id, and prints both for logging.
 */
package obvetra.application.evvolin.backend.model;

import java.util.Locale;

public class ActivityRecordListResult {
    private ActivityRecordResult[] activities;

    private class Next {
        double ts;
        String _id;

        public double getTs() {
            return ts;
        }

        public String get_id() {
            return _id;
        }
    }

    /**
     * When next is null, getNextId returns null and getNextTs returns -1.0; this is how callers
     * can tell that no next marker exists.
     */
    private Next next;

    public ActivityRecordResult[] getActivityRecordResults() {
        return activities;
    }

    public String getNextId() {
        if(next == null) return null;
        return next.get_id();
    }

    public double getNextTs() {
        if(next == null) return -1.0;
        return next.getTs();
    }

    public void setActivityRecordResults(ActivityRecordResult[] activities) {
        this.activities = activities;
    }

    @Override
    public String toString() {
        StringBuilder detail_log = new StringBuilder();

        int count = 0;

        if(activities != null) count = activities.length;

        if(count > 0) {
            for (int i = 0; i < count; i++) {
                detail_log.append(String.format(Locale.getDefault(), "\n[%02d] %s", i, activities[i].toString()));
            }

        }

        // Prints the timestamp with four decimals, so 1.5 shows as 1.5000 and a missing marker as
        // -1.0000. One numbered line follows for each activity, and a null array counts as 0.
        return String.format(Locale.getDefault(), "next id:%s, ts:%.4f, activities:%d \n%s", getNextId(), getNextTs(), count, detail_log.toString());

    }
}
