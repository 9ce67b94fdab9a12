/*
 * Serves keychain calls through the ISecService binder, with each call holding mLock from start to
 * end. A call names the item class, its uid is turned into a package and its entitlements, and any
 * plain access-group name is replaced by the signed group string. The request then goes to
 * SecDatabase. Failures travel as SecException inside the service and go back to the client as
 * SecurityResult values rather than thrown exceptions. A package broadcast receiver keeps
 * PackageCredentials current under the same lock.
 */
package com.jalsator.runtime.security;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalsator.runtime.security.types.SecException;
import com.jalsator.runtime.security.types.SecRefHolder;

import java.util.HashMap;
import java.util.Map;

import static com.jalsator.runtime.security.SecKeyConstant.*;
import static com.jalsator.runtime.security.SecUtils.checkValueForKey;
import static com.jalsator.runtime.security.SecValueConstant.kSecClassCertificate;
import static com.jalsator.runtime.security.SecValueConstant.kSecClassGenericPassword;
import static com.jalsator.runtime.security.SecValueConstant.kSecClassInternetPassword;

/**
 * The keychain service. Each call runs for the calling uid's package: its access groups are its
 * signed entitlements from PackageCredentials, and the items live in SecDatabase.
 */
public class SecService extends Service {

    private static final String TAG = "jalsator";

    /**
     * addItem checks each of these flags after an insert to decide whether to return the new item.
     */
    private static final SecKeyConstant[] RETURN_KEYS = {kSecReturnData, kSecReturnAttributes, kSecReturnRef, kSecReturnPersistentRef};

    /**
     * PackageCredentials and SecDatabase are not thread safe: binder calls and package broadcasts
     * take this lock.
     */
    private final Object mLock = new Object();

    /**
     * Both are created in onCreate, before onBind hands out the binder.
     */
    private PackageCredentials mCredentials;
    private SecDatabase mDatabase;

    /**
     * Package changes refresh the cached entitlements of that package.
     */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry a "package:" URI, and its scheme-specific part is the
            // package name.
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            String packageName = data.getSchemeSpecificPart();
            String action = intent.getAction();
            synchronized (mLock) {
                // Other actions fall through with no effect.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    mCredentials.onPackageAdded(packageName);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    mCredentials.onPackageReplaced(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    mCredentials.onPackageRemoved(packageName);
                }
            }
        }
    };

    /**
     * The package and entitlements of the calling uid.
     */
    private static final class Caller {
        final String packageName;
        /**
         * Never null once getCaller returns; addItem uses the first one as the default group.
         */
        final String[] entitlements;

        Caller(String packageName, String[] entitlements) {
            this.packageName = packageName;
            this.entitlements = entitlements;
        }
    }

    private final ISecService.Stub mBinder = new ISecService.Stub() {

        @Override
        public Object addItem(Map<String, Object> attributes) {
            synchronized (mLock) {
                try {
                    // The class is resolved first, so an unsupported class fails with PARAM before
                    // the caller is looked up.
                    SecClassAttribute[] classAttributes = getClassAttributes(attributes);
                    Caller caller = getCaller();

                    // Without a group the item goes to the caller's own entitlement.
                    Map<String, Object> properties = new HashMap<>(attributes);
                    if (properties.get(kSecAttrAccessGroup.name) == null) {
                        // The first entitlement goes in as it is, without passing through
                        // signGroupString.
                        properties.put(kSecAttrAccessGroup.name, caller.entitlements[0]);
                    } else {
                        properties = signAccessGroup(caller, properties);
                    }

                    SQLiteDatabase db = mDatabase.openConnection();
                    // insert fills ref with the new item's row id, which the lookup below uses.
                    SecRefHolder ref = new SecRefHolder();
                    SecurityResult result = mDatabase.insert(db, classAttributes, caller.packageName, caller.entitlements, properties, ref);
                    // Any result other than SUCCESS is returned as it is, and no lookup is done.
                    if (result != SecurityResult.SUCCESS) {
                        return result;
                    }

                    // The kSecReturn* flags ask for the new item, looked up by its row id.
                    Map<String, Object> query = new HashMap<>();
                    boolean wantsResult = false;
                    for (SecKeyConstant key : RETURN_KEYS) {
                        // A flag that is absent counts as false.
                        if (SecUtils.getOrDefault(key, attributes, false)) {
                            query.put(key.name, true);
                            wantsResult = true;
                        }
                    }
                    if (!wantsResult) {
                        return SecurityResult.SUCCESS;
                    }
                    // The class is copied so the lookup uses the same column set. For example, a
                    // row id of 42 gives kSecMatchItemList = {42}, which narrows the lookup to the
                    // new item only.
                    query.put(kSecClass.name, properties.get(kSecClass.name));
                    query.put(kSecMatchItemList.name, new long[]{ref.reference});
                    return nonNull(mDatabase.query(db, classAttributes, caller.packageName, caller.entitlements, query));
                } catch (SecException e) {
                    // The SecurityResult goes back to the client as the returned Object.
                    return e.getResult();
                }
            }
        }

        @Override
        public Object copyMatching(Map<String, Object> matchingAttributes) {
            synchronized (mLock) {
                try {
                    SecClassAttribute[] classAttributes = getClassAttributes(matchingAttributes);
                    Caller caller = getCaller();
                    // The group in the query is signed so that it can match the signed value
                    // stored with the item.
                    Map<String, Object> query = signAccessGroup(caller, matchingAttributes);
                    return nonNull(mDatabase.query(mDatabase.openConnection(), classAttributes, caller.packageName, caller.entitlements, query));
                } catch (SecException e) {
                    return e.getResult();
                }
            }
        }

        @Override
        public SecurityResult update(Map<String, Object> matchingAttributes, Map<String, Object> updateValueAttributes) {
            synchronized (mLock) {
                try {
                    SecClassAttribute[] classAttributes = getClassAttributes(matchingAttributes);
                    Caller caller = getCaller();
                    Map<String, Object> query = signAccessGroup(caller, matchingAttributes);
                    // New values are signed as well, so moving an item into a group stores the
                    // signed name.
                    Map<String, Object> values = signAccessGroup(caller, updateValueAttributes);
                    return mDatabase.update(mDatabase.openConnection(), classAttributes, caller.packageName, caller.entitlements, query, values);
                } catch (SecException e) {
                    return e.getResult();
                }
            }
        }

        @Override
        public SecurityResult delete(Map<String, Object> matchingAttributes) {
            synchronized (mLock) {
                try {
                    SecClassAttribute[] classAttributes = getClassAttributes(matchingAttributes);
                    Caller caller = getCaller();
                    Map<String, Object> query = signAccessGroup(caller, matchingAttributes);
                    // delete gets the same class check, caller check and group signing as update.
                    return mDatabase.delete(mDatabase.openConnection(), classAttributes, caller.packageName, caller.entitlements, query);
                } catch (SecException e) {
                    return e.getResult();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mCredentials = new PackageCredentials(this);
        try {
            mCredentials.initialize();
        } catch (SecException e) {
            Log.e(TAG, "Failed to initialize package credentials", e);
        }
        mDatabase = new SecDatabase(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry "package:" data, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mPackageReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Caller getCaller() throws SecException {
        // Inside a binder call this is the client's uid, not the service's own.
        int uid = Binder.getCallingUid();
        String packageName = getPackageManager().getNameForUid(uid);
        String[] entitlements = packageName == null ? null : mCredentials.getEntitlements(packageName);
        // An unknown uid and a package with no entitlements both end in AUTH_FAILED.
        if (entitlements == null) {
            throw new SecException("No package for uid " + uid, SecurityResult.AUTH_FAILED);
        }
        return new Caller(packageName, entitlements);
    }

    /**
     * The attributes of the item class that kSecClass names.
     */
    private static SecClassAttribute[] getClassAttributes(Map<String, Object> query) throws SecException {
        // Only these three classes map to a column set; any other kSecClass value ends in PARAM.
        if (checkValueForKey(query, kSecClass, kSecClassGenericPassword)) {
            return SecClassAttribute.GENERIC_PASSWORD_ATTRIBUTES;
        } else if (checkValueForKey(query, kSecClass, kSecClassInternetPassword)) {
            return SecClassAttribute.INTERNET_PASSWORD_ATTRIBUTES;
        } else if (checkValueForKey(query, kSecClass, kSecClassCertificate)) {
            return SecClassAttribute.CERT_ATTRIBUTES;
        }
        throw new SecException("Unsupported class " + query.get(kSecClass.name), SecurityResult.PARAM);
    }

    /**
     * A copy of map whose plain access-group name is replaced by the caller's signed entitlement
     * for it, so a group matches only among packages signed with the same certificates.
     */
    private Map<String, Object> signAccessGroup(Caller caller, Map<String, Object> map) throws SecException {
        Object group = map.get(kSecAttrAccessGroup.name);
        // An absent or non-String group returns the same map instance, not a copy.
        if (!(group instanceof String)) {
            return map;
        }
        // A copy is made so the caller's map is never changed.
        Map<String, Object> signed = new HashMap<>(map);
        signed.put(kSecAttrAccessGroup.name, mCredentials.signGroupString(caller.packageName, (String) group));
        return signed;
    }

    /**
     * A data-only lookup of an item without data yields null, reported as ITEM_NOT_FOUND.
     */
    private static Object nonNull(Object result) {
        return result == null ? SecurityResult.ITEM_NOT_FOUND : result;
    }
}
