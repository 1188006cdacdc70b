/*
 * Camera capture callback. It writes the picture bytes to the file returned by
 * AppUtils.getChequeFile and stores that file on the activity. It then restarts the preview and,
 * when the file has content, starts an OcrScanner on it.
 */
package com.veltelin.abcco40;

import android.hardware.Camera;

import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.OcrScanner;

import java.io.FileOutputStream;
import java.io.IOException;

class PhotoSaveCallback implements Camera.PictureCallback {

    final CheckScanActivity activity;

    PhotoSaveCallback(CheckScanActivity checkScanActivity) {
        activity = checkScanActivity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        activity.photoFile = AppUtils.getChequeFile(activity.getApplicationContext());

        // With no file, the method returns before startPreview, so the preview is not restarted on
        // this path.
        if (activity.photoFile == null){
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(activity.photoFile);
            try {
                fos.write(data);
            } finally {
                // close runs in finally even when write throws; an IOException from either call
                // deletes the partial file.
                fos.close();
            }
        } catch (IOException e) {
            activity.photoFile.delete();
        }

        // The preview stops after a capture, so it is restarted here. A failed write leaves no
        // file, and OCR is skipped.
        activity.camera.startPreview();
        if (activity.photoFile != null && activity.photoFile.length() > 0) {
            new OcrScanner(activity, activity.photoFile);
        }
    }
}
