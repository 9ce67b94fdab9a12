/*
 * Checks OMNativeUtil, which the native runtime asks for display size, rotation and UI mode. The
 * native runtime also uses it to open URLs and settings screens, keep the screen on, and find
 * per-package data paths and assets. Setup fixes the default display at 1080 by 2400 pixels with
 * rotation 90 and sets the UI mode type to television, so the answers can be compared with known
 * values. Settings screens are started through the current activity, so without one the test
 * expects false.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** Job 35: platform utilities the native runtime asks for. */
@RunWith(RobolectricTestRunner.class)
public class OMNativeUtilTest {
    private OMActivity mActivity;
    private Application mApp;
    private OMNativeUtil mUtil;

    @Before
    public void launch() {
        mActivity = Host.launch().get();
        mApp = (Application) OMApplication.getApplicationContext();
        // Configured before OMNativeUtil is built and queried; the first test reads these exact
        // values back.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(2400);
        display.setRotation(Surface.ROTATION_90);
        shadowOf((UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        mUtil = new OMNativeUtil();
    }

    @Test
    public void utilitiesAnswerFromTheDeviceAndStartTheirScreens() {
        DisplayMetrics metrics = mUtil.getDisplayMetrics();
        assertEquals(1080, metrics.widthPixels);
        assertEquals(2400, metrics.heightPixels);
        assertEquals(Surface.ROTATION_90, mUtil.getRotation());
        assertEquals(Configuration.UI_MODE_TYPE_TELEVISION, mUtil.getCurrentModeType());

        // openURL starts an ACTION_VIEW intent, with the URL as its data, through the current
        // activity.
        assertTrue(mUtil.openURL("https://example.com/a"));
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a"), view.getData());

        assertTrue(mUtil.openAppSystemSettings());
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app's own settings screen is addressed by a package: URI built from the
        // application's package name.
        assertEquals("package:" + mApp.getPackageName(), details.getDataString());
        assertTrue(mUtil.openSystemSettings());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());

        assertFalse(OMActivityLifecycleHandler.getContainerView().getKeepScreenOn());
        mUtil.setKeepScreenOn(true);
        // The keep-screen-on flag reaches the container view only after the main looper runs, so
        // the check follows Host.idle().
        Host.idle();
        assertTrue(OMActivityLifecycleHandler.getContainerView().getKeepScreenOn());

        // For the app's own package the data path is its ApplicationInfo.dataDir.
        assertEquals(mApp.getApplicationInfo().dataDir, mUtil.dataPathForPackageKey(mApp.getPackageName()));
        assertNotNull(mUtil.getAssetManager(mApp.getPackageName()));
    }

    @Test
    public void settingsWithoutACurrentActivityGiveFalse() {
        // Taking the launched activity through pause, stop and destroy leaves no current activity,
        // so both settings calls return false.
        Host.launch().pause().stop().destroy();
        assertFalse(mUtil.openAppSystemSettings());
        assertFalse(mUtil.openSystemSettings());
    }

    @Test
    public void urlsNeedAHandlerAndUnknownPackagesGiveNull() {
        String url = "market://details?id=x";
        // No activity resolves the market URL yet, and a null URL gives false rather than
        // throwing.
        assertFalse(mUtil.canOpenURL(url));
        assertFalse(mUtil.canOpenURL(null));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.store";
        handler.activityInfo.name = "Store";
        // Registering a resolver for an equal ACTION_VIEW intent turns canOpenURL true, so the
        // answer depends on whether some activity can handle the URL.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), handler);
        assertTrue(mUtil.canOpenURL(url));

        // With activity checking on, starting an intent that nothing resolves fails, and openURL
        // reports this as false instead of throwing.
        shadowOf(mApp).checkActivities(true);
        assertFalse(mUtil.openURL("https://example.com/none"));
        assertFalse(mUtil.openURL(null));

        // A package that is not installed gives null for both the data path and the AssetManager.
        assertNull(mUtil.dataPathForPackageKey("com.example.missing"));
        assertNull(mUtil.getAssetManager("com.example.missing"));
    }
}
