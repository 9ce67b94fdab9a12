/*
 * Hands each broadcast to the static onReceive of OMBroadcastReceiverRegistry, which it finds by
 * name through an OMClassLoader built from the incoming context and calls by reflection. A missing
 * method or any exception from the call is only logged, so a failed dispatch ends the broadcast
 * with no further handling.
 */
package com.jalsator.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class OMBroadcastReceiver extends BroadcastReceiver {

    private static final String sHandlerClassName = "com.jalsator.runtime.OMBroadcastReceiverRegistry";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Class<?> handlerClass = new OMClassLoader(context).forName(sHandlerClassName);

        Method m = null;
        try {
            m = handlerClass.getMethod("onReceive", BroadcastReceiver.class, Context.class, Intent.class, Object[].class);
        } catch (NoSuchMethodException e) {
            Log.e("jalsator", "Couldn't find onReceive(BroadcastReceiver, Context, Intent, Object[]) in " + handlerClass);
            return;
        }
        try {
            // The target method is static, hence the null receiver; the extra-parameter array is
            // passed as null.
            m.invoke(null, this, context, intent, null);
        } catch (Exception e) {
            Log.e("jalsator", "Couldn't call onReceive(BroadcastReceiver, Context, Intent, Object[])", e);
        }
    }
}
