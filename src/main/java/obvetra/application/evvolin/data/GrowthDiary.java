/*
 * A serializable bean for one feed entry. Most fields have a getter and setter pair; image_exist
 * and enc_data_id can only be set, and likes and comments_cnt can only be read. Every field starts
 * at the Java default (null, 0 or false) until something fills it.
 */
package obvetra.application.evvolin.data;

import java.io.Serializable;

/**
 * One shared growth diary entry of the public feed. It is passed to GrowthSharedDetail as an Intent
 * extra, hence Serializable.
 */
public class GrowthDiary implements Serializable {
    private String _id;
    private String name;
    private String sex;
    private int days;
    private float height;
    /**
     * Each measure is a float paired with its own unit string, and nothing here converts between
     * units. A reader must take height with height_unit, weight with weight_unit and head_size
     * with head_size_unit; for example, a height of 65 means nothing without its unit.
     */
    private String height_unit;
    private float weight;
    private String weight_unit;
    private float head_size;
    private String head_size_unit;
    private String desc;
    /**
     * Two date forms are kept side by side as plain strings. Neither is parsed or derived from the
     * other here, so a caller setting one must set the other itself if both are needed.
     */
    private String date;
    private String date_str;
    /**
     * There is a single image URL and an image array, each set on its own. setImages stores the
     * caller's array reference, so later changes to that array show through getImages.
     */
    private String image_url;
    private String[] images;
    private boolean image_exist;
    /**
     * Updated time is a long, unlike the string dates above. No unit or conversion is applied
     * here.
     */
    private long updated_time;
    private String device_id;
    private String baby_oid;
    private String enc_data_id;
    /**
     * The counters have getters but no setters in this class, so on a new object they stay 0
     * unless something fills the fields directly.
     */
    private int likes;
    private int comments_cnt;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getHeight_unit() {
        return height_unit;
    }

    public void setHeight_unit(String height_unit) {
        this.height_unit = height_unit;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getWeight_unit() {
        return weight_unit;
    }

    public void setWeight_unit(String weight_unit) {
        this.weight_unit = weight_unit;
    }

    public float getHead_size() {
        return head_size;
    }

    public void setHead_size(float head_size) {
        this.head_size = head_size;
    }

    public String getHead_size_unit() {
        return head_size_unit;
    }

    public void setHead_size_unit(String head_size_unit) {
        this.head_size_unit = head_size_unit;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate_str() {
        return date_str;
    }

    public void setDate_str(String date_str) {
        this.date_str = date_str;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public void setImage_exist(boolean image_exist) {
        this.image_exist = image_exist;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setEnc_data_id(String enc_data_id) {
        this.enc_data_id = enc_data_id;
    }

    public int getLikes() {
        return likes;
    }

    public int getComments_cnt() {
        return comments_cnt;
    }
}
