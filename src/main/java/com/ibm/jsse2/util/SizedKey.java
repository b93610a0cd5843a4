package com.ibm.jsse2.util;

/**
 * A key that knows its own size.
 */
public interface SizedKey {

    /**
     * Returns the size of the key in bits.
     *
     * @throws UnsupportedOperationException if the size is not known
     */
    int getKeySize();
}
