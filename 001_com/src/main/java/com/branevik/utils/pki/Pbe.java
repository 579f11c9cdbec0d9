package com.branevik.utils.pki;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.asn1.Der;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Password-based decryption of private keys (PKCS#8 PBES2 and PBES1, OpenSSL's traditional
 *  DEK-Info form) and the CMS content ciphers. */
public final class Pbe {

    static final String PBES2 = "1.2.840.113549.1.5.13", PBKDF2 = "1.2.840.113549.1.5.12";
    static final String AES128 = "2.16.840.1.101.3.4.1.2", AES192 = "2.16.840.1.101.3.4.1.22", AES256 = "2.16.840.1.101.3.4.1.42";
    static final String DES_EDE3 = "1.2.840.113549.3.7", DES = "1.3.14.3.2.7", RC2 = "1.2.840.113549.3.2", RC4 = "1.2.840.113549.3.4";

    private Pbe() {
    }

    /** the PKCS#8 PrivateKeyInfo inside an EncryptedPrivateKeyInfo. */
    public static byte[] decryptPkcs8(byte[] encryptedPkcs8, char[] password) throws IOException, GeneralSecurityException {
        Asn1 root = Asn1.parse(encryptedPkcs8);
        Asn1 alg = root.child(0);
        String scheme = alg.child(0).oid();
        byte[] data = root.child(1).octets();
        Cipher c;
        if (scheme.equals(PBES2)) {
            Asn1 kdf = alg.child(1).child(0), enc = alg.child(1).child(1);
            if (!kdf.child(0).oid().equals(PBKDF2)) throw new PkiException("Unsupported key derivation " + kdf.child(0).oid());
            Asn1 kp = kdf.child(1);
            byte[] salt = kp.child(0).octets();
            int iterations = kp.child(1).intValue();
            String prf = "HmacSHA1";
            int keyLength = -1;
            for (int i = 2; i < kp.count(); i++) {
                if (kp.child(i).isUniversal(2)) keyLength = kp.child(i).intValue();
                else prf = prf(kp.child(i).child(0).oid());
            }
            String cipherOid = enc.child(0).oid();
            if (keyLength < 0) keyLength = keyBytes(cipherOid);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2With" + prf)
                    .generateSecret(new PBEKeySpec(password, salt, iterations, keyLength * 8)).getEncoded();
            c = contentCipher(Cipher.DECRYPT_MODE, cipherOid, enc.count() > 1 ? enc.child(1) : null, key);
        } else {
            String name = pbes1(scheme);
            Asn1 p = alg.child(1);
            c = Cipher.getInstance(name);
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(name).generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(p.child(0).octets(), p.child(1).intValue()));
        }
        return decrypt(c, data);
    }

    /** a traditional OpenSSL PEM key encrypted under DEK-Info ("AES-256-CBC,IV hex"), key from EVP_BytesToKey with MD5. */
    public static byte[] decryptOpenSsl(String dekInfo, byte[] der, char[] password) throws GeneralSecurityException {
        if (dekInfo == null || dekInfo.indexOf(',') < 0) throw new PkiException("Missing or bad DEK-Info header");
        String name = dekInfo.substring(0, dekInfo.indexOf(',')).trim().toUpperCase();
        byte[] iv = HexFormat.of().parseHex(dekInfo.substring(dekInfo.indexOf(',') + 1).trim());
        String oid;
        switch (name) {
            case "AES-128-CBC": oid = AES128; break;
            case "AES-192-CBC": oid = AES192; break;
            case "AES-256-CBC": oid = AES256; break;
            case "DES-EDE3-CBC": oid = DES_EDE3; break;
            case "DES-CBC": oid = DES; break;
            default: throw new PkiException("Unsupported PEM encryption " + name);
        }
        byte[] pw = new String(password).getBytes(StandardCharsets.UTF_8);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[0], d = new byte[0];
        while (key.length < keyBytes(oid)) {
            md5.update(d);
            md5.update(pw);
            md5.update(iv, 0, 8);
            d = md5.digest();
            key = Der.concat(key, d);
        }
        try {
            return decrypt(contentCipher(Cipher.DECRYPT_MODE, oid, Asn1.parse(Der.octetString(iv)), Arrays.copyOf(key, keyBytes(oid))), der);
        } catch (IOException e) {
            throw new PkiException("Wrong password or damaged key", e);
        }
    }

    /** RC2-CBC parameters (RFC 3370 4.3.2): the version coding the effective key bits, and the IV. */
    public static byte[] rc2Parameters(int bits, byte[] iv) {
        int version = bits == 40 ? 160 : bits == 64 ? 120 : bits == 128 ? 58 : bits;
        return Der.sequence(Der.integer(version), Der.octetString(iv));
    }

    public static Cipher contentCipher(String oid, Asn1 params, byte[] key) throws GeneralSecurityException, IOException {
        return contentCipher(Cipher.DECRYPT_MODE, oid, params, key);
    }

    /** the CMS content cipher of an OID: AES-CBC, 3DES-CBC, DES-CBC, RC2-CBC or RC4. */
    public static Cipher contentCipher(int mode, String oid, Asn1 params, byte[] key) throws GeneralSecurityException, IOException {
        Cipher c;
        switch (oid) {
            case AES128: case AES192: case AES256:
                c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(params.octets()));
                return c;
            case DES_EDE3:
                c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                c.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(params.octets()));
                return c;
            case DES:
                c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                c.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(params.octets()));
                return c;
            case RC2: {
                int bits = key.length * 8;
                byte[] iv;
                if (params.isSequence()) {
                    int v = params.child(0).intValue();
                    bits = v == 160 ? 40 : v == 120 ? 64 : v == 58 ? 128 : v;
                    iv = params.child(1).octets();
                } else {
                    iv = params.octets();
                }
                c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
                c.init(mode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(bits, iv));
                return c;
            }
            case RC4:
                c = Cipher.getInstance("ARCFOUR");
                c.init(mode, new SecretKeySpec(key, "ARCFOUR"));
                return c;
            default:
                throw new PkiException("Unsupported content cipher " + oid);
        }
    }

    private static byte[] decrypt(Cipher c, byte[] data) throws GeneralSecurityException {
        byte[] plain;
        try {
            plain = c.doFinal(data);
        } catch (BadPaddingException e) {
            throw new PkiException("Wrong password or damaged key", e);
        }
        // a wrong key that happens to leave good padding still gives no DER structure
        try {
            if (Asn1.parse(plain).end() != plain.length) throw new IOException("trailing data");
        } catch (IOException e) {
            throw new PkiException("Wrong password or damaged key", e);
        }
        return plain;
    }

    private static int keyBytes(String oid) throws PkiException {
        switch (oid) {
            case AES128: return 16;
            case AES192: return 24;
            case AES256: return 32;
            case DES_EDE3: return 24;
            case DES: return 8;
            default: throw new PkiException("Unsupported cipher " + oid);
        }
    }

    private static String prf(String oid) throws PkiException {
        switch (oid) {
            case "1.2.840.113549.2.7": return "HmacSHA1";
            case "1.2.840.113549.2.8": return "HmacSHA224";
            case "1.2.840.113549.2.9": return "HmacSHA256";
            case "1.2.840.113549.2.10": return "HmacSHA384";
            case "1.2.840.113549.2.11": return "HmacSHA512";
            default: throw new PkiException("Unsupported PBKDF2 PRF " + oid);
        }
    }

    private static String pbes1(String oid) throws PkiException {
        switch (oid) {
            case "1.2.840.113549.1.5.3": return "PBEWithMD5AndDES";
            case "1.2.840.113549.1.12.1.3": return "PBEWithSHA1AndDESede";
            case "1.2.840.113549.1.12.1.6": return "PBEWithSHA1AndRC2_40";
            default: throw new PkiException("Unsupported password based encryption " + oid);
        }
    }
}
