package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher {

    // instance of RecordCipher for the NULL cipher case
    static final RecordCipher NULL_INSTANCE;

    private static final Debug debug;

    // version of the active protocol
    private final ProtocolVersion protocolVersion;

    // Cipher object
    private final Cipher cipher;

    private final SecretKey key;
    private int blockSize;
    private final boolean blockCipher;
    private SecureRandom random;
    private AlgorithmParameterSpec paramSpec;
    private SequenceNumber sequence;

    static final int TAG_LENGTH = 16; // GCM tag length (bytes)

    // cache of zero IVs
    private static Hashtable<Integer, IvParameterSpec> zeroIvCache;

    // highest counter value reached by every padding count
    private final static int CKB_LOOP_LEN = 256;

    /**
     * Construct a RecordCipher for the NULL cipher.
     */
    private RecordCipher() {
        protocolVersion = ProtocolVersion.DEFAULT;
        cipher = null;
        blockCipher = false;
        key = null;
    }

    /**
     * Create a new cipher with specified transformation (key, IV, mode, etc.)
     *
     */
    private RecordCipher(ProtocolVersion protocolVersion, CipherSuite.BulkCipher c,
            SecretKey key, IvParameterSpec iv, SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;
            cipher = CipherFactory.getCipher(c.transformation);
            this.key = key;
            int mode = (encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
            blockCipher = c.blockCipher;
            if (random == null) {
                random = CipherFactory.getSecureRandom();
            }
            this.random = random;
            if ((iv == null) && (c.ivSize != 0) && (mode == Cipher.DECRYPT_MODE) &&
                (protocolVersion.version >= ProtocolVersion.TLS11.version)) {
                // no IV given: decrypt with an all-zero IV
                iv = getZeroIv(c.ivSize);
            }
            this.paramSpec = iv;
            if (!isGcm(cipher)) {
                cipher.init(mode, key, iv, random);

                if (debug != null && Debug.isOn(strings[10])) {
                    System.out.println(strings[9] +
                        c.transformation + strings[11] + cipher.getProvider());
                }
            } else {
                byte[] dummyAad = {1,1,1,1,1,1};
                AlgorithmParameterSpec params = new GCMParameterSpec(TAG_LENGTH*8, new byte[0]);
                cipher.init(mode, key, params);
                cipher.updateAAD(dummyAad, 0, dummyAad.length);
            }
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0; // stream ciphers get no padding
            }
            if ((protocolVersion.version >= ProtocolVersion.TLS11.version) &&
                            isGcm(cipher)) {
                sequence = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw nsae;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[32] + c, e);
        } catch (ExceptionInInitializerError err) {
            throw new NoSuchAlgorithmException(strings[32] + c, err);
        }
    }

    /**
     * Return a RecordCipher for the specified parameters. The shared NULL
     * instance is returned for the null bulk cipher; a bulk cipher that is
     * not allowed is rejected.
     */
    static RecordCipher create(ProtocolVersion protocolVersion,
            CipherSuite.BulkCipher c,
            SecretKey key, IvParameterSpec iv, SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {
        if (c.allowed == false) { // the bulk cipher is not usable
            throw new NoSuchAlgorithmException(strings[33] + c);
        }
        if (c == CipherSuite.NULL_CIPHER) {
            // NULL instance
            return NULL_INSTANCE;
        }
        return new RecordCipher(protocolVersion, c, key, iv, random,
                                                encrypt);
    }

    /**
     * Returns a cached all-zero IV of the given size.
     */
    private static IvParameterSpec getZeroIv(int ivSize) {

        // lazy evaluation
        if (zeroIvCache == null) {

            // create cache
            zeroIvCache = new Hashtable<Integer, IvParameterSpec>(5);
        }

        IvParameterSpec ivParms = zeroIvCache.get(ivSize);
        if (ivParms == null) {

            // create zeroed IV
            ivParms = new IvParameterSpec(new byte[ivSize]);

            // cache it
            zeroIvCache.put(ivSize, ivParms);
        }
        return ivParms;

    }

    /**
     * Encrypt the first len bytes of the given byte array.
     */
    int encrypt(byte[] buf, int offset, int len, byte type) {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return encryptGcm(buf, offset, len, type);
        }
        try {
            if (blockSize != 0) {
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] prefix = new byte[blockSize];
                    random.nextBytes(prefix);
                    System.arraycopy(buf, offset, buf, offset+prefix.length,
                                     len);
                    System.arraycopy(prefix, 0, buf, offset, prefix.length);
                    len += prefix.length;
                }
                len = addPadding(buf, offset, len, blockSize);
            }

            if (debug != null && Debug.isOn(strings[4])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[16] + len);
                dump(hd, buf, offset, len);
            }

            int enc = cipher.update(buf, offset, len, buf, offset);

            if (enc != len) {
                throw new RuntimeException(strings[17]
                    + cipher.getProvider().getName());
            }

            return enc;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Encrypt a buffer.
     */
    int encryptBuffer(ByteBuffer buf, byte type) {

        int len = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }
        if (isGcm(cipher)) {
            return encryptGcmBuffer(buf, type);
        }
        try {
            int pos = buf.position();

            if (blockSize != 0) {
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] prefix = new byte[blockSize];
                    random.nextBytes(prefix);
                    byte[] buffer = null;
                    int end = buf.limit();
                    if (buf.hasArray() == true) {
                        int offset = buf.arrayOffset();
                        buffer = buf.array();
                        System.arraycopy(buffer, pos+offset, buffer,
                                        pos+offset+prefix.length, end-pos);
                        buf.limit(end+prefix.length);
                    } else {
                        buffer = new byte[end-pos];
                        buf.get(buffer, 0, end-pos);
                        buf.position(pos+prefix.length);
                        buf.limit(end+prefix.length);
                        buf.put(buffer);
                    }
                    buf.position(pos);
                    buf.put(prefix);
                    buf.position(pos);
                }
                len = addPadding(buf, blockSize);
                buf.position(pos);
            }

            if (debug != null && Debug.isOn(strings[4])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[16] + len);
                dump(hd, buf);
                buf.position(pos);
            }

            ByteBuffer src = buf.duplicate();
            int enc = cipher.update(src, buf);
            if (buf.position() != src.position()) {
                throw new RuntimeException(strings[18]);
            }

            if (enc != len) {
                throw new RuntimeException(strings[17]
                    + cipher.getProvider().getName());
            }

            return enc;
        } catch (ShortBufferException e) {
            RuntimeException  e2 = new RuntimeException(e.toString());
            e2.initCause(e);
            throw e2;
        }
    }

    /*
     * GCM encryption of a buffer: writes the explicit nonce followed by the
     * ciphertext and tag, and returns the new end position.
     */
    int encryptGcmBuffer(ByteBuffer buf, byte type) {
        int origPos = buf.position();
        int len = buf.remaining();
        int end = buf.limit();

        byte[] recordIV = new byte[8];
        random.nextBytes(recordIV);

        byte[] aad = buildAad(sequence.getBytes(), type, len);
        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), recordIV);

        byte[] actual = new byte[end-origPos];

        for (int i=0; i< actual.length; i++) {
            actual[i] = buf.get(origPos+i);
        }

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[2]);
            dump(hd, nonce);
            System.out.println(strings[6]);
            dump(hd, aad);
            System.out.println(strings[8] + len);
            dump(hd, actual);
        }

        byte[] out = new byte[end - origPos + TAG_LENGTH];

        AlgorithmParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(actual, 0, actual.length, out, 0);
            if (debug != null && Debug.isOn(strings[4])) {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(strings[7]);
                dump(encoder, out);
            }
        } catch (Exception e) {
                throw new RuntimeException(strings[5] + e.getMessage());
        }

        // merge explicit IV and encrypted data
        int enc = out.length + recordIV.length;
        byte[] recordBuffer = new byte[enc];
        System.arraycopy(recordIV, 0, recordBuffer, 0, recordIV.length);
        System.arraycopy(out, 0, recordBuffer, recordIV.length, out.length);

        sequence.increment();
        int finalPos = origPos + enc;
        buf.limit(finalPos);
        buf.position(origPos);
        buf.put(recordBuffer, 0, recordBuffer.length);
        buf.position(finalPos);

        return buf.position();
    }

    /**
     * Encrypt or decrypt the contents of this object.
     */
    byte[] doFinal(byte[] in) {
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypt/decipher the first len bytes of the given byte array
     */
    int decrypt(byte[] buf, int offset, int len, int maclen, byte type)
    throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return decryptGcm(buf, offset, len, type);
        }
        try {
            int dec = cipher.update(buf, offset, len, buf, offset);
            if (dec != len) {
                throw new RuntimeException(strings[17]
                    + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(strings[4])) {
                dump(new HexDumpEncoder(), buf, offset, dec);
            }
            if (blockSize != 0) {
                dec = removePadding(buf, offset, dec, maclen, blockSize,
                                                          protocolVersion);
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (dec < blockSize) {
                        throw new BadPaddingException(strings[29]);
                    }
                    System.arraycopy(buf, offset+blockSize, buf, offset, dec-blockSize);
                    dec -= blockSize;
                }
            }
            return dec;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    int decryptBuffer(ByteBuffer buf, int maclen, byte type) throws BadPaddingException {

        int len = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }
        if (isGcm(cipher)) {
            return decryptGcmBuffer(buf, type);
        }
        try {
            int pos = buf.position();
            ByteBuffer src = buf.duplicate();
            int dec = cipher.update(src, buf);
            if (dec != len) {
                throw new RuntimeException(strings[17]
                        + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[4])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[31] + dec);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(buf.duplicate().position(pos), bOut);
                    System.out.println(bOut.toString(strings[0]));
                } catch (IOException e) { }
            }

            if (blockSize != 0) {
                buf.position(pos);
                dec = removePadding(buf, maclen, blockSize, protocolVersion);
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (dec < blockSize) {
                        throw new BadPaddingException(strings[29]);
                    }

                    byte[] buffer = null;
                    int end = buf.limit();
                    if (buf.hasArray() == true) {
                        int offset = buf.arrayOffset();
                        buffer = buf.array();
                        System.arraycopy(buffer, pos+offset+blockSize,
                                              buffer, pos+offset,
                                              end-pos-blockSize);
                        buf.limit(end-blockSize);
                    } else {
                        buffer = new byte[end-pos-blockSize];
                        buf.position(pos+blockSize);
                        buf.get(buffer);
                        buf.position(pos);
                        buf.put(buffer);
                        buf.limit(end-blockSize);
                    }
                    buf.position(buf.limit());
                    dec -= blockSize;
                }
            }
            return dec;
        } catch (ShortBufferException e) {
            RuntimeException  e2 = new RuntimeException(e.toString());
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Add padding to the passed byte array.
     *
     * The length of the actual data is len; the padded length is returned.
     */
    private static int addPadding(byte[] buf, int offset, int len,
                            int blockSize) {
        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - len);
        if (buf.length < offset + newlen) {
            throw new IllegalArgumentException(strings[13]);
        }
        offset += len;
        for (int i = 0; i < pad; i++) {
            buf[offset++] = (byte) (pad - 1);
        }
        return newlen;
    }

    /**
     * Add padding to the passed byte buffer.
     *
     * The remaining bytes are the actual data; the padded length is returned.
     */
    private static int addPadding(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int pos = buf.position();

        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - len);

        buf.limit(pos+newlen);
        pos += len;
        for (int i = 0; i < pad; i++) {
            buf.put(pos++, (byte) (pad - 1));
        }
        buf.position(pos);
        buf.limit(pos);
        return newlen;
    }

    /*
     * count occurrences of byte value b in data
     */
    private static int[] countBytes(byte[] data, int offset, int len,
                                        byte b) {

        // array element 0: count of bytes not with the value "b"
        // array element 1: count of bytes with the value "b"
        int result[] = { 0, 0 };                  // initialized to zeros
        if (len <= 0) {
            throw new RuntimeException(strings[30]);
        }

        // the data is walked repeatedly until CKB_LOOP_LEN is passed,
        // whatever its length
        for (int i = 0; i <= CKB_LOOP_LEN; ) {

            // count number of bytes inside and outside range
            for (int j = 0; (j < len) && (i <= CKB_LOOP_LEN); j++, i++) {
                if (data[offset + j] != b) {
                    result[0] += 1;
                } else {
                    result[1] += 1;
                }
            }
        }
        return result;
    }

    /*
     * count occurrences of byte value b in data
     */
    private static int[] countBytesBuffer(ByteBuffer buf, byte b) {

        // array element 0: count of bytes not with the value "b"
        // array element 1: count of bytes with the value "b"
        int result[] = { 0, 0 };                  // initialized to zeros

        if (!buf.hasRemaining()) {
            throw new RuntimeException(strings[28]);
        }

        buf.mark();
        for (int i = 0; i <= CKB_LOOP_LEN;) {
            // count number of bytes inside and outside range
            while (buf.hasRemaining() && (i <= CKB_LOOP_LEN)) {
                if (buf.get() != b) {
                    result[0] += 1;
                } else {
                    result[1] += 1;
                }
                i++;
            }

            // start over until CKB_LOOP_LEN is passed
            buf.reset();
        }
        return result;
    }

    /**
     * Remove the padding from the plaintext.
     */
    private static int removePadding(byte[] buf, int offset, int len,
                    int maclen, int blockSize, ProtocolVersion protocolVersion)
                                                throws BadPaddingException {
        int padOffset = offset + len - 1;
        int pad = buf[padOffset] & 0xFF;
        int newlen = len - (pad + 1);

        if (newlen - maclen < 0) {

            // Length is wrong; still run a padding count before failing.
            countBytes(buf, offset, len, (byte) (pad & 0xFF));

            throw new BadPaddingException(strings[26] + pad);
        }

        // compute count of number of bytes inside valid padding range and
        // outside range
        int result[] = countBytes(buf, (offset+newlen), pad+1,
                                        (byte) (pad & 0xFF));

        // from TLS 1.0 on every padding byte must hold the pad length;
        // older versions only bound the pad length by the block size
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (result[0] != 0) {
                throw new BadPaddingException(strings[27]);
            }
        } else {
            if (pad > blockSize) {
                throw new BadPaddingException(strings[25]);
            }
        }
        return newlen;
    }

    /**
     * Remove the padding from the plaintext.
     */
    private static int removePadding(ByteBuffer buf, int maclen,
                    int blockSize, ProtocolVersion protocolVersion)
                                                throws BadPaddingException {
        int len = buf.remaining();
        int pos = buf.position();
        int padOffset = pos + len - 1;
        int pad = buf.get(padOffset) & 0xFF;
        int newlen = len - (pad + 1);

        if (newlen - maclen < 0) {
            // Length is wrong; still run a padding count before failing.
            countBytesBuffer(buf.duplicate(), (byte)(pad & 0xFF));

            throw new BadPaddingException(strings[26] + pad);
        }

        // compute count of number of bytes inside valid padding range and
        // outside range
        int result[] = countBytesBuffer(buf.duplicate().position(pos+newlen),
                            (byte) (pad & 0xFF));

        // from TLS 1.0 on every padding byte must hold the pad length;
        // older versions only bound the pad length by the block size
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (result[0] != 0) {
                throw new BadPaddingException(strings[27]);
            }
        } else {
            if (pad > blockSize) {
                throw new BadPaddingException(strings[25]);
            }
        }
        // update the position
        buf.position(pos+newlen);
        buf.limit(pos+newlen);
        return newlen;
    }

    /**
     * Release resources held by this object.
     */
    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
            if (key != null && key instanceof P11Key) {
                if (debug != null && Debug.isOn(strings[10])) {
                    System.out.println(strings[15]);
                }
                ((P11Key)key).rm();
            }
         } catch (Exception e) {
        }
    }

    boolean isBlockCipher() {
        return blockCipher;
    }

    boolean isNullCipher() {
        return (cipher == null);
    }

    /**
     * Return true if enough bytes are available for a record carrying a MAC
     * of the given length.
     */
    boolean isComplete(int maclen, int available) {
        if (!blockCipher) {
            return available >= maclen;
        }
        if (available % blockSize != 0) {
            return false;
        }
        int minLength = maclen + 1;  // MAC plus at least one padding byte
        if (minLength < blockSize) {
            minLength = blockSize;
        }
        if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
            minLength += blockSize;
        }
        return available >= minLength;
    }

    /*
     * This function is used only for AEAD mode cipher suites.  It encrypts
     * the outgoing data in place, prefixed by a random explicit nonce, using
     * the AAD built for this specific record.
     */
    private int encryptGcm(byte[] buf, int offset, int len, byte type) {

        byte[] actual = new byte[len];
        System.arraycopy(buf, offset, actual, 0, len);

        byte[] recordIV = new byte[8];
        random.nextBytes(recordIV);

        byte[] aad = buildAad(sequence.getBytes(), type, len);
        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), recordIV);

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[2]);
            dump(hd, nonce);
            System.out.println(strings[6]);
            dump(hd, aad);
            System.out.println(strings[8] + len);
            dump(hd, actual);
        }

        byte[] out = new byte[len + TAG_LENGTH];

        AlgorithmParameterSpec spec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            if (debug != null && Debug.isOn(strings[10])) {
                System.out.println(strings[9] +
                    cipher.getAlgorithm() + strings[11] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(actual, 0, len, out, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[5] + e.getMessage());
        }

        // merge explicit IV and encrypted data
        int enc = len + TAG_LENGTH + recordIV.length;
        byte[] recordBuffer = new byte[enc];
        System.arraycopy(recordIV, 0, recordBuffer, 0, recordIV.length);
        System.arraycopy(out, 0, recordBuffer, recordIV.length, out.length);

        // replace old data with complete
        System.arraycopy(recordBuffer, 0, buf, offset, recordBuffer.length);

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[12] + out.length);
            dump(hd, out);
        }

        sequence.increment();
        return enc;
    }

    /**
     * This function is used only for AEAD mode cipher suites.  It reads the
     * explicit nonce from the record, decrypts and authenticates the rest
     * against the AAD of this record, and writes the plaintext back.
     */
    private int decryptGcmBuffer(ByteBuffer buf, byte type) {
        int origPos = buf.position();
        int end = buf.limit();
        byte[] recordIV = new byte[8];
        for (int i=0; i<recordIV.length; i++) {
            recordIV[i] = buf.get(origPos+i);
        }

        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), recordIV);

        int len = end - origPos - recordIV.length - TAG_LENGTH;
        byte[] aad = buildAad(sequence.getBytes(), type, len);

        byte[] actual = new byte[len + TAG_LENGTH];
        byte[] dec = new byte[len];

        for (int i=0; i<actual.length; i++) {
            actual[i] = buf.get(origPos+recordIV.length+i);
        }

        try {
            AlgorithmParameterSpec spec = new GCMParameterSpec(TAG_LENGTH *8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            if (debug != null && Debug.isOn(strings[10])) {
                System.out.println(strings[9] +
                    cipher.getAlgorithm() + strings[11] + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(actual, 0, actual.length, dec, 0);
        } catch (Exception e) {
                throw new RuntimeException(strings[23] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[22]);
            dump(hd, nonce);
            System.out.println(strings[24]);
            dump(hd, aad);
            System.out.println(strings[21] + dec.length);
            dump(hd, dec);
        }

        // plaintext goes to the record's start position
        buf.put(dec, 0, len);
        buf.limit(origPos + len);

        sequence.increment();
        return len;
    }

    /*
     * This function is used only for AEAD mode cipher suites.  It reads the
     * explicit nonce from the record, decrypts and authenticates the rest
     * against the AAD of this record, and copies the plaintext back.
     */
    private int decryptGcm(byte[] buf, int offset, int len, byte type)
            throws BadPaddingException {

        byte[] actual = new byte[len];
        System.arraycopy(buf, offset, actual, 0, len);

        byte[] explicitIV = new byte[8];
        System.arraycopy(actual, 0, explicitIV, 0, explicitIV.length);

        byte[] nonce = buildNonce(((IvParameterSpec)paramSpec).getIV(), explicitIV);
        byte[] encrypted = new byte[actual.length - explicitIV.length];
        System.arraycopy(actual, explicitIV.length, encrypted, 0, encrypted.length);

        byte[] aad = buildAad(sequence.getBytes(), type, encrypted.length - TAG_LENGTH);
        byte[] out = new byte[encrypted.length - TAG_LENGTH ];

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[22]);
            dump(hd, nonce);
            System.out.println(strings[24]);
            dump(hd, aad);
            System.out.println(strings[20] + encrypted.length);
            dump(hd, encrypted);
        }

        try {
            AlgorithmParameterSpec spec = new GCMParameterSpec(TAG_LENGTH *8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            if (debug != null && Debug.isOn(strings[10])) {
                System.out.println(strings[9] +
                    cipher.getAlgorithm() + strings[11] + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(encrypted, 0, encrypted.length, out, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[23] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[4])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[21] + out.length);
            dump(hd, out);
        }

        int dataLen = len - explicitIV.length - TAG_LENGTH; // elen without tag & IV
        System.arraycopy(out, 0, buf, offset, out.length);

        sequence.increment();
        return dataLen;
    }

    /*
     * Check whether the given cipher is AEAD mode cipher suite or not
     */
    private boolean isGcm(Cipher c) {
        String algorithm = c.getAlgorithm();
        return algorithm.equalsIgnoreCase(strings[14]);
    }

    /*
     * Build up additional authentication data (AAD) for this specific record:
     * sequence number, type, version and length.
     */
    private byte[] buildAad(byte[] seqNo, byte type, int len) {
        byte[] aad = new byte[13];
        System.arraycopy(seqNo, 0, aad, 0, seqNo.length);

        aad[8] = type;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;

        aad[aad.length - 2] = (byte)(len >> 8);
        aad[aad.length - 1] = (byte)(len);

        return aad;
    }

    /*
     * Build up the 12-byte nonce for this specific record from the fixed IV
     * and the 8-byte explicit part.
     */
    private byte[] buildNonce(byte[] iv, byte[] recordIv) {
        int pos = 0;

        byte[] nonce = new byte[12];
        System.arraycopy(iv, 0, nonce, pos, iv.length);
        pos += iv.length;

        System.arraycopy(recordIv, 0, nonce, pos, 8);

        return nonce;
    }

    /*
     * help function to print out contents of the byte array (data)
     */
    private static void dump(HexDumpEncoder hd, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data == null) {
            System.out.println(strings[1]);
            return;
        }
        try {
            hd.encodeBuffer(data, out);
            System.out.println(out.toString(strings[0]));
            out.reset();
        } catch (IOException e) {
            // hexdump failed
        }
    }

    private static void dump(HexDumpEncoder hd, byte[] data, int offset, int len) {
        byte[] unit = new byte[len];
        System.arraycopy(data, offset, unit, 0, len);
        dump(hd, unit);
    }

    private static void dump(HexDumpEncoder hd, ByteBuffer buf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (buf.limit() == 0) {
            System.out.println(strings[1]);
            return;
        }
        try {
            hd.encodeBuffer(buf, out);
            System.out.println(out.toString(strings[0]));
            out.reset();
        } catch (IOException e) {
            // hexdump failed
        }
    }

    private static final String[] strings;
    static {
        strings = new String[] {
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars(""))
        };
        NULL_INSTANCE = new RecordCipher();
        debug = Debug.getInstance(decode(toMaskedChars("")));
    }

    /*
     * First step of string decoding: a single-character string has its
     * character masked with 0x53.
     */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        do {
            if (chars.length != 1) {
                return chars;
            }
        } while (chars.length == 0);
        chars[0] ^= 0x53;
        return chars;
    }

    /*
     * Second step of string decoding: every character is xored with a
     * five-value repeating key.
     */
    private static String decode(char[] chars) {
        int offset = 0;
        while (offset < chars.length) {
            int mask;
            switch (offset % 5) {
            case 0:
                mask = 0x33;
                break;
            case 1:
                mask = 0x6D;
                break;
            case 2:
                mask = 0x2A;
                break;
            case 3:
                mask = 0x73;
                break;
            default:
                mask = 0x53;
                break;
            }
            chars[offset] = (char) (chars[offset] ^ mask);
            offset++;
        }
        return new String(chars).intern();
    }

}
