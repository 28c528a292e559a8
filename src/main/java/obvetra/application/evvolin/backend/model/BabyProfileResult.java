/*
 * Holds one baby profile record with snake_case field names and turns it into other shapes.
 * copyObject builds a twin through the full constructor. toBabyProfile looks up the cached current
 * user among the relations to derive a role, then hands a subset of the fields to BabyProfile.
 * Birth and due timestamps, stored in seconds, are turned into local-midnight milliseconds for
 * display. Birth growth values are read through null-guarded getters and written through setters
 * that create the GrowthData holder on demand.
 */
package obvetra.application.evvolin.backend.model;

import java.util.Calendar;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.User;

public class BabyProfileResult {
    private String _id;
    /**
     * Both constructors overwrite this initial true with their argument.
     */
    private boolean allowed = true;
    private String name;           // Display name.
    private String birthday;        // Date of birth.
    private double birth_dts;        // Date of birth as UTC timestamp in seconds.
    private String due_date;
    private double due_dts;        // Due date timestamp in seconds.
    private String human_race;
    private String gender;
    private boolean was_born;
    private String created_by;
    private double created_at;
    private double updated_at;
    private String tz;
    /**
     * The constructors and setters keep the caller's arrays by reference; only copyObject and
     * toBabyProfile make array copies.
     */
    private Image[] images;
    private Relation[] relations;
    /**
     * Boxed, so it can be null as well as true or false, and the getter passes that null on.
     */
    private Boolean unlock_caregiver_status;
    private String unlock_caregiver_user;
    /**
     * Can be null when the longer constructor is given null; every growth getter and setter below
     * either checks for that or repairs it.
     */
    private GrowthData birth_body_info;
    private double timestamp;

    /**
     * updated_at is not a parameter and stays 0.0 until setUpdated_at is called; birth_body_info
     * always starts as an empty GrowthData here.
     */
    public BabyProfileResult(String oid, boolean allowed, String name, String birthday, double birthDts, String due_date, double dueDts,
                             String human_race, String gender, boolean was_born, String created_by, double created_at, String tz,
                             Image[] images, Relation[] relations, Boolean unlock_caregiver_status, String unlock_caregiver_user, double timestamp) {
        this._id = oid;
        this.allowed = allowed;
        this.name = name;
        this.birthday = birthday;
        this.birth_dts = birthDts;
        this.due_date = due_date;
        this.due_dts = dueDts;
        this.human_race = human_race;
        this.gender = gender;
        this.was_born = was_born;
        this.created_by = created_by;
        this.created_at = created_at;
        this.tz = tz;
        this.images = images;
        this.relations = relations;
        this.unlock_caregiver_status = unlock_caregiver_status;
        this.unlock_caregiver_user = unlock_caregiver_user;
        birth_body_info = new GrowthData();
        this.timestamp = timestamp;
    }
    public BabyProfileResult(String oid, boolean allowed, String name, String birthday, double birthDts, String due_date, double dueDts,
                             String human_race, String gender, boolean was_born, String created_by, double created_at, String tz,
                             Image[] images, Relation[] relations, Boolean unlock_caregiver_status, String unlock_caregiver_user,
                             GrowthData birth_body_info, double timestamp) {
        // Delegating first sets every shared field in one place; the assignment after it replaces
        // the empty GrowthData, so a null argument leaves birth_body_info null.
        this(oid, allowed, name, birthday, birthDts, due_date, dueDts, human_race, gender, was_born, created_by, created_at, tz, images, relations, unlock_caregiver_status, unlock_caregiver_user, timestamp);
        this.birth_body_info = birth_body_info;
    }

    /**
     * Creates the holder lazily, so the growth setters can write into it even after the longer
     * constructor received null.
     */
    private void initGrowthDataIfNeeded() {
        if (birth_body_info == null) {
            birth_body_info = new GrowthData();
        }
    }

    /**
     * Cloning an array copies only the array. The new profile gets its own Image and Relation
     * arrays, so replacing an element in one leaves the other alone, but the element objects are
     * shared. GrowthData is copied through its own clone().
     */
    public BabyProfileResult copyObject() {
        Image[] images = null;
        if (this.images != null) {
            images = this.images.clone();
        }
        Relation[] relations = null;
        if (this.relations != null) {
            relations = this.relations.clone();
        }
        GrowthData updated_birth_body_info = null;
        if (birth_body_info != null) {
            updated_birth_body_info = birth_body_info.clone();
        }
        // Uses the longer constructor, so the cloned GrowthData, including a null one, is kept
        // rather than swapped for a fresh empty one.
        BabyProfileResult babyProfileResult = new BabyProfileResult(_id, allowed, name, birthday, birth_dts, due_date, due_dts,
                human_race, gender, was_born, created_by, created_at, tz, images, relations, unlock_caregiver_status, unlock_caregiver_user,
                updated_birth_body_info, timestamp);
        return babyProfileResult;
    }

    /**
     * Keeps only the calendar date of birth_dts as seen in UTC and returns midnight of that same
     * date in the default time zone. This stops the local offset from moving the birth onto a
     * neighbouring day.
     */
    public long getBirthMillisInCurrentTimezone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The cast drops fractional seconds before scaling: 86400.7 becomes 86400 and then
        // 86,400,000 ms.
        final long birthMillis = (long) birth_dts * 1000L;
        cal.setTimeInMillis(birthMillis);

        // Starts from the current time in the default zone; every date and time field is
        // overwritten below, so only the zone is kept.
        Calendar localizedCal = Calendar.getInstance();
        localizedCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        localizedCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        localizedCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        // Each time field is set to its actual minimum, which is zero for all four, giving local
        // midnight.
        localizedCal.set(Calendar.HOUR_OF_DAY, localizedCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        localizedCal.set(Calendar.MINUTE, localizedCal.getActualMinimum(Calendar.MINUTE));
        localizedCal.set(Calendar.SECOND, localizedCal.getActualMinimum(Calendar.SECOND));
        localizedCal.set(Calendar.MILLISECOND, localizedCal.getActualMinimum(Calendar.MILLISECOND) );
        return localizedCal.getTimeInMillis();
    }

    public double getBirth_dts() {
        return birth_dts;
    }

    public String getBirthday() {
        return birthday;
    }

    public double getCreated_at() {
        return created_at;
    }

    public String getCreated_by() {
        return created_by;
    }

    /**
     * Same conversion as getBirthMillisInCurrentTimezone, applied to due_dts: take the UTC
     * calendar date, then return local midnight of that date.
     */
    public long getDueDateMillisInCurrentTimezone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final long dueDateMillis = (long) due_dts * 1000L;
        cal.setTimeInMillis(dueDateMillis);

        Calendar localizedCal = Calendar.getInstance();
        localizedCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        localizedCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        localizedCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        localizedCal.set(Calendar.HOUR_OF_DAY, localizedCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        localizedCal.set(Calendar.MINUTE, localizedCal.getActualMinimum(Calendar.MINUTE));
        localizedCal.set(Calendar.SECOND, localizedCal.getActualMinimum(Calendar.SECOND));
        localizedCal.set(Calendar.MILLISECOND, localizedCal.getActualMinimum(Calendar.MILLISECOND) );
        return localizedCal.getTimeInMillis();
    }

    public String getDue_date() {
        return due_date;
    }

    public double getDue_dts() {
        return due_dts;
    }

    public String getGender() {
        return gender;
    }

    /**
     * This getter and the five below it return -1 for values and null for units when
     * birth_body_info is null; otherwise they pass through what GrowthData reports.
     */
    public float getGrowthDataHead() {
        if (birth_body_info == null)
            return -1f;
        return birth_body_info.getHeadValue();
    }

    public String getGrowthDataHeadUnit() {
        if (birth_body_info == null)
            return null;
        return birth_body_info.getHeadUnit();
    }

    public float getGrowthDataHeight() {
        if (birth_body_info == null)
            return -1f;
        return birth_body_info.getHeightValue();
    }

    public String getGrowthDataHeightUnit() {
        if (birth_body_info == null)
            return null;
        return birth_body_info.getHeightUnit();
    }

    public float getGrowthDataWeight() {
        if (birth_body_info == null)
            return -1f;
        return birth_body_info.getWeightValue();
    }

    public String getGrowthDataWeightUnit() {
        if (birth_body_info == null)
            return null;
        return birth_body_info.getWeightUnit();
    }

    public String getHuman_race() {
        return human_race;
    }

    public Image[] getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    public Relation[] getRelations() {
        return relations;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public String getTz() {
        return tz;
    }

    public Boolean getUnlock_caregiver_status() {
        return unlock_caregiver_status;
    }

    public String getUnlock_caregiver_user() {
        return unlock_caregiver_user;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public String get_id() {
        return _id;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isWas_born() {
        return was_born;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public void setBirth_dts(double birth_dts) {
        this.birth_dts = birth_dts;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCreated_at(double created_at) {
        this.created_at = created_at;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public void setDue_dts(double due_dts) {
        this.due_dts = due_dts;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Each growth setter first makes sure the holder exists, so writing a value never fails on
     * null; if needed, it creates a GrowthData that holds only this one value.
     */
    public void setGrowthDataHead(GrowthData.ValueWithUnit head) {
        initGrowthDataIfNeeded();
        birth_body_info.setHead(head);
    }

    /**
     * Wraps the raw value and unit in a new ValueWithUnit before storing it.
     */
    public void setGrowthDataHead(float value, String unit) {
        initGrowthDataIfNeeded();
        birth_body_info.setHead(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataHeight(GrowthData.ValueWithUnit height) {
        initGrowthDataIfNeeded();
        birth_body_info.setHeight(height);
    }

    public void setGrowthDataHeight(float value, String unit) {
        initGrowthDataIfNeeded();
        birth_body_info.setHeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataWeight(GrowthData.ValueWithUnit weight) {
        initGrowthDataIfNeeded();
        birth_body_info.setWeight(weight);
    }

    public void setGrowthDataWeight(float value, String unit) {
        initGrowthDataIfNeeded();
        birth_body_info.setWeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setHuman_race(String human_race) {
        this.human_race = human_race;
    }

    /**
     * Stores the caller's array without copying it.
     */
    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelations(Relation[] relations) {
        this.relations = relations;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public void setUpdated_at(double updated_at) {
        this.updated_at = updated_at;
    }

    public void setWas_born(boolean was_born) {
        this.was_born = was_born;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Derives the current user's role from the relations. The role stays null when no user is
     * cached, when relations is null or empty, or when no relation's user_oid matches.
     */
    public BabyProfile toBabyProfile() {
        final UserProfile currentUser = User.getCurrentUserFromCache();
        String current_user_oid = null;
        if (currentUser != null) {
            current_user_oid = currentUser.get_id();
        }
        String baby_profile_role = null;

        // The loop does not stop at a match, so if several relations name the current user, the
        // type of the last one wins.
        if (relations != null && relations.length > 0 && current_user_oid != null) {
            for (Relation relation : relations) {
                if (current_user_oid.equals(relation.getUser_oid())) {
                    baby_profile_role = relation.getType();
                }
            }
        }
        // Images and growth data are copied the same way as in copyObject. Relations, the second
        // timestamps, created_by, created_at and timestamp are not passed to BabyProfile; only the
        // derived role is.
        Image[] copiedImages = null;
        if (images != null) {
            copiedImages = images.clone();
        }
        GrowthData updatedBirthBodyInfo = null;
        if (birth_body_info != null) {
            updatedBirthBodyInfo = birth_body_info.clone();
        }
        return new BabyProfile(_id, allowed, name,
                birthday, due_date, gender, was_born, tz, copiedImages,
                baby_profile_role, human_race, unlock_caregiver_status, unlock_caregiver_user, updatedBirthBodyInfo);
    }

    /**
     * Lists only a few fields plus the image count (0 when images is null) and ends with an
     * ellipsis for the rest.
     */
    public String toString() {
        return "_id: " + _id + ", allowed: " + allowed + ", name: " + name + ", gender: "
                + gender + ", birthday: " + birthday + ", images: "
                + ((images != null) ? images.length : 0) + ", ...";
    }
}
