/*
 * Extends the AppCompat edit field with a clear icon in the right compound drawable slot that
 * empties the text when tapped. In init the view registers itself as its own touch, focus and text
 * listener, so the icon shows only while the field is focused and non-empty. Because the view
 * holds the real listener slots, the public setOnFocusChangeListener and setOnTouchListener only
 * store the caller's listener. Events are passed on to it after the view's own handling, and
 * touches on the icon are consumed and never reach it.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class ClearableEditText extends AppCompatEditText
        implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * The clear icon, kept here even while hidden. Hiding removes it from the compound drawables,
     * and the then-null right slot (index 2) serves as the visibility flag.
     */
    private Drawable drawableX;

    private OnFocusChangeListener onFocusChangeListener;
    private OnTouchListener onTouchListener;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // An icon given through XML as the right drawable takes priority; otherwise the default
        // close icon is loaded and tinted, and mutate keeps the tint from reaching other users of
        // the same cached drawable.
        drawableX = getCompoundDrawables()[2];
        if (drawableX == null) {
            Drawable resId = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_white_24dp, null);
            if (resId != null) {
                resId = resId.mutate();
                resId.setColorFilter(getResources().getColor(R.color.primaryBlue), PorterDuff.Mode.SRC_ATOP);
                drawableX = resId;
            }
        }
        // Bounds are set by hand because setCompoundDrawables uses them as given; an icon 48 px
        // wide is drawn 42 px wide (48 * 0.88 = 42.24, truncated).
        drawableX.setBounds(0, 0, (int) (drawableX.getIntrinsicWidth() * 0.88F), (int) (drawableX.getIntrinsicHeight() * 0.88F));
        setClearIconVisible(false);
        // super is called because this class's own setters only store an outside listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    private boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() != 0;
    }

    public void afterTextChanged(Editable editable) {
        // Text set while unfocused, for example by setText from code, leaves the icon hidden.
        if (isFocused()) {
            setClearIconVisible(isNotEmpty(editable.toString()));
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(isNotEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The hit area runs from the icon's left edge to the right border, measured with the
        // unscaled intrinsic width, so it is slightly wider than the drawn icon; with width 600,
        // right padding 30 and icon 48, any x above 522 hits.
        if (getCompoundDrawables()[2] != null &&
                motionEvent.getX() > (getWidth() - getPaddingRight() - drawableX.getIntrinsicWidth())) {
            // Every event in the area is consumed so it moves no cursor, and the text is cleared
            // only when the finger lifts.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            return true;
        }
        if (onTouchListener != null) {
            return onTouchListener.onTouch(view, motionEvent);
        }
        return false;
    }

    protected void setClearIconVisible(boolean visible) {
        boolean isVisible = getCompoundDrawables()[2] != null;
        Drawable x = visible ? drawableX : null;
        // Acts only on a change of state, and the other three drawables are carried over
        // unchanged.
        if (visible != isVisible) {
            // 16 dp of space between the text and the icon.
            setCompoundDrawablePadding((int) Util.dpToPx(getContext(), 16));
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
        }
    }


    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

}
