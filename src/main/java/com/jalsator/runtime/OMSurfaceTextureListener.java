/*
 * Forwards a SurfaceTexture's frame-available callbacks to native code, but only after a nonzero
 * native pointer has been set; startListening and stopListening attach this object to the texture
 * as its listener and detach it.
 */
package com.jalsator.runtime;

import android.graphics.SurfaceTexture;

public class OMSurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture mSurfaceTexture;
    private long mNativePtr = 0;

    OMSurfaceTextureListener(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mNativePtr != 0) {
            nativeOnFrameAvailable(mNativePtr);
        }
    }

    void startListening() {
        mSurfaceTexture.setOnFrameAvailableListener(this);
    }

    void stopListening() {
        mSurfaceTexture.setOnFrameAvailableListener(null);
    }

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnFrameAvailable(long nativePtr);
}
