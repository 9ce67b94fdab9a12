/*
 * Forwards each received broadcast to native code, together with the pointer held in mNativePtr,
 * which is zero until setNativePtr stores a value.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("JniMissingFunction")
public class OMCFCustomBroadcastReceiver extends BroadcastReceiver {
    private long mNativePtr = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        nativeOnReceive(mNativePtr, context, intent);
    }

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnReceive(
        long nativePtr,
        Context context,
        Intent intent
    );
}
