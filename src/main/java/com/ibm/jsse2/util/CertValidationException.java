package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * An exception generated during certificate validation. This will store
 * the failing certificate, and the type of failure that occurred.
 */
public class CertValidationException extends CertificateException {
    private static final long serialVersionUID = -2752173582448460967L;
    
    // Errors that can occur with a cert chain.
    public static final Object NO_VALID_PATH;
    public static final Object INVALID_POLICY;
    public static final Object INVALID_CA;
    public static final Object CERT_EXPIRED;
    public static final Object CERT_NOT_YET_VALID;
    public static final Object SIGNATURE_FAILURE;
    public static final Object ISSUER_MISMATCH;
    public static final Object ALGORITHM_VIOLATION;
    
    // Encoded constants are decoded once when the class is loaded.
    static {
        NO_VALID_PATH = decode("");
        INVALID_POLICY = decode("");
        INVALID_CA = decode("");
        CERT_EXPIRED = decode("");
        CERT_NOT_YET_VALID = decode("");
        SIGNATURE_FAILURE = decode("");
        ISSUER_MISMATCH = decode("");
        ALGORITHM_VIOLATION = decode("");
    }
    
    /**
     * The type of failure this is. This is one of the codes defined
     * above; the constructors without a message use it as the message.
     */
    private Object type;
    
    /**
     * The certificate that failed validation.
     */
    private X509Certificate cert;
    
    /**
     * Creates an exception with the specified message.
     * @param message the reason for the failure
     */
    public CertValidationException(String message) { super(message); }

    /**
     * Creates an exception with the specified message.
     * @param message the reason for the failure
     * @param cause the cause for this exception
     */
    public CertValidationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
    
    /**
     * Creates an exception with the specified code.
     * @param type the type of failure that occured.
     */
    public CertValidationException(Object type) {
        this(type, null);
    }

    /**
     * Creates an exception with the specified code and certificate.
     * @param type the type of failure that occured.
     * @param cert the certificate that caused the failure.
     */
    public CertValidationException(Object type,
            X509Certificate cert) {
        super((String)type);
        this.type = type;
        this.cert = cert;
    }

    /**
     * Creates an exception with the specified code, certificate,
     * and cause.
     * @param type the type of failure that occured.
     * @param cert the certificate that caused the failure.
     * @param cause the cause for this exception
     */
    public CertValidationException(Object type,
            X509Certificate cert, Throwable cause) {
        this(type, cert);
        initCause(cause);
    }
    
    /**
     * Creates an exception with the specified message and certificate.
     * @param message the reason for the failure
     * @param type the type of failure that occured.
     * @param cert the certificate that caused the failure.
     */
    public CertValidationException(String message, Object type,
            X509Certificate cert) {
        super(message);
        this.type = type;
        this.cert = cert;
    }

    /**
     * Creates an exception with the specified message, certificate,
     * and cause.
     * @param message the reason for the failure
     * @param type the type of failure that occured.
     * @param cert the certificate that caused the failure.
     * @param cause the cause for this exception
     */
    public CertValidationException(String message, Object type,
            X509Certificate cert, Throwable cause) {
        this(message, type, cert);
        initCause(cause);
    }
    
    /**
     * Returns the type of failure that occured.
     * @return the type of failure that occured.
     */
    public Object getType() {
        return type;
    }
    
    /**
     * Returns the certificate that caused the failure, or null if no
     * certificate was specified (or if one of the messages without a
     * certificate was used).
     * @return the certificate that caused the failure
     */
    public X509Certificate getCert() {
        return cert;
    }
    
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 0x2C;
                break;
            case 1:
                chars[i] ^= 0x67;
                break;
            case 2:
                chars[i] ^= 0x1C;
                break;
            case 3:
                chars[i] ^= 0x79;
                break;
            default:
                chars[i] ^= 0x4E;
                break;
            }
        }
        return new String(chars).intern();
    }
}
