/*
 * Defines a generic statistics result that holds a map from String keys to values of type T plus
 * one value for today, along with the stat types T can take: weaning, breast feeding, pumping,
 * pumped, dried and plain milk, diapers, sleep, play, water, snacks and feeding totals. Each stat
 * keeps its public figures, counts included, as float fields, and most toString methods print only
 * part of them. Only SleepStat computes anything: addDaySleep and addNightSleep fold sleeps in one
 * call at a time and update running counts, sums and intervals. StatisticParams holds the query:
 * activity, baby, time range, filters, interval and time zone.
 */
package obvetra.application.evvolin.backend.model;

import java.util.HashMap;

public class StatisticResult<T> {
    /**
     * Interval names; StatisticParams.setInterval stores any string, so nothing in this class
     * limits the interval to these three.
     */
    public static final String INTERVAL_DAILY = "daily";
    public static final String INTERVAL_WEEKLY = "weekly";
    public static final String INTERVAL_MONTHLY = "monthly";

    public HashMap<String, T> getStatistic() {
        return statistic;
    }

    public T getToday() {
        return today;
    }

    /**
     * getStatistic returns this same map, so a caller that changes it changes this result; being a
     * HashMap, it keeps no key order.
     */
    private HashMap<String, T> statistic;
    private T today;

    /**
     * Amount figures for one period; toString leaves out min and max.
     */
    public static class WeaningStat {
        public float avg;
        public float count;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval
                    ;
        }
    }
    /**
     * Keeps left, right and total figures side by side; toString prints only the total ones and
     * interval.
     */
    public static class BreastFeedingStat {
        public float avg_left;
        public float avg_right;
        public float avg_total;
        public float count_left;
        public float count_right;
        public float count_total;
        public float interval;
        public float max_left;
        public float max_right;
        public float max_total;
        public float min_left;
        public float min_right;
        public float min_total;
        public float sum_left;
        public float sum_right;
        public float sum_total;

        @Override
        public String toString() {
            return "avg_total=" + avg_total +
                    ", sum_total=" + sum_total +
                    ", count_total=" + count_total +
                    ", interval=" + interval
                    ;
        }
    }
    /**
     * Adds a duration sum and average to the amount figures, and toString includes both.
     */
    public static class PumpingStat {
        public float avg;
        public float count;
        public float duration_avg;
        public float duration_sum;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval +
                    ", duration_sum=" + duration_sum +
                    ", duration_avg=" + duration_avg
                    ;
        }
    }
    public static class PumpedMilkStat {
        public float avg;
        public float count;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval
                    ;
        }
    }
    public static class DriedMilkStat {
        public float avg;
        public float count;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval
                    ;
        }
    }
    /**
     * Counts pee, poo and total, with no min, max or average.
     */
    public static class DiaperStat {
        public float interval;
        public float pee;
        public float poo;
        public float total;

        @Override
        public String toString() {
            return "pee=" + pee +
                    ", poo=" + poo +
                    ", total=" + total +
                    ", interval=" + interval
                    ;
        }
    }
    /**
     * Splits every figure into day, night and total; addDaySleep and addNightSleep change only the
     * day or night count, sum and interval and never touch the avg, min, max or total fields.
     */
    public static class SleepStat {
        public float avg_day;
        public float avg_night;
        public float avg_total;
        public float count_day;
        public float count_night;
        public float count_total;
        public float interval_day;
        public float interval_night;
        public float interval_total;
        public float max_day;
        public float max_night;
        public float max_total;
        public float min_day;
        public float min_night;
        public float min_total;
        public float sum_day;
        public float sum_night;
        public float sum_total;
        /**
         * Running marks used by the add methods; transient keeps them out of Java serialization,
         * and a zero mark means no sleep of that kind has been folded in yet.
         */
        public transient long firstMillisOfDaySleep;
        public transient long firstMillisOfNightSleep;
        public transient long lastMillisOfDaySleep;
        public transient long lastMillisOfNightSleep;

        @Override
        public String toString() {
            return "avg_total=" + avg_total +
                    ", sum_total=" + sum_total +
                    ", count_total=" + count_total +
                    ", interval_total=" + interval_total
                    ;
        }

        /**
         * Adds one day sleep: count and sum grow, then interval_day is worked out from the gap
         * between the previous call's end and the latest start. In milliseconds, a first call
         * (1000000, 2000000) sets both marks to 1000000, skips the interval and then sets first to
         * 2000000. A second call (5000000, 6000000) moves last to 5000000 and gives
         * (5000000−2000000)/(2−1)/1000 = 3000 seconds.
         */
        public void addDaySleep(long startTime, long endTime, int duration) {
            count_day++;
            sum_day += duration;

            // While a mark is zero, both marks start at startTime so the comparisons below have a
            // base; with equal marks the interval step is skipped, which keeps count_day−1 = 0
            // from being a divisor on the first sleep.
            if (this.firstMillisOfDaySleep == 0 || this.lastMillisOfDaySleep == 0) {
                this.firstMillisOfDaySleep = startTime;
                this.lastMillisOfDaySleep = startTime;
            }
            // A later start moves only the last mark, an end before the first mark moves only the
            // first mark back, and a sleep between them changes neither.
            if (startTime > this.lastMillisOfDaySleep) {
                this.lastMillisOfDaySleep = startTime;
            } else if (endTime < this.firstMillisOfDaySleep) {
                this.firstMillisOfDaySleep = endTime;
            }
            // count_day is a float, so the millisecond gap is divided in floating point, /1000
            // turns it into seconds, and the cast drops the fraction before it is stored in the
            // float field.
            if ( count_day > 0 &&  this.lastMillisOfDaySleep > this.firstMillisOfDaySleep )
                this.interval_day = (int) ((this.lastMillisOfDaySleep-this.firstMillisOfDaySleep)/(count_day-1)/1000.F);

            // first is then overwritten with this sleep's end, so the next call measures its gap
            // from where this sleep ended.
            this.firstMillisOfDaySleep = endTime;
        }
        /**
         * Same steps as addDaySleep, but on the night count, sum, marks and interval_night; the
         * two kinds keep separate marks, so day sleeps never change the night interval and night
         * sleeps never change the day interval.
         */
        public void addNightSleep(long startTime, long endTime, int duration) {
            count_night++;
            sum_night += duration;

            if (this.firstMillisOfNightSleep == 0 || this.lastMillisOfNightSleep == 0) {
                this.firstMillisOfNightSleep = startTime;
                this.lastMillisOfNightSleep = startTime;
            }
            if (startTime > this.lastMillisOfNightSleep) {
                this.lastMillisOfNightSleep = startTime;
            } else if (endTime < this.firstMillisOfNightSleep) {
                this.firstMillisOfNightSleep = endTime;
            }
            if ( count_night > 0 &&  this.lastMillisOfNightSleep > this.firstMillisOfNightSleep )
                this.interval_night = (int) ((this.lastMillisOfNightSleep-this.firstMillisOfNightSleep)/(count_night-1)/1000.F);

            this.firstMillisOfNightSleep = endTime;
        }
    }
    /**
     * Tracks durations rather than amounts, and toString prints all six fields.
     */
    public static class PlayStat {
        public float avg_duration;
        public float count;
        public float interval;
        public float max_duration;
        public float min_duration;
        public float sum_duration;

        @Override
        public String toString() {
            return "count=" + count +
                    ", avg_duration=" + avg_duration +
                    ", sum_duration=" + sum_duration +
                    ", min_duration=" + min_duration +
                    ", max_duration=" + max_duration +
                    ", interval=" + interval
                    ;
        }
    }
    public static class WaterStat {
        public float avg;
        public float count;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval
                    ;
        }
    }
    public static class MilkStat {
        public float avg;
        public float count;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval
                    ;
        }
    }
    public static class SnackStat {
        public float avg;
        public float count;
        public float interval;
        public float max;
        public float min;
        public float sum;

        @Override
        public String toString() {
            return "avg=" + avg +
                    ", sum=" + sum +
                    ", count=" + count +
                    ", interval=" + interval
                    ;
        }
    }
    /**
     * Holds one sum per feeding kind plus breast_feeding_apm; toString labels
     * breast_feeding_duration_sum as breast_feeding and breast_feeding_apm as breastfeed apm.
     */
    public static class TotalFeedingStat {
        public float breast_feeding_apm;
        public float breast_feeding_duration_sum;
        public float dried_milk_amount_sum;
        public float milk_amount_sum;
        public float pumped_milk_amount_sum;
        public float snack_amount_sum;
        public float weaning_amount_sum;

        @Override
        public String toString() {
            return "breast_feeding=" + breast_feeding_duration_sum +
                    ", breastfeed apm=" + breast_feeding_apm +
                    ", weaning=" + weaning_amount_sum +
                    ", dried_milk=" + dried_milk_amount_sum +
                    ", pumped_milk=" + pumped_milk_amount_sum +
                    ", snack=" + snack_amount_sum +
                    ", milk=" + milk_amount_sum
                    ;
        }

    }

    /**
     * Query settings filled through setters; the fields are package-private and only activity_type
     * has a getter, so code outside this package can read back only the activity type.
     */
    public static class StatisticParams {
        String activity_type;
        String baby_oid;
        double ended_at;
        String[] filters;
        String interval;
        double started_at;
        String timezone;

        public String getActivity_type() {
            return activity_type;
        }

        public void setActivity_type(String activity_type) {
            this.activity_type = activity_type;
        }

        public void setBaby_oid(String baby_oid) {
            this.baby_oid = baby_oid;
        }

        public void setEnded_at(double ended_at) {
            this.ended_at = ended_at;
        }

        public void setFilters(String[] filters) {
            this.filters = filters;
        }

        public void setInterval(String interval) {
            this.interval = interval;
        }

        public void setStarted_at(double started_at) {
            this.started_at = started_at;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

    }

    /**
     * Stores the given map itself, not a copy; a null map is accepted and getStatistic then
     * returns null.
     */
    public void setStatistic(HashMap<String, T> statistic) {
        this.statistic = statistic;
    }
}  // StatisticResult end
