/*
 * Checks that OMSurfaceTextureListener forwards each new SurfaceTexture frame as
 * nativeOnFrameAvailable(ptr), only between startListening and stopListening and only once a
 * native pointer is set. A frame is produced by calling SurfaceTexture's private static
 * postEventFromNative with a weak reference to the texture. Host.idle then runs the resulting
 * event on the main looper, where the listener receives it. Results are read from Host's record of
 * native calls, emptied in launch.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;

/** Job 37: frames of a SurfaceTexture reported to the native runtime. */
@RunWith(RobolectricTestRunner.class)
public class OMSurfaceTextureListenerTest {
    @Before
    public void launch() {
        Host.launch();
        Host.clearNativeCalls();
    }

    /** The producer's part: a new frame arrives, as the graphics driver reports it. */
    private static void frame(SurfaceTexture texture) throws Exception {
        // Reached by reflection because it is private; it is static, hence the null receiver, and
        // it takes the texture through a WeakReference.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(texture));
        // The frame event is only delivered when the main looper runs, so every frame is followed
        // by an idle.
        Host.idle();
    }

    private static void setNativePtr(OMSurfaceTextureListener listener, long ptr) throws Exception {
        // The same private setter the native runtime uses to attach its pointer, called here by
        // reflection.
        Method setNativePtr = OMSurfaceTextureListener.class.getDeclaredMethod("setNativePtr", long.class);
        setNativePtr.setAccessible(true);
        setNativePtr.invoke(listener, ptr);
    }

    @Test
    public void framesReachNativeWhileListening() throws Exception {
        SurfaceTexture texture = new SurfaceTexture(1);
        OMSurfaceTextureListener listener = new OMSurfaceTextureListener(texture);
        setNativePtr(listener, 37);
        listener.startListening();
        frame(texture);
        frame(texture);
        // One call per frame, each carrying the pointer 37 that was set above.
        assertEquals(asList("OMSurfaceTextureListener.nativeOnFrameAvailable(37)",
            "OMSurfaceTextureListener.nativeOnFrameAvailable(37)"), Host.nativeCalls());
        listener.stopListening();
        frame(texture);
        // After stopListening, the third frame adds nothing and the record stays at two calls.
        assertEquals(2, Host.nativeCalls().size());
    }

    @Test
    public void framesBeforeThePointerAreDropped() throws Exception {
        SurfaceTexture texture = new SurfaceTexture(1);
        OMSurfaceTextureListener listener = new OMSurfaceTextureListener(texture);
        // No pointer has been set, so the frame leads to no native call at all.
        listener.startListening();
        frame(texture);
        assertEquals(Collections.emptyList(), Host.nativeCalls());
    }
}
