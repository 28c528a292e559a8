package obvetra.application.evvolin.model;

import java.util.ArrayList;

import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * One day of search results: its title and the records found on that day.
 */
public class SearchRecordResultSection {
    private final String title;
    private final ArrayList<DailyRecordItem> items;

    public SearchRecordResultSection(String title, ArrayList<DailyRecordItem> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The live list; records added to it belong to the section.
     */
    public ArrayList<DailyRecordItem> getAllItemsInSection() {
        return items;
    }
}
