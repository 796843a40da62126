// Stand-in for the IKEv2 library's "LocalCertificateStore" key store type (not served): certificates stored
// under an alias that the store makes from the certificate itself, kept for the life of the process.
package org.strongswan.android.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCertificateKeyStoreProvider extends Provider {
    public static final String TYPE = "LocalCertificateStore";
    private static final Map<String, Certificate> certificates = new ConcurrentHashMap<>();

    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificate store");
        put("KeyStore." + TYPE, Store.class.getName());
    }

    public static synchronized void register() {
        if (Security.getProvider("LocalCertificateKeyStoreProvider") == null) Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
                // Entries live only in this map, whereas the library writes each certificate to a
                // file in the app's storage.
                certificates.put("local:" + String.format("%040x", new BigInteger(1, digest)), cert);
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }

        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certificates.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return certificates.containsKey(alias); }
        @Override public int engineSize() { return certificates.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return certificates.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { certificates.remove(alias); }
        /**
         * No date is given here, whereas the library reports when the certificate was stored.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * This is always null here, even for a stored certificate, whereas the library's store
         * gives back the alias the certificate is held under.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("certificates only");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("certificates only");
        }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
