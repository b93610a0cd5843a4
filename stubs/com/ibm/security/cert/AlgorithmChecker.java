/*
 * Stand-in for the runtime's com.ibm.security.cert.AlgorithmChecker: hands on
 * to the JDK's sun.security.provider.certpath.AlgorithmChecker. Without
 * constraints the JDK's own certificate path constraints apply.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

import sun.security.validator.Validator;

public class AlgorithmChecker extends PKIXCertPathChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(TrustAnchor anchor) {
        this(new sun.security.provider.certpath.AlgorithmChecker(anchor, Validator.VAR_GENERIC));
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        this(new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null,
                Validator.VAR_GENERIC));
    }

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this(new sun.security.provider.certpath.AlgorithmChecker(constraints, Validator.VAR_GENERIC));
    }

    private AlgorithmChecker(sun.security.provider.certpath.AlgorithmChecker checker) {
        this.checker = checker;
        try {
            // callers check a path from the trust anchor down without init
            checker.init(false);
        } catch (CertPathValidatorException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
