package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.SignatureAlg;
import com.branevik.as2core.util.Bytes;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.EdECKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Low-level signing and signature verification helpers for signed-data.
 *
 * <p>PKCS#1 v1.5 signatures are checked by hand: the signature is decrypted with the public key and
 * the recovered block is compared exactly against the DER DigestInfo for the expected digest.
 */
final class Signatures {

    /**
     * Outcome of checking a PKCS#1 v1.5 signature against an expected digest: valid, a well-formed
     * DigestInfo for a different digest value, or invalid.
     */
    enum Pkcs1Result {
        VALID, WRONG_DIGEST, INVALID
    }

    private Signatures() {
    }

    /** Whether the key's algorithm can be used with the signature scheme. */
    static boolean keyFits(SignatureAlg scheme, Key key) {
        String alg = key.getAlgorithm();
        return switch (scheme) {
            case RSA_PKCS1 -> "RSA".equalsIgnoreCase(alg);
            case RSA_PSS -> "RSA".equalsIgnoreCase(alg) || "RSASSA-PSS".equalsIgnoreCase(alg);
            case ECDSA -> "EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg);
            case ED25519 -> isEd25519(key);
        };
    }

    private static boolean isEd25519(Key key) {
        if ("Ed25519".equalsIgnoreCase(key.getAlgorithm())) {
            return true;
        }
        return key instanceof EdECKey ed
                && "Ed25519".equalsIgnoreCase(ed.getParams().getName());
    }

    static PSSParameterSpec pssSpec(DigestAlg hash, DigestAlg mgf1Hash, int saltLength) {
        return new PSSParameterSpec(hash.jcaName(), "MGF1", new MGF1ParameterSpec(mgf1Hash.jcaName()), saltLength, 1);
    }

    static byte[] sign(PrivateKey key, SignatureAlg scheme, DigestAlg digest, PSSParameterSpec pss, byte[] data)
            throws As2Exception {
        String name = scheme.jcaName(digest);
        try {
            Signature s = Signature.getInstance(name);
            if (pss != null) {
                s.setParameter(pss);
            }
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                    "signing with " + name + " failed: " + e.getClass().getSimpleName(), e);
        }
    }

    static boolean verify(PublicKey key, SignatureAlg scheme, DigestAlg digest, PSSParameterSpec pss, byte[] data,
                          byte[] sig) throws As2Exception {
        if (scheme == SignatureAlg.RSA_PKCS1) {
            // PKCS#1 v1.5 goes through the manual DigestInfo comparison.
            byte[] d = digest.newDigest().digest(data);
            return verifyPkcs1Digest(key, digest, d, sig) == Pkcs1Result.VALID;
        }
        Signature s = verifier(key, scheme, digest, pss);
        if (s == null) {
            return false;
        }
        try {
            s.update(data);
            return s.verify(sig);
        } catch (SignatureException | RuntimeException e) {
            return false;
        }
    }

    /**
     * A ready verifier, or {@code null} when the key or the parameters are rejected. Throws when
     * this JVM does not provide the algorithm.
     */
    static Signature verifier(PublicKey key, SignatureAlg scheme, DigestAlg digest, PSSParameterSpec pss)
            throws As2Exception {
        String name = scheme.jcaName(digest);
        Signature s;
        try {
            s = Signature.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new As2Exception(Failure.AUTHENTICATION_FAILED, name + " is not available in this JVM", e);
        }
        try {
            if (pss != null) {
                s.setParameter(pss);
            }
            s.initVerify(key);
            return s;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException
                | RuntimeException e) {
            return null;
        }
    }

    /**
     * Decrypts the signature by hand and compares the recovered block against the DER DigestInfo
     * encodings (with NULL and with absent parameters), in constant time.
     */
    static Pkcs1Result verifyPkcs1Digest(PublicKey key, DigestAlg digest, byte[] digestValue, byte[] sig)
            throws As2Exception {
        byte[] withNull = digestInfo(digest, digestValue, true);
        byte[] absent = digestInfo(digest, digestValue, false);

        byte[] recovered;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            recovered = c.doFinal(sig);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            return Pkcs1Result.INVALID;
        } catch (GeneralSecurityException | RuntimeException e) {
            // No RSA cipher can decrypt with this key; fall back to NONEwithRSA over both
            // DigestInfo encodings.
            return !noneWithRsa(key, sig, withNull) && !noneWithRsa(key, sig, absent)
                    ? Pkcs1Result.INVALID
                    : Pkcs1Result.VALID;
        }

        // Both comparisons always run, so timing does not reveal which encoding matched.
        boolean matchesWithNull = Bytes.constantTimeEquals(recovered, withNull);
        boolean matchesAbsent = Bytes.constantTimeEquals(recovered, absent);
        if (matchesWithNull | matchesAbsent) {
            return Pkcs1Result.VALID;
        }

        // The signature carries a well-formed DigestInfo for this digest algorithm, but for a
        // different digest value.
        return isCanonicalDigestInfo(recovered, digest)
                ? Pkcs1Result.WRONG_DIGEST
                : Pkcs1Result.INVALID;
    }

    /**
     * Whether the signature decrypts under the key to a canonical DigestInfo for the digest
     * algorithm. Returns true when the check cannot be performed at all.
     */
    static boolean pkcs1MayVerify(PublicKey key, DigestAlg digest, byte[] sig) {
        byte[] recovered;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            recovered = c.doFinal(sig);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            return false;
        } catch (GeneralSecurityException | RuntimeException e) {
            // No cipher to read the padding with, so the signature may still verify.
            return true;
        }
        return isCanonicalDigestInfo(recovered, digest);
    }

    private static boolean noneWithRsa(PublicKey key, byte[] sig, byte[] digestInfo) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(key);
            s.update(digestInfo);
            return s.verify(sig);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the recovered block is exactly a DER DigestInfo for the digest algorithm, with NULL or
     * absent parameters and a digest of the right length. Anything that does not parse is rejected.
     */
    private static boolean isCanonicalDigestInfo(byte[] recovered, DigestAlg digest) {
        try {
            Asn1Node n = Asn1Node.parse(recovered, Limits.defaults());
            // SEQUENCE
            if (!n.is(48) || n.childCount() != 2) {
                return false;
            }
            Asn1Node value = n.child(1);
            // OCTET STRING
            if (!value.is(4)
                    || value.contentLength() != digest.length()) {
                return false;
            }
            byte[] v = value.content();
            return Bytes.constantTimeEquals(recovered, digestInfo(digest, v, true))
                    || Bytes.constantTimeEquals(recovered, digestInfo(digest, v, false));
        } catch (As2Exception e) {
            return false;
        }
    }

    static byte[] digestInfo(DigestAlg digest, byte[] value, boolean nullParams) {
        return Der.sequence(
                Der.algorithmIdentifier(digest.oid(), nullParams ? Der.nullValue() : null),
                Der.octetString(value));
    }

    /** Verifies an ECDSA signature over an already computed digest. */
    static boolean verifyEcdsaDigest(PublicKey key, byte[] digestValue, byte[] sig) throws As2Exception {
        Signature s;
        try {
            s = Signature.getInstance("NONEwithECDSA");
        } catch (NoSuchAlgorithmException e) {
            throw new As2Exception(Failure.AUTHENTICATION_FAILED, "NONEwithECDSA is not available in this JVM", e);
        }
        try {
            s.initVerify(key);
            s.update(digestValue);
            return s.verify(sig);
        } catch (InvalidKeyException | SignatureException | RuntimeException e) {
            return false;
        }
    }
}
