/*
 * Draws a feeding-status bar with the baby's round photo placed along it according to an intake
 * percentage, plus a coloured HTML sentence about the feeding type and status. show stores the
 * inputs and calls updateUI. A one-shot global layout listener captures the bar's width and, if
 * show has already supplied an activity, redraws so the marker lands correctly once layout is
 * done. The status code chooses both the circle background and the wording, while the percentage
 * alone decides the position.
 */
package obvetra.application.evvolin.ui.growth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Locale;

import obvetra.application.evvolin.KoreanUtil;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.SummaryHelper;

public class GrowthFeedingGraph extends LinearLayout {
    Context context;
    // Main UI
    View bgBabyStatus;
    View statusBar;
    View moveBaby;
    ImageView ivBabyStatus;
    TextView tvContent;

    // Status types
    public final static int LESS_UNDER = 1;
    /**
     * Status codes passed to show; for the circle background updateUI groups them as MIDDLE, the
     * two 10 codes, and everything else.
     */
    public final static int LESS_20 = 2;
    public final static int LESS_10 = 3;
    public final static int MIDDLE = 4;    //normal
    public final static int MORE_10 = 5;
    public final static int MORE_20 = 6;
    public final static int MORE_OVER = 7;

    /**
     * Width of the status bar in pixels; while it is 0 the marker is pinned to the left edge.
     */
    int statusBarWidth = 0;
    int statusType;
    /**
     * The ratio from show scaled to whole percent; 100 places the marker at the bar's centre.
     */
    int percentage;
    SummaryHelper.FeedingType feedingType;
    boolean includeWeaning;
    String babyName;
    File babyImage;

    /**
     * Set only by show; Glide is bound to it, so updateUI must not run before show.
     */
    Activity activity;
    //progress color
    int goodColor;
    int attentionColor;
    int cautionColor;

    public GrowthFeedingGraph(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public GrowthFeedingGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public GrowthFeedingGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added, so the layout becomes a single child of
        // this view.
        View myView = inflater.inflate(R.layout.ui_growth_feeding_graph, this, false);
        addView(myView);

        ivBabyStatus = findViewById(R.id.babyStatus);
        bgBabyStatus = findViewById(R.id.babyStatus_back);
        tvContent = findViewById(R.id.tvContent);

        statusBar = findViewById(R.id.status_bar);
        // Wait for completing UI
        statusBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi") /* for removeGlobalOnLayoutListener */
                    @Override
                    public void onGlobalLayout() {
                        // The listener can fire before show, so the width is kept and the redraw
                        // skipped until an activity is present.
                        statusBarWidth = statusBar.getWidth();
                        if (activity != null)
                            updateUI();

                        // Once we get the width, we don't need this Listener anymore.
                        if (Build.VERSION.SDK_INT >= 16)
                            statusBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            statusBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        // Status move
        moveBaby = findViewById(R.id.moveBaby);

        // Progress
        goodColor = context.getResources().getColor(R.color.hungry_status_2_text);
        attentionColor = context.getResources().getColor(R.color.hungry_status_3_text);
        cautionColor = context.getResources().getColor(R.color.hungry_status_4_text);
    }

    /**
     * Maps percentage to a left margin: each point away from 100 moves the marker by bar width/60
     * plus a tenth of 1dp, and the result is clamped to the range 0 to width. E.g. width 600 and
     * 1dp = 3px at 80%: 300 - 20*10 - 3*20/10 = 94. At 130%: 300 + 300 + 9 = 609, clamped to 600.
     */
    private int getBabyPosition() {
        float width = ((float) statusBarWidth) / 60f;
        float center = ((float) statusBarWidth) / 2f;
        float unitWidth = Util.dpToPx(getContext(), 1f);
        float position = 0;

        if (percentage > 100)
            position = center + ((percentage - 100) * width) + (unitWidth * (percentage - 100) / 10f);
        else
            position = center - ((100 - percentage) * width) - (unitWidth * (100 - percentage) / 10f);

        if (position < 0)
            position = 0;
        else if (position > statusBarWidth)
            position = statusBarWidth;

        return (int) position;
    }

    private void updateUI() {
        String desc = "";

        // Falls back to the current width if the listener has not run yet; if it is still 0, every
        // term is 0 and the marker sits at margin 0.
        if (statusBarWidth <= 0) statusBarWidth = statusBar.getWidth();

        //Draw circle  bg
        if (statusType == MIDDLE)
            bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_good);
        else if (statusType == MORE_10 || statusType == LESS_10)
            bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_attention);
        else
            bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_caution);

        // Set position
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) moveBaby.getLayoutParams();
        // The cast assumes that moveBaby's parent in the inflated layout is a FrameLayout.
        param.leftMargin = getBabyPosition();
        moveBaby.setLayoutParams(param);

        // load image
        bgBabyStatus.setVisibility(VISIBLE);
        // Loads the photo cropped to a circle; a failed load shows the default profile icon.
        Glide.with(activity)
                .load(babyImage)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))    //circle transform
                .error(R.drawable.icn_profile_default)
                .into(ivBabyStatus);

        //set description
        String name = babyName;
        String myname = getContext().getString(R.string.suffix_of_name);
        // Combines the name with the suffix string via KoreanUtil; the result becomes the first
        // argument of the description.
        String fullname = KoreanUtil.getComleteWordByJongsung(name, myname, "");
        String weaning_desc = "";
        String hungry_progress = "";

        // Each band is wrapped in a font tag whose colour is the raw colour int. The 20-percent
        // and beyond codes share the caution wording, the 10-percent codes use attention, and
        // MIDDLE uses good; any other code leaves this text empty.
        switch (statusType) {
            case LESS_UNDER:
            case LESS_20:
                hungry_progress = "<font color=" + cautionColor + ">";
                hungry_progress += getContext().getString(R.string.group_feeding_graph_info_desc_4_less_more);
                hungry_progress += "</font>";
                break;
            case LESS_10:
                hungry_progress = "<font color=" + attentionColor + ">";
                hungry_progress += getContext().getString(R.string.group_feeding_graph_info_desc_4_less);
                hungry_progress += "</font>";
                break;
            case MIDDLE:
                hungry_progress = "<font color=" + goodColor + ">";
                hungry_progress += getContext().getString(R.string.group_feeding_graph_info_desc_4_good);
                hungry_progress += "</font>";
                break;
            case MORE_10:
                hungry_progress = "<font color=" + attentionColor + ">";
                hungry_progress += getContext().getString(R.string.group_feeding_graph_info_desc_4_over);
                hungry_progress += "</font>";
                break;
            case MORE_20:
            case MORE_OVER:
                hungry_progress = "<font color=" + cautionColor + ">";
                hungry_progress += getContext().getString(R.string.group_feeding_graph_info_desc_4_over_more);
                hungry_progress += "</font>";
                break;
        }

        // With no feeding type the text view is left untouched and keeps whatever it showed
        // before.
        if (feedingType != null) {
            String mark_text;
            String desc_text;
            switch (feedingType) {
                case ALL_BREASTFEEDING:
                    mark_text = "<font color=" + context.getResources().getColor(R.color.breast_feeding) + ">";
                    mark_text += getContext().getString(R.string.group_feeding_graph_info_desc_2_all_breastfeeding);
                    mark_text += "</font>";
                    desc_text = getContext().getString(R.string.group_feeding_graph_info_desc_3_all_breastfeeding);
                    break;
                case ALL_DRYMILK:
                    mark_text = "<font color=" + context.getResources().getColor(R.color.dry_milk) + ">";
                    mark_text += getContext().getString(R.string.group_feeding_graph_info_desc_2_all_driedmilk);
                    mark_text += "</font>";
                    desc_text = getContext().getString(R.string.group_feeding_graph_info_desc_3_all_driedmilk);
                    break;
                // Mixed and every other feeding type get uncoloured text.
                default:
                    mark_text = getContext().getString(R.string.group_feeding_graph_info_desc_2_mixed);
                    desc_text = getContext().getString(R.string.group_feeding_graph_info_desc_3_mixed);
                    break;
            }

            //weaning
            if (includeWeaning) {
                // Fills the include template with the food word and wraps the result in
                // parentheses; without weaning this slot stays empty.
                String tmp = context.getString(R.string.group_feeding_graph_info_include_s);
                String one = context.getString(R.string.food);
                String wea = String.format(Locale.getDefault(), tmp, one);
                weaning_desc = String.format(Locale.getDefault(), "(%s)", wea);
            }

            // The format string receives five arguments in this order: name, coloured feeding
            // mark, feeding description, coloured status, weaning note.
            desc = getContext().getString(R.string.group_feeding_graph_info_desc,
                    fullname, mark_text, desc_text, hungry_progress, weaning_desc);

            tvContent.setText(Html.fromHtml(desc));
        }
    }

    public void show(Activity activity, int statusType, float ratio, SummaryHelper.FeedingType feedingType,
                     boolean includeWeaning, String babyName, File babyImage) {
        this.activity = activity;
        // Truncates toward zero, e.g. 0.857 gives 85 and 1.234 gives 123.
        this.percentage = (int) (ratio * 100);
        this.feedingType = feedingType;
        this.includeWeaning = includeWeaning;
        this.babyName = babyName;
        this.babyImage = babyImage;
        this.statusType = statusType;

        // Redraws at once; if the bar has not been laid out yet, the layout listener redraws again
        // once its width is known.
        updateUI();
    }
}
