/*
 * Tests how OMProcessServiceHelper starts processes in numbered process-service slots and gives
 * those slots back. Robolectric's shadow application answers bindService for each slot with a
 * binder the test chooses. That binder can be the real service, a binder that forwards
 * transactions, a stub whose process ends early, or one whose spawn fails. The helper's start
 * blocks its caller until the spawn answers, so it runs on a separate native thread while the test
 * thread idles the main looper, where bind callbacks arrive. Every wait is bounded by TIMEOUT_MS,
 * and Host's recorded native calls show spawns and process ends.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProcessServiceSpawnTest {
    /**
     * How many slot components get a binder; the last test fills all three and expects one more
     * start to find none.
     */
    private static final int SLOTS = 3;
    /**
     * Upper bound, in milliseconds, for each of the polling waits below.
     */
    private static final long TIMEOUT_MS = 20000;

    private static ComponentName slot(Application app, int i) {
        // A slot's component is the helper's JALSATOR_PROCESSSERVICE_ID with the slot index
        // appended, in the app's own package.
        return new ComponentName(app.getPackageName(), OMProcessServiceHelper.JALSATOR_PROCESSSERVICE_ID + i);
    }

    /** Android's part: bindService to any process service slot hands out the given service binder. */
    private static void bindSlotsTo(Application app, IBinder binder) {
        // unbindService then no longer calls onServiceDisconnected, so a disconnect happens only
        // when a test calls it itself.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (int i = 0; i < SLOTS; i++) {
            // The same binder answers every slot, keyed by an intent naming that slot's component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(slot(app, i)), slot(app, i), binder);
        }
    }

    /**
     * The helper's connections to process service slots among the given ones. The native thread
     * may bind while this runs, so it reads a copy and skips an entry not yet filled in.
     */
    private static List<ServiceConnection> slotConnections(List<ServiceConnection> connections) {
        List<ServiceConnection> slots = new ArrayList<>();
        for (Object connection : connections.toArray()) {
            // Only connections of classes declared inside OMProcessServiceHelper count, which
            // leaves out any other connection the app holds.
            if (connection != null && connection.getClass().getEnclosingClass() == OMProcessServiceHelper.class) {
                slots.add((ServiceConnection) connection);
            }
        }
        return slots;
    }

    /** Waits until the native thread's calls have returned, running what Android posts meanwhile. */
    private static <T> List<T> await(List<Future<T>> calls) throws Exception {
        // One deadline covers all the calls together, not each call separately.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        List<T> results = new ArrayList<>();
        for (Future<T> call : calls) {
            while (!call.isDone()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Each pass runs what Android posted, such as service connections, since the
                // native thread may be waiting on them.
                Host.idle();
                Thread.sleep(1);
            }
            // get rethrows a failure of the call wrapped in an ExecutionException, which fails the
            // test.
            results.add(call.get());
        }
        return results;
    }

    private static <T> T onNativeThread(Callable<T> call) throws Exception {
        // A fresh single thread for each call; shutdown afterwards lets that thread end once the
        // call has returned.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return await(Collections.singletonList(thread.submit(call))).get(0);
        } finally {
            thread.shutdown();
        }
    }

    /**
     * Unlike await, this does not idle the looper, so the condition must become true through other
     * threads or the check itself.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    @Test
    public void launchStopsStaleProcessServices() {
        // Installs without launching, so the slot binders can be registered before launch runs.
        Application app = Host.install();
        // The process services that an earlier run left, with their binders handed to bindService.
        bindSlotsTo(app, Robolectric.buildService(OMProcessService0.class).create().get().onBind(new Intent()));
        Host.launch();
        List<ComponentName> stopped = new ArrayList<>();
        // Drains the stop requests the shadow recorded, oldest first; launch is expected to have
        // stopped each slot in order.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent());
        }
        assertEquals(Arrays.asList(slot(app, 0), slot(app, 1), slot(app, 2)), stopped);
    }

    @Test
    public void startSpawnsInAProcessServiceAndDoneOrStopFreesIt() throws Exception {
        final Application app = Host.loadApplication();
        // The service is created in this JVM by Robolectric, and its onBind binder is the one that
        // every transaction ends up on.
        Service service = Robolectric.buildService(OMProcessService0.class).create().get();
        final IBinder serviceBinder = service.onBind(new Intent());
        // The service runs in another process: the helper gets a binder that only carries
        // transactions across, so calls go through the Proxy and the service's Stub.
        bindSlotsTo(app, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return serviceBinder.transact(code, data, reply, flags);
            }
        });
        // The test's own interface sits straight on the service binder and is used only to poll
        // killable.
        final OMIProcessService processService = OMIProcessService.Stub.asInterface(serviceBinder);
        // A spawn of an earlier test may still be ending.
        awaitTrue(processService::killable);
        // Cleared so that only this spawn's calls are looked for.
        Host.clearNativeCalls();

        // The stand-in's nativeStart returns once it has reported creation, so the spawned process
        // sends done() at once. Holding the helper's lock (start takes it too) keeps that done()
        // waiting until start has returned, as for a process that runs a while.
        final int pid = onNativeThread(() -> {
            synchronized (OMProcessServiceHelper.class) {
                return OMProcessServiceHelper.start(0, true, new int[0], new byte[] { 1, 2 });
            }
        });
        // The service runs in the test's own JVM, so the pid it answers is this process's pid.
        assertEquals(Process.myPid(), pid);
        // The fds array and the data bytes reached nativeStart in the spawned process.
        assertTrue(Host.nativeCalls().contains("OMProcessServiceHandler.nativeStart(int[], byte[])"));
        // done(): native hears the process is gone and its service is unbound.
        awaitTrue(() -> Host.nativeCalls().contains("OMProcessServiceHelper.nativeOnProcessDestroy(" + pid + ")"));
        // Exactly one slot connection has been unbound, the one freed by done().
        assertEquals(1, slotConnections(shadowOf(app).getUnboundServiceConnections()).size());

        // stop(pid) while the process runs: it is unbound and native hears the pid is gone.
        awaitTrue(processService::killable);
        // Cleared again so that the second spawn's nativeStart and end are looked for alone.
        Host.clearNativeCalls();
        // This second spawn in the process takes a while to report (each log line waits 100 ms);
        // start answers only once it has.
        ShadowLog.setTimeSupplier(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        });
        String stopped = onNativeThread(() -> {
            synchronized (OMProcessServiceHelper.class) {
                // The second spawn carries no fds and no data, and the recorded nativeStart shows
                // null for them.
                int running = OMProcessServiceHelper.start(-1, false, null, null);
                boolean started = Host.nativeCalls().contains("OMProcessServiceHandler.nativeStart(int[], null)");
                OMProcessServiceHelper.stop(running);
                // Joins the pid, whether nativeStart ran before start returned, the unbound count
                // (now 2) and whether native heard of the end. All of it is read before the lock
                // is released.
                return running + " " + started + " " + slotConnections(shadowOf(app).getUnboundServiceConnections()).size() + " "
                    + Host.nativeCalls().contains("OMProcessServiceHelper.nativeOnProcessDestroy(" + running + ")");
            }
        });
        // Restores the default supplier so later log lines are not slowed down.
        ShadowLog.setTimeSupplier(null);
        // Both spawns ran in this JVM, so the second one answers the same pid as the first.
        assertEquals(pid + " true 2 true", stopped);
        awaitTrue(processService::killable);
    }

    @Test
    public void processEndingBeforeItsSpawnAnswersKeepsItsPidAndReportsItsEnd() throws Exception {
        final Application app = Host.loadApplication();
        // The pid this stub's spawn answers.
        final int pid = 4242;
        // A service whose spawned process ends, and sends done(), before spawn() answers its pid.
        bindSlotsTo(app, new OMIProcessService.Stub() {
            @Override
            public boolean killable() {
                return true;
            }

            @Override
            public void indirectSpawnResult(long id, int childPid) {
            }

            @Override
            public int spawn(final OMIProcessServiceCallback cb, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data) {
                // done() is sent from a separate thread and joined for up to a second, so the
                // process's end arrives before spawn returns its pid.
                Thread process = new Thread(() -> {
                    try {
                        cb.done();
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                });
                process.start();
                try {
                    process.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return pid;
            }
        });
        Host.clearNativeCalls();
        final String destroyed = "OMProcessServiceHelper.nativeOnProcessDestroy(" + pid + ")";
        // start still answers the pid, although done() for that process came in before the pid was
        // known.
        assertEquals(pid, (int) onNativeThread(() -> OMProcessServiceHelper.start(0, true, null, null)));
        awaitTrue(() -> Host.nativeCalls().contains(destroyed));
        // The process has ended: stopping it finds nothing and native hears of its end only once.
        OMProcessServiceHelper.stop(pid);
        // The earlier done() and the stop together produce a single end report.
        assertEquals(1, Collections.frequency(Host.nativeCalls(), destroyed));
    }

    /** The native runtime calls start on a thread of its own; returns once that call waits for its spawn. */
    private static Future<Integer> waitingStart(ExecutorService nativeThreads, Application app) throws Exception {
        // The slot connections bound so far, so the wait below can see a new one appear.
        final int bound = slotConnections(shadowOf(app).getBoundServiceConnections()).size();
        // A one-element array lets the submitted task hand its thread back to the test thread.
        final Thread[] caller = new Thread[1];
        Future<Integer> start = nativeThreads.submit(() -> {
            caller[0] = Thread.currentThread();
            return OMProcessServiceHelper.start(0, true, null, null);
        });
        // Ready once a new slot is bound and the caller sits in WAITING, meaning start is blocked
        // on its spawn rather than still binding.
        awaitTrue(() -> slotConnections(shadowOf(app).getBoundServiceConnections()).size() > bound
            && caller[0].getState() == Thread.State.WAITING);
        return start;
    }

    @Test
    public void processesDyingBeforeSpawnEndTheirStartsAndGiveSlotsBackOnce() throws Exception {
        final Application app = Host.loadApplication();
        final CountDownLatch spawning = new CountDownLatch(1);
        final CountDownLatch died = new CountDownLatch(1);
        // Service processes that die while spawning: the call fails once the test lets it.
        bindSlotsTo(app, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Signals that a spawn transaction reached the service, blocks until the test lets
                // the process die, then fails as a dead process does.
                spawning.countDown();
                try {
                    died.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new DeadObjectException();
            }
        });
        // SLOTS + 1 threads, so that every slot plus one extra start can block at the same time.
        ExecutorService nativeThreads = Executors.newFixedThreadPool(SLOTS + 1);
        try {
            Future<Integer> first = waitingStart(nativeThreads, app);
            Future<Integer> second = waitingStart(nativeThreads, app);
            awaitTrue(() -> {
                // Idles so the binds go through and a spawn transaction can reach the service.
                Host.idle();
                return spawning.getCount() == 0;
            });
            // Android tells the helper that each process is gone, the later one first.
            List<ServiceConnection> connections = slotConnections(shadowOf(app).getBoundServiceConnections());
            // Disconnecting the second slot ends the second start with -1, although its spawn call
            // is still blocked.
            connections.get(1).onServiceDisconnected(null);
            assertEquals(-1, (int) second.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
            connections.get(0).onServiceDisconnected(null);
            assertEquals(-1, (int) first.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
            // Lets the blocked spawn transactions throw DeadObjectException.
            died.countDown();

            // Every slot taken by a start still waiting for its service: the next start gets none.
            List<Future<Integer>> waiting = new ArrayList<>();
            // Both slots freed above can be taken again, so all three slots fill with waiting
            // starts.
            for (int i = 0; i < SLOTS; i++) {
                waiting.add(waitingStart(nativeThreads, app));
            }
            // This fourth start finds no free slot and returns -1 without waiting for anything.
            waiting.add(nativeThreads.submit(() -> OMProcessServiceHelper.start(0, true, null, null)));
            assertEquals(-1, (int) waiting.get(SLOTS).get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
            // The waiting starts end when their services' spawn calls fail.
            assertEquals(Collections.nCopies(SLOTS + 1, -1), await(waiting));
        } finally {
            // Releasing again in finally keeps a failed assertion from leaving binder threads
            // blocked for up to TIMEOUT_MS.
            died.countDown();
            nativeThreads.shutdown();
        }
    }
}
