package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

/**
 * The FIPS rules for OpenPGP: AES alone for data, RSA of 2048 bits and more or the NIST curves
 * for keys, SHA-2 and SHA-3 to sign (SHA-1 still to verify). Outside FIPS mode every check passes.
 * A broken rule goes to Fips.refuse, which throws unless the rule is allowed.
 */
public final class PgpFips {

    static final int MIN_RSA_BITS = 2048;

    private PgpFips() {
    }

    public static boolean on() {
        return Fips.on();
    }

    public static void cipher(int algo, String about) {
        if (on() && !isAes(algo))
            Fips.refuse("pgp.cipher", Ciphers.name(algo) + (about == null ? "" : ", " + about));
    }

    public static void encryptTo(PgpKey k) {
        if (on() && !canEncrypt(k))
            Fips.refuse("pgp.key", "encrypting to " + k);
    }

    public static void decryptWith(PgpKey k) {
        if (on() && !canEncrypt(k))
            Fips.refuse("pgp.key", "decrypting with " + k);
    }

    public static void signWith(PgpKey k, int hash) {
        if (!on())
            return;
        if (!(rsa(k, PgpKey.RSA_E) && k.getBitStrength() >= MIN_RSA_BITS || ecdsa(k)))
            Fips.refuse("pgp.key", "signing with " + k);
        if (!signingHash(hash))
            Fips.refuse("pgp.hash", "signing with " + Hashes.name(hash));
    }

    public static void verifyWith(PgpKey k, int hash) {
        if (!on())
            return;
        if (!(rsa(k, PgpKey.RSA_E) && k.getBitStrength() >= 1024 || k.algorithm == PgpKey.DSA || ecdsa(k)))
            Fips.refuse("pgp.key", "verifying with " + k);
        if (!hashUsable(hash))
            Fips.refuse("pgp.hash", "verifying with " + Hashes.name(hash));
    }

    /** a hash the module may compute: SHA-1 (to verify only), SHA-2 and SHA-3. */
    public static boolean hashUsable(int hash) {
        return !on() || hash == 2 || signingHash(hash);
    }

    public static boolean signingHash(int hash) {
        return !on() || Hashes.isSha2(hash) || hash == 12 || hash == 14;
    }

    public static boolean nistCurve(EcCurves.Curve c) {
        return c == EcCurves.P256 || c == EcCurves.P384 || c == EcCurves.P521;
    }

    public static boolean isAes(int algo) {
        return algo >= Ciphers.AES128 && algo <= Ciphers.AES256;
    }

    /** RSA of 2048 bits and more, or ECDH on a NIST curve. */
    public static boolean canEncrypt(PgpKey k) {
        return rsa(k, PgpKey.RSA_S) && k.getBitStrength() >= MIN_RSA_BITS
                || k.algorithm == PgpKey.ECDH && nistCurve(k.getCurve());
    }

    /** the hash to sign with under FIPS: one allowed to sign, and for ECDSA no shorter than the curve. */
    public static int hashForKey(PgpKey k, int hash) {
        if (!on())
            return hash;
        if (!signingHash(hash))
            hash = 8;
        if (ecdsa(k)) {
            if (k.getCurve() == EcCurves.P384 && (hash == 8 || hash == 11 || hash == 12))
                hash = 9;
            else if (k.getCurve() == EcCurves.P521 && hash != 10 && hash != 14)
                hash = 10;
        }
        return hash;
    }

    public static void refuseEncryptTo(PgpKey k, String uid) {
        Fips.refuse("pgp.key", "no key of " + uid + " can be encrypted to in FIPS mode (" + k + ")");
    }

    private static boolean rsa(PgpKey k, int not) {
        return (k.algorithm == PgpKey.RSA || k.algorithm == PgpKey.RSA_E || k.algorithm == PgpKey.RSA_S) && k.algorithm != not;
    }

    private static boolean ecdsa(PgpKey k) {
        return k.algorithm == PgpKey.ECDSA && nistCurve(k.getCurve());
    }
}
