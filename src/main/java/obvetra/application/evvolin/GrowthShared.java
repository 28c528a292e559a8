/*
 * Shows public growth diaries from the backend in a paged list, picked either by a baby's age in
 * days or by recency, and lets the user open a diary, trace one baby's growth, or block or report
 * it. onCreate works out the start day, either from the intent or from the stored birthday, and
 * starts PublicDiaryTask. The day and page buttons only edit etDays and tvPage. reload and the
 * trace methods read those widgets back through updateParamsFromUI and start a new task. Each task
 * clears the adapter and the averages, fetches on a background thread, then hands the list to
 * GrowthDiaryAdapter, which may recompute the per-sex averages for its footer. The adapter reads
 * the activity fields mLastViewMode, mSeeRecentAll and pageNum while binding, and the scroll
 * listener slides the header to hide or show the toolbar.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.babytimescrollview.RecyclerViewListener;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordResult;
import obvetra.application.evvolin.backend.model.PublicGrowthData;
import obvetra.application.evvolin.data.GrowthDiary;
import obvetra.application.evvolin.ui.Diary.ImageContainerView;
import obvetra.application.evvolin.ui.MoreTextView;

public class GrowthShared extends BaseActivity {
	private static final String TAG = "GrowthShared";
	/**
	 * Shared-preferences file in which getDelay keeps "last_sync_time" and "adaptive_delay"; it is
	 * package-private, so other classes in the package can open it.
	 */
	static final String PREF = "bt_growth_shared_pref";
	/**
	 * Key for the link-tap counter, which itemClick stores in the "evvolin_pref" file rather than
	 * in PREF.
	 */
	private static final String PREF_KEY_COUNT_LINK_CLICK = "ShowTipMsgForGrowthDiary";
	private static final String PREF_KEY_SEE_ONLY_TEXT = "SeeOnlyText";
	private LinearLayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	private ImageButton ibDaysPrev, ibDaysNext;
	private EditText etDays;
	private ProgressDialog mProgressDialogForDownloading;
	private ImageButton ibPagePrev, ibPageNext;
	private Button btReload;
	private TextView tvPage;
	private GrowthDiaryAdapter mAdapter;
	/**
	 * 1-based page shown in tvPage, yet it is still 0 when onCreate starts the first query;
	 * doInBackground then computes a start index of -30 and clamps it to 0, so the first page
	 * loads.
	 */
	private int pageNum = 0;
	/**
	 * Page size used for the server start index: (pageNum - 1) * 30, so page 3 starts at item 60.
	 */
	private static final int ITEM_NUM_OF_A_PAGE = 30;
	/**
	 * Upper bound for the server day count, applied in onCreate and by both next-day buttons.
	 */
	private static final int DAYS_MAX_TO_SEARCH = 2000;
	private String deviceId = null;
	private String mHeaderMsg;
	private String mFooterMsg;
	/**
	 * Day count in server units; etDays shows getGrowthDayForUI of it. The day buttons and
	 * onCreate keep it within 1..2000, while updateParamsFromUI stores whatever the conversion
	 * returns.
	 */
	private int mDaysForQuery;
	/**
	 * Unit labels from the user's settings, read once in onCreate and printed next to converted
	 * values in rows and in the footer.
	 */
	private String mHeightUnitInSettingForUI;
	private String mWeightUnitInSettingForUI;
	private String mHeadSizeUnitInSettingForUI;

	/**
	 * Mode of the query that was started last; the adapter uses it to show or hide detail text,
	 * the item menu and the averages footer, and the item menu checks it too.
	 */
	private int mLastViewMode;
	/**
	 * Values for QueryConfig.viewMode: SEE_ALL fetches diary records for a day, while the two
	 * SEE_BY modes fetch one baby's growth data by device id or baby id.
	 */
	private static final int VIEW_MODE_SEE_ALL = 0;

	private static final int VIEW_MODE_SEE_BY_DEVICE_ID = 2;

	private static final int VIEW_MODE_SEE_BY_BABY_ID = 3;
	private Toolbar mToolbar;
	private View mHeader;
	/**
	 * Toolbar height in pixels, read from the theme's actionBarSize in onCreate.
	 */
	private int mToolbarHeight;
	/**
	 * How far the header is shifted up, kept between 0 and mToolbarHeight by clipToolbarOffset.
	 */
	private int mToolbarOffset = 0;
	/**
	 * Whether the last snap left the header shown; it picks which threshold the scroll-state
	 * handler applies.
	 */
	private boolean mIsToolbarVisible  = true;
	/**
	 * Toggled from the options menu; when true the task asks for days = -1, every diary keeps its
	 * own day count, and the footer averages stay hidden.
	 */
	private boolean mSeeRecentAll;

	/**
	 * Averages and sample counts written by calculateAvg, zeroed in onPreExecute and read when the
	 * footer is bound.
	 */
	private float mAvgHeightForBoy;
	private float mAvgWeightForBoy;
	private float mAvgHeightForGirl;
	private float mAvgWeightForGirl;
	private int mCountOfBoyHeight;
	private int mCountOfBoyWeight;
	private int mCountOfGirlHeight;
	private int mCountOfGirlWeight;
	/**
	 * Start day after onCreate clamps it, set once.
	 */
	private int daysOfToday;

	/**
	 * Keeps the offset within the header height; with a height of 56, an offset of 70 becomes 56
	 * and -5 becomes 0.
	 */
	private void clipToolbarOffset() {
		if(mToolbarOffset > mToolbarHeight) {
			mToolbarOffset = mToolbarHeight;
		} else if(mToolbarOffset < 0) {
			mToolbarOffset = 0;
		}
	}

	/**
	 * After new data arrives while the header is hidden, the first row is placed mToolbarHeight
	 * pixels above the list top, so the list matches the hidden header.
	 */
	private void fitScrollToToolbar() {
		if (!mIsToolbarVisible )
			mLayoutManager.scrollToPositionWithOffset(0, -mToolbarHeight);
	}

	/**
	 * onScrolled moves the header step by step with the list, and onScrollStateChanged snaps it
	 * fully shown or fully hidden. getCurrScrollY comes from the RecyclerViewListener base.
	 */
	RecyclerViewListener mOnScrollListener = new RecyclerViewListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView,
				int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Within one toolbar height of the top, the header is always shown, whatever the
			// offset.
			if (getCurrScrollY() < mToolbarHeight) {
				showToolbar();
			} else if (mIsToolbarVisible) {
				if (mToolbarOffset > Constant.TOOLBAR_HIDE_THRESHOLD) {
					hideToolbar();
				} else {
					showToolbar();
				}
			} else {
				if ((mToolbarHeight - mToolbarOffset) > Constant.TOOLBAR_SHOW_THRESHOLD) {
					showToolbar();
				} else {
					hideToolbar();
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// The offset grows only while there is room: down-scrolls (dy > 0) below the full
			// height and up-scrolls (dy < 0) above 0. With a height of 56, an offset of 50 and dy
			// 10, it reaches 60 and is then clipped to 56.
			if (mToolbarOffset < mToolbarHeight && dy > 0
					|| (mToolbarOffset > 0 && dy < 0)) {
				mToolbarOffset += dy;
			}
			clipToolbarOffset();
			// The header moves up by the offset, the opposite direction of the list scroll.
			ViewHelper.setTranslationY(mHeader, -mToolbarOffset);
		}

	};

	/**
	 * Animates only if the header isn't already fully hidden. The running animation is cancelled
	 * first so it can't overlap this one, and the offset jumps at once to the end value so later
	 * onScrolled deltas start from there.
	 */
	private void hideToolbar() {
		if (mToolbarOffset < mToolbarHeight) {
			ViewPropertyAnimator.animate(mHeader).cancel();
			ViewPropertyAnimator.animate(mHeader).translationY(-mToolbarHeight)
					.setInterpolator(new AccelerateInterpolator(2)).start();
			mToolbarOffset = mToolbarHeight;
		}
		mIsToolbarVisible = false;
	}

	/**
	 * Mirror of hideToolbar: cancels any running animation, slides the header back to 0 and resets
	 * the offset at once.
	 */
	private void showToolbar() {
		if (mToolbarOffset > 0) {
			ViewPropertyAnimator.animate(mHeader).cancel();
			ViewPropertyAnimator.animate(mHeader).translationY(0)
					.setInterpolator(new DecelerateInterpolator(2)).start();
			mToolbarOffset = 0;
		}
		mIsToolbarVisible = true;
	}

	/**
	 * The typed value is converted back to server days first, so hand edits are honoured; if it
	 * fails to parse, the previous mDaysForQuery is used. The button steps one day, clamps at 1
	 * and writes the UI form back. No query starts until reload.
	 */
	private OnClickListener onDaysPrev= new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Prev Day");
			try {
				mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(
						Integer.parseInt(etDays.getText().toString()));
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.toString());
			}
			mDaysForQuery -= 1;
			if (mDaysForQuery < 1)
				mDaysForQuery = 1;
			// setText also fires the etDays TextWatcher, which resets the page to 1 as well.
			etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForQuery)));
			pageNum = 1;
			tvPage.setText(String.valueOf(pageNum));
		}

	};

	/**
	 * Steps back 20 days; from 15 that gives -5, which is clamped to 1.
	 */
	private OnLongClickListener onDaysPrevLong = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Prev Day More");
			try {
				mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(etDays.getText().toString()));
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.toString());
			}
			mDaysForQuery -= 20;
			if (mDaysForQuery < 1)
				mDaysForQuery = 1;
			etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForQuery)));
			pageNum = 1;
			tvPage.setText(String.valueOf(pageNum));
			return true;
		}
	};

	/**
	 * Steps forward one day and stops at DAYS_MAX_TO_SEARCH.
	 */
	private OnClickListener onDaysNext= new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Next Day");
			try {
				mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(
						Integer.parseInt(etDays.getText().toString()));
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.toString());
			}
			mDaysForQuery += 1;
			if (mDaysForQuery > DAYS_MAX_TO_SEARCH)
				mDaysForQuery = DAYS_MAX_TO_SEARCH;
			etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForQuery)));
			pageNum = 1;
			tvPage.setText(String.valueOf(pageNum));
		}
	};
	/**
	 * Steps forward 20 days; from 1990 that gives 2010, which is clamped to 2000.
	 */
	private OnLongClickListener onDaysNextLong = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Next Day More");
			try {
				mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(
						Integer.parseInt(etDays.getText().toString()));
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.toString());
			}
			mDaysForQuery += 20;
			if (mDaysForQuery > DAYS_MAX_TO_SEARCH)
				mDaysForQuery = DAYS_MAX_TO_SEARCH;
			etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForQuery)));
			pageNum = 1;
			tvPage.setText(String.valueOf(pageNum));
			return true;
		}
	};

	/**
	 * Going below page 1 rolls back one day and stays on page 1; for example page 1 on day 100
	 * becomes page 1 on day 99.
	 */
	private OnClickListener onPagePrev= new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Prev Page");
			pageNum -= 1;
			if (pageNum < 1) {
				pageNum = 1;
				try {
					mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(etDays.getText().toString()));
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.toString());
				}
				mDaysForQuery -= 1;
				if (mDaysForQuery < 1)
					mDaysForQuery = 1;
				etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForQuery)));
			}
			tvPage.setText(String.valueOf(pageNum));
		}
	};

	/**
	 * Jumps straight to page 1 without changing the day.
	 */
	private OnLongClickListener onPagePrevLong = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Prev Page More");
			pageNum = 1;
			tvPage.setText(String.valueOf(pageNum));
			return true;
		}
	};

	/**
	 * Pages stop at 20, so the furthest start index is (20 - 1) * 30 = 570.
	 */
	private OnClickListener onPageNext= new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Next Page");
			pageNum += 1;
			if (pageNum > 20)
				pageNum = 20;
			tvPage.setText(String.valueOf(pageNum));
		}
	};
	/**
	 * Returning true consumes the long press, so no click (page step) follows it.
	 */
	private OnLongClickListener onPageNextLong = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Util.sendGAEvent("GrowthShared", "Click Button", "Prev Page More");
			return true;
		}
	};
	private OnClickListener onBack = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};


	/**
	 * reload may refuse a tap within one second of the last one; the event is sent either way.
	 */
	private OnClickListener onReload = new OnClickListener() {
		@Override
		public void onClick(View v) {
			reload();
			Util.sendGAEvent("GrowthShared", "Click Button", "Reload");
		}
	};

	/**
	 * Snapshot of query parameters handed to PublicDiaryTask, so doInBackground reads this object
	 * rather than the widgets. arg holds a device id or a baby id depending on viewMode. name and
	 * sex are copied into every diary in the trace modes.
	 */
	public static class QueryConfig {
		public String arg;
		public int viewMode;
		public String sex;
		public String name;
		public int pageNum;
		public int days;
	}

	/**
	 * RecyclerView.Adapter for the shared growth diaries, with a header and a footer row
	 */
	public class GrowthDiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Positions are laid out as 0 = header, 1..size = items and size + 1 = footer. With 3
		 * diaries, positions 1-3 are items, 4 is the footer and getItemCount returns 5.
		 */
		private final int VIEW_TYPE_ITEM = 0;
		private final int VIEW_TYPE_FOOTER = 1;
		private final int VIEW_TYPE_HEADER = 2;

		/**
		 * The adapter's own list; the constructor and addData copy entries into it, so callers'
		 * lists aren't kept.
		 */
		private ArrayList<GrowthDiary> mDataSet;
		private GrowthDiaryItemClickListener mGrowthDiaryItemClickListener;
		/**
		 * Prints at most two decimals and drops trailing zeros: 72.456 gives "72.46" and 72.0
		 * gives "72".
		 */
		private DecimalFormat growthDeciamlFormat = new DecimalFormat("#.##");

		/**
		 * Looks up each view of the list_growth_diary_info row once, so binding doesn't search
		 * again.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {

			public ViewGroup mGrowthDiaryInfoLayout;
			public ViewGroup mGrowthDiaryMetricLayout;
			public ViewGroup mGrowthDiaryDetailLayout;
			public ImageButton mGrowthDiaryMenuButton;
			public ImageButton mGrowthDiaryLikesButton;
			public ImageButton mGrowthDiaryCommentsButton;
			public ImageContainerView mImage;
			public TextView mName, mDays, mSex, mNew;
			public TextView mHeight, mHeightUnit, mWeight, mWeightUnit;
			public MoreTextView mGrowthDiaryDesc;
			public TextView mGrowthDiaryDate;
			public TextView mGrowthDiaryLikeCnt;
			public TextView mGrowthDiaryCommentCnt;

			public ItemViewHolder(View v) {
				super(v);
				mGrowthDiaryInfoLayout = (ViewGroup) v.findViewById(R.id.growth_diary_info_layout);
				mGrowthDiaryMetricLayout= (ViewGroup) v.findViewById(R.id.growth_diary_metric);
				mGrowthDiaryDetailLayout = (ViewGroup) v.findViewById(R.id.growth_diary_detail_layout);
				mGrowthDiaryMenuButton = (ImageButton) v.findViewById(R.id.ibGrowthItemMenu);
				mGrowthDiaryLikesButton = (ImageButton) v.findViewById(R.id.thumb_up_button);
				mGrowthDiaryCommentsButton = (ImageButton) v.findViewById(R.id.comment_button);
				mImage = (ImageContainerView) v.findViewById(R.id.growth_diary_image);
				mName = (TextView) v.findViewById(R.id.growth_diary_name);
				mDays = (TextView) v.findViewById(R.id.growth_diary_days);
				mSex= (TextView) v.findViewById(R.id.growth_diary_sex);
				mNew = (TextView) v.findViewById(R.id.growth_diary_new);
				mGrowthDiaryDesc= (MoreTextView) v.findViewById(R.id.growth_diary_desc);
				mGrowthDiaryDate = (TextView) v.findViewById(R.id.growth_diary_date);
				mHeight= (TextView) v.findViewById(R.id.growth_diary_height);
				mHeightUnit = (TextView) v.findViewById(R.id.growth_diary_height_unit);
				mWeight = (TextView) v.findViewById(R.id.growth_diary_weight);
				mWeightUnit = (TextView) v.findViewById(R.id.growth_diary_weight_unit);
				mGrowthDiaryLikeCnt = (TextView) v.findViewById(R.id.growth_diary_like_cnt);
				mGrowthDiaryCommentCnt = (TextView) v.findViewById(R.id.growth_diary_comments_cnt);
			}
		}

		/**
		 * Views of the header row: a title with the page range and an optional message.
		 */
		public class HeaderViewHolder extends RecyclerView.ViewHolder {
			public TextView tvHeaderMsg;
			public TextView tvTitleInHeader;
			public HeaderViewHolder(View v) {
				super(v);
				tvHeaderMsg = (TextView) v.findViewById(R.id.tvHeaderMsg);
				tvTitleInHeader = (TextView) v.findViewById(R.id.tvTitleInHeader);
				itemView.getHeight();
			}
		}

		/**
		 * Views of the footer row: an optional message and the per-sex average lines.
		 */
		public class FooterViewHolder extends RecyclerView.ViewHolder {
			public ViewGroup layoutAvgInfo;
			public TextView tvAvgHeightForBoy;
			public TextView tvAvgWeightForBoy;
			public TextView tvAvgHeightForGirl;
			public TextView tvAvgWeightForGirl;
			public TextView tvFooterMsg;
			public FooterViewHolder(View v) {
				super(v);
				layoutAvgInfo = (ViewGroup) v.findViewById(R.id.layoutAvgInfo);
				tvAvgHeightForBoy = (TextView) v.findViewById(R.id.tvAvgHeightForBoy);
				tvAvgWeightForBoy = (TextView) v.findViewById(R.id.tvAvgWeightForBoy);
				tvAvgHeightForGirl = (TextView) v.findViewById(R.id.tvAvgHeightForGirl);
				tvAvgWeightForGirl = (TextView) v.findViewById(R.id.tvAvgWeightForGirl);
				tvFooterMsg = (TextView) v.findViewById(R.id.tvFooterMsg);
			}
		}

		/**
		 * A null list gives an empty adapter, so the list shows just header and footer.
		 */
		public GrowthDiaryAdapter(List<GrowthDiary> dataSet) {
			if (dataSet != null)
				mDataSet = new ArrayList<>(dataSet);
			else
				mDataSet = new ArrayList<>();
		}

		/**
		 * Does not notify the view; callers must call notifyDataSetChanged afterwards, as
		 * onPreExecute does.
		 */
		public void clearData() {
			mDataSet.clear();
		}

		/**
		 * Header at 0, footer right after the last item, everything else is a diary row.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return VIEW_TYPE_HEADER;
			} else if (position == mDataSet.size() + 1) {
				return VIEW_TYPE_FOOTER;
			}
			return VIEW_TYPE_ITEM;
		}

		/**
		 * Any type other than item or footer is treated as the header.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			RecyclerView.ViewHolder vh;
	        if (viewType == VIEW_TYPE_ITEM) {
	            // create a new view
	            View v = LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.list_growth_diary_info, parent, false);
	            vh = new ItemViewHolder(v);
	        } else if (viewType == VIEW_TYPE_FOOTER) {
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.growth_diary_shared_list_footer, parent, false);
				vh = new FooterViewHolder(v);
			} else { //VIEW_TYPE_HEADER
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.growth_diary_shared_list_header, parent, false);
				vh = new HeaderViewHolder(v);
			}
	        return vh;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder,
				int listPosition) {
			// set values in the view
			if (holder instanceof ItemViewHolder) {
				// Item rows exist only when the list is non-empty, so this check guards a stale
				// bind.
				ItemViewHolder ivh = (ItemViewHolder) holder;
				if (mDataSet.size() > 0) {
					// Subtracts one for the header row; position 1 maps to index 0.
					final GrowthDiary growthDiary = mDataSet.get(listPosition - 1);
					if (growthDiary == null) {
						Log.e(TAG, "growthDiary is null! mDataSet.size()="
								+ mDataSet.size() + ", position=" + listPosition);
						return;
					}
					ivh.itemView.setTag(growthDiary);
					// In SEE_ALL the detail area is shown only when a description or an image URL
					// exists. The trace modes hide both the detail area and the item menu.
					if (mLastViewMode == VIEW_MODE_SEE_ALL) {
						if (TextUtils.isEmpty(growthDiary.getDesc())
								&& TextUtils.isEmpty(growthDiary.getImage_url())) {
							ivh.mGrowthDiaryDetailLayout.setVisibility(View.GONE);
						} else {
							ivh.mGrowthDiaryDetailLayout.setVisibility(View.VISIBLE);
						}
						ivh.mGrowthDiaryMenuButton.setVisibility(View.VISIBLE);
					} else {
						ivh.mGrowthDiaryDetailLayout.setVisibility(View.GONE);
						ivh.mGrowthDiaryMenuButton.setVisibility(View.GONE);
					}
					ivh.mName.setText(growthDiary.getName());
					// The stored day count is in server units and is converted for display.
					ivh.mDays.setText(getString(R.string.n_days, SettingsUtil.getInstance().getGrowthDayForUI(growthDiary.getDays())));
					ivh.mSex.setText("(" + growthDiary.getSex() + ")");
					ivh.mGrowthDiaryDate.setText(growthDiary.getDate_str());

					float heightInUiUnit;
					float weightInUiUnit;

					// Values are converted to the display unit; 0 or a negative result shows "-"
					// instead of a number.
					heightInUiUnit = UnitUtils.convertLengthValue(growthDiary.getHeight(), growthDiary.getHeight_unit());
					if (heightInUiUnit <= 0)
						ivh.mHeight.setText("-");
					else
						ivh.mHeight.setText(growthDeciamlFormat.format(heightInUiUnit));
					ivh.mHeightUnit.setText(mHeightUnitInSettingForUI);

					weightInUiUnit = UnitUtils.convertWeightValue(growthDiary.getWeight(), growthDiary.getWeight_unit());
					if (weightInUiUnit <= 0)
						ivh.mWeight.setText("-");
					else
						ivh.mWeight.setText(growthDeciamlFormat.format(weightInUiUnit));
					ivh.mWeightUnit.setText(mWeightUnitInSettingForUI);

					ivh.mGrowthDiaryDesc.setText(growthDiary.getDesc());
					ivh.mGrowthDiaryLikeCnt.setText(String.valueOf(growthDiary.getLikes()));
					ivh.mGrowthDiaryCommentCnt.setText(String.valueOf(growthDiary.getComments_cnt()));

					String date = growthDiary.getDate();
					Log.d(TAG, "name="+growthDiary.getName()+", date="+date+", str="+growthDiary.getDate_str());
					// One day is 86,400,000 ms and one week 604,800,000 ms; the int product
					// 1000*60*60*24 still fits in an int before widening.
					final long MILLI_IN_A_DAY = 1000 * 60 * 60 * 24;
					final long MILLI_IN_A_WEEK = MILLI_IN_A_DAY * 7;
					// The badge is red for updates under a day old, orange for under a week, and
					// hidden otherwise. SEE_ALL diaries built by the task have updated_time 0, so
					// the difference is the whole epoch time and their badge stays hidden.
					long diffMillisFromUpdatedTime = System.currentTimeMillis() - growthDiary.getUpdated_time();
					if (diffMillisFromUpdatedTime < MILLI_IN_A_DAY) {
						ivh.mNew.setVisibility(View.VISIBLE);
						ivh.mNew.setTextColor(getResources().getColor(R.color.md_red_500));
					} else if (diffMillisFromUpdatedTime < MILLI_IN_A_WEEK) {
						ivh.mNew.setVisibility(View.VISIBLE);
						ivh.mNew.setTextColor(getResources().getColor(R.color.md_orange_500));
					} else {
						ivh.mNew.setVisibility(View.GONE);
					}

					if (growthDiary.getDate() == null) {
						ivh.mGrowthDiaryDate.setVisibility(View.GONE);
					} else {
						ivh.mGrowthDiaryDate.setVisibility(View.VISIBLE);
					}

					// Checks the raw, unconverted values; the task turns negatives into 0, so a
					// diary with no height and no weight hides the metric block.
					if (growthDiary.getHeight() < 0.1f && growthDiary.getWeight() < 0.1f) {
						ivh.mGrowthDiaryMetricLayout.setVisibility(View.GONE);
					} else {
						ivh.mGrowthDiaryMetricLayout.setVisibility(View.VISIBLE);
					}
					// With one image the single URL form is used (the first image at middle size);
					// with several, the whole URL array.
					String[] images = growthDiary.getImages();
					if (images == null || images.length <= 0) {
						ivh.mImage.setVisibility(View.GONE);
					} else {
						ivh.mImage.setVisibility(View.VISIBLE);
						if (images.length == 1) {
							String url = growthDiary.getImage_url();
							ivh.mImage.init(url);
						} else {
							ivh.mImage.init(images);
						}
					}
					// Listeners are reset on each bind because rows are recycled. The index is
					// looked up with indexOf at tap time, which gives the data index, without the
					// header offset, that getItemAt expects.
					ivh.mGrowthDiaryInfoLayout.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (growthDiary != null) {
										mGrowthDiaryItemClickListener.itemClick(
												mDataSet.indexOf(growthDiary),
												v,
												GrowthDiaryItemClickListener.ITEM_ACTION_LINK);
									}
								}
							});
					ivh.mGrowthDiaryMenuButton.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (growthDiary != null) {
										mGrowthDiaryItemClickListener.itemClick(
												mDataSet.indexOf(growthDiary),
												v,
												GrowthDiaryItemClickListener.ITEM_ACTION_MENU);
									}
								}
							});

					ivh.mGrowthDiaryLikesButton.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (growthDiary != null) {
										mGrowthDiaryItemClickListener.itemClick(
												mDataSet.indexOf(growthDiary),
												v,
												GrowthDiaryItemClickListener.ITEM_ACTION_LIKES);
									}
								}
							});

					ivh.mGrowthDiaryCommentsButton.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (growthDiary != null) {
										mGrowthDiaryItemClickListener.itemClick(
												mDataSet.indexOf(growthDiary),
												v,
												GrowthDiaryItemClickListener.ITEM_ACTION_COMMENTS);
									}
								}
							});
				}
			} else if (holder instanceof HeaderViewHolder){
				HeaderViewHolder hvh = (HeaderViewHolder) holder;
				int size = mDataSet.size();
				// The range is counted from the page, not from days: page 2 with 30 items gives 31
				// to 60.
				int startDayNum = (pageNum - 1) * ITEM_NUM_OF_A_PAGE + 1;
				int endDayNum = startDayNum + size - 1;
				// Stays empty outside SEE_ALL, so trace results carry no page text.
				String pageFormat = "";
				if (mLastViewMode == VIEW_MODE_SEE_ALL) {
					if (size > 0) {
						pageFormat = getString(R.string.format_growth_shared_page_format_duration,
								pageNum, startDayNum, endDayNum);
					} else {
						pageFormat = getString(R.string.format_growth_shared_page_format, pageNum);
					}
				}

				hvh.tvTitleInHeader.setText(getString(
						R.string.format_growth_shared_header,
						getString(R.string.search_result),
						pageFormat));
				hvh.tvTitleInHeader.setVisibility(View.VISIBLE);

				if (mHeaderMsg != null) {
					hvh.tvHeaderMsg.setText(mHeaderMsg);
					hvh.tvHeaderMsg.setVisibility(View.VISIBLE);
				} else
					hvh.tvHeaderMsg.setVisibility(View.GONE);
			} else if (holder instanceof FooterViewHolder){
				FooterViewHolder fvh = (FooterViewHolder) holder;
				if (mFooterMsg != null) {
					fvh.tvFooterMsg.setText(mFooterMsg);
					fvh.tvFooterMsg.setVisibility(View.VISIBLE);
				} else
					fvh.tvFooterMsg.setVisibility(View.GONE);
				// Averages are hidden when no sample was counted, outside SEE_ALL, or in
				// recent-all mode, where diaries span many ages.
				if ((mCountOfBoyHeight <= 0 && mCountOfBoyWeight <= 0 &&
						mCountOfGirlHeight <= 0 && mCountOfGirlWeight <= 0)
						|| (mLastViewMode != VIEW_MODE_SEE_ALL) || mSeeRecentAll) {
					fvh.layoutAvgInfo.setVisibility(View.GONE);
				} else {
					fvh.layoutAvgInfo.setVisibility(View.VISIBLE);

					// %2$2.2f prints two decimals, so an average of 75.3 shows as 75.30; n_each
					// receives the count as a string.
					String avgHeightForBoyStr = String.format("%1$s: %2$2.2f %3$s %4$s",
							getString(R.string.height),
							mAvgHeightForBoy, mHeightUnitInSettingForUI,
							"(" + String.format(
							getString(R.string.n_each),
							String.valueOf(mCountOfBoyHeight)) + ")");
					fvh.tvAvgHeightForBoy.setText(avgHeightForBoyStr);

					String avgWeightForBoyStr = String.format("%1$s: %2$2.2f %3$s %4$s",
							getString(R.string.weight),
							mAvgWeightForBoy, mWeightUnitInSettingForUI,
							"(" + String.format(
							getString(R.string.n_each),
							String.valueOf(mCountOfBoyWeight)) + ")");
					fvh.tvAvgWeightForBoy.setText(avgWeightForBoyStr);

					String avgHeightForGirlStr = String.format("%1$s: %2$2.2f %3$s %4$s",
							getString(R.string.height),
							mAvgHeightForGirl, mHeightUnitInSettingForUI,
							"(" + String.format(
							getString(R.string.n_each),
							String.valueOf(mCountOfGirlHeight)) + ")");
					fvh.tvAvgHeightForGirl.setText(avgHeightForGirlStr);

					String avgWeightForGirlStr = String.format("%1$s: %2$2.2f %3$s %4$s",
							getString(R.string.weight),
							mAvgWeightForGirl, mWeightUnitInSettingForUI,
							"(" + String.format(
							getString(R.string.n_each),
							String.valueOf(mCountOfGirlWeight)) + ")");
					fvh.tvAvgWeightForGirl.setText(avgWeightForGirlStr);
				}
			}
		}

		@Override
		public int getItemCount() {
			// Two extra rows for the header and the footer.
			return mDataSet.size() + 2;
		}

		/**
		 * Takes a data index without the header offset; an index at or past the end returns null.
		 */
		public GrowthDiary getItemAt(int position) {
			if (position < mDataSet.size()) {
				return mDataSet.get(position);
			} else {
				return null;
			}
		}

		public void setGrowthDiaryClickListener(
				GrowthDiaryItemClickListener itemClickListener) {
			mGrowthDiaryItemClickListener = itemClickListener;
		}

		/**
		 * The default path recomputes the footer averages.
		 */
		public void addData(List<GrowthDiary> growthDiaryList) {
			addData(growthDiaryList, true);
		}

		/**
		 * Replaces the contents instead of appending. A null or empty list returns early and
		 * leaves the adapter as it was, which after onPreExecute means empty.
		 */
		public void addData(List<GrowthDiary> growthDiaryList, boolean shouldCalculateAvgForDays) {
			if (growthDiaryList == null || growthDiaryList.size() == 0)
				return;
			if (growthDiaryList.get(0) != null)
				Log.d(TAG, "addData: " + growthDiaryList.get(0).getDays() + ", " + growthDiaryList.get(0).getName());

			mDataSet.clear();
			mDataSet.addAll(growthDiaryList);
			if (shouldCalculateAvgForDays)
				calculateAvg(growthDiaryList);
		}

		/**
		 * Averages converted height and weight per sex. Each accepted value updates a running sum
		 * and count, and the average is recomputed as sum / count, so boy heights of 70 and 74
		 * give 72 with a count of 2. With a query day of 100, a diary at day 115 is skipped, while
		 * days 114 or 50 are kept. Rows whose sex matches neither fixed string are skipped.
		 */
		private void calculateAvg(List<GrowthDiary> growthDiaries) {
			int boyCountH = 0;
			int boyCountW = 0;
			int girlCountH = 0;
			int girlCountW = 0;

			float height = 0;
			float weight = 0;
			float height_size = 0;

			float boyHeight = 0;
			float boyWeight = 0;
			float girlHeight = 0;
			float girlWeight = 0;

			float boyAvgHeight = 0;
			float boyAvgWeight = 0;
			float girlAvgHeight = 0;
			float girlAvgWeight = 0;

			int days = 0;
			for (GrowthDiary growthDiary : growthDiaries) {
				days = growthDiary.getDays();
				height = growthDiary.getHeight();
				weight = growthDiary.getWeight();
				height_size = growthDiary.getHead_size();
				String heightUnit = growthDiary.getHeight_unit();
				String weightUnit = growthDiary.getWeight_unit();
				String headsizeUnit = growthDiary.getHead_size_unit();
				String sex = growthDiary.getSex();
				float realHeight = UnitUtils.convertLengthValue(height, heightUnit);
				float realWeight = UnitUtils.convertWeightValue(weight, weightUnit);
				float realHeightSize = UnitUtils.convertLengthValue(height_size, headsizeUnit);

				// 0: boy, 1: girl
				int nSex = -1;
				// The sex text is compared with two fixed strings; anything else leaves nSex at
				// -1, and the row is dropped below.
				if (sex.equals("\ub0a8"))
					nSex = 0;
				else if (sex.equals("\uc5ec"))
					nSex = 1;
				// only diaries within 15 days after the queried day are averaged
				if (days - mDaysForQuery >= 15)
					continue;

				if (nSex != 1 && nSex != 0)
					continue;

				// The bounds are exclusive and apply after conversion, so 7.0 and 140.0 are
				// themselves rejected.
				if ( (7.0f < realHeight) && (realHeight < 140.0f) ) {
					Log.d(TAG, "ADD H: " + nSex + ", " + realHeight);
					if (nSex == 0) {
						boyCountH++;
						boyHeight += realHeight;
						boyAvgHeight = boyHeight / boyCountH;
					} else {
						girlCountH++;
						girlHeight += realHeight;
						girlAvgHeight = girlHeight / girlCountH;
					}
				}
				// Weight limits work the same way: a value must lie strictly between 1.5 and 50.0
				// after conversion.
				if ( (1.5f < realWeight) && (realWeight < 50.0f) ) {
					Log.d(TAG, "ADD W: " + nSex + ", " + realWeight);
					if (nSex == 0) {
						boyCountW++;
						boyWeight += realWeight;
						boyAvgWeight = boyWeight / boyCountW;
					} else {
						girlCountW++;
						girlWeight += realWeight;
						girlAvgWeight = girlWeight / girlCountW;
					}
				}
			}

			// Published to the activity fields only after the loop; the footer reads them on its
			// next bind.
			mAvgHeightForBoy = boyAvgHeight;
			mAvgWeightForBoy = boyAvgWeight;
			mCountOfBoyHeight = boyCountH;
			mCountOfBoyWeight = boyCountW;

			mAvgHeightForGirl = girlAvgHeight;
			mAvgWeightForGirl = girlAvgWeight;
			mCountOfGirlHeight = girlCountH;
			mCountOfGirlWeight = girlCountW;
		}
	}

	/**
	 * position is an index into the adapter's data list; action is one of the four constants.
	 */
	public interface GrowthDiaryItemClickListener {
		String ITEM_ACTION_LINK = "ClickLink";
		String ITEM_ACTION_MENU = "ClickMenu";
		String ITEM_ACTION_LIKES = "ClickLikes";
		String ITEM_ACTION_COMMENTS = "ClickComments";
		void itemClick(int position, View v, String action);
	}

	/**
	 * Debounced with elapsedRealtime: a tap at 10,000 ms followed by one at 10,600 ms gives 600 <
	 * 1000, so the second returns false and nothing is queried. On success it reads the widgets,
	 * hides the keyboard and always queries in SEE_ALL mode.
	 */
	private boolean reload() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < GrowthShared.DEFAULT_DELAY)
			return false;
		mLastClickTime = SystemClock.elapsedRealtime();
		updateParamsFromUI();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etDays.getWindowToken(), 0);
		mLastViewMode = VIEW_MODE_SEE_ALL;
		QueryConfig queryConfig = new QueryConfig();
		queryConfig.days = mDaysForQuery;
		queryConfig.pageNum = pageNum;
		queryConfig.viewMode = VIEW_MODE_SEE_ALL;
		queryConfig.arg = null;
		new PublicDiaryTask().execute(queryConfig);
		return true;
	}

	/**
	 * Time of the last reload that was accepted, in elapsedRealtime milliseconds.
	 */
	private long mLastClickTime = 0;

	/**
	 * Minimum gap between reloads, in milliseconds.
	 */
	private static final long DEFAULT_DELAY = 1000;

	/**
	 * Keeps an adaptive delay in PREF that grows when calls come close together and shrinks when
	 * they are spread out, with a floor of one second. Starting from 1000: a call 3 s after the
	 * last gives 4000, one 10 s later gives 5000, and one 6 minutes later gives 1500. Each fetch
	 * calls it once at the start.
	 */
	public long getDelay() {
		long currentTimeMillis = System.currentTimeMillis();
		final long DEFAULT_DELAY = 1000;
		final long ONE_SECOND = DEFAULT_DELAY;
		final long FIVE_SECOND = ONE_SECOND * 5;
		final long FIFTEEN_SECOND = ONE_SECOND * 15;
		final long FIVE_MINUTES = 1000 * 60 * 5;
		final long FOUR_HOUR = 1000 * 60 * 60 * 4;
		SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		long lastSyncTime = pref.getLong("last_sync_time", 0);
		long adaptiveDelay = pref.getLong("adaptive_delay", DEFAULT_DELAY);
		long diffTime = currentTimeMillis - lastSyncTime;
		long newAdaptiveDelay = adaptiveDelay;

		// Under 5 s adds 3000, under 15 s adds 1000, over 5 minutes takes off 3500, and otherwise
		// 700 comes off.
		if (diffTime < FIVE_SECOND)
			newAdaptiveDelay = adaptiveDelay + 3000;
		else if (diffTime < FIFTEEN_SECOND)
			newAdaptiveDelay = adaptiveDelay + 1000;
		else if (diffTime > FIVE_MINUTES)
			newAdaptiveDelay = adaptiveDelay - 3500;
		else
			newAdaptiveDelay = adaptiveDelay - 700;
		// After more than four hours the delay resets whatever the previous step gave, and the
		// floor then keeps it at 1000 or more.
		if (diffTime > FOUR_HOUR)
			newAdaptiveDelay = DEFAULT_DELAY;
		if (newAdaptiveDelay < DEFAULT_DELAY)
			newAdaptiveDelay = DEFAULT_DELAY;

		// The call time and the new delay are saved together; apply writes them to disk
		// asynchronously.
		editor.putLong("last_sync_time", currentTimeMillis);
		editor.putLong("adaptive_delay", newAdaptiveDelay);
		editor.apply();
		Log.d(TAG, "adaptiveDelay="+newAdaptiveDelay);
		return newAdaptiveDelay;
	}


	/**
	 * One instance runs per query, since an AsyncTask executes once. onPreExecute runs on the UI
	 * thread and clears the old state, doInBackground builds GrowthDiary objects, and
	 * onPostExecute hands them to the adapter.
	 */
	public class PublicDiaryTask extends AsyncTask<QueryConfig, Void, Boolean> {

		/**
		 * Written on the background thread and read in onPostExecute once the task is done.
		 */
		private BackendError backendError;
		private List<GrowthDiary> resultDiaries;
		private boolean shouldCalculateAvg;

		public PublicDiaryTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// The dialog can't be cancelled by the user; it is kept in a field so onPause can
			// close it.
			mProgressDialogForDownloading = new ProgressDialog(GrowthShared.this);
			mProgressDialogForDownloading
					.setTitle(R.string.wait_for_a_while);
			mProgressDialogForDownloading
					.setMessage(getString(R.string.comunicating_to_server)
							+ "\n"
							+ getString(R.string.do_not_turn_off_screen));
			mProgressDialogForDownloading.setIndeterminate(true);
			mProgressDialogForDownloading.setCancelable(false);
			mProgressDialogForDownloading.show();

			// Averages are zeroed before fetching, so a failed fetch or a trace query leaves the
			// footer averages hidden.
			mAvgHeightForBoy = 0;
			mAvgWeightForBoy = 0;
			mAvgHeightForGirl = 0;
			mAvgWeightForGirl = 0;
			mCountOfBoyHeight = 0;
			mCountOfBoyWeight = 0;
			mCountOfGirlHeight = 0;
			mCountOfGirlWeight = 0;
			// The list shows only header and footer while the fetch is running.
			mAdapter.clearData();
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Boolean doInBackground(QueryConfig... params) {
			backendError = null;

			getDelay();

			String owner = null;
			QueryConfig queryConfig = params[0];
			// Page 1 gives 0 and page 2 gives 30; page 0 gives -30, which is clamped to 0.
			int startIndex = (queryConfig.pageNum - 1) * ITEM_NUM_OF_A_PAGE;
			if (startIndex < 0)
				startIndex = 0;

			ArrayList<GrowthDiary> listGrowthDiaries = new ArrayList<>();

			// Trace modes: exactly one of deviceId and babyId gets the arg. The growth data
			// carries no name or sex, so those come from the tapped item through QueryConfig.
			if (queryConfig.viewMode == VIEW_MODE_SEE_BY_DEVICE_ID
					|| queryConfig.viewMode == VIEW_MODE_SEE_BY_BABY_ID) {
				final PublicGrowthData[] publicGrowthDataArray;
				String deviceId = null;
				String babyId = null;
				if (queryConfig.viewMode == VIEW_MODE_SEE_BY_DEVICE_ID)
					deviceId = queryConfig.arg;
				else if (queryConfig.viewMode == VIEW_MODE_SEE_BY_BABY_ID)
					babyId = queryConfig.arg;

				BackendResult<PublicGrowthData[]> publicGrowthDataList = Diary.getPublicGrowthData(babyId, deviceId);

				// A null result also fails, but leaves backendError null for the error dialog.
				if (publicGrowthDataList != null && publicGrowthDataList.isOk()) {
					publicGrowthDataArray = publicGrowthDataList.getData();
				} else {
					if (publicGrowthDataList != null)
						backendError = publicGrowthDataList.getBackendError();
					return false;
				}

				GrowthDiary growthDiary = null;
				for (PublicGrowthData publicGrowthData : publicGrowthDataArray) {
					Log.d(TAG, "publicGrowthData = " + publicGrowthData.toString());
					growthDiary = new GrowthDiary();
					growthDiary.setName(queryConfig.name);
					growthDiary.setSex(queryConfig.sex);
					growthDiary.setDays(publicGrowthData.getDays());

					float v;
					v = publicGrowthData.getHeightValue();
					// Negative values become 0, and the unit falls back to cm or kg whenever the
					// value isn't positive.
					growthDiary.setHeight((v < 0) ? 0: v);
					growthDiary.setHeight_unit((v > 0) ? publicGrowthData.getHeightUnit(): "cm");
					v = publicGrowthData.getWeightValue();
					growthDiary.setWeight((v < 0) ? 0: v);
					growthDiary.setWeight_unit((v > 0) ? publicGrowthData.getWeightUnit(): "kg");
					v = publicGrowthData.getHeadValue();
					growthDiary.setHead_size((v < 0) ? 0: v);
					growthDiary.setHead_size_unit((v > 0) ? publicGrowthData.getHeadUnit(): "cm");
					listGrowthDiaries.add(growthDiary);
				}
				resultDiaries = listGrowthDiaries;
				// Trace results are one baby's history, so no per-sex averages are computed.
				shouldCalculateAvg = false;
			} else {
				int days;
				// Recent mode sends -1 as days; each diary then keeps its own days, as set below.
				if (!mSeeRecentAll)
					days = queryConfig.days;
				else
					days = -1;
				GrowthDiary growthDiary = null;

				// Language and country go to the server in lower case.
				Locale currentLocale = getResources().getConfiguration().locale;
				String lang = currentLocale.getLanguage().toLowerCase();
				String country = currentLocale.getCountry().toLowerCase();

				BackendResult<PublicDiaryRecordListResult> publicDiaryRecordsResult
						= Diary.getPublicDiaryRecord(days, ITEM_NUM_OF_A_PAGE, startIndex, owner, lang, country);
				if (!publicDiaryRecordsResult.isOk()) {
					backendError = publicDiaryRecordsResult.getBackendError();
					return false;
				}
				PublicDiaryRecordListResult publicDiaryRecordListResult = publicDiaryRecordsResult.getData();
				Log.d(TAG, "last id:" + publicDiaryRecordListResult.getNextId());

				PublicDiaryRecordResult[] publicDiaryRecords = publicDiaryRecordListResult.getPublicDiaries();
				int days_of_diary;
				for (int i = 0 ; i < publicDiaryRecords.length; ++i) {
					String s = String.format("public diary[%02d]: %s", i, publicDiaryRecords[i].toString());
					String name;
					String sex;
					days_of_diary = (days < 0) ? publicDiaryRecords[i].getDays(): days;
					name = publicDiaryRecords[i].getName();
					// Gender "M" and "F" map to localized boy and girl strings; anything else,
					// null included, maps to unknown.
					sex = ("M".equals(publicDiaryRecords[i].getGender())) ? getString(R.string.boy):
							("F".equals(publicDiaryRecords[i].getGender())) ? getString(R.string.girl):
							getString(R.string.baby_sex_unknown);

					// Defaults when the record has no growth data: zero values with cm and kg
					// units.
					float height = 0;
					String heightUnit = "cm";
					float weight = 0;
					String weightUnit = "kg";
					float headSize = 0;
					String headSizeUnit = "cm";
					GrowthData growthData = publicDiaryRecords[i].getGrowth();
					if (growthData != null) {
						height = growthData.getHeightValue();
						height = (height <0) ? 0: height;
						heightUnit = growthData.getHeightUnit();
						weight = growthData.getWeightValue();
						weight = (weight <0) ? 0: weight;
						weightUnit = growthData.getWeightUnit();
						headSize = growthData.getHeadValue();
						headSize = (headSize <0) ? 0: headSize;
						headSizeUnit = growthData.getHeadUnit();
					}

					Image[] images = publicDiaryRecords[i].getImages();
					String imageUrl = null;
					String[] imageUrls = null;
					boolean imageExists = false;
					// The first image becomes the cover URL, and every image's middle-size URL
					// goes into the array the row uses when there are several.
					if (images != null && images.length > 0) {
						imageUrl = ImageApi.getImageUrlWithImageId(images[0].get_id(), Image.SIZE_TYPE_MIDDLE);
						imageUrls = new String[images.length];
						for (int index = 0; index < images.length; ++index) {
							imageUrls[index] = ImageApi.getImageUrlWithImageId(images[index].get_id(), Image.SIZE_TYPE_MIDDLE);
						}
						imageExists = true;
					}

					String desc;
					desc = publicDiaryRecords[i].getDesc();

					// Shows only year and month from the ISO-8601 date; if parsing fails the text
					// stays empty and the stack trace is logged.
					String dateFormated = "";
					try {
						Date created_date = BackendUtil.getDateFromISO8601String(publicDiaryRecords[i].getDate());
						dateFormated = (new SimpleDateFormat("yyyy.MM", Locale.US)).format(created_date);
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}

					// The record's baby_gid is stored as the device id, which the trace-by-device
					// menu item later uses.
					String device_id, baby_oid;
					device_id = publicDiaryRecords[i].getBaby_gid();
					baby_oid = publicDiaryRecords[i].getBaby_oid();

					growthDiary = new GrowthDiary();
					growthDiary.set_id(publicDiaryRecords[i].get_id());
					growthDiary.setDays(days_of_diary);
					growthDiary.setName(name);
					growthDiary.setSex(sex);
					growthDiary.setEnc_data_id("xxxxxx123");
					growthDiary.setHeight(height);
					growthDiary.setHeight_unit(heightUnit);
					growthDiary.setWeight(weight);
					growthDiary.setWeight_unit(weightUnit);
					growthDiary.setHead_size(headSize);
					growthDiary.setHead_size_unit(headSizeUnit);
					growthDiary.setImage_exist(imageExists);
					growthDiary.setImage_url(imageUrl);
					growthDiary.setImages(imageUrls);
					growthDiary.setDesc(desc);
					growthDiary.setDate_str(dateFormated);
					growthDiary.setDate(" 사용 안함?");
					growthDiary.setUpdated_time(0);
					growthDiary.setDevice_id(device_id);
					growthDiary.setBaby_oid(baby_oid);
					listGrowthDiaries.add(growthDiary);
				}

				resultDiaries = listGrowthDiaries;
				// Per-sex averages are computed for these results in onPostExecute.
				shouldCalculateAvg = true;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If the activity is gone, it returns before touching the dialog or the adapter.
			if (!Util.isActivityAlive(GrowthShared.this)) {
				return;
			}
			mProgressDialogForDownloading.dismiss();
			if (result) {
				// An empty result is ignored by addData, so the list stays cleared from
				// onPreExecute.
				mAdapter.addData(resultDiaries, shouldCalculateAvg);
				mAdapter.notifyDataSetChanged();
				fitScrollToToolbar();
			} else {
				// backendError may be null when the trace request returned nothing.
				BackendApi.defaultCheckErrorDialog(GrowthShared.this, backendError);
				Log.e(TAG, "Failed to fetch data!");
			}
		}

	}

	/**
	 * Order matters here: SettingsUtil is initialised before any day conversion, and mAdapter
	 * exists before the first task, whose onPreExecute clears it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContents(R.layout.growth_shared);
		setAdsContainer(R.id.ads);

		SettingsUtil.initializeInstance(this);

		mLastViewMode = VIEW_MODE_SEE_ALL;
		mHeightUnitInSettingForUI = UnitUtils.getLengthUnit(getApplicationContext());
		mWeightUnitInSettingForUI = UnitUtils.getWeightUnit(getApplicationContext());
		mHeadSizeUnitInSettingForUI = UnitUtils.getLengthUnit(getApplicationContext());
		mRecyclerView = (RecyclerView) findViewById(R.id.svGrowthData);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setHasFixedSize(false);
		// This second manager replaces the first one and is kept in mLayoutManager for
		// fitScrollToToolbar.
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new GrowthDiaryAdapter(null);
		mAdapter.setGrowthDiaryClickListener(mGrowthDiaryClickListener);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setOnScrollListener(mOnScrollListener);

		mHeader = findViewById(R.id.growth_share_header);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// Resolves the theme's actionBarSize to pixels; the TypedArray is recycled right after
		// reading.
		TypedArray tta =  getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		mToolbarHeight = (int) tta.getDimension(0, 0);
		tta.recycle();

		ibDaysPrev= (ImageButton) findViewById(R.id.ibDaysPrev);
		etDays = (EditText) findViewById(R.id.etDays);
		ibDaysNext= (ImageButton) findViewById(R.id.ibDaysNext);
		ibPagePrev= (ImageButton) findViewById(R.id.ibPagePrev);
		tvPage= (TextView) findViewById(R.id.tvPage);
		ibPageNext = (ImageButton) findViewById(R.id.ibPageNext);
		btReload= (Button) findViewById(R.id.btReload);

		// On API 21 and later the nav buttons get the borderless selectable background, and
		// back_cover is hidden.
		if (Build.VERSION.SDK_INT >= 21) {
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true);
			int backResource = typedValue.resourceId;

			findViewById(R.id.back_cover).setVisibility(View.GONE);

			ibDaysPrev.setBackgroundResource(backResource);
			ibDaysNext.setBackgroundResource(backResource);
			ibPagePrev.setBackgroundResource(backResource);
			ibPageNext.setBackgroundResource(backResource);
		}
		ibDaysPrev.setOnClickListener(onDaysPrev);
		ibDaysPrev.setOnLongClickListener(onDaysPrevLong);
		ibDaysNext.setOnClickListener(onDaysNext);
		ibDaysNext.setOnLongClickListener(onDaysNextLong);
		ibPagePrev.setOnClickListener(onPagePrev);
		ibPagePrev.setOnLongClickListener(onPagePrevLong);
		ibPageNext.setOnClickListener(onPageNext);
		ibPageNext.setOnLongClickListener(onPageNextLong);
		btReload.setOnClickListener(onReload);
		// Any change to etDays, including setText from the day buttons, resets the page to 1; the
		// other two callbacks do nothing with the text.
		etDays.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String s1 = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				String s1 = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				String s1 = s.toString();
				pageNum = 1;
				tvPage.setText(String.valueOf(pageNum));
			}
		});

		deviceId = Util.getDeviceUUID(getApplicationContext());

		// A missing "days" extra gives -1; then, if a birthday is stored, the days from birth to
		// now are used.
		mDaysForQuery = getIntent().getIntExtra("days", -1);
		if (mDaysForQuery < 0 && BackendUtil.isBirthdaySet()) {
			long birthday_of_baby = BackendUtil.getBirthdayCalendar().getTimeInMillis();
			long today_in_millis = System.currentTimeMillis();
			mDaysForQuery = (int)EvvoLinUtils.getDaysBetween(birthday_of_baby, today_in_millis);
		}
		// Clamped to 1..2000; a value of 2500 becomes 2000 with a warning toast, and 0 or a
		// negative value quietly becomes 1.
		if (mDaysForQuery > DAYS_MAX_TO_SEARCH) {
			mDaysForQuery = DAYS_MAX_TO_SEARCH;
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.warning_about_max_n_searchable_day, DAYS_MAX_TO_SEARCH),
					Toast.LENGTH_LONG)
			.show();
		} else if (mDaysForQuery < 1) {
			mDaysForQuery = 1;
			Log.d(TAG, "new mDaysForQuery=" + mDaysForQuery);
		}

		daysOfToday = mDaysForQuery;

		// The field shows the converted UI form, which every reader converts back with
		// getGrowthDayForServer.
		etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForQuery)));
		tvPage.setText(String.valueOf(1));
		mSeeRecentAll = false;
		updatePanelTitleUi(false);

		// The first query passes pageNum, which is still 0 here.
		QueryConfig queryConfig = new QueryConfig();
		queryConfig.days = mDaysForQuery;
		queryConfig.pageNum = pageNum;
		queryConfig.viewMode = VIEW_MODE_SEE_ALL;
		queryConfig.arg = null;
		new PublicDiaryTask().execute(queryConfig);
	}

	/**
	 * Shows the title block for recent diaries or the one for age-based diaries, never both.
	 */
	private void updatePanelTitleUi(boolean seeRecentDiary) {
		View titleForRecentDiary = findViewById(R.id.lyHeaderForSeeRecentDiary);
		View titleForAgeDiary = findViewById(R.id.lyHeaderForSeeAgeDiary);
		if (seeRecentDiary) {
			titleForRecentDiary.setVisibility(View.VISIBLE);
			titleForAgeDiary.setVisibility(View.GONE);
		} else {
			titleForRecentDiary.setVisibility(View.GONE);
			titleForAgeDiary.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the mode before the task starts, so rows bound afterwards already hide detail and menu.
	 * The baby id goes in arg, and name and sex are copied into each diary.
	 */
	private void seeGrowthTraceByBabyId(String babyId, String name, String sex) {
		mLastViewMode = VIEW_MODE_SEE_BY_BABY_ID;
		updateParamsFromUI();
		QueryConfig queryConfig = new QueryConfig();
		queryConfig.days = mDaysForQuery;
		queryConfig.pageNum = pageNum;
		queryConfig.viewMode = VIEW_MODE_SEE_BY_BABY_ID;
		queryConfig.arg = babyId;
		queryConfig.name = name;
		queryConfig.sex = sex;
		new PublicDiaryTask().execute(queryConfig);
	}

	/**
	 * Same as the baby-id trace but with a device id in arg.
	 */
	private void seeGrowthTraceByDeviceID(String deviceId, String name, String sex) {
		mLastViewMode = VIEW_MODE_SEE_BY_DEVICE_ID;
		updateParamsFromUI();
		QueryConfig queryConfig = new QueryConfig();
		queryConfig.days = mDaysForQuery;
		queryConfig.pageNum = pageNum;
		queryConfig.viewMode = VIEW_MODE_SEE_BY_DEVICE_ID;
		queryConfig.arg = deviceId;
		queryConfig.name = name;
		queryConfig.sex = sex;
		new PublicDiaryTask().execute(queryConfig);
	}

	private static final int pageSize = 30;
	/**
	 * Maps the item action strings to cases. A link tap counts clicks in "evvolin_pref", which is
	 * a different file from PREF, and then opens the detail screen. A menu tap is answered only in
	 * VIEW_MODE_SEE_ALL.
	 */
	GrowthDiaryItemClickListener mGrowthDiaryClickListener = new GrowthDiaryItemClickListener() {
		// The first switch maps action strings to numbers, and an unknown string leaves -1, which
		// nothing handles. Link taps add to a counter, for example 4 becomes 5, then open the
		// detail screen for the tapped diary.
		@Override
		public void itemClick(int position, View v, String action) {
			int action_type = -1;
			switch (action) {
				case ITEM_ACTION_MENU:
					action_type = 1;
					break;
				case ITEM_ACTION_LIKES:
					action_type = 2;
					break;
				case ITEM_ACTION_COMMENTS:
					action_type = 3;
					break;
				case ITEM_ACTION_LINK:
					action_type = 0;
					break;
			}
			switch (action_type) {
				case 0:
					long tipMsgCount = getSharedPreferences("evvolin_pref",MODE_PRIVATE)
							.getLong(PREF_KEY_COUNT_LINK_CLICK, 0);
					getSharedPreferences("evvolin_pref",MODE_PRIVATE).edit()
							.putLong(PREF_KEY_COUNT_LINK_CLICK, ++tipMsgCount).apply();
					// position is a data index, as getItemAt expects.
					startDetailActivity(mAdapter.getItemAt(position));
					break;
				case 1:
					PopupMenu popupMenu = new PopupMenu(GrowthShared.this, v);
					if (mLastViewMode == VIEW_MODE_SEE_ALL) {
						popupMenu.getMenuInflater().inflate(R.menu.growth_shared_item_popup_menu, popupMenu.getMenu());
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
									case R.id.BlockGrowthDiary: {
										// The server block call takes the diary id; nothing runs
										// until the user confirms in the dialog.
										String diary_id = mAdapter.getItemAt(position).get_id();
										showDialogBlockBaby(diary_id);
										return true;
									}
									// Traces by device id when the diary has one and by baby oid
									// otherwise; both calls switch the view mode and start a new
									// query.
									case R.id.GrowthDiaryItemTraceByDevice: {
										Util.sendGAEvent("GrowthShared", "Click Item Menu", "TraceByDeviceId");
										String name = mAdapter.getItemAt(position).getName();
										String sex = mAdapter.getItemAt(position).getSex();
										if (mAdapter.getItemAt(position).getDevice_id()!= null)
											seeGrowthTraceByDeviceID(mAdapter.getItemAt(position).getDevice_id(), name, sex);
										else
											seeGrowthTraceByBabyId(mAdapter.getItemAt(position).getBaby_oid(), name, sex);
										return true;
									}
									case R.id.ReportGrowthDiary: {
										String diary_id = mAdapter.getItemAt(position).get_id();
										// Reports the diary by id under the "diary" type.
										Util.showReportDialog(GrowthShared.this, diary_id, "diary");
										return true;
									}
								}
								return true;
							}
						});
						popupMenu.show();
					} else {
						Util.showToast(GrowthShared.this, "No available action!");
					}
					break;
			}
		}

	};

	/**
	 * Two-button confirmation: Cancel only closes it. OK closes it, runs BlockBabyTask and shows
	 * the completion dialog only when the server call succeeded.
	 */
	private void showDialogBlockBaby(final String diary_id) {
		final Dialog dialog = new Dialog(GrowthShared.this, R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

		TextView tvAlertTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvAlertMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
		tvAlertTitle.setText(getString(R.string.tr_community_blockBaby_alertTitle));
		tvAlertMessage.setText(getString(R.string.tr_community_blockBaby_alertMessage));

		dialog.findViewById(R.id.btCancel_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Button bOk = (Button) dialog.findViewById(R.id.btOk_button);
		bOk.setText(getString(R.string.tr_community_blockBaby_alertConfirm));
		bOk.setTextColor(getResources().getColor(R.color.primaryBlue));
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new BlockBabyTask(GrowthShared.this, diary_id,
						new BlockBabyTask.OnTaskResultListener() {
							@Override
							public void onFinish(boolean isSuccessful) {
								if (isSuccessful) {
									showDialogConfirmBlockBaby();
								}
							}
				}).execute();
			}
		});

		dialog.show();
	}

	/**
	 * Static, so it holds only the activity it is given; every result and error is shown on that
	 * activity.
	 */
	private static class BlockBabyTask extends AsyncTask<Void, String, BackendResult> {

		private String diaryId;
		private ProgressDialog progressDialog;
		private Activity activity;
		private BlockBabyTask.OnTaskResultListener taskResultListener;

		interface OnTaskResultListener {
			void onFinish(boolean isSuccessful);
		}
		public BlockBabyTask(Activity activity, String diary_id,
						BlockBabyTask.OnTaskResultListener taskResultListener) {
			this.activity = activity;
			this.diaryId = diary_id;
			// The progress dialog is created in the constructor, on the thread that builds the
			// task, which is the UI thread in showDialogBlockBaby.
			this.progressDialog = new ProgressDialog(activity);
			this.taskResultListener = taskResultListener;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(activity.getString(R.string.doing_sync));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected BackendResult doInBackground(Void... params) {
			// Runs on a background thread; the raw result goes to onPostExecute.
			return Diary.blockBaby(diaryId);
		}

		@Override
		protected void onPostExecute(BackendResult result) {
			// Skips every dialog when the activity is no longer alive, and the listener is not
			// called in that case either.
			if (!Util.isActivityAlive(activity))
				return;
			// Errors thrown by dismiss are ignored so the result handling below still runs.
			if (null != progressDialog && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			// A backend error code is appended in parentheses, so a code of "404" gives " (404)";
			// without a code the suffix stays empty.
			if (!result.isOk()) {
				BackendError error = result.getBackendError();
				String backendErrorCode = "";
				if (error != null && !TextUtils.isEmpty(error.getCode())) {
					backendErrorCode = " (" + error.getCode() + ")";
				}

				new AlertDialog.Builder(activity)
						.setMessage(Util.getStringFailedToSyncWithMessage(activity, backendErrorCode))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								}).show();
			}
			// Called after any error dialog, with the success flag, so the caller decides what
			// follows.
			if (taskResultListener != null) {
				taskResultListener.onFinish(result.isOk());
			}
		}
	}

	/**
	 * One-button dialog confirming the block; OK just closes it.
	 */
	private void showDialogConfirmBlockBaby() {
		final Dialog dialog = new Dialog(GrowthShared.this, R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);

		TextView tvAlertTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvAlertMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
		tvAlertTitle.setText(getString(R.string.tr_community_blockBaby_alertTitle));
		tvAlertMessage.setText(getString(R.string.tr_community_blockBaby_alertComplete));

		Button bOk = (Button) dialog.findViewById(R.id.btOk_button);
		bOk.setText(getString(R.string.confirm));
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}


	/**
	 * The diary goes whole into the intent extra, so GrowthDiary must be Serializable or
	 * Parcelable for putExtra to accept it.
	 */
	private void startDetailActivity(GrowthDiary growthDiary) {
		Intent intent = new Intent(this, GrowthSharedDetail.class);
		intent.putExtra("GrowthDiary", growthDiary);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Closes the download dialog when leaving; onPostExecute later calls dismiss on it again.
	 */
	@Override
	public void onPause() {
		if (mProgressDialogForDownloading != null) {
			mProgressDialogForDownloading.dismiss();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean superResult = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.growth_shared_menu, menu);
		return superResult;
	}

	/**
	 * The menu title names the mode to switch to, and the panel title is synced with the current
	 * mode each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItemSeeRecent = menu.findItem(R.id.ID_SEE_RECENT);
		if (mSeeRecentAll)
			menuItemSeeRecent.setTitle(R.string.see_age_diaries);
		else
			menuItemSeeRecent.setTitle(R.string.see_recent_diaries);
		updatePanelTitleUi(mSeeRecentAll);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toggles recent mode, resets the page and reloads. If reload refuses because of the
	 * one-second debounce, the toggle is undone so the flag matches the data shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.ID_SEE_RECENT) {
			mSeeRecentAll = !mSeeRecentAll;
			pageNum = 1;
			tvPage.setText(String.valueOf(pageNum));
			if (reload()) {
				invalidateOptionsMenu();
				Util.sendGAEvent("GrowthShared", "Click Menu", mSeeRecentAll ? "RecentAll" : "TargetAge");
			} else {
				mSeeRecentAll = !mSeeRecentAll;
			}
			return true;
		} else {
			Log.d(TAG, "Unknown ID:" + item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after onCreate has installed mToolbar as the support action bar, so getSupportActionBar
	 * is available.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mToolbar.setTitle(getString(R.string.public_diaries));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
	}

	/**
	 * Reads etDays and tvPage back into the query fields. A day that fails to parse uses
	 * getGrowthDayForServer(0) and resets the field to "0"; a bad page becomes 1. The fallback
	 * text is set through runOnUiThread, so it is safe from any thread.
	 */
	public void updateParamsFromUI() {
		try {
			mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(etDays.getText().toString()));
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
			mDaysForQuery = SettingsUtil.getInstance().getGrowthDayForServer(0);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					etDays.setText("0");
				}
			});
		}
		try {
			pageNum = Integer.parseInt(tvPage.getText().toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
			pageNum = 1;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvPage.setText("1");
				}
			});
		}
	}

	/**
	 * Tells the base activity which navigation item to mark for this screen.
	 */
	@Override
	protected int getCurrentNavItemID() {
		return R.id.public_diaries;
	}
}
