/*
 * Defines the binder calls the main process makes on a process service. spawn runs the native
 * entry point there and hands over a callback into the caller; killable asks whether the process
 * may be killed; indirectSpawnResult answers, by its id, a child-spawn request the service made
 * through OMIProcessServiceCallback.indirectSpawn. Stub receives transactions on the service side
 * and Proxy writes them on the calling side, so both must use the same codes, descriptor and field
 * order. For a binder in the same process, asInterface returns the stub itself, and calls there
 * skip parceling.
 */
package com.jalsator.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

/**
 * The interface of the process services (OMProcessService0..N), used by the main process to
 * spawn work in them.
 */
public interface OMIProcessService extends IInterface {

    /**
     * @return true if the service's process may be killed: its spawned work is not running.
     */
    public boolean killable();

    /**
     * Reports the pid of a child spawned for an indirect spawn request.
     *
     * @param id The id of the indirect spawn request
     * @param pid The pid of the spawned child
     */
    public void indirectSpawnResult(long id, int pid);

    /**
     * Runs the native entry point in the service's process.
     *
     * @param cb The callback of the calling process
     * @param loadRuntime Whether the runtime is loaded in the service's process
     * @param fds The file descriptors handed to the native entry point
     * @param data The data handed to the native entry point
     * @return the pid of the service's process, -1 if it failed
     */
    public int spawn(OMIProcessServiceCallback cb, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data);


    /**
     * {@link Binder} stub that dispatches incoming transactions to this interface.
     */
    abstract class Stub extends Binder implements OMIProcessService {

        /**
         * Stub and Proxy both use these transaction codes, so the two sides must agree.
         */
        static final int TRANSACTION_KILLABLE = 1;
        /**
         * Codes 1 to 3 start at IBinder.FIRST_CALL_TRANSACTION, the first code for user calls, and
         * stay apart from the reserved INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_INDIRECT_SPAWN_RESULT = 2;
        static final int TRANSACTION_SPAWN = 3;

        /**
         * Every Proxy call writes this as its interface token and onTransact checks it with
         * enforceInterface, so a parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.jalsator.runtime.OMIProcessService";

        public Stub() {
            // Attaching this object under DESCRIPTOR is what lets queryLocalInterface find it in
            // asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Retrieve the object behind <code>obj</code>
         *
         * @param obj an {@link IBinder} instance
         * @return an <code>OMIProcessService</code> if <code>obj</code> exists
         */
        public static OMIProcessService asInterface(IBinder obj) {
            if (obj == null) {
                // A null binder yields null, not a Proxy.
                return null;
            }

            // A same-process binder yields the stub itself; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if ( iin != null
                && ( iin instanceof OMIProcessService)) {
                return (OMIProcessService)iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {

            // This reserved query for the interface name carries no token, so it is answered
            // without a check.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_KILLABLE: {
                // Every call first checks the token that the proxy wrote.
                data.enforceInterface(DESCRIPTOR);

                boolean result = killable();

                // Booleans cross as the ints 1 or 0, and the proxy reads any non-zero value as
                // true.
                reply.writeInt(result ? 1 : 0);

                return true;
            }

            case TRANSACTION_INDIRECT_SPAWN_RESULT: {
                data.enforceInterface(DESCRIPTOR);

                // The read order must match the proxy's write order: id first, then the pid.
                long id = data.readLong();
                int pid = data.readInt();

                indirectSpawnResult(id, pid);

                return true;
            }

            case TRANSACTION_SPAWN: {
                data.enforceInterface(DESCRIPTOR);

                // Fields are read in the order Proxy.spawn writes them: callback, flag,
                // descriptors, then bytes. A null binder comes back as a null callback through
                // asInterface.
                OMIProcessServiceCallback cb = OMIProcessServiceCallback.Stub.asInterface(data.readStrongBinder());
                boolean loadRuntime = data.readInt() != 0;
                ParcelFileDescriptor[] fds = data.createTypedArray(ParcelFileDescriptor.CREATOR);
                byte[] arr = data.createByteArray();

                int result = spawn(cb, loadRuntime, fds, arr);

                // The pid, or -1, from the implementation is sent back unchanged.
                reply.writeInt(result);

                return true;
            }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);

        }

        /**
         * Implementation of {@link OMIProcessService} that forwards calls to a remote service object.
         */
        private static class Proxy implements OMIProcessService {

            private static final String TAG = "jalsator";

            private final IBinder mRemote;

            /**
             * Constructor
             *
             * @param stub A proxy for a stub service object.
             */
            public Proxy(IBinder stub) {
                this.mRemote = stub;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean killable() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // The token is written before the arguments, because the stub checks it before
                // reading any of them.
                data.writeInterfaceToken(DESCRIPTOR);

                try {
                    // Flags 0 make a blocking two-way call, so the reply holds the result once
                    // transact returns.
                    mRemote.transact(TRANSACTION_KILLABLE, data, reply, 0);

                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    // A service whose process is gone runs nothing any more.
                    return true;
                } finally {
                    // Both parcels are recycled on every path, including the early return and the
                    // caught exception.
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public void indirectSpawnResult(long id, int pid) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);

                // The write order must match the stub's read order.
                data.writeLong(id);
                data.writeInt(pid);

                try {
                    mRemote.transact(TRANSACTION_INDIRECT_SPAWN_RESULT, data, reply, 0);
                } catch (RemoteException e) {
                    // A failed report is only logged and not rethrown, so the service receives
                    // nothing for that id.
                    Log.w(TAG, "indirectSpawnResult() failed", e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public int spawn(OMIProcessServiceCallback cb, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] arr) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);

                // The write order must match the stub's read order.
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                data.writeInt(loadRuntime ? 1 : 0);
                // Flags 0: the descriptors stay open on this side; the caller owns them.
                data.writeTypedArray(fds, 0);
                data.writeByteArray(arr);

                try {
                    mRemote.transact(TRANSACTION_SPAWN, data, reply, 0);

                    // The stub writes exactly one int for this code, so a single readInt reads the
                    // whole reply.
                    return reply.readInt();
                } catch (RemoteException e) {
                    // Transport failures are reported as a failed spawn.
                    return -1;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

        }

    }

}
