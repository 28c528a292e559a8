/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** What a chart draws at a selected entry. */
public interface IMarker {

    /** Where the marker's top left corner goes, relative to the selected point, in pixels. */
    MPPointF getOffset();

    /** Called with the selected entry before each draw. */
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the selected point at (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
