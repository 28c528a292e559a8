/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

/** A line of text drawn in the bottom right corner of the chart's content area. */
public class Description extends ComponentBase {
    private String mText = "";

    public Description() {
        mTextSize = Utils.convertDpToPixel(8f);
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
