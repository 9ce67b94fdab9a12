/*
 * Wraps a legacy android.hardware.Camera for native code, passing picture, autofocus,
 * autofocus-move and preview-frame events to native methods along with the stored native pointer.
 * Preview frames use two fixed buffers that cycle between the camera and the callback. They are
 * returned to the camera only while the preview callback is enabled. takePicture tags each shot
 * with a caller-supplied request ID so the JPEG can be matched to its request. The static
 * setFrameRate chooses a preview fps range from the device's supported list, scoring video and
 * photo differently.
 */
package com.jalsator.runtime;

import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OMCameraHelper {

    private final Camera mCamera;
    private long mNativePtr = 0;

    /**
     * Created once in the constructor and reused each time enablePreviewCallback registers it.
     */
    private final Camera.PreviewCallback mPreviewCallback;

    /**
     * The two arrays queued to the camera; the preview callback requeues only an array that is one
     * of these, so buffers from before a disable are never put back.
     */
    private byte[] mPreviewBuffer1;
    private byte[] mPreviewBuffer2;
    /**
     * Written by enable and disable and read twice per frame by the preview callback.
     */
    private boolean mPreviewCallbackEnabled;

    private final Camera.ShutterCallback mShutterShuttered;
    private final Camera.AutoFocusCallback mAutoFocusCallback;

    /**
     * Preview fps ranges from Camera.Parameters are scaled by 1000, so 30000 means 30 fps.
     */
    private static final int IDEAL_FRAMERATE = 30000;

    public OMCameraHelper(Camera camera, boolean setupAutoFocusMoveCallback) {
        mCamera = camera;

        mShutterShuttered = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                Log.d("jalsator", "Shutter shuttered.");
            }
        };

        mAutoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Log.d("jalsator", success ? "Autofocus successful" : "Autofocus couldn't get a lock and gave up");
                nativeOnAutoFocused(mNativePtr, success);
            }
        };

        mPreviewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                // Taken before the enabled check, in milliseconds since boot, not counting time
                // spent in deep sleep.
                long timestamp = SystemClock.uptimeMillis();
                if (mPreviewCallbackEnabled) {
                    // The wrapped buffer shares the array that is handed back to the camera just
                    // below, so native code has to finish with it before returning.
                    nativeOnPreviewCallback(mNativePtr, ByteBuffer.wrap(bytes), timestamp);
                }
                // If we have been disabled, don't put back the buffer.
                if (mPreviewCallbackEnabled
                        && (bytes == mPreviewBuffer1 || bytes == mPreviewBuffer2)) {
                    camera.addCallbackBuffer(bytes);
                }
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The move callback is registered only when the caller asks for it.
            if(setupAutoFocusMoveCallback) {
                // The setAutoFocusMoveCallback api is available starting with SDK 16.
                AutoFocusMoveCallbackImpl autoFocusMoveCallbackImpl = new AutoFocusMoveCallbackImpl();
                autoFocusMoveCallbackImpl.setupAutoFocusMoveCallback(mCamera);
            }
        }
    }

    public void takePicture(int requestID) {
        OMCameraPictureCallBack pictureCallback = new OMCameraPictureCallBack(requestID);
        // Only the JPEG callback is supplied, with raw and postview left null; each call gets its
        // own callback object that carries requestID.
        mCamera.takePicture(mShutterShuttered, null, null, pictureCallback);
    }

    public void autoFocus() {
        // The result arrives once through mAutoFocusCallback, which passes the success flag to
        // native code.
        mCamera.autoFocus(mAutoFocusCallback);
    }

    /**
     * Calling again while enabled is allowed only with the same size; any other size throws
     * IllegalStateException.
     */
    public void enablePreviewCallback(int bufferSize) {
        if (mPreviewCallbackEnabled) {
            if (mPreviewBuffer1.length != bufferSize || mPreviewBuffer2.length != bufferSize) {
                throw new IllegalStateException("Can't change bufferSize while running");
            }
        } else {
            mPreviewCallbackEnabled = true;

            // The buffers are null on first enable and after each disable, so a fresh pair of
            // bufferSize bytes is allocated and queued here.
            if (mPreviewBuffer1 == null) {
                mPreviewBuffer1 = new byte[bufferSize];
                mPreviewBuffer2 = new byte[bufferSize];

                mCamera.addCallbackBuffer(mPreviewBuffer1);
                mCamera.addCallbackBuffer(mPreviewBuffer2);
            }

            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }

    public void disablePreviewCallback() {
        if (mPreviewCallbackEnabled) {
            mPreviewCallbackEnabled = false;
            // Unregistering first stops new frames; a frame already in flight sees the flag as
            // false, so it neither reaches native code nor requeues its buffer.
            mCamera.setPreviewCallbackWithBuffer(null);

            // Dropping the references means a late frame's array matches neither field.
            mPreviewBuffer1 = null;
            mPreviewBuffer2 = null;
        }
    }

    private native void nativeOnPictureTaken(long ptr, byte[] imageData, int requestID);
    private native void nativeOnAutoFocused(long ptr, boolean success);
    private native void nativeOnPreviewCallback(long ptr, ByteBuffer buffer, long timestamp);
    private native void nativeOnAutoFocusMoved(long ptr, boolean start);

    public void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }

    /**
     * Leaves parameters unchanged when the device reports no ranges; this only edits the
     * Parameters object, which the caller still has to apply to the camera.
     */
    public static void setFrameRate(Camera.Parameters parameters, boolean isVideoMode) {
        List<int[]> supportedFps = parameters.getSupportedPreviewFpsRange();
        if (supportedFps != null && supportedFps.size() > 0) {
            int[] idealFramerate;
            if (isVideoMode) {
                idealFramerate = getIdealFramerateForVideo(supportedFps);
            } else {
                idealFramerate = getIdealFramerateForPhoto(supportedFps);
            }

            int minFps = idealFramerate[0];
            int maxFps = idealFramerate[1];
            parameters.setPreviewFpsRange(minFps, maxFps);
        }
    }

    // Tries to find the closest matching framerate range to IDEAL_FRAMERATE (30 fps).
    private static int[] getIdealFramerateForVideo(List<int[]> supportedFps) {
        // Each range scores the summed distance of both ends from 30000, and the lowest score
        // wins; e.g. [15000,30000] scores 15000 and [30000,30000] scores 0, so the fixed 30 fps
        // range is chosen. On a tie, the earlier entry in the list is kept.
        return Collections.min(supportedFps, new Comparator<int[]>() {
            @Override
            public int compare(int[] fps1, int[] fps2) {
                int fps1Min = fps1[0];
                int fps1Max = fps1[1];
                int fps2Min = fps2[0];
                int fps2Max = fps2[1];

                // We want as close to 30000 as possible in both min and max.
                int distance1 = Math.abs(fps1Min - IDEAL_FRAMERATE) + Math.abs(fps1Max - IDEAL_FRAMERATE);
                int distance2 = Math.abs(fps2Min - IDEAL_FRAMERATE) + Math.abs(fps2Max - IDEAL_FRAMERATE);
                return OMCameraHelper.compare(distance1, distance2);
            }
        });
    }

    private static int[] getIdealFramerateForPhoto(List<int[]> supportedFps) {
        // The score is the minimum plus the distance of the maximum from 30000; e.g. [15000,30000]
        // scores 15000, [30000,30000] scores 30000 and [7500,15000] scores 22500, so [15000,30000]
        // is chosen.
        return Collections.min(supportedFps, new Comparator<int[]>() {
            @Override
            public int compare(int[] fps1, int[] fps2) {
                int fps1Min = fps1[0];
                int fps1Max = fps1[1];
                int fps2Min = fps2[0];
                int fps2Max = fps2[1];

                // Use the lowest framerate possible for photos.
                // Given two with the same lowest framerate, we want the max framerate closest
                // to IDEAL_FRAMERATE.
                int distance1 = Math.abs(fps1Max - IDEAL_FRAMERATE) + fps1Min;
                int distance2 = Math.abs(fps2Max - IDEAL_FRAMERATE) + fps2Min;
                return OMCameraHelper.compare(distance1, distance2);
            }
        });
    }

    /**
     * A plain three-way comparison of two ints, returning -1, 0 or 1.
     */
    private static int compare(int int1, int int2) {
        return int1 < int2 ? -1 : (int1 > int2 ? 1 : 0);
    }

    /**
     * Class providing a setupAutoFocusMoveCallback() method which uses
     * api which is available in SDK version 16.
     */
    protected class AutoFocusMoveCallbackImpl {
        /**
         * Registers a callback to be invoked when the camera auto focus move starts or stops.
         */
        void setupAutoFocusMoveCallback(Camera camera) {
            Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {

                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    // Only the start flag reaches native code: true when focus starts moving,
                    // false when it stops.
                    nativeOnAutoFocusMoved(mNativePtr, start);
                }
            };
            camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
        }
    }

    protected class OMCameraPictureCallBack implements Camera.PictureCallback {
        /**
         * Fixed for each picture, so overlapping takePicture calls each report their own ID.
         */
        private int _requestID;

        public OMCameraPictureCallBack(int requestID) {
            _requestID = requestID;
        }

        @Override
        public void onPictureTaken(byte[] imageData, Camera camera) {
            Log.i("jalsator", "Jpeg picture taken.");
            // imageData holds the JPEG bytes and is passed as the array itself.
            nativeOnPictureTaken(mNativePtr, imageData, _requestID);
        }
    }
}
