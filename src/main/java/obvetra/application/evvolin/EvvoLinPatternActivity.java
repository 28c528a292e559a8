/*
 * Shows three pattern pages (24-hour, weekly, timeline) in a ViewPager driven by a
 * SlidingTabLayout, above a horizontal row of daily item toggle buttons. A tap or long press on a
 * button changes PatternHelper state for the current pattern type. The change is then pushed to
 * each fragment held by the pager adapter through PatternDailyItemListener. Tab changes call
 * onResumeFragment and onPauseFragment on the page fragments. The open tab is saved to shared
 * preferences in onPause and restored shortly after onResume. On first use, a touch-blocking layer
 * and two chained tooltips must be dismissed in order before the buttons become usable.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import obvetra.application.evvolin.adapter.DailyItemPatternAdapter;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.SlidingTabLayout;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.ViewPagerFragmentPageChangeListener;

/**
 * Screen that combines the pattern pager and the toggle button row. It owns the adapters and
 * routes button changes to both PatternHelper and the page fragments.
 */
public class EvvoLinPatternActivity extends BaseActivity {

    /**
     * Every fragment the pager adapter stores must implement this interface, because
     * notifyChangedPatternButtons casts each stored fragment to it without a type check.
     */
    public interface PatternDailyItemListener {
        /**
         * This is called when Daily Item Button one of pattern is enabled or disabled.
         *
         * @param buttonId
         * @param enabled  true if button is enabled, false if button is disabled.
         */
        void onToggleDailyItemButton(int buttonId, boolean enabled);

        /**
         * This is called when Daily Item Button configuration is changed.
         */
        void onChangedPatternDailyItemButtons();
    }

    private static final String TAG = "PatternActivity";

    /**
     * Key under which the last viewed tab index is stored in the "evvolin_pref" preferences file.
     */
    private static final String PREF_KEY_LAST_USED_TAB = "patternLastViewTab";

    /**
     * The two tooltip ids differ so the long-click tip and the sync tip are separate Tooltip
     * instances.
     */
    private static final int TOOLTIP_ID_LONG_CLICK = 102;
    private static final int TOOLTIP_ID_SYNC = 103;

    ViewGroup mRootLayout = null;

    // pager
    ViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;
    SlidingTabLayout mSlidingTabLayout;

    PatternHelper mPatternHelper;

    /**
     * When true, the next onPageSelected(0) returns early without resuming or pausing any
     * fragment, and the flag is then cleared. onResume sets it only on the first resume when a
     * non-zero tab is being restored, and clears it when falling back to tab 0.
     */
    private boolean mIgnoreCallingOnResumeFragmentForPage0 = true;
    /**
     * Set to false at the end of the first onResume, so later resumes never re-arm the page-0 skip
     * flag.
     */
    private boolean mIsFirstResume = true;

    // DailyItem
    private RecyclerView mDailyItemRecyclerView;
    private DailyItemPatternAdapter mDailyItemAdapter;

    private Toolbar mToolbar;

    /**
     * Fixed page positions. The same index serves as the pager position, the tab title slot and
     * the pattern type handed to the button adapter.
     */
    private static class IndexOfPattern {
        static final int DAILY = 0;
        static final int WEEKLY = 1;
        static final int TIMELINE = 2;
        /**
         * Page count, also the exclusive upper bound for a restored tab index.
         */
        static final int MAX_INDEX = 3;

        /**
         * Maps a page index to its localized title resource. Only indexes 0 to 2 have a resource
         * assigned.
         */
        static String getStringOfIndex(Context context, int index) {
            int resId = 0;
            switch (index) {
                case DAILY:
                    resId = R.string.pattern_of_24h;
                    break;
                case WEEKLY:
                    resId = R.string.pattern_of_week;
                    break;
                case TIMELINE:
                    resId = R.string.pattern_of_timeline;
                    break;
                default:
                    break;
            }
            return context.getString(resId);
        }
    }

    /**
     * Pager adapter with one fragment per IndexOfPattern slot. Titles and the fragment cache live
     * in SlidingTabPagerAdapter.
     */
    private class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Titles are added in index order, so title i belongs to page i.
            for (int i = 0; i < IndexOfPattern.MAX_INDEX; i++) {
                String pageTitle = IndexOfPattern.getStringOfIndex(getApplicationContext(), i);
                switch (i) {
                    case IndexOfPattern.DAILY:
                        addTitle(pageTitle);
                        break;
                    case IndexOfPattern.WEEKLY:
                        addTitle(pageTitle);
                        break;
                    case IndexOfPattern.TIMELINE:
                        addTitle(pageTitle);
                        break;
                }
            }
        }

        /**
         * Builds a new fragment for a page position. Positions outside 0 to 2 yield null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case IndexOfPattern.DAILY:
                    fragment = EvvoLinNewTimePieFragment.newInstance();
                    break;
                case IndexOfPattern.WEEKLY:
                    fragment = EvvoLinWeekTimeFragment.newInstance();
                    break;
                case IndexOfPattern.TIMELINE:
                    fragment = EvvoLinIntervalFragment.newInstance();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return IndexOfPattern.MAX_INDEX;
        }

        /**
         * Tells every stored, non-null page fragment that the button configuration changed, so
         * each page can redraw with the current enabled set.
         */
        public void notifyChangedPatternButtons() {
            if (fragments != null) {
                Iterator<Integer> iterator = fragments.keySet().iterator();
                while (iterator.hasNext()) {
                    PatternDailyItemListener fragment = (PatternDailyItemListener) fragments.get(iterator.next());
                    if (fragment != null) {
                        fragment.onChangedPatternDailyItemButtons();
                    }
                }
            }
        }
    }

    /**
     * Drives the custom resume/pause calls for page fragments, because ViewPager keeps offscreen
     * pages alive and the normal lifecycle does not track which page is visible.
     */
    public ViewPagerFragmentPageChangeListener mViewPagerListener = new ViewPagerFragmentPageChangeListener() {
        @Override
        public void onPageSelected(int newPosition) {
            // Ignore the first selection of page 0 once, as flagged in onResume().
            if (newPosition == 0 && mIgnoreCallingOnResumeFragmentForPage0) {
                mIgnoreCallingOnResumeFragmentForPage0 = false;
                return;
            }

            // getPageFragment can return null for a page that has not been created yet. That case
            // is reported to Firebase Analytics as a "NullCheck2" event instead of being
            // dereferenced.
            ViewPagerFragmentLifeCycle selectedFragment =
                    (ViewPagerFragmentLifeCycle) mViewPagerAdapter.getPageFragment(newPosition);
            if (selectedFragment != null) {
                selectedFragment.onResumeFragment();
            } else {
                Bundle params = new Bundle();
                params.putString("where", "fragmentToShow = null at onPageSelected of PatternActivity");
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("NullCheck2", params);
            }

            // getCurrentPage is read before the super call at the end, so the page being left can
            // be paused. Reselecting the same page pauses nothing.
            if (newPosition != getCurrentPage()) {
                // Call onPauseFragment() only when new page is different from current.
                ViewPagerFragmentLifeCycle previousFragment =
                        (ViewPagerFragmentLifeCycle) mViewPagerAdapter.getPageFragment(getCurrentPage());
                if (previousFragment != null) {
                    previousFragment.onPauseFragment();
                } else {
                }
            }
            super.onPageSelected(newPosition);
        }
    };

    /**
     * Asks the shared database helper to create the database. With false, onResume passes no
     * request to force creation.
     */
    private void createDB(boolean useForceCreation) {
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());
        dbHelper.createDatabase(useForceCreation);
    }

    /**
     * Views are looked up only after the layout is inflated, and initTypeButtons runs last because
     * it needs the adapter and pager already built.
     */
    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        inflateContents(R.layout.evvolin_pattern);

        setAdsContainer(R.id.ads);

        mPatternHelper = PatternHelper.getInstance(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Pattern data cached in the sync manager is cleared each time the screen is created.
        ActivityRecordSyncManager.getInstance().clearPatternData();

        mRootLayout = (ViewGroup) findViewById(R.id.rootView);

        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Enable preloading.
        mViewPager.setOffscreenPageLimit(2);
        // With three pages and an offscreen limit of 2, every page lies within range of whichever
        // page is shown (from page 0, pages 1 and 2 are both within 2). All three fragments are
        // therefore kept, and notifyChangedPatternButtons can reach each of them.
        mViewPager.setAdapter(mViewPagerAdapter);

        // Give the SlidingTabLayout the ViewPager
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(true);

        mSlidingTabLayout.setViewPager(mViewPager);
        // Page changes are observed through the tab layout, which is bound to the pager just
        // before.
        mSlidingTabLayout.setOnPageChangeListener(mViewPagerListener);

        initTypeButtons();
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter and detaches the pager and tabs so they hold no references after
        // destruction. The delayed tab restore in onResume checks mViewPager for null for this
        // reason.
        mViewPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;

        mSlidingTabLayout.setViewPager(null);
        mSlidingTabLayout = null;

        super.onDestroy();
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.pattern;
    }

    /**
     * Shows the "no daily buttons selected" message only when PatternHelper reports none checked
     * for the adapter's current pattern type. It relies on mDailyItemAdapter having been set by
     * initTypeButtons in onCreate.
     */
    private void updateEmptyViewStates() {
        TextView tvEmptyMessage = (TextView) findViewById(R.id.tvErrorNotSelectedDailyButtons);

        if ((mPatternHelper == null) || (tvEmptyMessage == null)) {
            return;
        }

        tvEmptyMessage.setVisibility((mPatternHelper.isNoneChecked(mDailyItemAdapter.getCurrentPatternType()) ? View.VISIBLE : View.GONE));
    }

    /**
     * Builds the toggle button row from the ordered button list, copied into a new list that the
     * adapter works on.
     */
    private void initTypeButtons() {
        final ArrayList<DailyItemButtons.DailyItemButton> indexedList = DailyItemButtons.getOrderedButtonsForPattern(this.getApplicationContext());
        ArrayList<DailyItemButtons.DailyItemButton> list = new ArrayList<>();
        list.addAll(indexedList);

        mDailyItemRecyclerView = (RecyclerView) findViewById(R.id.recycler_daily_item);
        mDailyItemRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false));

        mDailyItemAdapter = new DailyItemPatternAdapter(this.getApplicationContext(), list,
                R.layout.daily_item_toggle_style_white);

        // A tap on the link button only switches whether pattern types share one button set, and
        // shows a toast. Any other button toggles its enabled state for the current pattern type,
        // then notifies PatternHelper and every page fragment. Both paths refresh the row and the
        // empty message.
        mDailyItemAdapter.setOnItemClickLIstener(new DailyItemPatternAdapter.OnItemClickLIstener() {
            @Override
            public void onItemClick(View view, DailyItemButtons.DailyItemButton button) {
                if (button.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK) {
                    mPatternHelper.toggleLinkOtherPatternType(mDailyItemAdapter.getCurrentPatternType());

                    if (mPatternHelper.isLinkOtherPatternType()) {
                        // sync
                        Util.showToast(EvvoLinPatternActivity.this, EvvoLinPatternActivity.this.getString(R.string.tr_pattern_toggleButtonsSynced));
                    } else {
                        // separated
                        Util.showToast(EvvoLinPatternActivity.this, EvvoLinPatternActivity.this.getString(R.string.tr_pattern_toggleButtonsNotSynced));
                    }
                } else {
                    mPatternHelper.toggleEnabled(mDailyItemAdapter.getCurrentPatternType(), button.buttonId);
                    mPatternHelper.notifyDatasetChanged();
                    mViewPagerAdapter.notifyChangedPatternButtons();
                }

                mDailyItemAdapter.notifyDataSetChanged();

                updateEmptyViewStates();
            }

            // A long press acts as a solo switch. For example, with buttons A, B and C and only B
            // enabled, long-pressing B enables all three, while long-pressing A leaves only A
            // enabled. The pages, the row and the empty message are then refreshed.
            @Override
            public boolean onLongItemClick(View view, DailyItemButtons.DailyItemButton button) {
                if (mPatternHelper.isAllDisabledExceptMe(mDailyItemAdapter.getList(),
                        mDailyItemAdapter.getCurrentPatternType(),
                        button.buttonId)) {
                    // All disabled except me -> Enable all
                    mPatternHelper.setAllEnabled(mDailyItemAdapter.getList(), mDailyItemAdapter.getCurrentPatternType());
                } else {
                    // Disable all except me
                    mPatternHelper.setAllDiabledExceptMe(mDailyItemAdapter.getList(), mDailyItemAdapter.getCurrentPatternType(),
                            button.buttonId);
                }

                mViewPagerAdapter.notifyChangedPatternButtons();

                mDailyItemAdapter.notifyDataSetChanged();

                updateEmptyViewStates();
                return true;
            }

        });

        mDailyItemRecyclerView.setAdapter(mDailyItemAdapter);
        // The listener waits for the first layout so the recycler's bounds and the tooltip anchors
        // are measured before they are used.
        final ViewTreeObserver viewTreeObserver = mDailyItemRecyclerView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // On API 29 and above, the recycler's bounds are set as a system gesture
                    // exclusion area, so horizontal swipes on the buttons are not taken as back
                    // gestures.
                    if (Build.VERSION.SDK_INT >= 29) {
                        // Keep system gestures from interfering with horizontal scrolling of the buttons.
                        final Rect rect = new Rect();
                        final List<Rect> exclusionRects = Collections.singletonList(rect);

                        rect.set(mDailyItemRecyclerView.getLeft(), mDailyItemRecyclerView.getTop(), mDailyItemRecyclerView.getRight(), mDailyItemRecyclerView.getBottom());

                        mDailyItemRecyclerView.setSystemGestureExclusionRects(exclusionRects);
                    }

                    // The first-use tooltip is shown only after layout, so it can attach to a
                    // measured anchor.
                    if (mPatternHelper.isNeedInfoView()) {
                        showTooltipLongClick();
                    }

                    // Run only once.
                    mDailyItemRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Lock toggle buttons until user read the info View.
        if (mPatternHelper.isNeedInfoView()) {
            final ViewGroup vTouchBlock = findViewById(R.id.touchBlockingLayer);
            vTouchBlock.setVisibility(View.VISIBLE);

            mDailyItemRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Saves the visible tab for the next onResume, then closes the readable database if it is
     * open. onResume calls createDB again before any page is restored.
     */
    @Override
    protected void onPause() {
        setLastUsedTabId(mViewPager.getCurrentItem());

        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDb();
        if (db != null) {
            if (db.isOpen())
                db.close();
        }
        super.onPause();
    }

    /**
     * Title and navigation icon are applied after onCreate, once the support action bar set in
     * onCreate exists.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // displays toolbar content
        mToolbar.setTitle(getString(R.string.pattern_and_interval));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    /**
     * Sets the button adapter's pattern type to the page position (0 daily, 1 weekly, 2 timeline),
     * so the row shows that type's enabled states. PatternHelper and the empty message are then
     * refreshed.
     */
    public void onPatternTypeChanged(int position) {
        if (mDailyItemAdapter != null) {
            mDailyItemAdapter.setCurrentPatternType(position);
            mDailyItemAdapter.notifyDataSetChanged();
        }

        if (mPatternHelper != null)
            mPatternHelper.notifyDatasetChanged();
        updateEmptyViewStates();
    }

    /**
     * Returns 0 when no tab has been saved.
     */
    private int getLastUsedTabId() {
        SharedPreferences preferences = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        int tabId = preferences.getInt(PREF_KEY_LAST_USED_TAB, 0);
        return tabId;
    }

    private void setLastUsedTabId(int tabId) {
        SharedPreferences preferences = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        preferences.edit().putInt(PREF_KEY_LAST_USED_TAB, tabId).apply();
    }

    /**
     * With a saved tab of 2 and a count of 3, the check 0 < 2 < 3 passes and tab 2 is restored,
     * with the page-0 skip armed on the first resume only. A saved value of 0, or an out-of-range
     * value such as 5, falls back to tab 0 and disarms the skip.
     */
    @Override
    protected void onResume() {
        super.onResume();

        createDB(false);

        int lastSelectedTabId = getLastUsedTabId();
        if (lastSelectedTabId > 0
                && (lastSelectedTabId) < mViewPagerAdapter.getCount()) {
            if (mIsFirstResume) {
                mIgnoreCallingOnResumeFragmentForPage0 = true;
            }
        } else {
            lastSelectedTabId = 0;
            mIgnoreCallingOnResumeFragmentForPage0 = false;
        }
        final int finalTabId = lastSelectedTabId;

        // Restore the last selected tab.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mViewPager != null && mViewPagerListener != null) {
                    mViewPager.setCurrentItem(finalTabId);
                    onPatternTypeChanged(finalTabId);
                }
            }
        }, 10);

        mIsFirstResume = false;

        // This runs right away with the adapter's current pattern type. The posted runnable
        // refreshes the message again once the restored tab is applied.
        updateEmptyViewStates();
    }

    /**
     * Creates a new Intent to open this activity
     */
    public static Intent getIntent(Activity sourceActivity) {
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of this screen to the front
        // instead of stacking a new one.
        Intent intent = new Intent(sourceActivity, EvvoLinPatternActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * First tooltip of the first-use chain, anchored at the left anchor view. It closes on any
     * touch and consumes that touch.
     */
    private void showTooltipLongClick() {
        final View anchor = findViewById(R.id.tooltipAnchorLeft);
        final Tooltip.Builder builder =
                new Tooltip.Builder(TOOLTIP_ID_LONG_CLICK)
                        .withStyleId(R.style.ToolTipAltStyle)
                        .maxWidth((int) Util.dpToPx(getApplicationContext(), 300))
                        .anchor(anchor, Tooltip.Gravity.BOTTOM)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .showDelay(100)
                        .fadeDuration(500)
                        .activateDelay(2000)
                        .text(EvvoLinPatternActivity.this.getString(R.string.tr_pattern_longTouchTip))
                        .withArrow(true)
                        .withOverlay(false)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withCallback(new Tooltip.Callback() {
                            @Override
                            public void onTooltipShown(Tooltip.TooltipView view) {
                            }

                            @Override
                            public void onTooltipHidden(Tooltip.TooltipView view) {
                            }

                            @Override
                            public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
                                // Only a close by the user continues the chain. The row scrolls to
                                // its last item, e.g. position 7 when there are 8 buttons, and the
                                // sync tooltip is posted to run after this callback returns. If
                                // the close is not from the user, the blocking layer stays
                                // visible.
                                if (fromUser) {
                                    // Scroll to the sync button at the end
                                    mDailyItemRecyclerView.smoothScrollToPosition(mDailyItemAdapter.getItemCount() - 1);
                                    mDailyItemRecyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTooltipSyncButton();

                                        }
                                    }, 0);
                                }
                            }

                            @Override
                            public void onTooltipFailed(Tooltip.TooltipView view) {
                            }
                        });

        final Tooltip.TooltipView tooltip = Tooltip.make(EvvoLinPatternActivity.this, builder.build());
        tooltip.show();
    }

    /**
     * Second and last tooltip of the chain, anchored at the right anchor view near the end of the
     * row.
     */
    private void showTooltipSyncButton() {
        final View anchor = findViewById(R.id.tooltipAnchorRight);
        final Tooltip.Builder builder =
                new Tooltip.Builder(TOOLTIP_ID_SYNC)
                        .anchor(anchor, Tooltip.Gravity.BOTTOM)
                        .withStyleId(R.style.ToolTipAltStyle)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .text(getResources().getString(R.string.tr_pattern_toggleSyncButtonTip))
                        .maxWidth((int) Util.dpToPx(getApplicationContext(), 300))
                        .showDelay(100)
                        .fadeDuration(500)
                        .activateDelay(2000)
                        .withArrow(true)
                        .withOverlay(false)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withCallback(new Tooltip.Callback() {
                            @Override
                            public void onTooltipShown(Tooltip.TooltipView view) {
                            }

                            @Override
                            public void onTooltipHidden(Tooltip.TooltipView view) {
                            }

                            @Override
                            public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
                                // Any close, whether by the user or not, removes the touch block
                                // and records in PatternHelper that the info view has been shown.
                                final View vTouchBlock = findViewById(R.id.touchBlockingLayer);
                                vTouchBlock.setVisibility(View.GONE);

                                mPatternHelper.setShowInfoViewDone();
                            }

                            @Override
                            public void onTooltipFailed(Tooltip.TooltipView view) {
                            }
                        });

        final Tooltip.TooltipView tooltip = Tooltip.make(EvvoLinPatternActivity.this, builder.build());
        tooltip.show();
    }
}
