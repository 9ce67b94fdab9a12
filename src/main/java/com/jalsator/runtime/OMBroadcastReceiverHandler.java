/*
 * Base for handlers that process broadcasts routed by action through OMBroadcastReceiverRegistry;
 * an instance registers itself per action string, and unregistering removes it only if it is still
 * the handler for that action.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class OMBroadcastReceiverHandler {

    public abstract void onReceive(BroadcastReceiver broadcastReceiver,
            Context broadcastReceiverContext, Intent intent);

    public void registerInstance(String action) {
        OMBroadcastReceiverRegistry.registerInstance(action, this);
    }

    public void unregisterInstance(String action) {
        OMBroadcastReceiverRegistry.unregisterInstance(action, this);
    }
}
