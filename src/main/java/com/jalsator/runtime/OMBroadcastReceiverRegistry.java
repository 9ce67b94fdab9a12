/*
 * Static map from broadcast action to the single handler that processes it, filled lazily with two
 * push-message actions that share one OMC2DMReceiveBroadcastReceiver. All reads and writes of the
 * map happen under sSync, while the chosen handler runs after the lock is released. Registering an
 * action replaces any existing handler for it, including a default.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class OMBroadcastReceiverRegistry {

    private static HashMap<String, OMBroadcastReceiverHandler> sActionHandlers;
    private static Object sSync = new Object();

    /**
     * Runs under sSync from each public method, so the map and its defaults are created once, on
     * first use.
     */
    private static void ensureDefaultHandlersPopulated() {
        if (sActionHandlers == null) {
            sActionHandlers = new HashMap<>();
            OMBroadcastReceiverHandler pushMessageReceiver = new OMC2DMReceiveBroadcastReceiver();
            sActionHandlers.put("com.google.android.c2dm.intent.RECEIVE", pushMessageReceiver);
            sActionHandlers.put("com.amazon.device.messaging.intent.RECEIVE", pushMessageReceiver);
        }
    }

    public static void registerInstance(String action, OMBroadcastReceiverHandler handler) {
        synchronized (sSync) {
            ensureDefaultHandlersPopulated();
            // put overwrites, so the last handler registered for an action wins.
            sActionHandlers.put(action, handler);
        }
    }

    public static void unregisterInstance(String action, OMBroadcastReceiverHandler handler) {
        synchronized (sSync) {
            ensureDefaultHandlersPopulated();
            // Compares by identity, so a handler removes only its own entry and not one that later
            // replaced it.
            if (sActionHandlers.get(action) == handler) {
                sActionHandlers.remove(action);
            } else {
                Log.d("jalsator", "Tried to unregister for " + action + " with wrong handler " + handler);
            }
        }
    }

    public static void onReceive(BroadcastReceiver broadcastReceiver,
            Context broadcastReceiverContext, Intent intent,
            Object[] additionalParams) {
        String action = intent.getAction();

        OMBroadcastReceiverHandler handler = null;
        synchronized (sSync) {
            ensureDefaultHandlersPopulated();
            handler = sActionHandlers.get(action);
        }
        // The handler runs outside the synchronized block, so a slow handler does not hold up
        // registration from other threads.
        if (handler == null) {
            Log.w("jalsator", "Ignoring BroadcastIntent " + action + ", because there is no registered Handler");
        } else {
            handler.onReceive(broadcastReceiver, broadcastReceiverContext, intent);
        }
    }
}
