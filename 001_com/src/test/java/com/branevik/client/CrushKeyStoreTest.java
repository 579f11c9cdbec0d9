package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.pgp.KeyPairInformation;
import com.branevik.utils.pgp.KeyStore;
import com.branevik.utils.pgp.PGPKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** Key names saved beside the keys, in the password-encrypted container and in the plain one. */
class CrushKeyStoreTest {

    @Test
    void namesTravelWithTheKeys() throws Exception {
        CrushKeyStore store = new CrushKeyStore();
        KeyPairInformation k = store.importPublicKey(PGPKeyPair.generateRsaKeyPair(2048, "Partner <partner@example.com>", "pw"));
        store.setName(k.getFingerprint().toLowerCase(), "Partner AS2\nkey (deleted)");

        for (String password : new String[]{"store password", null}) {
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            if (password == null) store.saveToStream(saved); else store.saveToStream(saved, password);
            CrushKeyStore loaded = new CrushKeyStore();
            loaded.loadFromStream(new ByteArrayInputStream(saved.toByteArray()), password);
            assertEquals(1, loaded.listKeys().length, String.valueOf(password));
            assertEquals("Partner AS2 key", loaded.getName(k.getFingerprint(), "none"));
            // the base store reads the same file, without the names
            KeyStore plain = new KeyStore();
            plain.loadFromStream(new ByteArrayInputStream(saved.toByteArray()), password);
            assertTrue(plain.containsPublicKey("partner@example.com"));
        }

        store.deleteKeyPair(k.getKeyID());
        store.pruneNames();
        assertTrue(store.getNames().isEmpty());
    }
}
