/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.data;

/** One slice of a pie. The object the app attaches to it is not needed for drawing. */
public class PieEntry extends Entry {
    public PieEntry(float value, Object data) {
        super(0f, value);
    }
}
