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
import java.nio.charset.StandardCharsets;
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
 * The own IMAP and POP3 providers read a mailbox from Debian's dovecot
 * (DovecotPeer) holding two messages.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailStoreDovecotTest {
    @TempDir
    static Path dir;
    static DovecotPeer dovecot;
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

    @BeforeAll
    static void startDovecot() throws Exception {
        dovecot = DovecotPeer.start(dir, MULTIPART, PLAIN);
        imap = dovecot.imap;
        imaps = dovecot.imaps;
        pop3 = dovecot.pop3;
        pop3s = dovecot.pop3s;
    }

    @AfterAll
    static void stopDovecot() throws Exception {
        if (dovecot != null)
            dovecot.stop();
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
