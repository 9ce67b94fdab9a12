/*
 * Passes clipboard primary-clip changes to native code and stays silent until a native pointer has
 * been set.
 */
package com.jalsator.runtime;

import android.content.ClipboardManager;

public class OMClipboardChangedListener implements ClipboardManager.OnPrimaryClipChangedListener{
    private long mNativePtr = 0;

    private native void nativeOnPrimaryClipChanged(long nativePtr);

    @Override
    public void onPrimaryClipChanged() {
        // Changes that arrive before a pointer is set are dropped, not queued.
        if(mNativePtr != 0) {
            nativeOnPrimaryClipChanged(mNativePtr);
        }
    }

    private void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }
}
