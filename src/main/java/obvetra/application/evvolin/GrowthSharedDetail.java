/*
 * Shows one shared growth diary entry that arrives in the launch intent. The screen holds a
 * day-count title, name and sex, date, height and weight in the user's display units, a
 * description, and a vertical list of server images. onCreate binds the views and the image
 * adapter, reads the GrowthDiary extra through initFromIntent and, when one is present, fills the
 * screen with refreshUI. onPostCreate then sets the toolbar title and the back navigation. The
 * inner DetailImageAdapter reads the activity's mImageInfos list, which refreshUI clears and
 * refills before notifying the adapter. Each row loads its image with Glide and sends the stored
 * access token as a cookie.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.text.DecimalFormat;
import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.data.GrowthDiary;
import obvetra.application.evvolin.model.ImageInfo;

public class GrowthSharedDetail extends BaseActivity {
    private static final String TAG = "GrowthSD";

    private Toolbar mToolbar;

    private NestedScrollView de_scrollView;
    private TextView de_tvName;
    private TextView de_tvDateFromDays;
    private TextView de_tvHeight, de_tvWeight, de_tvHead;
    private TextView de_tvHeightUnit, de_tvWeightUnit, de_tvHeadUnit;
    private TextView de_tvGrowth;
    private RecyclerView de_recyclerImage;
    private GrowthSharedDetail.DetailImageAdapter de_imageAdapter;
    private ViewGroup de_lyGrowth;

    private String deviceId = null;
    private GrowthDiary mGrowthDiary;
    private ArrayList<ImageInfo> mImageInfos;

    /**
     * Allows at most two fraction digits and drops trailing zeros, so 3.5 shows as "3.5" and 3.456
     * as "3.46".
     */
    private DecimalFormat growthDeciamlFormat = new DecimalFormat("#.##");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.growth_shared_detail);
        setAdsContainer(R.id.ads);

        SettingsUtil.initializeInstance(GrowthSharedDetail.this);

        de_scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        de_tvName = (TextView) findViewById(R.id.de_tvName);
        de_tvDateFromDays = (TextView) findViewById(R.id.de_tvDateFromDays);
        de_tvHeight = (TextView) findViewById(R.id.de_tvHeight);
        de_tvWeight = (TextView) findViewById(R.id.de_tvWeight);
        de_tvHead = (TextView) findViewById(R.id.de_tvHead);
        de_tvHeightUnit = (TextView) findViewById(R.id.de_tvHeightUnit);
        de_tvWeightUnit = (TextView) findViewById(R.id.de_tvWeightUnit);
        de_tvHeadUnit = (TextView) findViewById(R.id.de_tvHeadUnit);
        de_tvGrowth = (TextView) findViewById(R.id.de_tvGrowth);
        de_lyGrowth = (ViewGroup) findViewById(R.id.de_lyGrowth);
        de_recyclerImage = (RecyclerView) findViewById(R.id.de_imagesRecycler);

        // The list is created before the adapter is attached, so getItemCount has a list to read
        // on the first layout pass.
        mImageInfos = new ArrayList<>();

        de_recyclerImage.setLayoutManager(new LinearLayoutManager(this));
        de_imageAdapter = new DetailImageAdapter();
        de_recyclerImage.setAdapter(de_imageAdapter);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        deviceId = Util.getDeviceUUID(getApplicationContext());

        initFromIntent(getIntent());
        // When no diary was read, the fields are left unfilled. If the intent lacked the extra,
        // initFromIntent has already called finish.
        if (mGrowthDiary == null)
            return;
        refreshUI(mGrowthDiary);

        de_scrollView.getParent().requestChildFocus(de_scrollView, de_scrollView);
    }

    /**
     * A null intent leaves mGrowthDiary unchanged without finishing. An intent without a
     * GrowthDiary extra shows an error toast and finishes the activity.
     */
    private void initFromIntent(Intent intent) {

        if (intent != null) {
            mGrowthDiary = (GrowthDiary) intent.getSerializableExtra("GrowthDiary");

            if (mGrowthDiary == null) {
                Util.showToast(this, getString(R.string.export_error_code_unknown_error), Toast.LENGTH_SHORT);
                this.finish();
                return;
            }
        }
    }

    private void refreshUI(GrowthDiary growthDiary) {
        // The title is the diary's day count through n_days. onPostCreate runs later and sets the
        // title again.
        mToolbar.setTitle(getString(R.string.n_days, growthDiary.getDays()));

        de_tvName.setText(getString(R.string.format_string_and_bracket_string_with_space, growthDiary.getName(),
                growthDiary.getSex()));
        de_tvDateFromDays.setText(growthDiary.getDate_str());

        // Height and weight are converted from the diary's stored unit to the display unit before
        // formatting. A result of zero or below, such as a value that was never entered, shows "-"
        // instead of a number.
        float heightValue = UnitUtils.convertLengthValue(growthDiary.getHeight(), growthDiary.getHeight_unit());
        if (heightValue <= 0)
            de_tvHeight.setText("-");
        else {
            de_tvHeight.setText(growthDeciamlFormat.format(heightValue));
        }
        // The unit labels come from the app's current setting, which matches the converted values
        // above.
        de_tvHeightUnit.setText(UnitUtils.getLengthUnit(getApplicationContext()));

        float weightValue = UnitUtils.convertWeightValue(growthDiary.getWeight(), growthDiary.getWeight_unit());
        if (weightValue <= 0) {
            de_tvWeight.setText("-");
        } else {
            de_tvWeight.setText(growthDeciamlFormat.format(weightValue));
        }
        de_tvWeightUnit.setText(UnitUtils.getWeightUnit(getApplicationContext()));

        de_tvGrowth.setText(growthDiary.getDesc());

        // The date line hides when the diary has no date object, even if getDate_str returned text
        // for it.
        if (growthDiary.getDate() == null)
            de_tvDateFromDays.setVisibility(View.GONE);
        else
            de_tvDateFromDays.setVisibility(View.VISIBLE);

        // The growth block hides only when both raw height and weight are below 0.1 in their
        // stored units. If one value was measured, the block stays visible and the other shows
        // "-".
        if (growthDiary.getHeight() < 0.1f && growthDiary.getWeight() < 0.1f)
            de_lyGrowth.setVisibility(View.GONE);
        else
            de_lyGrowth.setVisibility(View.VISIBLE);

        mImageInfos.clear();
        String[] imageIds = growthDiary.getImages();
        // The length test holds for any non-null array, so an empty array still makes the list
        // visible with no rows. A null array leaves the list's visibility as it was.
        if(imageIds != null && imageIds.length >= 0) {
            de_recyclerImage.setVisibility(View.VISIBLE);
            for (String image : imageIds) {
                mImageInfos.add(ImageInfo.newServerImageInfo(image));
            }
        }
        // Tells the adapter that the shared list changed so every row rebinds.
        de_imageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_none, menu);
        return result;
    }
    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate, so its title replaces the one set by refreshUI. With no diary,
        // the public_diaries title shows instead.
        if(mGrowthDiary != null)
            mToolbar.setTitle(String.format(getString(R.string.n_days), mGrowthDiary.getDays()));
        else
            mToolbar.setTitle(getString(R.string.public_diaries));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        // Tapping the toolbar's back arrow ends this activity.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Callback for a tap on item idx, where action is one of the four constants and names which
     * part of the item was tapped.
     */
    public interface GrowthDiaryItemClickListener {
        String ITEM_ACTION_MENU = "ClickMenu";
        String ITEM_ACTION_LIKES = "ClickLikes";
        String ITEM_ACTION_COMMENTS = "ClickComments";
        String ITEM_ACTION_LINK = "ClickLink";

        void itemClick(int idx, View v, String action);
    }

    /**
     * Adapter over the outer activity's mImageInfos. It has a single view type, and each row is
     * one image.
     */
    public class DetailImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ImageInfo getItem(int idx) {
            return mImageInfos.get(idx);
        }

        @Override
        public int getItemCount() {
            return mImageInfos.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ItemViewHolder
            // instances.
            GrowthSharedDetail.DetailImageAdapter.ItemViewHolder viewHolder = (GrowthSharedDetail.DetailImageAdapter.ItemViewHolder) holder;
            onItemViewBind(viewHolder, position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_growth_detail_image, parent, false);
            return new GrowthSharedDetail.DetailImageAdapter.ItemViewHolder(itemView, viewType);
        }

        public void onItemViewBind(GrowthSharedDetail.DetailImageAdapter.ItemViewHolder holder, int position) {
            holder.setValue(getItem(position));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView iv;

            public ItemViewHolder(View itemView, int viewType) {
                super(itemView);

                iv = (ImageView) itemView.findViewById(R.id.iv);

                // The row's ImageView is also stored as the item view's tag.
                itemView.setTag(iv);
            }

            public void setValue(ImageInfo imageInfo) {

                // The server image id is used directly as the load URL. The access token is read
                // at bind time, so each bind uses the token stored at that moment.
                GlideUrl imgUrl = new GlideUrl(imageInfo.getServerImageId(), new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore()).build());

                // The placeholder shows while the image loads, and the error drawable shows if the
                // load fails.
                Glide.with(iv.getContext())
                        .load(imgUrl)
                        .placeholder(R.drawable.img_placeholder_thread)
                        .error(R.drawable.ic_error)
                        .into(iv);

            }
        }
    }
}
