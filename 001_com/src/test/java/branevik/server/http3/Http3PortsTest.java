package branevik.server.http3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.HTTPClient;
import com.branevik.test.Utils;

import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;
import net.syvolia.Http3ProxyTest;
import net.vellano.HttpMessage;

/** A file of the demo user fetched over HTTP/3 from the UDP bridge beside an HTTPS port. */
class Http3PortsTest {

	@TempDir
	Path dir;

	@Test
	void demoFileOverHttp3WithTheSessionCookie() throws Exception {
		Files.createDirectories(dir.resolve("users/MainUsers/demo"));
		for (String f : new String[] { "user.XML", "VFS.XML" })
			Files.copy(new File("../users/MainUsers/demo/" + f).toPath(), dir.resolve("users/MainUsers/demo/" + f));
		System.setProperty("branevik.users", dir + "/users/");
		System.setProperty("branevik.home", dir + "/");
		System.setProperty("branevik.prefs", dir + "/");
		System.setProperty("branevik.test.log_dir", dir + "/");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ServerStatus st = new ServerStatus();
		ServerStatus.thisObj = st;
		ServerStatus.server_settings.put("v12_beta", "true");
		Properties item = new Properties();
		item.put("serverType", "HTTPS");
		item.put("ip", "127.0.0.1");
		item.put("port", "" + port);
		item.put("linkedServer", "MainUsers");
		item.put("http3_allowed", "true");
		ServerStatus.VG("server_list").addElement(item);
		st.start_this_server(ServerStatus.VG("server_list").size() - 1);
		GenericServer https = (GenericServer) st.main_servers.lastElement();
		try {
			for (int x = 0; x < 200 && !Http3Ports.advertise(https.server_item, port); x++)
				Thread.sleep(50);
			assertTrue(Http3Ports.advertise(https.server_item, port));

			String url = "https://127.0.0.1:" + port + "/";
			HTTPClient c = new HTTPClient(url, "test:", new Vector());
			c.setConfig("acceptAnyCert", "true");
			c.login("demo", "demo", "test");
			OutputStream out = c.upload("/home/h3.txt", 0, true, true);
			out.write("over http/3".getBytes("UTF8"));
			out.close();
			Properties config = new Properties();
			config.put("url", url);
			config.put("acceptAnyCert", "true");
			Utils.httpPostCall("WebInterface/function/", "command=login&username=demo&password=demo", config);

			KeyStore builtin = KeyStore.getInstance("JKS");
			builtin.load(getClass().getResourceAsStream("/assets/builtin"), "branevik".toCharArray());
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("builtin", builtin.getCertificate(builtin.aliases().nextElement()));

			Map.Entry<HttpMessage, byte[]> r = get(port, trust, "CrushAuth=" + config.getProperty("crushAuth"));
			assertEquals(200, r.getKey().status());
			assertEquals("over http/3", new String(r.getValue(), "UTF8"));
			assertEquals(401, get(port, trust, null).getKey().status());
		} finally {
			https.stop();
		}
	}

	/** GET /home/h3.txt over HTTP/3, with the cookie header unless it is null. */
	static Map.Entry<HttpMessage, byte[]> get(int port, KeyStore trust, String cookie) throws Exception {
		HttpMessage m = HttpMessage.request("GET", "https", "localhost", "/home/h3.txt");
		if (cookie != null)
			m.addHeader("cookie", cookie);
		return Http3ProxyTest.get(new InetSocketAddress("127.0.0.1", port), trust, m);
	}
}
