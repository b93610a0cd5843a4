/*
 * Makes X.509 v3 certificates on fresh 256-bit EC keys for the tests, signed with SHA256withECDSA
 * through Bouncy Castle's builder. Each object pairs a key pair with the certificate for its
 * public key. root makes a self-signed CA. issue signs a new certificate with this object's
 * private key and names this certificate's subject as issuer, so chains grow by calling issue on
 * earlier results. build is static, so a test can pair any issuer name with any signing key.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes EC certificates for the tests.
 */
final class TestCerts {

    /**
     * One day in milliseconds, used for the validity window and by tests that move the check date.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * One counter shared by every certificate made in the run, starting at 1, so no two get the
     * same serial.
     */
    private static final AtomicLong serial = new AtomicLong(1);

    /**
     * The subject's key pair; its private key signs whatever issue makes from this object.
     */
    final KeyPair keys;

    final X509Certificate cert;

    private TestCerts(KeyPair keys, X509Certificate cert) {
        this.keys = keys;
        this.cert = cert;
    }

    static KeyPair ecKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A self-signed CA. */
    static TestCerts root(String name) throws Exception {
        KeyPair keys = ecKeys();
        return new TestCerts(keys, build(name, keys, name, keys.getPrivate(), true, null, null));
    }

    /** A certificate signed by issuer, with optional CA flag and extensions. */
    TestCerts issue(String name, boolean ca, GeneralName[] sans, KeyPurposeId usage) throws Exception {
        KeyPair subjectKeys = ecKeys();
        // The issuer name is this certificate's subject in string form, parsed again by
        // X500Principal so that it matches the subject it names.
        return new TestCerts(subjectKeys, build(name, subjectKeys, cert.getSubjectX500Principal().getName(),
                keys.getPrivate(), ca, sans, usage));
    }

    static X509Certificate build(String subject, KeyPair keys, String issuer, PrivateKey signer,
            boolean ca, GeneralName[] sans, KeyPurposeId usage) throws Exception {
        long now = System.currentTimeMillis();
        // The certificate is valid from one day before now to 365 days after now; for example, a
        // date 400 days ahead is past the end of every certificate.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
                BigInteger.valueOf(serial.getAndIncrement()), new Date(now - DAY), new Date(now + 365 * DAY),
                new X500Principal(subject), keys.getPublic());
        if (ca) {
            // A CA gets critical basic constraints with cA set and a critical key usage allowing
            // certificate signing; with ca false neither extension is added.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
        }
        if (sans != null) {
            // The alternative names are non-critical and are added only when an array is given.
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans));
        }
        if (usage != null) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usage));
        }
        // The signer need not belong to the issuer named above, which is how a certificate with a
        // bad signature is made.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
