/*
 * Shows one statistics row in one of three layouts chosen by type: an activity row with an icon, a
 * sub row without one, or an expandable section header with an icon. Type, style, title and icon
 * come from XML attributes or the defaults set in init. They must be set before initView, because
 * the inflated layout and the looked-up views depend on type. setValue updates the title, icon and
 * values, then updateUI redraws. Non-section rows show standard and own values formatted by style
 * and coloured by getStatusColor. Section rows show only the title, the icon and the expand label,
 * which is hidden for STYLE_NONE.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;

public class StatView extends LinearLayout {
    /**
     * Values for the statType attribute; any value other than 0 and 2 inflates the sub layout.
     */
    public static final int TYPE_ACTIVITY_VIEW  = 0;
    public static final int TYPE_SUB_VIEW       = 1;
    public static final int TYPE_SECTION_VIEW   = 2;

    /**
     * Values for the statStyle attribute, choosing how getValueString formats numbers; STYLE_NONE
     * also hides the expand label on section rows.
     */
    public static final int STYLE_AMOUNT = 0;
    public static final int STYLE_AMOUNT_WEANING = 1;
    public static final int STYLE_COUNT = 2;
    public static final int STYLE_TIME_MIN = 3;
    public static final int STYLE_TIME_HOUR_MIN = 4;
    public static final int STYLE_STRING = 5;
    public static final int STYLE_NONE = 6;


    public interface onExpandClickListener {
        void onExpand(boolean expend, String title);
    }

    private int     type = 0;
    private int     style = 0;
    private int     nonColor;
    private int     goodColor;
    private int     cautionColor;
    private int     attentionColor;
    private int     imageResId = 0;
    private String  mTitle;
    private float   standardValue;
    private float   mineValue;

    private TextView    tvTitle;
    private TextView    tvExpend;
    private TextView    tvStandard;
    private TextView    tvMine;
    private ImageView   ivType;


    private Context context;

    /**
     * Same thresholds as MotherMilkStatView: with standard 50, a current above 45 is good, above
     * 40 is attention, and anything else is caution. A standard of zero or less always yields
     * goodColor.
     */
    private int getStatusColor(float standard, float current) {

        int color = nonColor;
        float goodC = (float)(standard * 0.9);
        float attentionC = (float)(standard * 0.8);

        if (standard <= 0.0f) {
            color = goodColor;
        } else if (current <= 0.0f) {
            color = nonColor;
        } else if (current > goodC) {
            color = goodColor;
        } else if (current > attentionC) {
            color = attentionColor;
        } else {
            color = cautionColor;
        }

        return color;
    }

    private String getValueString(float value) {
        String ret;
        String unit;

        // STYLE_TIME_MIN truncates the value to whole minutes.
        if (style == STYLE_TIME_MIN) {
            unit = context.getString(R.string.n_minutes, (int)value);

            ret = unit;
        } else if (style == STYLE_TIME_HOUR_MIN) {
            unit = "";

            // For example, 135 gives hour 2 and minute 15 and uses the hours-and-minutes string,
            // while 45 gives hour 0 and falls back to the minutes-only string.
            int hour = (int)value / 60;
            int minute = (int)value % 60;
            if (hour > 0) {
                unit = context.getString(R.string.n_hours_and_n_minutes, hour, minute);
            } else {
                unit = context.getString(R.string.n_minutes, (int)value);
            }

            ret = unit;
        } else if (style == STYLE_COUNT) {
            unit = "";
            int value_int = (int)value;
            float value_float = value;

            // A fraction below 0.099 uses the whole-number format. For example, 3.05 has fraction
            // 0.05 and uses format_float_value_only_d, while 3.5 uses the one-decimal format.
            if (value_float - value_int < 0.099f) {
                unit = String.format(context.getString(R.string.format_float_value_only_d), value_float);
            } else {
                unit = String.format(context.getString(R.string.format_float_value_d_point_1), value_float);
            }

            ret = unit;
        } else {

            // Fallback branch: STYLE_AMOUNT_WEANING uses the weaning unit, and every other style,
            // including STYLE_AMOUNT, STYLE_STRING and STYLE_NONE, uses volume formatting.
            if (style == STYLE_AMOUNT_WEANING) {
                unit = UnitUtils.getWeaningUnit(context);
                ret = UnitUtils.getStringOfValueOfWeaning(value) + unit;

            } else {
                unit = UnitUtils.getVolumeUnit(context);
                ret = UnitUtils.getStringOfValueOfVolume(value) + unit;
            }
        }

        return ret;
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // type must already hold the XML value here; the one-argument constructor skips
        // setAttribute, so it always gets the activity layout.
        if (type == TYPE_ACTIVITY_VIEW) {
            inflater.inflate(R.layout.ui_stat_item, this, true);
        } else if (type == TYPE_SECTION_VIEW) {
            inflater.inflate(R.layout.ui_stat_expand, this, true);
        } else {
            inflater.inflate(R.layout.ui_stat_sub_item, this, true);
        }

        tvTitle = findViewById(R.id.type);
        // Section rows look up only the expand label and leave tvStandard and tvMine null, which
        // updateUI guards by checking type. Non-section rows leave tvExpend null.
        if (type == TYPE_SECTION_VIEW) {
            tvExpend = findViewById(R.id.expand);
        } else {
            tvStandard = findViewById(R.id.infoStandard);
            tvMine = findViewById(R.id.infoMine);
        }

        // ivType is looked up only for the layouts that have an icon; sub rows leave it null,
        // matching the type check in updateUI.
        if (type == TYPE_ACTIVITY_VIEW || type == TYPE_SECTION_VIEW) {
            ivType = findViewById(R.id.ivType);
        }

        updateUI();
    }

    private void init(Context context) {
        mTitle = "";
        type = TYPE_ACTIVITY_VIEW;
        style = STYLE_AMOUNT;

        nonColor = context.getResources().getColor(R.color.textGrey);
        goodColor = context.getResources().getColor(R.color.hungry_status_2_text);
        attentionColor = context.getResources().getColor(R.color.hungry_status_3_text);
        cautionColor = context.getResources().getColor(R.color.hungry_status_4_text);
        imageResId = 0;

        standardValue = 0;
        mineValue = 0;
    }

    private void setAttribute(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.StatViewStyle);
        mTitle = array.getString(R.styleable.StatViewStyle_statTitle);
        type = array.getInt(R.styleable.StatViewStyle_statType, TYPE_ACTIVITY_VIEW);
        style = array.getInt(R.styleable.StatViewStyle_statStyle, STYLE_AMOUNT);
        // 0 means no icon, and updateUI then clears the image.
        imageResId = array.getResourceId(R.styleable.StatViewStyle_image, 0);

        array.recycle();
    }

    private void updateUI() {
        tvTitle.setText(mTitle);
        if (type == TYPE_ACTIVITY_VIEW || type == TYPE_SECTION_VIEW) {
            // Clearing with null keeps a previous icon from staying after setValue passes 0.
            if (imageResId != 0) {
                ivType.setImageResource(imageResId);
            } else {
                ivType.setImageDrawable(null);
            }
        }

        if (type != TYPE_SECTION_VIEW) {
            // Zero or negative values count as missing: "-" is shown, and the own value is drawn
            // in nonColor.
            if (standardValue <= 0) {
                tvStandard.setText("-");
            } else {
                tvStandard.setText(getValueString(standardValue));
            }

            if (mineValue <= 0) {
                tvMine.setText("-");
                tvMine.setTextColor(nonColor);
            } else {
                tvMine.setText(getValueString(mineValue));
                tvMine.setTextColor(getStatusColor(standardValue, mineValue));
            }
        } else {
            // style is set only in init and setAttribute, so hiding the label once is enough.
            if (style == STYLE_NONE) {
                tvExpend.setVisibility(GONE);
            }
        }
    }

    public StatView(Context context) {
        super(context);
        this.context = context;
        init(context);
        initView(context);
    }

    /**
     * The order matters: init sets defaults, setAttribute applies the XML attributes, and then
     * initView inflates by type and draws.
     */
    public StatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);

        setAttribute(attrs);
        initView(context);
    }

    public StatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    public void setValue(String title, float standard, float current) {
        mTitle = title;
        standardValue = standard;
        mineValue = current;

        updateUI();
    }

    /**
     * imageRes is drawn only for activity and section rows; sub rows store it without showing it.
     */
    public void setValue(String title, int imageRes, float standard, float current) {
        mTitle = title;
        imageResId = imageRes;
        standardValue = standard;
        mineValue = current;

        updateUI();
    }

    public void setValue(float standard, float current) {
        standardValue = standard;
        mineValue = current;

        updateUI();
    }
}
