package net.sydavik.tls;

import net.sydavik.crypto.AeadAlgorithm;
import net.sydavik.crypto.Hkdf;

/**
 * The cipher suites of TLS 1.3 as used by QUIC.
 *
 * The cipher suite fixes both the packet protection (AEAD) and the hash algorithm
 * used by the key schedule.
 */
public enum CipherSuite {
    TLS_AES_128_GCM_SHA256(0x1301, AeadAlgorithm.AES_128_GCM, false),
    TLS_AES_256_GCM_SHA384(0x1302, AeadAlgorithm.AES_256_GCM, true),
    TLS_CHACHA20_POLY1305_SHA256(0x1303, AeadAlgorithm.CHACHA20_POLY1305, false);

    private final int code;
    private final AeadAlgorithm aead;
    private final boolean sha384;

    CipherSuite(int code, AeadAlgorithm aead, boolean sha384) {
        this.code = code;
        this.aead = aead;
        this.sha384 = sha384;
    }

    /** The IANA TLS cipher suite code. */
    public int code() {
        return code;
    }

    public AeadAlgorithm aead() {
        return aead;
    }

    /** The key schedule hash algorithm. */
    public String hashAlgorithm() {
        return sha384 ? "SHA-384" : "SHA-256";
    }

    /** The hash output size in bytes. */
    public int hashLength() {
        return sha384 ? 48 : 32;
    }

    /** The HKDF of the cipher suite's hash. */
    public Hkdf hkdf() {
        return sha384 ? Hkdf.sha384() : Hkdf.sha256();
    }

    public static CipherSuite fromCode(int code) {
        for (CipherSuite suite : values()) {
            if (suite.code == code) {
                return suite;
            }
        }
        return null;
    }

    /** The cipher suites this implementation offers. */
    public static CipherSuite[] supported() {
        return new CipherSuite[] {TLS_AES_128_GCM_SHA256, TLS_AES_256_GCM_SHA384,
            TLS_CHACHA20_POLY1305_SHA256};
    }
}
