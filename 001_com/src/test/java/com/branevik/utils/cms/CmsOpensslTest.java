package com.branevik.utils.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.pki.Pem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CMS SignedData and EnvelopedData against Debian's openssl cms, both ways. */
class CmsOpensslTest {

    static final byte[] CONTENT = "AS2 payload line 1\r\nline 2\r\n".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    static Path dir;
    static PrivateKey key;
    static X509Certificate cert;

    static byte[] openssl(byte[] stdin, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream o = p.getOutputStream()) {
            if (stdin != null) o.write(stdin);
        }
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "openssl " + String.join(" ", args));
        return out;
    }

    @BeforeAll
    static void peerKey() throws Exception {
        openssl(null, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=cms peer", "-days", "2");
        key = Pem.readPrivateKey(Files.readString(dir.resolve("key.pem")), null);
        cert = Pem.readCertificates(Files.readString(dir.resolve("cert.pem"))).get(0);
        Files.write(dir.resolve("content.bin"), CONTENT);
    }

    @Test
    void signedData() throws Exception {
        Files.write(dir.resolve("ours.p7s"), SignedData.signDetached(CONTENT, key, new X509Certificate[]{cert}, "SHA-256"));
        openssl(null, "cms", "-verify", "-inform", "DER", "-in", "ours.p7s", "-content", "content.bin", "-binary", "-CAfile", "cert.pem", "-out", "/dev/null");

        byte[] theirs = openssl(null, "cms", "-sign", "-binary", "-in", "content.bin", "-signer", "cert.pem", "-inkey", "key.pem", "-outform", "DER");
        SignedData sd = SignedData.parse(theirs);
        assertEquals(cert, sd.getCertificates().get(0));
        assertTrue(sd.verify(CONTENT, cert.getPublicKey()));
        assertFalse(sd.verify("AS2 payload line 9\r\nline 2\r\n".getBytes(StandardCharsets.US_ASCII), cert.getPublicKey()));
    }

    @Test
    void envelopedData() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (OutputStream o = new EnvelopedDataGenerator().addRecipientOaep(cert, "SHA-256").open(b)) {
            o.write(CONTENT);
        }
        Files.write(dir.resolve("ours.p7m"), b.toByteArray());
        assertArrayEquals(CONTENT, openssl(null, "cms", "-decrypt", "-binary", "-inform", "DER", "-in", "ours.p7m", "-recip", "cert.pem", "-inkey", "key.pem"));

        for (String cipher : new String[]{"-aes128", "-des3"}) {
            byte[] theirs = openssl(CONTENT, "cms", "-encrypt", "-binary", cipher, "-outform", "DER", "cert.pem");
            try (EnvelopedDataParser p = new EnvelopedDataParser(new ByteArrayInputStream(theirs))) {
                assertArrayEquals(CONTENT, p.getContentStream(key).readAllBytes(), cipher);
            }
        }
    }
}
