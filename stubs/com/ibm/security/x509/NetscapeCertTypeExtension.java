/*
 * Stand-in for the runtime's com.ibm.security.x509.NetscapeCertTypeExtension:
 * hands on to the JDK's sun.security.x509.NetscapeCertTypeExtension.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier(
            sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    private final sun.security.x509.NetscapeCertTypeExtension extension;

    public NetscapeCertTypeExtension(byte[] bitString) throws IOException {
        extension = new sun.security.x509.NetscapeCertTypeExtension(bitString);
    }

    public Boolean get(String bitName) throws IOException {
        return extension.get(bitName);
    }
}
