/*
 * Routes named service lifecycle events for a VR panel to static handlers and native code.
 * onLifecycleEvent looks the event name up in a map built once in the static initializer. It hands
 * the matching handler an untyped argument array, which the handler unpacks by position; names
 * missing from the map are logged and answered with null. onCreatePanelApp loads the application
 * if needed before native panel init and records the service for getService. startVRActivity and
 * onVRActivityStart share a flag, so native code hears only of activity starts it requested.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives Service lifecycle callback messages from the system.
 */
public class OMVRShellServiceLifecycleHandler {

    static boolean DEBUG = false;
    static String TAG = "jalsator";

    /**
     * Interface for lifecycle event callbacks.
     */
    private interface LifecycleEventHandler {
        /* Called every time a lifecycle event fires. */
        Object onLifecycleEvent(Service s, Object[] args);
    }

    /**
     * Keys must match the event names passed to onLifecycleEvent exactly.
     */
    private static Map<String, LifecycleEventHandler> sHandlerMap =
            new HashMap<String, LifecycleEventHandler>();
    /**
     * Set by startVRActivity and cleared by the first onVRActivityStart after it.
     */
    private static boolean sRequestedEnteringPresentationMode = false;
    private static Service vrService;

    /**
     * Gets the service instance that will be used for the lifecycle events this handler listens
     * to.
     */
    public static Service getService() {
        // Null until onCreatePanelApp completes, since the field is assigned only after native
        // panel init returns.
        return vrService;
    }

    static {
        // Default handler that ignores events.
        LifecycleEventHandler ignoreHandler = new LifecycleEventHandler() {
            public Object onLifecycleEvent(Service s, Object[] args) {
                return null;
            }
        };
        // Expects args[0] to be an Integer window id, args[1] a Surface and args[2] a String
        // array. The (int) cast unboxes, so a null or non-Integer first element throws.
        sHandlerMap.put("onCreatePanelApp", new LifecycleEventHandler() {
            @Override
            public Object onLifecycleEvent(Service s, Object[] args) {
                onCreatePanelApp(s, (int) args[0], (Surface) args[1], (String[]) args[2]);
                return null;
            }
        });
        sHandlerMap.put("preOnDestroy",ignoreHandler);
        sHandlerMap.put("onDestroy",new LifecycleEventHandler() {
            @Override
            public Object onLifecycleEvent(Service s, Object[] args) {
                onDestroy(s);
                return null;
            }
        });

        // Destroying a panel is handled exactly like destroying the service.
        sHandlerMap.put("onDestroyPanelApp", new LifecycleEventHandler() {
            @Override
            public Object onLifecycleEvent(Service s, Object[] args) {
                onDestroy(s);
                return null;
            }
        });

        sHandlerMap.put("preOnLowMemory", ignoreHandler);
        sHandlerMap.put("onLowMemory", ignoreHandler);
        sHandlerMap.put("preOnTrimMemory", ignoreHandler);
        sHandlerMap.put("onTrimMemory", new LifecycleEventHandler() {

            @Override
            public Object onLifecycleEvent(Service s, Object[] args) {
                onTrimMemory(s, (int) args[0]);
                return null;
            }
        });

        sHandlerMap.put("onRequestPanelPermissionsResult", new LifecycleEventHandler() {
            @Override
            public Object onLifecycleEvent(
                    Service s, Object[] args) {
                onRequestPanelPermissionsResult(s, (int) args[0], (String[]) args[1],
                        (int[]) args[2]);
                return null;
            }
        });
    }

    private OMVRShellServiceLifecycleHandler() {
    }

    private static void onCreatePanelApp(Service s, int jalsatorWindow,
                                         Surface surface,
                                         String[] args) {
        // Loading is skipped when OMApplication reports the application already loaded. Otherwise
        // it runs before native panel init, using the service's class loader and a null third
        // argument.
        boolean wasApplicationLoaded = OMApplication.isApplicationLoaded();
        if (!wasApplicationLoaded) {
            OMApplication.loadApplication(s,
                    s.getClass().getClassLoader(),
                    null);
        }
        OMApplication.nativeHandleOnVrPanelInit(s, jalsatorWindow,
                surface, args);
        vrService = s;
    }

    public static Object onLifecycleEvent(Service s, String name, Object[] args) {
        LifecycleEventHandler handler = sHandlerMap.get(name);
        if (handler == null) {
            Log.e(TAG, "Unknown event handler " + name);
            return null;
        }
        // Whatever the handler returns goes back to the caller, and every registered handler
        // returns null.
        return handler.onLifecycleEvent(s, args);
    }

    public static native void nativeOnDestroy(Service s);
    public static native void nativeOnVRActivityStart();
    public static native void nativeOnTrimMemory(int trimMemoryLevel);

    private static void onDestroy(Service s) {
        nativeOnDestroy(s);
    }

    private static void onTrimMemory(Service s, int trimMemoryLevel) {
        nativeOnTrimMemory(trimMemoryLevel);
    }

    private static void onRequestPanelPermissionsResult(
            Service s, int requestCode, String[] permissions,
            int[] grantResults) {
        OMPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts the VR Activity.
     */
    public static void startVRActivity() {
        Intent intent = new Intent();
        Context context = OMApplication.getApplicationContext();
        // The activity is named by a class-name string. FLAG_ACTIVITY_NEW_TASK is needed because
        // an application context, not an activity, starts it. SINGLE_TOP reuses the activity if it
        // is already on top instead of creating another.
        intent.setComponent(new ComponentName(context, "com.jalsator.runtime.OMActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("VR_PRESENTATION_REQUEST", (short) 1);
        context.startActivity(intent);
        sRequestedEnteringPresentationMode = true;
    }

    public static void onVRActivityStart(Activity activity) {
        if (DEBUG) Log.i(TAG, "onVRActivityStart: " + activity);
        // Activity starts not requested through startVRActivity do not notify native code.
        // Clearing the flag means one request yields at most one notification.
        if (sRequestedEnteringPresentationMode) {
            nativeOnVRActivityStart();
            sRequestedEnteringPresentationMode = false;
        }
    }

    private static void finishVRActivity() {
        if (DEBUG) Log.i(TAG, "finishVRActivity" + OMApplication.getApplicationActivity());
        // The assert is evaluated only when assertions are enabled.
        assert (OMApplication.getApplicationActivity() != null);
        OMApplication.getApplicationActivity().finish();
    }
}
