/*
 * Abstract base for chart fragments hosted by EvvoLinPatternActivity. It adds share and
 * save-to-gallery menu items, while subclasses supply the file name and write the chart through
 * getSavedFileName and saveChartAsFile. Choosing an item builds one timestamped name and writes
 * the chart under the share or gallery folder. It then opens a share chooser, or scans the file
 * and shows a result dialog. onCreate sets the application context, settings and database helper
 * that subclasses read.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import evvolin.imagepicker.utils.MediaScanner;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.List;

import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

public abstract class EvvoLinPatternFragment extends Fragment implements ViewPagerFragmentLifeCycle, EvvoLinPatternActivity.PatternDailyItemListener {
    protected EvvoLinPatternActivity mPatternActivity;

    protected int mPatternType;

    protected Context mContext;
    private static final String TAG = "PatternFragment";

    protected ActivityRecordDatabaseHelper mDbHelper;

    protected boolean mIsVisibleOnScreen = false;

    protected boolean mIsDoingSync = false;

    protected boolean mNeedReloadData = false;

    protected int getPatternType() {
        return mPatternType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a EvvoLinPatternActivity may host this fragment; any other host throws
        // ClassCastException here.
        mPatternActivity = (EvvoLinPatternActivity) activity;
    }

    /**
     * The application context is kept instead of the activity. getActivity() is non-null here
     * because onAttach has already run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        mContext = getActivity().getApplicationContext();
        SettingsUtil.initializeInstance(mContext);
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.time_pie_chart_menu, menu);
    }

    protected abstract String getSavedFileName(long id);

    protected abstract boolean saveChartAsFile(String filePath);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The name is built once from the current time before the switch, even for items not
        // handled here. Both branches and the listener closure therefore use the same timestamp.
        String fileName = getSavedFileName(System.currentTimeMillis());

        switch (item.getItemId()) {
            case R.id.actionShare:
                Util.sendGAEvent(TAG, "Share", "PatternType" + mPatternType);
                // Sharing writes to the app's share folder with no permission request; a failed
                // save shows a short save_fail toast instead of sharing.
                String sPath = Util.getShareDir(getContext()) + File.separator + fileName;

                if (saveChartAsFile(sPath)) {
                    shareImage(sPath);
                } else {
                    Toast.makeText(getContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                }

                return true;
            case R.id.actionSaveToGallery:
                // This listener runs either immediately or after TedPermission reports the
                // outcome; denial only logs an analytics event, so nothing is saved or shown.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(TAG, "SaveToGallery", "PatternType" + mPatternType);
                        String sFilePath = Util.getFullDirForSavingToGallery(getContext()) + File.separator + fileName;

                        if (saveChartAsFile(sFilePath)) {
                            MediaScanner mediaScanner = MediaScanner.newInstance(getActivity());
                            mediaScanner.mediaScanning(sFilePath);

                            Util.showDialogForConfirm(getActivity(), getString(R.string.save_to_gallery),
                                    getString(R.string.save_image_success));
                        } else {
                            Util.showDialogForConfirm(getActivity(), getString(R.string.error),
                                    getString(R.string.save_fail));
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Util.sendGAEvent(TAG, "PermissionDenied", "SaveToGallery");
                    }
                };

                // On API 30 and newer the save starts at once without requesting
                // WRITE_EXTERNAL_STORAGE. Older versions ask first through TedPermission with the
                // rationale, denial message and settings button set here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissionlistener.onPermissionGranted();
                } else {
                    TedPermission.with(getActivity())
                            .setPermissionListener(permissionlistener)
                            .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                            .setDeniedMessage(getString(R.string.permission_access_denied_message))
                            .setGotoSettingButtonText(R.string.settings)
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .check();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns silently if the activity is gone; otherwise it shares only a file that exists and is
     * readable, and shows the no_downloaded_file toast for any other file.
     */
    private void shareImage(String sFilePath) {
        FragmentActivity activity = getActivity();

        if (!Util.isActivityAlive(activity)) {
            return;
        }

        File file = new File(sFilePath);

        if (file.exists() && file.canRead()) {
            Util.startShareFileIntent(activity, file, getString(R.string.share_image), "image/*",
                    getString(R.string.sharing_pattern_title), getString(R.string.attached_file) + ": " + file.getName());
        } else {
            Util.showToast(activity, getString(R.string.no_downloaded_file));
        }
    }

    /**
     * Subclasses set their type here; it appears in analytics labels, e.g. type 2 sends
     * PatternType2 as the share label.
     */
    protected void setPatternType(int mPatternType) {
        this.mPatternType = mPatternType;
    }
}
