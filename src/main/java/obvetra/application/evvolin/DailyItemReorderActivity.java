/*
 * Lets the user reorder buttons and mark each one shown or hidden, in one of three modes picked by
 * an intent extra: activity icon order, stat tab order, or search record type selection. The
 * static intent factories set the mode, onCreate reads it, and the first onResume loads the list
 * and builds a DragSortListView backed by a DragListAdapter. Drags move items inside the adapter,
 * and tapping an item's icon flips its shown flag. Save turns the adapter's current contents into
 * a stored order or a result intent of selected types, Reset puts back the default order, and two
 * back presses within 2000 ms leave without saving.
 */
package obvetra.application.evvolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.model.DailyItemButtons;

@SuppressWarnings("ALL")
public  class DailyItemReorderActivity extends StandaloneBaseActivity {

    /**
     * Extra key under which a caller passes the already selected types; it is read only in search
     * mode.
     */
    public static final String EXTRA_KEY_SEARCH_RECORD_SELECTED_ACTIVITIES = "extra_key_search_record_selected_activities";

	private final static String TAG = DailyItemReorderActivity.class.getName();

	/**
	 * Mode codes stored under EXTRA_KEY_BUTTON_USAGE_TYPE; onCreate falls back to 1 (activity)
	 * when the extra is missing.
	 */
	private static final int INTENT_BUTTON_USAGE_TYPE_ACTIVITY = 1;
    private static final int INTENT_BUTTON_USAGE_TYPE_STAT = 2;
    private static final int INTENT_BUTTON_USAGE_TYPE_SEARCH = 3;

    private static final String EXTRA_KEY_BUTTON_USAGE_TYPE = "extraType";

    /**
     * Set once in onCreate; the title, list source, drag and gripper state, menu and save path all
     * branch on it.
     */
    private int mButtonUsageType;

    /**
     * In search mode this is replaced by the caller's list and used only to build the initial
     * search list in onResume.
     */
    private ArrayList<String> mSelectedTypeListForSearchRecord = new ArrayList<>();

	/**
	 * Stays null until the first onResume, which also makes it the flag that stops later resumes
	 * from rebuilding the list.
	 */
	private DragListAdapter mAdapter;

    /**
     * Time of the last back press that showed the toast; starting at 0 means the first press
     * always shows it.
     */
    private long backKeyPressedTime = 0;

    /**
     * Snapshots the adapter's display order as id plus shown flag, with list position as the
     * order: after dragging the first of A,B,C to the end, the models come out B,C,A.
     */
    private ArrayList<DailyItemButtons.DailyItemModel> getCurrentOrders()
    {
        List<DailyItemButtons.DailyItemButton> list = mAdapter.getItemList();
        ArrayList<DailyItemButtons.DailyItemModel> modelList = new ArrayList<>();
        for(DailyItemButtons.DailyItemButton dailyItemButton: list)
        {
            modelList.add(new DailyItemButtons.DailyItemModel(dailyItemButton.buttonId, dailyItemButton.isShown));
        }

        return modelList;
    }

    /**
     * Each factory differs only in the mode code it puts in the extra.
     */
    public static Intent getIntentForActivityIconOrder(Activity activity)
    {
        Intent intent = new Intent(activity, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_KEY_BUTTON_USAGE_TYPE, INTENT_BUTTON_USAGE_TYPE_ACTIVITY);
        return intent;
    }

    public static Intent getIntentForSearchRecordType(Activity activity)
    {
        Intent intent = new Intent(activity, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_KEY_BUTTON_USAGE_TYPE, INTENT_BUTTON_USAGE_TYPE_SEARCH);
        return intent;
    }

    public static Intent getIntentForStatTabOrder(Activity activity)
    {
        Intent intent = new Intent(activity, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_KEY_BUTTON_USAGE_TYPE, INTENT_BUTTON_USAGE_TYPE_STAT);
        return intent;
    }

    /**
     * Only stat mode has its own defaults; activity and search mode both get the general default
     * buttons. Nothing is stored here, so a reset is kept only if the user then saves.
     */
    private void resetDefaultList()
    {
        ArrayList<DailyItemButtons.DailyItemButton> list;
        if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_STAT) {
            list = new ArrayList<>(Arrays.asList(DailyItemButtons.getDefaultOrderedStatButtons()));
        }
        else
        {
            list = new ArrayList<>(Arrays.asList(DailyItemButtons.getDefaultOrderedButtons()));
        }

        mAdapter.setItemList(list);
        mAdapter.notifyDataSetChanged();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the flag is on the window before the content view is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing or unknown extra means the activity never matches the stat or search branches
        // and is handled as activity mode.
        mButtonUsageType = intent.getIntExtra(EXTRA_KEY_BUTTON_USAGE_TYPE, INTENT_BUTTON_USAGE_TYPE_ACTIVITY);
        if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH)
        {
            mSelectedTypeListForSearchRecord = intent.getStringArrayListExtra(EXTRA_KEY_SEARCH_RECORD_SELECTED_ACTIVITIES);
        }

		setContentView(R.layout.activity_daily_item_reorder);

        // The list view is not built here; the first onResume builds it from the saved order,
        // and later resumes keep unsaved drags and toggles.
        setupToolbar();
	}

    @SuppressLint("ClickableViewAccessibility")
	private void setupListView(ArrayList<DailyItemButtons.DailyItemButton> items)
    {
        // Called once, from the first onResume, with the list that onResume chose for the mode.
        DragSortListView listView = findViewById(R.id.listView);
        // The SimpleFloatViewManager simply creates a 
        // copied view of the clicked list item.  In 
        // this app, we clear the background of this 
        // floating View so that just the row content 
        // itself is visible (i.e. no black background).
        DragSortController controller = buildController(listView);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        // In search mode items can only be toggled, not moved.
        listView.setDragEnabled(mButtonUsageType!= INTENT_BUTTON_USAGE_TYPE_SEARCH);

        listView.setDropListener(new DragSortListView.DropListener() {
            public void drop(int from, int to) {
                // Moves by remove then insert at the target index: for A,B,C, drop(0,2) removes A
                // to give B,C, then inserts at 2 to give B,C,A. Equal indices are skipped.
                if (from != to) {
                    DailyItemButtons.DailyItemButton item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                }
            }
        });

		// In search mode the gripper is made INVISIBLE rather than GONE, so rows keep the same
		// layout.
		boolean showGripper = true;
		if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH) {
			showGripper = false;
		}
        // The adapter is made on the first resume; getCurrentOrders and resetDefaultList use
        // it.
        mAdapter = new DragListAdapter(this, R.layout.daily_item_list, items, showGripper);
        listView.setAdapter(mAdapter);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_STAT)
            {
                actionBar.setTitle(getString(R.string.stat_tab_setting));
            }
            else if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH)
			{
				actionBar.setTitle(getString(R.string.search_record_type_list));
			}
			else
            {
                actionBar.setTitle(getString(R.string.reorder_buttons));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v->this.finish());
    }

	public DragSortController buildController(DragSortListView dslv) {
		SimpleFloatViewManager simpleFloatViewManager = new SimpleFloatViewManager(dslv);
		simpleFloatViewManager.setBackgroundColor(android.R.color.transparent);
		dslv.setFloatViewManager(simpleFloatViewManager);

		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.item_gripper);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.CLICK_REMOVE);
		controller.setBackgroundColor(android.R.color.transparent);
		return controller;
	}

    @Override
    public void onBackPressed() {

         // A press more than 2000 ms after the last recorded one only shows the toast and records
         // the time. Example: a press at 10,000 ms shows the toast; a press at 11,500 ms is within
         // 12,000, so the activity closes.
         if(System.currentTimeMillis() > backKeyPressedTime + 2000)
        {
            backKeyPressedTime = System.currentTimeMillis();
			Util.showToast(DailyItemReorderActivity.this, getString(R.string.press_back_key_once_more_to_finish_editing));
            return;
        }
        if(System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            super.onBackPressed();
			// The toast is cancelled after super.onBackPressed so it does not stay on screen after
			// the editor closes.
			Util.cancelToast(DailyItemReorderActivity.this);
        }
    }

    /**
     * an ArrayAdapter whose item icons toggle the shown state of each item
     *
     */
    public static class DragListAdapter extends ArrayAdapter<DailyItemButtons.DailyItemButton> {

        private final LayoutInflater inflater;
        private final int mLayoutId;

		/**
		 * Text colours resolved once per adapter: black for shown items, grey for hidden ones.
		 */
		private final int shownColor;
		private final int hiddenColor;

		private final boolean showGripper;

        public DragListAdapter(Context context, int itemLayoutResId, List<DailyItemButtons.DailyItemButton> items, boolean showGripper) {
            super(context, itemLayoutResId, items);
            mLayoutId = itemLayoutResId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			shownColor = ContextCompat.getColor(context, R.color.textBlack);
			hiddenColor = ContextCompat.getColor(context, R.color.textGrey);
			this.showGripper = showGripper;
		}

		/**
		 * Set Array List
		 */
		public void setItemList(List<DailyItemButtons.DailyItemButton> item_list)
		{
			// Replaces the contents in place, so the ListView keeps the same adapter instance.
			this.clear();
			this.addAll(item_list);
			this.notifyDataSetChanged();
		}
        /**
         * Get Array List
         * 
         * @return List
         */
        public List<DailyItemButtons.DailyItemButton> getItemList()
        {
            // Copies the items in display order into a new list, so callers loop over a snapshot
            // rather than the adapter.
            List<DailyItemButtons.DailyItemButton> arrayList = new ArrayList<>();
            for(int loop=0; loop < getCount(); loop++)
            {
                DailyItemButtons.DailyItemButton item = getItem(loop);
                arrayList.add(item);
            }
            return arrayList;
        }

        /**
         * The image's tag is the row's current DailyItemButton, set in setViewHolder, so the tap
         * flips the flag on the same object the adapter holds. notifyDataSetChanged then redraws
         * the row's colour, alpha and add/remove icon.
         */
        View.OnClickListener mIconClickListener =  view -> {
			DailyItemButtons.DailyItemModel item = (DailyItemButtons.DailyItemButton) view.getTag();
			if (item != null) {
				item.isShown = !item.isShown;
				notifyDataSetChanged();
			}
		};

        /**
         * Standard view recycling: a new row is inflated only when there is nothing to reuse, and
         * its ViewHolder is kept in the row's tag.
         */
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null)
            {
                v = inflater.inflate(mLayoutId, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) v.getTag();
            }

            setViewHolder(holder, position);
            return v;
        }

        /**
         * Re-tags the image with the item on every bind, so a recycled row's click listener always
         * toggles the item now shown in it. Shown items get alpha 255, black text and the remove
         * icon; hidden ones get alpha 64, grey text and the add icon.
         */
        public void setViewHolder(DragListAdapter.ViewHolder holder, int position)
        {
            DailyItemButtons.DailyItemButton item = getItem(position);
            if (item == null) {
                return;
            }

            holder.mText.setText(item.resTitle);
			holder.mImage.setImageResource(item.resIcon);
            holder.mImage.setTag(item);
            if(item.isShown)
            {
                holder.mText.setTextColor(shownColor);
                holder.mImage.setImageAlpha(255);
				holder.mImageIsShown.setImageResource(R.drawable.ic_remove);
            }
                else
            {
                holder.mText.setTextColor(hiddenColor);
                holder.mImage.setImageAlpha(64);
				holder.mImageIsShown.setImageResource(R.drawable.ic_add);
            }

            if(this.showGripper)
            {
                holder.mItemGripper.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mItemGripper.setVisibility(View.INVISIBLE);
            }
        }


        public class ViewHolder
        {
            public TextView mText;
            public ImageView mImage;
			public ImageView mImageIsShown;
            public ImageView mItemGripper;
            /**
             * The click listener is attached once per inflated row; because the item comes from
             * the tag set at each bind, a single listener serves every row.
             */
            public ViewHolder(View view)
            {
                mText = view.findViewById(R.id.item_title);
                mImage = view.findViewById(R.id.item_img);
				mImageIsShown = view.findViewById(R.id.item_isShown);
                mImage.setOnClickListener(mIconClickListener);
                mItemGripper = view.findViewById(R.id.item_gripper);
            }
        }
    }

    /**
     * Builds the list only when mAdapter is null, so coming back to the screen keeps unsaved drags
     * and toggles. Stat and activity modes load the stored order; search mode builds its list from
     * the types passed in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mAdapter != null) {
            return;
        }
        ArrayList<DailyItemButtons.DailyItemButton> list;

        if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_STAT) {
            list = DailyItemButtons.getOrderedButtonsForStatSetting(getApplicationContext());
        }
        else if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH)
		{
			list = DailyItemButtons.getRecordTypesForSearchRecord(mSelectedTypeListForSearchRecord);
		}
		else
        {
            list = DailyItemButtons.getOrderedButtonsForSetting(getApplicationContext());
        }

        setupListView(list);
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

    @Override
	protected void onStop() {
		super.onStop();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
        if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH)
		{
			getMenuInflater().inflate(R.menu.search_record_select_type_menu, menu);
		}
		else {
			getMenuInflater().inflate(R.menu.daily_item_reorder_menu, menu);
		}
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Only in search mode is the save icon tinted white. mutate() keeps the tint from reaching
        // other users of the same drawable, and true is returned early only when the icon exists.
        if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH) {
            MenuItem menuItem = menu.findItem(R.id.ID_SAVE);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.whiteFixed),
                        PorterDuff.Mode.SRC_ATOP);
				return true;
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Save keeps the current adapter state by mode: stat and activity modes store the order,
        // and search mode returns the activityType of each shown item, in list order, under
        // "extra_key_selected_type". Every branch then finishes, so a mode matching none of them
        // closes without setting a result.
        if (id == R.id.ID_SAVE) {
            if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_STAT) {
                DailyItemButtons.saveStatOrder(getApplicationContext(), getCurrentOrders());
                setResult(RESULT_OK);
            }
            else if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_SEARCH)
            {
				ArrayList<String> selectedList = new ArrayList<>();
				List<DailyItemButtons.DailyItemButton> list = mAdapter.getItemList();

				for(DailyItemButtons.DailyItemButton dailyItemButton : list)
				{
					if(dailyItemButton.isShown)
					{
						selectedList.add(dailyItemButton.activityType);
					}
				}

				Intent intent = new Intent();
				intent.putExtra("extra_key_selected_type", selectedList);
				setResult(RESULT_OK, intent);
			}
			else if(mButtonUsageType == INTENT_BUTTON_USAGE_TYPE_ACTIVITY) {
                DailyItemButtons.saveOrder(getApplicationContext(), getCurrentOrders());
                setResult(RESULT_OK);
            }
			this.finish();
			return true;
		}

		// Reset only opens the confirmation; the list is unchanged until OK is tapped there.
		if (id == R.id.ID_RESET) {
			showResetDialog();
			return true;
		}

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancel only dismisses the dialog. OK dismisses it and swaps in the default list, which is
     * stored only if the user then taps Save.
     */
    public void showResetDialog()
    {
		//setup dialog to reset the item order
		final Dialog customDialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
		customDialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView title = customDialog.findViewById(R.id.dialog_title);
        TextView message = customDialog.findViewById(R.id.dialog_msg);
        title.setText(getString(R.string.reset_order_title));
        message.setText(getString(R.string.reset_order_message));

        View cancelButton = customDialog.findViewById(R.id.btCancel_button);
        cancelButton.setOnClickListener(v->customDialog.dismiss());

        Button okButton = customDialog.findViewById(R.id.btOk_button);

        okButton.setText(R.string.reset);
        okButton.setOnClickListener(v -> {
            customDialog.dismiss();
            //Reset item list
            resetDefaultList();
        });


		customDialog.show();
	}
}
