/*
 * Derives entitlement strings for installed packages. Each string is a name, a dash, and the hex
 * of an HMAC-SHA1 of that name under a secret key chosen by the package's signing certificates. A
 * package gets one entitlement for its own package name and one for each security group listed in
 * its manifest meta-data. Keys come from a SecKeyStore backed by one file and are cached per
 * package along with entitlement arrays, and the package add, replace and remove callbacks update
 * those caches. Packages with the same signing certificates, in the same order, look up the same
 * key name.
 */
package com.jalsator.runtime.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.Log;

import com.jalsator.runtime.security.types.SecException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class PackageCredentials {

    private static final String TAG = "jalsator";

    /**
     * Manifest meta-data key whose value is the resource id of a string array of group names.
     */
    private static final String GROUP_KEY = "com.jalsator.runtime.security.SecurityGroup";

    private static final String KEYSTORE_FILE = "jalsator.keystore";

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final SecKeyStore mKeyStore;

    /**
     * Both caches are keyed by package name: every derivation fills mSignatureKeys, but only
     * onPackageAdded fills mEntitlements.
     */
    private final Map<String, SecretKey> mSignatureKeys = new HashMap<>();
    private final Map<String, String[]> mEntitlements = new HashMap<>();

    public PackageCredentials(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mKeyStore = new SecKeyStore(context, KEYSTORE_FILE);
    }

    /**
     * Prepares the key store that every key lookup goes through.
     */
    public void initialize() throws SecException {
        mKeyStore.initialize();
    }

    public String[] getEntitlements(int uid) throws SecException {
        // Maps the uid to its package name, then derives entitlements as for that name.
        String packageName = mPackageManager.getNameForUid(uid);
        return getEntitlements(packageName);
    }

    public String[] getEntitlements(String packageName) throws SecException {
        String[] entitlements;

        // A cache miss derives the array without storing it, so each miss recomputes it. Null
        // comes back when the package is not installed.
        if( mEntitlements.containsKey(packageName)) {
            // we already calculated the list of entitlements
            entitlements = mEntitlements.get(packageName);
        } else {
            // we do not have the list of entitlements in our hash --> need to get them from the package
            entitlements = createEntitlements(packageName);
        }

        return entitlements;
    }

    public String signGroupString(String packageName, String groupString) throws SecException {

        String signature = null;

        // Reuses a key cached by an earlier derivation; otherwise the key is derived from the
        // package's signatures and cached. Returns null for an unknown package.
        SecretKey key = mSignatureKeys.get(packageName);
        if( key == null ) {
            try {
                PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                key = getKeyForSignatures(packageInfo.signatures);
                mSignatureKeys.put(packageInfo.packageName, key);
            } catch (PackageManager.NameNotFoundException e) {
                return signature;
            }
        }

        // Example: group "g" gives "g-" followed by the hex of HMAC-SHA1("g") under this package's
        // key.
        signature = generateEntitlement(groupString, key);
        return signature;
    }

    private String[] createEntitlements(String packageName) throws SecException {
        String[] entitlements = null;

        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            entitlements = createEntitlements(packageInfo);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return entitlements;
    }

    private String[] createEntitlements(PackageInfo packageInfo) throws SecException {
        List<String> groups = getSecurityGroups(packageInfo);
        List<String> entitlements = new ArrayList<String>();

        SecretKey key = getKeyForSignatures(packageInfo.signatures);
        // Caching the key here lets signGroupString skip the package lookup later.
        mSignatureKeys.put(packageInfo.packageName, key);

        // add the entitlement for the package itself
        entitlements.add(generateEntitlement(packageInfo.packageName, key));

        // add all entitlements for security groups
        for( String group : groups ) {
            String entitlement = generateEntitlement(group, key);
            if (entitlement != null) {
                entitlements.add(entitlement);
            }
        }

        return entitlements.toArray(new String[entitlements.size()]);
    }

    private void deleteEntitlements(String packageName) {
        // Dropping both caches makes the next request derive the key again from the current
        // signatures.
        mEntitlements.remove(packageName);
        mSignatureKeys.remove(packageName);
    }

    private SecretKey getKeyForSignatures(Signature[] signatures) throws SecException {
        try {
            // All signatures go into one digest in array order, and the digest's hex string names
            // the key to fetch from the key store.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            for (Signature signature : signatures) {
                md.update(signature.toByteArray());
            }

            return mKeyStore.getKey(SecUtils.bytesToHexString(md.digest()));

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Failed to generate key", e);
            throw new SecException("Failed to get SHA1 digest instance", SecurityResult.INTERNAL_COMPONENT);
        }
    }

    private String generateEntitlement(String name, SecretKey key)  throws SecException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);

            // name.getBytes() uses the platform default charset; the HMAC-SHA1 output is 20 bytes
            // before hex encoding.
            String entitlementSecret = SecUtils.bytesToHexString(mac.doFinal(name.getBytes()));

            return name + '-' + entitlementSecret;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Failed to generate entitlement", e);
            throw new SecException("Failed to generate entitlement", SecurityResult.INTERNAL_COMPONENT);
        }
    }

    private List<String> getSecurityGroups(PackageInfo pinfo) {
        List<String> groups;
        try {
            // Meta-data needs a separate ApplicationInfo lookup because the PackageInfo was
            // fetched with GET_SIGNATURES only.
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(pinfo.packageName, PackageManager.GET_META_DATA);
            if( (appInfo.metaData != null)
                    && appInfo.metaData.containsKey(GROUP_KEY)) {
                int resId = appInfo.metaData.getInt(GROUP_KEY);
                // The array is loaded from the target app's own resources, because the resource id
                // belongs to that package.
                String[] arr = mContext.getPackageManager().getResourcesForApplication(appInfo).getStringArray(resId);
                groups = Arrays.asList(arr);
            } else {
                groups = Collections.emptyList();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Bad package name " + pinfo.packageName, e);
            groups = Collections.emptyList();
        } catch (Resources.NotFoundException e) {
            // A group value that names no string array gives no groups either.
            groups = Collections.emptyList();
        }

        return groups;
    }

    public void onPackageAdded(String packageName) {
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Failures are swallowed and leave nothing cached for the package.
            String[] entitlements = createEntitlements(packageInfo);
            mEntitlements.put(packageInfo.packageName, entitlements);
        } catch (PackageManager.NameNotFoundException | SecException ignore) {
        }
    }

    public void onPackageReplaced(String packageName) {
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Both caches are cleared and the key is cached again. The new entitlement array is
            // computed but not stored, so later requests derive it again.
            deleteEntitlements(packageInfo.packageName);
            createEntitlements(packageInfo);
        } catch (PackageManager.NameNotFoundException | SecException ignore) {
        }
    }

    public void onPackageRemoved(String packageName) {
        deleteEntitlements(packageName);
    }

}
