/*
 * Checks that OMSecSystemCAStore.iterateUserCerts, called with a handle as the native runtime
 * would call it, hands each user certificate to the native side through nativeReturnCertificate
 * and returns true. Certificates go into CAStoreProvider.CERTIFICATES, the store Host registers
 * and clears. The native calls are read back from Host.nativeCalls, and the log is cleared after
 * loadApplication so that only calls made by iterateUserCerts are counted.
 */
package com.jalsator.runtime.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsator.runtime.OMSecSystemCAStore;
import com.jalsator.runtime.host.CAStoreProvider;
import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Job 9: the native runtime asks OMSecSystemCAStore for the user's CA certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class SecUserCertsTest {
    /** A self-signed certificate (CN=u). */
    private static final String CERTIFICATE = "MIIBcDCCARWgAwIBAgIUf7V4LctF7JOwJ5U7vj10MK8YkAswCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdTAgFw0yNjEyMTYwNDQ1MTNaGA8yMTI2MTEyMjA0NDUxM1owDDEKMAgGA1UEAwwBdTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMAQhLbx2tVH4XmhCNKkVhlt6ravM2FewgshP701yPu60gXhfe36YLJOAzh58VdCXjunK8/HGRmWY2tLJTIwnvCjUzBRMB0GA1UdDgQWBBSt89tzMO0Ez9mT/cTME4fd5zV8mzAfBgNVHSMEGDAWgBSt89tzMO0Ez9mT/cTME4fd5zV8mzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDDDjAk8Q7lmkNj+YAGHsZyYHw6q9VaIHR0FOmGcLlTzQIhALggBhnR3PmaeAxP4w18Zj1hDMtvQtWnq/rREEmvB9AW";

    @Test
    public void nativeGetsEachUserCertificate() throws Exception {
        Host.loadApplication();
        Host.clearNativeCalls();
        // The store is empty: nothing to hand over.
        assertTrue(OMSecSystemCAStore.iterateUserCerts(7));
        // An empty store gives no native call at all, yet the method still answers true.
        assertEquals(Collections.emptyList(), Host.nativeCalls());

        // The same certificate object serves every alias, so the expected calls differ only in
        // number.
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
        CAStoreProvider.CERTIFICATES.put("system:1", cert);
        CAStoreProvider.CERTIFICATES.put("user:1", cert);
        // Neither a system nor a user alias: the test still expects it to be handed over, as the
        // second of the two calls.
        CAStoreProvider.CERTIFICATES.put("other:1", cert);
        CAStoreProvider.CERTIFICATES.put("user:2", null);
        assertTrue(OMSecSystemCAStore.iterateUserCerts(7));
        // System certificates are skipped, and so is an alias without a certificate.
        List<String> expected = Arrays.asList("OMSecSystemCAStore.nativeReturnCertificate(7, byte[])",
                "OMSecSystemCAStore.nativeReturnCertificate(7, byte[])");
        assertEquals(expected, Host.nativeCalls());
    }
}
