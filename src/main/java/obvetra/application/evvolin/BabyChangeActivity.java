/*
 * Adds a baby switcher to the drawer screen: setupBabyChangeButton puts the current baby's round
 * picture on the toolbar, and a tap on it opens a list in baby_change_list_content, backed by a
 * BabyListAdapter built afresh each time. A tap on a row closes the list first. It then reloads
 * the babies from the server, opens the profile screen to add a baby, or selects the tapped baby.
 * Each of these ends in onBabySelected, which this class extends so that the toolbar picture is
 * drawn again after the base class has set the current baby.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.data.BabyChangeBroadcaster;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * A drawer screen with the toolbar baby switcher: a list of the babies, then a row that refreshes
 * the list from the server and a row that adds a baby. Parts of the screen that show the current
 * baby register with addOnBabyChangeListener and hear of each change through broadcastBabyChanged.
 */
public abstract class BabyChangeActivity extends BaseActivity {

    /**
     * Replaced each time the list opens; the row click listener reads row types from this field,
     * so it must be the adapter of the list on screen.
     */
    protected BabyListAdapter mBabyListAdapter;
    /**
     * Keeps the listeners given to addOnBabyChangeListener for as long as this activity lives.
     */
    private final BabyChangeBroadcaster mBabyChangeBroadcaster = new BabyChangeBroadcaster();
    /**
     * Null until setupBabyChangeButton runs; until then showBabyImage returns at once, so a
     * subclass without the button gets no toolbar picture.
     */
    private ImageButton mBabyButton;

    /**
     * Builds mBabyListAdapter from the current baby list.
     */
    protected BabyListAdapter getBabyListAdapter() {
        BabyListManager babyListManager = BabyListManager.getInstance();
        // The add row is enabled only while the manager reports that the maximum number of babies
        // has not been reached.
        mBabyListAdapter = new BabyListAdapter(this, babyListManager.getBabyListItems(), !babyListManager.isMaxBabies());
        return mBabyListAdapter;
    }

    /**
     * Reloads the baby list from the server, then shows the current baby again.
     */
    protected void refreshBaby() {
        new BackendApi.BabyListTask(this, new BackendApi.BabyListTask.OnTaskCompleted() {
            @Override
            public void onBabySyncCompleted(BackendResult backendResult) {
                // Runs whatever backendResult holds; the current item is read again after the sync
                // and may be null, in which case the base class only clears the drawer header.
                onBabySelected(BabyListManager.getInstance().getCurrentBabyListItem());
            }
        }).execute();
    }

    protected void addBaby() {
        Intent intent = new Intent(this, ProfileActivity.class);
        // The profile screen opens on its invite-code page; its result comes back to
        // onActivityResult with REQUEST_CODE_ADD_BABY.
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
        startActivityForResult(intent, Constant.REQUEST_CODE_ADD_BABY);
    }

    public void addOnBabyChangeListener(BabyChangeBroadcaster.OnBabyChangeListener listener) {
        mBabyChangeBroadcaster.addOnBabyChangeListener(listener);
    }

    /**
     * Tells every registered listener the current baby id.
     */
    protected void broadcastBabyChanged() {
        // The id is read when this runs, so call it only after the current baby has been set.
        mBabyChangeBroadcaster.broadcastBabyChanged(BabyListManager.getInstance().getCurrentBabyId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A created or joined baby is already the current one when the profile screen ends with 101.
        if (requestCode == Constant.REQUEST_CODE_ADD_BABY && (resultCode == 101 || resultCode == RESULT_OK)) {
            onBabySelected(BabyListManager.getInstance().getCurrentBabyListItem());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picture is drawn again on each return, as the current baby may have changed on
        // another screen.
        showBabyImage(BabyListManager.getInstance().getCurrentBabyListItem());
    }

    @Override
    protected void onBabySelected(BabyListItem selectedItem) {
        // The base class stores the baby as current first; a null item gets the default picture.
        super.onBabySelected(selectedItem);
        showBabyImage(selectedItem);
    }

    /**
     * Puts the current baby's picture on the toolbar. A tap on it opens or closes the baby list in
     * the layout's baby_change_list_content.
     */
    protected void setupBabyChangeButton(Toolbar toolbar) {
        // Inflated straight into the toolbar, so the returned view is the toolbar and babyIcon is
        // looked up inside it.
        View view = getLayoutInflater().inflate(R.layout.growth_button_on_toolbar, toolbar);
        mBabyButton = (ImageButton) view.findViewById(R.id.babyIcon);
        mBabyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBabyList();
            }
        });
        // A tap beside the list closes it.
        findViewById(R.id.baby_change_list_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBabyList();
            }
        });
        // Drawn here as well, so the button shows a picture as soon as it is added.
        showBabyImage(BabyListManager.getInstance().getCurrentBabyListItem());
    }

    private void toggleBabyList() {
        ViewGroup content = (ViewGroup) findViewById(R.id.baby_change_list_content);
        // Whether the list is open is read from the views alone: an inflated baby_change_list
        // means open, and there is no separate flag.
        if (content.findViewById(R.id.baby_change_list) != null) {
            closeBabyList();
            return;
        }
        // Inflated with attachToRoot false and added by hand, so the container holds just this one
        // list.
        content.addView(getLayoutInflater().inflate(R.layout.baby_change_list, content, false));
        ListView babyList = (ListView) content.findViewById(R.id.baby_change_list);
        // A new adapter on each opening shows the babies and the add limit as they are now.
        babyList.setAdapter(getBabyListAdapter());
        babyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                closeBabyList();
                // The row type, not the position, picks the action, as the refresh and add rows
                // come after however many babies there are.
                int itemType = mBabyListAdapter.getItemViewType(i);
                if (itemType == BabyListAdapter.TYPE_REFRESH) {
                    refreshBaby();
                } else if (itemType == BabyListAdapter.TYPE_ADD) {
                    // The add row stays inert once the maximum number of babies is reached.
                    if (mBabyListAdapter.isEnableAddBaby()) {
                        addBaby();
                    }
                } else {
                    onBabySelected(mBabyListAdapter.getItemAt(i));
                }
            }
        });
        // closeBabyList hides the container again and removes the list from it.
        content.setVisibility(View.VISIBLE);
    }

    private void closeBabyList() {
        ViewGroup content = (ViewGroup) findViewById(R.id.baby_change_list_content);
        // Once the views are gone, the next toggleBabyList sees the list as closed.
        content.removeAllViews();
        content.setVisibility(View.GONE);
    }

    private void showBabyImage(BabyListItem item) {
        if (mBabyButton == null) {
            return;
        }
        // Both branches crop the picture to a circle, so the button keeps its shape with or
        // without a baby picture.
        if (item != null && item.isImageAvailable()) {
            Glide.with(this).load(item.getDownloadedImageForIcon()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBabyButton);
        } else {
            Glide.with(this).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mBabyButton);
        }
    }

    /**
     * Rows: one per baby, then the refresh row (view type 1), then the add row (view type 2).
     */
    public static class BabyListAdapter extends BaseAdapter {
        /**
         * With two babies, positions 0 and 1 are babies, 2 is the refresh row and 3 is the add
         * row.
         */
        static final int TYPE_BABY = 0;
        static final int TYPE_REFRESH = 1;
        static final int TYPE_ADD = 2;

        private final Context mContext;
        private final ArrayList<BabyListItem> mBabies;
        private final boolean mEnableAddBaby;

        BabyListAdapter(Context context, ArrayList<BabyListItem> babies, boolean enableAddBaby) {
            mContext = context;
            // A copy, so a list refreshed meanwhile does not change the rows under the user.
            mBabies = (babies == null) ? new ArrayList<BabyListItem>() : new ArrayList<>(babies);
            mEnableAddBaby = enableAddBaby;
        }

        public boolean isEnableAddBaby() {
            return mEnableAddBaby;
        }

        /**
         * Returns null for the refresh and add rows.
         */
        public BabyListItem getItemAt(int position) {
            // With two babies, getItemAt(2) and getItemAt(3) return null.
            return (position < mBabies.size()) ? mBabies.get(position) : null;
        }

        @Override
        public int getCount() {
            // Always two more than the babies, so an empty list still shows the refresh and add
            // rows (count 2).
            return mBabies.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three values getItemViewType returns, or recycled views could go to
            // rows of another type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mBabies.size()) {
                return TYPE_BABY;
            }
            // With two babies, position 2 equals the size and is the refresh row; position 3 and
            // above are the add row.
            return (position == mBabies.size()) ? TYPE_REFRESH : TYPE_ADD;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.baby_change_list_item, parent, false);
            }
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.baby_icon);
            TextView tvName = (TextView) convertView.findViewById(R.id.baby_name);
            // Reset on every bind, as a recycled view may still have the 0.4 alpha of a disabled
            // add row.
            convertView.setAlpha(1.0f);

            int type = getItemViewType(position);
            if (type == TYPE_REFRESH) {
                // Clears any picture a recycled baby row left behind.
                ivIcon.setImageDrawable(null);
                tvName.setText(R.string.menu_item_sync);
            } else if (type == TYPE_ADD) {
                ivIcon.setImageResource(R.drawable.ic_add);
                tvName.setText(R.string.menu_item_add_baby);
                // A disabled add row is only dimmed; the click listener checks isEnableAddBaby
                // before it adds a baby.
                if (!mEnableAddBaby) {
                    convertView.setAlpha(0.4f);
                }
            } else {
                // The type check above guarantees that position is less than the number of babies
                // here.
                BabyListItem item = mBabies.get(position);
                tvName.setText(item.getBabyName());
                if (item.isImageAvailable()) {
                    Glide.with(mContext).load(item.getDownloadedImageForIcon()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivIcon);
                } else {
                    Glide.with(mContext).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivIcon);
                }
            }
            return convertView;
        }
    }
}
