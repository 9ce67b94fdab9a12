/*
 * Stores items in one SQLite table and implements insert, query, update and delete over it. Each
 * operation takes a database from openConnection, an attribute table for the item class, the
 * caller's entitlements and a map of key names to values. It validates the map, then builds SQL
 * with ? placeholders while collecting the values in a parallel list in the same order, and binds
 * them by type. Every statement is limited to the map's class and to rows whose access group is
 * one of the entitlements.
 */
package com.jalsator.runtime.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jalsator.runtime.security.types.SecDate;
import com.jalsator.runtime.security.types.SecException;
import com.jalsator.runtime.security.types.SecRefHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.jalsator.runtime.security.SecKeyConstant.*;
import static com.jalsator.runtime.security.SecUtils.checkValueForKey;
import static com.jalsator.runtime.security.SecValueConstant.kSecMatchLimitOne;

public class SecDatabase {
    private static final String TAG = "jalsator";
    /**
     * Creates and opens the database file on demand; every connection comes from it.
     */
    private MySqliteDBHelper mHelper;

    /**
     * Creating the helper does not open the file; that happens on the first openConnection.
     */
    public SecDatabase(Context context) {
        mHelper = new MySqliteDBHelper(context);
    }

    /**
     * Returns the writable database that callers pass back into the other methods; the helper
     * creates the table the first time the file is opened.
     */
    public SQLiteDatabase openConnection() {
        return mHelper.getWritableDatabase();
    }

    /**
     * Checks in this order: class present, access group present and among the entitlements
     * ignoring case, every attribute valid, and no row already matching the required attributes.
     * On success the new row id goes into outparam.reference. For example, entitlements {"g1"}
     * with access group "G1" passes, a missing access group returns PARAM, and "g2" returns
     * AUTH_FAILED.
     */
    public SecurityResult insert(SQLiteDatabase db, SecClassAttribute[] attributes, String ownerPackage, String[] entitlements, Map<String, Object> properties, SecRefHolder outparam) throws SecException {
        // Works on a copy because validation writes defaults and converted strings into the map,
        // so the caller's map is left unchanged.
        properties = new HashMap<>(properties);
        final String secClass = (String) properties.get(SecKeyConstant.kSecClass.name);
        if (secClass == null)
            throw new SecException("No class set", SecurityResult.PARAM);
        // A missing access group is returned as a parameter error, unlike a missing class, which
        // throws.
        if (!properties.containsKey(SecKeyConstant.kSecAttrAccessGroup.name))
            return SecurityResult.PARAM;
        final String accessgroup = (String) properties.get(SecKeyConstant.kSecAttrAccessGroup.name);
        {
            // With an empty entitlement array nothing can match, so the item is refused.
            boolean found = false;
            for (String e : entitlements)
                if (e.equalsIgnoreCase(accessgroup))
                    found = true;
            if (!found)
                return SecurityResult.AUTH_FAILED;
        }
        for (SecClassAttribute ca : attributes)
            if (!validateForInsertion(ca, properties))
                return SecurityResult.PARAM;
        // Required attributes form the key for the duplicate check, e.g. account and service for a
        // generic password.
        List<SecClassAttribute> primaryKeys = new ArrayList<>();
        for (SecClassAttribute a : attributes)
            if (a.required)
                primaryKeys.add(a);
        List<Object> args = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        // Counts rows that share the class, the required attribute values and an entitled access
        // group; any count above zero means the item already exists.
        queryBuilder.append("SELECT count(*) FROM ").append("SecItems").append(" WHERE ");
        appendAttributeMatchers(queryBuilder, args, secClass, primaryKeys, entitlements, properties);
        Cursor cursor = null;
        try {
            cursor = rawQuery(db, queryBuilder.toString(), args);
            // count(*) without grouping yields exactly one row, so an empty cursor means the query
            // itself went wrong.
            if (!cursor.moveToNext()) {
                return SecurityResult.INTERNAL_COMPONENT;
            }
            if (cursor.getLong(0) != 0L) {
                return SecurityResult.DUPLICATE_ITEM;
            }

            // Both dates start at the same wall-clock time in milliseconds.
            long now = System.currentTimeMillis();
            ContentValues contentValues = new ContentValues();
            contentValues.put("attr_class", secClass);
            // The owner column is NOT NULL, so a null ownerPackage makes db.insert fail and the
            // method return INTERNAL_COMPONENT.
            contentValues.put("attr_owner", ownerPackage);
            contentValues.put("attr_creationdate", now);
            contentValues.put("attr_modificationdate", now);
            // Only attributes with a non-null value in the map become columns; the rest stay NULL
            // in the row.
            for (SecClassAttribute a : attributes)
                bindAttribute(contentValues, a, properties);

            // SQLiteDatabase.insert returns -1 on failure, which is mapped to INTERNAL_COMPONENT.
            long itemId = db.insert("SecItems", null, contentValues);
            if (itemId < 0)
                return SecurityResult.INTERNAL_COMPONENT;
            outparam.reference = itemId;
            return SecurityResult.SUCCESS;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns ITEM_NOT_FOUND, a single entry when the match limit is absent or set to one, or
     * otherwise a list of entries. An entry is a map of key names to values, or just the data
     * value when data is requested without attributes.
     */
    public Object query(SQLiteDatabase db, SecClassAttribute[] attributes, String ownerPackage, String[] entitlements, Map<String, Object> query) throws SecException {
        final String secClass = (String) query.get(SecKeyConstant.kSecClass.name);
        if (secClass == null)
            throw new SecException("No class set", SecurityResult.PARAM);
        for (SecClassAttribute ca : attributes)
            if (!validateForNonInsertion(ca, query))
                return SecurityResult.PARAM;
        // Attributes are returned by default only when data is not requested. With neither flag
        // set, the entry holds the attributes. With only kSecReturnData set, it holds the data
        // alone.
        boolean returnData = SecUtils.getOrDefault(kSecReturnData, query, false);
        boolean returnAttrs = SecUtils.getOrDefault(kSecReturnAttributes, query, !returnData);
        boolean returnRef = SecUtils.getOrDefault(kSecReturnRef, query, false);
        boolean returnPersRef = SecUtils.getOrDefault(kSecReturnPersistentRef, query, false);
        List<Object> args = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append("SecItems").append(" WHERE ");
        // Unlike the duplicate check in insert, every attribute in the table is matched, so any
        // attribute value present in the query narrows the result.
        appendAttributeMatchers(queryBuilder, args, secClass, Arrays.asList(attributes), entitlements, query);

        // An array of row ids restricts the match further to those rows.
        Object itemList = query.get(kSecMatchItemList.name);
        if (itemList != null)
            appendItemListSelector(queryBuilder, args, itemList);

        // No limit key means one result; several results come back only when kSecMatchLimit is set
        // to another value.
        final boolean limitOne = !query.containsKey(kSecMatchLimit.name) || checkValueForKey(query, kSecMatchLimit, kSecMatchLimitOne);
        if (limitOne) {
            queryBuilder.append("LIMIT 1 ");
        }

        Cursor cursor = null;
        try {
            cursor = rawQuery(db, queryBuilder.toString(), args);
            if (!cursor.moveToNext()) {
                return SecurityResult.ITEM_NOT_FOUND;
            }
            List<Object> list = new ArrayList<>();
            buildEntryFromCursor(cursor, returnData, returnAttrs, returnRef, returnPersRef, list);
            // With a limit of one, the entry is returned unwrapped rather than as a one-element
            // list.
            if (limitOne) {
                return list.get(0);
            }
            // The first row was already consumed by the moveToNext above, so this loop continues
            // from the second.
            while (cursor.moveToNext()) {
                buildEntryFromCursor(cursor, returnData, returnAttrs, returnRef, returnPersRef, list);
            }
            return list;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Validates both the match map and the new values, then runs one UPDATE whose SET part holds
     * the new values and whose WHERE part is built as in query. Returns ITEM_NOT_FOUND when no row
     * matched and SUCCESS when at least one row changed.
     */
    public SecurityResult update(SQLiteDatabase db, SecClassAttribute[] attributes, String ownerPackage, String[] entitlements, Map<String, Object> query, Map<String, Object> attributesToUpdate) throws SecException {
        final String secClass = (String) query.get(SecKeyConstant.kSecClass.name);
        if (secClass == null)
            throw new SecException("No class set", SecurityResult.PARAM);
        for (SecClassAttribute ca : attributes)
            if (!validateForNonInsertion(ca, query))
                return SecurityResult.PARAM;
        for (SecClassAttribute ca : attributes)
            if (!validateForNonInsertion(ca, attributesToUpdate))
                return SecurityResult.PARAM;
        ContentValues cv = new ContentValues();
        for (SecClassAttribute a : attributes)
            bindAttribute(cv, a, attributesToUpdate);
        // An update with nothing to bind is thrown as an exception rather than returned as a
        // result code.
        if (cv.size() == 0)
            throw new IllegalArgumentException("Empty values");
        List<Object> args = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("UPDATE ").append("SecItems").append(" SET ");
        int columnCount = 0;
        // SET values go into args before the WHERE values, matching the order of their
        // placeholders. For example, one changed value gives "UPDATE SecItems SET <column>=? WHERE
        // attr_class=? ...", with the new value first in args.
        for (String column : cv.keySet()) {
            if (columnCount++ > 0)
                queryBuilder.append(',');
            queryBuilder.append(column).append("=?");
            args.add(cv.get(column));
        }
        queryBuilder.append(" WHERE ");
        appendAttributeMatchers(queryBuilder, args, secClass, Arrays.asList(attributes), entitlements, query);
        long rows = executeUpdateDelete(db, queryBuilder.toString(), args);
        if (rows < 0)
            return SecurityResult.INTERNAL_COMPONENT;
        else if (rows == 0)
            return SecurityResult.ITEM_NOT_FOUND;
        else
            return SecurityResult.SUCCESS;
    }

    /**
     * Deletes every row matching the class, the attributes present, the entitled access groups and
     * the optional id list. A map holding only the class therefore removes all items of that class
     * in those groups. Returns SUCCESS if any row was removed, otherwise ITEM_NOT_FOUND.
     */
    public SecurityResult delete(SQLiteDatabase db, SecClassAttribute[] attributes, String ownerPackage, String[] entitlements, Map<String, Object> query) throws SecException {
        final String secClass = (String) query.get(SecKeyConstant.kSecClass.name);
        if (secClass == null)
            throw new SecException("No class set", SecurityResult.PARAM);
        for (SecClassAttribute ca : attributes)
            if (!validateForNonInsertion(ca, query))
                return SecurityResult.PARAM;

        List<Object> args = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("DELETE FROM ").append("SecItems").append(" WHERE ");
        appendAttributeMatchers(queryBuilder, args, secClass, Arrays.asList(attributes), entitlements, query);

        Object itemList = query.get(kSecMatchItemList.name);
        if (itemList != null)
            appendItemListSelector(queryBuilder, args, itemList);

        int rows = executeUpdateDelete(db, queryBuilder.toString(), args);
        if (rows > 0)
            return SecurityResult.SUCCESS;
        return SecurityResult.ITEM_NOT_FOUND;
    }

    /**
     * rawQueryWithFactory only takes string selection arguments, so none are passed here. The
     * typed values are bound inside the cursor factory instead, where the SQLiteQuery is available
     * before the cursor is built.
     */
    private static Cursor rawQuery(SQLiteDatabase db, String sql, final List<Object> args) {
        return db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bindArgs(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * Compiles, binds and runs an UPDATE or DELETE and returns the number of rows changed; the
     * statement is closed even when execution throws.
     */
    private static int executeUpdateDelete(SQLiteDatabase db, String sql, List<Object> args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bindArgs(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Binds each value by its runtime type at 1-based placeholder positions, so args must list
     * values in the order their ? marks appear in the SQL.
     */
    private static void bindArgs(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object v = args.get(i);
            int index = i + 1;
            // Floats and doubles are tested before the general Number case, so 2.5 binds as 2.5
            // rather than being cut to 2 by longValue. Booleans become 1 or 0, dates their long
            // value, and anything else its toString.
            if (v == null)
                program.bindNull(index);
            else if (v instanceof byte[])
                program.bindBlob(index, (byte[]) v);
            else if (v instanceof Boolean)
                program.bindLong(index, ((Boolean) v) ? 1 : 0);
            else if (v instanceof SecDate)
                program.bindLong(index, ((SecDate) v).value);
            else if (v instanceof Double || v instanceof Float)
                program.bindDouble(index, ((Number) v).doubleValue());
            else if (v instanceof Number)
                program.bindLong(index, ((Number) v).longValue());
            else
                program.bindString(index, v.toString());
        }
    }

    /**
     * Adds an _ID IN list for a long[] of row ids. For example, {4, 9} gives " AND _ID IN (?,?)"
     * and appends 4 and 9 to args. An empty array or any other type adds nothing, so the match is
     * then not restricted by id.
     */
    private void appendItemListSelector(StringBuilder queryBuilder, List<Object> args, Object itemList) {
        if (itemList.getClass() == long[].class) {
            long[] idlist = (long[]) itemList;
            if (idlist.length > 0) {
                queryBuilder.append(" AND ").append("_ID").append(" IN ").append('(');
                for (int i = 0; i < idlist.length; i++) {
                    queryBuilder.append('?');
                    args.add(idlist[i]);
                    if (i != idlist.length - 1)
                        queryBuilder.append(",");
                }
                queryBuilder.append(')');
            }
        }
    }

    /**
     * Turns the current cursor row into one entry appended to results. Each known column with a
     * non-null value is read with the getter that fits its constant's class. Attribute columns are
     * skipped when attributes are not wanted.
     */
    private void buildEntryFromCursor(Cursor cursor, boolean returnData, boolean returnAttrs, boolean returnRef, boolean returnPersRef, List results) throws SecException {
        Map<String, Object> result = new HashMap<>();
        for (String columnName : SecurityTables.Items.Columns.ALL_COLUMNS) {
            int colIdx = cursor.getColumnIndex(columnName);
            // A column absent from this cursor is logged and skipped rather than failing the whole
            // row.
            if (colIdx < 0) {
                Log.w(TAG, "Invalid column name " + columnName);
                continue;
            }
            if (cursor.isNull(colIdx))
                continue;
            SecKeyConstant constant = SecurityTables.Items.Columns.getConstantForColumnName(columnName);
            if (constant == null) {
                Log.w(TAG, "No constant found for column " + columnName);
                continue;
            }
            if (constant.isAttribute && !returnAttrs)
                continue;
            if (constant.clazz == String.class) {
                String value = cursor.getString(colIdx);
                // Values limited to a fixed set are checked again on the way out; a stored value
                // outside the set aborts the query with an exception.
                if (constant.keyValues != null) {
                    if (!constant.checkKeyValue(value))
                        throw new SecException("Internal inconsistency, key with constant values has invalid value in database " + constant.name + ":" + value, SecurityResult.INTERNAL_COMPONENT);
                }
                result.put(constant.name, value);
            } else if (constant.clazz == Long.class) {
                result.put(constant.name, cursor.getLong(colIdx));
            } else if (constant.clazz == byte[].class) {
                result.put(constant.name, cursor.getBlob(colIdx));
            } else if (constant.clazz == Boolean.class) {
                // Booleans are stored as integers, so any non-zero value reads as true.
                result.put(constant.name, cursor.getLong(colIdx) != 0);
            } else if (constant.clazz == SecDate.class) {
                result.put(constant.name, new SecDate(cursor.getLong(colIdx)));
            } else
                throw new SecException("Invalid class " + constant.clazz.getSimpleName() + " for column " + columnName, SecurityResult.INTERNAL_COMPONENT);
        }
        // Data may have been read in the loop above, so it is removed here when it was not
        // requested.
        if (!returnData)
            result.remove(kSecValueData.name);
        // Returns the access group only up to its last hyphen; e.g. "team.app-x" comes back as
        // "team.app".
        if (result.containsKey(kSecAttrAccessGroup.name)) {
            final String accessGroup = (String) result.get(kSecAttrAccessGroup.name);
            result.put(kSecAttrAccessGroup.name, accessGroup.substring(0, accessGroup.lastIndexOf("-")));
        }
        // When only data is wanted, the entry is the data value itself, which is null if the row
        // has none.
        if (returnData && !returnAttrs)
            results.add(result.get(kSecValueData.name));
        else
            results.add(result);
    }

    /**
     * Puts a required attribute's default into the map when its value is missing, fails when there
     * is no default, then applies the ordinary checks. For example, a generic password without an
     * account gets "" under the account key.
     */
    private boolean validateForInsertion(SecClassAttribute attribute, Map<String, Object> query) {
        Object value = query.get(attribute.constant.name);
        if (value == null && attribute.required) {
            if (attribute.defaultValue == null)
                return false;
            query.put(attribute.constant.name, attribute.defaultValue);
        }
        return validateForNonInsertion(attribute, query);
    }

    /**
     * Accepts an absent value. A present one must pass the constant's fixed-value check or have
     * exactly the constant's class, so an Integer given for a Long attribute is rejected. Byte
     * arrays given for string attributes are first decoded with the platform default charset and
     * written back into the map passed in.
     */
    private boolean validateForNonInsertion(SecClassAttribute attribute, Map<String, Object> query) {
        Object value = query.get(attribute.constant.name);
        if (value != null) {
            if (value.getClass() == byte[].class && attribute.constant.clazz == String.class) {
                final String stringValue = new String((byte[]) value);
                query.put(attribute.constant.name, stringValue);
                value = stringValue;
            }
            if (attribute.constant.keyValues != null) {
                if (!attribute.constant.checkKeyValue(value)) {
                    return false;
                }
            } else if (value.getClass() != attribute.constant.clazz)
                return false;
        }
        return true;
    }

    /**
     * Copies one attribute into its column, choosing the ContentValues overload by the constant's
     * class; a SecDate is stored as its long value. Absent values, unimplemented constants and
     * classes not listed here leave the column out.
     */
    private void bindAttribute(ContentValues contentValues, SecClassAttribute attr, Map<String, Object> query) throws SecException {
        String name = SecurityTables.Items.Columns.getColumnNameForConstant(attr.constant);
        Object value = query.get(attr.constant.name);
        if (value == null)
            return;
        if (attr.constant.clazz == SecKeyConstant.Unimplemented.class) {
            Log.w(TAG, "Attempted to use unimplemented attribute " + name);
        } else if (attr.constant.clazz == String.class) {
            contentValues.put(name, (String) value);
        } else if (attr.constant.clazz == Long.class) {
            contentValues.put(name, (Long) value);
        } else if (attr.constant.clazz == byte[].class) {
            contentValues.put(name, (byte[]) value);
        } else if (attr.constant.clazz == Boolean.class) {
            contentValues.put(name, (Boolean) value);
        } else if (attr.constant.clazz == SecDate.class) {
            contentValues.put(name, ((SecDate) value).value);
        }
    }

    /**
     * Writes the WHERE conditions and their arguments: always the class, then column=? for each
     * attribute constant with a non-null value, then the access group limited to the entitlements.
     * For entitlements {"a","b"} and one attribute value, the text is "attr_class=? AND <column>=?
     * AND attr_accessgroup IN (?,?)".
     */
    private void appendAttributeMatchers(StringBuilder queryBuilder, List<Object> args, String secClass, List<SecClassAttribute> attributes, String[] entitlements, Map<String, Object> query) {
        queryBuilder.append("attr_class").append('=').append('?');
        args.add(secClass);
        for (SecClassAttribute a : attributes) {
            // Constants not flagged as attributes are never used as match conditions.
            if (!a.constant.isAttribute)
                continue;
            Object v = query.get(a.constant.name);
            if (v != null) {
                queryBuilder.append(" AND ");
                queryBuilder.append(SecurityTables.Items.Columns.getColumnNameForConstant(a.constant)).append('=').append('?');
                // The raw map value is kept here; bindArgs later converts it by type, e.g. a
                // Boolean to 1 or 0.
                args.add(v);
            }
        }

        // Each entitlement gets its own placeholder. With no entitlements the list is empty, which
        // SQLite treats as false, so no row matches.
        queryBuilder.append(" AND ").append("attr_accessgroup").append(" IN (");
        for (int i = 0; i < entitlements.length; ++i) {
            queryBuilder.append('?');
            args.add(entitlements[i]);
            if (i != entitlements.length - 1)
                queryBuilder.append(',');
        }
        queryBuilder.append(')');
    }

    /**
     * Owns the database file and creates the single SecItems table the first time it is opened.
     */
    private static final class MySqliteDBHelper extends SQLiteOpenHelper {
        private static final String NAME = "android_sec_keychain.db";
        private static final int VERSION = 1;

        /**
         * All item classes share this table, and columns a class does not use stay NULL. Only the
         * class, owner, access group and both dates are declared NOT NULL.
         */
        private static void createItemsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE SecItems(_ID INTEGER PRIMARY KEY AUTOINCREMENT, attr_class TEXT NOT NULL, attr_owner TEXT NOT NULL, attr_accessgroup TEXT NOT NULL, attr_accessible TEXT, attr_creationdate INTEGER NOT NULL, attr_modificationdate INTEGER NOT NULL, attr_description TEXT, attr_comment TEXT, attr_creator INTEGER, attr_type INTEGER, attr_label TEXT, attr_isinvisible INTEGER, attr_isnegative INTEGER, attr_account TEXT, attr_service TEXT, attr_generic BLOB, attr_securitydomain TEXT, attr_server TEXT, attr_protocol TEXT, attr_authenticationtype INTEGER, attr_port INTEGER, attr_path TEXT, attr_subject BLOB, attr_issuer BLOB, attr_serialnumber BLOB, attr_subjectkeyid BLOB, attr_publickeyhash BLOB, attr_certificatetype INTEGER, attr_certificateencoding INTEGER, attr_keyclass TEXT, attr_applicationlabel TEXT, attr_ispermanent INTEGER, attr_applicationtag BLOB, attr_keytype INTEGER, attr_keysizeinbits INTEGER, attr_effectivekeysize INTEGER, attr_canencrypt INTEGER, attr_candecrypt INTEGER, attr_canderive INTEGER, attr_cansign INTEGER, attr_canverify INTEGER, attr_canwrap INTEGER, attr_canunwrap INTEGER, attr_synchronizable TEXT, attr_synchronizableany TEXT, attr_accesscontrol TEXT, data TEXT)");
        }

        public MySqliteDBHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table creation runs in a transaction. A failure is logged and rethrown, and
            // endTransaction then rolls back because the transaction was never marked successful.
            try {
                db.beginTransaction();
                createItemsTable(db);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                Log.e(TAG, "Something went horribly wrong", e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
