/*
 * Carries a grouping request: a baby id and two start/end pairs, one for the chart and one for the
 * summary. Each part is set through its own setter, and a part whose setter is never called stays
 * null.
 */
package obvetra.application.evvolin.backend.model.Group;

/**
 * Request for grouping data: the day ranges of the weight chart and of the summary.
 */
public class GroupingParams {
    private String baby_oid;
    private Chart chart;
    private Summary summary;

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    /**
     * Chart and Summary hold the same two ints but are separate types, so each setter takes only
     * its own range. Ends are kept as given, with no check that start comes before end.
     */
    public static class Chart {
        private int start;
        private int end;

        public Chart(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class Summary {
        private int start;
        private int end;

        public Summary(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
