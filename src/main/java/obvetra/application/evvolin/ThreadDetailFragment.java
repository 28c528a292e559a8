/*
 * Shows one discussion thread with its title, author, time, tags, like and comment counts, images
 * and the first comments, and lets the user like it, comment, refresh, edit, report or delete it.
 * Every server call goes through ActivityRecordSyncManager. Refresh, like, comment upload and
 * comment removal all report to onSynFinishListener, which replaces mThreadDetailData and the
 * adapter's comments, then redraws through refreshUI. mActionType records which call was started
 * last, so the shared listener can pick the right toast. mIsDoingSync keeps onResume and
 * onBackEvent from starting a second refresh while one is still running.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Arrays;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.data.thread.ThreadListViewContract;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.dialog.thread.CommentEditDialog;
import obvetra.application.evvolin.dialog.thread.CommentReplyDialog;
import obvetra.application.evvolin.ui.thread.CommentContextMenu;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;
import obvetra.application.evvolin.ui.thread.CommentWriteManager;

public class ThreadDetailFragment extends ThreadFragment {

    private final String TAG = "ThreadDetail";
    /**
     * Debounce window in milliseconds used by showCommentListFragment; a second tap within 1000 ms
     * of the last accepted one is ignored.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    private long mLastClickTime = 0;
    private boolean mIsDoingSync = false;
    private Context mCtx;
    private String mThread_oid;

    /**
     * Action codes stored in mActionType before each sync call; showRemoveDialog also takes
     * ACTION_REMOVE_THREAD and ACTION_REMOVE_COMMENT to choose what it deletes.
     */
    private final int ACTION_DEFAULT = 0;
    private final int ACTION_LIKE = 1;
    private final int ACTION_UNLIKE = 2;
    private final int ACTION_REMOVE_THREAD = 3;
    private final int ACTION_UPLOAD_COMMENT = 4;
    private final int ACTION_REMOVE_COMMENT = 5;
    private final int ACTION_EDIT_COMMENT = 6;
    private int mActionType = ACTION_DEFAULT;

    private View mRootView;
    private ViewGroup commentListView;
    private View viewMoreLayout;
    private View viewRemainComment;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NestedScrollView mScrollView;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvTag;
    private TextView tvTime;
    private TextView tvNickName;
    private TextView tvLikeCnt;
    private TextView tvCommentCnt;
    private TextView tvRemainCommentCnt;
    private TextView tvViewMoreCommentCnt;
    private ViewGroup imageLayout;

    private RecyclerView mRecyclerView;
    private ThreadCommentAdapter mThreadAdapter;

    private ThreadItem mThreadDetailData;
    private Toolbar toolbar;
    private ThreadTagProvider tagProvider;
    private ThreadListViewContract listContract;
    private CommentWriteManager writeManager;
    private InputMethodManager imm;

    public ThreadDetailFragment() {
    }

    /**
     * Adds or removes the "no comments" placeholder inside commentListView. The findViewById
     * lookup before each change keeps the placeholder from being inflated twice across refreshes,
     * and keeps removeView from running when it is already gone.
     */
    private void checkExistcommentLayout() {
        if(mThreadAdapter != null && mThreadAdapter.getDataCount() > 0) {
            View child = commentListView.findViewById(R.id.layout_not_exist);
            if(child != null) {
                ViewGroup parent = (ViewGroup) child.getParent();
                parent.removeView(child);
            }
        } else {
            View child = commentListView.findViewById(R.id.layout_not_exist);
            if(child == null) {
                LayoutInflater.from(mCtx).inflate(R.layout.layout_not_exist_comment_lite, commentListView, true);
            }
        }
    }

    /**
     * Chooses the comment area layout from the thread's total comment count, not from how many
     * comments are loaded. With 11 comments it hides the writer and shows the "view more" row, the
     * remaining-count row and the ad banner. It also pads the swipe layout's bottom by the
     * write-layout height. With 10 or fewer it does the reverse and sets that padding back to 0.
     * mThreadDetailData must already be set, which holds when refreshUI calls it.
     */
    private void checkLessCommentLayout() {
        if(mThreadAdapter != null && mThreadDetailData.getComment_count() > 10) {
            writeManager.setVisibility(false);
            viewMoreLayout.setVisibility(View.VISIBLE);
            ((ThreadActivity) getActivity()).showAdBanner();
            mThreadAdapter.showEndOfPage(false);
            viewRemainComment.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setPadding(mSwipeRefreshLayout.getPaddingLeft(), mSwipeRefreshLayout.getPaddingTop(), mSwipeRefreshLayout.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.thread_write_comment_layout_height));

        } else {
            if(mThreadAdapter != null) {
                mThreadAdapter.showEndOfPage(false);
            }
            writeManager.setVisibility(true);
            viewMoreLayout.setVisibility(View.GONE);
            viewRemainComment.setVisibility(View.GONE);
            ((ThreadActivity) getActivity()).hideAdBanner();
            mSwipeRefreshLayout.setPadding(mSwipeRefreshLayout.getPaddingLeft(), mSwipeRefreshLayout.getPaddingTop(), mSwipeRefreshLayout.getPaddingRight(), 0);
        }
    }

    private String getFragTitle() {
        if(mThreadDetailData == null)
            return getString(R.string.thread_title);

        return getTagText(mThreadDetailData.getTags());
    }

    static ThreadDetailFragment newInstance(ThreadTagProvider threadTagProvider, ThreadListViewContract threadListViewContractImpl, String threadId) {
        ThreadDetailFragment frag = new ThreadDetailFragment();
        Bundle args = new Bundle();
        args.putString("extra_thread_oid", threadId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Created_at is in seconds and is turned into milliseconds for the date formatter; 1000
     * becomes 1,000,000 ms. If that time is later than the device clock, the time label is left
     * blank.
     */
    private void refreshUI() {
        long now = System.currentTimeMillis();
        long create = (long)mThreadDetailData.getCreated_at() * 1000L;

        tvTitle.setText(mThreadDetailData.getTitle());
        tvNickName.setText(mThreadDetailData.getNickname());
        tvTime.setText(now < create ? "" : EvvoLinUtils.getSimpleDateAndTimeString(create, Util.is24Format(mCtx)));
        tvContent.setText(mThreadDetailData.getContent());
        tvTag.setText(getTagText(mThreadDetailData.getTags()));

        // The count is wrapped in <b> tags and passed through Html.fromHtml so only the number is
        // drawn bold within the localized sentence.
        String like = getString(R.string.thread_detail_like_count, "<b>" + String.valueOf(mThreadDetailData.getLike_count() )+ "</b>");
        tvLikeCnt.setText(Html.fromHtml(like));
        tvLikeCnt.setCompoundDrawablesWithIntrinsicBounds(mThreadDetailData.getLike() ? R.drawable.ic_like : R.drawable.ic_dislike, 0, 0, 0);

        String comment = getString(R.string.thread_detail_comment_count, "<b>" + String.valueOf(mThreadDetailData.getComment_count()) + "</b>");
        tvCommentCnt.setText(Html.fromHtml(comment));
        loadImage(imageLayout, mThreadDetailData.getImages());
        tvViewMoreCommentCnt.setText(String.valueOf(mThreadDetailData.getComment_count()));
        // Remaining comments are the server total minus the loaded comments, clamped at zero. With
        // 25 total and 10 loaded it shows 15. If more are loaded than the total reports, it shows
        // 0.
        tvRemainCommentCnt.setText(getString(R.string.thread_exist_remain_count, Math.max(0, mThreadDetailData.getComment_count() - mThreadAdapter.getDataCount())));
        checkExistcommentLayout();
        checkLessCommentLayout();
        // The adapter was refilled by the listener before this call, so the full notify redraws
        // the replaced list.
        mThreadAdapter.notifyDataSetChanged();

        toolbar.setTitle(getFragTitle());
        // Invalidating the options menu makes onPrepareOptionsMenu run again, now with thread
        // data, so the owner/admin or plain menu can be chosen.
        getActivity().supportInvalidateOptionsMenu();

        // The draft is cleared only here, and refreshUI only runs after a successful sync, so a
        // failed upload keeps the typed comment.
        if(mActionType == ACTION_UPLOAD_COMMENT) {
            writeManager.clearComment();
        }
    }

    /**
     * Uses its own listener rather than onSynFinishListener because no detail comes back. On
     * success it drops the thread from the list and leaves the screen; on failure nothing visible
     * happens.
     */
    private void runDelete() {
        mActionType = ACTION_REMOVE_THREAD;
        ActivityRecordSyncManager.getInstance().runRemoveTask(getActivity(), mThread_oid, new ActivityRecordSyncManager.OnSyncFinishListener() {
            @Override
            public void done(ActivityRecordSyncManager.SyncResult results) {
                if(results.isOK()) {
                    Util.showToast(getActivity(), getString(R.string.thread_remove_completed));
                    listContract.removeItem(mThread_oid);
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void runDeleteComment(CommentItem comment) {
        mActionType = ACTION_REMOVE_COMMENT;
        // The "WithDetail" call hands back the updated thread to the shared listener, which shows
        // the removal toast because mActionType was set first.
        ActivityRecordSyncManager.getInstance().runRemoveCommentWithDetail(getActivity(), mThread_oid, comment.get_id(), onSynFinishListener);
    }

    private void runLike(final boolean isLike) {
        mActionType = ACTION_LIKE;
        ActivityRecordSyncManager.getInstance().runLikeTask(getActivity(), mThread_oid, isLike, onSynFinishListener);
    }

    /**
     * Marks a sync as running before the request; onSynFinishListener clears the flag whether the
     * request succeeded or not.
     */
    private void runSync() {
        mIsDoingSync = true;
        mActionType = ACTION_DEFAULT;
        ActivityRecordSyncManager.getInstance().runDetailThreadTask(getActivity(), mThread_oid, onSynFinishListener);
    }

    private void runUploadComment() {
        mActionType = ACTION_UPLOAD_COMMENT;
        // Closes the soft keyboard before sending, using the window token of the activity's root
        // decor view.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(),0);
        ActivityRecordSyncManager.getInstance().runUploadCommentWithDetail(getActivity(), mThread_oid, writeManager.getComment(), onSynFinishListener);
    }

    private void setupToolbar() {
        toolbar.setTitle(getFragTitle());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Hides any open comment context menu and the keyboard before leaving; always returns false
     * after the parent handling.
     */
    @Override
    public boolean doOnBackPressed() {
        super.doOnBackPressed();
        setContextMenuVisible(false);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(),0);
        return false;
    }

    /**
     * Resolves tag ids to names through tagProvider. Ids the provider does not know are skipped,
     * and the separator is added only between found names. For ids [a, x, b] where x is unknown,
     * the result is "A, B". Null or empty input gives an empty string.
     */
    public String getTagText(String[] tags) {
        if(tags == null || tags.length <= 0)
            return "";

        StringBuffer sb = new StringBuffer();
        Tag tag;
        for(String tid : tags) {
            tag = tagProvider.getTag(tid);
            if(tag != null) {
                if(sb.length() > 0) sb.append(", ");
                sb.append(tag.getName());
            }
        }

        return sb.toString();
    }

    /**
     * Builds one full-width ImageView per image with a 6 dp bottom gap. Adjusted view bounds with
     * FIT_CENTER keep each picture's aspect ratio. removeAllViews runs first so a refresh replaces
     * the images instead of adding copies. Null or empty input hides the whole layout.
     */
    public void loadImage(ViewGroup imageLayout, Image[] images) {
        if(images != null && images.length > 0) {
            imageLayout.setVisibility(View.VISIBLE);
            imageLayout.removeAllViews();
            for(Image image : images) {
                ImageView iv = new ImageView(imageLayout.getContext());
                imageLayout.addView(iv);
                LinearLayout.LayoutParams layoutPrarms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutPrarms.setMargins(0,0,0,(int)Util.dpToPx(imageLayout.getContext(), 6));
                iv.setLayoutParams(layoutPrarms);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = ImageApi.getImageUrlWithImageId(image.get_id(), Image.SIZE_TYPE_MIDDLE);
                // Each request carries the stored access token as a "token" cookie header, read
                // from the store when the request is built.
                GlideUrl imgUrl = new GlideUrl(url, new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build()
                );
                // The same placeholder drawable is shown while loading and if the load fails.
                Glide.with(iv.getContext()).load(imgUrl)
                        .placeholder(R.drawable.img_placeholder_thread)
                        .error(R.drawable.img_placeholder_thread)
                        .into(iv);
            }
        } else {
            imageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the toolbar back as the support action bar, scrolls to the top and reloads the thread,
     * unless a refresh started by runSync is still running.
     */
    @Override
    public void onBackEvent() {
        if(mIsDoingSync == false) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            mScrollView.fullScroll(View.FOCUS_UP);
            runSync();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        // The application context is kept for the input method service, the placeholder inflation
        // and dp conversions, so these do not depend on the activity instance.
        mCtx = getActivity().getApplicationContext();

        setThreadId(getArguments().getString("extra_thread_oid"));
        setThreadTagProvider(ThreadTagProvider.getInstance());
        // The host activity must implement ThreadListViewContract, or this cast throws.
        setThreadListContract((ThreadListViewContract) getActivity());
        imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

        mRootView = inflater.inflate(R.layout.thread_detail_fragment, null, false);
        // Returning true consumes touches that reach the root view, so they are not passed further
        // up.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        toolbar = mRootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        viewMoreLayout = mRootView.findViewById(R.id.viewMore);
        tvViewMoreCommentCnt = viewMoreLayout.findViewById(R.id.tvCntReply);
        viewMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentListFragment(false);
            }
        });

        viewRemainComment  = mRootView.findViewById(R.id.layout_remain_comment);
        tvRemainCommentCnt = viewRemainComment.findViewById(R.id.tvRemainComent);

        commentListView = (ViewGroup) mRootView.findViewById(R.id.layout_comment);
        ViewGroup writeLayout = (ViewGroup) mRootView.findViewById(R.id.layout_write);
        writeManager = new CommentWriteManager(
                getActivity(),
                writeLayout,
                getResources().getInteger(R.integer.max_thread_comment_length),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runUploadComment();
                    }
                });
        writeManager.setMarginBottom(30);

        mSwipeRefreshLayout = mRootView.findViewById(R.id.swipeView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runSync();
            }
        });

        // The pull-to-refresh spinner stops 60 dp from the top of the layout.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) Util.dpToPx(mCtx, 60));

        mScrollView = (NestedScrollView)mRootView.findViewById(R.id.main);
        // Any scroll of the main view closes an open comment context menu.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                setContextMenuVisible(false);
            }
        });
        tvTitle = mScrollView.findViewById(R.id.title);
        tvNickName = mScrollView.findViewById(R.id.nickname);
        tvTag = mScrollView.findViewById(R.id.tags);
        tvTime = mScrollView.findViewById(R.id.time);
        tvContent = mScrollView.findViewById(R.id.content);
        tvLikeCnt = mScrollView.findViewById(R.id.like);
        tvLikeCnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current like state of the loaded thread; the updated state arrives
                // through the shared listener.
                runLike(mThreadDetailData.getLike());
            }
        });
        tvCommentCnt = mScrollView.findViewById(R.id.cnt_comment);
        tvCommentCnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentListFragment(false);
            }
        });
        imageLayout = mScrollView.findViewById(R.id.layout_image);

        mRecyclerView = mRootView.findViewById(R.id.recycler_comment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the comment list moves with the outer NestedScrollView
        // instead of scrolling on its own.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);
        // Starts with no data; onSynFinishListener fills it after each successful sync.
        mThreadAdapter = new ThreadCommentAdapter(
                null,
                0,
                10,
                true,
                new CommentContextMenu.OnCommentContextMenuListener() {
            @Override
            public void onClose() {
                setContextMenuVisible(false);
            }

            @Override
            public void onMenuSelected(View itemView, int menuId, Object data) {
                setContextMenuVisible(false);
                switch(menuId) {
                    // Reply and edit open dialogs through the host activity; when they finish, a
                    // full runSync reloads the thread and its comments.
                    case CommentContextMenu.MENU_REPLY:
                        ((ThreadActivity)getActivity()).showWriteCommentReplyFragment(
                                mThreadAdapter.getReplyList((CommentItem) data),
                                new CommentReplyDialog.OnSendFinishListener() {
                                    @Override
                                    public void onFinished(String reply, String selectedPhotoUri) {
                                        runSync();
                                    }
                                });
                        break;
                    case CommentContextMenu.MENU_EDIT:
                        ((ThreadActivity)getActivity()).showEditCommentFragment((CommentItem)data, new CommentEditDialog.OnSendFinishListener() {
                            @Override
                            public void onFinished(String comment, String selectedPhotoUri) {
                                runSync();
                            }
                        });
                        break;
                    // Comment removal goes through the confirmation dialog; data is the
                    // CommentItem that the menu was opened on.
                    case CommentContextMenu.MENU_REMOVE:
                        showRemoveDialog(ACTION_REMOVE_COMMENT, data);
                        break;
                }
            }
        });
        mThreadAdapter.showEndOfPage(false);
        mRecyclerView.setAdapter(mThreadAdapter);

        // Clears the flag when a new view is built, so the following onResume starts the first
        // load.
        mIsDoingSync = false;

        return mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit, remove and report items exist only in the menus inflated by
        // onPrepareOptionsMenu, which happens only once thread data is loaded.
        switch(item.getItemId()) {
            case R.id.ID_EDIT:
                listContract.startEditView(mThreadDetailData);
                return true;
            case R.id.ID_REMOVE:
                showRemoveDialog(ACTION_REMOVE_THREAD, null);
                return true;
            case R.id.ID_REPORT_THREAD:
                Util.showReportDialog(getActivity(), mThreadDetailData.get_id(), "thread");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first and stays empty until data arrives. The owner or an admin gets
        // the menu with permissions; any other user gets the plain one.
        menu.clear();
        if(mThreadDetailData != null) {
            if(User.isMyId(mThreadDetailData.getUser_oid()) || Util.isAdmin())
                getActivity().getMenuInflater().inflate(R.menu.thread_detail_menu_with_permission, menu);
            else
                getActivity().getMenuInflater().inflate(R.menu.thread_detail_menu, menu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is set up before the sync so the title is in place while the request runs.
        setupToolbar();

        if(mIsDoingSync == false) {
            runSync();
        }
    }

    /**
     * Only hiding is handled; passing true does nothing.
     */
    public void setContextMenuVisible(boolean visible) {
        if(visible == false) {
            if(CommentContextMenuManager.getInstance().isShow()) {
                CommentContextMenuManager.getInstance().hideContextMenu();
            }
        }
    }

    public void setThreadId(String threadId) {
        mThread_oid = threadId;
    }

    public void setThreadListContract(ThreadListViewContract listContract) {
        this.listContract = listContract;
    }

    public void setThreadTagProvider(ThreadTagProvider tagProvider) {
        this.tagProvider = tagProvider;
    }

    public void showCommentListFragment(final boolean passwordPermission) {
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the debounce.
        // Taps at 5000 ms and 5400 ms are 400 ms apart, so the second returns early and
        // mLastClickTime stays at 5000.
        if(SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
            return;
        }

        mLastClickTime = SystemClock.elapsedRealtime();
        ((ThreadActivity)getActivity()).showCommentListFragment(mThread_oid, passwordPermission);
    }

    public void showRemoveDialog(int actionType, Object data) {

        // Both removal kinds share this two-button dialog; only the title differs by actionType,
        // and the message is the same.
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView dlgTitle = (TextView)dialog.findViewById(R.id.dialog_title);
        TextView dlgMsg = (TextView)dialog.findViewById(R.id.dialog_msg);

        if(actionType == ACTION_REMOVE_THREAD) {
            dlgTitle.setText(getString(R.string.thread_remove_confirm_title));
        } else if(actionType == ACTION_REMOVE_COMMENT) {
            dlgTitle.setText(getString(R.string.thread_comment_remove_confirm_title));
        }

        dlgMsg.setText(getString(R.string.thread_remove_confirm));

        View cancelBtn = dialog.findViewById(R.id.btCancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View okBtn = dialog.findViewById(R.id.btOk_button);
        // The dialog is dismissed before the removal starts. ACTION_REMOVE_COMMENT casts data to
        // CommentItem, so callers must pass a comment for that action.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(actionType == ACTION_REMOVE_THREAD) {
                    runDelete();
                } else if(actionType == ACTION_REMOVE_COMMENT) {
                    runDeleteComment((CommentItem)data);
                }
            }
        });
        dialog.show();

    }

    /**
     * Shared completion handler for runSync, runLike, runUploadComment and runDeleteComment. The
     * refresh spinner is stopped on every result. Only a successful result with data changes the
     * screen.
     */
    private ActivityRecordSyncManager.OnSyncWithDataFinishListener onSynFinishListener = new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
        @Override
        public void done(ActivityRecordSyncManager.SyncResult results, Object userData) {
            if(mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if(results.isOK() && userData != null) {

                ThreadItemResult data = (ThreadItemResult) userData;

                mThreadDetailData = data.getThreadDetail();
                // The old comments are cleared before the returned page is added, so a sync
                // replaces the list instead of adding to it.
                mThreadAdapter.clearData();
                mThreadAdapter.addData(Arrays.asList(data.getCommentListResult().getList()));
                mThreadAdapter.setCommentTotalCount(mThreadDetailData.getComment_count());
                // The toast is chosen by the last action started. A plain refresh or a like shows
                // none.
                if(mActionType == ACTION_REMOVE_COMMENT) {
                    Util.showToast(getActivity(), getString(R.string.thread_comment_remove_completed));
                } else if(mActionType == ACTION_UPLOAD_COMMENT) {
                    Util.showToast(getActivity(), getString(R.string.thread_comment_upload_completed));
                }
                refreshUI();
                // Pushes the updated thread back to the list screen so its counts and like state
                // match this view.
                listContract.setItem(mThreadDetailData);
            }
            // Cleared on both success and failure, so a failed request does not block later
            // refreshes from onResume or onBackEvent.
            mIsDoingSync = false;
        }
    };
}
