package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branevik.server.daemon.GenericServer;

/** The OIDC issuer of an HTTP port: discovery and key set by curl, key actions by an admin. */
class OIDCServerTest {

	@TempDir
	static Path dir;

	static GenericServer http;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("branevik.users", dir.toString() + "/users/");
		System.setProperty("branevik.prefs", dir.toString() + "/");
		System.setProperty("branevik.v12_beta", "true");
		ServerStatus st = new ServerStatus();
		ServerStatus.thisObj = st;
		Properties admin = new Properties();
		admin.put("password", st.common_code.encode_pass("admin1", "DES"));
		admin.put("site", "(CONNECT)");
		admin.put("allowed_protocols", "http:0");
		java.nio.file.Files.createDirectories(dir.resolve("users/MainUsers/admin"));
		com.branevik.xml.XmlStreamHandler.writeXMLObject(new com.branevik.client.File_B(dir.resolve("users/MainUsers/admin/user.XML").toString()), admin, "user");
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		item.put("port", "0");
		item.put("linkedServer", "MainUsers");
		ServerStatus.VG("server_list").addElement(item);
		st.start_this_server(ServerStatus.VG("server_list").size() - 1);
		http = (GenericServer) st.main_servers.lastElement();
		for (int x = 0; x < 100 && !http.socket_created; x++)
			Thread.sleep(50);
		base = "http://127.0.0.1:" + http.server_sock.getLocalPort() + "/";
		Properties issuer = new Properties();
		issuer.put("oidc_server_id", "local");
		issuer.put("oidc_issuer_url", "https://127.0.0.1:9443/local");
		Vector issuers = new Vector();
		issuers.addElement(issuer);
		ServerStatus.server_settings.put("oidc_issuers", issuers);
		ServerStatus.server_settings.put("oidc_issuer_enabled", "true");
	}

	@AfterAll
	static void stop() {
		http.stop();
		System.clearProperty("branevik.v12_beta");
	}

	static String curl(String... args) throws Exception {
		String[] cmd = new String[args.length + 2];
		cmd[0] = "curl";
		cmd[1] = "-sS";
		System.arraycopy(args, 0, cmd, 2, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static int keys() throws Exception {
		return curl(base + "local/discovery/keys").split("\"kid\"").length - 1;
	}

	@Test
	void discoveryKeysAndAdminKeyActions() throws Exception {
		// start: the issuer gets its first signing key
		OIDCServer.reconcileSigningKeys();
		assertTrue(new File(dir.toString() + "/oidc_server/local").isDirectory());
		String discovery = curl(base + "local/.well-known/openid-configuration").replace("\\/", "/");
		assertTrue(discovery.contains("\"issuer\":\"https://127.0.0.1:9443/local\""), discovery);
		assertTrue(discovery.contains("jwks_uri"), discovery);
		assertEquals(1, keys());
		// other paths and issuers are not served by the issuer
		assertTrue(curl("-o", "/dev/null", "-w", "%{http_code}", base + "other/discovery/keys").equals("401"));

		String jar = dir.resolve("cookies").toString();
		String fn = base + "WebInterface/function/";
		String login = curl("-c", jar, "-b", jar, fn + "?command=login&username=admin&password=admin1");
		assertTrue(login.contains("success"), login);
		fn += "?c2f=" + login.substring(login.indexOf("<c2f>") + 5, login.indexOf("</c2f>")) + "&";
		String added = curl("-b", jar, fn + "command=oidcServer&oidc_action=add&oidc_server_id=local&oidc_key_size=2048");
		assertTrue(added.contains("ok"), added);
		assertEquals(2, keys());
		String list = curl("-b", jar, fn + "command=oidcServer&oidc_action=list&oidc_server_id=local");
		assertEquals(2, list.split("\\{").length - 1, list);
		assertTrue(curl("-b", jar, fn + "command=oidcServer&oidc_action=retire&oidc_server_id=local").contains("ok"));
		assertEquals(1, keys());
		// an issuer that is not saved is refused
		assertTrue(curl("-b", jar, fn + "command=oidcServer&oidc_action=create&oidc_server_id=none").contains("not saved"));
		// an issuer published to another connection group only is not served here (PluginTools.checkPortAndUserGroup)
		OIDCServer.getOIDCServerConfig("local").put("user_connection_groups", "OtherUsers");
		assertEquals("401", curl("-o", "/dev/null", "-w", "%{http_code}", base + "local/discovery/keys"));
		OIDCServer.getOIDCServerConfig("local").put("user_connection_groups", "MainUsers");
		assertEquals(1, keys());
		// with the issuer switched off nothing is served
		ServerStatus.server_settings.put("oidc_issuer_enabled", "false");
		assertEquals("401", curl("-o", "/dev/null", "-w", "%{http_code}", base + "local/discovery/keys"));
	}
}
