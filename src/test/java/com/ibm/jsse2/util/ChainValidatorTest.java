/*
 * Tests ChainValidator, made from a keystore or from a list of trusted certificates. validate
 * returns the given chain completed up to a trusted certificate, or throws a
 * CertValidationException. getCert on that exception names the certificate at fault, or is null
 * when no path exists. makeChain builds a three-level EC chain once for all tests: root, a CA
 * intermediate, and a leaf with the serverAuth usage. Tests that need other certificates issue
 * them from these.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChainValidatorTest {

    /**
     * The dotted OID string of serverAuth, passed as the required usage to the three-argument
     * validate.
     */
    static final String SERVER_AUTH = KeyPurposeId.id_kp_serverAuth.getId();

    static TestCerts root;
    static TestCerts intermediate;
    static TestCerts leaf;

    @BeforeAll
    static void makeChain() throws Exception {
        root = TestCerts.root("CN=Root");
        intermediate = root.issue("CN=Intermediate", true, null, null);
        leaf = intermediate.issue("CN=Leaf", false, null, KeyPurposeId.id_kp_serverAuth);
    }

    /**
     * Builds a validator of the collection type that trusts exactly the given certificates.
     */
    static ChainValidator trusting(X509Certificate... certs) {
        return ChainValidator.createFromCertificates(ChainValidator.TYPE_COLLECTION,
                ChainValidator.FIRST_OPTION, List.of(certs));
    }

    /**
     * Returns the exception so that callers can check which certificate it blames and why.
     */
    static CertValidationException refused(ChainValidator validator, X509Certificate... chain) {
        return assertThrows(CertValidationException.class, () -> validator.validate(chain));
    }

    @Test
    void keystoreRootValidatesLeafAndIntermediate() throws Exception {
        // An empty PKCS12 store, which load(null, null) makes ready, gets one trusted-certificate
        // entry and one key entry whose chain also holds the root.
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(null, null);
        keystore.setCertificateEntry("root", root.cert);
        keystore.setKeyEntry("key", leaf.keys.getPrivate(), "pw".toCharArray(),
                new X509Certificate[] { leaf.cert, intermediate.cert, root.cert });
        ChainValidator validator = ChainValidator.create(ChainValidator.TYPE_COLLECTION,
                ChainValidator.FIRST_OPTION, keystore);

        // Only the trusted-certificate entry becomes a trusted certificate; the certificates in
        // the key entry's chain are not added again.
        assertEquals(List.of(root.cert), List.copyOf(validator.getTrustedCertificates()));
        // The chain is given without the root, and the result has the trusted root appended.
        assertArrayEquals(new X509Certificate[] { leaf.cert, intermediate.cert, root.cert },
                validator.validate(new X509Certificate[] { leaf.cert, intermediate.cert }, null, SERVER_AUTH));
    }

    @Test
    void trustedLeafAloneIsItsOwnChain() throws Exception {
        X509Certificate[] chain = { leaf.cert };
        // A trusted leaf ends its own chain, so neither the intermediate nor the root is added.
        assertArrayEquals(chain, trusting(leaf.cert).validate(chain));
    }

    @Test
    void trustedCertEndsTheChain() throws Exception {
        X509Certificate crossSigner = TestCerts.root("CN=CrossSigner").cert;
        // The chain stops at the first trusted certificate, the root, and the unrelated
        // certificate after it is dropped from the result.
        assertArrayEquals(new X509Certificate[] { leaf.cert, intermediate.cert, root.cert }, trusting(root.cert)
                .validate(new X509Certificate[] { leaf.cert, intermediate.cert, root.cert, crossSigner }));
    }

    @Test
    void refusesUntrustedChainWithoutCertificate() throws Exception {
        // With only an unrelated root trusted, no path exists, and the exception names no
        // certificate.
        CertValidationException e = refused(trusting(TestCerts.root("CN=Other").cert),
                leaf.cert, intermediate.cert);
        assertNull(e.getCert());
    }

    @Test
    void refusesBadSignatureOfTheCertificate() throws Exception {
        // The forged certificate names the intermediate as issuer but is signed by a fresh key.
        // The names therefore link up, but its signature fails against the intermediate's public
        // key.
        X509Certificate forged = TestCerts.build("CN=Leaf", TestCerts.ecKeys(), "CN=Intermediate",
                TestCerts.ecKeys().getPrivate(), false, null, null);
        CertValidationException e = refused(trusting(root.cert), forged, intermediate.cert);
        assertSame(forged, e.getCert());
        assertInstanceOf(SignatureException.class, e.getCause());
    }

    @Test
    void refusesIntermediateThatIsNoCa() throws Exception {
        // Issued with ca false, so it has no basic constraints, yet it is used below as an issuer.
        TestCerts notCa = root.issue("CN=NotCa", false, null, null);
        TestCerts below = notCa.issue("CN=Below", false, null, null);
        // The validator blames the certificate that acts as an issuer without being a CA, not the
        // one it signed.
        assertSame(notCa.cert, refused(trusting(root.cert), below.cert, notCa.cert).getCert());
    }

    @Test
    void refusesExpiredCertificate() throws Exception {
        ChainValidator validator = trusting(root.cert);
        // Every certificate is valid for 365 days from its making, so 400 days ahead all three
        // have expired; the one reported is the root.
        validator.setDate(new Date(System.currentTimeMillis() + 400 * TestCerts.DAY));
        assertSame(root.cert, refused(validator, leaf.cert, intermediate.cert, root.cert).getCert());
    }

    @Test
    void settingsRefuseLeafWithoutTheUsage() throws Exception {
        TestCerts client = intermediate.issue("CN=Client", false, null, KeyPurposeId.id_kp_clientAuth);
        X509Certificate[] chain = { client.cert, intermediate.cert };
        ChainValidator validator = trusting(root.cert);
        // Without a required usage, the clientAuth leaf validates, and the root is appended for 3
        // certificates in all.
        assertEquals(3, validator.validate(chain).length);
        CertValidationException e = assertThrows(CertValidationException.class,
                () -> validator.validate(chain, null, SERVER_AUTH));
        assertSame(client.cert, e.getCert());
    }

    @Test
    void refusesUnknownType() {
        assertThrows(IllegalArgumentException.class, () -> ChainValidator.createFromCertificates(
                "unknown", ChainValidator.FIRST_OPTION, List.of(root.cert)));
    }

    // The type, option and failure-type strings are hidden: they all decode to "".
    @Test
    void hiddenStringsLeaveOneTypeAndNoPkixBuilder() throws Exception {
        assertEquals(ChainValidator.TYPE_COLLECTION, ChainValidator.TYPE_PKIX);
        assertEquals(ChainValidator.FIRST_OPTION, ChainValidator.SEVENTH_OPTION);
        assertEquals(CertValidationException.NO_VALID_PATH, CertValidationException.CERT_EXPIRED);
        // Because the PKIX type equals the collection type, asking for PKIX still gives the
        // IssuerChainValidator.
        assertInstanceOf(IssuerChainValidator.class, ChainValidator.createFromCertificates(
                ChainValidator.TYPE_PKIX, ChainValidator.FIRST_OPTION, List.of(root.cert)));

        PKIXBuilderParameters params = new PKIXBuilderParameters(
                Collections.singleton(new TrustAnchor(root.cert, null)), null);
        // createFromParameters with the PKIX type and these builder parameters is refused with the
        // message "missing provider".
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ChainValidator.createFromParameters(ChainValidator.TYPE_PKIX, "", params));
        assertEquals("missing provider", e.getMessage());
    }
}
