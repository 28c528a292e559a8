/*
 * Holds one comparison result: a group's Summary and chart next to a single baby's Summary and
 * chart, along with the base day, duration, feeding type, title, gender and an activity total. It
 * has no logic of its own. Callers fill it through setters, or directly through the
 * package-private fields, and read it back through getters.
 */
package obvetra.application.evvolin.model;

import java.util.HashMap;

import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.data.SummaryHelper;

public class GroupingBabySummary {
    int summaryBaseDay;
    int summaryDuration;
    /**
     * Starts at SummaryHelper.DEFAULT_FEEDING_TYPE, so getFeedingType returns that value until
     * setFeedingType is called.
     */
    SummaryHelper.FeedingType mFeedingType = SummaryHelper.DEFAULT_FEEDING_TYPE;
    Summary mGroupingSummary;
    /**
     * Chart maps are stored and returned as the same references, so later edits by a caller are
     * visible here.
     */
    HashMap<Integer, Float> mGroupingChart;
    Summary mBabySummary;
    HashMap<Integer, Float> mBabyChart;
    String groupTitle;
    String gender;

    long evvoLinTotalActivities;

    public HashMap<Integer, Float> getBabyChart() {
        return mBabyChart;
    }

    public Summary getBabySummary() {
        return mBabySummary;
    }

    public long getEvvoLinTotalActivities() {
        return evvoLinTotalActivities;
    }

    public SummaryHelper.FeedingType getFeedingType() {
        return mFeedingType;
    }

    public String getGender() {
        return gender;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public HashMap<Integer, Float> getGroupingChart() {
        return mGroupingChart;
    }

    public Summary getGroupingSummary() {
        return mGroupingSummary;
    }

    public int getSummaryBaseDay() {
        return summaryBaseDay;
    }

    public int getSummaryDuration() {
        return summaryDuration;
    }

    public void setBabyChart(HashMap<Integer, Float> babyChart) {
        mBabyChart = babyChart;
    }

    public void setBabySummary(Summary babySummary) {
        mBabySummary = babySummary;
    }

    public void setEvvoLinTotalActivities(long evvoLinTotalActivities) {
        this.evvoLinTotalActivities = evvoLinTotalActivities;
    }

    public void setFeedingType(SummaryHelper.FeedingType feedingType) {
        mFeedingType = feedingType;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setGroupingChart(HashMap<Integer, Float> groupingChart) {
        mGroupingChart = groupingChart;
    }

    public void setGroupingSummary(Summary groupingSummary) {
        mGroupingSummary = groupingSummary;
    }

    public void setSummaryBaseDay(int summaryBaseDay) {
        this.summaryBaseDay = summaryBaseDay;
    }

    public void setSummaryDuration(int summaryDuration) {
        this.summaryDuration = summaryDuration;
    }
}
