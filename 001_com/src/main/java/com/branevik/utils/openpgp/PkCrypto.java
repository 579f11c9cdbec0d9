package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/** The public-key cryptography of OpenPGP: it builds and reads the key material the packets
 *  carry, runs the algorithms through the JCA under the FIPS rules, and adds what the JCA
 *  does not - EME-PKCS1-v1_5 for ElGamal, and the padding, checksum and AES Key Wrap the
 *  OpenPGP ECDH key type needs. */
public final class PkCrypto {
    private PkCrypto() {}

    // === Material as OpenPGP writes and reads it =================================

    /** sym-algo || key || sum16(key) - the OpenPGP session-key block. */
    static byte[] sessionKeyBlock(int symAlgo, byte[] key) {
        byte[] m = new byte[key.length + 3];
        m[0] = (byte) symAlgo;
        System.arraycopy(key, 0, m, 1, key.length);
        int sum = 0; for (byte b : key) sum += b & 0xff;
        m[m.length - 2] = (byte) (sum >>> 8);
        m[m.length - 1] = (byte) sum;
        return m;
    }

    /** Back to [symAlgo, key...]; rejects a block whose checksum does not add up. With
     *  {@code v6} the block is the key plus its 2-octet sum, and the result starts with 0. */
    static byte[] checkSessionKeyBlock(byte[] m, boolean v6) throws PgpException {
        if (!v6) return checkSessionKeyBlock(m);
        int ks = m.length - 2;
        if (ks != 16 && ks != 24 && ks != 32)
            throw new PgpException("wrong key (session key block of " + m.length + " bytes)");
        int sum = 0;
        for (int i = 0; i < ks; i++) sum += m[i] & 0xff;
        if ((sum & 0xffff) != ((m[ks] & 0xff) << 8 | (m[ks + 1] & 0xff)))
            throw new PgpException("wrong key (session key checksum)");
        byte[] out = new byte[ks + 1];
        System.arraycopy(m, 0, out, 1, ks);
        return out;
    }

    static byte[] checkSessionKeyBlock(byte[] m) throws PgpException {
        if (m.length < 4) throw new PgpException("wrong key (session key block too short)");
        int algo = m[0] & 0xff;
        int ks = Ciphers.keySize(algo);
        if (ks < 0 || m.length != ks + 3)
            throw new PgpException("wrong key (session key block does not fit " + Ciphers.name(algo) + ")");
        int sum = 0;
        for (int i = 1; i < m.length - 2; i++) sum += m[i] & 0xff;
        if ((sum & 0xffff) != ((m[m.length - 2] & 0xff) << 8 | (m[m.length - 1] & 0xff)))
            throw new PgpException("wrong key (session key checksum)");
        return Arrays.copyOf(m, m.length - 2);
    }

    /** The public-key part of a PKESK. */
    static byte[] encryptSessionKey(PgpKey k, int symAlgo, byte[] key, SecureRandom rnd) throws IOException {
        PgpFips.encryptTo(k);
        byte[] m = sessionKeyBlock(symAlgo, key);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            switch (k.algorithm) {
                case 1: case 2: { // RSA
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(javax.crypto.Cipher.ENCRYPT_MODE, rsaPublic(k), rnd);
                    Packets.mpiBytes(out, c.doFinal(m));
                    return out.toByteArray();
                }
                case 16: case 20: { // ElGamal
                    BigInteger p = k.mpis[0], g = k.mpis[1], y = k.mpis[2];
                    BigInteger em = new BigInteger(1, eme(m, (p.bitLength() + 7) / 8, rnd));
                    BigInteger kk; // the ephemeral exponent, |p|-1 bits, non-zero
                    do kk = new BigInteger(p.bitLength() - 1, rnd); while (kk.signum() == 0);
                    Packets.mpi(out, g.modPow(kk, p));
                    Packets.mpi(out, em.multiply(y.modPow(kk, p)).mod(p));
                    return out.toByteArray();
                }
                case 18: // ECDH
                    return ecdhEncrypt(k, m, rnd);
                default:
                    throw new PgpException("cannot encrypt to a " + PgpKey.algorithmName(k.algorithm) + " key");
            }
        } catch (GeneralSecurityException e) {
            throw new PgpException("encrypting the session key failed: " + e, e);
        }
    }

    /** The session-key block back: [symAlgo, key...]. */
    static byte[] decryptSessionKey(PgpKey k, PgpKey.Secret s, InputStream fields) throws IOException {
        return decryptSessionKey(k, s, fields, false);
    }

    /** With {@code v6} the block is the v6 form - the key plus its 2-octet sum; the
     *  decryption itself is the same for both forms. */
    static byte[] decryptSessionKey(PgpKey k, PgpKey.Secret s, InputStream fields, boolean v6) throws IOException {
        PgpFips.decryptWith(k);
        try {
            switch (k.algorithm) {
                case 1: case 2: { // RSA
                    byte[] ct = Packets.mpiBytes(fields);
                    int len = (k.mpis[0].bitLength() + 7) / 8;
                    if (ct.length < len) ct = leftPad(ct, len); // MPI dropped leading zeros
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(javax.crypto.Cipher.DECRYPT_MODE, rsaPrivate(k, s));
                    return checkSessionKeyBlock(c.doFinal(ct), v6);
                }
                case 16: case 20: { // ElGamal - our own arithmetic and padding strip
                    BigInteger p = k.mpis[0];
                    BigInteger c1 = Packets.mpi(fields), c2 = Packets.mpi(fields);
                    BigInteger x = s.mpis[0];
                    BigInteger em = c2.multiply(c1.modPow(p.subtract(BigInteger.ONE).subtract(x), p)).mod(p);
                    return checkSessionKeyBlock(unEme(EcCurves.fixed(em, (p.bitLength() + 7) / 8)), v6);
                }
                case 18: // ECDH
                    return checkSessionKeyBlock(ecdhDecrypt(k, s, fields), v6);
                default:
                    throw new PgpException("cannot decrypt with a "
                        + PgpKey.algorithmName(k.algorithm) + " key");
            }
        } catch (GeneralSecurityException e) {
            throw new PgpException("wrong key (decrypting the session key failed: "
                + e.getMessage() + ")", e);
        }
    }

    // === EME-PKCS1-v1_5 ================================================

    /** 0x00 02 PS 0x00 M, PS being non-zero random octets. */
    static byte[] eme(byte[] m, int k, SecureRandom rnd) throws PgpException {
        if (m.length > k - 11) throw new PgpException("key too small for the session key");
        byte[] em = new byte[k];
        em[1] = 2;
        for (int i = 2; i < k - m.length - 1; ) { // PS: non-zero random bytes
            int b = rnd.nextInt(256);
            if (b != 0) em[i++] = (byte) b;
        }
        System.arraycopy(m, 0, em, k - m.length, m.length);
        return em;
    }

    /** The message out of 0x00 02 PS 0x00 M, strictly. */
    static byte[] unEme(byte[] em) throws PgpException {
        if (em.length < 11 || em[0] != 0 || em[1] != 2)
            throw new PgpException("wrong key (bad session key padding)");
        int i = 2;
        while (i < em.length && em[i] != 0) i++;
        if (i < 10 || i >= em.length) // PS at least 8 octets, then the zero separator
            throw new PgpException("wrong key (bad session key padding)");
        return Arrays.copyOfRange(em, i + 1, em.length);
    }

    static byte[] leftPad(byte[] b, int len) {
        if (b.length >= len) return b;
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, len - b.length, b.length);
        return out;
    }

    // === ECDH ===============================================

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    /** Param = curve OID || alg(18) || 03 01 kdfHash kdfCipher || "Anonymous
     *  Sender    " || the fingerprint (20 octets for a v4 key, else 32) - with the key's
     *  own kdf hash and cipher. */
    private static byte[] kdfParam(PgpKey k) throws IOException {
        java.io.ByteArrayOutputStream p = new java.io.ByteArrayOutputStream();
        p.write(k.curve.oid.length);
        p.write(k.curve.oid);
        p.write(18); // the ECDH public key algorithm id
        p.write(new byte[] { 3, 1, (byte) k.kdfHash, (byte) k.kdfCipher });
        p.write("Anonymous Sender    ".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        byte[] fp = k.getFingerprint();
        p.write(fp, 0, k.version == 4 ? 20 : 32);
        return p.toByteArray();
    }

    /** The concatenation KDF over the shared secret, cut to the key-wrap cipher's key size. */
    private static byte[] kek(PgpKey k, byte[] z) throws IOException {
        java.security.MessageDigest md = Hashes.create(k.kdfHash);
        md.update(new byte[] { 0, 0, 0, 1 }); // counter 1, then z || param
        md.update(z);
        md.update(kdfParam(k));
        return Arrays.copyOf(md.digest(), Ciphers.keySize(k.kdfCipher));
    }

    /** The same KDF run inside the module - the private key, the peer's public key and
     *  the KDF param stay in there, the KEK is all that comes out. */
    private static byte[] moduleKek(PgpKey k, java.security.PrivateKey priv, java.security.PublicKey pub)
            throws IOException {
        try {
            return Fips.module().ecdhConcatKdf(priv, pub, Hashes.name(k.kdfHash),
                kdfParam(k), Ciphers.keySize(k.kdfCipher));
        } catch (IOException | RuntimeException e) {
            throw e; // passed on as they are
        } catch (Exception e) {
            throw new PgpException("ECDH in the module failed: " + e.getMessage(), e);
        }
    }

    /** [mpi of the ephemeral public point, then 1-octet length || AES-wrapped block]. */
    private static byte[] ecdhEncrypt(PgpKey k, byte[] m, SecureRandom rnd)
            throws IOException, GeneralSecurityException {
        if (k.curve == null || !k.curve.available())
            throw new PgpException("unsupported ECDH curve");
        byte[] ephemeral, z; byte[] fipsKek = null; // the module's KEK, when FIPS runs
        if (PgpFips.on()) {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
            g.initialize(k.curve.jdkSpec, Fips.random());
            java.security.KeyPair kp = g.generateKeyPair();
            java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW();
            ephemeral = EcCurves.encodePoint(k.curve, new BigInteger[] { w.getAffineX(), w.getAffineY() });
            fipsKek = moduleKek(k, kp.getPrivate(), ecPublic(k));
            z = null;
        } else if (k.curve.kind == EcCurves.Kind.MONTGOMERY) {
            String name = k.curve == EcCurves.CURVE25519 ? "X25519" : "X448";
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance(name);
            g.initialize(new java.security.spec.NamedParameterSpec(name), rnd);
            java.security.KeyPair kp = g.generateKeyPair();
            byte[] u = xecEncode(((java.security.interfaces.XECPublicKey) kp.getPublic()).getU(), k.curve.fieldBytes);
            ephemeral = concat(new byte[] { 0x40 }, u); // 0x40 || u, native order both ends
            javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("XDH");
            ka.init(kp.getPrivate());
            ka.doPhase(xecPublic(k.curve, Arrays.copyOfRange(k.point, 1, k.point.length)), true);
            z = ka.generateSecret();
        } else if (k.curve.jdkSpec != null) { // the JDK does ECDH on this curve
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
            g.initialize(k.curve.jdkSpec, rnd);
            java.security.KeyPair kp = g.generateKeyPair();
            java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW();
            ephemeral = EcCurves.encodePoint(k.curve, new BigInteger[] { w.getAffineX(), w.getAffineY() });
            javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECDH");
            ka.init(kp.getPrivate());
            ka.doPhase(ecPublic(k), true);
            z = EcCurves.fixed(new BigInteger(1, ka.generateSecret()), k.curve.fieldBytes);
        } else { // our own arithmetic
            BigInteger d = randomScalar(k.curve, rnd);
            ephemeral = EcCurves.encodePoint(k.curve,
                EcCurves.affine(k.curve, EcCurves.mul(k.curve, d, EcCurves.base(k.curve))));
            BigInteger[] shared = EcCurves.affine(k.curve,
                EcCurves.mul(k.curve, d, EcCurves.decodePoint(k.curve, k.point)));
            z = EcCurves.fixed(shared[0], k.curve.fieldBytes);
        }
        // the session key is padded (PKCS#5 style) to a multiple of 8, then AES-wrapped
        int pad = 8 - m.length % 8;
        byte[] padded = Arrays.copyOf(m, m.length + pad);
        Arrays.fill(padded, m.length, padded.length, (byte) pad);
        javax.crypto.Cipher wrap = javax.crypto.Cipher.getInstance("AESWrap");
        wrap.init(javax.crypto.Cipher.WRAP_MODE, new javax.crypto.spec.SecretKeySpec(
            fipsKek != null ? fipsKek : kek(k, z), "AES"));
        byte[] c = wrap.wrap(new javax.crypto.spec.SecretKeySpec(padded, "AES"));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Packets.mpiBytes(out, ephemeral);
        out.write(c.length); // always shorter than 256
        out.write(c);
        return out.toByteArray();
    }

    /** The block back out; the padding is checked strictly. */
    private static byte[] ecdhDecrypt(PgpKey k, PgpKey.Secret s, InputStream fields)
            throws IOException, GeneralSecurityException {
        if (k.curve == null || !k.curve.available())
            throw new PgpException("unsupported ECDH curve");
        byte[] ephemeral = Packets.mpiBytes(fields);
        int cl = Packets.need(fields);
        byte[] c = Packets.read(fields, cl);
        byte[] z = null; byte[] fipsKek = null;
        if (PgpFips.on()) {
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
            java.security.PrivateKey priv = kf.generatePrivate(
                new java.security.spec.ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec));
            BigInteger[] e = EcCurves.decodePoint(k.curve, ephemeral);
            java.security.PublicKey pub = kf.generatePublic(new java.security.spec.ECPublicKeySpec(
                new java.security.spec.ECPoint(e[0], e[1]), k.curve.jdkSpec));
            fipsKek = moduleKek(k, priv, pub);
        } else if (k.curve.kind == EcCurves.Kind.MONTGOMERY) {
            // the 0x40-prefixed public is little-endian u; the secret scalar is an MPI of
            // big-endian bytes, so it is reversed (and left-padded) to the native order
            if (ephemeral.length != k.curve.fieldBytes + 1 || ephemeral[0] != 0x40)
                throw new PgpException("bad ECDH ephemeral key");
            javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("XDH");
            ka.init(xecPrivate(k.curve, reverse(leftPad(unsigned(s.mpis[0]), k.curve.fieldBytes))));
            ka.doPhase(xecPublic(k.curve, Arrays.copyOfRange(ephemeral, 1, ephemeral.length)), true);
            z = ka.generateSecret();
        } else if (k.curve.jdkSpec != null) {
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
            java.security.PrivateKey priv = kf.generatePrivate(
                new java.security.spec.ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec));
            BigInteger[] e = EcCurves.decodePoint(k.curve, ephemeral);
            java.security.PublicKey pub = kf.generatePublic(new java.security.spec.ECPublicKeySpec(
                new java.security.spec.ECPoint(e[0], e[1]), k.curve.jdkSpec));
            javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECDH");
            ka.init(priv);
            ka.doPhase(pub, true);
            z = EcCurves.fixed(new BigInteger(1, ka.generateSecret()), k.curve.fieldBytes);
        } else {
            BigInteger[] shared = EcCurves.affine(k.curve,
                EcCurves.mul(k.curve, s.mpis[0], EcCurves.decodePoint(k.curve, ephemeral)));
            z = EcCurves.fixed(shared[0], k.curve.fieldBytes);
        }
        // a forged block fails the wrap's integrity check; the padding is checked as well
        javax.crypto.Cipher unwrap = javax.crypto.Cipher.getInstance("AESWrap");
        unwrap.init(javax.crypto.Cipher.UNWRAP_MODE, new javax.crypto.spec.SecretKeySpec(
            fipsKek != null ? fipsKek : kek(k, z), "AES"));
        byte[] padded = unwrap.unwrap(c, "AES", javax.crypto.Cipher.SECRET_KEY).getEncoded();
        int pad = padded[padded.length - 1] & 0xff;
        if (pad < 1 || pad >= padded.length)
            throw new PgpException("wrong key (bad ECDH padding)");
        for (int i = padded.length - pad; i < padded.length; i++)
            if ((padded[i] & 0xff) != pad)
                throw new PgpException("wrong key (bad ECDH padding)");
        return Arrays.copyOf(padded, padded.length - pad);
    }

    /** A random scalar in [1, n). */
    private static BigInteger randomScalar(EcCurves.Curve c, SecureRandom rnd) {
        for (;;) {
            BigInteger d = new BigInteger(c.n.bitLength(), rnd);
            if (d.signum() != 0 && d.compareTo(c.n) < 0) return d;
        }
    }

    /** A u-coordinate in its wire encoding: little-endian, whole field. */
    static byte[] xecEncode(BigInteger u, int len) {
        return reverse(EcCurves.fixed(u, len));
    }

    private static java.security.PublicKey xecPublic(EcCurves.Curve c, byte[] nativeU)
            throws GeneralSecurityException {
        // the JDK wants the big-endian number, the key material is little-endian
        byte[] be = reverse(nativeU);
        if (c == EcCurves.CURVE25519) be[0] &= 0x7f; // mask the ignored top bit
        String name = c == EcCurves.CURVE25519 ? "X25519" : "X448";
        return java.security.KeyFactory.getInstance("XDH").generatePublic(
            new java.security.spec.XECPublicKeySpec(new java.security.spec.NamedParameterSpec(name),
                new BigInteger(1, be)));
    }

    private static java.security.PrivateKey xecPrivate(EcCurves.Curve c, byte[] nativeScalar)
            throws GeneralSecurityException {
        String name = c == EcCurves.CURVE25519 ? "X25519" : "X448";
        return java.security.KeyFactory.getInstance("XDH").generatePrivate(
            new java.security.spec.XECPrivateKeySpec(new java.security.spec.NamedParameterSpec(name),
                nativeScalar));
    }

    // === RSA =========================================================

    /** The RSA public key as the JDK reads it (n, e). */
    static java.security.PublicKey rsaPublic(PgpKey k) throws GeneralSecurityException {
        return java.security.KeyFactory.getInstance("RSA").generatePublic(
            new java.security.spec.RSAPublicKeySpec(k.mpis[0], k.mpis[1]));
    }

    /** The RSA private key, from the packet's d, p, q - the CRT parameters are rebuilt. */
    static java.security.PrivateKey rsaPrivate(PgpKey k, PgpKey.Secret s)
            throws GeneralSecurityException {
        BigInteger n = k.mpis[0], e = k.mpis[1], d = s.mpis[0], p = s.mpis[1], q = s.mpis[2];
        return java.security.KeyFactory.getInstance("RSA").generatePrivate(
            new java.security.spec.RSAPrivateCrtKeySpec(n, e, d, p, q,
                d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)),
                q.modInverse(p)));
    }

    /** The OpenPGP point as a JDK public key. */
    private static java.security.PublicKey ecPublic(PgpKey k)
            throws GeneralSecurityException, PgpException {
        BigInteger[] w = EcCurves.decodePoint(k.curve, k.point);
        return java.security.KeyFactory.getInstance("EC").generatePublic(
            new java.security.spec.ECPublicKeySpec(
                new java.security.spec.ECPoint(w[0], w[1]), k.curve.jdkSpec));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // === signatures ====================================================

    /** Sign a literal digest with the key, writing the signature fields the packet
     *  carries. RSA PKCS1-v1.5 is DigestInfo||hash under the raw padder; EdDSA with
     *  algorithm 22 splits the signature into two MPIs, the native EdDSA algorithms
     *  write the signature as it is. */
    static byte[] sign(PgpKey k, PgpKey.Secret s, int hashAlgo, byte[] digest, SecureRandom rnd)
            throws IOException {
        PgpFips.signWith(k, hashAlgo);
        if (PgpFips.on()) rnd = Fips.random(); // in FIPS mode the module's randomness is used
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            switch (k.algorithm) {
                case 1: case 3: { // RSA
                    java.security.Signature sig = java.security.Signature.getInstance("NONEwithRSA");
                    sig.initSign(rsaPrivate(k, s), rnd);
                    sig.update(concat(Hashes.digestInfoPrefix(hashAlgo), digest));
                    Packets.mpiBytes(out, sig.sign());
                    return out.toByteArray();
                }
                case 17: { // DSA, computed here
                    BigInteger p = k.mpis[0], q = k.mpis[1], g = k.mpis[2], x = s.mpis[0];
                    BigInteger h = truncate(digest, q.bitLength()), r, ss;
                    do {
                        BigInteger kk;
                        do { kk = new BigInteger(q.bitLength(), rnd); }
                        while (kk.signum() == 0 || kk.compareTo(q) >= 0);
                        r = g.modPow(kk, p).mod(q);
                        ss = kk.modInverse(q).multiply(h.add(x.multiply(r))).mod(q);
                    } while (r.signum() == 0 || ss.signum() == 0);
                    Packets.mpi(out, r);
                    Packets.mpi(out, ss);
                    return out.toByteArray();
                }
                case 19: { // ECDSA, P1363 r||s from the JDK where there is a JDK curve
                    BigInteger[] rs;
                    if (PgpFips.on()) {
                        java.security.Signature sig = java.security.Signature.getInstance("NONEwithECDSA");
                        sig.initSign(java.security.KeyFactory.getInstance("EC").generatePrivate(
                            new java.security.spec.ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec)), rnd);
                        sig.update(digest);
                        rs = derToRs(sig.sign());
                    } else if (k.curve.jdkSpec != null) {
                        java.security.Signature sig = java.security.Signature.getInstance("NONEwithECDSAinP1363Format");
                        sig.initSign(java.security.KeyFactory.getInstance("EC").generatePrivate(
                            new java.security.spec.ECPrivateKeySpec(s.mpis[0], k.curve.jdkSpec)), rnd);
                        sig.update(digest);
                        byte[] b = sig.sign();
                        rs = new BigInteger[] {
                            new BigInteger(1, Arrays.copyOf(b, b.length / 2)),
                            new BigInteger(1, Arrays.copyOfRange(b, b.length / 2, b.length)) };
                    } else {
                        rs = ecdsaSign(k.curve, s.mpis[0], digest, rnd);
                    }
                    Packets.mpi(out, rs[0]);
                    Packets.mpi(out, rs[1]);
                    return out.toByteArray();
                }
                case 22: case 27: case 28: { // EdDSA
                    boolean ed448 = k.algorithm == 28 || k.curve == EcCurves.ED448;
                    String name = ed448 ? "Ed448" : "Ed25519";
                    // algorithm 22 keeps the seed as an MPI, the native algorithms as raw bytes
                    byte[] seed = k.algorithm == 22
                        ? leftPad(unsigned(s.mpis[0]), ed448 ? 57 : 32) : s.nativeKey;
                    java.security.Signature sig = java.security.Signature.getInstance(name);
                    sig.initSign(java.security.KeyFactory.getInstance(name).generatePrivate(
                        new java.security.spec.EdECPrivateKeySpec(
                            new java.security.spec.NamedParameterSpec(name), seed)));
                    sig.update(digest);
                    byte[] b = sig.sign();
                    if (k.algorithm == 22) { // R and S as two MPIs
                        Packets.mpiBytes(out, Arrays.copyOf(b, b.length / 2));
                        Packets.mpiBytes(out, Arrays.copyOfRange(b, b.length / 2, b.length));
                    } else {
                        out.write(b);
                    }
                    return out.toByteArray();
                }
                default:
                    throw new PgpException("cannot sign with a "
                        + PgpKey.algorithmName(k.algorithm) + " key");
            }
        } catch (GeneralSecurityException e) {
            throw new PgpException("signing failed: " + e, e);
        }
    }

    /** The packet's signature fields against the key's public material, over the digest. */
    static boolean verify(PgpKey k, int hashAlgo, byte[] digest, InputStream fields) throws IOException {
        PgpFips.verifyWith(k, hashAlgo);
        try {
            switch (k.algorithm) {
                case 1: case 3: { // RSA - tolerate the MPI losing the signature's leading zeros
                    byte[] sigBytes = leftPad(Packets.mpiBytes(fields), (k.mpis[0].bitLength() + 7) / 8);
                    java.security.Signature sig = java.security.Signature.getInstance("NONEwithRSA");
                    sig.initVerify(rsaPublic(k));
                    sig.update(concat(Hashes.digestInfoPrefix(hashAlgo), digest));
                    return sig.verify(sigBytes);
                }
                case 17: { // DSA
                    BigInteger p = k.mpis[0], q = k.mpis[1], g = k.mpis[2], y = k.mpis[3];
                    BigInteger r = Packets.mpi(fields), s = Packets.mpi(fields);
                    if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
                        return false;
                    if (PgpFips.on()) {
                        java.security.Signature sig = java.security.Signature.getInstance("NONEwithDSA");
                        sig.initVerify(java.security.KeyFactory.getInstance("DSA").generatePublic(
                            new java.security.spec.DSAPublicKeySpec(y, p, q, g)));
                        sig.update(digest);
                        return sig.verify(rsToDer(r, s));
                    }
                    BigInteger w = s.modInverse(q);
                    BigInteger u1 = truncate(digest, q.bitLength()).multiply(w).mod(q);
                    BigInteger u2 = r.multiply(w).mod(q);
                    BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
                    return v.equals(r);
                }
                case 19: { // ECDSA
                    BigInteger r = Packets.mpi(fields), s = Packets.mpi(fields);
                    if (k.curve == null || !k.curve.available())
                        throw new PgpException("unsupported ECDSA curve");
                    if (PgpFips.on()) {
                        if (r.signum() <= 0 || s.signum() <= 0
                                || r.compareTo(k.curve.n) >= 0 || s.compareTo(k.curve.n) >= 0)
                            return false;
                        java.security.Signature sig = java.security.Signature.getInstance("NONEwithECDSA");
                        sig.initVerify(ecPublic(k));
                        sig.update(digest);
                        return sig.verify(rsToDer(r, s));
                    }
                    if (k.curve.jdkSpec != null) {
                        int n = (k.curve.n.bitLength() + 7) / 8; // octets of the group order
                        java.security.Signature sig = java.security.Signature.getInstance("NONEwithECDSAinP1363Format");
                        sig.initVerify(ecPublic(k));
                        sig.update(digest);
                        if (r.bitLength() > 8 * n || s.bitLength() > 8 * n) return false;
                        return sig.verify(concat(EcCurves.fixed(r, n), EcCurves.fixed(s, n)));
                    }
                    return ecdsaVerify(k.curve, EcCurves.decodePoint(k.curve, k.point), digest, r, s);
                }
                case 22: case 27: case 28: { // EdDSA
                    boolean ed448 = k.algorithm == 28 || k.curve == EcCurves.ED448;
                    String name = ed448 ? "Ed448" : "Ed25519";
                    int len = ed448 ? 57 : 32;
                    byte[] sigBytes, pub;
                    if (k.algorithm == 22) { // the little-endian R and S as two MPIs
                        byte[] r = Packets.mpiBytes(fields), s = Packets.mpiBytes(fields);
                        if (r.length > len || s.length > len) return false;
                        sigBytes = concat(leftPad(r, len), leftPad(s, len));
                        if (k.point.length != len + 1 || k.point[0] != 0x40)
                            throw new PgpException("bad EdDSA public key");
                        pub = Arrays.copyOfRange(k.point, 1, k.point.length);
                    } else { // native algorithms: R || S flat
                        sigBytes = Packets.read(fields, 2 * len);
                        pub = k.nativeKey; // the native public key
                    }
                    java.security.Signature sig = java.security.Signature.getInstance(name);
                    sig.initVerify(edPublic(name, pub));
                    sig.update(digest);
                    return sig.verify(sigBytes);
                }
                default:
                    throw new PgpException("cannot verify a "
                        + PgpKey.algorithmName(k.algorithm) + " signature");
            }
        } catch (GeneralSecurityException e) {
            return false; // a bad signature, not an error
        }
    }

    /** Little-endian octets with the x sign bit in the top bit, as a JDK public key. */
    private static java.security.PublicKey edPublic(String name, byte[] enc)
            throws GeneralSecurityException {
        byte[] be = reverse(enc);
        boolean xOdd = (be[0] & 0x80) != 0;
        be[0] &= 0x7f;
        return java.security.KeyFactory.getInstance(name).generatePublic(
            new java.security.spec.EdECPublicKeySpec(
                new java.security.spec.NamedParameterSpec(name),
                new java.security.spec.EdECPoint(xOdd, new BigInteger(1, be))));
    }

    /** A signed MPI's big-endian octets, sign octet removed. */
    static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** The leftmost min(hash,n) bits of the digest, as the DSA/ECDSA digest the math takes. */
    static BigInteger truncate(byte[] digest, int bits) {
        BigInteger h = new BigInteger(1, digest);
        int extra = digest.length * 8 - bits;
        return extra > 0 ? h.shiftRight(extra) : h;
    }

    /** Our own ECDSA signing, for curves the JDK does not have. */
    private static BigInteger[] ecdsaSign(EcCurves.Curve c, BigInteger d, byte[] digest, SecureRandom rnd) {
        BigInteger e = truncate(digest, c.n.bitLength());
        for (;;) {
            BigInteger k = randomScalar(c, rnd);
            BigInteger r = EcCurves.affine(c, EcCurves.mul(c, k, EcCurves.base(c)))[0].mod(c.n);
            if (r.signum() == 0) continue;
            BigInteger s = k.modInverse(c.n).multiply(e.add(d.multiply(r))).mod(c.n);
            if (s.signum() != 0) return new BigInteger[] { r, s };
        }
    }

    /** Our own ECDSA verification, for curves the JDK does not have. */
    private static boolean ecdsaVerify(EcCurves.Curve c, BigInteger[] q, byte[] digest, BigInteger r, BigInteger s) {
        if (r.signum() <= 0 || r.compareTo(c.n) >= 0 || s.signum() <= 0 || s.compareTo(c.n) >= 0)
            return false;
        BigInteger e = truncate(digest, c.n.bitLength());
        BigInteger w = s.modInverse(c.n);
        BigInteger[] p = EcCurves.add(c,
            EcCurves.mul(c, e.multiply(w).mod(c.n), EcCurves.base(c)),
            EcCurves.mul(c, r.multiply(w).mod(c.n), q));
        if (EcCurves.isInfinity(p)) return false;
        return EcCurves.affine(c, p)[0].mod(c.n).equals(r);
    }

    /** DER SEQUENCE { INTEGER r, INTEGER s } - what the module's ECDSA returns -
     *  into [r, s]. */
    static BigInteger[] derToRs(byte[] der) throws PgpException {
        try {
            java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(der);
            if (in.read() != 0x30) throw new PgpException("not a DER signature");
            derLength(in);
            BigInteger[] rs = new BigInteger[2];
            for (int i = 0; i < 2; i++) {
                if (in.read() != 0x02) throw new PgpException("not a DER signature");
                byte[] v = new byte[derLength(in)];
                if (in.readNBytes(v, 0, v.length) != v.length)
                    throw new PgpException("a DER signature cut short");
                rs[i] = new BigInteger(1, v);
            }
            return rs;
        } catch (java.io.IOException e) {
            throw new PgpException("not a DER signature: " + e.getMessage(), e);
        }
    }

    private static int derLength(java.io.ByteArrayInputStream in) throws PgpException {
        int l = in.read();
        if (l < 0) throw new PgpException("a DER signature cut short");
        if (l < 0x80) return l;
        int n = l & 0x7f;
        if (n < 1 || n > 2) throw new PgpException("a DER length of " + n + " bytes");
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | in.read();
        return v;
    }

    /** [r,s] as a DER SEQUENCE, for the module's DSA and ECDSA verification. */
    static byte[] rsToDer(BigInteger r, BigInteger s) {
        byte[] a = r.toByteArray(), b = s.toByteArray();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        derPart(body, 2, a);
        derPart(body, 2, b);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        derPart(out, 0x30, body.toByteArray());
        return out.toByteArray();
    }

    private static void derPart(java.io.ByteArrayOutputStream out, int tag, byte[] v) {
        out.write(tag);
        if (v.length < 0x80) out.write(v.length);
        else if (v.length < 0x100) { out.write(0x81); out.write(v.length); }
        else { out.write(0x82); out.write(v.length >>> 8); out.write(v.length); }
        out.write(v, 0, v.length);
    }

    // === key generation, into the packet formats =====================

    /** A NIST ECDSA/ECDH key: the public-material body and the secret MPIs, written
     *  by the key-generation path. */
    static Object[] generateEc(EcCurves.Curve curve, boolean signing, SecureRandom rnd)
            throws GeneralSecurityException, IOException {
        if (!PgpFips.nistCurve(curve))
            throw new PgpException("only the NIST curves P-256, P-384 and P-521 are made here");
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
        g.initialize(curve.jdkSpec, rnd);
        java.security.KeyPair kp = g.generateKeyPair();
        java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW();
        java.io.ByteArrayOutputStream m = new java.io.ByteArrayOutputStream();
        m.write(curve.oid.length);
        m.write(curve.oid);
        Packets.mpiBytes(m, EcCurves.encodePoint(curve, new BigInteger[] {
            w.getAffineX(), w.getAffineY() }));
        if (!signing) { // ECDH: the KDF parameters, hash and key-wrap cipher
            int h = curve == EcCurves.P256 ? 8 : curve == EcCurves.P384 ? 9 : 10;
            int c = curve == EcCurves.P256 ? 7 : 9;
            m.write(new byte[] { 3, 1, (byte) h, (byte) c });
        }
        BigInteger d = ((java.security.interfaces.ECPrivateKey) kp.getPrivate()).getS();
        return new Object[] { m.toByteArray(), new PgpKey.Secret(new BigInteger[] { d }, null) };
    }

    /** An RSA key as (material, secret) - p<q as the packet wants, u=p^-1 mod q. */
    static Object[] generateRsa(int bits, SecureRandom rnd)
            throws GeneralSecurityException, IOException {
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(new java.security.spec.RSAKeyGenParameterSpec(bits,
            java.security.spec.RSAKeyGenParameterSpec.F4), rnd);
        java.security.KeyPair kp = g.generateKeyPair();
        java.security.interfaces.RSAPrivateCrtKey pk =
            (java.security.interfaces.RSAPrivateCrtKey) kp.getPrivate();
        BigInteger p = pk.getPrimeP(), q = pk.getPrimeQ();
        if (p.compareTo(q) > 0) { BigInteger t = p; p = q; q = t; }
        java.io.ByteArrayOutputStream m = new java.io.ByteArrayOutputStream();
        Packets.mpi(m, pk.getModulus());
        Packets.mpi(m, pk.getPublicExponent());
        PgpKey.Secret s = new PgpKey.Secret(new BigInteger[] { pk.getPrivateExponent(),
            p, q, p.modInverse(q) }, null);
        return new Object[] { m.toByteArray(), s };
    }

    /** An Ed25519 (signing, its point as the 0x40-prefixed MPI) or X25519
     *  (ECDH, the 0x40-prefixed u with SHA-256 and AES-128 as KDF parameters) key. */
    static Object[] generate25519(boolean signing, SecureRandom rnd)
            throws GeneralSecurityException, IOException {
        java.io.ByteArrayOutputStream m = new java.io.ByteArrayOutputStream();
        if (signing) {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("Ed25519");
            g.initialize(new java.security.spec.NamedParameterSpec("Ed25519"), rnd);
            java.security.KeyPair kp = g.generateKeyPair();
            byte[] seed = ((java.security.interfaces.EdECPrivateKey) kp.getPrivate()).getBytes().orElseThrow();
            java.security.spec.EdECPoint point = ((java.security.interfaces.EdECPublicKey) kp.getPublic()).getPoint();
            byte[] y = reverse(EcCurves.fixed(point.getY(), 32));
            if (point.isXOdd()) y[31] |= 0x80;
            m.write(EcCurves.ED25519.oid.length);
            m.write(EcCurves.ED25519.oid);
            Packets.mpiBytes(m, concat(new byte[] { 0x40 }, y));
            return new Object[] { m.toByteArray(),
                new PgpKey.Secret(new BigInteger[] { new BigInteger(1, seed) }, null) };
        }
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("X25519");
        g.initialize(new java.security.spec.NamedParameterSpec("X25519"), rnd);
        java.security.KeyPair kp = g.generateKeyPair();
        byte[] scalar = ((java.security.interfaces.XECPrivateKey) kp.getPrivate()).getScalar().orElseThrow();
        scalar[0] &= ~7; // the scalar is stored clamped
        scalar[31] &= 0x7f;
        scalar[31] |= 0x40;
        byte[] u = xecEncode(((java.security.interfaces.XECPublicKey) kp.getPublic()).getU(), 32);
        m.write(EcCurves.CURVE25519.oid.length);
        m.write(EcCurves.CURVE25519.oid);
        Packets.mpiBytes(m, concat(new byte[] { 0x40 }, u));
        m.write(new byte[] { 3, 1, 8, 7 }); // KDF: SHA-256, AES-128 key wrap
        return new Object[] { m.toByteArray(),
            new PgpKey.Secret(new BigInteger[] { new BigInteger(1, reverse(scalar)) }, null) };
    }
}
