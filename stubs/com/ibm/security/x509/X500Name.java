/*
 * Stand-in for the runtime's com.ibm.security.x509.X500Name: hands on to the
 * JDK's sun.security.x509.X500Name.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.Principal;

public class X500Name implements Principal {

    public static final ObjectIdentifier commonName_oid =
            new ObjectIdentifier(sun.security.x509.X500Name.commonName_oid);

    private final sun.security.x509.X500Name name;

    public X500Name(byte[] encoding) throws IOException {
        name = new sun.security.x509.X500Name(encoding);
    }

    @Override
    public String getName() {
        return name.getName();
    }

    /**
     * Returns the last value of the attribute in the name, or null.
     */
    public DerValue findMostSpecificAttribute(ObjectIdentifier attribute) {
        sun.security.util.DerValue value = name.findMostSpecificAttribute(attribute.toJdk());
        try {
            return value == null ? null : new DerValue(value.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
