/*
 * Hosts a surface for native rendering. Each surface lifecycle callback passes the holder's
 * Surface and the window id in mJalsatorWindow to a static native method. Touch, generic-motion
 * and trackball events go to OMInputHandler, tagged with their motion type. The constructor
 * registers the view as its own holder callback, so these callbacks begin with the first surface.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that simply catches touch and hover events and forwards them to the C++ layer. The
 * C++ layer uses native rendering, so there is no rendering code at this layer.
 */
public class OMSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {
    static boolean DEBUG = false;
    static String TAG = "jalsator";
    private long mJalsatorWindow;

    public OMSurfaceView(Context context) {
        super(context);
        // The view starts disabled, and nothing in this class enables it.
        setEnabled(false);
        getHolder().addCallback(this);
        if (DEBUG) Log.i(TAG , "OMSurfaceView: Constructor");
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        if (DEBUG) Log.i(TAG , "OMSurfaceView: redraw needed");
        // Each surface callback passes the Surface together with mJalsatorWindow. Callbacks that
        // arrive before setJalsatorWindow pass 0.
        nativeSurfaceRedrawNeeded(holder.getSurface(), mJalsatorWindow);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (DEBUG) Log.i(TAG , "OMSurfaceView: surface destroyed");
        nativeSurfaceDestroyed(holder.getSurface(), mJalsatorWindow);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (DEBUG) Log.i(TAG, "OMSurfaceView: surface changed with width=" + width +
              ", height=" + height);
        nativeSurfaceChanged(holder.getSurface(), mJalsatorWindow);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (DEBUG) Log.i(TAG , "OMSurfaceView: surface created");
        nativeSurfaceCreated(holder.getSurface(), mJalsatorWindow);
    }

    /**
     * The superclass dispatch is not called, so ordinary View touch handling never runs.
     * OMInputHandler's return value alone tells the parent whether the event was consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return OMInputHandler.dispatchMotionEvent(mJalsatorWindow, event, OMInputHandler.MOTION_TYPE_TOUCH);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return OMInputHandler.dispatchMotionEvent(mJalsatorWindow, event, OMInputHandler.MOTION_TYPE_GENERIC_MOTION);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return OMInputHandler.dispatchMotionEvent(mJalsatorWindow, event, OMInputHandler.MOTION_TYPE_TRACKBALL);
    }

    public static native void nativeSurfaceChanged(Surface surface, long id);
    public static native void nativeSurfaceCreated(Surface surface, long id);
    public static native void nativeSurfaceDestroyed(Surface surface, long id);
    public static native void nativeSurfaceRedrawNeeded(Surface surface, long id);

    /**
     * This id is also handed to OMInputHandler, so input that arrives before this call is
     * dispatched with 0.
     */
    public void setJalsatorWindow(long jalsatorWindow) {
        mJalsatorWindow = jalsatorWindow;
    }
}
