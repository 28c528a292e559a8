/*
 * Carries growth report parameters: a baby and data region, statistic and weight day ranges,
 * timestamp bounds and a time zone.
 */
package obvetra.application.evvolin.backend.model.Group;

public class GrowthReportParams {
    public String baby_oid;
    public String data_region;

    public int stat_end_day;
    public int stat_start_day;
    public double stat_end_dts;
    public double stat_start_dts;

    public int weight_end_day;
    public int weight_start_day;

    public String tz;
}
