/*
 * Keeps a fixed table of named elliptic curves, each with its OID bytes, shape and encoded field
 * size, and lets callers look curves up by OID or by name. For the three curves that carry a JDK
 * Weierstrass name, the static initializer replaces the null domain parameters with those from the
 * JDK. It then checks every Weierstrass curve by confirming that the generator satisfies the curve
 * equation and that the order times the generator is infinity. The package-level helpers do
 * short-Weierstrass arithmetic on {X, Y, Z} Jacobian BigInteger arrays: doubling, addition, a
 * ladder for scalar multiplication, conversion to affine form, and SEC1 uncompressed point
 * encoding and decoding. Edwards and Montgomery curves have no domain parameters here and are only
 * named.
 */
package com.branevik.utils.openpgp;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

/** The elliptic curves known here: P-256/384/521, brainpool 256/384/512, secp256k1, Ed25519/X25519, Ed448/X448. */
public final class EcCurves {

    /** Curve shapes. */
    public enum Kind {
        /** Short Weierstrass y^2 = x^3 + ax + b (P-256/384/521, brainpool, secp256k1). */
        WEIERSTRASS,
        /** Twisted Edwards (Ed25519/Ed448). */
        EDWARDS,
        /** Montgomery (Curve25519/X448). */
        MONTGOMERY
    }

    /**
     * One curve entry; its domain fields stay mutable so the static initializer can fill them for
     * JDK-named curves.
     */
    public static final class Curve {

        public final String name;
        public final byte[] oid;
        public final Kind kind;
        /** JDK algorithm-parameter name; null for the table-implemented curves. */
        final String jdkName;

        // Weierstrass domain parameters (P-* pulled from the JDK, the rest pinned below).
        BigInteger p, a, b, gx, gy, n;
        /**
         * Encoded byte length of one coordinate, rounded up from the bit size, for example 66 for
         * the 521-bit prime.
         */
        public final int fieldBytes;
        /**
         * Starts true and is cleared only by the static initializer, so non-Weierstrass curves,
         * which are skipped there, always report available.
         */
        boolean ok = true;

        Curve(String name, String oidHex, Kind kind, String jdkName, String p, String a, String b,
                String gx, String gy, String n, int fieldBytes) {
            this.name = name;
            this.oid = EcCurves.unhex(oidHex);
            this.kind = kind;
            this.jdkName = jdkName;
            this.p = p == null ? null : new BigInteger(p, 16);
            this.a = a == null ? null : new BigInteger(a, 16);
            this.b = b == null ? null : new BigInteger(b, 16);
            this.gx = gx == null ? null : new BigInteger(gx, 16);
            this.gy = gy == null ? null : new BigInteger(gy, 16);
            this.n = n == null ? null : new BigInteger(n, 16);
            this.fieldBytes = fieldBytes;
        }

        /** True unless the Weierstrass self-check (generator on-curve with the advertised order) failed. */
        public boolean available() {
            return ok;
        }

        /**
         * For Weierstrass curves this is the bit length of p; the others are sized by whether the
         * name ends in 448.
         */
        public int bits() {
            if (kind != Kind.WEIERSTRASS)
                return name.endsWith("448") ? 448 : 255;
            return p.bitLength();
        }

        /**
         * Null for Edwards and Montgomery curves, which carry no n.
         */
        public BigInteger order() {
            return n;
        }

        // JDK parameters for curves with a JDK name; set in the static initializer.
        ECParameterSpec jdkSpec;
    }

    public static final Curve P256 = new Curve("NIST P-256",
            "2A8648CE3D030107", Kind.WEIERSTRASS, "secp256r1", null, null, null, null, null, null, 32);
    public static final Curve P384 = new Curve("NIST P-384",
            "2B81040022", Kind.WEIERSTRASS, "secp384r1", null, null, null, null, null, null, 48);
    public static final Curve P521 = new Curve("NIST P-521",
            "2B81040023", Kind.WEIERSTRASS, "secp521r1", null, null, null, null, null, null, 66);
    public static final Curve BRAINPOOL256 = new Curve("brainpoolP256r1",
            "2B2403030208010107", Kind.WEIERSTRASS, null,
            "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377",
            "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9",
            "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6",
            "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262",
            "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997",
            "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 32);
    public static final Curve BRAINPOOL384 = new Curve("brainpoolP384r1",
            "2B240303020801010B", Kind.WEIERSTRASS, null,
            "8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53",
            "7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA5814A503AD4EB04A8C7DD22CE2826",
            "04A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB4390295DBC9943AB78696FA504C11",
            "1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03436D646AAEF87B2E247D4AF1E",
            "8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646217791811142820341263C5315",
            "8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565", 48);
    public static final Curve BRAINPOOL512 = new Curve("brainpoolP512r1",
            "2B240303020801010D", Kind.WEIERSTRASS, null,
            "AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3",
            "7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA",
            "3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723",
            "81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EFF3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822",
            "7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892",
            "AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069", 64);
    public static final Curve SECP256K1 = new Curve("secp256k1",
            "2B8104000A", Kind.WEIERSTRASS, null,
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", "0", "7",
            "79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",
            "483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 32);
    public static final Curve ED25519 = new Curve("Ed25519",
            "2B06010401DA470F01", Kind.EDWARDS, "Ed25519", null, null, null, null, null, null, 32);
    public static final Curve CURVE25519 = new Curve("Curve25519",
            "2B060104019755010501", Kind.MONTGOMERY, "X25519", null, null, null, null, null, null, 32);
    public static final Curve ED448 = new Curve("Ed448",
            "2B6571", Kind.EDWARDS, "Ed448", null, null, null, null, null, null, 57);
    public static final Curve X448 = new Curve("X448",
            "2B656F", Kind.MONTGOMERY, "X448", null, null, null, null, null, null, 56);

    private EcCurves() {
    }

    /**
     * Lookup order for byOid and byName; the first match wins.
     */
    private static final Curve[] ALL = {P256, P384, P521, BRAINPOOL256, BRAINPOOL384, BRAINPOOL512,
            SECP256K1, ED25519, CURVE25519, ED448, X448};

    static {
        for (Curve c : ALL) {
            // Edwards and Montgomery entries keep null parameters and skip the self-check.
            if (c.kind != Kind.WEIERSTRASS)
                continue;
            try {
                // Any failure here or in the check, such as a JDK without one of these named
                // curves, lands in the catch and marks the curve unavailable.
                if (c.jdkName != null) {
                    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                    ap.init(new ECGenParameterSpec(c.jdkName));
                    c.jdkSpec = ap.getParameterSpec(ECParameterSpec.class);
                    // Take the domain parameters from the JDK.
                    c.p = ((ECFieldFp) c.jdkSpec.getCurve().getField()).getP();
                    c.a = c.jdkSpec.getCurve().getA();
                    c.b = c.jdkSpec.getCurve().getB();
                    c.gx = c.jdkSpec.getGenerator().getAffineX();
                    c.gy = c.jdkSpec.getGenerator().getAffineY();
                    c.n = c.jdkSpec.getOrder();
                }
                // Self-check: G on-curve and n*G = infinity.
                BigInteger[] g = {c.gx, c.gy, BigInteger.ONE};
                // Tests y^2 - (x^3 + ax + b) ≡ 0 mod p for the generator.
                boolean onCurve = c.gy.multiply(c.gy).subtract(
                        c.gx.pow(3).add(c.a.multiply(c.gx)).add(c.b)).mod(c.p).signum() == 0;
                // The order times G must give Z = 0, or the curve counts as unavailable.
                c.ok = onCurve && isInfinity(mul(c, c.n, g));
            } catch (Exception e) {
                c.ok = false;
            }
        }
    }

    /**
     * Compares the whole byte array, so a prefix or longer OID does not match; returns null when
     * nothing matches.
     */
    public static Curve byOid(byte[] oid) {
        for (Curve c : ALL)
            if (Arrays.equals(c.oid, oid))
                return c;
        return null;
    }

    /**
     * Matches the display name or the JDK name, ignoring case: "secp256r1" finds P256 and "x25519"
     * finds CURVE25519. Edwards and Montgomery entries also carry a JDK name.
     */
    public static Curve byName(String name) {
        for (Curve c : ALL)
            if (c.name.equalsIgnoreCase(name) || (c.jdkName != null && c.jdkName.equalsIgnoreCase(name)))
                return c;
        return null;
    }

    // ---- short-Weierstrass arithmetic (Jacobian X,Y,Z) ----

    static byte[] unhex(String s) {
        // Reads two hex digits per byte; an odd trailing digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Any point with Z = 0 counts as infinity, whatever X and Y hold.
     */
    static boolean isInfinity(BigInteger[] p) {
        return p[2].signum() == 0;
    }

    private static BigInteger[] infinity() {
        return new BigInteger[] {BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
    }

    /**
     * Jacobian doubling: S = 4XY^2, M = 3X^2 + aZ^4, X3 = M^2 - 2S, Y3 = M(S - X3) - 8Y^4, Z3 =
     * 2YZ. A point with Y = 0 has order two, so its double is infinity.
     */
    static BigInteger[] dbl(Curve c, BigInteger[] q) {
        if (isInfinity(q) || q[1].signum() == 0)
            return infinity();
        BigInteger p = c.p;
        BigInteger y2 = q[1].multiply(q[1]).mod(p);
        BigInteger s = q[0].multiply(y2).shiftLeft(2).mod(p);
        BigInteger z2 = q[2].multiply(q[2]).mod(p);
        // General a*Z^4 term; it is zero on secp256k1 (a = 0).
        BigInteger m = q[0].multiply(q[0]).multiply(BigInteger.valueOf(3)).add(c.a.multiply(z2).multiply(z2)).mod(p);
        BigInteger x3 = m.multiply(m).subtract(s.shiftLeft(1)).mod(p);
        // y2 holds Y^2, so y2 squared shifted left by 3 is the 8Y^4 term.
        BigInteger y3 = m.multiply(s.subtract(x3)).subtract(y2.multiply(y2).shiftLeft(3)).mod(p);
        BigInteger z3 = q[1].multiply(q[2]).shiftLeft(1).mod(p);
        return new BigInteger[] {x3, y3, z3};
    }

    /**
     * Jacobian addition. When one operand is infinity, the other operand's own array is returned
     * rather than a copy.
     */
    static BigInteger[] add(Curve c, BigInteger[] q, BigInteger[] r) {
        if (isInfinity(q))
            return r;
        if (isInfinity(r))
            return q;
        BigInteger p = c.p;
        BigInteger z1z1 = q[2].multiply(q[2]).mod(p);
        BigInteger z2z2 = r[2].multiply(r[2]).mod(p);
        BigInteger u1 = q[0].multiply(z2z2).mod(p);
        BigInteger u2 = r[0].multiply(z1z1).mod(p);
        BigInteger s1 = q[1].multiply(r[2]).multiply(z2z2).mod(p);
        BigInteger s2 = r[1].multiply(q[2]).multiply(z1z1).mod(p);
        BigInteger h = u2.subtract(u1).mod(p);
        BigInteger rr = s2.subtract(s1).mod(p);
        // Equal X after scaling (h = 0) means the same point or its negation: equal Y (rr = 0)
        // leads to doubling, and opposite Y gives infinity.
        if (h.signum() == 0)
            return rr.signum() == 0 ? dbl(c, q) : infinity();
        BigInteger h2 = h.multiply(h).mod(p);
        BigInteger h3 = h2.multiply(h).mod(p);
        BigInteger v = u1.multiply(h2).mod(p);
        BigInteger x3 = rr.multiply(rr).subtract(h3).subtract(v.shiftLeft(1)).mod(p);
        BigInteger y3 = rr.multiply(v.subtract(x3)).subtract(s1.multiply(h3)).mod(p);
        BigInteger z3 = q[2].multiply(r[2]).multiply(h).mod(p);
        return new BigInteger[] {x3, y3, z3};
    }

    /** Scalar multiplication by a Montgomery ladder over at least the order's bit length. */
    static BigInteger[] mul(Curve c, BigInteger k, BigInteger[] p) {
        // The ladder keeps r1 = r0 + P after every step. Example k = 5 (binary 101): (O, P)
        // becomes (P, 2P), then (2P, 3P), then (5P, 6P).
        BigInteger[] r0 = infinity();
        BigInteger[] r1 = p;
        // Running to the bit length of n adds leading zero bits when k is shorter. Each of them
        // maps (O, P) to (O, P), so the result is unchanged and the step count does not depend on
        // k's size below n.
        for (int i = Math.max(k.bitLength(), c.n == null ? 0 : c.n.bitLength()) - 1; i >= 0; i--) {
            if (k.testBit(i)) {
                r0 = add(c, r0, r1);
                r1 = dbl(c, r1);
            } else {
                r1 = add(c, r0, r1);
                r0 = dbl(c, r0);
            }
        }
        return r0;
    }

    /** Affine (x,y) of a Jacobian point. */
    static BigInteger[] affine(Curve c, BigInteger[] q) {
        // Affine x = X/Z^2 and y = Y/Z^3. At infinity Z is 0, and modInverse throws an
        // ArithmeticException.
        BigInteger zi = q[2].modInverse(c.p);
        BigInteger zi2 = zi.multiply(zi).mod(c.p);
        return new BigInteger[] {
                q[0].multiply(zi2).mod(c.p),
                q[1].multiply(zi2).multiply(zi).mod(c.p)
        };
    }

    /** Decode an uncompressed SEC1 point "\x04" X Y against the curve equation; throws on mismatch. */
    static BigInteger[] decodePoint(Curve c, byte[] enc) throws PgpException {
        // Only the uncompressed form is accepted, 65 bytes on a 32-byte field.
        if (enc.length != 1 + 2 * c.fieldBytes || enc[0] != 0x04)
            throw new PgpException("unsupported EC point encoding for " + c.name);
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(enc, 1, 1 + c.fieldBytes));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(enc, 1 + c.fieldBytes, enc.length));
        // Coordinates at or above p are rejected before the curve equation is checked; the point
        // comes back with Z = 1.
        if (x.compareTo(c.p) >= 0 || y.compareTo(c.p) >= 0
                || y.multiply(y).subtract(x.pow(3).add(c.a.multiply(x)).add(c.b)).mod(c.p).signum() != 0)
            throw new PgpException("EC point is not on " + c.name);
        return new BigInteger[] {x, y, BigInteger.ONE};
    }

    /** Uncompressed SEC1 encoding "\x04" X Y, coordinates left-padded to the field size. */
    static byte[] encodePoint(Curve c, BigInteger[] affine) {
        byte[] out = new byte[1 + 2 * c.fieldBytes];
        out[0] = 0x04;
        fixed(affine[0], c.fieldBytes, out, 1);
        fixed(affine[1], c.fieldBytes, out, 1 + c.fieldBytes);
        return out;
    }

    /**
     * Writes the low len bytes of v right-aligned. toByteArray can add a leading sign byte, for
     * example 33 bytes for a 256-bit value with its top bit set, and that byte is dropped.
     * Positions ahead of a shorter value are not written, so they stay zero only in a fresh array,
     * as in encodePoint and the two-argument form.
     */
    static void fixed(BigInteger v, int len, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, off + len - n, n);
    }

    static byte[] fixed(BigInteger v, int len) {
        byte[] out = new byte[len];
        fixed(v, len, out, 0);
        return out;
    }

    /** The base point in Jacobian form. */
    static BigInteger[] base(Curve c) {
        // Each call returns a new array.
        return new BigInteger[] {c.gx, c.gy, BigInteger.ONE};
    }

}
