/*
 * Tests that input reaching the activity is forwarded to the native runtime. Touches, keys and
 * game-controller motion arrive at OMInputHandler natives, OMInputDeviceListener reports added
 * devices until discovery stops, and text committed through the soft keyboard's InputConnection
 * reaches OMCustomView. Assertions search Host's log of native calls by prefix and print the whole
 * log on failure. Device additions are injected by invoking the platform's internal listener
 * dispatch reflectively, then idling so the posted message is delivered.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

import java.lang.reflect.Method;
import java.util.List;

/** Jobs 3 and 4: input and the soft keyboard's InputConnection. */
@RunWith(RobolectricTestRunner.class)
public class OMActivityInputJobsTest {

    /**
     * Reports whether any call starts with the prefix; it checks neither the order nor the count.
     */
    private static boolean called(String prefix) {
        for (String call : Host.nativeCalls()) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first in pre-order, checking the view itself before its children, and returns
     * the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void touchKeyAndControllerEventsReachNative() {
        OMActivity activity = Host.launch().get();
        // A joystick-only device with id 11. It is attached to the stick event so the handler can
        // inspect its sources.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(11).setName("pad")
            .setSources(InputDevice.SOURCE_JOYSTICK).build();
        // Clears the calls made by launch, so only the three dispatches below are logged.
        Host.clearNativeCalls();

        long now = SystemClock.uptimeMillis();
        // The touch is dispatched straight to the surface view, which is found by searching the
        // decor view.
        OMSurfaceView surface = find(activity.getWindow().getDecorView(), OMSurfaceView.class);
        MotionEvent stick = stickEvent(now, 11, 0.5f);
        shadowOf(stick).setDevice(pad);
        activity.dispatchGenericMotionEvent(stick);
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        // Each prefix fixes the leading recorded arguments; the later arguments vary with timing
        // and coordinates.
        assertTrue(Host.nativeCalls().toString(), called("OMInputHandler.nativeDispatchMotionEvent(0, 0, 0,"));
        assertTrue(Host.nativeCalls().toString(),
            called("OMInputHandler.nativeDispatchKeyEvent(0, 0, 0, " + KeyEvent.KEYCODE_A + ","));
        assertTrue(Host.nativeCalls().toString(), called("OMInputHandler.nativeDispatchGameControllerEvent("));
        // The controller call carries device id 11 and the stick's x value of 0.5 from stickEvent.
        assertTrue(Host.nativeCalls().toString(), Host.nativeCalls().toString().contains(", 11, 0.5, "));

        // A controller reporting joystick and gamepad bits together is a controller too.
        Host.clearNativeCalls();
        // The same event is reused with both source bits set, and it must still be routed as
        // controller input.
        stick.setSource(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD);
        activity.dispatchGenericMotionEvent(stick);
        assertTrue(Host.nativeCalls().toString(), called("OMInputHandler.nativeDispatchGameControllerEvent("));
    }

    private static MotionEvent stickEvent(long now, int deviceId, float x) {
        // There is one pointer with id 0, and only AXIS_X is set, so every other axis reads 0.
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        properties[0].id = 0;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        // After the coordinates come meta state 0, button state 0, x and y precision 1f, the
        // device id, edge flags 0, a joystick source and flags 0.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f,
            deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void deviceDiscoveryForwardsUntilStopped() throws Exception {
        OMActivity activity = Host.launch().get();
        shadowOf(activity.getSystemService(InputManager.class))
            .addInputDevice(InputDeviceBuilder.newBuilder().setId(6).setName("pad").build());
        OMInputDeviceListener listener = new OMInputDeviceListener(activity);
        // A distinct pointer lets forPointer separate this listener's calls from any others in the
        // log.
        listener.setNativePtr(4242);
        Host.clearNativeCalls();
        listener.startDeviceDiscovery();
        // A device connected before discovery is reported when discovery starts.
        assertTrue(forPointer(4242), forPointer(4242).contains("nativeOnInputDeviceAdded(4242, 6)"));
        Host.clearNativeCalls();

        reportDeviceAdded(7);
        // After discovery starts, an added device is reported exactly once, with the listener's
        // pointer first.
        assertEquals("[OMInputDeviceListener.nativeOnInputDeviceAdded(4242, 7)]", forPointer(4242));

        listener.stopDeviceDiscovery();
        Host.clearNativeCalls();
        reportDeviceAdded(8);
        // Once discovery has stopped, an added device produces no call for this pointer.
        assertEquals("[]", forPointer(4242));
    }

    /** The platform telling every registered device listener that a device was added. */
    private static void reportDeviceAdded(int deviceId) throws Exception {
        // The class and method are reached by reflection because the test calls into platform
        // internals that are not exposed as public API.
        Class<?> global = Class.forName("android.hardware.input.InputManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Method send = global.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", int.class, int.class);
        send.setAccessible(true);
        send.invoke(instance, 1 /* MSG_DEVICE_ADDED */, deviceId);
        // The dispatch posts messages, so the main looper must run before the log is read.
        Host.idle();
    }

    private static String forPointer(long nativePtr) {
        List<String> calls = Host.nativeCalls();
        // Keeps only calls whose first argument is the pointer, for example "(4242, 7)".
        calls.removeIf(call -> !call.contains("(" + nativePtr + ","));
        return calls.toString();
    }

    @Test
    public void softKeyboardCommitTextReachesNative() {
        Host.launch();
        OMCustomView customView = OMActivityLifecycleHandler.getCustomView();
        // After the idle, the editor appears as the custom view's first child.
        customView.showSoftInput(EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, 0, 0);
        Host.idle();
        View editor = customView.getChildAt(0);
        Host.clearNativeCalls();

        // A fresh EditorInfo is enough to obtain the connection; committing "hello" with cursor
        // position 1 is recorded with both arguments.
        InputConnection connection = editor.onCreateInputConnection(new EditorInfo());
        connection.commitText("hello", 1);

        assertTrue(Host.nativeCalls().toString(),
            Host.nativeCalls().contains("OMCustomView.nativeOnInputConnectionCommitText(hello, 1)"));
    }
}
