package com.branevik.as2core.crypto;

import com.branevik.as2core.asn1.Oid;

import java.util.Locale;

/**
 * Payload encryption algorithms, each resolvable from its OID
 * ("2.16.840.1.101.3.4.1.42"), its enum name ("AES256_CBC") or one of its
 * compact names ("aes_256", "aes256", "arcfour", ...).
 *
 * <p>Each entry carries its JCA transformation, key algorithm, key and IV
 * length, whether it is AEAD, and its {@link Strength} tier.</p>
 */
public enum ContentCipher {

    AES128_CBC("2.16.840.1.101.3.4.1.2",  "AES/CBC/PKCS5Padding", "AES", 16,  16, false, Strength.MODERN, "aes_128", "aes128"),
    AES192_CBC("2.16.840.1.101.3.4.1.22", "AES/CBC/PKCS5Padding", "AES", 24,  16, false, Strength.MODERN, "aes_192", "aes192"),
    AES256_CBC("2.16.840.1.101.3.4.1.42", "AES/CBC/PKCS5Padding", "AES", 32,  16, false, Strength.MODERN, "aes_256", "aes256"),
    AES128_GCM("2.16.840.1.101.3.4.1.6",  "AES/GCM/NoPadding",    "AES", 16,  12, true,  Strength.MODERN, "aes_128_gcm", "aes128-gcm"),
    AES192_GCM("2.16.840.1.101.3.4.1.26", "AES/GCM/NoPadding",    "AES", 24,  12, true,  Strength.MODERN, "aes_192_gcm", "aes192-gcm"),
    AES256_GCM("2.16.840.1.101.3.4.1.46", "AES/GCM/NoPadding",    "AES", 32,  12, true,  Strength.MODERN, "aes_256_gcm", "aes256-gcm"),
    DES_EDE3_CBC("1.2.840.113549.3.7",    "DESede/CBC/PKCS5Padding", "DESede", 24, 8, false, Strength.COMPAT, "3des", "des-ede3-cbc"),
    DES_CBC("1.3.14.3.2.7",               "DES/CBC/PKCS5Padding", "DES", 8,   8,  false, Strength.LEGACY, "des", "des-cbc"),
    RC2_CBC("1.2.840.113549.3.2",         "RC2/CBC/PKCS5Padding", "RC2", 0,   8,  false, Strength.LEGACY, "rc2", "rc2-cbc"),
    /** {@code keyBytes == 0}: variable key length. */
    RC4("1.2.840.113549.3.4",             "ARCFOUR",              "ARCFOUR", 0, 0,  false, Strength.LEGACY, "rc4", "arcfour");

    private final Oid oid;
    private final String jcaTransformation;
    private final String keyAlgorithm;
    private final int keyBytes;
    /** IV length for CBC/GCM, 0 for RC4 (no IV). RC2/DES/DESede are CBC: 8. */
    private final int ivBytes;
    private final boolean aead;
    private final Strength strength;
    /** Short lowercase alias. */
    private final String legacyName;
    private final String altName;

    ContentCipher(String oid, String jcaTransformation, String keyAlgorithm, int keyBytes,
                  int ivBytes, boolean aead, Strength strength, String legacyName, String altName) {
        this.oid = Oid.of(oid);
        this.jcaTransformation = jcaTransformation;
        this.keyAlgorithm = keyAlgorithm;
        this.keyBytes = keyBytes;
        this.ivBytes = ivBytes;
        this.aead = aead;
        this.strength = strength;
        this.legacyName = legacyName;
        this.altName = altName;
    }

    public Oid oid() {
        return oid;
    }

    /** The complete JCA transformation including padding. */
    public String jcaTransformation() {
        return jcaTransformation;
    }

    /** The {@link javax.crypto.SecretKey} algorithm name ("AES", "DESede", ...). */
    public String keyAlgorithm() {
        return keyAlgorithm;
    }

    /** Required key length in bytes, or {@code 0} for variable-length keys. */
    public int keyBytes() {
        return keyBytes;
    }

    /** IV/nonce length: 16 for AES-CBC, 12 for GCM, 8 for DES/DESede/RC2, 0 for RC4. */
    public int ivBytes() {
        return ivBytes;
    }

    /** True for the AEAD algorithms (currently the three AES-GCM entries). */
    public boolean isAead() {
        return aead;
    }

    /** Synonym for {@link #isAead()}; the AEAD entries are all GCM. */
    public boolean isGcm() {
        return aead;
    }

    public Strength strength() {
        return strength;
    }

    /** Short lowercase alias of the algorithm. */
    public String legacyName() {
        return legacyName;
    }

    /** Resolves an algorithm by its content-encryption OID. */
    public static ContentCipher fromOid(Oid oid) {
        for (ContentCipher c : values()) {
            if (c.oid.equals(oid)) {
                return c;
            }
        }
        return null;
    }

    /** Resolves an algorithm by its enum name or one of its compact names. */
    public static ContentCipher fromName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (ContentCipher c : values()) {
            if (c.name().equalsIgnoreCase(n) || c.legacyName.equals(n) || c.altName.equals(n)) {
                return c;
            }
        }
        // family prefixes for variable-key ciphers (aliases like "rc4_128")
        if (n.startsWith("rc2_") || n.startsWith("rc2-")) {
            return RC2_CBC;
        }
        if (n.startsWith("rc4_") || n.startsWith("rc4-")) {
            return RC4;
        }
        // separator-tolerant: "AES-256-GCM" -> aes256gcm == AES256_GCM
        String compact = n.replace("-", "").replace("_", "");
        for (ContentCipher c : values()) {
            String cn = c.name().toLowerCase(Locale.ROOT).replace("_", "");
            if (cn.equals(compact)) {
                return c;
            }
        }
        return null;
    }
}
