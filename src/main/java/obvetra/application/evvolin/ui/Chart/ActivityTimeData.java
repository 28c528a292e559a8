/*
 * Holds one colored, typed activity interval and turns its start and end timestamps into
 * minute-of-day positions, with an optional typed extra payload such as PooExtData. The
 * constructor works out startMin, endMin and range once, and no setter changes them afterwards.
 */
package obvetra.application.evvolin.ui.Chart;

import java.util.Calendar;

public class ActivityTimeData<T> {
    int color;
    byte type;
    /**
     * Minutes since local midnight at the start, from 0 to 1439; e.g., 13:45 gives 13*60+45 = 825.
     */
    int startMin;
    int endMin;
    int range;
    String title;
    long millis;
    long endMillis;

    public int getColor() {
        return color;
    }

    public byte getType() {
        return type;
    }

    public int getStart() {
        return startMin;
    }

    public int getEnd() {
        return endMin;
    }

    public int getRange()
    {
        return range;
    }
    T extData;

    /**
     * Payload holding a color string and an originRange value from the caller; the no-argument
     * constructor leaves them null and 0.
     */
    public static class PooExtData {
        String pooColor;
        int originRange;
        public String getPooColor() {
            return pooColor;
        }
        public int getOriginRange() {
            return originRange;
        }

        public PooExtData() {}
        public PooExtData(String color, int orgRange) {
            pooColor = color;
            originRange = orgRange;
        }
    }

    public T getExtData() {
        return extData;
    }

    public void setExtData(T extData) {
        this.extData = extData;
    }

    public long getStartMillis() {
        return millis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    // millis == startMillis
    public ActivityTimeData(int color, byte type, String title, long millis, long endMillis) {
        this.color = color;
        this.type = type;
        this.title= title;

        // Both timestamps are read through Calendar.getInstance, so they use the device's default
        // time zone.
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(millis);

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(endMillis);

        startMin = calStart.get(Calendar.HOUR_OF_DAY) * 60 + calStart.get(Calendar.MINUTE);

        // endMillis값이 다음날인경우 range가 '(1일분) - startMin' 이 되어야 한다.
        if (calEnd.get(Calendar.YEAR) > calStart.get(Calendar.YEAR)
                || (calEnd.get(Calendar.YEAR) == calStart.get(Calendar.YEAR)
                && calEnd.get(Calendar.DAY_OF_YEAR) > calStart.get(Calendar.DAY_OF_YEAR))) {
            // An end on a later calendar day is clipped to the last minute of the start day.
            // getActualMaximum of HOUR_OF_DAY is 23, so endMin becomes 24*60-1 = 1439.
            int hourOfDay = calStart.getActualMaximum(Calendar.HOUR_OF_DAY);
            endMin = (hourOfDay + 1) * 60 - 1; // 최대 1439 까지 가능하도록
        } else {
            endMin = calEnd.get(Calendar.HOUR_OF_DAY) * 60 + calEnd.get(Calendar.MINUTE);
        }

        // Length in minutes; e.g., a 22:30 start (1350) that ends the next morning gives 1439 -
        // 1350 = 89.
        range = endMin - startMin;

        this.millis = millis;
        this.endMillis= endMillis;
    }

    /**
     * Hands the time conversion to the five-argument constructor, then attaches the payload.
     */
    public ActivityTimeData(int color, byte type, String title, long millis, long endMillis, T extData) {
        this(color, type, title, millis, endMillis);
        this.extData = extData;
    }
}
