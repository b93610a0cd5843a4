/*
 * Stand-in for the runtime's com.ibm.security.util.ObjectIdentifier: holds
 * the JDK's sun.security.util.ObjectIdentifier.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    public sun.security.util.ObjectIdentifier toJdk() {
        return oid;
    }
}
