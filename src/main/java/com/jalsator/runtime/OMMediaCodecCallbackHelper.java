/*
 * Bridges asynchronous MediaCodec callbacks to native code. getCallback builds a
 * MediaCodec.Callback whose four methods each pass the codec and the event data to a native
 * method, along with the pointer set by setNativePtr.
 */
package com.jalsator.runtime;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class OMMediaCodecCallbackHelper {
  private long mNativePtr = 0;
  public void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  // Forwards every codec callback to native code.
  public MediaCodec.Callback getCallback() {
    // Each call returns a new Callback object. The pointer is read from the field when a callback
    // fires, so setting it after the callback is installed still takes effect.
    return new MediaCodec.Callback() {
      @Override
      public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        nativeOnError(mNativePtr, codec, e);
      }

      @Override
      public void onInputBufferAvailable(MediaCodec codec, int index) {
        nativeOnInputBufferAvailable(mNativePtr, codec, index);
      }

      @Override
      public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        nativeOnOutputBufferAvailable(mNativePtr, codec, index, info);
      }

      @Override
      public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        nativeOnOutputFormatChanged(mNativePtr, codec, format);
      }
    };
  }

  private native void nativeOnError(long ptr, MediaCodec codec, MediaCodec.CodecException e);
  private native void nativeOnInputBufferAvailable(long ptr, MediaCodec codec, int index);
  private native void nativeOnOutputBufferAvailable(long ptr, MediaCodec codec, int index, MediaCodec.BufferInfo info);
  private native void nativeOnOutputFormatChanged(long ptr, MediaCodec codec, MediaFormat format);
}
