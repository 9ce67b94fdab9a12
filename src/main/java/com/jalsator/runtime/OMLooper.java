/*
 * Runs jobs for native code on a Handler's thread: scheduleJob posts a runnable that calls native
 * code with the job id. It either wraps a given Handler or starts its own named HandlerThread, and
 * quit stops only a thread it created itself.
 */
package com.jalsator.runtime;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class OMLooper {
  private long mNativePtr = 0;
  private final Handler mHandler;
  private final HandlerThread mHandlerThread;

  public OMLooper(Handler handler) {
    mHandler = handler;
    mHandlerThread = null;
  }

  public OMLooper(String name) {
    mHandlerThread = new HandlerThread(name);
    mHandlerThread.start();
    mHandler = new Handler(mHandlerThread.getLooper());
  }

  public void quit() {
    if (mHandlerThread != null) {
      mHandlerThread.quit();
    }
  }

  public void scheduleJob(final int jobId) {
    mHandler.post(new Runnable() {
      public void run() {
        // mNativePtr is read when the job runs, not when it is posted.
        nativeOnExecuteJob(mNativePtr, jobId);
      }
    });
  }

  public boolean isCurrentThread() {
    return mHandler.getLooper() == Looper.myLooper();
  }

  private void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  private native void nativeOnExecuteJob(long nativePtr, int jobId);
}
