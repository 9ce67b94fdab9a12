package com.jalsator.runtime;

import android.content.res.Configuration;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OMInputHandler {

  public static native boolean nativeDispatchKeyEvent(
      int keyType,
      int actionType,
      int flags,
      int keyCode,
      int unicodeChar,
      int metaState,
      long eventTime,
      int repCount,
      int deviceId,
      int source);

  public static native boolean nativeDispatchMotionEvent(
      long windowPtr,
      int motionType,
      int action,
      int buttonState,
      int actionButton,
      int pointerCount,
      int historySize,
      ByteBuffer data,
      int length);

  public static native boolean nativeDispatchGameControllerEvent(
      long eventTime,
      int deviceId,
      float leftStickX,
      float leftStickY,
      float rightStickX,
      float rightStickY,
      float dpadX,
      float dpadY,
      float leftTrigger,
      float rightTrigger);

  /**
   * These values and the MOTION_TYPE_* values below go to native code unchanged, so they must
   * match the native definitions.
   */
  public static final int KEY_TYPE_KEY = 0;
  public static final int KEY_TYPE_SHORTCUT = 1;
  public static final int KEY_TYPE_KEY_PRE_IME = 2;

  public static final int MOTION_TYPE_TOUCH = 0;
  public static final int MOTION_TYPE_GENERIC_MOTION = 1;
  public static final int MOTION_TYPE_TRACKBALL = 2;

  // Reuse the buffer we use to send data in across multiple calls.
  private static ByteBuffer sDataBuffer;

  // Dispatches a motion event and returns the native handler's result.
  // This can exist as separate code cases for TOUCH, GENERIC_MOTION and TRACKBALL, but
  // there's enough commonality that we can share a lot of the calling code.
  public static boolean dispatchMotionEvent(
      long windowPtr,
      MotionEvent event,
      int motionType) {

    int historySize = event.getHistorySize();
    int pointerCount = event.getPointerCount();
    int actionButton = 0;
    // getActionButton exists only from API 23; older devices always send 0.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      actionButton = event.getActionButton();
    }

    // Buffer layout (native byte order):
    //   pointer ids: pointerCount ints
    //   tool types: pointerCount ints
    //   per historical sample: event time (long), then per pointer
    //     x, y, pressure, hscroll, vscroll (floats)
    //   current event time (long), then per pointer
    //     x, y, pressure, hscroll, vscroll (floats)

    final int eventDataBytes = (4 /* pointer id */ * pointerCount)
        + (4 /* tool type */ * pointerCount)
        + (pointerCount * 20 /* 5 axes */ + 8 /* historical event time */) * historySize
        + 8 /* current event time */
        + pointerCount * 20 /* 5 axes */;

    // Make sure our buffer is large enough
    if (sDataBuffer == null || sDataBuffer.capacity() < eventDataBytes) {
      // A direct buffer lets native code read the memory in place.
      sDataBuffer = ByteBuffer.allocateDirect(eventDataBytes);
      // A new ByteBuffer starts big-endian, so the order must be set again on every reallocation.
      sDataBuffer.order(ByteOrder.nativeOrder());
    } else {
      // clear() resets the position to 0 so writing starts at the front. The earlier contents are
      // simply overwritten.
      sDataBuffer.clear();
    }

    // Walk through pointers
    for (int i = 0; i < pointerCount; ++i) {
      sDataBuffer.putInt(event.getPointerId(i));
    }
    for (int i = 0; i < pointerCount; ++i) {
      sDataBuffer.putInt(event.getToolType(i));
    }

    // historical
    for (int h = 0; h < historySize; ++h) {
      sDataBuffer.putLong(event.getHistoricalEventTime(h));
      for (int i = 0; i < pointerCount; ++i) {
        sDataBuffer.putFloat(event.getHistoricalX(i, h));
        sDataBuffer.putFloat(event.getHistoricalY(i, h));
        sDataBuffer.putFloat(event.getHistoricalPressure(i, h));
        sDataBuffer.putFloat(event.getHistoricalAxisValue(MotionEvent.AXIS_HSCROLL, i, h));
        sDataBuffer.putFloat(event.getHistoricalAxisValue(MotionEvent.AXIS_VSCROLL, i, h));
      }
    }

    sDataBuffer.putLong(event.getEventTime());

    // current
    for (int i = 0; i < pointerCount; ++i) {
      sDataBuffer.putFloat(event.getX(i));
      sDataBuffer.putFloat(event.getY(i));
      sDataBuffer.putFloat(event.getPressure(i));
      sDataBuffer.putFloat(event.getAxisValue(MotionEvent.AXIS_HSCROLL, i));
      sDataBuffer.putFloat(event.getAxisValue(MotionEvent.AXIS_VSCROLL, i));
    }

    // Catches any field added to or removed from the writes without updating eventDataBytes.
    if (sDataBuffer.position() != eventDataBytes) {
      throw new IllegalStateException("requiredSize calculation was broken");
    }

    // The shared static buffer is rewritten by the next call, so native code must consume it
    // before this method runs again.
    return nativeDispatchMotionEvent(
        windowPtr,
        motionType,
        event.getAction(),
        event.getButtonState(),
        actionButton,
        pointerCount,
        historySize,
        sDataBuffer,
        eventDataBytes);
  }

  /**
   * X/Y are treated as the left stick, Z/RZ as the right stick and the hat axes as the d-pad. Axes
   * the device lacks read as 0.
   */
  public static boolean dispatchGameControllerEvent(MotionEvent event) {
    InputDevice device = event.getDevice();
    InputDevice.MotionRange leftTrigger = device.getMotionRange(MotionEvent.AXIS_LTRIGGER);
    InputDevice.MotionRange rightTrigger = device.getMotionRange(MotionEvent.AXIS_RTRIGGER);
    InputDevice.MotionRange throttle = device.getMotionRange(MotionEvent.AXIS_THROTTLE);
    float leftTriggerValue = 0.0f;
    float rightTriggerValue = 0.0f;

    // Prefer the dedicated trigger axes; fall back to brake for the left trigger and to
    // throttle or gas for the right trigger when the device doesn't report them.
    if (leftTrigger != null) {
      leftTriggerValue = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
    } else {
      leftTriggerValue = event.getAxisValue(MotionEvent.AXIS_BRAKE);
    }

    if (rightTrigger != null) {
      rightTriggerValue = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
    } else if (throttle != null) {
      rightTriggerValue = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
    } else {
      rightTriggerValue = event.getAxisValue(MotionEvent.AXIS_GAS);
    }

    return nativeDispatchGameControllerEvent(
      event.getEventTime(),
      event.getDeviceId(),
      event.getAxisValue(MotionEvent.AXIS_X),
      event.getAxisValue(MotionEvent.AXIS_Y),
      event.getAxisValue(MotionEvent.AXIS_Z),
      event.getAxisValue(MotionEvent.AXIS_RZ),
      event.getAxisValue(MotionEvent.AXIS_HAT_X),
      event.getAxisValue(MotionEvent.AXIS_HAT_Y),
      leftTriggerValue,
      rightTriggerValue);
  }

  /**
   * Forwards the event's fields unchanged; keyType is one of the KEY_TYPE_* values.
   */
  public static boolean dispatchKeyEvent(KeyEvent event, int keyType) {
    return nativeDispatchKeyEvent(
        keyType,
        event.getAction(),
        event.getFlags(),
        event.getKeyCode(),
        event.getUnicodeChar(),
        event.getMetaState(),
        event.getEventTime(),
        event.getRepeatCount(),
        event.getDeviceId(),
        event.getSource());
  }

  public static boolean isHardwareKeyboardAvailable() {
    Configuration config = OMApplication.getApplicationContext().getResources().getConfiguration();
    // Only HARDKEYBOARDHIDDEN_NO counts. An undefined state reports no keyboard.
    return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
  }

   // checks if a hardware keyboard is present and currently hidden
  public static boolean doesHardwareKeyboardExistAndIsHidden() {
    Configuration config = OMApplication.getApplicationContext().getResources().getConfiguration();
    return config.keyboard !=  Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
  }
}
