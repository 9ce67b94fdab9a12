package com.jalsator.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages a fixed pool of ProcessService slots whose size comes from manifest metadata. A slot
 * leaves the pool only after a successful bind in start() and returns through free(). Where both
 * are taken, the class monitor is acquired before mSpawnLock.
 */
public class OMProcessServiceHelper {

	/**
	 * Private constructor
	 */
	private OMProcessServiceHelper() {
		ApplicationInfo appInfo = OMApplication.getApplicationInfo();
		if (appInfo == null) {
			throw new RuntimeException(
					"Could not initialize OMProcessService");
		}
		// Bundle.getInt returns 0 for a missing key, so absent metadata fails the minimum check
		// below.
		int limitOfProcessService = appInfo.metaData
				.getInt(NUM_PROCESS_SERVICES);
		if (limitOfProcessService < MIN_NUM_PROCESS_SERVICES) {
			throw new RuntimeException(
					"At least " + MIN_NUM_PROCESS_SERVICES + " ProcessService(s) are needed for jalsator runtime.");
		}
		// Slots are appended in ascending order, so with a limit of 3 the pool is [0, 1, 2] and
		// the first start() takes slot 0.
		for (int i = 0; i < limitOfProcessService; i++) {
			mFreeServiceSlots.add(i);
		}
		// Spawn calls run on this thread rather than on the thread that delivers
		// onServiceConnected.
		HandlerThread thread = new HandlerThread("ProcessServiceConnectionHandler", -1);
		thread.start();
		mHandler = new ProcessServiceConnectionHandler(thread.getLooper());
		sInitialized = true;
	}

	/**
	 * This function tries to stop any stale ProcessService.
	 */
	static public void cleanupStaleService() {
		// Stops every slot's service by name only. The slot pool and pid map are not touched, so a
		// slot in use keeps its bookkeeping.
		final ApplicationInfo appInfo = OMApplication.getApplicationInfo();
		if (appInfo == null) {
			throw new RuntimeException(
					"ApplicationInfo not available");
		}
		int limitOfProcessService = appInfo.metaData
				.getInt(NUM_PROCESS_SERVICES);
		Context context = OMApplication.getApplicationContext();
		for (int i = 0; i < limitOfProcessService; i++) {
			// The class name for each process service is
			// "com.jalsator.runtime.OMProcessService" + i.
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(
					OMApplication.getApplicationPackageName(),
					JALSATOR_PROCESSSERVICE_ID + i));
			if (context.stopService(intent)) {
				Log.i(TAG, "Cleaning up stale ProcessService" + i);
			}
		}
	}

	/**
	 * @return The singleton instance used to manage the process services
	 */
	static public OMProcessServiceHelper getInstance() {
		// Holder idiom: the constructor runs on the first call, and JVM class initialization makes
		// that thread-safe. If the constructor throws, every later call fails too.
		return LazyHolder.INSTANCE;
	}

	/**
	 * Convert given native file descriptors to ParcelFileDescriptor. This
	 * function does not close the given file descriptors, so the caller should
	 * be responsible for closing file descriptors.
	 */
	static private ParcelFileDescriptor[] parcelFileDescriptors(int[] fds) {
		// An fd that cannot be converted leaves a null at the same index, so positions still match
		// the input array.
		ParcelFileDescriptor[] ret = new ParcelFileDescriptor[fds.length];
		for (int i = 0; i < fds.length; i++) {
			try {
				ret[i] = ParcelFileDescriptor.fromFd(fds[i]);
			} catch (IOException e) {
				Log.w(TAG,
						"Failed to convert native fd to ParcelFileDescriptor",
						e);
				ret[i] = null;
			}
		}
		return ret;
	}

	/**
	 * Close the duplicates that parcelFileDescriptors made.
	 */
	static private void closeFileDescriptors(ParcelFileDescriptor[] fds) {
		for (ParcelFileDescriptor fd : fds) {
			try {
				if (fd != null) {
					fd.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Failed to close ParcelFileDescriptor", e);
			}
		}
	}

	/**
	 * Free the process service.
	 */
	private void free(ProcessServiceConnection connection) {
		// Reached from stop(), from onServiceDisconnected and from the remote done() callback, so
		// it may run more than once for one connection. A repeat only logs the slot instead of
		// adding it twice.
		synchronized (OMProcessServiceHelper.class) {
			if (mPidServiceMap.containsKey(connection.mPid)) {
				mPidServiceMap.remove(connection.mPid);
			}
			if (connection.isBound()) {
				connection.unbind();
			}
			if (!mFreeServiceSlots.contains(connection.mServiceNumber)) {
				// Head insertion makes the peek() in start() reuse the most recently freed slot
				// first.
				mFreeServiceSlots.addFirst(connection.mServiceNumber);
			} else {
				Log.w(TAG, "Freeing already freed service: " + connection.mServiceNumber);
			}
			// If the spawn already finished, native code is told the pid is gone. Otherwise the
			// flag is set so start() stops waiting.
			mSpawnLock.lock();
			try {
				// If the process has not finished spawning, let
				// onProcessCreate wake up the thread waiting in start().
				if (connection.mFinishedSpawning) {
					nativeOnProcessDestroy(connection.mPid);
				} else {
					onProcessCreate(connection);
				}
			} finally {
				mSpawnLock.unlock();
			}
		}
	}

	/**
	 * Free the process service.
	 * 
	 * @param pid
	 *            The process pid of this spawned process.
	 */
	private void free(int pid) {
		ProcessServiceConnection connection;
		// Only the lookup is done here; free(connection) takes the monitor again itself. An
		// unknown pid is only logged.
		synchronized (OMProcessServiceHelper.class) {
			connection = mPidServiceMap.get(pid);
		}
		if (connection == null) {
			Log.w(TAG, "Trying to stop a non-existing ProcessService");
		} else {
			free(connection);
		}
	}

	/**
	 * Called when a process service has been created and the native pid is
	 * available.
	 */
	private void onProcessCreate(ProcessServiceConnection connection) {
		// Idempotent: only the first call sets the flag and signals, and later calls do nothing.
		// The flag is set under the same lock start() checks it with, so a signal sent before
		// start() waits is not lost.
		mSpawnLock.lock();
		try {
			if (!connection.mFinishedSpawning)
			{
				connection.mFinishedSpawning = true;
				mSpawnCondVar.signalAll();
			}
		}
		finally
		{
			mSpawnLock.unlock();
		}
	}

	/**
	 * Start a process.
	 * 
	 * @param nice
	 *            The nice value for the spawned process. Nice < 0 means higher
	 *            CPU resources and nice > 0 means lower CPU resources.
	 * @param loadRuntime
	 *            Whether jalsator runtime is going to be load in the newly spawned process.
	 *            If false, fds could be useless.
	 * @param fds
	 *            The file descriptors that would be used by the newly spawned
	 *            process.
	 * @param data
	 *            The data that need to be passed to the newly spawned process.
	 * @return The pid of the newly spawned process, -1 if failed.
	 */
	static public int start(int nice, boolean loadRuntime, int[] fds, byte[] data) {
		if (!OMApplication.isApplicationLoaded()) {
			throw new IllegalStateException(
					"Calling OMRuntimeServiceHelper.startService before loading application.");
		}

		// A null fds array is treated as empty.
		if (fds == null) {
			fds = new int[0];
		}

		// 0 gives plain BIND_AUTO_CREATE. A positive nice adds BIND_WAIVE_PRIORITY and a negative
		// one adds BIND_IMPORTANT; the magnitude is ignored.
		int bindFlag = Context.BIND_AUTO_CREATE;
		if (nice > 0) {
			bindFlag |= Context.BIND_WAIVE_PRIORITY;
		} else if (nice < 0) {
			bindFlag |= Context.BIND_IMPORTANT;
		}
		// Bind to the service.
		ConnectionArgs connectionArgs = new ConnectionArgs(loadRuntime, parcelFileDescriptors(fds), data);
		ProcessServiceConnection connection;
		synchronized (OMProcessServiceHelper.class) {
			if (getInstance().mFreeServiceSlots.isEmpty()) {
				Log.e(TAG, "No available ProcessService");
				closeFileDescriptors(connectionArgs.mFds);
				return -1;
			}
			// Peek first and pop only after bind() succeeds, so a failed bind leaves the slot in
			// the pool.
			int serviceNumber = getInstance().mFreeServiceSlots.peek();
			connection = new ProcessServiceConnection(
					bindFlag, serviceNumber, connectionArgs);
			if (connection != null && connection.bind()) {
				getInstance().mFreeServiceSlots.pop();
			} else {
				// Failed to bind to the service.
				closeFileDescriptors(connectionArgs.mFds);
				return -1;
			}
		}
		Lock spawnLock = getInstance().mSpawnLock;
		Condition spawnCondVar = getInstance().mSpawnCondVar;
		boolean failed = false;
		spawnLock.lock();
		try {
			// Rechecking the flag in a loop covers spurious wakeups.
			while (!connection.mFinishedSpawning)
			{
				spawnCondVar.await();
			}
		} catch (InterruptedException e) {
			failed = true;
		} finally {
			spawnLock.unlock();
		}
		// The spawn call has handed the duplicates over, or failed.
		closeFileDescriptors(connectionArgs.mFds);
		int result;
		synchronized (OMProcessServiceHelper.class) {
			if (failed || connection.mPid == -1) {
				// We failed to spawn the process.
				// Free the service to make sure we have released all the
				// resources it uses.
				getInstance().free(connection);
				result = -1;
			} else {
				// The pid is registered only after a successful spawn, so stop() and
				// isChildProcessAlive() see it only once start() has returned it, and only while
				// the process runs: done() may already have freed it.
				if (connection.isBound()) {
					getInstance().mPidServiceMap.put(connection.mPid, connection);
				}
				// Return the pid
				result = connection.mPid;
			}
		}
		return result;
	}

	/**
	 * Stop a process.
	 * 
	 * @param pid
	 *            The pid of the stopped process.
	 */
	static public void stop(int pid) {
		getInstance().free(pid);
	}

	private static boolean isChildProcessAlive(int pid) {
		synchronized (OMProcessServiceHelper.class) {
			return getInstance().mPidServiceMap.containsKey(pid);
		}
	}

	static public void testOnNeed() {
		// Only the presence of the variable is checked, not its value.
		String env = System.getenv("POSIX_SPAWN_TEST");
		if (env != null) {
			TEST();
		}
	}
	static public native void TEST();

	static private native void nativeOnProcessDestroy(int pid);

	private static class ConnectionArgs {
		public final boolean mLoadRuntime;
		public final ParcelFileDescriptor[] mFds;
		public final byte[] mData;
		
		public ConnectionArgs(boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data)
		{
			mLoadRuntime = loadRuntime;
			mFds = fds;
			mData = data;
		}
	}
	
	private static class ProcessServiceConnection implements ServiceConnection {
		public ProcessServiceConnection(
				int bindFlag,
				int serviceNumber,
				ConnectionArgs connectionArgs) {
			mBindFlag = bindFlag;
			mServiceNumber = serviceNumber;
			mConnectionArgs = connectionArgs;
		}

		public boolean isBound() {
			return mBound;
		}

		private Intent getServiceIntent() {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(
					OMApplication.getApplicationPackageName(),
					JALSATOR_PROCESSSERVICE_ID + mServiceNumber));
			return intent;
		}

		/**
		 * Returns true at once if already bound. startService runs first so the service exists
		 * apart from the binding. A null result means no such service, and false is returned
		 * without binding. If binding fails, the started service is stopped again.
		 */
		public boolean bind() {
			if (isBound()) {
				return true;
			}
			Context context = OMApplication.getApplicationContext();
			Intent intent = getServiceIntent();
			if (context.startService(intent) != null) {
				mBound = context.bindService(intent, this, mBindFlag);
				if (!mBound) {
					context.stopService(intent);
				}
			}
			return mBound;
		}

		/**
		 * Stops the service before unbinding. Does nothing when not bound.
		 */
		public void unbind() {
			if (isBound()) {
				Context context = OMApplication.getApplicationContext();
				Intent intent = getServiceIntent();
				context.stopService(intent);
				context.unbindService(this);

				mBound = false;
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with our
			// service through an OMIProcessService IDL interface, so get a
			// client-side representation of that from the raw service object.
			mProcessService = OMIProcessService.Stub.asInterface(service);
			
			// The remote spawn is handed to the handler thread instead of being called in this
			// callback.
			Message msg = OMProcessServiceHelper.getInstance().mHandler.obtainMessage(0, this);
			OMProcessServiceHelper.getInstance().mHandler.sendMessage(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mProcessService = null;
			// If the process dies before spawning finished, free() also wakes the start() call
			// waiting on this connection.
			OMProcessServiceHelper.getInstance().free(this);
		}

		/**
		 * @return True if bound to the service correctly, may be not running.
		 */
		private boolean mBound = false;

		/**
		 * The bind flag of this process service.
		 */
		private int mBindFlag;

		/**
		 * Pid of the running process, -1 if the process is not running.
		 */
		private int mPid = -1;

		/**
		 * The argument of the service
		 */
		private ConnectionArgs mConnectionArgs;
		
		/**
		 * True if the service did spawn the process.
		 */
		private boolean mFinishedSpawning = false;

		/**
		 * The callback binder used to handle the indirect spawn.
		 */
		private OMIProcessServiceCallback.Stub mCallbackBinder = new OMIProcessServiceCallback.Stub() {
			@Override
			public void indirectSpawn(long id, int nice, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data) {
				throw new UnsupportedOperationException(
						"The spawn for child process (ProcessService) is not supported yet.");
			}

			@Override
			public void done() {
				// The remote side reports that the spawned process ended; its slot is released once
				// the spawn call has answered, so a process that ends at once is not taken for a
				// failed spawn.
				OMProcessServiceHelper helper = OMProcessServiceHelper.getInstance();
				helper.mSpawnLock.lock();
				try {
					while (!mFinishedSpawning) {
						helper.mSpawnCondVar.awaitUninterruptibly();
					}
				} finally {
					helper.mSpawnLock.unlock();
				}
				helper.free(ProcessServiceConnection.this);
			}
		};

		/**
		 * Number of the service slot. The service name should be
		 * "com.jalsator.runtime.OMProcessServiceX" where X = mServiceNumber, and similarly,
		 * the class name for this service should be
		 * "com.jalsator.runtime.OMProcessServiceX".
		 */
		public final int mServiceNumber;

		/**
		 * The IDL interface for the remote binder.
		 */
		private OMIProcessService mProcessService;
	};

	/**
	 * A worker thread to start up ProcessService.
	 */
	private class ProcessServiceConnectionHandler extends Handler {
		/**
		 * Constructor
		 */
		public ProcessServiceConnectionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ProcessServiceConnection connection = (ProcessServiceConnection) (msg.obj);
			// Spawns at most once per connection; a reconnect after a pid is known does not spawn
			// again.
			if (connection.mPid == -1) {
				try {
					// Any exception leaves mPid at -1, which start() treats as failure.
					connection.mPid = connection.mProcessService.spawn(connection.mCallbackBinder, connection.mConnectionArgs.mLoadRuntime, connection.mConnectionArgs.mFds, connection.mConnectionArgs.mData);
				} catch (Exception e) {
					connection.mPid = -1;
				} finally {
					// If the spawn itself failed, then must make sure
					// onProcessCreate is always called to turn off the
					// waiting.
					onProcessCreate(connection);
				}
			}
		}
	}
	
	/**
	 * Handler to handle ProcessService connection.
	 */
	private ProcessServiceConnectionHandler mHandler;

	/**
	 * Lock used while waiting for a spawned process to report its pid.
	 */
	private Lock mSpawnLock = new ReentrantLock();
	private Condition mSpawnCondVar = mSpawnLock.newCondition(); // Condition variable to signal the pid is ready.

	/**
	 * A map from pid to ProcessService connection.
	 */
	private Map<Integer, ProcessServiceConnection> mPidServiceMap = new HashMap<Integer, ProcessServiceConnection>();

	/**
	 * A set of free service slots. It is used like a stack with LIFO
	 * behavior.
	 */
	private Deque<Integer> mFreeServiceSlots = new LinkedList<Integer>();

	/**
	 * The singleton helper instance holder.
	 */
	private static class LazyHolder {
		private final static OMProcessServiceHelper INSTANCE = new OMProcessServiceHelper();
	}

	/**
	 * Name of the metadata read from the application manifest file
	 * specifying the number of available process services.
	 */
	private static final String NUM_PROCESS_SERVICES = "com.jalsator.runtime.NUM_PROCESS_SERVICES";
	
	/**
	 * Minimal number of process services needed.
	 */
	private static final int MIN_NUM_PROCESS_SERVICES = 3;

	/**
	 * The base jalsator runtime process service id. The runtime uses this
	 * id plus the service slot number as the process service name.
	 */
	public static final String JALSATOR_PROCESSSERVICE_ID = "com.jalsator.runtime.OMProcessService";

	/**
	 * Whether this singleton has been initialized.
	 */
	private static boolean sInitialized = false;

	/**
	 * Tag used for logging
	 */
	private static final String TAG = "jalsator";

	/**
	 * Flag indicate whether we are in debug mode.
	 */
	private static final boolean DEBUG = false;
}
