/*
 * Runs native jobs on the thread of the given Handler: scheduleJob posts a Runnable that passes
 * the job id and the stored native pointer to nativeOnExecuteJob.
 */
package com.jalsator.runtime;

import android.os.Handler;

@SuppressWarnings("JniMissingFunction")
public class OMCFLooper {
    private long mNativePtr = 0;
    private final Handler mHandler;

    public OMCFLooper(Handler handler) {
        mHandler = handler;
    }

    public void scheduleJob(final int jobId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mNativePtr is read when the Runnable runs rather than when it is posted, so a
                // pointer set in between is the one used.
                nativeOnExecuteJob(mNativePtr, jobId);
            }
        });
    }

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native void nativeOnExecuteJob(long nativePtr, int jobId);
}
