package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Validates X.509 certificate chains against a set of trusted certificates,
 * either by validating the presented chain directly or by building a path
 * with a cert path builder.
 */
public final class PkixChainBuilder extends ChainValidator {

  private static final String[] strings;
  private static final boolean revocationEnabled;
  private static final boolean alwaysEnabled = true;

  static {
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",};
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
    revocationEnabled =
      AccessController.doPrivileged(new GetBooleanAction(strings[15]));
  }

  // The trusted certificates
  private final Set<X509Certificate> trustedCerts;

  // parameters used for path building and validation
  private final PKIXBuilderParameters builderParams;

  // public keys of the trusted certs by subject DN
  private final Map<X500Principal, List<PublicKey>> keysBySubject;

  // used to turn certificate chains into cert paths
  private final CertificateFactory certFactory;

  // Whether the last cert of a chain must verify against one of the trusted
  // keys of its issuer; set for one validator type only.
  private final boolean verifyKeys;

  // The length of the last validated path, -1 if none.
  private int pathLength = -1;

  PkixChainBuilder(String purpose, Collection<X509Certificate> trustedCerts) {
    super(strings[3], purpose);
    if (trustedCerts instanceof Set) {
      this.trustedCerts = (Set<X509Certificate>) trustedCerts;
    } else {
      this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
    }

    final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
    for (X509Certificate cert : trustedCerts) {
      anchors.add(new TrustAnchor(cert, null));
    }

    try {
      this.builderParams = new PKIXBuilderParameters(anchors, null);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(strings[7] + e.toString(), e);
    }

    configureRevocation(purpose);

    // key cache used later for comparing certs in the input chain to those in
    // the trust store
    keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
    for (X509Certificate trustedCert : trustedCerts) {
      X500Principal subjectDn = trustedCert.getSubjectX500Principal();
      List<PublicKey> keys;
      if (keysBySubject.containsKey(subjectDn)) {
        keys = keysBySubject.get(subjectDn);
      } else {
        keys = new ArrayList<PublicKey>();
        keysBySubject.put(subjectDn, keys);
      }
      keys.add(trustedCert.getPublicKey());
    }

    try {
      certFactory = CertificateFactory.getInstance(strings[10], strings[9]);
    } catch (CertificateException e) {
      throw new RuntimeException(strings[8], e);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[11], e);
    }

    verifyKeys = purpose.equals(strings[12]);
  }

  PkixChainBuilder(String purpose, PKIXBuilderParameters parameters) {
    super(strings[3], purpose);
    trustedCerts = new HashSet<X509Certificate>();
    for (TrustAnchor trustAnchor : parameters.getTrustAnchors()) {
      final X509Certificate cert = trustAnchor.getTrustedCert();
      if (cert == null) {
        // anchor given by name and key only, no certificate to keep
        continue;
      }
      trustedCerts.add(cert);
    }
    this.builderParams = parameters;

    // key cache used later for comparing certs in the input chain to those in
    // the trust store
    keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
    for (X509Certificate trustedCert : trustedCerts) {
      X500Principal subjectDn = trustedCert.getSubjectX500Principal();
      List<PublicKey> keys;
      if (keysBySubject.containsKey(subjectDn)) {
        keys = keysBySubject.get(subjectDn);
      } else {
        keys = new ArrayList<PublicKey>();
        keysBySubject.put(subjectDn, keys);
      }
      keys.add(trustedCert.getPublicKey());
    }

    try {
      certFactory = CertificateFactory.getInstance(strings[10], strings[9]);
    } catch (CertificateException e) {
      throw new RuntimeException(strings[8], e);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[11], e);
    }

    verifyKeys = purpose.equals(strings[12]);
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 48;
          break;
        case 3:
          key = 103;
          break;
        default:
          key = 127;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public Collection<X509Certificate> getTrustedCertificates() {
    return trustedCerts;
  }

  public int getPathLength() {
    return pathLength;
  }

  private void configureRevocation(String purpose) {
    // the purposes are interned strings, so reference comparison is used
    if (purpose != strings[4] && purpose != strings[5]) {
      builderParams.setRevocationEnabled(false);
    } else {
      builderParams.setRevocationEnabled(revocationEnabled);
    }
  }

  /**
   * Gets the builder parameters used for path building and validation.
   *
   * @return builder parameters for input chains
   */
  public PKIXBuilderParameters getBuilderParameters() {
    return builderParams;
  }

  @Override
  X509Certificate[] doValidate(X509Certificate[] chain,
    Collection<X509Certificate> additionalCerts, AlgorithmConstraints constraints,
    Object parameter) throws CertificateException {
    if (chain == null || chain.length == 0) {
      throw new CertificateException(strings[6]);
    }

    // Work on a copy so the shared parameters stay unchanged.
    PKIXBuilderParameters buildParams =
      (PKIXBuilderParameters) builderParams.clone();
    if (constraints != null) {
      buildParams.addCertPathChecker(new AlgorithmChecker(constraints));
    }

    // in the trivial case of trusted end-entity certificate, just return
    int loopEnd = -1;
    X500Principal subjectCertName = null;
    for (int i = 0; i < chain.length; i++) {
      X509Certificate cert = chain[i];
      X500Principal certSubjectName = cert.getSubjectX500Principal();
      if (i != 0) { // first iteration special case
        if (!certSubjectName.equals(subjectCertName)) {
          // cert subjects not in proper order in the chain, can't shortcut
          return buildPath(chain, additionalCerts, buildParams);
        }
      }
      if (trustedCerts.contains(cert)) {
        loopEnd = i;
        break;
      }
      if (keysBySubject.containsKey(certSubjectName)) {
        // The subject DN is known, but the exact cert may not be. Check for
        // key equality before declaring this cert to be anchored in the trust
        // store.
        if (keysBySubject.get(certSubjectName).contains(cert.getPublicKey())) {
          loopEnd = i;
          break;
        }
      }
      subjectCertName = cert.getIssuerX500Principal();
    }
    if (loopEnd == 0) {
      // first cert is trusted, just return it
      return new X509Certificate[] { chain[0] };
    } else if (loopEnd != -1) {
      // validate the part of the chain below the trusted cert
      X509Certificate[] subChain = new X509Certificate[loopEnd];
      System.arraycopy(chain, 0, subChain, 0, loopEnd);
      return validatePath(subChain, buildParams);
    }

    // If the issuer of the last cert is in the trust store, validate the
    // chain as presented.
    X509Certificate lastCert = chain[chain.length - 1];
    X500Principal lastIssuer = lastCert.getIssuerX500Principal();
    if (keysBySubject.containsKey(lastIssuer)) {
      List<PublicKey> issuerKeys = keysBySubject.get(lastIssuer);
      if (verifyWithAnyKey(issuerKeys, lastCert)) {
        return validatePath(chain, buildParams);
      }
    }

    // With key verification required, the chain is checked against its own
    // last cert as the only anchor and then rejected.
    if (verifyKeys) {
      if (chain.length > 1) {
        X509Certificate[] badChain = new X509Certificate[chain.length - 1];
        System.arraycopy(chain, 0, badChain, 0, badChain.length);
        try {
          buildParams.setTrustAnchors(Collections.singleton(new TrustAnchor(
            lastCert, null)));
        } catch (InvalidAlgorithmParameterException e) {
          throw new CertificateException(e);
        }
        validatePath(badChain, buildParams);
      }
      throw new CertValidationException(CertValidationException.NO_VALID_PATH);
    }
    // Build an alternative path from the chain and the additional certs
    return buildPath(chain, additionalCerts, buildParams);
  }

  private boolean verifyWithAnyKey(List<PublicKey> keys,
    X509Certificate targetCert) {
    if (verifyKeys) {
      for (PublicKey key : keys) {
        try {
          targetCert.verify(key);
          return true;
        } catch (Exception e) {
          // swallow, try next key
        }
      }
      return false;
    }
    return true;
  }

  private static X509Certificate[] appendTrustAnchor(CertPath certPath,
    TrustAnchor trustAnchor) throws CertificateException {
    // The CertPath API does not promise to return certs in a concrete
    // (derived) type, so repackage.
    List<? extends Certificate> resultList = certPath.getCertificates();
    X509Certificate[] result = new X509Certificate[resultList.size() + 1];
    resultList.toArray(result);
    final X509Certificate trusted = trustAnchor.getTrustedCert();
    if (trusted == null) {
      throw new CertValidationException(strings[13]);
    }
    result[result.length - 1] = trusted;
    return result;
  }

  private void applyDate(PKIXBuilderParameters buildParams) {
    Date date = this.date;
    if (date != null) {
      buildParams.setDate(date);
    }
  }

  private X509Certificate[] validatePath(X509Certificate[] chain,
    PKIXBuilderParameters buildParams) throws CertificateException {
    try {
      applyDate(buildParams);
      CertPathValidator validator =
        CertPathValidator.getInstance(strings[3], strings[0]);
      CertPath certPath = certFactory.generateCertPath(Arrays.asList(chain));
      pathLength = chain.length;
      PKIXCertPathValidatorResult result =
        (PKIXCertPathValidatorResult) validator.validate(certPath, buildParams);
      return appendTrustAnchor(certPath, result.getTrustAnchor());
    } catch (GeneralSecurityException e) {
      throw new CertValidationException(strings[14] + e.toString(), e);
    }
  }

  private X509Certificate[] buildPath(X509Certificate[] chain,
    Collection<X509Certificate> additionalCerts,
    PKIXBuilderParameters buildParams) throws CertificateException {
    try {
      applyDate(buildParams);
      // constrain the final cert to the value in the chain we're building
      X509CertSelector eeCertSelector = new X509CertSelector();
      eeCertSelector.setCertificate(chain[0]);
      buildParams.setTargetCertConstraints(eeCertSelector);

      // the presented chain and any additional certs are the candidates for
      // the path
      Collection<X509Certificate> allCerts = new ArrayList<X509Certificate>();
      allCerts.addAll(Arrays.asList(chain));
      if (additionalCerts != null) {
        allCerts.addAll(additionalCerts);
      }
      buildParams.addCertStore(CertStore.getInstance(strings[2],
        new CollectionCertStoreParameters(allCerts), strings[0]));

      CertPathBuilder builder =
        CertPathBuilder.getInstance(strings[3], strings[0]);
      PKIXCertPathBuilderResult result =
        (PKIXCertPathBuilderResult) builder.build(buildParams);
      return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
    } catch (GeneralSecurityException e) {
      throw new CertValidationException(strings[1] + e.toString(), e);
    }
  }
}
