package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import obvetra.application.evvolin.R;

/**
 * A TextView that shows a long text cut to its first lines with a "more" mark. A tap on the cut
 * text shows the whole of it; each new text starts cut again.
 */
public class MoreTextView extends AppCompatTextView {
    private static final int COLLAPSED_LINES = 3;

    private CharSequence mFullText;
    private boolean mIsExpanded;
    private boolean mIsCut;
    private boolean mIsSettingCutText;

    public MoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsCut) {
                    mIsExpanded = true;
                    mIsCut = false;
                    setTextKeepingFullText(mFullText);
                    setClickable(false);
                }
            }
        });
        setClickable(false);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!mIsSettingCutText) {
            mFullText = text;
            mIsExpanded = false;
            mIsCut = false;
            // Only cut text takes taps; otherwise they go to the row around it.
            setClickable(false);
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        if (mIsExpanded || mIsCut || mFullText == null || layout == null || layout.getLineCount() <= COLLAPSED_LINES) {
            return;
        }

        String more = getContext().getString(R.string.more_text_view_more);
        int minEnd = layout.getLineStart(COLLAPSED_LINES - 1);
        // Room for the mark is taken from the end of the last shown line, and more is taken while
        // the cut text still runs past it.
        int end = Math.min(layout.getLineEnd(COLLAPSED_LINES - 1), mFullText.length());
        mIsCut = true;
        setClickable(true);
        do {
            end = Math.max(minEnd, end - (more.length() + 2));
            int cutEnd = end;
            while (cutEnd > minEnd && Character.isWhitespace(mFullText.charAt(cutEnd - 1))) {
                cutEnd--;
            }
            SpannableStringBuilder cutText = new SpannableStringBuilder(mFullText, 0, cutEnd);
            cutText.append("\u2026 ");
            int moreStart = cutText.length();
            cutText.append(more);
            cutText.setSpan(new StyleSpan(Typeface.BOLD), moreStart, cutText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            setTextKeepingFullText(cutText);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } while (end > minEnd && getLayout() != null && getLayout().getLineCount() > COLLAPSED_LINES);
    }

    private void setTextKeepingFullText(CharSequence text) {
        mIsSettingCutText = true;
        setText(text);
        mIsSettingCutText = false;
    }
}
