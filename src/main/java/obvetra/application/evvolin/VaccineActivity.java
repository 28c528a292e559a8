/*
 * Shows the current baby's vaccination schedule in two swipeable tabs, one by day and one by
 * status. It also syncs records down from the backend, uploads edited records, lets the user
 * switch babies from a toolbar button, switches the country schedule, and shows a notice dialog.
 * VaccineListProvider is the shared data source: the activity registers as its listener in
 * onResume and calls notifyDatasetChanged, which comes back through onChanged to mark the tab
 * fragments stale and refresh the visible one. An edited item arrives through onUpdated, is
 * uploaded by runUploadTask, and then triggers another forced notify. Down sync always goes
 * through mSyncHandler, guarded by isDoingDownSync, and the provider is closed in onPause and
 * re-bound in onResume.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.api.VaccineRecordSyncManager;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;
import obvetra.application.evvolin.dialog.SingleChoiceDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SlidingTabLayout;

/**
 * Receives onChanged and onUpdated from the provider once onResume has registered it;
 * BabyChangeActivity supplies the drawer, the baby list adapter and the baby-change broadcast used
 * below.
 */
public class VaccineActivity extends BabyChangeActivity implements VaccineListProvider.OnVaccineDataChangedListener {

    //----------------------------------------
    // CONSTANTS
    //----------------------------------------
    static final String DAYS = "arg_days";
    private static final String TAG = "VaccineActivity";

    //----------------------------------------
    // VARIABLES
    //----------------------------------------
    ImageButton mCurrentBabyButton;
    private Toolbar mToolbar;

    //----------------------------------------
    // VARIABLES2
    //----------------------------------------
    private String[] mEditTabTypes;
    /**
     * Process-wide provider obtained in onCreate; closed in onPause, after which onResume
     * re-attaches the listener and requests data again.
     */
    private VaccineListProvider mProvider;
    /**
     * Looked up in onResume and used only by the upload callback to clear a record's dirty flag.
     */
    private VaccineDatabaseHelper mDbHelper;

    // Passed variable from previous activity, using in tab fragment
    private int mDays = 0;
    /**
     * Alarm target (vaccine id and dose index) copied into each tab fragment's arguments by
     * setInitialize; onCreate defaults the index to 0, and onNewIntent resets the pair to null and
     * -1 once it has used them.
     */
    private String mVaccineId = null;
    private int mVaccineIndex = 0;

    //----------------------------------------
    // TABS
    //----------------------------------------
    SlidingTabLayout mSlidingTabLayout;
    /**
     * The pager and its adapter start null; onResume treats a null adapter, or an empty slot for
     * the visible page, as a signal to rebuild the adapter.
     */
    ViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;
    /**
     * Tab restored from the provider's store and applied only when the adapter is built.
     */
    int mCurrentTabIndex = 0;
    /**
     * Country code of the chosen schedule; Vaccine.getVaccineListId turns it into the list id used
     * for syncing, and setAllAlarm receives it directly.
     */
    private String mCurrentVaccineLocale;
    /**
     * Set before a down sync starts and cleared in its done callback; the handler and
     * checkAndDownSyncFirst both test it so a second sync is not started while one is in flight.
     */
    private boolean isDoingDownSync = false;
    /**
     * Source rows for ExportTask, which reports failure when this is null.
     */
    private VaccineListItem[] mTotalList;
    /**
     * Every down sync is started by posting any message here, from the menu or from
     * checkAndDownSyncFirst; the message content is ignored, and the handler is created with the
     * field so it runs on the thread that built the activity.
     */
    private Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isDoingDownSync) {
                isDoingDownSync = true;
                // The baby id is captured at start so the refresh after the sync targets the baby
                // that was synced, even if the user has switched babies in the meantime.
                final String babyId = BabyListManager.getInstance().getCurrentBabyId();
                VaccineRecordSyncManager.getInstance().runSyncTask(VaccineActivity.this, babyId, Vaccine.getVaccineListId(mCurrentVaccineLocale), new VaccineRecordSyncManager.OnSyncFinishListener() {
                    @Override
                    public void done(final VaccineRecordSyncManager.SyncResult result) {
                        // The guard is reset first so another sync can start; runOnUiThread makes
                        // the forced provider refresh run on the main thread, whatever thread
                        // done() arrives on.
                        isDoingDownSync = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProvider.notifyDatasetChanged(babyId, mCurrentVaccineLocale, true);
                            }
                        });
                        // Only success is reported to the user here; on a failed result the data
                        // is still refreshed but no message is shown.
                        if (result.isOK()) {
                            Util.showToast(VaccineActivity.this, getString(R.string.success_sync));
                        }
                    }
                });
            }
        }
    };
    /**
     * Timestamp of the last accepted menu click, used by the 1-second debounce in
     * onOptionsItemSelected.
     */
    private long mLastClickTime = 0;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VaccineActivity.class);
        // CLEAR_TOP together with SINGLE_TOP makes an existing instance in the task receive
        // onNewIntent instead of being recreated, which is where alarm taps are handled when the
        // screen is already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Arguments are forwarded by position, so the second string lands in extra_vaccine_id and the
     * third in extra_vaccine_name.
     */
    public static Intent createIntentFromAlarm(Context context, String vaccineBabyId, String vaccineName, String vaccineNameSuffix, int vaccineSeq, int totalDoseSeq) {
        Intent intent = createIntent(context);
        return addExtraVaccineInfoFromAlarm(intent, vaccineBabyId, vaccineName, vaccineNameSuffix, vaccineSeq, totalDoseSeq);
    }

    /**
     * Unpacks the alarm item into the positional overload, with the vaccine id as the id extra and
     * the name as the name extra.
     */
    public static Intent createIntentFromAlarm(Context context, VaccineAlarmItem vaccineAlarmItem) {
        return createIntentFromAlarm(context,
                vaccineAlarmItem.getBaby_id(),
                vaccineAlarmItem.getVaccine_id(),
                vaccineAlarmItem.getVaccine_name(),
                vaccineAlarmItem.getIndex(),
                vaccineAlarmItem.getTotalIndex());
    }

    /**
     * The key names and the ALARM_MSG_KEY_VACCINE_COMPLETE marker must match what onCreate and onNewIntent read back.
     */
    public static Intent addExtraVaccineInfoFromAlarm(Intent intent, String vaccineBabyId, String vaccineId, String vaccineName, int vaccineSeq, int totalDoseSeq) {
        intent.putExtra(Constant.ALARM_MSG_KEY, Constant.ALARM_MSG_KEY_VACCINE_COMPLETE);
        intent.putExtra("extra_baby_id", vaccineBabyId);
        intent.putExtra("extra_vaccine_id", vaccineId);
        intent.putExtra("extra_vaccine_name", vaccineName);
        // onCreate reads this index with a default of 0 when it is missing, while onNewIntent uses
        // -1.
        intent.putExtra("extra_vaccine_index", vaccineSeq);
        intent.putExtra("extra_vaccine_total_index", totalDoseSeq);
        return intent;
    }

    /**
     * Same field mapping as the alarm-item factory, but it adds the extras to a caller's intent
     * without touching its flags.
     */
    public static Intent addExtraVaccineInfoFromAlarm(Intent intent, VaccineAlarmItem vaccineAlarmItem) {
        return addExtraVaccineInfoFromAlarm(intent,
                vaccineAlarmItem.getBaby_id(),
                vaccineAlarmItem.getVaccine_id(),
                vaccineAlarmItem.getVaccine_name(),
                vaccineAlarmItem.getIndex(),
                vaccineAlarmItem.getTotalIndex());
    }

    /**
     * Builds the toolbar, the baby button and the tab strip, reads the alarm extras, and loads the
     * stored tab and locale; the pager adapter is deliberately left for onResume, which sees it as
     * null and creates it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.vaccine_activity);
        setAdsContainer(R.id.ads_in);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        //----------------------------------------
        // Profile Button (Top of Right)
        //----------------------------------------
        {
            LayoutInflater myInflater = getLayoutInflater();
            // Inflating with the toolbar as root attaches the layout and returns the toolbar, so
            // the baby icon is then looked up inside the toolbar.
            View view = myInflater.inflate(R.layout.growth_button_on_toolbar, mToolbar);
            mCurrentBabyButton = (ImageButton) view.findViewById(R.id.babyIcon);
            mCurrentBabyButton.setOnClickListener(onBabyChangeClickListener);
            // setCurrentBabyImage dereferences the item, so a current baby must already exist when
            // this screen opens.
            setCurrentBabyImage(BabyListManager.getInstance().getCurrentBabyListItem());
            LinearLayout babyListLayout = (LinearLayout) findViewById(R.id.baby_change_list_content);
            babyListLayout.setOnClickListener(onBabyListLayoutClickListener);
        }

        //----------------------------------------
        // Initial Setup
        //----------------------------------------
        Intent intent = getIntent();
        // Day offset handed to every tab fragment through setInitialize; 0 when the caller passes
        // none.
        mDays = intent.getIntExtra("days", 0);
        mVaccineId = intent.getStringExtra("extra_vaccine_id");
        mVaccineIndex = intent.getIntExtra("extra_vaccine_index", 0);

        //----------------------------------------
        // Vaccine List
        //----------------------------------------
        mProvider = VaccineListProvider.getInstance(getApplicationContext());
        // The provider is initialised before the stored tab index and locale are read from it.
        mProvider.init();
        mCurrentTabIndex = mProvider.getVaccineTabFromStore(getApplicationContext());
        mCurrentVaccineLocale = mProvider.getCurrentVaccineLocaleFromStore(getApplicationContext());
        DLog.d(TAG, "mCurrentTabIndex=" + mCurrentTabIndex + ", mCurrentVaccineLocale="
                + mCurrentVaccineLocale);

        mViewPager = findViewById(R.id.view_pager);
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(true);

        // On each page change the selected fragment gets onViewPagerResume and every other one
        // gets onViewPagerPause; slots that hold no fragment yet are skipped.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                    VaccineFragment fragment = mViewPagerAdapter.getFragment(i);
                    if (fragment != null) {
                        if (i == position)
                            fragment.onViewPagerResume();
                        else
                            fragment.onViewPagerPause();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The side drawer is locked closed on this screen, although onBackPressed still closes it
        // if it is open.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Re-registers the pending alarms for the current baby under the stored schedule; false
        // skips the first-sync check here because onResume runs it.
        setAllAlarm(mCurrentVaccineLocale, false);
    }

    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }

    //Layout Options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass result is what gets returned, so whether the menu is shown stays up to
        // the base activity after the vaccine items are added.
        boolean returnValue = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vaccine_menu, menu);
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Drops clicks that come less than 1000 ms after the last accepted one, including the Up
        // button; for example, accepted at 5000 ms and tapped at 5600 ms gives 600, so it is
        // swallowed, and because the timestamp is not updated a tap at 6100 ms goes through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            // 잘못된 조작 방지를 위한 코드
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (item.getItemId()) {
            case R.id.ID_DOWN_SYNC: {
                // Sync goes through the handler so it shares the isDoingDownSync guard with the
                // automatic first sync.
                mSyncHandler.sendEmptyMessage(0);
                return true;
            }
            case R.id.ID_NOTICE: {
                showNoticeDialog(mCurrentVaccineLocale);
                return true;
            }
            case R.id.ID_SELECT_LIST: {
                showSelectVaccineListDialog();
                return true;
            }
            default:
                // Unknown MenuItem click event.
                DLog.d(TAG, "Unknown ID:" + item.getItemId());
                // Home/Up and any other item fall through to the base activity.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Closed before super.onPause; onResume re-attaches the listener and notifies again, so
        // provider calls between the two rely on that re-binding.
        mProvider.close();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so the toolbar that was set as the support action bar there is
        // already available for the title and the close icon.
        super.onPostCreate(savedInstanceState);
        TextView textView = mToolbar.findViewById(R.id.toolbarTitle);
        textView.setText(getString(R.string.vaccination));

        // ActionBar 바꾸게 세팅하기 위해 추가함.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 액션바 아이콘 변경.
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    }

    /**
     * Order matters: the listener is attached before notifyDatasetChanged so onChanged reaches
     * this activity, and the locale is corrected before it is used to load data or decide whether
     * to sync.
     */
    protected void onResume() {
        super.onResume();
        mDbHelper = VaccineDatabaseHelper.getInstance(getApplicationContext());
        mProvider.setOnVaccineDataChangedListener(this);
        adjustCurrentLocale();
        boolean isForceUpdate = false;
        // The adapter is rebuilt on first resume, or when the visible page's slot has been cleared
        // by destroyItem; in that case the load is forced so the new fragments get data.
        if (mViewPagerAdapter == null || mViewPager == null || mViewPagerAdapter.getFragment(mViewPager.getCurrentItem()) == null) {
            initAdapters();
            isForceUpdate = true;
        }
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        mProvider.notifyDatasetChanged(currentBabyId, mCurrentVaccineLocale, isForceUpdate);

        // May start the automatic first down sync once the provider has been asked for the current
        // data.
        checkAndDownSyncFirst();

        // The notice opens once, the first time this check fails; storing the current time marks
        // it as shown.
        if (!Vaccine.isFirstShowNoticeDialog()) {
            showNoticeDialog(mCurrentVaccineLocale);
            Vaccine.putFirstShowNoticeDialog(System.currentTimeMillis());
        }
    }

    /**
     * setAdapter must run before setCurrentItem and before binding the tab strip, so that the
     * saved tab is selected and the strip has titles to show.
     */
    private void initAdapters() {
        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setCurrentItem(mCurrentTabIndex);
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    /**
     * Replaces the in-memory locale with the first available schedule when the stored one is not
     * in the provider's list; for example, stored "us" with only "kr" available gives "kr". The
     * store itself is not updated, a null list leaves the locale unchanged, and a non-null list
     * must have at least one entry for the fallback.
     */
    private void adjustCurrentLocale() {
        VaccineListProvider.VaccineListIdItem[] list = mProvider.getVaccineListIdList();

        if (list == null)
            return;

        boolean isExist = false;
        for (VaccineListProvider.VaccineListIdItem item : list) {
            if (item.countryCode.equals(mCurrentVaccineLocale)) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            mCurrentVaccineLocale = list[0].countryCode;
        }
    }

    /**
     * Starts a down sync only when no sync is running, the provider's status cursor exists and is
     * empty, and the sync manager has no completed first sync for this baby and list id; a cursor
     * with one or more rows never triggers it.
     */
    protected void checkAndDownSyncFirst() {
        Cursor cursor = mProvider.getVaccineStatusCursor();
        DLog.d(TAG, "checkAndDownSyncFirst(), isDoingDownSync=" + isDoingDownSync + ", mCursor count=" + (cursor == null ? "null" : cursor.getCount()));
        boolean is_need_check = !isDoingDownSync && cursor != null && cursor.getCount() == 0;

        VaccineRecordSyncManager manager = VaccineRecordSyncManager.getInstance();

        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        String listId = Vaccine.getVaccineListId(mCurrentVaccineLocale);

        if (is_need_check && !isDoingDownSync && !manager.getFirstSyncDone(currentBabyId, listId)) {
            mSyncHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Despite the parameter name, callers pass the country code held in mCurrentVaccineLocale.
     * Each alarm item computed for the current baby relative to now is handed to setAlarmIfSetted,
     * and the first-sync check runs afterwards only when asked.
     */
    private void setAllAlarm(String listId, boolean isCheckFirstSync) {
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        Iterable<VaccineListItem> vaccineAlarmList = mProvider.getVaccineAlarmList(currentBabyId, listId, System.currentTimeMillis());
        for (VaccineListItem alarm : vaccineAlarmList) {
            mProvider.setAlarmIfSetted(alarm, false);
        }

        if (isCheckFirstSync) {
            checkAndDownSyncFirst();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents tagged ALARM_MSG_KEY_VACCINE_COMPLETE by addExtraVaccineInfoFromAlarm are
        // treated as alarm taps. Any other new intent just clears the pending vaccine target.
        if (intent.getIntExtra(Constant.ALARM_MSG_KEY, -1) == Constant.ALARM_MSG_KEY_VACCINE_COMPLETE) {
            String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
            String newBabyId = intent.getStringExtra("extra_baby_id");
            // If either baby id is missing, nothing is switched and the target is simply cleared
            // below. A different, known baby triggers a full baby switch without applying the
            // vaccine target, and an unknown one shows a toast and closes the screen.
            if (newBabyId != null && currentBabyId != null) {
                if (!currentBabyId.equals(newBabyId)) {
                    BabyListItem newBabyListItem = BabyListManager.getInstance().getBabyListItem(newBabyId);
                    if (newBabyListItem != null) {
                        onBabySelected(newBabyListItem);
                    } else {
                        Util.showToast(this, getString(R.string.fail_not_exist_selected_baby));
                        finish();
                    }
                } else {
                    mVaccineId = intent.getStringExtra("extra_vaccine_id");
                    // The index defaults to -1 here, unlike the 0 used in onCreate.
                    mVaccineIndex = intent.getIntExtra("extra_vaccine_index", -1);
                    if (mViewPagerAdapter != null && mViewPager != null) {
                        Fragment currentItem = mViewPagerAdapter.getFragment(mViewPager.getCurrentItem());
                        if (currentItem != null && !currentItem.isDetached()) {
                            Bundle args = new Bundle();
                            args.putInt("extra_vaccine_index", mVaccineIndex);
                            args.putString("extra_vaccine_id", mVaccineId);
                            // putAll merges into the existing bundle, so the days and baby id that
                            // setInitialize placed there survive while the target keys are
                            // overwritten.
                            if (currentItem.getArguments() != null) {
                                currentItem.getArguments().putAll(args);
                            } else {
                                currentItem.setArguments(args);
                            }
                        }
                    }
                }
            }
        }
        // Cleared after use so that fragments created later by setInitialize do not receive a
        // stale target.
        mVaccineId = null;
        mVaccineIndex = -1;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press; otherwise the visible fragment can veto leaving
        // through allowBack, and an empty slot lets the press through.
        if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
            getDrawerLayout().closeDrawer(Gravity.LEFT);
        } else {
            VaccineFragment fragment = mViewPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment == null || fragment.allowBack())
                super.onBackPressed();
        }
    }

    @Override
    public void onChanged(String babyId, VaccineListItem[] tableList) {
        // Every tab is marked stale, but only the visible one is refreshed now, with the provider
        // set again and its flag cleared; the other tabs are left flagged.
        if (mViewPagerAdapter != null) {
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                VaccineFragment fragment = mViewPagerAdapter.getFragment(i);
                if (fragment != null) {
                    fragment.setNeedRefresh(true);
                }
            }
            VaccineFragment fragment = mViewPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.setVaccineListProvider(mProvider);
                fragment.requstRefresh();
                fragment.setNeedRefresh(false);
            }
        }
    }

    @Override
    public void onUpdated(final String babyId, final VaccineListItem item) {
        // Each item edited through the provider is uploaded at once.
        runUploadTask(item);
    }

    @Override
    protected void onBabySelected(BabyListItem selectedItem) {
        // The base class switches the baby first; then the icon is updated, the list is
        // force-reloaded for the new baby under the current schedule, the first sync is checked,
        // and listeners are informed.
        super.onBabySelected(selectedItem);
        setCurrentBabyImage(selectedItem);
        mProvider.notifyDatasetChanged(selectedItem.getBabyId(), mCurrentVaccineLocale, true);
        checkAndDownSyncFirst();
        broadcastBabyChanged();
    }

    private void runUploadTask(final VaccineListItem item) {
        // On success the record's dirty flag is set to 0 using the ids returned by the server; on
        // failure a toast shows the error code. Either way the list is force-reloaded for the
        // item's baby, so the screen reflects the new state.
        VaccineRecordSyncManager.runUpdateTask(this, item, new VaccineRecordSyncManager.UpdateVaccineTask.OnFinish() {
            @Override
            public void done(VaccineRecordSyncManager.SyncResult result, String baby_id, VaccineItemResult vaccineItem) {
                if (result.isOK()) {
                    mDbHelper.updateDirty(vaccineItem.getBaby_oid(), baby_id, vaccineItem.getVaccine_id(), vaccineItem.getVaccine_index(), 0); // 0:false
                } else {
                    Util.showFailedToSyncToast(VaccineActivity.this, result.getErrorCode());
                }
                mProvider.notifyDatasetChanged(item.getBaby_oid(), mCurrentVaccineLocale, true);
            }
        });
    }

    private void setCurrentBabyImage(BabyListItem babyListItem) {
        // Uses the downloaded photo when one is available and the default profile drawable
        // otherwise, both cropped to a circle for the toolbar button.
        if (babyListItem.isImageAvailable()) {
            Glide.with(this).load(babyListItem.getDownloadedImageForIcon()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mCurrentBabyButton);
        } else {
            Glide.with(this).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mCurrentBabyButton);
        }
    }

    /**
     * 닫기 버튼을 누를 때 사용되는 핸들러
     */
    private View.OnClickListener onBabyListLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the overlay container removes the inflated baby list, if it is present, and
            // hides the container.
            LinearLayout babyListLayout = (LinearLayout) findViewById(R.id.baby_change_list_content);
            View layout = babyListLayout.findViewById(R.id.babyChangeListLayout);
            if (layout != null)
                babyListLayout.removeView(layout);
            babyListLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Fragment 가 들어간 ViewPager Adapter.
     */
    private class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {
        /**
         * Two titles fix the page count at two: position 0 is the day list and position 1 is the
         * status view.
         */
        private String[] mTabTitles;
        private Context mCtx;
        /**
         * Cache of live fragments by position, filled in instantiateItem and cleared in
         * destroyItem; getFragment reads only this array.
         */
        private VaccineFragment[] mFragments;

        public MyViewPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mCtx = context;
            mTabTitles = new String[]{mCtx.getString(R.string.vaccine_day), mCtx.getString(R.string.vaccine_status)};
            mFragments = new VaccineFragment[mTabTitles.length];
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 yields null and is not initialised.
            VaccineFragment fragment = null;
            if (position == 0) {
                fragment = new VaccineListFragment();
            } else if (position == 1) {
                fragment = new VaccineStatusFragment();
            }
            if (fragment != null)
                setInitialize(fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast requires every page to be a VaccineFragment. setInitialize runs again on
            // whatever super returns, so a fragment handed back without a call to getItem still
            // gets fresh arguments and the provider.
            VaccineFragment object = (VaccineFragment) super.instantiateItem(container, position);
            mFragments[position] = object;
            if (object != null)
                setInitialize(object);
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the slot makes getFragment return null, which onResume and onBackPressed
            // handle.
            mFragments[position] = null;
        }

        public VaccineFragment getFragment(int position) {
            // Positions outside 0 to count-1 return null; for example, position 2 with two tabs
            // gives null.
            if (position >= 0 && position < getCount()) {
                return mFragments[position];
            }
            return null;
        }

        /**
         * Initialize given {@link VaccineFragment} and assign {@link obvetra.application.evvolin.data.vaccine.VaccineListProvider}
         *
         * @param object
         */
        private void setInitialize(VaccineFragment object) {
            // A new bundle replaces any previous arguments and captures the current baby id and
            // the alarm target at the time of the call.
            Bundle args = new Bundle();
            args.putInt("days", mDays);
            args.putString("extra_baby_id", BabyListManager.getInstance().getCurrentBabyId());
            args.putInt("extra_vaccine_index", mVaccineIndex);
            args.putString("extra_vaccine_id", mVaccineId);
            object.setArguments(args);
            // Registers the fragment for baby-change events.
            addOnBabyChangeListener(object); // 아기 변경을 받을 수 있게 추가한다.
            object.setVaccineListProvider(mProvider);
        }
    }

    /**
     * OnClickListener for Changing baby
     */
    private View.OnClickListener onBabyChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final LayoutInflater myInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final LinearLayout changeMenuLayout = (LinearLayout) findViewById(R.id.baby_change_list_content);
            View listLayout = changeMenuLayout.findViewById(R.id.baby_change_list);
            // Acts as a toggle: if the list view is not in the container it is inflated, filled
            // and shown; otherwise the list layout is removed and the container hidden.
            if (listLayout == null) {

                // Add view to changeMenuLayout.
                changeMenuLayout.addView(myInflater.inflate(R.layout.baby_change_list, null));
                ListView babyList = (ListView) changeMenuLayout.findViewById(R.id.baby_change_list);

                // Baby List Adapter
                getBabyListAdapter();
                // getBabyListAdapter is called first so that mBabyListAdapter is ready before it
                // is attached.
                babyList.setAdapter(mBabyListAdapter);

                // Perform item selection.
                babyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Turn off current view.
                        View layout1 = changeMenuLayout.findViewById(R.id.babyChangeListLayout);
                        if (layout1 != null) {
                            changeMenuLayout.removeView(layout1);
                        }
                        changeMenuLayout.setVisibility(View.GONE);

                        // View type 1 is the refresh row, type 2 is the add-baby row (acted on
                        // only when adding is enabled), and any other type is a baby entry that is
                        // switched to.
                        int itemType = mBabyListAdapter.getItemViewType(i);
                        if (itemType == 1) {
                            // Refresh item
                            refreshBaby();
                        } else if (itemType == 2) {
                            // Add baby item
                            if (mBabyListAdapter.isEnableAddBaby()) {
                                addBaby();
                            }
                        } else {
                            // Change to User's Selected Baby Item.
                            BabyListItem bli = mBabyListAdapter.getItemAt(i);
                            onBabySelected(bli);
                        }
                    }
                });
                changeMenuLayout.setVisibility(View.VISIBLE);
            } else {
                changeMenuLayout.removeView(changeMenuLayout.findViewById(R.id.babyChangeListLayout));
                changeMenuLayout.setVisibility(View.GONE);
            }
        }
    };

    private void showNoticeDialog(String locale) {
        // Full-screen notice whose texts depend on the schedule: the Korean country code gets the
        // Korean message set, and every other locale gets the _for_us set.
        final Dialog dialog = new Dialog(VaccineActivity.this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_notice_vaccine);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.btCancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btClose).setOnClickListener(listener);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog; returning true consumes every key, so no other key
                // reaches the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        TextView firstMessage = (TextView) dialog.findViewById(R.id.tvContent1);
        TextView secondMessage = (TextView) dialog.findViewById(R.id.tvLink);

        // Linkify builds each URL as the link string plus the transformed match, so returning an
        // empty string makes every pattern match open exactly the link resource.
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String s) {
                return "";
            }
        };
        if (getString(R.string.country_code_kr).equals(locale)) {
            firstMessage.setText(getString(R.string.vaccine_notice_dialog_message_1));
            secondMessage.setText(getString(R.string.vaccine_notice_dialog_message_2));
            Linkify.addLinks(secondMessage, Pattern.compile(getString(R.string.vaccine_notice_dialog_message_pattern)), getString(R.string.vaccine_notice_dialog_message_link), null, filter);
        } else {
            firstMessage.setText(getString(R.string.vaccine_notice_dialog_message_1_for_us));
            secondMessage.setText(getString(R.string.vaccine_notice_dialog_message_2_for_us));
            Linkify.addLinks(secondMessage, Pattern.compile(getString(R.string.vaccine_notice_dialog_message_pattern_for_us)), getString(R.string.vaccine_notice_dialog_message_link_for_us), null, filter);
        }

        // Copies the window's attributes and stretches them to match the parent so the dialog
        // covers the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    /**
     * Two-button dialog whose OK button is relabelled Retry and re-runs the upload for the same
     * item; Cancel only dismisses.
     */
    private void showFailUploadVaccineItem(final VaccineListItem item) {
        final Dialog dialog = new Dialog(VaccineActivity.this,
                R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        title.setText(getString(R.string.fail_upload_vaccine_title));
        msg.setText(getString(R.string.fail_upload_vaccine_message));

        dialog.findViewById(R.id.btCancel_button).setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        Button okButton = (Button) dialog.findViewById(R.id.btOk_button);
        okButton.setText(getString(R.string.retry));
        okButton.setTextColor(getResources().getColor(R.color.primaryBlue));
        dialog.findViewById(R.id.btOk_button).setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        runUploadTask(item);
                    }
                });

        dialog.show();
    }

    /* 백신 접종 스케줄 리스트를 선택한다 */
    private void showSelectVaccineListDialog() {
        // The list must not be null here because its length is read. The preselected row is the
        // index of the current locale, or 0 if it is not found.
        final VaccineListProvider.VaccineListIdItem[] itemList = mProvider.getVaccineListIdList();
        int defaultPosition = 0;

        for (int i = 0; i < itemList.length; i++) {
            VaccineListProvider.VaccineListIdItem item = itemList[i];
            if (item.countryCode.equals(mCurrentVaccineLocale)) {
                defaultPosition = i;
                break;
            }
        }

        SingleChoiceDialog.Builder builder = new SingleChoiceDialog.Builder(this);
        builder.setTitle(getString(R.string.vaccine_list_title));
        builder.setContentForTop(getString(R.string.vaccine_list_content));
        builder.setConfirmButton(getString(R.string.apply), new SingleChoiceDialog.OnClickListener() {
            @Override
            public void onClick(SingleChoiceDialog dialog) {
                int position = dialog.getSelectedIndex();
                // Out-of-range selections are ignored. Picking the current schedule again only
                // closes the dialog; a different one clears every stored alarm, switches the list,
                // then re-registers alarms and checks for a first sync.
                if (position >= 0 && itemList.length > position) {
                    if (!mCurrentVaccineLocale.equals(itemList[position].countryCode)) {
                        AlarmVaccine.removeAllAlarmFromShared(getApplicationContext());
                        changeVaccineList(itemList[position].countryCode);
                        setAllAlarm(mCurrentVaccineLocale, true);
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setCancelButton(getString(R.string.cancel), new SingleChoiceDialog.OnClickListener() {
            @Override
            public void onClick(SingleChoiceDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.setSingleChoiceItems(getVaccineListNameArray(itemList)
                , defaultPosition
                , new SingleChoiceDialog.OnListItemClickListener() {
                    @Override
                    public void onItemSelected(SingleChoiceDialog dialog, int position) {
                        // DO NOTHING
                    }
                });

        builder.show();
    }

    /**
     * Builds an array of the items' country codes in the same order as the input.
     */
    private String[] getVaccineCountryCodeArray(@NonNull VaccineListProvider.VaccineListIdItem[] itemList) {
        String[] list = new String[itemList.length];
        for (int i = 0; i < itemList.length; i++)
            list[i] = itemList[i].countryCode;
        return list;
    }

    /**
     * Names keep the order of itemList, so the dialog's selected index can be used directly
     * against itemList.
     */
    private String[] getVaccineListNameArray(@NonNull VaccineListProvider.VaccineListIdItem[] itemList) {
        String[] list = new String[itemList.length];
        for (int i = 0; i < itemList.length; i++)
            list[i] = itemList[i].name;
        return list;
    }

    /* 신청된 백신 스케줄로 변경한다. */
    private void changeVaccineList(String listName) {
        // The code is saved and then read back, so the in-memory locale always matches what the
        // store returns; the list is then force-reloaded and may start a first sync.
        mProvider.putCurrentVaccineLocaleToStore(getApplicationContext(), listName);
        mCurrentVaccineLocale = mProvider.getCurrentVaccineLocaleFromStore(getApplicationContext());
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        mProvider.notifyDatasetChanged(babyId, mCurrentVaccineLocale, true);
        checkAndDownSyncFirst();
    }

    /**
     * 내보내기
     */
    private class ExportTask extends AsyncTask<Void, String, Boolean> {

        // UI
        private Activity activity;
        /**
         * Created in the constructor with the given activity and shown in onPreExecute only while
         * that activity is alive.
         */
        private ProgressDialog progressDialog;

        // DATA
        private StringBuffer bf;

        /**
         * Constructor
         *
         * @param activity
         */
        public ExportTask(Activity activity) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            // If the activity is gone the spinner is not shown; doInBackground still runs.
            if (!Util.isActivityAlive(activity)) {
                return; // Check activity is alive. Runtime error might happen ^^;
            }
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // No list means failure, which onPostExecute reports with a toast.
            if (mTotalList == null) return false;

            // DATA
            long birthday_millis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
            // When no birthday is set, 0 is used as the birthday for the recommended-period text
            // and the flu check.
            boolean isBirthdaySet = BackendUtil.isBirthdaySet();
            DLog.d(TAG, "get millis=" + birthday_millis + ", birthdaySet=" + isBirthdaySet);
            if (!isBirthdaySet) {
                birthday_millis = 0;
            }

            bf = new StringBuffer();

            Context context = activity.getApplicationContext();

            // Each entry is written as "[name dose] type", then status, then the recommended
            // period, then a shot date only for shot items and a memo only when present, followed
            // by a blank line.
            for (VaccineListItem item : mTotalList) {
                // 독감의 경우에 접종 시작일을 넘겼다면 더 이상 나타나면 안되기 때문에, 무시한다.
                if ("flu_laiv".equals(item.getVaccine_id()) && VaccineListItemHelper.isOverThisYearPeriodStart(context, birthday_millis, item)) {
                    // flu_laiv entries whose period start for this year has already passed are
                    // left out of the export.
                    continue;
                }
                {
                    bf.append("[");
                    bf.append(VaccineListItemHelper.getVaccineNameString(context, item.getVaccine_name(), item.getIndex(), item.getTotal_index()));
                    bf.append("] ");
                    bf.append(VaccineListItemHelper.getTypeString(context, item.getType()));
                    bf.append("\n");
                }
                {
                    String status = item.getStatus();
                    bf.append(VaccineListItemHelper.getStatusString(context, status, false));
                    bf.append("\n");
                }
                {
                    bf.append(context.getString(R.string.vaccine_recommend));
                    bf.append(VaccineListItemHelper.getRecommendDurationString(context, birthday_millis, item));
                    bf.append("\n");
                }
                {
                    if ("shot".equals(item.getStatus())) {
                        bf.append(context.getString(R.string.vaccine_shot));
                        // A shot time that equals the start of its own day is treated as
                        // date-only; for example, exactly midnight prints the date without a time,
                        // while any other time prints the date with a time in the 12- or 24-hour
                        // format.
                        if (EvvoLinUtils.getStartMillisFromDayMillis(item.getShot_millis()) == item.getShot_millis()) {
                            // 당일
                            bf.append(EvvoLinUtils.getDateStringWithWeekDay(item.getShot_millis()));
                        } else {
                            bf.append(EvvoLinUtils.getDateTimeStringWithWeekDay(item.getShot_millis(), Util.is24Format(getApplicationContext())));
                        }
                        bf.append("\n");
                    }
                }
                {
                    if (!TextUtils.isEmpty(item.getMemo())) {
                        bf.append(context.getString(R.string.vaccine_memo));
                        bf.append(item.getMemo());
                        bf.append("\n");
                    }
                }
                bf.append("\n");
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A result for a destroyed activity is dropped without closing the spinner or sharing.
            if (!Util.isActivityAlive(activity)) {
                return; // Check activity is alive. Runtime error might happen ^^;
            }
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // A successful export opens a chooser with the text as a plain-text share, and a
            // failure shows a short toast.
            if (result && bf != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string._evvolin_share_));
                sendIntent.putExtra(Intent.EXTRA_TEXT, bf.toString());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.select_where_to_send)));
            } else {
                Util.showToast(activity, activity.getString(R.string.fail_export_vaccine), Toast.LENGTH_SHORT);
            }
        }
    }

}
