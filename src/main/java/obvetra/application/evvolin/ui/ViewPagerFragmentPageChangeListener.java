package obvetra.application.evvolin.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Page change listener that remembers the selected page. A subclass handles onPageSelected and
 * calls the super method last, so that getCurrentPage() still gives the page being left until then.
 */
public abstract class ViewPagerFragmentPageChangeListener implements ViewPager.OnPageChangeListener {
    private int mCurrentPage = 0;

    public int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
