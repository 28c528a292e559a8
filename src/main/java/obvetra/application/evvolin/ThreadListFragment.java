/*
 * Shows a paged, tag-filtered list of discussion threads in a fragment, in one of two modes: all
 * threads, or only the user's own. Every load goes through runSync. It picks the mine or all
 * request on ActivityRecordSyncManager and passes the current tag and mNextStartIndex. The
 * callback stores tags in ThreadTagProvider, appends the page to the ThreadListViewContract and
 * redraws. The nested adapter observes the contract and reloads the full list on each change, with
 * the current tag as a header row at position 0. Paging state is shared by pull-to-refresh, bottom
 * scrolling, mode changes and tag changes, and each of these resets it as needed before a request.
 */
package obvetra.application.evvolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.Board;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.data.thread.ThreadListChangeObserver;
import obvetra.application.evvolin.data.thread.ThreadListViewContract;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.ui.EndlessRecyclerWithFabOnScrollListener;
import obvetra.application.evvolin.ui.thread.SnappingLinearLayoutManager;
import obvetra.application.evvolin.ui.thread.TagButtonManager;

public class ThreadListFragment extends ThreadFragment {
    private static final String BUNDLE_DETAIL_ID = "budle_detail_thread_id";

    /**
     * MINE lists the user's threads with the mine tag set and keeps the floating button hidden.
     * ALL lists every thread with the available tag set and shows the floating button.
     */
    public enum ViewMode {MINE, ALL}

    /**
     * Reset to ALL in every onCreateView, so a recreated view always starts in ALL mode.
     */
    private ViewMode mViewMode = ViewMode.ALL;

    private final String TAG = "ThreadList";


    private ThreadListViewContract threadListContract;
    private ThreadTagProvider tagProvider;

    private RecyclerView mRecyclerView;
    private ThreadRecyclerAdapter mThreadAdapter;

    private TagButtonManager mTagButtonManager;

    private Context mCtx;
    private FloatingActionButton mFb;

    /**
     * Offset sent with the next list request. A value of 0 or less makes the callback clear the
     * contract's list before adding, and the callback then replaces it with listResult.getNext().
     */
    private int mNextStartIndex;
    /**
     * True when the tag buttons must be rebuilt. It is set on view creation and when a response
     * brings new tags or changes the current tag, and cleared by refreshTagLayout and
     * refreshMineTagLayout.
     */
    private boolean mIsNeedTagLayout;
    /**
     * Set by runSync and cleared by both callbacks of either request. While it is true, scrolling
     * to the bottom starts no further load.
     */
    private boolean mIsDoingSync;
    /**
     * Set when a page arrives null or with fewer than 20 items, which stops bottom-scroll loading
     * until a refresh, mode change or tag change resets it.
     */
    private boolean mIsLast;
    private boolean mIsResumed;

    //draw objects
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ViewGroup mMainView;
    private ViewGroup mInfoLayout;
    private View mRootView;
    private View mCollapsingHeaderView;
    private Toolbar toolbar;
    /**
     * Waiting view shown in onResume before a full reload, and hidden by whichever callback of the
     * request arrives.
     */
    private View mWaitingLayouyt;

    public ThreadListFragment() {
        super();
    }

    /**
     * Returns a plain fragment. The tag provider and contract are assigned in onCreate, from
     * ThreadTagProvider.getInstance() and from the hosting activity.
     */
    static ThreadListFragment newInstance(ThreadTagProvider provider, ThreadListViewContract handler) {
        return new ThreadListFragment();
    }

    public void setThreadListviewContract(ThreadListViewContract handler) {
        this.threadListContract = handler;
    }

    public void setThreadTagProvider(ThreadTagProvider provider) {
        this.tagProvider = provider;
    }

    /**
     * Always returns false after running the base handling.
     */
    @Override
    public boolean doOnBackPressed() {
        super.doOnBackPressed();
        return false;
    }

    /**
     * Puts this fragment's toolbar back as the activity's support action bar when the back event
     * reaches this screen.
     */
    @Override
    public void onBackEvent() {
        AppCompatActivity act = (AppCompatActivity) getActivity();
        act.setSupportActionBar(toolbar);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application context is kept for dp conversion and for inflating the empty and
        // network-error layouts, because it lives as long as the app.
        mCtx = getActivity().getApplicationContext();

        this.setThreadTagProvider(ThreadTagProvider.getInstance());
        // The hosting activity must implement ThreadListViewContract, or this cast throws
        // ClassCastException. onCreateView relies on the contract being set here.
        this.setThreadListviewContract((ThreadListViewContract) getActivity());


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paging, sync and mode state are reset so each new view loads from the first page in ALL
        // mode and rebuilds its tag buttons.
        mIsNeedTagLayout = true;
        mNextStartIndex = 0;
        mIsDoingSync = false;
        mIsLast = false;
        mViewMode = ViewMode.ALL;

        mRootView = inflater.inflate(R.layout.thread_list_fragment, container, false);
        toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);

        AppCompatActivity act = (AppCompatActivity) getActivity();
        act.setSupportActionBar(toolbar);

        mFb = (FloatingActionButton) mRootView.findViewById(R.id.btActionNew);
        mFb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                threadListContract.startNewThread();
            }
        });
        // The button starts hidden. refreshUI, or showNetworkError(false) in ALL mode, shows it
        // once a load has finished.
        mFb.hide();

        mMainView = (ViewGroup) mRootView.findViewById(R.id.main);

        mTagButtonManager = new TagButtonManager(
            (ViewGroup) mRootView.findViewById(R.id.tagGroup),
            new TagButtonManager.OnTagButtonCheckChanged() {

                @Override
                public void onChanged(View button, String id) {
                    Tag[] tags;
                    Tag currentTag;
                    // The pressed button's id is looked up in the tag set of the current mode, and
                    // compared with that mode's current tag.
                    if (mViewMode == ViewMode.MINE) {
                        tags = tagProvider.getMineTags();
                        currentTag = tagProvider.getCurrentMineTag();
                    } else {
                        tags = tagProvider.getAvailableTags();
                        currentTag = tagProvider.getCurrentTag();
                    }

                    for (Tag t : tags) {
                        if (!t.get_id().equals(id)) {
                            continue;
                        }

                        //이미 현재 tag이면
                        //처리 안함
                        if (null != currentTag && !(currentTag.get_id().equals(t.get_id()))) {
                            // When no current tag is set, the press is also ignored. Only a
                            // different tag reaches changeTag, which clears the list and reloads
                            // from the first page.
                            changeTag(t);
                        }
                        // Stops at the first tag whose id matches the pressed button.
                        break;
                    }

                }
            }
        );

        this.mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.contentView);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh restarts at offset 0, so the callback clears the list before
                // adding the fresh page. The spinner keeps turning until a callback calls
                // setRefreshing(false).
                mNextStartIndex = 0;
                mIsLast = false;
                runSync(false);
            }


        });

        // Sets the refresh spinner's end position to 60 dp from the top, converted to pixels for
        // this device.
        this.mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) Util.dpToPx(mCtx, 60));
        mWaitingLayouyt = mRootView.findViewById(R.id.waitingLayouyt);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_thread);
        mRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The adapter shares the contract and tag provider with this fragment, so the header and
        // the rows follow the same current tag.
        mThreadAdapter = new ThreadRecyclerAdapter(getActivity(), threadListContract, tagProvider);
        mRecyclerView.setAdapter(mThreadAdapter);
        mRecyclerView.addOnScrollListener(new EndlessRecyclerWithFabOnScrollListener(mSwipeRefreshLayout) {
            @Override
            public void onScrolledToBottom() {
                // Skips loading while a request is in flight or after a short page. For example, a
                // 12-item page sets mIsLast, so later scrolls do nothing until it is reset.
                if (mIsLast || mIsDoingSync) {
                    return;
                } else {
                    runSync(false);
                }

            }

            @Override
            public void onScrolledToTop() {
                onShow();
            }

            @Override
            public void onShow() {
                // Slides the header back to its resting position. ViewPropertyAnimator starts this
                // on the next frame even without start().
                mCollapsingHeaderView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                // The floating button is moved only in ALL mode, because MINE mode keeps it
                // hidden.
                if (mViewMode == ViewMode.ALL) {
                    mFb.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                }
            }

            @Override
            public void onHide() {
                // The header moves up by its own height. The floating button moves down by its
                // height plus its bottom margin (56 px plus 16 px gives 72 px), so it fully leaves
                // the screen.
                mCollapsingHeaderView.animate().translationY(-mCollapsingHeaderView.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                if (mViewMode == ViewMode.ALL) {

                    // This cast needs the floating button's layout params to be
                    // FrameLayout.LayoutParams. Any other parent layout would throw
                    // ClassCastException here.
                    int fabBottomMargin = ((FrameLayout.LayoutParams) mFb.getLayoutParams()).bottomMargin;
                    mFb.animate().translationY(mFb.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
                }
            }
        });
        // From now on, changes in the contract reach the adapter's notifyChanged, which reloads
        // the full list. onDestroyView removes the registration.
        this.threadListContract.registerObserver(mThreadAdapter);

        // Assigned after the scroll listener is attached. This is fine because the listener reads
        // it only on scroll events, which come after this method returns.
        mCollapsingHeaderView = mRootView.findViewById(R.id.collaspingHeader);

        //최초 1회 정보 표시
        if(!Board.isCloseInformation()){
            // The notice appears on every view creation until one of the dialog's close paths has
            // stored a close time through Board.putCloseInformation.
            showNoticeDialog();
        }


        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // The contract belongs to the activity and outlives this view, so the adapter is removed
        // before the view goes away to stop list updates reaching it.
        this.threadListContract.unregisterObserver(mThreadAdapter);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.ID_VIEW_MODE:
                // Switches to the other mode. supportInvalidateOptionsMenu then makes
                // onPrepareOptionsMenu relabel this item.
                changeMode(mViewMode == ViewMode.MINE ? ViewMode.ALL : ViewMode.MINE);
                getActivity().supportInvalidateOptionsMenu();
                return true;
            case R.id.ID_NOTICE:
                showNoticeDialog();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on each prepare, so the view-mode item always
        // names the other mode: "all" while in MINE, "mine" while in ALL.
        menu.clear();
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.thread_list_menu, menu);

        if (mViewMode == ViewMode.MINE) {
            menu.findItem(R.id.ID_VIEW_MODE).setTitle(getString(R.string.thread_viewmode_all));
        } else {
            menu.findItem(R.id.ID_VIEW_MODE).setTitle(getString(R.string.thread_viewmode_mine));
        }


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.setTitle(getString(R.string.thread_title));

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow sends the activity through its normal onBackPressed path.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        mIsResumed = true;
        //현재 리스트가 비어져있으면 다시 refresh한다.
        if (threadListContract.isNeedUpdateList()||
                (mThreadAdapter != null && 0 == mThreadAdapter.getItemCount())) {

            //show waitingview
            mWaitingLayouyt.setVisibility(View.VISIBLE);

            // A full reload happens when the contract marks the list stale or the adapter has no
            // rows. A header alone counts as one row, so it does not meet the empty test.
            // mIsDoingSync is also reset here, and the list scrolls to the top before
            // runSync(true).
            mNextStartIndex = 0;
            mIsLast = false;
            mIsDoingSync = false;
            if (null != mRecyclerView) {
                mRecyclerView.scrollToPosition(0);
            }
            runSync(true);

        }

    }

    /**
     * Marks a request as in flight and hands it to the request for the current mode. Callers set
     * mNextStartIndex beforehand, and isRefresh is passed through unchanged.
     */
    private void runSync(boolean isRefresh) {


        mIsDoingSync = true;

        if (mViewMode == ViewMode.MINE) {
            callMineSyncManager(isRefresh);
        } else {
            callSyncManager(isRefresh);
        }

    }

    /**
     * Resets paging and clears the contract's list, then sets the floating button for the new mode
     * and reloads with isRefresh true. The tag buttons are rebuilt only if the response brings
     * tags or changes the current tag.
     */
    private void changeMode(ViewMode viewMode) {
        mViewMode = viewMode;

        mNextStartIndex = 0;
        mIsLast = false;

        threadListContract.clear();
        if (mViewMode == ViewMode.MINE) {
            mFb.hide();
        } else {
            mFb.show();
        }

        runSync(true);

    }

    /**
     * The tag is stored before runSync because both requests read the current tag from the
     * provider, so the reload already uses the new tag.
     */
    private void changeTag(Tag tag) {
        //스레드 태그 변경
        if (mViewMode == ViewMode.MINE) {
            tagProvider.setCurrentMineTag(tag);
        } else {
            //태그 변경
            tagProvider.setCurrentTag(tag);
        }
        mNextStartIndex = 0;
        mIsLast = false;

        threadListContract.clear();
        runSync(true);
    }

    private void refreshMineTagLayout() {

        // Rebuilds the mine tag buttons and checks the one whose id matches the current mine tag.
        // The id comparison needs a current tag, which the callback assigns from userTags[0]
        // before refreshMineUI.
        mTagButtonManager.removeAllViews();
        Tag[] tags = tagProvider.getMineTags();
        Tag currentTags = tagProvider.getCurrentMineTag();

        //tag 만들기
        for (int i = 0; i < tags.length; i++) {
            Tag tag = tags[i];
            mTagButtonManager.addTagButton(tag, tag.get_id().equals(currentTags.get_id()));
        }
        mIsNeedTagLayout = false;

    }

    /**
     * Uses getDataCount, which leaves out the header row, so a header with no threads still shows
     * the placeholder. The findViewById checks inflate the placeholder at most once and remove it
     * only if present.
     */
    private void checkNotExistLayout() {
        if (mThreadAdapter != null && mThreadAdapter.getDataCount() > 0) {
            View v = mMainView.findViewById(R.id.layout_not_exist);
            if (v != null) {
                ViewGroup parent = (ViewGroup) v.getParent();
                parent.removeView(v);
            }
        } else {
            View v = mMainView.findViewById(R.id.layout_not_exist);
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(mCtx);
                inflater.inflate(R.layout.layout_not_exist_thread, mMainView, true);
            }
        }
    }

    /**
     * Runs after each mine-list response. It rebuilds the tags if needed, redraws the rows,
     * updates the empty placeholder, removes the network-error view and keeps the floating button
     * hidden.
     */
    private void refreshMineUI() {

        if (mIsNeedTagLayout) {
            refreshMineTagLayout();
        }
        mThreadAdapter.notifyDataSetChanged();
        checkNotExistLayout();

        showNetworkError(false);

        mFb.hide();

    }

    /**
     * Same as refreshMineTagLayout, but uses the available tag set and the current tag of ALL
     * mode.
     */
    private void refreshTagLayout() {

        mTagButtonManager.removeAllViews();
        Tag[] tags = tagProvider.getAvailableTags();
        Tag currentTags = tagProvider.getCurrentTag();

        for (int i = 0; i < tags.length; i++) {
            Tag tag = tags[i];
            mTagButtonManager.addTagButton(tag, tag.get_id().equals(currentTags.get_id()));
        }
        mIsNeedTagLayout = false;
    }

    /**
     * Counterpart of refreshMineUI for ALL mode; it ends by showing the floating button.
     */
    private void refreshUI() {
        if (mIsNeedTagLayout) {
            refreshTagLayout();
        }
        mThreadAdapter.notifyDataSetChanged();
        checkNotExistLayout();
        showNetworkError(false);
        mFb.show();

    }


    /**
     * Requests the user's own threads for the current mine tag, or for null when none is set,
     * starting at mNextStartIndex.
     */
    private void callMineSyncManager(final boolean isRefresh) {
        ActivityRecordSyncManager.getInstance().runGetMyThreadListTask(
            getActivity(),
            tagProvider.getCurrentMineTag() == null ? null :
                tagProvider.getCurrentMineTag(),
            mNextStartIndex,
            isRefresh,
            new ActivityRecordSyncManager.GetThreadListTask.OnThreadListener() {

                @Override
                public void onComplete(Tag[] threadTags, Tag[] userTags, ThreadListResult listResult) {
                    // The spinner and waiting view are cleared first, so they stop whatever the
                    // rest of the response contains.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if(mWaitingLayouyt.getVisibility() == View.VISIBLE){
                        mWaitingLayouyt.setVisibility(View.GONE);
                    }

                    // Marks the contract's list as fresh, so onResume does not reload it again.
                    threadListContract.setNeedUpdateList(false);
                    if (null != threadTags) {
                        mIsNeedTagLayout = true;
                        tagProvider.setMineTags(threadTags);
                    }

                    //태그를 현재것과 비교한다.
                    Tag curTag = tagProvider.getCurrentMineTag();
                    // The first user tag is taken as the tag the server answered for. With no
                    // current tag it is simply adopted. If it differs (tag a was requested, tag b
                    // came back), a toast names b, b becomes current and the buttons are rebuilt.
                    Tag tag = userTags[0];
                    if (curTag == null) {
                        mIsNeedTagLayout = true;
                        tagProvider.setCurrentMineTag(tag);
                    } else if (!tag.get_id().equals(curTag.get_id())) {
                        Util.showToast(getActivity(), getString(R.string.thread_fail_not_found_current_tag, tag.getName()));
                        tagProvider.setCurrentMineTag(tag);
                        mIsNeedTagLayout = true;
                    }

                    // The header row shows the name of the current mine tag. The refreshMineUI
                    // call below redraws it.
                    mThreadAdapter.setHeader(tagProvider.getCurrentMineTag());

                    int nextStart = listResult.getNext();

                    // mNextStartIndex still holds the offset this request was sent with, so 0
                    // marks a first page and clears the list, while 20 means append. Writing
                    // nextStart before this check would skip the clear.
                    if ((mNextStartIndex <= 0)) {
                        threadListContract.clear();
                    }
                    ThreadList[] list = listResult.getList();

                    mNextStartIndex = nextStart;

                    threadListContract.addList(list);
                    refreshMineUI();
                    // The page size is 20. A shorter or null page ends paging, while exactly 20
                    // leaves mIsLast false, so the next bottom scroll requests from nextStart.
                    // mIsDoingSync is cleared only after the list and UI are updated.
                    if (list == null || list.length < 20) {
                        mIsLast = true;
                    }

                    mIsDoingSync = false;

                }

                @Override
                public void onError(ActivityRecordSyncManager.SyncResult err) {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if(mWaitingLayouyt.getVisibility() == View.VISIBLE){
                        mWaitingLayouyt.setVisibility(View.GONE);
                    }
                    mIsDoingSync = false;

                    // A client network error shows the inline retry view in place of the list. Any
                    // other error code shows a dialog whose text comes from
                    // Util.getStringFailedToSync.
                    if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(err.getErrorCode())) {
                        showNetworkError(true);
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            });
                        adb.setMessage(Util.getStringFailedToSync(getActivity(), err.getErrorCode()));
                        adb.show();
                    }
                }
            }
        );
    }

    /**
     * Counterpart of callMineSyncManager for ALL mode. It stores available tags instead of mine
     * tags and redraws through refreshUI.
     */
    private void callSyncManager(final boolean isRefresh) {
        ActivityRecordSyncManager.getInstance().runGetThreadListTask(
            getActivity(),
            tagProvider.getCurrentTag() == null ? null :
                new Tag[] {tagProvider.getCurrentTag()},
            mNextStartIndex,
            isRefresh,
            new ActivityRecordSyncManager.GetThreadListTask.OnThreadListener() {

                @Override
                public void onComplete(Tag[] threadTags, Tag[] userTags, ThreadListResult listResult) {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if(mWaitingLayouyt.getVisibility() == View.VISIBLE){
                        mWaitingLayouyt.setVisibility(View.GONE);
                    }

                    threadListContract.setNeedUpdateList(false);
                    if (null != threadTags) {
                        mIsNeedTagLayout = true;
                        tagProvider.setAvailableTags(threadTags);
                    }

                    //태그를 현재것과 비교한다.
                    Tag curTag = tagProvider.getCurrentTag();
                    // Same rule as in the mine callback: the first user tag is adopted when no tag
                    // is current, or replaces the current tag with a toast when the ids differ.
                    Tag tag = userTags[0];
                    if (curTag == null) {
                        mIsNeedTagLayout = true;
                        tagProvider.setCurrentTag(tag);
                    } else if (!tag.get_id().equals(curTag.get_id())) {
                        Util.showToast(getActivity(), getString(R.string.thread_fail_not_found_current_tag, tag.getName()));
                        tagProvider.setCurrentTag(tag);
                        mIsNeedTagLayout = true;
                    }

                    mThreadAdapter.setHeader(tagProvider.getCurrentTag());

                    int nextStart = listResult.getNext();

                    // As in the mine callback, this check reads the offset the request was sent
                    // with, before it is overwritten below.
                    if ((mNextStartIndex <= 0)) {
                        threadListContract.clear();
                    }
                    ThreadList[] list = listResult.getList();

                    mNextStartIndex = nextStart;

                    threadListContract.addList(list);
                    refreshUI();
                    // A short or null page marks the end. The busy flag is cleared last, so a
                    // bottom scroll cannot start a request in the middle of this update.
                    if (list == null || list.length < 20) {
                        mIsLast = true;
                    }

                    mIsDoingSync = false;

                }

                @Override
                public void onError(ActivityRecordSyncManager.SyncResult err) {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if(mWaitingLayouyt.getVisibility() == View.VISIBLE){
                        mWaitingLayouyt.setVisibility(View.GONE);
                    }
                    mIsDoingSync = false;

                    if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(err.getErrorCode())) {
                        showNetworkError(true);
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            });
                        adb.setMessage(Util.getStringFailedToSync(getActivity(), err.getErrorCode()));
                        adb.show();
                    }
                }
            }
        );
    }

    /**
     * When enabled, inflates the retry layout once and hides the list. When disabled, removes the
     * layout and shows the list again. The floating button is touched only in ALL mode.
     */
    private void showNetworkError(boolean enabled) {
        if (enabled) {
            View v = mMainView.findViewById(R.id.layout_network_error);
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(mCtx);
                View subView = inflater.inflate(R.layout.layout_network_error, mMainView, true);
                View button = subView.findViewById(R.id.btRetry);
                button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry keeps the current mNextStartIndex, so it requests the same
                            // page that failed.
                            runSync(true);
                        }
                    }
                );
            }

            mRecyclerView.setVisibility(View.GONE);
            if (mViewMode == ViewMode.ALL) {
                mFb.hide();
            }
        } else {

            View v = mMainView.findViewById(R.id.layout_network_error);
            if (v != null) {
                ViewGroup parent = (ViewGroup) v.getParent();
                parent.removeView(v);
            }

            mRecyclerView.setVisibility(View.VISIBLE);
            if (mViewMode == ViewMode.ALL) {
                mFb.show();
            }
        }
    }

    /**
     * Shows the full-screen community notice. Its cancel button, close button and the back key
     * each store a close time once and then dismiss it.
     */
    private void showNoticeDialog(){
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_notice_community);

        dialog.findViewById(R.id.btCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Board.isCloseInformation()){
                            Board.putCloseInformation(System.currentTimeMillis());
                        }
                        dialog.dismiss();

                    }
                });

        dialog.findViewById(R.id.btClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Board.isCloseInformation()){
                            Board.putCloseInformation(System.currentTimeMillis());
                        }
                        dialog.dismiss();
                    }
                }
        );

        dialog.setOnKeyListener(
                new  DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                            {
                                if(!Board.isCloseInformation()){
                                    Board.putCloseInformation(System.currentTimeMillis());
                                }
                                dialog.dismiss();
                            }
                        }

                        // Returns true for every key, so the dialog consumes all key events, and
                        // only back closes it.
                        return true;
                    }
                }
        );

        // The window attributes are copied and widened to MATCH_PARENT in both directions, so the
        // dialog with a transparent background covers the whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        dialog.show();
    }


    /**
     * Maps the contract's thread list onto rows, with the current tag as the header at position 0
     * and thread n at position n+1. As a ThreadListChangeObserver, it replaces its list with
     * contract.getAllList() on each change.
     */
    public static class ThreadRecyclerAdapter extends RecyclerView.Adapter<ThreadRecyclerAdapter.BaseBindingHolder> implements ThreadListChangeObserver {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private RecyclerView mRecyclerView;
        private final Context context;
        /**
         * setList stores the given list without copying it, so clear() empties that same list
         * object.
         */
        private List<ThreadList> items;
        private Tag header;
        private final ThreadListViewContract contract;
        private final ThreadTagProvider tagProvider;

        public ThreadRecyclerAdapter(Context ctx, ThreadListViewContract contract, ThreadTagProvider provider) {
            this.context = ctx;
            this.tagProvider = provider;
            this.contract = contract;

        }

        /**
         * Empties the rows and resets mEndOfPages but does not notify the view. The caller has to
         * redraw.
         */
        public void clear() {
            if (items != null) {
                items.clear();
            }
            mEndOfPages = false;
        }

        /**
         * Number of threads only, without the header row.
         */
        public int getDataCount() {
            return (items == null) ? 0 : items.size();
        }

        /**
         * Position 0 returns the header. Any other position is shifted by one, so position 3
         * returns items.get(2). Positions above 0 need a non-null items list.
         */
        public Object getItemAt(int position) {
            if (position == 0) {
                return header;
            }

            return items.get(position - 1);
        }

        @Override
        public int getItemCount() {
            //넣어줄 데이터가 애초에 없는 상황
            if (header == null && items == null) {
                return 0;
            }
            // The total adds one for the header. With a header and 5 threads it gives 6, with 5
            // threads and no header 5, and with a header only 1.
            return ((items == null) ? 0 : items.size()) + ((header != null) ? 1 : 0);
        }

        /**
         * Returns the adapter position of the thread with this id, counting the header row, by
         * scanning from position 1. It returns 0 when the list is null or no id matches.
         */
        public int getPosition(String id) {
            if (items == null) {
                return 0;
            }
            for (int i = 1; i < getItemCount(); i++) {
                if (((ThreadList) getItemAt(i)).get_id().equals(id)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public void notifyChanged() {
            // Called by the contract when its list changes. Passing the whole list again redraws
            // every row.
            setList(this.contract.getAllList());
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            mRecyclerView = null;
        }

        private boolean mEndOfPages = false;


        /**
         * One timestamp shared by all rows of this adapter, so a second tap on any row within
         * NOT_TOUCH_TIME_MILLI (1000 ms) is ignored.
         */
        long mLastClickTime = 0;
        static long NOT_TOUCH_TIME_MILLI = 1000;

        /**
         * Row holder for one thread. It shows title, content, nickname, age, like and comment
         * counts and an optional thumbnail.
         */
        public class BindingHolder extends BaseBindingHolder {
            TextView title;
            TextView content;
            TextView nickName;
            TextView likeCnt;
            TextView cntCnt;
            TextView time;
            View imageLayout;
            ImageView imageManner;
            ImageView image;

            View container;

            public BindingHolder(View container) {
                super(container);
                imageLayout = container.findViewById(R.id.lyImage);
                image = (ImageView) container.findViewById(R.id.imageView);
                imageManner = (ImageView) container.findViewById(R.id.mannerView);
                title = (TextView) container.findViewById(R.id.tvTitle);
                nickName = (TextView) container.findViewById(R.id.tvNickname);
                likeCnt = (TextView) container.findViewById(R.id.tvLike);
                cntCnt = (TextView) container.findViewById(R.id.tvComment);
                content = (TextView) container.findViewById(R.id.tvContnet);
                time = (TextView) container.findViewById(R.id.tvTime);

                this.container = container;
            }

            @Override
            public void setValue(Object obj) {
                final ThreadList threadItem = (ThreadList) obj;
                this.title.setText(threadItem.getTitle());
                // Newlines become spaces so the content preview reads as one run of text.
                this.content.setText(threadItem.getContent().replace("\n", " "));
                this.nickName.setText(threadItem.getNickname());
                // created_at is treated as seconds and cast to long before multiplying, because
                // 1,700,000,000 s times 1000 overflows an int.
                this.time.setText(Util.getDateDifferFromUtcDate(context, (long) threadItem.getCreated_at() * 1000L, false));
                this.likeCnt.setText(String.valueOf(threadItem.getLike_count()));
                this.cntCnt.setText(String.valueOf(threadItem.getComment_count()));

                // The image area appears only when the thread has at least one image, and only the
                // first image is loaded as a thumbnail.
                if (threadItem.getImages() != null && threadItem.getImages().length > 0) {
                    imageLayout.setVisibility(View.VISIBLE);

                    // When getManner_photo() is true, an attention icon is drawn in the overlay
                    // view with the same 4 dp rounded crop as the thumbnail.
                    if (threadItem.getManner_photo()) {
                        imageManner.setVisibility(View.VISIBLE);
                        ((RequestBuilder) Glide.with(imageManner.getContext())
                            .load(R.drawable.ic_attention)
                            .error(R.drawable.ic_error))
                            .apply(new RequestOptions()
                                .transform(new CenterCrop(), new RoundedCorners((int) Util.dpToPx(image.getContext(), 4))))
                            .into(imageManner);
                    } else {
                        imageManner.setVisibility(View.GONE);
                    }



                    // Builds the thumbnail URL from the first image's id in the small size.
                    String url = ImageApi.getImageUrlWithImageId(threadItem.getImages()[0].get_id(), Image.SIZE_TYPE_SMALL);

                    // The stored access token is sent as a token cookie on the image request.
                    LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build();

                    GlideUrl glideUrl = new GlideUrl( url, headers);

                    ((RequestBuilder) ((RequestBuilder) Glide.with(image.getContext())
                        .load(glideUrl)
                        .placeholder(R.drawable.img_placeholder_thread))
                        .error(R.drawable.ic_error))
                        .apply(new RequestOptions()
                            .transform(new CenterCrop(), new RoundedCorners((int) Util.dpToPx(image.getContext(), 4))))
                        .into(image);
                } else {
                    // GONE also hides any image left from a thread this recycled row showed
                    // before.
                    imageLayout.setVisibility(View.GONE);
                }


                // The listener is set again on every bind, so a recycled row opens the thread it
                // shows now, captured as threadItem.
                this.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    long currentTime = SystemClock.elapsedRealtime();
                    if((currentTime - mLastClickTime) < NOT_TOUCH_TIME_MILLI){
                        return;
                    }
                    // The time is stored only when a tap is accepted, so ignored taps do not
                    // extend the 1000 ms window.
                    mLastClickTime = SystemClock.elapsedRealtime();
                    contract.startDetailView(threadItem.get_id());
                    }
                });

            }
        }

        /**
         * Header row holder. It shows the name of the tag passed to setValue.
         */
        public class HeaderBindingHolder extends BaseBindingHolder {
            TextView mTitle;

            public HeaderBindingHolder(View container) {
                super(container);
                mTitle = (TextView) container.findViewById(R.id.tag);
            }

            @Override
            public void setValue(Object obj) {
                mTitle.setText(((Tag) obj).getName());
            }
        }

        /**
         * Shared base type that lets onBindViewHolder bind header rows and thread rows through the
         * single setValue call.
         */
        public abstract class BaseBindingHolder extends RecyclerView.ViewHolder {

            public BaseBindingHolder(View container) {
                super(container);
            }

            public abstract void setValue(Object obj);

        }

        /**
         * Only stores the flag and does not redraw.
         */
        public void setEndOfPages(boolean endOfPages) {
            mEndOfPages = endOfPages;
        }


        /**
         * Stores the tag without notifying the view. Both callbacks call the refresh methods
         * afterwards, which call notifyDataSetChanged.
         */
        public void setHeader(Tag t) {
            this.header = t;
        }

        /**
         * Replaces the rows and redraws every row.
         */
        public void setList(List<ThreadList> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseBindingHolder holder, int position) {
            // The header row gets the header field directly, and every other position gets its
            // thread through getItemAt.
            if (getItemViewType(position) == TYPE_HEADER) {
                holder.setValue((Object) this.header);
            } else {
                holder.setValue(getItemAt(position));
            }
        }

        @Override
        public BaseBindingHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            BaseBindingHolder vh;

            // TYPE_HEADER inflates the tag header layout. Any other view type inflates a thread
            // row.
            switch (viewType) {
                case TYPE_HEADER:
                    View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_thread_header, viewGroup, false);
                    vh = new HeaderBindingHolder(headerView);
                    break;
                default:
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_thread, viewGroup, false);
                    vh = new BindingHolder(view);
                    break;
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header type. Every other position is a thread row.
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }
    }
}
