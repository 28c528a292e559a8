package obvetra.application.evvolin.ui.thread;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows at most one CommentContextMenu at a time, laid over the window's content just below the
 * view it was opened from, with their right edges lined up.
 */
public class CommentContextMenuManager {
    private static CommentContextMenuManager sInstance;

    private CommentContextMenu mContextMenu;
    private View mAnchorView;

    private CommentContextMenuManager() {
    }

    public static synchronized CommentContextMenuManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommentContextMenuManager();
        }
        return sInstance;
    }

    public boolean isShow() {
        return mContextMenu != null && mContextMenu.getParent() != null;
    }

    public void hideContextMenu() {
        if (isShow()) {
            mContextMenu.dismiss();
        }
        mContextMenu = null;
        mAnchorView = null;
    }

    /**
     * Opening the menu again from the view it is shown at closes it; from any other view it moves
     * there. Edit and delete are offered only when isMine. A reply is answered under its parent
     * comment (ThreadCommentAdapter.getReplyList), so isReply changes nothing here.
     */
    public void toggleContextMenuFromView(View anchorView, boolean isMine, boolean isReply, boolean isValidStatus,
                                          Object data, CommentContextMenu.OnCommentContextMenuListener listener) {
        boolean isSameAnchor = isShow() && mAnchorView == anchorView;
        hideContextMenu();
        if (isSameAnchor) {
            return;
        }

        ViewGroup contentView = (ViewGroup) anchorView.getRootView().findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        CommentContextMenu menu = new CommentContextMenu(anchorView.getContext());
        menu.setExtendData(data);
        menu.setIsValueStatus(isValidStatus);
        menu.setMyFeed(isMine);
        menu.setOnContextMenuListener(listener);
        menu.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int[] anchorLocation = new int[2];
        int[] contentLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        contentView.getLocationInWindow(contentLocation);
        int left = anchorLocation[0] - contentLocation[0] + anchorView.getWidth() - menu.getMeasuredWidth();
        int top = anchorLocation[1] - contentLocation[1] + anchorView.getHeight();
        // Near the bottom of the screen the menu opens above the view instead.
        if (top + menu.getMeasuredHeight() > contentView.getHeight()) {
            top = anchorLocation[1] - contentLocation[1] - menu.getMeasuredHeight();
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, left);
        params.topMargin = Math.max(0, top);
        contentView.addView(menu, params);

        mContextMenu = menu;
        mAnchorView = anchorView;
    }
}
