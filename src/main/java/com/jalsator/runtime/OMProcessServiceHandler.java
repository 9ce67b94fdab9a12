/*
 * Answers the service process's forwarded lifecycle events through a map of event names to
 * handlers, held by a lazily created singleton. Binding returns an OMIProcessService stub whose
 * spawn takes the caller's callback, file descriptors and data, starts a main thread that loads
 * the application if needed and runs nativeStart, then blocks until setCreationResult reports
 * whether startup worked. The creation flags shared between spawn and that report are guarded by
 * mCreationLock and its condition. The exit code nativeStart returns is cached and passed to
 * System.exit when the service is destroyed.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OMProcessServiceHandler {
    private static final String TAG = "jalsator";

    private static final boolean DEBUG = false;
    /**
     * Seconds spawn waits for setCreationResult before giving up and returning -1.
     */
    private static final int MAX_WAITING_TIME_SEC = 20;

    private Service mProcessService;
    private OMIProcessServiceCallback mMainProcessCallback;
    private Thread mMainThread;

    /*
     * For safely waiting on the creating result of main thread.
     * (mCreationFinished && mCreationSuccess) == true means we successfully created the process.
     */
    private boolean mCreationSuccess;
    private boolean mCreationFinished;
    private Lock mCreationLock;
    private Condition mCreationCondVar;

    /**
     * nativeStart's return value; stays -1 until it returns.
     */
    private int mCachedExitCode;

    protected interface EventHandler {
        Object onEvent(Service service, Object[] args);
    }

    /**
     * Event name to handler; onEvent logs names with no entry and answers them with null.
     */
    private HashMap<String, EventHandler> mHandlerMap;
    private static EventHandler sIdleHandler = new EventHandler() {
        @Override
        public Object onEvent(Service service, Object[] args) {
            return null;
        }
    };

    protected void bindIdleHandler(String methodName)
    {
        mHandlerMap.put(methodName, sIdleHandler);
    }

    protected void bindHandler(String methodName, EventHandler handler)
    {
        mHandlerMap.put(methodName, handler);
    }

    protected void unbindHandler(String methodName)
    {
        mHandlerMap.remove(methodName);
    }

    /**
     * INSTANCE is built on first access, and class initialization makes that creation happen once
     * without explicit locking.
     */
    private static class LazyHolder {
        private static final OMProcessServiceHandler INSTANCE = new OMProcessServiceHandler();
    }

    private OMProcessServiceHandler() {
        mHandlerMap = new HashMap<String, EventHandler>();
        mCreationSuccess = false;
        mCreationFinished = false;
        mCreationLock = new ReentrantLock();
        mCreationCondVar = mCreationLock.newCondition();
        mCachedExitCode = -1;

        bindHandler("onStartCommand", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                // Arguments arrive in the order OMProcessService passes them, with the ints boxed
                // as Integer.
                Intent intent = (Intent)args[0];
                int flags = (Integer)args[1];
                int startId = (Integer)args[2];
                return onStartCommand(service, intent, flags, startId);
            }
        });

        // onBind()
        bindHandler("onBind", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                return onBind(service, (Intent)args[0]);
            }
        });

        // onUnbind()
        bindIdleHandler("onUnbind");
        // Replaces the idle entry bound just above, so onUnbind events are answered by
        // onUnbind(service, intent).
        bindHandler("onUnbind", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                return onUnbind(service, (Intent) args[0]);
            }
        });

        // pre-onCreate()
        bindHandler("preOnCreate", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                preOnCreate(service);
                return null;
            }
        });

        // onCreate()
        bindIdleHandler("onCreate");

        // onDestroy()
        bindHandler("onDestroy", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                onDestroy(service);
                return null;
            }
        });

        // onLowMemory()
        // onTrimMemory()
        bindIdleHandler("onLowMemory");
        bindIdleHandler("onTrimMemory");

        // pre-onDestroy()
        bindHandler("preOnDestroy", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                preOnDestroy(service);
                return null;
            }
        });

        // onTaskRemoved()
        bindHandler("onTaskRemoved", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] args) {
                onTaskRemoved(service, (Intent)args[0]);
                return null;
            }
        });
    }

    private final OMIProcessService.Stub mBinder = new OMIProcessService.Stub() {
        @Override
        public boolean killable() {
            // Killable when no main thread was started, it has finished, or its interrupt flag is
            // set, as preOnDestroy does.
            return mMainThread == null || !mMainThread.isAlive() || mMainThread.isInterrupted();
        }

        @Override
        public void indirectSpawnResult(long id, int pid) {
            throw new UnsupportedOperationException("The spawn for child process (ProcessService) is not supported yet.");
        }

        @Override
        public int spawn(final OMIProcessServiceCallback cb, final boolean loadRuntime, ParcelFileDescriptor[] fds, final byte[] data) {
            int ret = -1;

            // The following block must not run twice.
            if (mMainThread != null && mMainThread.isAlive()) {
                // Recursive spawning in the same process is not supported.
                Log.wtf(TAG, "Recursive spawn happens on ProcessService!!!!");
                return ret;
            }
            mMainProcessCallback = cb;

            // detachFd gives each descriptor to the native side as a raw int that the
            // ParcelFileDescriptor no longer closes; null entries become -1 so positions stay
            // aligned.
            final int fdArray[] = new int[fds.length];
            for (int i = 0; i < fds.length; i++) {
                if (fds[i] == null) {
                    fdArray[i] = -1;
                    continue;
                }

                fdArray[i] = fds[i].detachFd();
            }

            // A later spawn in this process waits for its own start's report, not the last one's.
            mCreationLock.lock();
            try {
                mCreationFinished = false;
                mCreationSuccess = false;
            } finally {
                mCreationLock.unlock();
            }

            mMainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The application is loaded once per process; loadRuntime chooses between the
                    // full load and one with DISABLE_RUNTIME.
                    if (!OMApplication.isApplicationLoaded()) {
                        if (loadRuntime) {
                            OMApplication.loadApplication(
                                    mProcessService,
                                    mProcessService.getClass().getClassLoader(),
                                    null
                            );
                        } else {
                            OMApplication.loadApplication(
                                    mProcessService,
                                    mProcessService.getClass().getClassLoader(),
                                    null,
                                    OMApplication.ApplicationLoadingOption.DISABLE_RUNTIME
                            );
                        }
                    }

                    // On Android's scale lower means higher priority, so -1 runs this thread
                    // slightly above the default 0.
                    android.os.Process.setThreadPriority(-1);


                    // Blocks for the whole native run; the result becomes onDestroy's exit code.
                    mCachedExitCode = OMProcessServiceHandler.nativeStart(fdArray, data);

                    try {
                        // If the callback cannot be delivered, this process kills itself.
                        mMainProcessCallback.done();
                    } catch (RemoteException e) {
                        Log.d(TAG, "killing self...");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });

            mMainThread.start();
            // On timeout the main thread keeps running, but spawn still returns -1.
            waitUninterruptibly(MAX_WAITING_TIME_SEC, TimeUnit.SECONDS);

            mCreationLock.lock();
            try {
                if (mCreationFinished && mCreationSuccess) {
                    ret = android.os.Process.myPid();
                }
            } finally {
                mCreationLock.unlock();
            }

            return ret;
        }
    };

    /*
     * Handlers for ProcessService Events
     */

    private Object onStartCommand(Service service, Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    private Object onBind(Service service, Intent intent) {
        return mBinder;
    }

    private Object onUnbind(Service service, Intent intent) {
        return false;
    }

    private void preOnCreate(Service service) {
        // Stored before super.onCreate so spawn's thread can hand the service to loadApplication.
        mProcessService = service;
    }

    private void preOnDestroy(Service service) {
        if (mMainThread != null && mMainThread.isAlive()) {
            mMainThread.interrupt();
        }

        // let the OS launch our onDestroy() handler
        service.stopSelf();
    }

    /**
     * Calls preOnDestroy and onDestroy directly, so the process exits at once rather than after
     * the OS calls onDestroy.
     */
    private void onTaskRemoved(Service service, Intent rootIntent) {
        preOnDestroy(service);
        onDestroy(service);
    }

    private void onDestroy(Service service) {
        // Ends the whole process with nativeStart's code, or -1 if it has not returned.
        System.exit(mCachedExitCode);
    }

    private void waitUninterruptibly(long timeout, TimeUnit unit) {
        mCreationLock.lock();

        try {
            // An absolute deadline makes earlier waits count against the limit, e.g. 20 s becomes
            // 20,000,000,000 ns.
            long remainingNanos = unit.toNanos(timeout);
            long end = System.nanoTime() + remainingNanos;

            while (true) {
                if (mCreationFinished || remainingNanos <= 0) {
                    return;
                }

                try {
                    // may also return on a "spurious wakeup", so the loop rechecks the condition
                    mCreationCondVar.await(remainingNanos, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    // we must not exit on interruption.
                }
                remainingNanos = end - System.nanoTime();
            }

        } finally {
            mCreationLock.unlock();
        }
    }

    /**
     * Both flags are set under the lock and signalAll wakes spawn's waiter, which then reads them
     * as a consistent pair.
     */
    private void setCreationResultAndNotify(boolean successful) {
        mCreationLock.lock();
        try {
            mCreationFinished = true;
            mCreationSuccess = successful;
            mCreationCondVar.signalAll();
        } finally {
            mCreationLock.unlock();
        }
    }

    // === Public methods ===

    @SuppressWarnings("unused") // Called via reflection from OMProcessService.OMRuntimeInvoker.
    public static Object onEvent(Service service, String eventName, Object[] args) {
        // The first call creates the singleton and its handler map.
        EventHandler eventHandler = OMProcessServiceHandler.LazyHolder.INSTANCE.mHandlerMap.get(eventName);
        if (eventHandler == null) {
            Log.e(TAG, "Unhandled event handler " + eventName + ". Ignoring");
            return null;
        }

        return eventHandler.onEvent(service, args);
    }

    /**
     * Reports how startup went and ends the wait in spawn.
     */
    public static void setCreationResult(boolean successful) {
        LazyHolder.INSTANCE.setCreationResultAndNotify(successful);
    }

    private static native int nativeStart(int[] fds, byte[] data);
}
