/*
 * Tests library decompression from three entry points. OMActivity can launch
 * OMBrotliDecompressionActivity, which queues the work on a job scheduler;
 * OMBrotliDecompressionServiceHelper can start OMBrotliDecompressionService; and
 * OMBrotliDecompressionHelper.startDecompression can be called directly. Each path writes the
 * library into the package's library folder and reports its outcome in the
 * BrotliDecompressionResultCode extra: 0 for success, 1 brings up the disk-full dialog and 2 when
 * the file cannot be written. Two private static fields hold the decompression state; @Before
 * saves and resets them by reflection and @After restores them, also clearing the cached
 * compressed flag.
 */
package com.jalsator.runtime.decompression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalsator.runtime.OMActivity;
import com.jalsator.runtime.OMApplication;
import com.jalsator.runtime.OMBrotliDecompressionHelper;
import com.jalsator.runtime.OMBrotliDecompressionServiceHelper;
import com.jalsator.runtime.OMC2DMReceiveBroadcastReceiver;
import com.jalsator.runtime.R;
import com.jalsator.runtime.host.Host;
import com.jalsator.runtime.host.JobSchedulerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 7: library decompression. The test asset compressed_libs/libdecompressed_demo.so is the
 * compressed library; the stand-in copies it into the target folder.
 */
@RunWith(RobolectricTestRunner.class)
public class OMBrotliDecompressionJobTest {
    /**
     * The file the library folder must hold once decompression has succeeded.
     */
    private static final String LIBRARY = "libdecompressed_demo.so";
    /**
     * Action of the intent that the service broadcasts back once it finishes; receiveDone listens
     * for it.
     */
    private static final String DONE = "com.jalsator.test.AFTER_DECOMPRESSION";

    private Application mApp;
    /**
     * Values of the two static fields before the test, put back by restoreDecompressionState.
     */
    private Object mCompleted;
    private Object mState;

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void turnOnBrotliCompression() throws Exception {
        mApp = Host.install();
        // Compression is switched on through the package's meta-data, which the runtime reads when
        // it decides whether to decompress.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
            .applicationInfo.metaData.putBoolean("com.jalsator.runtime.BrotliCompression", true);
        Field completed = field(OMBrotliDecompressionActivity.class, "sAppDecompressionCompleted");
        Field state = field(OMBrotliDecompressionHelper.class, "sAppDecompressionState");
        mCompleted = completed.get(null);
        mState = state.get(null);
        completed.set(null, false);
        // Resets the state to its enum's first declared constant, taken from the field's type, so
        // no enum name is needed here.
        state.set(null, state.getType().getEnumConstants()[0]);
    }

    @After
    public void restoreDecompressionState() throws Exception {
        field(OMBrotliDecompressionActivity.class, "sAppDecompressionCompleted").set(null, mCompleted);
        field(OMBrotliDecompressionHelper.class, "sAppDecompressionState").set(null, mState);
        // Set to null rather than restored, so one test's cached compressed-library answer cannot
        // carry into the next.
        field(OMApplication.class, "sIsAppLibraryCompressed").set(null, null);
    }

    private File decompressedLibrary() {
        return new File(OMApplication.getLibraryPathForPackage(mApp.getPackageName()), LIBRARY);
    }

    @Test
    public void compressedLibraryIsDecompressedByTheIntentServiceJobThenOMActivityRestarts() throws Exception {
        // Installed before launching so the job queued during OMActivity's start is captured
        // instead of run.
        JobSchedulerHost jobs = JobSchedulerHost.install(mApp);
        OMActivity activity = Host.launch().get();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OMBrotliDecompressionActivity.class.getName(), started.intent.getComponent().getClassName());
        final OMBrotliDecompressionActivity decompression =
            Robolectric.buildActivity(OMBrotliDecompressionActivity.class, started.intent).setup().get();
        // Exactly one piece of work is pending under this job id, and the library is still
        // missing, so launching only queues it.
        List<Intent> work = jobs.pendingWork(56243);
        assertEquals(1, work.size());
        assertEquals("BrotliDecompressionAction", work.get(0).getAction());
        assertFalse(decompressedLibrary().exists());

        jobs.run(56243);
        // The job runs off the test thread, so the test polls until the decompression activity
        // finishes.
        JobSchedulerHost.await("decompression", () -> decompression.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(decompression).getResultCode());
        assertTrue(decompressedLibrary().exists());
        // Feeding RESULT_OK back to OMActivity makes it restart itself with
        // FLAG_ACTIVITY_CLEAR_TASK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(OMActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void diskFullResultShowsTheDiskFullDialogWhoseButtonClosesTheApp() {
        ActivityController<OMBrotliDecompressionActivity> controller =
            Robolectric.buildActivity(OMBrotliDecompressionActivity.class).setup();

        // Result code 1 in the completion broadcast selects the disk-full dialog.
        mApp.sendBroadcast(new Intent("BrotliDecompressionActionOnCompletion").setPackage(mApp.getPackageName())
            .putExtra("BrotliDecompressionResultCode", 1));
        Host.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.disk_space_unavailable_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.disk_space_unavailable_error_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(mApp.getString(R.string.exit_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog alone does not finish the activity; only its exit button does.
        assertFalse(controller.get().isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Registers a receiver for DONE and returns the live list it fills as broadcasts arrive, so
     * callers wait on its size.
     */
    private List<Intent> receiveDone() {
        final List<Intent> received = new ArrayList<>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(DONE), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    private OMBrotliDecompressionService runStartedService() {
        // getNextStartedService takes the earliest start not yet read; callers clear earlier
        // starts first, so this is the helper's own start.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(OMBrotliDecompressionService.class.getName(), started.getComponent().getClassName());
        ServiceController<OMBrotliDecompressionService> controller =
            Robolectric.buildService(OMBrotliDecompressionService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void serviceHelperStartsTheServiceWhichDecompressesThenBroadcastsTheIntentWithItsResult() throws Exception {
        // The service helper runs only after OMApplication has been given the application and its
        // class loader.
        OMApplication.init(mApp, mApp.getClassLoader(), null);
        final List<Intent> received = receiveDone();
        shadowOf(mApp).clearStartedServices();

        OMBrotliDecompressionServiceHelper.startService(new Intent(DONE).setPackage(mApp.getPackageName()));
        final OMBrotliDecompressionService service = runStartedService();
        JobSchedulerHost.await("completion broadcast", () -> received.size() == 1);
        JobSchedulerHost.await("stopSelf", () -> shadowOf(service).isStoppedBySelf());

        // The -1 default tells a missing extra apart from the success code 0.
        assertEquals(0, received.get(0).getIntExtra("BrotliDecompressionResultCode", -1));
        assertTrue(decompressedLibrary().exists());

        // Decompression was attempted less than a day ago, so the service is not started again.
        OMBrotliDecompressionServiceHelper.startService(new Intent(DONE).setPackage(mApp.getPackageName()));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void serviceBroadcastsTheErrorCodeWhenTheLibraryCannotBeWritten() throws Exception {
        OMApplication.init(mApp, mApp.getClassLoader(), null);
        final List<Intent> received = receiveDone();
        // A file where the target folder should be makes every copy fail.
        File target = new File(OMApplication.getLibraryPathForPackage(mApp.getPackageName()));
        target.getParentFile().mkdirs();
        assertTrue(target.createNewFile());
        shadowOf(mApp).clearStartedServices();

        OMBrotliDecompressionServiceHelper.startService(new Intent(DONE).setPackage(mApp.getPackageName()));
        runStartedService();
        JobSchedulerHost.await("completion broadcast", () -> received.size() == 1);

        assertEquals(2, received.get(0).getIntExtra("BrotliDecompressionResultCode", -1));
    }

    @Test
    public void anEmptyTimestampFileCountsAsNoEarlierAttempt() throws Exception {
        OMApplication.init(mApp, mApp.getClassLoader(), null);
        final List<Intent> received = receiveDone();
        // Left empty by a process killed while the file was being rewritten.
        assertTrue(new File(mApp.getApplicationInfo().dataDir, "last_decompressed_time").createNewFile());

        OMBrotliDecompressionHelper.startDecompression(new Intent(DONE).setPackage(mApp.getPackageName()),
            OMC2DMReceiveBroadcastReceiver.class);
        JobSchedulerHost.await("completion broadcast", () -> received.size() == 1);

        assertEquals(0, received.get(0).getIntExtra("BrotliDecompressionResultCode", -1));
    }
}
