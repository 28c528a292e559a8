/*
 * Stand-in for android-target-tooltip's Tooltip (it.sephiroth.android.library.tooltip, 1.3.x API),
 * written for this project: the library isn't served. Only the members the app calls.
 *
 * The tooltip is a PopupWindow holding a TextView (styled by the builder's style id), shown below its
 * anchor after the show delay and faded in. A touch closes it as its close policy says, once the
 * activate delay has passed; a close timeout above 0 closes it by itself. The arrow, the overlay and
 * the floating animation are accepted and not drawn. An anchor that isn't attached to a window gets
 * onTooltipFailed() instead of a tooltip.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    public enum Gravity {
        BOTTOM
    }

    public static final class ClosePolicy {
        /** A touch inside or outside the tooltip closes it, and the touch goes no further. */
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true, true);

        private final boolean mInside;
        private final boolean mOutside;
        private final boolean mConsume;

        private ClosePolicy(boolean inside, boolean outside, boolean consume) {
            mInside = inside;
            mOutside = outside;
            mConsume = consume;
        }
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    public interface Callback {
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    public interface TooltipView {
        void show();
    }

    public static final class Builder {
        private int mStyleId;
        private int mMaxWidth;
        private View mAnchor;
        private ClosePolicy mClosePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        private long mCloseTimeout;
        private long mShowDelay;
        private long mFadeDuration;
        private long mActivateDelay;
        private CharSequence mText;
        private Callback mCallback;

        /** The id only names the tooltip for the caller. */
        public Builder(int id) {
        }

        public Builder withStyleId(int styleId) {
            mStyleId = styleId;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        /** BOTTOM, the only gravity, shows the tooltip below the anchor. */
        public Builder anchor(View view, Gravity gravity) {
            mAnchor = view;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            mClosePolicy = policy;
            mCloseTimeout = timeout;
            return this;
        }

        public Builder showDelay(long delay) {
            mShowDelay = delay;
            return this;
        }

        public Builder fadeDuration(long duration) {
            mFadeDuration = duration;
            return this;
        }

        public Builder activateDelay(long delay) {
            mActivateDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder withCallback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final class TooltipViewImpl implements TooltipView, View.OnTouchListener, PopupWindow.OnDismissListener {
        private final Context mContext;
        private final Builder mBuilder;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private PopupWindow mPopup;
        private long mShownAt;
        private boolean mClosed;

        TooltipViewImpl(Context context, Builder builder) {
            mContext = context;
            mBuilder = builder;
        }

        @Override
        public void show() {
            mHandler.postDelayed(this::showNow, mBuilder.mShowDelay);
        }

        private void showNow() {
            View anchor = mBuilder.mAnchor;
            if (anchor == null || anchor.getWindowToken() == null
                    || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
                if (mBuilder.mCallback != null) {
                    mBuilder.mCallback.onTooltipFailed(this);
                }
                return;
            }
            TextView text = new TextView(mContext, null, 0, mBuilder.mStyleId);
            text.setText(mBuilder.mText);
            if (mBuilder.mMaxWidth > 0) {
                text.setMaxWidth(mBuilder.mMaxWidth);
            }
            if (text.getBackground() == null) {
                // The style gave no background: a dark box keeps the text readable.
                text.setBackgroundColor(0xE0333333);
                text.setTextColor(Color.WHITE);
                int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
                text.setPadding(padding, padding, padding, padding);
            }
            mPopup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    mBuilder.mClosePolicy.mConsume);
            mPopup.setOutsideTouchable(mBuilder.mClosePolicy.mOutside);
            mPopup.setTouchInterceptor(this);
            mPopup.setOnDismissListener(this);
            mPopup.showAsDropDown(anchor);
            mShownAt = SystemClock.uptimeMillis();
            text.setAlpha(0f);
            text.animate().alpha(1f).setDuration(mBuilder.mFadeDuration);
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipShown(this);
            }
            if (mBuilder.mCloseTimeout > 0) {
                mHandler.postDelayed(() -> close(false, false), mBuilder.mCloseTimeout);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_OUTSIDE) {
                return false;
            }
            boolean inside = action == MotionEvent.ACTION_DOWN && event.getX() >= 0 && event.getY() >= 0
                    && event.getX() < v.getWidth() && event.getY() < v.getHeight();
            ClosePolicy policy = mBuilder.mClosePolicy;
            if (SystemClock.uptimeMillis() - mShownAt >= mBuilder.mActivateDelay
                    && (inside ? policy.mInside : policy.mOutside)) {
                close(true, inside);
            }
            return policy.mConsume;
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipClose(this, fromUser, containsTouch);
            }
            mPopup.dismiss();
        }

        @Override
        public void onDismiss() {
            // Dismissed by the platform (the back key): a close by the user.
            if (!mClosed) {
                mClosed = true;
                if (mBuilder.mCallback != null) {
                    mBuilder.mCallback.onTooltipClose(this, true, false);
                }
            }
            mHandler.removeCallbacksAndMessages(null);
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipHidden(this);
            }
        }
    }
}
