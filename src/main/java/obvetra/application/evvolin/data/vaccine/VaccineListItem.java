package obvetra.application.evvolin.data.vaccine;

/**
 * One dose of a vaccine list. The schedule fields are read by Gson from assets/vaccine_info.json
 * (VaccineInfoHelpher); the state fields (baby, status, times, memo, row id, sync flag) are set at
 * run time from the vaccine database by VaccineListProvider. The status constants and the static
 * helpers (getCalendarUnit, isNecessary) come from VaccineListItemHelper.
 */
public class VaccineListItem extends VaccineListItemHelper {

    /**
     * A whole number from the JSON file, written there as a number or as a string.
     * VaccineIntegerTypeAdapter reads it.
     */
    public static class VaccineIntegerRuntime {
        final int value;

        public VaccineIntegerRuntime(int value) {
            this.value = value;
        }
    }

    // schedule, from vaccine_info.json
    private String vaccine_id;
    private String vaccine_name;
    private VaccineIntegerRuntime index;
    private VaccineIntegerRuntime total_index;
    private String type;
    private String group_id;
    private String group_name;
    private VaccineIntegerRuntime order;
    private String info;
    private VaccineIntegerRuntime period_start;
    private String period_start_unit;
    private VaccineIntegerRuntime period_end;
    private String period_end_unit;

    // state of the current baby
    private String baby_oid;
    private String vaccine_listId;
    private String status = STATUS_NONE;
    private long shot_millis;
    private long alarm_millis;
    private String memo;
    private long rowId = -1;
    private boolean synced = true;

    private static int intOf(VaccineIntegerRuntime v) {
        return v == null ? 0 : v.value;
    }

    @Override
    public VaccineListItem clone() throws CloneNotSupportedException {
        return (VaccineListItem) super.clone();
    }

    /**
     * Clears the state left by another baby or list: no status, no times, no memo, no stored row.
     */
    public void setInitialize(String babyId) {
        baby_oid = babyId;
        status = STATUS_NONE;
        shot_millis = 0;
        alarm_millis = 0;
        memo = null;
        rowId = -1;
        synced = true;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public String getVaccine_name() {
        return vaccine_name;
    }

    public int getIndex() {
        return intOf(index);
    }

    public int getTotal_index() {
        return intOf(total_index);
    }

    public String getType() {
        return type;
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public int getOrder() {
        return intOf(order);
    }

    public String getInfo() {
        return info;
    }

    public int getPeriod_start() {
        return intOf(period_start);
    }

    public String getPeriod_start_unit() {
        return period_start_unit;
    }

    public int getPeriod_end() {
        return intOf(period_end);
    }

    public String getPeriod_end_unit() {
        return period_end_unit;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getVaccine_listId() {
        return vaccine_listId;
    }

    public void setVaccine_listId(String vaccine_listId) {
        this.vaccine_listId = vaccine_listId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getShot_millis() {
        return shot_millis;
    }

    public void setShot_millis(long shot_millis) {
        this.shot_millis = shot_millis;
    }

    public long getAlarm_millis() {
        return alarm_millis;
    }

    public void setAlarm_millis(long alarm_millis) {
        this.alarm_millis = alarm_millis;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
