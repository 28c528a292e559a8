/*
 * Holds the stored state of a timer as plain public fields that Gson turns into JSON and back.
 * Each SerializedName fixes the JSON key, so Java fields can be renamed without breaking saved
 * entries. Transient fields are left out of JSON and exist only in memory. StopWatchBasic reads
 * and writes only some of these fields; the rest are still saved and restored with their defaults.
 */
package obvetra.application.evvolin.model;

import com.google.gson.annotations.SerializedName;

public class StopWatchData {


    @SerializedName("babyId")
    public String babyId;
    @SerializedName("status")
    public int status;
    @SerializedName("countOfPositionChange")
    public int countOfPositionChange;
    @SerializedName("startTime")
    public long startTime;
    @SerializedName("lastResumeTime")
    public long lastResumeTime;
    @SerializedName("leftSpentTime")
    public long leftSpentTime;
    @SerializedName("rightSpentTime")
    public long rightSpentTime;
    @SerializedName("spentTime")
    public long spentTime;
    @SerializedName("endTime")
    public long endTime;
    @SerializedName("keyIdOfDB")
    public long keyIdOfDB; // 마지막으로 수정된 DB key값을 저장한다. 없으면 -1
    @SerializedName("activityId")
    public String activityId;
    /**
     * Status before the last transition; kept in memory only.
     */
    public transient int prevStatus;
    @SerializedName("tempId")
    public String tempId;
    @SerializedName("subType")
    public String subType;
    @SerializedName("subData")
    public String subData;
    @SerializedName("type")
    public String type;
    @SerializedName("bothAtOnce")
    public boolean bothAtOnce;
    @SerializedName("bothSpentTime")
    public long bothSpentTime;
    @SerializedName("lastLeftResumeTime")
    public long lastLeftResumeTime;
    @SerializedName("lastRightResumeTime")
    public long lastRightResumeTime;
    @SerializedName("lastBothResumeTime")
    public long lastBothResumeTime;
    /**
     * Set by both finish variants; not saved, so it is false after loading.
     */
    public transient boolean finishByReplacement;
}
