package com.branevik.utils.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.utils.mail.imap.IMAPNestedMessage;
import com.branevik.utils.mail.internet.InternetAddress;
import com.branevik.utils.mail.search.FlagTerm;
import com.branevik.utils.mail.search.SubjectTerm;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The own IMAP and POP3 providers read a mailbox from Debian's dovecot, which
 * the test starts on 127.0.0.1 with a passwd-file user, a self-signed
 * certificate and a Maildir holding two messages.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailStoreDovecotTest {
    @TempDir
    static Path dir;
    static Process dovecot;
    static int imap, imaps, pop3, pop3s;

    static final String MULTIPART = "From: Alice <alice@example.org>\r\nTo: bob@example.org\r\n"
            + "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\nDate: Tue, 1 Dec 2026 10:20:30 +0100\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\n"
            + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "Hello =C3=BCber\r\n--b1\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
            + "Content-Disposition: attachment; filename=\"a.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + "AAECAw==\r\n--b1\r\nContent-Type: message/rfc822\r\n\r\n"
            + "From: dave@example.org\r\nSubject: inner\r\n\r\ninner body\r\n--b1--\r\n";
    static final String PLAIN = "From: carol@example.org\r\nTo: bob@example.org\r\nSubject: second\r\n\r\n.line\r\n";

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
    }

    @BeforeAll
    static void startDovecot() throws Exception {
        imap = freePort();
        imaps = freePort();
        pop3 = freePort();
        pop3s = freePort();
        // dovecot's auth and login processes run as its own users and must reach the passwd file
        Files.setPosixFilePermissions(dir, java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
        Path maildir = dir.resolve("home/bob/Maildir");
        for (String d : new String[] { "cur", "new", "tmp" })
            Files.createDirectories(maildir.resolve(d));
        Files.writeString(maildir.resolve("cur/1.host:2,"), MULTIPART, StandardCharsets.ISO_8859_1);
        Files.writeString(maildir.resolve("cur/2.host:2,"), PLAIN, StandardCharsets.ISO_8859_1);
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
        dovecot = new ProcessBuilder("dovecot", "-F", "-c", dir.resolve("dovecot.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("dovecot.out").toFile()).start();
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", pop3s)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > until || !dovecot.isAlive())
                    throw new IllegalStateException("dovecot did not start: " + Files.readString(dir.resolve("dovecot.out")));
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopDovecot() throws Exception {
        if (dovecot != null) {
            dovecot.destroy();
            dovecot.waitFor();
        }
    }

    static Store connect(String protocol, int port, String password) throws Exception {
        Properties p = new Properties();
        p.setProperty("mail." + protocol + ".ssl.trust", "*");
        return connect(protocol, port, password, p);
    }

    static Store connect(String protocol, int port, String password, Properties p) throws Exception {
        p.setProperty("mail." + protocol + ".timeout", "10000");
        p.setProperty("mail.debug", System.getProperty("maildebug", "false"));
        Store store = Session.getInstance(p).getStore(protocol);
        store.connect("127.0.0.1", port, "bob", password);
        return store;
    }

    /** The first message: subject in an encoded word, a quoted-printable text part and a base64 attachment. */
    static void checkMultipart(Message m) throws Exception {
        assertEquals("Grüße", m.getSubject());
        assertEquals("alice@example.org", ((InternetAddress) m.getFrom()[0]).getAddress());
        assertEquals("Alice", ((InternetAddress) m.getFrom()[0]).getPersonal());
        assertEquals(1796116830000L, m.getSentDate().getTime());
        Multipart mp = (Multipart) m.getContent();
        assertEquals(3, mp.getCount());
        assertEquals("Hello über", mp.getBodyPart(0).getContent());
        BodyPart att = mp.getBodyPart(1);
        assertEquals("a.bin", att.getFileName());
        try (InputStream in = att.getInputStream()) {
            assertArrayEquals(new byte[] { 0, 1, 2, 3 }, in.readAllBytes());
        }
        assertEquals("inner", ((Message) mp.getBodyPart(2).getContent()).getSubject());
    }

    @Test
    @Order(0)
    void imapReadsSearchesAndFlags() throws Exception {
        Store store = connect("imap", imap, "secret");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            assertEquals(2, inbox.getMessageCount());
            inbox.setFlags(inbox.getMessages(), new Flags(Flags.Flag.SEEN), false); // POP3 may have read them
            Message[] unseen = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            assertEquals(2, unseen.length);
            checkMultipart(inbox.getMessage(1));
            assertTrue(((Multipart) inbox.getMessage(1).getContent()).getBodyPart(2).getContent() instanceof IMAPNestedMessage);
            assertTrue(inbox.getMessage(1).isSet(Flags.Flag.SEEN), "fetching the body marks it seen");
            Message[] found = inbox.search(new SubjectTerm("second"));
            assertEquals(1, found.length);
            assertEquals(2, found[0].getMessageNumber());
            inbox.close(false);
        } finally {
            store.close();
        }
    }

    @Test
    @Order(0)
    void pop3ReadsWholeMessages() throws Exception {
        Store store = connect("pop3", pop3, "secret");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            assertEquals(2, inbox.getMessageCount());
            checkMultipart(inbox.getMessage(1));
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            inbox.getMessage(2).writeTo(raw);
            assertEquals(PLAIN, raw.toString(StandardCharsets.ISO_8859_1), "dot-stuffing undone, bytes kept");
            inbox.close(false);
        } finally {
            store.close();
        }
    }

    @Test
    @Order(0)
    void imapsAndPop3sOverTls() throws Exception {
        for (Object[] p : new Object[][] { { "imaps", imaps }, { "pop3s", pop3s } }) {
            Store store = connect((String) p[0], (Integer) p[1], "secret");
            try {
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_ONLY);
                assertEquals("second", inbox.getMessage(2).getSubject());
                inbox.close(false);
            } finally {
                store.close();
            }
            // without ssl.trust the self-signed certificate is refused, also by the strict factory mail tasks name
            Properties strict = new Properties();
            strict.setProperty("mail." + p[0] + ".ssl.socketFactory.class", "com.branevik.job.utils.ssl.StrictValidatingSSLSocketFactory");
            assertThrows(MessagingException.class, () -> connect((String) p[0], (Integer) p[1], "secret", new Properties()));
            assertThrows(MessagingException.class, () -> connect((String) p[0], (Integer) p[1], "secret", strict));
        }
    }

    /** Last: dovecot slows down logins from an address after a failed one. */
    @Test
    @Order(1)
    void wrongPasswordIsRefused() {
        assertThrows(AuthenticationFailedException.class, () -> connect("imap", imap, "wrong"));
        assertThrows(AuthenticationFailedException.class, () -> connect("pop3", pop3, "wrong"));
    }
}
