/*
 * Checks OMNativeInvocationHandler, the InvocationHandler behind proxies whose interface methods
 * the native runtime implements. A method registered with addKnownMethod is forwarded as
 * nativeKnownInvoke with its numeric id. Any other proxied method goes to nativeUnknownInvoke with
 * its Method object, and Host records both kinds. remainingMethods lists the methods of the given
 * interfaces that were not registered as known.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Job 36: interfaces that the native runtime implements through proxies. */
@RunWith(RobolectricTestRunner.class)
public class OMNativeInvocationHandlerTest {
    private OMActivity mActivity;

    @Before
    public void launch() {
        mActivity = Host.launch().get();
        Host.clearNativeCalls();
    }

    @Test
    public void knownMethodsGoByIdAndOthersByMethod() throws Exception {
        OMNativeInvocationHandler handler = new OMNativeInvocationHandler();
        handler.setNativePtr(36);
        // Only run is registered, under id 5, so onClick and onLongClick stay unknown and reach
        // native code with their Method.
        handler.addKnownMethod(Runnable.class.getMethod("run"), 5);
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { Runnable.class, View.OnClickListener.class, View.OnLongClickListener.class }, handler);
        ((Runnable) proxy).run();
        ((View.OnClickListener) proxy).onClick(null);
        // The stand-in answers a primitive return type with its default.
        assertFalse(((View.OnLongClickListener) proxy).onLongClick(null));
        List<String> calls = new ArrayList<>();
        for (String call : Host.nativeCalls()) {
            calls.add(call.replaceAll("\\$Proxy\\d+", "Proxy"));
        }
        // A call with no arguments is recorded with null rather than an empty array, while each
        // unknown call shows its single null argument.
        assertEquals(asList(
            "OMNativeInvocationHandler.nativeKnownInvoke(36, Proxy, 5, null)",
            "OMNativeInvocationHandler.nativeUnknownInvoke(36, Proxy, Method, [null])",
            "OMNativeInvocationHandler.nativeUnknownInvoke(36, Proxy, Method, [null])"), calls);
        // Runnable.run is registered, so onClick is the only method left from the two interfaces
        // given.
        Method[] remaining = handler.remainingMethods(new Class<?>[] { Runnable.class, View.OnClickListener.class });
        assertEquals(asList(View.OnClickListener.class.getMethod("onClick", View.class)), asList(remaining));
    }

    /** A sub-interface brings its parent's methods; an interface given twice lists its methods twice. */
    interface Tap extends View.OnClickListener {
        void onTap();
    }

    @Test
    public void remainingMethodsIncludeInheritedOnes() throws Exception {
        OMNativeInvocationHandler handler = new OMNativeInvocationHandler();
        handler.addKnownMethod(Tap.class.getMethod("onTap"), 1);
        // onTap is known and so left out, which leaves onClick from both Tap and the repeated
        // View.OnClickListener.
        List<Method> remaining = asList(handler.remainingMethods(new Class<?>[] { Tap.class, View.OnClickListener.class }));
        Method onClick = View.OnClickListener.class.getMethod("onClick", View.class);
        assertEquals(asList(onClick, onClick), remaining);
    }
}
