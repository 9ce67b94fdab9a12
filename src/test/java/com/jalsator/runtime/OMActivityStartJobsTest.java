/*
 * Tests for start-up and lifecycle. They check that runtime libraries load before onCreate is
 * forwarded, that activity events and a tagged result reach OMActivityLifecycleHandler natives in
 * order, and that intents are handed to native except the launch intent. They also check which
 * components the pending intents target, how loading reacts to DISABLE_RUNTIME and to a missing
 * app library, when OMClassLoader accepts another package, and that launch extras become
 * environment variables only in debuggable builds. The tests read Host's log of native calls
 * through indexOf. Tests that edit the package's metadata undo the edit in a finally block.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Jobs 1, 2 and 5: start, activity lifecycle forwarding, intent hand-off. */
@RunWith(RobolectricTestRunner.class)
public class OMActivityStartJobsTest {

    /**
     * Returns the first index whose call starts with the prefix and contains the part, or -1. An
     * empty part matches any call with that prefix.
     */
    private static int indexOf(List<String> calls, String prefix, String part) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith(prefix) && calls.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startLoadsRuntimeLibrariesThenForwardsOnCreate() {
        // Installing first and clearing the log leaves only the calls made by launch.
        Host.install();
        Host.clearNativeCalls();

        ActivityController<OMActivity> controller = Host.launch();

        List<String> calls = Host.nativeCalls();
        int onCreate = indexOf(calls, "OMApplication.nativeHandleOnCreate(", "OMActivity");
        assertTrue(calls.toString(), onCreate >= 0);
        // Every library must be loaded before onCreate is forwarded. System.mapLibraryName turns,
        // for example, "bootstrap" into "libbootstrap.so".
        for (String library : new String[] { "unwind_jalsator", "bootstrap", "System_jalsator" }) {
            int load = indexOf(calls, "OMApplication.faultyLoad(", System.mapLibraryName(library));
            assertTrue(library + " in " + calls, load >= 0 && load < onCreate);
        }
        // Resume must be forwarded after onCreate.
        assertTrue(calls.toString(), indexOf(calls, "OMActivityLifecycleHandler.nativeOnResume(", "") > onCreate);
        assertTrue(OMActivityLifecycleHandler.hasActivityResumed());
        assertEquals(controller.get(), OMActivityLifecycleHandler.getActivity());
        assertNotNull(OMActivityLifecycleHandler.getCustomView());
    }

    @Test
    public void lifecycleEventsAndTaggedResultReachNative() {
        ActivityController<OMActivity> controller = Host.launch();
        OMActivity activity = controller.get();
        Host.clearNativeCalls();

        Intent request = new Intent(Intent.ACTION_PICK);
        OMActivityLifecycleHandler.startActivityForResult(request, 7);
        // Delivers RESULT_OK, which is -1, for request code 7; the expected list checks both
        // numbers.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));

        controller.pause();
        Intent newIntent = new Intent("com.jalsator.test.NEW");
        // The intent arrives while the activity is paused, which matches the order expected below:
        // pause, then _handleIntent, then resume.
        controller.newIntent(newIntent);
        controller.resume();
        controller.windowFocusChanged(true);
        // A rotation, as Android delivers it: the activity handles it and stays.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance after the configuration change shows the activity was not recreated.
        assertSame(activity, controller.get());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onBackPressed();
        // Back is consumed, so the activity is not finishing.
        assertFalse("back is consumed", activity.isFinishing());
        controller.pause().stop().destroy();

        List<String> calls = Host.nativeCalls();
        String[] expected = {
            "OMActivityLifecycleHandler.nativeOnActivityResult(-1, Intent, 7)",
            "OMActivityLifecycleHandler.nativeOnPause(OMActivity)",
            "OMApplication._handleIntent(Intent, true)",
            "OMActivityLifecycleHandler.nativeOnResume(OMActivity)",
            "OMActivityLifecycleHandler.nativeOnWindowFocusChanged(OMActivity, true)",
            "OMActivityLifecycleHandler.nativeOnConfigurationChanged(OMActivity, AssetManager)",
            "OMActivityLifecycleHandler.nativeOnTrimMemory(" + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW + ")",
            "OMActivityLifecycleHandler.nativeOnStop(OMActivity)",
            "OMActivityLifecycleHandler.nativeOnDestroy(OMActivity)",
        };
        // last holds the absolute index of the previous match. For example, a match at 0 makes the
        // next search start at 1, and a match at relative position 2 there sets last to 3.
        int last = -1;
        for (String call : expected) {
            // Searching a subList that starts after the previous match makes the order strict, and
            // at is relative to that start.
            int at = indexOf(calls.subList(last + 1, calls.size()), call, "");
            assertTrue(call + " in order in " + calls, at >= 0);
            last += at + 1;
        }
        // After destroy, the handler no longer holds an activity.
        assertEquals(null, OMActivityLifecycleHandler.getActivity());
    }

    @Test
    public void handleIntentRefusesLaunchIntentAndLaunchIntentsTargetComponents() {
        Host.launch();
        Host.clearNativeCalls();

        // The launch intent itself is refused, so nothing is logged.
        OMApplication.handleIntent(OMApplication.getLaunchIntent(), true);
        assertTrue(Host.nativeCalls().toString(), Host.nativeCalls().isEmpty());
        OMApplication.handleIntent(new Intent("com.jalsator.test.OTHER"), false);
        assertEquals("[OMApplication._handleIntent(Intent, false)]", Host.nativeCalls().toString());

        Bundle extras = new Bundle();
        extras.putString("key", "value");
        // The action and the extras end up in an activity intent aimed at OMActivity.
        PendingIntent foreground = OMApplication.createForegroundLaunchPendingIntent("open", extras);
        Intent saved = shadowOf(foreground).getSavedIntent();
        assertTrue(shadowOf(foreground).isActivityIntent());
        assertEquals(OMActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals("open", saved.getAction());
        assertEquals("value", saved.getStringExtra("key"));

        // Null extras are accepted, and the background intent targets OMIntentService.
        PendingIntent background = OMApplication.createBackgroundLaunchPendingIntent("work", null);
        assertTrue(shadowOf(background).isServiceIntent());
        assertEquals(OMIntentService.class.getName(), shadowOf(background).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void disableRuntimeStopsLoadingAtMinimumLibrary() {
        Application app = Host.install();
        Bundle metaData = shadowOf(app.getPackageManager())
            .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // An extra library is declared, but DISABLE_RUNTIME stops loading at libSystem_jalsator,
        // so libextra_one.so is never loaded.
        metaData.putString("com.jalsator.app.library.extra", "extra_one");
        try {
            Host.clearNativeCalls();
            OMApplication.loadApplication(app, app.getClassLoader(), null,
                OMApplication.ApplicationLoadingOption.DISABLE_RUNTIME);

            List<String> calls = Host.nativeCalls();
            assertTrue(calls.toString(), indexOf(calls, "OMApplication.faultyLoad(", "libSystem_jalsator.so") >= 0);
            assertEquals(calls.toString(), -1, indexOf(calls, "OMApplication.faultyLoad(", "libextra_one.so"));
        } finally {
            metaData.remove("com.jalsator.app.library.extra");
        }
    }

    @Test
    public void runtimeApkIsUsedOnlyWhenSignedWithTheAppsKey() {
        Application app = Host.install();
        new OMClassLoader(app);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.jalsator.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A context that claims package com.jalsator.other and offers an empty class loader with
        // no parent.
        Context unbundled = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.jalsator.other";
            }

            @Override
            public ClassLoader getClassLoader() {
                return new ClassLoader(null) { };
            }
        };
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.jalsator.other").signatures =
            new Signature[] { new Signature("0badc0de") };
        try {
            new OMClassLoader(unbundled);
            fail("runtime APK of another key was used");
        } catch (IllegalStateException expected) {
        }

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.jalsator.other").signatures =
            new Signature[] { Host.CERTIFICATE };
        assertEquals(app.getPackageName(), new OMClassLoader(unbundled).getRuntimePackageName());
    }

    @Test
    public void launchExtrasBecomeEnvironmentVariablesOnlyInADebuggableBuild() {
        Application app = Host.install();
        // Only env0 holds a string. env1 is an int and is left out, so at most one variable
        // results.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("env0", "JALSATOR_TRACE=1").putExtra("env1", 5);
        OMApplication.init(app, app.getClassLoader(), launch);
        // The build is not debuggable, so the array is empty.
        assertEquals(0, OMApplication.getBundleEnvironmentVars().length);

        // The flag is set after init, yet the next call returns the variable, so the flag is
        // checked when the variables are read rather than at init.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("[JALSATOR_TRACE=1]", Arrays.toString(OMApplication.getBundleEnvironmentVars()));
    }

    @Test
    public void startGoesOnWhenTheAppLibraryIsNotInTheNativeLibraryDir() {
        Application app = Host.install();
        Bundle metaData = shadowOf(app.getPackageManager())
            .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The app library points at a file that is absent from the native library directory.
        metaData.putString("com.jalsator.app.library", "libabsent.so");
        metaData.putString("com.jalsator.app.library.extra", "extra_one");
        try {
            Host.clearNativeCalls();
            OMApplication.loadApplication(app, app.getClassLoader(), null);

            List<String> calls = Host.nativeCalls();
            // Loading continues past the missing library. The extra library is still loaded, and
            // the call is recorded with a null first argument.
            assertTrue(calls.toString(), indexOf(calls, "OMApplication.faultyLoad(null, ", "libextra_one.so") >= 0);
        } finally {
            metaData.putString("com.jalsator.app.library", "libapp.so");
            metaData.remove("com.jalsator.app.library.extra");
        }
    }
}
