/*
 * Decides what to do with each intent the intent service passes on, based on its action string. An
 * intent with a non-null action first initializes the application. After that, pending
 * decompression takes priority over everything else, then the local notification display prefix,
 * then the background launch prefix. A background launch hands the intent to an already loaded
 * application, or loads the application first. It does neither when expansion files are in use and
 * the main one has no path.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

public class OMIntentServiceHandler {
  private static final String TAG  = "jalsator";

    // Called reflectively from OMIntentService for each intent it receives.
    public static void onHandleIntent(Service service, Intent intent, Object[] additionalParams) {
        String action = intent.getAction();

        // An intent with a null action is ignored without any logging.
        if (action != null) {
            OMApplication.init(service, service.getClass().getClassLoader(), intent);

            if (OMBrotliDecompressionHelper.requiresDecompression()) {
                OMBrotliDecompressionHelper.startDecompression(intent, OMIntentServiceHandler.class);
            } else if (action.startsWith("localNotificationDisplay:")) {
                OMNotificationHelper.parseAndDisplayNotification(intent);
            } else if (action.startsWith("localNotificationBackgroundLaunch:")) {
                if (OMApplication.isApplicationLoaded()) {
                    OMApplication.handleIntent(intent, true);
                } else {
                    if (OMApplication.usesExpansionFiles() && OMApplication.getMainObbPath() == null) {
                        Log.e(TAG, "The main expansion file is missing - we cannot launch in the background to handle the intent");
                    } else {
                        OMApplication.loadApplication(service, service.getClass().getClassLoader(), intent);
                        OMApplication.handleBackgroundLaunch();
                    }
                }
            } else {
                Log.w(TAG, "OMIntentServiceHandler cannot handle intent with action " + action);
            }
        }
    }
}
