package com.branevik.utils.jose;

import com.branevik.utils.fips.Fips;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The JSON Web Signature algorithms (RFC 7518 section 3), with the one rule that
 * matters most baked in: {@code none} is not a member, so an unsigned JWS never
 * matches any algorithm.
 */
public enum JwsAlgorithm {
    HS256(Family.HMAC, "HmacSHA256", null, 32, null),
    HS384(Family.HMAC, "HmacSHA384", null, 48, null),
    HS512(Family.HMAC, "HmacSHA512", null, 64, null),
    RS256(Family.RSA, "SHA256withRSA", null, 32, null),
    RS384(Family.RSA, "SHA384withRSA", null, 48, null),
    RS512(Family.RSA, "SHA512withRSA", null, 64, null),
    PS256(Family.RSA_PSS, "RSASSA-PSS", "SHA-256", 32, null),
    PS384(Family.RSA_PSS, "RSASSA-PSS", "SHA-384", 48, null),
    PS512(Family.RSA_PSS, "RSASSA-PSS", "SHA-512", 64, null),
    ES256(Family.EC, "SHA256withECDSA", null, 32, EcCurve.P256),
    ES384(Family.EC, "SHA384withECDSA", null, 48, EcCurve.P384),
    ES512(Family.EC, "SHA512withECDSA", null, 64, EcCurve.P521),
    EdDSA(Family.EDDSA, "EdDSA", null, 0, null);

    /** RSA keys below this size are refused. */
    public static final int MIN_RSA_KEY_BITS = 2048;

    public enum Family {
        HMAC, RSA, RSA_PSS, EC, EDDSA;

        /** The JWK "kty" this family uses (RFC 7517 section 4.1). */
        public String keyType() {
            switch (this) {
                case HMAC: return "oct";
                case EC: return "EC";
                case EDDSA: return "OKP";
                default: return "RSA";
            }
        }
    }

    public final Family family;
    private final String jcaName;
    private final String pssHash;
    /** Output (or minimum key) bytes, handy for callers sizing their own keys. */
    public final int hashLength;
    /** The curve a key must be on, for the ECDSA algorithms only. */
    public final EcCurve curve;

    JwsAlgorithm(Family family, String jcaName, String pssHash, int hashLength, EcCurve curve) {
        this.family = family;
        this.jcaName = jcaName;
        this.pssHash = pssHash;
        this.hashLength = hashLength;
        this.curve = curve;
    }

    /** The algorithm named by a JOSE "alg" value, or null for absent/unknown ({@code none} too). */
    public static JwsAlgorithm forName(String name) {
        if (name == null) return null;
        for (JwsAlgorithm alg : values()) if (alg.name().equals(name)) return alg;
        return null;
    }

    public boolean isSymmetric() { return family == Family.HMAC; }

    /** Sign {@code input} with a matching private or secret key. */
    public byte[] sign(Key key, byte[] input) throws JoseException {
        checkKey(key, true);
        try {
            if (family == Family.HMAC) {
                Mac mac = Mac.getInstance(jcaName);
                mac.init(key);
                return mac.doFinal(input);
            }
            Signature sig = signature();
            sig.initSign((PrivateKey) key);
            sig.update(input);
            byte[] out = sig.sign();
            // JCA ECDSA emits ASN.1 DER; JWS wants the raw R||S concatenation.
            if (family == Family.EC) out = EcdsaSignatures.derToConcat(out, curve.coordinateLength);
            return out;
        } catch (GeneralSecurityException e) {
            throw new JoseException(name() + " signing failed: " + e.getMessage(), e);
        }
    }

    /** Verify {@code signature} over {@code input} with the matching key; false on any failure. */
    public boolean verify(Key key, byte[] input, byte[] signature) throws JoseException {
        checkKey(key, false);
        if (signature == null) return false;
        try {
            if (family == Family.HMAC) {
                Mac mac = Mac.getInstance(jcaName);
                mac.init(key);
                return MessageDigest.isEqual(mac.doFinal(input), signature);
            }
            byte[] sig = signature;
            if (family == Family.EC) {
                if (sig.length != 2 * curve.coordinateLength) return false;
                sig = EcdsaSignatures.concatToDer(sig);
            }
            Signature s = signature();
            s.initVerify((PublicKey) key);
            s.update(input);
            return s.verify(sig);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private Signature signature() throws GeneralSecurityException {
        Signature sig = Signature.getInstance(jcaName);
        if (family == Family.RSA_PSS) {
            // RFC 7518 section 3.5: MGF1 with the same hash, salt length = hash length.
            sig.setParameter(new PSSParameterSpec(pssHash, "MGF1", new MGF1ParameterSpec(pssHash),
                hashLength, PSSParameterSpec.TRAILER_FIELD_BC));
        }
        return sig;
    }

    /** Reject keys that do not fit the algorithm before the JCA gets a chance to be vague. */
    public void checkKey(Key key, boolean signing) throws JoseException {
        if (key == null) throw new JoseException(name() + " needs a key");
        switch (family) {
            case HMAC: {
                if (!(key instanceof SecretKey)) {
                    throw new JoseException(name() + " needs a secret key, not " + key.getAlgorithm());
                }
                // FIPS refuses very short HMAC keys before the JOSE size floor
                // (hashLength) applies.
                byte[] material = key.getEncoded();
                if (material != null && material.length < 14) {
                    Fips.refuse("oidc.hs");
                }
                if (material != null && material.length < hashLength) {
                    throw new JoseException(name() + " needs a key of at least " + hashLength + " bytes");
                }
                break;
            }
            case RSA:
            case RSA_PSS: {
                if (signing ? !(key instanceof PrivateKey) : !(key instanceof PublicKey)) {
                    throw new JoseException(name() + " needs an RSA " + (signing ? "private" : "public") + " key");
                }
                if (!(key instanceof RSAKey)) {
                    throw new JoseException(name() + " needs an RSA key, not " + key.getAlgorithm());
                }
                int bits = ((RSAKey) key).getModulus().bitLength();
                if (bits < MIN_RSA_KEY_BITS) {
                    throw new JoseException(name() + " needs an RSA key of at least " + MIN_RSA_KEY_BITS
                        + " bits, this one has " + bits);
                }
                break;
            }
            case EC: {
                if (signing ? !(key instanceof PrivateKey) : !(key instanceof PublicKey)) {
                    throw new JoseException(name() + " needs an EC " + (signing ? "private" : "public") + " key");
                }
                if (!(key instanceof ECKey)) {
                    throw new JoseException(name() + " needs an EC key, not " + key.getAlgorithm());
                }
                if (EcCurve.of((ECKey) key) != curve) {
                    throw new JoseException(name() + " needs a key on " + curve.jwkName);
                }
                break;
            }
            case EDDSA: {
                if (signing ? !(key instanceof PrivateKey) : !(key instanceof PublicKey)) {
                    throw new JoseException(name() + " needs an EdDSA " + (signing ? "private" : "public") + " key");
                }
                String alg = key.getAlgorithm();
                if (!(alg.equals("EdDSA") || alg.equals("Ed25519") || alg.equals("Ed448"))) {
                    throw new JoseException(name() + " needs an Ed25519 or Ed448 key, not " + alg);
                }
                break;
            }
        }
    }

    /** The algorithm that fits a key: the one a caller picks when the header omits "alg". */
    public static JwsAlgorithm defaultFor(Key key) throws JoseException {
        if (key instanceof RSAKey) return RS256;
        if (key instanceof ECKey) {
            EcCurve curve = EcCurve.of((ECKey) key);
            if (curve == EcCurve.P256) return ES256;
            if (curve == EcCurve.P384) return ES384;
            if (curve == EcCurve.P521) return ES512;
            throw new JoseException("EC key is not on P-256, P-384 or P-521");
        }
        if (key instanceof SecretKey) {
            byte[] material = key.getEncoded();
            return (material == null ? 32 : material.length) >= 64 ? HS512
                 : (material == null ? 32 : material.length) >= 48 ? HS384 : HS256;
        }
        String alg = key == null ? "null" : key.getAlgorithm();
        if (alg.equals("EdDSA") || alg.equals("Ed25519") || alg.equals("Ed448")) return EdDSA;
        throw new JoseException("no JWS algorithm for a " + alg + " key");
    }
}
