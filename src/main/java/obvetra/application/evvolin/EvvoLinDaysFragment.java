/*
 * Shows per-month infant growth and care information inside a scroll view that sits under a header
 * and toolbar owned by the hosting activity. newInstance packs the month and the toolbar and
 * header heights into arguments, which onCreate reads. onCreateView fills the texts from lookup
 * tables and string arrays chosen by month. On resume, and when the page becomes visible, the
 * scroll position is adjusted so content does not sit under a hidden toolbar.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import obvetra.application.evvolin.babytimescrollview.ObservableScrollView;
import obvetra.application.evvolin.babytimescrollview.ObservableScrollViewCallbacks;
import obvetra.application.evvolin.babytimescrollview.ToolbarStateCallbacks;

public class EvvoLinDaysFragment extends Fragment {
    private final String TAG = "EvvoLinDaysFragment" ;
    private static final String ARG_MONTH = "arg_days_month" ;
    private static final String ARG_TOOLBAR_HEIGHT = "arg_toolbar_height" ;
    private int mToolbarHeight ;
    private static final String ARG_HEADER_HEIGHT = "arg_header_height" ;
    private int mHeaderHeight ;


    private int mMonth = 0 ;


    private View mRootView ;
    private ObservableScrollView mScrollView ;

    /**
     * Lookup tables indexed directly by month, 24 entries each, so month must be 0 to 23. From
     * index 12 the values repeat in groups of three: months 12, 13 and 14 show the same figures.
     */
    double[] boyHeight = {50.12, 57.7, 60.9, 63.47, 65.65, 67.56, 69.27, 70.83, 72.26, 73.6, 74.85, 76.03, 78.22, 78.22, 78.22, 81.15, 81.15, 81.15, 83.77, 83.77, 83.77, 86.15, 86.15, 86.15} ;
    double[] girlHeight = {49.35, 56.65, 59.76, 62.28, 64.42, 66.31, 68.01, 69.56, 70.99, 72.33, 73.58, 74.76, 76.96, 76.96, 76.96, 79.91, 79.91, 79.91, 82.55, 82.55, 82.55, 84.97, 84.97, 84.97} ;
    double[] boyWeight = {3.41, 5.68, 6.45, 7.04, 7.54, 7.97, 8.36, 8.71, 9.04, 9.34, 9.63, 9.9, 10.41, 10.41, 10.41, 11.1, 11.1, 11.1, 11.74, 11.74, 11.74, 12.33, 12.33, 12.33 } ;
    double[] girlWeight = {3.29, 5.37, 6.08, 6.64, 7.1, 7.51, 7.88, 8.21, 8.52, 8.81, 9.09, 9.35, 9.84, 9.84, 9.84, 10.51, 10.51, 10.51, 11.13, 11.13, 11.13, 11.7, 11.7, 11.7 } ;

    private TextView tvBoyWeight ;
    private TextView tvBoyHeight ;
    private TextView tvGirlWeight ;
    private TextView tvGirlHeight ;

    private TextView tvDetailBodyInfo ;
    private TextView tvDetailTips ;
    private TextView tvDetailNursing ;
    private TextView tvDetailSleep ;

    private TextView tvVaccineNecessary ;
    private TextView tvVaccineSelect ;

    private TextView tvTitleSleep ;



    // 스크롤뷰 레이아웃이 끝날 때까지 다시 post 하며 기다린 뒤 툴바 상태에 맞춘다.
    private final Runnable mFitScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if(mScrollView.getMaxScrollAmount() > 0) {
                fitScrollToToolbar() ;
            }
            else {
                mScrollView.post(mFitScrollRunnable) ;
            }
        }
    } ;

    /**
     * When the activity reports a hidden toolbar and the view is scrolled less than the toolbar
     * height, it jumps to that height. Example: toolbar 56, scrollY 20 becomes 56; scrollY 80 is
     * left alone.
     */
    private void fitScrollToToolbar() {
        FragmentActivity activity = getActivity() ;
        if(activity instanceof ToolbarStateCallbacks) {
            boolean isToolbarHideState = ((ToolbarStateCallbacks)activity).isToolbarHidden() ;

            int curYScroll = mScrollView.getScrollY() ;
            if(isToolbarHideState && curYScroll < mToolbarHeight) {
                mScrollView.setScrollY(mToolbarHeight);
            }
        }
    }

    private void initScrollView() {
        mScrollView = (ObservableScrollView) mRootView.findViewById(R.id.scroll_view) ;
        // Top padding equals the header height so the first content starts below the activity's
        // overlaid header.
        mScrollView.setPadding(mScrollView.getPaddingLeft(), mHeaderHeight, mScrollView.getPaddingRight(), mScrollView.getPaddingBottom()) ;

        FragmentActivity activity = getActivity() ;
        // Scroll events go to the activity only when it implements the callback interface.
        if(activity instanceof ObservableScrollViewCallbacks) {
            mScrollView.addCallbacks((ObservableScrollViewCallbacks)activity);
        }
    }

    /**
     * Values travel through the arguments Bundle so they survive fragment recreation.
     */
    static EvvoLinDaysFragment newInstance(int month, int toolbarHeight, int headerHeight) {
        EvvoLinDaysFragment mInstance = new EvvoLinDaysFragment() ;
        Bundle args = new Bundle() ;

        args.putInt(ARG_MONTH, month) ;
        args.putInt(ARG_TOOLBAR_HEIGHT, toolbarHeight) ;
        args.putInt(ARG_HEADER_HEIGHT, headerHeight) ;

        mInstance.setArguments(args) ;
        return mInstance ;
    }

    /**
     * Months 0 to 11 each get their own array, 12 to 17 share growth_month_12, and 18 and above
     * use growth_month_18. Each array must hold at least six entries, read in this order: body
     * info, tips, nursing, sleep, necessary vaccines, optional vaccines.
     */
    private void setDetailStringsFromMonth(int month) {
        String[] strid = null ;

        if(month < 1) {
            strid = getResources().getStringArray(R.array.growth_month_0) ;
        }
        else if(month < 2) {
            strid = getResources().getStringArray(R.array.growth_month_1) ;
        }
        else if(month < 3) {
            strid = getResources().getStringArray(R.array.growth_month_2) ;
        }
        else if(month < 4) {
            strid = getResources().getStringArray(R.array.growth_month_3) ;
        }
        else if(month < 5) {
            strid = getResources().getStringArray(R.array.growth_month_4) ;
        }
        else if(month < 6) {
            strid = getResources().getStringArray(R.array.growth_month_5) ;
        }
        else if(month < 7) {
            strid = getResources().getStringArray(R.array.growth_month_6) ;
        }
        else if(month < 8) {
            strid = getResources().getStringArray(R.array.growth_month_7) ;
        }
        else if(month < 9) {
            strid = getResources().getStringArray(R.array.growth_month_8) ;
        }
        else if(month < 10) {
            strid = getResources().getStringArray(R.array.growth_month_9) ;
        }
        else if(month < 11) {
            strid = getResources().getStringArray(R.array.growth_month_10) ;
        }
        else if(month < 12) {
            strid = getResources().getStringArray(R.array.growth_month_11) ;
        }
        else if(month < 18) {
            strid = getResources().getStringArray(R.array.growth_month_12) ;
        }
        else {
            strid = getResources().getStringArray(R.array.growth_month_18) ;
        }

        if(strid != null) {
            tvDetailBodyInfo.setText(strid[0]);
            tvDetailTips.setText(strid[1]);
            tvDetailNursing.setText(strid[2]);
            tvDetailSleep.setText(strid[3]);
            tvVaccineNecessary.setText(strid[4]);
            tvVaccineSelect.setText(strid[5]);
        }
        else {
            tvDetailBodyInfo.setText(getString(R.string.no_information));
            tvDetailTips.setText(getString(R.string.no_information));
            tvDetailNursing.setText(getString(R.string.no_information));
            tvDetailSleep.setText(getString(R.string.no_information));
            tvVaccineNecessary.setText(getString(R.string.no_information));
            tvVaccineSelect.setText(getString(R.string.no_information));
        }

    }

    private void setGrowthInfoFromMonth(int month) {
        tvBoyWeight.setText(String.format(getString(R.string.growth_days_weight), boyWeight[month]));
        tvBoyHeight.setText(String.format(getString(R.string.growth_days_height), boyHeight[month])) ;
        tvGirlWeight.setText(String.format(getString(R.string.growth_days_weight), girlWeight[month])) ;
        tvGirlHeight.setText(String.format(getString(R.string.growth_days_height), girlHeight[month])) ;
    }

    private void setInformationFromMonth(int month) {
        setGrowthInfoFromMonth(month) ;

        // The sleep section is shown only for months below 12.
        if(month < 12) {
            tvTitleSleep.setVisibility(View.VISIBLE);
            tvDetailSleep.setVisibility(View.VISIBLE);
        }
        else {
            tvTitleSleep.setVisibility(View.GONE);
            tvDetailSleep.setVisibility(View.GONE);
        }

        setDetailStringsFromMonth(month) ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        Bundle args = getArguments() ;

        // Without arguments the fragment shows month 0 and applies no header padding or toolbar
        // offset.
        if(args != null) {
            mMonth = args.getInt(ARG_MONTH) ;
            mToolbarHeight = args.getInt(ARG_TOOLBAR_HEIGHT) ;
            mHeaderHeight = args.getInt(ARG_HEADER_HEIGHT) ;
        }
        else {
            mMonth = 0 ;
            mToolbarHeight = mHeaderHeight = 0 ;
        }

        setHasOptionsMenu(true);
        SettingsUtil.initializeInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState) ;

        mRootView = inflater.inflate(R.layout.evvolin_days, container, false);

        initScrollView() ;

        tvDetailBodyInfo = mRootView.findViewById(R.id.tvDetailBodyInfo) ;
        tvDetailTips = mRootView.findViewById(R.id.tvDetailTips) ;
        tvDetailNursing = mRootView.findViewById(R.id.tvDetailNursing) ;
        tvDetailSleep = mRootView.findViewById(R.id.tvDetailSleep) ;

        tvVaccineNecessary = mRootView.findViewById(R.id.tvVaccineNecessary) ;
        tvVaccineSelect = mRootView.findViewById(R.id.tvVaccineSelect);

        tvTitleSleep = mRootView.findViewById(R.id.tvTitleSleep) ;

        tvBoyWeight = (TextView) mRootView.findViewById(R.id.tvBoyWeight) ;
        tvBoyHeight = (TextView) mRootView.findViewById(R.id.tvBoyHeight) ;
        tvGirlHeight = (TextView) mRootView.findViewById(R.id.tvGirlHeight) ;
        tvGirlWeight = (TextView) mRootView.findViewById(R.id.tvGirlWeight) ;

        // Must run after all TextViews are bound above, or the setters dereference null.
        setInformationFromMonth(mMonth);

        return mRootView ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy() ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having set mScrollView; the runnable waits for layout before
        // fitting.
        mScrollView.post(mFitScrollRunnable) ;
    }

    @Override
    public void onStop() {
        super.onStop() ;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible) ;
        View view = getView() ;

        if(visible && view != null) {
            fitScrollToToolbar() ;
        }
    }

}
