/*
 * After a still capture completes, releases the focus lock through the shared controller. When the
 * controller's static photo file is set and not empty, it hands that file and the controller's
 * context to a new OcrScanner.
 */
package com.veltelin.abcco40.system;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

class CaptureCompletedCallback extends CameraCaptureSession.CaptureCallback {

		final CameraController cameraController;

		CaptureCompletedCallback(CameraController cameraController) {
			this.cameraController = cameraController;
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session,
				CaptureRequest request, TotalCaptureResult result) {
			this.cameraController.unlockFocus();
			if ((CameraController.photoFile != null) && (CameraController.photoFile.length() > 0))
				new OcrScanner(this.cameraController.context, CameraController.photoFile);
		}
	}
