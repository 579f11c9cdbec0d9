package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.HTTPClient;
import com.branevik.client.Common;
import com.branevik.test.AdminUser;
import com.branevik.test.UserWebCommands;
import com.branevik.test.Utils;

import branevik.handlers.SessionCrush;
import branevik.server.daemon.GenericServer;

/** The demo user (MainUsers/demo) through the web interface of an HTTP and an HTTPS port. */
class ServerSessionHTTPTest {

	@TempDir
	static Path dir;

	static GenericServer http, https;

	@BeforeAll
	static void start() throws Exception {
		// the shipped users and an admin of the server
		java.nio.file.Files.createDirectories(dir.resolve("users/MainUsers/demo"));
		for (String f : new String[] { "user.XML", "VFS.XML" })
			java.nio.file.Files.copy(new File("../users/MainUsers/demo/" + f).toPath(), dir.resolve("users/MainUsers/demo/" + f));
		System.setProperty("branevik.users", dir.toString() + "/users/");
		System.setProperty("branevik.home", dir.toString() + "/");
		System.setProperty("branevik.prefs", dir.toString() + "/");
		System.setProperty("branevik.test.log_dir", dir.toString() + "/");
		ServerStatus st = new ServerStatus();
		ServerStatus.thisObj = st;
		Properties admin = new Properties();
		admin.put("password", st.common_code.encode_pass("admin1", "DES"));
		admin.put("site", "(CONNECT)");
		admin.put("allowed_protocols", "http:0");
		java.nio.file.Files.createDirectories(dir.resolve("users/MainUsers/admin"));
		com.branevik.xml.XmlStreamHandler.writeXMLObject(new com.branevik.client.File_B(dir.resolve("users/MainUsers/admin/user.XML").toString()), admin, "user");
		// tw: a password with a space, a minute's max_login_time and a FILE: mount
		java.nio.file.Files.createDirectories(dir.resolve("users/MainUsers/tw"));
		java.nio.file.Files.createDirectories(dir.resolve("x"));
		java.nio.file.Files.writeString(dir.resolve("users/MainUsers/tw/user.XML"), "<user type=\"properties\"><password>two words</password><max_login_time>1</max_login_time><allowed_protocols>http:0</allowed_protocols></user>");
		java.nio.file.Files.writeString(dir.resolve("users/MainUsers/tw/VFS.XML"), "<VFS type=\"properties\"><permissions type=\"vector\"><permissions_subitem type=\"properties\"><path>/</path><privs>(read)(write)(view)</privs></permissions_subitem></permissions>"
				+ "<items type=\"vector\"><items_subitem type=\"properties\"><name>x</name><url>FILE:" + dir + "/x/</url></items_subitem></items></VFS>");
		http = port(st, "HTTP");
		https = port(st, "HTTPS");
	}

	static GenericServer port(ServerStatus st, String type) throws Exception {
		Properties item = new Properties();
		item.put("serverType", type);
		item.put("ip", "127.0.0.1");
		item.put("port", "0");
		item.put("linkedServer", "MainUsers");
		ServerStatus.VG("server_list").addElement(item);
		st.start_this_server(ServerStatus.VG("server_list").size() - 1);
		GenericServer g = (GenericServer) st.main_servers.lastElement();
		for (int x = 0; x < 100 && !g.socket_created; x++)
			Thread.sleep(50);
		return g;
	}

	@AfterAll
	static void stop() {
		http.stop();
		https.stop();
	}

	static String url(GenericServer g, String scheme) {
		return scheme + "://127.0.0.1:" + g.server_sock.getLocalPort() + "/";
	}

	@Test
	void fileCommandsOverHttps() throws Exception {
		HTTPClient c = new HTTPClient(url(https, "https"), "test:", new Vector());
		c.setConfig("acceptAnyCert", "true");
		assertThrows(Exception.class, () -> c.login("demo", "wrong", "test"));
		c.login("demo", "demo", "test");

		OutputStream out = c.upload("/home/a.txt", 0, true, true);
		out.write("hello web".getBytes("UTF8"));
		out.close();
		Vector list = c.list("/home/", new Vector());
		assertEquals(1, list.size());
		assertEquals("a.txt", ((Properties) list.elementAt(0)).getProperty("name"));
		assertEquals("9", c.stat("/home/a.txt").getProperty("size"));
		assertEquals("web", new String(c.download("/home/a.txt", 6, -1, true).readAllBytes(), "UTF8"));
		c.close();

		assertTrue(c.makedir("/home/sub/"));
		assertTrue(c.rename("/home/a.txt", "/home/sub/b.txt", false));
		assertNull(c.stat("/home/a.txt"));
		// the root is read-only for the demo user
		assertFalse(c.rename("/home/sub/b.txt", "/b.txt", false));
		assertTrue(c.delete("/home/sub/b.txt"));
		assertNull(c.stat("/home/sub/b.txt"));
		c.logout();
		// the session is gone with the logout
		assertThrows(Exception.class, () -> c.list("/home/", new Vector()));
	}

	@Test
	void uploadWithAMissingKeyFileAnswersTheKeyError() throws Exception {
		java.nio.file.Files.createDirectories(dir.resolve("users/MainUsers/nokey"));
		java.nio.file.Files.copy(dir.resolve("users/MainUsers/demo/VFS.XML"), dir.resolve("users/MainUsers/nokey/VFS.XML"));
		Properties u = new Properties();
		u.put("password", ServerStatus.thisObj.common_code.encode_pass("nokey", "DES"));
		u.put("allowed_protocols", "http:0");
		u.put("filePublicEncryptionKey", dir + "/missing.pub");
		com.branevik.xml.XmlStreamHandler.writeXMLObject(new com.branevik.client.File_B(dir.resolve("users/MainUsers/nokey/user.XML").toString()), u, "user");
		HTTPClient c = new HTTPClient(url(http, "http"), "test:", new Vector());
		c.login("nokey", "nokey", "test");
		OutputStream out = c.upload("/home/nokey.bin", 0, true, true);
		out.write(new byte[8000000]);
		Exception e = assertThrows(Exception.class, out::close);
		assertTrue(e.getMessage().contains("missing.pub"), e.getMessage());
		assertFalse(dir.resolve("homes/demo/nokey.bin").toFile().exists());
	}

	@Test
	void userWebCommandsLogInAndList() throws Exception {
		Properties config = new Properties();
		config.put("url", url(http, "http"));
		config.put("username", "demo");
		config.put("password", "demo");
		UserWebCommands u = new UserWebCommands(config);
		assertEquals("Success!", u.login());
		assertTrue(u.isLoggedIn());
		assertEquals("demo", u.uiSG("user_name"));
		Vector listing = (Vector) u.list("/").get("listing");
		assertEquals("home", ((Properties) listing.elementAt(0)).getProperty("name"));
		u.close();
	}

	@Test
	void adminMakesAndDeletesAUser() throws Exception {
		Properties config = new Properties();
		config.put("url", url(http, "http"));
		config.put("username", "demo");
		config.put("password", "demo");
		AdminUser demo = new AdminUser(config);
		assertThrows(Exception.class, () -> demo.login("(CONNECT)"));
		// a user without the role is refused
		assertEquals(0, demo.getUserList("MainUsers").size());
		demo.close();

		config.put("username", "admin");
		config.put("password", "admin1");
		// a first command logs in by itself, and no serverGroup is the port's group
		assertEquals(new File(dir.toString()).getCanonicalPath(), new AdminUser(config).getHomeDir());
		AdminUser admin = new AdminUser(config);
		admin.login("(CONNECT)");
		Properties g = admin.getCommandConfig();
		Utils.httpPostCall("WebInterface/function/", "command=setUserItem&xmlItem=groups&data_action=add&group_name=g1&usernames=a;b&c2f={c2f}", g);
		Utils.httpPostCall("WebInterface/function/", "command=setUserItem&xmlItem=groups&data_action=delete&group_name=g1&usernames=a&c2f={c2f}", g);
		Utils.httpPostCall("WebInterface/function/", "command=setUserItem&xmlItem=inheritance&data_action=add&inheritance_name=g1&usernames=b&c2f={c2f}", g);
		assertEquals("[b]", ((Properties) Common.readXMLObject(dir.resolve("users/MainUsers/groups.XML").toUri().toURL().openStream())).get("g1").toString());
		assertEquals("[g1]", ((Properties) Common.readXMLObject(dir.resolve("users/MainUsers/inheritance.XML").toUri().toURL().openStream())).get("b").toString());
		g.put("key", Common.url_encode(dir + "/k.asc"));
		assertTrue(AdminUser.isOk(Utils.httpPostCall("WebInterface/function/", "command=pgpGenerateKeyPair&pgpPivateKeyPathGenerate={key}&pgpPrivateKeyPasswordGenerate=pw&pgpCommonNameGenerate=k&pgpKeySizeGenerate=1024&pgpKeyDaysGenerate=1&c2f={c2f}", g)));
		new com.branevik.utils.pgp.PGPKeyPair(dir + "/k.pub", dir + "/k.asc");
		Properties u = new Properties();
		u.put("password", "pw2");
		u.put("allowed_protocols", "http:0");
		Properties privs = new Properties();
		privs.put("/", "(read)(view)");
		privs.put("/files/", "(read)(write)(view)");
		Properties item = new Properties();
		item.put("url", "homes/webtest/");
		Vector one = new Vector();
		one.addElement(item);
		Properties mount = new Properties();
		mount.put("name", "files");
		mount.put("vfs_item", one);
		Vector vfs = new Vector();
		vfs.addElement(mount);
		Properties data = new Properties();
		data.put("serverGroup", "MainUsers");
		data.put("user_name", "webtest");
		data.put("user", Common.getXMLString(u, "user"));
		data.put("permissions", Common.getXMLString(privs, "privs"));
		data.put("vfs_items", Common.getXMLString(vfs, "VFS"));
		assertTrue(AdminUser.isOk(admin.createUser(data)));
		assertFalse(AdminUser.isOk(admin.createUser(data)));
		assertTrue(admin.getUserList("MainUsers").contains("webtest"));

		// a limited admin works on the users of its admin_group_name group alone
		Utils.httpPostCall("WebInterface/function/", "command=setUserItem&xmlItem=groups&data_action=add&group_name=g1&usernames=webtest&c2f={c2f}", g);
		u.put("site", "(USER_ADMIN)");
		u.put("admin_group_name", "g1");
		Properties la = (Properties) data.clone();
		la.put("user_name", "la");
		la.put("user", Common.getXMLString(u, "user"));
		assertTrue(AdminUser.isOk(admin.createUser(la)));
		config.put("username", "la");
		config.put("password", "pw2");
		AdminUser limited = new AdminUser(config);
		limited.login("(USER_ADMIN)");
		assertEquals("[webtest]", limited.getUserList("g1").toString());
		assertTrue(AdminUser.isOk(limited.duplicateUser(data)));
		la.put("user_name", "admin");
		assertFalse(AdminUser.isOk(limited.duplicateUser(la)));
		// no delete_user in its allowed_config
		assertFalse(AdminUser.isOk(limited.deleteUser(data)));
		limited.close();

		HTTPClient c = new HTTPClient(url(http, "http") + "", "test:", new Vector());
		c.login("webtest", "pw2", "test");
		c.upload("/files/x.txt", 0, true, true).close();
		assertNotNull(c.stat("/files/x.txt"));
		assertFalse(c.makedir("/other/"));
		// the AS2 admin commands check the role too
		assertEquals("FAILURE:Access Denied.", c.doAction("as2v2_getConfig", null, null));
		c.logout();

		assertTrue(AdminUser.isOk(admin.deleteUser(data)));
		assertFalse(admin.getUserList("MainUsers").contains("webtest"));
		assertThrows(Exception.class, () -> c.login("webtest", "pw2", "test"));
		c.login("admin", "admin1", "test");
		assertTrue(Common.url_decode(c.doAction("as2v2_getConfig", null, null)).startsWith("{"));
		c.logout();
		admin.close();
	}

	/** A form sends a space as '+' (a browser, curl --data-urlencode). */
	@Test
	void formPlusIsASpace() throws Exception {
		Properties config = new Properties();
		config.put("url", url(http, "http"));
		assertTrue(Utils.httpPostCall("WebInterface/function/", "command=login&username=tw&password=two+words", config).contains("<response>success</response>"));
	}

	/** A VFS item url with a scheme (FILE:/abs/) is that folder, not one under branevik.home. */
	@Test
	void fileMountIsAbsolute() throws Exception {
		HTTPClient c = new HTTPClient(url(http, "http"), "test:", new Vector());
		c.login("tw", "two words", "test");
		c.upload("/x/f.txt", 0, true, true).close();
		assertTrue(dir.resolve("x/f.txt").toFile().exists());
		c.logout();
	}

	/** A command that throws answers with its failure. */
	@Test
	void failingCommandAnswers() throws Exception {
		HTTPClient c = new HTTPClient(url(http, "http"), "test:", new Vector());
		c.login("demo", "demo", "test");
		Properties p = new Properties();
		p.put("command", "mdtm");
		p.put("path", "/home/");
		p.put("modified", "x");
		assertTrue(c.post(p).contains("<response>FAILURE:java.lang.NumberFormatException"));
		c.logout();
	}

	/** Past max_login_time the web login is gone: its cookie gets 401. */
	@Test
	void maxLoginTimeEndsTheWebLogin() throws Exception {
		HTTPClient c = new HTTPClient(url(http, "http"), "test:", new Vector());
		c.login("tw", "two words", "test");
		c.upload("/x/m.txt", 0, true, true).close();
		c.download("/x/m.txt", 0, -1, true).close();
		for (Object s : ServerSessionHTTP.sessions.values())
			if (((SessionCrush) s).uiSG("user_name").equals("tw"))
				((SessionCrush) s).uiPUT("login_date", "" + (System.currentTimeMillis() - 120000));
		String answer = "";
		for (int x = 0; x < 50 && !answer.startsWith("401"); x++) {
			Thread.sleep(100);
			try {
				c.download("/x/m.txt", 0, -1, true).close();
			} catch (java.io.IOException e) {
				answer = e.getMessage();
			}
		}
		assertTrue(answer.startsWith("401"), answer);
	}

	/** python3-websocket uploads a file in chunks over /U/<key> and reads it back over /DOWNLOAD/<key>. */
	@Test
	void html5TransferOverWebSocket() throws Exception {
		String script = String.join("\n",
				"import sys, os, struct, re, urllib.request, websocket",
				"base = sys.argv[1]",
				"r = urllib.request.urlopen(base + 'WebInterface/function/', b'command=login&username=demo&password=demo')",
				"cookie = r.headers['Set-Cookie'].split(';')[0]",
				"c2f = re.search('<c2f>(.*)</c2f>', r.read().decode()).group(1)",
				"def cmd(q): return urllib.request.urlopen(urllib.request.Request(base + 'WebInterface/function/?c2f=' + c2f + '&' + q, headers={'Cookie': cookie})).read().decode()",
				"data = os.urandom(300000)",
				"assert 'success' in cmd('command=openFile&transfer_type=upload&path=/home/ws.bin&transfer_id=up1&upload_size=%d' % len(data))",
				"ws = websocket.create_connection(base.replace('http', 'ws') + 'U/up1', header=['Cookie: ' + cookie])",
				"pieces = [data[i:i + 100000] for i in range(0, len(data), 100000)]",
				"for n in (2, 1, 3): ws.send_binary(struct.pack('>i', n) + pieces[n - 1])",
				"acks = sorted(int(ws.recv()) for n in range(3))",
				"assert acks == [1, 2, 3], acks",
				"ws.close()",
				"assert 'success' in cmd('command=openFile&transfer_type=download&path=/home/ws.bin&transfer_id=down1&chunk_size=65536')",
				"ws = websocket.create_connection(base.replace('http', 'ws') + 'DOWNLOAD/down1', header=['Cookie: ' + cookie])",
				"got = {}",
				"while True:",
				"    m = ws.recv()",
				"    n, l = struct.unpack('>ii', m[:8])",
				"    if l == 0: break",
				"    got[n] = m[8:]",
				"    ws.send_binary(struct.pack('>i', n))",
				"ws.close()",
				"assert b''.join(got[n] for n in sorted(got)) == data and len(got) == 5",
				"assert 'Access Denied' in cmd('command=openFile&transfer_type=upload&path=/ws.bin&transfer_id=up2&upload_size=1')",
				"print('ok')");
		Process p = new ProcessBuilder("/usr/bin/python3", "-c", script, url(http, "http")).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF8");
		assertEquals(0, p.waitFor(), out);
		assertEquals(300000, dir.resolve("homes/demo/ws.bin").toFile().length());
	}

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF8").trim();
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static String response(String xml) {
		return xml.substring(xml.indexOf("<response>") + 10, xml.indexOf("</response>"));
	}

	/** The demo user registers a TOTP secret (oathtool makes its code) and a WebAuthn key (an ES256 key here); with the licence gate shut the login asks for neither. */
	@Test
	void demoRegistersSecondFactors() throws Exception {
		String jar = dir.resolve("2fa").toString(), fn = url(http, "http") + "WebInterface/function/";
		String login = run("curl", "-sS", "-c", jar, "-b", jar, "-d", "command=login&username=demo&password=demo", fn);
		fn += "?c2f=" + login.substring(login.indexOf("<c2f>") + 5, login.indexOf("</c2f>")) + "&command=";
		String secret = response(run("curl", "-sS", "-b", jar, fn + "generateSecret"));
		run("curl", "-sS", "-b", jar, "-o", dir + "/qr.png", fn + "generateQrCode");
		assertTrue(run("zbarimg", "-q", "--raw", dir + "/qr.png").startsWith("otpauth://totp/127.0.0.1:demo?secret=" + secret + "&"));
		String code = run("oathtool", "--totp=SHA1", "-s", "30s", "-b", secret);
		assertEquals("FAILURE:Wrong code.", response(run("curl", "-sS", "-b", jar, fn + "checkCode&code=" + String.format("%06d", (Integer.parseInt(code) + 500000) % 1000000))));
		assertEquals("success", response(run("curl", "-sS", "-b", jar, fn + "checkCode&code=" + code)));
		Path user = dir.resolve("users/MainUsers/demo/user.XML");
		assertEquals(secret, ((Properties) Common.readXMLObject(user.toUri().toURL().openStream())).getProperty("twofactor_secret"));

		String options = response(run("curl", "-sS", "-b", jar, fn + "registerOptions"));
		String challenge = options.replaceAll(".*\"challenge\":\"([^\"]+)\".*", "$1");
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
		String clientData = "{\"type\":\"webauthn.create\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + url(http, "http") + "\"}";
		byte[] authData = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest("127.0.0.1".getBytes("UTF8")), 37);
		authData[32] = 0x05;
		assertEquals("success", response(run("curl", "-sS", "-b", jar, "-d", "clientDataJSON=" + b64.encodeToString(clientData.getBytes("UTF8")) + "&authenticatorData=" + b64.encodeToString(authData)
				+ "&rawId=cred1&publicKey=" + b64.encodeToString(g.generateKeyPair().getPublic().getEncoded()) + "&publicKeyAlgorithm=-7", fn + "registerFinish")));
		assertTrue(((Properties) Common.readXMLObject(user.toUri().toURL().openStream())).getProperty("twofactor_secret").startsWith("WEBAUTHN:cred1,"));
		assertTrue(run("curl", "-sS", "-d", "command=login&username=demo&password=demo", url(http, "http") + "WebInterface/function/").contains("<response>success</response>"));
	}
}
