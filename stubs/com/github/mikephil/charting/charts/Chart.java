/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that keeps the data it is given and draws it in onDraw: the chart itself (subclasses),
 * then the selected entry with its marker, the description and the legend. Without data it draws
 * the no-data text. A tap selects the nearest entry. Animations are not played: the chart is drawn
 * at once.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final XAxis mXAxis = new XAxis();
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    protected Highlight[] mIndicesToHighlight;
    protected float mExtraLeftOffset;
    protected float mExtraTopOffset;
    protected float mExtraRightOffset;
    protected float mExtraBottomOffset;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNoDataText = "No chart data available.";
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerTapEnabled = true;

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        mInfoPaint.setColor(Color.DKGRAY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** True when there is no data, or no data set holds an entry. */
    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    /** Drops the data; the no-data text is drawn until new data is set. */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    /** Viewport changes are applied at once here, so no job is ever pending. */
    public void clearAllViewportJobs() {
    }

    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    public Description getDescription() {
        return mDescription;
    }

    /** Null draws no description. */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Extra space, in dp, below the chart (for example for two-line x labels). */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    /** Extra space, in dp, on each side; negative values take space away. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = Utils.convertDpToPixel(left);
        mExtraTopOffset = Utils.convertDpToPixel(top);
        mExtraRightOffset = Utils.convertDpToPixel(right);
        mExtraBottomOffset = Utils.convertDpToPixel(bottom);
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Selects these entries (null or empty selects none) without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /**
     * Draws the chart into a new bitmap at the view's size. A view that has not been laid out
     * yet is laid out at a default size first, so that the image is never empty.
     */
    public Bitmap getChartBitmap() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            width = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, (int) Utils.convertDpToPixel(320f));
            height = width * 2 / 3;
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isEmpty()) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        drawChart(canvas);
        drawHighlights(canvas);
        drawDescription(canvas);
        renderLegend(canvas);
    }

    /** Sets the content area in mViewPortHandler and draws the data with its axes. */
    protected abstract void drawChart(Canvas canvas);

    /** The pixel position of an entry, or null when the chart does not mark entries. */
    protected float[] getMarkerPosition(Entry e) {
        return null;
    }

    /** The entry nearest to a tap, or null. */
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        return null;
    }

    protected void drawHighlight(Canvas canvas, Highlight h, Entry e, float[] pos) {
    }

    private void drawHighlights(Canvas canvas) {
        if (mIndicesToHighlight == null) {
            return;
        }
        for (Highlight h : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(h);
            float[] pos = e == null ? null : getMarkerPosition(e);
            if (pos == null || pos[0] < mViewPortHandler.contentLeft() - 1f || pos[0] > mViewPortHandler.contentRight() + 1f) {
                continue;
            }
            drawHighlight(canvas, h, e, pos);
            if (mDrawMarkers && mMarker != null) {
                mMarker.refreshContent(e, h);
                mMarker.draw(canvas, pos[0], pos[1]);
            }
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription == null || !mDescription.isEnabled() || TextUtils.isEmpty(mDescription.getText())) {
            return;
        }
        mDescPaint.setColor(mDescription.getTextColor());
        mDescPaint.setTextSize(mDescription.getTextSize());
        float gap = Utils.convertDpToPixel(4f);
        canvas.drawText(mDescription.getText(), mViewPortHandler.contentRight() - gap,
                mViewPortHandler.contentBottom() - gap - mDescPaint.descent(), mDescPaint);
    }

    /**
     * Lays the legend out in rows at the bottom of the view and draws it when the canvas is not
     * null. Returns the height it takes.
     */
    protected float renderLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mData == null) {
            return 0f;
        }
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            String[] stackLabels = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
            if (stackLabels != null) {
                for (int k = 0; k < stackLabels.length; k++) {
                    labels.add(stackLabels[k]);
                    colors.add(set.getColor(k));
                }
            } else if (set.getLabel() != null) {
                labels.add(set.getLabel());
                colors.add(set.getColor());
            }
        }
        if (labels.isEmpty()) {
            return 0f;
        }
        mLegendPaint.setTextSize(mLegend.getTextSize());
        mLegendPaint.setColor(mLegend.getTextColor());
        float formSize = mLegend.getFormSize();
        float textHeight = mLegendPaint.descent() - mLegendPaint.ascent();
        float rowHeight = Math.max(textHeight, formSize) + Utils.convertDpToPixel(3f);
        float margin = Utils.convertDpToPixel(8f);
        float[] xs = new float[labels.size()];
        int[] rows = new int[labels.size()];
        float x = margin;
        int row = 0;
        for (int i = 0; i < labels.size(); i++) {
            float width = formSize + mLegend.getFormToTextSpace() + mLegendPaint.measureText(labels.get(i));
            if (x > margin && x + width > getWidth() - margin) {
                row++;
                x = margin;
            }
            xs[i] = x;
            rows[i] = row;
            x += width + mLegend.getXEntrySpace();
        }
        float height = (row + 1) * rowHeight;
        if (canvas != null) {
            float top = getHeight() - margin / 2f - height;
            for (int i = 0; i < labels.size(); i++) {
                float centreY = top + rows[i] * rowHeight + rowHeight / 2f;
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(colors.get(i));
                if (mLegend.getForm() == Legend.LegendForm.LINE) {
                    float h = Utils.convertDpToPixel(1.5f);
                    canvas.drawRect(xs[i], centreY - h, xs[i] + formSize, centreY + h, mRenderPaint);
                } else {
                    canvas.drawRect(xs[i], centreY - formSize / 2f, xs[i] + formSize, centreY + formSize / 2f, mRenderPaint);
                }
                canvas.drawText(labels.get(i), xs[i] + formSize + mLegend.getFormToTextSpace(),
                        centreY - (mLegendPaint.ascent() + mLegendPaint.descent()) / 2f, mLegendPaint);
            }
        }
        return height + margin / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            if (mHighlightPerTapEnabled && !isEmpty()) {
                Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                Entry e = h == null ? null : mData.getEntryForHighlight(h);
                mIndicesToHighlight = e == null ? null : new Highlight[]{h};
                if (mSelectionListener != null) {
                    if (e != null) {
                        mSelectionListener.onValueSelected(e, h);
                    } else {
                        mSelectionListener.onNothingSelected();
                    }
                }
                invalidate();
            }
        }
        return true;
    }
}
