package branevik.server.as2v2;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.as2core.cms.enveloped.Recipient;
import com.branevik.as2core.client.As2Client;
import com.branevik.as2core.client.ClientOptions;
import com.branevik.as2core.client.MdnTrust;
import com.branevik.as2core.client.Outcome;
import com.branevik.as2core.client.SendResult;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.OutboundPackager;
import com.branevik.as2core.outbound.OutboundSettings;
import com.branevik.as2core.outbound.PackagedMessage;
import com.branevik.as2core.outbound.Payload;

import branevik.server.As2V2Hook;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZServer6;
import branevik.server.daemon.GenericServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AS2 v2 served on the HTTP port: with as2v2_enabled, v12_beta and a port
 * with as2v2_allowed, messages from the tree's As2Client and from openssl
 * with curl land in the demo user's folder and get a signed MDN; an unknown
 * partner is refused; the admin path answers as2v2_health and
 * as2v2_listMessages; rpc and prometheus are asked directly.
 */
class As2V2ServerTest {

	@TempDir
	static Path dir;

	static int port;
	static PrivateKey partner_key;
	static X509Certificate partner_cert;
	static X509Certificate station_cert;
	static As2V2Service svc;
	static ServerSocket mdn;

	@BeforeAll
	static void start() throws Exception {
		Path users = dir.resolve("users");
		copy(new File("../users").toPath(), users);
		// an administrator for the admin path
		Path admin = users.resolve("MainUsers/as2admin");
		Files.createDirectories(admin);
		Files.writeString(admin.resolve("user.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user type=\"properties\">\n\t<password>admin1</password>\n\t<site>(CONNECT)</site>\n\t<root_dir>/</root_dir>\n\t<allowed_protocols>http:0</allowed_protocols>\n</user>\n");
		Files.writeString(admin.resolve("VFS.XML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VFS type=\"properties\">\n\t<permissions type=\"vector\"></permissions>\n\t<items type=\"vector\"></items>\n</VFS>\n");
		System.setProperty("branevik.users", users + "/");
		System.setProperty("branevik.home", dir + "/");
		System.setProperty("branevik.prefs", dir + "/");

		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=station", "-keyout", p("station.key"), "-out", p("station.crt"));
		run("openssl", "pkcs12", "-export", "-inkey", p("station.key"), "-in", p("station.crt"), "-passout", "pass:st1pass", "-out", p("station.p12"));
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=partner", "-keyout", p("partner.key"), "-out", p("partner.crt"));
		station_cert = cert("station.crt");
		partner_cert = cert("partner.crt");
		String pem = Files.readString(dir.resolve("partner.key")).replaceAll("-----[A-Z ]+-----|\\s", "");
		partner_key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));

		ServerStatus st = new ServerStatus();
		ServerStatus.thisObj = st;
		Properties s = ServerStatus.server_settings;
		s.put("v12_beta", "true");
		s.put("as2v2_enabled", "true");
		s.put("as2v2_async_threads", "1");
		s.put("as2v2_auth_fail_limit", "2");

		Properties key = new Properties();
		key.put("keystore_path", p("station.p12"));
		key.put("keystore_format", "PKCS12");
		key.put("keystore_pass", st.common_code.encode_pass("st1pass", "DES"));
		Properties station = new Properties();
		station.put("station_id", "st1");
		station.put("as2_id", "STATION");
		station.put("mdn_key_is_decrypt_key", "true");
		station.put("decrypt_keys", new Vector(List.of(key)));
		Properties route = new Properties();
		route.put("user_group", "MainUsers");
		route.put("username", "demo");
		route.put("path", "/home/as2in/");
		Properties partner = new Properties();
		partner.put("partner_id", "p1");
		partner.put("station_id", "st1");
		partner.put("as2_id", "PARTNER");
		partner.put("require_encrypted", "true");
		partner.put("sign_certs", new Vector(List.of(Files.readString(dir.resolve("partner.crt")))));
		partner.put("routes", new Vector(List.of(route)));
		s.put("as2v2_stations", new Vector(List.of(station)));
		// the partners below share the certificate
		partner.put("allow_shared_cert", "true");
		// async receipts to a loopback listener: allowed by the prefix, but private unless async_allow_private
		mdn = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		partner.put("async_mdn_policy", "allowlist");
		partner.put("async_mdn_allow", new Vector(List.of("http://127.0.0.1:" + mdn.getLocalPort() + "/")));
		Properties private_ok = (Properties) partner.clone();
		private_ok.put("partner_id", "p3");
		private_ok.put("as2_id", "PARTNER3");
		private_ok.put("async_allow_private", "true");
		// a partner that must log in with Basic (over TLS only)
		Properties basic = (Properties) partner.clone();
		basic.put("partner_id", "p2");
		basic.put("as2_id", "PARTNER2");
		basic.put("basic_user", "pb");
		basic.put("basic_verifier", As2V2Admin.hash("right1"));
		s.put("as2v2_partners", new Vector(List.of(partner, basic, private_ok)));

		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		item.put("port", "" + port);
		item.put("server_item_name", "HTTP");
		item.put("linkedServer", "MainUsers");
		item.put("as2v2_allowed", "true");
		item.put("as2v2_allow_plain_http", "true");
		ServerStatus.VG("server_list").addElement(item);
		st.start_this_server(0);
		Properties tls = (Properties) item.clone();
		tls.put("serverType", "HTTPS");
		tls.put("port", "0");
		ServerStatus.VG("server_list").addElement(tls);
		st.start_this_server(1);
		st.starting = false;

		// the settings are saved: the service loads and applies them
		st.save_server_settings(false);
		svc = As2V2Service.instance();
		for (int x = 0; x < 100 && !"READY".equals(svc.state()); x++)
			Thread.sleep(100);
		assertEquals("READY", svc.state(), svc.stateReason());
	}

	@AfterAll
	static void stop() {
		As2V2Hook.shutdown();
		((GenericServer) ServerStatus.thisObj.main_servers.elementAt(0)).stop();
		((GenericServer) ServerStatus.thisObj.main_servers.elementAt(1)).stop();
	}

	@Test
	void as2ClientMessageIsDeliveredWithASignedReceipt() throws Exception {
		byte[] data = "ISA*00*PARTNER*ZZ*STATION~\r\nIEA*1*000000001~\r\n".getBytes(StandardCharsets.US_ASCII);
		SendResult r = send("PARTNER", Payload.of(data, "order.edi", "application/edi-x12"));
		assertEquals(Outcome.DELIVERED, r.outcome(), r.detail());
		assertTrue(r.mdn().signed());
		assertArrayEquals(data, Files.readAllBytes(delivered("order.edi")));
	}

	@Test
	void opensslMessageOverCurlIsDeliveredWithASignedReceipt() throws Exception {
		Files.writeString(dir.resolve("curl.mime"), "Content-Type: application/edi-x12\r\nContent-Disposition: attachment; filename=curl.edi\r\n\r\nUNB+UNOC:3+PARTNER+STATION'\r\n");
		run("openssl", "cms", "-sign", "-in", p("curl.mime"), "-signer", p("partner.crt"), "-inkey", p("partner.key"), "-md", "sha256", "-crlfeol", "-out", p("curl.signed"));
		run("openssl", "cms", "-encrypt", "-binary", "-in", p("curl.signed"), "-aes-256-cbc", "-recip", p("station.crt"), "-outform", "DER", "-out", p("curl.p7m"));
		run("curl", "-s", "-H", "Expect:", "-H", "AS2-Version: 1.2", "-H", "AS2-From: PARTNER", "-H", "AS2-To: STATION", "-H", "Message-ID: <curl-1@partner.test>",
				"-H", "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m", "-H", "Disposition-Notification-To: mdn@partner.test",
				"-H", "Disposition-Notification-Options: signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256",
				"--data-binary", "@" + p("curl.p7m"), "-D", p("curl.head"), "-o", p("curl.mdn"), "http://127.0.0.1:" + port + "/as2v2/");
		String head = Files.readString(dir.resolve("curl.head"));
		assertTrue(head.startsWith("HTTP/1.1 200"), head);
		String ct = head.replaceAll("(?is).*\r\ncontent-type: *([^\r\n]*).*", "$1");
		assertTrue(ct.startsWith("multipart/signed"), ct);
		// the receipt's signature verifies against the station's certificate
		Files.write(dir.resolve("curl.eml"), concat(("MIME-Version: 1.0\r\nContent-Type: " + ct + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(dir.resolve("curl.mdn"))));
		run("openssl", "cms", "-verify", "-in", p("curl.eml"), "-CAfile", p("station.crt"), "-purpose", "any", "-out", p("curl.report"));
		assertTrue(Files.readString(dir.resolve("curl.report")).contains("processed"));
		assertEquals("UNB+UNOC:3+PARTNER+STATION'\r\n", Files.readString(delivered("curl.edi")));
	}

	@Test
	void unknownPartnerIsRefused() throws Exception {
		SendResult r = send("STRANGER", Payload.of("x".getBytes(StandardCharsets.US_ASCII), "stranger.txt", "text/plain"));
		assertEquals(403, r.httpStatus(), r.detail());
		assertFalse(Files.exists(dir.resolve("homes/demo/as2in/stranger.txt")));
	}

	@Test
	void adminPathAnswersHealthAndListMessages() throws Exception {
		String login = post("command=login&username=as2admin&password=admin1", null);
		String cookie = login.substring(0, login.indexOf('\n'));
		String c2f = login.replaceAll("(?s).*<c2f>([^<]*)</c2f>.*", "$1");
		String health = answer(post("command=as2v2_health&c2f=" + c2f, cookie));
		assertTrue(health.startsWith("{\"result\":\"ok\",\"message\":\"health\""), health);
		assertTrue(health.contains("\"state\":\"READY\""), health);
		send("PARTNER", Payload.of("listed".getBytes(StandardCharsets.US_ASCII), "listed.txt", "text/plain"));
		assertTrue(Files.exists(delivered("listed.txt")));
		String list = answer(post("command=as2v2_listMessages&direction=inbound&c2f=" + c2f, cookie));
		assertTrue(list.startsWith("{\"result\":\"ok\""), list);
		assertTrue(list.contains("\"state\":\"DELIVERED\""), list);
		// without the admin role the command is refused
		String demo = post("command=login&username=demo&password=demo", null);
		String refused = post("command=as2v2_health&c2f=" + demo.replaceAll("(?s).*<c2f>([^<]*)</c2f>.*", "$1"), demo.substring(0, demo.indexOf('\n')));
		assertTrue(refused.contains("FAILURE:Access Denied."), refused);
	}

	@Test
	void asyncReceiptReachesOnlyAPartnerAllowingPrivateTargets() throws Exception {
		String url = "http://127.0.0.1:" + mdn.getLocalPort() + "/mdn";
		assertEquals(403, send("PARTNER", Payload.of("a".getBytes(StandardCharsets.US_ASCII), "async1.txt", "text/plain"), url).httpStatus());
		assertEquals(200, send("PARTNER3", Payload.of("b".getBytes(StandardCharsets.US_ASCII), "async3.txt", "text/plain"), url).httpStatus());
		mdn.setSoTimeout(20000);
		try (java.net.Socket c = mdn.accept()) {
			String head = "";
			InputStream in = c.getInputStream();
			while (!head.endsWith("\r\n\r\n"))
				head += (char) in.read();
			String body = new String(in.readNBytes(Integer.parseInt(head.replaceAll("(?is).*\r\ncontent-length: *(\\d+).*", "$1"))), StandardCharsets.ISO_8859_1);
			c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(head.toLowerCase().contains("content-type: multipart/signed"), head);
			assertTrue(body.contains("processed"), body);
		}
	}

	@Test
	void as2FromTheDmzIsRefused() throws Exception {
		// the internal server's DMZ port hands a client of the DMZ to this HTTP port as a DATA channel
		DMZServer6 dmz = new DMZServer6(new Properties());
		SocketSupplier from_dmz = (uri, addr, timeout) -> {
			try (ServerSocket pair = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
				java.net.Socket client = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), pair.getLocalPort());
				dmz.onChannel("DATA:" + port, pair.accept(), null);
				return client;
			}
		};
		OutboundSettings settings = OutboundSettings.builder("PARTNER", "STATION").sign(partner_key, partner_cert, null)
				.encrypt(List.of(Recipient.oaep(station_cert, DigestAlg.SHA256)), null).build();
		PackagedMessage m = new OutboundPackager(null).packageTo(Files.createTempFile(dir, "out", ".bin"),
				List.of(Payload.of("dmz".getBytes(StandardCharsets.US_ASCII), "dmz.txt", "text/plain")), settings, null, null);
		SendResult r = new As2Client(from_dmz, ClientOptions.defaults()).send(m, URI.create("http://127.0.0.1:" + port + "/as2v2/"), MdnTrust.of(List.of(station_cert)));
		// As2V2Hook leaves it to the web interface, which wants a login
		assertEquals(401, r.httpStatus(), r.detail());
	}

	@Test
	void wrongBasicPasswordsBlockTheAddress() throws Exception {
		GenericServer tls = (GenericServer) ServerStatus.thisObj.main_servers.elementAt(1);
		for (int x = 0; x < 100 && !tls.socket_created; x++)
			Thread.sleep(50);
		String[] curl = { "curl", "-sk", "-o", "/dev/null", "-w", "%{http_code}", "-u", "pb:wrong", "-H", "AS2-From: PARTNER2", "-H", "AS2-To: STATION",
				"-H", "Message-ID: <basic-1@partner.test>", "-H", "Content-Type: application/pkcs7-mime", "--data-binary", "x",
				"https://127.0.0.1:" + tls.server_sock.getLocalPort() + "/as2v2/" };
		assertEquals("401", run(curl));
		assertEquals("401", run(curl));
		assertEquals("429", run(curl));
		// the admin sees the address blocked, and lifts the block for the other tests
		String login = post("command=login&username=as2admin&password=admin1", null);
		String c2f = login.replaceAll("(?s).*<c2f>([^<]*)</c2f>.*", "$1");
		String unblock = answer(post("command=as2v2_unblock&ip=127.0.0.1&c2f=" + c2f, login.substring(0, login.indexOf('\n'))));
		assertTrue(unblock.contains("\"was_blocked\":true"), unblock);
	}

	@Test
	void rpcAndPrometheusAnswerDirectly() {
		Properties q = new Properties();
		q.put(As2V2Rpc.OP, As2V2Rpc.OP_GATE);
		Properties a = As2V2Hook.rpc(q);
		assertEquals("true", a.getProperty(As2V2Rpc.OK), a.toString());
		assertEquals("true", a.getProperty(As2V2Rpc.READY), a.toString());
		q.put(As2V2Rpc.OP, "nothing");
		assertEquals("false", As2V2Hook.rpc(q).getProperty(As2V2Rpc.OK));
		String m = As2V2Hook.prometheus();
		assertTrue(m.contains("as2v2_ready 1\n"), m);
		assertTrue(m.contains("# TYPE as2v2_exchanges_total counter\n"), m);
	}

	static SendResult send(String from, Payload payload) throws Exception {
		return send(from, payload, null);
	}

	static SendResult send(String from, Payload payload, String async_url) throws Exception {
		OutboundSettings settings = OutboundSettings.builder(from, "STATION").sign(partner_key, partner_cert, null)
				.mdn(async_url == null ? MdnMode.SYNC : MdnMode.ASYNC).asyncMdnUrl(async_url)
				.encrypt(List.of(Recipient.oaep(station_cert, DigestAlg.SHA256)), null).build();
		Path out = Files.createTempFile(dir, "out", ".bin");
		PackagedMessage m = new OutboundPackager(null).packageTo(out, List.of(payload), settings, null, null);
		return new As2Client(SocketSupplier.direct(null), ClientOptions.defaults()).send(m, URI.create("http://127.0.0.1:" + port + "/as2v2/"), MdnTrust.of(List.of(station_cert)));
	}

	/** POSTs to the admin path; the answer starts with the CrushAuth cookie line. */
	static String post(String form, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/WebInterface/function/").openConnection();
		c.setDoOutput(true);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String set = c.getHeaderField("Set-Cookie");
		try (InputStream in = c.getInputStream()) {
			return (set == null ? "" : set.substring(0, set.indexOf(';'))) + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String answer(String xml) throws Exception {
		return URLDecoder.decode(xml.replaceAll("(?s).*<response>([^<]*)</response>.*", "$1"), StandardCharsets.UTF_8);
	}

	/** The file in the demo user's folder; the delivery follows the receipt. */
	static Path delivered(String name) throws Exception {
		Path f = dir.resolve("homes/demo/as2in/" + name);
		// the file is made before its bytes are written
		for (int x = 0; x < 50 && !(Files.exists(f) && f.toFile().length() > 0); x++)
			Thread.sleep(100);
		return f;
	}

	static String p(String name) {
		return dir.resolve(name).toString();
	}

	static X509Certificate cert(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(name))));
	}

	static String run(String... cmd) throws Exception {
		Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String said = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, pr.waitFor(), String.join(" ", cmd) + ": " + said);
		return said;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	static void copy(Path from, Path to) throws Exception {
		try (var w = Files.walk(from)) {
			for (Path f : (Iterable<Path>) w::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t);
			}
		}
	}
}
