/*
 * Holds one activity record as plain fields that Gson maps by their @SerializedName keys, and
 * turns the record into a short one-line summary for display. Callers fill it through setData or
 * the single setters, a few of which normalize input: itemName never becomes null, tags keep only
 * a usable value, and poo color is upper-cased. getSecondInfo picks a static getSecondInfo_ helper
 * by the type string and passes it only the fields that type needs. The helpers read unit choices
 * through UnitUtils and SettingsUtil and build text from string resources of the given Context.
 * Because the helpers are static, callers can format raw values without building an instance.
 */
package obvetra.application.evvolin.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

public class DailyRecordItem implements Serializable, Cloneable {
    /**
     * Public name of this data class, also reused below as the log tag.
     */
    public static final String DATA_NAME = "DailyRecordItem";

    private static final String TAG = DATA_NAME;

    /**
     * Stays 0 until setId stores a database row id.
     */
    @SerializedName("rowId")
    long rowId = 0;

    /**
     * Each new instance gets a placeholder id built from its creation time in milliseconds, so two
     * instances created in the same millisecond share it until setActivityId replaces it.
     */
    @SerializedName("activityId")
    String activityId = "no id - " + System.currentTimeMillis();

    @SerializedName("tempId")
    String tempId = null;

    public String getTempId() {
        return tempId;
    }

    @SerializedName("targetDate")
    String targetDate;

    @SerializedName("type")
    String type = "";

    @SerializedName("millis")
    long millis = 0;

    @SerializedName("endMillis")
    long endMillis = 0;

    /**
     * getSecondInfo passes spentTime as the left duration and spentTime2 as the right duration to
     * the breast-feeding and pumping summaries; every other type reads spentTime alone.
     */
    @SerializedName("spentTime")
    int spentTime = 0; // minutes

    @SerializedName("spentTime2")
    int spentTime2 = 0; // minutes : for both/left/right spent time

    /**
     * Read together with volumeUnit by the summary helpers; temperature records also keep their
     * reading here, with the temperature unit in volumeUnit.
     */
    @SerializedName("amount")
    float amount = 0;

    public float getAmountStd() {
        return amountStd;
    }

    /**
     * Only the pumping summary reads the per-side amounts, and only when either one is above zero.
     */
    @SerializedName("leftAmount")
    float leftAmount = 0; // pumping..

    public float getLeftAmountStd() {
        return leftAmountStd;
    }

    @SerializedName("rightAmount")
    float rightAmount = 0; // pumping..

    public float getRightAmountStd() {
        return rightAmountStd;
    }

    @SerializedName("itemName")
    String itemName = "";

    @SerializedName("waste")
    String waste = "";

    @SerializedName("memo")
    String memo = "";

    @SerializedName("position")
    String position = "";

    @SerializedName("sleepType")
    String sleepType = "";

    @SerializedName("volumeUnit")
    String volumeUnit = "";

    @SerializedName("updatedAt")
    long updatedAt = 0;

    @SerializedName("dirty")
    int dirty = 0;

    /**
     * Starts as an empty string, but setPooColor can make it null, so readers must allow both.
     */
    @SerializedName("pooColor")
    String pooColor = "";

    public String getPooColor() {
        return pooColor;
    }

    public String getHospitalType() {
        return hospitalType;
    }

    public String getHospitalDetails() {
        return hospitalDetails;
    }

    @SerializedName("hospitalType")
    String hospitalType = "";

    public String getVisitReason() {
        return visit_reason;
    }

    @SerializedName("visit_reason")
    String visit_reason = "";

    @SerializedName("hospitalDetails")
    String hospitalDetails = "";

    /**
     * Null by default; setTags stores only a value that passes its filter.
     */
    @SerializedName("tags")
    String tags;

    public String getTags() {
        return tags;
    }

    @SerializedName("babyOid")
    String babyOid;

    public String getBabyOid() {
        return babyOid;
    }

    @SerializedName("imageId")
    String imageId;

    /**
     * The standard-unit amounts are only stored and returned here; no summary helper reads them.
     */
    @SerializedName("amountStd")
    float amountStd = 0;

    @SerializedName("leftAmountStd")
    float leftAmountStd = 0; // pumping..

    @SerializedName("rightAmountStd")
    float rightAmountStd = 0; // pumping..


    /**
     * Object.clone copies every field one by one, and all fields are primitives or immutable
     * Strings, so the copy can be changed without touching the source.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getSleep() {
        return sleepType;
    }

    public String getVolumeUnit() {
        return volumeUnit;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    /**
     * Sets the main fields in one call and leaves the per-side amounts, tags, hospital fields, poo
     * color, ids and the standard amounts as they were. Only itemName is turned from null into an
     * empty string; null for the other strings is stored as given, and the helpers compare type
     * and position against literals, so a null there just matches no branch.
     */
    public void setData(long millis, long endMillis, String type, int spentTime, int spentTime2, String position, float amount, String itemName, String waste, String memo,
                        String sleepType, String volumeUnit) {
        this.millis = millis;
        this.endMillis = endMillis;
        this.type = type;
        this.spentTime = spentTime;
        this.spentTime2 = spentTime2;
        this.position = position;
        this.amount = amount;
        this.itemName = (itemName == null) ? "" : itemName;
        this.waste = waste;
        this.memo = memo;
        this.sleepType = sleepType;
        this.volumeUnit = volumeUnit;
    }

    public void setId(long id) {
        this.rowId = id;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public void setTargetDate(String targetDate) {
        this.targetDate = targetDate;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setSpentTime(int spentTime) {
        this.spentTime = spentTime;
    }

    public void setSpentTime2(int spentTime2) {
        this.spentTime2 = spentTime2;
    }

    public void setTags(String tags) {
        // Keeps the value only when it is non-null, non-empty, not the literal text "null", and
        // does not contain "[null]"; for example "[null]" or "a,[null]" become null, while "[1,2]"
        // is stored.
        if (tags!=null && tags.isEmpty() == false && !tags.equals("null") && tags.contains("[null]") == false) {
            this.tags = tags;
        } else {
            this.tags = null;
        }
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setAmountStd(float amountStd) {
        this.amountStd = amountStd;
    }

    public void setLeftAmountStd(float leftAmountStd) {
        this.leftAmountStd = leftAmountStd;
    }

    public void setRightAmountStd(float rightAmountStd) {
        this.rightAmountStd = rightAmountStd;
    }

    public void setLeftAmount(float leftAmount) {
        this.leftAmount = leftAmount;
    }

    public void setRightAmount(float rightAmount) {
        this.rightAmount = rightAmount;
    }

    /**
     * Sets the amount and its unit together, since every conversion in the helpers reads the
     * amount in the unit stored next to it.
     */
    public void setAmountWithUnit(float amount, String volumeUnit) {
        this.amount = amount;
        this.volumeUnit = volumeUnit;
    }

    public void setItemName(String itemName) {
        // Null becomes an empty string, the same rule setData uses.
        this.itemName = (itemName == null) ? "" : itemName;
    }

    public void setWaste(String waste) {
        this.waste = waste;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSleepType(String sleep) {
        this.sleepType = sleep;
    }

    public void setVolumeUnit(String volumeUnit) {
        this.volumeUnit = volumeUnit;
    }


    public void setPooColor(String pooColor) {
        // The no-argument toUpperCase uses the default locale. Null is stored as null, not as an
        // empty string.
        if (pooColor != null) {
            this.pooColor = pooColor.toUpperCase();
        } else {
            this.pooColor = null; // nullable
        }
    }

    public void setHospitalDetails(String hospitalDetails) {
        this.hospitalDetails = hospitalDetails;
    }

    public void setVisitReason(String visit_reason) {
        this.visit_reason = visit_reason;
    }

    public void setHospitalType(String hospitalType) {
        this.hospitalType = hospitalType;
    }

    public void setBabyOid(String oid) {
        this.babyOid = oid;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public long getRowId() {
        return rowId;
    }

    public String getType() {
        return type;
    }

    public long getMillis() {
        return millis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public int getSpentTime() {
        return spentTime;
    }

    public int getSpentTime2() {
        return spentTime2;
    }

    public String getPosition() {
        return position;
    }

    public float getAmount() {
        return amount;
    }

    public float getLeftAmount() {
        return leftAmount;
    }

    public float getRightAmount() {
        return rightAmount;
    }

    public String getItemName() {
        return itemName;
    }

    public String getWaste() {
       return waste;
    }

    public String getMemo() {
        return memo;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public int getDirty() {
        return dirty;
    }

    public String getTargetDate() {
        return targetDate;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getImageId() {
        return imageId;
    }


    public String getSecondInfo(Context context) {
        return getSecondInfo(context, (ActivityRecordDatabaseHelper)null);
    }

    public String getSecondInfo(Context context, ActivityRecordDatabaseHelper dbHelper) {
        return getSecondInfo(context, dbHelper, false);
    }

    /**
     * With no helper given, the shared ActivityRecordDatabaseHelper instance is fetched before
     * dispatch, so every branch gets a non-null helper. Types are compared as
     * literal.equals(type), so a null type matches no branch and takes the logging path.
     */
    public String getSecondInfo(Context context, ActivityRecordDatabaseHelper dbHelper, boolean refreshForTagName) {
        String secondInfo = "";

        if (dbHelper == null) {
            dbHelper = ActivityRecordDatabaseHelper.getInstance(context);
        }

        if ("breast_feeding".equals(type)) {
            secondInfo = getSecondInfo_MotherMilk(context, dbHelper, position, spentTime, spentTime2);
        } else if ("pumping".equals(type)) {
            secondInfo = getSecondInfo_Pumping(context, position, spentTime, spentTime2, amount, leftAmount, rightAmount, volumeUnit);
        } else if ("pumped_milk".equals(type) || "dried_milk".equals(type) || "milk".equals(type) || "water".equals(type)) {
            secondInfo = getSecondInfo_Drymilk(context, spentTime, amount, volumeUnit);
        } else if ("weaning".equals(type)) {
            secondInfo = getSecondInfo_Food(context, itemName, spentTime, amount, volumeUnit);
        } else if ("diaper".equals(type)) {
            // do nothing
        } else if ("sleep".equals(type)) {
            secondInfo = getSecondInfo_Sleep(context, spentTime);
        } else if ("bath".equals(type) || "etc".equals(type)) {
            secondInfo = getSecondInfo_Etc(context, spentTime);
        } else if ("hospital".equals(type)) {
            secondInfo = getSecondInfo_Hospital(context, dbHelper, hospitalType, visit_reason, hospitalDetails);
        } else if ("temperature".equals(type)) {
            secondInfo = getSecondInfo_Temperature(context, dbHelper, amount, volumeUnit);
        } else if ("medicine".equals(type)) {
            // Medicine and play both show only a duration, or nothing when spentTime is 0 or less.
            secondInfo = getSecondInfo_TimeWithoutName(context, spentTime);
        } else if ("play".equals(type)) {
            secondInfo = getSecondInfo_TimeWithoutName(context, spentTime);
        } else if ("snack".equals(type)) {
            secondInfo = getSecondInfo_Snack(context, spentTime, amount, volumeUnit);
        } else {
            // An unknown type logs the type and a stack trace to help find the caller, then
            // returns an empty string instead of throwing.
            Log.e(TAG, "Unknown type in getSecondInfo() : type=" + type);
            Log.e(TAG, android.util.Log.getStackTraceString(new Exception("Trace!")));
        }

        return secondInfo;
    }

    /**
     * Shows spentTime as a duration, for example 15 gives the duration text for 15; zero or a
     * negative value gives an empty string.
     */
    public static String getSecondInfo_TimeWithoutName(Context context, int spentTime) {
        String secondInfo = "";
        if (spentTime > 0) {
            secondInfo = context.getString(R.string.second_info_duration, spentTime);
        }
        return secondInfo; // return empty string if spentTime <= 0.
    }


    /**
     * Splits minutes into hours and minutes: 135 gives hour 2 and minute 15 with the hour format,
     * while 45 gives hour 0, so only the minute format with 45 is used.
     */
    public static String getSecondInfo_Etc(Context context, int spentTime) {
        String secondInfo = "";
        if (spentTime > 0) {
            long spentTime_hour = spentTime / 60;
            long spentTime_minute = spentTime % 60;
            if (spentTime_hour > 0) {
                secondInfo = String.format(context.getString(R.string.second_info_duration_hour), spentTime_hour, spentTime_minute);
            } else {
                secondInfo = String.format(context.getString(R.string.second_info_duration), spentTime_minute);
            }
        }
        return secondInfo; // return empty string if spentTime <= 0.
    }


    /**
     * Negative inputs are clamped to zero first. The amount is converted from the record's own
     * unit to the unit chosen in settings, and that settings unit is appended as the label; the
     * duration follows after a comma only when it is above zero.
     */
    public static String getSecondInfo_Drymilk(Context context, int spentTime, float amount, String volumeUnit) {

        if (spentTime < 0) spentTime = 0;
        if (amount < 0.0f) amount = 0.0f;

        String currentUnitInSettings = UnitUtils.getVolumeUnit(context);
        String valueText = UnitUtils.getStringOfValueOfVolume(UnitUtils.convertVolumeUnitValue(amount, volumeUnit));
        String amountWeightStringwithUnit = valueText + currentUnitInSettings;

        String secondInfo = amountWeightStringwithUnit
                + (spentTime > 0 ? ", " + context.getString(R.string.second_info_duration, spentTime) : "");
        return secondInfo;
    }

    /**
     * The main value is shown in the unit chosen in settings: the volume unit when the standard
     * weaning unit is on, otherwise the feed weight unit. Negative amount and time are clamped to
     * zero first.
     */
    public static String getSecondInfo_Food(Context context, String itemName, int spentTime, float amount, String weightUnit) {
        if (amount < 0.0f) amount = 0.0f;
        if (spentTime < 0) spentTime = 0;

        String secondInfo = "";

        boolean standardWeaningUnitUsed = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        boolean isStandardWeight = UnitUtils.isStandardWeaningUnit(context, weightUnit);

        String currentUnitInSettings = standardWeaningUnitUsed ? UnitUtils.getVolumeUnit(context) : UnitUtils.getFeedWeightUnit(context);
        String amountWeightStringwithUnit = UnitUtils.getStringOfValueOfWeaningWithUnit(
                context, UnitUtils.convertWeaningUnitValue(amount, weightUnit), currentUnitInSettings);

        // display both std and non-std. units
        String amountWeight2StringwithUnit = "";
        // A second value is added only when the record's unit system differs from the one in
        // settings. It is converted into the system unit of the record's own kind, volume if the
        // record is standard and feed weight if not, and appended in parentheses.
        if (standardWeaningUnitUsed != isStandardWeight) {
            amountWeight2StringwithUnit = isStandardWeight ?
                    UnitUtils.getSystemVolumeUnit(context) : UnitUtils.getSystemFeedWeightUnit(context);
            float valueInAltUnit = UnitUtils.convertWeaningUnitValue(context, amount, weightUnit, amountWeight2StringwithUnit);
            String str = UnitUtils.getStringOfValueOfWeaningWithUnit(context, valueInAltUnit,
                    UnitUtils.getWeaningUnitFromSystem(context, amountWeight2StringwithUnit));
            amountWeight2StringwithUnit = str;
        }

        secondInfo = amountWeightStringwithUnit+
                (TextUtils.isEmpty(amountWeight2StringwithUnit) ? "" : " ("+amountWeight2StringwithUnit+")")
                + (spentTime > 0 ? ", " + context.getString(R.string.second_info_duration, spentTime) : "");

        return secondInfo;
    }

    /**
     * Same layout as the weaning summary, except that an amount of zero or less skips all unit
     * work and returns only the duration, or an empty string when the duration is also zero or
     * less.
     */
    public static String getSecondInfo_Snack(Context context, int spentTime, float amount, String weightUnit) {
        if (spentTime < 0) spentTime = 0;

        String secondInfo = "";
        if (amount <= 0.0f) {
            if (spentTime > 0) {
                secondInfo = context.getString(R.string.second_info_duration, spentTime);
            }
            return secondInfo;
        }

        boolean standardWeaningUnitUsed = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        boolean isStandardWeight = UnitUtils.isStandardWeaningUnit(context, weightUnit);

        // WEIGHT in current-system-unit
        String currentUnitInSettings = standardWeaningUnitUsed ? UnitUtils.getVolumeUnit(context) : UnitUtils.getFeedWeightUnit(context);
        String amountWeightStringwithUnit = UnitUtils.getStringOfValueOfWeaningWithUnit(context,
                UnitUtils.convertWeaningUnitValue(amount, weightUnit), currentUnitInSettings);

        // also display value in the unit system the record was saved with
        String amountWeight2StringwithUnit = "";
        // As in the weaning summary, the parenthesized value appears only when the record's unit
        // system differs from the settings system.
        if (standardWeaningUnitUsed != isStandardWeight) {
            amountWeight2StringwithUnit = isStandardWeight ? UnitUtils.getSystemVolumeUnit(context) : UnitUtils.getSystemFeedWeightUnit(context);
            float valueInAltUnit = UnitUtils.convertWeaningUnitValue(context, amount, weightUnit, amountWeight2StringwithUnit);
            String str = UnitUtils.getStringOfValueOfWeaningWithUnit(context, valueInAltUnit,
                    UnitUtils.getWeaningUnitFromSystem(context, amountWeight2StringwithUnit));
            amountWeight2StringwithUnit = str;
        }

        secondInfo = amountWeightStringwithUnit+
                (TextUtils.isEmpty(amountWeight2StringwithUnit) ? "" : " ("+amountWeight2StringwithUnit+")")
                + (spentTime > 0 ? ", " + context.getString(R.string.second_info_duration, spentTime) : "");

        return secondInfo;
    }

    /**
     * A reading of zero or less gives an empty string. Otherwise the value is converted from its
     * stored unit, and the Celsius label is used when the standard temperature unit is chosen in
     * settings, Fahrenheit when it is not.
     */
    public static String getSecondInfo_Temperature(Context context, ActivityRecordDatabaseHelper dbHelper, float amount, String volumeUnit) {
        String secondInfo = "";
        if (amount > 0.0f) {
            // display in the currently selected temperature unit
            boolean currentSystemTempUnitIsStd = SettingsUtil.getInstance().getStandardTempUnitUsed();

            float tempValue = UnitUtils.convertTemperatureValue(amount, volumeUnit);
            secondInfo = currentSystemTempUnitIsStd ?
                    context.getString(R.string.format_float_value_and_unit_d_point_1, tempValue, context.getString(R.string.unit_title_celsius)) :
                    context.getString(R.string.format_float_value_and_unit_d_point_1, tempValue, context.getString(R.string.unit_title_fahrenheit));
        }
        return secondInfo;
    }

    /**
     * All text comes from the JSON in hospitalDetailsTxt, parsed into OptionHospital; the visit
     * reason is taken from the parsed object. When Gson yields null, as it does for null or empty
     * input, the summary is an empty string.
     */
    public static String getSecondInfo_Hospital(Context context, ActivityRecordDatabaseHelper dbHelper, String hospitalCategory, String visitReason, String hospitalDetailsTxt) {
        /*
         *  1. If a visit reason exists, "{VISIT_REASON}"
         *  2. If a hospital name or doctor exists, ", {HOSPITAL_NAME/DOCTOR}"
         * */
        OptionHospital optionHospitalDetails = new Gson().fromJson(hospitalDetailsTxt, OptionHospital.class);
        if (optionHospitalDetails == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        String visitReason_ = !TextUtils.isEmpty(optionHospitalDetails.getVisit_reason()) ? optionHospitalDetails.getVisit_reason() : "";

        if (!TextUtils.isEmpty(visitReason_)) {
            stringBuilder.append(visitReason_);
        }

        String hospitalDoctorTxt = "";
        // Joins both names with a slash when both are present, otherwise uses whichever one
        // exists; for example hospital "A" and doctor "B" give "A/B".
        if (!TextUtils.isEmpty(optionHospitalDetails.getHospital_name()) && !TextUtils.isEmpty(optionHospitalDetails.getDoctor())) {
            hospitalDoctorTxt = optionHospitalDetails.getHospital_name() + "/" + optionHospitalDetails.getDoctor();
        } else if (!TextUtils.isEmpty(optionHospitalDetails.getHospital_name())) {
            hospitalDoctorTxt = optionHospitalDetails.getHospital_name();
        } else if (!TextUtils.isEmpty(optionHospitalDetails.getDoctor())) {
            hospitalDoctorTxt = optionHospitalDetails.getDoctor();
        }

        if (!TextUtils.isEmpty(hospitalDoctorTxt)) {
            // A comma goes in only when a visit reason was already appended, so reason "R" with
            // "A/B" gives "R, A/B", and without a reason the result is just "A/B".
            stringBuilder.append(stringBuilder.length() > 0 ? ", " + hospitalDoctorTxt : hospitalDoctorTxt);
        }

        return stringBuilder.toString();
    }

    /**
     * Unlike getSecondInfo_Etc this always returns text: zero or negative time is clamped to 0 and
     * shown with the minute-only format as zero minutes; 90 gives hour 1 and minute 30.
     */
    public static String getSecondInfo_Sleep(Context context, int spentTime) {
        String secondInfo = "";
        if (spentTime <= 0) spentTime = 0;
        long spentTime_hour = spentTime / 60;
        long spentTime_minute = spentTime % 60;
        if (spentTime_hour > 0) {
            secondInfo = String.format(context.getString(R.string.second_info_duration_hour), spentTime_hour, spentTime_minute);
        } else {
            secondInfo = String.format(context.getString(R.string.second_info_duration), spentTime_minute);
        }
        return secondInfo;
    }

    /**
     * Per-side amounts take priority over the total. When either side is above zero, the shown
     * total is the sum of both converted sides, for example left 60 and right 40 give total 100
     * with 60 and 40. Otherwise the single amount is shown, even when it is 0.
     */
    public static String getSecondInfo_Pumping(Context context, String position, int leftSpentTime, int rightSpentTime, float amount, float leftAmount, float rightAmount, String volumeUnit) {
        String secondInfo = "";
        String currentUnitInSettings = UnitUtils.getVolumeUnit(context);

        if (amount < 0.0f) amount = 0.0f;
        if (leftAmount < 0.0f) leftAmount = 0.0f;
        if (rightAmount < 0.0f) rightAmount = 0.0f;

        String amountTxt = "";
        if (leftAmount > 0.0f || rightAmount > 0.0f) {
            float leftAmtconverted = UnitUtils.convertVolumeUnitValue(leftAmount, volumeUnit);
            String leftAmtForDisp = UnitUtils.getStringOfValueOfVolume(leftAmtconverted);
            float rightAmtconverted = UnitUtils.convertVolumeUnitValue(rightAmount, volumeUnit);
            String rightAmtForDisp = UnitUtils.getStringOfValueOfVolume(rightAmtconverted);
            amountTxt = context.getString(R.string.mother_milk_pump_second_info_amount_lr,
                    UnitUtils.getStringOfValueOfVolume((leftAmtconverted + rightAmtconverted)), currentUnitInSettings, leftAmtForDisp, rightAmtForDisp);
        } else {
            amountTxt = context.getString(R.string.mother_milk_pump_second_info_amount,
                    UnitUtils.getStringOfValueOfVolume(UnitUtils.convertVolumeUnitValue(amount, volumeUnit)), currentUnitInSettings);
        }
        // Adds a comma separator so the duration text that follows reads after the amount.
        secondInfo = amountTxt + (TextUtils.isEmpty(amountTxt) ? "" : ", ");

        // For B, BL=R, LTR and RTL the format gets the total first, then left, then right; L and R
        // show only that side's minutes, and any other position, null included, shows only the
        // total.
        if ("B".equals(position)) {
            secondInfo += context.getString(R.string.mother_milk_pump_second_info_spenttime_both, leftSpentTime + rightSpentTime, leftSpentTime, rightSpentTime);
        } else if ("BL=R".equals(position)) {
            secondInfo += context.getString(R.string.mother_milk_pump_second_info_spenttime_both_at_once, leftSpentTime + rightSpentTime, leftSpentTime, rightSpentTime);
        } else if ("LTR".equals(position)) {
            secondInfo += context.getString(R.string.mother_milk_pump_second_info_spenttime_ltor, leftSpentTime + rightSpentTime, leftSpentTime, rightSpentTime);
        } else if ("RTL".equals(position)) {
            secondInfo += context.getString(R.string.mother_milk_pump_second_info_spenttime_rtol, leftSpentTime + rightSpentTime, leftSpentTime, rightSpentTime);
        } else if ("L".equals(position)) {
            secondInfo += context.getString(R.string.second_info_duration, leftSpentTime);
        } else if ("R".equals(position)) {
            secondInfo += context.getString(R.string.second_info_duration, rightSpentTime);
        } else {
            secondInfo += context.getString(R.string.mother_milk_pump_second_info_spenttime, leftSpentTime + rightSpentTime);
        }
        return secondInfo;
    }

    /**
     * Here B and BL=R share one format. B and LTR pass left, right, then total, while RTL passes
     * right before left; L and R show a single side, and an unknown position shows only the sum.
     */
    public static String getSecondInfo_MotherMilk(Context context, ActivityRecordDatabaseHelper dbHelper, String position, int leftSpentTime, int rightSpentTime) {
        String secondInfo = "";

        // set position string
        if ("B".equals(position) || "BL=R".equals(position)) {
            secondInfo = context.getString(R.string.mother_milk_second_info_both, leftSpentTime, rightSpentTime, leftSpentTime + rightSpentTime);
        } else if ("LTR".equals(position)) {
            secondInfo = context.getString(R.string.mother_milk_second_info_ltor, leftSpentTime, rightSpentTime, leftSpentTime + rightSpentTime);
        } else if ("RTL".equals(position)) {
            secondInfo = context.getString(R.string.mother_milk_second_info_rtol, rightSpentTime, leftSpentTime, leftSpentTime + rightSpentTime);
        } else if ("L".equals(position)) {
            secondInfo = context.getString(R.string.second_info_duration, leftSpentTime);
        } else if ("R".equals(position)) {
            secondInfo = context.getString(R.string.second_info_duration, rightSpentTime);
        } else {
            secondInfo = context.getString(R.string.mother_milk_second_info_unknown, leftSpentTime + rightSpentTime);
        }

        return secondInfo;
    }
}
