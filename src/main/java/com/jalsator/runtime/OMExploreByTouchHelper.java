/*
 * Exposes the items that a native Delegate reports as accessibility children of one host view. The
 * host's node lists the delegate's visible ids, and each child node or event is built here, filled
 * in by the delegate, then stamped with the host as parent and source. Hover events track one
 * hovered id and send enter and exit events; focus actions keep one accessibility-focused id and
 * announce each change. Both ids live in this object, with INVALID_ID meaning none, and every
 * event reaches services through the host's parent.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents the virtual views that a {@link Delegate} describes to accessibility services, as
 * children of the host view. Hover events are turned into hover enter/exit events for the
 * virtual view under the pointer while accessibility and touch exploration are on.
 */
public class OMExploreByTouchHelper extends View.AccessibilityDelegate {
    /** Id for no virtual view. */
    public static final int INVALID_ID = Integer.MIN_VALUE;
    /** Id of the host view itself. */
    public static final int HOST_ID = View.NO_ID;

    /**
     * Describes the virtual views. The native runtime implements it.
     */
    public interface Delegate {
        /** @return the id of the virtual view at (x, y) in host coordinates, or INVALID_ID. */
        int getVirtualViewAt(float x, float y);

        /** Adds the ids of the visible virtual views, in order, to virtualViewIds. */
        void getVisibleVirtualViews(List<Integer> virtualViewIds);

        /** Fills in the event (at least its text or content description) for a virtual view. */
        void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event);

        /** Fills in the node (at least its text or content description and bounds in parent). */
        void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfo node);

        /** Performs an action on a virtual view. @return true if the action was performed. */
        boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments);
    }

    private final View mHost;
    private final Delegate mDelegate;
    private final AccessibilityManager mManager;

    private AccessibilityNodeProvider mNodeProvider;

    /**
     * Virtual view under the last hover, or INVALID_ID; updateHoveredVirtualView compares against
     * it so that only changes send events.
     */
    private int mHoveredVirtualViewId = INVALID_ID;
    /**
     * Virtual view holding accessibility focus, or INVALID_ID; at most one view is focused,
     * because focusing another first clears this one.
     */
    private int mFocusedVirtualViewId = INVALID_ID;

    public OMExploreByTouchHelper(View host, Delegate delegate) {
        mHost = host;
        mDelegate = delegate;
        mManager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Sends hover enter/exit events for the virtual view under a hover event.
     *
     * @return true if the event was handled.
     */
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Without touch exploration, returning false leaves the hover to the host's normal
        // handling.
        if (!mManager.isEnabled() || !mManager.isTouchExplorationEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                // Coordinates are relative to the host, as the delegate expects.
                int virtualViewId = mDelegate.getVirtualViewAt(event.getX(), event.getY());
                updateHoveredVirtualView(virtualViewId);
                // The event is claimed only while a virtual view is under the pointer; over empty
                // space the id becomes INVALID_ID, which still sends an exit for the previously
                // hovered view.
                return virtualViewId != INVALID_ID;
            case MotionEvent.ACTION_HOVER_EXIT:
                // An exit with nothing hovered is not claimed.
                if (mHoveredVirtualViewId != INVALID_ID) {
                    updateHoveredVirtualView(INVALID_ID);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void updateHoveredVirtualView(int virtualViewId) {
        // Repeated moves over the same view send nothing.
        if (mHoveredVirtualViewId == virtualViewId) {
            return;
        }

        int previousVirtualViewId = mHoveredVirtualViewId;
        mHoveredVirtualViewId = virtualViewId;

        // Enter the new view before leaving the old one, as the platform does.
        sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        // Moving from 3 to 5 sends enter for 5, then exit for 3; from INVALID_ID to 5, the exit is
        // dropped by sendEventForVirtualView; from 5 to INVALID_ID, only the exit goes out.
        sendEventForVirtualView(previousVirtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
    }

    private boolean sendEventForVirtualView(int virtualViewId, int eventType) {
        // INVALID_ID stands for no view, so calls for it do nothing, and no event is built while
        // accessibility is off.
        if (virtualViewId == INVALID_ID || !mManager.isEnabled()) {
            return false;
        }

        ViewParent parent = mHost.getParent();
        // A host that is not attached has no parent and cannot send.
        if (parent == null) {
            return false;
        }

        // The parent chain carries the event upward, as it does for events the host sends itself.
        return parent.requestSendAccessibilityEvent(mHost, createEvent(virtualViewId, eventType));
    }

    private AccessibilityEvent createEvent(int virtualViewId, int eventType) {
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        // HOST_ID events describe the host, so the host fills them in as its own.
        if (virtualViewId == HOST_ID) {
            mHost.onInitializeAccessibilityEvent(event);
            return event;
        }

        event.setEnabled(true);
        // Defaults are set before the delegate runs so that it may override them; package and
        // source are set after it, so they always name the host.
        event.setClassName(mHost.getClass().getName());
        mDelegate.onPopulateEventForVirtualView(virtualViewId, event);
        event.setPackageName(mHost.getContext().getPackageName());
        // The (host, id) source pair lets a service ask the node provider for this virtual view's
        // node.
        event.setSource(mHost, virtualViewId);
        return event;
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        // The provider is created once and returned on every call, and it works on mHost rather
        // than on the host argument.
        if (mNodeProvider == null) {
            mNodeProvider = new AccessibilityNodeProvider() {
                @Override
                public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
                    if (virtualViewId == HOST_ID) {
                        return createNodeForHost();
                    }
                    return createNodeForVirtualView(virtualViewId);
                }

                @Override
                public boolean performAction(int virtualViewId, int action, Bundle arguments) {
                    if (virtualViewId == HOST_ID) {
                        // Actions on the host node go to the host's own handling.
                        return mHost.performAccessibilityAction(action, arguments);
                    }
                    return performActionForVirtualView(virtualViewId, action, arguments);
                }
            };
        }
        return mNodeProvider;
    }

    private AccessibilityNodeInfo createNodeForHost() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(mHost);
        mHost.onInitializeAccessibilityNodeInfo(node);

        List<Integer> virtualViewIds = new ArrayList<Integer>();
        // The delegate is asked for the list each time a host node is built, so the children
        // reflect the current visible set, in the delegate's order.
        mDelegate.getVisibleVirtualViews(virtualViewIds);
        for (Integer virtualViewId : virtualViewIds) {
            node.addChild(mHost, virtualViewId);
        }
        return node;
    }

    private AccessibilityNodeInfo createNodeForVirtualView(int virtualViewId) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // Enabled and class name are defaults the delegate may overwrite; package, parent and
        // source are set after it, so they always point at the host.
        node.setEnabled(true);
        node.setClassName(mHost.getClass().getName());
        mDelegate.onPopulateNodeForVirtualView(virtualViewId, node);

        node.setPackageName(mHost.getContext().getPackageName());
        node.setParent(mHost);
        node.setSource(mHost, virtualViewId);

        // The node's focus state and the action it offers follow mFocusedVirtualViewId, so a
        // service sees ACTION_CLEAR_ACCESSIBILITY_FOCUS only on the focused view and
        // ACTION_ACCESSIBILITY_FOCUS on the others.
        if (mFocusedVirtualViewId == virtualViewId) {
            node.setAccessibilityFocused(true);
            node.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
        } else {
            node.setAccessibilityFocused(false);
            node.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        }

        // The delegate gives bounds in the host; services read bounds on the screen.
        Rect bounds = new Rect();
        // These are the bounds the delegate set in host coordinates. Example: bounds (10, 20, 50,
        // 60), with the host on screen at (100, 200), give screen bounds (110, 220, 150, 260).
        node.getBoundsInParent(bounds);
        int[] location = new int[2];
        mHost.getLocationOnScreen(location);
        bounds.offset(location[0], location[1]);
        node.setBoundsInScreen(bounds);
        return node;
    }

    private boolean performActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        switch (action) {
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Focus is refused when touch exploration is off or the view already has focus,
                // which also keeps the clear-then-set below from repeating.
                if (!mManager.isEnabled() || !mManager.isTouchExplorationEnabled()
                        || mFocusedVirtualViewId == virtualViewId) {
                    return false;
                }
                if (mFocusedVirtualViewId != INVALID_ID) {
                    // The old focus is cleared first, so its focus-cleared event goes out before
                    // the new focused event.
                    performActionForVirtualView(mFocusedVirtualViewId,
                            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                }
                mFocusedVirtualViewId = virtualViewId;
                // The host is invalidated so that it redraws with the changed focus state.
                mHost.invalidate();
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                // Only the focused view can lose focus; a clear for any other id is not performed.
                if (mFocusedVirtualViewId != virtualViewId) {
                    return false;
                }
                mFocusedVirtualViewId = INVALID_ID;
                mHost.invalidate();
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            default:
                // All other actions are the delegate's to perform and report.
                return mDelegate.onPerformActionForVirtualView(virtualViewId, action, arguments);
        }
    }
}
