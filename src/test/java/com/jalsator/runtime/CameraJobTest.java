/*
 * Robolectric tests that drive the Camera helper and the camera2 helper, fire the callbacks they
 * install through shadows or the framework's own fields, and compare Host's recorded native calls
 * in order. One test covers autofocus, preview buffers and picture taking; another checks the
 * frame-rate choice for video and photo; the camera2 tests cover open, session setup, capture and
 * the failure paths. Camera permission is granted in setUp for every test.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** Jobs 41 (Camera) and 42 (camera2). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.clearNativeCalls();
    }

    @Test
    public void autofocusPreviewFramesAndPictureReachNative() {
        Camera camera = Camera.open(0);
        OMCameraHelper helper = new OMCameraHelper(camera, true);
        // Pointer 3 comes back as the first argument of each expected call.
        helper.setNativePtr(3);
        helper.autoFocus();
        // The shadow runs the callback the helper gave to autoFocus.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Camera.AutoFocusMoveCallback moving = ReflectionHelpers.getField(camera, "mAutoFocusMoveCallback");
        moving.onAutoFocusMoving(true, camera);

        // Enabling the preview callback adds callback buffers to the camera; the first is used as
        // the frame below.
        helper.enablePreviewCallback(16);
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        byte[] frame = buffers.get(0);
        // The expected timestamp is this reading, so the clock must not move between here and the
        // frame.
        long now = SystemClock.uptimeMillis();
        shadowOf(camera).invokePreviewCallback(frame);
        // The filled buffer is handed back to the camera for a later frame.
        assertEquals(3, shadowOf(camera).getAddedCallbackBuffers().size());
        helper.disablePreviewCallback();

        // Robolectric's Camera shadow implements only the 3-argument takePicture; the helper's
        // 4-argument call runs the framework's own code, which keeps the JPEG callback for the
        // camera's picture event. The test delivers that event.
        helper.takePicture(7);
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
        // The picture reaches native as byte[], with the 7 given to takePicture as its last
        // argument.
        jpeg.onPictureTaken(new byte[] { (byte) 0xFF, (byte) 0xD8 }, camera);
        // The preview frame arrives as a HeapByteBuffer, not as the byte array the camera filled.
        assertEquals(asList(
            "OMCameraHelper.nativeOnAutoFocused(3, true)",
            "OMCameraHelper.nativeOnAutoFocusMoved(3, true)",
            "OMCameraHelper.nativeOnPreviewCallback(3, HeapByteBuffer, " + now + ")",
            "OMCameraHelper.nativeOnPictureTaken(3, byte[], 7)"), Host.nativeCalls());
    }

    @Test
    public void frameRateRangeFollowsTheRuleOfEachMode() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Supported ranges in the form Camera.Parameters stores them, scaled by 1000 per frame per
        // second.
        parameters.set("preview-fps-range-values", "(7000,60000),(15000,15000),(15000,30000),(30000,30000)");
        // Video: nearest to 30 fps at both ends.
        OMCameraHelper.setFrameRate(parameters, true);
        // Only (30000,30000) is 0 away from 30000 at both ends.
        assertEquals("30000,30000", parameters.get("preview-fps-range"));
        // Photo: the least |max - 30000| + min.
        OMCameraHelper.setFrameRate(parameters, false);
        // Scores: (7000,60000) 30000+7000=37000, (15000,15000) 15000+15000=30000, (15000,30000)
        // 0+15000=15000, (30000,30000) 0+30000=30000, so 15000,30000 wins.
        assertEquals("15000,30000", parameters.get("preview-fps-range"));
    }

    @Test
    public void camera2OpenAndSessionReachNative() throws Exception {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Only id "0" exists; the failure test uses an id that has no camera.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        OMCamera2Helper helper = new OMCamera2Helper("0", manager);
        helper.setNativePtr(6);
        helper.open();
        Host.idle();
        String opened = "OMCamera2Helper.nativeOnCameraOpened(6, CameraDeviceImpl)";
        assertEquals(Collections.singletonList(opened), Host.nativeCalls());

        // Robolectric's CameraDeviceImpl posts the session to the given handler, and the helper
        // gives null (on a device: the calling thread's looper), so the request fails.
        List<Surface> outputs = Collections.emptyList();
        helper.createCaptureSession(outputs);
        Host.idle();
        String failed = "OMCamera2Helper.nativeOnCaptureSessionConfigureFailed(6, null)";
        assertEquals(asList(opened, failed), Host.nativeCalls());
        // The same request with the main looper's handler, as a device would resolve null.
        CameraDevice device = ReflectionHelpers.getField(helper, "mCameraDevice");
        // Both come from the helper's private fields, so the retry uses the same device and
        // callback the helper would.
        CameraCaptureSession.StateCallback sessionCallback = ReflectionHelpers.getField(helper, "mSessionStateCallback");
        device.createCaptureSession(outputs, sessionCallback, new Handler(Looper.getMainLooper()));
        Host.idle();
        // capture and stopRepeating add no call of their own; the list ends with the session
        // configured and then closed.
        helper.capture(device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).build());
        helper.stopRepeating();
        assertEquals(asList(opened, failed,
            "OMCamera2Helper.nativeOnCaptureSessionConfigured(6, CameraCaptureSessionImpl)",
            "OMCamera2Helper.nativeOnCaptureSessionClosed(6, CameraCaptureSessionImpl)"), Host.nativeCalls());
        // Robolectric's devices and sessions close themselves when finalized, calling the helper
        // back: close this test's ones now rather than in a later test.
        device.close();
        // Nulling both references lets the collector reach them; runFinalization runs their
        // finalizers and idle runs what those post, all before the next test clears the record.
        device = null;
        helper = null;
        System.gc();
        System.runFinalization();
        Host.idle();
    }

    @Test
    public void camera2FailuresReachNative() {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // No camera has this id, so the open fails and no device comes for a session.
        OMCamera2Helper helper = new OMCamera2Helper("9", manager);
        helper.setNativePtr(6);
        // Opening the missing id yields nativeOnCameraError with a null device, recorded without
        // any idle before the check.
        helper.open();
        helper.createCaptureSession(Collections.emptyList());
        // ERROR_CAMERA_DEVICE is read from the framework constant rather than written as a number.
        assertEquals(asList("OMCamera2Helper.nativeOnCameraError(6, null, " + CameraDevice.StateCallback.ERROR_CAMERA_DEVICE + ")",
            "OMCamera2Helper.nativeOnCaptureSessionConfigureFailed(6, null)"), Host.nativeCalls());
    }
}
