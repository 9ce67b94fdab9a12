package com.jalsator.runtime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;

/**
 * A ContentProvider that exposes files to other packages.
 */
public class OMContentProvider extends ContentProvider {
    /*
     * We're not writing a "normal" class. Everything is forwarded using
     * reflection, to OMContentProviderHandler
     */
    private Method mContentProviderHandlerOnEvent;
    private static final String sHandlerClassName =
            "com.jalsator.runtime.OMContentProviderHandler";
    /**
     * Volatile so the unsynchronized first check sees the write made inside the lock
     * (double-checked locking).
     */
    private volatile boolean mInitialized = false;
    private Object mLock = new Object();

    // Set up all the reflection using our own ClassLoader
    private void ensureInitialized() {
        if (!mInitialized) {
            synchronized (mLock) {
                if (!mInitialized) {
                    OMClassLoader loader = new OMClassLoader(getContext());
                    // The handler class is looked up by name through OMClassLoader, built from the
                    // provider's context, so getContext() must already be set when this runs.
                    Class handler = loader.forName(sHandlerClassName);
                    if (handler == null) {
                        Log.e("jalsator", "Couldn't find " + sHandlerClassName
                                + " in the jalsator runtime");
                    } else {
                        try {
                            mContentProviderHandlerOnEvent = handler.getMethod(
                                    "onEvent",
                                    new Class[] { ContentProvider.class,
                                                  String.class,
                                                  Object[].class });
                        } catch (NoSuchMethodException e) {
                            Log.e("jalsator", "Couldn't find "
                                    + "onEvent(ContentProvider, String, Object[])"
                                    + " in " + handler);
                        }
                    }
                }
                // Set whether or not the lookup succeeded, so the lookup runs at most once per
                // provider instance.
                mInitialized = true;
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; the handler is resolved on the first forwarded call.
        return true;
    }



    // Totally forward these methods
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // super.attachInfo must run first so getContext() is available to ensureInitialized during
        // the forwarded call.
        super.attachInfo(context, info);
        invoke("attachInfo", context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return (Cursor) invoke("query", uri, projection, selection, selectionArgs,
                               sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        Integer rows = (Integer) invoke("update", uri, values, selection, selectionArgs);
        return rows == null ? 0 : rows.intValue();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Integer rows = (Integer) invoke("delete", uri, selection, selectionArgs);
        return rows == null ? 0 : rows.intValue();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return (Uri) invoke("insert", uri, values);
    }

    @Override
    public String getType(Uri uri) {
        return (String) invoke("getType", uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        ParcelFileDescriptor fd = (ParcelFileDescriptor) invoke("openFile", uri, mode);
        if (fd == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return fd;
    }

    /**
     * Helper method to invoke the target {@link ContentProvider}.
     * @param methodName Name of the method to call. Passed as-is to
     * {@link OMContentProviderHandler#onEvent}
     * @param methodArgs Arguments for the method. Passed as-is to
     * {@link OMContentProviderHandler#onEvent}
     */
    private Object invoke(String methodName, Object... methodArgs) {
        ensureInitialized();
        // Stays null if the call fails.
        Object result = null;
        try {
            // onEvent is static, so the receiver is null. This provider is passed as the first
            // argument and methodArgs as a single Object[] argument.
            result = mContentProviderHandlerOnEvent.invoke(null, this,
                                                           methodName, methodArgs);
        }
        catch (Exception e) {
            // Exceptions thrown inside the handler arrive wrapped in InvocationTargetException;
            // they are logged here and the call returns null instead of rethrowing. update and
            // delete then report no rows, and openFile a missing file.
            Log.e("jalsator", "Couldn't call " + methodName, e);
        }
        return result;
    }
}
