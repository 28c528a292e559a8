/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/** Lines through the entries of each data set, with circles and a fill below where set. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context, null, 0);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() > 0) {
                drawDataSet(canvas, set);
            }
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = mLeftAxisTransformer.getPixelX(e.getX());
            ys[i] = mLeftAxisTransformer.getPixelY(e.getY());
        }
        boolean cubic = set.getMode() == LineDataSet.Mode.CUBIC_BEZIER;
        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        for (int i = 1; i < count; i++) {
            addSegment(line, xs, ys, i, cubic);
        }

        if (set.isDrawFilledEnabled() && count > 1) {
            float floor = mLeftAxisTransformer.getPixelY(Math.max(mLeftAxisTransformer.getVisibleMinY(),
                    Math.min(mLeftAxisTransformer.getVisibleMaxY(), 0f)));
            Path fill = new Path(line);
            fill.lineTo(xs[count - 1], floor);
            fill.lineTo(xs[0], floor);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int saveId = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) mViewPortHandler.contentLeft(), (int) mViewPortHandler.contentTop(),
                        (int) mViewPortHandler.contentRight(), (int) mViewPortHandler.contentBottom());
                drawable.draw(canvas);
                canvas.restoreToCount(saveId);
            } else {
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setPathEffect(null);
                // The fill colour is drawn without the data set's fill alpha, so it is opaque;
                // MPAndroidChart applies that alpha to the fill colour.
                mRenderPaint.setColor(set.getFillColor());
                canvas.drawPath(fill, mRenderPaint);
            }
        }

        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(set.getLineWidth());
        mRenderPaint.setPathEffect(set.getDashPathEffect());
        if (set.getColor(1) == set.getColor()) {
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(line, mRenderPaint);
        } else {
            // Several colours: each segment takes the colour of the entry it starts at.
            for (int i = 1; i < count; i++) {
                Path segment = new Path();
                segment.moveTo(xs[i - 1], ys[i - 1]);
                addSegment(segment, xs, ys, i, cubic);
                mRenderPaint.setColor(set.getColor(i - 1));
                canvas.drawPath(segment, mRenderPaint);
            }
        }
        mRenderPaint.setPathEffect(null);

        if (set.isDrawCirclesEnabled()) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            float radius = set.getCircleRadius();
            for (int i = 0; i < count; i++) {
                mRenderPaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(xs[i], ys[i], radius, mRenderPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    // The hole colour and size are fixed to white at half the circle radius;
                    // MPAndroidChart takes both from the data set's circle hole settings.
                    mRenderPaint.setColor(Color.WHITE);
                    canvas.drawCircle(xs[i], ys[i], radius / 2f, mRenderPaint);
                }
            }
        }
    }

    /** Adds the segment ending at entry i: straight, or an S-curve that is level at both ends. */
    private static void addSegment(Path path, float[] xs, float[] ys, int i, boolean cubic) {
        if (cubic) {
            float midX = (xs[i - 1] + xs[i]) / 2f;
            // Control points lie at the segment's horizontal midpoint, so the data set's cubic
            // intensity and the neighbouring entries are ignored; MPAndroidChart derives them from
            // both, so curves differ.
            path.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i]);
        } else {
            path.lineTo(xs[i], ys[i]);
        }
    }

    /** A cross-hair through the selected point. */
    @Override
    protected void drawHighlight(Canvas canvas, Highlight h, Entry e, float[] pos) {
        ILineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        // The highlight line width is fixed at 1dp; MPAndroidChart uses the data set's highlight
        // line width.
        mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mRenderPaint.setColor(set.getHighLightColor());
        mRenderPaint.setPathEffect(set.getDashPathEffectHighlight());
        Path path = new Path();
        path.moveTo(pos[0], mViewPortHandler.contentTop());
        path.lineTo(pos[0], mViewPortHandler.contentBottom());
        path.moveTo(mViewPortHandler.contentLeft(), pos[1]);
        path.lineTo(mViewPortHandler.contentRight(), pos[1]);
        canvas.drawPath(path, mRenderPaint);
        mRenderPaint.setPathEffect(null);
    }
}
