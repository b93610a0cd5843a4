/*
 * Plain stand-in for the runtime's com.ibm.pkcs11.P11Key, a key held on a
 * PKCS#11 device. No device is rebuilt here: a device key implements rm().
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    private static final long serialVersionUID = 1L;

    /**
     * Removes the key from the device.
     */
    public abstract void rm();
}
