package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;

class CommonTest {

	@Test
	void tlsWithTheBuiltinKeyStore() throws Exception {
		SSLContext ctx = Common.getSSLContext("builtin", "builtin", "branevik", "branevik", "TLS", true, false);
		try (SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				for (int x = 0; x < 2; x++) {
					try (Socket s = ss.accept()) {
						s.getOutputStream().write(s.getInputStream().read() + 1);
					} catch (IOException e) {
					}
				}
			});
			t.start();
			// the self-signed certificate is refused unless any certificate is accepted
			assertThrows(SSLHandshakeException.class, () -> Common.getSSLSocket("127.0.0.1", ss.getLocalPort(), false));
			try (Socket s = Common.getSSLSocket("127.0.0.1", ss.getLocalPort(), true)) {
				s.getOutputStream().write(41);
				assertEquals(42, s.getInputStream().read());
			}
			t.join();
		}
	}

	@Test
	void encryptDecryptAndPaths() throws Exception {
		String enc = Common.encryptDecrypt("s3cret pass", true);
		assertNotEquals("s3cret pass", enc);
		assertEquals("s3cret pass", Common.encryptDecrypt(enc, false));
		assertThrows(Exception.class, () -> Common.encryptDecrypt("bm90IGVuY3J5cHRlZA==", false));
		assertEquals("/a/b/c", Common.dots("/a/../b/../../c"));
		assertEquals("ftp://u:p@h:21/", Common.getBaseUrl("ftp://u:p@h:21/x/y.txt"));
		assertEquals("ftp://u:p%2Fw@h/", Common.getBaseUrl("ftp://u:p%2Fw@h/x"));
		assertTrue(Common.do_search("*.TXT", "A.TXT", false, 0));
		assertFalse(Common.do_search("a?c", "abbc", false, 0));
	}

	@Test
	void asyncMdnOnlyToPublicAddresses() throws Exception {
		assertThrows(IOException.class, () -> As2Msg.asyncMdnTarget("http://127.0.0.1:8080/mdn"));
		assertThrows(IOException.class, () -> As2Msg.asyncMdnTarget("https://10.1.2.3/mdn"));
		// an address literal is only checked, not contacted
		assertEquals("198.51.100.7", As2Msg.asyncMdnTarget("https://198.51.100.7/mdn").getHostAddress());
	}
}
