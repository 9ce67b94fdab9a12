/*
 * Drives a native vsync callback from the Choreographer: once started, a frame callback reposts
 * itself every frame and passes the frame time to native code until it sees a stop request. Both
 * start and stop move to the main thread. The running and stop flags are guarded by a lock shared
 * by all instances.
 */
package com.jalsator.runtime;

import android.view.Choreographer;

public class OMChoreographerHelper {
    /**
     * Static, so every helper instance takes the same lock.
     */
    private static Object sSynchObject = new Object();

    private boolean mIsRunning = false;
    private boolean mShouldStop = false;

    private long mNativePtr = 0;

    private Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (sSynchObject) {
                // A stop request takes effect at the next frame: both flags are cleared and no new
                // callback is posted, so that frame never reaches native code.
                if(mShouldStop) {
                    mIsRunning = false;
                    mShouldStop = false;
                    return;
                } else {
                    Choreographer.getInstance().postFrameCallback(mFrameCallback);
                }
            }

            // Read once into a local so that a concurrent setNativePtr(0) cannot change it between
            // the check and the call.
            long nativePtr = mNativePtr;
            if (nativePtr != 0) {
                nativeOnVSync(nativePtr, frameTimeNanos);
            }
        }
    };

    private native void nativeOnVSync(long ptr, long frameTimeNanos);

    public void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }

    private void maybeStart() {
        synchronized (sSynchObject) {
            // Clearing mShouldStop cancels a stop that is still pending, and the running flag
            // keeps a second callback chain from being posted.
            mShouldStop = false;
            if (mIsRunning == false) {
                mIsRunning = true;
                Choreographer.getInstance().postFrameCallback(mFrameCallback);
            }
        }
    }

    public void start() {
        if (mNativePtr == 0) {
            throw new IllegalStateException("Can not start before native pointer has been set");
        }
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                maybeStart();
            }
        });
    }

    public void stop() {
        // Runs on the main thread like start, so a stop made before a posted start runs follows it.
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSynchObject) {
                    if (mIsRunning) {
                        // Only sets a flag; the frame loop ends itself on its next callback.
                        mShouldStop = true;
                    }
                }
            }
        });
    }
}
