package com.jalsator.runtime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Forwards proxy invocations to native code. Methods registered with an id are dispatched
 * by that id, all others are passed on as Method objects.
 */
public class OMNativeInvocationHandler implements InvocationHandler {
  private long mNativePtr = 0;
    // This maps method to a unique id for the method
    private HashMap<Method, Integer> mKnownMethods = new HashMap<Method, Integer>();

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public void addKnownMethod(Method method, int id) {
        mKnownMethods.put(method, id);
    }

    /**
     * Registered methods go to native by int id, all others by Method. The returned object must
     * fit the proxied method's return type, otherwise the proxy call throws.
     */
    public Object invoke(Object proxy, Method method, Object[] args) {
        Integer id = mKnownMethods.get(method);
        if (id == null) {
            return nativeUnknownInvoke(mNativePtr, proxy, method, args);
        } else {
            return nativeKnownInvoke(mNativePtr, proxy, id, args);
        }
  }

    /**
     * Lists every public interface method, including inherited ones, that has no id. A method
     * reachable through several given interfaces can appear more than once.
     */
    public Method[] remainingMethods(Class[] interfaces) {
        ArrayList<Method> remaining = new ArrayList<Method>();
        for (Class theInterface : interfaces) {
            for (Method method : theInterface.getMethods()) {
                if (!mKnownMethods.containsKey(method)) {
                    remaining.add(method);
                }
            }
        }
        return remaining.toArray(new Method[remaining.size()]);
    }

    public native Object nativeKnownInvoke(long nativePtr, Object proxy, int id, Object[] args);
  public native Object nativeUnknownInvoke(long nativePtr, Object proxy, Method method, Object[] args);
}
