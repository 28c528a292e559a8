/*
 * Shows growth information for one month of age, starting from a day count from the intent, with
 * previous and next buttons that step the month within 0 to 23. The day count is passed through
 * SettingsUtil, turned into months by dividing by 30.4, and capped at 23 for display. When the
 * month changes, the label is rewritten and the adapter is notified; because it reports
 * POSITION_NONE, its single page is rebuilt through EvvoLinDaysFragment.newInstance with the new
 * month. Scroll callbacks from the page slide the header up by an offset kept between 0 and the
 * toolbar height, and when scrolling stops it is animated fully shown or fully hidden.
 */
package obvetra.application.evvolin;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import obvetra.application.evvolin.babytimescrollview.ObservableScrollViewCallbacks;
import obvetra.application.evvolin.babytimescrollview.ToolbarStateCallbacks;
import obvetra.application.evvolin.ui.SlidingTabLayout;

public class EvvoLinGrowthInfoActivity extends BaseActivity implements ObservableScrollViewCallbacks, ToolbarStateCallbacks {

    private final String TAG = "GrowthInfoActivity";

    private static final int GROWTH_INFO_MONTH_START = 0;
    private static final int GROWTH_INFO_MONTH_END = 23;//24개월(인덱스 0~23개월까지)

    SlidingTabLayout mSlidingTabLayout;
    ViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;
    private Toolbar mToolbar;
    private View mHeader;
    private int mToolbarHeight;
    private int mHeaderHeight;
    /**
     * Pixels the header is shifted up, kept in 0..mToolbarHeight; 0 means fully shown.
     */
    private int mToolbarOffset = 0;
    private boolean mIsToolbarVisible = true;
    /**
     * Holds the latest scrollY, not a sum of deltas.
     */
    private int mTotalScrolledDistance;

    float mWeight;
    int mDays;
    /**
     * Month of age before capping; mCurrMonth is the month on screen and the one the buttons
     * change.
     */
    int mMonth;
    int mCurrMonth;

    private ImageButton mIbPrev;
    private ImageButton mIbNext;
    private TextView mTvDays;


    private View.OnClickListener onNav = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The old month is kept so a press at a bound (prev at 0, next at 23) changes nothing
            // and triggers no refresh.
            int last = mCurrMonth;
            switch (v.getId()) {
                case R.id.ibPrev:
                    if (mCurrMonth > GROWTH_INFO_MONTH_START) {
                        mCurrMonth--;
                    }
                    break;
                case R.id.ibNext:
                    if (mCurrMonth < GROWTH_INFO_MONTH_END) {
                        mCurrMonth++;
                    }
                    break;
            }
            if (last != mCurrMonth) {
                // The label shows the month and the next one, e.g. month 5 gives 5 and 6.
                mTvDays.setText(String.format(getString(R.string.from_n_month_to_next_month), mCurrMonth, mCurrMonth + 1));
                mViewPagerAdapter.notifyDataSetChanged();

                setNavButtonEnabled();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.evvolin_growth_info);
        setAdsContainer(R.id.ads);

        // Must run before getInstance below.
        SettingsUtil.initializeInstance(this);

        // Defaults to 1 when the extra is missing; negative values become 0 before SettingsUtil
        // adjusts them.
        mDays = getIntent().getIntExtra("days", 1);
        if (mDays < 0) {
            mDays = 0;
        }


        mDays = SettingsUtil.getInstance().getGrowthDayForUI(mDays);


        // Example: 100 days gives 100 / 30.4 = 3.29, truncated to 3; 800 days gives 26, which the
        // next check caps to 23.
        mMonth = getMonthFromDays(mDays);

        if(mMonth > GROWTH_INFO_MONTH_END){
            mCurrMonth = GROWTH_INFO_MONTH_END;
        }else{
            mCurrMonth = mMonth;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mHeader = findViewById(R.id.growth_info_header);
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize});
        // Read from the theme's actionBarSize; 0 if the attribute has no dimension.
        mToolbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // The full header height, toolbar plus expanded area, is handed to each page fragment.
        mHeaderHeight = mToolbarHeight
                + (int) getResources().getDimension(R.dimen.growth_info_toolbar_expand_height);

        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mViewPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setViewPager(mViewPager);
        // With a single page the tab strip is wired up but not shown.
        mSlidingTabLayout.setVisibility(View.GONE);

        mTvDays = (TextView) findViewById(R.id.tvDays);
        mTvDays.setText(String.format(getString(R.string.from_n_month_to_next_month), mCurrMonth, mCurrMonth + 1));

        mIbPrev = (ImageButton) findViewById(R.id.ibPrev);
        mIbPrev.setOnClickListener(onNav);
        mIbNext = (ImageButton) findViewById(R.id.ibNext);
        mIbNext.setOnClickListener(onNav);

        // The borderless touch background is only applied on Lollipop and later.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            getTheme()
                    .resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            int resourceId = outValue.resourceId;
            mIbPrev.setBackgroundResource(resourceId);
            mIbNext.setBackgroundResource(resourceId);
        }

        // Sets the initial button states for the starting month, for example prev disabled when it
        // is 0.
        setNavButtonEnabled();
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The title uses the adjusted day count, not the month being viewed.
        String title = String.format(getString(R.string.n_th_day_and_period), mDays);
        mToolbar.setTitle(title);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    public void onScrollChanged(int scrollY, int deltaY) {
        // The offset grows only while the header can still move that way: scrolling down while not
        // fully hidden, or up while not fully shown. Example: height 56, offset 50, deltaY 10
        // gives 60, clipped to 56, and the header moves to -56.
        if (mToolbarOffset < mToolbarHeight && deltaY > 0 || mToolbarOffset > 0 && deltaY < 0) {
            mToolbarOffset += deltaY;
        }
        mTotalScrolledDistance = scrollY;
        clipToolbarOffset();
        ViewHelper.setTranslationY(mHeader, -mToolbarOffset);
    }

    @Override
    public void onStopScroll() {
        // Near the top of the content the header is always shown. Otherwise the rule depends on
        // the state after the last snap: a visible header hides once more than
        // TOOLBAR_HIDE_THRESHOLD of it is covered, and a hidden one shows once more than
        // TOOLBAR_SHOW_THRESHOLD of it is revealed.
        if (mTotalScrolledDistance < mToolbarHeight) {
            showToolbar();
        } else {

            if (mIsToolbarVisible) {
                if (mToolbarOffset > Constant.TOOLBAR_HIDE_THRESHOLD) {
                    hideToolbar();
                } else {
                    showToolbar();
                }
            } else {
                if (mToolbarHeight - mToolbarOffset > Constant.TOOLBAR_SHOW_THRESHOLD) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        }
    }

    @Override
    public boolean isToolbarHidden() {

        // Reads the header's current translation, so during an animation it reports where the
        // header actually is.
        return ViewHelper.getTranslationY(mHeader) <= -mToolbarHeight;
    }

    private void hideToolbar() {
        if (mToolbarOffset < mToolbarHeight) {
            // A running animation is cancelled first so two animations don't move the header at
            // once. The offset jumps to its final value while the animation is still running.
            ViewPropertyAnimator.animate(mHeader).cancel();
            ViewPropertyAnimator.animate(mHeader).translationY(-mToolbarHeight)
                    .setInterpolator(new AccelerateInterpolator(2)).start();

            mToolbarOffset = mToolbarHeight;
        }
        mIsToolbarVisible = false;
    }

    private void showToolbar() {
        // Already at 0 means no animation is started, but the visible flag is still set.
        if (mToolbarOffset > 0) {
            ViewPropertyAnimator.animate(mHeader).cancel();
            ViewPropertyAnimator.animate(mHeader).translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2)).start();

            mToolbarOffset = 0;
        }

        mIsToolbarVisible = true;
    }

    private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0) {
            mToolbarOffset = 0;
        }
    }

    /**
     * Holds one tab; getItem ignores its position and builds the page from the current month.
     */
    private class MyViewPagerAdapter extends
            SlidingTabLayout.SlidingTabPagerAdapter {
        private int TAB_TITLE_RES_IDS[] = new int[] {
                R.string.growth_info
        };

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TAB_TITLE_RES_IDS.length;
        }

        @Override
        public Fragment getItem(int position) {
            return EvvoLinDaysFragment.newInstance( mCurrMonth, mToolbarHeight, mHeaderHeight);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLE_RES_IDS[position]);

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager its existing page is stale, so
            // notifyDataSetChanged makes it ask getItem for a page with the new month.
            return POSITION_NONE;
        }
    }

    /**
     * 월령값(생일로부터 날짜) 구함
     * @param days 생일로부터 날짜
     */
    private int getMonthFromDays(int days){
        // Float division truncated toward zero, so 30 days gives 0 and 31 gives 1; anything
        // negative becomes 0.
        int result = (int) (days / 30.4f);
        if(result < 0){
            result = 0;
        }
        return result;
    }


    private void setNavButtonEnabled() {
        // Start and end differ, so at most one button is disabled at a time and both are enabled
        // in between.
        if (mCurrMonth == GROWTH_INFO_MONTH_START) {
            Util.setImageButtonEnabled(this, false, mIbPrev, R.drawable.ic_prev_circle_white);
            Util.setImageButtonEnabled(this, true, mIbNext, R.drawable.ic_next_circle_white);
        } else if (mCurrMonth == GROWTH_INFO_MONTH_END) {
            Util.setImageButtonEnabled(this, true, mIbPrev, R.drawable.ic_prev_circle_white);
            Util.setImageButtonEnabled(this, false, mIbNext, R.drawable.ic_next_circle_white);
        } else {
            Util.setImageButtonEnabled(this, true, mIbPrev, R.drawable.ic_prev_circle_white);
            Util.setImageButtonEnabled(this, true, mIbNext, R.drawable.ic_next_circle_white);
        }

    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.growth_info;
    }

}
