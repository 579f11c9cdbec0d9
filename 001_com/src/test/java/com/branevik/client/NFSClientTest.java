package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NFSClientTest {

	@TempDir
	Path export;

	@AfterEach
	void clear() {
		System.clearProperty("branevik.v12_beta");
		System.clearProperty("nfs4.export_dir");
	}

	@Test
	void listUploadDownloadRenameOnTheExport() throws Exception {
		System.setProperty("nfs4.export_dir", export.toString());
		assertNull(Common.getClient("nfs://127.0.0.1/", "NFS:", new Vector()), "NFS is gated to version 12 or the beta flag");
		System.setProperty("branevik.v12_beta", "true");
		GenericClient c = Common.getClient("nfs://127.0.0.1/", "NFS:", new Vector());
		assertTrue(c instanceof NFSClient);
		c.login("1000", "1000", null);

		assertTrue(c.makedirs("/in/sub/"));
		OutputStream out = c.upload("/in/a.txt", 0, true, true);
		out.write("hello world".getBytes("UTF8"));
		out.close();
		out = c.upload("/in/a.txt", 6, true, true);
		out.write("there".getBytes("UTF8"));
		out.close();
		assertEquals("hello there", new String(Files.readAllBytes(export.resolve("in/a.txt")), "UTF8"));
		assertEquals("hello there", URLConnection.consumeResponse(c.download("/in/a.txt", 0, -1, true)));
		assertEquals("lo th", URLConnection.consumeResponse(c.download("/in/a.txt", 3, 8, true)));

		Vector list = c.list("/in/", new Vector());
		assertEquals(2, list.size());
		Properties a = (Properties) list.elementAt(0);
		assertEquals("a.txt", a.getProperty("name"));
		assertEquals("FILE", a.getProperty("type"));
		assertEquals("11", a.getProperty("size"));
		assertEquals("nfs://127.0.0.1/in/a.txt", a.getProperty("url"));
		assertEquals("DIR", ((Properties) list.elementAt(1)).getProperty("type"));

		Files.write(export.resolve("in/b.txt"), "b".getBytes());
		assertFalse(c.rename("/in/a.txt", "/in/b.txt", false), "an existing target stays without overwrite");
		assertTrue(c.rename("/in/a.txt", "/in/sub/c.txt", false));
		assertNull(c.stat("/in/a.txt"));
		assertEquals("11", c.stat("/in/sub/c.txt").getProperty("size"));
		assertTrue(c.mdtm("/in/sub/c.txt", 1000000000000L));
		assertEquals("1000000000000", c.stat("/in/sub/c.txt").getProperty("modified"));

		assertTrue(c.delete("/in/sub/"));
		assertFalse(Files.exists(export.resolve("in/sub")));
		c.logout();
		assertThrows(Exception.class, () -> c.list("/in/", new Vector()), "a logged out session does not reconnect");
	}
}
