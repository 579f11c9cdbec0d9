package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import branevik.handlers.TimeBasedOneTimePasswordTest;

class OAuthClientTest {

	@TempDir
	Path dir;

	HttpServer server;
	Vector<String> requests = new Vector<String>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// a token endpoint: the n-th grant gives access token atN and rotates the refresh token to rt(N+1)
		server.createContext("/token", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF8");
			requests.add(body);
			int n = requests.size();
			if (body.contains("refresh_token=bad"))
				reply(ex, 400, "{\"error\":\"invalid_grant\"}");
			else
				reply(ex, 200, "{\"access_token\":\"at" + n + "\",\"expires_in\":60,\"refresh_token\":\"rt" + (n + 1) + "\",\"token_type\":\"Bearer\"}");
		});
		// an instance metadata endpoint
		server.createContext("/metadata/", ex -> {
			if (!"true".equals(ex.getRequestHeaders().getFirst("Metadata")))
				reply(ex, 400, "{}");
			else if (ex.getRequestURI().getPath().endsWith("/oauth2/token"))
				reply(ex, 200, "{\"access_token\":\"vm-" + ex.getRequestURI().getQuery() + "\",\"expires_in\":\"3599\"}");
			else
				reply(ex, 200, "{}");
		});
		server.start();
	}

	static void reply(HttpExchange ex, int code, String s) throws java.io.IOException {
		byte[] b = s.getBytes("UTF8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@AfterEach
	void stop() {
		server.stop(0);
		System.clearProperty("branevik.v12_beta");
		System.clearProperty("branevik.cloud_vm_metadata_url");
	}

	String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	GenericClient client(String refreshToken) throws Exception {
		GenericClient c = Common.getClient("oauth://token", "OAuth", new Vector());
		c.setConfig("oauth_grant_type", "refresh_token");
		c.setConfig("oauth_client_id", "cid");
		c.setConfig("oauth_client_secret", Common.encryptDecrypt("secret", true));
		c.setConfig("oauth_refresh_token", Common.encryptDecrypt(refreshToken, true));
		c.setConfig("oauth_token_endpoint_url", endpoint() + "/token");
		return c;
	}

	@Test
	void refreshGrantGetsAndRenewsTheToken() throws Exception {
		GenericClient c = client("rt1");
		assertEquals("Success", c.login("", "", ""));
		assertEquals("client_id=cid&client_secret=secret&refresh_token=rt1&grant_type=refresh_token", requests.get(0));
		// 60 s is within the 300 s margin, so the next stat renews, with the rotated refresh token
		Properties token = c.stat("/");
		assertEquals("at2", token.getProperty("access_token"));
		assertTrue(requests.get(1).contains("refresh_token=rt2"), requests.get(1));
		Vector list = c.list("/", new Vector());
		assertTrue(list.toString().contains("url=oauth://token/access_token"), list.toString());
		c.logout();
		assertNull(c.stat("/"));

		assertThrows(java.io.IOException.class, () -> client("bad").login("", "", ""), "a refused grant fails the login");
	}

	@Test
	void vmLookupAsksTheMetadataEndpointTheSettingNames() throws Exception {
		System.setProperty("branevik.cloud_vm_metadata_url", endpoint());
		assertNull(OAuthClient.getClient("{azure_vm_lookup}~https%3A%2F%2Fvault~id1"), "gated to version 12 or the beta flag");
		System.setProperty("branevik.v12_beta", "true");
		GenericClient c = OAuthClient.getClient("{azure_vm_lookup}~https%3A%2F%2Fvault~id1");
		assertEquals("vm-api-version=2018-02-01&resource=https://vault&client_id=id1", c.stat("/").getProperty("access_token"));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** From the program's start: the shipped issuer, published on the HTTPS port only, signs an oidc_self task's token. */
	@Test
	void oidcSelfGrantIsSignedByTheStartedServersIssuer() throws Exception {
		int http = freePort(), https = freePort();
		String prefs = Files.readString(new File("../prefs.XML").toPath()).replace("<port>9090</port>", "<port>" + http + "</port>").replace("9443", "" + https)
				.replace("<http3_allowed>true</http3_allowed>", "").replace("<oidc_server_id>local</oidc_server_id>", "<oidc_server_id>local</oidc_server_id><server_item>127.0.0.1_" + https + "</server_item>");
		Files.writeString(dir.resolve("prefs.XML"), prefs.substring(0, prefs.indexOf("<serverType>SMB")) + prefs.substring(prefs.indexOf("<serverType>SMB")).replace("<enabled>true</enabled>", "<enabled>false</enabled>"));
		System.setProperty("branevik.prefs", dir + "/");
		System.setProperty("branevik.home", dir + "/");
		System.setProperty("branevik.users", dir + "/users/");
		System.setProperty("branevik.v12_beta", "true");
		Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		try {
			GenericClient c = Common.getClient("oauth://token", "OAuth", new Vector());
			c.setConfig("oauth_grant_type", "oidc_self");
			c.setConfig("oidc_server_id", "local");
			c.setConfig("oidc_subject", "task1");
			c.setConfig("oidc_audience", "api://test");
			assertEquals("Success", c.login("", "", ""));
			String token = c.stat("/").getProperty("access_token");
			Path jwks = dir.resolve("jwks.json");
			for (int x = 0; x < 100 && !TimeBasedOneTimePasswordTest.run("curl", "-s", "-o", "/dev/null", "-w", "%{http_code}", "-k", "https://127.0.0.1:" + https + "/local/discovery/keys").equals("200"); x++)
				Thread.sleep(50);
			TimeBasedOneTimePasswordTest.run("curl", "-sS", "-k", "-o", jwks.toString(), "https://127.0.0.1:" + https + "/local/discovery/keys");
			assertEquals("task1", TimeBasedOneTimePasswordTest.run("/usr/bin/python3", "-c", "import jwt, sys; tok = sys.argv[2]; key = jwt.PyJWKClient('file://' + sys.argv[1]).get_signing_key_from_jwt(tok).key; "
					+ "print(jwt.decode(tok, key, algorithms=['RS256', 'ES256', 'PS256'], audience='api://test', issuer=sys.argv[3])['sub'])", jwks.toString(), token, "https://127.0.0.1:" + https + "/local"));
			// the issuer is published on the HTTPS port only
			assertEquals("401", TimeBasedOneTimePasswordTest.run("curl", "-s", "-o", "/dev/null", "-w", "%{http_code}", "http://127.0.0.1:" + http + "/local/discovery/keys"));
		} finally {
			branevik.server.ServerStatus.thisObj.stop_all_servers();
		}
	}
}
