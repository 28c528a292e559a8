package obvetra.application.evvolin.babytimescrollview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that knows how far the list is scrolled from its top, for screens that hide
 * their toolbar while the list scrolls. Subclasses call super.onScrolled.
 */
public abstract class RecyclerViewListener extends RecyclerView.OnScrollListener {
    private int mCurrScrollY = 0;

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        mCurrScrollY = recyclerView.computeVerticalScrollOffset();
    }

    /**
     * Pixels scrolled from the top of the list at the last scroll event.
     */
    public int getCurrScrollY() {
        return mCurrScrollY;
    }
}
