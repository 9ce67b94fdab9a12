/*
 * Robolectric tests that send broadcasts through the app's receivers and check which ones reach
 * native code, and with which pointer, by filtering Host's recorded native calls on a class
 * prefix. OMNativeBroadcastReceiver instances register per action in a registry where the newest
 * registration wins, while the custom receivers are registered with the context directly. Pointers
 * are set before any broadcast, since a receiver without one drops what it gets.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

/** Job 17: broadcasts routed to native through the manifest receiver, the registry and custom receivers. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastRoutingJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        Host.clearNativeCalls();
    }

    private static List<String> calls(String prefix) {
        // Filtering by prefix leaves out calls from other receivers in the same run, so each count
        // reflects one class only.
        return Host.nativeCalls().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The native runtime sets the pointer through JNI; the setter is private. */
    private static void setNativePtr(Object receiver, long ptr) throws Exception {
        // getDeclaredMethod looks only at the receiver's own class, not its superclasses;
        // setAccessible lets the private setter be called.
        Method set = receiver.getClass().getDeclaredMethod("setNativePtr", long.class);
        set.setAccessible(true);
        set.invoke(receiver, ptr);
    }

    private void mediaButton() {
        // An ordered broadcast limited to the app's package, carrying a media-play key-down event;
        // the idle lets delivery finish before the record is read.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
        Host.idle();
    }

    @Test
    public void job17_broadcastsReachNative() throws Exception {
        OMNativeBroadcastReceiver handler = new OMNativeBroadcastReceiver();
        handler.setNativePtr(17);
        // Registration is keyed by the action string, and unregisterInstance must be given the
        // same string.
        handler.registerInstance(Intent.ACTION_MEDIA_BUTTON);
        mediaButton();
        handler.unregisterInstance(Intent.ACTION_MEDIA_BUTTON);
        // This press comes after unregistering, so it must add nothing; the count of 1 below
        // proves it.
        mediaButton();
        List<String> routed = calls("OMNativeBroadcastReceiver.");
        assertEquals(1, routed.size());
        // Only the pointer and the OMBroadcastReceiver argument are fixed, since the middle
        // argument is checked only through the string's two ends.
        assertTrue(routed.get(0), routed.get(0).startsWith("OMNativeBroadcastReceiver.nativeOnReceive(17, OMBroadcastReceiver, "));
        assertTrue(routed.get(0), routed.get(0).endsWith(", Intent)"));

        OMCustomBroadcastReceiver custom = new OMCustomBroadcastReceiver();
        setNativePtr(custom, 5);
        OMCFCustomBroadcastReceiver cf = new OMCFCustomBroadcastReceiver();
        setNativePtr(cf, 6);
        // Each custom receiver has its own action, so each broadcast reaches exactly one of them.
        app.registerReceiver(custom, new IntentFilter("com.jalsator.test.CUSTOM"));
        app.registerReceiver(cf, new IntentFilter("com.jalsator.test.CF"));
        app.sendBroadcast(new Intent("com.jalsator.test.CUSTOM"));
        app.sendBroadcast(new Intent("com.jalsator.test.CF"));
        Host.idle();
        // Unregistering only after idle lets both deliveries land first and leaves no receiver
        // behind for later tests.
        app.unregisterReceiver(custom);
        app.unregisterReceiver(cf);
        List<String> custom5 = calls("OMCustomBroadcastReceiver.");
        List<String> cf6 = calls("OMCFCustomBroadcastReceiver.");
        assertEquals(1, custom5.size());
        assertEquals(1, cf6.size());
        // \w+ accepts any simple class name as the second argument; the pointer set by reflection
        // must come back first.
        assertTrue(custom5.get(0), custom5.get(0).matches("OMCustomBroadcastReceiver\\.nativeOnReceive\\(5, \\w+, Intent\\)"));
        assertTrue(cf6.get(0), cf6.get(0).matches("OMCFCustomBroadcastReceiver\\.nativeOnReceive\\(6, \\w+, Intent\\)"));
    }

    @Test
    public void registryKeepsTheLatestHandlerAndDropsWithoutNativeTarget() {
        OMNativeBroadcastReceiver first = new OMNativeBroadcastReceiver();
        first.setNativePtr(1);
        OMNativeBroadcastReceiver second = new OMNativeBroadcastReceiver();
        second.setNativePtr(2);
        first.registerInstance(Intent.ACTION_MEDIA_BUTTON);
        // second now replaces first as the handler for the media-button action.
        second.registerInstance(Intent.ACTION_MEDIA_BUTTON);
        // The replaced handler cannot remove its successor.
        first.unregisterInstance(Intent.ACTION_MEDIA_BUTTON);
        mediaButton();
        second.unregisterInstance(Intent.ACTION_MEDIA_BUTTON);

        // A handler without a native target logs and drops the broadcast.
        OMNativeBroadcastReceiver unset = new OMNativeBroadcastReceiver();
        unset.registerInstance(Intent.ACTION_MEDIA_BUTTON);
        // unset never had setNativePtr called, so this press is dropped and records nothing.
        mediaButton();
        unset.unregisterInstance(Intent.ACTION_MEDIA_BUTTON);

        List<String> routed = calls("OMNativeBroadcastReceiver.");
        // One call in total shows that first got nothing once replaced and that unset's broadcast
        // was dropped.
        assertEquals(1, routed.size());
        assertTrue(routed.get(0), routed.get(0).startsWith("OMNativeBroadcastReceiver.nativeOnReceive(2, "));
    }
}
