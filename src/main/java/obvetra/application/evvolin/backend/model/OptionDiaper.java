/*
 * Describes one diaper change as a type string plus an optional poo colour, with the type normally
 * one of the constants here.
 */
package obvetra.application.evvolin.backend.model;

public class OptionDiaper {
    public static final String DIAPER_TYPE_PEE = "pee";
    public static final String DIAPER_TYPE_POO = "poo";
    public static final String DIAPER_TYPE_BOTH = "both";

    private String diaper_type;

    /**
     * Defaults to pee with no colour.
     */
    public OptionDiaper() {
        this.diaper_type = DIAPER_TYPE_PEE;
        this.poo_color = null;
    }

    private String poo_color;

    /**
     * A type equal to pee drops the given colour, so this constructor never gives a pee record a
     * colour. Any other type, including null or an unknown string, keeps both values as given.
     */
    public OptionDiaper(String diaper_type, String poo_color) {
        if (DIAPER_TYPE_PEE.equals(diaper_type)) {
            this.diaper_type = DIAPER_TYPE_PEE;
            this.poo_color = null;
        } else {
            this.diaper_type = diaper_type;
            this.poo_color = poo_color;
        }
    }

    public String getDiaper_type() {
        return diaper_type;
    }

    public String getPoo_color() {
        return poo_color;
    }

    /**
     * Unlike the two-argument constructor, the setters do not tie the colour to the type.
     */
    public void setDiaper_type(String diaper_type) {
        this.diaper_type = diaper_type;
    }

    public void setPoo_color(String poo_color) {
        this.poo_color = poo_color;
    }

    public String toString() {
        return String.format("diaper_type: %s, poo_color: %s", diaper_type, poo_color);
    }
}
