package obvetra.application.evvolin.backend.model.Group;

import java.util.Map;

import obvetra.application.evvolin.backend.model.GrowthData;

/**
 * A growth report comparing one baby with the group of babies born with a similar weight.
 * Weights are in kg and days are ages in days. Plain public fields, as in GrowthReportParams.
 */
public class GrowthReportResult {
    public DayWeight[] weights_of_baby;
    public DayWeight[] weights_of_group;
    public DayWeight[] weights_of_average;
    public GrowthData birth_body_info;
    public double last_weight_value;
    public String last_weight_unit;
    public int last_weight_day;
    public double group_range_start;
    public double group_range_end;
    public String group_gender;
    public String weight_status;
    public String feeding_type;
    public String[] feeding_type_extras;
    public int stat_start_day;
    public int stat_end_day;
    public StatOfGroup stat_of_group;
    public StatOfBaby stat_of_baby;

    public static class DayWeight {
        public int day;
        public double weight;
    }

    /**
     * Daily averages over the stat days: feeding amounts in ml, sleep in minutes, diaper counts.
     */
    public static class Stat {
        public double breast_feeding;
        public double dried_milk;
        public double pumped_milk;
        public double weaning;
        public double sleep_total;
        public double sleep_day;
        public double sleep_night;
        public double diaper_total;
        public double diaper_pee;
        public double diaper_poo;
        public double diaper_both;
    }

    public static class StatOfGroup extends Stat {
        public double breastfeeding_amount_by_group_apm;
    }

    /**
     * The baby's own values, with its feeding statuses, status ratios and breast feeding amounts
     * keyed by the same apm keys, and whether there was enough data for each part.
     */
    public static class StatOfBaby extends Stat {
        public Map<String, String> feeding_statuses_by_apm;
        public Map<String, Double> feeding_status_ratios_by_apm;
        public Map<String, Double> breastfeeding_amounts_by_apm;
        public boolean is_enough_data_for_breastfeeding;
        public boolean is_enough_data_for_sleep;
        public boolean is_enough_data_for_diaper;
    }
}
