/*
 * Tests OMChoreographerHelper, which, once it has native pointer 32 and is started, reports every
 * vsync frame to nativeOnVSync until it is stopped. Starting requires a pointer, and starting
 * again must not create a second callback chain. The choreographer is paused so frames arrive only
 * as the main looper's clock advances. frames(n) advances n frame delays, collects the pointer-32
 * calls and clears the log.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Job 32: vsync callbacks to the native runtime. */
@RunWith(RobolectricTestRunner.class)
public class OMChoreographerHelperTest {
    @Before
    public void launch() {
        Host.launch();
        // Frames come as the main thread's clock reaches them, not ahead of it (reset after each test).
        ShadowChoreographer.setPaused(true);
        Host.clearNativeCalls();
    }

    /** The frame times handed to native for pointer 32 while the display shows the given count of frames. */
    private static List<String> frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each pass advances the clock by one frame delay, so a running helper reports exactly
            // one frame per pass.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        List<String> frames = new ArrayList<>();
        for (String call : Host.nativeCalls()) {
            if (call.startsWith("OMChoreographerHelper.nativeOnVSync(32, ")) {
                frames.add(call);
            }
        }
        Host.clearNativeCalls();
        return frames;
    }

    @Test
    public void startReportsEveryFrameUntilStop() {
        OMChoreographerHelper helper = new OMChoreographerHelper();
        helper.setNativePtr(32);
        helper.start();
        List<String> frames = frames(5);
        assertEquals(frames.toString(), 5, frames.size());
        // A set of the same size means every frame time is distinct, so no frame was reported
        // twice.
        assertEquals(frames.size(), new HashSet<>(frames).size());
        helper.stop();
        // After stop, five more frame periods produce no report.
        assertEquals(0, frames(5).size());
    }

    @Test
    public void startNeedsAPointerAndARestartBeforeTheNextFrameKeepsOneChain() {
        OMChoreographerHelper helper = new OMChoreographerHelper();
        // Without a native pointer, start throws.
        assertThrows(IllegalStateException.class, helper::start);
        helper.setNativePtr(32);
        helper.start();
        // Starting twice and then restarting, all before any frame has been delivered, must still
        // leave a single chain.
        helper.start();
        helper.stop();
        helper.start();
        List<String> frames = frames(5);
        assertEquals(5, frames.size());
        // Two chains would hand each frame time twice.
        assertEquals(frames.size(), new HashSet<>(frames).size());
        helper.stop();
        // Advances past any frame still pending after stop; the result is not checked.
        frames(5);
    }
}
