/*
 * Tests KeyUtil.getKeySize on RSA, EC, DH, secret and null keys, and KeyUtil.validateKey and
 * validateKeySpec on Diffie-Hellman public values. The DH keys are generated fresh in 2048-bit
 * groups.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    /**
     * Each call generates a new 2048-bit DH pair and returns its public half, whose parameters
     * give p and g.
     */
    static DHPublicKey dhKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        return (DHPublicKey) generator.generateKeyPair().getPublic();
    }

    @Test
    void getKeySizeOfEachKind() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        assertEquals(1024, KeyUtil.getKeySize(rsa.generateKeyPair().getPublic()));
        assertEquals(256, KeyUtil.getKeySize(TestCerts.ecKeys().getPublic()));
        assertEquals(2048, KeyUtil.getKeySize(dhKey()));
        // A null key yields -1 rather than an exception.
        assertEquals(-1, KeyUtil.getKeySize(null));
    }

    /**
     * An AES secret key that also reports a size through SizedKey: the chosen size, or an
     * UnsupportedOperationException when that size is negative.
     */
    static class Sized extends SecretKeySpec implements SizedKey {
        private final int size;

        Sized(int size) {
            super(new byte[16], "AES");
            this.size = size;
        }

        @Override
        public int getKeySize() {
            if (size < 0) {
                throw new UnsupportedOperationException();
            }
            return size;
        }
    }

    // The secret key format that getKeySize compares with is hidden: a
    // secret key has no size unless it tells its own.
    @Test
    void sizedKeyTellsItsSizeElseSecretKeyHasNone() {
        assertEquals(77, KeyUtil.getKeySize(new Sized(77)));
        // The exception thrown by Sized does not escape getKeySize; the result is -1.
        assertEquals(-1, KeyUtil.getKeySize(new Sized(-1)));
        assertEquals(-1, KeyUtil.getKeySize(new SecretKeySpec(new byte[16], "AES")));
    }

    @Test
    void validatesDhPublicValue() throws Exception {
        DHPublicKey key = dhKey();
        KeyUtil.validateKey(key);
        BigInteger p = key.getParams().getP();
        BigInteger g = key.getParams().getG();
        KeyUtil.validateKeySpec(new DHPublicKeySpec(key.getY(), p, g));
        // The boundary values 1, p-1 and p are each refused with InvalidKeyException, while the
        // generated y of the same group passes.
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, p.subtract(BigInteger.ONE), p }) {
            assertThrows(InvalidKeyException.class, () -> KeyUtil.validateKeySpec(new DHPublicKeySpec(y, p, g)));
        }
        // The cast selects the Key overload; null input gives NullPointerException, not
        // InvalidKeyException.
        assertThrows(NullPointerException.class, () -> KeyUtil.validateKey((Key) null));
        assertThrows(NullPointerException.class, () -> KeyUtil.validateKeySpec(null));
    }
}
