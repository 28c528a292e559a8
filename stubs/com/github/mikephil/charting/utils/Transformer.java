/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.utils;

/** Maps values of one axis pair to pixels inside the content area, through the viewport. */
public class Transformer {
    protected ViewPortHandler mViewPortHandler;
    private float mMinX = 0f;
    private float mRangeX = 1f;
    private float mMinY = 0f;
    private float mRangeY = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Takes the whole axis ranges and keeps the visible part of them. */
    public void setChartValues(float minX, float rangeX, float minY, float rangeY) {
        ViewPortHandler h = mViewPortHandler;
        mRangeX = rangeX / h.getScaleX();
        mMinX = minX + h.getTransX() * rangeX;
        mRangeY = rangeY / h.getScaleY();
        mMinY = minY + h.getTransY() * rangeY;
    }

    public float getPixelX(float x) {
        return mViewPortHandler.contentLeft() + (x - mMinX) / mRangeX * mViewPortHandler.contentWidth();
    }

    public float getPixelY(float y) {
        return mViewPortHandler.contentBottom() - (y - mMinY) / mRangeY * mViewPortHandler.contentHeight();
    }

    public float getVisibleMinX() {
        return mMinX;
    }

    public float getVisibleMaxX() {
        return mMinX + mRangeX;
    }

    public float getVisibleMinY() {
        return mMinY;
    }

    public float getVisibleMaxY() {
        return mMinY + mRangeY;
    }
}
