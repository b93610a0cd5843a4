/*
 * Reads inbound records for one Connection, returning application-data payloads as buffer slices
 * and sending every other record to handshake processing. The read method looks at the first byte
 * without consuming it. When the static Record.formatVerified flag is set and the type is 23, it
 * checks the version, measures the record with getRecordLength and slices out the payload.
 * Otherwise it marks the object as handshaking and feeds the buffer to readRecord. The unwrap
 * method decrypts and MAC-checks a payload through checkMac and compareBytes, and it branches on
 * the handshaking flag left by the preceding read.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class AppInputRecord extends Record {
    private Connection connection;
    /**
     * Zero-capacity buffer that read and unwrap return when a record went to handshake processing,
     * so the caller receives no application bytes.
     */
    private static ByteBuffer EMPTY_BUFFER;
    /**
     * Every call to read overwrites this flag: false for an application-data record, true
     * otherwise. getContentType and unwrap depend on it, so unwrap must follow the read of the
     * same record.
     */
    private boolean handshaking;
    /**
     * Ten entries filled by the static initializer; they serve as exception texts, the debug
     * option name (index 3) and the charset name given to toString (index 1).
     */
    private static final String[] messages;
    
    // Decodes the XOR-obfuscated message strings.
    static {
        String[] decoded = new String[10];
        String[] temp = decoded;
        int index = 0;
        String data = "";
        int next = -1;
        String[] array = temp;
        decode:
        while (true) {
            // The prev/next pair drives which slot is filled: prev starts at -1 and hits the
            // default branch, which fills slot 0; case k then fills slot k+1, so slots 0 through 9
            // fill in order and case 8 ends the loop.
            int prev = next;
            
            char[] chars = data.toCharArray();
            int len = chars.length;
            int i = 0;
            char[] cc = chars;
            boolean expression = len <= i;
            
            while (true) {
                if (!expression) {
                    char c = cc[i];
                    char key;
                    // Each character is XORed with one of five keys picked by its position modulo
                    // 5, so position 7 uses the key from case 2.
                    switch(i % 5) {
                    case 0:
                        key = 110;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 68;
                        break;
                    case 4:
                    default:
                        key = 91;
                    }
                    cc[i] =  (char) (c ^ key);
                    ++i;
                    expression = len <= i;
                    
                } else {
                    data = new String(cc).intern();
                    switch(prev) {
                        default:
                        array[index] = data;
                        array = temp;
                        index = 1;
                        data = "";
                        next = 0;
                        continue decode;
                        
                        case 0:
                        array[index] = data;
                        array = temp;
                        index = 2;
                        data = "";
                        next = 1;
                        continue decode;
                        
                        case 1:
                        array[index] = data;
                        array = temp;
                        index = 3;
                        data = "";
                        next = 2;
                        continue decode;
                        
                        case 2:
                        array[index] = data;
                        array = temp;
                        index = 4;
                        data = "";
                        next = 3;
                        continue decode;
                        
                        case 3:
                        array[index] = data;
                        array = temp;
                        index = 5;
                        data = "";
                        next = 4;
                        continue decode;
                        
                        case 4:
                        array[index] = data;
                        array = temp;
                        index = 6;
                        data = "";
                        next = 5;
                        continue decode;
                        
                        case 5:
                        array[index] = data;
                        array = temp;
                        index = 7;
                        data = "";
                        next = 6;
                        continue decode;
                        
                        case 6:
                        array[index] = data;
                        array = temp;
                        index = 8;
                        data = "";
                        next = 7;
                        continue decode;
                        
                        case 7:
                        array[index] = data;
                        array = temp;
                        index = 9;
                        data = "";
                        next = 8;
                        continue decode;
                        
                        case 8:
                        array[index] = data;
                        break decode;
                    }
                }
            }
        }
        
        messages = decoded;
        EMPTY_BUFFER = ByteBuffer.allocate(0);
    }
    
    AppInputRecord(Connection connection) {
        this.connection = connection;
    }
    
    @Override
    byte getContentType() {
        // Outside handshaking, every record unwrapped here is treated as TLS application_data
        // (type 23), and that type is fed into decryption and the MAC.
        return this.handshaking ? super.getContentType() : 23;
    }
    
    /**
     * Returns -1 when fewer than five bytes are available. Otherwise it returns the full record
     * length including the header, peeking with absolute gets so the position never moves.
     */
    int getRecordLength(final ByteBuffer byteBuffer) throws SSLException {
        if (byteBuffer.remaining() < 5) {
            return -1;
        }
        final int position = byteBuffer.position();
        final byte value = byteBuffer.get(position);
        boolean invalid = false;
        int length;
        // The SSLv2-style header path is taken only before any record has been verified and only
        // when the first byte is neither handshake nor alert (21).
        if (!Record.formatVerified && value != Record.ct_handshake && value != 21) {
            final boolean highBit = (value & 0x80) != 0x0;
            if (highBit && (byteBuffer.get(position + 2) == 1 || byteBuffer.get(position + 2) == 4)) {
                final ProtocolVersion version = ProtocolVersion.valueOf(byteBuffer.get(position + 3), byteBuffer.get(position + 4));
                if ((version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) && version.version != ProtocolVersion.SSL20_HELLO.version) {
                    throw new SSLException(AppInputRecord.messages[0] + version);
                }
            }
            else {
                invalid = true;
            }
            // With the high bit set the header is 2 bytes with a 15-bit length; otherwise it is 3
            // bytes with a 14-bit length. Example: bytes 0x80 0x2E give 2 + (0 << 8) + 46 = 48.
            length = (highBit ? 2 : 3) + ((value & (highBit ? 127 : 63)) << 8) + (byteBuffer.get(position + 1) & 0xFF);
            if (invalid) {
                throw new SSLException(AppInputRecord.messages[4]);
            }
        }
        else {
            final ProtocolVersion version = ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2));
            if (version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) {
                throw new SSLException(AppInputRecord.messages[0] + version);
            }
            // Once set, later calls skip the SSLv2 path entirely.
            Record.formatVerified = true;
            // Example: header 17 03 03 00 20 gives 5 + 0x0020 = 37 bytes in total.
            length = 5 + (((byteBuffer.get(position + 3) & 0xFF) << 8) + (byteBuffer.get(position + 4) & 0xFF));
        }
        return length;
    }
    
    ByteBuffer unwrap(final Mac mac, final RecordCipher recordCipher, final ByteBuffer byteBuffer) throws BadPaddingException {
        if (this.handshaking) {
            this.decrypt(mac, recordCipher);
            return AppInputRecord.EMPTY_BUFFER;
        }
        // Keeps the first failure only, so decryption, the MAC check and the extra MAC run all
        // execute before anything is thrown.
        BadPaddingException ex = null;
        final int macLen = mac.macLength();
        final int remaining = byteBuffer.remaining();
        if (!recordCipher.isNullCipher()) {
            if (!recordCipher.isComplete(macLen, remaining)) {
                throw new BadPaddingException(AppInputRecord.messages[6]);
            }
            try {
                recordCipher.decryptBuffer(byteBuffer, macLen, this.getContentType());
            }
            catch (BadPaddingException e) {
                ex = e;
            }
            finally {
                // Rewinding puts the position at 0, so the MAC check covers the buffer from its
                // start.
                byteBuffer.rewind();
            }
        }
        if (macLen != 0) {
            // End of the content once the trailing MAC is excluded.
            int limit = byteBuffer.limit() - macLen;
            if (byteBuffer.remaining() < macLen) {
                if (ex == null) {
                    ex = new BadPaddingException(AppInputRecord.messages[5]);
                }
                // When the content is shorter than a MAC, the limit is reset to the original
                // length so the MAC steps still run over a full-size region.
                limit = remaining - macLen;
                byteBuffer.limit(remaining);
            }
            // checkMac returns true on a mismatch, and that only becomes the error when no earlier
            // failure was recorded.
            if (checkMac(this.getContentType(), byteBuffer, mac, false) && ex == null) {
                ex = new BadPaddingException(AppInputRecord.messages[7]);
            }
            if (recordCipher.isBlockCipher()) {
                // Runs an extra MAC computation over the shared buffer
                final int dummyLength = this.dummyMacInputLength(mac, remaining, limit);
                if (dummyLength > AppInputRecord.buf.length) {
                    throw new RuntimeException(AppInputRecord.messages[8]);
                }
                this.computeMac(this.getContentType(), AppInputRecord.buf, 0, dummyLength, mac, true);
            }
            // Hides the MAC so that the returned slice holds only content bytes.
            byteBuffer.limit(limit);
        }
        if (ex != null) {
            throw ex;
        }
        return byteBuffer.slice();
    }
    
    /**
     * Computes the MAC over the bytes before the last macLen bytes and compares it with those
     * trailing bytes. Returns true if any byte differs, and leaves the buffer rewound with its
     * limit at the data end.
     */
    private static boolean checkMac(final byte contentType, final ByteBuffer byteBuffer, final Mac mac, final boolean dummy) {
        final int macLen = mac.macLength();
        final int limit = byteBuffer.limit();
        final int dataEnd = limit - macLen;
        byteBuffer.limit(dataEnd);
        final byte[] computed = mac.compute(contentType, byteBuffer, dummy);
        // A missing or wrong-length MAC raises a RuntimeException rather than the padding
        // exception used for mismatches.
        if (computed == null || macLen != computed.length) {
            throw new RuntimeException(AppInputRecord.messages[9]);
        }
        byteBuffer.position(dataEnd);
        byteBuffer.limit(limit);
        try {
            // Uses the mismatch count; compareBytes walks the whole MAC with no early exit.
            return compareBytes(byteBuffer, computed)[0] != 0;
        }
        finally {
            byteBuffer.rewind();
            byteBuffer.limit(dataEnd);
        }
    }
    
    // Returns {mismatching bytes, matching bytes}.
    private static int[] compareBytes(final ByteBuffer byteBuffer, final byte[] array) {
        final int[] counts = { 0, 0 };
        // Reads array.length bytes relative to the buffer, advancing its position by that many.
        for (int i = 0; i < array.length; ++i) {
            if (byteBuffer.get() != array[i]) {
                ++counts[0];
            }
            else {
                ++counts[1];
            }
        }
        return counts;
    }
    
    @Override
    void writeRecord(final OutputStream outputStream, final byte[] array, final int offset, final int length) throws IOException {
        // Copies the bytes into a fresh buffer and flips it, so putOutboundData reads from the
        // first byte.
        final ByteBuffer buffer = ByteBuffer.allocate(length).put(array, 0, length).flip();
        this.connection.writer.putOutboundData(buffer);
    }
    
    ByteBuffer read(final ByteBuffer byteBuffer) throws IOException {
        // The absolute get peeks at the content type without consuming it.
        if (Record.formatVerified && byteBuffer.get(byteBuffer.position()) == 23) {
            this.handshaking = false;
            final int position = byteBuffer.position();
            final int limit = byteBuffer.limit();
            final ProtocolVersion version = ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2));
            if (version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) {
                throw new SSLException(AppInputRecord.messages[0] + version);
            }
            // Always takes the verified branch here, since formatVerified is already true; the
            // assert assumes the caller supplied at least five bytes.
            final int recordLength = this.getRecordLength(byteBuffer);
            assert recordLength > 0;
            if (Record.debug != null && Debug.isOn(AppInputRecord.messages[3])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    // Narrows the limit before duplicating so the dump covers just this record;
                    // the original limit is restored below.
                    byteBuffer.limit(position + recordLength);
                    final ByteBuffer duplicate = byteBuffer.duplicate();
                    System.out.println(AppInputRecord.messages[2] + recordLength);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    hexDumpEncoder.encodeBuffer(duplicate, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(AppInputRecord.messages[1]));
                }
                catch (IOException ex) {}
            }
            // Skips the 5-byte header. Example: position 0 and length 37 give a 32-byte slice of
            // bytes 5 to 36, and the source position then moves to 37.
            byteBuffer.position(position + 5);
            byteBuffer.limit(position + recordLength);
            final ByteBuffer slice = byteBuffer.slice();
            byteBuffer.position(byteBuffer.limit());
            // Restoring the limit keeps any later records in the same buffer readable.
            byteBuffer.limit(limit);
            return slice;
        }
        // Every other case, including any record seen before the format is verified, goes to
        // handshake processing.
        this.handshaking = true;
        this.readRecord(new HandshakeInput(byteBuffer), null);
        return AppInputRecord.EMPTY_BUFFER;
    }
}
