package com.jalsator.runtime;

import android.media.AudioManager;

public class OMOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    // Pointer to the native audio focus change listener, or 0 if it is no
    // longer needed (i.e. nativeOnAudioFocusChange cannot be called to update)
    private long mNativePtr = 0;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A zero pointer means the native listener is gone, so focus changes arriving after that
        // are dropped.
        if (mNativePtr != 0) {
            nativeOnAudioFocusChange(mNativePtr, focusChange);
        }
    }

    private void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }

    private native void nativeOnAudioFocusChange(long ptr, int focusChange);
}
