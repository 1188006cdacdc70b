/*
 * Runs the cheque scan screen on Robolectric's camera shadows, and the viewer that shows the
 * cheque's cropped MICR strip. setUp registers camera 0 with flash and grants the camera
 * permission and feature. It also clears the static countryCookie and goingBack. The camera2 path
 * is driven by hand: openCamera gives the controller a surface and waits for its session. The test
 * then feeds the capture callback a focus-locked result, writes the photo and fires the completion
 * callback. A further test forces API 19 to reach the legacy Camera path.
 */
package com.veltelin.abcco40.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltelin.abcco40.CheckScanActivity;
import com.veltelin.abcco40.DynamicActivity;
import com.veltelin.abcco40.Host;
import com.veltelin.abcco40.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The cheque scan on Robolectric's camera with the real OCR, and the cheque viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ChequeScanTest {
    /**
     * The text writeCheque draws along the MICR line of every test image.
     */
    private static final String MICR = "a123a45678c901c2345d678a";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.portal();
        app = RuntimeEnvironment.getApplication();
        // countryCookie and goingBack are statics that persist between tests, so each test resets
        // them.
        AppUtils.countryCookie = "";
        AppUtils.NavigationState.goingBack = false;
        // Camera 0 is registered with flash, and both the permission and the camera feature are
        // granted, so the screen can open a camera.
        addCamera(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void scanFillsTheBankFieldsOfThePage() throws Exception {
        ((ApplicationURLStack) app).urlStack.push(new NavItem("Secure", "PayAdd", null, false));
        DynamicActivity page = Robolectric.buildActivity(DynamicActivity.class).setup().get();
        // These are the HTML field ids the scan result fills; they reappear in the expected
        // JavaScript.
        AppUtils.routingFieldId = "routing";
        AppUtils.accountFieldId = "account";
        // The request starts from the page, and the intent it recorded is used to build the scan
        // activity, as the system would.
        page.startActivityForResult(new Intent(page, CheckScanActivity.class), 8);
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        CheckScanActivity scan = Robolectric.buildActivity(CheckScanActivity.class, asked).setup().get();
        CameraController camera = openCamera(scan);

        scan.findViewById(R.id.ibCamera).performClick();
        // The capture tap sets captureState to 1; the focus-locked result below takes it to 4.
        assertEquals(1, camera.captureState);
        // The device's part: focus locked, then the JPEG saved and the still capture completed.
        camera.captureCallback.onCaptureCompleted(camera.captureSession, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED).build());
        assertEquals(4, camera.captureState);
        // The cheque image is written to the static photoFile, which the completion callback then
        // processes.
        writeCheque(CameraController.photoFile);
        new CaptureCompletedCallback(camera).onCaptureCompleted(camera.captureSession, null, null);

        // Robolectric doesn't deliver results between activities, so receiveResult hands the
        // scan's RESULT_OK intent to the page.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // The page loads a javascript: URL that sets the routing and account fields by their ids
        // and selects index 1 of the ACH type list.
        assertEquals("javascript:function populateBankInfo() {document.getElementById('routing').value='45678'; "
                        + "document.getElementById('account').value='2345678'; document.getElementById('ctl00_main_ddlACHType').selectedIndex = 1;} populateBankInfo();",
                Host.loadedUrl(page));
    }

    @Test
    public void flashButtonsHelpAndCancel() throws Exception {
        CheckScanActivity scan = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
        CameraController camera = openCamera(scan);
        // The preview starts with continuous-picture focus and auto exposure without flash.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) camera.previewRequest.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) camera.previewRequest.get(CaptureRequest.CONTROL_AE_MODE));
        // Each step taps the shown flash button, expects it hidden and the next one shown, and
        // reads the AE mode: off goes to auto flash, auto to always flash, and on back to plain
        // ON.
        int[][] steps = {{R.id.ibFlashOff, R.id.ibFlashAuto, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH},
                {R.id.ibFlashAuto, R.id.ibFlashOn, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH},
                {R.id.ibFlashOn, R.id.ibFlashOff, CaptureRequest.CONTROL_AE_MODE_ON}};
        for (int[] step : steps) {
            scan.findViewById(step[0]).performClick();
            assertEquals(View.GONE, scan.findViewById(step[0]).getVisibility());
            assertEquals(View.VISIBLE, scan.findViewById(step[1]).getVisibility());
            assertEquals(step[2], (int) camera.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        }
        // The help overlay opens from its button and closes on a tap on itself, ending INVISIBLE
        // rather than GONE.
        View help = scan.findViewById(R.id.helpLayout);
        scan.findViewById(R.id.helpBtn).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        scan.findViewById(R.id.ibCancel).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());

        // Camera 0 is replaced with one that reports no flash, and a new screen hides all three
        // flash buttons.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        addCamera(false);
        CheckScanActivity noFlash = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
        for (int id : new int[]{R.id.ibFlashOn, R.id.ibFlashAuto, R.id.ibFlashOff})
            assertEquals(View.GONE, noFlash.findViewById(id).getVisibility());
    }

    /** Below API 21 the screen runs the legacy camera. */
    @Test
    public void legacyCameraFlashPauseAndBusyCamera() {
        // SDK_INT is set to 19 before setup, so the screen picks its camera under that version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ActivityController<CheckScanActivity> controller = Robolectric.buildActivity(CheckScanActivity.class).setup();
        CheckScanActivity scan = controller.get();
        int[] taps = {R.id.ibFlashOff, R.id.ibFlashAuto, R.id.ibFlashOn};
        // On this path the cycle is off to auto, auto to on, and on to off, read back from the
        // camera's parameters.
        String[] modes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
        for (int i = 0; i < taps.length; i++) {
            scan.findViewById(taps[i]).performClick();
            assertEquals(modes[i], ((Camera) ReflectionHelpers.getField(scan, "camera")).getParameters().getFlashMode());
        }
        // After pause and resume, the preview frame holds exactly one child view.
        controller.pause().resume();
        assertEquals(1, ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildCount());
        // Camera.open() gave null: the camera is busy. Capture and flash do nothing.
        ReflectionHelpers.setField(scan, "camera", null);
        scan.findViewById(R.id.ibCamera).performClick();
        scan.findViewById(R.id.ibFlashOff).performClick();
        // With no camera, neither tap throws or finishes the screen.
        assertFalse(scan.isFinishing());
    }

    @Test
    public void viewerShowsTheMicrStrip() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.jpg");
        writeCheque(photo);
        // The viewer takes the photo file from the "file" extra.
        ChequeViewer viewer = Robolectric.buildActivity(ChequeViewer.class, new Intent(app, ChequeViewer.class).putExtra("file", photo)).setup().get();
        Bitmap strip = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img)).getDrawable()).getBitmap();
        // The strip cropped from the 1920x1080 photo is 840 by 90 pixels.
        assertEquals(840, strip.getWidth());
        assertEquals(90, strip.getHeight());
        // OR-ing 0x0f0f0f lets near-white JPEG pixels pass: 0xFFF2F7F0 becomes 0xFFFFFFFF, but any
        // channel below 0xF0 fails.
        assertEquals(Color.WHITE, strip.getPixel(0, 0) | 0x0f0f0f);
        boolean text = false;
        // Row 50 is scanned for any pixel with red below 80, showing dark text landed inside the
        // strip.
        for (int x = 0; x < 840; x++) text |= Color.red(strip.getPixel(x, 50)) < 80;
        assertTrue(text);

        // Without the extra, the viewer shows no image and stays open.
        ChequeViewer empty = Robolectric.buildActivity(ChequeViewer.class).setup().get();
        assertNull(((ImageView) empty.findViewById(R.id.img)).getDrawable());
        assertFalse(empty.isFinishing());
    }

    /**
     * Registers camera "0" with characteristics whose flash availability is the given value.
     */
    private void addCamera(boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** The preview surface appears, as on a device, and the camera opens its session. */
    private static CameraController openCamera(CheckScanActivity scan) throws InterruptedException {
        CameraController camera = ReflectionHelpers.getField(scan, "cameraController");
        camera.textureView.setSurfaceTexture(new SurfaceTexture(0));
        // The reported 1920x1080 size matches the image writeCheque draws.
        camera.surfaceTextureListener.onSurfaceTextureAvailable(camera.textureView.getSurfaceTexture(), 1920, 1080);
        // runUntil's result is asserted, so a session or preview request that never appears fails
        // here.
        assertTrue(Host.runUntil(() -> camera.captureSession != null && camera.previewRequest != null));
        return camera;
    }

    /** A 1920x1080 photo (Robolectric scales no pixels) of a cheque with its MICR line in the crop's strip. */
    private static void writeCheque(File file) throws IOException {
        BufferedImage image = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1920, 1080);
        g.setColor(java.awt.Color.BLACK);
        // The line is drawn in black 44-point sans-serif at x 170, baseline y 765, on a white
        // page.
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 44));
        g.drawString(MICR, 170, 765);
        ImageIO.write(image, "jpg", file);
    }
}
