/*
 * Tests for the accessibility overlay, in which a delegate registered through
 * OMActivityLifecycleHandler answers OMExploreByTouchHelper's hover lookups and fills events and
 * nodes for virtual views. OneButton plays the native side with one virtual view, id 1, and
 * records every lookup. The first test sends hover events through the activity and checks which
 * points were looked up and which hover enter and exit events went out. The second finds the
 * OMAccessibilityOverlayView in the container and queries its node provider directly. Registration
 * goes through static calls, so it is undone after each test.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.jalsator.runtime.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 31: the accessibility overlay with OMExploreByTouchHelper. */
@RunWith(RobolectricTestRunner.class)
public class OMAccessibilityOverlayJobTest {
    /** The native runtime's part: one virtual view, id 1, covering (0, 0, 100, 100). */
    static class OneButton implements OMExploreByTouchHelper.Delegate {
        /**
         * Each lookup is stored as truncated "x,y" in call order, so a test can see exactly which
         * hovers reached the delegate.
         */
        final List<String> lookups = new ArrayList<>();

        public int getVirtualViewAt(float x, float y) {
            lookups.add((int) x + "," + (int) y);
            // The comparison is strict, so x = 100 is already outside. The hover at (150, 20) gets
            // INVALID_ID, and that produces the hover exit.
            return x < 100 && y < 100 ? 1 : OMExploreByTouchHelper.INVALID_ID;
        }

        public void getVisibleVirtualViews(List<Integer> virtualViewIds) {
            // Only id 1 is visible, which gives the host node its one child.
            virtualViewIds.add(1);
        }

        public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            // Setting a content description is how hoverEvents tells these events apart from the
            // framework's own.
            event.setContentDescription("button " + virtualViewId);
        }

        public void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfo node) {
            node.setContentDescription("button " + virtualViewId);
            // The second test reads these bounds back in screen coordinates.
            node.setBoundsInParent(new Rect(0, 0, 100, 100));
        }

        public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
            // No action is handled, so any action request is reported as not performed.
            return false;
        }
    }

    @After
    public void unregister() {
        // Undoes the static registration so it does not carry into the next test.
        OMActivityLifecycleHandler.unregisterAccessibilityDelegate();
    }

    private static MotionEvent hover(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the trailing 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    private static List<String> hoverEvents(AccessibilityManager manager) {
        List<String> events = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            // Only the virtual views' events; the framework sends its own for the real views.
            if (event.getContentDescription() != null) {
                // Produces entries such as "TYPE_VIEW_HOVER_ENTER button 1".
                events.add(AccessibilityEvent.eventTypeToString(event.getEventType()) + " " + event.getContentDescription());
            }
        }
        return events;
    }

    @Test
    public void registeredDelegateGetsHoverLookupsAndEventsWhileTouchExplorationIsOn() {
        OMActivity activity = Host.launch().get();
        AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        OneButton delegate = new OneButton();
        OMActivityLifecycleHandler.registerAccessibilityDelegate(delegate);
        // Idles so the registration has taken effect in the view tree before any event is
        // dispatched.
        Host.idle();

        shadowOf(manager).setEnabled(true);
        activity.dispatchGenericMotionEvent(hover(MotionEvent.ACTION_HOVER_ENTER, 10, 10));
        // With accessibility on but touch exploration off, hovers never reach the delegate.
        assertEquals("no lookups without touch exploration", 0, delegate.lookups.size());

        shadowOf(manager).setTouchExplorationEnabled(true);
        activity.dispatchGenericMotionEvent(hover(MotionEvent.ACTION_HOVER_ENTER, 10, 10));
        activity.dispatchGenericMotionEvent(hover(MotionEvent.ACTION_HOVER_MOVE, 20, 20));
        // Trace of the hovers: (10, 10) finds id 1 and emits HOVER_ENTER. (20, 20) finds the same
        // id, so no new event is sent. (150, 20) finds INVALID_ID and emits HOVER_EXIT for button
        // 1.
        activity.dispatchGenericMotionEvent(hover(MotionEvent.ACTION_HOVER_MOVE, 150, 20));

        assertEquals("[10,10, 20,20, 150,20]", delegate.lookups.toString());
        assertEquals("[TYPE_VIEW_HOVER_ENTER button 1, TYPE_VIEW_HOVER_EXIT button 1]", hoverEvents(manager).toString());
    }

    @Test
    public void nodeProviderPresentsHostWithVirtualChildren() {
        Host.launch();
        OMActivityLifecycleHandler.registerAccessibilityDelegate(new OneButton());
        Host.idle();
        View overlay = null;
        // The loop keeps the last overlay child it finds. If there is none, overlay stays null and
        // the provider lookup below throws.
        for (int i = 0; i < OMActivityLifecycleHandler.getContainerView().getChildCount(); i++) {
            if (OMActivityLifecycleHandler.getContainerView().getChildAt(i) instanceof OMAccessibilityOverlayView) {
                overlay = OMActivityLifecycleHandler.getContainerView().getChildAt(i);
            }
        }
        AccessibilityNodeProvider provider = overlay.getAccessibilityNodeProvider();

        // HOST_ID requests the overlay's own node, whose children are the ids from
        // getVisibleVirtualViews.
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(OMExploreByTouchHelper.HOST_ID);
        assertEquals(1, host.getChildCount());
        AccessibilityNodeInfo child = provider.createAccessibilityNodeInfo(1);
        assertEquals("button 1", child.getContentDescription().toString());
        Rect bounds = new Rect();
        child.getBoundsInScreen(bounds);
        // Translating bounds into screen coordinates keeps their size, so the width stays the 100
        // set by OneButton.
        assertEquals(100, bounds.width());
        // OneButton never adds this action, so the helper adds accessibility focus to each virtual
        // node itself.
        assertTrue(child.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS));
    }
}
