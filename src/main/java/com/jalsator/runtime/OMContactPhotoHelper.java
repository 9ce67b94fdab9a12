/*
 * Reads one raw contact's stored photo from the contacts provider as a byte array, or returns null
 * when there is none.
 */
package com.jalsator.runtime;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

public class OMContactPhotoHelper {
    public static byte[] getImageFromContact(ContentResolver resolver, long rawContactId, boolean thumbnail) {
        // Selects the photo data row of one raw contact, with both values bound as arguments
        // instead of placed in the SQL.
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                Long.toString(rawContactId),
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        };

        byte[] photo = null;

        // query may return null, in which case photo stays null and is returned as is.
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                selection,
                selectionArgs,
                null);

        if(c != null) {
            try {
                // Only the first matching row is read.
                if(c.moveToFirst()) {
                    photo = c.getBlob(0);
                } else {
                    Log.d("jalsator", "ContactPhoto: Missing photo for contact: " + rawContactId);
                }
            } finally {
                // Closed in finally, so the cursor is released even if getBlob throws.
                c.close();
            }
        }

        return photo;
    }
}
