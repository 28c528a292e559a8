package obvetra.application.evvolin.backend.model;

/**
 * Temperature option of an activity record: the reading and its unit (C or F).
 */
public class OptionTemperature {
    private Float temperature;
    private String unit;

    public float getTemperature() {
        return temperature == null ? 0f : temperature;
    }

    public String getUnit() {
        return unit;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
