/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** A ready-made palette of soft colours. */
public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(200, 230, 150), Color.rgb(250, 220, 140), Color.rgb(250, 180, 150),
            Color.rgb(170, 210, 240), Color.rgb(210, 180, 230)
    };
}
