package com.branevik.utils.mail;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's dovecot for the mail tests, started on 127.0.0.1 with the
 * passwd-file user bob (password secret), a self-signed certificate and a
 * Maildir holding the given messages; imap, imaps, pop3 and pop3s ports.
 */
public class DovecotPeer {
    public int imap, imaps, pop3, pop3s;
    Process process;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
    }

    public static DovecotPeer start(Path dir, String... messages) throws Exception {
        DovecotPeer peer = new DovecotPeer();
        int imap = peer.imap = freePort();
        int imaps = peer.imaps = freePort();
        int pop3 = peer.pop3 = freePort();
        int pop3s = peer.pop3s = freePort();
        // dovecot's auth and login processes run as its own users and must reach the passwd file
        Files.setPosixFilePermissions(dir, java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
        Path maildir = dir.resolve("home/bob/Maildir");
        for (String d : new String[] { "cur", "new", "tmp" })
            Files.createDirectories(maildir.resolve(d));
        for (int i = 0; i < messages.length; i++)
            Files.writeString(maildir.resolve("cur/" + (i + 1) + ".host:2,"), messages[i], StandardCharsets.ISO_8859_1);
        Files.createDirectories(dir.resolve("run"));
        Files.writeString(dir.resolve("passwd"), "bob:{PLAIN}secret\n");
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", dir.resolve("key.pem").toString(),
                "-out", dir.resolve("cert.pem").toString(), "-days", "2", "-subj", "/CN=localhost", "-addext", "subjectAltName=IP:127.0.0.1");
        // dovecot refuses root for mail access: the mailbox belongs to nobody when the test runs as root
        boolean root = "root".equals(System.getProperty("user.name"));
        String uid = root ? "65534" : new String(new ProcessBuilder("id", "-u").start().getInputStream().readAllBytes()).trim();
        String gid = root ? "65534" : new String(new ProcessBuilder("id", "-g").start().getInputStream().readAllBytes()).trim();
        if (root)
            run("chown", "-R", "65534:65534", dir.resolve("home").toString());
        String d = dir.toString();
        String conf = "base_dir = " + d + "/run\nstate_dir = " + d + "/run\nlog_path = " + d + "/dovecot.log\n"
                + "protocols = imap pop3\nlisten = 127.0.0.1\nssl = yes\nssl_cert = <" + d + "/cert.pem\n"
                + "ssl_key = <" + d + "/key.pem\ndisable_plaintext_auth = no\nauth_mechanisms = plain login\nauth_failure_delay = 0\n"
                + (root ? "" : "default_login_user = " + System.getProperty("user.name") + "\ndefault_internal_user = "
                        + System.getProperty("user.name") + "\nfirst_valid_uid = " + uid + "\n")
                + "passdb {\n driver = passwd-file\n args = scheme=PLAIN " + d + "/passwd\n}\n"
                + "userdb {\n driver = static\n args = uid=" + uid + " gid=" + gid + " home=" + d + "/home/%u\n}\n"
                + "mail_location = maildir:~/Maildir\n"
                + "service imap-login {\n inet_listener imap {\n  port = " + imap + "\n }\n inet_listener imaps {\n  port = "
                + imaps + "\n  ssl = yes\n }\n}\n"
                + "service pop3-login {\n inet_listener pop3 {\n  port = " + pop3 + "\n }\n inet_listener pop3s {\n  port = "
                + pop3s + "\n  ssl = yes\n }\n}\n";
        Files.writeString(dir.resolve("dovecot.conf"), conf);
        peer.process = new ProcessBuilder("dovecot", "-F", "-c", dir.resolve("dovecot.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("dovecot.out").toFile()).start();
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", pop3s)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > until || !peer.process.isAlive())
                    throw new IllegalStateException("dovecot did not start: " + Files.readString(dir.resolve("dovecot.out")));
                Thread.sleep(100);
            }
        }
        return peer;
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
