/*
 * Shows a growth report bar with a weight line, a status text, a doctor icon and a circular baby
 * photo placed on a caution/attention/good scale. The constructors inflate the layout and show
 * placeholders: "-" weights, the in-progress status and a hidden photo. The caller then passes
 * values through init, which stores them in fields and calls updateUI to restyle the views. In
 * updateUI, errorStatus is checked first, and STATUS_OVER_MAX greys the text and hides the photo.
 * Otherwise type picks the highlighted label, the circle position and colour, the status text and
 * the doctor icon.
 */
package obvetra.application.evvolin.ui.growth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Group;

public class GrowthStatusBar extends LinearLayout {

    /**
     * Kept from the constructor for string and colour lookups; it is assigned before initView
     * runs, which reads it.
     */
    Context context;

    TextView tvCaution;
    TextView tvAttention;
    TextView tvGood;
    TextView tvWeightInfo;
    TextView tvStatusInfo;
    ImageView ivDoctor;
    ImageView ivBabyStatus;
    View bgBabyStatus;

    /**
     * Both are compared with Group status constants, and errorStatus takes priority over type in
     * updateUI.
     */
    int errorStatus;
    int type;
    /**
     * The weight strings are inserted into the HTML built by getWeightString without escaping.
     */
    String birthWeight;
    String currentWeight;
    /**
     * The file is loaded by Glide into the circular photo, and the default profile icon is shown
     * if loading fails.
     */
    File babyImage;

    Activity activity;

    /**
     * Builds "weight label: birth / current label: current" as HTML and wraps only the current
     * weight in a font tag whose color attribute is the int colour value. Html.fromHtml then
     * parses it into a styled span, so any markup characters in birth or current are parsed too.
     */
    private Spanned getWeightString(String birth, String current, int status) {
        String ret;

        ret = context.getString(R.string.growth_report_weight_label) + ": " + birth + " / "
            + context.getString(R.string.growth_report_current_label) + ": <font color=" + status + ">" + current + "</font>";

        return Html.fromHtml(ret);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with attachToRoot false and then added explicitly, so its root
        // becomes a single child of this LinearLayout.
        addView(inflater.inflate(R.layout.ui_growth_bar, this, false));
        ivDoctor = findViewById(R.id.ivDoctor);
        ivBabyStatus = findViewById(R.id.babyStatus);
        bgBabyStatus = findViewById(R.id.babyStatus_back);

        tvCaution = findViewById(R.id.tvCaution);
        tvAttention = findViewById(R.id.tvAttention);
        tvGood = findViewById(R.id.tvGood);

        tvWeightInfo = findViewById(R.id.tvWeightInfo);
        tvStatusInfo = findViewById(R.id.tvStatus);

        // Placeholder state until init is called: the photo circle is hidden, both weights are "-"
        // in light grey, and the in-progress status text is shown.
        bgBabyStatus.setVisibility(GONE);
        tvWeightInfo.setText(getWeightString("-", "-", context.getResources().getColor(R.color.textLightGrey)));
        tvStatusInfo.setText(context.getString(R.string.growth_status_ing));
    }

    private void updateUI() {
        // The colour and doctor icon start as defaults; each branch below overwrites color, and
        // only attention and good replace the caution doctor icon.
        int color = 0;
        int doctorImageResId = R.drawable.ic_doctor_caution;
        String status = context.getString(R.string.growth_report_no_status);
        boolean isChildImage = true;

        // An over-max error overrides type: the text is greyed and the photo hidden. The status
        // text says max-over only when type also equals STATUS_OVER_MAX; otherwise it keeps the
        // no-status text.
        if (errorStatus == Group.STATUS_OVER_MAX) {
            color = getResources().getColor(R.color.textLightGrey);
            bgBabyStatus.setVisibility(GONE);
            isChildImage = false;

            if (type == Group.STATUS_OVER_MAX) {
                status = context.getString(R.string.growth_report_status_max_over);
            }
        } else {

            if (type == Group.STATUS_CAUTION) {
                //색상 변경
                color = getResources().getColor(R.color.hungry_status_4_text);
                tvCaution.setTypeface(null, Typeface.BOLD);
                tvCaution.setTextColor(color);

                //Circle 위치 변경
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bgBabyStatus.getLayoutParams();
                params.gravity = Gravity.LEFT;

                //Circle 색상 변경
                bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_caution);

                status = context.getString(R.string.growth_report_status_caution);
            } else if (type == Group.STATUS_ATTENTION) {
                //색상 변경
                color = getResources().getColor(R.color.hungry_status_3_text);
                tvAttention.setTypeface(null, Typeface.BOLD);
                tvAttention.setTextColor(color);

                //Circle 위치 변경
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bgBabyStatus.getLayoutParams();
                params.gravity = Gravity.CENTER;

                //Circle 색상 변경
                bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_attention);

                status = context.getString(R.string.growth_report_status_attention);

                doctorImageResId = R.drawable.ic_doctor_attention;
            } else if (type == Group.STATUS_GOOD) {
                //색상 변경
                color = getResources().getColor(R.color.hungry_status_2_text);
                tvGood.setTypeface(null, Typeface.BOLD);
                tvGood.setTextColor(color);

                //Circle 위치 변경
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bgBabyStatus.getLayoutParams();
                params.gravity = Gravity.RIGHT;

                //Circle 색상 변경
                bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_good);

                status = context.getString(R.string.growth_report_status_good);

                doctorImageResId = R.drawable.ic_doctor_good;
            } else {
                color = getResources().getColor(R.color.textLightGrey);
                bgBabyStatus.setVisibility(GONE);
                status = context.getString(R.string.growth_report_no_status);

                isChildImage = false;
            }
        }

        // color also serves as the font colour of the current weight, so the weight and the status
        // text share the chosen state's colour.
        tvWeightInfo.setText(getWeightString(birthWeight, currentWeight, color));
        tvStatusInfo.setText(status);
        tvStatusInfo.setTextColor(color);
        ivDoctor.setImageResource(doctorImageResId);

        // The circle is made visible only for the three recognised types; otherwise the hidden
        // state set earlier stays.
        if (isChildImage) {
            bgBabyStatus.setVisibility(VISIBLE);

            // Glide ties the request to this view, crops the file to a circle and falls back to
            // the default profile drawable on failure.
            Glide.with(this)
            .load(babyImage)
            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
            .error(R.drawable.icn_profile_default)
            .into(ivBabyStatus);
        }
    }

    /**
     * Every constructor stores the context before initView, because initView reads it.
     */
    public GrowthStatusBar(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public GrowthStatusBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initView();
    }

    public GrowthStatusBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Must be called after construction to show data; each call overwrites all fields and redraws
     * through updateUI.
     */
    public void init(Activity activity, int type, int errorStatus,
                     String birthWeight, String currentWeight, File babyImage) {
        this.activity = activity;
        this.type = type;
        this.errorStatus = errorStatus;
        this.birthWeight = birthWeight;
        this.currentWeight = currentWeight;
        this.babyImage = babyImage;
        updateUI();
    }
}
