package obvetra.application.evvolin.backend.model;

/**
 * The latest activity record of one category, as returned by the recent activity request.
 */
public class RecentActivityRecord extends ActivityRecord {
}
