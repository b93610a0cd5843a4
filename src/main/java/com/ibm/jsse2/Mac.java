package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

/**
 * The MAC of the records sent or read in one direction: an HMAC over the
 * sequence number, content type, protocol version, length and content.
 */
final class Mac {

    // the MAC of the null cipher state: no bytes
    static final Mac NULL = new Mac();

    private final javax.crypto.Mac mac;

    private final ProtocolVersion protocolVersion;

    private final SequenceNumber sequence = new SequenceNumber();

    private Mac() {
        mac = null;
        protocolVersion = null;
    }

    Mac(String algorithm, ProtocolVersion protocolVersion, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.protocolVersion = protocolVersion;
        mac = javax.crypto.Mac.getInstance(algorithm);
        mac.init(key);
    }

    int macLength() {
        return mac == null ? 0 : mac.getMacLength();
    }

    /**
     * Compute the MAC of the bytes from the position to the limit of bb,
     * consuming them. A dummy computation leaves the sequence number as it
     * was.
     */
    byte[] compute(byte type, ByteBuffer bb, boolean dummy) {
        if (mac == null) {
            bb.position(bb.limit());
            return new byte[0];
        }
        int len = bb.remaining();
        mac.update(sequence.getBytes());
        mac.update(type);
        mac.update(protocolVersion.major);
        mac.update(protocolVersion.minor);
        mac.update((byte) (len >> 8));
        mac.update((byte) len);
        mac.update(bb);
        if (!dummy) {
            sequence.increment();
        }
        return mac.doFinal();
    }
}
