/*
 * Shows a title and two values in a row and colours the second value by its sign. A leading "+"
 * uses the add colour, a leading "-" followed by more text uses the subtract colour, and anything
 * else uses the default. Colours and texts start from resource defaults, may be overridden by XML
 * attributes, and are pushed into the inflated TextViews by updateUI whenever a setter changes
 * them.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class DailyStatSubItemView extends LinearLayout {
    private TextView tvTitle;
    private TextView mtvFirst;
    private TextView mtvSecond;
    private String mFirstString;
    private String mSecondString;

    private int titleColor;
    private int defaultColor;
    private int addColor;
    private int subColor;
    private String mTitle;
    private Context context;

    public DailyStatSubItemView(Context context) {
        super(context);
        this.context = context;
        // The one-argument constructor has no attributes, so the defaults from init stay in
        // effect.
        init(context);
        initView(context);
    }

    public DailyStatSubItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    public DailyStatSubItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    /**
     * Must run before setAttribute and initView so every field has a value even when no attribute
     * set is given.
     */
    private void init(Context context) {
        mTitle = "";
        titleColor = context.getResources().getColor(R.color.textBlack);
        defaultColor = context.getResources().getColor(R.color.textGrey);
        addColor = context.getResources().getColor(R.color.md_blue_500);
        subColor = context.getResources().getColor(R.color.md_red_500);
        mFirstString = "";
        mSecondString = "";
    }

    private void setAttribute(AttributeSet attrs) {
        TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.DailyStatSubItemViewStyle);

        // getString yields null for attributes absent from the XML, so these texts may be null;
        // TextView shows null as empty and getStatusColor checks with TextUtils.isEmpty.
        mTitle = types.getString(R.styleable.DailyStatSubItemViewStyle_android_text);
        titleColor = types.getColor(R.styleable.DailyStatSubItemViewStyle_android_textColor, context.getResources().getColor(R.color.textBlack));
        defaultColor = types.getColor(R.styleable.DailyStatSubItemViewStyle_defaultColor, context.getResources().getColor(R.color.textGrey));
        addColor = types.getColor(R.styleable.DailyStatSubItemViewStyle_addColor, context.getResources().getColor(R.color.md_blue_500));
        subColor = types.getColor(R.styleable.DailyStatSubItemViewStyle_subColor, context.getResources().getColor(R.color.md_red_500));
        mFirstString = types.getString(R.styleable.DailyStatSubItemViewStyle_firstString);
        mSecondString = types.getString(R.styleable.DailyStatSubItemViewStyle_secondString);

        // Return the array
        types.recycle();
    }

    /**
     * Inflation comes after the attributes are read because updateUI immediately reads both the
     * views and the fields.
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_daily_stat_sub_item, this, true);

        tvTitle = findViewById(R.id.type);
        mtvFirst = findViewById(R.id.tvToday);
        mtvSecond = findViewById(R.id.tvYesterday);

        updateUI();
    }

    private void updateUI() {
        tvTitle.setText(mTitle);

        tvTitle.setTextColor(titleColor);

        mtvFirst.setText(mFirstString);
        // The first value shares the title colour; only the second is coloured by sign.
        mtvFirst.setTextColor(titleColor);

        mtvSecond.setText(mSecondString);
        mtvSecond.setTextColor(getStatusColor());
    }

    /**
     * Examples: "+3" and a lone "+" give addColor, "-2" gives subColor, and a lone "-", "0", null
     * or "" give defaultColor.
     */
    private int getStatusColor() {
        if (!TextUtils.isEmpty(mSecondString)) {
            if ('+' == mSecondString.charAt(0)) {
                return addColor;
            } else if ('-' == mSecondString.charAt(0) && mSecondString.length() > 1) {
                return subColor;
            }
        }
        return defaultColor;
    }

    public void setTitle(String title) {
        mTitle = title;
        updateUI();
    }

    /**
     * Replaces all three texts at once and redraws; null values are accepted.
     */
    public void setValue(String title, String first, String second) {
        mTitle = title;
        mFirstString = first;
        mSecondString = second;

        updateUI();
    }
}
