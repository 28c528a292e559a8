/*
 * Collects picker options through chained setters, each storing one field and returning this, and
 * then opens ImagePickerActivity for a result. start() drops calls that come within one second of
 * the last accepted one, then asks for storage permission through TedPermission. Only when
 * permission is granted does it build the Intent from the fields as they are at that moment and
 * launch the activity. A new instance starts in multi mode with max 0, no circle crop, no
 * square-only, camera saved to gallery and empty directory paths.
 */
package evvolin.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import evvolin.imagepicker.utils.ImageUtils;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    public static final int REQUEST_GET_IMAGE_PICKER = 200;
    private static final String TAG = "ImagePicker";
    private String mCameraDirPath;
    private boolean mCircleCrop;
    private int mMaxCount;
    private int mMode;
    private ArrayList<String> mOriginData;
    private boolean mOnlySquare;
    private boolean mSaveToGallery;
    private String mTempDirPath;
    /**
     * Static, so the one-second guard in start() is shared by every ImagePicker instance in the
     * process, not kept per instance.
     */
    public static long sLastClickTime = 0;
    public static String getResultExtra() {
        return "extra_result";
    }

    public ImagePicker() {
        // 1 is the value multi() sets and 0 the value single() sets, so a fresh picker is in multi
        // mode.
        this.mMode = 1;
        this.mMaxCount = 0;
        this.mCircleCrop = false;
        this.mOnlySquare = false;
        this.mSaveToGallery = true;
        this.mTempDirPath = "";
        this.mCameraDirPath = "";
    }

    /**
     * Called only from the permission-granted callback, so it reads the setters' values at grant
     * time, not at the time start() was called. The two flags bring an already running picker
     * forward instead of stacking another copy of it.
     */
    private Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, ImagePickerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("max_selectable_count", this.mMaxCount);
        intent.putExtra("caller_project_package", activity.getApplicationContext().getPackageName());
        intent.putExtra("caller_app_label", getAppLabel(activity));
        ArrayList<String> originData = this.mOriginData;
        // default_selected is left out when no origin list was given, and temp_dir_path is left
        // out when it is empty; camera_output_path is always sent, even as an empty string.
        if (originData != null) {
            intent.putStringArrayListExtra("default_selected", originData);
        }
        if (!TextUtils.isEmpty(this.mTempDirPath)) {
            intent.putExtra("temp_dir_path", this.mTempDirPath);
        }
        intent.putExtra("mode", this.mMode);
        intent.putExtra("circle_crop", this.mCircleCrop);
        intent.putExtra("only_square", this.mOnlySquare);
        intent.putExtra("pick_camera_to_gallery", this.mSaveToGallery);
        intent.putExtra("camera_output_path", this.mCameraDirPath);
        return intent;
    }

    /**
     * Looks up this app's own ApplicationInfo; if the package lookup throws NameNotFoundException,
     * it logs the stack trace and returns "Unknown".
     */
    public static String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    public ImagePicker circleCrop(boolean circleCrop) {
        this.mCircleCrop = circleCrop;
        // Turning circle crop on also forces square-only, but turning it off leaves mOnlySquare as
        // it was; a later squareOnly(false) call overrides the forced value.
        if (circleCrop) {
            this.mOnlySquare = true;
        }
        return this;
    }

    public ImagePicker multi() {
        this.mMode = 1;
        return this;
    }

    public ImagePicker origin(ArrayList<String> originData) {
        this.mOriginData = originData;
        return this;
    }

    public ImagePicker saveCameraToGallery(boolean saveToGallery) {
        this.mSaveToGallery = saveToGallery;
        return this;
    }

    public ImagePicker setCameraOutputPath(String cameraDirPath) {
        this.mCameraDirPath = cameraDirPath;
        return this;
    }

    public ImagePicker setMax(int maxCount) {
        // Stored as given with no range check, so the default 0 reaches the activity unchanged.
        this.mMaxCount = maxCount;
        return this;
    }

    public ImagePicker setTempDirPath(String tempDirPath) {
        this.mTempDirPath = tempDirPath;
        return this;
    }

    public ImagePicker single() {
        this.mMode = 0;
        return this;
    }

    public ImagePicker squareOnly(boolean onlySquare) {
        this.mOnlySquare = onlySquare;
        return this;
    }

    public void start(final Activity activity, final int requestCode) {
        // Ignore repeated calls within one second
        if (System.currentTimeMillis() - sLastClickTime < 1000) {
            ImageUtils.addLogForCrash("ImagePicker: Skip start() because of rapid duplicated run");
            return;
        }
        // The time is recorded before the permission check, so a pending or denied request still
        // blocks calls for the next second.
        sLastClickTime = System.currentTimeMillis();
        TedPermission.Builder builder = TedPermission.with(activity).setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionDenied(List<String> list) {
            }

            @Override
            public void onPermissionGranted() {
                ImageUtils.addLogForCrash("ImagePicker: startActivityForResult() requestCode: " + requestCode);
                activity.startActivityForResult(ImagePicker.this.createIntent(activity), requestCode);
            }
        }).setRationaleMessage(activity.getString(R.string.permission_access_get_image)).setDeniedMessage(activity.getString(R.string.permission_access_denied_message)).setGotoSettingButtonText(R.string.settings);
        // On API 30 and above it asks for READ_EXTERNAL_STORAGE, below that for
        // WRITE_EXTERNAL_STORAGE; either way the picker opens only from onPermissionGranted.
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setPermissions("android.permission.READ_EXTERNAL_STORAGE").check();
        } else {
            builder.setPermissions("android.permission.WRITE_EXTERNAL_STORAGE").check();
        }
    }
}
