/*
 * Full-screen dialog for editing an existing thread comment: setItem shows the nickname and
 * current text, the user edits within a length limit, and Send submits the comment id and new text
 * through ActivityRecordSyncManager. Call caller(activity) and setItem(item) before sending, since
 * the request and toasts use both. On success it shows a toast, passes the thread oid and comment
 * id to the finish listener and closes; on failure it stays open with the text kept.
 */
package obvetra.application.evvolin.dialog.thread;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;

public class CommentEditDialog extends Dialog
{
    private Activity caller;
    private CommentItem commentItem;

    private Toolbar toolbar;
    private EditText etReply;
    private TextView tvNick;
    private int maxCommentLength;
    private Button btSend;
    private InputMethodManager imm;

    private OnSendFinishListener finishListener;

    private static long NOT_TOUCH_TIME_MILLI = 1000;

    private long mLastClickTime = 0;

    public CommentEditDialog(@NonNull Context context)
    {
        super(context, R.style.customDialogThemeFullScreen);

        // Must precede setContentView, as Android rejects window features requested after content
        // is added; ADJUST_RESIZE shrinks the layout above the keyboard.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        setContentView(R.layout.thread_edit_comment_fragment);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        KeepStatusBar();

        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        maxCommentLength = context.getResources().getInteger(R.integer.max_thread_comment_length);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.primary);
        toolbar.setTitle(context.getString(R.string.comment_edit));
        toolbar.setNavigationIcon(R.drawable.ic_cancel_white_2);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                dismiss();
            }
        });

        tvNick = findViewById(R.id.tvNick);
        etReply = findViewById(R.id.etReply);
        etReply.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only for non-empty text. Over the limit the surplus is cut from
                // the end: with a limit of 500 and 520 characters pasted, characters 500 to 519
                // are removed. The deletion and setText re-enter this watcher with exactly 500
                // characters, which pass the check, so one toast appears.
                btSend.setEnabled(s.length()>0);

                if(s.length() > maxCommentLength) {
                    s.delete(maxCommentLength, s.length());
                    etReply.setText(s);
                    etReply.setSelection(s.length());
                    showMaxLengthToast(maxCommentLength);
                }
            }
        });

        btSend = findViewById(R.id.btSend);
        btSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps within 1000 ms of the last accepted one are dropped: after a tap accepted
                // at 5000 ms, a tap at 5600 ms is ignored and one at 6100 ms sends.
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                runEditComment();
            }
        });
        // Starts disabled; setItem's setText runs the watcher, which enables it when the existing
        // comment is non-empty.
        btSend.setEnabled(false);

        // The 500 ms delay lets the dialog appear before focus and the keyboard are requested.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                etReply.requestFocus();
                imm.showSoftInput(etReply, 0);
            }
        }, 500);
    }

    private void KeepStatusBar()
    {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // XOR with all ones is the bitwise complement, so only FLAG_FULLSCREEN is cleared and the
        // status bar stays visible.
        attrs.flags &= (WindowManager.LayoutParams.FLAG_FULLSCREEN ^ 0xffffffff);

        getWindow().setAttributes(attrs);
    }

    private void hideSoftInput() {
        imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0);
    }

    private void refreshUI(CommentItem item) {
        tvNick.setText(item.getNickname());
        // Stored text longer than the limit is cut by the watcher; the caret then goes to the end.
        etReply.setText(item.getContent());
        etReply.setSelection(etReply.length());
    }

    private void runEditComment() {
        hideSoftInput();
        ActivityRecordSyncManager.getInstance().runEditComment(caller,
                commentItem.get_id(), etReply.getText().toString(), onSynFinishListener);

    }

    private void showMaxLengthToast(int maxCommentLength) {
        Util.showToastOnTop(caller,
                getContext().getString(R.string.thread_write_max, maxCommentLength),
                (int)Util.dpToPx(getContext(), 60), Toast.LENGTH_SHORT);
    }

    private ActivityRecordSyncManager.OnSyncFinishListener onSynFinishListener =
            new ActivityRecordSyncManager.OnSyncFinishListener()
    {
        @Override
        public void done(ActivityRecordSyncManager.SyncResult result)
        {
            // Only success is handled; after a failure the dialog and its text stay, and Send can
            // be pressed again.
            if (result.isOK())
            {
                Util.showToast(caller, getContext().getString(R.string.thread_comment_edit_completed));
                if(finishListener != null) {
                    finishListener.onFinished(commentItem.getThread_oid(), commentItem.get_id());
                }
                dismiss();
            }
        }
    };

    public CommentEditDialog caller(Activity activity) {
        this.caller = activity;

        return this;
    }

    public CommentEditDialog setFinishListener(OnSendFinishListener finishListener) {
        this.finishListener = finishListener;
        return this;
    }

    public CommentEditDialog setItem(CommentItem item) {
        this.commentItem = item;
        refreshUI(item);
        return this;
    }

    public interface OnSendFinishListener {
        void onFinished(String threadOid, String commentId);
    }
}
