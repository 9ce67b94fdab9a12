/*
 * Forwards every lifecycle callback of this Android service by name to the static
 * OMProcessServiceHandler.onEvent, which it reaches by reflection through OMClassLoader. The
 * reflective link is built once per process, on the first onCreate, and each call passes this
 * service, an event name and the callback's arguments.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class OMProcessService extends Service {
    static final boolean DEBUG = false;
    static final String TAG = "jalsator";

    private static OMRuntimeInvoker sInvoker;
    private static boolean sInitialized = false;

    private static class OMRuntimeInvoker {
        private static final String JALSATOR_PROCESS_SERVICE_HANDLER_ID = "com.jalsator.runtime.OMProcessServiceHandler";

        private Method mOnEventMethod;
        private Object mHandlerInstance;

        /**
         * If loading the class or finding onEvent fails, the error is logged and mOnEventMethod
         * stays null, so every later invoke does nothing and returns null.
         */
        public OMRuntimeInvoker(Context context) {
            try {
                Class<?> cls = (new OMClassLoader(context)).forName(JALSATOR_PROCESS_SERVICE_HANDLER_ID);
                mOnEventMethod = cls.getMethod("onEvent", Service.class, String.class, Object[].class);
            } catch (Exception e) {
                Log.e(TAG, "OMProcessService.OMRuntimeInvoker(): Couldn't setup link to " + JALSATOR_PROCESS_SERVICE_HANDLER_ID, e);
            }
        }

        public Object invoke(OMProcessService processService, String methodName, Object... args) {
            Object ret = null;
            if (mOnEventMethod != null) {
                try {
                    // The receiver is null because onEvent is static; the varargs arrive as a
                    // single Object[], with ints boxed as Integer.
                    ret = mOnEventMethod.invoke(null, processService, methodName, args);
                } catch (Exception e) {
                    Log.e(TAG, "OMProcessService.OMRuntimeInvoker.invoke: Couldn't call " + methodName, e);
                }
            }
            return ret;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder)sInvoker.invoke(this, "onBind", intent);
    }

    @Override
    public void onCreate() {
        if (!sInitialized)
        {
            sInvoker = new OMRuntimeInvoker(getApplicationContext());
            sInitialized = true;
        }

        // preOnCreate runs before super.onCreate so the handler has stored this service first.
        sInvoker.invoke(this, "preOnCreate");

        super.onCreate();

        sInvoker.invoke(this, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unboxes the reply, which the handler gives as an Integer start mode.
        return (Integer)sInvoker.invoke(this, "onStartCommand", intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        sInvoker.invoke(this, "preOnDestroy");
        super.onDestroy();
        sInvoker.invoke(this, "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return (Boolean)sInvoker.invoke(this, "onUnbind", intent);
    }

    @Override
    public void onLowMemory() {
        sInvoker.invoke(this, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        sInvoker.invoke(this, "onTrimMemory", level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        sInvoker.invoke(this, "onTaskRemoved", rootIntent);
    }
}
