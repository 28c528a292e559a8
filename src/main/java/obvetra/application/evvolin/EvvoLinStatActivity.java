package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.ui.SlidingTabLayout;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.ViewPagerFragmentPageChangeListener;

/**
 * Statistics in tabs: the daily summary, the feeding chart and a trend chart per activity type,
 * in the order and selection of the stat tab setting. The setting button at the end of the tabs
 * opens that setting, and the tabs are rebuilt from what it saves. The first tab is the one shown
 * on opening.
 */
public class EvvoLinStatActivity extends BaseActivity {
    private static final String TAG = "StatActivity";

    private static final int REQUEST_CODE_STAT_TAB_ORDER = 301;

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private MyViewPagerAdapter mViewPagerAdapter;

    /**
     * One page per stat button. A daily stat or total feeding button gets its own fragment, and
     * any other button the trend chart of its activity type.
     */
    private class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {
        private final ArrayList<DailyItemButtons.DailyItemButton> mButtons = new ArrayList<>();

        MyViewPagerAdapter(FragmentManager fragmentManager, ArrayList<DailyItemButtons.DailyItemButton> buttons) {
            super(fragmentManager);
            for (DailyItemButtons.DailyItemButton button : buttons) {
                mButtons.add(button);
                addTitle(getString(button.resTitle));
            }
        }

        @Override
        public Fragment getItem(int position) {
            DailyItemButtons.DailyItemButton button = mButtons.get(position);
            switch (button.buttonId) {
                case DailyItemButtons.BUTTON_ID_DAILY_STAT:
                    return EvvoLinNewDailyStatFragment.newInstance();
                case DailyItemButtons.BUTTON_ID_TOTAL_FEEDING:
                    return EvvoLinFeedingStatChartFragment.newInstance();
                default:
                    return EvvoLinNewStatChartFragment.newInstance(button.activityType);
            }
        }

        @Override
        public int getCount() {
            return mButtons.size();
        }
    }

    /**
     * Resumes the selected page and pauses the page being left, so that only the visible page
     * loads its data.
     */
    private class StatPageChangeListener extends ViewPagerFragmentPageChangeListener {
        private final MyViewPagerAdapter mAdapter;

        StatPageChangeListener(MyViewPagerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onPageSelected(int newPosition) {
            ViewPagerFragmentLifeCycle selectedFragment =
                    (ViewPagerFragmentLifeCycle) mAdapter.getPageFragment(newPosition);
            if (selectedFragment != null) {
                selectedFragment.onResumeFragment();
            }

            if (newPosition != getCurrentPage()) {
                ViewPagerFragmentLifeCycle previousFragment =
                        (ViewPagerFragmentLifeCycle) mAdapter.getPageFragment(getCurrentPage());
                if (previousFragment != null) {
                    previousFragment.onPauseFragment();
                }
            }
            // Last, because the pause above reads getCurrentPage() as the page being left.
            super.onPageSelected(newPosition);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.evvolin_stat_activity);

        setAdsContainer(R.id.ads);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(false);

        ImageButton ibTabSetting = (ImageButton) findViewById(R.id.ibStatTabSetting);
        ibTabSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendGAEvent(TAG, "Click Button", "Stat Tab Setting");
                startActivityForResult(DailyItemReorderActivity.getIntentForStatTabOrder(EvvoLinStatActivity.this),
                        REQUEST_CODE_STAT_TAB_ORDER);
            }
        });

        initTabs();
    }

    /**
     * Builds the pages from the saved stat tab order. Without a valid saved order the default one
     * is saved first. The setting button that the order ends with is the button beside the tabs.
     */
    private void initTabs() {
        DailyItemButtons.migrateOrderedButtonsForStat(getApplicationContext());
        ArrayList<DailyItemButtons.DailyItemButton> orderedButtons =
                DailyItemButtons.getOrderedButtonsForStatTab(getApplicationContext());

        ArrayList<DailyItemButtons.DailyItemButton> pageButtons = new ArrayList<>();
        if (orderedButtons != null) {
            for (DailyItemButtons.DailyItemButton button : orderedButtons) {
                if (button.buttonId != DailyItemButtons.SPECIAL_BUTTON_ID_SETTING) {
                    pageButtons.add(button);
                }
            }
        }

        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), pageButtons);
        mViewPager.setAdapter(mViewPagerAdapter);

        mSlidingTabLayout.setOnPageChangeListener(new StatPageChangeListener(mViewPagerAdapter));
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_STAT_TAB_ORDER && resultCode == RESULT_OK) {
            initTabs();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mToolbar.setTitle(getString(R.string.statistics));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    protected void onDestroy() {
        // The pager and tab layout are detached from the adapter before their references are
        // dropped.
        mViewPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;

        mSlidingTabLayout.setViewPager(null);
        mSlidingTabLayout = null;

        super.onDestroy();
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.statistics;
    }

    /**
     * Creates a new Intent to open this activity
     */
    public static Intent getIntent(Activity sourceActivity) {
        Intent intent = new Intent(sourceActivity, EvvoLinStatActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT brings a running instance forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
