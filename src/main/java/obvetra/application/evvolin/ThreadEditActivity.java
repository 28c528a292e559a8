/*
 * Hosts the thread editing screen: it shows a ThreadEditFragment built from the ThreadItem passed
 * in the starting intent, and returns a result to the activity that started it. Back presses go
 * first to the active fragment, then pop the back stack, and finally finish with either RESULT_OK
 * carrying the current edit data or RES_NEED_UPDATE. Image picker results are forwarded to the
 * shared PhotoAlbumManager.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import evvolin.imagepicker.ImagePicker;

import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class ThreadEditActivity extends BaseActivity {

	/**
	 * Request code for startActivityForResult, also returned to callers so they can match the
	 * result.
	 */
	public static final int REQUEST_CODE = 101;
	/**
	 * Result code used when finishing with no edit data and without the cancel flag.
	 */
	public static final int RES_NEED_UPDATE = 110;

	public static final int FRAG_THREAD_EDIT = 0;

	private final String TAG = "thread";
	
	private int fragType = FRAG_THREAD_EDIT;

	public boolean bResNeedUpdate = false;

	private ThreadItem mEditData;
	private boolean mIsCancelExit = false;

	private PhotoAlbumManager mPhotoManager;

	/**
	 * SINGLE_TOP avoids stacking a second copy if this activity is already on top. The item is
	 * stored under its class name, which showFragment reads back.
	 */
	private static int callActivity(Activity activity, int fragType, ThreadItem item) {
		Intent intent = new Intent(activity, ThreadEditActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("frag", fragType);
		intent.putExtra(ThreadItem.class.getName(), item);
		activity.startActivityForResult(intent, REQUEST_CODE);

		return REQUEST_CODE;
	}

	public static int callActivityForEditThread(Activity activity, ThreadItem item){
		return callActivity(activity, FRAG_THREAD_EDIT, item);
	}

	private void initIntent(Intent intent){
		fragType = intent.getIntExtra("frag", FRAG_THREAD_EDIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContents(R.layout.thread_activity);

		mPhotoManager = new PhotoAlbumManager();

		initIntent(getIntent());

		showFragment();

		// The ad area is hidden and the drawer is locked closed while editing.
		findViewById(R.id.adArea).setVisibility(View.GONE);

		getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void showFragment(){
		// The edit data starts as the passed item, and fragments may replace it later through
		// setEditData.
		ThreadItem item = (ThreadItem) getIntent().getSerializableExtra(ThreadItem.class.getName());
		mEditData = item;

		ThreadEditFragment frag = ThreadEditFragment.newInstance(mEditData);
		pushFragment(frag);
	}

	public void setCanceled(boolean isCanceled) {
		mIsCancelExit = isCanceled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		runSync();
	}

	@Override
	protected int getCurrentNavItemID() {
		return -1;
	}

	public void doBackPressed(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
		else {
			// For example, with no edit data and the cancel flag false, the caller receives
			// RES_NEED_UPDATE. Otherwise it receives RESULT_OK with the current edit data attached
			// to the original intent.
			if ((mEditData != null) || (mIsCancelExit)) {
				Intent intent = getIntent();
				intent.putExtra(ThreadItem.class.getName(), mEditData);

				setResult(RESULT_OK, intent);
			}
			else {
				setResult(RES_NEED_UPDATE);
			}

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		ThreadFragment frag = getActiveFragment();
		if (frag == null) {
			doBackPressed();
		}
		else {
			// A fragment returning true consumes the back press. False lets the activity pop or
			// finish.
			if (!frag.doOnBackPressed()) {
				doBackPressed();
			}
		}
	}

	public void setEditData(ThreadItem data) {
		mEditData = data;
	}

	public void pushFragment(ThreadFragment frag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// The fragment is tagged with its class name and not added to the back stack.
		transaction.replace(R.id.fragment_area, frag, frag.getClass().getName());

		transaction.commit();
	}

	public ThreadFragment getActiveFragment() {
		// With an empty back stack, the first attached ThreadFragment is returned. Otherwise the
		// top entry's name is used as a fragment tag, which assumes entries are named with their
		// fragment tags.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			List<Fragment> fragList = getSupportFragmentManager().getFragments();
			for (Fragment fragment : fragList) {
				if (fragment instanceof ThreadFragment) {
					return (ThreadFragment)fragment;
				}
			}
			return null;
		}

		String tag = getSupportFragmentManager()
				.getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

		return (ThreadFragment) getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the image picker's request code is handled, and only the first picked file is passed to the photo
		// manager.
		if ((resultCode == RESULT_OK) && (requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER)) {
			List<String> fileList = data.getStringArrayListExtra(ImagePicker.getResultExtra());
			if ((fileList != null) && (fileList.size() > 0)) {
				mPhotoManager.sendFinish(fileList.get(0));
			}
		}
	}

	public void runSync() {
	}

	public PhotoAlbumManager getPhotoManager(){
		return mPhotoManager;
	}
}
