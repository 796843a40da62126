// Stand-in for the IKEv2 library's trusted-certificate manager (not served): loads the CA certificates of
// the local certificate store, and loads them again after reset().
package org.strongswan.android.logic;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager instance = new TrustedCertificateManager();
    private Map<String, X509Certificate> certificates;

    public static TrustedCertificateManager getInstance() {
        return instance;
    }

    public synchronized TrustedCertificateManager reset() {
        certificates = null;
        return this;
    }

    public synchronized TrustedCertificateManager load() {
        if (certificates != null) return this;
        Map<String, X509Certificate> loaded = new HashMap<>();
        try {
            // Only the local store is read, whereas the library's manager also loads the system
            // and user CA stores.
            KeyStore store = KeyStore.getInstance(LocalCertificateKeyStoreProvider.TYPE);
            store.load(null, null);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) loaded.put(alias, (X509Certificate) certificate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        certificates = loaded;
        return this;
    }

    public synchronized Map<String, X509Certificate> getAllCACertificates() {
        return Collections.unmodifiableMap(load().certificates);
    }
}
