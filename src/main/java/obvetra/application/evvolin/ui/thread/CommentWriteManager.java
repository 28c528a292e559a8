/*
 * Wires an existing comment input row: an EditText, a send button and a clear icon found inside
 * the given view. A TextWatcher keeps send and clear enabled only while text is present, and trims
 * input longer than maxCommentLength while showing a toast. The send click listener comes from the
 * caller. The other methods read, clear, show, hide or reposition the row.
 */
package obvetra.application.evvolin.ui.thread;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class CommentWriteManager {
    Button btSend;
    ViewGroup rootView;
    EditText etComment;
    ImageView iv;

    Activity activity;

    int maxCommentLength;

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text disables both the clear icon and send, and any character enables them.
            if(s.length()<=0){
                iv.setEnabled(false);
                btSend.setEnabled(false);
            }else{
                iv.setEnabled(true);
                btSend.setEnabled(true);
            }
            // Length counts chars, so with a limit of 300 a pasted 305-char text is cut to 300,
            // the cursor moves to the end and the toast names 300. The setText call fires this
            // watcher again, but the text is now within the limit, so the trimming does not
            // repeat.
            if(s.length() > maxCommentLength) {
                s.delete(maxCommentLength, s.length());
                etComment.setText(s);
                etComment.setSelection(s.length());
                showMaxLengthToast(maxCommentLength);
            }
        }
    };


    public CommentWriteManager(Activity activity, View viewGroup, int maxCommentLength, View.OnClickListener onClickListener) {
        rootView = (ViewGroup) viewGroup;
        iv = (ImageView)viewGroup.findViewById(R.id.ivReply);
        btSend = (Button) viewGroup.findViewById(R.id.btSend);
        etComment = (EditText) viewGroup.findViewById(R.id.etReply);
        etComment.addTextChangedListener(watcher);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires the watcher, which disables this icon and the send button again.
                etComment.setText("");
            }
        });
        btSend.setOnClickListener(onClickListener);

        // Both start disabled because the field is empty and the watcher has not run yet.
        iv.setEnabled(false);
        btSend.setEnabled(false);

        this.activity = activity;
        this.maxCommentLength = maxCommentLength;
    }

    private void showMaxLengthToast(int maxLength) {
        Util.showToastOnTop(activity,activity.getApplicationContext().getString(R.string.thread_write_max, maxLength), (int) Util.dpToPx(activity.getApplicationContext(), 60),0);
    }

    public void clearComment() {
        etComment.setText("");
    }

    public String getComment() {
        return etComment.getText().toString();
    }

    public EditText getEditText() {
        return etComment;
    }

    /**
     * bottom is in dp and is converted to px. The new LinearLayout params replace any earlier
     * ones, with full width and wrapped height.
     */
    public void setMarginBottom(int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,(int)Util.dpToPx(rootView.getContext(), bottom));
        rootView.setLayoutParams(params);
    }

    public void setOnSendListener(View.OnClickListener onClickListener) {
        btSend.setOnClickListener(onClickListener);
    }

    public void setVisibility(boolean isShow) {
        rootView.setVisibility(isShow ? View.VISIBLE: View.GONE);
    }
}
