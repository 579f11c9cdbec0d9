package com.branevik.utils.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.pgp.exceptions.NonPGPDataException;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;
import com.branevik.utils.pgp.inspect.PGPInspectLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PGPLib and KeyStore against Debian's gpg, both ways: public key, passphrase, sign+encrypt, clear-signed. */
class PGPLibGpgTest {

    static final String PW = "peer secret";
    static final byte[] TEXT = "Quarterly transfer report\nline two  \n- dashed line\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path home;
    static byte[] gpgPublic, gpgSecret;

    static byte[] gpg(byte[] stdin, String... args) throws Exception {
        String[] cmd = new String[args.length + 6];
        System.arraycopy(new String[]{"gpg", "--homedir", home.toString(), "--batch", "--pinentry-mode", "loopback"}, 0, cmd, 0, 6);
        System.arraycopy(args, 0, cmd, 6, args.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread feed = new Thread(() -> {
            try (OutputStream o = p.getOutputStream()) {
                if (stdin != null) o.write(stdin);
            } catch (Exception ignored) {
            }
        });
        feed.start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "gpg " + String.join(" ", args));
        return out;
    }

    @BeforeAll
    static void peerKey() throws Exception {
        Files.setPosixFilePermissions(home, java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
        gpg(null, "--passphrase", PW, "--quick-gen-key", "Peer <peer@example.com>", "rsa2048", "sign,cert", "never");
        String fpr = new String(gpg(null, "--with-colons", "--list-keys", "peer@example.com"), StandardCharsets.US_ASCII).split("\nfpr:+")[1].split(":")[0];
        gpg(null, "--passphrase", PW, "--quick-add-key", fpr, "rsa2048", "encr", "never");
        gpgPublic = gpg(null, "--armor", "--export", "peer@example.com");
        gpgSecret = gpg(null, "--passphrase", PW, "--armor", "--export-secret-keys", "peer@example.com");
    }

    @Test
    void gpgReadsWhatPGPLibWrites() throws Exception {
        PGPLib lib = new PGPLib();
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        lib.encryptStream(new ByteArrayInputStream(TEXT), "report.txt", new ByteArrayInputStream(gpgPublic), enc, true, true);
        assertArrayEquals(TEXT, gpg(enc.toByteArray(), "--passphrase", PW, "--decrypt"));

        // signed with the same key and encrypted to it, binary: gpg checks the signature
        enc.reset();
        lib.signAndEncryptStream(new ByteArrayInputStream(TEXT), "report.txt", new ByteArrayInputStream(gpgSecret), PW,
                new ByteArrayInputStream(gpgPublic), enc, false, true);
        File status = home.resolve("status").toFile();
        assertArrayEquals(TEXT, gpg(enc.toByteArray(), "--passphrase", PW, "--status-file", status.getPath(), "--decrypt"));
        assertTrue(Files.readString(status.toPath()).contains("GOODSIG"));

        enc.reset();
        lib.encryptStreamPBE(new ByteArrayInputStream(TEXT), "report.txt", "just a passphrase", enc, true, true);
        assertArrayEquals(TEXT, gpg(enc.toByteArray(), "--passphrase", "just a passphrase", "--decrypt"));
    }

    @Test
    void pgpLibReadsWhatGpgWrites() throws Exception {
        PGPLib lib = new PGPLib();
        byte[] signed = gpg(TEXT, "--passphrase", PW, "--sign", "--encrypt", "--recipient", "peer@example.com");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(SignatureCheckResult.SignatureVerified, lib.decryptAndVerify(new ByteArrayInputStream(signed),
                new ByteArrayInputStream(gpgSecret), PW, new ByteArrayInputStream(gpgPublic), out));
        assertArrayEquals(TEXT, out.toByteArray());

        out.reset();
        assertThrows(WrongPasswordException.class, () -> lib.decryptStream(new ByteArrayInputStream(signed),
                new ByteArrayInputStream(gpgSecret), "not it", new ByteArrayOutputStream()));

        byte[] pbe = gpg(TEXT, "--passphrase", "just a passphrase", "--armor", "--symmetric");
        PGPInspectLib inspect = new PGPInspectLib();
        assertTrue(inspect.isPublicKeyEncrypted(new ByteArrayInputStream(signed)) && !inspect.isPBEEncrypted(new ByteArrayInputStream(signed)));
        assertEquals(1, inspect.listEncryptionKeyIds(new ByteArrayInputStream(signed)).length);
        assertTrue(inspect.isPBEEncrypted(new ByteArrayInputStream(pbe)) && inspect.isPGPData(new ByteArrayInputStream(pbe)));
        assertFalse(inspect.isPGPData(new ByteArrayInputStream(TEXT)));
        assertThrows(NonPGPDataException.class, () -> inspect.isPBEEncrypted(new ByteArrayInputStream(TEXT)));
        assertEquals("", lib.decryptStreamPBE(new ByteArrayInputStream(pbe), "just a passphrase", out));
        assertArrayEquals(TEXT, out.toByteArray());

        // clear-signed text: verified, lines given back with the platform's line ends
        out.reset();
        byte[] clear = gpg(TEXT, "--passphrase", PW, "--clearsign");
        assertEquals(SignatureCheckResult.SignatureVerified, lib.decryptAndVerify(new ByteArrayInputStream(clear),
                new ByteArrayInputStream(gpgSecret), PW, new ByteArrayInputStream(gpgPublic), out));
        assertEquals(new String(TEXT, StandardCharsets.UTF_8).replace("\n", System.lineSeparator()), out.toString(StandardCharsets.UTF_8));
        byte[] tampered = new String(clear, StandardCharsets.UTF_8).replace("line two", "line 2").getBytes(StandardCharsets.UTF_8);
        assertEquals(SignatureCheckResult.SignatureBroken, lib.decryptAndVerify(new ByteArrayInputStream(tampered),
                new ByteArrayInputStream(gpgSecret), PW, new ByteArrayInputStream(gpgPublic), new ByteArrayOutputStream()));
    }

    @Test
    void gpgTakesAnEd25519KeyPair() throws Exception {
        PGPKeyPair ed = PGPKeyPair.generateKeyPair(0, "Ed <ed@example.com>", "EC", "ed pw", new String[]{"ZIP"},
                new String[]{"SHA256"}, new String[]{"AES_256"}, 0);
        gpg(ed.publicRing.armored(false, null).getBytes(StandardCharsets.US_ASCII), "--import");
        byte[] enc = gpg(TEXT, "--trust-model", "always", "--encrypt", "--recipient", "ed@example.com");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PGPLib().decryptStream(new ByteArrayInputStream(enc), new ByteArrayInputStream(ed.secretRing.armored(true, null).getBytes(StandardCharsets.US_ASCII)), "ed pw", out);
        assertArrayEquals(TEXT, out.toByteArray());

        out.reset();
        new PGPLib().signAndEncryptStream(new ByteArrayInputStream(TEXT), "report.txt", new ByteArrayInputStream(ed.secretRing.armored(true, null).getBytes(StandardCharsets.US_ASCII)),
                "ed pw", new ByteArrayInputStream(gpgPublic), out, false, true);
        File status = home.resolve("ed-status").toFile();
        assertArrayEquals(TEXT, gpg(out.toByteArray(), "--passphrase", PW, "--status-file", status.getPath(), "--decrypt"));
        assertTrue(Files.readString(status.toPath()).contains("GOODSIG"));
    }

    @Test
    void keyStoreSavedAndLoaded() throws Exception {
        File file = home.resolve("store.pkr").toFile();
        KeyStore ks = new KeyStore(file.getPath(), "store password");
        ks.importKeyRing(new ByteArrayInputStream(gpgSecret), PW);
        PGPKeyPair made = PGPKeyPair.generateRsaKeyPair(2048, "Made <made@example.com>", "made pw");
        ks.importPublicKey(made);
        ks.saveToFile();

        KeyStore loaded = new KeyStore(file.getPath(), "store password");
        assertEquals(2, loaded.getKeys().length);
        assertTrue(loaded.containsPrivateKey("peer@example.com"));
        assertTrue(loaded.containsPublicKey("made@example.com"));
        // gpg takes the key PGPKeyPair made
        gpg(made.publicRing.armored(false, null).getBytes(StandardCharsets.US_ASCII), "--import");
        gpg(null, "--list-keys", "made@example.com");

        byte[] enc = gpg(TEXT, "--encrypt", "--recipient", "peer@example.com");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PGPLib().decryptStream(new ByteArrayInputStream(enc), loaded, PW, out);
        assertArrayEquals(TEXT, out.toByteArray());
        assertThrows(Exception.class, () -> new KeyStore(file.getPath(), "wrong password"));

        // an expiry two days out: not expired, and dated two days from now
        KeyPairInformation info = loaded.setKeyExpirationTime("peer@example.com", PW, 2);
        long left = info.getExpirationTime().getTime() - System.currentTimeMillis();
        assertTrue(!info.isExpired() && !info.isValidForever() && left > 47 * 3600_000L && left <= 48 * 3600_000L, "" + left);
    }

    @Test
    void keyStoreLoadsProtectedKeysWithoutPassword() throws Exception {
        KeyStore ks = new KeyStore();
        ks.loadFromStream(new ByteArrayInputStream(gpgSecret));
        assertTrue(ks.containsPrivateKey("peer@example.com"));
    }
}
