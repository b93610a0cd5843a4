package com.ibm.jsse2;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Cipher suite parts used by the record layer.
 */
final class CipherSuite {

    static final BulkCipher NULL_CIPHER = new BulkCipher("NULL", null, 0, 0, false);

    static final BulkCipher B_RC4_128 = new BulkCipher("RC4_128", "RC4", 16, 0, false);

    static final BulkCipher B_AES_128 = new BulkCipher("AES_128", "AES/CBC/NoPadding", 16, 16, true);

    // ivSize is the fixed part of the nonce
    static final BulkCipher B_AES_128_GCM = new BulkCipher("AES_128_GCM", "AES/GCM/NoPadding", 16, 4, false);

    private CipherSuite() {
    }

    /**
     * A bulk cipher: the JCE transformation of a record cipher and its sizes.
     */
    static final class BulkCipher {

        final String description;

        // the JCE transformation
        final String transformation;

        final int keySize;

        final int ivSize;

        // true for CBC ciphers
        final boolean blockCipher;

        // whether this JVM can use the cipher at its key size
        final boolean allowed;

        BulkCipher(String description, String transformation, int keySize,
                int ivSize, boolean blockCipher) {
            this.description = description;
            this.transformation = transformation;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.blockCipher = blockCipher;
            this.allowed = transformation == null || isAvailable(transformation, keySize);
        }

        private static boolean isAvailable(String transformation, int keySize) {
            try {
                Cipher.getInstance(transformation);
                return Cipher.getMaxAllowedKeyLength(transformation) >= keySize * 8;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
