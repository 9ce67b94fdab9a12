/*
 * Stand-in for a browser's custom tabs service: it accepts every request and keeps the session
 * callback that it is handed, through which the browser reports navigation events. Not part of the
 * runtime; a caller hands it to bindService for the browser's package.
 */
package com.jalsator.runtime.host;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.List;

public class CustomTabsBrowser extends ICustomTabsService.Stub {
    /** The callback of the last session opened. */
    public volatile ICustomTabsCallback session;

    public boolean warmup(long flags) { return true; }
    /**
     * Keeps only the last callback, overwriting earlier sessions', whereas a browser keeps each
     * session apart.
     */
    public boolean newSession(ICustomTabsCallback callback) { session = callback; return true; }
    public boolean mayLaunchUrl(ICustomTabsCallback c, Uri url, Bundle extras, List<Bundle> others) { return true; }
    public Bundle extraCommand(String command, Bundle args) { return null; }
    public boolean updateVisuals(ICustomTabsCallback c, Bundle bundle) { return true; }
    public boolean requestPostMessageChannel(ICustomTabsCallback c, Uri origin) { return true; }
    public int postMessage(ICustomTabsCallback c, String message, Bundle extras) { return 0; }
    public boolean validateRelationship(ICustomTabsCallback c, int relation, Uri origin, Bundle extras) { return true; }
}
