package branevik.reports8;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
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
}
