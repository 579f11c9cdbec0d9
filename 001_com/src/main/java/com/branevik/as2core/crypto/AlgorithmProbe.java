package com.branevik.as2core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers "is algorithm X usable in this runtime" by running a fixed test
 * vector through the installed JCA providers: digests are hashed, ciphers
 * round-tripped, signatures signed and verified, key transports wrapped and
 * unwrapped.
 *
 * <p>Entries rejected by the active {@link FipsProfile} answer "unavailable"
 * without being probed.</p>
 *
 * <p>Results are cached per (kind, subject) for the JVM lifetime; unknown or
 * missing algorithms answer "unavailable", never an exception.</p>
 */
public final class AlgorithmProbe {

    /** Result of one probe: availability plus the provider that answered. */
    record Result(boolean available, String provider) {
        static final Result UNAVAILABLE = new Result(false, "-");
    }

    private static final ConcurrentHashMap<String, Result> CACHE = new ConcurrentHashMap<>();

    /** Fixed 32-byte (two AES blocks) test vector shared by every probe. */
    private static final byte[] DATA =
            "as2-core algorithm probe, 32 b!!".getBytes(StandardCharsets.US_ASCII);

    private AlgorithmProbe() {
    }

    // ── public API ────────────────────────────────────────────────────────────

    /** Is the digest usable (available in this runtime)? */
    public static boolean available(DigestAlg d) {
        return digest(d).available();
    }

    /** Is the content cipher usable (FIPS-allowed under the active profile, and available)? */
    public static boolean available(ContentCipher c) {
        return cipher(c).available();
    }

    /** Is the signature scheme usable (FIPS-allowed digest under the active profile, and available)? */
    public static boolean available(SignatureAlg s, DigestAlg d) {
        return signature(s, d).available();
    }

    /** Is the key-transport scheme usable in this runtime? */
    public static boolean available(KeyTransportAlg k) {
        return keyTransport(k, null, null).available();
    }

    /** {@link #available(KeyTransportAlg)} with explicit OAEP digests (OAEP only). */
    public static boolean available(KeyTransportAlg k, DigestAlg oaepHash, DigestAlg mgf1Hash) {
        return keyTransport(k, oaepHash, mgf1Hash).available();
    }

    /**
     * Multi-line availability + provider report: every digest and cipher,
     * every signature scheme with each digest it has an OID for (Ed25519 as a
     * single row), every key transport, plus RSA-OAEP with SHA-256.
     */
    public static String report() {
        StringBuilder sb = new StringBuilder();
        for (DigestAlg d : DigestAlg.values()) {
            line(sb, "digest", d.name(), digest(d));
        }
        for (ContentCipher c : ContentCipher.values()) {
            line(sb, "cipher", c.name(), cipher(c));
        }
        for (SignatureAlg s : SignatureAlg.values()) {
            if (s == SignatureAlg.ED25519) {
                line(sb, "signature", s.name(), signature(s, null));
                continue;
            }
            for (DigestAlg d : DigestAlg.values()) {
                if (hasOid(s, d)) {
                    line(sb, "signature", s.name() + "/" + d.name(), signature(s, d));
                }
            }
        }
        for (KeyTransportAlg k : KeyTransportAlg.values()) {
            line(sb, "keytransport", k.name(), keyTransport(k, null, null));
        }
        line(sb, "keytransport", KeyTransportAlg.RSA_OAEP.name() + "/SHA256",
                keyTransport(KeyTransportAlg.RSA_OAEP, DigestAlg.SHA256, DigestAlg.SHA256));
        return sb.toString();
    }

    private static void line(StringBuilder sb, String kind, String name, Result r) {
        sb.append(String.format(Locale.ROOT, "%-12s %-20s %-11s %s",
                kind, name, r.available() ? "available" : "unavailable", r.provider()))
                .append('\n');
    }

    // ── digests ───────────────────────────────────────────────────────────────

    private static Result digest(DigestAlg d) {
        if (d == null) {
            throw new IllegalArgumentException("digest is null");
        }
        return CACHE.computeIfAbsent("digest:" + d.name(), k -> guard(() -> {
            MessageDigest md = d.newDigest();
            byte[] out = md.digest(DATA);
            return out.length == d.length()
                    ? new Result(true, md.getProvider().getName())
                    : Result.UNAVAILABLE;
        }));
    }

    // ── content ciphers ───────────────────────────────────────────────────────

    /**
     * Does the cipher answer the calls its wrapper makes? GCM entries probe
     * the {@link GcmCipher} primitive, the others the JCA transformation.
     * FIPS-rejected ciphers answer {@code unavailable}; the probe never
     * initializes one.
     */
    private static Result cipher(ContentCipher c) {
        if (c == null) {
            throw new IllegalArgumentException("cipher is null");
        }
        if (!FipsProfile.cipherAllowed(c)) {
            return Result.UNAVAILABLE;  // not creatable in this FIPS mode
        }
        return CACHE.computeIfAbsent("cipher:" + c.name(), k -> guard(() ->
                c.isGcm() ? probeGcm(c) : probeCipher(c)));
    }

    /**
     * AEAD probe: the raw {@code AES/CTR/NoPadding} and {@code AES/ECB/NoPadding}
     * ciphers the primitive depends on, then an encrypt/decrypt round trip
     * through {@link GcmCipher}.
     */
    private static Result probeGcm(ContentCipher c) throws Exception {
        SecretKey key = new SecretKeySpec(pattern(c.keyBytes()), "AES");
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        ctr.doFinal(DATA);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        ecb.doFinal(new byte[16]);

        byte[] nonce = pattern(12);
        byte[] ct = new byte[DATA.length];
        GcmCipher enc = GcmCipher.encryptor(key, nonce, 16, null);
        enc.update(DATA, 0, DATA.length, ct, 0);
        byte[] tag = enc.finishEncrypt();
        byte[] pt = new byte[ct.length];
        GcmCipher dec = GcmCipher.decryptor(key, nonce, 16, null);
        dec.update(ct, 0, ct.length, pt, 0);
        dec.finishDecrypt(tag);
        if (!Arrays.equals(pt, DATA)) {
            return Result.UNAVAILABLE;
        }
        String p = ctr.getProvider().getName();
        String e = ecb.getProvider().getName();
        return new Result(true, p.equals(e) ? p : p + "+" + e);
    }

    /** Round trip for CBC/DES/RC2/RC4 with the cipher's own transformation. */
    private static Result probeCipher(ContentCipher c) throws Exception {
        int keyLen = c.keyBytes() > 0 ? c.keyBytes() : 16;         // RC2/RC4: variable, use 16
        SecretKey key = new SecretKeySpec(pattern(keyLen), c.keyAlgorithm());
        Cipher enc = Cipher.getInstance(c.jcaTransformation());
        Cipher dec = Cipher.getInstance(c.jcaTransformation());
        if (c == ContentCipher.RC4) {
            enc.init(Cipher.ENCRYPT_MODE, key);
            dec.init(Cipher.DECRYPT_MODE, key);
        } else if (c == ContentCipher.RC2_CBC) {
            RC2ParameterSpec p =
                    new RC2ParameterSpec(keyLen * 8, new byte[c.ivBytes()]);
            enc.init(Cipher.ENCRYPT_MODE, key, p);
            dec.init(Cipher.DECRYPT_MODE, key, p);
        } else {
            IvParameterSpec iv = new IvParameterSpec(new byte[c.ivBytes()]);
            enc.init(Cipher.ENCRYPT_MODE, key, iv);
            dec.init(Cipher.DECRYPT_MODE, key, iv);
        }
        byte[] back = dec.doFinal(enc.doFinal(DATA));
        return Arrays.equals(back, DATA)
                ? new Result(true, enc.getProvider().getName())
                : Result.UNAVAILABLE;
    }

    // ── signatures ────────────────────────────────────────────────────────────

    private static boolean hasOid(SignatureAlg s, DigestAlg d) {
        try {
            s.oid(d);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Result signature(SignatureAlg s, DigestAlg d) {
        if (s == null) {
            throw new IllegalArgumentException("signature scheme is null");
        }
        if (s == SignatureAlg.ED25519) {
            return CACHE.computeIfAbsent("signature:ED25519", k ->
                    guard(() -> probeSignature(s, DigestAlg.SHA512)));
        }
        if (d == null) {
            throw new IllegalArgumentException("digest is null");
        }
        if (!hasOid(s, d)) {
            return Result.UNAVAILABLE;  // no OID for this pairing
        }
        if (!FipsProfile.digestAllowed(d)) {
            return Result.UNAVAILABLE;  // digest not allowed under the FIPS profile
        }
        return CACHE.computeIfAbsent("signature:" + s.name() + "/" + d.name(), k ->
                guard(() -> probeSignature(s, d)));
    }

    private static Result probeSignature(SignatureAlg s, DigestAlg d) throws Exception {
        if (s != SignatureAlg.ED25519) {
            d.newDigest();  // digest pre-check: fails here if the digest is missing
        }
        Signature sig = Signature.getInstance(s.jcaName(d));
        KeyPair kp = switch (s) {
            case RSA_PKCS1, RSA_PSS -> Keys.RSA;
            case ECDSA -> Keys.EC;
            case ED25519 -> Keys.ED25519;
        };
        if (s == SignatureAlg.RSA_PSS) {
            sig.setParameter(new PSSParameterSpec(
                    d.jcaName(), "MGF1", new MGF1ParameterSpec(d.jcaName()),
                    d.length(), 1));
        }
        if (kp == null) {
            // no test key material: the Signature object exists, which is the answer
            return new Result(true, sig.getProvider().getName() + " (unverified: no test key)");
        }
        sig.initSign(kp.getPrivate());
        sig.update(DATA);
        byte[] value = sig.sign();
        sig.initVerify(kp.getPublic());
        sig.update(DATA);
        return sig.verify(value)
                ? new Result(true, sig.getProvider().getName())
                : Result.UNAVAILABLE;
    }

    // ── key transports ────────────────────────────────────────────────────────

    private static Result keyTransport(KeyTransportAlg k, DigestAlg oaepHash, DigestAlg mgf1Hash) {
        if (k == null) {
            throw new IllegalArgumentException("key transport is null");
        }
        String key = k == KeyTransportAlg.RSA_OAEP
                ? "keytransport:" + k.name() + "/" + name(oaepHash) + "/" + name(mgf1Hash)
                : "keytransport:" + k.name();
        return CACHE.computeIfAbsent(key, x -> guard(() -> probeKeyTransport(k, oaepHash, mgf1Hash)));
    }

    private static String name(DigestAlg d) {
        return d == null ? DigestAlg.SHA1.name() : d.name();
    }

    private static Result probeKeyTransport(KeyTransportAlg k, DigestAlg oaepHash, DigestAlg mgf1Hash)
            throws Exception {
        Cipher enc = Cipher.getInstance(k.jcaTransformation());
        Cipher dec = Cipher.getInstance(k.jcaTransformation());
        KeyPair kp = Keys.RSA;
        if (kp == null) {
            return new Result(true, enc.getProvider().getName() + " (unverified: no test key)");
        }
        byte[] cek = pattern(16);  // the content-encryption key itself
        if (FipsProfile.on()) {
            // Under FIPS only RSA-OAEP is round-tripped, via wrap/unwrap; other
            // transports are reported as usable for receiving only.
            if (k != KeyTransportAlg.RSA_OAEP) {
                return new Result(true, dec.getProvider().getName() + " (receiving only)");
            }
            enc.init(Cipher.WRAP_MODE, kp.getPublic(), KeyTransport.oaepSpec(oaepHash, mgf1Hash));
            dec.init(Cipher.UNWRAP_MODE, kp.getPrivate(), KeyTransport.oaepSpec(oaepHash, mgf1Hash));
            byte[] back = dec.unwrap(enc.wrap(new SecretKeySpec(cek, "AES")),
                    "AES", Cipher.SECRET_KEY).getEncoded();
            return Arrays.equals(back, cek)
                    ? new Result(true, dec.getProvider().getName())
                    : Result.UNAVAILABLE;
        }
        if (k == KeyTransportAlg.RSA_OAEP) {
            enc.init(Cipher.ENCRYPT_MODE, kp.getPublic(), KeyTransport.oaepSpec(oaepHash, mgf1Hash));
            dec.init(Cipher.DECRYPT_MODE, kp.getPrivate(), KeyTransport.oaepSpec(oaepHash, mgf1Hash));
        } else {
            enc.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            dec.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        }
        byte[] back = dec.doFinal(enc.doFinal(cek));
        return Arrays.equals(back, cek)
                ? new Result(true, dec.getProvider().getName())
                : Result.UNAVAILABLE;
    }

    // ── plumbing ──────────────────────────────────────────────────────────────

    /**
     * Any exception means "not usable like this in this runtime" -- that is
     * the probe's answer, not an error. {@link LinkageError} and
     * {@link AssertionError} are treated the same way.
     */
    static Result guard(Probe p) {
        try {
            return p.run();
        } catch (Exception | LinkageError e) {
            return Result.UNAVAILABLE;
        } catch (AssertionError e) {
            return Result.UNAVAILABLE;
        }
    }

    @FunctionalInterface
    interface Probe {
        Result run() throws Exception;
    }

    /** Deterministic non-trivial pattern (never all-zero keys/IVs on test vectors). */
    private static byte[] pattern(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (0x3D + 0x51 * i);
        }
        return b;
    }

    /** Per-JVM throwaway key material for signature/RSA probes. */
    private static final class Keys {
        static final KeyPair RSA = generate("RSA", 2048, null);
        static final KeyPair EC = generate("EC", 0, "secp256r1");
        static final KeyPair ED25519 = generate("Ed25519", 0, null);

        private static KeyPair generate(String alg, int bits, String curve) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
                if (curve != null) {
                    g.initialize(new ECGenParameterSpec(curve));
                } else if (bits > 0) {
                    g.initialize(bits);
                }
                return g.generateKeyPair();
            } catch (Exception | LinkageError e) {
                // no key pair generator for this algorithm here: the probes
                // then report "no test key" instead of failing
                return null;
            }
        }
    }
}
