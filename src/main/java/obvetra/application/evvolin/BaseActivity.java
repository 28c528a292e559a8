package obvetra.application.evvolin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.billing.RemoveAdProduct;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Base of the screens reached through the navigation drawer. The drawer frame is the content view;
 * subclasses put their screen into it with inflateContents. A subclass that calls setContentView
 * itself replaces the frame and has no drawer.
 */
public abstract class BaseActivity extends StandaloneBaseActivity {

    /**
     * Returns the drawer item of this screen, or -1 when the drawer has none for it.
     */
    protected abstract int getCurrentNavItemID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_drawer);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return onDrawerItemSelected(item.getItemId());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            // The growth report is a labs feature: its item shows once it is enabled in the settings.
            menu.findItem(R.id.growth_report).setVisible(SettingsUtil.getInstance().getEnableGrowthReport());
            navigationView.setCheckedItem(getCurrentNavItemID());
            // The current baby may have been changed or edited on another screen.
            updateDrawerHeader(BabyListManager.getInstance().getCurrentBabyListItem());
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null on a screen that replaced the drawer frame with its own content view.
     */
    public DrawerLayout getDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    /**
     * Inflates the screen's layout into the drawer's content frame.
     */
    protected void inflateContents(@LayoutRes int layoutResId) {
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResId, contentFrame, true);
    }

    /**
     * No ad network is linked into this build, so no banner is ever loaded into the container. Once
     * the user owns remove-ads the container is hidden as well.
     */
    protected void setAdsContainer(@IdRes int containerId) {
        View container = findViewById(containerId);
        if (container != null && RemoveAdProduct.doesCurrentUserHaveRole()) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the given baby the current one. A null item only clears the drawer header.
     */
    protected void onBabySelected(BabyListItem selectedItem) {
        if (selectedItem != null) {
            BabyListManager.getInstance().setCurrentBabyId(selectedItem.getBabyId());
            SettingsUtil.getInstance().setCurrentBabyInfo(selectedItem);
        }
        updateDrawerHeader(selectedItem);
    }

    private void updateDrawerHeader(BabyListItem item) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView == null) {
            return;
        }
        View header = navigationView.getHeaderView(0);
        ImageView ivBaby = (ImageView) header.findViewById(R.id.ivBabyProfile);
        TextView tvName = (TextView) header.findViewById(R.id.tvBabyName);
        TextView tvDays = (TextView) header.findViewById(R.id.tvDays);
        TextView tvRelation = (TextView) header.findViewById(R.id.tvRelation);

        if (item == null || item.getBabyProfileResult() == null) {
            tvName.setText("");
            tvDays.setText("");
            tvRelation.setText("");
            Glide.with(this).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivBaby);
            return;
        }

        BabyProfileResult profile = item.getBabyProfileResult();
        tvName.setText(item.getBabyName());
        // Days since birth (or until the due date), then for a born baby the days since the due date.
        tvDays.setText(getString(R.string.format_string_and_space_string,
                BabyListItem.getCountOfDateForNavigationDrawer(this, profile),
                BabyListItem.getCoundOfDueDateForNavigationDrawer(this, profile)).trim());
        tvRelation.setText(item.getRelationForNavigationDrawer(this));
        if (item.isImageAvailable()) {
            Glide.with(this).load(item.getDownloadedImageForIcon()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivBaby);
        } else {
            Glide.with(this).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivBaby);
        }
    }

    private boolean onDrawerItemSelected(int itemId) {
        getDrawerLayout().closeDrawer(Gravity.LEFT);
        if (itemId == getCurrentNavItemID()) {
            return true;
        }
        Intent intent = createDrawerItemIntent(itemId);
        if (intent == null) {
            return false;
        }
        startActivity(intent);
        // A screen opened from the drawer gives way to the next one, so back always leads to the
        // main screen.
        if (getCurrentNavItemID() != R.id.nav_main) {
            finish();
        }
        return true;
    }

    private Intent createDrawerItemIntent(int itemId) {
        switch (itemId) {
            case R.id.nav_main:
                return new Intent(this, EvvoLin.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            case R.id.statistics:
                return EvvoLinStatActivity.getIntent(this);
            case R.id.pattern:
                return EvvoLinPatternActivity.getIntent(this);
            case R.id.growth_info:
                return new Intent(this, EvvoLinGrowthInfoActivity.class).putExtra("days", getDaysOfCurrentBaby());
            case R.id.growth_report:
                return new Intent(this, GrowthReportActivity.class);
            case R.id.nav_diary:
                return new Intent(this, GrowthDiaryActivity.class);
            case R.id.public_diaries:
                return new Intent(this, GrowthShared.class);
            case R.id.growth_chart:
                return new Intent(this, GrowthStatChartActivity.class);
            case R.id.health:
                return new Intent(this, HealthReportActivity.class);
            case R.id.thread:
                return new Intent(this, ThreadActivity.class);
            case R.id.register_alarm:
                return new Intent(this, AlarmMain.class);
            case R.id.baby_music_box:
                return new Intent(this, LullabyActivity.class);
            case R.id.nav_vaccine:
                return VaccineActivity.createIntent(this).putExtra("days", getDaysOfCurrentBaby());
            case R.id.nav_search:
                return new Intent(this, SearchRecordActivity.class);
            case R.id.nav_settings:
                return new Intent(this, SettingsActivity.class);
            default:
                return null;
        }
    }

    /**
     * The current baby's age in days, which the growth information and vaccination screens open at.
     */
    private int getDaysOfCurrentBaby() {
        return (int) EvvoLinUtils.getDaysBetween(BackendUtil.getBirthdayCalendar().getTimeInMillis(), System.currentTimeMillis());
    }
}
