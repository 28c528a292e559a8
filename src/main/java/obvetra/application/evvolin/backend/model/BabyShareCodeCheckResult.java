/*
 * Nine private fields, each with a getter, and no setters or constructor. Nothing in the class
 * assigns them, so an unfilled object gives null for each field and false for was_born.
 */
package obvetra.application.evvolin.backend.model;

/**
 * The baby a share code belongs to, with the relation the invitation offers.
 */
public class BabyShareCodeCheckResult {
    private String _id;
    private String name;
    private String birthday;
    private String due_date;
    private String human_race;
    private boolean was_born;
    private String tz;
    private Image[] images;
    private String relation;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getDue_date() {
        return due_date;
    }

    public String getHuman_race() {
        return human_race;
    }

    public boolean isWas_born() {
        return was_born;
    }

    public String getTz() {
        return tz;
    }

    /**
     * Returns the same array the field holds, not a copy, so changes through it alter this object.
     */
    public Image[] getImages() {
        return images;
    }

    public String getRelation() {
        return relation;
    }
}
