/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis position into its label text. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
