/*
 * Wraps Android platform services for the runtime: package data paths and assets, display size and
 * rotation, UI mode, vibration, keeping the screen on, and launching URLs and settings screens.
 * The system services are fetched from the application context once, when an instance is built,
 * and the methods read them directly. Calls that need an activity go through
 * OMActivityLifecycleHandler's current activity. They return false or do nothing when there is no
 * current activity.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/**
 * Miscellaneous platform utility methods.
 */
public class OMNativeUtil {

    /**
     * These initializers run at construction, so OMApplication must already have a context; a null
     * context makes the next line throw a NullPointerException.
     */
    private Context mContext = OMApplication.getApplicationContext();
    private UiModeManager mUiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
    /**
     * getSystemService can return null on a device without a vibrator, which is why vibrate()
     * checks this field.
     */
    private Vibrator mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    private WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

    private static final String JALSATOR_INTERNAL_URL_COMPONENT = "jalsator-internal";
    /**
     * Duration in milliseconds of every vibrate() call.
     */
    private static long VIBRATION_MS = 400;
    private static final boolean DEBUG_PRINTOUT = false;

    /**
     * Package-private, so only classes in com.jalsator.runtime can create instances.
     */
    OMNativeUtil() {}

    /**
     * Returns the name of the package's data dir/files dir.
     * @param packageKey Name of the package that we want the data dir for.
     * @return the directory path for the package, or null if the package could
     *         not be found.
     */
    public String dataPathForPackageKey (String packageKey) {
        String appPath = null;
        try {
            PackageManager manager = mContext.getPackageManager();
            // Flags 0 request no optional package details; only applicationInfo is read.
            PackageInfo info = manager.getPackageInfo(packageKey, 0);
            ApplicationInfo appInfo = info.applicationInfo;
            appPath = appInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown or uninstalled package yields null rather than an exception.
            return null;
        }
        return appPath;
    }

    public int getCurrentModeType() {
        return mUiModeManager.getCurrentModeType();
    }

    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = mWindowManager.getDefaultDisplay();
        // From API 17, getRealMetrics reports the full physical display, including areas taken by
        // system bars. getMetrics reports only the area available to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            // Workaround for older versions of android.
            display.getMetrics(displayMetrics);
            try {
                // Before API 17, the raw size is read through the hidden getRawWidth/getRawHeight
                // methods by reflection. These values overwrite only the width and height from
                // getMetrics.
                displayMetrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                displayMetrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch(Exception e) {
                // If reflection fails, the smaller getMetrics size is kept, and the log records
                // which size is assumed.
                Log.e("jalsator", "Unable to determine raw display size, assuming " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels, e);
            }
        }
        Log.d("jalsator", "final metrics = " + displayMetrics);
        return displayMetrics;
    }

    public AssetManager getAssetManager(String applicationPackageName) {
        AssetManager assetManager = null;
        Resources resources = null;
        try {
            // Loads the resources of another installed package so its assets can be read; an
            // unknown package returns null.
            resources = mContext.getPackageManager().getResourcesForApplication(applicationPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        assetManager = resources.getAssets();
        return assetManager;
    }

    int getRotation() {
        // Returns a Surface.ROTATION_* constant for the default display.
        return mWindowManager.getDefaultDisplay().getRotation();
    }

    void vibrate() {
        if (mVibrator != null) {
            mVibrator.vibrate(VIBRATION_MS);
        }
    }

    public void setKeepScreenOn(final boolean value) {
        final Activity activity = OMActivityLifecycleHandler.getActivity();

        if (activity != null) {
            // View changes must happen on the UI thread, so the update is posted there. With no
            // current activity the call does nothing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View containerView = OMActivityLifecycleHandler.getContainerView();
                    containerView.setKeepScreenOn(value);
                }
            });
        }
    }

    /**
     * Launches the URL with a view intent.
     * Returns true if an activity could be started for the URL. Return false otherwise.
     */
    public boolean openURL(String urlString) {
        boolean bReturn = false;
        if (urlString != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

            try {
                // Launch preference order: the VR shell service if one is running, then the
                // current activity, then the application context.
                if (OMVRShellServiceLifecycleHandler.getService() != null) {
                    OMVRShellServiceLifecycleHandler.getService().startActivity(intent);
                } else if (OMActivityLifecycleHandler.getActivity() != null) {
                    OMActivityLifecycleHandler.getActivity().startActivity(intent);
                } else {
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                // True only means startActivity did not throw. A null URL or a missing handler
                // returns false.
                bReturn = true;
            } catch (ActivityNotFoundException e) {
                bReturn = false;
            }
        }
        return bReturn;
    }

    /**
     * Returns true if the URL can reliably respond, that is if a receiving activity is able to handle
     * a viewer Intent with the given URL data (even if the receiver isn't ready to process the URL).
     */
    public boolean canOpenURL(String urlString) {
        boolean bReturn = false;
        if (urlString != null) {
            PackageManager pm = mContext.getPackageManager();
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the
            // same set an implicit startActivity can reach.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfos.size() > 0) {
                bReturn = true;
            }
        }
        return bReturn;
    }

    public boolean openAppSystemSettings() {
        // The "package:" URI selects this app's own details page in system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + OMApplication.getApplicationPackageName()));

        boolean bReturn = false;
        try {
            // No current activity or a missing settings handler is turned into false.
            Activity activity = OMActivityLifecycleHandler.getActivity();
            if (activity != null) {
                activity.startActivity(intent);
                bReturn = true;
            }
        } catch (ActivityNotFoundException e) {}

        return bReturn;
    }

    public boolean openSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        boolean bReturn = false;
        try {
            // Same pattern as openAppSystemSettings: false when there is no current activity or no
            // settings handler.
            Activity activity = OMActivityLifecycleHandler.getActivity();
            if (activity != null) {
                activity.startActivity(intent);
                bReturn = true;
            }
        } catch (ActivityNotFoundException e) {
        }

        return bReturn;
    }

    public boolean hasBundledRuntime() {
        // Compares the runtime package name reported by OMApplication with this app's package
        // name.
        return OMApplication.getRuntimePackageName().equals(OMApplication.getApplicationPackageName());
    }

    public void throwTestException() {
        int i = 0;
        try {
            // Dividing by zero raises an ArithmeticException on purpose. It is rethrown below as
            // an unchecked IllegalStateException with the original as its cause.
            int j = 10 / i;
        } catch (ArithmeticException e) {
            throw new IllegalStateException("Test exception", e);
        }
    }
}
