/*
 * Routes Android activity lifecycle and input callbacks, delivered by event name through
 * onLifecycleEvent, to static methods that hold one activity's views and state in static fields
 * and forward most events to native runtime methods. A static initializer fills sHandlerMap with
 * one handler per known name; ignored names return null, and unknown names return null after
 * logging an error. onCreate builds a FrameLayout holding a surface view, an optional
 * accessibility overlay and a custom view, makes it the content view and starts listening for
 * rotation changes; onDestroy undoes the listener and nulls those fields. Results of started
 * activities are matched back to their callbacks through request codes kept in a lock-guarded map.
 * preOnCreate has to run before onCreate, because onCreate uses the activity and state tracker
 * that preOnCreate stores.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so only one activity is tracked at a time: preOnCreate replaces sActivity,
 * and onDestroy clears it together with the views.
 */
public class OMActivityLifecycleHandler {
    static boolean DEBUG = false;
    static String TAG = "jalsator";
    static final boolean DEBUG_POINTER_LOCATION = false;
    static View sPointerLocationDebuggerView = null;

    /**
     * Intent extra key that onCreate reads as a short. Any nonzero value selects immersive
     * full-screen UI flags and hands the activity to the VR shell lifecycle handler.
     */
    public static final String VRSHELL_PRESENT_REQUEST = "VR_PRESENTATION_REQUEST";

    // TODO: proper state tracking? Right now rely on that we always get a matched pair of
    //       created/destroyed and resume/pause calls.

    private static DisplayManager.DisplayListener sDisplayListener;

    private static DisplayManager sDisplayManager;
    private static WindowManager sWindowManager;
    private static boolean sHierarchyViewerEnabled;

    /**
     * Set true in onResume and false in onPause. hasActivityResumed reports it.
     */
    private static boolean sResumed = false;

    /**
     * Set in preOnCreate and nulled in onDestroy. While it is null, startActivityForResult throws
     * and makeContentVisible does nothing.
     */
    private static Activity sActivity = null;

    /**
     * These views are created in onCreate and nulled in onDestroy. The overlay is the exception:
     * it is built only when an accessibility delegate is registered.
     */
    private static FrameLayout sContainerView;
    private static OMSurfaceView sSurfaceView;
    private static OMAccessibilityOverlayView sAccessibilityOverlayView;
    private static OMCustomView sCustomView;

    /**
     * Guards both the handler map and the next request code, so each code is handed out once and
     * removed once.
     */
    private static Object sActivityIntentLock = new Object();
    public interface ActivityIntentResultHandler {
        public void onActivityResult(int resultCode, Intent data);
    }
    /**
     * Pending result callbacks keyed by request code. An entry is added for each started activity
     * and removed when its result arrives, so a code is delivered at most once.
     */
    private static HashMap<Integer, ActivityIntentResultHandler>  sActivityIntentResultHandlers
          = new HashMap<Integer, ActivityIntentResultHandler>();
    /**
     * Request codes start at 100 and rise by one with each registration. The first started
     * activity uses 100, the second 101.
     */
    private static int sNextActivityIntentRequestCode = 100;

    /**
     * Intent waiting to reach the application. onNewIntent sets it, and so does onCreate when the
     * application is already loaded. preOnResume consumes and clears it.
     */
    private static Intent sNewLaunchIntent;

    // Keep track of logger state
    private static JalsatorStateTracker sJalsatorStateTracker;

    /**
     * Kept across activity recreation so that onCreate can rebuild the overlay. Set by
     * registerAccessibilityDelegate and cleared by unregisterAccessibilityDelegate.
     */
    private static OMExploreByTouchHelper.Delegate sExploreByTouchHelperDelegate;

    // Helper class for handling system UI flags.
    private static OMWindowHelper sWindowHelper;

    /**
     * No instances are made; every member is static.
     */
    private OMActivityLifecycleHandler() {}

    public static boolean hasActivityResumed() {
        return sResumed;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Takes the current counter value as the code, advances the counter and stores the handler
     * under the code, all inside one lock. Concurrent callers therefore get distinct codes, for
     * example 100 and 101.
     */
    private static int registerForActivityResult(ActivityIntentResultHandler handler) {
        synchronized(sActivityIntentLock) {
            int requestCode = sNextActivityIntentRequestCode;
            ++sNextActivityIntentRequestCode;
            sActivityIntentResultHandlers.put(requestCode, handler);
            return requestCode;
        }
    }

    // Start an activity for getting a result. When the activity is finished
    // the result will be dispatched to the provided lambda.
    // PLEASE USE this rather than the tag based method below.
    public static void startActivityForResult(
        final ActivityIntentResultHandler resultHandler,
        Intent intent) {

        // Checked before registering, so a failed call leaves no entry in the handler map.
        if (sActivity == null) {
            throw new
                IllegalStateException("Can not start activity-intent, as we are not launched with an activity");
        }

        // The handler is registered before the activity is started, so the code is already present
        // when onActivityResult looks it up.
        final int requestCode = registerForActivityResult(resultHandler);
        sActivity.startActivityForResult(intent, requestCode);
    }

    // Start an activity for getting a result. When the activity is finished
    // the result will be dispatched to the OnActivityResult lambda named by tag.
    public static void startActivityForResult(Intent intent, final int tag) {
        // Wraps the tag in a handler that passes the result and the tag to native code. The
        // request code itself is allocated by the other overload, so the tag is not the request
        // code.
        ActivityIntentResultHandler resultHandler = new ActivityIntentResultHandler() {
                public void onActivityResult(int resultCode, Intent data) {
                    nativeOnActivityResult(resultCode, data, tag);
                }
            };
        startActivityForResult(resultHandler, intent);
    }

    /*
      The following methods are all native method calls that forward android lifecycle event
      methods to the c++ runtime.
     */
    public static native void nativeOnConfigurationChanged(Activity a, AssetManager assets);
    public static native void nativeOnDestroy(Activity a);
    /**
     * Receives a Display rotation constant. OMDisplayListener sends it on API 17 and above;
     * onConfigurationChanged sends it below that.
     */
    public static native void nativeOnDisplayChanged(int rotation);
    /**
     * The first four values are the content rectangle after insets are subtracted and the
     * visible-frame bottom is applied. The last two are the container's full width and height.
     */
    public static native void nativeOnLayout(int left, int top, int right, int bottom, int contentWidth, int contentHeight);
    public static native void nativeOnPause(Activity a);
    public static native void nativeOnResume(Activity a);
    public static native void nativeOnStart(Activity a);
    public static native void nativeOnStop(Activity a);
    public static native void nativeOnWindowFocusChanged(Activity a, boolean hasFocus);
    public static native void nativeOnTrimMemory(int level);
    /**
     * callback receives the tag that was passed to the tag-based startActivityForResult.
     */
    public static native void nativeOnActivityResult(int  resultCode, Intent data, int callback);

    /*
     * Dispatch a lifecycle event to the appropriate handler.
     */
    public static Object onLifecycleEvent(Activity activity, final String eventName, final Object[] args) {
        // Lookup uses the exact event name. A name that is not in the map, for example a
        // misspelled one, logs an error and returns null.
        final LifecycleEventHandler handler = sHandlerMap.get(eventName);
        if (handler == null) {
            Log.e(TAG, "Unknown activity event handler " + eventName);
            return null;
        }

        // The handler's value goes back to the caller. Most handlers return null, preOnBackPressed
        // returns true, and the input dispatchers return a Boolean or null.
        return handler.onLifecycleEvent(activity, args);
    }

    /*
     * Generic interface for lifecycle event handlers. It will be called from the dispatch method.
     *
     * Args are as follows:
     *  - Activity: the activity
     *  - an array of arguments to the handler.
     */
    private interface LifecycleEventHandler {
        /**
         * args are positional, and each handler casts them to the types it expects. A caller that
         * passes the wrong types or too few elements gets a ClassCastException or an
         * ArrayIndexOutOfBoundsException.
         */
        public Object onLifecycleEvent(Activity activity, Object[] args);
    }

    /*
     * Handler map for looking up event to handler.
     */
    private static Map<String, LifecycleEventHandler> sHandlerMap;
    static {
        // Shared by every event that needs no work. It returns null, just as an unknown name does,
        // but without logging an error.
        LifecycleEventHandler ignoreHandler = new LifecycleEventHandler() {
            @Override
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                return null;
            }
        };

        sHandlerMap = new HashMap<String, LifecycleEventHandler>();
        sHandlerMap.put("preOnCreate", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // args[0] is the launch Intent and args[1] the saved-state Bundle, which may
                    // be null on a first creation.
                    OMActivityLifecycleHandler.preOnCreate(activity, (Intent) args[0], (Bundle) args[1]);
                    return null;
                }
            });
        sHandlerMap.put("onCreate", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onCreate(activity, (Intent) args[0], (Bundle) args[1]);
                    return null;
                }
            });
        sHandlerMap.put("preOnPostCreate", ignoreHandler);
        sHandlerMap.put("onPostCreate", ignoreHandler);

        sHandlerMap.put("preOnDestroy", ignoreHandler);
        sHandlerMap.put("onDestroy", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onDestroy(activity);
                    return null;
                }
            });

        // Resume is split into a pre step and a main step so that a pending intent reaches the
        // application before onResume runs.
        sHandlerMap.put("preOnResume", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.preOnResume(activity);
                    return null;
                }
            });
        sHandlerMap.put("onResume", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onResume(activity);
                    return null;
                }
            });

        sHandlerMap.put("preOnPostResume", ignoreHandler);
        sHandlerMap.put("onPostResume", ignoreHandler);

        sHandlerMap.put("preOnPause", ignoreHandler);
        sHandlerMap.put("onPause", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onPause(activity);
                    return null;
                }
            });
        sHandlerMap.put("preOnConfigurationChanged", ignoreHandler);
        sHandlerMap.put("onConfigurationChanged", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onConfigurationChanged(activity, (Configuration) args[0]);
                    return null;
                }
            });
        sHandlerMap.put("preOnWindowFocusChanged", ignoreHandler);
        sHandlerMap.put("onWindowFocusChanged", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // The Boolean argument is unboxed, so args[0] must not be null.
                    OMActivityLifecycleHandler.onWindowFocusChanged(activity, (Boolean) args[0]);
                    return null;
                }
            });
        sHandlerMap.put("preOnBackPressed", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // The only lifecycle handler that returns a non-null value: Boolean true for
                    // every back press.
                    return OMActivityLifecycleHandler.preOnBackPressed(activity);
                }
            });
        sHandlerMap.put("onBackPressed", ignoreHandler);

        sHandlerMap.put("preOnLowMemory", ignoreHandler);
        sHandlerMap.put("onLowMemory", ignoreHandler);
        sHandlerMap.put("preOnTrimMemory", ignoreHandler);
        sHandlerMap.put("onTrimMemory", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // args[0] is the trim level as an Integer.
                    OMActivityLifecycleHandler.onTrimMemory(activity, (Integer) args[0]);
                    return null;
                }
            });

        sHandlerMap.put("preOnRestart", ignoreHandler);
        sHandlerMap.put("onRestart", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onRestart(activity);
                    return null;
                }
            });
        sHandlerMap.put("preOnStart", ignoreHandler);
        sHandlerMap.put("onStart", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onStart(activity);
                    return null;
                }
            });
        sHandlerMap.put("preOnStop", ignoreHandler);
        sHandlerMap.put("onStop", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onStop(activity);
                    return null;
                }
            });

        sHandlerMap.put("preOnActivityResult", ignoreHandler);
        sHandlerMap.put("onActivityResult", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // args are ordered requestCode, resultCode, then the result Intent.
                    OMActivityLifecycleHandler.onActivityResult(activity, (Integer) args[0], (Integer) args[1], (Intent) args[2]);
                    return null;
                }
         });
        
        // No "preOnRequestPermissionsResult" entry is registered, so that name takes the
        // unknown-name path and logs an error.
        sHandlerMap.put("onRequestPermissionsResult", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onRequestPermissionsResult(activity, (Integer) args[0], (String[]) args[1], (int[]) args[2]);
                    return null;
                }
         });

        sHandlerMap.put("preOnNewIntent", ignoreHandler);
        sHandlerMap.put("onNewIntent", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    OMActivityLifecycleHandler.onNewIntent(activity, (Intent) args[0]);
                    return null;
                }
            });

        sHandlerMap.put("preOnRestoreInstanceState", ignoreHandler);
        sHandlerMap.put("onRestoreInstanceState", ignoreHandler);
        sHandlerMap.put("preOnSaveInstanceState", ignoreHandler);
        sHandlerMap.put("onSaveInstanceState", ignoreHandler);

        // Behaves like ignoreHandler and returns null.
        sHandlerMap.put("preDispatchTouchEvent", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    return null;
                }
            });
        sHandlerMap.put("dispatchTouchEvent", ignoreHandler);

        sHandlerMap.put("preDispatchGenericMotionEvent", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // Returns false for game-controller events and null for all other events.
                    return preDispatchGenericMotionEvent(activity, (MotionEvent) args[0]);
                }
            });
        sHandlerMap.put("dispatchGenericMotionEvent", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    return dispatchGenericMotionEvent(activity, (MotionEvent) args[0]);
                }
            });

        sHandlerMap.put("preDispatchTrackballEvent", ignoreHandler);
        sHandlerMap.put("dispatchTrackballEvent", ignoreHandler);
        sHandlerMap.put("preDispatchKeyEvent", ignoreHandler);
        sHandlerMap.put("dispatchKeyEvent", new LifecycleEventHandler() {
                @Override
                public Object onLifecycleEvent(Activity activity, Object[] args) {
                    // The value returned here comes from OMInputHandler with key map flags 0.
                    return dispatchKeyEvent(activity, (KeyEvent) args[0], (Boolean) args[1]);
                }
            });
        sHandlerMap.put("preDispatchKeyShortcutEvent", ignoreHandler);
        sHandlerMap.put("dispatchKeyShortcutEvent", new LifecycleEventHandler() {
            @Override
            public Object onLifecycleEvent(Activity activity, Object[] args) {
                // Same as dispatchKeyEvent, except that it passes key map flags 1.
                return dispatchKeyShortcutEvent(activity, (KeyEvent) args[0], (Boolean) args[1]);
            }
        });
    }

    /*
       Below follow the lifecycle methods dispatched through sHandlerMap.
     */

    /// Before Activity.onCreate is called.
    private static void preOnCreate(Activity activity, Intent intent, Bundle savedInstanceState) {
        // Stored first, so the rest of the creation path and startActivityForResult can reach the
        // activity.
        sActivity = activity;

        // A new tracker is created on each creation and replaces the previous one. onCreate and
        // onDestroy both use it.
        sJalsatorStateTracker = JalsatorStateTracker.create(activity.getApplicationContext());
    }

    private static void onNewIntent(Activity activity, Intent i) {
        // Held until the next preOnResume. A second new intent that arrives before a resume
        // replaces the first one.
        sNewLaunchIntent = i;
    }

    private static void onCreate(Activity activity, Intent intent, Bundle savedInstanceState) {
        if (DEBUG)
            Log.i(TAG, "OMActivityLifecycleHandle.onCreate");

        // Perform final-fallback upload of crash data that might have gotten lost otherwise
        CRFallbackUploader.performFallbackIfNeeded(activity.getApplicationContext(), sJalsatorStateTracker);

        // Entry state is logged on each creation; onDestroy logs the matching exit state.
        sJalsatorStateTracker.logState(JalsatorStateTracker.kOSTJalsatorEntry);

        boolean handlingVRPresentationRequest = false;
        // getExtras returns null when the intent carries no extras, and in that case the VR flag
        // stays false.
        Bundle extraData = intent.getExtras();
        if (extraData != null) {
          // A missing key reads as the default 0, which means no request. A stored value of 1 sets
          // the flag to true.
          handlingVRPresentationRequest = (extraData.getShort(VRSHELL_PRESENT_REQUEST, (short) 0) != 0);
        }

        // Enabled only when the environment variable is exactly "1". A null from getenv compares
        // false because equals is called on the literal.
        sHierarchyViewerEnabled = "1".equals(System.getenv("JALSATOR_HIERARCHY_VIEWER"));
        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).addWindow(activity);
        }

        // On the first creation the application is loaded with this intent. On a later creation,
        // with the application already loaded, the intent is kept for preOnResume instead.
        boolean appLoaded = OMApplication.isApplicationLoaded();
        if (appLoaded) {
            // store the intent; it is handled in preOnResume.
            sNewLaunchIntent = intent;
        } else {
            OMApplication.loadApplication(activity, activity.getClass().getClassLoader(), intent);
        }
        // Runs in both cases, after the load-or-store step.
        OMApplication.nativeHandleOnCreate(activity, intent, savedInstanceState);

        // setContentView to a FrameLayout. This allows us have two Views, one custom view and
        // one for the display Surface.
        sContainerView = new FrameLayout(activity) {
                // Insets reported through fitSystemWindows are remembered and passed on to the
                // native layout.
            private int mInsetLeft = 0;
            private int mInsetTop = 0;
            private int mInsetRight = 0;
            private int mInsetBottom = 0;

            @Override
            public boolean fitSystemWindows(Rect insets) {
                if (DEBUG)
                    Log.i(TAG, "OMActivityLifecycleHandle.ContainerView.fitSystemWindows(" + insets.left + ", " + insets.top + ", "
                          + insets.right + ", " + insets.bottom + ")");
                // Layout is requested only when at least one inset changes, so repeated identical
                // insets trigger no extra layout passes.
                if (mInsetLeft != insets.left || mInsetTop != insets.top || mInsetRight != insets.right
                    || mInsetBottom != insets.bottom)   {
                    mInsetLeft = insets.left;
                    mInsetTop = insets.top;
                    mInsetRight = insets.right;
                    mInsetBottom = insets.bottom;
                    requestLayout();
                }
                // Returning true marks the insets as consumed, so they are not passed on to the
                // child views.
                return true;
            }

            @Override
            public void onLayout(boolean changed, int left, int top, int right, int bottom) {
                if (DEBUG)
                    Log.i(TAG, "OMActivityLifecycleHandle.ContainerView.onLayout("
                          + changed + ", " + left + ", " + top + ", " + right + ", " + bottom + ")");
                // super runs first, so the children are positioned before the native side receives
                // the metrics.
                super.onLayout(changed, left, top, right, bottom);
                Rect r = new Rect();
                // The visible display frame excludes areas covered by system windows. Its bottom
                // becomes the bottom of the layout that is sent to native code.
                sActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Example: with left 0, top 0, right 1080 and bottom 2280, a top inset of 80,
                // other insets 0 and a visible-frame bottom of 1500, native code receives 0, 80,
                // 1080, 1500 and a content size of 1080 by 2280.
                if (DEBUG)
                    Log.i(TAG, "OMActivityLifecycleHandle.ContainerView.onLayout. Got windowVisibleDisplayFrame: "
                          + r.left + ", " + r.top + ", " + r.right + ", " + r.bottom);
                // Pass up offset and dimensions of layout extended into any unfilled Left, Top, Right, or Bottom insets.
                nativeOnLayout(mInsetLeft + left, mInsetTop + top, right - mInsetRight, r.bottom,
                    right - left, bottom - top);
            }
        };

        if (handlingVRPresentationRequest) {
          // For VR, the status and navigation bars are hidden and the layout extends under them.
          // Otherwise the layout only extends under the status bar, and both bars stay visible.
          sContainerView.setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_FULLSCREEN |
              View.SYSTEM_UI_FLAG_IMMERSIVE
          );
        } else {
            sContainerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        // Containee 1: OMSurfaceView, which is handed the native window in makeContentVisible.

        sSurfaceView = new OMSurfaceView(activity);
        sSurfaceView.setVisibility(View.INVISIBLE); // will be updated in makeContentVisible.
        // Use the full size of the FrameLayout for the SurfaceView.

        sContainerView.addView(sSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Setup accesibility overlay view if we have the handler already.
        // If not, it will be set up when we get the correct delegate.
        if (sExploreByTouchHelperDelegate != null)
            createAccessibilityOverlayView(sExploreByTouchHelperDelegate);

        // Containee 2: OMCustomView.
        sCustomView = new OMCustomView(activity);
        // Added after the surface view, so FrameLayout draws it above the surface.
        sContainerView.addView(sCustomView);  // Default sizing is fine.

        // Set only after the children are added, so the content view is complete when it is
        // attached.
        activity.setContentView(sContainerView);

        OMProcessServiceHelper.testOnNeed();

        // Track screen rotation changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On API 17 and above, a DisplayListener reports rotation changes. A null handler
                // means its callbacks run on the calling thread's looper. Below API 17, only the
                // WindowManager is kept, so that onConfigurationChanged can query the rotation.
                sDisplayListener = new OMDisplayListener();
                sDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
                sDisplayManager.registerDisplayListener(sDisplayListener, null);
        } else {
                sWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        }

        // Hand VR presentation requests on to the VR shell
        if (handlingVRPresentationRequest) {
            // Runs after the content view and the display tracking are set up.
            OMVRShellServiceLifecycleHandler.onVRActivityStart(activity);
        }

        //  OMWindowHelper keeps track of changes to the system UI flag visibility.
        sWindowHelper = new OMWindowHelper();
        // sActivity is the same activity that preOnCreate stored. The helper is attached once per
        // creation.
        sActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(sWindowHelper);
    }

    /// Attaches the native window to the surface view and shows it.
    private static void makeContentVisible(long window) {
        // Does nothing when no activity is set, for example after onDestroy. window is a native
        // handle that is passed through to the surface view.
        if (sActivity != null) {
            if(DEBUG)
                Log.i(TAG, "OMActivityLifecycleHandler.makeContentVisible");

            sSurfaceView.setJalsatorWindow(window);
            // The view became INVISIBLE in onCreate and turns visible only once it holds a window.
            sSurfaceView.setVisibility(View.VISIBLE);

            // Clear the default window background.
            sActivity.getWindow().setBackgroundDrawable(null);

            // Force a layout pass for the surface view.
            sSurfaceView.forceLayout();
        }
    }

    /// After Activity.onDestroy request is received.
    private static void onDestroy(Activity activity) {
        // The exit state is logged before any teardown.
        sJalsatorStateTracker.logState(JalsatorStateTracker.kOSTAppExit);
        // Uses the same SDK check as onCreate, so the object released here is the one that was set
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sDisplayManager.unregisterDisplayListener(sDisplayListener);
                sDisplayManager = null;
                sDisplayListener = null;
        } else {
                sWindowManager = null;
        }
        // Native teardown runs while the activity and its views are still referenced; the static
        // fields are cleared after it.
        nativeOnDestroy(activity);

        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).removeWindow(activity);
        }

        // Nulling these fields makes the view getters return null and makes makeContentVisible
        // skip its work. The accessibility delegate is kept for the next onCreate.
        sActivity = null;
        sContainerView = null;
        sCustomView = null;
        sSurfaceView = null;
        sAccessibilityOverlayView = null;
    }

    /// Before Activity.onResume is called. Hands any pending launch intent to the application.
    private static void preOnResume(Activity activity) {
        // The intent is delivered once and then cleared, so a later resume with no new intent
        // delivers nothing.
        if (sNewLaunchIntent != null) {
            OMApplication.handleIntent(sNewLaunchIntent, true);
            sNewLaunchIntent = null;
        }

        if (sHierarchyViewerEnabled) {
            ViewServer.get(activity).setFocusedWindow(activity);
        }
    }

    private static void onResume(Activity activity) {
        if (DEBUG)
            Log.i(TAG, "OMActivityLifecycleHandle.onResume");

        // Set before native resume, so hasActivityResumed reports true while nativeOnResume runs.
        sResumed = true;
        // "omactive" is touched on start and resume, and "ominactive" on stop and pause. Whichever
        // file was touched more recently shows the last transition.
        touchFileInCacheDir("omactive", activity);
        nativeOnResume(activity);

        // Throws when onCreate has not run, or when onDestroy has already cleared the container.
        if (sContainerView == null)
            throw new IllegalStateException("No ContainerView upon resuming app");
        // Request a layout pass so that views get resized and the native side receives the
        // current layout metrics.
        sContainerView.requestLayout();
    }

    private static void onPause(Activity activity) {
        if (DEBUG)
            Log.i(TAG, "OMActivityLifecycleHandle.onPause");
        sResumed = false;
        touchFileInCacheDir("ominactive", activity);
        nativeOnPause(activity);
    }

    private static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // On API 17 and above, OMDisplayListener reports rotation instead, so a rotation is not
        // sent twice. This branch relies on sWindowManager having been set in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // Below 17, no display listener is registered
		// Get the new rotation constant and pass along
		int newRotation = sWindowManager.getDefaultDisplay().getRotation();
		nativeOnDisplayChanged(newRotation);
        }
        // Pass on the asset manager with the configuration changes
        nativeOnConfigurationChanged(activity, activity.getAssets());
    }

    private static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        nativeOnWindowFocusChanged(activity, hasFocus);
    }

    private static void onTrimMemory(Activity activity, Integer level) {
            // The Integer level is unboxed before it is passed on.
            nativeOnTrimMemory(level);
    }

    /**
     * The dispatcher receives Boolean true for every back press.
     */
    private static boolean preOnBackPressed(Activity activity) {
        // TODO: Optionally pass along and handle with custom or Activity default.
        return true;
    }

    /**
     * No work is done on restart; onStart follows and touches the marker file.
     */
    private static void onRestart(Activity activity) {
    }

    private static void onStart(Activity activity) {
        touchFileInCacheDir("omactive", activity);
        nativeOnStart(activity);
    }

    private static void onStop(Activity activity) {
        touchFileInCacheDir("ominactive", activity);
        nativeOnStop(activity);
    }

    /**
     * The handler is removed under the lock and run after the lock is released. A second result
     * with the same code finds no entry and is logged.
     */
    private static void onActivityResult(Activity activity,
                                         int requestCode,
                                         int resultCode,
                                         Intent data) {
        ActivityIntentResultHandler resultHandler;
        synchronized (sActivityIntentLock) {
            // A code that did not come from registerForActivityResult gets null here and takes the
            // error branch.
            resultHandler = sActivityIntentResultHandlers.remove(requestCode);
        }

        if (resultHandler != null) {
            resultHandler.onActivityResult(resultCode, data);
        } else {
            Log.e(TAG, "Received activity result, but no handler registered for requestCode + "
                  + requestCode + "!");
        }
    }

    /**
     * Example: a mouse event fails both mask tests and returns null, while a source holding every
     * gamepad bit passes and returns false.
     */
    private static Boolean preDispatchGenericMotionEvent(Activity activity, MotionEvent event) {
         // Sources are tested as bit masks, so a controller that reports both joystick and
         // gamepad bits is routed too. Other events return null. Routed controller events return
         // false rather than null.
         if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
            (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            OMInputHandler.dispatchGameControllerEvent(event);
            return false;
        }
        return null;
    }

    private static Boolean dispatchGenericMotionEvent(Activity activity, MotionEvent event) {
         // Hover handling reaches the explore-by-touch helper only while an overlay exists. The
         // method returns null in every case.
         if (sAccessibilityOverlayView != null && sAccessibilityOverlayView.getExploreByTouchHelper() != null) {
           sAccessibilityOverlayView.getExploreByTouchHelper().dispatchHoverEvent(event);
         }
         return null;
    }

    private static Boolean dispatchKeyEvent(Activity activity, KeyEvent event, Boolean result) {
        // The Boolean result comes from OMInputHandler. The flag value 0 is the only difference
        // from the shortcut path, which passes 1.
        return OMInputHandler.dispatchKeyEvent(event, 0 /* keyMapFlags */);
    }

    private static Boolean dispatchKeyShortcutEvent(Activity activity, KeyEvent event, Boolean result) {
        return OMInputHandler.dispatchKeyEvent(event, 1 /* keyMapFlags */);
    }

    private static void onRequestPermissionsResult(Activity activity,
                                                   int requestCode,
                                                   String[] permissions,
                                                   int[] grantResults) {
        // The result is forwarded with no pre step.
        OMPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * createNewFile does nothing if the file already exists, so setLastModified is what moves the
     * timestamp on each call. An IOException is logged and not rethrown.
     */
    private static void touchFileInCacheDir(String filename, Activity activity) {
        try {
            File markerFile = new File(activity.getCacheDir(), filename);
            markerFile.createNewFile();
            markerFile.setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Returns the custom view encompassing the surface, or null if not initialized.
     * <p>
     * MUST be called from the main thread.
     *
     * @return The custom view encompassing the surface, or null if not initialized.
     */
    public static OMCustomView getCustomView() {
        // The check compares the main thread's looper with the caller's. Looper.myLooper returns
        // null on a thread with no looper, and that thread also fails the check.
        if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("getCustomView must be called on the main thread");
        }

        return sCustomView;
    }

    /**
     * Returns the FrameLayout Container used to contain the surface view.
     * <p>
     * MUST be called from the main thread.
     *
     * @return FrameLayout Container used to contain the surface view.
     */
    public static FrameLayout getContainerView() {
        // Same main-thread check as getCustomView. unregisterAccessibilityDelegate and the overlay
        // task depend on it.
        if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("getContainerView must be called on the main thread");
        }

        return sContainerView;
    }

    // Initializes the accessibility overlay view on the main thread.
    private static void createAccessibilityOverlayView(
          final OMExploreByTouchHelper.Delegate delegate) {
        // The null check runs on the caller's thread. The overlay is built only if a surface view
        // still exists when the task runs, so a delegate registered before onCreate gets its
        // overlay when onCreate calls this method.
        if (sAccessibilityOverlayView == null) {
            OMApplication.runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                      if (sSurfaceView != null) {
                          sAccessibilityOverlayView = new OMAccessibilityOverlayView(
                                                        sSurfaceView.getContext(), delegate);
                          // This runs on the main thread, so getContainerView's check passes. The
                          // overlay is added last and fills the container.
                          getContainerView().addView(sAccessibilityOverlayView,
                              new FrameLayout.LayoutParams(
                                  FrameLayout.LayoutParams.MATCH_PARENT,
                                  FrameLayout.LayoutParams.MATCH_PARENT));
                      }
                  }});
        }
    }

    // Enables accessibility mode.
    public static void registerAccessibilityDelegate(
          final OMExploreByTouchHelper.Delegate delegate) {
        // Any overlay built for the previous delegate is removed before the new delegate is
        // stored.
        unregisterAccessibilityDelegate();

        sExploreByTouchHelperDelegate = delegate;
        createAccessibilityOverlayView(sExploreByTouchHelperDelegate);
    }

    // Disables accessibility mode.
    public static void unregisterAccessibilityDelegate() {
        // The delegate is cleared even when no overlay exists, so the next onCreate builds none.
        // getContainerView throws off the main thread, so this must run on the main thread
        // whenever an overlay is present.
        if (sAccessibilityOverlayView != null) {
            getContainerView().removeView(sAccessibilityOverlayView);
            sAccessibilityOverlayView = null;
        }
        sExploreByTouchHelperDelegate = null;
    }

    /**
     * Registered in onCreate on API 17 and above. Only display changes are acted on.
     */
    private static class OMDisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {}
        @Override
        public void onDisplayChanged(int displayId) {
            // Only the default display's rotation is sent to native code; changes to other
            // displays are ignored.
            if (displayId == Display.DEFAULT_DISPLAY) {
                // Get the new rotation value and pass to native
                int newRotation = sDisplayManager.getDisplay(displayId).getRotation();
                nativeOnDisplayChanged(newRotation);
            }
        }
        @Override
        public void onDisplayRemoved(int displayId) {}
    }
}
