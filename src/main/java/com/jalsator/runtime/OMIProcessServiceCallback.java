/*
 * Defines the binder calls a process service makes back into the process that spawned work in it.
 * indirectSpawn asks that process to start a child with a nice value, descriptors and data, tagged
 * with an id that OMIProcessService.indirectSpawnResult later answers; done reports that the work
 * has ended. Stub dispatches transactions on the receiving side and Proxy writes them on the
 * service side, so both share codes, descriptor and field order. A binder from the same process is
 * returned as the stub itself.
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
 * The interface through which a process service calls back the process that spawned work in it.
 */
public interface OMIProcessServiceCallback extends IInterface {

    /**
     * Asks the calling process to spawn a child on behalf of the process service.
     *
     * @param id The id of this request, answered through OMIProcessService.indirectSpawnResult
     * @param nice The nice value for the spawned process
     * @param loadRuntime Whether the runtime is loaded in the spawned process
     * @param fds The file descriptors handed to the spawned process
     * @param data The data handed to the spawned process
     */
    public void indirectSpawn(long id, int nice, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data);

    /**
     * Reports that the spawned work has ended.
     *
     * @throws RemoteException if the calling process is gone
     */
    public void done() throws RemoteException;


    /**
     * {@link Binder} stub that dispatches incoming transactions to this interface.
     */
    abstract class Stub extends Binder implements OMIProcessServiceCallback {

        /**
         * Stub and Proxy both use these transaction codes, so the two sides must agree.
         */
        static final int TRANSACTION_INDIRECT_SPAWN = 1;
        /**
         * Codes 1 and 2 start at IBinder.FIRST_CALL_TRANSACTION; they may repeat
         * OMIProcessService's codes because each interface checks its own descriptor.
         */
        static final int TRANSACTION_DONE = 2;

        /**
         * Proxies write this token first and enforceInterface checks it, so a parcel for another
         * interface is rejected.
         */
        private static final String DESCRIPTOR = "com.jalsator.runtime.OMIProcessServiceCallback";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // in asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Retrieve the object behind <code>obj</code>
         *
         * @param obj an {@link IBinder} instance
         * @return an <code>OMIProcessServiceCallback</code> if <code>obj</code> exists
         */
        public static OMIProcessServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A same-process binder yields the stub itself; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if ( iin != null
                && ( iin instanceof OMIProcessServiceCallback)) {
                return (OMIProcessServiceCallback)iin;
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

            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_INDIRECT_SPAWN: {
                data.enforceInterface(DESCRIPTOR);

                // The read order must match the proxy's write order.
                long id = data.readLong();
                int nice = data.readInt();
                // loadRuntime crosses as an int, and any non-zero value reads as true.
                boolean loadRuntime = data.readInt() != 0;
                // A null descriptor array written by the proxy comes back as null.
                ParcelFileDescriptor[] fds = data.createTypedArray(ParcelFileDescriptor.CREATOR);
                byte[] arr = data.createByteArray();

                // Nothing is written to the reply, and the proxy reads nothing from it.
                indirectSpawn(id, nice, loadRuntime, fds, arr);

                return true;
            }

            case TRANSACTION_DONE: {
                data.enforceInterface(DESCRIPTOR);

                // done takes no arguments, so only the token is checked.
                done();

                return true;
            }
            }

            // Other codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);

        }

        /**
         * Implementation of {@link OMIProcessServiceCallback} that forwards calls to a remote
         * object.
         */
        private static class Proxy implements OMIProcessServiceCallback {

            private static final String TAG = "jalsator";

            private final IBinder mRemote;

            /**
             * Constructor
             *
             * @param stub A proxy for a stub object.
             */
            public Proxy(IBinder stub) {
                this.mRemote = stub;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void indirectSpawn(long id, int nice, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] arr) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);

                // The write order must match the stub's read order.
                data.writeLong(id);
                // nice goes after the id as a plain int, matching the stub's second read.
                data.writeInt(nice);
                data.writeInt(loadRuntime ? 1 : 0);
                data.writeTypedArray(fds, 0);
                data.writeByteArray(arr);

                try {
                    // Flags 0 make a blocking two-way call, and the reply stays empty.
                    mRemote.transact(TRANSACTION_INDIRECT_SPAWN, data, reply, 0);
                } catch (RemoteException e) {
                    // Failures are only logged and not rethrown, unlike in done, so the caller
                    // cannot tell whether the request arrived.
                    Log.w(TAG, "indirectSpawn() failed", e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public void done() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);

                try {
                    // A RemoteException reaches the caller: the calling process is gone.
                    mRemote.transact(TRANSACTION_DONE, data, reply, 0);
                } finally {
                    // The parcels are recycled even when transact throws.
                    data.recycle();
                    reply.recycle();
                }
            }

        }

    }

}
