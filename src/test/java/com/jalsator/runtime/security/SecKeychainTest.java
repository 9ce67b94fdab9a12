/*
 * Drives the keychain through OMSecServiceHelper's static add, copyMatching, update and delete.
 * These take maps keyed by SecKeyConstant names and answer with either a SecurityResult or the
 * found data, attributes or list. Each test starts from Host.loadApplication, which registers
 * SecService's binder for bindService and loads the app, so the helper reaches a fresh service.
 * The sharing tests install extra packages with their own uid, certificate and group metadata,
 * then query as that uid through lookup. Package broadcasts refresh the service's cached
 * entitlements, so the order of install, broadcast and lookup decides each expected answer.
 */
package com.jalsator.runtime.security;

import static com.jalsator.runtime.security.SecKeyConstant.*;
import static com.jalsator.runtime.security.SecValueConstant.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.jalsator.runtime.OMSecServiceHelper;
import com.jalsator.runtime.R;
import com.jalsator.runtime.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Job 8: the keychain as the native runtime reaches it, through OMSecServiceHelper and the
 * SecService binder that OMApplication binds.
 */
@RunWith(RobolectricTestRunner.class)
public class SecKeychainTest {
    /**
     * Meta-data key of the security groups: install and addSharedItem store R.array.libraries
     * under it as an int, and a String stored there is expected to yield no groups.
     */
    private static final String GROUP_KEY = "com.jalsator.runtime.security.SecurityGroup";
    /** One of the names in R.array.libraries, which the tests' packages list as their groups. */
    private static final String GROUP = "bootstrap";
    /**
     * Differs from Host.CERTIFICATE, which the package under test is signed with, so a package
     * signed with this one is not a peer.
     */
    private static final Signature OTHER_CERTIFICATE = new Signature("3082010a0282010100beef");
    private static final String PEER = "com.example.peer";
    private static final int PEER_UID = 10123;
    private static final String STRANGER = "com.example.stranger";
    private static final int STRANGER_UID = 10124;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = Host.loadApplication();
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    /**
     * Builds a query or attribute map: the class goes under kSecClass unless null, then
     * keysAndValues are read in pairs of a SecKeyConstant and its value, stored under the
     * constant's name. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a
     * SecKeyConstant throws ClassCastException. For example, map(kSecClassGenericPassword,
     * kSecAttrAccount, "a") gives two entries, the class name under kSecClass.name and "a" under
     * kSecAttrAccount.name.
     */
    private static HashMap<String, Object> map(SecValueConstant secClass, Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        if (secClass != null) {
            map.put(kSecClass.name, secClass.name);
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(((SecKeyConstant) keysAndValues[i]).name, keysAndValues[i + 1]);
        }
        return map;
    }

    private static byte[] bytes(String s) {
        // Both stored and expected bytes come from this method, so they match whatever the
        // platform charset is.
        return s.getBytes();
    }

    @Test
    public void nativeAddsAndCopiesAPassword() {
        // Without a kSecReturn key add answers SUCCESS; with kSecReturnData alone copyMatching
        // answers the bare byte[] rather than a map.
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(map(kSecClassGenericPassword,
                kSecAttrAccount, "job8", kSecValueData, bytes("secret"))));
        assertArrayEquals(bytes("secret"), (byte[]) OMSecServiceHelper.copyMatching(map(kSecClassGenericPassword,
                kSecAttrAccount, "job8", kSecReturnData, true)));
    }

    @Test
    public void itemsAreFoundUpdatedAndDeletedByClassAndAttributes() {
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(map(kSecClassGenericPassword,
                kSecAttrAccount, "a", kSecAttrService, "mail", kSecValueData, bytes("1"))));
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(map(kSecClassGenericPassword,
                kSecAttrAccount, "b", kSecValueData, bytes("2"))));
        // kSecReturnAttributes on add answers with the new item itself.
        Map<?, ?> added = (Map<?, ?>) OMSecServiceHelper.add(map(kSecClassInternetPassword,
                kSecAttrAccount, "a", kSecAttrServer, "example.com", kSecValueData, bytes("3"), kSecReturnAttributes, true));
        assertEquals("example.com", added.get(kSecAttrServer.name));

        // Attributes and data of one item; the group comes back as the plain name of the
        // caller's own entitlement.
        Map<?, ?> found = (Map<?, ?>) OMSecServiceHelper.copyMatching(map(kSecClassGenericPassword,
                kSecAttrAccount, "a", kSecReturnAttributes, true, kSecReturnData, true));
        assertEquals("mail", found.get(kSecAttrService.name));
        assertArrayEquals(bytes("1"), (byte[]) found.get(kSecValueData.name));
        // The item was added without kSecAttrAccessGroup and is expected in the group named after
        // the calling package.
        assertEquals(mApp.getPackageName(), found.get(kSecAttrAccessGroup.name));

        // All items of a class, and only of that class.
        List<?> all = (List<?>) OMSecServiceHelper.copyMatching(map(kSecClassGenericPassword,
                kSecMatchLimit, kSecMatchLimitAll.name));
        Set<Object> accounts = new HashSet<>();
        for (Object item : all) {
            accounts.add(((Map<?, ?>) item).get(kSecAttrAccount.name));
        }
        assertEquals(Set.of("a", "b"), accounts);

        // The attribute map has no kSecClass; only the generic password with account "a" changes,
        // while the internet password with the same account keeps "3".
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.update(map(kSecClassGenericPassword, kSecAttrAccount, "a"),
                map(null, kSecValueData, bytes("9"))));
        assertArrayEquals(bytes("9"), (byte[]) OMSecServiceHelper.copyMatching(map(kSecClassGenericPassword,
                kSecAttrAccount, "a", kSecReturnData, true)));
        assertArrayEquals(bytes("3"), (byte[]) OMSecServiceHelper.copyMatching(map(kSecClassInternetPassword,
                kSecAttrAccount, "a", kSecReturnData, true)));

        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.delete(map(kSecClassGenericPassword, kSecAttrAccount, "b")));
        // A missing item comes back as the SecurityResult itself, and update and delete report the
        // same ITEM_NOT_FOUND.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, OMSecServiceHelper.copyMatching(map(kSecClassGenericPassword, kSecAttrAccount, "b")));
        assertEquals(SecurityResult.ITEM_NOT_FOUND, OMSecServiceHelper.update(map(kSecClassGenericPassword, kSecAttrAccount, "b"),
                map(null, kSecValueData, bytes("8"))));
        assertEquals(SecurityResult.ITEM_NOT_FOUND, OMSecServiceHelper.delete(map(kSecClassGenericPassword, kSecAttrAccount, "b")));
    }

    @Test
    public void badAddsAndQueriesAreRefused() {
        HashMap<String, Object> item = map(kSecClassGenericPassword, kSecAttrAccount, "dup");
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(item));
        assertEquals(SecurityResult.DUPLICATE_ITEM, OMSecServiceHelper.add(item));

        // Naming a group the caller holds no entitlement for fails with AUTH_FAILED instead of
        // falling back to its own group.
        assertEquals(SecurityResult.AUTH_FAILED, OMSecServiceHelper.add(map(kSecClassGenericPassword,
                kSecAttrAccount, "x", kSecAttrAccessGroup, "not.entitled")));

        HashMap<String, Object> noClass = map(null, kSecAttrAccount, "dup");
        // Without kSecClass all four calls answer PARAM, update included although its attribute
        // map is sound.
        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.add(noClass));
        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.copyMatching(noClass));
        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.update(noClass, map(null, kSecValueData, bytes("1"))));
        assertEquals(SecurityResult.PARAM, OMSecServiceHelper.delete(noClass));
    }

    @Test
    public void entitlementsSurviveARestartOfTheService() {
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(map(kSecClassGenericPassword, kSecAttrAccount, "kept")));
        // A new service reads the signing keys back from the key-store file.
        ISecService restarted = ISecService.Stub.asInterface(
                Robolectric.buildService(SecService.class).create().get().onBind(new Intent()));
        // A found item comes back as a Map even with no kSecReturn key, so a Map here means the
        // new instance still grants the caller its group.
        assertTrue(restarted.copyMatching(map(kSecClassGenericPassword, kSecAttrAccount, "kept")) instanceof Map);
    }

    /** Installs a package that lists GROUP among its security groups. */
    private void install(String packageName, int uid, Signature certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.metaData = new Bundle();
        // A resource id, not a name: the service is expected to read the string array at that id,
        // which holds GROUP.
        info.applicationInfo.metaData.putInt(GROUP_KEY, R.array.libraries);
        info.signatures = new Signature[] { certificate };
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).setNameForUid(uid, packageName);
        // Lets the shadow resolve the new package's resources, so R.array.libraries can be read
        // for it.
        ShadowPackageManager.resources.put(packageName, mApp.getResources());
    }

    private void broadcast(String action) {
        // The data URI names PEER, so every broadcast here concerns the peer; idle delivers it to
        // receivers before returning.
        mApp.sendBroadcast(new Intent(action, Uri.fromParts("package", PEER, null)));
        Host.idle();
    }

    /** The shared item as the package of uid sees it. */
    private Object lookup(int uid, boolean byGroup) {
        // Helper calls now appear to come from uid; the finally restores the default so later
        // calls are the app's own again.
        ShadowBinder.setCallingUid(uid);
        try {
            HashMap<String, Object> query = map(kSecClassGenericPassword, kSecAttrAccount, "shared", kSecReturnAttributes, true);
            if (byGroup) {
                // Without this the service has to search every group the caller holds.
                query.put(kSecAttrAccessGroup.name, GROUP);
            }
            return OMSecServiceHelper.copyMatching(query);
        } finally {
            ShadowBinder.reset();
        }
    }

    private void addSharedItem() {
        // Gives the package under test the same group list the peers get, so it may add an item to
        // GROUP.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putInt(GROUP_KEY, R.array.libraries);
        assertEquals(SecurityResult.SUCCESS, OMSecServiceHelper.add(map(kSecClassGenericPassword,
                kSecAttrAccount, "shared", kSecAttrAccessGroup, GROUP)));
    }

    @Test
    public void sharedGroupIsVisibleOnlyToPackagesWithTheSameCertificate() {
        addSharedItem();

        install(PEER, PEER_UID, Host.CERTIFICATE);
        // Signed like the app, the peer finds the item whether or not the query names GROUP.
        assertEquals(GROUP, ((Map<?, ?>) lookup(PEER_UID, true)).get(kSecAttrAccessGroup.name));
        assertTrue(lookup(PEER_UID, false) instanceof Map);

        install(STRANGER, STRANGER_UID, OTHER_CERTIFICATE);
        // Listing GROUP is not enough: signed otherwise, the stranger gets ITEM_NOT_FOUND both
        // ways.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, lookup(STRANGER_UID, true));
        assertEquals(SecurityResult.ITEM_NOT_FOUND, lookup(STRANGER_UID, false));
    }

    @Test
    public void aGroupValueThatNamesNoStringArrayGivesNoGroups() {
        addSharedItem();
        install(PEER, PEER_UID, Host.CERTIFICATE);
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(PEER)
                .applicationInfo.metaData.putString(GROUP_KEY, GROUP);
        // The string is not read as groups, neither before PACKAGE_ADDED nor after it makes the
        // service reload the peer.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, lookup(PEER_UID, false));
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(SecurityResult.ITEM_NOT_FOUND, lookup(PEER_UID, false));
    }

    @Test
    public void packageBroadcastsRefreshCachedEntitlements() {
        addSharedItem();

        // Entitlements cached on PACKAGE_ADDED hold until the package changes again.
        install(PEER, PEER_UID, Host.CERTIFICATE);
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        // The cached entitlement outlives the new certificate until PACKAGE_REPLACED arrives.
        install(PEER, PEER_UID, OTHER_CERTIFICATE);
        assertTrue(lookup(PEER_UID, false) instanceof Map);
        broadcast(Intent.ACTION_PACKAGE_REPLACED);
        assertEquals(SecurityResult.ITEM_NOT_FOUND, lookup(PEER_UID, false));

        install(PEER, PEER_UID, Host.CERTIFICATE);
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        // After removal the cached entitlement still holds; once PACKAGE_REMOVED arrives the
        // answer is AUTH_FAILED rather than ITEM_NOT_FOUND.
        shadowOf(mApp.getPackageManager()).removePackage(PEER);
        assertTrue(lookup(PEER_UID, false) instanceof Map);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(SecurityResult.AUTH_FAILED, lookup(PEER_UID, false));
    }
}
