/*
 * Shows a full-screen translucent overlay, added directly through the activity's WindowManager,
 * whose bottom sheet slides up into view and slides back down before the view is removed. show()
 * posts to the main looper, inflates and adds the view, then initViewAndShow wires the clicks and
 * waits for the first layout so the sheet's height is known before animating. Cancel taps dismiss
 * the overlay and then notify the listener, while the rate button only notifies it. A radio group
 * records the chosen rating in rateId, which the listener can read back.
 */
package obvetra.application.evvolin.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Feedback;

public class GrowthFeedbackDialog {

    private Activity activity;
    /**
     * Application context, used here only for string lookups; the activity itself is kept for the
     * window service and for inflation.
     */
    final Context mContext;
    private WindowManager windowManager;

    OnGrowthFeedbackListener listener;
    /**
     * Bound to the main looper, so show and both animations run on the main thread whichever
     * thread calls them.
     */
    private Handler handler;
    private View allView;
    private ViewGroup sheetView;

    /**
     * Rating code: 1, 2 or 5 depending on the checked radio button, reset to 1 each time the view
     * is initialised.
     */
    int rateId;

    /**
     * Shared by the background, the "not show" text and the close button, so any of them closes
     * the overlay the same way.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the "not show" text records the suppression through Feedback; the other cancel
            // sources just close.
            if (view.getId() == R.id.now_show_ndays) {
                Feedback.putRemainNotShow();
            }
            // Dismiss starts the slide-down before the listener runs, so the listener is called
            // while the hide animation is already in progress.
            GrowthFeedbackDialog.this.dismiss();
            if (GrowthFeedbackDialog.this.listener != null) {
                listener.onCancelClickListener(GrowthFeedbackDialog.this, view);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mFeedCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
            // An id outside these three cases leaves rateId unchanged.
            switch (i) {
                case R.id.feedGood:
                    rateId = 1;
                    break;
                case R.id.feedNormal:
                    rateId = 2;
                    break;
                case R.id.feedPoor:
                    rateId = 5;
                    break;
            }
        }
    };

    public GrowthFeedbackDialog(Activity activity) {
        this.activity = activity;

        mContext = activity.getApplicationContext();

        handler = new Handler(Looper.getMainLooper());
    }

    // 아래로 쓰윽 내리면서 사라지는 에니메이션
    private void animateToHide() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Moves the sheet from its resting place down by its own height; a sheet 600 px
                // tall ends 600 px lower, out of its slot.
                ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(sheetView,
                        "translationY", 0, sheetView.getHeight());


                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is hidden and removed only once the animation ends; removing it
                        // earlier would cut the slide short.
                        allView.setVisibility(View.GONE);
                        remove();
                    }
                });
                hideAnimator.start();
            }
        });
    }

    // 아래로부터 위로 쓰윽 나오는 애니메이션
    private void animateToShow() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Starts one full height below rest, matching the offset that initViewAndShow
                // applied before posting this.
                ObjectAnimator showAnimator = ObjectAnimator.ofFloat(sheetView,
                        "translationY", sheetView.getHeight(), 0);

                showAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
                showAnimator.start();
            }
        });
    }

    private void initViewAndShow(final View view) {
        allView = view;
        sheetView = view.findViewById(R.id.sheet);
        // Before the first layout pass getHeight() returns 0, so the slide-in waits for a global
        // layout callback.
        final ViewTreeObserver vto = allView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener unregisters itself so the slide-in runs once per show even if
                    // the view is laid out again.
                    allView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                    // Pushes the sheet off its slot at once, before the posted animation starts,
                    // so it is not drawn at rest for a frame first.
                    sheetView.setTranslationY(sheetView.getHeight());
                    animateToShow();
                }
            });
        }

        view.findViewById(R.id.background_layout).setOnClickListener(cancelListener);

        RadioGroup feedbackGroup = (RadioGroup) view.findViewById(R.id.feedbackGroup);
        feedbackGroup.setOnCheckedChangeListener(mFeedCheckedChangeListener);

        TextView now_show_ndays = (TextView) view.findViewById(R.id.now_show_ndays);
        // Fills the label's format string with the number 60.
        now_show_ndays.setText(mContext.getString(R.string.group_feedback_not_show_n_days, 60));
        now_show_ndays.setOnClickListener(cancelListener);

        ImageButton btCancel = (ImageButton) view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(cancelListener);

        Button btRate = (Button) view.findViewById(R.id.btRate);
        btRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rate button does not dismiss; the listener decides and can read getRateId()
                // or isPoorSelected() first.
                if (listener != null) {
                    listener.onRateClickListener(GrowthFeedbackDialog.this, v);
                }
            }
        });

        // Resets the default code after wiring; the radio group's own checked state is not changed
        // here.
        rateId = 1;
    }

    private void remove() {
        // A null token means the view is not attached to a window, so removeView is skipped.
        if (allView.getWindowToken() != null) {
            windowManager.removeView(allView);
        }
    }


    public void dismiss() {
        // Returns at once; the view is removed only when the hide animation finishes.
        animateToHide();
    }

    public int getRateId() {
        return rateId;
    }

    /**
     * True only for code 5, which the feedPoor button sets.
     */
    public boolean isPoorSelected() {
        return rateId == 5;
    }

    public GrowthFeedbackDialog setListener(OnGrowthFeedbackListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The window manager comes from the activity, so the overlay is placed in that
                // activity's window.
                GrowthFeedbackDialog.this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                allView = LayoutInflater.from(activity).inflate(R.layout.dialog_growth_feedback, null, true);

                // Full-screen application window that does not take focus, with a translucent
                // format so the activity shows through.
                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                // When bit 0x100 is clear in softInputMode, the bit is set on a copy of the params
                // and the copy is used instead.
                if ((0x100 & localLayoutParams.softInputMode) == 0) {
                    WindowManager.LayoutParams nLayoutParams = new WindowManager.LayoutParams();
                    nLayoutParams.copyFrom(localLayoutParams);
                    nLayoutParams.softInputMode |= 0x100;
                    localLayoutParams = nLayoutParams;
                }
                windowManager.addView(allView, localLayoutParams);
                // The view is attached first; its first layout pass then triggers the slide-in
                // registered inside initViewAndShow.
                initViewAndShow(allView);
            }
        });
    }

    public interface OnGrowthFeedbackListener {

        void onCancelClickListener(GrowthFeedbackDialog regularCheckDialog, View v);

        void onRateClickListener(GrowthFeedbackDialog regularCheckDialog, View v);
    }

    /**
     * Keeps the dialog from the last show() so dismiss() and getDialog() act on it; build() alone
     * does not store it.
     */
    public static class Builder {
        private final Activity activity;
        private GrowthFeedbackDialog dialog;
        private OnGrowthFeedbackListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public GrowthFeedbackDialog build() {
            return new GrowthFeedbackDialog(activity)
                    .setListener(listener);
        }

        /**
         * Does nothing before show() has been called.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public GrowthFeedbackDialog getDialog() {
            return dialog;
        }

        public Builder setListener(OnGrowthFeedbackListener listener) {
            this.listener = listener;

            return this;
        }


        public void show() {
            // Each call builds a new dialog and replaces the stored reference.
            dialog = build();
            dialog.show();
        }
    }
}
