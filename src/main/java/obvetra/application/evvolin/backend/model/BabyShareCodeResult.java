package obvetra.application.evvolin.backend.model;

/**
 * A share code made for inviting a caregiver: the code, when it was made (seconds) and how long
 * it stays valid.
 */
public class BabyShareCodeResult {
    private int code;
    private double created_at;
    private double valid_period_in_sec;

    public int getCode() {
        return code;
    }

    public double getCreated_at() {
        return created_at;
    }

    public double getValid_period_in_sec() {
        return valid_period_in_sec;
    }
}
