package com.branevik.client;

/* Base64 text: standard with or without padding, line breaks ignored, and base64url (JWT parts). */
public class Base64 {

	public static byte[] decode(String s) {
		s = s.trim();
		if (s.indexOf('-') >= 0 || s.indexOf('_') >= 0)
			return java.util.Base64.getUrlDecoder().decode(s.replaceAll("\\s", ""));
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] b) {
		return decode(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
