/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/** A labelled series of entries with its colours and value-text settings. */
public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    /** The first colour. */
    int getColor();

    /** The colour for an index; the colours repeat when there are fewer of them. */
    int getColor(int index);

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    /** The size is given in dp. */
    void setValueTextSize(float size);

    /** The size in pixels. */
    float getValueTextSize();

    void setValueTextColor(int color);

    int getValueTextColor();

    /** The formatter set by the app, or null. */
    IValueFormatter getValueFormatter();

    int getHighLightColor();
}
