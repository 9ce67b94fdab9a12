/*
 * Reports the device's accessibility settings to native code, both as values read on demand and as
 * change events. The constructor fetches the accessibility manager and, from API 19, the
 * captioning manager; enableChangeListeners then registers this object and two inner listeners
 * with those managers, plus, from API 21, a content observer on the secure color-inversion and
 * daltonizer settings. Each callback forwards the new state to a native method together with
 * mNativePtr, which is 0 until setNativePtr is called. The observer does not parse the changed
 * setting itself; it calls the same is...Enabled queries that native code can poll.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import java.lang.reflect.Method;

public class OMAccessibilityHandler
  implements AccessibilityManager.AccessibilityStateChangeListener {

  // Daltonizer type value that means monochromacy (grayscale)
  private static final int MANAGER_DALTONIZER_MONOCHROMACY_VALUE = 0;

  /**
   * Secure setting keys shared by the grayscale query and the content observer, so the URIs
   * observed and the values read always name the same settings.
   */
  private static final String DALTONIZER_ENABLED_FIELD_VALUE =
          "accessibility_display_daltonizer_enabled";
  private static final String DALTONIZER_TYPE_FIELD_VALUE =
          "accessibility_display_daltonizer";

  private CaptioningStateListener mCaptioningStateListener;
  public final CaptioningManager mCaptioningManager;
  private TouchExplorationStateListener mTouchExplorationStateListener;
  private ColorSettingsStateChangeContentObserver mColorSettingsStateChangeContentObserver;
  public final AccessibilityManager mAccessibilityManager;
  /**
   * Handle passed back with every native callback; callbacks read it at the moment they fire, so a
   * later setNativePtr affects only later events.
   */
  long mNativePtr = 0;

  /**
   * Uses both manager fields, so it must run after the constructor; the listener fields keep the
   * registered objects, and nothing in this class unregisters them.
   */
  public void enableChangeListeners() {
    mAccessibilityManager.addAccessibilityStateChangeListener(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      mTouchExplorationStateListener = new TouchExplorationStateListener();
      mAccessibilityManager.addTouchExplorationStateChangeListener(
          mTouchExplorationStateListener);

      mCaptioningStateListener = new CaptioningStateListener();
      mCaptioningManager.addCaptioningChangeListener(mCaptioningStateListener);
    } else {
      mTouchExplorationStateListener = null;
    }

    // The observer is built on the main thread handler, so its onChange runs there, and it
    // registers against the application context's content resolver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mColorSettingsStateChangeContentObserver =
          new ColorSettingsStateChangeContentObserver(OMApplication.getMainThreadHandler(), this);
      mColorSettingsStateChangeContentObserver.register(
          OMApplication.getApplicationContext().getContentResolver());
    }
  }

  /**
   * Below API 19 mCaptioningManager stays null, which is why isCaptioningEnabled tests the version
   * before touching it and enableChangeListeners skips the captioning listener.
   */
  public OMAccessibilityHandler() {
    mAccessibilityManager = OMSystemServiceFactory.getAccessibilityManager();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      mCaptioningManager = OMSystemServiceFactory.getCaptioningManager();
    } else {
      mCaptioningManager = null;
    }
  }

  @SuppressWarnings("unused")
  public boolean isAccessibilityEnabled() {
    return mAccessibilityManager.isEnabled();
  }

  @SuppressWarnings("unused")
  public boolean isTouchExplorationEnabled() {
    return mAccessibilityManager.isTouchExplorationEnabled();
  }

  @SuppressWarnings("unused")
  public boolean isCaptioningEnabled() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT? false : mCaptioningManager.isEnabled();
  }

    @SuppressWarnings("unused")
  public boolean isColorInversionEnabled() {
    // Nothing before Api 21
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }
    try {
      // This getInt overload has no default and throws SettingNotFoundException when the key is
      // absent, which maps to false below; any stored value other than 1 is also false.
      int colorInversion = Settings.Secure.getInt(
              OMApplication.getApplicationContext().getContentResolver(),
              "accessibility_display_inversion_enabled");

      if (colorInversion == 1) {
        return true;
      }
      return false;

    }
    catch (final Settings.SettingNotFoundException ignored) {
      return false;
    }
  }

    @SuppressWarnings("unused")
  public boolean isGrayscaleColorsEnabled() {
    // Nothing before Api 21
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }

    final ContentResolver resolver = OMApplication.getApplicationContext().getContentResolver();

    // Grayscale needs both settings: enabled equal to 1 and type equal to 0. For example enabled=1
    // with the type missing reads -1 and gives false, and enabled=0 gives false whatever the type
    // is.
    int daltonizerEnabled = Settings.Secure.getInt(resolver, DALTONIZER_ENABLED_FIELD_VALUE, 0);

    if (daltonizerEnabled == 1) {
      int daltonizerType = Settings.Secure.getInt(resolver, DALTONIZER_TYPE_FIELD_VALUE, -1);
      if (daltonizerType == MANAGER_DALTONIZER_MONOCHROMACY_VALUE) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @SuppressWarnings("unused")
  public boolean isHighTextContrastEnabled() {
    // Hidden API looked up by reflection; only tried up to API 27.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
      // The method is looked up on the runtime class of the manager; a null result falls through
      // to the final false, as does a non-Boolean result, and any lookup or invoke exception also
      // gives false. Above API 27 nothing is tried and the answer is always false.
      try {
        Class c = mAccessibilityManager.getClass();
        Method m = c.getMethod("isHighTextContrastEnabled");
        Object result = m.invoke(mAccessibilityManager);
        if (result != null ) {
          if (result instanceof Boolean) {
            return (Boolean) result;
          } else {
            return false;
          }
        }
      } catch (Exception ignored) {
        return false;
      }
    }
    return false;
  }

  @Override
  public void onAccessibilityStateChanged(boolean enabled) {
    nativeOnAccessibilityStateChanged(mNativePtr, enabled);
  }

  /**
   * An announcement is sent only while touch exploration is on; otherwise the call does nothing.
   * The event carries the given text with the activity's decor view as its source.
   */
  public void sendAccessibilityEvent(final String event, final Activity activity) {
    final View rootView = activity.getWindow().getDecorView();
    if (isTouchExplorationEnabled()) {
      final AccessibilityEvent e = AccessibilityEvent.obtain();
      e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
      e.getText().add(event);
      e.setSource(rootView);
      mAccessibilityManager.sendAccessibilityEvent(e);
    }
  }

  public void setNativePtr(long ptr) {
    mNativePtr = ptr;
  }

  @SuppressWarnings({"SameReturnValue", "unused"})
  native public void nativeOnAccessibilityStateChanged(long nativePtr, boolean enabled);

  @SuppressWarnings({"SameReturnValue", "unused"})
  native public void nativeOnTouchExplorationStateChanged(long nativePtr, boolean enabled);

  @SuppressWarnings({"SameReturnValue", "unused"})
  native public void nativeOnCaptioningStateChanged(long nativePtr, boolean enabled);

  @SuppressWarnings({"SameReturnValue", "unused"})
  native public void nativeOnColorInversionStateChanged(long nativePtr, boolean enabled);

  @SuppressWarnings({"SameReturnValue", "unused"})
  native public void nativeOnGrayscaleColorsStateChanged(long nativePtr, boolean enabled);

  /**
   * Inner rather than static so it can read the outer mNativePtr at callback time.
   */
  private class TouchExplorationStateListener
    implements AccessibilityManager.TouchExplorationStateChangeListener {
    @Override
    public void onTouchExplorationStateChanged(boolean enabled) {
      nativeOnTouchExplorationStateChanged(mNativePtr, enabled);
    }
  }

  private class CaptioningStateListener extends CaptioningManager.CaptioningChangeListener {
    @Override
    public void onEnabledChanged(boolean enabled) {
      nativeOnCaptioningStateChanged(mNativePtr, enabled);
    }
  }

  /**
   * The daltonizer URIs stay null if looking them up throws; register and onChange both skip a
   * null URI, while the inversion URI is used without such a check.
   */
  private final class ColorSettingsStateChangeContentObserver extends ContentObserver {
    private final Uri mDisplayInversionEnabledUri;
    private Uri mDaltonizerEnabledUri;
    private Uri mDaltonizerTypeUri;
    private OMAccessibilityHandler mAccessibilityHandler;

    public ColorSettingsStateChangeContentObserver(Handler handler,
                                                   OMAccessibilityHandler accessibilityHandler) {
      super(handler);
      mAccessibilityHandler = accessibilityHandler;

      this.mDisplayInversionEnabledUri = Settings.Secure.getUriFor(
              "accessibility_display_inversion_enabled");
      try {
        this.mDaltonizerEnabledUri = Settings.Secure.getUriFor(
              DALTONIZER_ENABLED_FIELD_VALUE);
        this.mDaltonizerTypeUri = Settings.Secure.getUriFor(
              DALTONIZER_TYPE_FIELD_VALUE);
      } catch (Exception ignored) {
          this.mDaltonizerEnabledUri = null;
          this.mDaltonizerTypeUri = null;
      }
    }

    public void register(ContentResolver contentResolver) {
      contentResolver.registerContentObserver(
              this.mDisplayInversionEnabledUri, false, this);
      if (this.mDaltonizerEnabledUri != null) {
        contentResolver.registerContentObserver(
                this.mDaltonizerEnabledUri, false, this);
      }
      if (this.mDaltonizerTypeUri != null) {
        contentResolver.registerContentObserver(
                this.mDaltonizerTypeUri, false, this);
      }
    }

    @Override
    public void onChange(boolean isSelfChange, Uri uri) {
      // The changed URI picks the setting: inversion is checked first, and a change to either
      // daltonizer key recomputes grayscale, because that result depends on both values.
      if (mDisplayInversionEnabledUri.equals(uri)) {
        nativeOnColorInversionStateChanged(mNativePtr, mAccessibilityHandler.isColorInversionEnabled());

      } else if ((mDaltonizerEnabledUri != null && mDaltonizerEnabledUri.equals(uri))
              || (mDaltonizerTypeUri != null && mDaltonizerTypeUri.equals(uri))) {
        nativeOnGrayscaleColorsStateChanged(mNativePtr, mAccessibilityHandler.isGrayscaleColorsEnabled());
      }
    }
  }
}
