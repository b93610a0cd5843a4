/*
 * Static helpers that return a new JCE Cipher for a transformation string and a new SecureRandom;
 * the private constructor stops instantiation.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Creates the JCE objects of the record layer.
 */
final class CipherFactory {

    private CipherFactory() {
    }

    static Cipher getCipher(String transformation) throws GeneralSecurityException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
