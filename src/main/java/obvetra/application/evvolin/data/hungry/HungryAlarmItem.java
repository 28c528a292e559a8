/*
 * All six values are set once in the constructor and only read through getters, so an item never
 * changes after it is built. A changed alarm needs a new item.
 */
package obvetra.application.evvolin.data.hungry;

/**
 * One pending hunger alarm of a baby: the status it announces, when it fires and the feed it
 * counts from.
 */
public class HungryAlarmItem {
    private final String babyId;
    private final String babyName;
    private final String fullnessId;
    /**
     * A plain int code; its meaning comes from the code that builds the item.
     */
    private final int hungryStatus;
    private final long alarmMillis;
    /**
     * Kept apart from alarmMillis, so both the feed the alarm counts from and the alarm time stay
     * readable. For example, a feed at 10:00 and an alarm at 13:00 are both kept.
     */
    private final long feedMillis;

    public HungryAlarmItem(String babyId, String babyName, String fullnessId, int hungryStatus,
                           long alarmMillis, long feedMillis) {
        this.babyId = babyId;
        this.babyName = babyName;
        this.fullnessId = fullnessId;
        this.hungryStatus = hungryStatus;
        this.alarmMillis = alarmMillis;
        this.feedMillis = feedMillis;
    }

    public String getBabyId() {
        return babyId;
    }

    public String getBabyName() {
        return babyName;
    }

    public String getFullnessId() {
        return fullnessId;
    }

    public int getHungryStatus() {
        return hungryStatus;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }

    public long getFeedMillis() {
        return feedMillis;
    }
}
