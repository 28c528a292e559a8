package obvetra.application.evvolin.data.vaccine;

/**
 * A vaccine alarm as AlarmVaccine schedules it and keeps it (as JSON) in its preferences.
 */
public class VaccineAlarmItem {
    private String baby_id;
    private String vaccine_id;
    private String vaccine_name;
    private int index;
    private int totalIndex;
    private long alarmMillis;

    public VaccineAlarmItem() {
    }

    public VaccineAlarmItem(String baby_id, String vaccine_id, String vaccine_name, int index, int totalIndex,
                            long alarmMillis) {
        this.baby_id = baby_id;
        this.vaccine_id = vaccine_id;
        this.vaccine_name = vaccine_name;
        this.index = index;
        this.totalIndex = totalIndex;
        this.alarmMillis = alarmMillis;
    }

    /**
     * The alarm of a stored record. A record has no name or dose count, so these stay empty; the
     * alarm is still found, since it is keyed by baby, vaccine and index.
     */
    public VaccineAlarmItem(VaccineRecordItem record) {
        this(record.getBaby_oid(), record.getVaccine_id(), null, record.getIndex(), 0, record.getAlarmMillis());
    }

    public String getBaby_id() {
        return baby_id;
    }

    public void setBaby_id(String baby_id) {
        this.baby_id = baby_id;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public void setVaccine_id(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }

    public String getVaccine_name() {
        return vaccine_name;
    }

    public void setVaccine_name(String vaccine_name) {
        this.vaccine_name = vaccine_name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTotalIndex() {
        return totalIndex;
    }

    public void setTotalIndex(int totalIndex) {
        this.totalIndex = totalIndex;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }
}
