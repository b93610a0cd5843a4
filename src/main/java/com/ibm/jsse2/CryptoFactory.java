/*
 * Static helpers that look up the JCA objects of a key exchange by algorithm name: a
 * KeyPairGenerator, a KeyFactory and a KeyAgreement. Each throws NoSuchAlgorithmException when no
 * installed provider supplies the algorithm.
 */
package com.ibm.jsse2;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyAgreement;

/**
 * Creates the JCA objects of the key exchange.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }
}
