/*
 * Round-trip and failure tests of RecordCipher for the null, RC4 and AES-CBC bulk ciphers. pair
 * builds an encrypting and a decrypting cipher with the same key. The round-trip helpers encrypt
 * content whose last MAC_LEN bytes stand for the MAC, then check that decrypting with MAC_LEN
 * gives back the same bytes and length. They do this through both the array and ByteBuffer entry
 * points. Other tests check padding refusal and the minimum sizes isComplete accepts.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordCipherTest {

    static final byte APP_DATA = 23;
    static final int MAC_LEN = 20;
    static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");
    static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    static RecordCipher[] pair(ProtocolVersion v, CipherSuite.BulkCipher c) throws Exception {
        // RC4 needs a key of its own algorithm, and only block ciphers get an IV.
        SecretKey key = c == CipherSuite.B_RC4_128 ? new SecretKeySpec(new byte[16], "RC4") : KEY;
        IvParameterSpec iv = c.blockCipher ? IV : null;
        return new RecordCipher[] {
            RecordCipher.create(v, c, key, iv, null, true),
            RecordCipher.create(v, c, key, v.version >= ProtocolVersion.TLS11.version ? null : iv, null, false)
        };
    }

    static byte[] plain(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Multiplying by 7 gives each position a different byte, so a shift or a wrong slice
            // shows up in the comparison.
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    static void roundTripArrays(RecordCipher[] ciphers, int records) throws Exception {
        for (int r = 0; r < records; r++) {
            // Lengths 50, 51, 52 vary the padding needed. The same cipher pair handles every
            // record, so chained state such as the TLS 1.0 IV or the RC4 keystream must stay in
            // step.
            byte[] content = plain(30 + r + MAC_LEN);
            // The 64 spare bytes give in-place encryption room to grow the record.
            byte[] buf = Arrays.copyOf(content, content.length + 64);
            int enc = ciphers[0].encrypt(buf, 0, content.length, APP_DATA);
            // The result must be the content length, with padding and any IV stripped and the
            // content starting at index 0.
            int dec = ciphers[1].decrypt(buf, 0, enc, MAC_LEN, APP_DATA);
            assertArrayEquals(content, Arrays.copyOf(buf, dec));
        }
    }

    static void roundTripBuffers(RecordCipher[] ciphers) throws Exception {
        byte[] content = plain(45 + MAC_LEN);
        ByteBuffer buf = ByteBuffer.allocate(content.length + 64);
        buf.put(content).flip();
        // encryptBuffer leaves the position at the end of the ciphertext, so after flip the
        // remaining count equals the returned length.
        int enc = ciphers[0].encryptBuffer(buf, APP_DATA);
        buf.flip();
        assertEquals(enc, buf.remaining());
        // decryptBuffer returns the plaintext length and leaves the limit there, which the copy
        // below relies on.
        assertEquals(content.length, ciphers[1].decryptBuffer(buf, MAC_LEN, APP_DATA));
        byte[] out = new byte[buf.limit()];
        buf.position(0);
        buf.get(out);
        assertArrayEquals(content, out);
    }

    @Test
    void nullCipherLeavesRecordsAsTheyAre() throws Exception {
        // NULL_CIPHER with no key or IV yields the shared NULL_INSTANCE, which returns lengths
        // unchanged and leaves the bytes as they were.
        RecordCipher cipher = RecordCipher.create(ProtocolVersion.TLS12, CipherSuite.NULL_CIPHER,
                null, null, null, true);
        assertSame(RecordCipher.NULL_INSTANCE, cipher);
        assertTrue(cipher.isNullCipher());
        byte[] buf = "hello".getBytes(StandardCharsets.US_ASCII);
        assertEquals(5, cipher.encrypt(buf, 0, 5, APP_DATA));
        assertEquals(5, cipher.decrypt(buf, 0, 5, 0, APP_DATA));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), buf);
    }

    @Test
    void streamCipherRoundTrips() throws Exception {
        RecordCipher[] ciphers = pair(ProtocolVersion.TLS12, CipherSuite.B_RC4_128);
        assertFalse(ciphers[0].isBlockCipher());
        roundTripArrays(ciphers, 2);
        roundTripBuffers(ciphers);
    }

    @Test
    void cbcWithChainedIvRoundTrips() throws Exception {
        // Each helper gets a fresh pair, so the chained TLS 1.0 IV starts over for each.
        roundTripArrays(pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128), 3);
        roundTripBuffers(pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128));
    }

    @Test
    void cbcWithExplicitIvRoundTrips() throws Exception {
        RecordCipher[] ciphers = pair(ProtocolVersion.TLS11, CipherSuite.B_AES_128);
        assertTrue(ciphers[0].isBlockCipher());
        roundTripArrays(ciphers, 3);
        roundTripBuffers(ciphers);
    }

    @Test
    void badPaddingIsRefused() throws Exception {
        // 48 bytes whose last byte claims 3 bytes of padding that are not there
        byte[] record = plain(48);
        // A pad length of 3 requires the three bytes before it to be 3 too; plain fills them with
        // other values.
        record[47] = 3;
        // The record is encrypted directly with AES-CBC under the same key and IV that the TLS 1.0
        // decrypting cipher starts with.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, KEY, IV);
        byte[] enc = aes.doFinal(record);
        RecordCipher cipher = pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128)[1];
        // Each check uses a fresh decrypting cipher on a fresh copy, so each starts from the same
        // IV and ciphertext.
        assertThrows(BadPaddingException.class, () -> cipher.decrypt(enc.clone(), 0, 48, MAC_LEN, APP_DATA));
        RecordCipher other = pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128)[1];
        assertThrows(BadPaddingException.class,
                () -> other.decryptBuffer(ByteBuffer.wrap(enc.clone()), MAC_LEN, APP_DATA));
        // a pad length past the MAC
        record[47] = 40;
        // 40 padding bytes, the length byte and the 20-byte MAC make 61, more than the 48-byte
        // record, so it is refused.
        byte[] tooLong = aes.doFinal(record);
        RecordCipher third = pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128)[1];
        assertThrows(BadPaddingException.class, () -> third.decrypt(tooLong, 0, 48, MAC_LEN, APP_DATA));
    }

    @Test
    void isCompleteNeedsWholeBlocksForMacPaddingAndIv() throws Exception {
        // With a 16-byte explicit IV, the 20-byte MAC plus one padding byte rounds up to two
        // blocks, so the minimum is 16 + 32 = 48. 32 is too short, and 40 is not a whole number of
        // blocks.
        RecordCipher cbc = pair(ProtocolVersion.TLS11, CipherSuite.B_AES_128)[1];
        assertTrue(cbc.isComplete(MAC_LEN, 48));
        assertFalse(cbc.isComplete(MAC_LEN, 32));
        assertFalse(cbc.isComplete(MAC_LEN, 40));
        // Without an explicit IV (TLS 1.0), two blocks, 32 bytes, suffice.
        assertTrue(pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128)[1].isComplete(MAC_LEN, 32));
        RecordCipher stream = pair(ProtocolVersion.TLS12, CipherSuite.B_RC4_128)[1];
        // A stream cipher needs only room for the MAC: 20 bytes pass and 19 do not.
        assertTrue(stream.isComplete(MAC_LEN, MAC_LEN));
        assertFalse(stream.isComplete(MAC_LEN, MAC_LEN - 1));
    }

    // The algorithm name that isGcm compares with is hidden: AES GCM is refused.
    @Test
    void aeadCipherIsRefused() {
        // Creating a cipher for the GCM suite fails with NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> RecordCipher.create(ProtocolVersion.TLS12,
                CipherSuite.B_AES_128_GCM, KEY, new IvParameterSpec(new byte[4]), null, true));
    }
}
