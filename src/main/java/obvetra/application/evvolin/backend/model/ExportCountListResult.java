package obvetra.application.evvolin.backend.model;

/**
 * The number of items in one month ("yyyy-MM") that can be exported.
 */
public class ExportCountListResult {
    private String month;
    private int count;

    public String getMonth() {
        return month;
    }

    public int getCount() {
        return count;
    }
}
