package com.branevik.utils.cms;

import com.branevik.utils.fips.Fips;

/** FIPS checks for CMS. */
final class CmsFips {
	
	private CmsFips() {}
	
	/** AES, the only symmetric cipher allowed for CMS content. */
	static boolean aes(String oid) {
		return "2.16.840.1.101.3.4.1.2".equals(oid) || "2.16.840.1.101.3.4.1.22".equals(oid) || "2.16.840.1.101.3.4.1.42".equals(oid);
	}
	
	static String name(String oid) {
		if ("2.16.840.1.101.3.4.1.2".equals(oid)) return "AES-128-CBC";
		if ("2.16.840.1.101.3.4.1.22".equals(oid)) return "AES-192-CBC";
		if ("2.16.840.1.101.3.4.1.42".equals(oid)) return "AES-256-CBC";
		if ("1.2.840.113549.3.7".equals(oid)) return "3DES-CBC";
		if ("1.3.14.3.2.7".equals(oid)) return "DES-CBC";
		if ("1.2.840.113549.3.2".equals(oid)) return "RC2-CBC";
		if ("1.2.840.113549.3.4".equals(oid)) return "RC4";
		return oid;
	}
	
	/** Under FIPS, refuses any content cipher that does not carry an AES OID. */
	static void contentCipher(String oid, String about) {
		if (!Fips.on() || aes(oid)) return;
		Fips.refuse("cms.encrypt", name(oid) + (about == null || about.equals("") ? "" : ", " + about));
	}
	
	/** Under FIPS, reports and checks a CMS file wrapped with RSA PKCS#1 v1.5. */
	static void rsa15In(String about) {
		if (!Fips.on()) return;
		Fips.inForce("cms.keytransport.in", "a CMS file wrapped with RSA PKCS#1 v1.5 was " + (Fips.allowed("cms.keytransport.in") ? "read" : "refused") + (about == null ? "" : " (" + about + ")"));
		Fips.refuse("cms.keytransport.in", about);
	}
}
