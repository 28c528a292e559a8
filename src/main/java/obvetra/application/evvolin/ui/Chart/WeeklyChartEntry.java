package obvetra.application.evvolin.ui.Chart;

/**
 * One span on a WeeklyBar: y is the start minute of the day and height the length in minutes.
 */
public class WeeklyChartEntry {
    int color;
    byte type;
    int y;
    int height;

    public WeeklyChartEntry(int color, byte type, int y, int height) {
        this.color = color;
        this.type = type;
        this.y = y;
        this.height = height;
    }
}
