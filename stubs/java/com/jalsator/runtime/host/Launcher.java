/*
 * The launcher: starts the runtime as Android would, with the native-runtime stand-in behind it,
 * and prints what it logs. Run it with `mvn -q test -Dtest=Launcher`.
 */
package com.jalsator.runtime.host;

import com.jalsator.runtime.OMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        OMActivity activity = Host.launch().get();
        System.out.println("jalsator: " + activity.getLocalClassName() + " resumed, "
            + Host.nativeCalls().size() + " calls reached the native runtime");
    }
}
