package obvetra.application.evvolin.backend.model;

/**
 * Snack option of an activity record: the snack's name, a duration in seconds and an optional
 * amount. The unit is kept as given.
 */
public class OptionSnack {
    private String snack_type;
    private Double duration;
    private Float amount;
    private Float amount_std;
    private String unit;

    public String getSnack_type() {
        return snack_type;
    }

    public double getDuration() {
        return duration == null ? 0.0 : duration;
    }

    public float getAmount() {
        return amount == null ? 0f : amount;
    }

    public float getAmount_std() {
        return amount_std == null ? 0f : amount_std;
    }

    public String getUnit() {
        return unit;
    }

    public void setSnack_type(String snack_type) {
        this.snack_type = snack_type;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setAmount_std(float amount_std) {
        this.amount_std = amount_std;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
