/*
 * Bridges an Android camera2 device to native code: every device, session, capture and
 * image-reader callback is passed on unchanged to a native method, together with the stored native
 * pointer. The expected order is setNativePtr, then open, then createCaptureSession once onOpened
 * has stored mCameraDevice, then capture once onConfigured has stored mCameraSession. The device
 * and session fields are the only state the Java side keeps. They are written only from the
 * callbacks and from stopRepeating. Exceptions from the framework are logged, and those thrown
 * while opening or creating a session are also reported to native code.
 */
package com.jalsator.runtime;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.List;

public class OMCamera2Helper {
    /**
     * Names the camera passed to CameraManager.openCamera and is fixed at construction.
     */
    private String mCameraId;
    private CameraManager mCameraManager;
    /**
     * Set in onOpened and cleared on disconnect or error, but left unchanged by onClosed;
     * createCaptureSession dereferences it.
     */
    private CameraDevice mCameraDevice;
    /**
     * Holds the last session that reached onConfigured; capture refuses to run while it is null.
     */
    private CameraCaptureSession mCameraSession;

    /**
     * Opaque handle passed back on every native call; it stays 0 until setNativePtr, and these
     * callbacks pass it on without checking for 0.
     */
    private long mNativePtr = 0;

    /**
     * The device reference is stored before native code is told, so native code that reacts to
     * onOpened can already call createCaptureSession from inside that call.
     */
    private final CameraDevice.StateCallback mDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            nativeOnCameraOpened(mNativePtr, cameraDevice);
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            nativeOnCameraClosed(mNativePtr, cameraDevice);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraDevice = null;
            nativeOnCameraDisconnected(mNativePtr, cameraDevice);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // The error is one of the CameraDevice.StateCallback ERROR_ codes and is passed on
            // unchanged.
            mCameraDevice = null;
            nativeOnCameraError(mNativePtr, cameraDevice, error);
        }
    };

    private native void nativeOnCameraOpened(long ptr, CameraDevice cameraDevice);
    private native void nativeOnCameraClosed(long ptr, CameraDevice cameraDevice);
    private native void nativeOnCameraDisconnected(long ptr, CameraDevice cameraDevice);
    private native void nativeOnCameraError(long ptr, CameraDevice cameraDevice, int i);

    /**
     * Receives events for both one-shot and repeating requests; each is passed on with its session
     * and request so native code can match them, and onCaptureStarted passes only the timestamp,
     * not the frame number.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            nativeOnCaptureStarted(mNativePtr, session, request, timestamp);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            nativeOnCaptureProgressed(mNativePtr, session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            nativeOnCaptureCompleted(mNativePtr, session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            nativeOnCaptureFailed(mNativePtr, session, request, failure);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            nativeOnCaptureSequenceCompleted(mNativePtr, session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            nativeOnCaptureSequenceAborted(mNativePtr, session, sequenceId);
        }
    };

    private native void nativeOnCaptureStarted(long ptr, CameraCaptureSession session, CaptureRequest request, long timestamp);
    private native void nativeOnCaptureProgressed(long ptr, CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult);
    private native void nativeOnCaptureCompleted(long ptr, CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result);
    private native void nativeOnCaptureFailed(long ptr, CameraCaptureSession session, CaptureRequest request, CaptureFailure failure);
    private native void nativeOnCaptureSequenceCompleted(long ptr, CameraCaptureSession session, int sequenceId, long frameNumber);
    private native void nativeOnCaptureSequenceAborted(long ptr, CameraCaptureSession session, int sequenceId);

    /**
     * onConfigured stores the session before the native call, so native code can call capture from
     * inside it; onClosed and onConfigureFailed clear it, so capture stops accepting requests.
     */
    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onActive(CameraCaptureSession session) {
            nativeOnCaptureSessionActive(mNativePtr, session);
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            mCameraSession = null;
            nativeOnCaptureSessionClosed(mNativePtr, session);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            mCameraSession = null;
            nativeOnCaptureSessionConfigureFailed(mNativePtr, session);
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            mCameraSession = session;
            nativeOnCaptureSessionConfigured(mNativePtr, session);
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            nativeOnCaptureSessionReady(mNativePtr, session);
        }
    };

    private native void nativeOnCaptureSessionActive(long ptr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionClosed(long ptr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionConfigureFailed(long ptr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionConfigured(long ptr, CameraCaptureSession session);
    private native void nativeOnCaptureSessionReady(long ptr, CameraCaptureSession session);

    /**
     * One listener is shared by every ImageReader given to setOnImageAvailableListener; native
     * code is handed the reader itself, not an image.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            nativeOnImageAvailable(mNativePtr, imageReader);
        }
    };

    private native void nativeOnImageAvailable(long ptr, ImageReader imageReader);

    public OMCamera2Helper(String cameraId, CameraManager cameraManager) {
        mCameraId = cameraId;
        mCameraManager = cameraManager;
    }

    public void open() {
        try {
            // A null handler makes the framework deliver mDeviceStateCallback on the calling
            // thread's Looper.
            mCameraManager.openCamera(mCameraId, mDeviceStateCallback, null);
        } catch (Exception e) {
            Log.e("jalsator", "Exception while opening the camera: " + e);
            // No device callback follows a refused open, so native code learns of it here.
            nativeOnCameraError(mNativePtr, null, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        }
    }

    public void capture(CaptureRequest request) {
        // A session exists only after onConfigured, so a capture issued earlier is logged and
        // dropped, and native code gets no callback for it.
        if(mCameraSession == null) {
            Log.e("jalsator", "Photo capture requested without configuring the session. Aborting request.");
        } else {
            try {
                // The null handler means results arrive through mCaptureCallback on the calling
                // thread's Looper.
                mCameraSession.capture(request, mCaptureCallback, null);
            } catch (Exception e) {
                Log.e("jalsator", "Exception while capture: " + e);
            }
        }
    }

    /**
     * Takes the session explicitly so native code can pass the one it received in onConfigured; a
     * mismatch with mCameraSession only logs a warning, and the request is still submitted.
     */
    private void setRepeatingRequest(CaptureRequest request, CameraCaptureSession session) {
        if(mCameraSession != session) {
            Log.w("jalsator", "Configuring repeating request on a session different from the last configured session can fail.");
        }

        try {
            session.setRepeatingRequest(request, mCaptureCallback, null);
        } catch (Exception e) {
            Log.e("jalsator", "Exception while setRepeatingRequest: " + e);
        }
    }

    public void createCaptureSession(List<Surface> outputs) {
        try {
            // With no open device, mCameraDevice is null and the exception is caught below, so
            // native code still receives a configure-failed callback.
            mCameraDevice.createCaptureSession(outputs, mSessionStateCallback, null);
        } catch (Exception e) {
            Log.e("jalsator", "Exception while setRepeatingRequest: " + e);
            // No CameraCaptureSession exists here, so native code must accept a null session in
            // this callback.
            nativeOnCaptureSessionConfigureFailed(mNativePtr, null);
        }
    }

    /**
     * Clears mCameraSession right away instead of waiting for onClosed; with no session, the null
     * dereference is caught and only logged.
     */
    public void stopRepeating() {
        try {
            mCameraSession.stopRepeating();
            mCameraSession.close();
            mCameraSession = null;
        } catch (Exception e) {
            Log.e("jalsator", "Exception while stopRepeating: " + e);
        }
    }

    public void setOnImageAvailableListener(ImageReader imageReader, Handler handler) {
        // A null reader is ignored; the handler chooses the thread on which the listener runs.
        if(imageReader != null) {
            imageReader.setOnImageAvailableListener(mOnImageAvailableListener, handler);
        }
    }

    /**
     * Must be called before open and before any reader is attached, because the callbacks read
     * this field on every event.
     */
    public void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }
}
