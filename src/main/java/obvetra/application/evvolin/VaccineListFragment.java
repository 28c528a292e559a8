/*
 * Shows a child's vaccination schedule as a scrolling list, built from the array that
 * VaccineListProvider returns and the birth time held by the parent VaccineFragment. On resume or
 * a baby change, a new VaccineListAdapter is made from that array and birth time, and the list
 * scrolls to a vaccine named in the fragment arguments or else to the first entry still due. Each
 * row works out its month header, recommended period, shot or alarm time and memo from its
 * VaccineListItem. Tapping a row opens VaccineStatusChangeDialog, and the status it returns is
 * saved through the provider. Refresh requests put a fresh array into the existing adapter without
 * changing the scroll position.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.dialog.vaccine.VaccineStatusChangeDialog;

public class VaccineListFragment extends VaccineFragment {
	private static final String TAG = "VaccineList";

	public static final String PREF = "evvolin_vaccine_pref";

    /**
     * Starts false and is not changed in this class.
     */
    private boolean needToUpdateListOnResume = false;

	private boolean isDoingDownSync;
	private boolean blockSyncByError;

	private long mCurrentCount = 0;

	private RecyclerView mRecyclerView;
	private VaccineListAdapter mAdapter;

	private int mLastFirstVisibleItem = 0;

	private boolean hasNewDataInServer = false;

	private View mEmptyView;

	/**
	 * Binds VaccineListItem rows in the order the array gives them. The birth time and the 24-hour
	 * setting are fixed when the adapter is made, so setAdaptor must build a new adapter for
	 * either one to change.
	 */
	public class VaccineListAdapter extends RecyclerView.Adapter<VaccineListAdapter.ViewHolder> {
		private LayoutInflater mInflater;

		private Context mCtx;
		private boolean mIs24Format = false;
		private long mBirthMillis;

		private VaccineListItem[] mList;

        public class ViewHolder extends RecyclerView.ViewHolder {
            View rootView;

            TextView tvHeader;

            TextView tvType, tvVaccineName, tvGroupName, tvStatus, tvRecommend,
                    tvShotTitle, tvShotTime, tvMoreInfo,
                    tvMemoTitle, tvMemo;

            ImageView iv, ivDirty;

            public ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                tvHeader = (TextView) itemView.findViewById(R.id.tvHeader);

                iv = (ImageView) itemView.findViewById(R.id.ivVc);
                tvType = (TextView) itemView.findViewById(R.id.tvType);
                tvVaccineName = (TextView) itemView.findViewById(R.id.tvVaccineName);
                tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
                tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);

                tvRecommend = (TextView) itemView.findViewById(R.id.tvRecommend);
                tvShotTitle = (TextView) itemView.findViewById(R.id.tvShotTitle);
                tvShotTime = (TextView) itemView.findViewById(R.id.tvShot);
                tvMoreInfo = (TextView) itemView.findViewById(R.id.tvMoreInfo);

                tvMemoTitle = (TextView) itemView.findViewById(R.id.tvMemoTitle);
                tvMemo = (TextView) itemView.findViewById(R.id.tvMemo);

                ivDirty = (ImageView) itemView.findViewById(R.id.ivDirty);
            }

            /**
             * A memo that is null or empty hides both the memo title and the memo text.
             */
            private boolean isVisibleMemo(String str) {
                return !TextUtils.isEmpty(str);
            }

            private boolean isVisibleShotInfo(String status) {
                return "shot".equals(status) || "alarm".equals(status);
            }

            /**
             * A time exactly at the start of its day is shown as a date only, so a shot saved
             * without a time of day gets no "00:00". Any other time is shown with its time of day,
             * in the 24-hour or 12-hour style read when the adapter was made.
             */
            public String getDateString(long millis) {
                long firstMillis = EvvoLinUtils.getStartMillisFromDayMillis(millis);
                if (firstMillis == millis) {
                    return EvvoLinUtils.getDateStringWithWeekDay(millis);
                } else {
                    return EvvoLinUtils.getDateTimeStringWithWeekDay(millis, mIs24Format);
                }
            }

            /**
             * Adds the period offset to the birth time in the item's own unit. For example, a
             * birth on 15 January 2020 with period 2 in months gives March 2020. The month
             * argument is 3 because Calendar.MONTH counts from zero.
             */
            public String getHeaderTitleString(int period_start, String period_start_unit) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mBirthMillis);
                cal.add(VaccineListItem.getCalendarUnit(period_start_unit), period_start);
                return mCtx.getString(R.string.vaccine_list_header_month, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
            }

            /**
             * Returns an empty Spanned if the status is not skip, shot or alarm, or if the
             * matching time is not above zero. A skipped item shows the "not" label instead of a
             * date.
             */
            public Spanned getShotTimeString(VaccineListItem item) {
                String text = "";
                String status = item.getStatus();

                if ("skip".equals(status)) {
                    text = "<b><font color=\"#c28d67\">" + mCtx.getString(R.string.vaccine_status_not) + "</font></b>";
                } else if ("shot".equals(status) && item.getShot_millis() > 0) {
                    text = "<b><font color=\"#3a549f\">" + getDateString(item.getShot_millis()) + "</font></b>";
                } else if ("alarm".equals(status) && item.getAlarm_millis() > 0) {
                    text = "<b><font color=\"#f2b500\">" + EvvoLinUtils.getDateTimeStringWithWeekDay(item.getAlarm_millis(), mIs24Format) + "</font></b>";
                }
                return Html.fromHtml(text);
            }

            /**
             * Every status other than alarm uses the shot title, including skip and statuses with
             * no time.
             */
            public String getShotTitleString(String status) {
                String str;
                if ("alarm".equals(status)) {
                    str = getString(R.string.vaccine_alarm);
                } else {
                    str = getString(R.string.vaccine_shot);
                }
                return str;
            }

            /**
             * Fills every view on each bind, both the shown and the hidden ones, because
             * RecyclerView reuses holders and a holder may still hold another row's text or
             * visibility.
             */
            public void setValue(int position) {
                final VaccineListItem item = getItem(position);
                if (item != null) {
                    boolean isHeaderVisible;
					// Shows the header on the first row and wherever the previous row's
					// period_start is lower, which assumes the list is sorted by period_start.
					// Only the numbers are compared, not the units. For example, previous 2 and
					// current 2 hides the header, while previous 2 and current 4 shows it.
					isHeaderVisible = !(position >0 && getItem(position - 1).getPeriod_start() >= item.getPeriod_start());

					if (isHeaderVisible) {
                        tvHeader.setVisibility(View.VISIBLE);
                        tvHeader.setText(getHeaderTitleString(item.getPeriod_start(), item.getPeriod_start_unit()));
                    } else {
                        tvHeader.setVisibility(View.GONE);
                    }

                    iv.setImageResource(VaccineListItemHelper.getStatusResId(mCtx, item.getStatus()));
                    tvType.setText(VaccineListItemHelper.getTypeString(mCtx, item.getType()));
                    tvStatus.setText(VaccineListItemHelper.getStatusString(mCtx, item.getStatus(), item.getAlarm_millis()));
                    tvStatus.setTextColor(VaccineListItemHelper.getStatusColor(mCtx, item.getStatus()));
                    tvGroupName.setText(item.getGroup_name());
                    tvVaccineName.setText(VaccineListItemHelper.getVaccineNameString(mCtx, item.getVaccine_name(), item.getIndex(), item.getTotal_index()));

                    if (!TextUtils.isEmpty(item.getInfo())) {
                        tvMoreInfo.setVisibility(View.VISIBLE);
                        // The stored info text uses literal backslash-n pairs, and these become
                        // real line breaks here.
                        tvMoreInfo.setText(item.getInfo().replace("\\n", "\n"));
                    } else {
                        tvMoreInfo.setVisibility(View.GONE);
                    }

                    // 접종권장일자
                    tvRecommend.setText(VaccineListItemHelper.getRecommendDurationString(mCtx, mBirthMillis, item));
                    // 접종일자
                    tvShotTitle.setText(getShotTitleString(item.getStatus()));
                    tvShotTime.setText(getShotTimeString(item));

                    // 메모
                    boolean visibleMemo = isVisibleMemo(item.getMemo());
                    if (visibleMemo) {
                        tvMemoTitle.setVisibility(View.VISIBLE);
                        tvMemo.setVisibility(View.VISIBLE);
                        tvMemo.setText(item.getMemo());
                    } else {
                        tvMemoTitle.setVisibility(View.GONE);
                        tvMemo.setVisibility(View.GONE);
                    }

                    // A new listener is set on every bind, so a reused view always acts on the
                    // item bound last.
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When mIsBirth is false, a toast is shown and no status change is
                            // possible.
                            if (mIsBirth) {
                                final VaccineStatusChangeDialog.OnFinishListener listener = new VaccineStatusChangeDialog.OnFinishListener() {
                                    @Override
                                    public void onFinished(Dialog dialog, final VaccineListItem item) {
                                        dialog.dismiss();
                                        mListProvider.updateVaccineStatus(item.getBaby_oid(), item);
                                        if ("alarm".equals(item.getStatus())) {
                                            // A confirmation with the alarm time is shown only
                                            // after the status has been saved.
                                            showDialogOfSetAlarm(item);
                                        }
                                    }
                                };

                                VaccineStatusChangeDialog dialog = new VaccineStatusChangeDialog(getActivity());
                                dialog.getDialog(item, mBirthMillis, listener)
                                        .show();
                            } else {
                                Util.showToast(getActivity(), mCtx.getString(R.string.fail_not_yet_born_update_vaccine), Toast.LENGTH_SHORT);
                            }
                        }
                    });

                    // The dirty marker appears only for items not yet synced.
                    ivDirty.setVisibility(item.isSynced() ? View.GONE : View.VISIBLE);
                }
            }
        }

		public VaccineListAdapter(Context ctx, long birthMillis, VaccineListItem[] list) {
			mCtx = ctx;
			mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mIs24Format = Util.is24Format(mCtx);
			mBirthMillis = birthMillis;
			mList = list;
		}

		/**
		 * Returns the first index whose scheduled start (birth time plus period) is after now. If
		 * every item is already past, it returns mList.length. A null list or one with fewer than
		 * two items gives 0.
		 */
		public int findIndexFromNow() {
			int index = 0;

			if (mList != null && mList.length > 1) {
				long nowMillis = System.currentTimeMillis();
				int i;
				VaccineListItem item;
				for (i=0; i < mList.length; i++) {
					item = getItem(i);
					if (VaccineListItemHelper.getMillis(mBirthMillis, item.getPeriod_start(),
							item.getPeriod_start_unit())
							> nowMillis) {
						return i;
					}
				}
				index = i;
			}
			return index;
		}

		/**
		 * Matches both the vaccine id and the dose index. vaccine_id must not be null, because
		 * equals is called on it. If nothing matches it returns mList.length, and a null list or
		 * one with fewer than two items gives 0.
		 */
		public int findPosition(String vaccine_id, int group_index) {
			int position = 0;

			if (mList != null && mList.length > 1) {
				int i;
				VaccineListItem item;
				for (i=0; i < mList.length; i++) {
					item = getItem(i);
					if (vaccine_id.equals(item.getVaccine_id()) && group_index == item.getIndex()) {
						return i;
					}
				}
				position = i;
			}
			return position;
		}

		/**
		 * Does no bounds or null check, so callers must pass a position below getItemCount.
		 */
		public VaccineListItem getItem(int position) {
			return mList[position];
		}

		@Override
		public int getItemCount() {
			if (mList == null)
				return  0;
			else
				return mList.length;
		}

		/**
		 * Swaps the array and redraws every row. The birth time and 24-hour setting stay as they
		 * were when the adapter was made.
		 */
		public void setList(VaccineListItem[] list) {
			mList = list;
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.setValue(position);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View ll =  mInflater.inflate(R.layout.list_item_vaccine, parent, false);
			ViewHolder holder = new ViewHolder(ll);
			return holder;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the application context, so the settings instance does not hold on to this
		// activity.
		SettingsUtil.initializeInstance(getActivity().getApplicationContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = (ViewGroup)inflater.inflate(R.layout.vaccine_list_fragment, container, false);
		mRecyclerView = (RecyclerView)mRootView.findViewById(R.id.vaccineRecycler);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		// Auto-measure lets the RecyclerView size itself to its content when it sits inside a
		// scrolling parent. Turning off nested scrolling hands scrolling to that parent.
		layoutManager.setAutoMeasureEnabled(true);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setNestedScrollingEnabled(false);
		mRecyclerView.setHasFixedSize(false);

		mEmptyView = mRootView.findViewById(R.id.EmptyData);

		mLastFirstVisibleItem = 0;

		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reads the target vaccine from the arguments on every resume. setInitPositionScroll
		// clears the copied fields after it uses them.
		if (getArguments() != null) {
			mVaccineIdFromIntent = getArguments().getString("extra_vaccine_id", null);
			mVaccineIndexFromIntent = getArguments().getInt("extra_vaccine_index", 0);
		}

		// The provider is created lazily here because setAdaptor below needs it.
		if (mListProvider == null) {
			mListProvider = VaccineListProvider.getInstance(getContext());
		}

		isDoingDownSync = false;

		// The adapter must exist before setInitPositionScroll, which asks it for a position.
		setAdaptor();
		setInitPositionScroll();
	}

	@Override
	public void requstRefresh() {
    	updateList();
	}

	@Override
	public boolean allowBack() {
		return true;
	}

	@Override
    public void onBabyChanged(String baby_oid) {
		mCurrentBabyId = baby_oid;
		// Runs before setAdaptor, which reads mBirthCalendar to give the new adapter its birth
		// time.
		initBirthdayInfo();

        showNoticeBabyInfoWarning();

		setAdaptor();
		setInitPositionScroll();
    }

	private String mVaccineIdFromIntent = null;
	private int mVaccineIndexFromIntent = 0;
	/**
	 * A value of -1 means no position is saved from a pager pause.
	 */
	private int mIndexFromViewPagerPause = -1;

	/**
	 * Shows the empty view for a null or empty array, but still attaches an adapter so
	 * getItemCount returns 0 instead of failing.
	 */
	private void setAdaptor() {
		VaccineListItem[] list = mListProvider.getVaccineList();
		if (list != null && list.length > 0) {
			mEmptyView.setVisibility(View.GONE);
        } else {
		    mEmptyView.setVisibility(View.VISIBLE);
        }
		mAdapter = new VaccineListAdapter(getContext(), mBirthCalendar.getTimeInMillis(), list);
		mRecyclerView.setAdapter(mAdapter);
	}

	private int mRowIdToNeedUpdatingAnimation;
	private boolean mIsResuming = false;

	private void setPositionByRowIdAfterUpdated(int rowId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * A vaccine id from the arguments takes precedence and is used once. After that, the list
	 * opens at the first entry not yet due.
	 */
	private void setInitPositionScroll() {
		int position;

		if (!TextUtils.isEmpty(mVaccineIdFromIntent)) {
			position = mAdapter.findPosition(mVaccineIdFromIntent, mVaccineIndexFromIntent);
			mVaccineIdFromIntent = null;
			mVaccineIndexFromIntent = 0;
		} else {
			position = mAdapter.findIndexFromNow();
		}
		mRecyclerView.scrollToPosition(position);
	}

	@Override
	public void onViewPagerPause() {
		super.onViewPagerPause();

		// The cast relies on the LinearLayoutManager set in onCreateView. If no item is fully
		// visible, this returns -1, and onViewPagerResume then skips the scroll.
		mIndexFromViewPagerPause = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	@Override
	public void onViewPagerResume() {
		super.onViewPagerResume();

		if (mIndexFromViewPagerPause >= 0) {
			mRecyclerView.scrollToPosition(mIndexFromViewPagerPause);
		}
		// Reset so that a later resume without a pause does not jump back to an old position.
		mIndexFromViewPagerPause = -1;
	}

	private void updateList() {
		VaccineListItem[] items = mListProvider.getVaccineList();

		mAdapter.setList(items);
	}

	private void showDialogOfSetAlarm(VaccineListItem item) {
		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);
		TextView tvTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView tvMessage = (TextView)dialog.findViewById(R.id.dialog_msg);
		// Reads the 24-hour setting again at call time instead of using the adapter's cached
		// value.
		String inoculationDate = EvvoLinUtils.getDateTimeStringWithWeekDay(item.getAlarm_millis(), Util.is24Format(getContext()));
		String vaccineNameString = VaccineListItemHelper.getVaccineNameString(getContext(),
				item.getVaccine_name(), item.getIndex(), item.getTotal_index());
		tvTitle.setText(getString(R.string.vaccine_alarm_set_title));
		tvMessage.setText(getString(R.string.vaccine_add_alarm, vaccineNameString, inoculationDate));

		final Button button = (Button)dialog.findViewById(R.id.btOk_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showDetailVaccineInfoDialog(String configName, String title) {
		WebView view = new WebView(getContext());
		// Loads a bundled HTML page whose file name is configName under the vaccine asset folder.
		view.loadUrl("file:///android_asset/vaccine/" + configName + ".html");
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setView(view)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
