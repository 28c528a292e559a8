/*
 * Holds a baby's profile fields plus a GrowthData in birth_body_info with head, height and weight
 * values and units. All three constructors create a GrowthData, so the growth setters, which call
 * into it without a null check, work on any object built here. The growth getters still check for
 * null and then return -1 or null. The fourteen-argument constructor reuses the thirteen-argument
 * one, then replaces the GrowthData with one built from the given data.
 */
package obvetra.application.evvolin.backend.model;

public class BabyProfile {

    private String name;
    private String birthday;
    private String due_date;
    private String gender;
    private boolean was_born;
    private String tz;
    private Image[] images;
    private String relation;
    private String human_race;
    /**
     * Boxed, so it can be null, unlike the primitives was_born and allowed.
     */
    private Boolean unlock_caregiver_status;
    private String unlock_caregiver_user;
    private GrowthData birth_body_info;
    private String _id;
    /**
     * Starts true for the no-argument constructor; the other constructors set it from their
     * argument.
     */
    private boolean allowed = true;

    public BabyProfile() {
        birth_body_info = new GrowthData();
    }

    public String getBirthday() {
        return birthday;
    }

    public String getDue_date() {
        return due_date;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Returns the held GrowthData itself, so changes made through the returned object alter this
     * profile.
     */
    public GrowthData getGrowthData() {
        return birth_body_info;
    }

    /**
     * Returns -1 when birth_body_info is null and the head value otherwise. The height and weight
     * getters below follow the same rule, while the unit getters return null in that case.
     */
    public float getGrowthDataHead(){
        if (birth_body_info == null) return -1;
        return birth_body_info.getHeadValue();
    }

    public String getGrowthDataHeadUnit(){
        if (birth_body_info == null) return null;
        return birth_body_info.getHeadUnit();
    }

    public float getGrowthDataHeight(){
        if (birth_body_info == null) return -1;
        return birth_body_info.getHeightValue();
    }

    public String getGrowthDataHeightUnit(){
        if (birth_body_info == null) return null;
        return birth_body_info.getHeightUnit();
    }

    public float getGrowthDataWeight(){
        if (birth_body_info == null) return -1;
        return birth_body_info.getWeightValue();
    }

    public String getGrowthDataWeightUnit(){
        if (birth_body_info == null) return null;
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

    public String getRelation() {
        return relation;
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

    public String get_id(){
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

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Assumes birth_body_info is non-null, which holds for objects built by these constructors; if
     * it were null, this would throw NullPointerException. The float overloads wrap the pair in a
     * new GrowthData.ValueWithUnit.
     */
    public void setGrowthDataHead(GrowthData.ValueWithUnit data){
        this.birth_body_info.setHead(data);
    }

    public void setGrowthDataHead(float value, String unit){
        this.birth_body_info.setHead(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataHeight(GrowthData.ValueWithUnit data){
        this.birth_body_info.setHeight(data);
    }

    public void setGrowthDataHeight(float value, String unit){
        this.birth_body_info.setHeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataWeight(GrowthData.ValueWithUnit data){
        this.birth_body_info.setWeight(data);
    }

    public void setGrowthDataWeight(float value, String unit){
        this.birth_body_info.setWeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setHuman_race(String human_race) {
        this.human_race = human_race;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public void setWas_born(boolean was_born) {
        this.was_born = was_born;
    }

    public void set_id(String _id){
        this._id = _id;
    }

    @Override
    public String toString() {
        return "_id: " + _id+ ", allowed: " + allowed +", name: " + name + ", gender: " + gender + ", birthday: " + birthday + ", ...";
    }

    public BabyProfile(String _id, boolean allowed, String name, String birthday, String due_date, String gender, boolean was_born, String tz, Image[] images, String relation, String human_race, Boolean unlock_caregiver_status, String unlock_caregiver_user) {
        this._id = _id;
        this.allowed = allowed;
        this.name = name;
        this.birthday = birthday;
        this.due_date = due_date;
        this.gender = gender;
        this.was_born = was_born;
        this.tz = tz;
        this.images = images;
        this.relation = relation;
        this.human_race = human_race;
        this.unlock_caregiver_status = unlock_caregiver_status;
        this.unlock_caregiver_user = unlock_caregiver_user;
        // Set after the field copies, so every profile built this way starts with a GrowthData
        // from its no-argument constructor rather than null.
        birth_body_info = new GrowthData();
    }

    public BabyProfile(String _id, boolean allowed, String name, String birthday, String due_date, String gender, boolean was_born, String tz, Image[] images, String relation, String human_race, Boolean unlock_caregiver_status, String unlock_caregiver_user, GrowthData data) {
        this(_id, allowed, name, birthday, due_date, gender, was_born, tz, images, relation, human_race, unlock_caregiver_status, unlock_caregiver_user);

        // A null data falls back to a new default GrowthData, so birth_body_info is never left
        // null here. Otherwise a new GrowthData is built from data rather than holding the
        // caller's object.
        if(data != null) this.birth_body_info = new GrowthData(data);
        else this.birth_body_info = new GrowthData();
    }
}
