package com.ibm.jsse2;

/**
 * The mode and level of the JVM, from the system properties
 * com.ibm.jsse2.jvm.mode and com.ibm.jsse2.jvm.level; 0 where unset.
 */
final class JvmInfo {

    private JvmInfo() {
    }

    static int getMode() {
        return Integer.getInteger("com.ibm.jsse2.jvm.mode", 0);
    }

    static int getLevel() {
        return Integer.getInteger("com.ibm.jsse2.jvm.level", 0);
    }
}
