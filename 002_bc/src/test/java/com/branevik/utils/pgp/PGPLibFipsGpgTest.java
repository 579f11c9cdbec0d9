package com.branevik.utils.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FIPS mode, its own JVM, nothing loaded the module first: PGPLib's first call decrypts and verifies what gpg signed and
    encrypted to a key pair that PGPKeyPair made in FIPS mode (P-384, test data). */
class PGPLibFipsGpgTest {

    @TempDir
    Path home;

    byte[] gpg(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        System.arraycopy(new String[] { "gpg", "--homedir", home.toString(), "--batch" }, 0, cmd, 0, 4);
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "gpg " + String.join(" ", args));
        return out;
    }

    @Test
    void firstCallDecryptsAndVerifiesGpgMessage() throws Exception {
        Files.setPosixFilePermissions(home, PosixFilePermissions.fromString("rwx------"));
        Path text = home.resolve("s.txt");
        Files.writeString(text, "settlement file\n");
        Files.copy(getClass().getResourceAsStream("/pgp/fips_pub.asc"), home.resolve("fips_pub.asc"));
        gpg("--passphrase", "", "--quick-gen-key", "Gpg <gpg@example.com>", "nistp384", "sign", "never");
        gpg("--import", home.resolve("fips_pub.asc").toString());
        byte[] message = gpg("--trust-model", "always", "-u", "gpg@example.com", "-r", "fips@example.com", "--armor", "--sign", "--encrypt",
                "--output", "-", text.toString());
        byte[] gpgPublic = gpg("--armor", "--export", "gpg@example.com");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream sec = getClass().getResourceAsStream("/pgp/fips_sec.asc")) {
            assertEquals(SignatureCheckResult.SignatureVerified, new PGPLib().decryptAndVerify(new ByteArrayInputStream(message), sec, "key pw",
                    new ByteArrayInputStream(gpgPublic), out));
        }
        assertArrayEquals("settlement file\n".getBytes(StandardCharsets.US_ASCII), out.toByteArray());
    }
}
