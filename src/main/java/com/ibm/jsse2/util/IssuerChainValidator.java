package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Validates a cert chain from the signer cert to a trusted CA cert.
 */
public final class IssuerChainValidator extends ChainValidator {
    
    // Extension OIDs.
    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String policyMappingsOid;
    static final ObjectIdentifier netscapeCertTypeId;
    
    // Usage bit names of the Netscape extension.
    private static final String sslCaUsageBit; 
    private static final String emailCaUsageBit; 
    
    private static final Debug debug;
    
    private Map<X500Principal,List<X509Certificate>> certsBySubject;
    private Collection<X509Certificate> certCollection;
    
    private static final String[] decodedStrings;
    
    // Encoded constants are decoded once when the class is loaded.
    static {
        policyMappingsOid = charsToString(xorStringToChars(""));
        netscapeCertTypeOid = charsToString(xorStringToChars(""));
        basicConstraintsOid = charsToString(xorStringToChars(""));
        sslCaUsageBit = charsToString(xorStringToChars(""));
        emailCaUsageBit = charsToString(xorStringToChars(""));
        extendedKeyUsageOid = charsToString(xorStringToChars(""));
        keyUsageOid = charsToString(xorStringToChars(""));
        String[] strings = new String[20];
        strings[0] = charsToString(xorStringToChars(""));
        strings[1] = charsToString(xorStringToChars(""));
        strings[2] = charsToString(xorStringToChars(""));
        strings[3] = charsToString(xorStringToChars(""));
        strings[4] = charsToString(xorStringToChars(""));
        strings[5] = charsToString(xorStringToChars(""));
        strings[6] = charsToString(xorStringToChars(""));
        strings[7] = charsToString(xorStringToChars(""));
        strings[8] = charsToString(xorStringToChars(""));
        strings[9] = charsToString(xorStringToChars(""));
        strings[10] = charsToString(xorStringToChars(""));
        strings[11] = charsToString(xorStringToChars(""));
        strings[12] = charsToString(xorStringToChars(""));
        strings[13] = charsToString(xorStringToChars(""));
        strings[14] = charsToString(xorStringToChars(""));
        strings[15] = charsToString(xorStringToChars(""));
        strings[16] = charsToString(xorStringToChars(""));
        strings[17] = charsToString(xorStringToChars(""));
        strings[18] = charsToString(xorStringToChars(""));
        strings[19] = charsToString(xorStringToChars(""));
        decodedStrings = strings;
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(
                charsToString(xorStringToChars("")));
    }
    
    IssuerChainValidator(String endPartyType,
            Collection<X509Certificate> certCollection) {
        super(decodedStrings[2], endPartyType);
        
        this.certCollection = certCollection;
        
        // Build the certsBySubject map.
        certsBySubject = new HashMap<>();
        for (X509Certificate cert : certCollection) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<X509Certificate> certsList = certsBySubject.get(subject);
            if (certsList == null) {
                certsList = new ArrayList<>(2);
                certsBySubject.put(subject, certsList);
            }
            certsList.add(cert);
        }
    }
    
    @Override
    public Collection<X509Certificate> getTrustedCertificates() { return certCollection; }
    
    @Override
    X509Certificate [] doValidate(X509Certificate[] certs,
            Collection<X509Certificate> checkedCerts, AlgorithmConstraints constraints, Object parameter)
            throws CertificateException {
        if ((certs == null) || (certs.length == 0)) {
            throw new CertificateException(decodedStrings[5]);
        }
        
        Date verifyDate = date;
        if (verifyDate == null) {
            verifyDate = new Date();
        }
        
        // Build a certificate chain based on the issuer.
        X509Certificate[] certPath = buildIssuerPath(certs, verifyDate);
        
        // Set up AlgorithmCheckers for algorithm constraint checks.
        TrustAnchor anchor = new TrustAnchor(certPath[certPath.length - 1], null);
        AlgorithmChecker algorithmChecker =
                new AlgorithmChecker(anchor);
        AlgorithmChecker trustConstraintsChecker = null;
        if (constraints != null) {
            trustConstraintsChecker =
                    new AlgorithmChecker(anchor, constraints);
        }

        // Check signatures and issuer/subject match. Start with one entry in the
        // chain so we don't try to check certs[-1].
        int pathLimit = certPath.length - 1;
        for (int i = certPath.length - 2; i >= 0; i--) {
            X509Certificate parentCert = certPath[i + 1];
            X509Certificate cert = certPath[i];
            
            // Apply algorithm constraint checks.
            try {
              algorithmChecker.check(cert, Collections.<String>emptySet());
              if (trustConstraintsChecker != null) {
                  trustConstraintsChecker.check(cert, Collections.<String>emptySet());
              }
            } catch (CertPathValidatorException e) {
              // Internally checker throws CertPathValidatorException.
              throw new CertValidationException(CertValidationException.ALGORITHM_VIOLATION,
                      cert, e);
            }
            
            // Check the validity dates.
            try {
                if (!identity.equals(decodedStrings[3])
                        && !identity.equals(decodedStrings[4])) {
                    // Validity dates are skipped for these two end-party types.
                    cert.checkValidity(verifyDate);
                }
            } catch (CertificateExpiredException e) {
                throw new CertValidationException(CertValidationException.CERT_EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new CertValidationException(CertValidationException.CERT_NOT_YET_VALID, cert);
            }
            
            // Check that the issuer and subject fields match.
            if (!cert.getIssuerX500Principal().equals
                    (parentCert.getSubjectX500Principal())) {
                throw new CertValidationException(CertValidationException.ISSUER_MISMATCH, cert);
            }
            
            // Check the signature.
            try {
                cert.verify(parentCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertValidationException(CertValidationException.SIGNATURE_FAILURE,
                        cert, e);
            }
            
            // Do validation checks for intermediate certificates only, not for
            // the end party cert at index 0.
            if (i != 0) {
                pathLimit = checkCertRestrictions(cert, pathLimit);
            }
        }
        
        // The last cert of the path is checked separately.
        int i = certPath.length - 1;
        X509Certificate cert = certPath[i];

        // Check the validity dates.
        try {
            cert.checkValidity(verifyDate);
        } catch (CertificateExpiredException e) {
            throw new CertValidationException(CertValidationException.CERT_EXPIRED, cert);
        } catch (CertificateNotYetValidException e) {
            throw new CertValidationException(CertValidationException.CERT_NOT_YET_VALID, cert);
        }

        // Restrictions apply only when the path holds more than one cert.
        if ((i != 0) && (cert.getVersion() == 3)) {
            // If the version is 1 or 2, there cannot be any extensions.
            checkCertRestrictions(cert, certPath.length - 1);
        }

        return certPath;
    }
    
    /**
     * Validation for intermediate (non-end-party) certs.
     * @param cert The certificate to check.
     * @param pathLimit The path length limit in the cert chain.
     * @return The updated path length limit.
     */
    private int checkCertRestrictions(X509Certificate cert, int pathLimit)
            throws CertificateException {
        Set<String> criticalOids = cert.getCriticalExtensionOIDs();
        if (criticalOids == null) criticalOids = Collections.<String>emptySet();
        
        // Check the basic constraints.
        pathLimit = checkBasicConstraints(cert, criticalOids, pathLimit);
        
        // Check the key usage bits.
        checkKeyUsage(cert, criticalOids);
        
        //check netscape extensions
        checkNetscapeUsage(cert, criticalOids);
        return pathLimit;
    }
    
    private void checkNetscapeUsage(X509Certificate cert, Set<String> unhandledCritOIDs)
            throws CertificateException {
        if (identity.equals(decodedStrings[8])) {
            return;
        }
        if (identity.equals(decodedStrings[9])
                || identity.equals(decodedStrings[10])) {
            if (!hasNetscapeUsage(cert, sslCaUsageBit)) {
                throw new CertValidationException(decodedStrings[7],
                        CertValidationException.INVALID_CA, cert);
            }
            unhandledCritOIDs.remove(netscapeCertTypeOid);
        } else if (identity.equals(decodedStrings[3])
                || identity.equals(decodedStrings[4])) {
            if (!hasNetscapeUsage(cert, emailCaUsageBit)) {
                throw new CertValidationException(decodedStrings[6],
                        CertValidationException.INVALID_CA, cert);
            }
            unhandledCritOIDs.remove(netscapeCertTypeOid);
        } else {
            throw new CertificateException(decodedStrings[11]
                    + identity);
        }
    }
    
    /**
     * Test whether cert has certain usage bit of Netscape extension.
     * If the Netscape extension is not found, assume it's true.
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String bitName) {
        try {
            NetscapeCertTypeExtension nsExt;
            if (cert instanceof X509CertImpl) {
                X509CertImpl implCert = (X509CertImpl)cert;
                nsExt = (NetscapeCertTypeExtension)implCert.
                    getExtension(netscapeCertTypeId);
                if (nsExt == null) {
                    // assume everything is enabled if no NS extension bits
                    return true;
                }
            } else {
                byte[] netscapeEx = cert.getExtensionValue(netscapeCertTypeOid);
                if (netscapeEx == null) {
                    return true;
                }
                DerInputStream in = new DerInputStream(netscapeEx); 
                byte[] encoded = in.getOctetString();
                DerValue val = new DerValue(encoded);
                byte[] bitString = val.getUnalignedBitString().toByteArray();
                nsExt = new NetscapeCertTypeExtension(bitString);
            }
            return (Boolean)nsExt.get(bitName);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Check the Basic Constraints CA bit. Also update the path length limit.
     * @param cert The certificate.
     * @param criticalOIDs The set of unhandled OIDs, including the one handled.
     * @param pathLimit The current path length limit.
     * @return The updated path length limit.
     * @throws CertificateException if the cert is not a CA or the path is too long
     */
    private int checkBasicConstraints(X509Certificate cert,
            Set<String> criticalOIDs, int pathLimit) throws CertificateException {
        criticalOIDs.remove(basicConstraintsOid);

      // Validate the signing certificate basic constraints
        int maxPathLen = cert.getBasicConstraints();

        // A negative value means the certificate is not flagged as a CA.
        if (maxPathLen < 0) {
            throw new CertValidationException(decodedStrings[1],
                    CertValidationException.INVALID_CA, cert);
        }

        if (!X509CertImpl.isSelfIssued(cert)) {
            if (pathLimit <= 0) {
                throw new CertValidationException(decodedStrings[0],
                        CertValidationException.INVALID_CA, cert);
            }
            // Self-issued certificates don't count against the path limit.
            pathLimit--;
        }
        
        if (pathLimit > maxPathLen) {
            pathLimit = maxPathLen;
        }
        return pathLimit;
    }
    
    /**
     * Checks that the correct usage bits are set.
     */
    private void checkKeyUsage(X509Certificate cert,
            Set<String> criticalOIDs) throws CertificateException {
        criticalOIDs.remove(keyUsageOid);
        criticalOIDs.remove(extendedKeyUsageOid);
        
        boolean[] keyUsage = cert.getKeyUsage();
        if ((keyUsage != null) &&
                ((keyUsage.length < 6) || (keyUsage[5] == false))) {
                    throw new CertValidationException(decodedStrings[12],
                            CertValidationException.INVALID_CA, cert);
                }
    }
    
    /**
     * Returns the chain that leads to a trusted cert.
     *
     * If one of the given certs is trusted, the given chain up to that cert is returned;
     * otherwise a trusted issuer of the last cert is appended.
     *
     * @param certs The certificate chain to check.
     * @param verifyDate Date to check validity.
     * @return Certificate chain ending in a trusted cert.
     * @throws CertificateException if no trusted issuer could be found.
     */
    private X509Certificate[] buildIssuerPath(X509Certificate[] certs,
            Date verifyDate) throws CertificateException {
        List<X509Certificate> result = new ArrayList<>(certs.length);
        
        // Check to see if any certificate of the chain is one we trust.
        for (int i = 0; i < certs.length; i++) {
            X509Certificate trusted = findTrustedCert(certs[i]);
            
            if (trusted != null) {                
                if (debug != null && Debug.isOn(decodedStrings[18])) {
                    System.out.println(decodedStrings[15]);
                    System.out.println(trusted);
                }
                return Arrays.copyOf(certs, i + 1);
              }
        }
        
        // Copy the given chain into the result list.
        for (int i = 0; i < certs.length; i++) {
            result.add(certs[i]);
            
            if (debug != null && Debug.isOn(decodedStrings[18])) {
                System.out.println(decodedStrings[19] + certs[i].toString());
            }
        }
            
        // Search the trusted certs for an issuer of the last cert.
        X509Certificate subject = certs[certs.length - 1];
        X500Principal subjectDN = subject.getSubjectX500Principal();
        X500Principal issuerDN = subject.getIssuerX500Principal();
        
        // A self-issued cert that isn't trusted has no parent to look for.
        if (!subjectDN.equals(issuerDN)) {

            List<X509Certificate> parents = certsBySubject.get(issuerDN);
            if (parents != null) {
                for (X509Certificate parent : parents) {
                    // Check the parent.
                    try {
                        parent.checkValidity(verifyDate);
                        
                        subject.verify(parent.getPublicKey());
                        result.add(parent);
                        
                        if (debug != null && Debug.isOn(decodedStrings[18])) {
                            System.out.println(decodedStrings[15]);
                            System.out.println(parent);
                        }
                        
                        // Valid issuer, we're done.
                        return result.toArray(EMPTY_CHAIN);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(decodedStrings[18])) {
                            System.out.println(decodedStrings[14]);
                            System.out.println(parent);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(decodedStrings[18])) {
                            System.out.println(decodedStrings[13]);
                            System.out.println(parent);
                        }
                    } catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(decodedStrings[18])) {
                            System.out.println(decodedStrings[17]);
                            System.out.println(parent);
                        }
                        // ignore
                    }
                }
            }
        }

        // We couldn't find the root CA.
        if (debug != null && Debug.isOn(decodedStrings[18])) {
            System.out.println(decodedStrings[16]);
        }
        throw new CertValidationException(CertValidationException.NO_VALID_PATH);
    }
      
    /**
     * Returns the cert if it is one of the trusted certs, else null.
     */
    private X509Certificate findTrustedCert(X509Certificate cert) {
      // If no trusted cert has this subject, the cert can't be trusted.
        List<X509Certificate> certsWithPrinc = certsBySubject.get(cert.getSubjectX500Principal());
        if (certsWithPrinc == null) {
            return null;
        }

        for (X509Certificate trustedCert : certsWithPrinc) {
            if (!trustedCert.equals(cert)) {
                continue;
            }

            return cert;
        }

        return null;
    }
    
    private static char[] xorStringToChars(String str) {
        char[] charStr = str.toCharArray();
        int len = charStr.length;
        if (len == 1) { // a single character gets an extra xor
            charStr[0] ^= 0x2F;
        }
        return charStr;
    }
    
    private static String charsToString(char[] charStr) {
        for (int i = 0, len = charStr.length; i < len; i++) {
            switch (i % 5) {
            case 0:
                charStr[i] ^= 0x69;
                break;
            case 1:
                charStr[i] ^= 0x1D;
                break;
            case 2:
                charStr[i] ^= 0x31;
                break;
            case 3:
                charStr[i] ^= 0x4B;
                break;
            default:
                charStr[i] ^= 0x2F;
                break;
            }
        }
        return new String(charStr).intern();
    }
    
}
