/*
 * Exercises OMPopupWindow the way the native runtime drives it. Each window is built from a 2x2
 * pixel array and a screen frame, then given a native pointer through reflection. It is then
 * shown, moved, resized, faded and hidden, with Host.idle running the main looper so that posted
 * window changes take effect. Frames are read back from the root view's WindowManager.LayoutParams
 * and pixels from the ImageView's BitmapDrawable. Touches are read from the strings that
 * Host.nativeCalls recorded, so each test relies on launch having started Host and emptied that
 * record first.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

/** Job 29: the native runtime's bitmap window. */
@RunWith(RobolectricTestRunner.class)
public class OMPopupWindowTest {
    /** 2x2 pixels, 4 bytes each: red, green, blue, and a half-transparent 0x102030. */
    private static final byte[] PIXELS = {
        (byte) 0xff, 0, 0, (byte) 0xff, 0, (byte) 0xff, 0, (byte) 0xff,
        0, 0, (byte) 0xff, (byte) 0xff, 0x10, 0x20, 0x30, (byte) 0x80 };

    @Before
    public void launch() {
        // Host is started before any window exists, and the record is cleared afterwards so that
        // it holds only calls made by the test itself.
        Host.launch();
        Host.clearNativeCalls();
    }

    /** Built as the native runtime does: the constructor, then the private setNativePtr. */
    private static OMPopupWindow create(boolean bgr) throws Exception {
        // After the pixels come width 2, height 2 and the bgr flag, then the frame x 10, y 20,
        // width 100, height 50, which frame() later reads back as "10,20 100x50".
        OMPopupWindow window = new OMPopupWindow(PIXELS, 2, 2, bgr, 10, 20, 100, 50);
        Method setNativePtr = OMPopupWindow.class.getDeclaredMethod("setNativePtr", long.class);
        setNativePtr.setAccessible(true);
        // This pointer comes back as the first argument of every nativeOnTouchEvent call the tests
        // compare, as in "nativeOnTouchEvent(29, ...)".
        setNativePtr.invoke(window, 29L);
        return window;
    }

    private static String frame(OMPopupWindow window) {
        // The frame is taken from the root view that the content view sits under, whose params are
        // the window manager's LayoutParams.
        WindowManager.LayoutParams p =
            (WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams();
        // Formats the frame as "x,y WxH", so the frame from create gives "10,20 100x50".
        return p.x + "," + p.y + " " + p.width + "x" + p.height;
    }

    private static ImageView image(OMPopupWindow window) {
        return (ImageView) window.getContentView();
    }

    @Test
    public void bitmapWindowShowsMovesResizesFadesHidesAndReportsTouches() throws Exception {
        OMPopupWindow window = create(false);
        window.setWindowVisible(true);
        // Showing takes effect through the main looper, so isShowing and the frame are checked
        // only after Host.idle has run it.
        Host.idle();
        assertTrue(window.isShowing());
        assertEquals("10,20 100x50", frame(window));
        Bitmap bitmap = ((BitmapDrawable) image(window).getDrawable()).getBitmap();
        // getPixel takes x then y, with rows of two pixels: (0,0) is the first four bytes and
        // (0,1) the third pixel. The bytes are read in red, green, blue, alpha order into ARGB
        // ints, so red becomes 0xffff0000.
        assertEquals(0xffff0000, bitmap.getPixel(0, 0));
        assertEquals(0xff0000ff, bitmap.getPixel(0, 1));
        assertEquals(0x80102030, bitmap.getPixel(1, 1));

        window.setWindowPosition(30, 40);
        window.setWindowSize(60, 70);
        Host.idle();
        assertEquals("30,40 60x70", frame(window));

        // Fades to 0.5 over 0.25 seconds; idling the looper for 300 ms lets the fade finish, and
        // 0.5 of 255 is 127.5, which reads back as 127.
        window.setWindowAlphaWithDuration(0.5f, 0.25f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(127, image(window).getImageAlpha());

        int[] origin = new int[2];
        image(window).getLocationOnScreen(origin);
        // The event time of 1500 ms is reported as 1.5 seconds. The view coordinates (5, 6) are
        // reported shifted by the view's screen origin, after action 0 (down) and pointer id 0.
        MotionEvent down = MotionEvent.obtain(0, 1500, MotionEvent.ACTION_DOWN, 5, 6, 0);
        image(window).dispatchTouchEvent(down);
        assertEquals(asList("OMPopupWindow.nativeOnTouchEvent(29, 0, 0, " + (5 + origin[0]) + ", "
            + (6 + origin[1]) + ", 1.5)"), Host.nativeCalls());

        // Hiding is also applied through the looper, hence another idle before the check.
        window.setWindowVisible(false);
        Host.idle();
        assertFalse(window.isShowing());
    }

    @Test
    public void secondPointerIsReportedAsDownAndUpAndMovesInRawScreenCoordinates() throws Exception {
        OMPopupWindow window = create(false);
        window.setWindowVisible(true);
        Host.idle();
        int[] origin = new int[2];
        image(window).getLocationOnScreen(origin);
        // Two pointers: the first keeps id 0 at (0, 0), and the second gets id 3 at view position
        // (7, 8).
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 3;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[1].x = 7;
        at[1].y = 8;
        // Puts index 1 into the action's pointer-index bits, so the down and up below concern the
        // second pointer, id 3, not the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The pointer down is reported as a plain down, action 0, for id 3 at its screen position,
        // with 2000 ms reported as 2 seconds; the pointer up that follows becomes action 1.
        window.onWindowReceivedTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_POINTER_DOWN | second,
            2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        window.onWindowReceivedTouchEvent(MotionEvent.obtain(0, 2250, MotionEvent.ACTION_POINTER_UP | second,
            2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Created at raw (300, 400), then shifted by (-100, -200) to view position (200, 200). The
        // expected call carries 300, 400, showing that moves use the raw screen coordinates, not
        // the view position plus the origin.
        MotionEvent move = MotionEvent.obtain(0, 2500, MotionEvent.ACTION_MOVE, 300, 400, 0);
        move.offsetLocation(-100, -200);
        window.onWindowReceivedTouchEvent(move);
        // The second pointer's screen position: view coordinates (7, 8) plus the image's on-screen
        // origin.
        String at78 = (7 + origin[0]) + ", " + (8 + origin[1]);
        assertEquals(asList(
            "OMPopupWindow.nativeOnTouchEvent(29, 0, 3, " + at78 + ", 2)",
            "OMPopupWindow.nativeOnTouchEvent(29, 1, 3, " + at78 + ", 2.25)",
            "OMPopupWindow.nativeOnTouchEvent(29, 2, 0, 300, 400, 2.5)"), Host.nativeCalls());
    }

    @Test
    public void bgrPixelsSwapRedAndBlueAndVisibilityChangesOnlyOnce() throws Exception {
        // With bgr set, red and blue trade places, so the first four bytes, read as red otherwise,
        // read here as blue 0xff0000ff.
        OMPopupWindow window = create(true);
        assertEquals(0xff0000ff, ((BitmapDrawable) image(window).getDrawable()).getBitmap().getPixel(0, 0));
        // The toggle already asks for visible, so the following setWindowVisible(true) changes
        // nothing; after idle, the window is showing with the last frame set, "1,2 3x4".
        window.toggleWindowVisible();
        window.setWindowVisible(true);
        window.setWindowFrame(1, 2, 3, 4);
        Host.idle();
        assertTrue(window.isShowing());
        assertEquals("1,2 3x4", frame(window));
        // The toggle hides the window and destroyWindow follows; after idle it is no longer
        // showing.
        window.toggleWindowVisible();
        window.destroyWindow();
        Host.idle();
        assertFalse(window.isShowing());
    }
}
