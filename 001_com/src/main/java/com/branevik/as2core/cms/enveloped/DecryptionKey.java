package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.cms.CertRef;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.KeyTransport;
import com.branevik.as2core.crypto.KeyTransportAlg;
import com.branevik.as2core.util.Bytes;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

/**
 * A local identity that can unwrap a content-encryption key, needed to receive encrypted AS2 messages
 * (CMS {@code EnvelopedData} with RSA key transport).
 *
 * @param certificate the recipient certificate that selects the message
 * @param privateKey the matching private key
 */
public record DecryptionKey(X509Certificate certificate, PrivateKey privateKey) {

    /** Length of the random key that {@link #validate()} wraps and unwraps as a trial. */
    private static final int TRIAL_KEY_BYTES = 32;

    public DecryptionKey {
        if (certificate == null || privateKey == null) {
            throw new IllegalArgumentException("certificate and privateKey are required");
        }
    }

    /**
     * Validates the pair for CMS key transport and throws on an obvious mismatch, so that key material
     * that cannot decrypt for the configured certificate is reported before a message fails on it.
     * Both keys must be RSA, their moduli must agree where readable, and a random key wrapped to the
     * certificate must unwrap with the private key. The trial uses RSA-OAEP with SHA-256 under FIPS,
     * otherwise RSA PKCS #1 v1.5.
     */
    public void validate() throws As2Exception {
        PublicKey key = certificate.getPublicKey();
        String algorithm = key == null ? null : key.getAlgorithm();
        if (!"RSA".equalsIgnoreCase(algorithm)) {
            throw invalid(
                    "the certificate's key is " + algorithm + ", not RSA (rsaEncryption), and CMS key transport"
                            + " needs RSA"
                            + ("RSASSA-PSS".equalsIgnoreCase(algorithm)
                                    ? "; an RSASSA-PSS key is for signatures only (RFC 4055 \u00a71.2)"
                                    : ""),
                    null);
        }
        if (!"RSA".equalsIgnoreCase(privateKey.getAlgorithm())) {
            throw invalid("the private key is " + privateKey.getAlgorithm() + ", not RSA", null);
        }
        if (modulusDiffers(key)) {
            throw invalid("the private key does not belong to the certificate"
                    + " (a different RSA modulus; check the keystore alias)", null);
        }
        trialRoundTrip(key);
    }

    /**
     * Wraps a fresh random key to the certificate and unwraps it with the private key; the result must
     * equal the original.
     */
    private void trialRoundTrip(PublicKey key) throws As2Exception {
        SecureRandom random = new SecureRandom();
        byte[] kek = new byte[TRIAL_KEY_BYTES];
        random.nextBytes(kek);
        byte[] back = null;
        try {
            try {
                KeyTransportAlg trial = FipsProfile.on() ? KeyTransportAlg.RSA_OAEP : KeyTransportAlg.RSA_PKCS1;
                DigestAlg trialHash = (trial == KeyTransportAlg.RSA_OAEP) ? DigestAlg.SHA256 : null;
                byte[] wrapped = KeyTransport.wrap(trial, key, kek, trialHash, trialHash, random);
                back = KeyTransport.unwrap(trial, privateKey, wrapped, trialHash, trialHash, kek.length, random);
            } catch (As2Exception e) {
                throw invalid("the private key cannot be used for RSA key transport (" + e.getMessage() + ")", e);
            }
            if (!Bytes.constantTimeEquals(kek, back)) {
                throw invalid("the private key does not decrypt what is encrypted to the certificate (it does not"
                        + " belong to it; check the keystore alias)", null);
            }
        } finally {
            Arrays.fill(kek, (byte) 0);
            if (back != null) Arrays.fill(back, (byte) 0);
        }
    }

    private As2Exception invalid(String problem, java.lang.Throwable cause) {
        String message = "decryption key for " + certificate.getSubjectX500Principal()
                + " (" + CertRef.issuerSerial(certificate) + ") is unusable: " + problem;
        return cause == null
                ? new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, message)
                : new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, message, cause);
    }

    /**
     * Compares the public modulus against the private modulus when both keys expose one. A private key
     * that does not (for example one held in an HSM) is left to the trial round trip.
     */
    private boolean modulusDiffers(PublicKey key) {
        if (privateKey instanceof RSAKey priv && key instanceof RSAKey pub) {
            try {
                return priv.getModulus() != null && !priv.getModulus().equals(pub.getModulus());
            } catch (RuntimeException e) {
                // An unreadable modulus is left to the trial round trip, which reports it as an As2Exception.
                return false;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "DecryptionKey[" + certificate.getSubjectX500Principal()
                + ", serial " + certificate.getSerialNumber().toString(16) + "]";
    }
}
