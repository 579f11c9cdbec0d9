package branevik.server.smb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;

/** Debian's smbclient against the SMB port of a server started by the program's start, as the shipped demo user. */
class ServerSessionSMBTest {

	@TempDir
	static Path dir;

	static GenericServer port;

	@BeforeAll
	static void start() throws Exception {
		Path users = dir.resolve("users/MainUsers");
		Files.createDirectories(users.resolve("demo"));
		Files.createDirectories(users.resolve("nosmb"));
		for (String f : new String[] { "user.XML", "VFS.XML" }) {
			String text = Files.readString(Path.of("../users/MainUsers/demo", f));
			Files.writeString(users.resolve("demo").resolve(f), text);
			Files.writeString(users.resolve("nosmb").resolve(f), text.replace("smb:0,", ""));
		}
		Files.writeString(dir.resolve("prefs.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server_prefs type=\"properties\">\n\t<v12_beta>true</v12_beta>\n\t<server_list type=\"vector\">\n\t\t<server_list_subitem type=\"properties\">\n\t\t\t<serverType>SMB</serverType>\n\t\t\t<ip>127.0.0.1</ip>\n\t\t\t<port>0</port>\n\t\t\t<linkedServer>MainUsers</linkedServer>\n\t\t</server_list_subitem>\n\t</server_list>\n</server_prefs>\n");
		Files.createDirectory(dir.resolve("local"));
		System.setProperty("branevik.prefs", dir + "/");
		System.setProperty("branevik.users", dir + "/users/");
		System.setProperty("branevik.home", dir + "/");
		Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		port = (GenericServer) ServerStatus.thisObj.main_servers.elementAt(0);
		for (int x = 0; x < 100 && !port.socket_created; x++)
			Thread.sleep(50);
		assertTrue(port.socket_created);
	}

	@AfterAll
	static void stop() throws Exception {
		port.stop();
		port.join(5000);
		for (String p : new String[] { "branevik.prefs", "branevik.users", "branevik.home", "branevik.web", "branevik.stats" })
			System.clearProperty(p);
	}

	static String smbclient(String credentials, String commands) throws Exception {
		Process p = new ProcessBuilder(List.of("smbclient", "//127.0.0.1/BraneVik", "-p", "" + port.server_sock.getLocalPort(), "--use-kerberos=off", "-U", credentials, "-c", commands)).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "smbclient did not finish");
		return out;
	}

	@Test
	void demoUserWorksOnItsFolder() throws Exception {
		Path local = dir.resolve("local");
		Files.writeString(local.resolve("up.txt"), "uploaded over SMB");
		String out = smbclient("demo%demo", "lcd " + local + "; ls; cd home; put up.txt; get up.txt got.txt; mkdir sub; rename up.txt sub\\moved.txt; put up.txt gone.txt; rm gone.txt; ls sub\\*");
		assertFalse(out.contains("NT_STATUS_"), out);
		assertTrue(out.contains("home") && out.contains("moved.txt"), out);
		Path home = dir.resolve("homes/demo");
		assertEquals("uploaded over SMB", Files.readString(local.resolve("got.txt")));
		assertEquals("uploaded over SMB", Files.readString(home.resolve("sub/moved.txt")));
		assertFalse(Files.exists(home.resolve("up.txt")));
		assertFalse(Files.exists(home.resolve("gone.txt")));
	}

	@Test
	void wrongPasswordAndUserWithoutSmbAreRefused() throws Exception {
		String out = smbclient("demo%wrong", "ls");
		assertTrue(out.contains("NT_STATUS_LOGON_FAILURE"), out);
		// the right password, but smb is not in the user's allowed_protocols
		out = smbclient("nosmb%demo", "ls");
		assertTrue(out.contains("NT_STATUS_LOGON_FAILURE"), out);
		assertFalse(new File(dir.toFile(), "homes/nosmb").exists());
		// without v12_beta the port drops SMB connections
		ServerStatus.server_settings.put("v12_beta", "false");
		try {
			out = smbclient("demo%demo", "ls");
		} finally {
			ServerStatus.server_settings.put("v12_beta", "true");
		}
		assertTrue(out.contains("NT_STATUS_") && !out.contains("blocks available"), out);
	}
}
