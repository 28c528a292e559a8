/*
 * Adds per-side pumping data to the pumped milk fields. The boxed fields keep an unset value as
 * null, and the getters turn null into zero. A caller therefore can't tell an unset side from one
 * set to 0. The setters take primitives, so nothing here puts a field back to null.
 */
package obvetra.application.evvolin.backend.model;

/**
 * Pumping option of an activity record: the total amount fields of pumped milk, a direction with
 * per-side durations as for breast feeding, and per-side amounts. Unset per-side values read as 0.
 */
public class OptionPumping extends OptionPumpedMilk {
    private String direction;
    private Double left_duration;
    private Double right_duration;
    /**
     * The _std amounts have setters but no getters in this class, so they are only written here.
     */
    private Float left_amount;
    private Float left_amount_std;
    private Float right_amount;
    private Float right_amount_std;

    public String getDirection() {
        return direction;
    }

    public double getLeft_duration() {
        return left_duration == null ? 0.0 : left_duration;
    }

    public double getRight_duration() {
        return right_duration == null ? 0.0 : right_duration;
    }

    /**
     * A stored 12.5f comes back as 12.5f, and an unset amount comes back as 0f.
     */
    public float getLeft_amount() {
        return left_amount == null ? 0f : left_amount;
    }

    public float getRight_amount() {
        return right_amount == null ? 0f : right_amount;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setLeft_duration(double left_duration) {
        this.left_duration = left_duration;
    }

    public void setRight_duration(double right_duration) {
        this.right_duration = right_duration;
    }

    public void setLeft_amount(float left_amount) {
        this.left_amount = left_amount;
    }

    public void setLeft_amount_std(float left_amount_std) {
        this.left_amount_std = left_amount_std;
    }

    public void setRight_amount(float right_amount) {
        this.right_amount = right_amount;
    }

    public void setRight_amount_std(float right_amount_std) {
        this.right_amount_std = right_amount_std;
    }
}
