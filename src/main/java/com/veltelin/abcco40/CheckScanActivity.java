/*
 * Full-screen camera screen that takes a photo through one of two paths chosen by API level. On
 * Lollipop and later a CameraController drives a TextureView; below that, the legacy Camera shows
 * through a CameraPreview. onCreate wires every button to onClick, picks the path and hides the
 * flash buttons when no flash is found. On the legacy path onResume opens or reattaches the camera
 * and onPause releases it. The flash buttons form a three-state toggle: tapping the visible button
 * moves to the next mode, stored in the static flashMode, and swaps in that mode's button.
 */
package com.veltelin.abcco40;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veltelin.abcco40.system.CameraController;
import com.veltelin.abcco40.system.CameraPreview;

import java.io.File;
import java.util.List;

/**
 * TargetApi only silences lint's API-level checks; at run time the code still branches on
 * isCamera2Supported, so older devices take the legacy Camera path.
 */
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class CheckScanActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances. 0 is off, 1 on, 2 auto; the value is passed as-is
     * to cameraController.setFlashMode.
     */
    private static int flashMode;
    /**
     * Legacy camera, used only below Lollipop; null when it could not be opened or after onPause
     * released it.
     */
    Camera camera;
    File photoFile;
    private CameraPreview cameraPreview;
    private CameraController cameraController;
    private ImageButton cameraButton, cancelButton, flashOnButton, flashAutoButton, flashOffButton, helpButton;
    private FrameLayout previewContainer;
    private LinearLayout helpLayout;
    private String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Wraps the given legacy camera in a new CameraPreview and adds it to the R.id.cameraPreview
     * container; a null camera adds nothing. onPause removes the previous view before onResume
     * calls this again, so previews do not pile up.
     */
    private void attachPreview(Camera camera) {
        if (camera != null) {
            this.cameraPreview = new CameraPreview(this, camera);
            this.previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
            this.previewContainer.addView(this.cameraPreview);
        }
    }

    /**
     * Hides removeButton and shows remainingButton so the visible flash button matches the new
     * mode; when hasFlash is false, nothing changes.
     */
    private void switchFlashButton(ImageButton removeButton, ImageButton remainingButton) {
        if (hasFlash()) {
            removeButton.setVisibility(View.GONE);
            remainingButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Opens the default legacy camera and returns null instead of throwing when it is busy or
     * absent, so callers must check for null.
     */
    private Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return camera;
    }

    /**
     * Returns false only when a legacy camera is open and it reports no current flash mode, no
     * supported modes, or FLASH_MODE_OFF as its only mode. With camera null, as on the camera2
     * path, it returns true. Example: supported modes [off] give false; [off, on] give true.
     */
    private boolean hasFlash() {
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            if (parameters.getFlashMode() == null) {
                return false;
            }
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes == null || supportedFlashModes.isEmpty() || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                return false;
            }
        }
        // the result of the system feature check is not used
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        }
        return true;
    }

    private boolean isCamera2Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Camera2 devices shoot through the controller. Older devices call the legacy takePicture with
     * a shutter callback, no raw callback, and PhotoSaveCallback for the JPEG data.
     */
    private void takePicture() {
        if (isCamera2Supported()) {
            if (cameraController != null) {
                cameraController.takePicture();
            }
        } else if (camera != null) {

            PhotoSaveCallback jpegCallback = new PhotoSaveCallback(this);
            ShutterSoundCallback soundCallback = new ShutterSoundCallback(this);
            camera.takePicture(soundCallback, null, jpegCallback);
        }
    }

    /**
     * Moves to mode 1 (on), replacing the auto button with the on button. On the legacy path the
     * parameters are read, changed and written back, because a change to a Parameters object has
     * no effect until setParameters.
     */
    private void setFlashOn() {

        switchFlashButton(flashAutoButton, flashOnButton);
        flashMode = 1;

        if (isCamera2Supported()) {
            cameraController.setFlashMode(flashMode);
        } else if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            this.camera.setParameters(parameters);
        }
    }

    /**
     * Same steps for mode 2 (auto), replacing the off button with the auto button.
     */
    private void setFlashAuto() {

        switchFlashButton(flashOffButton, flashAutoButton);
        flashMode = 2;

        if (isCamera2Supported()) {
            cameraController.setFlashMode(flashMode);
        } else if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            this.camera.setParameters(parameters);
        }
    }

    /**
     * Same steps for mode 0 (off), replacing the on button with the off button.
     */
    private void setFlashOff() {

        switchFlashButton(flashOnButton, flashOffButton);
        flashMode = 0;

        if (isCamera2Supported()) {
            cameraController.setFlashMode(flashMode);
        } else if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            this.camera.setParameters(parameters);
        }
    }

    @Override
    public void onClick(View view) {
        // The flash buttons cycle off, auto, on, off: the on button selects off, the auto button
        // selects on, and the off button selects auto.
        switch (view.getId()) {
            case R.id.ibFlashOn:
                setFlashOff();
                break;
            case R.id.ibFlashAuto:
                setFlashOn();
                break;
            case R.id.ibFlashOff:
                setFlashAuto();
                break;
            case R.id.ibCancel:
                // On the legacy path Cancel releases the camera before finishing.
                if (!isCamera2Supported()) {
                    if (camera != null) {
                        camera.release();
                    }
                }
                finish();
                // falls through to the help toggle
            case R.id.helpBtn:
            case R.id.helpLayout:
                helpLayout.setVisibility(helpLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            case R.id.ibCamera:
                takePicture();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android M and later, the camera permission is requested with request code 100 when it
        // is not yet granted. The request is asynchronous, so the setup below runs before the user
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        cameraPermissions,
                        100);
            } else {
                requestPermissions(
                        cameraPermissions,
                        100);
            }

        }

        // requestWindowFeature must run before setContentView, otherwise the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.camera_layout);

        this.cameraButton = (ImageButton) findViewById(R.id.ibCamera);
        this.cameraButton.setOnClickListener(this);

        this.cancelButton = (ImageButton) findViewById(R.id.ibCancel);
        this.cancelButton.setOnClickListener(this);

        this.flashOnButton = (ImageButton) findViewById(R.id.ibFlashOn);
        this.flashOnButton.setOnClickListener(this);

        this.flashAutoButton = (ImageButton) findViewById(R.id.ibFlashAuto);
        this.flashAutoButton.setOnClickListener(this);

        this.flashOffButton = (ImageButton) findViewById(R.id.ibFlashOff);
        this.flashOffButton.setOnClickListener(this);

        this.helpButton = (ImageButton) findViewById(R.id.helpBtn);
        this.helpButton.setOnClickListener(this);

        this.helpLayout = (LinearLayout) findViewById(R.id.helpLayout);
        this.helpLayout.setOnClickListener(this);

        // Flash support is read from camera id "0", and a null FLASH_INFO_AVAILABLE counts as
        // false. If the lookup throws, cameraController.flashAvailable keeps its earlier value.
        if (isCamera2Supported()) {
            // The controller receives the layout's TextureView and its own surface texture
            // listener before the flash lookup.
            cameraController = new CameraController(this);
            cameraController.textureView = (TextureView) findViewById(R.id.textureView1);
            cameraController.textureView.setSurfaceTextureListener(cameraController.surfaceTextureListener);
            CameraManager camManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);

            try {
                CameraCharacteristics characteristics = camManager.getCameraCharacteristics("0");
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                cameraController.flashAvailable = flashAvailable == null ? false : flashAvailable;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            // When flash is found the method returns early. This leaves the flash buttons as the
            // layout defines them and flashMode at its previous value, which, being static, may
            // come from an earlier instance.
            if (cameraController.isFlashAvailable()) {
                return;
            }
        } else {
            // The legacy camera is opened here so hasFlash can read its parameters; if the open
            // fails, camera stays null and hasFlash returns true.
            this.camera = openCamera();

            if (hasFlash()) {
                return;
            }
        }

        // Without flash, all three buttons are hidden and the mode is forced to off.
        this.flashOnButton.setVisibility(View.GONE);
        this.flashAutoButton.setVisibility(View.GONE);
        this.flashOffButton.setVisibility(View.GONE);

        flashMode = 0;

    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isCamera2Supported()) {
            // release the legacy camera and drop its preview while paused; both come back in
            // onResume
            if (camera != null) {
                camera.release();
                camera = null;
            }
            if (cameraPreview != null) {
                // Removing the view lets attachPreview add a fresh preview for the new camera on
                // resume.
                previewContainer.removeView(cameraPreview);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A TextureView whose surface already exists does not call onSurfaceTextureAvailable
        // again, so in that case the outputs are set up directly with the view's current size.
        if (isCamera2Supported()) {
            cameraController.startBackgroundThread();
            if (cameraController != null && cameraController.textureView.isAvailable()) {

                cameraController.setUpCameraOutputs(cameraController.textureView.getWidth(), cameraController.textureView.getHeight());
                cameraController.textureView.setSurfaceTextureListener(cameraController.surfaceTextureListener);

            }
        } else {
                // camera is null after onPause or after a failed open in onCreate; a camera still
                // open from onCreate is reused.
                if (this.camera == null) {
                    this.camera = openCamera();
                }
                attachPreview(this.camera);
        }
    }
}
