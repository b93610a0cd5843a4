/*
 * Derives a key's size in bits from whichever key interface it implements, and rejects
 * Diffie-Hellman public values outside the accepted range. getKeySize tries the key's own reported
 * size first, then falls back to per-algorithm measures, and returns -1 when none applies.
 * validateKey and validateKeySpec reject null and send DH public keys or specs to one shared range
 * check, letting other types through.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

    public static final int getKeySize(Key key) {
        int key_size = -1;

        // A self-reported size counts only when it is zero or more; an
        // UnsupportedOperationException or a negative value falls through to the type checks.
        if (key instanceof SizedKey) {
            try {
                key_size = ((SizedKey) key).getKeySize();
            }
            catch (UnsupportedOperationException e) {
            }

            if (key_size >= 0) {
                return key_size;
            }
        }

        if (key instanceof SecretKey) {
            SecretKey sk = (SecretKey) key;
            String format = sk.getFormat();
            // Only secret keys whose format equals messages[0] and that expose an encoding are
            // sized, at eight bits per byte, so a 16-byte encoding gives 128.
            if (messages[0].equals(format)) {
                if (sk.getEncoded() != null) {
                    key_size = sk.getEncoded().length * 8;
                }
            }
        }
        else if (key instanceof RSAKey) {
            RSAKey rk = (RSAKey) key;
            try {
                key_size = rk.getModulus().bitLength();
            }
            catch (UnsupportedOperationException e) {
            }
        }
        else if (key instanceof ECKey) {
            ECKey ek = (ECKey) key;
            // Elliptic-curve keys are sized by the bit length of the curve order; DSA and DH keys
            // use the bit length of p.
            key_size = ek.getParams().getOrder().bitLength();
        }
        else if (key instanceof DSAKey) {
            DSAKey dk = (DSAKey) key;
            key_size = dk.getParams().getP().bitLength();
        }
        else if (key instanceof DHKey) {
            DHKey dhKey = (DHKey) key;
            key_size = dhKey.getParams().getP().bitLength();
        }
        return key_size;
    }

    public final static void validateKey(Key key) throws InvalidKeyException {

        if (key == null) {
            throw new NullPointerException(messages[4]);
        }

        // Only DH public keys are checked; any other non-null key returns without error.
        if (key instanceof DHPublicKey) {
            validateDhKey((DHPublicKey) key);
        }
    }

    public final static void validateKeySpec(KeySpec keyspec) throws InvalidKeyException {

        if (keyspec == null) {
            throw new NullPointerException(messages[5]);
        }

        if (keyspec instanceof DHPublicKeySpec) {
            validateDhKeySpec((DHPublicKeySpec) keyspec);
        }
    }

    private static void validateDhKey(DHPublicKey key) throws InvalidKeyException {
        DHParameterSpec params = key.getParams();
        checkDhParameters(params.getP(), params.getG(), key.getY());
    }

    private static void validateDhKeySpec(DHPublicKeySpec keyspec) throws InvalidKeyException {
        checkDhParameters(keyspec.getP(), keyspec.getG(), keyspec.getY());
    }

    /**
     * Checks the public value y of a Diffie-Hellman key against the prime p.
     */
    private static void checkDhParameters(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {

        BigInteger one = BigInteger.ONE;
        BigInteger pless1 = p.subtract(one);

        // Accepts only 1 < y < p - 1: with p = 23, y must lie in 2..21, so y = 1 fails here and y
        // = 22 fails the next check.
        if (y.compareTo(one) <= 0) {
            throw new InvalidKeyException(messages[3]);
        }

        if (y.compareTo(pless1) >= 0) {
            throw new InvalidKeyException(messages[1]);
        }

        // Also rejects a y that divides p, such as y = 3 when p = 21.
        if (p.remainder(y).equals(BigInteger.ZERO)) {
            throw new InvalidKeyException(messages[2]);
        }
    }

    // Restores a string kept in encoded form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five keys picked by index modulo 5, so index 7 uses
        // the case 2 key.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Indices 0 to 5 are read by the methods above, so this table must keep its six entries in
     * this order.
     */
    private static final String[] messages = {
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
    };

}
