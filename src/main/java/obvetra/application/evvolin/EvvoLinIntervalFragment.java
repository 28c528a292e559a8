/*
 * Shows one baby's activity records as a list read from a local database cursor and pages in more
 * records from a backend down-sync as the user scrolls to the bottom. Resuming the fragment
 * rebuilds the adapter with setAdaptor and, unless a sync already finished, starts runSync from
 * the first page with a null key. The sync callback stores the next-page key, then either
 * requeries the cursor on the UI thread or blocks further scroll syncs and shows an error dialog.
 * The scroll listener calls runSync again once the last row is reached and a next key exists. The
 * flags mIsDoingSync, mIsSyncDone and blockSyncByError and the key mPatternSyncNextKey are shared
 * by these paths.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import obvetra.application.evvolin.adapter.ActivityCursorAdapterViewBinder;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.PatternHelper;

public class EvvoLinIntervalFragment extends EvvoLinPatternFragment {
	private static final String TAG = "IntervalFragment";
	/**
	 * Owned by this fragment: it is closed when setAdaptor swaps in a different cursor, and in
	 * onPause.
	 */
	private Cursor mCursor;
	private CursorAdapter mAdaptor;
	private PatternHelper mPatternHelper;

	private ListView mListView;
	
	private boolean mIsMemoOnly;
	public static long birthMillis;
	public static boolean birthdaySet;
	public static Calendar birthCalendar;
	public static final Object[] dbLock = new Object[0];

	public static final int REQUEST_CODE_FOR_DETAIL_PAGE = 1;

	private View mRootView;

	private ViewGroup mListViewFooter;
	private ViewGroup mLayoutFooterLoading;
	private TextView mTvFooterEmptyData;
	/**
	 * Set only by a successful sync callback; a failed sync resets it to false, so the next resume
	 * starts paging again from the first page.
	 */
	private boolean mIsSyncDone;
	/**
	 * Paging key passed to the backend; null asks for the first page, and an empty or null value
	 * after a sync means no more pages.
	 */
	private String mPatternSyncNextKey;
	
	/**
	 * Time of the last touch on the list, read by the scroll listener's 50 ms fast-touch check.
	 */
	private long mLastTimeOfListViewTouch;
	
	private int mLastFirstVisibleItem = 0;
	/**
	 * -1 marks that no scroll event has been seen yet, so the fast-touch branch in onScroll is
	 * skipped on the first event.
	 */
	private int mLastVisibleItemCount = -1;
	
	/**
	 * Counts scroll events that moved forward in a row, and drops back to 0 on any backward move.
	 */
	private int mCountOfLastIncreasingItems = 0;
	
	private ActivityRecordDatabaseHelper dbHelper;
	private ActivityCursorAdapterViewBinder mViewBinder;
	
	/**
	 * Set when a sync fails; it stops scroll-triggered syncs until a later successful sync clears
	 * it, but resume paths still call runSync directly.
	 */
	private boolean blockSyncByError;
	
	/**
	 * Built only once and captures mAdaptor as it is at that moment; later setAdaptor calls reuse
	 * the same binder instance.
	 */
	private SimpleCursorAdapter.ViewBinder getViewBinder() {
    	if (mViewBinder == null) {
    		mViewBinder = new ActivityCursorAdapterViewBinder(
					mPatternActivity,
					true,
					mPatternHelper,
					mAdaptor);
    	}
    	return mViewBinder;
    }

	static EvvoLinIntervalFragment newInstance() {
		return new EvvoLinIntervalFragment();
	}
	
	/**
	 * Returns null here and false in saveChartAsFile, so nothing is saved to a file from this
	 * fragment.
	 */
	@Override
    protected String getSavedFileName(long supposedTimeMillis) {
        return null;
    }

    @Override
    protected boolean saveChartAsFile(String fileName) {
        return false;
    }

	/**
	 * Needs birthCalendar to be non-null, which onCreateView ensures before onStart; when a
	 * birthday is set it copies EvvoLin.birthMillis into the existing calendar, otherwise the
	 * calendar becomes the current time.
	 */
	private void refreshBirthInfo() {
		birthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
		if ((birthdaySet = BackendUtil.isBirthdaySet())) {
			birthCalendar.setTimeInMillis(EvvoLin.birthMillis);
		} else {
			birthCalendar = Calendar.getInstance();
		}
	}
	
	/**
	 * Does nothing unless the fragment is on screen and no sync is running; the callback posts its
	 * UI work through runOnUiThread.
	 */
	private void runSync() {
		if (mIsVisibleOnScreen && !mIsDoingSync) {
			mLayoutFooterLoading.setVisibility(View.VISIBLE);
			
			mIsDoingSync = true;
			mIsSyncDone = false;
			
			String babyId = BabyListManager.getInstance().getCurrentBabyId();
			ActivityRecordSyncManager.getInstance().patternDownSyncNextInBackground(babyId, 0, mPatternSyncNextKey, new ActivityRecordSyncManager.DownSyncCallback() {
				
				@Override
				public void done(ActivityRecordSyncManager.DownSyncResult result) {
					mIsDoingSync = false;
					mIsSyncDone = true;
					// The key is stored even when the sync fails.
					mPatternSyncNextKey = result.nextKey;
					
					// Tells the row binder whether more pages exist.
					if (mViewBinder != null) mViewBinder.setExistNextKey(!TextUtils.isEmpty(mPatternSyncNextKey));
					
					// A negative success count means failure; zero or more is treated as success.
					if (result.numSuccess >= 0) {
						blockSyncByError = false;
						
						if (Util.isActivityAlive(getActivity())) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									updateList();
								}
							});
						}
					} else {
						Log.e(TAG, "downSync failed!");
						blockSyncByError = true;
					}
					
					if (blockSyncByError) {
						final BackendError backendError = result.backendError;
						// Cleared so that the next onResume or onResumeFragment restarts paging
						// instead of assuming the data is complete.
						mIsSyncDone = false;
                        if (Util.isActivityAlive(getActivity())) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mLayoutFooterLoading.setVisibility(View.GONE);
                                    // Checked again when the runnable runs, because a later
                                    // successful sync may have cleared the flag in the meantime.
                                    if (blockSyncByError) {
                                        Log.e(TAG, "failed to sync in footer loading(blockSyncByError)");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                getActivity());
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setMessage(Util.getStringFailedToSync(getActivity(), backendError.getCode()));
                                        builder.show();
                                    }
                                }
                            });
                        }
					}
				}
			});
		}
	}
	
	/**
	 * Queries a fresh adapter filtered by the pattern toggle status and the memo-only flag; if the
	 * query returns null it logs and keeps the previous adapter and cursor.
	 */
	private void setAdaptor() {
		String babyId =  BabyListManager.getInstance().getCurrentBabyId();
		mAdaptor = dbHelper.getCursorAdaptorFromPattern(babyId, 0, 0, mPatternHelper.getToggleStatus(getPatternType()), mIsMemoOnly, true);
		if (mAdaptor == null) {
			Log.e(TAG, Log.getStackTraceString(new Exception("mAdaptor is null")));
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = mAdaptor.getCursor();
		// The old cursor is closed only when it was actually replaced and is still open, so the
		// cursor now in use is never closed.
		if (oldCursor != null && oldCursor != mCursor && !oldCursor.isClosed()) oldCursor.close();
		
		mLayoutFooterLoading.setVisibility(View.GONE);
		((SimpleCursorAdapter)mAdaptor).setViewBinder(getViewBinder());
		mListView.setAdapter(mAdaptor);
	}

	@Override
	public void onChangedPatternDailyItemButtons() {
	    if(!isAdded()) return;
		// While hidden, the reload is deferred through mNeedReloadData and done in
		// onResumeFragment.
		if (!mIsVisibleOnScreen) {
			mNeedReloadData = true;
			return;
		}
		setAdaptor();
		updateEmptyView();
	}

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pattern_interval_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setPatternType(2);
		
		mPatternActivity = (EvvoLinPatternActivity) getActivity();
		dbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());
		mPatternHelper = PatternHelper.getInstance(getActivity());
		
		mNeedReloadData = false;
		
		mRootView = inflater.inflate(R.layout.evvolin_interval_fragment, container, false);
		mIsMemoOnly = false;
		birthCalendar = Calendar.getInstance();
		
		mIsDoingSync = false;
		mIsSyncDone = false;
		mPatternSyncNextKey = null;
		
		mListView = (ListView) mRootView.findViewById(R.id.IndexList);
		mLastFirstVisibleItem = 0;
		mLastVisibleItemCount = -1;
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// For example, if the last first-visible row was 3 and it is now 5, movedCount is
				// 2. At the top, with 6 rows visible before, 8 now, and a touch 30 ms ago,
				// movedCount becomes 8 - 6 = 2.
				int movedCount = firstVisibleItem - mLastFirstVisibleItem;
				if (firstVisibleItem == 0 && mLastVisibleItemCount > 0) {					
					if (visibleItemCount - mLastVisibleItemCount > 0 && movedCount >= 0 && System.currentTimeMillis() - mLastTimeOfListViewTouch < 50) {
						// fast detect: touch down very fast (during 50 ms)
						movedCount = visibleItemCount - mLastVisibleItemCount;
					} else if (visibleItemCount - mLastVisibleItemCount < 0 && movedCount <= 0) {
						// fast detect: touch up very fast
						movedCount = visibleItemCount - mLastVisibleItemCount;
					}
				}
				
				mLastVisibleItemCount = visibleItemCount;
				
				if (movedCount < 0) {
					mCountOfLastIncreasingItems = 0;
				} else if (movedCount > 0) {
					mCountOfLastIncreasingItems++;
				}
				
				mLastFirstVisibleItem = firstVisibleItem;
				
				boolean emptyShown = false;
				boolean bottomShown = false;
				
				ActivityRecordSyncManager.getInstance();
				final boolean isDoingAnySync = mIsDoingSync;
				
				// The list counts as empty only when no sync is running, there are no rows, and
				// there is no further page to fetch.
				if (!isDoingAnySync && (mCursor == null || mCursor.getCount() == 0) && TextUtils.isEmpty(mPatternSyncNextKey)) {
					emptyShown = true;
				}
				
				// The total count includes the footer; for example, first=10, visible=6, total=16
				// gives 16 >= 16, so the bottom has been reached.
				if (!isDoingAnySync && firstVisibleItem + visibleItemCount >= totalItemCount && !TextUtils.isEmpty(mPatternSyncNextKey)) {
					bottomShown = true;
				}
				
				if (!blockSyncByError && !emptyShown && bottomShown) {
					runSync();
				} else {
					// When idle, the loading footer is hidden.
					if (!mIsDoingSync && mLayoutFooterLoading != null)
						mLayoutFooterLoading.setVisibility(View.GONE);
				}
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mLastTimeOfListViewTouch = System.currentTimeMillis();
				// Returns false so the touch is not consumed and the list still scrolls.
				return false;
			}
		});
		
		// The footer holds the empty-data text and the loading indicator, and is added as
		// non-selectable.
		mListViewFooter = (ViewGroup) getLayoutInflater().inflate(R.layout.list_footer_padding_for_ad, null, false);
		mTvFooterEmptyData = (TextView) mListViewFooter.findViewById(R.id.tvEmptyData);
		mLayoutFooterLoading = (ViewGroup) mListViewFooter.findViewById(R.id.layoutFooterLoading);
		mLayoutFooterLoading.setVisibility(View.GONE);
		mListView.addFooterView(mListViewFooter, null, false);
		
		
		return mRootView;
	}
	
	/**
	 * The empty-data text appears only when nothing is loaded, no sync is running, and no next
	 * page is pending.
	 */
	private void updateEmptyView() {
	    if ((mCursor == null || mAdaptor == null || mAdaptor.getCount() <= 0) 
	            && (!mIsDoingSync && TextUtils.isEmpty(mPatternSyncNextKey))) {
            mTvFooterEmptyData.setVisibility(View.VISIBLE); // Show empty data
        } else {
            mTvFooterEmptyData.setVisibility(View.GONE); // Show nothing
        }
    }
	
	private void updateList() {
		// Locks on EvvoLin.dbLock, the same lock onPause holds while closing the cursor, so the
		// requery does not run on a cursor being closed.
		synchronized (EvvoLin.dbLock) {			
			if (mCursor == null || mAdaptor == null) {
				Log.e(TAG, "mCursor is null");
				return;
			}
			mCursor.requery();
			mAdaptor.notifyDataSetChanged();
		}
		updateEmptyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {
		case R.id.ID_VIEW_ONLY_MEMO:
			Util.sendGAEvent("IntervalFragment", "Click Menu", "View only memo");
			// Flips the memo filter, rebuilds the adapter, and invalidates the menu so
			// onPrepareOptionsMenu swaps the item title.
			mIsMemoOnly = !mIsMemoOnly;
			setAdaptor();
			getActivity().supportInvalidateOptionsMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		synchronized (EvvoLin.dbLock) {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
				mCursor = null;
			}
		}
		
		// With the adapter cleared, onResume sees a null adapter and rebuilds it.
		mAdaptor = null;
		mListView.setAdapter(null);
		mLayoutFooterLoading.setVisibility(View.GONE);
	}
	
	@Override
    public void onPauseFragment() {
	    mIsVisibleOnScreen = false;
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem btnEditMemo = menu.findItem(R.id.ID_VIEW_ONLY_MEMO);
		if (mIsMemoOnly) {
			btnEditMemo.setTitle(getString(R.string.view_all));
		} else {
			btnEditMemo.setTitle(getString(R.string.view_only_memo));
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mPatternActivity.onPatternTypeChanged(2);
		
		// After a finished sync, only the adapter dropped in onPause is rebuilt; otherwise paging
		// restarts from the first page.
		if (mIsSyncDone) {
			if (mAdaptor == null || mCursor == null) {
				setAdaptor();
			}
		} else {
			mPatternSyncNextKey = null;
			setAdaptor();
			runSync();
		}
	}
	
	@Override
    public void onResumeFragment() {
	    if(!isAdded()) return;
		mIsVisibleOnScreen = true;
		mPatternActivity.onPatternTypeChanged(2);
		// Starts paging again from the first page if no sync is running and none has finished;
		// otherwise it only performs a reload that was deferred while hidden.
		if (!mIsDoingSync && !mIsSyncDone) {
			mPatternSyncNextKey = null;
			setAdaptor();
			runSync();
		} else if (mNeedReloadData) {
            mNeedReloadData = false;
            setAdaptor();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// Birth info is reread on every start.
		refreshBirthInfo();
	}

	@Override
	public void onToggleDailyItemButton(int buttonIndex, boolean isPressed) {
	    if(!isAdded()) return;
		if (!mIsVisibleOnScreen) {
			mNeedReloadData = true;
			return;
		}
		setAdaptor();
		updateEmptyView();
	}
}
