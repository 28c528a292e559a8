/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

/** One bar per entry, standing on 0; a stacked entry's parts are piled up in their colours. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mFitBars = false;

    public BarChart(Context context) {
        super(context, null, 0);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /** Draws a grey column behind each bar, over the whole height. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** A selected bar is always highlighted as a whole here. */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Widens an x axis taken from the data by half a bar on each side, so no bar is cut off. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    @Override
    protected float getXAxisSpace() {
        return mFitBars && mData != null ? mData.getBarWidth() / 2f : 0f;
    }

    @Override
    protected float getValueTextY(float pointY) {
        return mDrawValueAboveBar ? super.getValueTextY(pointY)
                : pointY + Utils.convertDpToPixel(6f) + mValuePaint.getTextSize();
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (mDrawBarShadow) {
                    mRenderPaint.setColor(Color.rgb(215, 215, 215));
                    RectF shadow = barRect(e.getX(), 0f, 0f);
                    shadow.top = mViewPortHandler.contentTop();
                    shadow.bottom = mViewPortHandler.contentBottom();
                    canvas.drawRect(shadow, mRenderPaint);
                }
                float[] parts = e.getYVals();
                float positive = 0f;
                float negative = 0f;
                for (int k = 0; k < parts.length; k++) {
                    float from;
                    if (parts[k] >= 0f) {
                        from = positive;
                        positive += parts[k];
                    } else {
                        from = negative;
                        negative += parts[k];
                    }
                    mRenderPaint.setColor(set.getColor(k));
                    canvas.drawRect(barRect(e.getX(), from, from + parts[k]), mRenderPaint);
                }
            }
        }
    }

    private RectF barRect(float x, float y1, float y2) {
        float half = mData.getBarWidth() / 2f;
        return new RectF(mLeftAxisTransformer.getPixelX(x - half), mLeftAxisTransformer.getPixelY(Math.max(y1, y2)),
                mLeftAxisTransformer.getPixelX(x + half), mLeftAxisTransformer.getPixelY(Math.min(y1, y2)));
    }

    /** A translucent overlay of the highlight colour on the selected bar. */
    @Override
    protected void drawHighlight(Canvas canvas, Highlight h, Entry e, float[] pos) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor((mData.getDataSetByIndex(h.getDataSetIndex()).getHighLightColor() & 0x00FFFFFF) | 0x78000000);
        canvas.drawRect(barRect(e.getX(), 0f, e.getY()), mRenderPaint);
    }
}
