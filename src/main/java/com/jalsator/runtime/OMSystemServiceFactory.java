/*
 * Gives code that holds no Context a way to reach system managers: every getter resolves its
 * service from OMApplication's application context and casts the result to the manager type.
 * Nothing is cached, so each call repeats the lookup.
 */
package com.jalsator.runtime;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Provides access to Android's system manager services.
 */
public class OMSystemServiceFactory {
    /**
     * getSystemService returns null when a service is not available, and casting null succeeds, so
     * every getter here can return null and callers must check for it.
     */
    public static InputMethodManager getInputMethodManager() {
        return (InputMethodManager) OMApplication.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    public static InputManager getInputManager() {
        return (InputManager) OMApplication.getApplicationContext().getSystemService(
                Context.INPUT_SERVICE);
    }

    /**
     * OMTelephonyHelper uses this to register its data connection listener.
     */
    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) OMApplication.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    public static ClipboardManager getClipboardManager() {
        return (ClipboardManager) OMApplication.getApplicationContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) OMApplication.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) OMApplication.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
    }

    public static AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) OMApplication.getApplicationContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * CameraManager belongs to the camera2 API, added in API level 21; on older platforms the
     * class itself is absent.
     */
    public static CameraManager getCameraManager() {
        return (CameraManager) OMApplication.getApplicationContext().getSystemService(
                Context.CAMERA_SERVICE);
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) OMApplication.getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
    }

    /**
     * CaptioningManager was added in API level 19.
     */
    public static CaptioningManager getCaptioningManager() {
        return (CaptioningManager) OMApplication.getApplicationContext().getSystemService(
                Context.CAPTIONING_SERVICE);
    }
}
