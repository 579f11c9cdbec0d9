package net.garnolia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garnolia.client.crypto.Md4;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.fs.LocalFileSystem;
import net.garnolia.server.share.StaticShareRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Debian's smbclient against an SmbServer on a static share over a local folder. */
class SmbServerSmbclientTest {

    @TempDir
    Path tmp;

    private Path shareDir;
    private Path localDir;
    private SmbServer server;

    @BeforeEach
    void start() throws Exception {
        shareDir = Files.createDirectory(tmp.resolve("share"));
        localDir = Files.createDirectory(tmp.resolve("local"));
        StaticShareRegistry shares = new StaticShareRegistry();
        shares.add("share", () -> new LocalFileSystem(shareDir));
        SmbUserRegistry users = new SmbUserRegistry() {
            @Override
            public byte[] ntHash(String domain, String username) {
                return "user".equalsIgnoreCase(username) ? Md4.hash("pass".getBytes(StandardCharsets.UTF_16LE)) : null;
            }

            @Override
            public SmbPrincipal principal(String domain, String username) {
                return SmbPrincipal.authenticated(domain, username);
            }
        };
        server = new SmbServer(SmbServerConfig.defaults().bindAddress("127.0.0.1").port(0), shares, users);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void smb311SignedAndEncrypted() throws Exception {
        fileJobs("SMB3_11", "encrypt");
        assertTrue(server.stats().requestsEncrypted() > 0 && server.stats().responsesEncrypted() > 0);
    }

    @Test
    void smb21Signed() throws Exception {
        fileJobs("SMB2_10", "sign");
        assertTrue(server.stats().requestsSigned() > 0);
        assertEquals(0, server.stats().signatureFailures());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Result r = smbclient("user%wrong", "SMB3_11", "sign", "ls");
        assertTrue(r.out.contains("NT_STATUS_LOGON_FAILURE"), r.out);
        assertTrue(r.exit != 0, r.out);
    }

    @Test
    void stopsAgainAfterARestart() throws Exception {
        server.stop();
        server.start();
        int port = server.port();
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().equals("smb3-reaper-" + port)), "no idle reaper after the restart");
        server.stop();
        assertFalse(server.isRunning());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void removesAndRenamesLinksNotTheirTargets() throws Exception {
        Path target = Files.writeString(shareDir.resolve("target.txt"), "kept");
        Files.createSymbolicLink(shareDir.resolve("gone.txt"), target);
        Files.createSymbolicLink(shareDir.resolve("link.txt"), target);
        Result r = smbclient("user%pass", "SMB3_11", "sign", "rm gone.txt; rename link.txt moved.txt");
        assertEquals(0, r.exit, r.out);
        assertFalse(Files.exists(shareDir.resolve("gone.txt"), LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(shareDir.resolve("link.txt"), LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.isSymbolicLink(shareDir.resolve("moved.txt")));
        assertEquals("kept", Files.readString(target));
    }

    /** ls, put, get, mkdir, rename and rm through one dialect and protection. */
    private void fileJobs(String dialect, String protection) throws Exception {
        Files.writeString(shareDir.resolve("hello.txt"), "hello from the share");
        Files.writeString(localDir.resolve("up.txt"), "uploaded text");
        Result r = smbclient("user%pass", dialect, protection,
                "lcd " + localDir + "; ls; get hello.txt got.txt; put up.txt up.txt; mkdir sub; "
                        + "rename up.txt sub\\moved.txt; rm hello.txt; ls sub\\*");
        assertEquals(0, r.exit, r.out);
        assertTrue(r.out.contains("hello.txt"), r.out);
        assertTrue(r.out.contains("moved.txt"), r.out);
        assertFalse(r.out.contains("NT_STATUS_"), r.out);
        assertEquals("hello from the share", Files.readString(localDir.resolve("got.txt")));
        assertEquals("uploaded text", Files.readString(shareDir.resolve("sub").resolve("moved.txt")));
        assertFalse(Files.exists(shareDir.resolve("up.txt")));
        assertFalse(Files.exists(shareDir.resolve("hello.txt")));
    }

    private record Result(int exit, String out) {}

    private Result smbclient(String credentials, String dialect, String protection, String commands)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("smbclient", "//127.0.0.1/share", "-p",
                String.valueOf(server.port()), "--use-kerberos=off", "-U", credentials, "-m", dialect,
                "--client-protection=" + protection, "-c", commands));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "smbclient did not finish");
        return new Result(p.exitValue(), out);
    }
}
