/*
 * Lets the user pick images from the device's MediaStore, either browsing everything or one folder
 * at a time, or taking a new photo with the camera, and returns the chosen file paths to the
 * caller. onCreate reads the intent extras and builds the header, the grid and the gallery
 * adapter, then starts a CursorLoader; each load turns the cursor rows into ImageFile objects and
 * hands them to ImageFileInfoAsyncTask. On a full load, that task groups the files by parent
 * directory into mGalleries off the main thread, then fills the adapters. In multi mode,
 * selections accumulate in the grid adapter and are re-processed into temp files on Done. In
 * single mode, the picked or captured image goes through UCrop, and the crop output becomes the
 * only result. mTempFileForCrop and mCameraTempUri carry state across the camera and crop round
 * trips.
 */
package evvolin.imagepicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import evvolin.imagepicker.adapter.GalleryAdapter;
import evvolin.imagepicker.adapter.ImageGridAdapter;
import evvolin.imagepicker.model.Gallery;
import evvolin.imagepicker.model.ImageFile;
import evvolin.imagepicker.utils.ImageIntentUtils;
import evvolin.imagepicker.utils.ImageUtils;
import evvolin.imagepicker.utils.MediaScanner;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Key of the string ArrayList of absolute file paths that doResult puts in the RESULT_OK
     * intent.
     */
    public static final String EXTRA_RESULT = "extra_result";

    // 싱글=0, 다중=1
    public static final String EXTRA_SELECT_MODE = "mode";
    // single=0, multi=1
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    /**
     * Directory handed to ImageIntentUtils.getTempFile for crop inputs, crop outputs and the
     * processed copies made on Done in multi mode; null when the extra is absent.
     */
    public static final String EXTRA_TEMP_DIR_PATH = "temp_dir_path";

    /**
     * Passed to ImageGridAdapter; when absent, the value comes from R.integer.default_max_count.
     */
    public static final String EXTRA_MAX_COUNT = "max_selectable_count";
    /**
     * Paths that seed mResultList, so they start out selected in the grid.
     */
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_selected";

    /**
     * Both crop flags are forwarded unchanged to ImageIntentUtils.startCrop.
     */
    public static final String EXTRA_CIRCLE_CROP = "circle_crop";
    public static final String EXTRA_ONLY_SQUARE = "only_square";

    /**
     * True routes camera output through getTempOutputMediaFile with the app label; false routes it
     * to getTempFile under EXTRA_CAMERA_OUTPUT_PATH.
     */
    public static final String EXTRA_SAVE_CAMERA_TO_GALLERY = "pick_camera_to_gallery";
    public static final String EXTRA_CAMERA_OUTPUT_PATH = "camera_output_path";

    /**
     * Package passed to ImageIntentUtils.startCamera; it falls back to this application's own
     * package.
     */
    public static final String EXTRA_MAIN_PACKAGE = "caller_project_package";
    /**
     * Label used to name the gallery output file and to build the Download/<label>/diaper path
     * checked after launching the camera.
     */
    public static final String EXTRA_MAIN_APP_NAME = "caller_app_label";

    private static final String TAG = "ImagePickerActivity";

    /**
     * A single callback serves both ids: LOADER_FULL_INFO rebuilds the folder list, while
     * LOADER_VIEW_ALL only refills the grid with every image.
     */
    private static final int LOADER_FULL_INFO = 0;
    private static final int LOADER_VIEW_ALL = 1;

    private static final int REQUEST_CAMERA = 500;
    private static final int REQUEST_CROP = 501;

    private String mMainProjectPackage = "";
    private String mMainAppLabel = "";

    /**
     * Folder groups written by the background task and read on the UI thread by the gallery popup
     * and onPostExecute.
     */
    private ArrayList<Gallery> mGalleries;

    /**
     * Both defaults are overwritten by initFromIntent before any view uses them.
     */
    private int mMode = MODE_MULTI;
    private int mMaxCount = 0;

    private boolean mCircleCrop = false;
    private boolean mOnlySquare = false;
    private boolean mSaveToGallery = true;

    private String mTempDirPath = "";
    private String mCameraOutputPath = "";

    private GalleryAdapter mGalleryAdapter;
    private ImageGridAdapter mImageGridAdapter;
    private ImageButton btDone;
    private ListPopupWindow mGalleryListWindow;
    private ImageFileInfoAsyncTask mMakeFileListAsyncTask;

    /**
     * Current selection as file paths; in multi mode it is re-read from the grid adapter, and in
     * single mode it ends up holding just the crop output.
     */
    private ArrayList<String> mResultList;

    /**
     * Bundle key for mCameraTempUri's path, so the camera target survives if the activity is
     * recreated while the camera app is in front.
     */
    private static final String SAVE_STATES_TEMP_FILE = "temp_file";
    /**
     * Input file given to UCrop; it is deleted before a new one is made, when the crop returns,
     * and in onDestroy.
     */
    private File mTempFileForCrop;
    private Uri mCameraTempUri;

    private TextView mGalleryTitle;
    private GridView mGridView;

    /**
     * onCreateLoader records the id, and onLoadFinished uses that id to decide whether the folder
     * groups are rebuilt.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // onLoadFinished reads the first three columns by index into this array, so their order
        // matters.
        private final String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED, // 최신이 앞에 오도록 하기 위해서 DESC sort함.
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID
        };

        // Holds the id of the last created loader; a restart with the other id overwrites it
        // before the next onLoadFinished.
        private int loaderId;
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            ImageUtils.addLogForCrash("LoaderManager: onCreateLoader(id: " + id + ")");
            loaderId = id;
                // SELECTION: 0byte 인 이미지와 gif 이미지는 제외한다.
            String selection = MediaStore.Images.Media.SIZE + ">0"
                                + " AND (" + MediaStore.Images.Media.MIME_TYPE + "=?"
                                    + " OR " + MediaStore.Images.Media.MIME_TYPE + "=?"
                                    + " OR " + MediaStore.Images.Media.MIME_TYPE + "=?"
                                    + " OR " + MediaStore.Images.Media.MIME_TYPE + "=?) ";
            // DATE_ADDED DESC puts the newest image first, so the grid list and each gallery's
            // images are ordered newest first.
            CursorLoader cursorLoader = new CursorLoader(
                                            ImagePickerActivity.this,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            IMAGE_PROJECTION,
                                            selection,
                                            new String[]{"image/jpeg", "image/png", "image/heif", "image/heic" },
                                            MediaStore.Images.Media.DATE_ADDED + " DESC");
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            ImageUtils.addLogForCrash("LoaderManager: onLoadFinished() id: " + loaderId);
            // With no rows, no task runs, so the grid and galleries keep whatever they showed
            // before.
            if (data == null || data.getCount() <= 0) {
                return;
            }

            // 모든 이미지 파일 임시 저장
            List<ImageFile> imageFiles = new ArrayList<>();
            // The count check above guarantees a first row, which the do-while relies on.
            data.moveToFirst();

            do {
                String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));

                // In a do-while, continue jumps to the moveToNext condition, so skipped rows still
                // advance the cursor.
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
                    continue;
                }

                ImageFile imageFile = new ImageFile(path, name, dateTime);
                imageFiles.add(imageFile);
            } while (data.moveToNext());

            ImageUtils.addLogForCrash("LoaderManager: onLoadFinished() => ImageFileInfoAsyncTask(images: " + imageFiles.size() + ").execute()");
            // Only LOADER_FULL_INFO asks the task to clear and rebuild mGalleries; LOADER_VIEW_ALL
            // just resets the grid.
            mMakeFileListAsyncTask = new ImageFileInfoAsyncTask(imageFiles, (loaderId == LOADER_FULL_INFO));
            mMakeFileListAsyncTask.execute();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            ImageUtils.addLogForCrash("LoaderManager: onLoaderReset() id: " + loaderId);
        }
    };

    /**
     * Groups one file under its parent directory's absolute path. For example,
     * /sdcard/DCIM/Camera/a.jpg joins or creates the gallery named "Camera" at path
     * /sdcard/DCIM/Camera. A new gallery is created only when both the directory and the file
     * exist on disk; later files join an existing gallery without that check.
     */
    private void appendFileToImageList(ImageFile imageFile) {
        // 저장된 폴더 파일
        File imageDir = null;

        // 이미지 파일
        File imageFileTemp = new File(imageFile.path);

        if ((imageDir = imageFileTemp.getParentFile()) == null) {
            return;
        }

        String imageDirPath = imageDir.getAbsolutePath();
        if (TextUtils.isEmpty(imageDirPath)) {
            return;
        }

        // Linear search over mGalleries, so each appended file costs one pass over the current
        // folders.
        Gallery galleryItem = getFolderByPath(imageDirPath);
        if (galleryItem == null) {
            if (imageDir.exists() && imageFileTemp.exists()) {
                galleryItem = new Gallery(imageDir.getName(), imageDir.getAbsolutePath());
                // 폴더이미지목록에 첫번째 파일은 폴더이미지로 지정한다.
                galleryItem.cover = imageFile;
                List<ImageFile> imgList = new ArrayList<>();
                imgList.add(imageFile);
                galleryItem.images = imgList;
                mGalleries.add(galleryItem);
            } else {
                Log.d(TAG, "creating gallery, file null? : " + imageFile.toString());
            }
        } else {
            // Because rows arrive newest first, the first file is usually already the cover; the
            // strict comparison keeps the earlier file on equal times.
            galleryItem.images.add(imageFile);
            // 폴더 이미지를 최신 이미지로 표시
            if (galleryItem.cover.create_time < imageFile.create_time) {
                galleryItem.cover = imageFile;
            }
        }
    }

    /**
     * Null-safe on mGalleries and on either path through TextUtils.equals; returns null when no
     * folder matches.
     */
    private Gallery getFolderByPath(String path){
        if(mGalleries != null){
            for (Gallery folder : mGalleries){
                if (TextUtils.equals(folder.path, path)){
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getFolderByPath but over a given list; returns null for an empty path or when
     * nothing matches.
     */
    private Gallery getGalleryByPath(@NonNull ArrayList<Gallery> allGalleries, @NonNull String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        for (Gallery gallery : allGalleries) {
            if (path.equals(gallery.path)) {
                return gallery;
            }
        }

        return null;
    }

    /**
     * Fallback for a camera result that came back with no URI: it returns the file of the last row
     * when sorted by DATE_ADDED. It returns null when there are no rows, when the path is null, or
     * when the query throws.
     */
    private File getLastSavedImageFile() {
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATA
        };

        Uri imageContentsUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        try {
            // Oldest first, so the last row is the newest photo.
            Cursor cursor = getContentResolver().query(imageContentsUri, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
            if (cursor != null && cursor.moveToLast()) {
                // Column 0 is the DATA path.
                String filePath = cursor.getString(0);
                cursor.close();

                if (filePath != null) {
                    File lastSavedImageFile = new File(filePath);
                    return lastSavedImageFile;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }

        return null;
    }

    /**
     * Loads the picker options from the caller's intent; mTempDirPath and mCameraOutputPath stay
     * null when their extras are absent.
     */
    private void initFromIntent(Intent intent) {
        // 할당할 수 있는 최대갯수
        mMaxCount = intent.getIntExtra(EXTRA_MAX_COUNT, getResources().getInteger(R.integer.default_max_count));
        // 다중선택모드 : default=1
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);

        // 원형 crop /이미지 정방향 crop : default == false
        mCircleCrop = intent.getBooleanExtra(EXTRA_CIRCLE_CROP, false);
        mOnlySquare = intent.getBooleanExtra(EXTRA_ONLY_SQUARE, false);
        // camera로 촬영한 사진을 갤러리에 저장할지 여부 : default == true
        mSaveToGallery = intent.getBooleanExtra(EXTRA_SAVE_CAMERA_TO_GALLERY, true);
        mTempDirPath = intent.getStringExtra(EXTRA_TEMP_DIR_PATH);
        mCameraOutputPath = intent.getStringExtra(EXTRA_CAMERA_OUTPUT_PATH);

        // 이미 선택되어 있었던 이미지 목록.
        mResultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        // getStringArrayListExtra yields null when the extra is missing; an empty list keeps later
        // add and size calls valid.
        if (mResultList == null) {
            mResultList = new ArrayList<>();
        }
        mMainProjectPackage = intent.getStringExtra(EXTRA_MAIN_PACKAGE);
        if (mMainProjectPackage == null) {
            mMainProjectPackage = getApplicationContext().getPackageName();
        }
        mMainAppLabel = intent.getStringExtra(EXTRA_MAIN_APP_NAME);
        if (mMainAppLabel == null) {
            mMainAppLabel = ImagePicker.getAppLabel(getApplicationContext());
        }
        // Created here so the list exists before the loader is started in onCreate.
        mGalleries = new ArrayList<>();
    }

    private void initGalleryView() {
        mGalleryAdapter = new GalleryAdapter(this);
    }

    /**
     * Built lazily on the first title tap; it is anchored to mGalleryTitle and sized to the screen
     * width minus 10 pixels.
     */
    private void initGalleryWindow() {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int width = screenSize.x;
        mGalleryListWindow = new ListPopupWindow(this);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ucrop_bg_dialog, null);
        mGalleryListWindow.setBackgroundDrawable(drawable);
        mGalleryListWindow.setAdapter(mGalleryAdapter);
        mGalleryListWindow.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mGalleryListWindow.setWidth(width - 10);
        mGalleryListWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mGalleryListWindow.setAnchorView(mGalleryTitle);
        mGalleryListWindow.setModal(true);
        // The selection index is set at once, while the dismiss and the grid change run 100 ms
        // later on a main-thread Handler.
        mGalleryListWindow.setOnItemClickListener((adapterView, view, i, l) -> {
            mGalleryAdapter.setSelectIndex(i);
            new Handler().postDelayed(() -> {
                mGalleryListWindow.dismiss();
                // Index 0 is the "view all" entry: restarting LOADER_VIEW_ALL re-queries
                // MediaStore, and onPostExecute then sees index 0 and shows the whole list.
                if (i == 0) {
                    LoaderManager.getInstance(ImagePickerActivity.this).restartLoader(LOADER_VIEW_ALL, null, mLoaderCallback);
                    mGalleryTitle.setText(R.string.view_all);
                } else {
                    String path = mGalleryAdapter.getItemPath(i);

                    // Other entries resolve their folder by path in mGalleries; if none matches,
                    // the grid is emptied and the title shows "???".
                    if (path != null) {
                        Gallery selectedGallery = getGalleryByPath(mGalleries, path);
                        if (selectedGallery != null) {
                            mImageGridAdapter.resetData(selectedGallery.images, mResultList);
                            mGalleryTitle.setText(selectedGallery.name);
                        } else {
                            mImageGridAdapter.resetData(null, mResultList);
                            mGalleryTitle.setText("???");
                        }
                    }
                }
                // Returns to the top because the grid now holds a different list.
                mGridView.smoothScrollToPosition(0);
            }, 100);
        });
    }

    /**
     * Selection badges are shown only in multi mode; mMaxCount is handed to the adapter.
     */
    private void initGridView() {
        mImageGridAdapter = new ImageGridAdapter(this, mMaxCount);
        mImageGridAdapter.setShowSelectedAction((mMode == MODE_MULTI));
        mGridView = findViewById(R.id.grid);

        mGridView.setAdapter(mImageGridAdapter);
        mGridView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Position 0 is the camera cell; every other position maps to an ImageFile.
            if (i == 0) {
                launchCameraIntent();
            } else {
                ImageFile imageFile = (ImageFile) adapterView.getAdapter().getItem(i);
                // MediaStore rows can outlive their files, so a missing file gets a toast instead
                // of being selected.
                boolean isExist = (new File(imageFile.path)).exists();
                if (isExist) {
                    selectImageFromGrid(imageFile, mMode);
                } else {
                    Toast.makeText(ImagePickerActivity.this, R.string.error_not_exist_image_file, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initHeaderView() {
        ImageButton btBack = findViewById(R.id.btClose);
        btBack.setOnClickListener(v -> {
            // Cancel hands the caller's own intent back as the result data.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        });
        btDone = findViewById(R.id.btSave);
        btDone.setOnClickListener(v -> {
            // Each selected path is run through handleBitmap into a fresh temp file. If it
            // succeeds, the temp path is used; otherwise the original path is kept. A path is
            // dropped when no temp file could be made or the source is gone. For example, with 3
            // selected files of which one was deleted, the result holds 2 paths.
            if (mMode == MODE_MULTI) {
                mResultList = mImageGridAdapter.getSelectedList();
                ArrayList<String> croppedList = new ArrayList<>();
                for (int i = 0; i < mResultList.size(); i++) {
                    File fileSrc = new File(mResultList.get(i));
                    File fileDest = ImageIntentUtils.getTempFile(this, mTempDirPath);
                    if (fileDest != null && fileSrc.exists()) {
                        if (ImageUtils.handleBitmap(this, Uri.fromFile(new File(mResultList.get(i))), fileDest)) {
                            croppedList.add(fileDest.getAbsolutePath());
                        } else {
                            croppedList.add(mResultList.get(i));
                        }
                    }
                }

                mResultList = croppedList;
            }

            // In single mode, Done returns mResultList as it stands, for example the preselected
            // list.
            doResult();
        });
        mGalleryTitle = findViewById(R.id.tvTitle);
        // The title toggles the folder popup; after showing it, the list jumps to the currently
        // selected folder.
        mGalleryTitle.setOnClickListener(view -> {
            if (mGalleryListWindow == null) {
                initGalleryWindow();
            }

            if (mGalleryListWindow.isShowing()) {
                mGalleryListWindow.dismiss();
            } else {
                mGalleryListWindow.show();
                int index = mGalleryAdapter.getSelectIndex();
                ListView listView = mGalleryListWindow.getListView();
                if (listView != null) {
                    listView.setSelection(index);
                }
            }
        });
    }

    /**
     * Restores the camera target only if its file still exists; a null or stale path leaves
     * mCameraTempUri null.
     */
    private void initSavedBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String tempfilePath = savedInstanceState.getString(SAVE_STATES_TEMP_FILE);
            if (tempfilePath != null) {
                File tmpFile = new File(tempfilePath);
                mCameraTempUri = (tmpFile != null && tmpFile.exists()) ? Uri.fromFile(new File(tempfilePath)) : null;
            } else {
                mCameraTempUri = null;
            }
        }
    }

    /**
     * Picks the output file by mSaveToGallery and stores its URI in mCameraTempUri before
     * launching, because onActivityResult reads it first. Any exception while preparing the file
     * or starting the camera is caught and shown as a toast tagged "(FilePathError)".
     */
    private void launchCameraIntent() {
        Log.d(TAG, "launchCameraIntent() => mSaveToGallery: " + mSaveToGallery + ", mCameraOutputPath: " + mCameraOutputPath + ", mCameraTempUri: " + mCameraTempUri);

        try {
            File imageFile;

            if (mSaveToGallery) {
                imageFile = ImageIntentUtils.getTempOutputMediaFile(this, mMainAppLabel);
                Log.d(TAG, "getTempOutputMediaFile() => " + imageFile.getAbsolutePath());
            } else {
                imageFile = ImageIntentUtils.getTempFile(this, mCameraOutputPath);
            }

            mCameraTempUri = Uri.fromFile(imageFile);

            if (ImageIntentUtils.startCamera(this, mMainProjectPackage, REQUEST_CAMERA, mCameraTempUri)) {
                // When not saving to the gallery, a long toast tells the user where the photo goes
                // if the path lies under Download/<label>/diaper.
                if (imageFile != null && !mSaveToGallery) {
                    String diaperImageSubPath = File.separator + "Download" + File.separator + mMainAppLabel + File.separator + "diaper";
                    String imageFullPath = imageFile.getAbsolutePath();
                    if (imageFullPath.contains(diaperImageSubPath)) {
                        String msg = String.format(getString(R.string.diaper_image_save_path_info), diaperImageSubPath);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_not_available_camera, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            String errMessage = getString(R.string.error_not_available_camera) + "\n(FilePathError)";
            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Done is enabled only while at least one path is selected.
     */
    private void refreshDoneButton() {
        btDone.setEnabled(mResultList != null && mResultList.size() > 0);
    }

    /**
     * Multi mode toggles the file through the grid adapter and copies back its selection. Single
     * mode prepares a separate crop input and output and opens UCrop. If both handleBitmap and
     * copy fail, a toast is shown and no crop starts.
     */
    private void selectImageFromGrid(ImageFile imageFile, int mode) {
        if (imageFile != null) {
            if (mode == MODE_MULTI) {
                mImageGridAdapter.select(imageFile);
                mResultList = mImageGridAdapter.getSelectedList();
                refreshDoneButton();
            } else if (mode == MODE_SINGLE) {
                File selectedOriginalImageFile = new File(imageFile.path);
                Log.d(TAG,  "before Crop Picked Original file Name : " + imageFile.path + ", (len="+selectedOriginalImageFile.length()+")");

                // Removes the previous crop input so repeated picks do not leave temp files
                // behind.
                if (mTempFileForCrop != null && mTempFileForCrop.exists()) {
                    mTempFileForCrop.delete();
                    mTempFileForCrop = null;
                }

                Uri uriSrc = Uri.fromFile(new File(imageFile.path));
                mTempFileForCrop = ImageIntentUtils.getTempFile(this, mTempDirPath);
                Uri output = Uri.fromFile(ImageIntentUtils.getTempFile(this, mTempDirPath));
                if (!ImageUtils.handleBitmap(this, uriSrc, mTempFileForCrop)) {
                    // 수정할 이미지가 없어서 이미지가 수정되진 않았지만
                    // crop에서는 입력 uri와 출력 uri를 다르게 지정해야하므로 파일 복사를 해준다.
                    if (!ImageUtils.copy(this, uriSrc, mTempFileForCrop)) {
                        Toast.makeText(this, R.string.error_fail_to_processing_image, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Uri uri = Uri.fromFile(mTempFileForCrop);
                ImageIntentUtils.startCrop(this, REQUEST_CROP, uri, output, mCircleCrop, mOnlySquare);
            }
        }
    }

    /**
     * Crop entry for camera results. It mirrors the single-mode grid path but shows a camera error
     * on failure and leaves removing the older temp file to onResultCamera.
     */
    private void startCrop(Uri selectedUri) {
        ImageUtils.addLogForCrash("startCrop()");
        long imageSize = (null == selectedUri.getPath()) ? 0 : new File(selectedUri.getPath()).length();
        Log.d(TAG,  "before Crop Picked Original file Name : " + selectedUri.getPath() + ", (len="+imageSize+")");

        Uri output = Uri.fromFile(ImageIntentUtils.getTempFile(this, mTempDirPath));
        mTempFileForCrop = ImageIntentUtils.getTempFile(this, mTempDirPath);
        if (!ImageUtils.handleBitmap(this, selectedUri, mTempFileForCrop)) {
            // 수정할 이미지가 없어서 이미지가 수정되진 않았지만
            // crop에서는 입력 uri와 출력 uri를 다르게 지정해야하므로 파일 복사를 해준다.
            if (!ImageUtils.copy(this, selectedUri, mTempFileForCrop)) {
                Toast.makeText(this, R.string.error_fail_to_get_camera, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Uri uri = Uri.fromFile(mTempFileForCrop);
        ImageIntentUtils.startCrop(this, REQUEST_CROP, uri, output, mCircleCrop, mOnlySquare);
    }

    /**
     * Returns mResultList under EXTRA_RESULT with RESULT_OK and closes the picker.
     */
    public void doResult() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_RESULT, mResultList);
        setResult(RESULT_OK, intent);
        ImageUtils.addLogForCrash("ImagePickerActivity: doResult(): resultCode: " + RESULT_OK);
        finish();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or crop leaves the picker open as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImageUtils.addLogForCrash("ImagePickerActivity: onActivityResult(): requestCode: " + requestCode + ", resultCode: " + resultCode);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The image URI is taken from mCameraTempUri first, then from the result intent's
                // data, then from the newest MediaStore file.
                Uri selectedImageUri = mCameraTempUri;

                if (selectedImageUri == null && data != null) {
                    selectedImageUri = data.getData();
                }

                File lastSavedImageFile = null;
                if (selectedImageUri == null) {
                    lastSavedImageFile = getLastSavedImageFile();
                    if (lastSavedImageFile != null) {
                        selectedImageUri = Uri.fromFile(lastSavedImageFile);
                    }
                }

                if (selectedImageUri == null) {
                    onResultCamera(null);
                } else {
                    try {
                        // Re-encodes a sampled decode at quality 100 into a fresh file, deletes
                        // the source unless it is a gallery photo found by the last fallback, and
                        // points mCameraTempUri at the new file. On IOException, mCameraTempUri is
                        // left unchanged.
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(getApplicationContext(), selectedImageUri);
                        Uri imageUri;

                        if (mSaveToGallery) {
                            imageUri = Uri.fromFile(ImageIntentUtils.getTempOutputMediaFile(this, mMainAppLabel));
                        } else {
                            imageUri = Uri.fromFile(ImageIntentUtils.getTempFile(this, mCameraOutputPath));
                        }

                        ImageUtils.BitmapSaveToFileCache(imageUri, bitmap, 100);
                        if (lastSavedImageFile == null) {
                            ImageUtils.removeFile(selectedImageUri);
                        }
                        mCameraTempUri = imageUri;
                    } catch (IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }

                // On success this is the re-encoded file. If the URI came from the result data and
                // the re-encode threw, mCameraTempUri is still null, so onResultCamera shows its
                // error toast.
                onResultCamera(mCameraTempUri);
            } else if (requestCode == REQUEST_CROP) {
                // The crop input is no longer needed once UCrop returns, so it is deleted before
                // the output is read.
                if (mTempFileForCrop != null && mTempFileForCrop.exists()) {
                    ImageUtils.addLogForCrash("ImagePickerActivity: onActivityResult(code: REQUEST_CROP) => mTempFileForCrop.delete() " + mTempFileForCrop.getAbsolutePath());
                    mTempFileForCrop.delete();
                    mTempFileForCrop = null;
                }

                // UCrop.getOutput reads the output URI that UCrop put in the result intent.
                Uri uri = UCrop.getOutput(data);
                String path;
                path = uri.getPath();
                onResultSingleMode(path);
            }
        }
    }

    /**
     * The order matters: initHeaderView finds btDone and the title before refreshDoneButton and
     * the popup use them, and the adapters exist before the loader's task fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageUtils.addLogForCrash(getClass().getSimpleName() + "onCreate()");

        setContentView(R.layout.activity_main);

        initSavedBundle(savedInstanceState);
        initFromIntent(getIntent());
        initHeaderView();
        initGalleryView();
        initGridView();

        LoaderManager.getInstance(this).initLoader(LOADER_FULL_INFO, null, mLoaderCallback);

        // Enables Done at once when the caller passed preselected paths.
        refreshDoneButton();
    }

    /**
     * Deletes the crop input and cancels the grouping task; a cancelled AsyncTask skips
     * onPostExecute, so no views are touched after destruction.
     */
    @Override
    public void onDestroy() {
        ImageUtils.addLogForCrash(getClass().getSimpleName() + "onDestroy()");

        if (mTempFileForCrop != null && mTempFileForCrop.exists()) {
            mTempFileForCrop.delete();
            mTempFileForCrop = null;
        }

        if (mCameraOutputPath != null) {
            mCameraOutputPath = null;
        }

        if (mMakeFileListAsyncTask != null) {
            ImageUtils.addLogForCrash(getClass().getSimpleName() + "mMakeFileListAsyncTask.cancel(true)");
            mMakeFileListAsyncTask.cancel(true);
            mMakeFileListAsyncTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageUtils.addLogForCrash(getClass().getSimpleName() + "onPause()");
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ImageUtils.addLogForCrash(getClass().getSimpleName() + "onRestoreInstanceState()");
    }

    /**
     * Multi mode scans the file into MediaStore and, once scanning finishes, adds its path to the
     * selection and restarts loader 0 (LOADER_FULL_INFO) on the UI thread, so the new photo
     * appears already selected. Single mode crops the photo, scanning it first when it was saved
     * to the gallery. A null URI only shows an error toast.
     */
    public void onResultCamera(Uri imageUri) {
        ImageUtils.addLogForCrash("onResultCamera()");

        if (imageUri != null) {
            if (mMode == MODE_MULTI) {
                MediaScanner scanner = MediaScanner.newInstance(this);
                scanner.setOnFinishListener(() -> {
                    ImageUtils.addLogForCrash("onResultCamera() => MediaScanner.onFinish()");
                    // Runs in the scan callback before the UI work is posted, so the path is in
                    // mResultList when the grid is refilled.
                    mResultList.add(imageUri.getPath());

                    runOnUiThread(() -> {
                        ImageUtils.addLogForCrash("onResultCamera() => MODE_MULTI, restartLoader()");
                        // Index 0 makes onPostExecute show the full list, where the new photo is
                        // first because of the DESC sort.
                        mGalleryAdapter.setSelectIndex(0);
                        LoaderManager.getInstance(ImagePickerActivity.this).restartLoader(0, null, mLoaderCallback);
                        refreshDoneButton();
                    });
                });
                ImageUtils.addLogForCrash("onResultCamera() => MediaScanner scan!");
                scanner.mediaScanning(imageUri.getPath());
            } else {
                // Any leftover crop input is removed before startCrop creates a new one.
                if (mTempFileForCrop != null && mTempFileForCrop.exists()) {
                    mTempFileForCrop.delete();
                    mTempFileForCrop = null;
                }

                if (mSaveToGallery) {
                    MediaScanner scanner = MediaScanner.newInstance(this);
                    scanner.setOnFinishListener(() -> {
                        ImageUtils.addLogForCrash("onResultCamera() => MediaScanner.onFinish()");

                        runOnUiThread(() -> {
                            ImageUtils.addLogForCrash("onResultCamera() => not MODE_MULTI, mSaveToGallery, restartLoader()");
                            mGalleryAdapter.setSelectIndex(0);
                            LoaderManager.getInstance(ImagePickerActivity.this).restartLoader(0, null, mLoaderCallback);
                            startCrop(imageUri);
                        });
                    });
                    ImageUtils.addLogForCrash("onResultCamera() => MediaScanner scan!");
                    scanner.mediaScanning(imageUri.getPath());

                } else {
                    startCrop(imageUri);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_fail_to_get_camera, Toast.LENGTH_SHORT).show();
            ImageUtils.addLogForCrash("onResultCamera() => imageUri is null!");
        }

    }

    /**
     * Replaces the whole selection with the single cropped path and finishes; a null path keeps
     * the picker open with a toast.
     */
    public void onResultSingleMode(String path) {
        if (path != null) {
            mResultList.clear();
            mResultList.add(path);
            doResult();
        } else {
            Toast.makeText(this, R.string.error_fail_to_processing_image, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageUtils.addLogForCrash(getClass().getSimpleName() + "onResume()");
    }

    /**
     * A null value is read back by initSavedBundle as having no pending camera file.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.mCameraTempUri != null) {
            outState.putString(SAVE_STATES_TEMP_FILE, this.mCameraTempUri.getPath());
        } else {
            outState.putString(SAVE_STATES_TEMP_FILE, null);
        }
    }

    /**
     * Runs appendFileToImageList over the loaded files on a background thread behind a modal,
     * non-cancelable spinner, then pushes the results into the adapters on the UI thread.
     */
    private class ImageFileInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private List<ImageFile> mList;
        private ProgressDialog mDialog;
        private boolean folderUpdate;

        ImageFileInfoAsyncTask(List<ImageFile> imgFiles, boolean folderUpdate) {
            mList = imgFiles;
            this.folderUpdate = folderUpdate;
        }

        /**
         * On API 17 and above, it checks isDestroyed; older versions only offer isFinishing.
         */
        private boolean isActivityAlive(Activity activity) {
            if (activity == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= 17) {
                if (activity.isDestroyed()) {
                    return false;
                }
            } else {
                if (activity.isFinishing()) {
                    return false;
                }
            }

            return true;
        }

        private ProgressDialog showProgressDialog(Context context) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.loading_image));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        }

        @Override
        protected void onPreExecute() {
            ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: onPreExecute()");
            super.onPreExecute();
            mDialog = showProgressDialog(ImagePickerActivity.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: doInBackground() -->");
            if (mList != null) {
                // When folderUpdate is false, the loop does nothing and mGalleries keeps its
                // previous contents.
                if (folderUpdate) {
                    ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: doInBackground() => mGalleries.clear()");
                    mGalleries.clear();
                }
                for (ImageFile imgFile : mList) {
                    if (folderUpdate) {
                        appendFileToImageList(imgFile);
                    }
                }
            }
            ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: doInBackground() <--");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isOK) {
            // Leaves the activity's views alone once it is destroyed or finishing.
            if (!isActivityAlive(ImagePickerActivity.this)) {
                ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: onPostExecute() => finish by no activity!");
                return;
            }

            ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: onPostExecute() --> isOK: " + isOK + ", folderUpdate: " + folderUpdate);
            mDialog.dismiss();
            if (isOK) {
                if (folderUpdate) {
                    mGalleryAdapter.setData(mGalleries);
                }

                // Keeps the folder the user had chosen across reloads. For example, with index 3
                // and a non-empty path, the grid shows that gallery's images; index 0 or an empty
                // path falls through to the full list.
                int savedIndexAdapter = mGalleryAdapter.getSelectIndex();
                String selectedPath = mGalleryAdapter.getItemPath(mGalleryAdapter.getSelectIndex());
                if (savedIndexAdapter > 0 && !TextUtils.isEmpty(selectedPath)) {
                    Gallery selectedGallery = getGalleryByPath(mGalleries, selectedPath);

                    mImageGridAdapter.resetData(selectedGallery.images, mResultList);

                    // A null title from the adapter falls back to the "view all" text.
                    String itemTitle = mGalleryAdapter.getItemTitle(savedIndexAdapter);
                    if (itemTitle == null) {
                        mGalleryTitle.setText(R.string.view_all);
                    } else {
                        mGalleryTitle.setText(itemTitle);
                    }
                } else {
                    // mList is every loaded image, newest first, shown with the current selection
                    // marked.
                    mImageGridAdapter.resetData(mList, mResultList);
                    mGalleryTitle.setText(R.string.view_all);
                }
            }

            ImageUtils.addLogForCrash("ImageFileInfoAsyncTask: onPostExecute() <--");
        }
    }
}
