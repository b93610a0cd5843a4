/*
 * Loads a PKCS12 truststore from the path and password in args[0] and args[1], and parses every
 * X.509 certificate in the file at args[2] as the chain. A collection-type ChainValidator then
 * checks that chain against the truststore. The host name in args[3] is verified against the first
 * certificate of the validated chain. On success, each validated subject name and the leaf's key
 * size are printed; a CertificateException prints the failure and exits with status 1.
 */
import com.ibm.jsse2.util.CertHostnameChecker;
import com.ibm.jsse2.util.ChainValidator;
import com.ibm.jsse2.util.KeyUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Validates a PEM chain against a PKCS12 truststore and checks a host name.
 * Usage: ValidateChain truststore.p12 password chain.pem host
 */
public class ValidateChain {

    public static void main(String[] args) throws Exception {
        KeyStore truststore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            truststore.load(in, args[1].toCharArray());
        }
        X509Certificate[] chain;
        try (InputStream in = new FileInputStream(args[2])) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
        }
        try {
            ChainValidator validator = ChainValidator.create(ChainValidator.TYPE_COLLECTION,
                    ChainValidator.FIRST_OPTION, truststore);
            X509Certificate[] validated = validator.validate(chain);
            // validated[0] is taken as the end-entity certificate, both here and for the key size
            // below.
            CertHostnameChecker.of(CertHostnameChecker.MODE_TOKEN).verify(args[3], validated[0]);
            for (X509Certificate cert : validated) {
                System.out.println(cert.getSubjectX500Principal().getName());
            }
            System.out.println("leaf key size: " + KeyUtil.getKeySize(validated[0].getPublicKey()));
        } catch (CertificateException e) {
            System.out.println("failed: " + e);
            System.exit(1);
        }
    }
}
