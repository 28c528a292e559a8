/*
 * Hosts the growth chart screen with four tabs: height, weight, head size and obesity. Each tab is
 * a GrowthStatChartFragment built from its position and the shared tab-name array, paged in a view
 * pager that a sliding tab strip drives. onCreate builds the tab names before the adapter, opens
 * the tab saved in settings, and shows a toast when the current baby's gender is "U".
 * refreshViewPager re-attaches the adapter while keeping the selected tab, and onDestroy detaches
 * the pager and the tab strip.
 */
package obvetra.application.evvolin;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.NonSwipeableViewPager;
import obvetra.application.evvolin.ui.SlidingTabLayout;

public class GrowthStatChartActivity extends BaseActivity {
	private final String TAG = "GrowthStatChartActivity";
	public static final String PREF_KEY_SELECTED_GROWTH_DATABASE_TABLE_NAME = "prefKeySelectedGrowthDatabase";
	
	private Toolbar mToolbar;
	private String[] mTabTypes;
	
	NonSwipeableViewPager mViewPager = null;
	MyViewPagerAdapter mViewPagerAdapter = null;
	SlidingTabLayout mSlidingTabLayout;

	private void refreshToolbarTitle() {
		String title;
		title = getString(R.string.growth_chart);

		mToolbar.setTitle(title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflateContents(R.layout.growth_stat_chart_activity);
		setAdsContainer(R.id.ads);
		
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// Obtain string array of tab names.
        mTabTypes = new String[] {
        		getString(R.string.height),
        		getString(R.string.weight),
        		getString(R.string.head_size),
        		getString(R.string.obesity)
        };
		
		// mTabTypes must already be set here, because getCount and getPageTitle read it as soon as
		// the pager uses the adapter.
		mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// The index stored in settings is used as it is, to pick one of the tab positions.
		mViewPager.setCurrentItem(SettingsUtil.getInstance().getFirstTabForGrowthChartInt());
		
		mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
		
		BabyListItem currentItem = BabyListManager.getInstance().getCurrentBabyListItem();
		if (currentItem != null) {
			// A gender of "U" makes the screen show a toast saying boy data is used because no sex
			// is set.
			if ("U".equals(currentItem.getBabyProfileResult().getGender())){
				Util.showToast(this, getString(R.string.boy_data_is_used_because_sex_is_not_set));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the adapter from the pager and the pager from the tab strip before calling super.
		mViewPagerAdapter = null;
		mViewPager.setAdapter(null);
		mViewPager = null;
		mSlidingTabLayout.setViewPager(null);
		mSlidingTabLayout = null;
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		refreshToolbarTitle();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
	}

    public void refreshViewPager() {
    	refreshToolbarTitle();

        // The tab index is saved before the same adapter is re-attached and restored afterward, so
        // the pager repopulates while the user stays on the same tab.
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setCurrentItem(currentItem);
	}

	private class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mTabTypes.length;
		}

		@Override
		public Fragment getItem(int position) {
            // Each page gets its own position plus the full tab-name array.
            return GrowthStatChartFragment.newInstance(position, mTabTypes);
		}

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTypes[position];
        }
	}

	/**
	 * Reports growth_chart as this screen's navigation item id to the base activity.
	 */
	@Override
	protected int getCurrentNavItemID() {
		return R.id.growth_chart;
	}
}
