package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.RETR_handler;
import branevik.server.STOR_handler;
import branevik.server.ServerStatus;

/** The shipped demo user (MainUsers/demo, password demo) working on its home folder. */
class SessionCrushTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setup() {
		System.setProperty("branevik.users", new File("../users/").getAbsolutePath() + "/");
		System.setProperty("branevik.home", home.toString() + "/");
		ServerStatus.thisObj = new ServerStatus();
	}

	static SessionCrush session(String ip) {
		Properties server_item = new Properties();
		server_item.put("linkedServer", "MainUsers");
		return new SessionCrush(null, 1, ip, 0, "127.0.0.1", "127.0.0.1_0", server_item);
	}

	static SessionCrush login() throws Exception {
		SessionCrush s = session("127.0.0.1");
		assertTrue(s.login_user_pass(false, true, "DEMO", "demo"), s.uiSG("lastLog"));
		return s;
	}

	@Test
	void loginAndRefusals() throws Exception {
		SessionCrush s = login();
		assertEquals("demo", s.resolved_account);
		assertTrue(s.uiBG("user_logged_in"));
		// the server made the home folder
		assertTrue(new File(home.toFile(), "homes/demo").isDirectory());

		SessionCrush bad = session("127.0.0.1");
		assertFalse(bad.login_user_pass(false, true, "demo", "wrong"));
		assertEquals("Password incorrect.", bad.uiSG("lastLog"));
		assertNull(bad.user);
		assertFalse(session("127.0.0.1").login_user_pass(false, true, "nobody", "demo"));

		SessionCrush banned = session("10.9.9.9");
		ServerStatus.thisObj.ban(banned.user_info, 5, "test");
		assertFalse(banned.login_user_pass(false, true, "demo", "demo"));
		assertTrue(banned.uiSG("lastLog").startsWith(ServerStatus.SG("banned_ip_message")));

		// a protocol the user may not use
		SessionCrush ftp = session("127.0.0.1");
		ftp.uiPUT("user_protocol", "GOPHER");
		assertFalse(ftp.login_user_pass(false, true, "demo", "demo"));

		// the group's default user gives its users their protocols and cannot log in itself
		assertTrue(UserTools.ut.getUser("MainUsers", "default", false).getProperty("allowed_protocols").contains("http:0"));
		assertFalse(session("127.0.0.1").login_user_pass(false, true, "default", ""));
	}

	@Test
	void idleSessionIsEnded() throws Exception {
		SessionCrush s = login();
		com.branevik.client.MemorySocket[] pair = com.branevik.client.MemorySocket.newPair(1024, 1024);
		s.sock = pair[0];
		s.thread_killer_item = new IdleMonitor(null, s, System.currentTimeMillis(), 100, pair[0]);
		for (int x = 0; x < 500 && s.not_done; x++)
			Thread.sleep(10);
		assertFalse(s.not_done);
		assertEquals(-1, pair[1].getInputStream().read());
	}

	@Test
	void passwordForms() {
		Common c = ServerStatus.thisObj.common_code;
		assertTrue(SessionCrush.checkPassword("plain1", "plain1"));
		assertTrue(SessionCrush.checkPassword(c.encode_pass("des1", "DES"), "des1"));
		// the DES text itself is no password
		assertFalse(SessionCrush.checkPassword(c.encode_pass("des1", "DES"), c.encode_pass("des1", "DES")));
		assertTrue(SessionCrush.checkPassword(PBKDF2WithHmacSHA256.buildhash("pb1"), "pb1"));
		assertFalse(SessionCrush.checkPassword(PBKDF2WithHmacSHA256.buildhash("pb1"), "pb2"));
		assertTrue(SessionCrush.checkPassword(c.encode_pass("md1", "MD4"), "md1"));
		assertFalse(SessionCrush.checkPassword(c.encode_pass("md1", "MD4"), "md2"));
		assertFalse(SessionCrush.checkPassword("", ""));
	}

	static String upload(SessionCrush s, String path, byte[] data) throws Exception {
		STOR_handler stor = new STOR_handler();
		Socket sock = Common.getSTORSocket(s, stor, "", false, path, true, 0, null, true);
		OutputStream out = sock.getOutputStream();
		out.write(data);
		sock.shutdownOutput();
		for (int x = 0; x < 5000 && !stor.active2.getProperty("active").equals("false"); x++)
			Thread.sleep(2);
		sock.close();
		return stor.inError ? stor.stop_message : "";
	}

	@Test
	void listMakeUploadDownloadRenameDelete() throws Exception {
		SessionCrush s = login();
		Vector root = new Vector();
		s.uVFS.getListing(root, "/");
		assertEquals(1, root.size());
		assertEquals("home", ((Properties) root.elementAt(0)).getProperty("name"));

		assertEquals("", s.do_MKD(false, "/home/docs/"));
		assertTrue(s.do_MKD(false, "/home/docs/").indexOf("exists") >= 0);
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		assertEquals("", upload(s, "/home/docs/a.bin", data));
		assertEquals("" + data.length, s.uVFS.get_item("/home/docs/a.bin").getProperty("size"));

		s.uiPUT("current_dir", "/home/docs/a.bin");
		RETR_handler retr = new RETR_handler();
		Socket sock = Common.getRETRSocket(s, retr, 100, "", false, true);
		InputStream in = sock.getInputStream();
		byte[] got = in.readAllBytes();
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, data.length), got);

		assertEquals("", s.do_RNFR("/home/docs/a.bin"));
		assertEquals("", s.do_RNTO(false, "/home/docs/a.bin", "/home/docs/b.bin"));
		assertNull(s.uVFS.get_item("/home/docs/a.bin"));
		assertTrue(s.do_RMD("/home/docs/").indexOf("not_empty") >= 0);
		assertEquals("", s.do_DELE(false, "/home/docs/b.bin"));
		assertTrue(s.do_DELE(false, "/home/docs/b.bin").indexOf("not found") >= 0);
		assertEquals("", s.do_RMD("/home/docs/"));
		assertNull(s.uVFS.get_item("/home/docs/"));
	}

	@Test
	void pgpKeysOfTheUserEncryptUploadsAndDecryptDownloads() throws Exception {
		SessionCrush s = login();
		String key = home + "/k";
		com.branevik.utils.pgp.PGPKeyPair.generateKeyPair(1024, "k", "RSA", "pw", new String[] { "ZIP" }, new String[] { "SHA256" }, new String[] { "AES_128" }, 1).exportKeys(key + ".pub", key + ".asc");
		s.user.put("filePublicEncryptionKey", key + ".pub");
		s.user.put("fileDecryptionKey", key + ".asc");
		s.user.put("fileDecryptionKeyPass", ServerStatus.thisObj.common_code.encode_pass("pw", "DES"));
		assertEquals("", upload(s, "/home/p.txt", "hello pgp".getBytes("UTF8")));
		assertFalse(new String(java.nio.file.Files.readAllBytes(home.resolve("homes/demo/p.txt")), "ISO-8859-1").contains("hello"));
		s.uiPUT("current_dir", "/home/p.txt");
		Socket sock = Common.getRETRSocket(s, new RETR_handler(), 0, "", false, true);
		assertEquals("hello pgp", new String(sock.getInputStream().readAllBytes(), "UTF8"));
		assertEquals("", s.do_DELE(false, "/home/p.txt"));
	}

	@Test
	void permissionsQuotaAndNames() throws Exception {
		SessionCrush s = login();
		// the root gives read and view only
		assertTrue(s.do_MKD(false, "/top/").indexOf("bad") >= 0);
		assertFalse(s.check_access_privs("/x.txt", "STOR"));
		assertTrue(s.check_access_privs("/home/x.txt", "STOR"));

		// listings show items with (view) whose names pass the F filters
		Properties item = s.uVFS.get_item("/home/");
		assertTrue(branevik.server.LIST_handler.checkName(item, s, false, false));
		Vector filters = new Vector();
		Properties filter = new Properties();
		filter.put("type", "F");
		filter.put("pattern", "HO*");
		filters.addElement(filter);
		s.user.put("filters", filters);
		assertFalse(branevik.server.LIST_handler.checkName(item, s, false, false));
		s.user.remove("filters");
		item.put("privs", "(read)");
		assertFalse(branevik.server.LIST_handler.checkName(item, s, false, false));

		s.user.put("quota_kb", "1");
		assertTrue(upload(s, "/home/big.bin", new byte[4096]).startsWith("Quota exceeded"));
		s.user.remove("quota_kb");
		assertEquals(-12345, s.get_quota("/home/"));

		String refusal = s.invalidNameRefusal("/home/a:b", true);
		assertEquals("a:b", SessionCrush.invalidNameText(refusal));
		assertEquals(refusal, s.do_MKD(false, "/home/a:b/"));
		assertNull(s.invalidNameRefusal("/home/ok.txt", true));
		assertNotNull(s.invalidNameRefusal("/home/trailing.", true));
		// behind the licence gate no one-time password is asked for
		s.user.put("otp_auth", "true");
		assertFalse(s.is_otp_required());
		assertTrue(s.check_otp_token(""));
		assertTrue(SessionCrush.isHackUsername("Administrator", "root, admin*"));
		assertFalse(SessionCrush.isHackUsername("demo", "root, admin*"));
	}
}
