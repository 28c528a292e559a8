/*
 * Narrows a time picker's minute spinner to fixed steps: 15 minutes, unless the minuteInterval
 * attribute or setMinuteInterval gives another value. init lists the allowed minutes, and updateUI
 * rewrites the internal spinner so its positions 0 to n-1 show those values. The spinner then
 * holds a position rather than a minute, so getCurrentMinute and setCurrentMinute convert between
 * the two by the interval. Constructors set the interval before init, since init builds the list
 * from it.
 */
package obvetra.application.evvolin.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;

public class NightTimePicker extends TimePicker {
    private int mIntervalMinute;
    private List<Integer> mMinutes;

    @SuppressLint({"ResourceType", "NewApi"})
    public NightTimePicker(Context context) {
        super(context);
        this.mIntervalMinute = 15;
        init();
    }

    private void getAttrs(AttributeSet attributeSet) {
        setTypeArray(getContext().obtainStyledAttributes(attributeSet, R.styleable.nightTimePicker));
    }

    private void init() {
        this.mMinutes = new ArrayList<>();
        // Steps from 0 up to 59: interval 15 gives 0, 15, 30, 45 and interval 20 gives 0, 20, 40.
        // The interval must be above zero for the loop to end.
        for (int i = 0; i <= 59; i += this.mIntervalMinute) {
            this.mMinutes.add(i);
        }
        updateUI();
    }

    private void setTypeArray(TypedArray typedArray) {
        // Reads minuteInterval, defaulting to 15. The array is recycled right
        // after reading.
        this.mIntervalMinute = typedArray.getInteger(R.styleable.nightTimePicker_minuteInterval, DEFAULT_INTERVAL);
        typedArray.recycle();
    }

    // the minute spinner is looked up through the internal resource id
    @SuppressLint("PrivateApi")
    private void updateUI() {
        try {
            // The minute spinner is found by reflection. Any failure is caught, and the spinner
            // keeps its usual range with one minute per step.
            NumberPicker numberPicker = (NumberPicker) findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));
            // Labels are cleared before the range changes so the old label array never has to fit
            // the new range.
            numberPicker.setDisplayedValues(null);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(this.mMinutes.size() - 1);
            List arrayList = new ArrayList();
            for (Integer num : this.mMinutes) {
                // Two-digit labels, so 5 is shown as 05.
                arrayList.add(String.format("%02d", num));
            }
            numberPicker.setDisplayedValues((String[]) arrayList.toArray(new String[arrayList.size()]));
        } catch (Exception e) {
            e.printStackTrace();
            // With an interval of 1, the minute conversions below pass values through unchanged,
            // which fits the untouched spinner.
            this.mIntervalMinute = 1;
        }
    }

    @SuppressLint({"NewApi"})
    public Integer getCurrentMinute() {
        // Position times interval: position 2 with interval 15 gives 30.
        return super.getCurrentMinute() * this.mIntervalMinute;
    }

    @SuppressLint({"NewApi"})
    public void setCurrentMinute(Integer num) {
        // Integer division rounds down to a step: 40 / 15 = 2, which is shown as 30. A null
        // argument fails on unboxing.
        super.setCurrentMinute(num / this.mIntervalMinute);
    }

    public void setMinuteInterval(int mIntervalMinute) {
        // Rebuilds the list and labels without rescaling the spinner position, so the minute read
        // afterwards can differ.
        this.mIntervalMinute = mIntervalMinute;
        init();
    }

    private void getAttrs(AttributeSet attributeSet, int i) {
        setTypeArray(getContext().obtainStyledAttributes(attributeSet, R.styleable.nightTimePicker, i, 0));
    }

    @SuppressLint({"NewApi"})
    public NightTimePicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mIntervalMinute = 15;
        // Read after the default is set, so a missing attribute keeps 15, and before init, so the
        // list uses the value read.
        getAttrs(attributeSet);
        init();
    }

    @SuppressLint({"NewApi"})
    public NightTimePicker(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.mIntervalMinute = 15;
        getAttrs(attributeSet, i);
        init();
    }

    /**
     * Fallback used when the attribute is absent.
     */
    private static final int DEFAULT_INTERVAL = 15;
}
