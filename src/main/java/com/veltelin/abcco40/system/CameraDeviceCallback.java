package com.veltelin.abcco40.system;

import android.hardware.camera2.CameraDevice;

/**
 * {@link CameraDevice.StateCallback} is called when {@link CameraDevice}
 * changes its state.
 * 
 */
class CameraDeviceCallback extends CameraDevice.StateCallback {

	final CameraController cameraController;

	CameraDeviceCallback(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	@Override
	public void onOpened(CameraDevice cameraDevice) {
		// This method is called when the camera is opened. We start camera
		// preview here.
		this.cameraController.cameraOpenCloseLock.release();
		this.cameraController.cameraDevice = cameraDevice;
		this.cameraController.createCameraPreviewSession();
	}

	@Override
	public void onDisconnected(CameraDevice cameraDevice) {
		this.cameraController.cameraOpenCloseLock.release();
		// After a disconnect or error the field is nulled, so CaptureSessionCallback.onConfigured
		// sees the camera as closed.
		cameraDevice.close();
		this.cameraController.cameraDevice = null;
	}

	@Override
	public void onError(CameraDevice cameraDevice, int error) {
		this.cameraController.cameraOpenCloseLock.release();
		cameraDevice.close();
		this.cameraController.cameraDevice = null;
	}
}
