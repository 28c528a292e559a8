/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/** The entries of one series and the settings every kind of series shares. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> mValues;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<>();
    private boolean mDrawValues = true;
    private float mValueTextSize = Utils.convertDpToPixel(9f);
    private int mValueTextColor = Color.BLACK;
    private IValueFormatter mValueFormatter;
    private int mHighLightColor = Color.rgb(255, 160, 60);

    public DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<T>();
        mLabel = label;
        mColors.add(Color.rgb(80, 150, 220));
    }

    public void setValues(List<T> values) {
        mValues = values != null ? values : new ArrayList<T>();
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(int... colors) {
        mColors.clear();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    public void setColors(List<Integer> colors) {
        mColors.clear();
        mColors.addAll(colors);
    }

    @Override
    public int getColor() {
        return getColor(0);
    }

    @Override
    public int getColor(int index) {
        // An emptied colour list gives black here, where MPAndroidChart's modulo by a zero size
        // would throw.
        return mColors.isEmpty() ? Color.BLACK : mColors.get(index % mColors.size());
    }

    @Override
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public void setValueTextSize(float size) {
        mValueTextSize = Utils.convertDpToPixel(size);
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    @Override
    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    @Override
    public int getValueTextColor() {
        return mValueTextColor;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * Null until a formatter is set, so PieChart falls back to one decimal; MPAndroidChart hands
     * back a default formatter instead.
     */
    @Override
    public IValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }
}
