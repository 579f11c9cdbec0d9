package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class OAuthClientTest {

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
}
