/*
 * Converts between start millis, end millis and spent minutes for daily record items, working from
 * the item's type and position strings. Spent time is whole minutes: durations are truncated to
 * minutes and, in getSpentTime, clamped to per-type bounds. For the two-sided types,
 * getTotalSpentTime combines the two per-side spent times into one duration, and the getEndTime
 * and getStartTime overloads add or subtract that duration.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.util.Log;

import obvetra.application.evvolin.data.DailyRecordItem;

public class TimeChangedHelper {
  private static final String TAG = "TimeChangedHelper";

  public static final int TYPE_NO_CHANGE = 0;
  public static final int TYPE_SPENT_TIME = 1;
  public static final int TYPE_START_TIME= 2;
  public static final int TYPE_END_TIME= 3;


  /**
   * An end before the start counts as zero; the result is truncated minutes clamped to the type's
   * range, e.g. "sleep" over 17 hours gives 1020 minutes, which is capped at 960.
   */
  public static int getSpentTime(String type, long startMillis, long endMillis) {
    long spentTime;


    if (endMillis < startMillis) {
      endMillis = startMillis;
    }
    spentTime =  (endMillis - startMillis) / 1000 / 60;

    int min_spentTime = getMinSpentTime(type);
    int max_spentTime = getMaxSpentTime(type);

    if (spentTime < min_spentTime) {
      spentTime = min_spentTime;
    } else if (spentTime > max_spentTime) {
      spentTime = max_spentTime;
    }

    return (int) spentTime;
  }

  public static int getMinSpentTime(String type) {
    return 0;
  }

  public static int getMaxSpentTime(String type) {
    int max_spentTime;

    if ("breast_feeding".equals(type)) {

      max_spentTime = 120;
    } else if ("pumping".equals(type)) {
      max_spentTime = 120;
    }  else if ("pumped_milk".equals(type)) {
      max_spentTime = 120;
    }  else if ("dried_milk".equals(type)) {
      max_spentTime = 120;
    }  else if ("milk".equals(type)) {
      max_spentTime = 120;
    } else if ("water".equals(type)) {
      max_spentTime = 120;
    } else if ("weaning".equals(type)) {
      max_spentTime = 120;
    } else if ("sleep".equals(type)) {
      max_spentTime = 16 * 60;
    } else if ("bath".equals(type)) {
      max_spentTime = 60;
    } else if ("snack".equals(type)) {
      max_spentTime = 60;
    } else if ("play".equals(type)) {
      max_spentTime = 360;
    } else if ("etc".equals(type)) {
      max_spentTime = 18 * 60;
    } else {
      // An unrecognised type, null included, is logged and gets the common 120-minute cap.
      max_spentTime = 120;
      Log.e(TAG, "Unknown type: " + type);
    }

    return max_spentTime;

  }

  public static int getTotalSpentTime(DailyRecordItem dailyRecordItem) {
    return getTotalSpentTime(dailyRecordItem.getType(), dailyRecordItem.getPosition(), dailyRecordItem.getSpentTime(), dailyRecordItem.getSpentTime2());

  }

  /**
   * Only "breast_feeding" and "pumping" combine the two times; with 10 and 15, positions "B",
   * "LTR" and "RTL" give 25, "BL=R" gives 15, "R" gives 15, and any other position gives 10.
   */
  public static int getTotalSpentTime(String type, String position, int spentTime, int spentTime2) {
    int finalSpentTime;
    if ("breast_feeding".equals(type) || "pumping".equals(type)) {
      if ("B".equals(position) || "LTR".equals(position) || "RTL".equals(position)) {
        finalSpentTime = spentTime + spentTime2;
      } else  if ("BL=R".equals(position)) {
        finalSpentTime = Math.max(spentTime, spentTime2);
      }
      else if ("R".equals(position)) {
        finalSpentTime = spentTime2;
      } else  {
        finalSpentTime = spentTime;
      }
    } else {
      finalSpentTime = spentTime;
    }
    return finalSpentTime;

  }
  public static long getEndTime(DailyRecordItem dailyRecordItem, MotherMilkSpentTimeView.MotherMilkSpentTime spentTime) {
    return getEndTime(dailyRecordItem, spentTime.time, spentTime.time2);
  }

  /**
   * Uses the item's type and position with the given spent times, e.g. a total of 25 adds
   * 1,500,000 ms to the item's start; a total of zero or less returns the start itself.
   */
  public static long getEndTime(DailyRecordItem dailyRecordItem, int spentTime, int spentTime2) {
    int totalSpentTime = getTotalSpentTime(dailyRecordItem.getType(), dailyRecordItem.getPosition(), spentTime, spentTime2);

    long startTime;

    startTime = dailyRecordItem.getMillis();

    if (totalSpentTime <= 0) {
      return startTime;
    } else {
      return (startTime + (totalSpentTime * 60 * 1000));
    }

  }

  /**
   * Takes the spent times from the item but the start from the caller.
   */
  public static long getEndTime(DailyRecordItem dailyRecordItem, long startTime) {
    int totalSpentTime = getTotalSpentTime(dailyRecordItem);

    if (totalSpentTime <= 0) {
      return startTime;
    } else {
      return (startTime + (totalSpentTime * 60 * 1000));
    }

  }

  public static long getStartTime(DailyRecordItem dailyRecordItem, long endTime) {
    int totalSpentTime = getTotalSpentTime(dailyRecordItem);
    return getStartTime(endTime, totalSpentTime);

  }
  /**
   * The inverse of getEndTime, e.g. an end time and 30 minutes give end minus 1,800,000 ms; zero
   * or less leaves the end unchanged.
   */
  public static long getStartTime(long endTime, int spentTime) {

    if (spentTime <= 0) {
      return endTime;
    } else {
      return endTime - (spentTime * 60 * 1000);
    }
  }

  /**
   * Truncates to whole minutes and turns negatives into 0, but unlike getSpentTime applies no
   * per-type maximum.
   */
  public static int getExplicitSpentTime(long endTime, long startTime) {
    long tempSpentTime =  (endTime - startTime) / 1000 / 60;
    int spentTime;
    if (tempSpentTime <= 0) {
      spentTime = 0;
    } else {
      spentTime = (int) tempSpentTime;
    }

    return spentTime;

  }

}
