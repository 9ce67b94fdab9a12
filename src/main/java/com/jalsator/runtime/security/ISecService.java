/*
 * Defines a four-operation attribute-map service (add, copy matching, update, delete) and its
 * Binder plumbing. Stub unmarshals incoming transactions and calls the local implementation, Proxy
 * marshals calls to a remote binder, and asInterface chooses between them. Each request carries
 * the interface token followed by one or two maps, and each reply starts with an int header that
 * says how to read the rest. Stub and Proxy share the transaction codes, headers and descriptor,
 * so both sides must write and read fields in the same order. Maps are read with the runtime class
 * loader so that the classes of their values can be resolved.
 */
package com.jalsator.runtime.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.jalsator.runtime.OMApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The interface of <code>SecService</code> instances.
 */
public interface ISecService extends IInterface {

    /**
     * Adds an item with the given <code>attributes</code>
     *
     * @param attributes A map containing the attributes of this new entry.
     * @return either one of SecurityResult values or a Map containing the key/value pair
     */
    public Object addItem(final Map<String, Object> attributes);

    /**
     * Copies key-values, matching the provided attributes
     *
     * @param matchingAttributes The attributes which the match must have
     * @return either one of SecurityResult values or a Map containing key-value pairs
     */
    public Object copyMatching(final Map<String, Object> matchingAttributes);

    /**
     * Updates the items matching the given attributes with the attributes from <code>updateValueAttributes</code>
     *
     * @param matchingAttributes The attributes which the match must have
     * @param updateValueAttributes The values whose attributes will be assigned to the items with matching attributes
     * @return SecurityResult value
     */
    public SecurityResult update(final Map<String, Object> matchingAttributes, Map<String, Object> updateValueAttributes);

    /**
     * Deletes the items matching the given attributes
     *
     * @param matchingAttributes The attributes which the match must have
     * @return SecurityResult value
     */
    public SecurityResult delete(final Map<String, Object> matchingAttributes);


    /**
     * {@link Binder} stub that dispatches incoming transactions to this interface.
     */
    abstract class Stub extends Binder implements ISecService {

        /**
         * Transaction codes that Proxy sends and Stub switches on. 1 is the first code Binder
         * leaves for user calls, and both sides must use the same numbers.
         */
        static final int TRANSACTION_ADD_ITEM = 1;
        static final int TRANSACTION_COPY_MATCHING = 2;
        static final int TRANSACTION_UPDATE = 3;
        static final int TRANSACTION_DELETE = 4;

        /**
         * Reply headers. ERROR is followed by an int SecurityResult code and is the only header
         * that update and delete send. SINGLE is followed by a map, MULTI by a list of maps, and
         * DATA by a length int and a byte array.
         */
        private static final int HEADER_ERROR = 0;
        private static final int HEADER_SINGLE_RESULT = 1;
        private static final int HEADER_MULTI_RESULT = 2;
        private static final int HEADER_DATA_RESULT = 3;

        /**
         * Proxy writes this token first and Stub checks it with enforceInterface. attachInterface
         * also registers it, so asInterface can find a local object.
         */
        private static final String DESCRIPTOR = "com.jalsator.runtime.security.ISecService";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Retrieve the object behind <code>obj</code>
         *
         * @param obj an {@link IBinder} instance
         * @return an <code>ISecService</code> if <code>obj</code> exists
         */
        public static ISecService asInterface(IBinder obj) {
            // A null binder gives a null interface, not a Proxy.
            if (obj == null) {
                return null;
            }

            // Non-null only when the binder lives in this process and was attached under
            // DESCRIPTOR; calls then go straight to the object with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if ( iin != null
                && ( iin instanceof ISecService)) {
                return (ISecService)iin;
            }

            // Each call with a remote binder wraps it in a new Proxy.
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

            // Answers Binder's interface-descriptor query with DESCRIPTOR.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_ADD_ITEM: {
                // Throws SecurityException if the caller's interface token differs, before any
                // data is read.
                data.enforceInterface(DESCRIPTOR);

                Map<String, Object> attr = new HashMap<String, Object>();

                // Reads the single attribute map written by Proxy.addItem, resolving the classes
                // of its values with the runtime class loader.
                data.readMap(attr, OMApplication.getRuntimeClassLoader());

                Object result = addItem(attr);

                // addItem must not return null, since getClass is called on the result. The order
                // of checks picks the header: a SecurityResult is sent as ERROR plus its code,
                // then Map, List and byte[] get their own headers, and any other type is reported
                // as an INTERNAL_COMPONENT error.
                if ( result.getClass() == SecurityResult.class ) {
                    SecurityResult resultCode = (SecurityResult)result;
                    reply.writeInt(HEADER_ERROR);
                    reply.writeInt(resultCode.code);
                } else if ( result instanceof Map ) {
                    Map<String,Object> map = (Map<String,Object>)result;
                    reply.writeInt(HEADER_SINGLE_RESULT);
                    reply.writeMap(map);
                } else if ( result instanceof List ) {
                    List<Map<String,Object>> list = (List<Map<String,Object>>)result;
                    reply.writeInt(HEADER_MULTI_RESULT);
                    reply.writeList(list);
                } else if ( result instanceof byte[] ) {
                    byte[] arr = (byte[])result;
                    reply.writeInt(HEADER_DATA_RESULT);
                    // The length goes first so Proxy can allocate an array of exactly that size,
                    // which readByteArray(byte[]) requires.
                    reply.writeInt(arr.length);
                    reply.writeByteArray(arr);
                } else {
                    reply.writeInt(HEADER_ERROR);
                    reply.writeInt(SecurityResult.INTERNAL_COMPONENT.code);
                }

                // Returning true marks the transaction as handled, so the reply is sent back.
                return true;
            }

            case TRANSACTION_COPY_MATCHING: {
                data.enforceInterface(DESCRIPTOR);

                Map<String, Object> matchingAttr = new HashMap<String, Object>();

                data.readMap(matchingAttr, OMApplication.getRuntimeClassLoader());

                // The result is encoded the same way as addItem's, with the same non-null
                // requirement and the same order of type checks.
                Object result = copyMatching(matchingAttr);

                if ( result.getClass() == SecurityResult.class ) {
                    SecurityResult resultCode = (SecurityResult)result;
                    reply.writeInt(HEADER_ERROR);
                    reply.writeInt(resultCode.code);
                } else if ( result instanceof Map ) {
                    Map<String,Object> map = (Map<String,Object>)result;
                    reply.writeInt(HEADER_SINGLE_RESULT);
                    reply.writeMap(map);
                } else if ( result instanceof List ) {
                    List<Map<String,Object>> list = (List<Map<String,Object>>)result;
                    reply.writeInt(HEADER_MULTI_RESULT);
                    reply.writeList(list);
                } else if ( result instanceof byte[] ) {
                    byte[] arr = (byte[])result;
                    reply.writeInt(HEADER_DATA_RESULT);
                    reply.writeInt(arr.length);
                    reply.writeByteArray(arr);
                } else {
                    reply.writeInt(HEADER_ERROR);
                    reply.writeInt(SecurityResult.INTERNAL_COMPONENT.code);
                }

                return true;
            }

            case TRANSACTION_UPDATE: {
                data.enforceInterface(DESCRIPTOR);

                Map<String, Object> matchingAttr = new HashMap<String, Object>();
                Map<String, Object> newAttr = new HashMap<String, Object>();

                // The two maps are read in the order Proxy.update writes them: the match criteria
                // first, then the new values.
                data.readMap(matchingAttr, OMApplication.getRuntimeClassLoader());
                data.readMap(newAttr, OMApplication.getRuntimeClassLoader());

                SecurityResult result = update(matchingAttr, newAttr);

                // The header only announces that a result code follows, whatever that result is.
                reply.writeInt(HEADER_ERROR);
                reply.writeInt(result.code);

                return true;
            }

            case TRANSACTION_DELETE: {
                data.enforceInterface(DESCRIPTOR);

                Map<String, Object> matchingAttr = new HashMap<String, Object>();

                data.readMap(matchingAttr, OMApplication.getRuntimeClassLoader());

                SecurityResult result = delete(matchingAttr);

                // Same reply shape as update: an ERROR header, then the code.
                reply.writeInt(HEADER_ERROR);
                reply.writeInt(result.code);

                return true;
            }
            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);

        }

        /**
         * Implementation of {@link ISecService} that forwards calls to a remote service object.
         */
        private static class Proxy implements ISecService {

            private static final String TAG = "jalsator";

            /**
             * The remote binder that every call is sent to; asBinder also returns it.
             */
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
            public Object addItem(Map<String, Object> attributes) {
                // Parcels come from a pool and go back to it in the finally block, after the reply
                // has been fully read into new objects.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);
                data.writeMap(attributes);

                Object result = null;

                try {

                    // Flag 0 makes this a blocking call that returns once the Stub has written the
                    // reply.
                    mRemote.transact(TRANSACTION_ADD_ITEM, data, reply, 0);

                    // The header decides how to read the rest of the reply, so it must match what
                    // Stub wrote for this transaction.
                    int responseType = reply.readInt();

                    switch( responseType ) {
                    case HEADER_ERROR: {
                        result = SecurityResult.fromCode(reply.readInt());
                        break;
                    }

                    case HEADER_SINGLE_RESULT: {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // readMap fills the map it is given, so a fresh HashMap receives the
                        // returned key-value pairs.
                        reply.readMap(map, OMApplication.getRuntimeClassLoader());
                        result = map;
                        break;
                    }

                    case HEADER_MULTI_RESULT: {
                        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                        reply.readList(list, OMApplication.getRuntimeClassLoader());
                        result = list;
                        break;
                    }

                    case HEADER_DATA_RESULT: {
                        // The length is read first and the array sized to it, since
                        // readByteArray(byte[]) fails on a size mismatch.
                        int length = reply.readInt();
                        byte[] arr = new byte[length];
                        reply.readByteArray(arr);
                        result = arr;
                        break;
                    }
                    default: {
                        // An unknown header is reported as INTERNAL_COMPONENT, and nothing more is
                        // read.
                        result = SecurityResult.INTERNAL_COMPONENT;
                        break;
                    }
                    }

                    return result;

                } catch (RemoteException e) {
                    // A failed transaction, such as a call to a dead process, is reported as
                    // SecurityResult.IO instead of being thrown.
                    return SecurityResult.IO;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public Object copyMatching(Map<String, Object> matchingAttributes) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);
                data.writeMap(matchingAttributes);

                Object result = null;

                try {
                    // Same wire exchange and decoding as addItem, only with
                    // TRANSACTION_COPY_MATCHING.
                    mRemote.transact(TRANSACTION_COPY_MATCHING, data, reply, 0);

                    int responseType = reply.readInt();

                    switch( responseType ) {
                    case HEADER_ERROR: {
                        result = SecurityResult.fromCode(reply.readInt());
                        break;
                    }

                    case HEADER_SINGLE_RESULT: {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        reply.readMap(map, OMApplication.getRuntimeClassLoader());
                        result = map;
                        break;
                    }

                    case HEADER_MULTI_RESULT: {
                        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                        reply.readList(list, OMApplication.getRuntimeClassLoader());
                        result = list;
                        break;
                    }

                    case HEADER_DATA_RESULT: {
                        int length = reply.readInt();
                        byte[] arr = new byte[length];
                        reply.readByteArray(arr);
                        result = arr;
                        break;
                    }

                    default: {
                        result = SecurityResult.INTERNAL_COMPONENT;
                        break;
                    }
                    }

                    return result;

                } catch (RemoteException e) {
                    return SecurityResult.IO;
                } finally {
                    data.recycle();
                    reply.recycle();
                }

            }

            @Override
            public SecurityResult update(Map<String, Object> matchingAttributes, Map<String, Object> updateValueAttributes) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);

                data.writeMap(matchingAttributes);
                // Order matters: Stub reads the match map first and the update map second.
                data.writeMap(updateValueAttributes);

                try {
                    mRemote.transact(TRANSACTION_UPDATE, data, reply, 0);

                    int respHeader = reply.readInt();
                    // Any header other than ERROR is treated as a broken reply, and the code is
                    // not read.
                    if( respHeader != HEADER_ERROR ) {
                        Log.w(TAG, "TRANSACTION_UPDATE didn't receiver an expected ERROR header");
                        return SecurityResult.INTERNAL_COMPONENT;
                    }
                    return SecurityResult.fromCode(reply.readInt());
                } catch (RemoteException e) {
                    return SecurityResult.IO;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public SecurityResult delete(Map<String, Object> matchingAttributes) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                data.writeInterfaceToken(DESCRIPTOR);

                data.writeMap(matchingAttributes);

                try {
                    mRemote.transact(TRANSACTION_DELETE, data, reply, 0);

                    int respHeader = reply.readInt();
                    // Unlike update, an unexpected header is only logged, and the next int is
                    // still read as the code.
                    if( respHeader != HEADER_ERROR ) {
                        Log.w(TAG, "on update() header was not ERROR");
                    }
                    return SecurityResult.fromCode(reply.readInt());
                } catch (RemoteException e) {
                    return SecurityResult.IO;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

        }

    }

}
