/*
 * Forwards each received broadcast, with its context and intent, to native code, along with the
 * pointer stored by setNativePtr. Until that is called, the pointer passed is 0.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *  A BroadcastReceiver that passes received broadcasts to native code.
 */
public class OMCustomBroadcastReceiver extends BroadcastReceiver {

    private long mNativePtr = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        nativeOnReceive(mNativePtr, context, intent);
    }

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnReceive(long nativePtr, Context context, Intent intent);
}
