package com.jalsator.runtime.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsator.runtime.OMSecSystemCAStore;
import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 9: the native runtime asks OMSecSystemCAStore for the user's CA certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class SecUserCertsTest {
    /** A self-signed certificate (CN=u). */
    private static final String CERTIFICATE = "MIIBcDCCARWgAwIBAgIUf7V4LctF7JOwJ5U7vj10MK8YkAswCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdTAgFw0yNjEyMTYwNDQ1MTNaGA8yMTI2MTEyMjA0NDUxM1owDDEKMAgGA1UEAwwBdTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMAQhLbx2tVH4XmhCNKkVhlt6ravM2FewgshP701yPu60gXhfe36YLJOAzh58VdCXjunK8/HGRmWY2tLJTIwnvCjUzBRMB0GA1UdDgQWBBSt89tzMO0Ez9mT/cTME4fd5zV8mzAfBgNVHSMEGDAWgBSt89tzMO0Ez9mT/cTME4fd5zV8mzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDDDjAk8Q7lmkNj+YAGHsZyYHw6q9VaIHR0FOmGcLlTzQIhALggBhnR3PmaeAxP4w18Zj1hDMtvQtWnq/rREEmvB9AW";

    /**
     * Stands in for the platform's "AndroidCAStore" key store, which the host lacks: a system
     * certificate, a user certificate, one under an unknown alias and a user alias without one.
     */
    static final class CAStoreSpi extends KeyStoreSpi {
        private final Map<String, Certificate> mCerts = new LinkedHashMap<>();

        @Override public void engineLoad(InputStream stream, char[] password) {
            try {
                Certificate cert = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
                mCerts.put("system:1", cert);
                mCerts.put("user:1", cert);
                mCerts.put("other:1", cert);
                mCerts.put("user:2", null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(mCerts.keySet()); }
        @Override public Certificate engineGetCertificate(String alias) { return mCerts.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return mCerts.containsKey(alias); }
        @Override public int engineSize() { return mCerts.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return mCerts.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    static final class CAStoreProvider extends Provider {
        CAStoreProvider() {
            super("SecUserCertsTest", "1.0", "AndroidCAStore stand-in");
            putService(new Service(this, "KeyStore", "AndroidCAStore", CAStoreSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new CAStoreSpi();
                }
            });
        }
    }

    @Test
    public void nativeGetsEachUserCertificate() {
        Host.loadApplication();
        // Without a CA store there is nothing to hand over.
        assertFalse(OMSecSystemCAStore.iterateUserCerts(7));

        Provider provider = new CAStoreProvider();
        Security.addProvider(provider);
        try {
            Host.clearNativeCalls();
            assertTrue(OMSecSystemCAStore.iterateUserCerts(7));
            // System certificates are skipped, and so is an alias without a certificate.
            List<String> expected = Arrays.asList("OMSecSystemCAStore.nativeReturnCertificate(7, byte[])",
                    "OMSecSystemCAStore.nativeReturnCertificate(7, byte[])");
            assertEquals(expected, Host.nativeCalls());
        } finally {
            Security.removeProvider(provider.getName());
        }
    }
}
