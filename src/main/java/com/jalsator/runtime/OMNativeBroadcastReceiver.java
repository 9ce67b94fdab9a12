/*
 * Forwards each received broadcast to native code through a stored pointer and then marks the
 * result as OK.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A handler that forwards all incoming onReceive events to native code.
 */
public class OMNativeBroadcastReceiver extends OMBroadcastReceiverHandler {
  private long mNativePtr = 0;
  
  public void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }
  
  public void onReceive(BroadcastReceiver receiver, Context context, Intent intent) {
    if (mNativePtr == 0) {
      Log.e("jalsator", "Received message in broadcast receiver (action=" + intent.getAction() +
          ", but don't have native function to forward to");
      // Even with no native target, the broadcast is given an OK result before returning.
      receiver.setResult(Activity.RESULT_OK, null, null);
      return;
    }
    nativeOnReceive(mNativePtr, receiver, context, intent);
    // Runs after the native call, so any result the native code set on the receiver is replaced
    // with OK.
    receiver.setResult(Activity.RESULT_OK, null, null);
  }
  
  private native void nativeOnReceive(long nativePtr, BroadcastReceiver receiver, Context context, Intent intent);
}
