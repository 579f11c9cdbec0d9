package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class VRLTest {

	@Test
	void partsOfAUrl() {
		VRL v = new VRL("sftp://bob:pa:ss@127.0.0.1:2222/home/bob/file%20one.txt");
		assertEquals("sftp", v.getProtocol());
		assertEquals("bob", v.getUsername());
		assertEquals("pa:ss", v.getPassword());
		assertEquals("127.0.0.1", v.getHost());
		assertEquals(2222, v.getPort());
		assertEquals("/home/bob/file one.txt", v.getPath());
		assertEquals("file one.txt", v.getName());
		assertEquals("sftp://bob:********@127.0.0.1:2222/home/bob/file%20one.txt", v.safe());
	}

	@Test
	void encodedCharactersInUserAndPassword() {
		// user-info ends at the last '@' before the path; %xx and {xxx} tokens are decoded, '+' stays
		VRL v = new VRL("ftp://me%40corp.com:p@ss{slash}w%3Ard+1@[::1]/dir/");
		assertEquals("me@corp.com", v.getUsername());
		assertEquals("p@ss/w:rd+1", v.getPassword());
		assertEquals("::1", v.getHost());
		assertEquals(21, v.getPort());
		assertEquals("/dir/", v.getPath());
		assertEquals("dir", v.getName());
		String pw = "a@b:c/d#e%f";
		assertEquals(pw, VRL.vrlDecode(VRL.vrlEncode(pw)));
		assertEquals(pw, new VRL("ftp://u:" + VRL.vrlEncode(pw) + "@h/").getPassword());
	}

	@Test
	void localPathsAndSettings() {
		VRL v = new VRL("/tmp/x/y.txt");
		assertEquals("file", v.getProtocol());
		assertEquals("/tmp/x/y.txt", v.getPath());
		assertEquals("file:///tmp/x", VRL.fileFix("file:/tmp/x"));
		VRL c = new VRL("{connect_start}oauth://id:secret@127.0.0.1:8443/token#oauth_grant_type=client_credentials&scope=a%20b{connect_end}");
		assertEquals("oauth", c.getProtocol());
		assertEquals("secret", c.getPassword());
		assertEquals("client_credentials", c.getConfig().getProperty("oauth_grant_type"));
		assertEquals("a b", c.getConfig().getProperty("scope"));
		Properties item = new Properties();
		item.put("url", "ftp://u:secret@h:21/");
		assertEquals("ftp://u:********@h:21/", VRL.safe(item).getProperty("url"));
		assertEquals("ftp://u:secret@h:21/", item.getProperty("url"));
	}
}
