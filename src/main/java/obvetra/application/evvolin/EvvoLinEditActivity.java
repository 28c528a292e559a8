/*
 * Hosts one edit fragment for a daily record passed in the launching intent and relays image
 * picker results to it through a shared PhotoAlbumManager. onCreate reads "days" and a serialized
 * DailyRecordItem, builds the fragment with a clone of that item and places it in the fragment
 * area; onPostCreate then colors and titles the toolbar from the record's type. The back key
 * (pressed twice) and the toolbar close icon both end in the fragment's doCancel. The last picked
 * image file is tracked and deleted when a newer pick replaces it or when the activity is
 * destroyed.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class EvvoLinEditActivity extends BaseActivity {
	private static final String TAG = "EvvoLinEditActivity";
	private Toolbar mToolbar;
	private EvvoLinEditFragment mCurrentFragment;
	private int mDays = 0;
	private long backKeyPressedTime = 0;

	PhotoAlbumManager mPhotoAlbumManager;

	private DailyRecordItem mDailyRecordItem;


	File tempImageFile = null;

	/**
	 * Gives the fragment a clone rather than the activity's own item. If cloning throws, the error
	 * is logged and the fragment gets only the "days" argument, with no item.
	 */
	private EvvoLinEditFragment getFragment() {
		EvvoLinEditFragment f = new EvvoLinEditFragment();
		Bundle b = new Bundle();
		b.putInt("days", mDays);
		try {
			if (mDailyRecordItem != null) {
				b.putSerializable("DailyRecordItem", (DailyRecordItem) mDailyRecordItem.clone());
			}
		} catch (CloneNotSupportedException e) {
			Log.e(TAG, "Error: " + Log.getStackTraceString(e));
		}
		f.setArguments(b);
		// The same manager instance is kept by the activity, so results delivered in
		// onActivityResult reach this fragment.
		f.setPhotoAlbumManager(mPhotoAlbumManager);
		return f;
	}
	private void pushFragment(Fragment f) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fTransaction = fragmentManager.beginTransaction();
		// Replace removes whatever fragment already sits in the area; the class name is used as
		// the tag.
		fTransaction.replace(R.id.fragment_area, f, f.getClass().getName());
		fTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the image picker result is handled. Cancelled or other results are ignored.
		if(resultCode == RESULT_OK && requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {
			ArrayList<String> imagePaths = data.getStringArrayListExtra(ImagePicker.getResultExtra());
			if (imagePaths != null && imagePaths.size() > 0) {
				// Only the first returned path is used, and the previously picked file is deleted
				// before it is forgotten.
				if (tempImageFile != null && tempImageFile.exists()) {
					tempImageFile.delete();
					tempImageFile = null;
				}
				tempImageFile = new File(imagePaths.get(0));
				mPhotoAlbumManager.sendFinish(imagePaths.get(0));
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
			getDrawerLayout().closeDrawer(Gravity.LEFT);
		}
		else {
			// Two-step exit: a first press, or any press more than 2000 ms after the last recorded
			// one, only records the time and shows a toast. Example: press at 10000 ms, then at
			// 11500 ms (not past 12000) cancels editing, while a press at 12500 ms starts over.
			if(System.currentTimeMillis() > backKeyPressedTime + 2000){
				backKeyPressedTime = System.currentTimeMillis();
				Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));
				return;
			}
			if(System.currentTimeMillis() <= backKeyPressedTime + 2000){
				mCurrentFragment.doCancel();

				Util.cancelToast(this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContents(R.layout.evvolin_edit);
		setAdsContainer(R.id.ads_in);
		findViewById(R.id.adsLayout_out).setVisibility(View.GONE);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		mPhotoAlbumManager = new PhotoAlbumManager();

		Intent i = getIntent();
		mDays = i.getIntExtra("days", 0);

		// Null when the extra is absent; onPostCreate then falls back to the generic edit title.
		mDailyRecordItem = (DailyRecordItem) i.getSerializableExtra("DailyRecordItem");

		// Must be set here, before the back key or close icon can call doCancel on it.
		mCurrentFragment = getFragment();

		pushFragment(mCurrentFragment);

		getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);	// 수정화면에선 DrawerMenu 사용 불가
	}

	@Override
	protected int getCurrentNavItemID() {
		return -1;
	}

	@Override
	public void onDestroy() {
		// Deletes the file from the most recent pick, which is still on disk at this point.
		if (tempImageFile != null && tempImageFile.exists()) {
			tempImageFile.delete();
		}
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        final ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(this);

		ActionBar actionBar =  getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

        // The record's type is the key for both the bar color and the title; in dark theme the
        // color is darkened by 0.1 first.
        if (mDailyRecordItem != null && !TextUtils.isEmpty(mDailyRecordItem.getType())) {
            int color = dbHelper.getColorByKey(this, mDailyRecordItem.getType());
			if (Util.isDarkTheme(getApplicationContext())) {
				color = Util.getColorDarker(color, 0.1f);
			}
            // The status bar color is only set on Lollipop and later; the toolbar is colored on
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();

                window.setStatusBarColor(color);
            }
			mToolbar.setBackgroundColor(color);
            mToolbar.setTitle(dbHelper.getStringByKey(this, mDailyRecordItem.getType()));

        }
        else {
            mToolbar.setTitle(getString(R.string.edit_record));
        }

        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentFragment != null) {
					mCurrentFragment.doCancel();
				}
			}
		});

	}
}
