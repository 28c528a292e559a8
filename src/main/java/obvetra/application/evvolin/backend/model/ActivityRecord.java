/*
 * Holds one activity record: its id, type, timing, tags, description, images and an option payload
 * whose type can vary. Most members are plain getters and setters. The one with logic is
 * getOption, which reads the type string and turns a Map-shaped option into a type-specific Option
 * class through a JSON round trip. toString formats started_at for logging through EvvoLinUtils.
 */
package obvetra.application.evvolin.backend.model;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

import obvetra.application.evvolin.EvvoLinUtils;

/*
 * Model for activity_record repo at online
 */
public class ActivityRecord {
    /**
     * The TYPE_ values are matched against type in getOption. TYPE_TOTAL_FEEDING and
     * TYPE_FEEDING_GROUP have no case there, so a Map option on a record of those types comes back
     * as null.
     */
    public static final String TYPE_SLEEP = "sleep";
    public static final String TYPE_DIAPER = "diaper";
    public static final String TYPE_TOTAL_FEEDING = "total_feeding_stat";
    public static final String TYPE_FEEDING_GROUP = "feeding";
    public static final String TYPE_MILK = "milk";
    public static final String TYPE_PLAY = "play";
    public static final String TYPE_SNACK = "snack";
    public static final String TYPE_PUMPING = "pumping";
    public static final String TYPE_WATER = "water";
    public static final String TYPE_PUMPED_MILK = "pumped_milk";
    public static final String TYPE_DRIED_MILK = "dried_milk";
    public static final String TYPE_MEDICINE = "medicine";
    public static final String TYPE_TEMPERATURE = "temperature";
    public static final String TYPE_BATH = "bath";
    public static final String TYPE_HOSPITAL = "hospital";
    public static final String TYPE_WEANING = "weaning";
    public static final String TYPE_BREASTFEEDING = "breast_feeding";
    public static final String TYPE_ETC = "etc";
    public static final String UNIT_ML = "ml";
    public static final String UNIT_OZ = "oz";
    public static final String UNIT_FLOZ = "fl_oz";
    public static final String UNIT_GRAM = "g";
    public static final String OPTION_TYPE_POO = "poo";
    public static final String OPTION_TYPE_BOTH = "both";

    protected String _id;

    protected String type;

    protected String temp_id;

    protected double updated_at;

    protected String baby_oid;

    protected double started_at;

    protected double ended_at;

    protected String[] tags;

    protected String desc;

    /**
     * Typed as Object so it can hold either a Map of raw fields or an already typed option;
     * getOption handles both forms.
     */
    protected Object option;

    protected Image[] images;

    /**
     * Only written through setFrom_legacy and read by nothing in this class; the all-arguments
     * constructor leaves it null.
     */
    private Boolean from_legacy;

    public ActivityRecord() {

    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getDesc() {
        return desc;
    }

    public double getEnded_at() {
        return ended_at;
    }

    public Image[] getImages() {
        return images;
    }

    /**
     * Builds a new typed object on every call and never stores it back into option, so edits to
     * the returned object are lost unless they are passed to setOption. When option is a Map, type
     * must be non-null, because a switch on a null String throws NullPointerException.
     */
    public Object getOption() {
        // CHECK type & cast to specific Class

        if(option instanceof Map) {
            // Wrapping the Map in a JSONObject gives JSON text that Gson then parses into the
            // class chosen by type.
            JSONObject json = new JSONObject((Map) option);
            Gson gson = new Gson();
            // Stays null when type matches no case, and that null is what the caller gets back.
            Object result = null;

            switch(type){
                case TYPE_SLEEP:
                    result = gson.fromJson(json.toString(), OptionSleep.class);
                    break;
                case TYPE_DIAPER:
                    result = gson.fromJson(json.toString(), OptionDiaper.class);
                    break;
                case TYPE_SNACK:
                    result = gson.fromJson(json.toString(), OptionSnack.class);
                    break;
                case TYPE_PLAY:
                    result = gson.fromJson(json.toString(), OptionPlay.class);
                    break;
                case TYPE_MILK:
                    result = gson.fromJson(json.toString(), OptionMilk.class);
                    break;
                case TYPE_BREASTFEEDING:
                    result = gson.fromJson(json.toString(), OptionBreastFeeding.class);
                    break;
                case TYPE_PUMPING:
                    result = gson.fromJson(json.toString(), OptionPumping.class);
                    break;
                case TYPE_WATER:
                    result = gson.fromJson(json.toString(), OptionWater.class);
                    break;
                case TYPE_PUMPED_MILK:
                    result = gson.fromJson(json.toString(), OptionPumpedMilk.class);
                    break;
                case TYPE_DRIED_MILK:
                    result = gson.fromJson(json.toString(), OptionDriedMilk.class);
                    break;
                case TYPE_MEDICINE:
                    result = gson.fromJson(json.toString(), OptionMedicine.class);
                    break;
                case TYPE_TEMPERATURE:
                    result = gson.fromJson(json.toString(), OptionTemperature.class);
                    break;
                case TYPE_BATH:
                    result = gson.fromJson(json.toString(), OptionBath.class);
                    break;
                case TYPE_HOSPITAL:
                    // Only this case catches parse errors, logging the failure and returning null;
                    // in every other case a Gson exception reaches the caller.
                    try {
                        result = gson.fromJson(json.toString(), OptionHospital.class);
                    } catch (Exception e){
                        Log.e("ActivityRecord", Log.getStackTraceString(e));
                    }
                    break;
                case TYPE_WEANING:
                    result = gson.fromJson(json.toString(), OptionWeaning.class);
                    break;
                // This literal has the same value as TYPE_ETC but does not follow that constant if
                // the constant changes.
                case "etc":
                    result = gson.fromJson(json.toString(), OptionEtc.class);
                    break;
            }
            return result;

        }

        // Reached when option is null or is already a non-Map object, such as one set through
        // setOption; the object is logged as an error and returned unchanged.
        Log.e(this.getClass().getName(), "CHECK!!!: option is Not instanceof Map");
        return option;

    }

    public double getStarted_at() {
        return started_at;
    }

    public String[] getTags() {
        return tags;
    }

    public String getTemp_id() {
        return temp_id;
    }

    public String getType() {
        return type;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public String get_id() {
        return _id;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnded_at(double ended_at) {
        this.ended_at = ended_at;
    }

    public void setFrom_legacy(Boolean from_legacy) {
        this.from_legacy = from_legacy;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setOption(Object option) {
        this.option = option;
    }

    public void setStarted_at(double started_at) {
        this.started_at = started_at;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setTemp_id(String temp_id) {
        this.temp_id = temp_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdated_at(double updated_at) {
        this.updated_at = updated_at;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    @Override
    public String toString() {
        // started_at is multiplied by 1000 and truncated to long before formatting, so 12.3456
        // becomes 12345; the remaining fields are printed as they are.
        return "_id: " + _id+ ", type: " + type +", baby_oid: " + baby_oid + ", started_at: " + EvvoLinUtils.getSimpleDateAndTimeString((long)(started_at * 1000), false) + ", desc: " + desc + ", ...";
    }

    /**
     * Stores the arrays and option by reference, so later changes made through the caller's
     * references show up in this record; from_legacy is not a parameter and stays null.
     */
    public ActivityRecord(String _id, String type, String temp_id, double updated_at, String baby_oid, double started_at, double ended_at, String[] tags, String desc, Object option, Image[] images) {
        this._id = _id;
        this.type = type;
        this.temp_id = temp_id;
        this.updated_at = updated_at;
        this.baby_oid = baby_oid;
        this.started_at = started_at;
        this.ended_at = ended_at;
        this.tags = tags;
        this.desc = desc;
        this.option = option;
        this.images = images;
    }

}
