/*
 * Relays input device added, removed and changed notifications from the Android InputManager to
 * native code, tagging each with the pointer stored by setNativePtr. startDeviceDiscovery
 * registers this listener and then reports every already connected device as added, so native code
 * learns about existing and later devices through the same native call. stopDeviceDiscovery
 * unregisters the listener. Set the pointer before discovery starts, because the initial loop
 * passes whatever mNativePtr holds then, which is 0 by default.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;

public class OMInputDeviceListener implements InputManager.InputDeviceListener {
  private static final boolean DEBUG = false;
  private static final String TAG = "jalsator";

  private InputManager mInputManager;
  Handler mHandler;
  private long mNativePtr = 0;

  public OMInputDeviceListener(Activity activity) {
    mInputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
  }
  
  public void startDeviceDiscovery() {
    // The handler is bound to the main looper, so the callbacks below are delivered on the main
    // thread.
    mHandler = new Handler(Looper.getMainLooper());
    mInputManager.registerInputDeviceListener(this, mHandler);
    int[] deviceIds = mInputManager.getInputDeviceIds();
    for (int deviceId: deviceIds) {
      InputDevice.getDevice(deviceId);
      nativeOnInputDeviceAdded(mNativePtr, deviceId);
    }
  }

  public void stopDeviceDiscovery() {
    mInputManager.unregisterInputDeviceListener(this);
  }

  public void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  public void onInputDeviceAdded(int deviceId) {
    // Register the listener again whenever a device is added.
    mInputManager.registerInputDeviceListener(this, mHandler);

    InputDevice.getDevice(deviceId);

    nativeOnInputDeviceAdded(mNativePtr, deviceId);
  }

  public void onInputDeviceRemoved(int deviceId) {
    nativeOnInputDeviceRemoved(mNativePtr, deviceId);
  }

  public void onInputDeviceChanged(int deviceId) {
    nativeOnInputDeviceChanged(mNativePtr, deviceId);
  }

  public static native void nativeOnInputDeviceAdded(long nativePtr, int id);
  public static native void nativeOnInputDeviceRemoved(long nativePtr, int id);
  public static native void nativeOnInputDeviceChanged(long nativePtr, int id);
}
