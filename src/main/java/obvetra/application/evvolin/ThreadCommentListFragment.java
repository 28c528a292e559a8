/*
 * Shows the comments of one thread in a paged list and handles writing, editing, replying to and
 * removing them. Every load goes through ActivityRecordSyncManager with a start index and a sort
 * order, and every response passes through one shared finish listener. That listener clears the
 * list when the start index is 0, appends the returned page, marks the end when the server's next
 * index equals the current start, and then refreshes the title and placeholder. Uploading,
 * deleting, re-sorting, pull-to-refresh and finished reply or edit dialogs all reset paging to 0
 * first, so their response replaces the whole list. Request ids drop any response that is not for
 * the latest request.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.dialog.thread.CommentEditDialog;
import obvetra.application.evvolin.dialog.thread.CommentReplyDialog;
import obvetra.application.evvolin.ui.thread.CommentContextMenu;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;
import obvetra.application.evvolin.ui.thread.CommentWriteManager;

public class ThreadCommentListFragment extends ThreadFragment {

	private final String TAG = "ThreadList";
	/**
	 * Debounce interval for the send button: a tap within 1000 ms of the last accepted tap is
	 * ignored.
	 */
	private static long NOT_TOUCH_TIME_MILLI = 1000;
	private long mLastClickTime = 0;

	private Context mCtx;

	private String thread_oid;

	/**
	 * Set once a response reports the same next index it was requested with; runSync then stops
	 * loading further pages.
	 */
	private boolean isLast;
	private int mNextStartIndex;
	/**
	 * Sort order sent to the server: 1 is oldest first (the default radio button), -1 is newest
	 * first.
	 */
	private int mOrderType = 1;
	private View mRootView;
	private ViewGroup mContentView;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private Toolbar toolbar;
	private ThreadCommentAdapter mThreadAdapter;

	private CommentWriteManager writeManager;
	private RadioGroup mRgOrder;

	private InputMethodManager imm;

	private boolean writeMode = false;

	public ThreadCommentListFragment() {

	}

	/**
	 * The arguments are read back by initFromIntent when the view is created.
	 */
	static ThreadCommentListFragment newInstance(String thread_oid, boolean startWriteMode) {
		ThreadCommentListFragment instance = new ThreadCommentListFragment();

		Bundle bundle = new Bundle();
		bundle.putString("extra_thread_oid", thread_oid);
		bundle.putBoolean("extra_thread_write_mode", startWriteMode);
		instance.setArguments(bundle);

		return instance;
	}

	private final int ACTION_DEFAULT = 0;
	private final int ACTION_UPLOAD_COMMENT = 4;
	private final int ACTION_REMOVE_COMMENT = 5;
	private final int ACTION_EDIT_COMMENT = 6;
	/**
	 * Tells the finish listener which toast to show and whether refreshUI should clear the input
	 * and scroll. It is reset to default only after a successful response with data.
	 */
	private int mActionType = ACTION_DEFAULT;
	/**
	 * While an upload is in flight, reaching the bottom of the list does not trigger a page load.
	 */
	private boolean isWritingComment = false;

	/**
	 * Guards page loads from scrolling and from onBackEvent so they do not overlap a running
	 * request.
	 */
	private boolean mIsDoingSync = false;

	/**
	 * The placeholder is looked up by id before inflating, so repeated calls with an empty list
	 * add it only once.
	 */
	private void checkNotExistLayout() {
		if (mThreadAdapter.getDataCount() <= 0) {
			if (mContentView.findViewById(R.id.layout_not_exist) == null) {
				LayoutInflater.from(mCtx).inflate(R.layout.layout_not_exist_comment, mContentView, true);
			}
		}
		else {
			View v = mContentView.findViewById(R.id.layout_not_exist);
			if (v != null) {
				((ViewGroup)v.getParent()).removeView(v);
			}
		}
	}

	private void refreshUI() {
		if ( mThreadAdapter == null || mThreadAdapter.getDataCount() <= 0) {
			toolbar.setTitle(getString(R.string.thread_comment_list_title, 0));
		}
		else {
			// The count in the title is capped: with 620 comments it shows the title formatted
			// with 500, followed by "+".
			if (mThreadAdapter.getDataCount() > 500) {
				toolbar.setTitle(getString(R.string.thread_comment_list_title, 500) + "+");
			}
			else {
				toolbar.setTitle(getString(R.string.thread_comment_list_title, mThreadAdapter.getDataCount()));
			}
		}

		checkNotExistLayout();
		mThreadAdapter.notifyDataSetChanged();

		// After an upload, the input is cleared and the list scrolls to where the new comment
		// lands: the top for newest first, the bottom for oldest first.
		if (mActionType == ACTION_UPLOAD_COMMENT) {
			writeManager.clearComment();

			if (mOrderType == -1) {
				// newest comments are at the top
				mRecyclerView.smoothScrollToPosition(0);
			}
			else {
				mRecyclerView.smoothScrollToPosition(mThreadAdapter.getItemCount() - 1);
			}
		}
	}

	public void hideContextMenuView() {
		CommentContextMenuManager manager = CommentContextMenuManager.getInstance();
		if (manager.isShow()) {
			manager.hideContextMenu();
		}
	}

	private void runUploadComment() {
		isWritingComment = true;
		mActionType = ACTION_UPLOAD_COMMENT;

		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);

		// Paging is reset so the upload's response, which carries the first page in the current
		// order, replaces the list.
		mNextStartIndex = 0;
		isLast = false;
		mIsDoingSync = true;
		ActivityRecordSyncManager.getInstance().runUploadComment(getActivity(), thread_oid, null,
				writeManager.getComment(), mNextStartIndex, mOrderType, newSyncListener());
	}

	private void runDeleteComment(CommentItem item) {
		mActionType = ACTION_REMOVE_COMMENT;

		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);

		mNextStartIndex = 0;
		isLast = false;
		mIsDoingSync = true;
		// Removal also returns a fresh list, so paging is reset the same way as for an upload.
		ActivityRecordSyncManager.getInstance().runRemoveCommentWithList(getActivity(), thread_oid, item.get_id(), mOrderType,
				newSyncListener());
	}

	private void runSync() {
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);

		mActionType = ACTION_DEFAULT;

		// Once the last page has been seen, this does nothing, although the action type has
		// already been reset.
		if (!isLast) {
			mIsDoingSync = true;
			ActivityRecordSyncManager.getInstance().runCommentListTask(getActivity(), thread_oid, mNextStartIndex, mOrderType,
					newSyncListener());
		}
	}

	private int mSyncRequestId = 0;

	private ActivityRecordSyncManager.OnSyncWithDataFinishListener newSyncListener() {
		// Each request increments the counter, and its listener keeps the value. For example, if
		// the sort is changed twice quickly, requests 3 and 4 are sent, and a late response to 3
		// is ignored because the counter is now 4.
		final int requestId = ++mSyncRequestId;
		return new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
			@Override
			public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
				// Only the response to the latest request is used.
				if (requestId == mSyncRequestId) {
					onSynFinishListener.done(result, data);
				}
			}
		};
	}

	private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
			if (i == R.id.older) {
				mOrderType = 1;
			}
			else if (i == R.id.recent) {
				mOrderType = -1;
			}

			// A new order invalidates the loaded pages, so loading restarts from index 0.
			mNextStartIndex = 0;
			isLast = false;
			mRecyclerView.smoothScrollToPosition(0);

			runSync();
		}
	};

	private ActivityRecordSyncManager.OnSyncWithDataFinishListener onSynFinishListener = new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
		@Override
		public void done(ActivityRecordSyncManager.SyncResult result, Object data) {

			// The refresh spinner is stopped and the busy flags are cleared whatever the result. A
			// failed result changes nothing else.
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}

			mIsDoingSync = false;
			isWritingComment = false;

			if (result.isOK()) {
				if (data != null) {
					// A start index of 0 means this is a first page, so the old rows are dropped
					// before appending.
					if ((mNextStartIndex == 0)) {
						mThreadAdapter.clearData();
					}

					CommentListResult list = (CommentListResult) data;
					int next = list.getNext();
					// For example, with a start of 20 and a returned next of 20 there is nothing
					// after this page. The page is still appended.
					if (mNextStartIndex == next) {
						isLast = true;
					}

					mThreadAdapter.addData(Arrays.asList(list.getList()));
					mThreadAdapter.setEndOfPages(isLast);

					mNextStartIndex = next;
					if (mActionType == ACTION_REMOVE_COMMENT) {
						Util.showToast(getActivity(), getString(R.string.thread_comment_remove_completed));
					} else if (mActionType == ACTION_UPLOAD_COMMENT) {
						Util.showToast(getActivity(), getString(R.string.thread_comment_upload_completed));
					}

					// refreshUI reads mActionType, so the type is reset only afterwards.
					refreshUI();
					mActionType = ACTION_DEFAULT;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept for inflating the placeholder and fetching the input
		// method service.
		mCtx = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		initFromIntent();

		imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

		mNextStartIndex = 0;
		isLast = false;

		mRootView = inflater.inflate(R.layout.thread_comment_list_fragment, container, false);
		// The root consumes every touch, so touches do not pass through to views behind this
		// fragment.
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mContentView = mRootView.findViewById(R.id.main);

		toolbar = mRootView.findViewById(R.id.toolbar);

		mRgOrder = mRootView.findViewById(R.id.rgOrder);

		// The default button is checked before the listener is attached, so this does not start a
		// sync.
		RadioButton rdo = mRootView.findViewById(R.id.older);
		rdo.setChecked(true);
		mRgOrder.setOnCheckedChangeListener(mRadioGroupListener);

		View viewComment = mRootView.findViewById(R.id.layoutComment);
		writeManager = new CommentWriteManager(getActivity(),
				viewComment, getResources().getInteger(R.integer.max_thread_comment_length), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores a second send tap within NOT_TOUCH_TIME_MILLI of the previous accepted
				// one.
				if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();

				runUploadComment();
			}
		});

		mSwipeRefreshLayout = mRootView.findViewById(R.id.contentView);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mNextStartIndex = 0;
				isLast = false;
				runSync();
			}
		});

		mRecyclerView = mRootView.findViewById(R.id.recycler_comment);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Pull-to-refresh is enabled only while the first laid-out row's top edge is not
				// above the list's top.
				int topRowVerticalPosition =
						(recyclerView == null || recyclerView.getChildCount() == 0) ?
								0 : recyclerView.getChildAt(0).getTop();
				mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

				// When the list cannot scroll further down, the next page is requested unless an
				// upload or a sync is running. Any other scroll closes an open context menu.
				if (!recyclerView.canScrollVertically(1) &&
						!isWritingComment) {
					// reached the bottom: load the next page
					if (!mIsDoingSync) {
						runSync();
					}
				}
				else {
					hideContextMenuView();
				}
			}
		});

		mThreadAdapter = new ThreadCommentAdapter(null, 0, new CommentContextMenu.OnCommentContextMenuListener() {
			@Override
			public void onClose() {
				hideContextMenuView();
			}

			@Override
			public void onMenuSelected(View view, int menuID, Object item) {
				hideContextMenuView();

				switch (menuID) {
					// When the reply or edit dialog finishes, the list reloads from the first page.
					case CommentContextMenu.MENU_REPLY: {
						// The reply dialog receives the related comments from the adapter. When it
						// finishes, the list reloads from the first page.
						java.util.List<CommentItem> replyItems = mThreadAdapter.getReplyList((CommentItem) item);
						((ThreadActivity)getActivity()).showWriteCommentReplyFragment(replyItems, new CommentReplyDialog.OnSendFinishListener() {
							@Override
							public void onFinished(String msg, String data) {
								mNextStartIndex = 0;
								isLast = false;
								runSync();
							}
						});
						break;
					}
					case CommentContextMenu.MENU_EDIT: {
						((ThreadActivity)getActivity()).showEditCommentFragment((CommentItem) item, new CommentEditDialog.OnSendFinishListener() {
							@Override
							public void onFinished(String msg, String data) {
								mNextStartIndex = 0;
								isLast = false;
								runSync();
							}
						});
						break;
					}
					// Removal asks for confirmation first, and runDeleteComment runs only after
					// OK.
					case CommentContextMenu.MENU_REMOVE:
						showRemoveDialog(item);
						break;
				}
			}
		});
		mRecyclerView.setAdapter(mThreadAdapter);

		// A recreated view starts with no request marked as running.
		mIsDoingSync = false;
		return mRootView;
	}

	private void initFromIntent() {
		// If the argument is absent, the current thread_oid field is kept.
		setThreadId(getArguments().getString("extra_thread_oid", thread_oid));
		startWriteMode(getArguments().getBoolean("extra_thread_write_mode", false));
	}

	@Override
	public void onBackEvent() {

		// When this fragment is shown again, it reclaims the toolbar as the action bar and
		// continues paging unless a request is running.
		if (!mIsDoingSync) {
			((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

			runSync();
		}
	}

	@Override
	public boolean doOnBackPressed() {

		// Returning false lets the activity go on with its own back handling after the keyboard
		// and menu are closed.
		super.doOnBackPressed();

		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);

		hideContextMenuView();

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		toolbar.setTitle(getString(R.string.thread_title));
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// The keyboard is opened after a 500 ms delay. Clearing the flag limits this to the first
		// resume.
		if (writeMode) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					writeManager.getEditText().requestFocus();
					imm.showSoftInput(writeManager.getEditText(), 0);
				}
			}, 500);
			writeMode = false;
		}

		// Each resume continues from mNextStartIndex, which is 0 the first time. Once the last
		// page has been seen, nothing is loaded.
		runSync();
	}

	public void setThreadId(String thread_oid){
		this.thread_oid = thread_oid;
	}

	/**
	 * OK dismisses the dialog and then removes the comment. The item must be a CommentItem.
	 */
	public void showRemoveDialog(final Object item) {
		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

		TextView headText = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView bodyText = (TextView)dialog.findViewById(R.id.dialog_msg);

		headText.setText(getString(R.string.thread_comment_remove_confirm_title));
		bodyText.setText(getString(R.string.thread_remove_confirm));

		View cancelBtn = dialog.findViewById(R.id.btCancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		View okBtn = dialog.findViewById(R.id.btOk_button);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				runDeleteComment((CommentItem)item);
			}
		});

		dialog.show();
	}

	public void startWriteMode(boolean needToStart){
		this.writeMode = needToStart;
	}
}
