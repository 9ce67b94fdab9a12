/*
 * Tests the expansion-file gate. With the ExpansionFiles meta-data on, OMActivity starts
 * OMExpansionActivity and forwards nothing to native code until the main OBB file exists and
 * READ_EXTERNAL_STORAGE is granted. @Before installs the app, turns the flag on and works out the
 * package's OBB folder under external storage; @After deletes the files a test left there.
 * putMainObb creates an empty file named after the package's version code and name, which
 * satisfies the gate once the permission is granted. The tests cover the launch-and-restart round
 * trip, the needsPermissionsOrObbFiles cases, the denied-permission screen and
 * removeFilesFromObbDirectory.
 */
package com.jalsator.runtime.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalsator.runtime.OMActivity;
import com.jalsator.runtime.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Job 6: expansion files. */
@RunWith(RobolectricTestRunner.class)
public class OMExpansionActivityJobTest {
    private Application mApp;
    private File mObbDirectory;

    @Before
    public void turnOnExpansionFiles() throws Exception {
        mApp = Host.install();
        setExpansionFiles(true);
        mObbDirectory = new File(Environment.getExternalStorageDirectory(),
            "Android/obb/" + mApp.getPackageName());
    }

    @After
    public void removeObbFiles() {
        // listFiles returns null when the folder was never created, as in tests that add no OBB.
        File[] files = mObbDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The com.jalsator.runtime.ExpansionFiles meta-data, as the package's manifest would give it. */
    private void setExpansionFiles(boolean value) {
        // The flag is changed on the shadow's package info, so the runtime sees it as manifest
        // meta-data.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
            .applicationInfo.metaData.putBoolean("com.jalsator.runtime.ExpansionFiles", value);
    }

    private File putMainObb() throws Exception {
        // The name follows main.<versionCode>.<package>.obb; a version code of 1 gives
        // main.1.<package>.obb.
        int versionCode = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
        File obb = new File(mObbDirectory, "main." + versionCode + "." + mApp.getPackageName() + ".obb");
        mObbDirectory.mkdirs();
        // createNewFile returns false if the file already exists, so a leftover from another test
        // fails here.
        assertTrue(obb.createNewFile());
        return obb;
    }

    @Test
    public void missingObbStartsExpansionActivityThenObbInPlaceRestartsOMActivity() throws Exception {
        Host.clearNativeCalls();
        OMActivity activity = Host.launch().get();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OMExpansionActivity.class.getName(), started.intent.getComponent().getClassName());
        // While the expansion activity is pending, neither lifecycle nor application-create calls
        // reach native.
        assertNothingForwarded();

        putMainObb();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the OBB and permission already in place, setup finishes the activity at once with
        // RESULT_OK.
        OMExpansionActivity expansion = Robolectric.buildActivity(OMExpansionActivity.class, started.intent).setup().get();
        assertTrue(expansion.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(expansion).getResultCode());

        // The restart is only recorded, not run, which is why nothing is forwarded afterwards
        // either.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(OMActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNothingForwarded();
    }

    private static void assertNothingForwarded() {
        for (String call : Host.nativeCalls()) {
            // A call under any of these three prefixes would mean the app was started despite the
            // gate.
            assertFalse(call, call.startsWith("OMActivityLifecycleHandler.") || call.startsWith("OMApplication.nativeHandleOnCreate")
                || call.startsWith("OMApplication.faultyLoad"));
        }
    }

    @Test
    public void needsPermissionsOrObbFilesWhenEitherIsMissing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Either a missing permission or a missing OBB is enough to require the expansion
        // activity.
        assertTrue("no permission, no OBB", OMExpansionActivity.needsPermissionsOrObbFiles(activity));
        putMainObb();
        assertTrue("no permission", OMExpansionActivity.needsPermissionsOrObbFiles(activity));
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(OMExpansionActivity.needsPermissionsOrObbFiles(activity));

        // With the flag off the answer is false, even with the permission denied.
        setExpansionFiles(false);
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse("expansion files off", OMExpansionActivity.needsPermissionsOrObbFiles(activity));
    }

    @Test
    public void deniedPermissionShowsMissingScreenWhoseButtonExits() {
        // No permission has been granted, so setting up the activity makes it request
        // READ_EXTERNAL_STORAGE.
        ActivityController<OMExpansionActivity> controller = Robolectric.buildActivity(OMExpansionActivity.class).setup();
        OMExpansionActivity expansion = controller.get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
            shadowOf(expansion).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(expansion.isFinishing());

        expansion.onRequestPermissionsResult(shadowOf(expansion).getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_DENIED });

        ViewGroup content = expansion.findViewById(android.R.id.content);
        // The missing screen is the content view's first child: its message is child 0 and the
        // exit button child 1.
        ViewGroup screen = (ViewGroup) content.getChildAt(0);
        assertEquals(mApp.getString(mApp.getResources().getIdentifier("expansion_file_missing", "string", mApp.getPackageName())),
            ((TextView) screen.getChildAt(0)).getText().toString());
        Button exit = (Button) screen.getChildAt(1);
        assertEquals(mApp.getString(com.jalsator.runtime.R.string.exit_button), exit.getText().toString());
        exit.performClick();
        assertTrue(expansion.isFinishing());
        // Exiting from this screen finishes without RESULT_OK, so OMActivity is not told to
        // restart.
        assertFalse(shadowOf(expansion).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void removeFilesFromObbDirectoryDeletesTheFolderFiles() throws Exception {
        File obb = putMainObb();
        // Any file in the folder is removed, not only the main OBB.
        File patch = new File(mObbDirectory, "patch.1." + mApp.getPackageName() + ".obb");
        assertTrue(patch.createNewFile());
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        // With false the activity is left running, as the isFinishing check below shows.
        OMExpansionActivity.removeFilesFromObbDirectory(activity, false);

        assertFalse(obb.exists());
        assertFalse(patch.exists());
        assertFalse(activity.isFinishing());
    }
}
