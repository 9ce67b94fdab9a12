/*
 * Relays the panel service's lifecycle callbacks and the VR shell host's panel calls, each as an
 * event name with its arguments, to a static onLifecycleEvent method that is resolved once per
 * process by reflection. Destroy and memory callbacks send a pre event before the superclass call
 * and a plain event after it. Permission requests are answered from the current grant state and
 * posted back as a result on the main thread.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;

/**
 * Panel service driven by the VR shell host. Its lifecycle callbacks and the host's panel calls
 * are forwarded by name to OMVRShellServiceLifecycleHandler.onLifecycleEvent, which is loaded
 * through OMClassLoader and called by reflection.
 */
public class OMVRShellService extends Service {
    static final String TAG = "jalsator";

    /**
     * Set in the first onCreate and shared by every instance in the process; the other methods
     * rely on onCreate having run first.
     */
    private static OMRuntimeInvoker sInvoker;
    private static boolean sInitialized = false;

    /**
     * Resolves onLifecycleEvent once. If that fails, mOnLifecycleEventMethod stays null and every
     * invoke returns null.
     */
    private static class OMRuntimeInvoker {
        private static final String JALSATOR_VRSHELL_SERVICE_HANDLER_ID = "com.jalsator.runtime.OMVRShellServiceLifecycleHandler";

        private Method mOnLifecycleEventMethod;

        public OMRuntimeInvoker(Context context) {
            try {
                // The handler class is looked up through OMClassLoader, and the method must take
                // exactly (Service, String, Object[]).
                Class<?> cls = (new OMClassLoader(context)).forName(JALSATOR_VRSHELL_SERVICE_HANDLER_ID);
                mOnLifecycleEventMethod = cls.getMethod("onLifecycleEvent", Service.class, String.class, Object[].class);
            } catch (Exception e) {
                // A failure here is only logged: the service still runs, and every event is
                // dropped.
                Log.e(TAG, "OMVRShellService.OMRuntimeInvoker(): Couldn't setup link to " + JALSATOR_VRSHELL_SERVICE_HANDLER_ID, e);
            }
        }

        public Object invoke(OMVRShellService service, String methodName, Object... args) {
            Object ret = null;
            if (mOnLifecycleEventMethod != null) {
                try {
                    // The receiver is null because onLifecycleEvent is static.
                    ret = mOnLifecycleEventMethod.invoke(null, service, methodName, args);
                } catch (Exception e) {
                    // Errors from the handler are logged and swallowed, so a lifecycle callback
                    // never fails because of one.
                    Log.e(TAG, "OMVRShellService.OMRuntimeInvoker.invoke: Couldn't call " + methodName, e);
                }
            }
            return ret;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The host calls the panel methods on the service itself, not through a binder.
        return null;
    }

    @Override
    public void onCreate() {
        // Created once per process and shared by all service instances. The handler has no
        // create event: the panel starts with onCreatePanelApp.
        if (!sInitialized) {
            sInvoker = new OMRuntimeInvoker(getApplicationContext());
            sInitialized = true;
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The handler receives preOnDestroy while the service is still intact, and onDestroy after
        // the superclass has run.
        sInvoker.invoke(this, "preOnDestroy");
        super.onDestroy();
        sInvoker.invoke(this, "onDestroy");
    }

    @Override
    public void onLowMemory() {
        sInvoker.invoke(this, "preOnLowMemory");
        super.onLowMemory();
        sInvoker.invoke(this, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        // The level is boxed and passed in both events.
        sInvoker.invoke(this, "preOnTrimMemory", level);
        super.onTrimMemory(level);
        sInvoker.invoke(this, "onTrimMemory", level);
    }

    /**
     * Called by the VR shell host when it has created the panel.
     *
     * @param jalsatorWindow The panel's window id
     * @param surface The surface the panel draws into
     * @param args The panel's extra arguments
     */
    public void onCreatePanelApp(int jalsatorWindow, Surface surface, String[] args) {
        sInvoker.invoke(this, "onCreatePanelApp", jalsatorWindow, surface, args);
    }

    /**
     * Called by the VR shell host when it has destroyed the panel.
     */
    public void onDestroyPanelApp() {
        sInvoker.invoke(this, "onDestroyPanelApp");
    }

    /**
     * Called with the results of a panel permission request.
     */
    public void onRequestPanelPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sInvoker.invoke(this, "onRequestPanelPermissionsResult", requestCode, permissions, grantResults);
    }

    /**
     * Called by OMPermissionsManager through reflection while a panel is up. A service shows no
     * permission dialog: the current grant state of each permission is answered through
     * onRequestPanelPermissionsResult, posted to the main thread as an activity's request result
     * would be.
     */
    public void requestPanelPermissions(final String[] permissions, final int requestCode) {
        // There is one result per permission, in the same order; an empty array gives an empty
        // result, which is still posted.
        final int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Each check uses this process's own pid and uid and gives PERMISSION_GRANTED or
            // PERMISSION_DENIED.
            grantResults[i] = checkPermission(permissions[i], Process.myPid(), Process.myUid());
        }
        // Posting delivers the result on the main thread after this call has returned, even when
        // the call comes from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRequestPanelPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
