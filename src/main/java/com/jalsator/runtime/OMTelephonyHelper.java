/*
 * Lets native code subscribe to data connection changes. Once permitted, a phone state listener is
 * registered on the main thread, and each data connection state change posts a native notification
 * carrying the string given at subscription.
 */
package com.jalsator.runtime;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Helper class exposing api details for TelephonyManager.
 */
public class OMTelephonyHelper {
    public static void startPostingCTRadioAccessTechnologyDidChangeNotification(final String str) {
        // From Android M on, the permission check is skipped and the listener is always
        // registered. Below M, READ_PHONE_STATE must be granted.
        boolean isAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean allowCTRadioAccess = isAndroidM || OMApplication.getApplicationContext().checkCallingOrSelfPermission(
                android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED;

        // In case missing the required permission, this function is simply no-op.
        if (allowCTRadioAccess) {
            OMApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TelephonyManager telephonyManager = OMSystemServiceFactory.getTelephonyManager();
                    // Each call registers another listener and none is removed, so two calls post
                    // two notifications per state change.
                    telephonyManager.listen(
                            new PhoneStateListener() {
                                @Override
                                public void onDataConnectionStateChanged(int state) {
                                    super.onDataConnectionStateChanged(state);
                                    OMTelephonyHelper.nativePostCTRadioAccessTechnologyDidChangeNotification(str);
                                }
                            }, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                }});
        }
    }

    private static native void nativePostCTRadioAccessTechnologyDidChangeNotification(String str);
}
