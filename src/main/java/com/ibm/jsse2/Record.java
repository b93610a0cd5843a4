package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * An inbound record: holds the last record read, whose content is readable
 * from this stream once it is decrypted.
 */
class Record extends InputStream {

    static final byte ct_handshake = 22;

    // the largest record: header, 2^14 bytes of content and 2048 of expansion
    static final int maxRecordSize = 5 + 16384 + 2048;

    // whether a record with a version 3 header has been seen
    static boolean formatVerified;

    static final Debug debug = Debug.getInstance("record");

    // scratch space for the dummy MAC
    static final byte[] buf = new byte[maxRecordSize];

    // the SSLv2 error message NO-CIPHER-ERROR
    private static final byte[] v2NoCipher = {
        (byte) 0x80, (byte) 0x03, 0, 0, 1
    };

    private byte contentType;

    // the record's fragment; its content once decrypted
    private byte[] fragment = new byte[0];

    private int pos;

    private int count;

    byte getContentType() {
        return contentType;
    }

    /**
     * Read one record from in into the buffer. An SSLv2 ClientHello becomes
     * the v3 ClientHello it stands for; one that offers SSLv2 alone is
     * answered with an SSLv2 error message written to out, and refused.
     */
    void readRecord(InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[2];
        data.readFully(header);
        if ((header[0] & 0x80) != 0) {
            byte[] body = new byte[((header[0] & 0x7F) << 8) | (header[1] & 0xFF)];
            data.readFully(body);
            fragment = v2ToV3ClientHello(body, out);
            contentType = ct_handshake;
        } else {
            byte[] rest = new byte[3];
            data.readFully(rest);
            fragment = new byte[((rest[1] & 0xFF) << 8) | (rest[2] & 0xFF)];
            data.readFully(fragment);
            contentType = header[0];
        }
        count = fragment.length;
        pos = 0;
    }

    /*
     * Convert an SSLv2 ClientHello (RFC 5246, appendix E.2) to the v3
     * ClientHello handshake message.
     */
    private byte[] v2ToV3ClientHello(byte[] body, OutputStream out) throws IOException {
        ByteBuffer v2 = ByteBuffer.wrap(body);
        try {
            byte type = v2.get();
            if (type != 1) {
                throw new SSLException("Unsupported SSLv2 message type " + type);
            }
            byte major = v2.get();
            byte minor = v2.get();
            if (ProtocolVersion.valueOf(major, minor) == ProtocolVersion.SSL20_HELLO) {
                writeRecord(out, v2NoCipher, 0, v2NoCipher.length);
                throw new SSLException("Unsupported SSL v2.0 ClientHello");
            }
            byte[] specs = new byte[v2.getShort() & 0xFFFF];
            byte[] sessionId = new byte[v2.getShort() & 0xFFFF];
            byte[] challenge = new byte[v2.getShort() & 0xFFFF];
            v2.get(specs).get(sessionId).get(challenge);

            ByteArrayOutputStream v3 = new ByteArrayOutputStream();
            v3.write(new byte[] { 1, 0, 0, 0, major, minor });
            // the challenge is right-justified in the random
            byte[] random = new byte[32];
            int n = Math.min(challenge.length, 32);
            System.arraycopy(challenge, challenge.length - n, random, 32 - n, n);
            v3.write(random);
            v3.write(sessionId.length);
            v3.write(sessionId);
            // only the v2 cipher specs that stand for v3 suites are kept
            ByteArrayOutputStream suites = new ByteArrayOutputStream();
            for (int i = 0; i + 2 < specs.length; i += 3) {
                if (specs[i] == 0) {
                    suites.write(specs, i + 1, 2);
                }
            }
            v3.write(suites.size() >> 8);
            v3.write(suites.size());
            suites.writeTo(v3);
            v3.write(new byte[] { 1, 0 });    // the null compression method
            byte[] hello = v3.toByteArray();
            int len = hello.length - 4;
            hello[1] = (byte) (len >> 16);
            hello[2] = (byte) (len >> 8);
            hello[3] = (byte) len;
            return hello;
        } catch (BufferUnderflowException e) {
            throw new SSLException("Truncated SSLv2 ClientHello", e);
        }
    }

    void writeRecord(OutputStream out, byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * Decrypt the buffered record, then check and strip its MAC.
     */
    void decrypt(Mac mac, RecordCipher cipher) throws BadPaddingException {
        int macLen = mac.macLength();
        count = cipher.decrypt(fragment, 0, count, macLen, contentType);
        pos = 0;
        if (macLen != 0) {
            int len = count - macLen;
            if (len < 0) {
                throw new BadPaddingException("Record is shorter than its MAC");
            }
            byte[] computed = computeMac(contentType, fragment, 0, len, mac, false);
            if (!MessageDigest.isEqual(computed, Arrays.copyOfRange(fragment, len, count))) {
                throw new BadPaddingException("Bad record MAC");
            }
            count = len;
        }
    }

    /**
     * Return how many bytes of a record of remaining bytes, whose content
     * ends at limit, the MAC did not cover, so that a dummy MAC over that
     * many bytes makes every record cost the same MAC work.
     */
    int dummyMacInputLength(Mac mac, int remaining, int limit) {
        return Math.max(0, remaining - mac.macLength() - limit);
    }

    byte[] computeMac(byte type, byte[] b, int off, int len, Mac mac, boolean dummy) {
        return mac.compute(type, ByteBuffer.wrap(b, off, len), dummy);
    }

    @Override
    public int read() {
        return pos < count ? fragment[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (pos >= count) {
            return -1;
        }
        len = Math.min(len, count - pos);
        System.arraycopy(fragment, pos, b, off, len);
        pos += len;
        return len;
    }

    @Override
    public int available() {
        return count - pos;
    }
}
