/*
 * Camera shutter callback that holds a CheckScanActivity reference; onShutter is empty, so nothing
 * runs at the shutter moment.
 */
package com.veltelin.abcco40;

import android.hardware.Camera;

class ShutterSoundCallback implements Camera.ShutterCallback {

    final CheckScanActivity activity;

    ShutterSoundCallback(CheckScanActivity checkScanActivity) {
        activity = checkScanActivity;
    }

    @Override
    public void onShutter() {
    }
}
