package com.branevik.utils.fips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program started in FIPS mode (its own JVM): the module is installed at start, and the HTTPS port refuses a suite the module does not approve. Peer: openssl s_client. */
class FipsStartTest {

    @TempDir
    Path dir;

    @Test
    void startInFipsModeRefusesChaCha20OnHttps() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.writeString(dir.resolve("prefs.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\"><server_list type=\"vector\">"
                + "<server_list_subitem type=\"properties\"><serverType>HTTPS</serverType><ip>127.0.0.1</ip><port>" + port + "</port></server_list_subitem>"
                + "</server_list></server_prefs>");
        for (String p : new String[] { "prefs", "home", "users", "stats", "backup" })
            System.setProperty("branevik." + p, dir + "/");
        // BraneVik is in the unnamed package
        Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        assertEquals("BCFIPS", Security.getProviders()[0].getName(), "the module is installed at start");

        assertTrue(handshake(port, "TLS_AES_256_GCM_SHA384").contains("TLS_AES_256_GCM_SHA384"));
        assertTrue(handshake(port, "TLS_CHACHA20_POLY1305_SHA256").contains("(NONE)"));
    }

    /** What openssl s_client says of a TLS 1.3 handshake offering only the suite. */
    static String handshake(int port, String suite) throws Exception {
        for (int x = 0;; x++) {
            Process p = new ProcessBuilder("openssl", "s_client", "-connect", "127.0.0.1:" + port, "-tls1_3", "-ciphersuites", suite)
                    .redirectErrorStream(true).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            if (!out.contains("Connection refused") || x >= 50)
                return out;
            Thread.sleep(100);
        }
    }
}
