/*
 * Collects the certificates of a KeyStore's trusted-certificate entries into a new list, in alias
 * order. Key entries and certificates that are not X.509 are skipped. A KeyStoreException, such as
 * the one thrown for a keystore that was never loaded, is rethrown unchecked as
 * IllegalArgumentException.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads the trusted certificates of a keystore.
 */
final class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /**
     * Returns the X.509 certificates of the keystore's trusted-certificate entries.
     */
    static Collection<X509Certificate> getCertificates(KeyStore keystore) {
        Collection<X509Certificate> certs = new ArrayList<>();
        try {
            // Collections.list copies the alias enumeration into a list before the loop walks it.
            for (String alias : Collections.list(keystore.aliases())) {
                if (keystore.isCertificateEntry(alias)) {
                    Certificate cert = keystore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        certs.add((X509Certificate) cert);
                    }
                }
            }
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException(e);
        }
        return certs;
    }
}
