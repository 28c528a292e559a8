/*
 * Creates or edits one growth diary record: the day count since birth, height, weight, head size,
 * a text note, a set of photos and a sharing scope. onCreate reads the mode and record from the
 * launching Intent, sets the birth and current calendars, wires the listeners and fills the fields
 * through refreshUI. The days field, the minus and plus buttons and the date picker keep
 * mDaysForServer and mCurrentCalendar in step through updateCalendarWithAgeDays. On save,
 * createDiaryRecordItemForSave builds a clamped copy from the fields, a DiaryRecordTask creates or
 * updates it, and finishWithResultCode hands the record back to the caller. In create mode,
 * unsaved input is stored as a per-baby draft in shared preferences on pause, then read back and
 * deleted on resume.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import evvolin.imagepicker.ImagePicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager.DiaryRecordTask;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager.DiaryRecordTask.Action;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager.DiaryRecordTask.OnFinish;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.dialog.SharedScopeDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.SettingLayout;
import obvetra.application.evvolin.ui.SettingLayout.OnSettingClickListener;
import obvetra.application.evvolin.ui.WeightCalculatorDialog;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;
import obvetra.application.evvolin.ui.thread.ThreadImageView;
import obvetra.application.evvolin.ui.thread.ThreadImageView.OnDeleteListener;

/**
 * Create/Edit DiaryRecordItem (=growth info)
 *
 */
public class GrowthEdit extends BaseActivity {
	/**
	 * Used both as the log tag and as the category of every analytics event sent from this screen.
	 */
	private static final String TAG = "GrowthEdit";

	/**
	 * Key in the "evvolin_pref" file. isShareDiaryPolicyConfirmed reads it, and only the OK button
	 * of showShareDiaryPolicyNotice sets it to true.
	 */
	static final String PREF_KEY_SHARE_DIARY_POLICY_CONFIRMED = "PrefKey_ShareDiaryPolicyConfirmed";

	private static final int BASE_DAY_IN_SERVER = 1;
	private static int MODE_CREATE = 2;
	private static int MODE_EDIT = 1;
	/**
	 * Set by initFromIntent. An edit request that arrives without a record is switched to create.
	 * Only create mode saves and restores drafts. On save, create mode or a record without a diary
	 * id goes to addNewEvent, and anything else goes to saveModificationToServer.
	 */
	private int MODE = MODE_EDIT;

	/**
	 * Read from SettingsUtil in onCreate. It stands in for the day count whenever the days field
	 * is empty, and every saved copy of the record stores it.
	 */
	private int mBirthBaseDay = 0;
	/**
	 * Holds -1 until initDateAndTime sets it. The minus and plus buttons and initDateAndTime clamp
	 * it to 1..DAYS_MAX. The fields always show it after getGrowthDayForUI, never raw.
	 */
	private int mDaysForServer = -1;
	/**
	 * Null when no birthday is set. In that case updateCalendarWithAgeDays leaves calendars
	 * untouched and the date picker refuses to open.
	 */
	private Calendar mBirthCalendar;
	/**
	 * The record's date. It moves whenever the day count changes, and its millis become the saved
	 * date and ISO date string.
	 */
	private Calendar mCurrentCalendar;

	/**
	 * The system units are written into the saved record, while the *ForUI pair only labels the
	 * input fields. Both pairs are read in onCreate and again in onResume, so a unit change made
	 * while this screen was paused is picked up.
	 */
	private String mSettingsLengthUnit;
	private String mSettingsWeightUnit;
	private String mSettingsLengthUnitForUI;
	private String mSettingsWeightUnitForUI;

	/**
	 * Shows the date that matches the typed day count. Tapping it opens the date picker, and the
	 * days TextWatcher hides it when no date can be computed.
	 */
	private TextView mtvDateFromDays;
	private EditText metDays, metHeight, metWeight, metHead, metGrowth;
	private ImageRecyclerAdapter mImageAdapter;
	private RecyclerView mrecyclerImageView;
	/**
	 * Its displayed text, not the item's fields, is what setSharedFromInput turns back into a
	 * scope and share type at save time.
	 */
	private SettingLayout mslShared;
	private Toolbar mToolbar;
	private TextView mCurrentToolbarText;

	/**
	 * Set in onCreate and refreshed in onResume. It keys the draft preferences and becomes the
	 * babyOid of every saved copy.
	 */
	private String mCurrentBabyId;
	private BabyListItem mCurrentBabyItem;
	private boolean blockSyncByError;
	/**
	 * Time of the last cancel request that showed the "press once more" toast. doCancel compares
	 * against it.
	 */
	private long backKeyPressedTime = 0;
	/**
	 * Set to true when a save task starts. It goes back to false only when the task fails or the
	 * public-share check rejects the item, so repeated taps cannot start a second task.
	 */
	private boolean mIsSaving = false;
	/**
	 * Shared by every debounced control, so a tap on one blocks taps on the others for the same
	 * window.
	 */
	private long mLastClickTime = 0;
	/**
	 * Debounce window in milliseconds. onCancel uses half of it (500 ms); the other guarded
	 * handlers use all of it.
	 */
	private static long NOT_TOUCH_TIME_MILLI = 1000;

	private PhotoAlbumManager mPhotoAlbumManager;

	/**
	 * 记录数据
	 */
	private DiaryRecordItem mOriginalRecordItem;
	/**
	 * Working copy: a clone of the Intent's record, or a fresh item. Saved-state restore, a draft,
	 * or a successful task may replace it. Each save copy is cloned from it, the share dialog
	 * reads its scope, and finishWithResultCode returns it.
	 */
	private DiaryRecordItem mDiaryRecordItem;

	/**
	 * Becomes true when images change or a save succeeds. It picks RESULT_OK over RESULT_CANCELED
	 * in finishWithResultCode() and forces a draft save on pause in create mode.
	 */
	private boolean mIsUpdated;
	/**
	 * Loaded by getDraft and cleared again by deleteDraft within the same onResume.
	 */
	private DiaryRecordItem mDraftItem;
	private String[] mDraftImagePath;
	/**
	 * Set just before the picker or crop activity opens and by finishWithResultCode, and cleared
	 * at the end of onResume. onActivityResult runs before onResume, and onResume in create mode
	 * replaces the images with any stored draft. A draft written while leaving for the picker
	 * would therefore overwrite the images it returns.
	 */
	private boolean mIsNotCheckDraft;

	private boolean mIsInputLayoutClosing;

	// Thumbnails
	private ArrayList<ImageInfo> mOriginalImageList;
	/**
	 * The images shown by the adapter and sent with the save task. Crop results replace entries in
	 * place, picker results are appended, and deletes remove entries.
	 */
	private ArrayList<ImageInfo> mEditImageList;
	/**
	 * The value 5 is replaced by a resource in onCreate. It limits how many images the picker may
	 * return and decides whether the add tile is shown.
	 */
	private int mMaxImageCountOfDiary = 5;
	/**
	 * Also replaced from resources in onCreate. It caps the adapter's item count, add tile
	 * included.
	 */
	private int mMaxAvailableViewImageCountOfDiary = 10;

	/**
	 * Temporary copy handed to the crop activity. onActivityResult deletes it after a successful
	 * crop, and it survives recreation through saved state.
	 */
	private String mCropCallImagePath;
	/**
	 * Position in mEditImageList that the crop result replaces. A negative value makes the result
	 * an appended entry instead.
	 */
	private int mCropCallIndex = 0;
	/**
	 * Stays -1 until onCreate reads R.integer.max_days, and it must be read before
	 * initDateAndTime, which clamps to it.
	 */
	private int DAYS_MAX = -1;

	/**
	 * Receives the answer to the sharing policy notice: false from Cancel, true from OK.
	 */
	public interface PolicyConfirmListener{
		void confirmed(boolean isConfirm);
	}


	/**
	 * Formats with at most two decimals and no trailing zeros, so 3.456 shows as "3.46" and 3.0 as
	 * "3".
	 */
	private DecimalFormat growthDeciamlFormat = new DecimalFormat("#.##");

	/**
	 * 取消按钮
	 */
	private OnClickListener onCancel = new OnClickListener() {
		// The analytics event is sent before the debounce check, so even ignored taps are counted.
		// The first accepted tap only shows a toast, and a second one within two seconds finishes
		// with RESULT_CANCELED.
		public void onClick(View v) {
			Util.sendGAEvent(TAG, "Click Button", "Cancel Save");
			long now = SystemClock.elapsedRealtime();
			if (now - mLastClickTime < NOT_TOUCH_TIME_MILLI/2) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			if(!doCancel()) {
				finishWithResultCode(false, null);
			}
		}
	};

	/**
	 * The empty-field fallback and the decrement both work in server days. The clamp means that on
	 * day 1 the button leaves the value at 1. Writing the UI value back fires the days
	 * TextWatcher, which repeats the same conversion and moves the calendar again.
	 */
	private OnClickListener onMinus = new OnClickListener() {
		public void onClick(View v) {
			String strDays = metDays.getText().toString();
			if(TextUtils.isEmpty(strDays))
				mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(mBirthBaseDay);
			else
				mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(strDays));
			// The step happens in server days, before the result is converted back with
			// getGrowthDayForUI for display.
			--mDaysForServer;
			if (mDaysForServer < 1){
				mDaysForServer = 1;
			}else if(mDaysForServer > DAYS_MAX) {
				mDaysForServer = DAYS_MAX;
			}
			updateCalendarWithAgeDays(mCurrentCalendar, mDaysForServer);
			metDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForServer)));
		}
	};

	/**
	 * Mirror of onMinus with an increment. At DAYS_MAX the clamp keeps the value unchanged.
	 */
	private OnClickListener onPlus = new OnClickListener() {
		public void onClick(View v) {
			String strDays = metDays.getText().toString();
			if(TextUtils.isEmpty(strDays))
				mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(mBirthBaseDay);
			else
				mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(strDays));
			++mDaysForServer;
			if (mDaysForServer < 1){
				mDaysForServer = 1;
			}else if(mDaysForServer > DAYS_MAX) {
				mDaysForServer = DAYS_MAX;
			}
			updateCalendarWithAgeDays(mCurrentCalendar, mDaysForServer);
			metDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForServer)));
		}
	};

	/**
	 * A negative result from the calculator is ignored, and any other value is written into the
	 * weight field through the two-decimal format.
	 */
	private WeightCalculatorDialog.DialogListener mWeightCalculatorDialogListener = new WeightCalculatorDialog.DialogListener() {
		public void onFinishDialog(final float weight) {
			if(weight >= 0){
				metWeight.setText(growthDeciamlFormat.format(weight));
			}
		}
	};

	/**
	 * The keyboard is hidden before the debounce check, so even an ignored tap closes it.
	 * createDiaryRecordItemForSave returns null when the days field is empty, and checkEmptyDiary
	 * treats null as empty. mIsSaving is set only after both checks pass, so a rejected tap never
	 * blocks a later save.
	 */
	private OnClickListener onSave = new OnClickListener() {
		public void onClick(View v) {
			Util.sendGAEvent(TAG, "Click Button", "onSave()");
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					metDays.getWindowToken(), 0);

			long now = SystemClock.elapsedRealtime();
			if (now - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
				return;
			}

			mLastClickTime = SystemClock.elapsedRealtime();

			DiaryRecordItem item = createDiaryRecordItemForSave();

			if(checkEmptyDiary(item)) {
				Util.showToast(GrowthEdit.this,
						getString(R.string.thread_edit_fail_missing_content));
				return;
			}
			// multiple clicking prevent!!
			if (mIsSaving)
				return;
			if (item == null) {
				return;
			}
			mIsSaving = true;

			// Both paths receive mEditImageList itself, so the task uploads the images currently
			// shown.
			if (MODE == MODE_CREATE
					|| TextUtils.isEmpty(mDiaryRecordItem.getDiaryId())) {
				addNewEvent(item, mEditImageList);
			} else {
				saveModificationToServer(item, mEditImageList);
			}
		}
	};

	/**
	 * A birthday is required because the day count is measured from it. An empty days field is
	 * first set to "0", which also fires the TextWatcher. The field is then converted to server
	 * days, and the calendar is moved there so the picker opens on the record's current date.
	 */
	private OnClickListener onSelectDate = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.sendGAEvent(TAG, "Click Button", "onSelectDate()");
			if (mBirthCalendar == null) {
				Util.showToast(GrowthEdit.this,
						getString(R.string.set_birthday));
				return;
			}

			Util.sendGAEvent(TAG, "Click Button", "SelectDate");
			if(metDays.getText().toString().equals(""))
				metDays.setText("0");
			mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(metDays.getText().toString()));
			// assign days to Current Date
			updateCalendarWithAgeDays(mCurrentCalendar, mDaysForServer);

			Context dialogContext = Util.getSafeContextForDatePicker(GrowthEdit.this);

			// open up DatePickerDialog
			Calendar cd = Calendar.getInstance();
			// The picker is seeded from a separate Calendar, so reading its fields cannot change
			// mCurrentCalendar.
			cd.setTimeInMillis(mCurrentCalendar.getTimeInMillis());
			new DatePickerDialog(dialogContext,
					new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							// Both ends pass through getStartOfDay before the difference is taken.
							// A picked date before the birthday is replaced by the birthday
							// itself, so it cannot yield a count that ends before birth.
							long baseMillis = EvvoLinUtils.getStartOfDay(mBirthCalendar);
							Calendar pickCalendar = Calendar.getInstance();
							pickCalendar.set(year, monthOfYear, dayOfMonth);
							long millis = EvvoLinUtils.getStartOfDay(pickCalendar);
							int dff = (int)EvvoLinUtils.getDaysBetween(baseMillis, baseMillis > millis ? baseMillis : millis);
							mDaysForServer = dff;
							// This value is not clamped here. The setText below fires the
							// TextWatcher, which recomputes mDaysForServer from the displayed
							// value.
							updateCalendarWithAgeDays(mCurrentCalendar, mDaysForServer);
							metDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(dff)));
						}
					}, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH),
					cd.get(Calendar.DAY_OF_MONTH)).show();
		}
	};

	/**
	 * Opens the dialog preselected from the working item's scope and type, which changeSharedScope
	 * keeps in step with the displayed text.
	 */
	private OnSettingClickListener onSharedScopeChangeListener = new OnSettingClickListener() {
		@Override
		public void onClick(View view) {
			long now = SystemClock.elapsedRealtime();
			if (now - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
				return;
			}

			mLastClickTime = SystemClock.elapsedRealtime();
			showChangeSharedSchopeDialog(mDiaryRecordItem.getSharedScope(),
					mDiaryRecordItem.getShareType());
		}
	};

	/**
	 * Only an image still in the list counts as a change, so a repeated delete event for the same
	 * entry leaves mIsUpdated and the list alone.
	 */
	private OnDeleteListener onImageDelete = new OnDeleteListener() {
		@Override
		public void onDelete(ThreadImageView view, ImageInfo target) {
			if (mEditImageList.contains(target)) {
				mIsUpdated = true;
				mEditImageList.remove(target);
				mImageAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The picker may return only the free slots: with a limit of 5 and 2 images shown it is
	 * started with 3. The flag is set right after launch so that the onPause that follows does not
	 * write a draft.
	 */
	private OnClickListener onStartPicker = new OnClickListener() {
		@Override
		public void onClick(View v) {
			long now = SystemClock.elapsedRealtime();
			if (now - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
				return;
			}

			mLastClickTime = SystemClock.elapsedRealtime();

			int count = mImageAdapter == null ? 0 : mEditImageList
					.size();

			int maxPick = mMaxImageCountOfDiary - count;
			PhotoAlbumManager.startForDiary(GrowthEdit.this,
					maxPick);
			mIsNotCheckDraft = true;
		}
	};

	/**
	 * The index is looked up before the debounce check and is -1 when the image is no longer in
	 * the list. For a local image, a temporary copy is cropped so the original file is never
	 * changed. For a server image, the middle-size version is downloaded first.
	 */
	private final OnClickListener onImageCrop = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageInfo target = ((ThreadImageView) v).getImageInfo();
			int index = containsImageIndex(target);

			long now = SystemClock.elapsedRealtime();
			if (now - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
				return;
			}

			mLastClickTime = SystemClock.elapsedRealtime();

			mIsNotCheckDraft = true;
			if (target == null)
				return;
			if (target.isLocalImage()) {
				File tempFile = PhotoAlbumManager
						.createTempFilePath(getApplicationContext());

				Util.copyFile(GrowthEdit.this, new File(target.getLocalImagePath()),
						tempFile);
				// The path and index are stored in fields because the crop result arrives later,
				// in onActivityResult.
				mCropCallImagePath = tempFile.getAbsolutePath();
				mCropCallIndex = index;
				File outputFile = PhotoAlbumManager
						.createTempFilePath(getApplicationContext());
				PhotoAlbumManager.startCropImageActivity(GrowthEdit.this,
						Uri.fromFile(new File(mCropCallImagePath)),
						Uri.fromFile(outputFile));
			} else {
				String imgUrl = ImageApi.getImageUrlWithImageId(
						target.getServerImageId(), Image.SIZE_TYPE_MIDDLE);

				// The stored access token is sent as a cookie named token with the image request.
				Headers headers = new LazyHeaders.Builder()
						.addHeader("Cookie",
								"token="
										+ BackendApi.getAccessTokenFromStore())
						.build();

				GlideUrl glideUrl = new GlideUrl(imgUrl, headers);

				// get bitmap from Glide
				Glide.with(GrowthEdit.this) //
						.asBitmap() //
						.load(glideUrl) //
						.into(new CustomTarget<Bitmap>() {
							@Override
							public void onLoadCleared(@Nullable Drawable placeholder) {
							}

							@Override
							public void onResourceReady(Bitmap resource,
														@Nullable Transition<? super Bitmap> transition) {
								File tempFile = PhotoAlbumManager
										.createTempFilePath(getApplicationContext());

								// Either failure shows the same toast and stops before anything
								// changes, so the list and the crop fields keep their old values.
								if (resource == null) {
									Util.showToast(GrowthEdit.this,
											getString(R.string.error_file_not_created_for_image));
									return;
								}
								if (tempFile == null) {
									Util.showToast(GrowthEdit.this,
											getString(R.string.error_file_not_created_for_image));
									return;
								}
								PhotoAlbumManager.saveBitmap(resource, tempFile);

								mCropCallImagePath = tempFile.getAbsolutePath();
								mCropCallIndex = index;

								ImageInfo info = ImageInfo
										.newLocalImageInfo(mCropCallImagePath);

								// The server entry is swapped for the downloaded local copy before
								// cropping starts. If the crop is then cancelled, the list keeps
								// this copy.
								if (index >= 0) {
									mEditImageList.set(index,
											info);
								} else {
									mEditImageList.add(info);
								}

								mImageAdapter.notifyDataSetChanged();
								mrecyclerImageView.smoothScrollToPosition(
										index < 0 ? mImageAdapter.getItemCount() - 1 : index);

								File outputFile = PhotoAlbumManager
										.createTempFilePath(getApplicationContext());
								// crop local image path
								PhotoAlbumManager.startCropImageActivity(
										GrowthEdit.this,
										Uri.fromFile(new File(mCropCallImagePath)),
										Uri.fromFile(outputFile));
							}
						});
			}
		}
	};

	/**
	 * Returns true when the previous request was more than 2000 ms ago: it records the time and
	 * shows the toast, so the caller stays on the screen. Otherwise it clears the toast and
	 * returns false, which tells the caller to finish. Because the field starts at 0, the first
	 * request always toasts. A second request 1500 ms later finishes, while one 2500 ms later
	 * toasts again.
	 */
	public boolean doCancel() {
		if(System.currentTimeMillis() > backKeyPressedTime + 2000){
			backKeyPressedTime = System.currentTimeMillis();
			Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));
			return true;
		}
		Util.cancelToast(this);
		return false;
	}


	/**
	 * Builds the copy that is sent to the server and changes no state of the working item. If
	 * cloning fails, only the row id and diary id survive in a fresh item. It returns null, after
	 * restoring the days field from mDaysForServer and showing a toast, when that field is empty.
	 * Every other input is coerced rather than rejected.
	 */
	public DiaryRecordItem createDiaryRecordItemForSave() {

		DiaryRecordItem diaryRecordItem = null;

		try {
			diaryRecordItem = (DiaryRecordItem) mDiaryRecordItem.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();

			diaryRecordItem = new DiaryRecordItem();
			diaryRecordItem.setId(mDiaryRecordItem.getRowId());
			diaryRecordItem.setDiaryId((mDiaryRecordItem.getDiaryId()));
		}
		int birthBaseDay = mBirthBaseDay;

		int maxW = getResources().getInteger(R.integer.max_weight);
		int maxH = getResources().getInteger(R.integer.max_height);
		int maxHe = getResources().getInteger(R.integer.max_head);
		// validate days layout
		if (metDays.getText().toString().equals("")) {
			metDays.setText(Integer.toString(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForServer)));
			Util.showToast(this, getString(R.string.check_days_value), Toast.LENGTH_SHORT);
			return null;
		}
		// reverse calculation with real days, date is also changed
		int days;
		// Text that does not parse falls back to day 1, and the result is then clamped to
		// 1..DAYS_MAX before the calendar is moved to it.
		try{
			days = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(metDays.getText().toString()));
		}catch (Exception e){
			days = 1;
		}
		if (days < 1) {
			days = 1;
		} else if (days > DAYS_MAX) {
			days = DAYS_MAX;
		}
		updateCalendarWithAgeDays(mCurrentCalendar, days);

		float h, w, he;
		if (metHeight.getText().toString().equals("")) {
			h = 0.0f;
			metHeight.setText("");
		} else {
			h = Util.parseFloatByLocale(metHeight.getText().toString());
		}
		// An empty field stands for 0, a negative value such as -3 becomes 0, and anything above
		// the resource maximum is cut to that maximum. The same rule applies to weight and head
		// size below.
		if (h < 0.0f) {
			h = 0.0f;
		} else if(h > maxH) {
			h = maxH;
		}

		if (metWeight.getText().toString().equals("")) {
			w = 0.0f;
			metWeight.setText("");
		} else {
			w = Util.parseFloatByLocale(metWeight.getText().toString());
		}
		if (w < 0.0f) {
			w = 0.0f;
		}else if(w > maxW) { //when user enter too big weight value, set max
			w = maxW;
		}

		if (metHead.getText().toString().equals("")){
			he = 0.0f;
			metHead.setText("");
		} else {
			he = Util.parseFloatByLocale(metHead.getText().toString());
		}
		if (he < 0.0f) {
			he = 0.0f;
		} else if(he > maxHe) {
			he = maxHe;
		}

		String growthInfo = metGrowth.getText().toString();


		// The measurements are tagged with the current system units, and head size uses the length
		// unit.
		diaryRecordItem.setData(days, //
				mCurrentCalendar.getTimeInMillis(), //
				birthBaseDay, //
				h, //
				w, //
				he, //
				growthInfo, //
				mSettingsLengthUnit, // height unit
				mSettingsWeightUnit, // weight unit
				mSettingsLengthUnit, // head size unit
				null);

		// The scope comes from the displayed text, which overrides whatever scope was cloned from
		// the working item.
		setSharedFromInput(diaryRecordItem);

		diaryRecordItem.setBabyOid(mCurrentBabyId);
		diaryRecordItem.setDate(BackendUtil.getISO8601StringFromDate(mCurrentCalendar
				.getTimeInMillis()));
		diaryRecordItem.setUpdatedAt(System.currentTimeMillis());
		// The copy is marked with the current time and a dirty flag of 0 before it is handed to
		// the task.
		diaryRecordItem.setDirty(0);
		return diaryRecordItem;
	}

	/**
	 * Lenient variant used for saved state and drafts. It never returns null, shows no toast and
	 * applies no upper limits, so partly typed input survives exactly enough to be restored.
	 * Unlike the save path, it leaves the updated time and dirty flag as cloned.
	 */
	public DiaryRecordItem createDiaryRecordItemForSaveInstance() {

		DiaryRecordItem diaryRecordItem = null;

		try {
			diaryRecordItem = (DiaryRecordItem) mDiaryRecordItem.clone();
		} catch (CloneNotSupportedException e) {
			diaryRecordItem = new DiaryRecordItem();
			// for premature error
			if(mDiaryRecordItem != null){
				diaryRecordItem.setId(mDiaryRecordItem.getRowId());
				diaryRecordItem.setDiaryId(mDiaryRecordItem.getDiaryId());
			}
		}
		int birthBaseDay = mBirthBaseDay;
		// reverse calculation with real days, date is also changed
		int days;
		try{
			days = Integer.parseInt(metDays.getText().toString());
		}catch (Exception e){
			// When the field cannot be parsed, the day is taken from the item's date if it has
			// one and a birthday is set, otherwise from today's age. That value then also goes
			// through getGrowthDayForServer below.
			if(mBirthCalendar != null && mDiaryRecordItem != null && mDiaryRecordItem.getDateMillis() > 0)
				days = (int)EvvoLinUtils.getDaysBetween(mBirthCalendar.getTimeInMillis(), mDiaryRecordItem.getDateMillis());
			else
				days = (int) EvvoLinUtils.getDaysFromBirth(mCurrentBabyId);
		}
		days = SettingsUtil.getInstance().getGrowthDayForServer(days);
		// updateCalendarWithAgeDays ignores counts of zero or less, so such a value leaves
		// mCurrentCalendar where it was.
		updateCalendarWithAgeDays(mCurrentCalendar, days);
		float h, w, he;
		h = Util.parseFloatByLocale(metHeight.getText()
				.toString());
		// Only negative values are raised to 0 here. Values above the resource maxima are kept as
		// typed.
		if (h < 0.0f) {
			h = 0.0f;
		}

		w = Util.parseFloatByLocale(metWeight.getText()
				.toString());
		if (w < 0.0f) {
			w = 0.0f;
		}

		he = Util.parseFloatByLocale(metHead.getText()
				.toString());
		if (he < 0.0f) {
			he = 0.0f;
		}

		String growthInfo = metGrowth.getText().toString();

		diaryRecordItem.setData(days, //
				mCurrentCalendar.getTimeInMillis(), //
				birthBaseDay, //
				h, //
				w, //
				he, //
				growthInfo, //
				mSettingsLengthUnit, // height unit
				mSettingsWeightUnit, // weight unit
				mSettingsLengthUnit, // head size unit
				null);

		setSharedFromInput(diaryRecordItem);

		diaryRecordItem.setBabyOid(mCurrentBabyId);
		diaryRecordItem.setDate(BackendUtil.getISO8601StringFromDate(mCurrentCalendar
				.getTimeInMillis()));
		return diaryRecordItem;
	}

	/**
	 * Updates both the working item and the displayed text. setSharedFromInput reads only the text
	 * at save time, so the two have to change together.
	 */
	public void changeSharedScope(String scope, String type){
		mDiaryRecordItem.setSharedScope(scope);
		mDiaryRecordItem.setShareType(type);
		String text = getSharedScopeText(mDiaryRecordItem.getSharedScope(), mDiaryRecordItem.getShareType());
		mslShared.setSettingText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			// On success the crop output takes the slot recorded in mCropCallIndex, or is appended
			// if that index is negative. The temporary source copy is then deleted, and the crop
			// fields are reset so a later result cannot reuse them.
			case UCrop.REQUEST_CROP:
				if (resultCode == Activity.RESULT_OK) {
					final Uri resultUri = UCrop.getOutput(intent);

					ImageInfo info = ImageInfo.newLocalImageInfo(resultUri.getPath());

					if (mCropCallIndex >= 0) {
						mEditImageList.set(mCropCallIndex, info);
					} else {
						mEditImageList.add(info);
					}

					mIsUpdated = true;
					mImageAdapter.notifyDataSetChanged();
					mrecyclerImageView.smoothScrollToPosition(
							mCropCallIndex < 0 ? (mImageAdapter.getItemCount() - 1) : mCropCallIndex);

					// remove local file of before
					Util.deleteFile(mCropCallImagePath);

					mCropCallImagePath = null;
					mCropCallIndex = -1;

				}
				break;
			// Picked paths are added while the list holds fewer than ten entries, and paths
			// already present are skipped. With 3 images shown and 9 new paths, at most 7 are
			// added before the loop stops.
			case ImagePicker.REQUEST_GET_IMAGE_PICKER:
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> strPathArrayList = intent
							.getStringArrayListExtra(ImagePicker.getResultExtra());
					if (strPathArrayList != null && strPathArrayList.size() > 0) {
						for (String path : strPathArrayList) {
							if (mEditImageList.size() < 10) {
								ImageInfo info = ImageInfo
										.newLocalImageInfo(path);
								// Duplicates are detected with ImageInfo.equals through
								// containsImageIndex.
								int i = containsImageIndex(info);
								if (i < 0)
									mEditImageList.add(info);
							} else {
								break;
							}
						}

						mIsUpdated = true;
						mImageAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the first position whose entry equals target. It returns -1 for a null target or an
	 * empty list.
	 */
	private int containsImageIndex(ImageInfo target) {
		if (target != null && mEditImageList.size() > 0) {
			for (int i = 0; i < mEditImageList.size(); i++) {
				if (target.equals(mEditImageList.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Uses the same two-press rule as the Cancel button, without its debounce.
	 */
	@Override
	public void onBackPressed() {
		if(!doCancel()) {
			Util.addLogForCrash("finish by onBackPressed()");
			finishWithResultCode(false, null);
		}
	}

	/**
	 * The steps run in this order because each one feeds the next. The baby id and DAYS_MAX must
	 * exist before initDateAndTime, which uses the id for today's age and clamps to DAYS_MAX. The
	 * calendars must exist before any field or listener can move them. Saved state must be
	 * restored before refreshUI fills the fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflateContents(R.layout.growth_edit);

		setAdsContainer(R.id.ads);

		initFromIntent(getIntent(), true);
		SettingsUtil.initializeInstance(this);
		mBirthBaseDay = SettingsUtil.getInstance().getBirthBaseDayInt();

		// for Baby
		mCurrentBabyItem = BabyListManager.getInstance()
				.getCurrentBabyListItem();
		mCurrentBabyId = mCurrentBabyItem.getBabyId();

		mSettingsLengthUnit = UnitUtils.getSystemLengthUnit(getApplicationContext());
		mSettingsWeightUnit = UnitUtils.getSystemWeightUnit(getApplicationContext());

		mSettingsLengthUnitForUI = UnitUtils.getLengthUnit(getApplicationContext());
		mSettingsWeightUnitForUI = UnitUtils.getWeightUnit(getApplicationContext());

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// thumbnails
		mMaxImageCountOfDiary = getResources().getInteger(
				R.integer.max_count_of_image_for_diary);
		mMaxAvailableViewImageCountOfDiary = getResources()
				.getInteger(
						R.integer.available_count_of_view_image_for_diary);
		// Read before initDateAndTime, which clamps the initial day count to this value.
		DAYS_MAX = getResources().getInteger(R.integer.max_days);
		// photo album class for picking images
		mPhotoAlbumManager = new PhotoAlbumManager();
		mIsNotCheckDraft = false;

		// first get birthday, create an original day
		initDateAndTime();

		// days minus
		((ImageButton) findViewById(R.id.btMinus))
				.setOnClickListener(onMinus);

		// days plus
		((ImageButton) findViewById(R.id.btPlus)).setOnClickListener(onPlus);

		// save button
		((Button) findViewById(R.id.btSave)).setOnClickListener(onSave);

		// cancel button
		((Button) findViewById(R.id.btCancel)).setOnClickListener(onCancel);

		// textView of Date
		mtvDateFromDays = (TextView) findViewById(R.id.tvDateFromDays);
		mtvDateFromDays.setOnClickListener(onSelectDate);

		metDays = (EditText) findViewById(R.id.etDays);
		// Every change, including the ones made by setText in this class, recomputes the server
		// day count and moves the calendar. An empty field falls back to the birth base day.
		// Non-numeric text yields "Error", and no computable date yields an empty string; both
		// hide the date label.
		metDays.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String date;
				try {
					String strDays = s.toString();
					if(TextUtils.isEmpty(strDays))
						mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(mBirthBaseDay);
					else
						mDaysForServer = SettingsUtil.getInstance().getGrowthDayForServer(Integer.parseInt(strDays));
					updateCalendarWithAgeDays(mCurrentCalendar, mDaysForServer);
					date = getDateStringFromDays(mDaysForServer);
				} catch (NumberFormatException e) {
					date = "Error";
				}
				mtvDateFromDays.setText(date);
				if("Error".equals(date) || TextUtils.isEmpty(date)){
					mtvDateFromDays.setVisibility(View.GONE);
				}else{
					mtvDateFromDays.setVisibility(View.VISIBLE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		// Stacking from the end keeps the last tile, usually the add tile, in view.
		linearLayoutManager.setStackFromEnd(true);// List
		mrecyclerImageView = (RecyclerView) findViewById(R.id.imagesRecycler);
		mrecyclerImageView.setLayoutManager(linearLayoutManager);
		mImageAdapter = new ImageRecyclerAdapter();

		mrecyclerImageView.setAdapter(mImageAdapter);

		mslShared = (SettingLayout) findViewById(R.id.slShared);
		mslShared.setOnSettingClickListener(onSharedScopeChangeListener);
		// Placeholder text only. refreshUI at the end of onCreate replaces it with the text for
		// the working item's scope.
		mslShared
				.setSettingText(getSharedScopeText("family", "T"));

		// only parents can select the shared scope
		mslShared.setVisibility((mCurrentBabyItem.isParent() ? View.VISIBLE : View.GONE));
		// init of each EditText
		metHeight = (EditText) findViewById(R.id.etHeight);
		metWeight = (EditText) findViewById(R.id.etWeight);
		metHead = (EditText) findViewById(R.id.etHead);
		metGrowth = (EditText) findViewById(R.id.etGrowth);
		// weight calculator
		findViewById(R.id.ivWeightCalculator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new WeightCalculatorDialog(GrowthEdit.this, mWeightCalculatorDialogListener).show();
			}
		});

		// restore saved instance state
		if (savedInstanceState != null) {
			mIsUpdated = savedInstanceState.getBoolean("STATE_updated");
			mIsNotCheckDraft = savedInstanceState
					.getBoolean("STATE_notSaveDraft");
			mCropCallIndex = savedInstanceState.getInt("STATE_cropIndex");
			mCropCallImagePath = savedInstanceState.getString("STATE_cropPath");
			String strObj = savedInstanceState.getString("STATE_dailyRecordItem");
			String strArr = savedInstanceState.getString("STATE_images");

			Gson gson = new Gson();
			DiaryRecordItem item = null;
			ArrayList<ImageInfo> infos = null;

			if(!TextUtils.isEmpty(strObj))
				item = gson.fromJson(strObj, DiaryRecordItem.class);
			if(item != null)
				mDiaryRecordItem = item;

			if(!TextUtils.isEmpty(strArr))
				infos = gson.fromJson(strArr, new TypeToken<ArrayList<ImageInfo>>() {
				}.getType());
			if(infos != null)
				mEditImageList = infos;
		}

		// lock swipe menu
		(getDrawerLayout())
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// updateUI: initializing
		refreshUI(mDiaryRecordItem);
	}// end of onCreate()

	/**
	 * Temporary files are removed only when the activity is really finishing. On a recreation, the
	 * saved crop path and image paths still point at them.
	 */
	@Override
	public void onDestroy() {
		if(isFinishing()) {
			PhotoAlbumManager.deleteTempFiles(getApplicationContext());
		}
		super.onDestroy();
	}

	/**
	 * isNeedSaveDraft is false outside create mode, and also while the picker or crop is open or
	 * after finishing has begun.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isNeedSaveDraft()) {
			// save draft to Preference temporarily
			saveDraftToPref();
		}
	}

	/**
	 * The close icon finishes at once with RESULT_CANCELED, skipping the two-press confirmation
	 * used by Cancel and Back.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Util.cancelToast(GrowthEdit.this);
				GrowthEdit.this.finishWithResultCode(false, null);

			}
		});

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * In create mode, the draft is applied and then deleted right away, so it is restored only
	 * once. The next pause writes a fresh one if input remains.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// TOP title and UI refresh
		mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();

		mSettingsLengthUnit = UnitUtils.getSystemLengthUnit(getApplicationContext());
		mSettingsWeightUnit = UnitUtils.getSystemWeightUnit(getApplicationContext());

		mSettingsLengthUnitForUI = UnitUtils.getLengthUnit(getApplicationContext());
		mSettingsWeightUnitForUI = UnitUtils.getWeightUnit(getApplicationContext());

		((TextView) findViewById(R.id.tvHeightUnit)).setText(mSettingsLengthUnitForUI);
		((TextView) findViewById(R.id.tvWeightUnit)).setText(mSettingsWeightUnitForUI);
		((TextView) findViewById(R.id.tvHeadSizeUnit)).setText(mSettingsLengthUnitForUI);

		getToolbarText();

		// create mode for Draft and refresh UI screen
		if (MODE == MODE_CREATE) {
			// get from Preference
			getDraft();
			// refresh if has value
			if (mDraftItem != null || mDraftImagePath != null){
				// refresh UI if the value exists
				refreshUIFromDraft(mDraftItem, mDraftImagePath);
			}
			// deleting if has value
			deleteDraft();
		}
		mIsNotCheckDraft = false;
	}

	/**
	 * The record is built with the lenient method, so invalid or empty fields do not block saving
	 * state. Images are stored only when at least one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("STATE_updated", mIsUpdated);
		outState.putBoolean("STATE_notSaveDraft", mIsNotCheckDraft);
		outState.putString("STATE_cropPath", mCropCallImagePath);
		outState.putInt("STATE_cropIndex", mCropCallIndex);

		DiaryRecordItem item = createDiaryRecordItemForSaveInstance();
		Gson gson = new Gson();
		outState.putString("STATE_dailyRecordItem", gson.toJson(item, DiaryRecordItem.class));
		if(mEditImageList != null && mEditImageList.size() > 0)
			outState.putString("STATE_images", gson.toJson(mEditImageList,
					new TypeToken<ArrayList<ImageInfo>>() {}.getType()));

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * set image from here to server
	 */
	private void addNewEvent(DiaryRecordItem item,
							 final ArrayList<ImageInfo> editImagePath) {
		// A public item is rejected when it has nothing to show for its share type, unless the
		// type is not "T" and new images are attached. For example, a "B" item with no text, no
		// measurements and an item image count of 0 still passes when the list holds 2 images.
		if (item == null) {
			Util.showToast(this,
					getString(R.string.error_failed_to_save));
			return;
		}
		// Check if can save as public
		if("public".equals(item.getSharedScope()) && !hasContentToShare(item)
				&& ("T".equals(item.getShareType()) || editImagePath.isEmpty())) {
			Util.showToast(this,
					getString(R.string.not_shared_because_of_no_content_to_share));
			mIsSaving = false;
			return;
		}

		// create or update event
		DiaryRecordTask task = new DiaryRecordTask(GrowthEdit.this,
				item, Action.CREATE, new OnFinish() {

			@Override
			public void done(boolean isSucceeded,
							 DiaryRecordItem item) {
				// mIsUpdated is set before finishing, so the caller receives RESULT_OK with the
				// server's copy of the record.
				if (isSucceeded) {
					mIsUpdated = true;
					Util.sendGAEvent(TAG, "DiaryCreate", "Success");
					mDiaryRecordItem = item;
					BabyListItem baby = BabyListManager.getInstance().getBabyListItem(mCurrentBabyId);
					if(baby != null)
					{
						//if this is the day of birth, set birthWeight
						if (mDiaryRecordItem.getDays() == 1)
						{
							baby.setBirthWeight(item.getWeight(), item.getWeightUnit());
						}
					}
					finishWithResultCode();
				} else {
					// error case!!
					mIsSaving = false;
					Log.e(TAG, "insertEvent() Error!");
				}
			}
		});
		task.execute(editImagePath);
	}

	/**
	 * Counts as empty when there is no text, every measurement is 0 or less, and the adapter holds
	 * at most one tile. With no images and the add tile visible, that count is exactly 1.
	 */
	private boolean checkEmptyDiary(DiaryRecordItem item){
		return item == null ||
				(TextUtils.isEmpty(item.getGrowth())
						&& mImageAdapter.getItemCount() <= 1
						&& item.getHead() <= 0
						&& item.getHeight() <= 0
						&& item.getWeight() <= 0);
	}

	/**
	 * Removes both keys for the current baby and clears the in-memory copies, so a later getDraft
	 * cannot reuse stale values.
	 */
	private void deleteDraft(){
		SharedPreferences pref = getSharedPreferences(
				"evvolin_growth_pref", Context.MODE_PRIVATE);
		pref.edit()
				.remove(getDraftPrefKey(mCurrentBabyId))
				.remove(getDraftImagePrefKey(mCurrentBabyId))
				.apply();
		mDraftItem = null;
		mDraftImagePath = null;
	}

	/**
	 * The result code depends on whether anything was saved or changed during this visit.
	 */
	private void finishWithResultCode(){
		finishWithResultCode(mIsUpdated, null);
	}

	/**
	 * Returns an empty string when getMillisByAgeDay gives 0 or less, which the days TextWatcher
	 * treats as "hide the date label".
	 */
	private String getDateStringFromDays(int days){
		String date;
		long time = EvvoLinUtils.getMillisByAgeDay(getApplicationContext(), mBirthCalendar, days);
		if(time > 0)
			date = getDateStringFromMillis(time);
		else
			date = "";
		return date;
	}

	private String getDateStringFromMillis(long millis){
		String date = EvvoLinUtils.getDayString(getApplicationContext(), millis, false);
		return date;
	}

	/**
	 * A missing key leaves the matching field unchanged. Because deleteDraft nulls both fields,
	 * that means null in the onResume sequence.
	 */
	private void getDraft(){
		SharedPreferences pref = getSharedPreferences(
				"evvolin_growth_pref", Context.MODE_PRIVATE);
		String json = pref.getString(getDraftPrefKey(mCurrentBabyId), null);
		Gson gson = new Gson();
		if(!TextUtils.isEmpty(json))
			mDraftItem = gson.fromJson(json, DiaryRecordItem.class);
		String jsonImages = pref.getString(getDraftImagePrefKey(mCurrentBabyId), null);
		if(!TextUtils.isEmpty(jsonImages))
			mDraftImagePath = gson.fromJson(jsonImages, String[].class);
	}

	/**
	 * The key includes the baby id, so each baby keeps its own draft.
	 */
	private String getDraftPrefKey(String babyId) {
		return "growth_create_draft_from_id_" + babyId;
	}

	private String getDraftImagePrefKey(String babyId) {
		return "growth_create_draft_image_from_id_" + babyId;
	}

	@Override
	protected int getCurrentNavItemID() {
		return -1;
	}

	/**
	 * A stored image blob is decoded into a fresh temporary file and becomes a single local image.
	 * Otherwise, server images are read only when the record has a diary id and a non-empty image
	 * id. More than one image is listed through the images JSON, and a single image comes straight
	 * from the image id. Each call writes its own temporary file, so initFromIntent's two calls
	 * produce two files.
	 */
	private ArrayList<ImageInfo> getImageInfoListFromDiaryRecordItem(DiaryRecordItem item) {
		ArrayList<ImageInfo> infoList = new ArrayList<ImageInfo>();
		if (item == null)
			return infoList;

		byte[] blob = item.getImage();
		if (blob != null) {
			Bitmap bitmap = BitmapFactory
					.decodeStream(new ByteArrayInputStream(blob));
			File tempFile = PhotoAlbumManager
					.createTempFilePath(getApplicationContext());
			PhotoAlbumManager.saveBitmap(bitmap, tempFile);
			infoList.add(ImageInfo.newLocalImageInfo(tempFile
					.getAbsolutePath()));
		}else {
			// from server
			String imagesUrl = item.getImageId();

			if (item.getDiaryId() != null && !TextUtils.isEmpty(imagesUrl)) {

				if (item.getImageNum() > 1) {
					String twoUrlOrMore = item.getImages();

					Image[] images = new Gson().fromJson(twoUrlOrMore,
							Image[].class);
					if (images != null && images.length > 0) {
						for (Image image : images) {
							infoList.add(ImageInfo.newServerImageInfo(image.get_id()));
						}
					}
				} else {
					infoList.add(ImageInfo.newServerImageInfo(imagesUrl));
				}
			}
		}
		return infoList;
	}

	/**
	 * Maps to the dialog choice: public with "B" gives 0, public with any other type gives 1, and
	 * every other scope gives 2. The dialog listener turns each choice back into the same scope
	 * and type.
	 */
	private int getSharedScopeIndex(String scope, String type){
		if(scope.equals("public")){
			if(type.equals("B")){
				return 0; // Shared Full
			}else{
				return 1; // Shared Mild
			}
		}else{
			return 2; // Not Shared
		}
	}

	/**
	 * Any public type other than "B", "I" included, shows as partial. setSharedFromInput later
	 * turns partial into "T", so these labels have to stay distinct from one another.
	 */
	private String getSharedScopeText(String scope, String type){
		String s;

		if ("public".equals(scope)) {
			if ("B".equals(type)) {
				s = getString(R.string.shared_full);
			} else {
				s = getString(R.string.shared_partial);
			}
		} else {
			s = getString(R.string.shared_none);
		}

		return s;
	}

	/**
	 * The title depends only on MODE, which initFromIntent has already settled.
	 */
	private void getToolbarText(){
		String text;
		if (MODE == MODE_CREATE) {
			text = getString(R.string.growth_create);
		} else {
			text = getString(R.string.growth_edit);
		}
		mToolbar.setTitle(text);

	}

	// true when the item has content for its share type
	static boolean hasContentToShare(DiaryRecordItem item) {
		boolean noText = TextUtils.isEmpty(item.getGrowth());
		// Writing !(x > 0) also counts a NaN measurement as absent.
		boolean noMeasure = !(item.getHeight() > 0.0f) && !(item.getWeight() > 0.0f) && !(item.getHead() > 0.0f);
		boolean noImage = item.getImageNum() <= 0;
		// "T" needs text or a measurement, "I" needs a positive image count, and "B" accepts any
		// of the three. Any other type is never shareable. A "T" item with only a weight passes,
		// while an "I" item with only text fails.
		if ("T".equals(item.getShareType())) {
			if (!noText || !noMeasure) {
				return true;
			}
		} else if ("I".equals(item.getShareType())) {
			if (!noImage) {
				return true;
			}
		} else if ("B".equals(item.getShareType()) && (!noText || !noMeasure || !noImage)) {
			return true;
		}
		return false;
	}

	/**
	 * Get DiaryRecordItem separated by mode
	 *
	 * If an item is passed, edit a copy of it, otherwise create a new one
	 */
	private void initFromIntent(Intent intent, boolean isFirst) {

		String type = intent.getStringExtra("extra_type");
		switch (type) {
			case "type_create":
				MODE = MODE_CREATE;
				break;
			case "type_edit":
				MODE = MODE_EDIT;
				break;
		}

		DiaryRecordItem recordItem = (DiaryRecordItem) intent
				.getSerializableExtra("DiaryRecordItem");

		if (recordItem == null) {
			mOriginalRecordItem = null;

			mDiaryRecordItem = new DiaryRecordItem();
			// initialization
			mDiaryRecordItem.setId(-1);
			mDiaryRecordItem
					.setSharedScope("family");
			mDiaryRecordItem.setShareType("B");

			mDiaryRecordItem.setBirthBaseDay(SettingsUtil.getInstance().getBirthBaseDayInt());

			if (MODE == MODE_EDIT) {
				MODE = MODE_CREATE;
			}
		} else {
			mOriginalRecordItem = recordItem;
			try {
				mDiaryRecordItem = (DiaryRecordItem) mOriginalRecordItem
						.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				mDiaryRecordItem = new DiaryRecordItem();
				mDiaryRecordItem.setId(mOriginalRecordItem.getRowId());

				mDiaryRecordItem
						.setDiaryId(mOriginalRecordItem.getDiaryId());
			}
		}

		// Built twice so the edit list is a separate list, and changes to it cannot reach the
		// original list.
		mOriginalImageList = getImageInfoListFromDiaryRecordItem(mDiaryRecordItem);

		mEditImageList = getImageInfoListFromDiaryRecordItem(mDiaryRecordItem);
	}

	/**
	 * Without a birthday, without an item, or for a new item with no date yet, the day count is
	 * today's age clamped to 1..DAYS_MAX. Without a birthday, updateCalendarWithAgeDays does
	 * nothing, so the calendar stays at today. Otherwise the calendar takes the item's date, and
	 * the count is measured from the birthday to that date, unclamped.
	 */
	private void initDateAndTime() {
		long millis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
		boolean isBirthdaySet = BackendUtil.isBirthdaySet();
		mBirthCalendar = Calendar.getInstance();
		if (isBirthdaySet) {
			mBirthCalendar.setTimeInMillis(millis);
		} else {
			// without birthday, treated as unsaved state
			mBirthCalendar = null;
		}

		mCurrentCalendar = Calendar.getInstance();
		if (mBirthCalendar == null || (mDiaryRecordItem == null) || (mDiaryRecordItem.getDateMillis() <= 0 && MODE == MODE_CREATE)) {
			// days from birth until today
			mDaysForServer = (int) EvvoLinUtils.getDaysFromBirth(mCurrentBabyId);
			if (mDaysForServer > DAYS_MAX) {
				mDaysForServer = DAYS_MAX;
			} else if (mDaysForServer < 1) {
				mDaysForServer = 1;
			}
			// Set the mCurrentCalendar's date from the age in days
			updateCalendarWithAgeDays(mCurrentCalendar, mDaysForServer);
		} else {
			// from the item's date
			mCurrentCalendar.setTimeInMillis(mDiaryRecordItem.getDateMillis());
			mDaysForServer = (int)EvvoLinUtils.getDaysBetween(mBirthCalendar.getTimeInMillis(), mCurrentCalendar.getTimeInMillis());
		}
	}

	/**
	 * In create mode, a draft is needed when something has changed or any image or text field is
	 * non-empty. A pending picker or crop, or a finish in progress, suppresses it.
	 */
	private boolean isNeedSaveDraft(){
		if (MODE == MODE_CREATE){
			if(mIsNotCheckDraft)
				return false;
			if(mIsUpdated)
				return true;
			if((mEditImageList.size() > 0)
					|| metGrowth.length() > 0
					|| metHeight.length() > 0
					|| metWeight.length() > 0
					|| metHead.length() > 0){
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false for an activity that is no longer alive, so showShareDiaryPolicyNotice stops
	 * early for it without showing anything.
	 */
	static boolean isShareDiaryPolicyConfirmed(Activity activity){
		if(!Util.isActivityAlive(activity))
			return false;
		SharedPreferences pref = activity.getSharedPreferences(
				"evvolin_pref", Context.MODE_PRIVATE);
		return pref.getBoolean(PREF_KEY_SHARE_DIARY_POLICY_CONFIRMED, false);
	}

	// UI refresh method
	private void refreshUI(DiaryRecordItem item) {

		metDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDayForUI(mDaysForServer)));
		mtvDateFromDays.setText(getDateStringFromDays(mDaysForServer));

		float h = UnitUtils.convertLengthValue(item.getHeight(), item.getHeightUnit());
		if (h <= 0) {
			metHeight.setText("");
		} else {
			metHeight.setText(growthDeciamlFormat.format(h));
		}

		float w = UnitUtils.convertWeightValue(item.getWeight(), item.getWeightUnit());
		if (w <= 0) {
			metWeight.setText("");
		} else {
			metWeight.setText(growthDeciamlFormat.format(w));
		}
		float he = UnitUtils.convertLengthValue(item.getHead(), item.getHeadSizeUnit());
		if (he <= 0) {
			metHead.setText("");
		} else {
			metHead.setText(growthDeciamlFormat.format(he));
		}
		metGrowth.setText(item.getGrowth());

		mslShared.setSettingText(
				getSharedScopeText(item.getSharedScope(), item.getShareType()));

		mImageAdapter.notifyDataSetChanged();

	}

	/**
	 * Draft image paths all become local images, and the item and list replace the working ones
	 * before the fields are refilled.
	 */
	private void refreshUIFromDraft(DiaryRecordItem item, String[] paths) {
		ArrayList<ImageInfo> info = new ArrayList<ImageInfo>();
		if (paths != null) {
			for (String path : paths)
				info.add(ImageInfo.newLocalImageInfo(path));
		}
		mEditImageList = info;
		mDiaryRecordItem = item;
		refreshUI(item);
	}

	// save current input data as draft
	private void saveDraftToPref(){
		mDraftItem = createDiaryRecordItemForSaveInstance();
		String json, jsonImages = null;
		Gson gson = new Gson();
		json = gson.toJson(mDraftItem, DiaryRecordItem.class);

		if(mEditImageList != null && mEditImageList.size() > 0){
			String[] paths = new String[mEditImageList.size()];
			for(int i = 0; i < mEditImageList.size(); i++){
				paths[i] = mEditImageList.get(i).getLocalImagePath();
			}
			jsonImages = gson.toJson(paths, String[].class);
		}

		SharedPreferences pref = getSharedPreferences(
				"evvolin_growth_pref", Context.MODE_PRIVATE);
		pref.edit()
				.putString(getDraftPrefKey(mCurrentBabyId), json)
				.putString(getDraftImagePrefKey(mCurrentBabyId), jsonImages)
				.apply();
	}

	// edited thread save
	private void saveModificationToServer(DiaryRecordItem item,
										  final ArrayList<ImageInfo> editImagePath) {
		if (item == null) {
			Util.showToast(this,
					getString(R.string.error_failed_to_save));
			return;
		}
		// Check if can save as public
		if("public".equals(item.getSharedScope()) && !hasContentToShare(item)
				&& ("T".equals(item.getShareType()) || editImagePath.isEmpty())) {
			Util.showToast(this,
					getString(R.string.not_shared_because_of_no_content_to_share));
			mIsSaving = false;
			return;
		}

		// create or update event
		DiaryRecordTask task = new DiaryRecordTask(GrowthEdit.this,
				item, Action.UPDATE, new OnFinish() {

			@Override
			public void done(boolean isSucceeded,
							 DiaryRecordItem item) {
				if (isSucceeded) {
					Util.sendGAEvent(TAG, "DiaryUpdate", "Success");
					mDiaryRecordItem = item;

					mIsUpdated = true;
					Util.showToast(
							GrowthEdit.this,
							GrowthEdit.this
									.getString(R.string.growth_item_modified),
							Toast.LENGTH_SHORT);

					finishWithResultCode();
				} else {
					// error case!!
					mIsSaving = false;
					Log.e(TAG, "update Event() Error!");
				}
			}
		});

		task.execute(editImagePath);
	}

	/**
	 * Compares against the localized labels set by getSharedScopeText. Any text other than the
	 * full or partial label, the not-shared label included, falls to family with "T".
	 */
	private void setSharedFromInput(DiaryRecordItem item){
		String text = mslShared.getSettingText();
		if(text.equals(getString(R.string.shared_full))){
			item.setSharedScope("public");
			item.setShareType("B");
		}else if(text.equals(getString(R.string.shared_partial))){
			item.setSharedScope("public");
			item.setShareType("T");
		}else{
			item.setSharedScope("family");
			item.setShareType("T");
		}
	}

	/**
	 * The chosen scope is applied at once, while the policy notice stays open. If the user then
	 * cancels the notice, the scope reverts to family with "T". When the policy was already
	 * accepted, no notice appears and the choice stands.
	 */
	private void showChangeSharedSchopeDialog(String scope, String type){
		SharedScopeDialog view = new SharedScopeDialog(GrowthEdit.this);
		view.setDefault(getSharedScopeIndex(scope, type));
		view.setListener(new SharedScopeDialog.OnSelectScopeListener() {
			@Override
			public void onSelectScope(int choice) {
				if(choice != 2){
					showShareDiaryPolicyNotice(GrowthEdit.this, new PolicyConfirmListener() {
						@Override
						public void confirmed(boolean isConfirm) {
							if(!isConfirm)
								changeSharedScope("family", "T");
						}
					});
				}
				if(choice == 0){
					changeSharedScope("public", "B");
				}else if(choice == 1){
					changeSharedScope("public", "T");
				}else{
					changeSharedScope("family", "T");
				}
			}
		});
		view.getDialog().show();
	}

	/**
	 * Does nothing, and calls no listener, when the activity is gone or the policy was accepted
	 * before. The dialog cannot be dismissed without a button, so the listener gets exactly one
	 * answer per display.
	 */
	static void showShareDiaryPolicyNotice(final Activity activity, final PolicyConfirmListener policyConfirmListener){
		if(!Util.isActivityAlive(activity))
			return;

		if(isShareDiaryPolicyConfirmed(activity))
			return;

		final SharedPreferences pref = activity.getSharedPreferences(
				"evvolin_pref", Context.MODE_PRIVATE);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.usage_guide)
				.setMessage(R.string.share_diary_policy_notice_detail_message)
				.setCancelable(false)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						policyConfirmListener.confirmed(false);
						dialog.cancel();
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored in evvolin_pref, a different file from the drafts, so deleting a
						// draft never clears it.
						pref.edit().putBoolean(PREF_KEY_SHARE_DIARY_POLICY_CONFIRMED, true).apply();
						policyConfirmListener.confirmed(true);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Day 1 is the birth date itself, and the time of day of c is kept. For a birthday on the 30th
	 * of a 31-day month, days = 3 gives the 1st of the next month. The call is ignored when there
	 * is no birthday, c is null, or days is 0 or less.
	 */
	private void updateCalendarWithAgeDays(Calendar c, int days) {
		if(mBirthCalendar != null && c != null && days > 0) {
			Calendar cloneCal = (Calendar) c.clone();
			cloneCal.set(Calendar.YEAR, mBirthCalendar.get(Calendar.YEAR));
			cloneCal.set(Calendar.MONTH, mBirthCalendar.get(Calendar.MONTH));
			cloneCal.set(Calendar.DAY_OF_MONTH, mBirthCalendar.get(Calendar.DATE));
			cloneCal.add(Calendar.DATE, days-1);
			c.setTimeInMillis(cloneCal.getTimeInMillis());
		}
	}

	/**
	 * The draft flag is set before deleting so that the onPause following finish() cannot write
	 * the draft again. The working item, not the last save copy, is always put under
	 * "DiaryRecordItem".
	 */
	private void finishWithResultCode(boolean isUpdated, String option) {
		// draft is no longer needed
		mIsNotCheckDraft = true;
		deleteDraft();

		Intent intent = new Intent();
		intent.putExtra("DiaryRecordItem", mDiaryRecordItem);

		if(!TextUtils.isEmpty(option))
			intent.putExtra("ResultOptionForDiary", option);

		setResult(isUpdated ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				intent);
		finish();
	}

	/**
	 * Shows the images in list order, followed by an add tile while fewer than
	 * mMaxImageCountOfDiary images exist. The total is capped at
	 * mMaxAvailableViewImageCountOfDiary.
	 */
	public class ImageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int VIEW_TYPE_IMAGES = 0;
		private static final int VIEW_TYPE_ADD = 1;

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ThreadImageView iv;
			/**
			 * Listeners are chosen from the view type at creation. RecyclerView reuses a holder
			 * only for the same view type, so a reused image tile keeps the crop and delete
			 * handlers.
			 */
			public ItemViewHolder(View view, final int viewType) {
				super(view);
				iv = (ThreadImageView) view.findViewById(R.id.iv);
				if (viewType == VIEW_TYPE_IMAGES) {
					iv.setOnClickListener(onImageCrop);
					iv.setOnDeleteClickListener(onImageDelete);
				} else {
					iv.setOnClickListener(onStartPicker);
					view.setTag(this);
				}
			}

			public void setValue(ImageInfo image) {
				iv.init(image);
			}

		}

		public ImageRecyclerAdapter(){
			super();
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the list are the add tile only while there is room. At the limit,
			// every position is treated as an image.
			if (mEditImageList.size() < mMaxImageCountOfDiary) {
				if (position < mEditImageList.size())
					return VIEW_TYPE_IMAGES;
				else
					return VIEW_TYPE_ADD;
			} else {
				return VIEW_TYPE_IMAGES;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_growth_input_image, parent, false);
			return new ItemViewHolder(view, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

			final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
			onItemViewBind(itemViewHolder, position);
		}

		public void onItemViewBind(final ItemViewHolder holder, final int position) {
			// For the add tile, getItem returns null, and the view is initialised with null.
			ImageInfo val = getItem(position);
			holder.setValue(val);
		}

		@Override
		public int getItemCount() {
			return Math.min(isShowAddImageView() ? mEditImageList.size() + 1
					: mEditImageList.size(), mMaxAvailableViewImageCountOfDiary);
		}

		/**
		 * Returns null for any position past the list, which is how the add tile gets its value.
		 */
		public ImageInfo getItem(int position) {
			if (position < mEditImageList.size()) {
				if (mEditImageList.size() > 0) {
					return mEditImageList.get(position);
				}
			}
			return null;
		}


		public boolean isShowAddImageView() {
			return mEditImageList.size() < mMaxImageCountOfDiary;
		}

		public void updateList() {
			notifyDataSetChanged();
		}
	}
}
