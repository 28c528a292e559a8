/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * A chart on an x axis and left and right y axes. The data sets are drawn against the left axis.
 * The view can be zoomed and moved from code (zoom, centerViewTo, moveViewToX, fitScreen); touch
 * gestures other than a tap are not handled, so their switches are accepted and have no effect.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected final YAxisRenderer mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
    protected final YAxisRenderer mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawGridBackground = false;
    private boolean mDrawBorders = false;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** The view never shows more than this much of the x axis at once; it zooms in as needed. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    /** Shows the whole range again. */
    public void fitScreen() {
        mViewPortHandler.setZoom(1f, 1f);
        mViewPortHandler.setTrans(0f, 0f);
        invalidate();
    }

    /** Multiplies the zoom on each axis; the left and bottom edge of the view stay where they are. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.setZoom(mViewPortHandler.getScaleX() * scaleX, mViewPortHandler.getScaleY() * scaleY);
        invalidate();
    }

    /** Moves the view so that this point is in its middle. */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        if (!calcMinMax()) {
            return;
        }
        YAxis yAxis = axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
        mViewPortHandler.setTrans(
                fraction(xValue, mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum()) - 0.5f / mViewPortHandler.getScaleX(),
                fraction(yValue, yAxis.getAxisMinimum(), yAxis.getAxisMaximum()) - 0.5f / mViewPortHandler.getScaleY());
        invalidate();
    }

    /** Moves the view so that its left edge is at this x value. */
    public void moveViewToX(float xValue) {
        if (!calcMinMax()) {
            return;
        }
        mViewPortHandler.setTrans(fraction(xValue, mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum()),
                mViewPortHandler.getTransY());
        invalidate();
    }

    private static float fraction(float value, float min, float max) {
        return (value - min) / (max - min);
    }

    /** How much wider than the data the x axis is on each side when it is not set. */
    protected float getXAxisSpace() {
        return 0f;
    }

    /**
     * Takes the axis ranges from the data and the app's bounds, and points the transformers at
     * the visible part of them. False when there is nothing to show.
     */
    protected boolean calcMinMax() {
        if (isEmpty()) {
            return false;
        }
        float[] m = mData.getMinMax();
        mXAxis.calculate(m[0] - getXAxisSpace(), m[1] + getXAxisSpace());
        mAxisLeft.calculate(m[2], m[3]);
        mAxisRight.calculate(m[2], m[3]);
        float xRange = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        if (xRange / mViewPortHandler.getScaleX() > mVisibleXRangeMaximum) {
            mViewPortHandler.setZoom(xRange / mVisibleXRangeMaximum, mViewPortHandler.getScaleY());
        }
        mLeftAxisTransformer.setChartValues(mXAxis.getAxisMinimum(), xRange,
                mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.setChartValues(mXAxis.getAxisMinimum(), xRange,
                mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum());
        return true;
    }

    /** Works out the labels and, from their sizes, the content area. */
    private void calculateOffsets() {
        mXAxisRenderer.computeAxis(mLeftAxisTransformer.getVisibleMinX(), mLeftAxisTransformer.getVisibleMaxX());
        mAxisRendererLeft.computeAxis(mLeftAxisTransformer.getVisibleMinY(), mLeftAxisTransformer.getVisibleMaxY());
        mAxisRendererRight.computeAxis(mRightAxisTransformer.getVisibleMinY(), mRightAxisTransformer.getVisibleMaxY());
        float base = Utils.convertDpToPixel(10f);
        float left = base + mExtraLeftOffset + mAxisRendererLeft.getRequiredWidth();
        float right = base + mExtraRightOffset + mAxisRendererRight.getRequiredWidth();
        float top = base + mExtraTopOffset;
        float bottom = base + mExtraBottomOffset + renderLegend(null);
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            top += mXAxisRenderer.getRequiredHeight();
        } else {
            bottom += mXAxisRenderer.getRequiredHeight();
        }
        mViewPortHandler.setContentRect(left, top, getWidth() - right, getHeight() - bottom);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calcMinMax();
        calculateOffsets();
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        mXAxisRenderer.renderGridLines(canvas);
        mAxisRendererLeft.renderGridLines(canvas);
        mAxisRendererRight.renderGridLines(canvas);
        renderLimitLines(canvas, true);

        int saveId = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(saveId);

        renderLimitLines(canvas, false);
        mXAxisRenderer.renderAxisLine(canvas);
        mAxisRendererLeft.renderAxisLine(canvas);
        mAxisRendererRight.renderAxisLine(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);
        drawValues(canvas);
        if (mDrawBorders) {
            canvas.drawRect(content, mBorderPaint);
        }
    }

    private void renderLimitLines(Canvas canvas, boolean behindData) {
        if (mXAxis.isDrawLimitLinesBehindDataEnabled() == behindData) {
            mXAxisRenderer.renderLimitLines(canvas);
        }
        if (mAxisLeft.isDrawLimitLinesBehindDataEnabled() == behindData) {
            mAxisRendererLeft.renderLimitLines(canvas);
        }
        if (mAxisRight.isDrawLimitLinesBehindDataEnabled() == behindData) {
            mAxisRendererRight.renderLimitLines(canvas);
        }
    }

    /** Draws the data sets inside the content area. */
    protected abstract void drawData(Canvas canvas);

    /** Where a value's text goes, given the point it belongs to. */
    protected float getValueTextY(float pointY) {
        return pointY - Utils.convertDpToPixel(6f);
    }

    private void drawValues(Canvas canvas) {
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IDataSet<? extends Entry> set = sets.get(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setTextSize(set.getValueTextSize());
            mValuePaint.setColor(set.getValueTextColor());
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float[] pos = getMarkerPosition(e);
                if (pos[0] < mViewPortHandler.contentLeft() || pos[0] > mViewPortHandler.contentRight()) {
                    continue;
                }
                float value = e.getY();
                String text = formatter != null
                        ? formatter.getFormattedValue(value, e, i, mViewPortHandler)
                        : value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
                if (text != null) {
                    canvas.drawText(text, pos[0], getValueTextY(pos[1]), mValuePaint);
                }
            }
        }
    }

    @Override
    protected float[] getMarkerPosition(Entry e) {
        return new float[]{mLeftAxisTransformer.getPixelX(e.getX()), mLeftAxisTransformer.getPixelY(e.getY())};
    }

    /** The entry nearest to the tap along x; of entries equally near, the one nearest along y. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IDataSet<? extends Entry> set = sets.get(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float[] pos = getMarkerPosition(e);
                if (pos[0] < mViewPortHandler.contentLeft() || pos[0] > mViewPortHandler.contentRight()) {
                    continue;
                }
                float dx = Math.abs(pos[0] - x);
                float dy = Math.abs(pos[1] - y);
                if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
                    best = new Highlight(e.getX(), i);
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        return best;
    }
}
