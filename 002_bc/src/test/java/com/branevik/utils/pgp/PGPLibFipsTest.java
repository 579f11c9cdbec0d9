package com.branevik.utils.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.branevik.utils.fips.FipsException;
import com.branevik.utils.openpgp.EcCurves;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** PGPLib in FIPS mode, on the FIPS pack: the key pair made on P-384, sign and encrypt through the module, passphrases refused. */
class PGPLibFipsTest {

    @Test
    void signAndEncryptInFipsMode() throws Exception {
        PGPKeyPair kp = PGPKeyPair.generateRsaKeyPair(2048, "Fips <fips@example.com>", "key pw");
        assertEquals(EcCurves.P384, kp.publicRing.primary.getCurve());
        byte[] pub = kp.publicRing.armored(false, null).getBytes(StandardCharsets.US_ASCII);
        byte[] sec = kp.secretRing.armored(true, null).getBytes(StandardCharsets.US_ASCII);
        byte[] text = "settlement file".getBytes(StandardCharsets.US_ASCII);

        PGPLib lib = new PGPLib();
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        lib.signAndEncryptStream(new ByteArrayInputStream(text), "s.txt", new ByteArrayInputStream(sec), "key pw", new ByteArrayInputStream(pub), enc, true, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(SignatureCheckResult.SignatureVerified, lib.decryptAndVerify(new ByteArrayInputStream(enc.toByteArray()),
                new ByteArrayInputStream(sec), "key pw", new ByteArrayInputStream(pub), out));
        assertArrayEquals(text, out.toByteArray());

        assertThrows(FipsException.class, () -> lib.encryptStreamPBE(new ByteArrayInputStream(text), "s.txt", "a passphrase", new ByteArrayOutputStream(), false, true));
    }
}
