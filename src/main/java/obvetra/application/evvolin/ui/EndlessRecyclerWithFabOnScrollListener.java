package obvetra.application.evvolin.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Scroll listener of an endless list with a header and a floating button that hide while the list
 * scrolls down and show again when it scrolls up. It reports the bottom (to load the next page)
 * and the top, and allows pull to refresh only while the list is at its top.
 */
public abstract class EndlessRecyclerWithFabOnScrollListener extends RecyclerView.OnScrollListener {
    // Distance in dp that the list must scroll one way before the controls hide or show.
    private static final int HIDE_THRESHOLD_DP = 20;

    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final int mHideThreshold;
    private int mScrolledDistance = 0;
    private boolean mControlsVisible = true;

    public EndlessRecyclerWithFabOnScrollListener(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
        mHideThreshold = (int) (HIDE_THRESHOLD_DP * swipeRefreshLayout.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        boolean isAtTop = !recyclerView.canScrollVertically(-1);
        mSwipeRefreshLayout.setEnabled(isAtTop);

        if (isAtTop) {
            mControlsVisible = true;
            mScrolledDistance = 0;
            onScrolledToTop();
        } else {
            if (mScrolledDistance > mHideThreshold && mControlsVisible) {
                onHide();
                mControlsVisible = false;
                mScrolledDistance = 0;
            } else if (mScrolledDistance < -mHideThreshold && !mControlsVisible) {
                onShow();
                mControlsVisible = true;
                mScrolledDistance = 0;
            }
            // Only movement away from the current state counts toward the threshold.
            if ((mControlsVisible && dy > 0) || (!mControlsVisible && dy < 0)) {
                mScrolledDistance += dy;
            }
        }

        if (!recyclerView.canScrollVertically(1)) {
            onScrolledToBottom();
        }
    }

    public abstract void onScrolledToBottom();

    public abstract void onScrolledToTop();

    public abstract void onShow();

    public abstract void onHide();
}
