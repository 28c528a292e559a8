/*
 * Shows one mother-milk statistic row with a title, a standard volume, the user's volume and a
 * settings button. The constructors load the four status colours and zero values in init, read the
 * title from XML attributes when given, then inflate and draw. setValue stores new values and
 * redraws through updateUI. updateUI formats volumes with UnitUtils and colours the user's value
 * by its ratio to the standard. Settings clicks are forwarded to an optional listener.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;

public class MotherMilkStatView extends LinearLayout {
    public interface OnSettingClickListener {
        void onSetting();
    }

    private int     nonColor;
    private int     goodColor;
    private int     cautionColor;
    private int     attentionColor;
    private String  mTitle;
    /**
     * Values at or below zero are shown as "-".
     */
    private float   standardValue;
    private float   mineValue;

    private OnSettingClickListener mListener;

    private TextView    tvTitle;
    private TextView    tvStandard;
    private TextView    tvMine;
    private ImageButton ibSetting;

    /**
     * Starts at 0, so the first click passes once elapsedRealtime, which counts milliseconds since
     * boot, is past 1000.
     */
    private long mLastClickTime = 0;

    private Context context;

    /**
     * With standard 100, goodC is 90 and attentionC is 80. A current of 95 gives goodColor, 85
     * gives attentionColor, and 80 or less gives cautionColor because the comparisons are strict.
     * A standard of zero or less always gives goodColor.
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

    /**
     * Wraps the formatted volume and the user's chosen unit in parentheses.
     */
    private String getValueString(float value) {
        String ret;
        String unit = UnitUtils.getVolumeUnit(context);

        ret = "(" + UnitUtils.getStringOfValueOfVolume(value) + unit + ")";

        return ret;
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's views children of this view, so the findViewById
        // calls below find them directly.
        inflater.inflate(R.layout.ui_stat_mothermilk_item, this, true);

        tvTitle = findViewById(R.id.type);
        tvStandard = findViewById(R.id.infoStandard);
        tvMine = findViewById(R.id.infoMine);
        ibSetting = findViewById(R.id.ibSetting);

        ibSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore repeated clicks within one second
                long now = SystemClock.elapsedRealtime();
                if ( now - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = now;

                // The null check lets the view work without a listener; a click then only updates
                // the debounce time.
                if (mListener != null) {
                    mListener.onSetting();
                }
            }
        });

        updateUI();
    }

    private void init(Context context) {
        mTitle = "";

        nonColor = context.getResources().getColor(R.color.textGrey);
        goodColor = context.getResources().getColor(R.color.hungry_status_2_text);
        attentionColor = context.getResources().getColor(R.color.hungry_status_3_text);
        cautionColor = context.getResources().getColor(R.color.hungry_status_4_text);

        standardValue = 0;
        mineValue = 0;
    }

    private void setAttribute(AttributeSet attrs) {
        // Only the title is read from StatViewStyle here, and the array is recycled once the value
        // is copied.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.StatViewStyle);
        mTitle = array.getString(R.styleable.StatViewStyle_statTitle);

        array.recycle();
    }

    private void updateUI() {
        tvTitle.setText(mTitle);

        // A missing standard or own value shows "-" without a unit, and a missing own value is
        // drawn in nonColor instead of a status colour.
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
    }

    public MotherMilkStatView(Context context) {
        super(context);
        this.context = context;
        init(context);
        initView(context);
    }

    /**
     * init runs before setAttribute so the XML title overrides the empty default. Both run before
     * initView, whose updateUI draws mTitle.
     */
    public MotherMilkStatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);

        setAttribute(attrs);
        initView(context);
    }

    public MotherMilkStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    public void setOnSettingListener(OnSettingClickListener listener) {
        mListener = listener;
    }

    /**
     * Only stores the title; it appears on screen at the next setValue call, which runs updateUI.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setValue(String title, float standard, float current) {
        mTitle = title;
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
