package com.branevik.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harness's steps against a server started by BraneVik.main on a free port (login_hammer_attempts 3). */
class StartTest {

	@TempDir
	static Path dir;

	static int port;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("prefs.XML"), Files.readString(new File("../prefs.XML").toPath())
				.replace("<port>9090</port>", "<port>" + port + "</port>")
				.replace("<log_debug_level>", "<login_hammer_attempts>3</login_hammer_attempts><log_debug_level>")
				.replace("<enabled>true</enabled>", "<enabled>false</enabled>")
				.replaceFirst("<enabled>false</enabled>", "<enabled>true</enabled>"));
		for (String u : new String[] { "admin", "default" }) {
			Files.createDirectories(dir.resolve("users/MainUsers/" + u));
			Files.copy(new File("../users/MainUsers/" + u + "/user.XML").toPath(), dir.resolve("users/MainUsers/" + u + "/user.XML"));
		}
		System.setProperty("branevik.prefs", dir + "/");
		System.setProperty("branevik.home", dir + "/");
		System.setProperty("branevik.users", dir + "/users/");
		System.setProperty("branevik.test.log_dir", dir + "/");
		// BraneVik is in the unnamed package
		Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}

	@Test
	void adminStepPassesAndFailsOnAWrongPassword() throws Exception {
		assertEquals("", new TestBraneVikServer(config(port, "admin")).test());
		Exception e = assertThrows(Exception.class, () -> new TestBraneVikServer(config(port, "wrong")).test());
		assertEquals("Login failed, no CrushAuth cookie", e.getMessage());
	}

	/** The third failed login from 127.0.0.2 bans it; 127.0.0.1 (never_ban) is not banned. */
	@Test
	void failedLoginsBanTheAddress() throws Exception {
		for (int x = 0; x < 3; x++) {
			assertTrue(login("127.0.0.2", "wrong").contains("<response>failure</response>"));
			assertTrue(login("127.0.0.1", "wrong").contains("<response>failure</response>"));
		}
		assertTrue(login("127.0.0.1", "admin").contains("<response>success</response>"));
		assertFalse(login("127.0.0.2", "admin").contains("<response>success</response>"));
	}

	/** The answer to a web login of admin from the address from; "" when the connection is refused. */
	static String login(String from, String password) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port, InetAddress.getByName(from), 0)) {
			String body = "command=login&username=admin&password=" + password;
			s.getOutputStream().write(("POST /WebInterface/function/ HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** The limited admin step renames a user of its group: the old user is gone. */
	@Test
	void limitedAdminStepRenamesAUser() throws Exception {
		Properties config = config(port, "admin");
		Properties step = (Properties) ((Vector) config.get("steps")).elementAt(0);
		step.clear();
		step.put("kind", "limited_admin");
		step.put("folder", dir + "/la/");
		step.put("count", "1");
		step.put("perm_create_user", "true");
		assertEquals("", new TestBraneVikServer(config).test());
	}

	/** A vfs step without an enabled key is run: it connects to its url, and a url where nothing listens fails it. */
	@Test
	void vfsStepWithoutEnabledKeyIsRun() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Properties config = config(port, "admin");
		Properties step = (Properties) ((Vector) config.get("steps")).elementAt(0);
		step.clear();
		step.put("kind", "vfs");
		step.put("url", "http://demo:demo@127.0.0.1:" + closed + "/");
		assertThrows(java.net.ConnectException.class, () -> new TestBraneVikServer(config).test());
	}

	static Properties config(int port, String password) {
		Properties admin = new Properties();
		admin.put("url", "http://127.0.0.1:" + port + "/");
		admin.put("username", "admin");
		admin.put("password", password);
		Properties step = new Properties();
		step.put("kind", "admin");
		step.put("test_admin_user", "true");
		Vector steps = new Vector();
		steps.addElement(step);
		Properties config = new Properties();
		config.put("admin_user", admin);
		config.put("steps", steps);
		return config;
	}
}
