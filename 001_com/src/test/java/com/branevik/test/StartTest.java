package com.branevik.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harness's admin step against a server started by BraneVik.main on a free port. */
class StartTest {

	@TempDir
	static Path dir;

	@Test
	void adminStepPassesAndFailsOnAWrongPassword() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("prefs.XML"), Files.readString(new File("../prefs.XML").toPath())
				.replace("<port>9090</port>", "<port>" + port + "</port>")
				.replace("<enabled>true</enabled>", "<enabled>false</enabled>")
				.replaceFirst("<enabled>false</enabled>", "<enabled>true</enabled>"));
		Files.createDirectories(dir.resolve("users/MainUsers/admin"));
		Files.copy(new File("../users/MainUsers/admin/user.XML").toPath(), dir.resolve("users/MainUsers/admin/user.XML"));
		System.setProperty("branevik.prefs", dir + "/");
		System.setProperty("branevik.home", dir + "/");
		System.setProperty("branevik.users", dir + "/users/");
		System.setProperty("branevik.test.log_dir", dir + "/");
		// BraneVik is in the unnamed package
		Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);

		assertEquals("", new TestBraneVikServer(config(port, "admin")).test());
		Exception e = assertThrows(Exception.class, () -> new TestBraneVikServer(config(port, "wrong")).test());
		assertEquals("Login failed, no CrushAuth cookie", e.getMessage());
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
