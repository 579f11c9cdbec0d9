package com.branevik.utils.openpgp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The hash algorithms OpenPGP names (RFC 4880 9.4, RFC 9580 9.5), on the JCE providers. */
public final class Hashes {

    private Hashes() {
    }

    public static MessageDigest create(int id) throws PgpException {
        String name = name(id);
        if (name == null)
            throw new PgpException("unknown hash algorithm " + id);
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new PgpException("hash algorithm " + name + " is not available", e);
        }
    }

    /** the JCE name of an OpenPGP hash id, null for an unknown one. */
    public static String name(int id) {
        switch (id) {
            case 1:
                return "MD5";
            case 2:
                return "SHA-1";
            case 3:
                return "RIPEMD160";
            case 8:
                return "SHA-256";
            case 9:
                return "SHA-384";
            case 10:
                return "SHA-512";
            case 11:
                return "SHA-224";
            case 12:
                return "SHA3-256";
            case 14:
                return "SHA3-512";
            default:
                return null;
        }
    }

    public static boolean isSha2(int id) {
        return id >= 8 && id <= 11;
    }

    /** the DER DigestInfo up to the digest itself, for PKCS#1 v1.5 signatures. */
    public static byte[] digestInfoPrefix(int id) throws PgpException {
        switch (id) {
            case 1:
                return prefix(new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05}, 16);
            case 2:
                return prefix(new byte[]{0x2b, 0x0e, 0x03, 0x02, 0x1a}, 20);
            case 3:
                return prefix(new byte[]{0x2b, 0x24, 0x03, 0x02, 0x01}, 20);
            case 8:
                return prefix(nist(1), 32);
            case 9:
                return prefix(nist(2), 48);
            case 10:
                return prefix(nist(3), 64);
            case 11:
                return prefix(nist(4), 28);
            case 12:
                return prefix(nist(8), 32);
            case 14:
                return prefix(nist(10), 64);
            default:
                throw new PgpException("unknown hash algorithm " + id);
        }
    }

    /** the OID 2.16.840.1.101.3.4.2.n */
    private static byte[] nist(int n) {
        return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, (byte) n};
    }

    /** SEQUENCE { SEQUENCE { oid, NULL }, OCTET STRING of digestLength } without the digest. */
    private static byte[] prefix(byte[] oid, int digestLength) {
        int algLength = 2 + oid.length + 2;
        byte[] p = new byte[2 + 2 + algLength + 2];
        int i = 0;
        p[i++] = 0x30;
        p[i++] = (byte) (2 + algLength + 2 + digestLength);
        p[i++] = 0x30;
        p[i++] = (byte) algLength;
        p[i++] = 0x06;
        p[i++] = (byte) oid.length;
        System.arraycopy(oid, 0, p, i, oid.length);
        i += oid.length;
        p[i++] = 0x05;
        p[i++] = 0x00;
        p[i++] = 0x04;
        p[i] = (byte) digestLength;
        return p;
    }
}
