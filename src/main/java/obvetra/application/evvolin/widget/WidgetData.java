package obvetra.application.evvolin.widget;

import android.content.Context;

import java.util.HashMap;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.db.LastEventInfo;

/**
 * What the widgets show for one baby: the last event of each kind and today's feeding totals.
 * WidgetDataHelper keeps one per baby id and stores it as JSON.
 */
public class WidgetData {
    private String babyId;
    private LastEventInfo lastFeedTime;
    private LastEventInfo lastFeed2Time;
    private LastEventInfo lastSleepTime;
    private LastEventInfo lastWasteTime;
    private LastEventInfo lastPumpingTime;
    private LastEventInfo lastMedicineTime;
    private long lastFeedFullMillis;

    private String todayKey;
    private String totalAmountUnitOfTodayNursingBottle;
    private long updatedMillisOfTodayNursingBottle;
    // today's total per record type: volumes for bottle kinds, weaning amounts, minutes for breast feeding
    private HashMap<String, Float> totalAmountOfTodayHashMap;

    // not stored: set by load()
    private transient boolean loaded;

    public WidgetData(String babyId) {
        init();
        this.babyId = babyId;
    }

    /**
     * Forgets everything, the baby id included.
     */
    public void init() {
        babyId = null;
        lastFeedTime = null;
        lastFeed2Time = null;
        lastSleepTime = null;
        lastWasteTime = null;
        lastPumpingTime = null;
        lastMedicineTime = null;
        lastFeedFullMillis = 0;
        todayKey = "";
        totalAmountUnitOfTodayNursingBottle = "";
        updatedMillisOfTodayNursingBottle = 0;
        totalAmountOfTodayHashMap = new HashMap<>();
        load();
    }

    /**
     * Copies every stored value of the other data into this one.
     */
    public void fromWidgetData(WidgetData other) {
        babyId = other.babyId;
        lastFeedTime = other.lastFeedTime;
        lastFeed2Time = other.lastFeed2Time;
        lastSleepTime = other.lastSleepTime;
        lastWasteTime = other.lastWasteTime;
        lastPumpingTime = other.lastPumpingTime;
        lastMedicineTime = other.lastMedicineTime;
        lastFeedFullMillis = other.lastFeedFullMillis;
        todayKey = other.todayKey;
        totalAmountUnitOfTodayNursingBottle = other.totalAmountUnitOfTodayNursingBottle;
        updatedMillisOfTodayNursingBottle = other.updatedMillisOfTodayNursingBottle;
        totalAmountOfTodayHashMap = other.totalAmountOfTodayHashMap;
    }

    /**
     * Makes the data ready for the widget, which reads the feed, sleep and waste events without
     * null checks: a kind with no event gets an empty "no data" event.
     */
    public void load() {
        if (lastFeedTime == null) lastFeedTime = noData();
        if (lastSleepTime == null) lastSleepTime = noData();
        if (lastWasteTime == null) lastWasteTime = noData();
        if (totalAmountOfTodayHashMap == null) totalAmountOfTodayHashMap = new HashMap<>();
        loaded = true;
    }

    private static LastEventInfo noData() {
        LastEventInfo info = new LastEventInfo();
        info.errorCode = LastEventInfo.ErrorCode_NO_DATA;
        return info;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public LastEventInfo getLastFeedTime() {
        return lastFeedTime;
    }

    public void setLastFeedTime(LastEventInfo info) {
        lastFeedTime = info;
    }

    public void setLastFeed2Time(LastEventInfo info) {
        lastFeed2Time = info;
    }

    public LastEventInfo getLastSleepTime() {
        return lastSleepTime;
    }

    public void setLastSleepTime(LastEventInfo info) {
        lastSleepTime = info;
    }

    public LastEventInfo getLastWasteTime() {
        return lastWasteTime;
    }

    public void setLastWasteTime(LastEventInfo info) {
        lastWasteTime = info;
    }

    public LastEventInfo getLastPumpingTime() {
        return lastPumpingTime;
    }

    public void setLastPumpingTime(LastEventInfo info) {
        lastPumpingTime = info;
    }

    public LastEventInfo getLastMedicineTime() {
        return lastMedicineTime;
    }

    public void setLastMedicineTime(LastEventInfo info) {
        lastMedicineTime = info;
    }

    public long getLastFeedFullMillis() {
        return lastFeedFullMillis;
    }

    public void setLastFeedFullMillis(long millis) {
        lastFeedFullMillis = millis;
    }

    public void setTodayKey(String todayKey) {
        this.todayKey = todayKey;
    }

    public String getTotalAmountUnitOfTodayNursingBottle() {
        return totalAmountUnitOfTodayNursingBottle;
    }

    public void setTotalAmountUnitOfTodayNursingBottle(String unit) {
        totalAmountUnitOfTodayNursingBottle = unit;
    }

    public long getUpdatedMillisOfTodayNursingBottle() {
        return updatedMillisOfTodayNursingBottle;
    }

    public void setUpdatedMillisOfTodayNursingBottle(long millis) {
        updatedMillisOfTodayNursingBottle = millis;
    }

    /**
     * A null map (the totals query failed) is kept as no totals.
     */
    public void setTotalAmountOfTodayHashMap(Context context, HashMap<String, Float> map) {
        totalAmountOfTodayHashMap = (map == null) ? new HashMap<String, Float>() : map;
    }

    /**
     * The bottle total: bottled breast milk, dried milk and milk, in the stored volume unit.
     */
    public float getTotalAmountBottleOfToday(Context context) {
        float total = 0f;
        for (String type : new String[]{"pumped_milk", "dried_milk", "milk"}) {
            Float v = totalAmountOfTodayHashMap.get(type);
            if (v != null) total += v;
        }
        return total;
    }

    /**
     * Today's totals per type as HTML, one type a line; empty when nothing was recorded.
     */
    public String getTotalAmountString(Context context) {
        return Util.getStringOfNursingHash(context, totalAmountOfTodayHashMap);
    }

    /**
     * The short form for the small widgets: the bottle total with its unit.
     */
    public String getTotalAmountStringSmall(Context context) {
        return "<b>" + Util.getStringOfAmount(getTotalAmountBottleOfToday(context), totalAmountUnitOfTodayNursingBottle) + "</b>";
    }
}
