/*
 * Estimates when a baby will next be hungry from its recent feedings. A Builder collects the age
 * in days, two base intervals, an optional reference time and five per-kind feeding lists. build()
 * sorts each list newest first and merges them into one combined list. getFullnessEndTime either
 * adds a fixed interval to the newest feeding, when the app settings ask for a manual interval, or
 * scales the base interval per feeding by how large or long that feeding was against a
 * month-indexed table, then sums what is still left and trims a margin. getRemainFullnessTime
 * turns that end time into a duration, and getFullnessHashValue fingerprints the feedings so
 * changes can be detected.
 */
package obvetra.application.evvolin.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.db.LastEventInfo;

/**
 * @class FullnessPeriod
 * @brief a class to determine the next feeding time of a baby
 * to compute the fullness end time or remain time, it considers the amount or duration and the time of each feeding
 * each feeding type has its own scale down ratio of 'minimum full amount' or 'minimum full time'
 */

public class FullnessPeriod {
    private static final String TAG = "FullnessPeriod";
    /**
     * Per-month tables indexed by age in whole months, 0 through 23. getFullnessEndTime caps the
     * month at 23, so index 23 covers every older age. Amount tables are compared with a feeding's
     * volume after UnitUtils conversion; the time table is compared with spentTime.
     */
    private final int[] minFullAmountsOfDryMilk = new int[]{
            40, 85, 112, 133, 148, 160, 170, 177, 184, 191, 196, 201, 205, 210, 214, 219, 223, 227, 231, 234,
            238, 244, 248, 251
    };
    /**
     * Read only by the milkList loop.
     */
    private final int[] minFullAmountsOfMilk = new int[]{
            40, 85, 112, 133, 148, 160, 170, 177, 184, 191, 196, 201, 205, 210, 214, 219, 223, 227, 231, 234,
            238, 244, 248, 251
    };
    /**
     * Read only by the foodList loop, where it is scaled by 0.6.
     */
    private final int[] minFullAmountsOfFood = new int[]{
            40, 40, 40, 40, 40, 50, 60, 70, 80, 100, 120, 140, 150, 160, 180, 180, 180, 180, 180, 180,
            180, 180, 180, 180
    };
    /**
     * Read only by the mother-milk loop, where spentTime is divided by it.
     */
    private final int[] minFullTimesOfMilkFeed = new int[]{
            10, 14, 16, 15, 14, 13, 12, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
            10, 10, 10, 10
    };
    public static final double RATIO_OF_VERY_HUNGRY = 0.0;
    public static final double RATIO_OF_FINE_HUNGRY = 0.67;
    public static final double RATIO_OF_LITTLE_HUNGRY = 0.2;

    /**
     * Multipliers on the table value before dividing: below 1.0, a smaller feeding already counts
     * as full. Example: food at month 0 needs 40 × 0.6 = 24 units for a full interval.
     */
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK = 0.6;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_FOOD = 0.6;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_DRY_MILK = 1.0;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MILK = 1.0;
    private final double SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK_BOTTLE = 1.0; // scale down for mother milk bottle

    /**
     * When true, SettingsUtil and the date formatter are not called, so the calculation needs no
     * stored settings.
     */
    private final boolean isUnitTestMode;
    private final Context context;
    /**
     * intervalByAge is the base for mother milk, food, pumped and milk entries; the dry-milk
     * interval is used only for dryMilkList.
     */
    private final long intervalByAge; // in millis
    private final long intervalForDryMilkByAge; // in millis
    /**
     * Age in days, turned into the month index for the tables.
     */
    private final int days;
    /**
     * Reference time for every remaining-time subtraction. The Builder fills it from the clock
     * when the Builder is created, unless curMillis() overrides it.
     */
    private final long curMillis;

    /**
     * These are the same ArrayList objects passed to the Builder, and the constructor sorts them
     * in place, so the caller's lists end up reordered newest first. allFeedingsList is a separate
     * merged list.
     */
    private final ArrayList<LastEventInfo> motherMilkList;
    private final ArrayList<LastEventInfo> dryMilkList;
    private final ArrayList<LastEventInfo> milkList;
    private final ArrayList<LastEventInfo> pumpedList;
    private final ArrayList<LastEventInfo> foodList;
    private final ArrayList<LastEventInfo> allFeedingsList;

    /**
     * @param amount float
     * @return amount formatted with two decimals, negative values are shown as 0
     */
    private String getFloatStringOfFullness(final float amount) {
        // Negatives are clamped to 0, so a negative amount gives the same text as zero.
        float retValue = amount;
        if (amount < 0) {
            retValue = 0;
        }

        // Uses the default locale, so the decimal separator follows the device locale.
        return String.format(Locale.getDefault(), "%.2f", retValue);
    }

    /**
     * @return string built from the time and amount (or spent time) of all feedings, used to detect changes
     */
    public String getFullnessHashValue() {
        // Concatenates each entry's start time with either its amount or its spentTime, walking
        // the merged newest-first list. Entries with errorCode -10 or a non-positive millis add
        // nothing. Example: a "milk" entry at 1000 with amount 120 adds "1000120.00".
        StringBuilder sb = new StringBuilder();

        sb.append("fullness");

        for (LastEventInfo info : allFeedingsList) {

            if (info.errorCode == -10) {
                continue;
            }

            // Volume kinds use the two-decimal amount, and every other kind uses the duration
            // clamped at 0, so editing either value changes the result.
            switch (info.type) {
                case "milk":
                case "dried_milk":
                case "pumping":
                case "weaning":
                    if (info.millis > 0) {
                        sb.append(info.millis);
                        sb.append(getFloatStringOfFullness(info.amount));
                    }
                    break;
                default:
                    if (info.millis > 0) {
                        sb.append(info.millis);
                        sb.append(Math.max(info.spentTime, 0));
                    }
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * @param builder builder of FullnessPeriod, with several parameters, like context, days, intervals, feeding lists
     */
    private FullnessPeriod(Builder builder) {
        // Orders by millis descending, so index 0 of each list is the latest feeding. Explicit
        // comparisons avoid the overflow that subtracting two longs could cause.
        Comparator<LastEventInfo> comparator = new Comparator<LastEventInfo>() {
            @Override
            public int compare(LastEventInfo lhs, LastEventInfo rhs) {
                return rhs.millis < lhs.millis ? -1 : (rhs.millis == lhs.millis ? 0 : 1);
            }
        };
        context = builder.context;
        intervalByAge = builder.intervalByAge;
        intervalForDryMilkByAge = builder.intervalForDryMilkByAge;
        days = builder.days;
        curMillis = builder.curMillis;

        motherMilkList = builder.motherMilkList;
        dryMilkList = builder.dryMilkList;
        milkList = builder.milkList;
        pumpedList = builder.pumpedList;
        foodList = builder.foodList;

        // Sorts the Builder's lists in place rather than copies.
        Collections.sort(motherMilkList, comparator);
        Collections.sort(dryMilkList, comparator);
        Collections.sort(milkList, comparator);
        Collections.sort(pumpedList, comparator);
        Collections.sort(foodList, comparator);

        // The merged list is re-sorted so index 0 is the newest feeding across all kinds, which
        // the manual-interval branch reads.
        allFeedingsList = new ArrayList<>();
        allFeedingsList.addAll(motherMilkList);
        allFeedingsList.addAll(dryMilkList);
        allFeedingsList.addAll(milkList);
        allFeedingsList.addAll(pumpedList);
        allFeedingsList.addAll(foodList);
        Collections.sort(allFeedingsList, comparator);

        isUnitTestMode = builder.isUnitTestMode; // only for unit test
    }

    /**
     * Builder for FullnessPeriod class
     */
    public static class Builder {

        /**
         * Age and intervals are fixed by the constructor. The feeding lists and curMillis are
         * optional and default to empty lists and the clock.
         */
        private final Context context;
        private final long intervalByAge;
        private final long intervalForDryMilkByAge;
        private final int days;

        private long curMillis;

        private ArrayList<LastEventInfo> motherMilkList;
        private ArrayList<LastEventInfo> dryMilkList;
        private ArrayList<LastEventInfo> milkList;
        private ArrayList<LastEventInfo> pumpedList;
        private ArrayList<LastEventInfo> foodList;

        private boolean isUnitTestMode = false;

        /**
         * @param days                     int
         * @param intervalByAge            long
         * @param intervalForDryMilkByAge  long
         */
        public Builder(final int days,
                       final long intervalByAge,
                       final long intervalForDryMilkByAge) {
            // Leaves context null, which getFullnessEndTime still passes to UnitUtils for every
            // amount-based feeding.
            this(null, days, intervalByAge, intervalForDryMilkByAge);
        }

        /**
         * @param context                  Context
         * @param days                     int
         * @param intervalByAge            long
         * @param intervalForDryMilkByAge  long
         */
        public Builder(final Context context,
                       final int days,
                       final long intervalByAge,
                       final long intervalForDryMilkByAge) {
            this.context = context;
            this.days = days;
            this.intervalByAge = intervalByAge;
            this.intervalForDryMilkByAge = intervalForDryMilkByAge;
            // Captured when the Builder is created, not at build(), so a Builder kept for a while
            // computes against an older time unless curMillis() is called.
            curMillis = System.currentTimeMillis(); // set cur time

            // Empty by default, so the constructor's sorts and the calculation loops need no null
            // checks.
            this.motherMilkList = new ArrayList<>();
            this.dryMilkList = new ArrayList<>();
            this.milkList = new ArrayList<>();
            this.pumpedList = new ArrayList<>();
            this.foodList = new ArrayList<>();
            this.isUnitTestMode = false; // set false for default
        }

        public FullnessPeriod build() {
            return new FullnessPeriod(this);
        }

        /**
         * @param input long
         * @return builder of FullnessPeriod
         */
        public Builder curMillis(final long input) {
            // Replaces the reference time used by every remaining-time subtraction.
            curMillis = input;
            return this;
        }

        /**
         * @param input ArrayList of feeding
         * @return builder of FullnessPeriod class
         */
        public Builder recentDryMilkList(final ArrayList<LastEventInfo> input) {
            // Null or empty input resets to a fresh empty list. Otherwise each entry's endMillis
            // is raised to at least millis + spentTime, which changes the caller's objects, and
            // the caller's list itself is kept. Example: millis 1000, spentTime 600 and endMillis
            // 0 give endMillis 1600.
            if (input == null || input.isEmpty()) {
                dryMilkList = new ArrayList<>();
            } else {
                final ArrayList<LastEventInfo> list = input;
                for (LastEventInfo lastEventInfo : list) {
                    if (lastEventInfo.endMillis < (lastEventInfo.millis + lastEventInfo.spentTime)) {
                        lastEventInfo.endMillis = (lastEventInfo.millis + lastEventInfo.spentTime);
                    }
                }

                dryMilkList = list;
            }
            return this;
        }

        /**
         * @param input ArrayList feeding
         * @return builder of FullnessPeriod class
         */
        public Builder recentFoodList(final ArrayList<LastEventInfo> input) {
            // Same normalisation as recentDryMilkList; the result feeds the food loop.
            if (input == null || input.isEmpty()) {
                foodList = new ArrayList<>();
            } else {
                final ArrayList<LastEventInfo> list = input;
                for (LastEventInfo lastEventInfo : list) {
                    if (lastEventInfo.endMillis < (lastEventInfo.millis + lastEventInfo.spentTime)) {
                        lastEventInfo.endMillis = (lastEventInfo.millis + lastEventInfo.spentTime);
                    }
                }

                foodList = list;
            }
            return this;
        }

        /**
         * @param input ArrayList of feeding
         * @return builder of FullnessPeriod
         */
        public Builder recentMilkList(final ArrayList<LastEventInfo> input) {
            // Same normalisation as recentDryMilkList; the result feeds the milk loop.
            if (input == null || input.isEmpty()) {
                milkList = new ArrayList<>();
            } else {
                final ArrayList<LastEventInfo> list = input;
                for (LastEventInfo lastEventInfo : list) {
                    if (lastEventInfo.endMillis < (lastEventInfo.millis + lastEventInfo.spentTime)) {
                        lastEventInfo.endMillis = (lastEventInfo.millis + lastEventInfo.spentTime);
                    }
                }

                milkList = list;
            }
            return this;
        }

        /**
         * @param input list of feeding
         * @return builder include feeding of directly feeding mother milk
         */
        public Builder recentMotherMilkList(final ArrayList<LastEventInfo> input) {
            // Same normalisation as recentDryMilkList; the result feeds the duration-based
            // mother-milk loop.
            if (input == null || input.isEmpty()) {
                motherMilkList = new ArrayList<>();
            } else {
                final ArrayList<LastEventInfo> list = input;
                for (LastEventInfo lastEventInfo : list) {
                    if (lastEventInfo.endMillis < (lastEventInfo.millis + lastEventInfo.spentTime)) {
                        lastEventInfo.endMillis = (lastEventInfo.millis + lastEventInfo.spentTime);
                    }
                }

                motherMilkList = list;
            }
            return this;
        }

        /**
         * @param input ArrayList of pumped milk feeding
         * @return the Builder of FullnessPeriod with ArrayList of feeding
         */
        public Builder recentPumpedList(final ArrayList<LastEventInfo> input) {
            // Same normalisation as recentDryMilkList; the result feeds the pumped-bottle loop.
            if (input == null || input.isEmpty()) {
                pumpedList = new ArrayList<>();
            } else {
                final ArrayList<LastEventInfo> list = input;
                for (LastEventInfo lastEventInfo : list) {
                    if (lastEventInfo.endMillis < (lastEventInfo.millis + lastEventInfo.spentTime)) {
                        lastEventInfo.endMillis = (lastEventInfo.millis + lastEventInfo.spentTime);
                    }
                }

                pumpedList = list;
            }
            return this;
        }

        /**
         * @param isTest boolean
         * @return builder of FullnessPeriod with unittest mode (true or false)
         */
        public Builder isUnitTestMode(final boolean isTest) {
            // True makes getFullnessEndTime skip SettingsUtil and its log strings.
            isUnitTestMode = isTest;
            return this;
        }
    }

    public long getFullnessEndTime() {
        // In the per-feeding path, the method returns an absolute end time, or 0 when no feeding
        // has time left, so 0 is not a timestamp.
        long retMillis = 0;
        // Uses 30.4 days per month, truncated: 100 days gives 3.29, which is month index 3. The
        // cap at 23 keeps the index inside the 24-entry tables.
        final double monthDouble = (double) days / 30.4;
        int months = (int) monthDouble;

        if (months > 23) {
            months = 23;
        }


        // check for the force interval calculation
        boolean forceManualInterval = false;
        boolean manualIntervalFlag = false;
        long forceManualIntervalMillis = 0;

        boolean countByFeedingTime = false;
        // In unit-test mode all three flags stay false, so the per-feeding path runs and measures
        // from start times.
        if (!isUnitTestMode) {
            // Manual mode needs a stored interval setting above 1 with the hunger-alarm flag off.
            // countByFeedingTime picks endMillis over millis as the base time.
            forceManualInterval = SettingsUtil.getInstance().getWidgetIntervalInt() > 1;
            manualIntervalFlag = SettingsUtil.getInstance().getHungerAlarmManualIntervalWithFeeding();
            countByFeedingTime = SettingsUtil.getInstance().getWidgetFeedBase();
        }

        // The manual path ignores amounts: the result is the newest feeding's start (or end) plus
        // intervalByAge. Example: a last feeding at 10:00 with a 3h interval gives 13:00. With no
        // feedings, lastTime stays 0 and the result is just intervalByAge.
        if (forceManualInterval && !manualIntervalFlag) {

            long lastTime = 0;
            if (!allFeedingsList.isEmpty()) {
                if (countByFeedingTime) {
                    lastTime = allFeedingsList.get(0).endMillis;
                } else {
                    lastTime = allFeedingsList.get(0).millis;
                }
            }

            forceManualIntervalMillis += intervalByAge;
            retMillis = lastTime + forceManualIntervalMillis;

            return retMillis;
        }

        // the largest single margin is kept, all the others are subtracted from the total remain time
        double maxMargin = 0;
        // Each positive remainder r adds 0.15r here, and only the largest 0.15r is added back.
        // Example: remainders of 60 and 40 min give margins 9 and 6, so the total is 100 − 15 + 9
        // = 94 min.
        double totalMargin = 0;

        // Mother-milk entries are judged by duration, not volume. The ratio is spentTime /
        // (minFullTime × 0.6), clamped to 1.0 when above 1 or not positive, so a zero duration
        // counts as a full feeding. Example: month 0 and spentTime 3 give 3 / 6 = 0.5.
        for (LastEventInfo singleInfo : motherMilkList) {
            // skip error entries
            if (singleInfo.errorCode == -10) {
                continue;
            }

            final long spentTime = singleInfo.spentTime;
            final long millis = singleInfo.millis;
            final long endMillis = singleInfo.endMillis;

            double ratioByMinFullTime = (float) spentTime / (minFullTimesOfMilkFeed[months] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK);
            if (ratioByMinFullTime > 1.0 || ratioByMinFullTime <= 0) {
                ratioByMinFullTime = 1.0;
            }
            long remainMillis;

            // Remaining time is the scaled interval minus the time since the feeding. Example: a
            // 3h interval, ratio 0.5 and a feeding 1h ago leave 0.5h. A negative result means that
            // feeding no longer counts.
            if (countByFeedingTime) {
                remainMillis = (long) (intervalByAge * ratioByMinFullTime) + endMillis - curMillis;
            } else {
                remainMillis = (long) (intervalByAge * ratioByMinFullTime) + millis - curMillis;
            }

            // Only feedings that still have time left add to the sum, so several recent feedings
            // stack.
            if (remainMillis > 0) {
                if (!isUnitTestMode) {
                    final long finalRemainMillis = remainMillis;

                    final String dateTimeNumberString = EvvoLinUtils.getDateTimeNumberStringFromMillis(context, millis);
                    final String remainTimeLog = "remainTime by MotherMilk(" + dateTimeNumberString + ") = " + (finalRemainMillis / 60000) + "m, ratio = " + ratioByMinFullTime;
                }

                retMillis += remainMillis;

                final double marginRatio = 0.15;
                double margin = ((double) remainMillis * marginRatio);
                if (margin > maxMargin) {
                    maxMargin = margin;
                }
                totalMargin += margin;

            }
        }

        // Food uses its own table scaled by 0.6 and the common interval; the same clamp to 1.0
        // applies.
        for (LastEventInfo singleInfo : foodList) {
            // skip error entries
            if (singleInfo.errorCode == -10) {
                continue;
            }

            final long millis = singleInfo.millis;
            final long endMillis = singleInfo.endMillis;

            // The amount is converted by UnitUtils before it is compared with the table.
            final double amountValue = UnitUtils.getVolumeValueInStandardUnit(context, singleInfo.amount, singleInfo.amountUnit);
            double ratioByMinFullAmount = amountValue / (minFullAmountsOfFood[months] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_FOOD);
            if (ratioByMinFullAmount > 1.0 || ratioByMinFullAmount <= 0) {
                ratioByMinFullAmount = 1.0;
            }
            long remainMillis;

            if (countByFeedingTime) {
                remainMillis = (long) (intervalByAge * ratioByMinFullAmount) + endMillis - curMillis;
            } else {
                remainMillis = (long) (intervalByAge * ratioByMinFullAmount) + millis - curMillis;
            }

            if (remainMillis > 0) {
                if (!isUnitTestMode) {
                    final long finalRemainMillis = remainMillis;
                    final String dateTimeNumberString = EvvoLinUtils.getDateTimeNumberStringFromMillis(context, singleInfo.millis);
                    final String remainTimeLog = "remainTime by Food(" + dateTimeNumberString + ") = " + (finalRemainMillis / 60000) + "m, ratio = " + ratioByMinFullAmount;
                }

                retMillis += remainMillis;

                final double marginRatio = 0.15;
                double margin = ((double) remainMillis * marginRatio);
                if (margin > maxMargin) {
                    maxMargin = margin;
                }
                totalMargin += margin;

            }
        }

        // Pumped bottles are measured against the dry-milk table at ratio 1.0, with intervalByAge
        // as the base.
        for (LastEventInfo singleInfo : pumpedList) {
            // skip error entries
            if (singleInfo.errorCode == -10) {
                continue;
            }

            final long millis = singleInfo.millis;
            final long endMillis = singleInfo.endMillis;

            final double amountValue = UnitUtils.getVolumeValueInStandardUnit(context, singleInfo.amount, singleInfo.amountUnit);
            double ratioByMinFullAmount = amountValue / (minFullAmountsOfDryMilk[months] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MOTHER_MILK_BOTTLE);
            if (ratioByMinFullAmount > 1.0 || ratioByMinFullAmount <= 0) {
                ratioByMinFullAmount = 1.0;
            }
            long remainMillis;

            if (countByFeedingTime) {
                remainMillis = (long) (intervalByAge * ratioByMinFullAmount) + endMillis - curMillis;
            } else {
                remainMillis = (long) (intervalByAge * ratioByMinFullAmount) + millis - curMillis;
            }

            if (remainMillis > 0) {
                if (!isUnitTestMode) {
                    final long finalRemainMillis = remainMillis;
                    final String dateTimeNumberString = EvvoLinUtils.getDateTimeNumberStringFromMillis(context, singleInfo.millis);
                    final String remainTimeLog = "remainTime by MotherMilkBottle(" + dateTimeNumberString + ") = " + (finalRemainMillis / 60000) + "m, ratio = " + ratioByMinFullAmount;
                }

                retMillis += remainMillis;

                final double marginRatio = 0.15;
                double margin = ((double) remainMillis * marginRatio);
                if (margin > maxMargin) {
                    maxMargin = margin;
                }
                totalMargin += margin;

            }
        }

        // Only dry milk uses intervalForDryMilkByAge as its base interval.
        for (LastEventInfo singleInfo : dryMilkList) {
            // skip error entries
            if (singleInfo.errorCode == -10) {
                continue;
            }

            final long millis = singleInfo.millis;
            final long endMillis = singleInfo.endMillis;

            final double amountValue = UnitUtils.getVolumeValueInStandardUnit(context, singleInfo.amount, singleInfo.amountUnit);
            double ratioByMinFullAmount = amountValue / (minFullAmountsOfDryMilk[months] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_DRY_MILK);
            if (ratioByMinFullAmount > 1.0 || ratioByMinFullAmount <= 0) {
                ratioByMinFullAmount = 1.0;
            }
            long remainMillis;

            if (countByFeedingTime) {
                remainMillis = (long) (intervalForDryMilkByAge * ratioByMinFullAmount) + endMillis - curMillis;
            } else {
                remainMillis = (long) (intervalForDryMilkByAge * ratioByMinFullAmount) + millis - curMillis;
            }

            if (remainMillis > 0) {
                if (!isUnitTestMode) {
                    final long finalRemainMillis = remainMillis;
                    final String dateTimeNumberString = EvvoLinUtils.getDateTimeNumberStringFromMillis(context, singleInfo.millis);
                    final String remainTimeLog = "remainTime by DryMilk(" + dateTimeNumberString + ") = " + (finalRemainMillis / 60000) + "m, ratio = " + ratioByMinFullAmount;
                }

                retMillis += remainMillis;

                final double marginRatio = 0.15;
                double margin = ((double) remainMillis * marginRatio);
                if (margin > maxMargin) {
                    maxMargin = margin;
                }
                totalMargin += margin;

            }
        }

        // Plain milk uses its own table at ratio 1.0 and intervalByAge.
        for (LastEventInfo singleInfo : milkList) {
            // skip error entries
            if (singleInfo.errorCode == -10) {
                continue;
            }

            final long millis = singleInfo.millis;
            final long endMillis = singleInfo.endMillis;

            final double amountValue = UnitUtils.getVolumeValueInStandardUnit(context, singleInfo.amount, singleInfo.amountUnit);
            double ratioByMinFullAmount = amountValue / (minFullAmountsOfMilk[months] * SCALE_DOWN_RATIO_OF_MIN_VALUE_FOR_MILK);
            if (ratioByMinFullAmount > 1.0 || ratioByMinFullAmount <= 0) {
                ratioByMinFullAmount = 1.0;
            }
            long remainMillis;

            if (countByFeedingTime) {
                remainMillis = (long) (intervalByAge * ratioByMinFullAmount) + endMillis - curMillis;
            } else {
                remainMillis = (long) (intervalByAge * ratioByMinFullAmount) + millis - curMillis;
            }

            if (remainMillis > 0) {
                if (!isUnitTestMode) {
                    final long finalRemainMillis = remainMillis;
                    final String dateTimeNumberString = EvvoLinUtils.getDateTimeNumberStringFromMillis(context, singleInfo.millis);
                    final String remainTimeLog = "remainTime by Milk(" + dateTimeNumberString + ") = " + (finalRemainMillis / 60000) + "m, ratio = " + ratioByMinFullAmount;
                }

                retMillis += remainMillis;

                final double marginRatio = 0.15;
                double margin = ((double) remainMillis * marginRatio);
                if (margin > maxMargin) {
                    maxMargin = margin;
                }
                totalMargin += margin;

            }
        }

        // Skipped when nothing remains, so the method returns 0 rather than curMillis.
        if (retMillis > 0) {
            if (totalMargin > 0) {
                // Removes every margin except the largest one from the summed remainders.
                retMillis = retMillis - (long) totalMargin + (long) maxMargin;

                if (!isUnitTestMode) {
                    final long remainMillis = retMillis;
                    final int minute = (int) ((remainMillis / (1000 * 60)) % 60);
                    // Hours wrap at 24 in this text, so only the part below a day is shown.
                    final int hour = (int) ((remainMillis / (1000 * 60 * 60)) % 24);
                    final String timeStr = String.format(Locale.getDefault(), "(%dh%dm)", hour, minute);
                    final String remainTimeLog = "final total fullRemainTime = " + retMillis + timeStr
                            + ", maxOneMargin = " + ((int) (maxMargin / 60000.0)) + "m"
                            + ", reducedMargin = " + ((int) ((totalMargin - maxMargin) / 60000.0)) + "m"
                            + ", interval = " + intervalByAge + "s";
                }
            }
            // Converts the summed duration into an absolute time from the reference time.
            retMillis = curMillis + retMillis;
        }

        return retMillis;
    }

    /**
     * @return remaining fullness time in millis, 0 if already hungry
     */
    public long getRemainFullnessTime() {
        // Uses the same curMillis as getFullnessEndTime, so a returned 0 or an end time already in
        // the past both give 0 rather than a negative value.
        long retMillis = 0; // msec
        final long endMillis = getFullnessEndTime();

        if (endMillis > curMillis) {
            retMillis = endMillis - curMillis;
        }

        return retMillis;
    }
}
