package com.jalsator.runtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * This builds on the JobIntentService to allow us to enqueue work. Each intent is handed to
 * OMIntentServiceHandler, which is loaded through an OMClassLoader.
 *
 */
public class OMIntentService extends OMJobIntentService {
  private static final String TAG  = "jalsator";
  private static final String sHandlerClassName =
          "com.jalsator.runtime.OMIntentServiceHandler";

  public static void enqueueWork(Context context, Intent work) {
    // JobIntentService requires every enqueueWork call for this class to use the same job ID.
    enqueueWork(context, OMIntentService.class, 56243, work);
  }

  @Override
  protected void onHandleWork(Intent intent) {
    // A new OMClassLoader is created for every intent handled.
    Class handlerClass = new OMClassLoader(this).forName(sHandlerClassName);

    // The handler class comes from a different class loader, so onHandleIntent(...) is
    // called reflectively below.
    Method onHandleIntentMethod;
    try {
      onHandleIntentMethod = handlerClass.getMethod("onHandleIntent", Service.class, Intent.class, Object[].class);
    } catch (NoSuchMethodException ex) {
      Log.e(TAG, "Couldn't find onHandleIntent(Service, Intent, Object[]) in " + handlerClass);
      return;
    }

    try {
      // The null receiver works because onHandleIntent is static. The Object[] argument is always
      // null here. Failures are only logged, so the work item still counts as done.
      onHandleIntentMethod.invoke(null, this, intent, null);
    } catch (Exception ex) {
      Log.e(TAG, "Couldn't call onHandleIntent(Service, Intent, Object[])", ex);
    }
  }
}
