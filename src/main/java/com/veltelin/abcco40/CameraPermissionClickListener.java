/*
 * Handles the camera prompt button. If the camera permission is not granted, it requests
 * cameraPermissions with code 100, and the activity's onRequestPermissionsResult then moves the
 * pager past cameraSlideIndex. If the permission is already granted, nothing happens.
 */
package com.veltelin.abcco40;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

class CameraPermissionClickListener implements View.OnClickListener {

    SlidePageChangeListener pageHolder;

    CameraPermissionClickListener(SlidePageChangeListener slidePageChangeListener) {

        pageHolder = slidePageChangeListener;
    }

    @Override
    public void onClick(View view) {

        if (pageHolder.activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions Now
            if (pageHolder.activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                // Both branches send the same request; the rationale check only decides whether
                // the ActivityCompat call or the platform call is used.
                ActivityCompat.requestPermissions(pageHolder.activity, pageHolder.activity.cameraPermissions, 100);

            } else pageHolder.activity.requestPermissions(pageHolder.activity.cameraPermissions, 100);
        }
    }
}
