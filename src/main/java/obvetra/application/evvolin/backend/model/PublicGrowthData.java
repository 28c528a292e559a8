package obvetra.application.evvolin.backend.model;

/**
 * One public growth measurement of a baby, taken at the given age in days.
 */
public class PublicGrowthData extends GrowthData {
    private int days;

    public int getDays() {
        return days;
    }

    @Override
    public String toString() {
        return "days: " + days + ", " + super.toString();
    }
}
