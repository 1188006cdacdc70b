package com.veltelin.abcco40.system;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.widget.Toast;

/**
 * Focus and exposure state machine over captureState. 0 is preview, 1 waits for the focus lock, 2
 * waits for precapture to start, and 3 waits for it to finish. 4 has no case, so once it is set,
 * further results do nothing.
 */
class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {

	final CameraController cameraController;

	FocusCaptureCallback(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	private void updateCaptureState(CaptureResult result) {
		switch (this.cameraController.captureState) {
			case 0: {
				// We have nothing to do when the camera preview is working
				// normally.
				break;
			}
			case 1: {
				// Waiting for the focus to lock
				Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
				if (afState == null) {
					// With no AF state reported there is nothing to wait for, so the picture is
					// taken at once.
					this.cameraController.captureStillPicture();
				} else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
						|| CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					if (aeState == null
							|| aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
						// Set to 4 before capturing so later results in this burst cannot trigger
						// a second capture.
						this.cameraController.captureState = 4;
						this.cameraController.captureStillPicture();
					} else {
						// Exposure is not yet settled, so precapture metering runs first.
						this.cameraController.runPrecaptureSequence();
					}
				}
				break;
			}
			case 2: {
				// Waiting for the precapture sequence to start
				// CONTROL_AE_STATE can be null on some devices
				Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				if (aeState == null
						|| aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
						|| aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
					// FLASH_REQUIRED counts as precapture having started, as does a missing AE
					// state.
					this.cameraController.captureState = 3;
				}
				break;
			}
			case 3: {
				// Waiting for the precapture sequence to finish
				// CONTROL_AE_STATE can be null on some devices
				Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				if (aeState == null
						|| aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
					// Precapture is done once AE leaves the PRECAPTURE state.
					this.cameraController.captureState = 4;
					this.cameraController.captureStillPicture();
				}
				break;
			}
		}
	}

	@Override
	public void onCaptureProgressed(CameraCaptureSession session,
			CaptureRequest request, CaptureResult partialResult) {
		// Partial results are handled too, so the state can advance before the full result
		// arrives.
		updateCaptureState(partialResult);
	}

	@Override
	public void onCaptureCompleted(CameraCaptureSession session,
			CaptureRequest request,
			TotalCaptureResult result) {
		updateCaptureState(result);
	}

	@Override
	public void onCaptureFailed(CameraCaptureSession session,
			CaptureRequest request, CaptureFailure failure) {
		super.onCaptureFailed(session, request, failure);
		// Only a message is shown. captureState is left unchanged.
		Toast.makeText(this.cameraController.context,
				"Focus locked unsuccessful", Toast.LENGTH_LONG).show();
	}
}
