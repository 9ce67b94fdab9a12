/*
 * Relays each Custom Tabs navigation event and its extras to native code, passing the pointer last
 * given to setNativePtr, or 0 if none was set.
 */
package com.jalsator.runtime;

import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;

public class OMCustomTabsCallbackImpl extends CustomTabsCallback {

    private long mNativePtr = 0;

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        nativeOnNavigationEvent(mNativePtr, navigationEvent, extras);
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public native void nativeOnNavigationEvent(long nativePtr, int navigationEvent, Bundle extras);
}
