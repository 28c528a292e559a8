/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's content area in pixels and its viewport: how far it is zoomed in on each axis and
 * where the visible window starts, as a fraction of the whole axis range.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    /** Scales of 1 show the whole range; the window start is kept inside the range. */
    public void setZoom(float scaleX, float scaleY) {
        mScaleX = Math.max(1f, scaleX);
        mScaleY = Math.max(1f, scaleY);
        setTrans(mTransX, mTransY);
    }

    public void setTrans(float transX, float transY) {
        mTransX = clamp(transX, 1f - 1f / mScaleX);
        mTransY = clamp(transY, 1f - 1f / mScaleY);
    }

    private static float clamp(float value, float max) {
        if (Float.isNaN(value) || value < 0f) {
            return 0f;
        }
        return Math.min(value, max);
    }
}
