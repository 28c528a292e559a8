/*
 * Gathers search criteria for a baby's records: the id from the constructor plus optional start,
 * end, keyword and activity-type filters. Each optional value stays null until its setter runs.
 */
package obvetra.application.evvolin.backend.model;

public class SearchRecordParams {
    String baby_oid;
    Long start_dts;
    Long end_dts;
    String search_keyword;

    public SearchRecordParams(String babyOid) {
        this.baby_oid = babyOid;
    }

    String[] activity_type_filter;

    public void setActivityType(String[] activityType) {
        this.activity_type_filter = activityType;
    }

    public void setEndDts(Long endMillis) {
        this.end_dts = endMillis;
    }

    public void setSearchKeyword(String keyword) {
        this.search_keyword = keyword;
    }

    public void setStartDts(Long startMillis) {
        this.start_dts = startMillis;
    }
}
