package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class OneDriveClientTest {

	@Test
	void listsAFolderAcrossPages() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Vector<String> asked = new Vector<String>();
		server.createContext("/token", ex -> OAuthClientTest.reply(ex, 200, "{\"access_token\":\"graph-token\",\"expires_in\":3600}"));
		server.createContext("/v1.0/", ex -> {
			asked.add(ex.getRequestURI().getRawPath() + " " + ex.getRequestHeaders().getFirst("Authorization"));
			if (ex.getRequestURI().getRawPath().equals("/v1.0/me/drive/root:/My%20Docs:/children"))
				OAuthClientTest.reply(ex, 200, "{\"value\":[{\"name\":\"a b.txt\",\"size\":5,\"lastModifiedDateTime\":\"2024-01-02T03:04:05Z\",\"file\":{}},{\"name\":\"sub\",\"size\":0,\"lastModifiedDateTime\":\"2024-01-02T03:04:05Z\",\"folder\":{\"childCount\":0}}],\"@odata.nextLink\":\"" + base + "/v1.0/page2\"}");
			else if (ex.getRequestURI().getRawPath().equals("/v1.0/page2"))
				OAuthClientTest.reply(ex, 200, "{\"value\":[{\"name\":\"c.txt\",\"size\":7,\"lastModifiedDateTime\":\"2024-01-02T03:04:05Z\",\"file\":{}}]}");
			else
				OAuthClientTest.reply(ex, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
		});
		server.start();
		System.setProperty("branevik.ms_graph_url", base + "/v1.0/");
		try {
			GenericClient c = Common.getClient("onedrive://graph/", "OneDrive", new Vector());
			assertTrue(c instanceof OneDriveClient);
			c.setConfig("oauth_grant_type", "refresh_token");
			c.setConfig("oauth_client_id", "cid");
			c.setConfig("oauth_refresh_token", Common.encryptDecrypt("rt", true));
			c.setConfig("oauth_token_endpoint_url", base + "/token");
			c.login("", "", "");

			Vector list = c.list("/My Docs/", new Vector());
			assertEquals(3, list.size());
			Properties a = (Properties) list.elementAt(0);
			assertEquals("a b.txt", a.getProperty("name"));
			assertEquals("FILE", a.getProperty("type"));
			assertEquals("5", a.getProperty("size"));
			assertEquals("onedrive://graph/My Docs/a b.txt", a.getProperty("url"));
			assertEquals("" + java.time.Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(), a.getProperty("modified"));
			assertEquals("DIR", ((Properties) list.elementAt(1)).getProperty("type"));
			assertEquals("c.txt", ((Properties) list.elementAt(2)).getProperty("name"));
			assertEquals("/v1.0/page2 Bearer graph-token", asked.get(1));
			assertNull(c.stat("/gone.txt"));
		} finally {
			server.stop(0);
			System.clearProperty("branevik.ms_graph_url");
		}
	}
}
