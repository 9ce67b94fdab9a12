/*
 * Bridges Android's DNS-SD network service discovery to native code. Native code starts register,
 * resolve and discover requests here, and each of the three listener objects forwards the
 * asynchronous results to a native callback. Every callback carries mNativePtr, so setNativePtr
 * should be called before any request. Error code 0 means success. A platform error of 0 is
 * replaced with SERVICE_FAILURE_UNKNOWN so it cannot be read as success. stop() tears down both
 * registration and discovery.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Exposes net service methods to native code.
 */
public class OMNetService {
    /**
     * Shared by all instances and fetched once when the class loads, so the application context
     * must exist by then.
     */
    static final NsdManager sharedNsdManager = (NsdManager) OMApplication.getApplicationContext().getSystemService(Context.NSD_SERVICE);
    /**
     * Opaque native handle, passed back unchanged on every callback; it stays 0 until setNativePtr
     * is called.
     */
    private long mNativePtr;

    static final int SERVICE_UNREGISTERED = 1101;
    /**
     * Sent as the error code when discovery stops, so native code can tell a normal stop from a
     * failure.
     */
    static final int SERVICE_DISCOVERY_STOPPED = 1102;
    /**
     * Substitutes for NsdManager.FAILURE_INTERNAL_ERROR, whose value is 0. Example: a registration
     * failing with code 0 reaches native code as 1103.
     */
    static final int SERVICE_FAILURE_UNKNOWN = 1103;


    public OMNetService() {
        mNativePtr = 0;
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * RegistrationListener, which sends NSD service registration events to the native layer.
     */
    private NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.d("jalsator","Registered service : " + serviceInfo);
                // The name comes from the callback. It can differ from the requested name if the
                // platform renamed the service to avoid a conflict.
                nativeOnRegisterReply( mNativePtr, 0, serviceInfo.getServiceName(), serviceInfo.getServiceType());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                int errorCodeOverride = (errorCode == 0)? SERVICE_FAILURE_UNKNOWN : errorCode;
                nativeOnRegisterReply( mNativePtr, errorCodeOverride, null, null);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                // Unregistration events are only logged and never reach native code.
                Log.d("jalsator","Service Unregistered : " + serviceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

    };

    /**
     *  ResolveListener, which sends NSD service resolve events to the native layer.
     */
    private NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

            // Called when the resolve fails.  Use the error code to debug.
            Log.d("jalsator", "Resolve failed with error: " + errorCode);
            int errorCodeOverride = (errorCode == 0)? SERVICE_FAILURE_UNKNOWN : errorCode;
            nativeOnResolveReply( mNativePtr, errorCodeOverride, null, null, 0 );
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {

            Log.d("jalsator", "Resolve Succeeded. " + serviceInfo);

            // Reports the resolved host as a textual IP address together with its port.
            nativeOnResolveReply( mNativePtr, 0,
                    serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress(), serviceInfo.getPort());
        }
    };

    /**
     * DiscoveryListener, which sends NSD service discovery events to the native layer.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onDiscoveryStarted(String regType) {
            Log.d("jalsator", "Service discovery started " + regType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Log.d("jalsator", "Service discovery success" + service );

            // Discovery can call this many times, once per service found, each time with error 0.
            nativeOnDiscoveryReply( mNativePtr, 0, service.getServiceName(), service.getServiceType());
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // Lost services are only logged, so native code is not told when a service disappears.
            Log.d("jalsator", "service lost" + service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d("jalsator","Discovery stopped: " + serviceType);
            // Reports the service type but no name.
            nativeOnDiscoveryReply( mNativePtr, SERVICE_DISCOVERY_STOPPED, null, serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.d("jalsator", "Discovery failed: Error code:" + errorCode);

            int errorCodeOverride = (errorCode == 0)? SERVICE_FAILURE_UNKNOWN : errorCode;
            nativeOnDiscoveryReply( mNativePtr, errorCodeOverride, null, null);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // A failed stop is only logged.
            Log.d("jalsator", "Discovery failed: Error code:" + errorCode);
        }
    };

    /**
     * Broadcast the given service information.
     */
    public boolean registerService(String serviceName, String serviceType, int servicePort) {
        // The result only says whether the request was accepted. The actual outcome arrives later
        // through mRegistrationListener. NsdManager throws if a listener is already in use, so a
        // second concurrent registration returns false.
        boolean success = true;
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        try {
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType(serviceType);
            serviceInfo.setPort(servicePort);
            sharedNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
        } catch (Exception e) {
            Log.e("jalsator", "Error in registerService " + e.toString() + "serviceInfo: " + serviceInfo.toString());
            success = false;
        }
        return success;
    }


    /**
     * Get IP information for broadcast service on the network
     */
    public boolean resolveService(String serviceName, String serviceType) {
        boolean success = true;
        try {
            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType(serviceType);

            // Resolution needs only the name and type; the answer arrives through
            // mResolveListener.
            sharedNsdManager.resolveService(serviceInfo, mResolveListener);
        } catch (Exception e) {
            Log.e("jalsator", "Error in resolveService: " + e.toString());
            success = false;
        }
        return success;
    }


    /**
     * Discover services of the given type.
     */
    public boolean discoverServices(String serviceType) {
        boolean success = true;
        try {
            // Only one discovery can run at a time per instance, because the same listener object
            // is reused.
            sharedNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        } catch (Exception e) {
            Log.e("jalsator", "Error in discoverServices: " + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Stop the network discovery listener
     */
    public void stop() {
        // Each teardown step has its own try. NsdManager throws for a listener that was never
        // registered, and that must not skip the other step.
        try {
            sharedNsdManager.unregisterService(mRegistrationListener);
        } catch (Exception e) {
        }
        try {
            sharedNsdManager.stopServiceDiscovery(mDiscoveryListener);
        } catch (Exception e) {

        }
    }

    // Native
    private native void nativeOnRegisterReply(long thisClass, int error, String name, String type );
    /**
     * Each native callback takes mNativePtr as its first argument, followed by an error code where
     * 0 means success.
     */
    private native void nativeOnResolveReply(long thisClass, int error, String name, String hostName, int port );
    private native void nativeOnDiscoveryReply(long thisClass, int error, String name, String type);
}
