/*
 * Stand-in for Android's media provider, which the Robolectric host lacks: a scan request records
 * the file's path, in order, and answers a new content URI for it. It indexes no media. Not part of
 * the runtime; a caller registers it under MediaStore.AUTHORITY.
 */
package com.jalsator.runtime.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaProvider extends ContentProvider {
    /** The scanned paths, in order. */
    public static final List<String> SCANNED = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SCANNED.add(arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + SCANNED.size()));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Always null here, whereas Android's own media provider answers a query with a cursor
        // over the media it has indexed.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
