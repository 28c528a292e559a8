package obvetra.application.evvolin.backend.model;

/**
 * Weaning option of an activity record: the food's name plus the amount fields of pumped milk.
 */
public class OptionWeaning extends OptionPumpedMilk {
    private String weaning_name;

    public String getWeaning_name() {
        return weaning_name;
    }

    public void setWeaning_name(String weaning_name) {
        this.weaning_name = weaning_name;
    }
}
