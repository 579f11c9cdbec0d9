package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import branevik.server.QuickConnect;

class CommonTest {

	@Test
	void checkIpFirstMatchingRuleDecides() {
		Vector v = new Vector();
		v.addElement(QuickConnect.add_ip_record("10.0.0.5", "10.0.0.9", "D"));
		v.addElement(QuickConnect.add_ip_record("10.0.0.0", "10.255.255.255", "A"));
		v.addElement(QuickConnect.add_ip_record("fe80::1", "fe80::ffff", "A"));
		v.addElement(QuickConnect.add_ip_record("2001:db8::", "2001:db8::ffff", "A"));
		assertEquals("", Common.check_ip(v, "10.0.0.4"));
		assertNotEquals("", Common.check_ip(v, "10.0.0.7"));
		assertEquals("", Common.check_ip(v, "10.0.0.10"));
		// outside every rule
		assertNotEquals("", Common.check_ip(v, "192.168.1.1"));
		// IPv6: a range by number, but a start beginning with a letter matches that address only
		assertEquals("", Common.check_ip(v, "2001:db8::1234"));
		assertEquals("", Common.check_ip(v, "fe80::1"));
		assertNotEquals("", Common.check_ip(v, "fe80::2"));
		// a name is never looked up
		assertNotEquals("", Common.check_ip(v, "localhost"));
	}

	@Test
	void pbkdf2VerifierChecksThePassword() {
		String verifier = PBKDF2WithHmacSHA256.buildhash("secret");
		assertTrue(verifier.startsWith("PBKDF2SHA256:"));
		Common c = new Common();
		assertEquals(verifier, c.pbkdf2sha256("secret", verifier));
		assertNotEquals(verifier, c.pbkdf2sha256("Secret", verifier));
		assertTrue(DesEncrypter.isHashed(verifier));
	}

	@Test
	void checkProtocolGivesTheLimitOrMinusOne() {
		assertEquals(0, Common.check_protocol("SMB", "ftp:0,smb:0"));
		assertEquals(5, Common.check_protocol("https", "HTTPS:5"));
		assertEquals(-1, Common.check_protocol("HTTPS", "ftp:0,smb:0"));
	}

	@Test
	void registrationGrantsNoLevel() {
		Common c = new Common();
		c.register("name", "a@b.c", "ANY-CODE");
		assertEquals("0", c.getRegistrationAccess("E", "ANY-CODE"));
	}

	@Test
	void updateObjectLogMergesAndRemoves() {
		Properties live = new Properties();
		live.put("a", "1");
		live.put("gone", "x");
		Vector list = new Vector();
		list.addElement("p");
		list.addElement("q");
		live.put("list", list);
		Properties posted = new Properties();
		posted.put("a", "2");
		Vector list2 = new Vector();
		list2.addElement("p");
		posted.put("list", list2);
		StringBuffer log = new StringBuffer();
		Common.updateObjectLog(posted, live, log, true, null);
		assertEquals("2", live.getProperty("a"));
		assertFalse(live.containsKey("gone"));
		assertSame(list, live.get("list"));
		assertEquals(1, list.size());
		assertTrue(log.toString().contains("a=2"));
		// a list cannot be merged into settings
		assertThrows(IllegalArgumentException.class, () -> Common.updateObjectLog(new Vector(), new Properties(), null, true, null));
	}

	@Test
	void storedPasswordForms() {
		Common c = new Common();
		String des = c.encode_pass("pass word", "DES");
		assertNotEquals("pass word", des);
		assertEquals("pass word", c.decode_pass(des));
		// the NT hash of "password"
		assertEquals("MD4:iEb36u6PsRetBr3YMLdYbA==", c.encode_pass("password", "MD4", ""));
		// one-way forms and plain text come back as they are
		assertEquals("MD4:AAAA", c.decode_pass("MD4:AAAA"));
		assertTrue(DesEncrypter.isHashed(c.decode_pass("MD4:AAAA")));
		assertEquals("plain!", c.decode_pass("plain!"));
	}
}
