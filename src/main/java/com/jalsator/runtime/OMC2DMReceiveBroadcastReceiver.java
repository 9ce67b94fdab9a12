/*
 * Handles an incoming push-notification broadcast. If the shared-preferences flag shows the app is
 * not registered, it drops the broadcast with RESULT_OK. Otherwise it initialises the application
 * and either hands the intent to the Brotli decompression helper or delivers it. On delivery the
 * action is rewritten, the extras are wrapped, and a notification is displayed when no activity
 * has resumed. The intent then goes to a loaded application or is used to load the app in the
 * background. Every path except the decompression one sets a broadcast result.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives push notifications and hands them to the application.
*/
public class OMC2DMReceiveBroadcastReceiver extends OMBroadcastReceiverHandler {
    private static final String TAG = "jalsator";

    private static final String SHARED_PREFS_IS_REGISTERED = "sharedprefs_is_registered";

    @Override
    public void onReceive(BroadcastReceiver broadcastReceiver, Context context, Intent intent) {
        String packageName = context.getPackageName();

        // The flag is read from preferences named after the package; a missing flag counts as
        // unregistered.
        boolean isRegistered = context.getSharedPreferences(packageName,
                Context.MODE_PRIVATE).getBoolean(SHARED_PREFS_IS_REGISTERED, false);

        if (!isRegistered) {
            // If application isn't registered, ignore the push notification.
            Log.d(TAG, "Ignoring push notifications for " + packageName + ", not registered");
            broadcastReceiver.setResult(Activity.RESULT_OK, null, null);
            return;
        }

        OMApplication.init(context, broadcastReceiver.getClass().getClassLoader(), intent);

        if (OMBrotliDecompressionHelper.requiresDecompression()) {
            // The helper later sends this intent back as a broadcast, tagged with the
            // decompression result code, so no result is set on this path.
            OMBrotliDecompressionHelper.startDecompression(intent,
                    OMC2DMReceiveBroadcastReceiver.class);
        } else {
            intent.setAction("remoteNotification");

            // Wrap extras.
            OMNotificationHelper.wrapExtrasInRemoteNotificationBundle(intent);

            // If no activity has resumed, display notification.
            boolean handledNotification = false;
            if (!OMActivityLifecycleHandler.hasActivityResumed()) {
                handledNotification = OMNotificationHelper.parseAndDisplayNotification(intent);
            }

            int result = Activity.RESULT_OK;
            // A loaded application always receives the intent, even if a notification was just
            // displayed; a background launch happens only when nothing was displayed.
            if (OMApplication.isApplicationLoaded()) {
                OMApplication.handleIntent(intent, false);
            } else if (!handledNotification) {
                // If the main expansion file is missing, the app can't be launched in the
                // background, so the notification is cancelled.
                if (OMApplication.usesExpansionFiles() && OMApplication.getMainObbPath() == null) {
                    Log.e(TAG, "The main expansion file is missing - we cannot launch in the " +
                            "background to let the app handle the notification.");
                    result = Activity.RESULT_CANCELED;
                } else {
                    OMApplication.loadApplication(context,
                                                  broadcastReceiver.getClass().getClassLoader(),
                                                  intent);

                    // Handle the starting of the application.
                    OMApplication.handleBackgroundLaunch();
                }
            }
            broadcastReceiver.setResult(result, null, null);
        }
    }
}
