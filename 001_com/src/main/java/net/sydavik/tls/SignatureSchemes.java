/*
 * Maps TLS signature-scheme numbers to configured JDK Signature objects and uses them to sign and
 * verify CertificateVerify input. forCertificateVerify is the single switch that both sign and
 * verify call, so every scheme rule lives there. forKey picks the scheme a locally configured key
 * signs with, and supported lists the schemes offered to the peer. Unknown and PKCS#1 schemes
 * become a CRYPTO_ERROR carrying illegal_parameter, a JDK failure while signing becomes
 * INTERNAL_ERROR, and a JDK failure while verifying becomes false.
 */
package net.sydavik.tls;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import net.sydavik.QuicException;
import net.sydavik.TransportError;

/**
 * Mapping TLS signature schemes to the JDK's {@link Signature} objects for
 * {@code CertificateVerify} (RFC 8446 section 4.4.3).
 *
 * <p>The schemes this implementation handles are listed by {@link #supported()}; this class is
 * the one place that turns a scheme number into something that can sign or verify.</p>
 */
public final class SignatureSchemes {

    private SignatureSchemes() {
    }

    /**
     * The JDK {@link Signature} for a given TLS signature scheme.
     *
     * <p>The RSA schemes accepted here are all RSASSA-PSS; PKCS#1 v1.5 is forbidden for
     * {@code CertificateVerify} (section 4.4.3).</p>
     */
    public static Signature forCertificateVerify(final int scheme) throws QuicException {
        try {
            return switch (scheme) {
                case TlsConstants.SIG_ED25519 -> Signature.getInstance("Ed25519");
                case TlsConstants.SIG_ECDSA_SECP256R1_SHA256 -> Signature.getInstance("SHA256withECDSA");
                case TlsConstants.SIG_ECDSA_SECP384R1_SHA384 -> Signature.getInstance("SHA384withECDSA");
                case TlsConstants.SIG_ECDSA_SECP521R1_SHA512 -> Signature.getInstance("SHA512withECDSA");

                // The rsae and pss variants differ only in the certificate's key type, not in how
                // the signature is computed, so both SHA-256 codes build the same object.
                case TlsConstants.SIG_RSA_PSS_RSAE_SHA256,
                        TlsConstants.SIG_RSA_PSS_PSS_SHA256 -> pss("SHA-256", 32);
                case TlsConstants.SIG_RSA_PSS_RSAE_SHA384 -> pss("SHA-384", 48);
                case TlsConstants.SIG_RSA_PSS_RSAE_SHA512 -> pss("SHA-512", 64);

                // These arms throw instead of returning, so neither signing nor verifying ever
                // runs with PKCS#1 v1.5.
                case TlsConstants.SIG_RSA_PKCS1_SHA256, TlsConstants.SIG_RSA_PKCS1_SHA384,
                        TlsConstants.SIG_RSA_PKCS1_SHA512 ->
                    throw alert("rsa_pkcs1 signature schemes are forbidden in CertificateVerify");

                default -> throw alert("unsupported signature scheme "
                        + String.format("0x%04x", scheme));
            };
        } catch (final GeneralSecurityException e) {
            // Reached when the provider lacks the algorithm or rejects the PSS parameters; the
            // scheme is shown as four hex digits, for example 0x0804.
            throw alert("no provider for signature scheme "
                    + String.format("0x%04x", scheme) + ": " + e.getMessage());
        }
    }

    /**
     * The salt length equals the hash output size (32, 48 or 64 bytes), and MGF1 uses the same
     * hash as the digest. The parameters are set here, before any initSign or initVerify, so
     * callers receive an object ready to initialise.
     */
    private static Signature pss(final String hash, final int saltLength) throws GeneralSecurityException {
        final Signature signature = Signature.getInstance("RSASSA-PSS");
        signature.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash),
                saltLength, PSSParameterSpec.TRAILER_FIELD_BC));
        return signature;
    }

    /** Signs {@code input} as a TLS CertificateVerify message. */
    public static byte[] sign(final int scheme, final PrivateKey key, final byte[] input) throws QuicException {
        // A fresh Signature is built on each call, so no signing state is shared between
        // handshakes.
        try {
            final Signature signature = forCertificateVerify(scheme);
            signature.initSign(key);
            signature.update(input);
            return signature.sign();
        } catch (final GeneralSecurityException e) {
            throw new QuicException(TransportError.INTERNAL_ERROR, "cannot sign CertificateVerify", e);
        }
    }

    /** Verifies a CertificateVerify signature. */
    public static boolean verify(final int scheme, final PublicKey key, final byte[] input,
            final byte[] signatureBytes) throws QuicException {
        // A wrong key type, malformed signature bytes or any other GeneralSecurityException gives
        // false, exactly like a signature that does not match.
        try {
            final Signature signature = forCertificateVerify(scheme);
            signature.initVerify(key);
            signature.update(input);
            return signature.verify(signatureBytes);
        } catch (final GeneralSecurityException e) {
            return false;
        }
    }

    /** The signature schemes this implementation signs and verifies with. */
    public static int[] supported() {
        // A new array is built on each call, so a caller may change its copy without affecting
        // later calls.
        return new int[]{
                TlsConstants.SIG_ECDSA_SECP256R1_SHA256,
                TlsConstants.SIG_RSA_PSS_RSAE_SHA256,
                TlsConstants.SIG_RSA_PSS_RSAE_SHA384,
                TlsConstants.SIG_RSA_PSS_RSAE_SHA512,
                TlsConstants.SIG_ED25519,
                TlsConstants.SIG_ECDSA_SECP384R1_SHA384};
    }

    /** The signature scheme a configured private key signs with. */
    public static int forKey(final PrivateKey key) {
        // Every RSA or RSASSA-PSS key gets the SHA-256 rsae PSS scheme whatever its size. Any
        // algorithm not listed throws IllegalArgumentException rather than a QuicException.
        return switch (key.getAlgorithm()) {
            case "EC" -> ecScheme(key);
            case "Ed25519", "EdDSA" -> TlsConstants.SIG_ED25519;
            case "RSA", "RSASSA-PSS" -> TlsConstants.SIG_RSA_PSS_RSAE_SHA256;
            default -> throw new IllegalArgumentException(
                    "no TLS 1.3 signature scheme for a " + key.getAlgorithm() + " key");
        };
    }

    /**
     * Chooses by the field size of the key's curve: 384 bits gives the P-384 scheme, 521 gives
     * P-521. Any other size, or an EC key that is not an ECPrivateKey, falls back to P-256.
     */
    private static int ecScheme(final PrivateKey key) {
        if (key instanceof ECPrivateKey) {
            final int bits = ((ECPrivateKey) key).getParams().getCurve().getField().getFieldSize();
            if (bits == 384) {
                return TlsConstants.SIG_ECDSA_SECP384R1_SHA384;
            }
            if (bits == 521) {
                return TlsConstants.SIG_ECDSA_SECP521R1_SHA512;
            }
        }
        return TlsConstants.SIG_ECDSA_SECP256R1_SHA256;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw alert(...) and switch
     * arms still yield a value; the error code wraps the illegal_parameter alert through
     * cryptoError.
     */
    private static QuicException alert(final String message) {
        return new QuicException(TransportError.cryptoError(TlsConstants.ALERT_ILLEGAL_PARAMETER), 0L,
                message, null);
    }
}
