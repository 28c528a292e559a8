package obvetra.application.evvolin.ui.Chart;

import java.util.ArrayList;
import java.util.List;

/**
 * One day's activity spans with the day's start millis and title. list stays null until addData
 * is called or a list is passed in.
 */
public class ActivityTimeDataSet {
    long millis;
    String title;
    List<ActivityTimeData> list;

    public long getMillis() {
        return millis;
    }

    public String getTitle() {
        return title;
    }

    public List<ActivityTimeData> getList() {
        return list;
    }

    public void addData(ActivityTimeData data) {
        // Created on first add, so a set that is never filled keeps a null list.
        if (list == null) {
            list = new ArrayList<>();
        }

        list.add(data);
    }

    public ActivityTimeDataSet(long millis, String title) {
        this.millis = millis;
        this.title = title;
    }

    public ActivityTimeDataSet(long millis, String title, ArrayList<ActivityTimeData> list) {
        this.millis = millis;
        this.title = title;
        this.list = list;
    }
}
