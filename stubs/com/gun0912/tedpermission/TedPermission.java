/*
 * Stand-in for TedPermission (com.gun0912.tedpermission, 2.x API), written for this project: the
 * library isn't served. Only the members the app calls.
 *
 * check() asks the platform for each permission. When all are granted the listener hears
 * onPermissionGranted(). Otherwise, from a FragmentActivity, the missing ones are requested through a
 * headless fragment and the listener hears the user's answer; a denial shows the denied message, with
 * a button to the app's settings when its text is set. From any other context the missing
 * permissions are reported to onPermissionDenied() straight away.
 */
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {
    private static final String TAG = "TedPermission";

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private String[] mPermissions = new String[0];
        private CharSequence mDeniedMessage;
        private int mGotoSettingButtonText;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        /** Accepted; the platform's own request dialog does the asking. */
        public Builder setRationaleMessage(CharSequence message) {
            return this;
        }

        public Builder setDeniedMessage(CharSequence message) {
            mDeniedMessage = message;
            return this;
        }

        public Builder setGotoSettingButtonText(int stringRes) {
            mGotoSettingButtonText = stringRes;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        private List<String> getDenied(String[] permissions) {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            return denied;
        }

        public void check() {
            List<String> denied = getDenied(mPermissions);
            if (denied.isEmpty()) {
                mListener.onPermissionGranted();
                return;
            }
            if (mContext instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
                if (!fm.isStateSaved()) {
                    RequestFragment fragment = new RequestFragment();
                    fragment.mBuilder = this;
                    fragment.mRequested = denied.toArray(new String[0]);
                    fm.beginTransaction().add(fragment, TAG).commit();
                    return;
                }
            }
            mListener.onPermissionDenied(denied);
        }

        private void onResult(String[] requested) {
            List<String> denied = getDenied(requested);
            if (denied.isEmpty()) {
                mListener.onPermissionGranted();
                return;
            }
            if (mDeniedMessage != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                        .setMessage(mDeniedMessage)
                        .setNegativeButton(android.R.string.cancel, null);
                if (mGotoSettingButtonText != 0) {
                    dialog.setPositiveButton(mGotoSettingButtonText, (d, which) -> mContext.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", mContext.getPackageName(), null))));
                }
                dialog.show();
            }
            mListener.onPermissionDenied(denied);
        }
    }

    /** Headless fragment that asks for the permissions and hands the answer back to its builder. */
    public static class RequestFragment extends Fragment {
        private Builder mBuilder;
        private String[] mRequested;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mBuilder == null) {
                // Recreated by the system: the listener is gone, so there is no one to answer.
                getParentFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            requestPermissions(mRequested, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The platform is asked again: a cancelled request answers with empty arrays.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (mBuilder != null) {
                mBuilder.onResult(mRequested);
            }
        }
    }
}
