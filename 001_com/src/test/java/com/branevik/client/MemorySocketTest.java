package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class MemorySocketTest {

	static String read(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		assertEquals(len, Common.readFully(in, b));
		return new String(b, "UTF8");
	}

	@Test
	void pairCarriesDataBothWaysAndEndsWithEof() throws Exception {
		MemorySocket[] pair = MemorySocket.newAcceptedPair(2121);
		assertEquals(2121, pair[0].getLocalPort());
		assertEquals(pair[0].getLocalPort(), pair[1].getPort());
		pair[1].getOutputStream().write("hello".getBytes("UTF8"));
		assertEquals(5, pair[0].getInputStream().available());
		assertEquals("hello", read(pair[0].getInputStream(), 5));
		pair[0].getOutputStream().write("world".getBytes("UTF8"));
		pair[0].shutdownOutput();
		assertEquals("world", read(pair[1].getInputStream(), 5));
		assertEquals(-1, pair[1].getInputStream().read());
		// the reader has gone: the writer fails
		pair[0].close();
		assertThrows(IOException.class, () -> pair[1].getOutputStream().write(1));
	}

	@Test
	void fullPipeHoldsWriterUntilReadAndListenerHearsReads() throws Exception {
		MemorySocket[] pair = MemorySocket.newPair(4, 8);
		int[] reads = new int[1];
		pair[0].setReadListener(() -> reads[0]++);
		byte[] data = new byte[100000];
		for (int x = 0; x < data.length; x++)
			data[x] = (byte) x;
		Thread t = new Thread(() -> {
			try {
				pair[1].getOutputStream().write(data);
				pair[1].close();
			} catch (IOException e) {
			}
		});
		t.start();
		byte[] got = new byte[data.length];
		assertEquals(data.length, Common.readFully(pair[0].getInputStream(), got));
		assertArrayEquals(data, got);
		assertTrue(reads[0] >= data.length / 8);
		t.join();
	}

	@Test
	void readTimesOut() throws Exception {
		MemorySocket[] pair = MemorySocket.newPair(16, 16);
		pair[0].setSoTimeout(50);
		assertThrows(SocketTimeoutException.class, () -> pair[0].getInputStream().read());
	}
}
