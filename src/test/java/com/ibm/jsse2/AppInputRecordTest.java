/*
 * Tests of AppInputRecord reading records from a ByteBuffer. sealed builds an inbound record as a
 * sender would: MAC, then CBC encryption under TLS 1.1, then a five-byte header. v2Hello builds an
 * SSLv2-format ClientHello. The tests feed these to getRecordLength, read and unwrap, and check
 * the length, the content that comes back, or the exception. Record.formatVerified is static, so
 * it is cleared before each test and set only where a test needs an application record accepted
 * first.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppInputRecordTest {

    static final SecretKey MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");
    static final SecretKey AES_KEY = new SecretKeySpec(new byte[16], "AES");
    static final byte[] CONTENT = "application data".getBytes();

    /**
     * The record is built on this connection, so any reply it writes shows up in
     * connection.writer.outboundData.
     */
    Connection connection = new Connection();
    AppInputRecord record = new AppInputRecord(connection);

    @BeforeEach
    void resetFormat() {
        Record.formatVerified = false;
    }

    static Mac mac() throws Exception {
        return new Mac("HmacSHA1", ProtocolVersion.TLS11, MAC_KEY);
    }

    /**
     * The encrypting side gets an IV spec and the decrypting side gets null, since under TLS 1.1
     * each CBC record carries its own IV.
     */
    static RecordCipher cbc(boolean encrypt) throws Exception {
        return RecordCipher.create(ProtocolVersion.TLS11, CipherSuite.B_AES_128, AES_KEY,
                encrypt ? new IvParameterSpec(new byte[16]) : null, null, encrypt);
    }

    // A record as the sending side makes it: content, MAC, encryption, header.
    static ByteBuffer sealed(byte type, byte[] content, RecordCipher cipher) throws Exception {
        ByteBuffer fragment = ByteBuffer.allocate(content.length + 100);
        // A new Mac's sequence number starts at 0, matching the new Mac that unwrap is given, so
        // both sides MAC with the same number.
        fragment.put(content).put(mac().compute(type, ByteBuffer.wrap(content), false)).flip();
        int len = cipher.encryptBuffer(fragment, type);
        ByteBuffer out = ByteBuffer.allocate(len + 5);
        // Header: content type, version bytes 3.2 (TLS 1.1), then the fragment length as a
        // big-endian short.
        out.put(type).put((byte) 3).put((byte) 2).putShort((short) len);
        out.put(fragment.array(), 0, len).flip();
        return out;
    }

    /**
     * The first header byte's high bit marks the v2 format, and the low 15 bits give the body
     * length: 33 - 2 = 31. The body is type, version, then lengths 6, 0 and 16 for cipher specs,
     * session id and challenge. Two 3-byte specs and a challenge of 9s follow.
     */
    static ByteBuffer v2Hello(int major, int minor, int type) {
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 9);
        ByteBuffer hello = ByteBuffer.allocate(2 + 9 + 6 + 16);
        hello.put((byte) 0x80).put((byte) (hello.capacity() - 2));
        hello.put((byte) type).put((byte) major).put((byte) minor);
        hello.putShort((short) 6).putShort((short) 0).putShort((short) 16);
        hello.put(new byte[] { 0, 0, 0x2F, 0x07, 0, (byte) 0xC0 }).put(challenge).flip();
        return hello;
    }

    @Test
    void getRecordLengthOfHeaders() throws Exception {
        // Four bytes are less than a v3 header, so the length is not yet known and -1 comes back.
        assertEquals(-1, record.getRecordLength(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0 })));
        // A v2 hello counts its two header bytes plus the 31-byte body: 33.
        assertEquals(33, record.getRecordLength(v2Hello(3, 1, 1)));
        // application data before the handshake is not a v3 record yet
        assertThrows(SSLException.class,
                () -> record.getRecordLength(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 10 })));
        // A handshake record with length field 10 gives 5 + 10 = 15; once it has been seen, the
        // same header with type 23 is accepted too.
        assertEquals(15, record.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 3, 0, 10 })));
        assertEquals(15, record.getRecordLength(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 10 })));
        // Version bytes 9.9 lie above ProtocolVersion.MAX, so the header is refused.
        assertThrows(SSLException.class,
                () -> record.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 9, 9, 0, 10 })));
    }

    @Test
    void readsAndUnwrapsApplicationData() throws Exception {
        // The first record here is application data, which getRecordLength would refuse before a
        // v3 record had been seen.
        Record.formatVerified = true;
        ByteBuffer in = sealed((byte) 23, CONTENT, cbc(true));
        // The reported length covers the whole sealed record, header included.
        assertEquals(in.remaining(), record.getRecordLength(in));
        ByteBuffer fragment = record.read(in);
        assertEquals(in.limit(), in.position());
        // unwrap decrypts with a fresh decrypting cipher and checks the MAC, returning a buffer of
        // the content alone.
        ByteBuffer plain = record.unwrap(mac(), cbc(false), fragment);
        byte[] out = new byte[plain.remaining()];
        plain.get(out);
        assertArrayEquals(CONTENT, out);
    }

    @Test
    void changedByteFailsTheMac() throws Exception {
        ByteBuffer in = sealed((byte) 23, CONTENT, cbc(true));
        // Index 5 + 16 is the first byte after the header and one 16-byte block. Flipping a bit
        // there garbles the CBC plaintext, so unwrap fails with BadPaddingException.
        in.put(5 + 16, (byte) (in.get(5 + 16) ^ 1));
        Record.formatVerified = true;
        ByteBuffer fragment = record.read(in);
        assertThrows(BadPaddingException.class, () -> record.unwrap(mac(), cbc(false), fragment));
    }

    @Test
    void handshakeRecordReadsBackAfterUnwrap() throws Exception {
        ByteBuffer in = sealed((byte) 22, CONTENT, cbc(true));
        // For a handshake record, read returns an empty buffer. The content is read back through
        // the record's own stream after unwrap, which is passed null as the fragment.
        assertEquals(0, record.read(in).remaining());
        assertEquals(22, record.getContentType());
        record.unwrap(mac(), cbc(false), null);
        assertArrayEquals(CONTENT, record.readAllBytes());
    }

    @Test
    void v2ClientHelloReadsBackAsV3ClientHello() throws Exception {
        record.read(v2Hello(3, 1, 1));
        // Mac.NULL and RecordCipher.NULL_INSTANCE leave the converted hello unchanged.
        record.unwrap(Mac.NULL, RecordCipher.NULL_INSTANCE, null);
        // 4-byte handshake header, 2 version bytes, 32-byte random, session id length, a 2-byte
        // suites length with one suite, and 2 compression bytes.
        ByteBuffer expected = ByteBuffer.allocate(4 + 2 + 32 + 1 + 4 + 2);
        // Type 1 and a 24-bit length of 41, the 45 bytes less the 4-byte header, then version 3.1.
        expected.put(new byte[] { 1, 0, 0, 41, 3, 1 });
        // The 16-byte challenge is right-justified in the 32-byte random, so the first 16 bytes
        // stay zero.
        expected.position(expected.position() + 16);
        for (int i = 0; i < 16; i++) {
            expected.put((byte) 9);
        }
        // Empty session id, then suites length 2 holding only 0x002F, because the spec starting
        // with 0x07 is dropped, then the one null compression method.
        expected.put(new byte[] { 0, 0, 2, 0, 0x2F, 1, 0 });
        assertEquals(22, record.getContentType());
        assertArrayEquals(expected.array(), record.readAllBytes());
    }

    @Test
    void v2OnlyHelloIsAnsweredAndRefused() throws Exception {
        // Version bytes 0.2 mark a v2-only hello: the five-byte NO-CIPHER-ERROR is queued on the
        // writer and the record is refused.
        assertThrows(SSLException.class, () -> record.read(v2Hello(0, 2, 1)));
        ByteBuffer answer = connection.writer.outboundData.remove();
        assertArrayEquals(new byte[] { (byte) 0x80, 3, 0, 0, 1 }, answer.array());
        // Message type 4 is checked before the version, so this hello is refused with nothing
        // queued.
        assertThrows(SSLException.class, () -> record.read(v2Hello(3, 1, 4)));
        assertEquals(0, connection.writer.outboundData.size());
    }
}
