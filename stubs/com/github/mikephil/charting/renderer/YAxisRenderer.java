/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws a y axis beside the content area, with horizontal grid and limit lines. */
public class YAxisRenderer extends AxisRenderer {
    protected YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    private boolean isLeft() {
        return mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
    }

    /** The space the labels take beside the content area, in pixels. */
    public float getRequiredWidth() {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return 0f;
        }
        applyLabelPaint();
        float width = 0f;
        for (float value : mEntries) {
            width = Math.max(width, mAxisLabelPaint.measureText(getFormattedLabel(value)));
        }
        return width + Utils.convertDpToPixel(8f);
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return;
        }
        applyLabelPaint();
        float gap = Utils.convertDpToPixel(4f);
        float x;
        // Labels always sit outside the content area; the library's INSIDE_CHART label position is
        // not read here.
        if (isLeft()) {
            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
            x = mViewPortHandler.contentLeft() - gap;
        } else {
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            x = mViewPortHandler.contentRight() + gap;
        }
        float centre = (mAxisLabelPaint.ascent() + mAxisLabelPaint.descent()) / 2f;
        for (float value : mEntries) {
            float y = mTrans.getPixelY(value);
            if (y >= mViewPortHandler.contentTop() - 1f && y <= mViewPortHandler.contentBottom() + 1f) {
                c.drawText(getFormattedLabel(value), x, y - centre, mAxisLabelPaint);
            }
        }
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled()) {
            return;
        }
        if (mYAxis.isDrawGridLinesEnabled()) {
            applyGridPaint();
            Path path = new Path();
            for (float value : mEntries) {
                float y = mTrans.getPixelY(value);
                if (y >= mViewPortHandler.contentTop() && y <= mViewPortHandler.contentBottom()) {
                    path.moveTo(mViewPortHandler.contentLeft(), y);
                    path.lineTo(mViewPortHandler.contentRight(), y);
                }
            }
            c.drawPath(path, mGridPaint);
        }
        float zero = mTrans.getPixelY(0f);
        if (mYAxis.isDrawZeroLineEnabled()
                && zero >= mViewPortHandler.contentTop() && zero <= mViewPortHandler.contentBottom()) {
            // The zero line uses the axis-line paint here, not the axis' zero-line colour and
            // width as in the library.
            c.drawLine(mViewPortHandler.contentLeft(), zero, mViewPortHandler.contentRight(), zero, mAxisLinePaint);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) {
            return;
        }
        float x = isLeft() ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    @Override
    public void renderLimitLines(Canvas c) {
        float gap = Utils.convertDpToPixel(4f);
        for (LimitLine line : mYAxis.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            float y = mTrans.getPixelY(line.getLimit());
            if (y < mViewPortHandler.contentTop() || y > mViewPortHandler.contentBottom()) {
                continue;
            }
            applyLimitLinePaint(line, false);
            Path path = new Path();
            path.moveTo(mViewPortHandler.contentLeft(), y);
            path.lineTo(mViewPortHandler.contentRight(), y);
            c.drawPath(path, mLimitLinePaint);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                applyLimitLinePaint(line, true);
                // Every limit label is right-aligned at the content's right edge; the library
                // aligns LEFT_TOP and LEFT_BOTTOM labels at the left.
                mLimitLinePaint.setTextAlign(Paint.Align.RIGHT);
                float labelY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                        ? y - line.getLineWidth() - gap - mLimitLinePaint.descent()
                        : y + line.getLineWidth() + gap - mLimitLinePaint.ascent();
                c.drawText(line.getLabel(), mViewPortHandler.contentRight() - gap, labelY, mLimitLinePaint);
                mLimitLinePaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
