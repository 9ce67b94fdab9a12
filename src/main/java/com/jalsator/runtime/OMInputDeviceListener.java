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
    // The handler runs on the main looper, so device callbacks arrive on the main thread whichever
    // thread calls this method.
    mHandler = new Handler(Looper.getMainLooper());
    mInputManager.registerInputDeviceListener(this, mHandler);
    int[] devices = mInputManager.getInputDeviceIds();
    for (int device: devices) {
      InputDevice.getDevice(device);
      nativeOnInputDeviceAdded(mNativePtr, device);
    }
  }

  public void stopDeviceDiscovery() {
    mInputManager.unregisterInputDeviceListener(this);
  }

  public void setNativePtr(long nativePtr) {
    mNativePtr = nativePtr;
  }

  public void onInputDeviceAdded(int device) {
    // Register the listener again whenever a device is added.
    mInputManager.registerInputDeviceListener(this, mHandler);

    InputDevice.getDevice(device);

    // mNativePtr is forwarded without a zero check. It stays 0 until setNativePtr is called, so
    // that call should come before startDeviceDiscovery.
    nativeOnInputDeviceAdded(mNativePtr, device);
  }

  public void onInputDeviceRemoved(int device) {
    nativeOnInputDeviceRemoved(mNativePtr, device);
  }

  public void onInputDeviceChanged(int device) {
    // Removal and change events are forwarded directly; only an added device triggers the listener
    // registration again.
    nativeOnInputDeviceChanged(mNativePtr, device);
  }

  public static native void nativeOnInputDeviceAdded(long nativePtr, int id);
  public static native void nativeOnInputDeviceRemoved(long nativePtr, int id);
  public static native void nativeOnInputDeviceChanged(long nativePtr, int id);
}
