/*
 * Sets the launcher icon badge number through ShortcutBadger using the application context.
 */
package com.jalsator.runtime;

import me.leolin.shortcutbadger.ShortcutBadger;

public class OMBadgeManager {

    public static void setBadgeCount(int count) {
        ShortcutBadger.applyCount(OMApplication.getApplicationContext(), count);
    }
}
