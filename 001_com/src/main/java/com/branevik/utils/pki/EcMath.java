package com.branevik.utils.pki;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/** Point arithmetic on prime field curves, where the JDK offers none: SEC1 point decoding and d*G. */
final class EcMath {

    private static final BigInteger TWO = BigInteger.valueOf(2), THREE = BigInteger.valueOf(3);

    private EcMath() {
    }

    /** a SEC1 point, uncompressed (04 x y) or compressed (02/03 x). */
    static ECPoint decodePoint(byte[] p, ECParameterSpec spec) throws GeneralSecurityException {
        BigInteger prime = ((ECFieldFp) spec.getCurve().getField()).getP();
        int size = (prime.bitLength() + 7) / 8;
        if (p.length == 1 + 2 * size && p[0] == 0x04) {
            return new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(p, 1, 1 + size)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(p, 1 + size, p.length)));
        }
        if (p.length == 1 + size && (p[0] == 0x02 || p[0] == 0x03)) {
            BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(p, 1, p.length));
            BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(prime);
            BigInteger y = sqrt(rhs, prime);
            if (y.testBit(0) != (p[0] == 0x03)) y = prime.subtract(y);
            return new ECPoint(x, y);
        }
        throw new PkiException("Unsupported EC point encoding");
    }

    /** the public key d*G of a private key. */
    static PublicKey publicKey(ECPrivateKey key) throws GeneralSecurityException {
        ECParameterSpec spec = key.getParams();
        ECPoint q = multiply(spec.getGenerator(), key.getS(), spec);
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(q, spec));
    }

    /** a square root mod an odd prime (Tonelli-Shanks; one step when p = 3 mod 4). */
    private static BigInteger sqrt(BigInteger a, BigInteger p) throws PkiException {
        if (a.signum() == 0) return a;
        if (!a.modPow(p.shiftRight(1), p).equals(BigInteger.ONE)) throw new PkiException("EC point not on the curve");
        if (p.testBit(1)) return a.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        BigInteger q = p.subtract(BigInteger.ONE);
        int s = q.getLowestSetBit();
        q = q.shiftRight(s);
        BigInteger z = TWO;
        while (z.modPow(p.shiftRight(1), p).equals(BigInteger.ONE)) z = z.add(BigInteger.ONE);
        BigInteger c = z.modPow(q, p), r = a.modPow(q.add(BigInteger.ONE).shiftRight(1), p), t = a.modPow(q, p);
        int m = s;
        while (!t.equals(BigInteger.ONE)) {
            int i = 0;
            for (BigInteger u = t; !u.equals(BigInteger.ONE); u = u.multiply(u).mod(p)) i++;
            BigInteger b = c.modPow(BigInteger.ONE.shiftLeft(m - i - 1), p);
            r = r.multiply(b).mod(p);
            c = b.multiply(b).mod(p);
            t = t.multiply(c).mod(p);
            m = i;
        }
        return r;
    }

    private static ECPoint multiply(ECPoint g, BigInteger k, ECParameterSpec spec) {
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        BigInteger a = spec.getCurve().getA();
        ECPoint r = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r, a, p);
            if (k.testBit(i)) r = add(r, g, a, p);
        }
        return r;
    }

    private static ECPoint add(ECPoint u, ECPoint v, BigInteger a, BigInteger p) {
        if (u.equals(ECPoint.POINT_INFINITY)) return v;
        if (v.equals(ECPoint.POINT_INFINITY)) return u;
        BigInteger l;
        if (u.getAffineX().equals(v.getAffineX())) {
            if (!u.getAffineY().equals(v.getAffineY()) || u.getAffineY().signum() == 0) return ECPoint.POINT_INFINITY;
            l = THREE.multiply(u.getAffineX().pow(2)).add(a).multiply(TWO.multiply(u.getAffineY()).modInverse(p)).mod(p);
        } else {
            l = v.getAffineY().subtract(u.getAffineY()).multiply(v.getAffineX().subtract(u.getAffineX()).modInverse(p)).mod(p);
        }
        BigInteger x = l.pow(2).subtract(u.getAffineX()).subtract(v.getAffineX()).mod(p);
        BigInteger y = l.multiply(u.getAffineX().subtract(x)).subtract(u.getAffineY()).mod(p);
        return new ECPoint(x, y);
    }
}
