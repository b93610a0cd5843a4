package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The checks that a validator of the given name and identity applies to the
 * end-entity certificate of a validated chain.
 */
final class ChainValidatorSettings {

    private static final String ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0"; //$NON-NLS-1$

    private ChainValidatorSettings() {
    }

    static ChainValidatorSettings getInstance(String name, String identity) {
        return new ChainValidatorSettings();
    }

    /**
     * Where param is a String, it is the OID of the extended key usage that
     * the end-entity certificate must allow.
     */
    void check(X509Certificate endEntity, Object param) throws CertificateException {
        if (!(param instanceof String)) {
            return;
        }
        List<String> usages = endEntity.getExtendedKeyUsage();
        if (usages != null && !usages.contains(param) && !usages.contains(ANY_EXTENDED_KEY_USAGE)) {
            throw new CertValidationException("Extended key usage does not permit " + param,
                    CertValidationException.INVALID_POLICY, endEntity);
        }
    }
}
