/*
 * Handles the OK button of PermissionActivity's location rationale dialog. It requests both
 * location permissions with code 1, and PermissionActivity.onRequestPermissionsResult handles the
 * result.
 */
package com.veltelin.abcco40;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class PermissionRequestClickListener implements DialogInterface.OnClickListener {

    PermissionActivity activity;

    PermissionRequestClickListener(PermissionActivity permissionActivity) {

        activity = permissionActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        ActivityCompat.requestPermissions(activity, PermissionActivity.LOCATION_PERMISSIONS, 1);
    }
}
