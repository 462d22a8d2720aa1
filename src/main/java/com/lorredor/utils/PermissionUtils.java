/*
 * Checks and requests a fixed set of six runtime permissions for one Activity. checkPermission
 * asks only for the ones not yet granted, and the Activity's permission result can then be passed
 * to requestPermissionsResult to learn whether all were granted. isAllGranted answers the same
 * question without making a request. Below API 23 no runtime request is made and every permission
 * counts as granted.
 */
package com.lorredor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 0x11 is 17; requestPermissionsResult accepts only results that carry this code.
     */
    public static final int PERMISSION_REQUEST_CODE = 0x11;
    /**
     * Every permission the class checks and requests. Only the entries not yet granted are picked
     * out at query time.
     */
    private List<String> requestedPermissions;

    private Activity mActivity;

    /**
     * Phone state, storage write and read, fine and coarse location, and camera, in this order.
     */
    public PermissionUtils(Activity activity) {
        this.mActivity = activity;
        requestedPermissions = new ArrayList<>();
        requestedPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        requestedPermissions.add(Manifest.permission.CAMERA);
    }

    /**
     * Returns true only when a request was launched. False means either a device below API 23 or
     * nothing left to ask for, so the caller can proceed at once.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissionList = getDeniedPermissions();
            if (deniedPermissionList.size() > 0) {
                String[] permissons =
                        deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
                mActivity.requestPermissions(permissons, PERMISSION_REQUEST_CODE);
                return true;
            }
        }
        return false;
    }

    /**
     * 返回本类发起的权限请求是否全部被授予
     */
    public boolean requestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Results for any other request code return false, as if denied.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean isAllGranted = true;
            // Only grantResults is inspected, and an empty array leaves isAllGranted true.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            return isAllGranted;
        } else {
            return false;
        }
    }

    /**
     * Repeats the scan in getDeniedPermissions and reports whether it came up empty.
     */
    public boolean isAllGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissionList = new ArrayList<>();
            for (String permission : requestedPermissions) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permission);
                }
            }
            if (deniedPermissionList.size()==0){
                return true;
            }else {
                return false;
            }
        }else {
            return true;
        }
    }

    public List<String> getDeniedPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissionList = new ArrayList<>();
            for (String permission : requestedPermissions) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permission);
                }
            }
            return deniedPermissionList;
        }
        // Below API 23 the result is null rather than an empty list, so checkPermission calls this
        // only after its own version check.
        return null;
    }


}
