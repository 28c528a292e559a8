/*
 * Stand-in for TedPermission's PermissionListener (com.gun0912.tedpermission, 2.x API), written for
 * this project: the library isn't served. Only the members the app calls.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
