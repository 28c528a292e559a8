package obvetra.application.evvolin.backend.model;

/**
 * One point of a growth chart: an ISO 8601 date and the measured value with its unit.
 */
public class GrowthChartDataResult {
    private String date;
    private float value;
    private String unit;

    public String getDate() {
        return date;
    }

    public float getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
