package com.branevik.job.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;
import com.branevik.utils.mail.DovecotPeer;
import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail task pulls a message from dovecot over IMAP and saves its body and
 * attachment to a folder. connectMailStore is behind the licence gate, so the
 * test opens the folder itself and runs getMessages and processMessage on it.
 */
class MailProtocolHelperTest {
    @TempDir
    static Path dir;
    static DovecotPeer dovecot;

    static final String REPORT = "From: Alice <alice@example.org>\r\nTo: bob@example.org\r\nSubject: report\r\n"
            + "Date: Tue, 1 Dec 2026 10:20:30 +0100\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain\r\n\r\nsee attached\r\n--b1\r\nContent-Type: text/csv; name=\"r.csv\"\r\n"
            + "Content-Disposition: attachment; filename=\"r.csv\"\r\nContent-Transfer-Encoding: base64\r\n\r\nYSxiCjEsMgo=\r\n--b1--\r\n";
    static final String OTHER = "From: carol@example.org\r\nTo: bob@example.org\r\nSubject: other\r\n\r\nnothing\r\n";

    @BeforeAll
    static void start() throws Exception {
        dovecot = DovecotPeer.start(dir, REPORT, OTHER);
    }

    @AfterAll
    static void stop() throws Exception {
        if (dovecot != null)
            dovecot.stop();
    }

    @Test
    void gatedConnectThenMessageAndAttachmentSavedToFolder() throws Exception {
        Properties request = new Properties();
        request.setProperty("mail_host", "127.0.0.1");
        request.setProperty("mail_port", "" + dovecot.imap);
        request.setProperty("mail_protocol", "imap");
        request.setProperty("mail_user", "bob");
        request.setProperty("mail_pass", Common.encryptDecrypt("secret", true));
        request.setProperty("mail_inbox", "INBOX");
        Exception gate = assertThrows(Exception.class, () -> MailProtocolHelper.connectMailStore(request));
        assertTrue(gate.getMessage().contains("Enterprise"), gate.getMessage());

        Store store = Session.getInstance(new Properties(), null).getStore("imap");
        store.connect("127.0.0.1", dovecot.imap, "bob", "secret");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            Properties prefs = new Properties();
            prefs.setProperty("mail_simple_query", "subject:report from:alice");
            Message[] found = MailProtocolHelper.getMessages(inbox, prefs, true);
            assertEquals(1, found.length);

            Path out = dir.resolve("out");
            prefs.setProperty("mail_path", "file://" + out + "/");
            prefs.setProperty("mail_name", "{mail_index}_{mail_type}");
            for (String k : new String[] { "mail_body", "mail_attachments", "mail_read" })
                prefs.setProperty(k, "true");
            for (String k : new String[] { "mail_subject_filter", "mail_from_filter", "mail_file_filter" })
                prefs.setProperty(k, "*");
            TaskTools tools = new TaskTools();
            Properties job = new Properties();
            job.put("message", found[0]);
            job.setProperty("index", "0");
            job.put("prefs", prefs);
            job.put("task_tools", tools);
            job.put("srcMailFolder", inbox);
            job.put("newItems", new java.util.Vector());
            Properties result = MailProtocolHelper.processMessage(job);
            assertEquals("processed", result.getProperty("status"), tools.log.toString());
            assertEquals("see attached", Files.readString(out.resolve("0_body.txt")).trim());
            assertEquals("a,b\n1,2\n", Files.readString(out.resolve("0_r.csv")));
            assertEquals(2, tools.stats.size());
            assertTrue(found[0].isSet(Flags.Flag.SEEN));
            assertEquals(0, MailProtocolHelper.getMessages(inbox, prefs, true).length, "read now");
            inbox.close(false);
        } finally {
            store.close();
        }
    }
}
