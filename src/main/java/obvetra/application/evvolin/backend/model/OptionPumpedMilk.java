/*
 * Holds one pumped-milk entry: amount, standard amount, duration and unit. The unit is stored with
 * an underscore and shown with a space.
 */
package obvetra.application.evvolin.backend.model;

public class OptionPumpedMilk {
    private Double duration;
    private Float amount_std;
    private Float amount;
    private String unit;

    public float getAmount() {
        return amount;
    }

    public float getAmount_std() {
        return amount_std;
    }

    /**
     * A missing duration is replaced by 0.0 in the field itself, so after the first call the field
     * is no longer null.
     */
    public double getDuration() {
        if (duration == null) duration = 0.0;
        return duration;
    }

    /**
     * Rewrites fl_oz to the spaced form in the field itself, so the stored unit stays in display
     * form until setUnit is called again.
     */
    public String getUnitForLocal() {
        if ("fl_oz".equals(unit)) {
            unit = "fl oz";
        }
        return unit;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setAmount_std(float amount_std) {
        this.amount_std = amount_std;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * The reverse of getUnitForLocal: "fl oz" is stored as fl_oz, and every other unit is stored
     * unchanged.
     */
    public void setUnit(String unit) {
        if ("fl oz".equals(unit)) {
            this.unit = "fl_oz";
        } else {
            this.unit = unit;
        }
    }

    public String toString() {
        return String.format("amount: %.2f, unit:%s, duration: %s", amount, unit, duration);
    }
}
