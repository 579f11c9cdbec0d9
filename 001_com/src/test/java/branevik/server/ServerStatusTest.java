package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerStatusTest {

	/** A ServerStatus on the prefs folder dir. */
	public static ServerStatus start(Path dir) {
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		return new ServerStatus();
	}

	/**
	 * The program started by BraneVik.main in dir with the shipped prefs (their HTTP port alone, on a
	 * free port, with the prefs items settings added) and the shipped users; returns that port.
	 */
	public static int main(Path dir, String settings) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("prefs.XML"), Files.readString(new File("../prefs.XML").toPath()).replace("<port>9090</port>", "<port>" + port + "</port>")
				.replace("<enabled>true</enabled>", "<enabled>false</enabled>").replaceFirst("<enabled>false</enabled>", "<enabled>true</enabled>").replace("</server_prefs>", settings + "</server_prefs>"));
		for (String f : new String[] { "admin/user.XML", "default/user.XML", "demo/user.XML", "demo/VFS.XML" }) {
			Files.createDirectories(dir.resolve("users/MainUsers/" + f).getParent());
			Files.copy(new File("../users/MainUsers/" + f).toPath(), dir.resolve("users/MainUsers/" + f));
		}
		for (String p : new String[] { "prefs", "home", "stats" })
			System.setProperty("branevik." + p, dir + "/");
		System.setProperty("branevik.users", dir + "/users/");
		System.setProperty("branevik.test.log_dir", dir + "/");
		// the dashboard's SQL files ship under the web folder (the project root)
		System.setProperty("branevik.web", "../");
		System.clearProperty("branevik.backup");
		// BraneVik is in the unnamed package
		Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		// main returns once the ports' threads are started; each binds its port on its own thread
		for (int x = 0; x < 100 && !((branevik.server.daemon.GenericServer) ServerStatus.thisObj.main_servers.elementAt(0)).socket_created; x++)
			Thread.sleep(100);
		return port;
	}

	@TempDir
	Path dir;

	@Test
	void prefsLoadOverDefaults() throws Exception {
		Files.writeString(dir.resolve("prefs.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\">"
				+ "<never_ban>10.1.1.1</never_ban>"
				+ "<server_list type=\"vector\"><server_list_subitem type=\"properties\"><serverType>HTTP</serverType><ip>127.0.0.1</ip><port>9090</port></server_list_subitem></server_list>"
				+ "</server_prefs>\n");
		start(dir);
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
		ServerStatus st = start(dir);
		ServerStatus.server_settings.put("banned_ip_message", "go away");
		// saved to the prefs folder of the run: the system property is set again for it
		System.setProperty("branevik.prefs", dir.toString() + File.separator);
		st.save_server_settings(false);
		ServerStatus.server_settings.put("banned_ip_message", "changed");
		start(dir);
		assertEquals("go away", ServerStatus.SG("banned_ip_message"));
		assertEquals(2, ServerStatus.VG("ip_restrictions").size());
	}

	@Test
	void sendEmailDeliversToTheSmtpServer() throws Exception {
		ServerStatus st = start(dir);
		StringBuffer received = new StringBuffer();
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// a minimal SMTP server: 250 to every command, the message after DATA up to "."
			Thread sink = new Thread(() -> {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					OutputStream out = s.getOutputStream();
					out.write("220 sink\r\n".getBytes());
					String line;
					boolean data = false;
					while ((line = in.readLine()) != null) {
						if (data) {
							if (line.equals(".")) {
								data = false;
								out.write("250 ok\r\n".getBytes());
							} else
								received.append(line).append("\n");
						} else if (line.toUpperCase().startsWith("DATA")) {
							data = true;
							out.write("354 go\r\n".getBytes());
						} else if (line.toUpperCase().startsWith("QUIT")) {
							out.write("221 bye\r\n".getBytes());
							break;
						} else
							out.write("250 ok\r\n".getBytes());
					}
				} catch (Exception e) {
				}
			});
			sink.start();
			Properties email_info = new Properties();
			email_info.put("server", "127.0.0.1:" + ss.getLocalPort());
			email_info.put("from", "server@example.com");
			email_info.put("to", "admin@example.com");
			email_info.put("subject", "Change Setting Email");
			email_info.put("body", "the list was saved");
			st.sendEmail(email_info);
			sink.join(5000);
		}
		assertTrue(received.toString().contains("To: admin@example.com"));
		assertTrue(received.toString().contains("the list was saved"));
	}

	@Test
	void bannedIpIsRefusedUntilTheBanEnds() {
		ServerStatus st = start(dir);
		Properties user_info = new Properties();
		user_info.put("user_ip", "10.9.9.9");
		st.ban(user_info, 5, "hack username:root");
		assertEquals("hack username:root", QuickConnect.validate_ip("10.9.9.9", new Properties()));
		assertEquals("", QuickConnect.validate_ip("10.9.9.8", new Properties()));
		// never_ban addresses are not banned
		user_info.put("user_ip", "127.0.0.1");
		st.ban(user_info, 5, "x");
		assertEquals("", QuickConnect.validate_ip("127.0.0.1", new Properties()));
		// an ended ban no longer counts
		((Properties) ServerStatus.VG("ip_restrictions").elementAt(0)).put("expire", "" + (System.currentTimeMillis() - 1));
		assertEquals("", QuickConnect.validate_ip("10.9.9.9", new Properties()));
	}
}
