package com.veltelin.abcco40.system;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the legacy camera's preview (below API 21). The camera is released by CheckScanActivity,
 * so nothing is done when the surface goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The largest preview size, and pictures of that size too when the camera takes them
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = AppUtils.largestSize(parameters.getSupportedPreviewSizes());
			parameters.setPreviewSize(size.width, size.height);
			if (AppUtils.containsSize(parameters.getSupportedPictureSizes(), size)) {
				parameters.setPictureSize(size.width, size.height);
			}
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Does nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Does nothing
	}
}
