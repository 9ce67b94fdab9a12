/*
 * Robolectric tests that drive one OMAccessibilityHandler, with native pointer 31, against a
 * shadowed AccessibilityManager, a shadowed CaptioningManager and raw Settings.Secure values. The
 * tests check both the synchronous query methods and the native callbacks that the change
 * listeners fire. Setup launches the activity, builds a fresh handler and clears the recorded
 * native calls, so only the test's own actions are logged. calls() then keeps only this handler's
 * lines, and put() idles the main looper after every settings write so observers have run before
 * an assertion reads anything.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityManager;

import java.util.ArrayList;
import java.util.List;

/** Job 31: OMAccessibilityHandler, made and asked by the native runtime. */
@RunWith(RobolectricTestRunner.class)
public class OMAccessibilityHandlerTest {
    /**
     * Secure setting names the handler reads. Grayscale needs the daltonizer both enabled and set
     * to mode 0, as the tests below show.
     */
    private static final String INVERSION = "accessibility_display_inversion_enabled";
    private static final String DALTONIZER_ENABLED = "accessibility_display_daltonizer_enabled";
    private static final String DALTONIZER = "accessibility_display_daltonizer";

    private OMActivity mActivity;
    private OMAccessibilityHandler mHandler;
    private ShadowAccessibilityManager mManager;
    private ContentResolver mResolver;

    @Before
    public void launch() {
        mActivity = Host.launch().get();
        mHandler = new OMAccessibilityHandler();
        // The pointer is the first argument of every native callback, and calls() filters on it.
        mHandler.setNativePtr(31);
        // The shadow wraps the handler's own manager, so setEnabled and setTouchExplorationEnabled
        // change exactly what the handler sees.
        mManager = shadowOf(mHandler.mAccessibilityManager);
        mResolver = OMApplication.getApplicationContext().getContentResolver();
        // Drops the calls made by launch and by handler construction.
        Host.clearNativeCalls();
    }

    /** This handler's lines only: handlers of earlier tests may still listen. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (String call : Host.nativeCalls()) {
            // Matching "(31, " keeps this handler's calls and excludes any handler from an earlier
            // test that shares the log.
            if (call.startsWith("OMAccessibilityHandler.") && call.contains("(31, ")) {
                // Strips the class prefix, so expected strings read like
                // "nativeOnAccessibilityStateChanged(31, false)".
                calls.add(call.substring("OMAccessibilityHandler.".length()));
            }
        }
        return calls;
    }

    private void put(String name, int value) {
        Settings.Secure.putInt(mResolver, name, value);
        // Without the idle, content observers would not yet have delivered the change when the
        // caller asserts.
        Host.idle();
    }

    @Test
    public void queriesFollowTheSettingsAndChangesReachNative() {
        // State is set before the listeners are enabled, so the queries read it directly and no
        // callback is expected for it.
        mManager.setEnabled(true);
        mManager.setTouchExplorationEnabled(true);
        shadowOf(mHandler.mCaptioningManager).setEnabled(true);
        put(INVERSION, 1);
        put(DALTONIZER_ENABLED, 1);
        put(DALTONIZER, 0);
        assertTrue(mHandler.isAccessibilityEnabled());
        assertTrue(mHandler.isTouchExplorationEnabled());
        assertTrue(mHandler.isCaptioningEnabled());
        assertTrue(mHandler.isColorInversionEnabled());
        assertTrue(mHandler.isGrayscaleColorsEnabled());

        // Only changes made after this point reach native, which is why the single recorded call
        // is the switch to false.
        mHandler.enableChangeListeners();
        mManager.setEnabled(false);
        Host.idle();
        assertEquals(asList("nativeOnAccessibilityStateChanged(31, false)"), calls());

        // Touch exploration is still on from the start of the test, so the announcement is sent.
        // The third test shows it is dropped without touch exploration.
        mManager.setEnabled(true);
        mHandler.sendAccessibilityEvent("Saved", mActivity);
        List<AccessibilityEvent> sent = mManager.getSentAccessibilityEvents();
        // The handler's event is taken as the last one sent, because the manager's list may hold
        // earlier events.
        AccessibilityEvent announcement = sent.get(sent.size() - 1);
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, announcement.getEventType());
        // getText() returns a list, so the single text prints as "[Saved]".
        assertEquals("[Saved]", announcement.getText().toString());
    }

    @Test
    public void eachListenerReportsTheSettingItWatches() {
        // Listeners come first here, so every change below is reported in the order it is made.
        mHandler.enableChangeListeners();
        mManager.setTouchExplorationEnabled(true);
        shadowOf(mHandler.mCaptioningManager).setEnabled(true);
        put(INVERSION, 1);
        put(DALTONIZER_ENABLED, 1);
        put(DALTONIZER, 0);
        Host.idle();
        // Grayscale is reported twice. Enabling the daltonizer with no mode set yet gives false,
        // and then writing mode 0 gives true. The accessibility state itself never changes in this
        // test, so it has no entry.
        assertEquals(asList(
            "nativeOnTouchExplorationStateChanged(31, true)",
            "nativeOnCaptioningStateChanged(31, true)",
            "nativeOnColorInversionStateChanged(31, true)",
            "nativeOnGrayscaleColorsStateChanged(31, false)",
            "nativeOnGrayscaleColorsStateChanged(31, true)"), calls());
    }

    @Test
    public void onlyValueOneAndMonochromacyCountAndAnnouncementsNeedTouchExploration() {
        // An unset inversion setting reads as off.
        assertFalse(mHandler.isColorInversionEnabled());
        // Only the value 1 counts as on, so 2 stays false.
        put(INVERSION, 2);
        assertFalse(mHandler.isColorInversionEnabled());
        put(DALTONIZER_ENABLED, 1);
        // The daltonizer is enabled but no mode is written, which is not treated as mode 0.
        assertFalse(mHandler.isGrayscaleColorsEnabled());
        // Mode 11 with the daltonizer enabled is still not grayscale.
        put(DALTONIZER, 11);
        assertFalse(mHandler.isGrayscaleColorsEnabled());
        // Mode 0 without the enabled flag is false too, so both settings are required.
        put(DALTONIZER_ENABLED, 0);
        put(DALTONIZER, 0);
        assertFalse(mHandler.isGrayscaleColorsEnabled());

        // Accessibility is on but touch exploration is off, so sendAccessibilityEvent adds nothing
        // to the sent events.
        mManager.setEnabled(true);
        mManager.setTouchExplorationEnabled(false);
        int before = mManager.getSentAccessibilityEvents().size();
        mHandler.sendAccessibilityEvent("Saved", mActivity);
        assertEquals(before, mManager.getSentAccessibilityEvents().size());
    }
}
