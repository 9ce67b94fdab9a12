/*
 * Stand-in for Android's "AndroidCAStore" key store, which the Robolectric host lacks. Host.install
 * registers it; it is empty until a caller puts certificates in CERTIFICATES, under aliases such as
 * "system:1" and "user:1". Not part of the runtime.
 */
package com.jalsator.runtime.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CAStoreProvider extends Provider {
    /** The store's entries, alias to certificate (null for an alias without one), in order. */
    public static final Map<String, Certificate> CERTIFICATES = Collections.synchronizedMap(new LinkedHashMap<String, Certificate>());

    static final class CAStoreSpi extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(CERTIFICATES.keySet())); }
        @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return CERTIFICATES.containsKey(alias); }
        @Override public int engineSize() { return CERTIFICATES.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return CERTIFICATES.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * Always null, unlike AndroidCAStore, which gives each entry a creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Always null, even for a certificate held under some alias, unlike Android's
         * AndroidCAStore, which returns that certificate's alias.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    CAStoreProvider() {
        super("JalsatorHostCAStore", "1.0", "AndroidCAStore stand-in");
        putService(new Service(this, "KeyStore", "AndroidCAStore", CAStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new CAStoreSpi();
            }
        });
    }
}
