/*
 * Checks three looper classes that hand job ids to the native runtime. Each looper is given a
 * native pointer through its private setNativePtr. A scheduleJob(id) call then shows up in Host's
 * recorded calls as nativeOnExecuteJob(pointer, id) once the thread it posts to runs. OMLooper and
 * TestLooper built from a name own an mHandlerThread, which quit() ends. Built over a given
 * Handler, they post to that Handler's thread and leave it running. OMCFLooper posts to the
 * Handler it is given, here the main looper's.
 */
package com.jalsator.runtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

/** Job 34: loopers that run the native runtime's jobs. */
@RunWith(RobolectricTestRunner.class)
public class OMLoopersTest {
    @Before
    public void launch() {
        // Launching records calls of its own; clearing them leaves only the loopers' jobs in the
        // list.
        Host.launch();
        Host.clearNativeCalls();
    }

    /** The native runtime's setNativePtr, private in each looper class. */
    private static <T> T withPointer(T looper, long ptr) throws Exception {
        // getDeclaredMethod searches only the looper's own runtime class, so each looper class
        // must declare setNativePtr(long) itself; an inherited one is not found.
        Method setNativePtr = looper.getClass().getDeclaredMethod("setNativePtr", long.class);
        setNativePtr.setAccessible(true);
        setNativePtr.invoke(looper, ptr);
        return looper;
    }

    private static HandlerThread thread(Object looper) throws Exception {
        Field field = looper.getClass().getDeclaredField("mHandlerThread");
        field.setAccessible(true);
        return (HandlerThread) field.get(looper);
    }

    @Test
    public void scheduledJobsRunOnTheLoopersThreadUntilQuit() throws Exception {
        OMLooper looper = withPointer(new OMLooper("om-looper"), 341);
        TestLooper testLooper = withPointer(new TestLooper("test-looper"), 343);
        OMCFLooper cfLooper = withPointer(new OMCFLooper(new Handler(Looper.getMainLooper())), 342);
        looper.scheduleJob(1);
        // Robolectric runs a background looper only when it is idled. Each job therefore runs
        // here, on that looper's thread, and is recorded before the next job is scheduled.
        shadowOf(thread(looper).getLooper()).idle();
        testLooper.scheduleJob(3);
        shadowOf(thread(testLooper).getLooper()).idle();
        cfLooper.scheduleJob(2);
        // The main thread has not run yet, so the first two jobs ran on their loopers' threads.
        assertEquals(asList("OMLooper.nativeOnExecuteJob(341, 1)", "TestLooper.nativeOnExecuteJob(343, 3)"),
            Host.nativeCalls());
        // Idling the main looper runs the OMCFLooper job last, which makes it the third recorded
        // call.
        Host.idle();
        assertEquals("OMCFLooper.nativeOnExecuteJob(342, 2)", Host.nativeCalls().get(2));

        looper.quit();
        testLooper.quit();
        // join waits up to 5 s for each thread, so the isAlive check does not race the shutdown
        // that quit() started.
        thread(looper).join(5000);
        thread(testLooper).join(5000);
        assertFalse(thread(looper).isAlive() || thread(testLooper).isAlive());
        Host.clearNativeCalls();
        looper.scheduleJob(4);
        testLooper.scheduleJob(5);
        // Jobs scheduled after quit never run, so nothing is recorded.
        assertEquals(Collections.emptyList(), Host.nativeCalls());
    }

    @Test
    public void aLooperOverAGivenHandlerNeverQuitsItsThread() throws Exception {
        HandlerThread owner = new HandlerThread("owner");
        owner.start();
        OMLooper looper = withPointer(new OMLooper(new Handler(owner.getLooper())), 344);
        TestLooper testLooper = withPointer(new TestLooper(new Handler(owner.getLooper())), 345);
        // Asked on the test thread, which is not the owner thread.
        assertFalse(looper.isCurrentThread());
        // With a given Handler, quit() leaves the owner thread running, so jobs scheduled
        // afterwards still run once that looper is idled.
        looper.quit();
        testLooper.quit();
        looper.scheduleJob(6);
        testLooper.scheduleJob(7);
        shadowOf(owner.getLooper()).idle();
        assertEquals(asList("OMLooper.nativeOnExecuteJob(344, 6)", "TestLooper.nativeOnExecuteJob(345, 7)"),
            Host.nativeCalls());
        final boolean[] onThread = new boolean[2];
        new Handler(owner.getLooper()).post(() -> {
            onThread[0] = looper.isCurrentThread();
            onThread[1] = testLooper.isCurrentThread();
        });
        shadowOf(owner.getLooper()).idle();
        // Both loopers report the owner's thread as their current thread.
        assertTrue(onThread[0] && onThread[1]);
        // The test started this thread, so the test ends it.
        owner.quit();
    }
}
