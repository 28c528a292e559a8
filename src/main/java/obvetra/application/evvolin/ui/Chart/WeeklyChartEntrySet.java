/*
 * Groups a timestamp, a title and a list of chart entries for one bar; WeeklyBar reads these
 * fields directly.
 */
package obvetra.application.evvolin.ui.Chart;

import java.util.ArrayList;
import java.util.List;

public class WeeklyChartEntrySet {
    long millis;
    String title;
    List<WeeklyChartEntry> list;

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public String getTitle() {
        return title;
    }

    public List<WeeklyChartEntry> getList() {
        return list;
    }

    public void addData(WeeklyChartEntry entry) {
        // The two-argument constructor leaves the list null, so the list is created on the first
        // add.
        if (list == null) {
            list = new ArrayList<>();
        }

        list.add(entry);
    }

    public WeeklyChartEntrySet(long millis, String title) {
        this.millis = millis;
        this.title = title;
    }

    public WeeklyChartEntrySet(long millis, String title, List<WeeklyChartEntry> list) {
        this.millis = millis;
        this.title = title;
        this.list = list;
    }
}
