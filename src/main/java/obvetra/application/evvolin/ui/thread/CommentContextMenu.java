/*
 * Builds a small overlay menu for a comment, inflated into this FrameLayout, with reply, edit,
 * delete and close buttons. Each button forwards to one OnCommentContextMenuListener. The three
 * action buttons pass a MENU_ constant and whatever object was given to setExtendData, so the
 * caller learns which comment was acted on. setMyFeed hides edit and delete for items that are not
 * the user's, and isAvailable combines that ownership flag with the status flag.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import obvetra.application.evvolin.R;

public class CommentContextMenu extends FrameLayout{

    /**
     * Opaque value handed back unchanged with every menu selection; it is null until setExtendData
     * is called.
     */
    private Object extendData;
    private boolean mIsMine;
    private boolean mIsValidStatus;
    private boolean mIsReply;

    private OnCommentContextMenuListener onItemClickListener;

    /**
     * Codes passed as the menu argument of onMenuSelected, so a listener can switch on them.
     */
    public static final int MENU_REPLY = 0;
    public static final int MENU_EDIT = 1;
    public static final int MENU_REMOVE = 2;

    public CommentContextMenu(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_comment_context_menu,this, true);
        setBackgroundResource(android.R.color.transparent);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        findViewById(R.id.btReply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is set; the same check guards all four
                // buttons.
                if(onItemClickListener!=null) {
                    onItemClickListener.onMenuSelected(v,MENU_REPLY, extendData);
                }
            }
        });
        findViewById(R.id.btEdit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    onItemClickListener.onMenuSelected(v,MENU_EDIT, extendData);
                }
            }
        });
        findViewById(R.id.btDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    onItemClickListener.onMenuSelected(v,MENU_REMOVE, extendData);
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    onItemClickListener.onClose();
                }
            }
        });
    }

    /**
     * Detaches the menu by removing it from its parent, so it must currently be attached to a
     * ViewGroup.
     */
    public void dismiss() {
        View v = this;
        ((ViewGroup)getParent()).removeView(v);
    }

    public boolean isAvailable() {
        return isAvailable(mIsMine, mIsValidStatus);
    }

    /**
     * The static form lets the check run without a menu instance; it is true only when both flags
     * are true.
     */
    public static boolean isAvailable(boolean mIsMine, boolean mIsValidStatus) {
        return  mIsValidStatus && mIsMine;
    }

    public void setExtendData(Object data) {
        extendData = data;
    }

    public void setIsValueStatus(boolean isValidStatus) {
        mIsValidStatus = isValidStatus;
    }

    /**
     * Records ownership and shows edit and delete only for the user's own item; reply stays
     * visible either way.
     */
    public void setMyFeed(boolean isMine) {
        mIsMine = isMine;
        findViewById(R.id.btEdit).setVisibility(isMine?View.VISIBLE: View.GONE);
        findViewById(R.id.btDelete).setVisibility(isMine?View.VISIBLE: View.GONE);
    }

    public void setOnContextMenuListener(OnCommentContextMenuListener listener) {
        onItemClickListener = listener;
    }

    public interface OnCommentContextMenuListener {
        void onMenuSelected(View v, int menu, Object extend);
        void onClose();
    }
}
