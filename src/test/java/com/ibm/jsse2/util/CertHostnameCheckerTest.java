/*
 * Tests how CertHostnameChecker, made by of() in one of two modes, accepts or refuses a host name
 * against a certificate's subject alternative names or common name. It also tests how
 * matchesPrincipal compares a host with a principal's name. Every certificate comes from one EC
 * root made once in makeCa. A successful verify returns normally, and a mismatch is expected as a
 * CertificateException.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertHostnameCheckerTest {

    /**
     * One checker per mode, shared by all tests; most tests run the same cases against both modes.
     */
    static final CertHostnameChecker TOKEN = CertHostnameChecker.of(CertHostnameChecker.MODE_TOKEN);
    static final CertHostnameChecker SPLIT_FIRST = CertHostnameChecker.of(CertHostnameChecker.MODE_SPLIT_FIRST);

    static TestCerts ca;

    @BeforeAll
    static void makeCa() throws Exception {
        ca = TestCerts.root("CN=CA");
    }

    static X509Certificate cert(String subject, GeneralName... sans) throws Exception {
        // No names given becomes null, so the certificate carries no subject-alternative-name
        // extension at all and only its CN can match; the final null adds no extended key usage.
        return ca.issue(subject, false, sans.length == 0 ? null : sans, null).cert;
    }

    static GeneralName dns(String name) {
        return new GeneralName(GeneralName.dNSName, name);
    }

    static void mismatch(CertHostnameChecker checker, String host, X509Certificate cert) {
        assertThrows(CertificateException.class, () -> checker.verify(host, cert));
    }

    @Test
    void refusesUnknownMode() {
        // The byte 3 is not one of the accepted modes, so of() must refuse it instead of building
        // a checker.
        assertThrows(IllegalArgumentException.class, () -> CertHostnameChecker.of((byte) 3));
    }

    @Test
    void matchesDnsNamesExactlyAndByWildcard() throws Exception {
        X509Certificate cert = cert("CN=ignored.example.com", dns("www.example.com"), dns("*.test.example.com"));
        for (CertHostnameChecker checker : new CertHostnameChecker[] { TOKEN, SPLIT_FIRST }) {
            // Host names compare without regard to case: "WWW" matches the "www" name.
            checker.verify("WWW.example.com", cert);
            checker.verify("a.test.example.com", cert);
            // A wildcard in the first label stands for exactly one label, so two labels in its
            // place do not match.
            mismatch(checker, "a.b.test.example.com", cert);
            // the CN is not checked when there are DNS names
            mismatch(checker, "ignored.example.com", cert);
        }
    }

    @Test
    void onlyTokenModeTakesWildcardPastFirstLabel() throws Exception {
        X509Certificate cert = cert("CN=x", dns("www.*.example.com"));
        // In token mode a wildcard may stand in a later label, here matching "foo".
        TOKEN.verify("www.foo.example.com", cert);
        mismatch(SPLIT_FIRST, "www.foo.example.com", cert);
    }

    @Test
    void checksIpAddressAgainstIpNamesOnly() throws Exception {
        // An IP address host is matched against iPAddress names only.
        TOKEN.verify("127.0.0.1", cert("CN=x", new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        // the certificate's own text form of an IPv6 address is neither compressed nor zero-padded
        TOKEN.verify("2001:0db8::1", cert("CN=x", new GeneralName(GeneralName.iPAddress, "2001:db8::1")));
        // A dNSName or a CN holding the same text as the IP address does not match it.
        mismatch(TOKEN, "127.0.0.1", cert("CN=127.0.0.1", dns("127.0.0.1")));
        mismatch(TOKEN, "127.0.0.1", cert("CN=127.0.0.1"));
    }

    @Test
    void fallsBackToCommonName() throws Exception {
        X509Certificate cert = cert("CN=host.example.com, O=Example");
        // With no DNS names, the CN "host.example.com" decides the match; the O attribute plays no
        // part.
        assertDoesNotThrow(() -> SPLIT_FIRST.verify("host.example.com", cert));
        mismatch(SPLIT_FIRST, "other.example.com", cert);
    }

    @Test
    void matchesServicePrincipalHost() {
        Principal service = () -> "HTTP/host.example.com@EXAMPLE.COM";
        // Only the host between "/" and "@" is compared, without regard to case, so the service
        // name "HTTP" does not match.
        assertTrue(CertHostnameChecker.matchesPrincipal("HOST.example.com", service));
        assertFalse(CertHostnameChecker.matchesPrincipal("HTTP", service));
        // A principal name with neither "/" nor "@" is compared as a whole.
        assertTrue(CertHostnameChecker.matchesPrincipal("host", () -> "host"));
    }
}
