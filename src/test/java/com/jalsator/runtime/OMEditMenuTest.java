/*
 * Checks the two edit-menu paths over one OMMenuController. OMMenuControllerPopupWindow draws its
 * own popup of buttons and places it from the controller's content rectangle.
 * OMActionModeMenuControllerAdapter drives an Android floating ActionMode instead. Setup builds
 * the controller as a Proxy over OMNativeInvocationHandler, so each controller call is recorded by
 * Host as nativeKnownInvoke with pointer 30 and the id registered for that method. The tests
 * compare these lines, in order, with what each menu should have asked. Private fields of the
 * popup window are read by reflection to reach its PopupWindow, its button row and its Menu.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 30: the edit menu, with an OMMenuController that the native runtime implements. */
@RunWith(RobolectricTestRunner.class)
public class OMEditMenuTest {
    /**
     * Ids under which the three controller methods are registered. Each appears as the third
     * argument of a recorded nativeKnownInvoke, so in the expected lists 1 means onPrepare, 2
     * onGetContentRect and 3 onItemClicked.
     */
    private static final int PREPARE = 1;
    private static final int CONTENT_RECT = 2;
    private static final int ITEM_CLICKED = 3;

    private OMActivity mActivity;
    private OMMenuController mController;

    /** The controller as the native runtime builds it: a proxy with its methods registered by id. */
    @Before
    public void launch() throws Exception {
        mActivity = Host.launch().get();
        OMNativeInvocationHandler handler = new OMNativeInvocationHandler();
        // The pointer becomes the first argument of every recorded call, which is why the expected
        // lines below read 30.
        handler.setNativePtr(30);
        handler.addKnownMethod(OMMenuController.class.getMethod("onPrepare", OMMenuController.Menu.class), PREPARE);
        handler.addKnownMethod(OMMenuController.class.getMethod("onGetContentRect", Rect.class), CONTENT_RECT);
        handler.addKnownMethod(OMMenuController.class.getMethod("onItemClicked", int.class), ITEM_CLICKED);
        mController = (OMMenuController) Proxy.newProxyInstance(OMMenuController.class.getClassLoader(),
            new Class<?>[] { OMMenuController.class }, handler);
        // Launching records native calls of its own; clearing them here leaves only the
        // controller's calls for the assertions.
        Host.clearNativeCalls();
    }

    /**
     * Always looks the name up on OMMenuControllerPopupWindow, whatever the owner's class is, and
     * throws NoSuchFieldException if that class does not declare it.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = OMMenuControllerPopupWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The stand-in's lines, with the proxy's generated class name left out. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (String call : Host.nativeCalls()) {
            // The first replace turns a generated proxy class such as $Proxy12 into Proxy. The
            // second drops an inner-class suffix with its identity hash, such as $1@1a2b, so an
            // argument printed by toString compares by class name alone.
            calls.add(call.replaceAll("\\$Proxy\\d+", "Proxy").replaceAll("\\$\\d+@[0-9a-f]+", ""));
        }
        return calls;
    }

    @Test
    public void popupShowsTheMenuItemsBelowAnEmptyTargetAndReportsAClick() throws Exception {
        OMMenuControllerPopupWindow menu =
            new OMMenuControllerPopupWindow(mActivity, OMApplication.getRuntimeContext(), mController);
        // Items stay between shows; the runtime fills them through the Menu that onPrepare hands it.
        OMMenuController.Menu items = (OMMenuController.Menu) field(menu, "mMenu");
        items.add(11, "Cut");
        items.add(12, "Copy");
        // show(false) first asks for the content rectangle (id 2), then calls onPrepare (id 1)
        // with the popup window itself as the Menu. The recorded Rect stays 0,0,0,0 because the
        // proxied onGetContentRect writes nothing into it.
        menu.show(false);
        assertEquals(asList(
            "OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 2, [Rect(0, 0 - 0, 0)])",
            "OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 1, [com.jalsator.runtime.OMMenuControllerPopupWindow])"),
            calls());
        PopupWindow popup = (PopupWindow) field(menu, "mPopupWindow");
        assertTrue(popup.isShowing());
        ViewGroup buttons = (ViewGroup) field(menu, "mLinearLayout");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            titles.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        assertEquals(asList("Cut", "Copy"), titles);
        // The empty target at the top leaves no room above it, so the panel goes below.
        int margin = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The panel is centred on the empty target's x of 0, so its left edge sits half the row's
        // measured width to the left; a 200-pixel row gives -100.
        assertEquals(-(buttons.getMeasuredWidth() / 2), at.x);
        // Below the target means the target's bottom, 0, plus the margin.
        assertEquals(margin, at.y);

        // Draining pending main-thread work first keeps earlier posts out of the calls that are
        // cleared next.
        Host.idle();
        Host.clearNativeCalls();
        buttons.getChildAt(1).performClick();
        // The click reaches the controller only once the main looper runs its pending work. It
        // arrives as onItemClicked (id 3) with 12, the id of the second item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(asList("OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 3, [12])"), calls());

        // The popup is found closed only after 200 ms of main-looper time have run.
        menu.finish(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(popup.isShowing());
    }

    @Test
    public void panelGoesBelowATargetWithLessRoomAboveThanItsHeight() throws Exception {
        // A plain controller rather than the proxy, so onGetContentRect can fill a real rectangle:
        // left 100, top 10, right 200, bottom 30.
        OMMenuController controller = new OMMenuController() {
            public boolean onItemClicked(int id) { return false; }
            public boolean onPrepare(Menu menu) { return true; }
            public void onGetContentRect(Rect rect) { rect.set(100, 10, 200, 30); }
        };
        OMMenuControllerPopupWindow menu =
            new OMMenuControllerPopupWindow(mActivity, OMApplication.getRuntimeContext(), controller);
        ((OMMenuController.Menu) field(menu, "mMenu")).add(11, "Paste");
        menu.show(false);
        PopupWindow popup = (PopupWindow) field(menu, "mPopupWindow");
        int margin = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
        // Only 10 pixels lie above the target, so the panel goes below it. y is the bottom, 30,
        // plus the margin, which gives 46 at density 2.0.
        assertEquals(30 + margin, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y);
    }

    @Test
    public void actionModeCallbackAsksTheControllerAndReportsClicks() {
        // The adapter turns the controller into an ActionMode.Callback; floating mode asks it for
        // the menu's contents and for the region to float over.
        ActionMode.Callback callback = new OMActionModeMenuControllerAdapter(mController).getCallbackHandler();
        View anchor = mActivity.findViewById(android.R.id.content);
        ActionMode mode = anchor.startActionMode(callback, ActionMode.TYPE_FLOATING);
        // Android prepares the floating menu and asks where to place it.
        Host.idle();
        // Android's part: the user taps an item of the action mode's menu.
        MenuItem paste = mode.getMenu().add(0, 13, 0, "Paste");
        // Calling the callback directly plays the tap, and the item's id 13 is passed on as the
        // onItemClicked argument.
        assertFalse("the stand-in answers false", callback.onActionItemClicked(mode, paste));
        // The order differs from the popup's. The action mode calls onPrepare (id 1) with the
        // adapter as the Menu, and only then asks for the content rectangle (id 2).
        assertEquals(asList(
            "OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 1, [com.jalsator.runtime.OMActionModeMenuControllerAdapter])",
            "OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 2, [Rect(0, 0 - 0, 0)])",
            "OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 3, [13])"), calls());
    }
}
