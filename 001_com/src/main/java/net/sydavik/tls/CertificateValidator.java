package net.sydavik.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.sydavik.QuicException;
import net.sydavik.TransportError;

/**
 * Validates a server certificate chain against a trust store, and the leaf certifica-
 * te against the server name.
 *
 * <p>Hostname verification is performed against the subjectAltName extension. Chain
 * validation is delegated to the JDK's {@code PKIX} implementation, with revocation
 * checking disabled.
 *
 * <p>Failures are reported as {@code QuicException} carrying crypto error codes, so the
 * TLS layer can send the corresponding alert.
 */
public final class CertificateValidator {

    private CertificateValidator() {}

    /**
     * Validates {@code chain} (leaf first). If {@code trustStore} is {@code null}, the
     * JDK's default trust store is used.
     *
     * @param chain end-entity certificate first
     * @param expectedHostName the expected server name, or {@code null} to skip hostname verification
     * @param trustStore the CA store to validate against, or {@code null} for the default
     * @throws net.sydavik.QuicException with a crypto transport error code (alert) on failure
     */
    public static void validate(List<X509Certificate> chain, String expectedHostName,
                                KeyStore trustStore) throws QuicException {
        if (chain.isEmpty()) {
            throw alert(42, "empty certificate chain");
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            CertPath path = factory.generateCertPath(chain);

            KeyStore anchors = trustStore != null ? trustStore : defaultTrustStore();
            PKIXParameters parameters = new PKIXParameters(anchors);
            parameters.setRevocationEnabled(false);

            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(path, parameters);
        } catch (CertPathValidatorException e) {
            throw alert(48,
                "certificate chain does not validate: " + e.getMessage());
        } catch (GeneralSecurityException | IOException e) {
            throw alert(42,
                "cannot validate the certificate chain: " + e.getMessage());
        }

        if (expectedHostName != null) {
            verifyHostName(chain.get(0), expectedHostName);
        }
    }

    /** Checks the certificate's subjectAltName against {@code expectedHostName}. */
    public static void verifyHostName(X509Certificate certificate, String expectedHostName)
            throws QuicException {
        String expected = expectedHostName.toLowerCase(Locale.ROOT);
        try {
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names == null) {
                throw alert(42,
                    "the certificate has no subjectAltName extension");
            }
            for (List<?> name : names) {
                int type = (Integer) name.get(0);
                // 2 = dNSName, 7 = iPAddress (rendered as the address itself)
                if (type != 2 && type != 7) {
                    continue;
                }
                String dnsName = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
                if (matches(dnsName, expected)) {
                    return;
                }
            }
        } catch (CertificateException e) {
            throw alert(42,
                "cannot read the certificate's subjectAltName: " + e.getMessage());
        }
        throw alert(42,
            "the certificate is not valid for " + expectedHostName);
    }

    /** Name matching with a single leftmost wildcard label. */
    static boolean matches(String certificateName, String hostName) {
        if (certificateName.equals(hostName)) {
            return true;
        }
        if (!certificateName.startsWith("*.")) {
            return false;
        }
        String suffix = certificateName.substring(1); // ".example.com"
        if (!hostName.endsWith(suffix)) {
            return false;
        }
        // The wildcard covers exactly one label.
        String prefix = hostName.substring(0, hostName.length() - suffix.length());
        return !prefix.isEmpty() && prefix.indexOf('.') < 0;
    }

    private static KeyStore defaultTrustStore() throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        int n = 0;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager x509) {
                for (X509Certificate ca : x509.getAcceptedIssuers()) {
                    store.setCertificateEntry("anchor-" + (n++), ca);
                }
            }
        }
        return store;
    }

    /** Wraps a TLS alert (42 bad_certificate, 48 unknown_ca) as a crypto error. */
    private static QuicException alert(int alert, String message) {
        return new QuicException(TransportError.cryptoError(alert), 0L, message, null);
    }
}
