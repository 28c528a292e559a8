/*
 * Keeps a cursor-backed list of one baby's diary entries in step with the server. On each resume
 * the stored rows are shown at once, and then the server is read: straight away after a saved edit
 * or on a switch to a baby that has never been synced, and otherwise only if a background check
 * reports changes. Scrolling to the end fetches older pages, one request at a time. Deletes and
 * share changes run as a DiaryRecordTask; on server success syncFromServer runs, and its callback
 * reloads the list from the database.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.text.DecimalFormat;
import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager.DiaryRecordTask;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.dialog.SharedScopeDialog;
import obvetra.application.evvolin.model.ImageInfo;

/**
 * The current baby's growth diary: the entries kept in DiaryDatabaseHelper, newest first, as the
 * server last sent them. Adding or editing an entry opens GrowthEdit; a long tap deletes it or
 * changes who sees it. Every change is made on the server and then read back with a sync.
 */
public class GrowthDiaryActivity extends BaseActivity {
    /**
     * Only a RESULT_OK for this request code sets mNeedSync; a cancelled edit triggers no sync.
     */
    private static final int REQUEST_GROWTH_EDIT = 300;

    private DiaryDatabaseHelper mDbHelper;
    private SimpleCursorAdapter mAdapter;
    private ListView mListView;
    /**
     * Null until the first onResume, so the first resume counts as a baby change whenever a baby
     * is selected.
     */
    private String mCurrentBabyId;
    /**
     * True while a page of older entries is being fetched, so repeated onScroll calls at the end
     * of the list start only one request.
     */
    private boolean mIsLoadingNext;
    /** Set when GrowthEdit saved an entry: the list is read from the server on resume. */
    private boolean mNeedSync;
    /**
     * Drops trailing zeros and keeps at most two decimals: 3.456 becomes "3.46" and 50.0 becomes
     * "50".
     */
    private final DecimalFormat mGrowthDecimalFormat = new DecimalFormat("#.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.growth_diary_list);
        // bindRowView reads SettingsUtil.getInstance() for every row, so it is set up before any
        // row can be bound.
        SettingsUtil.initializeInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.growth_diary);
        setSupportActionBar(toolbar);

        mDbHelper = DiaryDatabaseHelper.getInstance(this);
        mListView = (ListView) findViewById(R.id.lvGrowthDiary);
        mListView.setEmptyView(findViewById(R.id.tvGrowthDiaryEmpty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAt rebuilds the entry from the cursor row at this position, and the
                // editor gets it as an extra.
                startGrowthEdit(Constant.GROWTH_TYPE_EDIT, getItemAt(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(getItemAt(position));
                // Returning true consumes the long tap, so the item click that opens the editor
                // does not fire as well.
                return true;
            }
        });
        // Older entries are fetched page by page once the end of the list shows.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is at least partly visible: with 20 rows, 12 as the
                // first visible and 8 visible, 12 + 8 >= 20. The count check keeps an empty list
                // from asking for more.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    downSyncNext();
                }
            }
        });
        findViewById(R.id.btAddGrowthDiary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No item extra is sent, which leaves the editor in create mode.
                startGrowthEdit(Constant.GROWTH_TYPE_CREATE, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        boolean babyChanged = !TextUtils.equals(babyId, mCurrentBabyId);
        mCurrentBabyId = babyId;
        // The stored rows show at once, before any server round trip finishes.
        reloadList();

        DiaryRecordSyncManager mgr = DiaryRecordSyncManager.getInstance();
        // mNeedSync is cleared before the sync starts, so a later resume does not run it again.
        if (mNeedSync || (babyChanged && !mgr.getFirstSyncDone(babyId))) {
            mNeedSync = false;
            syncFromServer();
        } else {
            // The background check's result is acted on only through runOnUiThread, and only while
            // the activity is still alive.
            mgr.checkIfSyncNeededInBackground(babyId, new DiaryRecordSyncManager.OnResultListener() {
                @Override
                public void done(final boolean isChanged) {
                    if (isChanged) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Util.isActivityAlive(GrowthDiaryActivity.this)) {
                                    syncFromServer();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // changeCursor closes the current cursor, so the list's database cursor is not left
            // open after the activity ends.
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GROWTH_EDIT && resultCode == Activity.RESULT_OK) {
            // Only a flag is set here; onResume, which runs after this result is delivered, does
            // the sync.
            mNeedSync = true;
        }
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.nav_diary;
    }

    private DiaryRecordItem getItemAt(int position) {
        // The adapter's item at a position is its cursor moved to that row.
        return mDbHelper.getDiaryRecordItem((Cursor) mAdapter.getItem(position));
    }

    private void startGrowthEdit(String type, DiaryRecordItem item) {
        Intent intent = new Intent(this, GrowthEdit.class);
        intent.putExtra(Constant.EXTRA_GROWTH_TYPE, type);
        if (item != null) {
            intent.putExtra(DiaryRecordItem.DATA_NAME, item);
        }
        startActivityForResult(intent, REQUEST_GROWTH_EDIT);
    }

    /**
     * Shows the stored entries again; the cursor of the previous list is closed.
     */
    private void reloadList() {
        // A fresh adapter is built for the current baby; a null result leaves the list as it was.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) mDbHelper.getCursorAdapter(mCurrentBabyId);
        if (adapter == null) {
            return;
        }
        if (mAdapter == null) {
            // Only the first adapter is ever attached to the list. Later calls take the new cursor
            // out of the new adapter and drop that adapter.
            mAdapter = adapter;
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Called for each mapped view of a row; returning true stops
                    // SimpleCursorAdapter from binding the column value itself. The entry is
                    // rebuilt from the cursor for each view.
                    bindRowView(view, mDbHelper.getDiaryRecordItem(cursor));
                    return true;
                }
            });
            mListView.setAdapter(mAdapter);
        } else {
            // Swapping the cursor into the attached adapter keeps the list's adapter and binder in
            // place, and the old cursor is closed.
            mAdapter.changeCursor(adapter.getCursor());
        }
    }

    /**
     * Reads the first page from the server again, then the list.
     */
    private void syncFromServer() {
        DiaryRecordSyncManager.getInstance().runSyncTask(this, mCurrentBabyId, false,
                new DiaryRecordSyncManager.OnSyncFinishListener() {
                    @Override
                    public void done(DiaryRecordSyncManager.SyncResult syncResult) {
                        // The list is reloaded whatever the sync result was, so a failed sync
                        // still shows the stored rows.
                        reloadList();
                    }
                });
    }

    private void downSyncNext() {
        final DiaryRecordSyncManager mgr = DiaryRecordSyncManager.getInstance();
        // No page is fetched while one is loading, before the baby's first sync is done, or when
        // the sync manager reports no more data.
        if (mIsLoadingNext || !mgr.getFirstSyncDone(mCurrentBabyId) || !mgr.hasNextData(mCurrentBabyId)) {
            return;
        }
        mIsLoadingNext = true;
        mgr.downSyncNextInBackground(mCurrentBabyId, new DiaryRecordSyncManager.DownSyncCallback() {
            @Override
            public void done(final DiaryRecordSyncManager.DownSyncResult syncResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the liveness check, so the flag never stays set after a
                        // callback.
                        mIsLoadingNext = false;
                        if (!Util.isActivityAlive(GrowthDiaryActivity.this)) {
                            return;
                        }
                        // A negative count means the fetch failed; zero new entries leaves the
                        // list alone.
                        if (syncResult.numSuccess < 0) {
                            Util.showToast(GrowthDiaryActivity.this, getString(R.string.failed_to_sync));
                        } else if (syncResult.numSuccess > 0) {
                            reloadList();
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds one view of a row from its entry. The list's columns only name the views; the texts
     * are made here.
     */
    private void bindRowView(View view, DiaryRecordItem item) {
        int id = view.getId();
        // Zero when no birthday is set; then the day count is 0 and the day text is empty.
        long birthMillis = BackendUtil.isBirthdaySet() ? BackendUtil.getBirthdayCalendar().getTimeInMillis() : 0;
        int days = birthMillis > 0 ? (int) EvvoLinUtils.getDaysBetween(birthMillis, item.getDateMillis()) : 0;
        // Both the day and the month texts use the value from settings, not the raw day count.
        int daysForUI = SettingsUtil.getInstance().getGrowthDayForUI(days);
        String text = null;
        if (id == R.id.tvDays) {
            text = birthMillis > 0 ? getString(R.string.n_days, daysForUI) : "";
        } else if (id == R.id.tvMonths) {
            // Whole months of 30 days: 75 days gives 2, and anything under 30 gives an empty text,
            // which hides the view.
            text = daysForUI >= 30 ? getString(R.string.n_months, daysForUI / 30).trim() : "";
        } else if (id == R.id.tvDateFromDays) {
            text = item.getDateMillis() > 0 ? EvvoLinUtils.getDayString(this, item.getDateMillis(), false) : "";
        } else if (id == R.id.lyGrowth) {
            // The block is hidden when height, weight and head size are all zero or less.
            boolean hasMeasure = item.getHeight() > 0 || item.getWeight() > 0 || item.getHead() > 0;
            view.setVisibility(hasMeasure ? View.VISIBLE : View.GONE);
        } else if (id == R.id.lyHeight) {
            // The stored value goes through UnitUtils together with the entry's own unit and is
            // labelled with the unit UnitUtils gives for this context.
            text = getMeasureText(UnitUtils.convertLengthValue(item.getHeight(), item.getHeightUnit()), UnitUtils.getLengthUnit(this));
        } else if (id == R.id.lyWeight) {
            text = getMeasureText(UnitUtils.convertWeightValue(item.getWeight(), item.getWeightUnit()), UnitUtils.getWeightUnit(this));
        } else if (id == R.id.lyHead) {
            text = getMeasureText(UnitUtils.convertLengthValue(item.getHead(), item.getHeadSizeUnit()), UnitUtils.getLengthUnit(this));
        } else if (id == R.id.tvGrowth) {
            text = item.getGrowth();
        } else if (id == R.id.tvShared) {
            text = getSharedScopeText(item.getSharedScope(), item.getShareType());
        } else if (id == R.id.ivPicture) {
            bindPicture((ImageView) view, item);
        }
        // A null text means this view was handled above or is not one of the text fields. An empty
        // text hides the view, so a row shows only the fields that have values.
        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private String getMeasureText(float value, String unit) {
        // A value of zero or less gives an empty string, which hides that measure.
        return value > 0 ? getString(R.string.format_string_and_space_string, mGrowthDecimalFormat.format(value), unit) : "";
    }

    /**
     * The first image of the entry, fetched with the access token as a cookie.
     */
    private void bindPicture(ImageView view, DiaryRecordItem item) {
        // Rows are reused, so a row without a picture clears any earlier load before it is hidden.
        if (item.getImageNum() <= 0 || TextUtils.isEmpty(item.getImageId())) {
            Glide.with(this).clear(view);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The small-size image is requested with the stored access token sent in a Cookie header.
        GlideUrl url = new GlideUrl(ImageApi.getImageUrlWithImageId(item.getImageId(), Image.SIZE_TYPE_SMALL),
                new LazyHeaders.Builder().addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore()).build());
        Glide.with(this).load(url).placeholder(R.drawable.img_placeholder_grey).error(R.drawable.ic_error).centerCrop().into(view);
    }

    private String getSharedScopeText(String scope, String type) {
        // "public" with type "B" reads as full sharing, "public" with any other type as partial,
        // and any other scope, null included, as not shared.
        if ("public".equals(scope)) {
            return getString("B".equals(type) ? R.string.shared_full : R.string.shared_partial);
        }
        return getString(R.string.shared_none);
    }

    /**
     * Delete, and for parents the share scope, of one entry.
     */
    private void showItemMenu(final DiaryRecordItem item) {
        // Parents get delete at index 0 and share scope at index 1; other members get delete
        // alone, so which is always 0 for them.
        final boolean isParent = BabyListManager.getInstance().getCurrentBabyListItem().isParent();
        String[] items = isParent
                ? new String[]{getString(R.string.delete), getString(R.string.shared_scope_title)}
                : new String[]{getString(R.string.delete)};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            confirmDelete(item);
                        } else {
                            showSharedScopeDialog(item);
                        }
                    }
                }).show();
    }

    private void confirmDelete(final DiaryRecordItem item) {
        String date = EvvoLinUtils.getDayString(this, item.getDateMillis(), false);
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_req, date))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runDiaryRecordTask(item, DiaryRecordTask.Action.DELETE);
                    }
                }).show();
    }

    /**
     * The same three choices as in GrowthEdit. Making an entry public needs content to share and
     * the confirmed share policy.
     */
    private void showSharedScopeDialog(final DiaryRecordItem item) {
        // Dialog index: 0 for public with type "B", 1 for public with any other type, 2 for any
        // scope other than public.
        int index = !"public".equals(item.getSharedScope()) ? 2 : ("B".equals(item.getShareType()) ? 0 : 1);
        SharedScopeDialog dialog = new SharedScopeDialog(this);
        dialog.setDefault(index);
        dialog.setListener(new SharedScopeDialog.OnSelectScopeListener() {
            @Override
            public void onSelectScope(int choice) {
                // Choice 0 maps to public and "B", 1 to public and "T", and 2 to family and "T".
                item.setSharedScope(choice == 2 ? "family" : "public");
                item.setShareType(choice == 0 ? "B" : "T");
                // Narrowing to family is sent at once, with no content or policy checks.
                if (choice == 2) {
                    runDiaryRecordTask(item, DiaryRecordTask.Action.CHANGE_SHARE);
                    return;
                }
                if (!GrowthEdit.hasContentToShare(item)) {
                    Util.showToast(GrowthDiaryActivity.this, getString(R.string.not_shared_because_of_no_content_to_share));
                    return;
                }
                // With the policy already confirmed the change is sent directly; otherwise only a
                // confirmed notice sends it.
                if (GrowthEdit.isShareDiaryPolicyConfirmed(GrowthDiaryActivity.this)) {
                    runDiaryRecordTask(item, DiaryRecordTask.Action.CHANGE_SHARE);
                } else {
                    GrowthEdit.showShareDiaryPolicyNotice(GrowthDiaryActivity.this, new GrowthEdit.PolicyConfirmListener() {
                        @Override
                        public void confirmed(boolean isConfirm) {
                            if (isConfirm) {
                                runDiaryRecordTask(item, DiaryRecordTask.Action.CHANGE_SHARE);
                            }
                        }
                    });
                }
            }
        });
        dialog.getDialog().show();
    }

    @SuppressWarnings("unchecked")
    private void runDiaryRecordTask(DiaryRecordItem item, DiaryRecordTask.Action action) {
        new DiaryRecordTask(this, item, action, new DiaryRecordTask.OnFinish() {
            @Override
            public void done(boolean isServerSuccess, DiaryRecordItem diaryRecordItem) {
                // A task that fails on the server leaves the list unchanged; success reads the
                // list back from the server.
                if (isServerSuccess) {
                    syncFromServer();
                }
            }
        }).execute((ArrayList<ImageInfo>) null);
    }
}
