package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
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
    private static final int PREPARE = 1;
    private static final int CONTENT_RECT = 2;
    private static final int ITEM_CLICKED = 3;

    private OMActivity mActivity;

    /**
     * The native runtime's side of the controller: the stand-in logs each call and answers null,
     * which a proxied boolean method cannot return, so this answers as the runtime does: the
     * target rectangle, three items, and true.
     */
    static class MenuRuntime extends OMNativeInvocationHandler {
        final Rect mTarget = new Rect(100, 300, 300, 340);

        @Override
        public Object nativeKnownInvoke(long nativePtr, Object proxy, int id, Object[] args) {
            super.nativeKnownInvoke(nativePtr, proxy, id, args);
            if (id == CONTENT_RECT) {
                ((Rect) args[0]).set(mTarget);
                return null;
            }
            if (id == PREPARE) {
                OMMenuController.Menu menu = (OMMenuController.Menu) args[0];
                menu.clear();
                menu.add(11, "Cut");
                menu.add(12, "Copy");
                menu.add(13, "Paste");
            }
            return Boolean.TRUE;
        }
    }

    private MenuRuntime mRuntime;
    private OMMenuController mController;

    @Before
    public void launch() throws Exception {
        mActivity = Host.launch().get();
        mRuntime = new MenuRuntime();
        mRuntime.setNativePtr(30);
        mRuntime.addKnownMethod(OMMenuController.class.getMethod("onPrepare", OMMenuController.Menu.class), PREPARE);
        mRuntime.addKnownMethod(OMMenuController.class.getMethod("onGetContentRect", Rect.class), CONTENT_RECT);
        mRuntime.addKnownMethod(OMMenuController.class.getMethod("onItemClicked", int.class), ITEM_CLICKED);
        mController = (OMMenuController) Proxy.newProxyInstance(OMMenuController.class.getClassLoader(),
            new Class<?>[] { OMMenuController.class }, mRuntime);
        Host.clearNativeCalls();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = OMMenuControllerPopupWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The stand-in's lines, with the proxy's generated class name left out. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (String call : Host.nativeCalls()) {
            calls.add(call.replaceAll("\\$Proxy\\d+", "Proxy").replaceAll("\\$\\d+@[0-9a-f]+", ""));
        }
        return calls;
    }

    @Test
    public void popupShowsTheControllersItemsAndReportsAClick() throws Exception {
        OMMenuControllerPopupWindow menu =
            new OMMenuControllerPopupWindow(mActivity, OMApplication.getRuntimeContext(), mController);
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
        assertEquals(asList("Cut", "Copy", "Paste"), titles);

        Host.idle();
        Host.clearNativeCalls();
        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(asList("OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 3, [12])"), calls());

        menu.finish(false);
        Host.idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void actionModeCallbackFillsTheMenuAndReportsClicks() {
        ActionMode.Callback callback = new OMActionModeMenuControllerAdapter(mController).getCallbackHandler();
        View anchor = mActivity.findViewById(android.R.id.content);
        ActionMode mode = anchor.startActionMode(callback, ActionMode.TYPE_FLOATING);
        Host.idle();
        Menu menu = mode.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Copy", menu.getItem(1).getTitle().toString());
        assertEquals(12, menu.getItem(1).getItemId());
        Rect rect = new Rect();
        ((ActionMode.Callback2) callback).onGetContentRect(mode, anchor, rect);
        assertEquals(mRuntime.mTarget, rect);
        Host.clearNativeCalls();
        assertTrue(callback.onActionItemClicked(mode, menu.getItem(2)));
        assertEquals(asList("OMNativeInvocationHandler.nativeKnownInvoke(30, Proxy, 3, [13])"), calls());
    }

    @Test
    public void panelGoesAboveTheTargetOrBelowItWhenTheTopIsTooClose() throws Exception {
        OMMenuControllerPopupWindow menu =
            new OMMenuControllerPopupWindow(mActivity, OMApplication.getRuntimeContext(), mController);
        int margin = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
        menu.show(true);
        View panel = (View) field(menu, "mLinearLayout");
        PopupWindow popup = (PopupWindow) field(menu, "mPopupWindow");
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(200 - panel.getMeasuredWidth() / 2, at.x);
        assertEquals(300 - panel.getMeasuredHeight() - margin, at.y);
        menu.finish(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(popup.isShowing());

        Rect frame = new Rect();
        mActivity.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(frame);
        mRuntime.mTarget.set(100, frame.top, 300, frame.top + 40);
        menu.show(false);
        at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(frame.top + 40 + margin, at.y);
    }
}
