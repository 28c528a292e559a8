/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;

/**
 * Slices sized by their share of the total, in the data set's colours, clockwise from the
 * rotation angle, with an optional hole in the middle. No centre text or entry labels are drawn.
 */
public class PieChart extends PieRadarChartBase<PieData> {
    private boolean mDrawHole = true;

    public PieChart(Context context) {
        super(context, null, 0);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    // This stand-in draws no centre text and no entry labels (PieEntry here carries no label),
    // which is what the app asks for; these switches are accepted.

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawSliceText(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float base = Utils.convertDpToPixel(8f);
        mViewPortHandler.setContentRect(base + mExtraLeftOffset, base + mExtraTopOffset,
                getWidth() - base - mExtraRightOffset, getHeight() - base - mExtraBottomOffset - renderLegend(null));
        RectF content = mViewPortHandler.getContentRect();
        float radius = Math.min(content.width(), content.height()) / 2f;
        float cx = content.centerX();
        float cy = content.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IPieDataSet set = mData.getDataSetByIndex(s);
            float total = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                total += Math.abs(set.getEntryForIndex(i).getY());
            }
            if (total <= 0f) {
                continue;
            }
            mValuePaint.setTextSize(set.getValueTextSize());
            mValuePaint.setColor(set.getValueTextColor());
            IValueFormatter formatter = set.getValueFormatter();
            float angle = mRotationAngle;
            for (int i = 0; i < set.getEntryCount(); i++) {
                PieEntry e = set.getEntryForIndex(i);
                float sweep = Math.abs(e.getY()) / total * 360f;
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, mRenderPaint);
                // The gap between slices is painted as a white outline over each slice's edges, so
                // it shows white rather than the background; MPAndroidChart cuts real gaps into
                // the slices.
                if (set.getSliceSpace() > 0f) {
                    mRenderPaint.setStyle(Paint.Style.STROKE);
                    mRenderPaint.setStrokeWidth(set.getSliceSpace());
                    mRenderPaint.setColor(Color.WHITE);
                    canvas.drawArc(oval, angle, sweep, true, mRenderPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    double middle = Math.toRadians(angle + sweep / 2f);
                    float distance = radius * (mDrawHole ? 0.75f : 0.65f);
                    String text = formatter != null
                            ? formatter.getFormattedValue(e.getY(), e, s, mViewPortHandler)
                            : String.format("%.1f", e.getY());
                    canvas.drawText(text, cx + (float) Math.cos(middle) * distance,
                            cy + (float) Math.sin(middle) * distance - (mValuePaint.ascent() + mValuePaint.descent()) / 2f,
                            mValuePaint);
                }
                angle += sweep;
            }
        }
        // The hole is a plain white circle at half the radius; MPAndroidChart's default
        // semi-transparent ring around the hole is not drawn.
        if (mDrawHole) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius / 2f, mRenderPaint);
        }
    }
}
