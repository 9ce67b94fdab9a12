/*
 * Forwards MediaPlayer prepared, error and completion events to native code, using the pointer set
 * by setNativePtr; while that pointer is zero, every event is dropped.
 */
package com.jalsator.runtime;

import android.media.MediaPlayer;

public class OMMediaPlayerListener
    implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

  private long mNativePtr = 0;

  @Override
  public void onPrepared(MediaPlayer player) {
    if (mNativePtr != 0) {
      nativeOnPrepared(mNativePtr, player);
    }
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    // With no pointer, the error is reported as unhandled by returning false, and MediaPlayer then
    // calls the completion listener; otherwise the native result decides.
    if (mNativePtr != 0) {
      return nativeOnError(mNativePtr, player, what, extra);
    } else {
      return false;
    }
  }


  @Override
  public void onCompletion(MediaPlayer player) {
    if (mNativePtr != 0) {
      nativeOnCompletion(mNativePtr, player);
    }
  }

  private void setNativePtr(long ptr) {
    mNativePtr = ptr;
  }

  private native void nativeOnPrepared(long nativePtr, MediaPlayer player);
  private native boolean nativeOnError(long nativePtr, MediaPlayer player, int what, int extra);
  private native void nativeOnCompletion(long nativePtr, MediaPlayer player);
}
