/*
 * Opens the camera through the shared controller as soon as the preview TextureView's surface
 * becomes available, passing the surface's width and height. Size changes and frame updates are
 * ignored.
 */
package com.veltelin.abcco40.system;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.TextureView;

class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

	final CameraController cameraController;

	PreviewSurfaceListener(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width,
			int height) {
		this.cameraController.openCamera(width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width,
			int height) {
		// Does nothing
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		// Returning false tells TextureView not to release the SurfaceTexture itself when it is
		// destroyed.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		// Does nothing
	}
}
