/*
 * Stand-in for the runtime's com.ibm.security.util.DerInputStream: hands on
 * to the JDK's sun.security.util.DerInputStream.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream {

    private final sun.security.util.DerInputStream in;

    public DerInputStream(byte[] data) throws IOException {
        in = new sun.security.util.DerInputStream(data);
    }

    public byte[] getOctetString() throws IOException {
        return in.getOctetString();
    }
}
