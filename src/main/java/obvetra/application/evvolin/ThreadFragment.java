package obvetra.application.evvolin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the thread screens that ThreadActivity and ThreadEditActivity stack. The host passes the
 * back key to the screen on top first, and after each back-stack change tells the screen now on
 * top, which hears onBackEvent when the screens above it were popped.
 */
public abstract class ThreadFragment extends Fragment {
    // True from first creation until the back-stack change of this screen's own push has been seen.
    private boolean mIsPushPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pushed screen's back-stack entry is added before the screen is created, while the
        // root screen is created on an empty stack.
        mIsPushPending = savedInstanceState == null
                && getParentFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Called by the host with the screen on top after the back stack changed. The first call of a
     * pushed screen is its own push; any later one means a screen above it was popped.
     */
    public void onBackStackChangedEvent() {
        if (mIsPushPending) {
            mIsPushPending = false;
            return;
        }
        onBackEvent();
    }

    /**
     * Sees the back key before the host. Returning true consumes it; the base consumes nothing.
     */
    public boolean doOnBackPressed() {
        return false;
    }

    /**
     * This screen is on top again after the screens above it were popped.
     */
    public abstract void onBackEvent();
}
