package com.veltelin.abcco40.system;

import android.media.ImageReader;

/**
 * This a callback object for the {@link ImageReader}. "onImageAvailable" will
 * be called when a still image is ready to be saved.
 * 
 */
class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

	final CameraController cameraController;

	ImageAvailableListener(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	@Override
	public void onImageAvailable(ImageReader reader) {
			try {
				// Saving runs on the background handler, not the reader's callback thread.
				// acquireNextImage throws IllegalStateException when too many images are already
				// held, and that image is then skipped.
				this.cameraController.backgroundHandler
						.post(new CameraController.ImageSaver(reader.acquireNextImage()));
			} catch (IllegalStateException e) {
				// Does nothing
			}
	}
}
