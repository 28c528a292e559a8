package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import obvetra.application.evvolin.EvvoLinNewDailyStatFragment;
import obvetra.application.evvolin.R;

/**
 * One activity group of the daily statistics: a header with the type's icon and name, and a row
 * per sub item with its value and its difference from the day before. Collapsed it shows the
 * first row only, and tapping the header expands or collapses it. An invalid group is hidden.
 * Added rows show after notifyDataSetChanged.
 */
public class DailyStatView extends LinearLayout {
    private ImageView ivType;
    private TextView tvType;
    private ImageView ivExpand;
    private LinearLayout mSubItemContainer;

    private final ArrayList<String[]> mSubItems = new ArrayList<>();
    private boolean mIsValid = true;
    private boolean mIsExpanded = false;
    private EvvoLinNewDailyStatFragment.OnExpandChangeListener mOnExpandChangeListener;

    public DailyStatView(Context context) {
        super(context);
        initView(context);
    }

    public DailyStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DailyStatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ui_daily_stat_view, this, true);

        ivType = findViewById(R.id.ivType);
        tvType = findViewById(R.id.type);
        ivExpand = findViewById(R.id.ivExpand);
        mSubItemContainer = findViewById(R.id.layoutSubItems);

        findViewById(R.id.layoutHeader).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsExpanded = !mIsExpanded;
                if (mOnExpandChangeListener != null) {
                    mOnExpandChangeListener.onExpandChanged(mIsExpanded);
                } else {
                    notifyDataSetChanged();
                }
            }
        });
    }

    public void setOnExpandChangeListener(EvvoLinNewDailyStatFragment.OnExpandChangeListener listener) {
        mOnExpandChangeListener = listener;
    }

    /**
     * The activity type key, such as "sleep", with the name and icon to show for it. Only the name
     * and icon are shown.
     */
    public void setActivityType(String activityType, String title, int iconResId) {
        tvType.setText(title);
        if (iconResId != 0) {
            ivType.setImageResource(iconResId);
        } else {
            ivType.setImageDrawable(null);
        }
    }

    public void addSubItem(String title, String value, String diff) {
        mSubItems.add(new String[]{title, value, diff});
    }

    public void removeAllSubItems() {
        mSubItems.clear();
    }

    /**
     * False hides the whole group, for a type with no records on either day.
     */
    public void setValid(boolean valid) {
        mIsValid = valid;
    }

    /**
     * Rebuilds the rows from the sub items, the validity and the expanded state.
     */
    public void notifyDataSetChanged() {
        mSubItemContainer.removeAllViews();

        if (!mIsValid || mSubItems.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        int count = mIsExpanded ? mSubItems.size() : 1;
        for (int i = 0; i < count; i++) {
            String[] item = mSubItems.get(i);
            DailyStatSubItemView row = new DailyStatSubItemView(getContext());
            row.setValue(item[0], item[1], item[2]);
            mSubItemContainer.addView(row);
        }

        boolean expandable = mSubItems.size() > 1;
        ivExpand.setVisibility(expandable ? VISIBLE : INVISIBLE);
        ivExpand.setImageResource(mIsExpanded ? R.drawable.ic_expand_less_black_tint : R.drawable.ic_expand_more_black_tint);
    }
}
