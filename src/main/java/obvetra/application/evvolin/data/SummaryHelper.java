/*
 * Classifies feeding from three event counts and adjusts the given Summary to match. The count
 * setters must run before analysis(), since getFeedingType returns null until analysis() has set
 * it. For the two pure types, analysis() copies the general figures into the only-breast or
 * only-dried fields of the same Summary object. The static getters then pick the Summary field for
 * a given type.
 */
package obvetra.application.evvolin.data;

import obvetra.application.evvolin.backend.model.Summary;

public class SummaryHelper {

    public static final FeedingType DEFAULT_FEEDING_TYPE = FeedingType.MIXED;
    FeedingType feedingType;
    Summary summary;
    int countOfBreastfeeding;
    int countOfDriedmilk;
    int countOfPumpedmilk;

    /**
     * ALL_DRYMILK or a null type returns 0.
     */
    public static float getBreastFeeding(Summary summary, FeedingType feedingType) {
        if (feedingType == SummaryHelper.FeedingType.ALL_BREASTFEEDING) {
            return summary.breast_feeding_only_breast;
        }
        else if (feedingType == FeedingType.MIXED) {
            return summary.breast_feeding;
        }
        return 0;
    }
    /**
     * MIXED and null both fall through to the general weaning figure.
     */
    public static float getWeaning(Summary summary, FeedingType feedingType) {
        if (feedingType == SummaryHelper.FeedingType.ALL_BREASTFEEDING) {
            return summary.weaning_only_breast;
        }
        else if (feedingType == FeedingType.ALL_DRYMILK) {
            return summary.weaning_only_dried;
        }
        return summary.weaning;
    }
    public SummaryHelper(Summary summary) {
        this.summary = summary;
    }

    public void analysis() {
        // Breast and pumped counts are pooled, so 5 breast plus 3 pumped makes 8, and with 1 dried
        // that gives ALL_BREASTFEEDING. The two tests cannot both hold, because one needs fewer
        // than 2 dried and the other at least 7. Counts left at 0 give MIXED.
        if (countOfBreastfeeding + countOfPumpedmilk >= 7 && countOfDriedmilk < 2) {
            feedingType = FeedingType.ALL_BREASTFEEDING;
        }
        else if (countOfDriedmilk >= 7 && countOfBreastfeeding + countOfPumpedmilk < 2) {
            feedingType = FeedingType.ALL_DRYMILK;
        }
        else {
            feedingType = DEFAULT_FEEDING_TYPE;
        }

        // MIXED leaves the Summary untouched.
        if (feedingType == FeedingType.ALL_BREASTFEEDING) {
            summary.breast_feeding_only_breast = summary.breast_feeding;
            summary.pumped_milk_only_breast = summary.pumped_milk;
            summary.weaning_only_breast = summary.weaning;
        }
        else if (feedingType == FeedingType.ALL_DRYMILK) {
            summary.dried_milk_only_dried = summary.dried_milk;
            summary.weaning_only_dried = summary.weaning;
        }
    }

    public FeedingType getFeedingType() {
        return feedingType;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setCountOfBreastfeeding(int count) {
        countOfBreastfeeding = count;
    }

    public void setCountOfDriedmilk(int count) {
        countOfDriedmilk = count;
    }

    public void setCountOfPumpedmilk(int count) {
        countOfPumpedmilk = count;
    }

    public enum FeedingType {
        ALL_BREASTFEEDING, ALL_DRYMILK, MIXED
    }
}
