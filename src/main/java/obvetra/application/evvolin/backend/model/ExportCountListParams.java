package obvetra.application.evvolin.backend.model;

/**
 * Asks how many items of one kind a baby has in each month, counted in time zone tz.
 */
public class ExportCountListParams {

    public enum ExportCountListDataType {
        ACTIVITY, STAT, DIARY
    }

    private String baby_oid;
    private ExportCountListDataType type;
    private String tz;

    public ExportCountListParams(String baby_oid, ExportCountListDataType type, String tz) {
        this.baby_oid = baby_oid;
        this.type = type;
        this.tz = tz;
    }
}
