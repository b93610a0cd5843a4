package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalFormatter;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class CertHostnameChecker {

    public static final byte MODE_TOKEN = 1;

    private static final CertHostnameChecker TOKEN_INSTANCE = new CertHostnameChecker(MODE_TOKEN);

    public static final byte MODE_SPLIT_FIRST = 2;

    private static final CertHostnameChecker SPLIT_FIRST_INSTANCE = new CertHostnameChecker(MODE_SPLIT_FIRST);

    // Subject Alternative Name types
    private static final int SAN_DNS_TYPE = 2;

    private static final int SAN_IP_TYPE = 7;

    private final byte mode;

    /**
     * Returns the <code>CertHostnameChecker</code> for the specified mode.
     * 
     * @param mode
     *        One of:
     *        <ul>
     *        <li><code>{@link #MODE_TOKEN}</code> -
     *        tokenise both hosts and match each pair of tokens</li>
     *        <li><code>{@link #MODE_SPLIT_FIRST}</code> -
     *        split both hosts once, match the leading parts and compare the rest exactly</li>
     *        </ul>
     * @return a singleton instance
     *         implementing the above.
     */
    public static CertHostnameChecker of(byte mode) {
        if (mode == MODE_TOKEN) {
            return TOKEN_INSTANCE;
        } else if (mode == MODE_SPLIT_FIRST) {
            return SPLIT_FIRST_INSTANCE;
        } else {
            throw new IllegalArgumentException(messages[0] + mode);
        }
    }

    private CertHostnameChecker(byte mode) {
        this.mode = mode;
    }

    /**
     * Verify host name against the Subject Alternative Names or Certificate Subject names of the cert.
     * 
     * Host names which are IPv4 or IPv6 literals are only checked against IP Subject Alternative Names.
     * 
     * @param hostname
     *        Target hostname
     * @param peerCert
     *        The X509Certificate of the peer we are connecting to
     * @throws CertificateException
     *         If the hostname doesn't match
     */
    public void verify(String hostname, X509Certificate peerCert) throws CertificateException {
        if (isIpAddress(hostname)) {
            verifyIpSan(hostname, peerCert);
        } else {
            verifyDnsSan(hostname, peerCert);
        }
    }

    /**
     * Whether the name of the supplied Principal is equal to <code>hostname</code>, ignoring case.
     */
    public static boolean matchesPrincipal(String hostname, Principal principal) {
        return hostname.equalsIgnoreCase(principalName(principal));
    }

    public static String principalName(Principal principal) {
        return PrincipalFormatter.format(principal);
    }

    private static boolean isIpAddress(String s) {
        return IPAddressUtil.isIPv4LiteralAddress(s) || IPAddressUtil.isIPv6LiteralAddress(s);
    }

    private static byte[] toNumericAddress(String s) {
        return IPAddressUtil.isIPv4LiteralAddress(s) ? IPAddressUtil.textToNumericFormatV4(s)
                : IPAddressUtil.textToNumericFormatV6(s);
    }

    private static void verifyIpSan(String host, X509Certificate peerCert) throws CertificateException {
        Collection<List<?>> subAltNames = peerCert.getSubjectAlternativeNames();

        if (subAltNames == null) {
            throw new CertificateException(
                    messages[6]);
        }

        // Only IP check for Subject Alternative Names, by text or by address.
        byte[] hostAddress = toNumericAddress(host);
        for (List<?> subjectName : subAltNames) {
            if ((((Integer) subjectName.get(0)).intValue() == SAN_IP_TYPE)
                    && (host.equalsIgnoreCase((String) subjectName.get(1))
                            || Arrays.equals(hostAddress, toNumericAddress((String) subjectName.get(1))))) {
                return;
            }
        }

        throw new CertificateException(
                messages[5] + host + messages[1]);
    }

    private void verifyDnsSan(String hostname, X509Certificate peerCert) throws CertificateException {
        Collection<List<?>> subAltNames = peerCert.getSubjectAlternativeNames();

        boolean foundDnsName = false;

        // see if we can find hostname in SubjectAlternativeNames
        if (subAltNames != null) {
            for (List<?> subjectName : subAltNames) {
                if (((Integer) subjectName.get(0)).intValue() == SAN_DNS_TYPE) {
                    foundDnsName = true;

                    String name = (String) subjectName.get(1);
                    if (matchHost(hostname, name)) {
                        return;
                    }
                }
            }
        }

        if (foundDnsName) {
            // if the certificate contains any dNSNames as Subject Alternative Names,
            // the CN is not checked
            throw new CertificateException(
                    messages[3] + hostname + messages[2]);
        }

        // if there are no dNSNames, fall back to the CN
        DerValue derValue = getSubjectX500Name(peerCert).findMostSpecificAttribute(X500Name.commonName_oid);
        if (derValue != null) {
            try {
                if (matchHost(hostname, derValue.getAsString())) {
                    return;
                }
            } catch (IOException e) {
                // ignore
            }
        }

        // give a generic exception
        String msg = messages[4] + hostname + messages[1];
        throw new CertificateException(msg);
    }

    public static X500Name getSubjectX500Name(X509Certificate cert) throws CertificateParsingException {
        try {
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name) {
                return (X500Name) subjectDN;
            } else {
                X500Principal subjectX500 = cert.getSubjectX500Principal();
                return new X500Name(subjectX500.getEncoded());
            }
        } catch (IOException e) {
            throw (CertificateParsingException) new CertificateParsingException().initCause(e);
        }
    }

    private boolean matchHost(String hostname, String certHost) {
        if (mode == MODE_TOKEN) {
            return matchTokens(hostname, certHost);
        } else if (mode == MODE_SPLIT_FIRST) {
            return matchSplitFirst(hostname, certHost);
        } else {
            return false;
        }
    }

    /**
     * Matches a host name against a certificate host token by token.
     * <p>
     * Both hosts are lower-cased and tokenised. The number of tokens in both hosts must be the
     * same and each pair of tokens must match according to {@link #matchPattern(String, String)}.
     * 
     * @param hst
     *        hostname we're connecting to
     * @param pattern
     *        certificate host
     * @return true if all tokens match.
     */
    private static boolean matchTokens(String hst, String pattern) {
        hst = hst.toLowerCase();
        pattern = pattern.toLowerCase();

        StringTokenizer tokHst = new StringTokenizer(hst, "."); // $NON-NLS-1$
        StringTokenizer tokPatn = new StringTokenizer(pattern, "."); // $NON-NLS-1$

        if (tokHst.countTokens() != tokPatn.countTokens()) {
            return false;
        }

        while (tokHst.hasMoreTokens()) {
            String hstToken = tokHst.nextToken();
            String pattToken = tokPatn.nextToken();
            if (!matchPattern(hstToken, pattToken)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches a host name against a certificate host split once.
     * <p>
     * It is implemented as follows:
     * <ul>
     * <li>both hosts are lower-cased and split at the first occurrence of the separator
     * (or taken whole if it is absent)
     * <li>the leading parts must match according to {@link #matchPattern(String, String)}
     * <li>the remaining parts must be equal
     * </ul>
     * 
     * @param hst
     *        hostname we're connecting to
     * @param pattern
     *        certificate host
     * @return true if both parts match.
     */
    private static boolean matchSplitFirst(String hst, String pattern) {
        hst = hst.toLowerCase();
        pattern = pattern.toLowerCase();

        int patSplitIndex = pattern.indexOf("."); // $NON-NLS-1$
        int hstSplitIndex = hst.indexOf("."); // $NON-NLS-1$

        // no separator -- whole strings are used
        if (patSplitIndex == -1) {
            patSplitIndex = pattern.length();
        }
        if (hstSplitIndex == -1) {
            hstSplitIndex = hst.length();
        }

        String hstToMatch = hst.substring(0, hstSplitIndex);
        String pattToMatch = pattern.substring(0, patSplitIndex);

        if (matchPattern(hstToMatch, pattToMatch)) {
            return pattern.substring(patSplitIndex).equals(
                    hst.substring(hstSplitIndex));
        } else {
            return false;
        }
    }

    /*
     * Uses marker characters in the pattern to determine whether it matches the host
     * (pattern is already lower-case - by construction)
     */
    private static boolean matchPattern(String host, String pattern) {

        int markerIndex = pattern.indexOf("*"); // $NON-NLS-1$

        // if no marker, test for equality and return
        if (markerIndex == -1) {
            return host.equals(pattern);
        }

        // match the segments between markers
        boolean first = true;
        int ph;
        String patPart = ""; // $NON-NLS-1$
        String matchPart = pattern;
        while (markerIndex != -1) {
            patPart = matchPart.substring(0, markerIndex);
            matchPart = matchPart.substring(markerIndex + 1);
            ph = host.indexOf(patPart);
            if ((ph == -1) || (first && (ph != 0))) {
                return false;
            }
            // we found it, so advance
            first = false;
            host = host.substring(ph + patPart.length());

            markerIndex = matchPart.indexOf("*"); // $NON-NLS-1$
        }
        // at this point, all segments before the last marker match. matchPart must match the end of host.
        return host.endsWith(matchPart);
    }

    // Restores a string kept in encoded form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /*
     * Parts of the exception messages.
     */
    private static final String[] messages = {
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
            decode(""), //$NON-NLS-1$
    };

}
