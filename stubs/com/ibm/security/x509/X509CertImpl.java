/*
 * Stand-in for the runtime's com.ibm.security.x509.X509CertImpl, the
 * runtime's own certificate class: only its type, getExtension and
 * isSelfIssued, which hands on to the JDK's sun.security.x509.X509CertImpl.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the extension with the given id, or null.
     */
    public abstract Object getExtension(ObjectIdentifier id);

    public static boolean isSelfIssued(X509Certificate cert) {
        return sun.security.x509.X509CertImpl.isSelfIssued(cert);
    }
}
