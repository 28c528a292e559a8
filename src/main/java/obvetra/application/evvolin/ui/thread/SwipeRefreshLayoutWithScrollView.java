/*
 * SwipeRefreshLayout that decides whether a pull may start a refresh by checking a ScrollView
 * given through setScrollView, not its own child.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeRefreshLayoutWithScrollView extends SwipeRefreshLayout{
    ScrollView scrollView;
    public SwipeRefreshLayoutWithScrollView(Context context) {
        super(context);
    }



    @Override
    public boolean canChildScrollUp() {
        // A pull refreshes only when the scroll view is at its top; with none set, refresh is
        // always allowed.
        if(scrollView !=null) {
            return scrollView.canScrollVertically(-1);
        }else {
            return false;
        }
    }

    public void setScrollView(ScrollView sv) {
        scrollView = sv;
    }

    public SwipeRefreshLayoutWithScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
