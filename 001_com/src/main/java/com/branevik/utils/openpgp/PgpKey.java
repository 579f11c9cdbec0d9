package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An OpenPGP public or secret key packet body, versions 2 to 6. Version 2/3 keys (PGP 2.x)
 * use MD5 fingerprints; version 5/6 keys carry a 4-octet material length. A secret part may
 * also be a GnuPG stub that refers to a key stored elsewhere.
 */
public final class PgpKey {

    public static final int RSA = 1, RSA_E = 2, RSA_S = 3, ELGAMAL = 16, DSA = 17, ECDH = 18,
            ECDSA = 19, ELGAMAL_ES = 20, EDDSA_LEGACY = 22, X25519 = 25, X448 = 26, ED25519 = 27, ED448 = 28;

    /** OpenPGP key version: 2/3 = PGP 2.x keys, otherwise 4, 5 or 6. */
    public final int version;
    public final long created;
    /** v3 only: the days-of-validity field of the key packet (0 = the key never expires). */
    private final int v3ValidDays;
    public final int algorithm;
    private final byte[] publicBody;      // the exact public part of the packet body
    BigInteger[] mpis;                    // public MPIs
    EcCurves.Curve curve;                 // ECDH/ECDSA/EdDSA curve
    byte[] point;                         // the public point (ECDH/ECDSA/EdDSA)
    int kdfHash, kdfCipher;               // ECDH KDF parameters
    byte[] nativeKey;                     // raw public value for X25519/X448/Ed25519/Ed448
    private final byte[] fingerprint;

    // secret part (only if hasSecret)
    private boolean hasSecret;
    private int s2kUsage;
    private int symAlgo;
    private S2k s2k;
    private byte[] iv;
    private byte[] secretData;            // cipher-text bytes, as in the packet
    private byte[] rawSecret;             // the secret part as read, kept verbatim
    private String unusable;              // set when the secret part could not be parsed

    /** Decrypted/parsed secret material: MPIs, or a raw private value. */
    public static final class Secret {
        public final BigInteger[] mpis;
        public final byte[] nativeKey;
        Secret(BigInteger[] mpis, byte[] nativeKey) {
            this.mpis = mpis;
            this.nativeKey = nativeKey;
        }
    }

    private PgpKey(byte[] publicBody) throws IOException {
        this(publicBody, true);
    }

    private PgpKey(byte[] body, boolean whole) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        this.version = Packets.need(in);
        if (version != 2 && version != 3 && version != 4 && version != 5 && version != 6)
            throw new PgpException("OpenPGP key version " + version + " is not supported");
        this.created = Packets.u32(in);
        int v3ValidDays = 0;
        if (version <= 3) {
            v3ValidDays = Packets.need(in) << 8 | Packets.need(in);
        }
        this.v3ValidDays = v3ValidDays;
        this.algorithm = Packets.need(in);
        if (version <= 3 && algorithm != RSA && algorithm != RSA_E && algorithm != RSA_S)
            throw new PgpException("v3 keys other than RSA are not supported");
        // v5 and v6 add a 4-octet public-material length field, which lets us skip
        // material we do not parse.
        long materialLength = version >= 5 ? Packets.u32(in) : -1;
        switch (algorithm) {
            case RSA, RSA_E, RSA_S -> mpis = new BigInteger[]{Packets.mpi(in), Packets.mpi(in)};
            case ELGAMAL, ELGAMAL_ES -> mpis = new BigInteger[]{Packets.mpi(in), Packets.mpi(in), Packets.mpi(in)};
            case DSA -> mpis = new BigInteger[]{Packets.mpi(in), Packets.mpi(in), Packets.mpi(in), Packets.mpi(in)};
            case ECDH, ECDSA, EDDSA_LEGACY -> {
                int len = Packets.need(in);
                if (len == 0 || len == 0xFF) throw new PgpException("reserved curve OID length");
                byte[] oid = Packets.read(in, len);
                curve = EcCurves.byOid(oid);
                point = Packets.mpiBytes(in);
                if (algorithm == ECDH) {
                    int kl = Packets.need(in);
                    byte[] kdf = Packets.read(in, kl);
                    if (kl < 3 || kdf[0] != 1) throw new PgpException("unsupported ECDH KDF parameters");
                    kdfHash = kdf[1] & 0xFF;
                    kdfCipher = kdf[2] & 0xFF;
                }
            }
            case X25519 -> nativeKey = Packets.read(in, 32);
            case X448 -> nativeKey = Packets.read(in, 56);
            case ED25519 -> nativeKey = Packets.read(in, 32);
            case ED448 -> nativeKey = Packets.read(in, 57);
            default -> {
                // unknown algorithm: skipped via its material length where there is one;
                // in a secret key the end of the public part must be known
                if (materialLength < 0 || materialLength > in.available()) {
                    if (!whole) throw new PgpException("unknown public key algorithm " + algorithm + " in a secret key");
                } else {
                    in.skipNBytes(materialLength);
                }
            }
        }
        this.publicBody = whole ? body
                : java.util.Arrays.copyOf(body, body.length - in.available());
        this.fingerprint = computeFingerprint();
    }

    public static PgpKey parsePublic(byte[] body) throws IOException {
        return new PgpKey(body);
    }

    public static PgpKey parseSecret(byte[] body) throws IOException {
        PgpKey k = new PgpKey(body, false);
        int pubLen = k.publicBody.length;
        k.hasSecret = true;
        k.rawSecret = Arrays.copyOfRange(body, pubLen, body.length);
        try {
            k.readSecretPart(new ByteArrayInputStream(k.rawSecret));
        } catch (IOException e) {
            // a secret part that cannot be read here is kept verbatim; the key stays
            // usable for its public part, never as a usable secret
            k.unusable = String.valueOf(e.getMessage());
            k.s2kUsage = 0;
            k.s2k = null;
            k.iv = null;
            k.secretData = null;
        }
        return k;
    }

    private void readSecretPart(InputStream in) throws IOException {
        if (version > 4)
            throw new PgpException("v" + version + " secret keys are not supported yet");
        s2kUsage = Packets.need(in);
        if (s2kUsage == 254 || s2kUsage == 255) {
            symAlgo = Packets.need(in);
            s2k = S2k.read(in);
        } else if (s2kUsage == 253) {
            throw new PgpException("AEAD-protected secret keys are not supported yet");
        } else if (s2kUsage != 0) {
            // legacy form: the usage byte is the symmetric algorithm, with an implicit
            // simple MD5 S2K of the passphrase
            symAlgo = s2kUsage;
            s2k = null;
        }
        if (s2kUsage != 0 && (s2k == null || s2k.type != 101))
            iv = Packets.read(in, Ciphers.blockSize(symAlgo));
        secretData = in.readAllBytes();
    }

    /** Builds a key from its version, creation time, algorithm and public key material. */
    static PgpKey create(int version, long created, int algorithm, byte[] material)
            throws IOException {
        // v5 and v6 carry a 4-octet material-length field
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(version);
        Packets.u32(b, created);
        b.write(algorithm);
        if (version >= 5) Packets.u32(b, material.length);
        b.write(material);
        return new PgpKey(b.toByteArray());   // parses + computes the fingerprint
    }

    private byte[] computeFingerprint() throws PgpException {
        if (version <= 3) {
            // v2/v3 "PGP 2.x" keys: MD5 over the two public MPIs (no length prefixes)
            MessageDigest md = Fips.md5();
            for (int i = 0; i < 2; i++) {
                byte[] b = mpis[i].toByteArray();
                int off = b.length > 1 && b[0] == 0 ? 1 : 0;
                md.update(b, off, b.length - off);
            }
            return md.digest();
        }
        // v4: SHA-1 over 0x99 || 2-octet length || public key body.
        // v5/v6: SHA-256 over 0x9A/0x9B || 4-octet length || public key body.
        MessageDigest md;
        if (version == 4) {
            md = Hashes.create(2);
            md.update((byte) 0x99);
            md.update((byte) (publicBody.length >>> 8));
            md.update((byte) publicBody.length);
        } else {
            md = Hashes.create(8);
            md.update((byte) (version == 5 ? 0x9A : 0x9B));
            md.update((byte) (publicBody.length >>> 24));
            md.update((byte) (publicBody.length >>> 16));
            md.update((byte) (publicBody.length >>> 8));
            md.update((byte) publicBody.length);
        }
        md.update(publicBody);
        return md.digest();
    }

    public byte[] getFingerprint() {
        return fingerprint.clone();
    }

    public String getFingerprintHex() {
        return Packets.hex(fingerprint);
    }

    /** The key ID: v4 the last 8 octets of the fingerprint, v5/v6 the first 8,
     *  v3 the low 64 bits of the RSA modulus. */
    public long getKeyId() {
        if (version <= 3) return mpis[0].longValue();   // low 64 bits of the RSA modulus
        int off = version == 4 ? fingerprint.length - 8 : 0;
        long id = 0;
        for (int i = 0; i < 8; i++) id = (id << 8) | (fingerprint[off + i] & 0xFF);
        return id;
    }

    public byte[] getPublicBody() {
        return publicBody.clone();
    }

    /** v3 keys: the packet's validity-in-days field (0 = the key never expires). */
    public int getV3ValidDays() {
        return v3ValidDays;
    }

    public boolean hasSecret() {
        return hasSecret;
    }

    /** True when the secret part is only a reference to a key elsewhere (GnuPG stub). */
    public boolean isSecretStub() {
        return hasSecret && s2k != null && s2k.type == 101;
    }

    /** True when the secret part is stored in this key rather than being a GnuPG stub. */
    public boolean isSecretHere() {
        return hasSecret && !isSecretStub();
    }

    /** True when this key can be used for private-key operations. False for GnuPG stubs
     *  and for secret parts that could not be parsed. */
    public boolean isSecretUsable() {
        return isSecretHere() && unusable == null;
    }

    /** True when the secret part is passphrase-encrypted (it asks for a passphrase). */
    public boolean isProtected() {
        // for a secret part that could not be parsed, a first octet of 0 means unprotected
        if (unusable != null) return rawSecret.length > 0 && rawSecret[0] != 0;
        return hasSecret && s2kUsage != 0;
    }

    public EcCurves.Curve getCurve() {
        return curve;
    }

    /** True for algorithms usable as encryption subkeys here. */
    public boolean canEncrypt() {
        // v3 keys are never used for encryption
        if (version <= 3) return false;
        return algorithm == RSA || algorithm == RSA_E || algorithm == ELGAMAL
                || algorithm == ELGAMAL_ES || algorithm == ECDH
                || algorithm == X25519 || algorithm == X448;
    }

    /** True only when this key can be used by the algorithms implemented here. */
    public boolean isKnownAlgorithm() {
        return switch (algorithm) {
            case RSA, RSA_E, RSA_S, ELGAMAL, ELGAMAL_ES, DSA, ECDH, ECDSA,
                    EDDSA_LEGACY, X25519, X448, ED25519, ED448 -> true;
            default -> false;
        };
    }

    /** True for algorithms usable as signing keys here. */
    public boolean canSign() {
        return algorithm == RSA || algorithm == RSA_S || algorithm == DSA
                || algorithm == ECDSA || algorithm == EDDSA_LEGACY
                || algorithm == ED25519 || algorithm == ED448;
    }

    public int getBitStrength() {
        return switch (algorithm) {
            case RSA, RSA_E, RSA_S, ELGAMAL, ELGAMAL_ES, DSA -> mpis[0].bitLength();
            case X25519, ED25519 -> 255;   // the conventional strength labels
            case X448, ED448 -> 448;
            default -> curve == null ? 0 : curve.bits();
        };
    }

    public static String algorithmName(int algo) {
        return switch (algo) {
            case RSA, RSA_E, RSA_S -> "RSA";
            case ELGAMAL, ELGAMAL_ES -> "ElGamal";
            case DSA -> "DSA";
            case ECDH -> "ECDH";
            case ECDSA -> "ECDSA";
            case EDDSA_LEGACY, ED25519 -> "EdDSA";
            case X25519 -> "X25519";
            case X448 -> "X448";
            case ED448 -> "Ed448";
            default -> "algorithm " + algo;
        };
    }

    /** Decrypts (if protected) and parses the secret material. The passphrase is
     *  encoded as UTF-8. */
    public Secret unlock(char[] password) throws PgpException {
        return unlock(password, false);
    }

    /** As {@link #unlock(char[])}, but with {@code latin1Retry}: when the UTF-8 attempt
     *  fails with a checksum mismatch, also try the passphrase as its low bytes. */
    public Secret unlock(char[] password, boolean latin1Retry) throws PgpException {
        char[] pw = password == null ? new char[0] : password;
        byte[] utf8 = new String(pw).getBytes(StandardCharsets.UTF_8);
        try {
            return unlock(utf8);
        } catch (PgpException e) {
            if (!latin1Retry) throw e;
            byte[] low = S2k.lowBytes(pw);
            if (e.reason != 2
                    || e.getMessage() == null || !e.getMessage().startsWith("checksum mismatch")
                    || Arrays.equals(low, utf8)) throw e;
            return unlock(low);
        }
    }

    private Secret unlock(byte[] password) throws PgpException {
        if (!hasSecret) throw new PgpException("no secret key");
        if (unusable != null) throw new PgpException(
                "the secret key cannot be used here: " + unusable);
        if (isSecretStub()) throw new PgpException(
                "this secret key is not here (GnuPG stub, e.g. on a smartcard)");
        byte[] plain = secretData.clone();
        if (s2kUsage != 0) {
            if (!Ciphers.available(symAlgo))
                throw new PgpException("the secret key is protected with " + Ciphers.name(symAlgo)
                        + ", which is not available");
            byte[] key;
            if (s2k != null) {
                key = s2k.key(password, Ciphers.keySize(symAlgo));
            } else {
                // legacy protection: no S2K field in the packet — a simple MD5 S2K of the passphrase
                try {
                    key = S2k.read(new ByteArrayInputStream(new byte[]{0, 1}))
                            .key(password, Ciphers.keySize(symAlgo));
                } catch (IOException e) {
                    throw new PgpException("legacy key protection", e);
                }
            }
            if (version <= 3) return unlockV3(Ciphers.create(symAlgo, key));
            Ciphers.cfbDecrypt(Ciphers.create(symAlgo, key), iv, plain);
        }
        // strip and verify the checksum: for an unprotected key a mismatch means corrupt
        // key data, for a protected key most likely a wrong passphrase
        int checkLen = s2kUsage == 254 ? 20 : 2;
        if (plain.length < checkLen) throw new PgpException(
                2, "wrong password (secret key data too short)");
        byte[] material = java.util.Arrays.copyOf(plain, plain.length - checkLen);
        if (s2kUsage == 254) {
            MessageDigest sha = Hashes.create(2);
            if (!MessageDigest.isEqual(sha.digest(material),
                    java.util.Arrays.copyOfRange(plain, material.length, plain.length)))
                throw new PgpException(2,
                        "checksum mismatch in checksum of 20 bytes");
        } else {
            int sum = 0;
            for (byte x : material) sum += x & 0xFF;
            int stored = (plain[material.length] & 0xFF) << 8 | (plain[material.length + 1] & 0xFF);
            if ((sum & 0xFFFF) != stored)
                throw new PgpException(s2kUsage == 0 ? 0 : 2,
                        s2kUsage == 0 ? "corrupt secret key (checksum)"
                                : "checksum mismatch in checksum of 2 bytes");
        }
        try {
            return parseSecretMaterial(material);
        } catch (IOException e) {
            // in the unprotected case material that does not parse is corruption,
            // otherwise most likely a wrong passphrase
            throw new PgpException(s2kUsage == 0 ? 0 : 2,
                    s2kUsage == 0 ? "corrupt secret key (material does not parse)"
                    : "wrong password (secret key material does not parse)", e);
        }
    }

    /** PGP 2.x secret keys: each of the four secret MPIs is CFB-encrypted on its own, the
     *  IV resynced from the preceding cipher-text, followed by a 16-bit checksum over the
     *  decrypted MPIs. A wrong passphrase is caught by the checksum. */
    private Secret unlockV3(Ciphers.BlockCipher c) throws PgpException {
        byte[] enc = secretData;
        byte[] data = new byte[enc.length];
        byte[] v = iv.clone();
        int pos = 0;
        for (int i = 0; i != 4; i++) {
            if (pos + 2 > enc.length)
                throw new PgpException(2,
                        "out of range encLen found in encData");
            int encLen = (((enc[pos] & 0xff) << 8 | (enc[pos + 1] & 0xff)) + 7) / 8;
            data[pos] = enc[pos];
            data[pos + 1] = enc[pos + 1];
            if (encLen > enc.length - (pos + 2))
                throw new PgpException(2,
                        "out of range encLen found in encData");
            byte[] tmp = Arrays.copyOfRange(enc, pos + 2, pos + 2 + encLen);
            Ciphers.cfbDecrypt(c, v, tmp);
            System.arraycopy(tmp, 0, data, pos + 2, tmp.length);
            pos += 2 + encLen;
            if (i != 3) {
                if (pos < v.length)
                    throw new PgpException(2,
                            "out of range encLen found in encData");
                v = Arrays.copyOfRange(enc, pos - v.length, pos);
            }
        }
        if (pos + 2 > enc.length)
            throw new PgpException(2,
                    "out of range encLen found in encData");
        int cs = (enc[pos] & 0xff) << 8 | (enc[pos + 1] & 0xff);
        int calc = 0;
        for (int j = 0; j < pos; j++) calc += data[j] & 0xff;
        calc &= 0xffff;
        if (calc != cs)
            throw new PgpException(2,
                    "checksum mismatch: passphrase wrong, expected "
                            + Integer.toHexString(cs) + " found " + Integer.toHexString(calc));
        try {
            return parseSecretMaterial(java.util.Arrays.copyOf(data, pos));
        } catch (IOException e) {
            throw new PgpException(2,
                    "wrong password (secret key material does not parse)", e);
        }
    }

    private Secret parseSecretMaterial(byte[] m) throws IOException {
        InputStream in = new ByteArrayInputStream(m);
        switch (algorithm) {
            case RSA, RSA_E, RSA_S -> {
                return new Secret(new BigInteger[]{Packets.mpi(in), Packets.mpi(in), Packets.mpi(in), Packets.mpi(in)}, null);
            }
            case ELGAMAL, DSA, ECDH, ECDSA, ELGAMAL_ES, EDDSA_LEGACY -> {
                return new Secret(new BigInteger[]{Packets.mpi(in)}, null);
            }
            case X25519 -> {
                return new Secret(null, Packets.read(in, 32));
            }
            case X448 -> {
                return new Secret(null, Packets.read(in, 56));
            }
            case ED25519 -> {
                return new Secret(null, Packets.read(in, 32));
            }
            case ED448 -> {
                return new Secret(null, Packets.read(in, 57));
            }
            default -> throw new PgpException("unsupported key algorithm " + algorithm);
        }
    }

    /** Serialises the secret material to plaintext packet form. */
    static byte[] encodeSecretMaterial(PgpKey k, Secret s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (s.mpis != null) {
            for (BigInteger v : s.mpis) Packets.mpi(b, v);
        } else {
            b.write(s.nativeKey);
        }
        return b.toByteArray();
    }

    /** Sets the secret part: a null password leaves it unprotected with a 2-octet checksum,
     *  otherwise AES-256 with an iterated S2K and a SHA-1 integrity hash. */
    void setSecret(Secret s, char[] password, SecureRandom rnd) throws IOException {
        if (version <= 3)
            throw new PgpException("the secret part of a v3 (PGP 2.x) key cannot be changed here");
        if (version > 4)
            throw new PgpException("v" + version + " secret keys are not supported yet");
        byte[] material = encodeSecretMaterial(this, s);
        hasSecret = true;
        rawSecret = null;
        unusable = null;
        if (password == null) {
            s2kUsage = 0;
            s2k = null;
            iv = null;
            int sum = 0;
            for (byte x : material) sum += x & 0xFF;
            secretData = Arrays.copyOf(material, material.length + 2);
            secretData[material.length] = (byte) (sum >>> 8);
            secretData[material.length + 1] = (byte) sum;
        } else {
            s2kUsage = 254;
            symAlgo = 9;   // AES-256
            s2k = S2k.iterated(rnd);
            iv = new byte[16];
            rnd.nextBytes(iv);
            byte[] sha = Hashes.create(2).digest(material);
            byte[] plain = Arrays.copyOf(material, material.length + 20);
            System.arraycopy(sha, 0, plain, material.length, 20);
            Ciphers.cfbEncrypt(Ciphers.create(symAlgo, s2k.key(password, 32)), iv, plain);
            secretData = plain;
        }
    }

    /** The secret key packet body. */
    public byte[] getSecretBody() throws IOException {
        if (!hasSecret) throw new PgpException("no secret key");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(publicBody);
        if (rawSecret != null) {           // secret part as read: keep as-is
            b.write(rawSecret);
            return b.toByteArray();
        }
        b.write(s2kUsage);
        if (s2kUsage == 254 || s2kUsage == 255) {
            b.write(symAlgo);
            s2k.write(b);
        }
        if (iv != null) b.write(iv);
        b.write(secretData);
        return b.toByteArray();
    }

    public PgpKey publicOnly() throws IOException {
        return new PgpKey(publicBody);
    }

    @Override
    public String toString() {
        return algorithmName(algorithm) + "/" + getBitStrength() + " "
                + String.format("%016X", getKeyId());
    }
}
