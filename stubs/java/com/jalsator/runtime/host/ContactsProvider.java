/*
 * Stand-in for Android's contacts provider, which the Robolectric host lacks: its data table
 * (ContactsContract.Data, the columns raw_contact_id, mimetype and data15, which holds a photo) in
 * an in-memory SQLite database. Rows come in through insert and go out through query, with the
 * caller's projection, selection and arguments. Not part of the runtime; a caller registers it
 * under ContactsContract.AUTHORITY.
 */
package com.jalsator.runtime.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data15 BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every method here ignores the uri and uses the one data table, unlike Android's contacts
        // provider, which picks table and rows from the URI.
        return mDatabase.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.insert("data", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDatabase.delete("data", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDatabase.update("data", values, selection, args);
    }
}
