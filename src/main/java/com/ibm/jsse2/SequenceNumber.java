package com.ibm.jsse2;

/**
 * The 64-bit sequence number of the records sent or read in one direction.
 */
final class SequenceNumber {

    private long number;

    /**
     * Return the number as 8 big-endian bytes.
     */
    byte[] getBytes() {
        byte[] bytes = new byte[8];
        for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
            bytes[i] = (byte) (number >>> shift);
        }
        return bytes;
    }

    void increment() {
        number++;
    }
}
