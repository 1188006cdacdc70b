package com.veltelin.abcco40.system;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

/**
 * {@link CameraCaptureSession.StateCallback} that starts the camera preview
 * once the capture session is configured.
 * 
 */
class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

	final CameraController cameraController;

	CaptureSessionCallback(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	@Override
	public void onConfigured(CameraCaptureSession cameraCaptureSession) {
		// The camera is already closed
		if (this.cameraController.cameraDevice == null) {
			return;
		}

		// When the session is ready, we start displaying the preview.
		try {
			this.cameraController.captureSession = cameraCaptureSession;
			this.cameraController.previewRequestBuilder.set(
					CaptureRequest.CONTROL_AF_MODE,
					CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

			this.cameraController.applyAeMode(this.cameraController.previewRequestBuilder);
			this.cameraController.previewRequest = this.cameraController.previewRequestBuilder
					.build();

			// Finally, we start displaying the camera preview.
			this.cameraController.captureSession.setRepeatingRequest(this.cameraController.previewRequest,
					this.cameraController.captureCallback, this.cameraController.backgroundHandler);
		} catch (CameraAccessException e) {
			// On an access error no preview is shown and nothing retries.
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigureFailed(
			CameraCaptureSession cameraCaptureSession) {
		// Does nothing
	}
}
