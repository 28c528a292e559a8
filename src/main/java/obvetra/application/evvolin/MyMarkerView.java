package obvetra.application.evvolin;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

/**
 * Marker for a selected chart entry: the x value through the x axis formatter over the y value
 * through the y axis formatter, in a rounded box above the point.
 */
public class MyMarkerView extends MarkerView {
    private final TextView tvContent;
    private final IAxisValueFormatter mXAxisValueFormatter;
    private final IAxisValueFormatter mYAxisValueFormatter;
    private final DecimalFormat mDefaultYFormat = new DecimalFormat("#,##0.##");

    /**
     * Without a y formatter the y value is shown as a number with at most two decimals.
     */
    public MyMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        this(context, xAxisValueFormatter, null);
    }

    public MyMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter, IAxisValueFormatter yAxisValueFormatter) {
        super(context, R.layout.my_marker_view);
        tvContent = findViewById(R.id.tvMarkerContent);
        mXAxisValueFormatter = xAxisValueFormatter;
        mYAxisValueFormatter = yAxisValueFormatter;
        setTintColor(context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * The colour of the box behind the text.
     */
    public void setTintColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        tvContent.setBackground(background);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String x = mXAxisValueFormatter != null ? mXAxisValueFormatter.getFormattedValue(e.getX(), null) : "";
        String y = mYAxisValueFormatter != null ? mYAxisValueFormatter.getFormattedValue(e.getY(), null)
                : mDefaultYFormat.format(e.getY());
        tvContent.setText(x.isEmpty() ? y : x + "\n" + y);
        super.refreshContent(e, highlight);
    }

    /**
     * Centres the box horizontally over the point and puts it just above.
     */
    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight() - 4 * getResources().getDisplayMetrics().density);
    }
}
