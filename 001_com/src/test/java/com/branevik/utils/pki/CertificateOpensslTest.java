package com.branevik.utils.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates, CSRs and encrypted keys against Debian's openssl. */
class CertificateOpensslTest {

    @TempDir
    Path dir;

    String openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), "openssl " + String.join(" ", args) + ": " + out);
        return out;
    }

    @Test
    void certificateAndCsrOpensslReads() throws Exception {
        openssl("genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256", "-out", "ec.pem");
        KeyPair kp = Pem.readKeyPair(Files.readString(dir.resolve("ec.pem")), null);
        byte[] name = new X500Principal("CN=transfer.example.com, O=Example").getEncoded();
        long now = System.currentTimeMillis();
        CertificateBuilder cb = new CertificateBuilder(name, BigInteger.valueOf(4711), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
                .addExtension("2.5.29.19", true, CertExtensions.basicConstraints(true))
                .addExtension("2.5.29.15", true, CertExtensions.keyUsage(CertExtensions.DIGITAL_SIGNATURE | CertExtensions.KEY_CERT_SIGN))
                .addExtension("2.5.29.17", false, CertExtensions.subjectAltName(GeneralNames.dns("transfer.example.com"), GeneralNames.ip("127.0.0.1")));
        Files.writeString(dir.resolve("cert.pem"), Pem.write("CERTIFICATE", cb.signDer(kp.getPrivate(), "SHA256withECDSA")));
        String text = openssl("x509", "-in", "cert.pem", "-noout", "-text");
        assertTrue(text.contains("DNS:transfer.example.com, IP Address:127.0.0.1"), text);
        assertTrue(text.contains("CA:TRUE") && text.contains("Digital Signature, Certificate Sign"), text);
        assertTrue(openssl("verify", "-CAfile", "cert.pem", "cert.pem").contains("cert.pem: OK"));

        Files.writeString(dir.resolve("req.pem"), Pem.write("CERTIFICATE REQUEST",
                new CsrBuilder(name, kp.getPublic()).addExtension("2.5.29.17", false, CertExtensions.subjectAltName(GeneralNames.dns("transfer.example.com")))
                        .sign(kp.getPrivate(), "SHA384withECDSA")));
        String req = openssl("req", "-in", "req.pem", "-verify", "-noout", "-text");
        assertTrue(req.contains("verify OK") && req.contains("DNS:transfer.example.com"), req);
    }

    @Test
    void encryptedKeysOpensslWrites() throws Exception {
        openssl("genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048", "-aes-256-cbc", "-pass", "pass:key pass", "-out", "pkcs8.pem");
        PrivateKey rsa = Pem.readPrivateKey(Files.readString(dir.resolve("pkcs8.pem")), "key pass".toCharArray());
        assertEquals("RSA", rsa.getAlgorithm());
        PkiException wrong = assertThrows(PkiException.class, () -> Pem.readPrivateKey(Files.readString(dir.resolve("pkcs8.pem")), "other".toCharArray()));
        assertTrue(wrong.getMessage().startsWith("Wrong password"), wrong.getMessage());
        assertThrows(PkiException.class, () -> Pem.readPrivateKey(Files.readString(dir.resolve("pkcs8.pem")), null));

        // OpenSSL's traditional form (DEK-Info), an EC key: its public key worked out from the private one matches openssl's
        openssl("ecparam", "-name", "prime256v1", "-genkey", "-noout", "-out", "plain.pem");
        openssl("ec", "-in", "plain.pem", "-aes128", "-passout", "pass:key pass", "-out", "trad.pem");
        assertTrue(Files.readString(dir.resolve("trad.pem")).contains("DEK-Info: AES-128-CBC"));
        PrivateKey ec = Pem.readPrivateKey(Files.readString(dir.resolve("trad.pem")), "key pass".toCharArray());
        openssl("ec", "-in", "plain.pem", "-pubout", "-out", "pub.pem");
        assertEquals(Pem.readPublicKey(Files.readString(dir.resolve("pub.pem"))), Keys.publicKeyOf((ECPrivateKey) ec));
    }
}
