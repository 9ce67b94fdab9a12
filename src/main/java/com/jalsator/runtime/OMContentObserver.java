/*
 * Passes content-change notifications for one URI to native code, using the native pointer given
 * through setNativePtr. A flag guards registration, so a repeated register or unregister call only
 * logs. Whether self-caused changes are seen is decided at registration.
 */
package com.jalsator.runtime;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class OMContentObserver extends ContentObserver {
    private long mNativePtr;
    /**
     * Returned by deliverSelfNotifications and set at registration.
     */
    private boolean mDeliverSelfNotifications;
    private boolean mIsRegistered;

    public void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }

    public OMContentObserver(Handler handler) {
        super(handler);
    }

    public void registerForContentResolver(ContentResolver contentResolver, Uri uri, boolean notifyForDescendents, boolean deliverSelfNotifications) {
        // A second register call while registered is ignored, even with a different uri or
        // different flags.
        if(mIsRegistered == false) {
            mDeliverSelfNotifications = deliverSelfNotifications;
            mIsRegistered = true;
            contentResolver.registerContentObserver(uri, notifyForDescendents, this);
        } else {
            Log.i("jalsator", "Not registering contentResolver for uri " + uri + " since it was already registered");
        }
    }

    public void unregisterFromContentResolver(ContentResolver contentResolver) {
        if(mIsRegistered) {
            mIsRegistered = false;
            contentResolver.unregisterContentObserver(this);
        } else {
            Log.i("jalsator", "Not unregistering contentResolver since it was never registered");
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return mDeliverSelfNotifications;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The pointer is passed without a zero check, so it has to be set before registering.
        nativeOnChange(mNativePtr, uri, selfChange);
    }

    private native void nativeOnChange(long ptr, Uri uri, boolean selfChange);

    @Override
    public void onChange(boolean selfChange) {
        // The single-argument form passes on a null uri, so native code must accept null.
        onChange(selfChange, null);
    }
}
