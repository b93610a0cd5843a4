/*
 * Stand-in for the runtime's com.ibm.security.util.DerValue: hands on to the
 * JDK's sun.security.util.DerValue.
 */
package com.ibm.security.util;

import java.io.IOException;

import sun.security.util.BitArray;

public class DerValue {

    private final sun.security.util.DerValue value;

    public DerValue(byte[] encoding) throws IOException {
        value = new sun.security.util.DerValue(encoding);
    }

    public String getAsString() throws IOException {
        return value.getAsString();
    }

    public BitArray getUnalignedBitString() throws IOException {
        return value.getUnalignedBitString();
    }
}
