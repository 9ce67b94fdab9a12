/*
 * Handles the calls that OMContentProvider forwards by method name. A static map, filled once when
 * the class loads, ties each ContentProvider method name to a small handler; the handler casts the
 * argument array to the real parameter types and calls the matching static method below.
 * attachInfo checks the provider's manifest settings, and getType guesses a mime type from the uri
 * path. query and openFile turn the content uri into a file path through
 * OMContentProviderFileUriMapper, while update, delete and insert change nothing. An unknown name
 * is logged and yields null.
 */
package com.jalsator.runtime;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A ContentProviderHandler to expose files to other packages.
 * OMContentProvider forwards all calls here.
 */

public class OMContentProviderHandler {
    /**
     * Each handler gets the provider and the arguments in the same order as the ContentProvider
     * method of the same name.
     */
    private interface EventHandler {
        Object onEvent(ContentProvider provider,
                       Object[] args) throws FileNotFoundException;
    }

    // Map of event handlers, indexed by method name.
    private static HashMap<String, EventHandler> sHandlerMap;
    static {
        // All ignored events map to this
        EventHandler ignoreHandler = new EventHandler() {
                // Used for insert, so OMContentProvider returns a null uri.
                public Object onEvent(ContentProvider provider,
                                      Object[] args) {
                    return null;
                }
            };
        // update and delete change no rows
        EventHandler noRowsHandler = new EventHandler() {
                // OMContentProvider unboxes this into a row count of 0 for update and delete.
                public Object onEvent(ContentProvider provider,
                                      Object[] args) {
                    return Integer.valueOf(0);
                }
            };
        sHandlerMap = new HashMap<String, EventHandler>();
        sHandlerMap.put(
                "attachInfo",
                new EventHandler() {
                    public Object onEvent(ContentProvider provider,
                                          Object[] args) {
                        // A SecurityException thrown by attachInfo leaves onEvent unchanged.
                        attachInfo(provider, (Context) args[0],
                             (ProviderInfo) args[1]);
                        return null;
                    }
                });
        sHandlerMap.put(
                "query",
                new EventHandler() {
                    public Object onEvent(ContentProvider provider,
                                          Object[] args) {
                        // Array positions follow query's parameter order.
                        return query(provider,
                                     (Uri) args[0],
                                     (String[]) args[1], // projection
                                     (String) args[2],   // selection
                                     (String[]) args[3], // selectionArgs
                                     (String) args[4]);  // sortOrder
                    }
                });
        // update and delete share one handler that reports zero rows.
        sHandlerMap.put("update", noRowsHandler);
        sHandlerMap.put("delete", noRowsHandler);
        sHandlerMap.put("insert", ignoreHandler);
        sHandlerMap.put(
                "getType",
                new EventHandler() {
                    public Object onEvent(ContentProvider provider,
                                          Object[] args) {
                        return getType(provider,
                                       (Uri) args[0]);
                    }
                });
        sHandlerMap.put(
                "openFile",
                new EventHandler() {
                    public Object onEvent(ContentProvider provider,
                                          Object[] args) throws FileNotFoundException {
                        // A FileNotFoundException from ParcelFileDescriptor.open passes up through
                        // onEvent to the caller.
                        return openFile(provider,
                                        (Uri) args[0],
                                        (String) args[1]);
                    }
                });
    }

    private OMContentProviderHandler() {
    }

    /**
     * Forward calls from ContentProviders here.
     * Looks into the handler map for the corresponding handler.
     *
     * @param methodName Name of the ContentProvider method that
     * generated the event. Provided by OMContentProvider
     * @param methodArgs Arguments for the method. Provided by
     * OMContentProvider
     */
    public static Object onEvent(ContentProvider provider,
                                 String methodName,
                                 Object[] methodArgs) throws FileNotFoundException {
        // Looks up the corresponding handler stub from sHandlerMap,
        // and forwards the arguments.
        Object result = null;
        // The map is only read after the static block has filled it, and lookup needs the exact
        // method name.
        EventHandler eventHandler = sHandlerMap.get(methodName);
        if (null == eventHandler) {
            // No handler matches, so the result stays null.
            Log.e("jalsator", "Unknown contentProvider event handler " + methodName);
        } else {
            result = eventHandler.onEvent(provider, methodArgs);
        }
        return result;
    }

    // Note that the following methods directly correspond to their
    // ContentProvider counterparts. The jalsator distributed
    // ContentProvider just acts as a dummy that calls these
    // instead.

    /** ContentProvider.attachInfo() */
    static void attachInfo(ContentProvider self, Context c, ProviderInfo inf) {
        // An exported provider could be queried by any package; other apps must get at files only
        // through per-uri grants.
        if (inf.exported) {
            throw new SecurityException(
                "Do not expose OMContentProvider");
        }
        // Without uri permission grants, no other package could be given access to a single file.
        if (!inf.grantUriPermissions) {
            throw new SecurityException(
                "OMContentProvidre must grant uri permissions");
        }
    }

    /** ContentProvider.getType() */
    static String getType(ContentProvider self, Uri u) {
        Log.i("jalsator", "getType(" + u + ")");
        // The guess uses only the file name's extension; unknown or missing extensions give
        // application/octet-stream.
        return OMContentProviderFileUriMapper.getMimeTypeForPath(u.getPath());
    }

    /** ContentProvider.query() */
    static Cursor query(ContentProvider self, Uri u, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        Log.i("jalsator", "query(" + u + ")");

        // Throws IllegalStateException for an unknown alias and SecurityException for a path
        // outside its root or inside the databases or shared_prefs folders; the file is not
        // checked for existence, so File.length gives 0 for a missing file.
        File f = new File(OMContentProviderFileUriMapper.getFilePathForContentUri(
             u, self.getContext()));
        String[] cols;
        // A null projection asks for all default columns, COLUMNS.
        if (projection == null) {
            cols = COLUMNS;
        } else {
            cols = projection;
        }

        ArrayList<String> mycols = new ArrayList<String>(cols.length);
        ArrayList<Object> values = new ArrayList<Object>(cols.length);
        // Only display name and size are answered, in the order requested; other names are
        // dropped. Example: a projection of "_data" and SIZE gives a cursor with just the SIZE
        // column.
        for (String col: cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                mycols.add(OpenableColumns.DISPLAY_NAME);
                values.add(f.getName());
            } else if (OpenableColumns.SIZE.equals(col)) {
                mycols.add(OpenableColumns.SIZE);
                values.add(Long.valueOf(f.length()));
            }
        }
        // The cursor always has exactly one row; if no requested column is known, it has no
        // columns and one empty row.
        MatrixCursor cursor = new MatrixCursor(
            mycols.toArray(
                    new String[mycols.size()]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    /** ContentProvider.openFile() */
    static ParcelFileDescriptor openFile(ContentProvider self, Uri u, String mode)
        throws FileNotFoundException {
        File f = new File(OMContentProviderFileUriMapper.getFilePathForContentUri(u, self.getContext()));
        // Any other mode, such as "w" or "rw", is only logged and never honoured.
        if (!"r".equals(mode)) {
            Log.w("jalsator", "Requested mode " + mode
                  +", but we only allow read-access. Returning read-only "
                  + "parcel file descriptor");
        }
        // Throws FileNotFoundException if the file cannot be opened.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Default columns for a query with a null projection.
     */
    private static final String[] COLUMNS = new String[] {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
}
