package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import com.branevik.client.HTTPClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;

/** The update check against a local HTTP server serving an update tree (branevik.update_url). */
public class UpdateHandler11Test {

	@TempDir
	Path dir;

	@Test
	void checkReadsTheLocalUpdateTree() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		Path tree = Files.createDirectories(dir.resolve("tree"));
		Files.writeString(tree.resolve("version" + Common.V() + ".html"), "Version " + Common.V() + ".4.2\r\n<ul><li>fixes</li></ul>\r\n");
		Files.writeString(tree.resolve("version" + Common.V() + "_build.html"), "not a version page");
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Process p = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", tree.toString(), "" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			for (int x = 0; x < 100; x++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			System.setProperty("branevik.update_url", "http://127.0.0.1:" + port + "/");
			Properties info = new Properties();
			new UpdateHandler11().checkForUpdate(info);
			assertEquals("Version " + Common.V() + ".4.2", info.getProperty("version"), info.toString());
			assertEquals("<ul><li>fixes</li></ul>", info.getProperty("html"));
			// a page that is not a version page is an error
			info = new Properties();
			info.put("check_build", "true");
			new UpdateHandler11().checkForUpdate(info);
			assertNull(info.getProperty("version"));
			assertTrue(info.getProperty("update_check_error_message").contains("Invalid server response"), info.toString());
		} finally {
			System.clearProperty("branevik.update_url");
			p.destroy();
		}
	}

	/**
	 * The admin's update commands against an update server on this machine that answers the
	 * web commands (login, downloadAsZip) and serves the version page.
	 */
	@Test
	void adminUpdateReplacesAWebInterfaceFile() throws Exception {
		// the shipped settings keep the newest five update backups
		int port = ServerStatusTest.main(dir, "");
		assertEquals("./", System.getProperty("branevik.backup"));
		System.setProperty("branevik.backup", dir + "/bk/");
		for (int x = 1; x <= 6; x++)
			Files.createDirectories(dir.resolve("bk/backup/010" + x + "20000000_Version 11.0.0 Files"));
		Files.writeString(dir.resolve("BraneVik.jar"), "jar");
		Files.createDirectories(dir.resolve("WebInterface"));
		Files.writeString(dir.resolve("WebInterface/login.html"), "old");
		Files.createDirectories(dir.resolve("WebInterface/localizations"));
		Files.writeString(dir.resolve("WebInterface/localizations/de.js"), "mine");
		Vector asked = new Vector();
		HttpServer update = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		update.createContext("/", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), "UTF8");
			asked.addElement(body);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			if (body.contains("command=downloadAsZip")) {
				try (ZipOutputStream z = new ZipOutputStream(out)) {
					z.putNextEntry(new ZipEntry("WebInterface/login.html"));
					z.write("new".getBytes());
					z.putNextEntry(new ZipEntry("WebInterface/localizations/de.js"));
					z.write("theirs".getBytes());
				}
			} else if (body.contains("command=login")) {
				x.getResponseHeaders().add("Set-Cookie", "CrushAuth=a1234; path=/");
				out.write("<loginResult><response>success</response><c2f>1234</c2f></loginResult>".getBytes());
			} else if (x.getRequestMethod().equals("GET"))
				out.write(("Version " + Common.V() + ".4.2\r\n<ul><li>fixes</li></ul>\r\n").getBytes());
			x.sendResponseHeaders(200, out.size());
			x.getResponseBody().write(out.toByteArray());
			x.close();
		});
		update.start();
		try {
			System.setProperty("branevik.update_url", "http://127.0.0.1:" + update.getAddress().getPort() + "/");
			HTTPClient admin = new HTTPClient("http://127.0.0.1:" + port + "/", "test:", new Vector());
			admin.login("admin", "admin", "test");
			Properties p = new Properties();
			p.put("command", "checkForUpdate");
			assertTrue(admin.post(p).contains("<version>Version " + Common.V() + ".4.2</version>"));
			p.put("command", "doSilentUpdate");
			p.put("webOnly", "true");
			assertTrue(admin.post(p).contains("<response>success</response>"));
			assertEquals("new", Files.readString(dir.resolve("WebInterface/login.html")));
			// a localization file that is here already is kept
			assertEquals("mine", Files.readString(dir.resolve("WebInterface/localizations/de.js")));
			assertTrue(asked.toString().contains("paths=%2FBraneVik11%2FWebInterface%2F"), asked.toString());
			// the old files are backed up, and the oldest of the older backups is deleted
			for (int x = 0; x < 50 && dir.resolve("bk/backup/010120000000_Version 11.0.0 Files").toFile().exists(); x++)
				Thread.sleep(100);
			assertFalse(dir.resolve("bk/backup/010120000000_Version 11.0.0 Files").toFile().exists());
			assertTrue(dir.resolve("bk/backup/010620000000_Version 11.0.0 Files").toFile().exists());
			Path own = Files.list(dir.resolve("bk/backup")).filter(f -> !f.getFileName().toString().startsWith("010")).findFirst().get();
			try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(own.resolve("full_app.zip").toFile())) {
				assertEquals("old", new String(z.getInputStream(z.getEntry("WebInterface/login.html")).readAllBytes()));
			}
		} finally {
			System.clearProperty("branevik.update_url");
			update.stop(0);
		}
	}

	@Test
	void updateWhoseBackupFailsIsNotReportedDone() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		String home = System.getProperty("branevik.home"), backup = System.getProperty("branevik.backup");
		// the backup folder cannot be made: a file stands in its way
		Files.writeString(dir.resolve("blocker"), "");
		System.setProperty("branevik.home", dir + "/");
		System.setProperty("branevik.backup", dir + "/blocker/");
		Files.createDirectories(dir.resolve("WebInterface"));
		Files.writeString(dir.resolve("WebInterface/login.html"), "old");
		Path zip = dir.resolve("BraneVik" + Common.V() + "_new.zip");
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("BraneVik" + Common.V() + "/WebInterface/login.html"));
			z.write("new".getBytes());
		}
		try {
			assertFalse(new UpdateHandler11().doSilentUpdate(false, "Version 11.0.0", true));
			assertEquals("old", Files.readString(dir.resolve("WebInterface/login.html")));
			// the zip is not left behind to be taken for an offline update next time
			assertFalse(zip.toFile().exists());
		} finally {
			if (home == null)
				System.clearProperty("branevik.home");
			else
				System.setProperty("branevik.home", home);
			if (backup == null)
				System.clearProperty("branevik.backup");
			else
				System.setProperty("branevik.backup", backup);
		}
	}
}
