/*
 * Exposes a ByteBuffer as an InputStream; each read advances the buffer's own position, so the
 * buffer records what has been consumed.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the bytes of a buffer, advancing its position.
 */
final class HandshakeInput extends InputStream {

    private final ByteBuffer buffer;

    HandshakeInput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masking with 0xFF maps a byte to 0..255, so a byte of value -1 is not taken for end of
        // stream.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as the InputStream contract requires.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        len = Math.min(len, buffer.remaining());
        buffer.get(b, off, len);
        return len;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
