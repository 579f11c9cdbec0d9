package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.asn1.Oid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The closed set of message-digest algorithms AS2 uses.
 *
 * <p>Each constant carries the JCA algorithm name, its object identifier, the
 * {@code micalg} tokens it is spelled with, the digest length, and its
 * {@link Strength}.
 */
public enum DigestAlg {

    MD5      ("MD5",      "1.2.840.113549.2.5", "md5",     "md5",     16, Strength.LEGACY),
    SHA1     ("SHA-1",    "1.3.14.3.2.26",      "sha-1",   "sha1",    20, Strength.COMPAT),
    SHA224   ("SHA-224",  "2.16.840.1.101.3.4.2.4", "sha-224", "sha224", 28, Strength.MODERN),
    SHA256   ("SHA-256",  "2.16.840.1.101.3.4.2.1", "sha-256", "sha256", 32, Strength.MODERN),
    SHA384   ("SHA-384",  "2.16.840.1.101.3.4.2.2", "sha-384", "sha384", 48, Strength.MODERN),
    SHA512   ("SHA-512",  "2.16.840.1.101.3.4.2.3", "sha-512", "sha512", 64, Strength.MODERN),
    SHA3_256 ("SHA3-256", "2.16.840.1.101.3.4.2.8", "sha3-256", "sha3-256", 32, Strength.MODERN),
    SHA3_384 ("SHA3-384", "2.16.840.1.101.3.4.2.9", "sha3-384", "sha3-384", 48, Strength.MODERN),
    SHA3_512 ("SHA3-512", "2.16.840.1.101.3.4.2.10","sha3-512", "sha3-512", 64, Strength.MODERN);

    private final String jcaName;
    private final Oid oid;
    private final String rfc5751Name;   // RFC 5751 micalg token
    private final String compactName;   // the no-hyphen spelling of the name
    private final int length;
    private final Strength strength;

    DigestAlg(String jcaName, String oid, String rfc5751Name, String compactName,
              int length, Strength strength) {
        this.jcaName = jcaName;
        this.oid = Oid.of(oid);
        this.rfc5751Name = rfc5751Name;
        this.compactName = compactName;
        this.length = length;
        this.strength = strength;
    }

    /** The JCA/JCE algorithm name, for {@link java.security.MessageDigest#getInstance(String)}. */
    public String jcaName() { return jcaName; }

    /** The object identifier. */
    public Oid oid() { return oid; }

    /** The digest length in bytes. */
    public int length() { return length; }

    /** This algorithm's {@link Strength} tier. */
    public Strength strength() { return strength; }

    /** The {@code micalg} token in the {@link MicalgStyle#AS2} style. */
    public String micalg() {
        return micalg(MicalgStyle.AS2);
    }

    /**
     * The {@code micalg} token in the chosen style.
     *
     * <p>{@link MicalgStyle#AS2}: SHA-1 keeps the compact {@code sha1}, every
     * other algorithm uses the RFC 5751 form.
     * {@link MicalgStyle#COMPACT} uses the no-hyphen names throughout,
     * and {@link MicalgStyle#RFC5751} the RFC 5751 names. All three are
     * accepted by {@link #fromMicalg}.
     */
    public String micalg(MicalgStyle style) {
        return switch (style) {
            case RFC5751 -> rfc5751Name;
            case COMPACT -> compactName;
            case AS2 -> (this == SHA1) ? compactName : rfc5751Name;
        };
    }

    /** How {@link #micalg(MicalgStyle)} spells a digest. */
    public enum MicalgStyle { RFC5751, COMPACT, AS2 }

    /**
     * A fresh {@link MessageDigest} for this algorithm.
     *
     * @return a new, empty digest
     * @throws As2Exception if the JVM lacks the algorithm
     */
    public MessageDigest newDigest() throws As2Exception {
        try {
            return MessageDigest.getInstance(jcaName);
        } catch (NoSuchAlgorithmException e) {
            throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
                    jcaName + " is not available in this JVM", e);
        }
    }

    /**
     * Resolves a digest from its OID.
     *
     * @return the algorithm, or {@code null} if the OID is not one of these
     */
    public static DigestAlg fromOid(Oid oid) {
        for (DigestAlg d : values()) {
            if (d.oid.equals(oid)) {
                return d;
            }
        }
        return null;
    }

    private static final java.util.regex.Pattern SHA3_TOKEN =
            java.util.regex.Pattern.compile("sha3[-_ ]?(256|384|512)");

    /**
     * Resolves a digest from a {@code micalg} token.
     *
     * <p>Tolerant of the spellings seen in the wild: it ignores case, an optional
     * {@code "rsa-"} prefix or surrounding quotes, and the hyphen, underscore and
     * space the names are variously spelled with ({@code SHA-256}, {@code sha_256},
     * {@code sha256}). It never throws on an unfamiliar token.
     *
     * @param token the {@code micalg} value, may be {@code null}
     * @return the matching algorithm, or {@code null} if it is not recognised
     */
    public static DigestAlg fromMicalg(String token) {
        if (token == null) {
            return null;
        }
        String t = token.trim().toLowerCase(Locale.ROOT);

        // peel off quotes, and an "rsa-" prefix
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1).trim();
        }
        if (t.startsWith("rsa-")) {
            t = t.substring(4);
        }

        // SHA-3 names are matched before the separators are stripped below;
        // a bare sha3 without its size is not recognised
        Matcher sha3 = SHA3_TOKEN.matcher(t);
        if (sha3.matches()) {
            return switch (sha3.group(1)) {
                case "256" -> SHA3_256;
                case "384" -> SHA3_384;
                default -> SHA3_512;
            };
        }

        // strip the separators the names are spelled with, so every spelling of
        // a name collapses to one canonical token
        String n = t.replace("-", "").replace("_", "").replace(" ", "");
        return switch (n) {
            case "md5" -> MD5;
            case "sha1" -> SHA1;
            case "sha224", "sha2224" -> SHA224;
            case "sha256", "sha2", "sha2256" -> SHA256;
            case "sha384", "sha2384" -> SHA384;
            case "sha512", "sha2512" -> SHA512;
            default -> null;
        };
    }

    /**
     * Parses a constant name such as {@code SHA256} (case-insensitive).
     * Also accepts the {@code micalg} spellings, see {@link #fromMicalg}.
     *
     * @return the algorithm, or {@code null} if the name is not recognised
     */
    public static DigestAlg fromName(String name) {
        if (name == null) {
            return null;
        }
        for (DigestAlg d : values()) {
            if (d.name().equalsIgnoreCase(name.trim())) {
                return d;
            }
        }
        return fromMicalg(name);
    }
}
