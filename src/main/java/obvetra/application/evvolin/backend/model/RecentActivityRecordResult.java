package obvetra.application.evvolin.backend.model;

import java.util.HashMap;

/**
 * The latest record of each requested category, keyed by category (feeding, diaper, sleep...).
 */
public class RecentActivityRecordResult {
    private HashMap<String, RecentActivityRecord> activities;

    public HashMap<String, RecentActivityRecord> getActivities() {
        return activities;
    }

    @Override
    public String toString() {
        return "activities: " + activities;
    }
}
