/*
 * Holds a grouped growth result: per-day weight points, an Info with gender and title, and a
 * Summary, each stored and returned as the same reference through plain getters and setters.
 */
package obvetra.application.evvolin.backend.model.Group;

import obvetra.application.evvolin.backend.model.Summary;

public class GroupingResult {
    Chart[] chart;
    Info info;
    Summary summary;

    public Chart[] getChart() {
        return chart;
    }

    public Info getInfo() {
        return info;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setChart(Chart[] chart) {
        this.chart = chart;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    /**
     * Chart and Info are inner rather than static classes, so code outside GroupingResult needs an
     * enclosing GroupingResult instance to create one.
     */
    public class Chart {
        public int day;
        public float weight;
    }
    public class Info {
        public String gender;
        public String title;
    }
}
