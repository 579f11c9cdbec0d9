/*
 * Resolves a signature algorithm name into a DER AlgorithmIdentifier and into a
 * java.security.Signature that signs or verifies under that identifier. Both public methods go
 * through the same lookup, which normalizes the name and builds one Alg entry, so the encoded
 * identifier and the JDK engine always come from the same case. For RSASSA-PSS the digest named in
 * the algorithm fixes the message hash, the MGF1 hash and the salt length in both outputs. This
 * keeps the encoded parameters and the engine's PSSParameterSpec in agreement.
 */
package com.branevik.utils.pki;

import com.branevik.utils.asn1.Der;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.EdECKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Locale;

/**
 * Maps signature algorithm names to a DER AlgorithmIdentifier and to a configured
 * java.security.Signature.
 *
 * Names are either canonical certificate-builder style ("SHA256WithRSAEncryption", "Ed25519") or the
 * JDK "SHA256withRSA" style. RSA-PSS carries parameters derived from the digest in the name, and for
 * "EdDSA" the actual Ed25519/Ed448 follows the key.
 */
public final class SignatureAlgorithms {

    private SignatureAlgorithms() {
    }

    /**
     * One table entry, built fresh on each lookup; nullParams is set only for the plain RSA names
     * and pssHash only for the AndMGF1 names.
     */
    private static final class Alg {
        final String oid;
        // the default algorithm identifier carries a parameters field of NULL
        final boolean nullParams;
        // JDK signature algorithm, except RSASSA-PSS which needs RSASSA-PSS plus PSSParameterSpec
        final String jdkName;
        // digest of a RSASSA-PSS algorithm, null otherwise
        final String pssHash;

        Alg(String oid, boolean nullParams, String jdkName, String pssHash) {
            this.oid = oid;
            this.nullParams = nullParams;
            this.jdkName = jdkName;
            this.pssHash = pssHash;
        }
    }

    /**
     * Upper-cases with the root locale, drops every hyphen and underscore and strips one trailing
     * ENCRYPTION. So "SHA256WithRSAEncryption" and "SHA256withRSA" both become SHA256WITHRSA, and
     * "SHA3-256withECDSA" becomes SHA3256WITHECDSA. The key is read only for EdDSA.
     */
    private static Alg lookup(String name, Key key) throws PkiException {
        String n = name.toUpperCase(java.util.Locale.ROOT).replace("-", "").replace("_", "");
        if (n.endsWith("ENCRYPTION")) {
            n = n.substring(0, n.length() - "ENCRYPTION".length());
        }
        switch (n) {
            case "MD5WITHRSA":
                return new Alg("1.2.840.113549.1.1.4", true, "MD5withRSA", null);
            case "SHA1WITHRSA":
                return new Alg("1.2.840.113549.1.1.5", true, "SHA1withRSA", null);
            case "SHA224WITHRSA":
                return new Alg("1.2.840.113549.1.1.14", true, "SHA224withRSA", null);
            case "SHA256WITHRSA":
                return new Alg("1.2.840.113549.1.1.11", true, "SHA256withRSA", null);
            case "SHA384WITHRSA":
                return new Alg("1.2.840.113549.1.1.12", true, "SHA384withRSA", null);
            case "SHA512WITHRSA":
                return new Alg("1.2.840.113549.1.1.13", true, "SHA512withRSA", null);
            case "SHA3224WITHRSA":
                return new Alg("2.16.840.1.101.3.4.3.13", true, "SHA3-224withRSA", null);
            case "SHA3256WITHRSA":
                return new Alg("2.16.840.1.101.3.4.3.14", true, "SHA3-256withRSA", null);
            case "SHA3384WITHRSA":
                return new Alg("2.16.840.1.101.3.4.3.15", true, "SHA3-384withRSA", null);
            case "SHA3512WITHRSA":
                return new Alg("2.16.840.1.101.3.4.3.16", true, "SHA3-512withRSA", null);
            // All five AndMGF1 names share one OID; the digest survives only in pssHash, which
            // identifier and signature turn into parameters.
            case "SHA1WITHRSAANDMGF1":
                return new Alg("1.2.840.113549.1.1.10", false, "RSASSA-PSS", "SHA-1");
            case "SHA224WITHRSAANDMGF1":
                return new Alg("1.2.840.113549.1.1.10", false, "RSASSA-PSS", "SHA-224");
            case "SHA256WITHRSAANDMGF1":
                return new Alg("1.2.840.113549.1.1.10", false, "RSASSA-PSS", "SHA-256");
            case "SHA384WITHRSAANDMGF1":
                return new Alg("1.2.840.113549.1.1.10", false, "RSASSA-PSS", "SHA-384");
            case "SHA512WITHRSAANDMGF1":
                return new Alg("1.2.840.113549.1.1.10", false, "RSASSA-PSS", "SHA-512");
            case "SHA1WITHECDSA":
                return new Alg("1.2.840.10045.4.1", false, "SHA1withECDSA", null);
            case "SHA224WITHECDSA":
                return new Alg("1.2.840.10045.4.3.1", false, "SHA224withECDSA", null);
            case "SHA256WITHECDSA":
                return new Alg("1.2.840.10045.4.3.2", false, "SHA256withECDSA", null);
            case "SHA384WITHECDSA":
                return new Alg("1.2.840.10045.4.3.3", false, "SHA384withECDSA", null);
            case "SHA512WITHECDSA":
                return new Alg("1.2.840.10045.4.3.4", false, "SHA512withECDSA", null);
            case "SHA3224WITHECDSA":
                return new Alg("2.16.840.1.101.3.4.3.9", false, "SHA3-224withECDSA", null);
            case "SHA3256WITHECDSA":
                return new Alg("2.16.840.1.101.3.4.3.10", false, "SHA3-256withECDSA", null);
            case "SHA3384WITHECDSA":
                return new Alg("2.16.840.1.101.3.4.3.11", false, "SHA3-384withECDSA", null);
            case "SHA3512WITHECDSA":
                return new Alg("2.16.840.1.101.3.4.3.12", false, "SHA3-512withECDSA", null);
            case "SHA1WITHDSA":
                return new Alg("1.2.840.10040.4.3", false, "SHA1withDSA", null);
            case "SHA224WITHDSA":
                return new Alg("2.16.840.1.101.3.4.3.1", false, "SHA224withDSA", null);
            case "SHA256WITHDSA":
                return new Alg("2.16.840.1.101.3.4.3.2", false, "SHA256withDSA", null);
            case "ED25519":
                return new Alg("1.3.101.112", false, "Ed25519", null);
            case "ED448":
                return new Alg("1.3.101.113", false, "Ed448", null);
            // A parameter name of Ed448 in any case selects Ed448 and any other EdEC name selects
            // Ed25519; a null or non-EdEC key is rejected.
            case "EDDSA":
                if (key instanceof EdECKey) {
                    return ((EdECKey) key).getParams().getName().equalsIgnoreCase("Ed448")
                            ? new Alg("1.3.101.113", false, "Ed448", null)
                            : new Alg("1.3.101.112", false, "Ed25519", null);
                }
                throw new PkiException("EdDSA needs the key to choose Ed25519 or Ed448");
            default:
                throw new PkiException("Unknown signature algorithm: " + name);
        }
    }

    /** the DER AlgorithmIdentifier */
    public static byte[] identifier(String name, Key key) throws PkiException {
        // Plain RSA names get an explicit NULL parameters value and AndMGF1 names get an
        // RSASSA-PSS-params sequence. The ECDSA, DSA and EdDSA names use the one-argument form
        // with no parameters passed.
        Alg a = lookup(name, key);
        if (a.nullParams) {
            return Der.algorithm(a.oid, Der.nullValue());
        }
        if (a.pssHash != null) {
            // RSASSA-PSS-params, the DEFAULTs (SHA-1, MGF1 with SHA-1, salt 20) are omitted in DER
            String hashOid = hashOid(a.pssHash);
            // The hash identifier with NULL parameters is used twice: directly in field [0], and
            // as the parameters of the MGF1 identifier in field [1].
            byte[] hash = Der.algorithm(hashOid, Der.nullValue());
            byte[] mgf = Der.algorithm("1.2.840.113549.1.1.8", hash);
            // A null entry leaves its field out. Since saltLength matches the digest size, only
            // SHA-1 meets the salt default of 20, so SHA-1 yields an empty sequence. SHA-256
            // yields [0] SHA-256, [1] MGF1 with SHA-256 and [2] INTEGER 32. No trailer field is
            // written because the engine uses TRAILER_FIELD_BC, whose value 1 is the default.
            boolean sha1 = a.pssHash.equals("SHA-1");
            byte[] params = Der.sequence(
                    sha1 ? null : Der.explicit(0, hash),
                    sha1 ? null : Der.explicit(1, mgf),
                    saltLength(a.pssHash) == 20 ? null : Der.explicit(2, Der.integer(saltLength(a.pssHash))));
            return Der.algorithm(a.oid, params);
        }
        return Der.algorithm(a.oid);
    }

    /** a ready to use java.security.Signature, not initialized */
    public static Signature signature(String name, Key key) throws GeneralSecurityException {
        // An unknown name or an unusable EdDSA key surfaces as the PkiException from lookup; the
        // caller must still call initSign or initVerify with the key.
        Alg a = lookup(name, key);
        Signature s = Signature.getInstance(a.jdkName);
        // Uses the same digest for the message and for MGF1, and a salt as long as the digest,
        // mirroring what identifier encodes so signatures match the advertised parameters.
        if (a.pssHash != null) {
            s.setParameter(new PSSParameterSpec(a.pssHash, "MGF1", new MGF1ParameterSpec(a.pssHash),
                    saltLength(a.pssHash), PSSParameterSpec.TRAILER_FIELD_BC));
        }
        return s;
    }

    /**
     * The default branch serves SHA-512; lookup only passes the five PSS digests, so no other
     * string reaches it.
     */
    private static String hashOid(String hash) {
        switch (hash) {
            case "SHA-1":
                return "1.3.14.3.2.26";
            case "SHA-224":
                return "2.16.840.1.101.3.4.2.4";
            case "SHA-256":
                return "2.16.840.1.101.3.4.2.1";
            case "SHA-384":
                return "2.16.840.1.101.3.4.2.2";
            default:
                return "2.16.840.1.101.3.4.2.3";
        }
    }

    /**
     * Salt length in bytes equals the digest output size: 20, 28, 32, 48, and 64 for SHA-512.
     */
    private static int saltLength(String hash) {
        switch (hash) {
            case "SHA-1":
                return 20;
            case "SHA-224":
                return 28;
            case "SHA-256":
                return 32;
            case "SHA-384":
                return 48;
            default:
                return 64;
        }
    }
}
