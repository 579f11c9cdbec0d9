package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class URLConnectionTest {

	HttpServer server;
	String base;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = URLConnection.consumeResponse(ex.getRequestBody()).getBytes("UTF8");
			String reply = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()) + " auth=" + ex.getRequestHeaders().getFirst("Authorization") + " x=" + ex.getRequestHeaders().getFirst("X-Test") + " body=" + new String(body, "UTF8");
			ex.getResponseHeaders().add("Set-Cookie", "CrushAuth=abc123; Path=/");
			byte[] b = reply.getBytes("UTF8");
			int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
			// 0 makes the server send the body chunked
			ex.sendResponseHeaders(code, ex.getRequestURI().getPath().equals("/chunked") ? 0 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void postWithHeadersCookiesAndLog() throws Exception {
		Properties config = new Properties();
		Vector log = new Vector();
		config.put("http_log", log);
		URLConnection urlc = URLConnection.openConnection(new VRL(base.replace("http://", "http://bob:pw@") + "/api/a%20b?x=1"), config);
		urlc.setRequestMethod("POST");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("X-Test", "one");
		urlc.setRequestProperty("x-test", "two");
		urlc.getOutputStream().write("k=v".getBytes("UTF8"));
		assertEquals(200, urlc.getResponseCode());
		String auth = "Basic " + Base64.encodeBytes("bob:pw".getBytes("UTF8"));
		assertEquals("POST /api/a%20b?x=1 auth=" + auth + " x=two body=k=v", URLConnection.consumeResponse(urlc.getInputStream()));
		assertEquals("abc123", urlc.getCookie("CrushAuth"));
		assertNotNull(urlc.getDate());
		assertEquals(2, log.size());
		urlc.disconnect();
	}

	@Test
	void chunkedStreamedAndErrorResponses() throws Exception {
		URLConnection urlc = URLConnection.openConnection(new VRL(base + "/chunked"), new Properties());
		urlc.setRequestMethod("PUT");
		urlc.setLength(5);
		OutputStream out = urlc.getOutputStream();
		out.write("12345".getBytes("UTF8"));
		assertEquals(200, urlc.getResponseCode());
		assertEquals("PUT /chunked auth=null x=null body=12345", URLConnection.consumeResponse(urlc.getInputStream()));

		urlc = URLConnection.openConnection(new VRL(base + "/missing"), new Properties());
		assertEquals(404, urlc.getResponseCode());
		assertEquals("Not Found", urlc.getResponseMessage());
		assertTrue(URLConnection.consumeResponse(urlc.getInputStream()).startsWith("GET /missing"));
	}

	@Test
	void bodyCutShortIsAnErrorAndHADownloadResumes() throws Exception {
		byte[] data = new byte[3000];
		new java.util.Random(1).nextBytes(data);
		server.createContext("/WebInterface/function/", ex -> {
			byte[] b = "<response>success</response><c2f>1234</c2f>".getBytes("UTF8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.createContext("/f", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(range == null ? 200 : 206, data.length - start);
			ex.getResponseBody().write(data, start, Math.min(1000, data.length - start));
			ex.getResponseBody().flush();
			if (data.length - start > 1000)
				throw new RuntimeException("the connection closes mid-body");
			ex.close();
		});
		HTTPClient c = new HTTPClient(base + "/", "test:", new Vector());
		c.login("u", "p", null);
		assertThrows(IOException.class, () -> c.download("/f", 0, -1, true).readAllBytes());
		c.setConfig("haDownload", "true");
		c.setConfig("haDelay", "0");
		assertArrayEquals(data, c.download("/f", 0, -1, true).readAllBytes());
		java.io.InputStream in = c.download("/f", 0, -1, true);
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read())
			got.write(b);
		assertArrayEquals(data, got.toByteArray());
	}
}
