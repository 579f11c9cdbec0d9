package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class BraneVikSocketTest {

	@Test
	void localConnectGoesOverAMemorySocketPair() throws Exception {
		System.setProperty("branevik.memtest_allow_mem_socket", "true");
		try (BraneVikServerSocket ss = new BraneVikServerSocket(0, 5, InetAddress.getByName("127.0.0.1"), "memtest")) {
			BraneVikSocket client = new BraneVikSocket("memtest");
			client.connect(new InetSocketAddress("127.0.0.1", ss.getLocalPort()), 1000);
			Socket accepted = ss.accept();
			assertTrue(accepted instanceof MemorySocket);
			client.getOutputStream().write(7);
			assertEquals(7, accepted.getInputStream().read());
			accepted.getOutputStream().write(9);
			assertEquals(9, client.getInputStream().read());
			client.close();
			assertEquals(-1, accepted.getInputStream().read());
		} finally {
			System.clearProperty("branevik.memtest_allow_mem_socket");
		}
	}

	@Test
	void plainAcceptTimesOut() throws Exception {
		try (BraneVikServerSocket ss = new BraneVikServerSocket(0, 5, InetAddress.getByName("127.0.0.1"), "plaintest")) {
			ss.setSoTimeout(200);
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(SocketTimeoutException.class, ss::accept));
		}
	}
}
