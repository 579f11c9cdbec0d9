package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStatusTest {

	@TempDir
	Path dir;

	@Test
	void prefsLoadOverDefaults() throws Exception {
		Files.writeString(dir.resolve("prefs.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\">"
				+ "<never_ban>10.1.1.1</never_ban>"
				+ "<server_list type=\"vector\"><server_list_subitem type=\"properties\"><serverType>HTTP</serverType><ip>127.0.0.1</ip><port>9090</port></server_list_subitem></server_list>"
				+ "</server_prefs>\n");
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		try {
			new ServerStatus();
		} finally {
			System.clearProperty("branevik.prefs");
		}
		// a key of prefs.XML replaces its default, the other defaults stay
		assertEquals("10.1.1.1", ServerStatus.SG("never_ban"));
		assertEquals(60, ServerStatus.IG("dmz_pong_timeout"));
		assertEquals(1, ServerStatus.VG("server_list").size());
		assertEquals("9090", ((Properties) ServerStatus.VG("server_list").elementAt(0)).getProperty("port"));
		// missing keys
		assertEquals("", ServerStatus.SG("no_such_key"));
		assertFalse(ServerStatus.BG("no_such_key"));
		assertEquals(0L, ServerStatus.LG("no_such_key"));
		assertEquals(0, ServerStatus.VG("no_such_key").size());
		// the licence gate grants no level
		assertEquals(0, ServerStatus.siIG("enterprise_level"));
	}

	@Test
	void savedPrefsReadBack() throws Exception {
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		try {
			ServerStatus st = new ServerStatus();
			ServerStatus.server_settings.put("banned_ip_message", "go away");
			st.save_server_settings(false);
			ServerStatus.server_settings.put("banned_ip_message", "changed");
			new ServerStatus();
		} finally {
			System.clearProperty("branevik.prefs");
		}
		assertEquals("go away", ServerStatus.SG("banned_ip_message"));
		assertEquals(2, ServerStatus.VG("ip_restrictions").size());
	}

	/** The tree's DummySmtp does not build yet (test.Log needs test.Utils, which needs test.Constants): Python's smtpd is the sink. */
	@Test
	void sendEmailReachesSmtpSink() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process sink = new ProcessBuilder("python3", "-u", "-W", "ignore", "-m", "smtpd", "-n", "-c", "DebuggingServer", "127.0.0.1:" + port)
				.redirectErrorStream(true).redirectOutput(dir.resolve("sink.out").toFile()).start();
		try {
			for (int x = 0; x < 100; x++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			System.setProperty("branevik.prefs", dir.toString() + File.separator);
			ServerStatus st;
			try {
				st = new ServerStatus();
			} finally {
				System.clearProperty("branevik.prefs");
			}
			Properties email_info = new Properties();
			email_info.put("server", "127.0.0.1:" + port);
			email_info.put("user", "");
			email_info.put("pass", "");
			email_info.put("ssl", "false");
			email_info.put("html", "false");
			email_info.put("from", "server@example.org");
			email_info.put("reply_to", "admin@example.org");
			email_info.put("to", "ops@example.org");
			email_info.put("subject", "keys expire");
			email_info.put("body", "two keys expire soon");
			st.sendEmail(email_info);
		} finally {
			sink.destroy();
			sink.waitFor();
		}
		String got = Files.readString(dir.resolve("sink.out"));
		assertTrue(got.contains("Subject: keys expire"), got);
		assertTrue(got.contains("Reply-To: admin@example.org"), got);
		assertTrue(got.contains("To: ops@example.org"), got);
		assertTrue(got.contains("two keys expire soon"), got);
	}
}
