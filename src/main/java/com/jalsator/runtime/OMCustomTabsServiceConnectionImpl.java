/*
 * Hands the connected Custom Tabs client and its component name to native code, with the pointer
 * stored by setNativePtr, which is 0 until set.
 */
package com.jalsator.runtime;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

public class OMCustomTabsServiceConnectionImpl extends CustomTabsServiceConnection {

    private long mNativePtr = 0;

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        nativeOnCustomTabsServiceConnected(mNativePtr, name, client);
    }

    /**
     * Disconnection is not passed to native code; it is ignored.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {}

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public native void nativeOnCustomTabsServiceConnected(
        long nativePtr, ComponentName name, CustomTabsClient client
    );
}
