package obvetra.application.evvolin.backend.model;

/**
 * A diary record shared in public, with the baby's name, gender and age in days on that date.
 * baby_gid identifies babies recorded without an account.
 */
public class PublicDiaryRecordResult {
    private String _id;
    private String baby_oid;
    private String baby_gid;
    private String name;
    private String gender;
    private int days;
    private String date;
    private String desc;
    private Image[] images;
    private GrowthData growth;

    public String get_id() {
        return _id;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getBaby_gid() {
        return baby_gid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public int getDays() {
        return days;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public Image[] getImages() {
        return images;
    }

    public GrowthData getGrowth() {
        return growth;
    }

    @Override
    public String toString() {
        return "_id: " + _id + ", name: " + name + ", days: " + days + ", date: " + date + ", growth: " + growth;
    }
}
