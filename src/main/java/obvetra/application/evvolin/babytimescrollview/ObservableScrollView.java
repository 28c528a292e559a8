/*
 * Extends ScrollView to pass each scroll change to the registered callbacks as position and delta.
 * It detects the end of a fling by polling. On lift or cancel, onTouchEvent records scrollY and
 * posts mStopCheck. That runnable either reports the stop or records the new position and posts
 * itself again. A new touch down, or detaching, removes the pending check, so a stale stop is not
 * reported.
 */
package obvetra.application.evvolin.babytimescrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A ScrollView that reports each scroll step, and the moment it comes to rest after the user lets
 * go, to its callbacks.
 */
public class ObservableScrollView extends ScrollView {
    /**
     * After the finger is lifted, the position is checked this often until it stops changing.
     */
    private static final int STOP_CHECK_DELAY_MILLIS = 50;

    private final ArrayList<ObservableScrollViewCallbacks> mCallbacks = new ArrayList<>();
    /**
     * Position at the previous poll. It is set on lift and updated on each poll that still sees
     * movement.
     */
    private int mLastCheckedScrollY;

    private final Runnable mStopCheck = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();
            // Example: lift at 400, then 520 after 50 ms, so 520 is stored and the check reposts.
            // At 520 again the callbacks are told the view stopped.
            if (scrollY == mLastCheckedScrollY) {
                for (ObservableScrollViewCallbacks callbacks : mCallbacks) {
                    callbacks.onStopScroll();
                }
            } else {
                // Still flinging.
                mLastCheckedScrollY = scrollY;
                postDelayed(this, STOP_CHECK_DELAY_MILLIS);
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addCallbacks(ObservableScrollViewCallbacks callbacks) {
        // A duplicate registration is ignored, so no callback hears one event twice.
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ObservableScrollViewCallbacks callbacks : mCallbacks) {
            // Example: oldt 300 and t 340 give deltaY 40.
            callbacks.onScrollChanged(t, t - oldt);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch cancels the pending check, so no stop is reported while the finger is
            // down.
            removeCallbacks(mStopCheck);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mLastCheckedScrollY = getScrollY();
            // Any earlier check is removed first, so only one is ever pending.
            removeCallbacks(mStopCheck);
            postDelayed(mStopCheck, STOP_CHECK_DELAY_MILLIS);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending check is dropped before detach, so it does not run on a detached view.
        removeCallbacks(mStopCheck);
        super.onDetachedFromWindow();
    }
}
