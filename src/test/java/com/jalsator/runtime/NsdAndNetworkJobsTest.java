/*
 * Tests OMNetService's network service discovery wrapper against Robolectric's shadow of the
 * static sharedNsdManager, which every OMNetService instance uses, and the connection-type and
 * proxy lookups. The discovery tests call the service, then fire the listeners it registered
 * through the shadow, as the system would. They compare the OMNetService native calls in order,
 * with calls() filtering out those of other helpers. Each call carries the pointer set on the
 * service, a result code, and the name and type or host and port involved.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 19 (NSD through OMNetService) and 20 (connection type and proxy). */
@RunWith(RobolectricTestRunner.class)
public class NsdAndNetworkJobsTest {
    private static final String TYPE = "_jal._tcp";
    private Application app;
    private ShadowNsdManager nsd;

    @Before
    public void setUp() {
        app = Host.loadApplication();
        // Every OMNetService uses this one static manager, so its shadow sees all their
        // registrations and listeners.
        nsd = shadowOf(OMNetService.sharedNsdManager);
        Host.clearNativeCalls();
    }

    /**
     * Keeps only OMNetService calls, so calls from other helpers recorded in the same test cannot
     * break the comparison.
     */
    private static List<String> calls() {
        return Host.nativeCalls().stream().filter(l -> l.startsWith("OMNetService.")).collect(Collectors.toList());
    }

    private static NsdServiceInfo info(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    @Test
    public void job19_nsdRegisterDiscoverResolveStop() throws Exception {
        OMNetService service = new OMNetService();
        service.setNativePtr(19);
        assertTrue(service.registerService("jalsator", TYPE, 8080));
        assertTrue(service.discoverServices(TYPE));
        NsdServiceInfo peer = info("peer");
        // Fires the discovery listener the service registered for TYPE, as if the peer had
        // appeared. Native receives it with code 0.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(peer);
        assertTrue(service.resolveService("peer", TYPE));
        NsdServiceInfo resolved = info("peer");
        resolved.setHost(InetAddress.getByName("10.0.0.5"));
        resolved.setPort(9090);
        nsd.getResolveListeners(peer).get(0).onServiceResolved(resolved);
        // stop ends discovery, which native sees as code 1102 with a null name.
        service.stop();
        assertEquals(List.of(
                "OMNetService.nativeOnRegisterReply(19, 0, jalsator, " + TYPE + ")",
                "OMNetService.nativeOnDiscoveryReply(19, 0, peer, " + TYPE + ")",
                "OMNetService.nativeOnResolveReply(19, 0, peer, 10.0.0.5, 9090)",
                "OMNetService.nativeOnDiscoveryReply(19, 1102, null, " + TYPE + ")"),
            calls());
    }

    @Test
    public void stopEndsDiscoveryAndRegistrationEachOnItsOwn() {
        OMNetService discovering = new OMNetService();
        discovering.setNativePtr(7);
        assertTrue(discovering.discoverServices(TYPE));
        discovering.stop();
        assertEquals(List.of("OMNetService.nativeOnDiscoveryReply(7, 1102, null, " + TYPE + ")"), calls());
        // Discovery can start again after stop, so stop released the discovery listener.
        assertTrue(discovering.discoverServices(TYPE));
        discovering.stop();

        OMNetService registered = new OMNetService();
        assertTrue(registered.registerService("jalsator", TYPE, 8080));
        registered.stop();
        // stop unregistered the service, so the shadow no longer holds a registration listener for
        // that name, and registering again succeeds.
        assertNull(nsd.getRegistrationListener(info("jalsator")));
        assertTrue(registered.registerService("jalsator", TYPE, 8080));
        registered.stop();
    }

    @Test
    public void failuresReachNativeAsNonZeroCodes() {
        OMNetService service = new OMNetService();
        service.setNativePtr(8);
        assertTrue(service.registerService("jalsator", TYPE, 8080));
        // The listener is still in use, so the request is refused.
        assertFalse(service.registerService("jalsator", TYPE, 8080));
        NsdServiceInfo mine = info("jalsator");
        // A registration failure with code 0 reaches native as 1103 with a null name and type.
        nsd.getRegistrationListener(mine).onRegistrationFailed(mine, 0);
        NsdServiceInfo peer = info("peer");
        assertTrue(service.resolveService("peer", TYPE));
        // A resolve failure passes its code through unchanged: FAILURE_ALREADY_ACTIVE is 3.
        nsd.getResolveListeners(peer).get(0).onResolveFailed(peer, NsdManager.FAILURE_ALREADY_ACTIVE);
        assertTrue(service.discoverServices(TYPE));
        // A failed discovery start also reaches native as 1103, with null name and type.
        nsd.getDiscoveryListeners(TYPE).get(0).onStartDiscoveryFailed(TYPE, 0);
        assertEquals(List.of(
                "OMNetService.nativeOnRegisterReply(8, 0, jalsator, " + TYPE + ")",
                "OMNetService.nativeOnRegisterReply(8, 1103, null, null)",
                "OMNetService.nativeOnResolveReply(8, 3, null, null, 0)",
                "OMNetService.nativeOnDiscoveryReply(8, 1103, null, null)"),
            calls());
        service.stop();
    }

    @Test
    public void job20_connectionTypeAndProxy() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        // With no active network the type is 0. Mobile, Wi-Fi and Ethernet then map to index plus
        // one: 1, 2 and 3.
        shadow.setActiveNetworkInfo(null);
        assertEquals(0, OMNetworkReachability.getConnectionType());
        int[] types = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET };
        for (int i = 0; i < types.length; i++) {
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(i + 1, OMNetworkReachability.getConnectionType());
        }

        // With no proxy configured the lookup returns null, not an empty map.
        assertNull(OMProxySupport.getHTTPProxyInfo());
        // Sets the proxy for the process's bound network. The map returned afterwards carries the
        // host, the port as an Integer, and the exclusion list as a String array.
        shadow.setProxyForNetwork(connectivity.getBoundNetworkForProcess(),
            ProxyInfo.buildDirectProxy("proxy.example", 3128, List.of("*.local")));
        HashMap<String, Object> proxy = OMProxySupport.getHTTPProxyInfo();
        assertEquals("proxy.example", proxy.get(OMProxySupport.HOST_KEY));
        assertEquals(3128, proxy.get(OMProxySupport.PORT_KEY));
        assertArrayEquals(new String[] { "*.local" }, (String[]) proxy.get(OMProxySupport.EXCLUSIONLIST_KEY));
    }
}
