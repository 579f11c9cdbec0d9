package com.branevik.utils.mail.smtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.branevik.utils.mail.AuthenticationFailedException;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Multipart;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Transport;
import com.branevik.utils.mail.internet.InternetAddress;
import com.branevik.utils.mail.internet.MimeBodyPart;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.utils.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SMTPTransport sends with AUTH to a small sink in the test: the tree's
 * DummySmtp refuses every AUTH, so this one takes LOGIN and PLAIN for one
 * user, keeps the envelope and the DATA, and unstuffs dots as a server does.
 */
class SMTPTransportTest {
    ServerSocket server;
    final List<String> log = new ArrayList<>();
    volatile String data;

    @BeforeEach
    void startSink() throws Exception {
        server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (Exception e) {
                    // the next connection, or the end
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void stopSink() throws Exception {
        server.close();
    }

    private void serve(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = s.getOutputStream();
        say(out, "220 sink ready");
        String line;
        while ((line = in.readLine()) != null) {
            String up = line.toUpperCase();
            if (up.startsWith("EHLO")) {
                say(out, "250-sink\r\n250-AUTH LOGIN PLAIN\r\n250 8BITMIME");
            } else if (up.startsWith("AUTH PLAIN ")) {
                String[] p = new String(Base64.getDecoder().decode(line.substring(11)), StandardCharsets.UTF_8).split("\0");
                say(out, check(p[1], p[2]));
            } else if (up.equals("AUTH LOGIN")) {
                say(out, "334 VXNlcm5hbWU6");
                String u = new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8);
                say(out, "334 UGFzc3dvcmQ6");
                say(out, check(u, new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8)));
            } else if (up.startsWith("MAIL FROM:") || up.startsWith("RCPT TO:")) {
                synchronized (log) {
                    log.add(line);
                }
                say(out, "250 OK");
            } else if (up.equals("DATA")) {
                say(out, "354 go on");
                StringBuilder b = new StringBuilder();
                String d;
                while (!(d = in.readLine()).equals("."))
                    b.append(d.startsWith(".") ? d.substring(1) : d).append("\r\n");
                data = b.toString();
                say(out, "250 queued");
            } else if (up.equals("QUIT")) {
                say(out, "221 bye");
                return;
            } else {
                say(out, "250 OK");
            }
        }
    }

    private String check(String user, String password) {
        synchronized (log) {
            log.add("AUTH " + user);
        }
        return user.equals("bob") && password.equals("secret") ? "235 accepted" : "535 bad credentials";
    }

    private static void say(OutputStream out, String s) throws Exception {
        out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static Transport transport(Properties p) throws Exception {
        p.setProperty("mail.smtp.auth", "true");
        p.setProperty("mail.smtp.timeout", "10000");
        return Session.getInstance(p).getTransport("smtp");
    }

    @Test
    void sendsAMultipartMessageAfterAuthLogin() throws Exception {
        Session session = Session.getInstance(new Properties());
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress("Alice <alice@example.org>"));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse("bob@example.org, carol@example.org"));
        msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse("dave@example.org"));
        msg.setSubject("Grüße");
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("first\n.dot line\n");
        mp.addBodyPart(text);
        MimeBodyPart att = new MimeBodyPart();
        att.setDataHandler(new com.branevik.utils.activation.DataHandler(new byte[] { 0, 1, 2, (byte) 255 },
                "application/octet-stream"));
        att.setFileName("a.bin");
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, att.getInputStream().readAllBytes());
        mp.addBodyPart(att);
        msg.setContent(mp);

        Transport t = transport(new Properties());
        t.connect("127.0.0.1", server.getLocalPort(), "bob", "secret");
        t.sendMessage(msg, msg.getAllRecipients());
        t.close();

        assertEquals(List.of("AUTH bob", "MAIL FROM:<alice@example.org>", "RCPT TO:<bob@example.org>",
                "RCPT TO:<carol@example.org>", "RCPT TO:<dave@example.org>"), log);
        assertFalse(data.contains("Bcc:"), "Bcc stays out of the DATA");
        MimeMessage got = new MimeMessage(session, new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("Grüße", got.getSubject());
        Multipart parts = (Multipart) got.getContent();
        assertEquals("first\r\n.dot line\r\n", parts.getBodyPart(0).getContent());
        assertEquals("a.bin", parts.getBodyPart(1).getFileName());
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, parts.getBodyPart(1).getInputStream().readAllBytes());
    }

    @Test
    void wrongPasswordWithAuthPlainIsRefused() throws Exception {
        Properties p = new Properties();
        p.setProperty("mail.smtp.auth.mechanisms", "PLAIN");
        Transport t = transport(p);
        assertThrows(AuthenticationFailedException.class, () -> t.connect("127.0.0.1", server.getLocalPort(), "bob", "wrong"));
        assertFalse(t.isConnected());
    }
}
