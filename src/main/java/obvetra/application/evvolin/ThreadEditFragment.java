/*
 * Lets the user write a new thread or edit an existing one (title, content, tags, photos and a
 * manner-photo flag) and then uploads it. onCreateView reads the ThreadItem argument, where null
 * means a new thread, wires the views and calls initData to fill the fields and the image list.
 * Picked photos arrive through the PhotoAlbumManager listener into mImageParamsList, and
 * setImageViewByList redraws the fixed row of image slots from that list after each change.
 * Posting runs checkEditable, builds UploadThreadParams and passes them with the image list to
 * ActivityRecordSyncManager. The back key and the exit dialog use mIsUploadCompleted and the typed
 * text to decide whether to ask before leaving.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.dialog.TagSelectDialog;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;
import obvetra.application.evvolin.ui.thread.ThreadImageView;

public class ThreadEditFragment extends ThreadFragment {
	/**
	 * Minimum gap between two accepted post taps. checkEditable ignores a tap that comes sooner,
	 * so a quick double tap does not start a second upload.
	 */
	private static long NOT_TOUCH_TIME_MILLI = 1000;
	
	private final String TAG = "ThreadEdit";
	private Context mCtx;
	
	private InputMethodManager imm;
	
	private View mRootView;
	private Toolbar toolbar;
	private TextView tvTags;
	private EditText etTitle;
	private EditText etContent;
	
	private CheckBox cbUseMannerPhoto;
	
	private TextView btCamera;
	
	// attach photo image view list
	private ArrayList<ThreadImageView> mListImageViews;
	
	private ThreadTagProvider tagProvider;
	/**
	 * Thread being edited, read from the fragment arguments. Null means a new thread, and that
	 * choice switches the branches in initData, runSync and the completion toast.
	 */
	private ThreadItem mEditData;
	
	private PhotoAlbumManager photoManager;
	
	// attach photo list info. there may be local item and server item
	private List<ImageInfo> mImageParamsList;
	
	// selected tag item id list
	private List<String> selectedTagIds;
	
	/**
	 * elapsedRealtime of the last post tap that passed the debounce; it is 0 until the first one.
	 */
	private long mLastClickTime = 0;
	
	/**
	 * updateTagUI reads this to choose between the hint text and the tag names. It is false while
	 * the list holds only the default current-group tag.
	 */
	private boolean mIsSelectTagDialog = false; // whether select any tags from dialog
	private boolean mIsUploadCompleted = false; // whether upload completed
	
	/**
	 * Read from integer resources in onCreate and again in onCreateView. maxImageSize also bounds
	 * how many slots setImageViewByList fills.
	 */
	private int maxTitleLength;
	private int maxContentLength;
	private int maxImageSize;
	
	/**
	 * Posting is blocked when any of these substrings appears in the content. hasFilterKeywords
	 * compares them against the lowercased content with all whitespace removed.
	 */
	private final String[] filterKeywords = { "http://", "https://", "story.kakao", "open.kakao", "blog.naver.com",
			".me/", ".ly/", "\uac04\ub2e8\ud55c\ubd80\uc5c5", "\ubd80\uc5c5\uc785", "\ubd80\uc5c5\uc2dc\uc791\ud588",
			"\ud64d\ubcf4\ub9cc\ud558\uc2dc\uba74", "\ud64d\ubcf4\ud558\uc2dc\uba74\ub05d",
			"\ubc30\uc6cc\ubcf4\uc2e4", "\ubb38\uc758\uc8fc\uc138\uc694", "\uc7ac\ud0dd\ubd80\uc5c5",
			"\ud3b8\uc0c8\ub07c", "\ud3b8\ub188", "\uc528\ubc1c", "\uc2dc\ubc1c", "\uc774\uc0c8\ub07c",
			"\u3145\u3142", "\uc0b4\uc778", "\ubcd1\uc2e0"};
	
	/**
	 * Appends a picked photo unless the list is already at maxImageSize or already holds an
	 * ImageInfo that equals it, then redraws the slots. Example: with a limit of 5 and five
	 * images, a sixth pick is dropped without a toast.
	 */
	private void addImage(ImageInfo addInfo) {
		if (mImageParamsList.size() >= maxImageSize)
			return;
		
		if (mImageParamsList.contains(addInfo)) {
			return;
		}
		mImageParamsList.add(addInfo);
		setImageViewByList();
	}
	
	/**
	 * Returns true only when both title and content are empty, meaning back can leave without
	 * asking. It hides the keyboard first. Whitespace-only text counts as non-empty here, while
	 * checkEditable trims before it checks.
	 */
	private boolean checkBackable() {
		// check content and title length. user has to write something
		View view = this.getActivity().getWindow().getDecorView();
		this.imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
		
		if (!TextUtils.isEmpty(this.etTitle.getText())) {
			return false;
		}

		if (!TextUtils.isEmpty(this.etContent.getText())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Validates a post in a fixed order: debounce, tag label, trimmed title, trimmed content,
	 * filter words. The first failure shows its toast and returns false. The tap time is stored
	 * before the field checks, so a tap rejected for a missing title still starts a new one-second
	 * window.
	 */
	private boolean checkEditable() {
		// check whether is in wrong
		View view = getActivity().findViewById(android.R.id.content);
		this.imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		// Example: if the last accepted tap was at 5000 ms and this one comes at 5600 ms, the gap
		// of 600 is under 1000. The tap is then ignored with no toast, and mLastClickTime stays at
		// 5000.
		if (SystemClock.elapsedRealtime() - this.mLastClickTime < NOT_TOUCH_TIME_MILLI) {
			return false;
		}
		this.mLastClickTime = SystemClock.elapsedRealtime();
		
		// The label is empty only when updateTagUI resolved none of the selected ids through the
		// provider. The grey hint text counts as non-empty.
		if(TextUtils.isEmpty(tvTags.getText())) {
			Util.showToast(getActivity(), this.getString(R.string.thread_edit_fail_missing_tag));
			return false;
		}
		
		if (TextUtils.isEmpty(etTitle.getText().toString().trim())) {
			Util.showToast(getActivity(), this.getString(R.string.thread_edit_fail_missing_title));
			return false;
		}
		
		String strContent = etContent.getText().toString().trim();
		
		if (TextUtils.isEmpty(strContent)) {
			Util.showToast(getActivity(), this.getString(R.string.thread_edit_fail_missing_content));
			return false;
		}
		
		if (hasFilterKeywords(strContent)) {
			Util.showToast(getActivity(), this.getString(R.string.error_because_of_filter_words));
			return false;
		}
		return true;
	}
	
	// check whether the input contains any filter keyword, ignoring case and whitespace
	private boolean hasFilterKeywords(String input) {
		if (TextUtils.isEmpty(input)) return false;
		
		String lwr = input.toLowerCase();
		String[] keywords = filterKeywords;
		
		for (String keyword : keywords) {
			if (lwr.replaceAll("\\s+", "").contains(keyword)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fills the form from mEditData, or sets defaults for a new thread, and then refreshes the tag
	 * label. It needs mImageParamsList, the image slots, the checkbox and tagProvider to exist
	 * already, which is why onCreateView calls it last.
	 */
	private void initData() {
		selectedTagIds = new ArrayList<String>();
		if (this.mEditData != null) {
			// set tag from original contents
			this.mIsSelectTagDialog = true;
			// The existing tags count as a dialog selection, so updateTagUI lists their names
			// instead of the hint.
			this.selectedTagIds.addAll(Arrays.asList(this.mEditData.getTags()));
			
			// set title & move cursor
			this.etTitle.setText(this.mEditData.getTitle());
			this.etTitle.setSelection(this.etTitle.length());
			
			// set content & move cursor
			this.etContent.setText(this.mEditData.getContent());
			this.etContent.setSelection(this.etContent.length());
			
			Image[] images = this.mEditData.getImages();
			// Server images past maxImageSize are not loaded. Example: with 7 images and a limit
			// of 5, only images 0 to 4 become server ImageInfo entries.
			int imageCount = images == null ? 0 : images.length;
			imageCount = Math.min(imageCount, this.maxImageSize);
			
			// add image url
			if (imageCount > 0){
				for(int i = 0 ; i < imageCount; i++) {
					this.mImageParamsList.add(ImageInfo.newServerImageInfo(images[i].get_id()));
				}
			}
			
			// set image views
			setImageViewByList();
			
			// set Manner Photo
			cbUseMannerPhoto.setChecked(mImageParamsList.size() > 0 && this.mEditData.getManner_photo());
		} else {
			// selected tag.
			// select current group tag for default
			this.selectedTagIds.add(tagProvider.getCurrentTag().get_id());
			
			// set image view init
			setImageViewInit();
			
			// set Manner Photo
			cbUseMannerPhoto.setEnabled(false);
			// A new thread starts with no photos, so the manner-photo option starts unchecked and
			// disabled. setImageViewByList enables it once a photo is added.
			cbUseMannerPhoto.setChecked(false);
		}
		
		// set tag
		updateTagUI();
	}
	
	/**
	 * Copies the current title, content, tag ids and checkbox state. The text is sent as typed,
	 * even though checkEditable checked trimmed copies.
	 */
	private UploadThreadParams makeUploadThreadparams() {
		UploadThreadParams params = new UploadThreadParams();
		params.setTitle(this.etTitle.getText().toString());
		params.setContent(this.etContent.getText().toString());
		params.setTags(selectedTagIds);
		params.setManner_photo(this.cbUseMannerPhoto.isChecked());
		return params;
	}
	
	/**
	 * Returns true when it has consumed the back press by showing the exit dialog. It returns
	 * false, letting the caller go back, after a finished upload or when title and content are
	 * both empty.
	 */
	@Override
	public boolean doOnBackPressed() {
		super.doOnBackPressed();
		
		// present dialog
		if (this.mIsUploadCompleted || checkBackable()) {
			return false;
		}
		
		showExitDialog();
		return true;
	}
	
	/**
	 * Stores the thread to edit, or null for a new one, under the "ThreadItem" key that
	 * onCreateView reads back.
	 */
	static ThreadEditFragment newInstance(ThreadItem editData) {
		ThreadEditFragment fragment = new ThreadEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("ThreadItem", editData);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Does nothing; back handling here runs through doOnBackPressed.
	 */
	@Override
	public void onBackEvent() {}
	
	/**
	 * Turns on the options menu and reads the keyboard service and the three limits. onCreateView
	 * repeats the same setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		mCtx = this.getActivity().getApplicationContext();
		this.imm = (InputMethodManager) mCtx.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		
		this.maxTitleLength = getResources().getInteger(R.integer.max_thread_title_length);
		this.maxContentLength = getResources().getInteger(R.integer.max_thread_content_length);
		this.maxImageSize = getResources().getInteger(R.integer.max_count_of_image_for_thread);
	}
	
	/**
	 * Clears the items already in the menu so that only the edit menu, with its post item, shows.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.thread_edit_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Gathers the dependencies, inflates the layout, wires the listeners and finally fills in the
	 * data. The host must be a ThreadEditActivity, because the photo manager is fetched by casting
	 * the activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		
		mCtx = this.getActivity().getApplicationContext();
		this.imm = (InputMethodManager) mCtx.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		
		this.maxTitleLength = getResources().getInteger(R.integer.max_thread_title_length);
		this.maxContentLength = getResources().getInteger(R.integer.max_thread_content_length);
		this.maxImageSize = getResources().getInteger(R.integer.max_count_of_image_for_thread);
		
		// set data and provider
		setThreadTagProvider(ThreadTagProvider.getInstance());
		
		ThreadItem journal = (ThreadItem) getArguments().getSerializable("ThreadItem");
		setEditData(journal);
		
		// The activity owns the PhotoAlbumManager, so picked photos reach this fragment only
		// through the listener set next.
		setPhotoAlbumManager(((ThreadEditActivity) getActivity()).getPhotoManager());
		setPhotoFinishListener();

		
		// for screen view component init
		LayoutInflater lf = inflater;
		final View v = lf.inflate(R.layout.thread_edit_fragment, container, false);
		mRootView = v;
		
		this.toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		
		this.tvTags = (TextView) this.mRootView.findViewById(R.id.tags);
		this.tvTags.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showTagSelectDialog();
			}
		});
				
		this.etTitle = (EditText) this.mRootView.findViewById(R.id.title);
		// Cuts the text past maxTitleLength and shows a toast. Example: with a limit of 40,
		// pasting 45 characters deletes positions 40 to 44, resets the text and moves the cursor
		// to the end. The setText call fires this watcher again, but the text is then within the
		// limit, so it stops.
		this.etTitle.addTextChangedListener(new TextWatcher() {
			String strCur;
			
			@Override
			public void afterTextChanged(Editable inputText) {
				if(inputText.length() > ThreadEditFragment.this.maxTitleLength) {
					inputText.delete(ThreadEditFragment.this.maxTitleLength, inputText.length());
					ThreadEditFragment.this.etTitle.setText(inputText);
					ThreadEditFragment.this.etTitle.setSelection(inputText.length());
					
					ThreadEditFragment.this.showMaxLengthToast(ThreadEditFragment.this.maxTitleLength);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		this.etContent = (EditText) this.mRootView.findViewById(R.id.content);
		// Same cutting as the title watcher, checked against maxContentLength.
		this.etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > ThreadEditFragment.this.maxContentLength) {
					s.delete(ThreadEditFragment.this.maxContentLength, s.length());
					ThreadEditFragment.this.etContent.setText(s);
					ThreadEditFragment.this.etContent.setSelection(s.length());
					
					ThreadEditFragment.this.showMaxLengthToast(ThreadEditFragment.this.maxContentLength);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		this.cbUseMannerPhoto = (CheckBox) this.mRootView.findViewById(R.id.cbUseMannerPhoto);
		
		// init thread image views
		mListImageViews = new ArrayList<ThreadImageView>();
		// setImageViewByList indexes these slots by list position, including the slot at index
		// size, so the number of slots has to be at least maxImageSize.
		mListImageViews.add( (ThreadImageView) mRootView.findViewById(R.id.imageView1) );
		mListImageViews.add( (ThreadImageView) mRootView.findViewById(R.id.imageView2) );
		mListImageViews.add( (ThreadImageView) mRootView.findViewById(R.id.imageView3) );
		mListImageViews.add( (ThreadImageView) mRootView.findViewById(R.id.imageView4) );
		mListImageViews.add( (ThreadImageView) mRootView.findViewById(R.id.imageView5) );
		
		// set mode for image view
		for( ThreadImageView ImageView : mListImageViews ) {
			ImageView.setOnDeleteClickListener(onImageDelete);
			ImageView.setOnClickListener(onCameraHandleListener);
		}
		
		// init images
		mImageParamsList = new ArrayList<ImageInfo>();
		
		// init data
		initData();
		
		return mRootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The post item always reports the event as handled, even when validation fails and
		// nothing is uploaded.
		if (item.getItemId() == R.id.ID_POST) {
			if (checkEditable()) {
				UploadThreadParams params = makeUploadThreadparams();
				runSync(params);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu each time it is prepared, so it holds only the edit menu items.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.thread_edit_menu, menu);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the toolbar title and back arrow on every resume. The arrow marks the activity as
	 * canceled and then calls the activity's onBackPressed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		toolbar.setTitle(this.getString(R.string.thread_edit_title));
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ThreadEditActivity)getActivity()).setCanceled(true);
				getActivity().onBackPressed();
			}
		});
	}
	
	// on added camera view
	private View.OnClickListener onCameraHandleListener = new View.OnClickListener() {

		// Opens the photo picker only from a visible, empty slot. When the list is already full it
		// shows the limit toast instead.
		@Override
		public void onClick(View v) {
			ThreadImageView thisView = ((ThreadImageView) v);
			if (thisView.getImageInfo() != null || thisView.getVisibility() != View.VISIBLE)
				return;
			else {
				if (mImageParamsList.size() >= ThreadEditFragment.this.maxImageSize) {
					Util.showToast(getActivity(), ThreadEditFragment.this.getString(R.string.thread_image_max, ThreadEditFragment.this.maxImageSize), 0);
				} else
					PhotoAlbumManager.startForThread(getActivity() );
			}
		}
	};
	
	// on remove selected photo
	private ThreadImageView.OnDeleteListener onImageDelete = new ThreadImageView.OnDeleteListener(){
		@Override
		public void onDelete(ThreadImageView view, ImageInfo imageInfo) {
			// Passes the slot's ImageInfo on to removeImage.
			removeImage(imageInfo);
		}
	};
	
	/**
	 * Removes the image from the list, deletes the file of a local image, and redraws the slots.
	 * The file is deleted whenever the info is local, even if the list did not contain it. Server
	 * images are only dropped from the list.
	 */
	private void removeImage(ImageInfo deleteInfo) {
		if (mImageParamsList.size() <= 0)
			return;
		if(mImageParamsList.contains(deleteInfo))
			mImageParamsList.remove(deleteInfo);
		
		// delete from local storage
		if (deleteInfo.isLocalImage()) {
			Util.deleteFile(deleteInfo.getLocalImagePath());
		}
		setImageViewByList();
	}
	
	/**
	 * Uploads the images and params, passing the thread id when editing and null when creating. On
	 * success with data it marks the upload complete, shows the matching toast, hands an edited
	 * result to the activity and goes back. A failure or null data does nothing here, and the form
	 * stays open.
	 */
	private void runSync(UploadThreadParams param) {

		this.mIsUploadCompleted = false;

		ActivityRecordSyncManager.getInstance().runUploadThread(getActivity(),
				mImageParamsList, this.mEditData != null ? mEditData.get_id() : null, param,
				new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {

					@Override
					public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
						if (result.isOK() && data != null) {

							// Set before onBackPressed so that doOnBackPressed lets the exit
							// through without the unsaved-changes dialog.
							mIsUploadCompleted = true;

							if (mEditData != null) {
								Util.showToast(getActivity(),
										ThreadEditFragment.this.getString(R.string.thread_edit_completed), 0);
								((ThreadEditActivity) getActivity()).setEditData((ThreadItem) data);
							} else {
								Util.showToast(getActivity(),
										ThreadEditFragment.this.getString(R.string.thread_upload_completed), 0);
							}

							getActivity().onBackPressed();
						}
						return;
					}
				});
	}
	
	// set last photo list
	private void setImageViewByList() {
		// Clears and hides every slot, then fills slot i with image i. Example: with 2 images and
		// a limit of 5, slots 0 and 1 show images, slot 2 shows as an empty add slot, and slots 3
		// and 4 stay gone.
		for(ThreadImageView tiView : mListImageViews) {
			tiView.init(null);
			tiView.setVisibility(View.GONE);
		}
		for(int i = 0 ; i < mImageParamsList.size() ; i++) {
			ThreadImageView tiView = mListImageViews.get(i);
			tiView.init(mImageParamsList.get(i));
			tiView.setVisibility(View.VISIBLE);
		}
		
		// show next empty view for adding a photo
		if (mImageParamsList.size() < maxImageSize) {
			mListImageViews.get(mImageParamsList.size()).setVisibility(View.VISIBLE);
		}
		// Enabled by the photo count alone; the checked state is left unchanged.
		this.cbUseMannerPhoto.setEnabled(this.mImageParamsList.size() > 0);
		
	}
	
	// set image view init
	private void setImageViewInit() {
		// Same result as setImageViewByList with an empty list, used for a new thread: only the
		// first slot is visible, and it is empty.
		for(ThreadImageView tiView : mListImageViews) {
			tiView.init(null);
			tiView.setVisibility(View.GONE);
		}
		// init first view
		mListImageViews.get(0).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only single-image deliveries are handled. Each URI becomes a local ImageInfo passed to
	 * addImage, which applies the limit and the duplicate check.
	 */
	private void setPhotoFinishListener() {
		this.photoManager.setListener(new PhotoAlbumManager.OnGetImageListener() {

			@Override
			public void onGetImages(ArrayList<String> uris) {}

			@Override
			public void onOneGetImage(String uri) {
				ThreadEditFragment.this.addImage(ImageInfo.newLocalImageInfo(uri));
			}
		});
	}
	
	// set last EditData object
	public void setEditData(ThreadItem data) {
		this.mEditData = data;
	}
	
	public void setPhotoAlbumManager(PhotoAlbumManager photoAlbumManager) {
		this.photoManager = photoAlbumManager;
	}
	
	public void setThreadTagProvider(ThreadTagProvider tagProvider) {
		this.tagProvider = tagProvider;
	}
	
	private void showMaxLengthToast(int length) {
		// Shows the limit as a toast placed near the top of the screen, offset by 60 dp converted
		// to pixels.
		Util.showToastOnTop(getActivity(), this.mCtx.getString(R.string.thread_write_max, length), (int) Util.dpToPx(this.mCtx, 60.0F), 0);
	}

	// update tag UI
	private void updateTagUI() {
		// Shows a grey HTML hint naming the current group when no tag was chosen in the dialog;
		// otherwise it shows a comma-separated list of names. Example: ids for tags named A and B
		// give "A, B". Ids the provider cannot resolve are skipped, so the list can end up empty.
		if (this.selectedTagIds == null || this.selectedTagIds.size() <= 0 || !mIsSelectTagDialog) {

			final int textGreyColor = getResources().getColor(R.color.textGrey);
			StringBuilder builder = new StringBuilder();

			builder.append(getString(R.string.thread_select_tag_title))
					.append( "<font color=" + textGreyColor + ">")
					.append(getString(R.string.thread_select_tag_title_desc, tagProvider.getCurrentTag().getName()))
					.append("</font>");

			tvTags.setText(Html.fromHtml(builder.toString()));
		} else {
			StringBuffer buffer = new StringBuffer();
			for (String id : this.selectedTagIds) {
				Tag tag = this.tagProvider.getTag(id);
				if (tag != null) {
					if (buffer.length() > 0) buffer.append(", ");
					buffer.append(tag.getName());
				}
			}
			this.tvTags.setText(buffer.toString());
		}
	}
	
	private void showTagSelectDialog() {
		// hide keyboard
		View view = this.getActivity().getWindow().getDecorView();
		// Hides the keyboard so it does not cover the dialog.
		this.imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
		
		TagSelectDialog.Builder builder = new TagSelectDialog.Builder(this.getActivity())
				.setTagProvider(this.tagProvider)
				.setSelectedTagList(this.selectedTagIds)
				.setListener(new TagSelectDialog.OnTagSelectChangedListener() {

			@Override
			public void onCancelClickListener(TagSelectDialog dialog, View button) {
				dialog.dismiss();
			}
			
			@Override
			public void onDoneClickListener(TagSelectDialog dialog, List<Tag> selectedTagList) {
				// An empty selection falls back to the current group tag and clears
				// mIsSelectTagDialog. The label then returns to the hint, while the post still
				// carries one tag.
				if (selectedTagList.size() <= 0) {
					ThreadEditFragment.this.selectedTagIds.clear();
					// set current group
					ThreadEditFragment.this.selectedTagIds.add(ThreadEditFragment.this.tagProvider.getCurrentTag().get_id());
					ThreadEditFragment.this.mIsSelectTagDialog = false;
				} else {
					ThreadEditFragment.this.mIsSelectTagDialog = true;
					ThreadEditFragment.this.selectedTagIds.clear();
					for (Tag tag : selectedTagList) {
						ThreadEditFragment.this.selectedTagIds.add(tag.get_id());
					}
				}
				

				updateTagUI();
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Asks whether to discard the draft. OK marks the activity as canceled and calls its
	 * doBackPressed; Cancel only closes the dialog and keeps the edit.
	 */
	public void showExitDialog() {

		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
		final TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		final TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);

		tvTitle.setText(this.getString(R.string.thread_edit_cancel));
		tvMsg.setVisibility(View.GONE);

		final Button btnCancel = (Button) dialog.findViewById(R.id.btCancel_button);
		final Button btnOk = (Button) dialog.findViewById(R.id.btOk_button);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnOk.setText(this.getString(R.string.ok));
		btnOk.setTextColor(getResources().getColor(R.color.primaryBlue));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((ThreadEditActivity)getActivity()).setCanceled(true);
				((ThreadEditActivity)getActivity()).doBackPressed();
			}
		});
		dialog.show();
	}
}
