package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: the major and minor bytes of a record header.
 */
final class ProtocolVersion {

    // the version of an SSLv2-format hello
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");

    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");

    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");

    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    // lowest and highest versions accepted in a record header
    static final ProtocolVersion MIN = SSL30;

    static final ProtocolVersion MAX = TLS12;

    static final ProtocolVersion DEFAULT = TLS12;

    // major << 8 | minor
    final int version;

    final byte major;

    final byte minor;

    private final String name;

    private static final ProtocolVersion[] KNOWN = {
        SSL20_HELLO, SSL30, TLS10, TLS11, TLS12
    };

    private ProtocolVersion(int version, String name) {
        this.version = version;
        this.major = (byte) (version >>> 8);
        this.minor = (byte) version;
        this.name = name;
    }

    /**
     * Return the version with the given header bytes.
     */
    static ProtocolVersion valueOf(int major, int minor) {
        int version = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion v : KNOWN) {
            if (v.version == version) {
                return v;
            }
        }
        return new ProtocolVersion(version,
                "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public String toString() {
        return name;
    }
}
