package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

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
}
