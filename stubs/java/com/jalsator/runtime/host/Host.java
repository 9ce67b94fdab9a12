/*
 * Stand-in for the host's part of a run: what Android and the native runtime do around this Java
 * code. Not part of the runtime. It installs the package as Android would, hands the real binder
 * of the security service to bindService, registers the CA store stand-in (CAStoreProvider),
 * starts OMActivity through Robolectric, and reads back the lines that the native-runtime stand-in
 * (stubs/native/runtime_stand_in.c) logs. The launcher and the tests use it.
 */
package com.jalsator.runtime.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import com.jalsator.runtime.OMActivity;
import com.jalsator.runtime.OMActivityLifecycleHandler;
import com.jalsator.runtime.OMApplication;
import com.jalsator.runtime.security.SecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Host {
    /** The folder that the build puts the native-runtime stand-in in. */
    public static final String NATIVE_DIR =
        new File(System.getProperty("jalsator.native.dir", "target/native")).getAbsolutePath();
    /** The certificate the package is signed with. */
    public static final Signature CERTIFICATE = new Signature("3082010a0282010100c0ffee");

    private static final Pattern NATIVE_LINE = Pattern.compile("^[A-Za-z_$][\\w$]*\\.[\\w$]+\\(.*\\)$", Pattern.DOTALL);
    /** OMApplication's per-process state; a new Application is a new process, with no activity yet. */
    private static final String[] PROCESS_STATE = {
        "sInitialized", "sLoaded", "sIsAppLibraryCompressed", "sUsesExpansionFiles", "sApplicationLibraryName"
    };

    private static Application sInstalled;

    private Host() {
    }

    /** Installs the package as Android would; once per Application. */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first call for an Application does the work; Robolectric gives each test a new
        // Application, so each test is installed afresh.
        if (sInstalled == app) {
            return app;
        }
        sInstalled = app;

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.nativeLibraryDir = NATIVE_DIR;
        info.signatures = new Signature[] { CERTIFICATE };
        shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), app.getPackageName());

        ComponentName secService = new ComponentName(app, SecService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent().setComponent(secService), secService,
            Robolectric.buildService(SecService.class).create().get().onBind(new Intent()));
        Security.addProvider(new CAStoreProvider());
        CAStoreProvider.CERTIFICATES.clear();

        try {
            // Android starts each process with fresh static fields, but one JVM runs all tests
            // here, so the listed fields are set back to false or null by reflection.
            for (String name : PROCESS_STATE) {
                Field field = OMApplication.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
            Field activity = OMActivityLifecycleHandler.class.getDeclaredField("sActivity");
            activity.setAccessible(true);
            activity.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** The native runtime's first call: loads the application once. */
    public static Application loadApplication() {
        Application app = install();
        OMApplication.loadApplication(app, app.getClassLoader(), null);
        idle();
        return app;
    }

    /** Android launching the app: OMActivity from its launcher intent, brought to resumed. */
    public static ActivityController<OMActivity> launch() {
        Application app = install();
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(app, OMActivity.class));
        ActivityController<OMActivity> controller = Robolectric.buildActivity(OMActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs what was posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The native-runtime stand-in's lines so far, "Class.method(arguments)", in call order. */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalsator")) {
            if (NATIVE_LINE.matcher(item.msg).matches()) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    public static void clearNativeCalls() {
        ShadowLog.clear();
    }
}
