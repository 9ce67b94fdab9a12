package com.jalsator.runtime;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Native control of the Looper for Unit Tests.
 *
 * Create a TestLooper with a specific Handler on a specific Thread.
 * Then hand this Looper to a Native message loop to post jobs.
 * On jobs posted and executed, this will call back to Native.
 */
public class TestLooper {
    /**
     * Uses a caller-owned Handler. No thread is owned, so quit does nothing.
     */
    public TestLooper(final Handler handler) {
        mHandler = handler;
        mHandlerThread = null;
    }

    public TestLooper(final String name) {
        // The thread must be started before getLooper, which waits until its looper exists.
        mHandlerThread = new HandlerThread(name);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void quit() {
        if (mHandlerThread != null) mHandlerThread.quit();
    }

    // This will register the |jobId| for being executed by the looper, and
    // call the associated callback from native.
    public void scheduleJob(final int jobId) {
        // The job runs later on the handler's thread. mNativePtr is read at that time, not when
        // the job is posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeOnExecuteJob(mNativePtr, jobId);
            }
        });
    }

    public boolean isCurrentThread() {
        // True only when called on the handler's thread.
        return mHandler.getLooper() == Looper.myLooper();
    }

    // Stores the pointer to the native counterpart of this looper.
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    // Native callback that executes the scheduled job.
    native private void nativeOnExecuteJob(long nativePtr, int jobId);

    // Pointer to the looper's native counterpart.
    private long mNativePtr = 0;

    private final Handler mHandler;

    private final HandlerThread mHandlerThread;
}
