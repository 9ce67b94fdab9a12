/*
 * Runs the app as a VR shell panel through OMVRShellService and checks each panel event reaches
 * native code. The service is created with Robolectric. Creating the panel with window id 7, a
 * surface and arguments loads the application. Permission results, memory trimming and panel
 * destruction then reach native through the service. startVRActivity starts OMActivity carrying
 * the present request, and a later onVRActivityStart for the same request adds no second
 * notification. The finally block clears the handler's static vrService so no later test finds
 * this panel's service.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VRShellPanelServiceTest {

    @Test
    public void panelDrivesTheAppThroughTheVRShellService() throws Exception {
        Application app = Host.install();
        Host.clearNativeCalls();
        ServiceController<OMVRShellService> controller = Robolectric.buildService(OMVRShellService.class).create();
        OMVRShellService service = controller.get();
        try {
            // The VR shell host's part: it creates the panel with its window id, surface and arguments.
            service.onCreatePanelApp(7, new Surface(new SurfaceTexture(0)), new String[] { "-panel", "main" });
            assertTrue(OMApplication.isApplicationLoaded());
            assertTrue(Host.nativeCalls().contains(
                "OMApplication.nativeHandleOnVrPanelInit(OMVRShellService, 7, Surface, [-panel, main])"));

            // While the panel is up, a permission request goes to the service and its results to native.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            OMPermissionsManager.requestPermissions(new String[] { Manifest.permission.CAMERA }, 5);
            Host.idle();
            assertTrue(Host.nativeCalls().contains(
                "OMPermissionsManager.nativeOnRequestPermissionsResult(5, [android.permission.CAMERA], int[])"));

            // TRIM_MEMORY_RUNNING_LOW is 10 and is forwarded as the raw level.
            service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
            assertTrue(Host.nativeCalls().contains("OMVRShellServiceLifecycleHandler.nativeOnTrimMemory(10)"));

            service.onDestroyPanelApp();
            assertTrue(Host.nativeCalls().contains("OMVRShellServiceLifecycleHandler.nativeOnDestroy(OMVRShellService)"));

            OMVRShellServiceLifecycleHandler.startVRActivity();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(new ComponentName(app, OMActivity.class), started.getComponent());
            // The present request travels as a short extra equal to 1; the default of 0 tells a
            // missing extra apart.
            assertEquals(1, started.getShortExtra(OMActivityLifecycleHandler.VRSHELL_PRESENT_REQUEST, (short) 0));
            // Android starts the activity; a later start with the same request does not notify again.
            ActivityController<OMActivity> activity = Robolectric.buildActivity(OMActivity.class, started).setup();
            Host.idle();
            OMVRShellServiceLifecycleHandler.onVRActivityStart(activity.get());
            assertEquals(1, Collections.frequency(Host.nativeCalls(), "OMVRShellServiceLifecycleHandler.nativeOnVRActivityStart()"));
        } finally {
            // The handler keeps the last panel's service; no later test may find it.
            Field panelService = OMVRShellServiceLifecycleHandler.class.getDeclaredField("vrService");
            panelService.setAccessible(true);
            panelService.set(null, null);
        }
    }
}
