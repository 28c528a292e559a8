/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the x axis. Every label goes through drawLabel, which subclasses may override. */
public class XAxisRenderer extends AxisRenderer {
    protected XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    /** The space the labels take above or below the content area, in pixels. */
    public float getRequiredHeight() {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return 0f;
        }
        applyLabelPaint();
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        return fm.descent - fm.ascent + Utils.convertDpToPixel(4f);
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        applyLabelPaint();
        float gap = Utils.convertDpToPixel(4f);
        // Any position other than TOP, including BOTH_SIDED and the library's inside positions, is
        // drawn here as BOTTOM.
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float y = top ? mViewPortHandler.contentTop() - gap : mViewPortHandler.contentBottom() + gap;
        MPPointF anchor = new MPPointF(0.5f, top ? 1f : 0f);
        for (float value : mEntries) {
            float x = mTrans.getPixelX(value);
            if (x >= mViewPortHandler.contentLeft() - 1f && x <= mViewPortHandler.contentRight() + 1f) {
                // The angle is always 0, so the axis' label rotation angle is ignored, unlike in
                // the library.
                drawLabel(c, getFormattedLabel(value), x, y, anchor, 0f);
            }
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        applyGridPaint();
        Path path = new Path();
        for (float value : mEntries) {
            float x = mTrans.getPixelX(value);
            if (x >= mViewPortHandler.contentLeft() && x <= mViewPortHandler.contentRight()) {
                path.moveTo(x, mViewPortHandler.contentTop());
                path.lineTo(x, mViewPortHandler.contentBottom());
            }
        }
        c.drawPath(path, mGridPaint);
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
    }

    @Override
    public void renderLimitLines(Canvas c) {
        float gap = Utils.convertDpToPixel(4f);
        for (LimitLine line : mXAxis.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            float x = mTrans.getPixelX(line.getLimit());
            if (x < mViewPortHandler.contentLeft() || x > mViewPortHandler.contentRight()) {
                continue;
            }
            applyLimitLinePaint(line, false);
            Path path = new Path();
            path.moveTo(x, mViewPortHandler.contentTop());
            path.lineTo(x, mViewPortHandler.contentBottom());
            c.drawPath(path, mLimitLinePaint);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                applyLimitLinePaint(line, true);
                float labelX = x + line.getLineWidth() + gap;
                // Only RIGHT_TOP is told apart here; any other label position is drawn right of
                // the line at the bottom, whereas the library puts LEFT_TOP and LEFT_BOTTOM labels
                // to the left.
                float labelY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                        ? mViewPortHandler.contentTop() + gap - mLimitLinePaint.ascent()
                        : mViewPortHandler.contentBottom() - gap - mLimitLinePaint.descent();
                c.drawText(line.getLabel(), labelX, labelY, mLimitLinePaint);
            }
        }
    }
}
