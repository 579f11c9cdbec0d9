package com.branevik.utils.fips;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.jupiter.api.Test;

/** The FIPS pack in target/fips, loaded by Fips through its own class loader, in approved-only mode. */
class FipsPackTest {

    @Test
    void packInstallsAndWrapsKeys() throws Exception {
        FipsModule m = Fips.module();
        assertTrue(m.ready() && m.approvedOnly(), "ready and approved only");
        assertEquals("com.branevik.utils.fips.bc.BcFipsModule", m.getClass().getName());
        assertNotSame(Fips.class.getClassLoader(), m.getClass().getClassLoader());
        assertEquals("BCFIPS", Security.getProviders()[0].getName());
        assertEquals(m.random(), Fips.random());

        byte[] kek = new byte[32], key = "a 24 byte content key...".getBytes(StandardCharsets.US_ASCII);
        m.random().nextBytes(kek);
        byte[] wrapped = m.keyWrapPad(kek, key);
        assertArrayEquals(key, m.keyUnwrapPad(kek, wrapped));
        kek[0] ^= 1;
        assertThrows(FipsException.class, () -> m.keyUnwrapPad(kek, wrapped));
    }

    @Test
    void refusalsUnlessAllowed() {
        assertThrows(FipsException.class, () -> Fips.refuse("keystore.format", "a JKS key store"));
        System.setProperty("branevik.fips.allow", "pgp.cipher,keystore.format");
        try {
            Fips.refuse("keystore.format", "a JKS key store");
        } finally {
            System.clearProperty("branevik.fips.allow");
        }
    }
}
