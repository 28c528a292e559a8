/*
 * Full-screen dialog for replying to a thread comment: the list given to setParentItem is shown in
 * a RecyclerView, and the write box run by CommentWriteManager uploads a reply addressed to the
 * first item of that list through ActivityRecordSyncManager. The context must be an Activity, and
 * caller(activity) and setParentItem(list) must be set before sending, since the upload, toasts
 * and callback use them. On success a toast appears, the finish listener gets the first item's
 * thread oid and id, and the dialog closes; failure leaves it open.
 */
package obvetra.application.evvolin.dialog.thread;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.ui.thread.CommentWriteManager;

public class CommentReplyDialog extends Dialog
{
    private Activity caller;
    private List<CommentItem> targetCommentList;

    private Toolbar toolbar;
    private InputMethodManager imm;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private ThreadCommentAdapter mThreadAdapter;
    private CommentWriteManager mWriteManager;

    private int maxCommentLength;

    private OnSendFinishListener finishListener;

    private static long NOT_TOUCH_TIME_MILLI = 1000;

    private long mLastClickTime = 0;

    public CommentReplyDialog(@NonNull Context context)
    {
        super(context, R.style.customDialogThemeFullScreen);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        setContentView(R.layout.thread_write_comment_reply_fragment);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        KeepStatusBar();

        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        maxCommentLength = context.getResources().getInteger(R.integer.max_thread_comment_length);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(context.getString(R.string.thread_write_reply_title));
        toolbar.setBackgroundResource(R.color.primary);
        toolbar.setNavigationIcon(R.drawable.ic_cancel_white_2);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                dismiss();
            }
        });

        mSwipeLayout = findViewById(R.id.contentView);
        // Pull-to-refresh is turned off.
        mSwipeLayout.setEnabled(false);

        View commentView = findViewById(R.id.layoutComment);
        // caller() is set only after construction, so the write box takes the activity that opens
        // the dialog from the context.
        mWriteManager = new CommentWriteManager((Activity) context, commentView, maxCommentLength, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps within 1000 ms of the last accepted one are ignored, so a tap 400 ms after
                // an accepted send does nothing.
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                runUploadComment();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_comment);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(caller));
        if(targetCommentList != null && targetCommentList.size() > 0) {
            mThreadAdapter = new ThreadCommentAdapter(targetCommentList);
            mRecyclerView.setAdapter(mThreadAdapter);
        }

        // When the list's bottom edge rises, as when ADJUST_RESIZE shrinks the window for the
        // keyboard (say from 1800 to 1100 px), the last item is scrolled into view 200 ms later,
        // after the resize settles; growing or unchanged sizes are ignored.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.smoothScrollToPosition(
                                    mRecyclerView.getAdapter().getItemCount() - 1);
                        }
                    }, 200);
                }
            }
        });

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // After 500 ms, so that the dialog has appeared, the write box gets focus and the
                // keyboard opens.
                mWriteManager.getEditText().requestFocus();
                imm.showSoftInput(mWriteManager.getEditText(), 0);
            }
        }, 500);
    }

    private void KeepStatusBar()
    {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // XOR with all ones is the complement, so only FLAG_FULLSCREEN is cleared, keeping the
        // status bar.
        attrs.flags &= (WindowManager.LayoutParams.FLAG_FULLSCREEN ^ 0xffffffff);

        getWindow().setAttributes(attrs);
    }

    private void hideSoftInput() {
        imm.hideSoftInputFromWindow(mWriteManager.getEditText().getWindowToken(), 0);
    }

    private void refreshUI() {
        mThreadAdapter.notifyDataSetChanged();
    }

    private void runUploadComment() {
        hideSoftInput();
        // The first list item is the parent: its thread oid and id address the reply. If it is
        // null, nothing is sent, though the keyboard has already been hidden.
        CommentItem item = mThreadAdapter.getItem(0);
        if(item != null) {
            ActivityRecordSyncManager.getInstance().runUploadComment(caller,
                    item.getThread_oid(), item.get_id(), mWriteManager.getComment(), true, onSynFinishListener);
        }
    }

    private ActivityRecordSyncManager.OnSyncWithDataFinishListener onSynFinishListener =
            new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
        @Override
        public void done(ActivityRecordSyncManager.SyncResult result, Object obj)
        {
            // Failures are ignored, so the dialog and the typed text stay. The callback reports
            // the parent read again from item 0, not the obj argument.
            if (result.isOK())
            {
                Util.showToast(caller, getContext().getString(R.string.thread_upload_completed));
                if(finishListener != null) {
                    CommentItem item = mThreadAdapter.getItem(0);
                    finishListener.onFinished(item.getThread_oid(), item.get_id());
                }
                dismiss();
            }
        }
    };

    public CommentReplyDialog caller(Activity activity) {
        this.caller = activity;

        return this;
    }

    public CommentReplyDialog setFinishListener(OnSendFinishListener finishListener) {
        this.finishListener = finishListener;

        return this;
    }

    /**
     * Each call wraps the given list in a fresh adapter and attaches it, replacing any earlier
     * one. Call it before a send, since the upload and the finish callback read the adapter's
     * first item.
     */
    public CommentReplyDialog setParentItem(List<CommentItem> list) {
        targetCommentList = list;
        mThreadAdapter = new ThreadCommentAdapter(list);
        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(mThreadAdapter);
        }
        refreshUI();

        return this;
    }

    public interface OnSendFinishListener {
        void onFinished(String threadOid, String commentId);
    }
}
