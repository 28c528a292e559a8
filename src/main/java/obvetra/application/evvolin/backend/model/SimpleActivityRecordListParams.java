package obvetra.application.evvolin.backend.model;

/**
 * Request for a baby's records between start_dts and end_dts (seconds) in a compact form.
 * include_edge also asks for records that only overlap the range.
 */
public class SimpleActivityRecordListParams {
    private String baby_oid;
    private boolean include_edge;
    private String compact_type;
    private double start_dts;
    private double end_dts;

    public SimpleActivityRecordListParams(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setInclude_edge(boolean include_edge) {
        this.include_edge = include_edge;
    }

    public void setCompact_type(String compact_type) {
        this.compact_type = compact_type;
    }

    public void setStart_dts(double start_dts) {
        this.start_dts = start_dts;
    }

    public void setEnd_dts(double end_dts) {
        this.end_dts = end_dts;
    }
}
