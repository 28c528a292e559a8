package obvetra.application.evvolin.backend.model;

/**
 * Head, height and weight measurements, each a value with its unit. A missing measurement reads
 * as -1 with a null unit.
 */
public class GrowthData implements Cloneable {
    private ValueWithUnit head;
    private ValueWithUnit height;
    private ValueWithUnit weight;

    public GrowthData() {
    }

    /**
     * Copies the measurements, so later changes to either object do not reach the other.
     */
    public GrowthData(GrowthData data) {
        this.head = ValueWithUnit.copy(data.head);
        this.height = ValueWithUnit.copy(data.height);
        this.weight = ValueWithUnit.copy(data.weight);
    }

    @Override
    public GrowthData clone() {
        return new GrowthData(this);
    }

    public float getHeadValue() {
        return head == null ? -1 : head.value;
    }

    public String getHeadUnit() {
        return head == null ? null : head.unit;
    }

    public String getHeadUnitForLocal() {
        return head == null ? null : ValueWithUnit.toLocalUnit(head.unit);
    }

    public float getHeightValue() {
        return height == null ? -1 : height.value;
    }

    public String getHeightUnit() {
        return height == null ? null : height.unit;
    }

    public String getHeightUnitForLocal() {
        return height == null ? null : ValueWithUnit.toLocalUnit(height.unit);
    }

    public float getWeightValue() {
        return weight == null ? -1 : weight.value;
    }

    public String getWeightUnit() {
        return weight == null ? null : weight.unit;
    }

    public String getWeightUnitForLocal() {
        return weight == null ? null : ValueWithUnit.toLocalUnit(weight.unit);
    }

    public void setHead(ValueWithUnit head) {
        this.head = head;
    }

    public void setHeight(ValueWithUnit height) {
        this.height = height;
    }

    public void setWeight(ValueWithUnit weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "head: " + head + ", height: " + height + ", weight: " + weight;
    }

    /**
     * One measurement. Inches are kept as the backend's "inch"; the app's own "in" is turned into
     * it here and back again by the getters ending in ForLocal.
     */
    public static class ValueWithUnit {
        private static final String UNIT_INCH_LOCAL = "in";
        private static final String UNIT_INCH_BACKEND = "inch";

        private float value;
        private String unit;

        public ValueWithUnit(float value, String unit) {
            this.value = value;
            this.unit = UNIT_INCH_LOCAL.equals(unit) ? UNIT_INCH_BACKEND : unit;
        }

        static ValueWithUnit copy(ValueWithUnit v) {
            return v == null ? null : new ValueWithUnit(v.value, v.unit);
        }

        static String toLocalUnit(String unit) {
            return UNIT_INCH_BACKEND.equals(unit) ? UNIT_INCH_LOCAL : unit;
        }

        @Override
        public String toString() {
            return value + " " + unit;
        }
    }
}
