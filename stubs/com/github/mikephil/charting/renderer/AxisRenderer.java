/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Draws one axis: works out where its labels go, then draws labels, grid, axis line and limit lines. */
public abstract class AxisRenderer {
    protected ViewPortHandler mViewPortHandler;
    protected Transformer mTrans;
    protected AxisBase mAxis;
    protected Paint mAxisLabelPaint;
    protected Paint mGridPaint;
    protected Paint mAxisLinePaint;
    protected Paint mLimitLinePaint;
    /** The values that get a label and a grid line, from the last computeAxis. */
    protected float[] mEntries = new float[0];
    private int mDecimals = 0;

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        // Neither renderer shown resets this paint's colour or width, so the axis line stays this
        // grey at 1 dp, whereas the library draws it in the axis' own line colour and width.
        mAxisLinePaint.setColor(0xFF888888);
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Picks the label values between min and max: about labelCount of them on round steps (whole
     * multiples of the granularity when that is on), or exactly labelCount evenly spread when forced.
     */
    public void computeAxis(float min, float max) {
        // The library's computeAxis also takes an inverted flag; this one has none.
        int count = mAxis.getLabelCount();
        double range = (double) max - min;
        List<Float> entries = new ArrayList<>();
        double interval;
        if (!(range > 0) || Double.isInfinite(range)) {
            entries.add(min);
            interval = 1;
        } else if (mAxis.isForceLabelsEnabled()) {
            interval = range / (count - 1);
            for (int i = 0; i < count; i++) {
                entries.add((float) (min + interval * i));
            }
        } else {
            interval = range / count;
            if (mAxis.isGranularityEnabled() && mAxis.getGranularity() > 0) {
                double g = mAxis.getGranularity();
                interval = g * Math.ceil(interval / g);
            } else {
                double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
                double step = interval / magnitude;
                interval = magnitude * (step <= 1 ? 1 : step <= 2 ? 2 : step <= 5 ? 5 : 10);
            }
            double first = Math.ceil(min / interval) * interval;
            for (double v = first; v <= max + interval * 1e-6; v += interval) {
                entries.add((float) v);
            }
        }
        mDecimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
        mEntries = new float[entries.size()];
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i] = entries.get(i);
        }
    }

    /** The label for a value, through the axis' formatter when one is set. */
    protected String getFormattedLabel(float value) {
        if (mAxis.getValueFormatter() != null) {
            String label = mAxis.getValueFormatter().getFormattedValue(value, mAxis);
            return label != null ? label : "";
        }
        return String.format("%." + mDecimals + "f", value);
    }

    protected void applyLabelPaint() {
        mAxisLabelPaint.setColor(mAxis.getTextColor());
        mAxisLabelPaint.setTextSize(mAxis.getTextSize());
    }

    protected void applyGridPaint() {
        mGridPaint.setColor(mAxis.getGridColor());
        mGridPaint.setStrokeWidth(mAxis.getGridLineWidth());
        mGridPaint.setPathEffect(mAxis.getGridDashPathEffect());
    }

    protected void applyLimitLinePaint(LimitLine line, boolean forLabel) {
        if (forLabel) {
            mLimitLinePaint.setStyle(Paint.Style.FILL);
            mLimitLinePaint.setPathEffect(null);
            mLimitLinePaint.setColor(line.getTextColor());
            mLimitLinePaint.setTextSize(line.getTextSize());
        } else {
            mLimitLinePaint.setStyle(Paint.Style.STROKE);
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(line.getLineWidth());
            mLimitLinePaint.setPathEffect(line.getDashPathEffect());
        }
    }

    public abstract void renderAxisLabels(Canvas c);

    public abstract void renderGridLines(Canvas c);

    public abstract void renderAxisLine(Canvas c);

    public abstract void renderLimitLines(Canvas c);
}
