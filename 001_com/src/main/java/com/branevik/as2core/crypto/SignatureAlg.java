/*
 * Translates between signature schemes, digests, algorithm identifiers and JDK Signature names, in
 * both directions. oid and jcaName go from a scheme and digest pair to an identifier or a JDK
 * name. resolve goes the other way: it takes an identifier read off the wire and searches the
 * pairs that oid can produce. defaultFor picks a scheme from a key's algorithm name, and strength
 * rates a pair. The only shared state is the static identifier constants, which never change.
 */
package com.branevik.as2core.crypto;

import com.branevik.as2core.asn1.Oid;

import java.security.Key;

/** The signature scheme. Always paired with a {@link DigestAlg} to form an algorithm. */
public enum SignatureAlg {
    /**
     * RSA with PKCS#1 v1.5 padding. PKCS#1 v1.5 signatures carry the hash algorithm in the
     * signed data, so the digest is part of the signature algorithm's identifier.
     */
    RSA_PKCS1,
    /** RSA with PSS padding. One identifier serves every digest. */
    RSA_PSS,
    /** ECDSA; the digest is part of the signature algorithm's identifier. */
    ECDSA,
    /** Ed25519, with its fixed SHA-512 hash. */
    ED25519;
    /**
     * resolve compares against these constants with equals. RSA_ENCRYPTION and EC_PUBLIC_KEY name
     * key types, not signature algorithms, so resolve needs the signer's digest for them.
     */
    public static final Oid RSA_ENCRYPTION = Oid.of("1.2.840.113549.1.1.1");
    public static final Oid MD5_WITH_RSA = Oid.of("1.2.840.113549.1.1.4");
    public static final Oid SHA1_WITH_RSA = Oid.of("1.2.840.113549.1.1.5");
    public static final Oid SHA256_WITH_RSA = Oid.of("1.2.840.113549.1.1.11");
    public static final Oid SHA384_WITH_RSA = Oid.of("1.2.840.113549.1.1.12");
    public static final Oid SHA512_WITH_RSA = Oid.of("1.2.840.113549.1.1.13");
    public static final Oid SHA224_WITH_RSA = Oid.of("1.2.840.113549.1.1.14");
    public static final Oid RSASSA_PSS = Oid.of("1.2.840.113549.1.1.10");
    public static final Oid MGF1 = Oid.of("1.2.840.113549.1.1.8");
    public static final Oid SHA3_256_WITH_RSA = Oid.of("2.16.840.1.101.3.4.3.14");
    public static final Oid SHA3_384_WITH_RSA = Oid.of("2.16.840.1.101.3.4.3.15");
    public static final Oid SHA3_512_WITH_RSA = Oid.of("2.16.840.1.101.3.4.3.16");
    public static final Oid EC_PUBLIC_KEY = Oid.of("1.2.840.10045.2.1");
    public static final Oid ECDSA_SHA1 = Oid.of("1.2.840.10045.4.1");
    public static final Oid ECDSA_SHA224 = Oid.of("1.2.840.10045.4.3.1");
    public static final Oid ECDSA_SHA256 = Oid.of("1.2.840.10045.4.3.2");
    public static final Oid ECDSA_SHA384 = Oid.of("1.2.840.10045.4.3.3");
    public static final Oid ECDSA_SHA512 = Oid.of("1.2.840.10045.4.3.4");
    public static final Oid ECDSA_SHA3_256 = Oid.of("2.16.840.1.101.3.4.3.10");
    public static final Oid ECDSA_SHA3_384 = Oid.of("2.16.840.1.101.3.4.3.11");
    public static final Oid ECDSA_SHA3_512 = Oid.of("2.16.840.1.101.3.4.3.12");
    public static final Oid ED25519_OID = Oid.of("1.3.101.112");

    /** A signature scheme plus the digest used to verify. */
    public record Resolved(SignatureAlg scheme, DigestAlg digest) {}

    /**
     * Resolve an algorithm identifier read from the wire to a signature scheme plus a
     * verification digest. {@code signerDigest} is the signer's digestAlgorithm, used whenever
     * the identifier does not carry one (bare RSA/EC key identifiers and RSASSA-PSS). Returns
     * {@code null} when the identifier is not a signature algorithm, or when a bare RSA/EC key
     * identifier comes without a signer digest.
     */
    public static Resolved resolve(Oid sigOid, DigestAlg signerDigest) {
        // A bare key identifier says nothing about the hash, so the result rests entirely on
        // signerDigest.
        if (sigOid.equals(RSA_ENCRYPTION)) return signerDigest == null ? null : new Resolved(RSA_PKCS1, signerDigest);
        if (sigOid.equals(EC_PUBLIC_KEY)) return signerDigest == null ? null : new Resolved(ECDSA, signerDigest);
        // No PSS parameters are read here. The digest is taken from signerDigest and passed
        // through unchanged, even when it is null.
        if (sigOid.equals(RSASSA_PSS)) return new Resolved(RSA_PSS, signerDigest);
        if (sigOid.equals(ED25519_OID)) return new Resolved(ED25519, DigestAlg.SHA512); // fixed hash
        // Fallback: reverse-search the identifiers oid produces for the two digest-specific
        // schemes; PSS and Ed25519 identifiers were already matched above. Example: ECDSA_SHA256
        // matches no RSA_PKCS1 pair. It then skips ECDSA with MD5 through the caught exception and
        // is returned as (ECDSA, SHA256).
        for (var s : new SignatureAlg[]{RSA_PKCS1, ECDSA})
            for (var d : DigestAlg.values()) {
                Oid oid;
                try {
                    oid = s.oid(d);
                } catch (IllegalArgumentException e) {
                    continue; // digest/scheme pairing that has no OID
                }
                if (oid.equals(sigOid)) return new Resolved(s, d);
            }
        return null;
    }

    /**
     * The default scheme for a signing key, by algorithm: RSA keys sign with PKCS#1 v1.5 by
     * default. Fails for key algorithms without a scheme.
     */
    public static SignatureAlg defaultFor(Key key) {
        var alg = key.getAlgorithm();
        // Names are compared case-insensitively against Key.getAlgorithm(). A key reporting "RSA"
        // gets PKCS#1 v1.5, and only a key reporting "RSASSA-PSS" gets PSS.
        if ("RSA".equalsIgnoreCase(alg)) return RSA_PKCS1;
        if ("RSASSA-PSS".equalsIgnoreCase(alg)) return RSA_PSS;
        if ("EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg)) return ECDSA;
        if ("Ed25519".equalsIgnoreCase(alg) || "EdDSA".equalsIgnoreCase(alg)) return ED25519;
        // Any other name, for example "DSA", throws here; this method never returns null.
        throw new IllegalArgumentException("no signature scheme for " + alg + " keys");
    }

    /** The signature algorithm identifier for this scheme and digest. */
    public Oid oid(DigestAlg digest) {
        // Both inner switches list every DigestAlg constant without a default. A new digest
        // constant will therefore not compile until each switch gets a case for it.
        return switch (this) {
            case RSA_PKCS1 -> switch (digest) {
                case MD5 -> MD5_WITH_RSA;
                case SHA1 -> SHA1_WITH_RSA;
                case SHA224 -> SHA224_WITH_RSA;
                case SHA256 -> SHA256_WITH_RSA;
                case SHA384 -> SHA384_WITH_RSA;
                case SHA512 -> SHA512_WITH_RSA;
                case SHA3_256 -> SHA3_256_WITH_RSA;
                case SHA3_384 -> SHA3_384_WITH_RSA;
                case SHA3_512 -> SHA3_512_WITH_RSA;
            };
            case RSA_PSS -> RSASSA_PSS; // the same identifier for every digest
            case ECDSA -> switch (digest) {
                case SHA1 -> ECDSA_SHA1;
                case SHA224 -> ECDSA_SHA224;
                case SHA256 -> ECDSA_SHA256;
                case SHA384 -> ECDSA_SHA384;
                case SHA512 -> ECDSA_SHA512;
                case SHA3_256 -> ECDSA_SHA3_256;
                case SHA3_384 -> ECDSA_SHA3_384;
                case SHA3_512 -> ECDSA_SHA3_512;
                // resolve catches this exception and skips the (ECDSA, MD5) pair in its search.
                case MD5 -> throw new IllegalArgumentException(this + " has no OID with " + digest);
            };
            case ED25519 -> ED25519_OID; // fixed hash
        };
    }

    /** The JDK signature algorithm name for signing or verifying with this scheme/digest pair. */
    public String jcaName(DigestAlg digest) {
        return switch (this) {
            // Example: RSA_PKCS1 with SHA3_256 gives "SHA3-256withRSA", and ECDSA with SHA256
            // gives "SHA256withECDSA".
            case RSA_PKCS1 -> jcaDigest(digest) + "withRSA";
            // The digest argument is ignored here and for ED25519; both return fixed names.
            case RSA_PSS -> "RSASSA-PSS";
            case ECDSA -> jcaDigest(digest) + "withECDSA";
            case ED25519 -> "Ed25519";
        };
    }

    private static String jcaDigest(DigestAlg digest) {
        // SHA-2 names drop the hyphen and SHA-3 names keep it, which matches the JDK's combined
        // Signature names such as "SHA256withRSA" and "SHA3-256withRSA".
        return switch (digest) {
            case MD5 -> "MD5";
            case SHA1 -> "SHA1";
            case SHA224 -> "SHA224";
            case SHA256 -> "SHA256";
            case SHA384 -> "SHA384";
            case SHA512 -> "SHA512";
            case SHA3_256 -> "SHA3-256";
            case SHA3_384 -> "SHA3-384";
            case SHA3_512 -> "SHA3-512";
        };
    }

    /** Strength of the {@code (scheme, digest)} pair: Ed25519 is modern; RSA/ECDSA follow the digest. */
    public Strength strength(DigestAlg digest) {
        // The digest argument is ignored for Ed25519. For every other scheme the rating is
        // DigestAlg.strength() of the digest, so RSA_PSS with SHA1 rates the same as SHA1 alone.
        if (this == ED25519) return Strength.MODERN;
        return digest.strength();
    }
}
