package com.veltelin.abcco40.system;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Camera2 controller of the cheque scan, driven by CheckScanActivity and the camera callbacks of
 * this package. captureState is 0 for preview, 1 waiting for the focus lock, 2 waiting for
 * precapture to start, 3 waiting for it to finish and 4 once the picture is taken.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraController {

	/**
	 * The still picture is written here by ImageSaver.
	 */
	static File photoFile;

	final Context context;
	public TextureView textureView;
	public final TextureView.SurfaceTextureListener surfaceTextureListener = new PreviewSurfaceListener(this);

	/**
	 * Set from the camera's FLASH_INFO_AVAILABLE: the flash modes of setFlashMode apply only then.
	 */
	public boolean flashAvailable;
	private int flashMode;

	Handler backgroundHandler;
	private ImageReader imageReader;
	private Size previewSize;

	/**
	 * Taken when the camera is opened, released by CameraDeviceCallback.
	 */
	final Semaphore cameraOpenCloseLock = new Semaphore(1);
	CameraDevice cameraDevice;
	CaptureRequest.Builder previewRequestBuilder;
	CaptureRequest previewRequest;
	CameraCaptureSession captureSession;
	final CameraCaptureSession.CaptureCallback captureCallback = new FocusCaptureCallback(this);
	int captureState = 0;

	public CameraController(Context context) {
		this.context = context;
		photoFile = AppUtils.getChequeFile(context);
	}

	public boolean isFlashAvailable() {
		return flashAvailable;
	}

	/**
	 * 0 is flash off, 1 on, 2 auto. The preview request takes the mode at once, the still picture
	 * when it is taken.
	 */
	public void setFlashMode(int mode) {
		flashMode = mode;
		if (previewRequestBuilder != null) {
			applyAeMode(previewRequestBuilder);
		}
	}

	void applyAeMode(CaptureRequest.Builder builder) {
		int mode = CaptureRequest.CONTROL_AE_MODE_ON;
		if (flashAvailable && flashMode == 1) {
			mode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
		} else if (flashAvailable && flashMode == 2) {
			mode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
		}
		builder.set(CaptureRequest.CONTROL_AE_MODE, mode);
	}

	/**
	 * The camera callbacks, and the saving of the picture, run on this thread.
	 */
	public void startBackgroundThread() {
		HandlerThread backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	/**
	 * The preview takes the view's size, the picture the largest JPEG size of camera "0" (the
	 * view's size when the camera lists none). The ImageReader is made once, so a running session
	 * keeps its target.
	 */
	public void setUpCameraOutputs(int width, int height) {
		previewSize = new Size(width, height);
		if (imageReader != null) {
			return;
		}
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			StreamConfigurationMap map = manager.getCameraCharacteristics("0").get(
					CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size largest = previewSize;
			if (map != null) {
				largest = map.getOutputSizes(ImageFormat.JPEG)[0];
				for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
					if (size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight()) {
						largest = size;
					}
				}
			}
			imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
			imageReader.setOnImageAvailableListener(new ImageAvailableListener(this), backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens camera "0"; CameraDeviceCallback starts the preview. While an earlier open is still
	 * pending, nothing is done.
	 */
	void openCamera(int width, int height) {
		setUpCameraOutputs(width, height);
		if (!cameraOpenCloseLock.tryAcquire()) {
			return;
		}
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			manager.openCamera("0", new CameraDeviceCallback(this), backgroundHandler);
		} catch (CameraAccessException e) {
			cameraOpenCloseLock.release();
			e.printStackTrace();
		} catch (SecurityException e) {
			// The camera permission is not granted (yet): no preview
			cameraOpenCloseLock.release();
			e.printStackTrace();
		}
	}

	/**
	 * A session with the preview surface and the ImageReader; CaptureSessionCallback starts the
	 * preview once it is configured.
	 */
	void createCameraPreviewSession() {
		try {
			SurfaceTexture texture = textureView.getSurfaceTexture();
			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			Surface surface = new Surface(texture);
			previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			previewRequestBuilder.addTarget(surface);
			cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
					new CaptureSessionCallback(this), backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locks the focus; FocusCaptureCallback goes on from state 1. Before the preview runs there
	 * is nothing to take.
	 */
	public void takePicture() {
		if (captureSession == null) {
			return;
		}
		try {
			previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			captureState = 1;
			captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the precapture metering; FocusCaptureCallback goes on from state 2.
	 */
	void runPrecaptureSequence() {
		try {
			previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			captureState = 2;
			captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the JPEG into the ImageReader, whose listener saves it; CaptureCompletedCallback then
	 * unlocks the focus and hands the file to OCR.
	 */
	void captureStillPicture() {
		if (cameraDevice == null) {
			return;
		}
		try {
			captureState = 4;
			CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(imageReader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			applyAeMode(captureBuilder);
			captureSession.stopRepeating();
			captureSession.capture(captureBuilder.build(), new CaptureCompletedCallback(this), backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the focus lock and goes back to the preview (state 0).
	 */
	void unlockFocus() {
		try {
			previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
			applyAeMode(previewRequestBuilder);
			captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
			captureState = 0;
			captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the JPEG bytes of the still picture to photoFile, then closes the image.
	 */
	static class ImageSaver implements Runnable {

		private final Image image;

		ImageSaver(Image image) {
			this.image = image;
		}

		@Override
		public void run() {
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			try {
				// Without a picture folder there is no file: OCR is then skipped
				if (photoFile != null) {
					FileOutputStream output = new FileOutputStream(photoFile);
					output.write(bytes);
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				image.close();
			}
		}
	}
}
