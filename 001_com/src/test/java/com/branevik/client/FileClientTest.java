package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileClientTest {

	@TempDir
	Path tmp;

	@Test
	void listUploadDownloadRenameDelete() throws Exception {
		String root = tmp.toFile().getPath().replace('\\', '/') + "/";
		GenericClient c = Common.getClient("file://" + root, "FILE:", new Vector());
		c.login("", "", null);
		assertTrue(c.makedirs(root + "in/sub/"));
		OutputStream out = c.upload(root + "in/a.txt", 0, true, true);
		out.write("hello world".getBytes("UTF8"));
		out.close();
		// resume: write from byte 6 on, cutting off what followed
		out = c.upload(root + "in/a.txt", 6, true, true);
		out.write("there".getBytes("UTF8"));
		out.close();
		assertEquals("hello there", URLConnection.consumeResponse(c.download(root + "in/a.txt", 0, -1, true)));
		assertEquals("lo th", URLConnection.consumeResponse(c.download(root + "in/a.txt", 3, 8, true)));

		Vector list = c.list(root + "in/", new Vector());
		assertEquals(2, list.size());
		Properties file = (Properties) list.elementAt(0);
		assertEquals("a.txt", file.getProperty("name"));
		assertEquals("FILE", file.getProperty("type"));
		assertEquals("11", file.getProperty("size"));
		assertEquals("file://" + root + "in/a.txt", file.getProperty("url"));
		assertEquals("DIR", ((Properties) list.elementAt(1)).getProperty("type"));

		assertTrue(c.mdtm(root + "in/a.txt", 946684800000L));
		assertEquals("946684800000", c.stat(root + "in/a.txt").getProperty("modified"));
		assertTrue(c.upload_0_byte(root + "in/b.txt"));
		assertFalse(c.rename(root + "in/a.txt", root + "in/b.txt"));
		assertTrue(c.rename(root + "in/a.txt", root + "in/c.txt"));
		assertNull(c.stat(root + "in/a.txt"));
		assertEquals("11", c.stat(root + "in/c.txt").getProperty("size"));

		assertTrue(c.delete(root + "in/"));
		assertFalse(new File(root + "in").exists());
		assertThrows(Exception.class, () -> c.list(root + "in/", new Vector()));
		c.logout();
	}

	@Test
	void clientsByProtocol() {
		assertTrue(Common.getClient("/tmp/", "", new Vector()) instanceof FileClient);
		assertNull(Common.getClient("nosuch://127.0.0.1/", "", new Vector()));
	}
}
