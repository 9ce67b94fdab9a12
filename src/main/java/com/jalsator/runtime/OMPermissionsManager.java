package com.jalsator.runtime;

import android.app.Service;
import android.util.Log;

import java.lang.reflect.Method;

public class OMPermissionsManager {

    private static Method sRequestPanelPermissionsMethod;

    private OMPermissionsManager() {}

    public static void requestPermissions(String[] permissions, int requestCode) {

        if (OMVRShellServiceLifecycleHandler.getService() != null) {
            try {
                // Check if the Service method has been found before
                if (sRequestPanelPermissionsMethod == null) {
                    Service vrShellService = OMVRShellServiceLifecycleHandler.getService();
                    // The method is looked up on the first service's class and cached. Later calls
                    // reuse it even if getService() returns a different instance.
                    sRequestPanelPermissionsMethod = vrShellService.getClass().getMethod("requestPanelPermissions", String[].class, int.class);
                }
                // Found it! Now invoke it.
                sRequestPanelPermissionsMethod.invoke(OMVRShellServiceLifecycleHandler.getService(), permissions, requestCode);
            }
            catch (Exception e) {
                // On failure the error is only logged, and no permissions result is delivered for
                // this request.
                Log.e("jalsator", "Failed to invoke requestPanelPermissions: " + e.getMessage());
            }
        }
        else {
            // If the VR shell service is not available, we are not in the case where
            // this is being called by VrShellService. Simply run the regular
            // requestPermissions routine.
            OMActivityLifecycleHandler.getActivity().requestPermissions(permissions, requestCode);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are passed unchanged to the native side.
        nativeOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static native void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
