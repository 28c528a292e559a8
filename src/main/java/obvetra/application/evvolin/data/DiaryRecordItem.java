/*
 * Holds one diary entry's local state and converts it for display and for the backend. The setData
 * overloads fill the measurement fields in one call. The setImageIdAndNumAndJson overloads keep
 * imageId, imageNum and the images JSON consistent. toDiaryRecord reads those same fields to build
 * a DiaryRecord with a GrowthData inside. The getString methods format measurements through
 * Android string resources.
 */
package obvetra.application.evvolin.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;

public class DiaryRecordItem implements Serializable, Cloneable {

    public static final String DATA_NAME = "DiaryRecordItem";

    /**
     * Object.clone makes a shallow copy, so the clone and the original share the same image byte
     * array, and writes into that array through one show in the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getBabyOid() {
        return babyOid;
    }

    public int getBirthBaseDay() {
        return birthBaseDay;
    }

    public String getDate() {
        return date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public int getDays() {
        return days;
    }

    public String getDiaryId() {
        return diaryId;
    }

    public long getDirty() {
        return dirty;
    }

    public String getGrowth() {
        return growth;
    }

    public float getHead() {
        return head;
    }

    public String getHeadSizeUnit() {
        return headSizeUnit;
    }

    public float getHeight() {
        return height;
    }

    public String getHeightUnit() {
        return heightUnit;
    }

    public byte[] getImage() {
        return image;
    }

    public String getImageId() {
        return imageId;
    }

    public int getImageNum() {
        return imageNum;
    }

    public String getImages() {
        return images;
    }

    public String getInfo1() {
        return info1;
    }

    public long getRowId() {
        return rowId;
    }

    public String getShareType() {
        return shareType;
    }

    public String getSharedScope() {
        return sharedScope;
    }

    /**
     * String.format uses the n_days resource text as the pattern with days as its only argument,
     * so how the number appears depends on that resource.
     */
    public String getStringDays(Context c) {
        return String.format(c.getString(R.string.n_days), days);
    }

    /**
     * A null or empty unit falls back to cm. DecimalFormat("#.##") keeps at most two decimals and
     * drops trailing zeros, so 42.0 gives "42" and 41.256 gives "41.26"; value and unit then fill
     * the format_string_and_string resource.
     */
    public String getStringHead(Context c) {
        String headSize = getHeadSizeUnit();
        if (headSize == null || TextUtils.isEmpty(headSize)) {
            headSize = "cm";
        }
        return c.getString(R.string.format_string_and_string, new DecimalFormat("#.##").format(head), headSize);
    }

    /**
     * Same steps as getStringHead: 70.5 with an empty unit passes "70.5" and "cm" to the resource.
     */
    public String getStringHeight(Context c) {
        String heightUnit = getHeightUnit();
        if (heightUnit == null || TextUtils.isEmpty(heightUnit)) {
            heightUnit = "cm";
        }
        return c.getString(R.string.format_string_and_string, new DecimalFormat("#.##").format(height), heightUnit);
    }

    /**
     * Weight falls back to kg rather than cm, so 3.4 with a null unit yields "3.4" and "kg".
     */
    public String getStringWeight(Context c) {
        String weightUnit = getWeightUnit();
        if (weightUnit == null || TextUtils.isEmpty(weightUnit)) {
            weightUnit = "kg";
        }
        return c.getString(R.string.format_string_and_string, new DecimalFormat("#.##").format(weight), weightUnit);
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public float getWeight() {
        return weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setBabyOid(String babyOid) {
        this.babyOid = babyOid;
    }

    public void setBirthBaseDay(int birthBaseDay) {
        this.birthBaseDay = birthBaseDay;
    }

    /**
     * Forwards to the full setData with info1 set to an empty string, so this overload overwrites
     * any info1 stored before.
     */
    public void setData(int days, long dateMillis, int birthBaseDay, float height, float weight, float head, String growth, String heightUnit, String weightUnit, String headSizeUnit, byte[] image) {
        setData(days, dateMillis, birthBaseDay, height, weight, head, growth, "", heightUnit, weightUnit, headSizeUnit, image);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }

    public void setDirty(long dirty) {
        this.dirty = dirty;
    }

    public void setId(long id) {
        this.rowId = id;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * Keeps the three image fields in step for at most one image. Any non-null id, even an empty
     * one, gives imageNum 1 and a JSON array holding one Image whose id is set through set_id.
     * Null gives imageNum 0 and an empty JSON array.
     */
    public void setImageIdAndNumAndJson(String imageId) {
        setImageId(imageId);
        Image[] images;
        if (imageId != null) {
            setImageNum(1);
            images = new Image[1];
            images[0] = new Image();
            images[0].set_id(imageId);
        }
        else {
            setImageNum(0);
            images = new Image[0];
        }
        setImages(new Gson().toJson(images, new TypeToken<Image[]>() {}.getType()));
    }

    /**
     * The first id becomes imageId, imageNum is the list size, and each id becomes one Image in
     * list order, so ["a", "b", "c"] gives imageId "a", imageNum 3 and a three-element JSON array.
     * A null or empty list clears imageId and writes imageNum 0 with an empty array.
     */
    public void setImageIdAndNumAndJson(ArrayList<String> images) {

        Image[] imagess;
        if (images != null && images.size() > 0) {
            setImageId(images.get(0));
            setImageNum(images.size());
            ArrayList<Image> imagesList = new ArrayList<>();
            for(String imageId : images) {
                Image image = new Image();
                image.set_id(imageId);
                imagesList.add(image);
            }
            imagess = new Image[imagesList.size()];
            imagess = imagesList.toArray(imagess);
        }
        else {
            setImageId(null);
            setImageNum(0);
            imagess = new Image[0];
        }
        setImages(new Gson().toJson(imagess, new TypeToken<Image[]>() {}.getType()));
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public void setImages(String imagesJSON) {
        this.images = imagesJSON;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public void setSharedScope(String sharedScope) {
        this.sharedScope = sharedScope;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Copies identifiers, sharing fields, date, birthBaseDay, growth (sent as desc), the
     * measurements and the images. Days, dateMillis, imageId, imageNum, info1, the image bytes,
     * dirty, rowId and updatedAt are not carried over.
     */
    public DiaryRecord toDiaryRecord() {
        DiaryRecord diaryRecord = new DiaryRecord();

        diaryRecord.set_id(getDiaryId());
        diaryRecord.setBaby_oid(getBabyOid());
        diaryRecord.setShared_scope(getSharedScope());
        diaryRecord.setDesc(getGrowth());
        diaryRecord.setDate(getDate());
        diaryRecord.setBirth_base_day(birthBaseDay);

        GrowthData growthData = new GrowthData();
        // Only strictly positive values are sent, so zero (the field default) or a negative value
        // sets that measurement to null. The stored unit is passed as is, without the cm or kg
        // fallback of the getString methods.
        if (getHeight() > 0) {
            growthData.setHeight(new GrowthData.ValueWithUnit(getHeight(), getHeightUnit()));
        } else {
            growthData.setHeight(null);
        }
        if (getWeight() > 0) {
            growthData.setWeight(new GrowthData.ValueWithUnit(getWeight(), getWeightUnit()));
        } else {
            growthData.setWeight(null);
        }
        if (getHead() > 0) {
            growthData.setHead(new GrowthData.ValueWithUnit(getHead(), getHeadSizeUnit()));
        } else {
            growthData.setHead(null);
        }

        diaryRecord.setGrowth(growthData);

        // When images was never set, Gson returns null for the null input, and the record's images
        // are left as DiaryRecord created them.
        Type collectionType = new TypeToken<Image[]>() {}.getType();
        Image[] images = new Gson().fromJson(getImages(), collectionType);

        if (images != null) {
            diaryRecord.setImages(images);
        }

        diaryRecord.setShare_type(getShareType());

        return diaryRecord;
    }

    /**
     * The byte array is stored by reference, not copied, so later changes to the caller's array
     * show in this item.
     */
    public void setData(int days, long dateMillis, int birthBaseDay, float height, float weight, float head, String growth, String info1, String heightUnit, String weightUnit, String headSizeUnit, byte[] image) {
        this.days = days;
        this.dateMillis = dateMillis;
        this.birthBaseDay = birthBaseDay;
        this.height = height;
        this.weight = weight;
        this.head = head;
        this.growth = growth;
        this.info1 = info1;
        this.heightUnit = heightUnit;
        this.weightUnit = weightUnit;
        this.headSizeUnit = headSizeUnit;
        this.image = image;
    }

    /**
     * JSON keys equal the field names, so a Java field can be renamed without changing the
     * serialized form as long as its annotation keeps the old key.
     */
    @SerializedName("babyOid")
    String babyOid;
    @SerializedName("date")
    String date;
    @SerializedName("diaryId")
    String diaryId;
    @SerializedName("dirty")
    long dirty;
    @SerializedName("imageId")
    String imageId;
    @SerializedName("imageNum")
    int imageNum;
    @SerializedName("images")
    String images;
    @SerializedName("shareType")
    String shareType;
    @SerializedName("sharedScope")
    String sharedScope;
    @SerializedName("updatedAt")
    long updatedAt;
    @SerializedName("rowId")
    long rowId = 0;
    @SerializedName("days")
    int days = 0;
    @SerializedName("dateMillis")
    long dateMillis = 0;
    @SerializedName("height")
    float height = 0;
    @SerializedName("weight")
    float weight = 0;
    @SerializedName("head")
    float head = 0;
    @SerializedName("growth")
    String growth = "";
    @SerializedName("info1")
    String info1 = "";
    @SerializedName("heightUnit")
    String heightUnit = "";
    @SerializedName("weightUnit")
    String weightUnit = "";
    @SerializedName("headSizeUnit")
    String headSizeUnit = "";
    @SerializedName("image")
    byte[] image = null;
    @SerializedName("birthBaseDay")
    int birthBaseDay = 0;
}
