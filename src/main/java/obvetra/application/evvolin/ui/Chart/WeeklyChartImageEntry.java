package obvetra.application.evvolin.ui.Chart;

/**
 * A span that WeeklyBar also marks with an icon at its start minute.
 */
public class WeeklyChartImageEntry extends WeeklyChartEntry {
    int imageResId;

    public WeeklyChartImageEntry(int color, byte type, int y, int height, int imageResId) {
        super(color, type, y, height);
        this.imageResId = imageResId;
    }

    public WeeklyChartImageEntry(WeeklyChartImageEntry entry) {
        this(entry.color, entry.type, entry.y, entry.height, entry.imageResId);
    }
}
