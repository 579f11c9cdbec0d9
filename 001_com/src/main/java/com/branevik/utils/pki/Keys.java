package com.branevik.utils.pki;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.asn1.Der;
import com.branevik.utils.fips.Fips;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.XECPrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns key encodings - PKCS#8, PKCS#1, SEC1 and the OpenSSL DSA form - into JDK key
 * objects.
 */
public final class Keys {

    private Keys() {}

    /** Maps a key algorithm OID to a JDK algorithm name, or null. */
    public static String algorithmName(String identifier) {
        switch (identifier) {
            case "1.2.840.113549.1.1.1":
                return "RSA";
            case "1.2.840.113549.1.1.10":
                return "RSASSA-PSS";
            case "1.2.840.10045.2.1":
                return "EC";
            case "1.2.840.10040.4.1":
                return "DSA";
            case "1.2.840.113549.1.3.1":
                return "DH";
            case "1.3.101.112":
                return "Ed25519";
            case "1.3.101.113":
                return "Ed448";
            case "1.3.101.110":
                return "X25519";
            case "1.3.101.111":
                return "X448";
            case "2.16.840.1.101.3.4.4.1":
            case "2.16.840.1.101.3.4.4.2":
            case "2.16.840.1.101.3.4.4.3":
                return "ML-KEM";
            case "2.16.840.1.101.3.4.3.17":
            case "2.16.840.1.101.3.4.3.18":
            case "2.16.840.1.101.3.4.3.19":
                return "ML-DSA";
            default:
                return null;
        }
    }

    /**
     * Reads a PKCS#8 private key.
     *
     * <p>The usual route is the provider's own PKCS#8 decoder. An EC key that decoder
     * rejects is rebuilt from the SEC1 blob inside the OCTET STRING, with the algorithm
     * identifier's curve parameters used when the SEC1 blob carries none.
     */
    public static PrivateKey fromPkcs8(byte[] pkcs8) throws IOException, GeneralSecurityException {
        Asn1 root = Asn1.parse(pkcs8);
        String algId = root.child(1).child(0).oid();
        String name = algorithmName(algId);
        if (name == null) throw new PkiException("Unsupported private key algorithm: " + algId);
        try {
            return KeyFactory.getInstance(name).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException first) {
            if (!name.equals("EC")) throw first;
        }
        Asn1 params = root.child(1).count() > 1 ? root.child(1).child(1) : null;
        return fromSec1(root.child(2).octets(), params == null ? null : ecParameters(params)).getPrivate();
    }

    /**
     * The public key stored in the SEC1 blob of an EC PKCS#8 key. Returns null for a non-EC
     * key or when no public point is stored. When the provider rejects the stored point, it
     * is decoded explicitly against the SEC1 or algorithm identifier's curve parameters.
     */
    public static PublicKey ecPublicFromPkcs8(byte[] pkcs8) throws IOException, GeneralSecurityException {
        Asn1 root = Asn1.parse(pkcs8);
        if (!"1.2.840.10045.2.1".equals(root.child(1).child(0).oid())) return null;
        Asn1 inner = Asn1.parse(root.child(2).octets());
        Asn1 embedded = inner.tagged(1);
        if (embedded == null) return null;
        byte[] pub = embedded.explicitInner().bitStringBytes();
        byte[] spki = Der.sequence(root.child(1).encoded(), Der.bitString(pub));
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException stored) {
            Asn1 p = inner.tagged(0) != null ? inner.tagged(0).explicitInner()
                    : (root.child(1).count() > 1 ? root.child(1).child(1) : null);
            if (p == null) throw stored;
            ECParameterSpec spec = ecParameters(p);
            if (pub.length > 0 && pub[0] != 0x04) Fips.refuse("key.ec.public", "a PKCS#8 EC key whose public key is compressed");
            return KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(EcMath.decodePoint(pub, spec), spec));
        }
    }

    /**
     * True when an EC PKCS#8 key stores no public point at all (the {@code [1]
     * publicKey} is absent in its SEC1 blob) and so has to be re-derived rather than read.
     */
    public static boolean ecPkcs8LacksPublic(byte[] pkcs8) throws IOException {
        Asn1 root = Asn1.parse(pkcs8);
        if (!"1.2.840.10045.2.1".equals(root.child(1).child(0).oid())) return false;
        return Asn1.parse(root.child(2).octets()).tagged(1) == null;
    }

    /**
     * Re-encodes an EC PKCS#8 key so its public point ({@code [1] publicKey}) is written,
     * using {@code publicKey}'s encoded point. Returns {@code pkcs8} untouched for a non-EC
     * key, for an EC key that already stores a public point, or when {@code publicKey} is
     * null - so it is safe to apply to any PKCS#8.
     */
    public static byte[] ecPkcs8WithPublic(byte[] pkcs8, PublicKey publicKey) throws IOException {
        if (publicKey == null || !ecPkcs8LacksPublic(pkcs8)) return pkcs8;
        Asn1 root = Asn1.parse(pkcs8);
        Asn1 sec1 = Asn1.parse(root.child(2).octets());
        byte[] point = Asn1.parse(publicKey.getEncoded()).child(1).bitStringBytes();
        List<byte[]> fields = new ArrayList<>();
        for (Asn1 f : sec1.children()) fields.add(f.encoded());
        fields.add(Der.tlv(0xA1, Der.bitString(point)));
        byte[][] inner = fields.toArray(new byte[0][]);
        List<Asn1> outer = root.children();
        List<byte[]> pk = new ArrayList<>();
        for (int x = 0; x < outer.size(); x++)
            pk.add(x == 2 ? Der.octetString(Der.sequence(inner)) : outer.get(x).encoded());
        return Der.sequence(pk.toArray(new byte[0][]));
    }

    /**
     * The public key stored in the {@code [1] publicKey} field of a PKCS#8 private key, or
     * null when that field is absent.
     */
    public static PublicKey publicFromPkcs8(byte[] pkcs8) throws IOException, GeneralSecurityException {
        Asn1 root = Asn1.parse(pkcs8);
        Asn1 embedded = root.tagged(1);
        if (embedded == null) return null;
        byte[] publicBytes;
        if (embedded.isConstructed()) {
            publicBytes = embedded.child(0).bitStringBytes();
        } else {
            // An IMPLICIT [1] BIT STRING: the content starts with the unused-bits octet.
            byte[] content = embedded.content();
            if (content.length == 0 || content[0] != 0)
                throw new PkiException("public key BIT STRING with unused bits");
            publicBytes = Arrays.copyOfRange(content, 1, content.length);
        }
        byte[] spki = Der.sequence(root.child(1).encoded(), Der.bitString(publicBytes));
        return fromSpki(spki);
    }

    /** Reads a PKCS#1 RSAPrivateKey. */
    public static KeyPair fromPkcs1(byte[] pkcs1) throws IOException, GeneralSecurityException {
        Asn1 seq = Asn1.parse(pkcs1);
        long version = seq.child(0).intValue();
        if (version != 0 || seq.count() != 9) throw new PkiException("Multi-prime RSA keys are not supported");
        BigInteger n = seq.child(1).integer();
        BigInteger e = seq.child(2).integer();
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey priv = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e,
                seq.child(3).integer(), seq.child(4).integer(), seq.child(5).integer(),
                seq.child(6).integer(), seq.child(7).integer(), seq.child(8).integer()));
        PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(n, e));
        return new KeyPair(pub, priv);
    }

    /**
     * Reads a SEC1 ECPrivateKey. {@code outerParams} are the curve parameters used when the
     * EC key carries none of its own.
     */
    public static KeyPair fromSec1(byte[] sec1, ECParameterSpec outerParams)
            throws IOException, GeneralSecurityException {
        Asn1 seq = Asn1.parse(sec1);
        long version = seq.child(0).intValue();
        if (version != 1) throw new PkiException("Unsupported EC private key version");
        BigInteger s = new BigInteger(1, seq.child(1).octets());
        ECParameterSpec params = outerParams;
        Asn1 paramsField = seq.tagged(0);
        if (paramsField != null) {
            // [0] EXPLICIT ECParameters
            params = ecParameters(paramsField.explicitInner());
        }
        if (params == null) throw new PkiException("EC private key without curve parameters");
        KeyFactory kf = KeyFactory.getInstance("EC");
        PrivateKey priv = kf.generatePrivate(new ECPrivateKeySpec(s, params));
        PublicKey pub;
        Asn1 publicField = seq.tagged(1);
        if (publicField != null) {
            byte[] point = publicField.explicitInner().bitStringBytes();
            if (point.length > 0 && point[0] != 0x04) Fips.refuse("key.ec.public", "a SEC1 EC key whose public key is compressed");
            pub = kf.generatePublic(new ECPublicKeySpec(EcMath.decodePoint(point, params), params));
        } else {
            // No stored public point: it is derived from the private scalar.
            Fips.refuse("key.ec.public", "a SEC1 EC key stored without its public key");
            pub = EcMath.publicKey((ECPrivateKey) priv);
        }
        return new KeyPair(pub, priv);
    }

    /**
     * Reads the OpenSSL-convention unencrypted DSA private key
     * {@code SEQUENCE(version, p, q, g, y, x)}.
     */
    public static KeyPair fromOpenSslDsa(byte[] der) throws IOException, GeneralSecurityException {
        Asn1 seq = Asn1.parse(der);
        if (seq.count() != 6) throw new PkiException("Not an OpenSSL DSA private key");
        BigInteger p = seq.child(1).integer();
        BigInteger q = seq.child(2).integer();
        BigInteger g = seq.child(3).integer();
        BigInteger y = seq.child(4).integer();
        BigInteger x = seq.child(5).integer();
        KeyFactory kf = KeyFactory.getInstance("DSA");
        PublicKey pub = kf.generatePublic(new DSAPublicKeySpec(y, p, q, g));
        PrivateKey priv = kf.generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
        return new KeyPair(pub, priv);
    }

    /** The JDK key for an X.509 SubjectPublicKeyInfo. */
    public static PublicKey fromSpki(byte[] spki) throws IOException, GeneralSecurityException {
        Asn1 look = Asn1.parse(spki);
        String algId = look.child(0).child(0).oid();
        String name = algorithmName(algId);
        if (name == null) throw new PkiException("Unsupported public key algorithm: " + algId);
        return KeyFactory.getInstance(name).generatePublic(new X509EncodedKeySpec(spki));
    }

    /** Generates a JDK key from a PKCS#1 RSAPublicKey. */
    public static PublicKey fromPkcs1Public(byte[] pkcs1) throws IOException, GeneralSecurityException {
        Asn1 seq = Asn1.parse(pkcs1);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(seq.child(0).integer(), seq.child(1).integer()));
    }

    /** Recovers the public half of a private key. */
    public static PublicKey publicKeyOf(PrivateKey key) throws GeneralSecurityException {
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            String alg = key.getAlgorithm().equals("RSASSA-PSS") ? "RSASSA-PSS" : "RSA";
            KeyFactory kf = KeyFactory.getInstance(alg);
            return kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent(), k.getParams()));
        }
        if (key instanceof ECPrivateKey) {
            // Derived from the private scalar.
            Fips.refuse("key.ec.public", "an EC key whose public key is not stored with it");
            return EcMath.publicKey((ECPrivateKey) key);
        }
        if (key instanceof DSAPrivateKey) {
            DSAPrivateKey k = (DSAPrivateKey) key;
            DSAParams p = k.getParams();
            BigInteger y = p.getG().modPow(k.getX(), p.getP());
            return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p.getP(), p.getQ(), p.getG()));
        }
        if (key instanceof EdECPrivateKey || key instanceof XECPrivateKey) {
            return publicFromGenerator(key);
        }
        throw new PkiException("Cannot work out the public key of a " + key.getAlgorithm() + " private key");
    }

    /**
     * Derives an Ed25519/Ed448/X25519/X448 public key by running the key pair generator with
     * a SecureRandom that hands out the private key bytes exactly once. The regenerated
     * private key is compared with the original; if it differs, or the generator asks for
     * randomness in any other way, {@link PkiException} is thrown rather than returning a
     * wrong key.
     */
    private static PublicKey publicFromGenerator(PrivateKey key) throws GeneralSecurityException {
        byte[] scalar;
        NamedParameterSpec params;
        if (key instanceof EdECPrivateKey) {
            EdECPrivateKey ed = (EdECPrivateKey) key;
            scalar = ed.getBytes().orElseThrow(() -> new PkiException("EdDSA private key without its bytes"));
            params = ed.getParams();
        } else {
            XECPrivateKey xdh = (XECPrivateKey) key;
            scalar = xdh.getScalar().orElseThrow(() -> new PkiException("XDH private key without its scalar"));
            if (!(xdh.getParams() instanceof NamedParameterSpec))
                throw new PkiException("XDH private key without a named curve");
            params = (NamedParameterSpec) xdh.getParams();
        }
        final byte[] seed = scalar.clone();
        SecureRandom zero = new SecureRandom() {
            private static final long serialVersionUID = 1L;
            private boolean used = false;
            @Override
            public void nextBytes(byte[] b) {
                if (used || b.length != seed.length) throw new IllegalStateException("unexpected use of the key generator's randomness");
                System.arraycopy(seed, 0, b, 0, b.length);
                used = true;
            }
        };
        KeyPairGenerator g = KeyPairGenerator.getInstance(params.getName());
        g.initialize(params, zero);
        KeyPair regenerated;
        try {
            regenerated = g.generateKeyPair();
        } catch (IllegalStateException notDeterministic) {
            throw new PkiException("Cannot work out the public key of a " + params.getName()
                    + " private key on this JDK", notDeterministic);
        }
        byte[] got = regenerated.getPrivate() instanceof EdECPrivateKey
                ? ((EdECPrivateKey) regenerated.getPrivate()).getBytes().orElse(null)
                : ((XECPrivateKey) regenerated.getPrivate()).getScalar().orElse(null);
        if (!Arrays.equals(scalar, got))
            throw new PkiException("Cannot work out the public key of a " + params.getName()
                    + " private key on this JDK");
        return regenerated.getPublic();
    }

    /** Reads EC domain parameters - a namedCurve OID or an ECParameters SEQUENCE. */
    public static ECParameterSpec ecParameters(Asn1 params) throws IOException, GeneralSecurityException {
        if (params.isUniversal(6)) {  // OBJECT IDENTIFIER: a named curve
            return namedCurve(params.oid());
        }
        // A NULL parameter set is the implicitly-CA form - the curve comes from the CA's own
        // parameters, which are not available here, so it is unsupported rather than guessed.
        if (params.isNull()) throw new PkiException("EC key with implicitly-CA curve parameters is not supported");
        if (!params.isSequence()) throw new PkiException("Unsupported EC curve parameters");
        Asn1 fieldId = params.child(1);
        if (!fieldId.child(0).oid().equals("1.2.840.10045.1.1")) {
            throw new PkiException("Only prime field EC curves are supported");
        }
        BigInteger p = fieldId.child(1).integer();
        Asn1 curve = params.child(2);
        BigInteger a = new BigInteger(1, curve.child(0).octets());
        BigInteger b = new BigInteger(1, curve.child(1).octets());
        BigInteger n = params.child(4).integer();
        int h = params.count() > 5 ? (int) params.child(5).intValue() : 1;
        EllipticCurve ec = new EllipticCurve(new ECFieldFp(p), a, b);
        ECParameterSpec partial = new ECParameterSpec(ec, new ECPoint(BigInteger.ONE, BigInteger.ONE), n, h);
        ECPoint g = EcMath.decodePoint(params.child(3).octets(), partial);
        ECParameterSpec explicit = new ECParameterSpec(ec, g, n, h);
        // Explicit parameters are accepted only when they match a known named curve, which is returned.
        for (String name : new String[]{"secp256r1", "secp384r1", "secp521r1"}) {
            ECParameterSpec std = namedCurve(name);
            if (sameCurve(std, explicit)) return std;
        }
        throw new PkiException("EC curve not supported by the JDK (explicit parameters of an unknown curve)");
    }

    /** The JDK's parameters for a named curve, given by OID or name. */
    public static ECParameterSpec namedCurve(String oidOrName) throws PkiException {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec(oidOrName));
            return ap.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new PkiException("EC curve not supported by the JDK: " + oidOrName, e);
        }
    }

    private static boolean sameCurve(ECParameterSpec x, ECParameterSpec y) {
        return x.getCurve().getField().equals(y.getCurve().getField())
                && x.getCurve().getA().equals(y.getCurve().getA())
                && x.getCurve().getB().equals(y.getCurve().getB())
                && x.getGenerator().equals(y.getGenerator())
                && x.getOrder().equals(y.getOrder())
                && x.getCofactor() == y.getCofactor();
    }
}
