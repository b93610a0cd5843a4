package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base class for validators of certificate chains.
 * <p>
 * Usage:<br>
 * Construct an instance via one of the factory methods for the validator type, then validate a
 * certificate chain by calling <code>validate</code>.
 */
public abstract class ChainValidator {

    /**
     * Validator type backed by an {@link IssuerChainValidator}.
     */
    public static final String TYPE_COLLECTION = decode(""); //$NON-NLS-1$

    /**
     * Validator type backed by a {@link PkixChainBuilder}.
     */
    public static final String TYPE_PKIX = decode(""); //$NON-NLS-1$

    public static final String FIRST_OPTION = decode(""); //$NON-NLS-1$

    public static final String SECOND_OPTION = decode(""); //$NON-NLS-1$

    public static final String THIRD_OPTION = decode(""); //$NON-NLS-1$

    public static final String FOURTH_OPTION = decode(""); //$NON-NLS-1$

    public static final String FIFTH_OPTION = decode(""); //$NON-NLS-1$

    public static final String SIXTH_OPTION = decode(""); //$NON-NLS-1$

    public static final String SEVENTH_OPTION = decode(""); //$NON-NLS-1$

    private static final String[] messages = {
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
    };

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    /**
     * Settings for the name and identity supplied at construction.
     */
    final ChainValidatorSettings settings;

    final String identity;

    @Deprecated
    volatile Date date;

    ChainValidator(String name, String identity) {
        this.identity = identity;
        this.settings = ChainValidatorSettings.getInstance(name, identity);
    }

    /**
     * This method will construct a ChainValidator of the type supplied, trusting the certificates of the keystore.
     * 
     * @param trustStoreType
     *        Currently {@link #TYPE_COLLECTION} or {@link #TYPE_PKIX}
     * @param identity
     *        Arbitrary name for the instance.
     * @param keystore
     *        A Java keystore containing the trusted certificates considered for verification.
     * @return a ChainValidator initialised for the supplied keystore.
     */
    public static ChainValidator create(String trustStoreType, String identity, KeyStore keystore) {
        return createFromCertificates(trustStoreType, identity, KeyStoreCertificates.getCertificates(keystore));
    }

    /**
     * As {@link #create}, but creates a ChainValidator initialised with certificates instead of a keystore.
     * 
     * @param trustStoreType
     *        Currently {@link #TYPE_COLLECTION} or {@link #TYPE_PKIX}
     * @param identity
     *        Arbitrary name for the instance.
     * @param certificates
     *        Trusted certificates.
     * @return a ChainValidator initialised for the supplied certificates.
     */
    public static ChainValidator createFromCertificates(String trustStoreType, String identity,
            Collection<X509Certificate> certificates) {
        ChainValidator cv;

        if (trustStoreType.equals(TYPE_COLLECTION)) {
            cv = new IssuerChainValidator(identity, certificates);
        } else if (trustStoreType.equals(TYPE_PKIX)) {
            cv = new PkixChainBuilder(identity, certificates);
        } else {
            throw new IllegalArgumentException(
                    messages[0] + trustStoreType);
        }
        return cv;
    }

    /**
     * @param builderType
     *        Currently only accepts {@link #TYPE_PKIX}
     * @param identity
     *        Arbitrary name for the instance.
     * @param pkixParams
     *        PKIXBuilderParameters for the validator.
     * @return a ChainValidator initialised for the PKIX parameters supplied.
     */
    public static ChainValidator createFromParameters(String builderType, String identity, PKIXBuilderParameters pkixParams) {
        if (!builderType.equals(TYPE_PKIX)) {
            throw new IllegalArgumentException(messages[1]);
        }
        return new PkixChainBuilder(identity, pkixParams);
    }

    /**
     * @see #validate(X509Certificate[], Collection, AlgorithmConstraints, Object)
     */
    public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, null, null);
    }

    /**
     * @see #validate(X509Certificate[], Collection, AlgorithmConstraints, Object)
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> algChecks)
            throws CertificateException {
        return validate(chain, algChecks, null);
    }

    /**
     * @see #validate(X509Certificate[], Collection, AlgorithmConstraints, Object)
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> algChecks, Object param)
            throws CertificateException {
        return validate(chain, algChecks, null, param);
    }

    /**
     * Validates the certificate chain with the implementation of the subclass. If the resulting chain
     * has more than one certificate, its first certificate is also checked against the settings.
     * 
     * @param chain
     *        The chain to validate.
     * @param algChecks
     *        Additional certificates passed to the implementation; may be null.
     * @param algs
     *        Algorithm constraints passed to the implementation; may be null.
     * @param param
     *        A param for context; may be null.
     * @return
     *        the validated certificate chain.
     * @throws CertificateException
     *         if the chain is invalid.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> algChecks,
            AlgorithmConstraints algs, Object param) throws CertificateException {
        X509Certificate[] output = doValidate(chain, algChecks, algs, param);

        if (output.length > 1) {
            settings.check(output[0], param);
        }

        return output;
    }

    abstract X509Certificate[] doValidate(X509Certificate[] chain, Collection<X509Certificate> algChecks,
            AlgorithmConstraints algs, Object param) throws CertificateException;

    /**
     * Get the trusted certificates used in this validator.
     */
    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * Sets the Date to be used for validation operations.
     * 
     * @param date
     *        the date to use in future
     */
    @Deprecated
    public void setDate(Date date) {
        this.date = date;
    }

    // Restores a string kept in encoded form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
