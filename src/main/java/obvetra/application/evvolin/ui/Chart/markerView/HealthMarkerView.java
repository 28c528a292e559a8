package obvetra.application.evvolin.ui.Chart.markerView;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import obvetra.application.evvolin.R;

/**
 * Marker of the health charts: the selected entry's time through the x formatter over its value
 * through the y formatter, in a box above the point.
 */
public class HealthMarkerView extends MarkerView {
    private final TextView mTvContent;
    private final IAxisValueFormatter mXAxisValueFormatter;
    private final IAxisValueFormatter mYAxisValueFormatter;

    public HealthMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter, IAxisValueFormatter yAxisValueFormatter) {
        super(context, R.layout.health_marker_view);
        mTvContent = findViewById(R.id.tvHealthMarkerContent);
        mXAxisValueFormatter = xAxisValueFormatter;
        mYAxisValueFormatter = yAxisValueFormatter;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The x formatters give "" for positions without a label; then only the value shows.
        String x = mXAxisValueFormatter.getFormattedValue(e.getX(), null);
        String y = mYAxisValueFormatter.getFormattedValue(e.getY(), null);
        mTvContent.setText(TextUtils.isEmpty(x) ? y : x + "\n" + y);
        super.refreshContent(e, highlight);
    }

    /**
     * Centred over the point, just above it.
     */
    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
