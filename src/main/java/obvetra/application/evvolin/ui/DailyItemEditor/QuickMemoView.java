/*
 * A single-line, centred text chip whose padding is given in dp and text size in sp. setQuickMemo
 * keeps the stored memo and the shown text equal, while the default and add-button flags only hold
 * state that callers set.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import obvetra.application.evvolin.Util;

/**
 * One chip of QuickMemoLayout: a saved memo, a default memo, or the add button.
 */
public class QuickMemoView extends AppCompatTextView {

    /**
     * Never null: setQuickMemo stores "" for null, so getQuickMemo needs no null check.
     */
    private String mQuickMemo = "";
    private boolean mIsDefault = false;
    private boolean mIsAddButton = false;

    public QuickMemoView(Context context) {
        super(context);
        initView(context);
    }

    public QuickMemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors call this, so chips from XML and from code look alike; each dp value is
     * cast to int, dropping any fraction.
     */
    private void initView(Context context) {
        int paddingHorizontal = (int) Util.dpToPx(context, 10);
        int paddingVertical = (int) Util.dpToPx(context, 4);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setSingleLine(true);
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public void setQuickMemo(String quickMemo) {
        mQuickMemo = (quickMemo == null) ? "" : quickMemo;
        setText(mQuickMemo);
    }

    public String getQuickMemo() {
        return mQuickMemo;
    }

    /**
     * Marks this chip as the add button, whose text is no memo and is never saved.
     */
    public void setAddButton() {
        // No method clears this flag once set.
        mIsAddButton = true;
    }

    public boolean isAddButton() {
        return mIsAddButton;
    }
}
