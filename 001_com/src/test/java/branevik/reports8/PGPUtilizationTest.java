package branevik.reports8;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import com.branevik.client.HTTPClient;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.ServerStatus;
import branevik.server.ServerStatusTest;

public class PGPUtilizationTest {

	@TempDir
	Path dir;

	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void serverWideKeyIsListed() throws Exception {
		ServerStatus.thisObj = ServerStatusTest.start(dir);
		String home = dir.resolve("gnupg").toString(), key = dir.resolve("server.asc").toString();
		new java.io.File(home).mkdirs();
		run("gpg", "--homedir", home, "--batch", "--passphrase", "", "--quick-gen-key", "Upload Key <upload@127.0.0.1>", "rsa2048", "encr", "never");
		run("gpg", "--homedir", home, "--batch", "--armor", "--output", key, "--export", "upload@127.0.0.1");
		ServerStatus.server_settings.put("fileEncryption", "true");
		ServerStatus.server_settings.put("filePublicEncryptionKey", key);
		ServerStatus.server_settings.put("fileDecryption", "true");
		ServerStatus.server_settings.put("fileDecryptionKey", dir.resolve("missing.asc").toString());
		PGPUtilization report = new PGPUtilization();
		report.init(ServerStatus.server_settings, ServerStatus.server_info);
		StringBuffer sb = new StringBuffer();
		Properties status = new Properties();
		report.generate(new Properties(), new Properties(), sb, status);
		String xml = sb.toString();
		assertEquals("false", status.getProperty("report_empty"), xml);
		assertTrue(xml.contains("Upload Key &lt;upload@127.0.0.1&gt;") || xml.contains("Upload Key <upload@127.0.0.1>"), xml);
		assertTrue(xml.contains("<key_status>OK</key_status>"), xml);
		assertTrue(xml.contains("<key_expires>No Expiration</key_expires>"), xml);
		// the decryption key named in the settings is not there
		assertTrue(xml.contains("<key_status>KEY FILE NOT FOUND</key_status>"), xml);
	}

	@Test
	void adminCommandListsTheDemoUsersKey() throws Exception {
		int port = ServerStatusTest.main(dir, "");
		String key = dir.resolve("demo.pub").toString();
		Path user = dir.resolve("users/MainUsers/demo/user.XML");
		Files.writeString(user, Files.readString(user).replace("</user>", "<filePublicEncryptionKey>" + key + "</filePublicEncryptionKey></user>"));
		com.branevik.utils.pgp.PGPKeyPair.generateKeyPair(1024, "Demo Key", "RSA", "", new String[] { "ZIP" }, new String[] { "SHA256" }, new String[] { "AES_256" }, 0).exportKeys(key, dir.resolve("demo.asc").toString());
		HTTPClient admin = new HTTPClient("http://127.0.0.1:" + port + "/", "test:", new Vector());
		admin.login("admin", "admin", "test");
		Properties p = new Properties();
		p.put("command", "PGPUtilization");
		String xml = admin.post(p);
		assertTrue(xml.contains("<username>demo</username>"), xml);
		assertTrue(xml.contains("<key_name>Demo Key</key_name>"), xml);
		assertTrue(xml.contains("<key_status>OK</key_status>"), xml);
	}
}
