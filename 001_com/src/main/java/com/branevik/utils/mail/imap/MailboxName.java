package com.branevik.utils.mail.imap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * IMAP mailbox names are Modified UTF-7 on the wire: printable ASCII is
 * passed through, except that {@code &} becomes {@code &-}, and any run of
 * other characters is encoded in UTF-16BE and base64 (with "," in place of
 * "/") inside a single {@code &...-} pair.
 */
final class MailboxName {

	private MailboxName() {}

	/** Encode a display mailbox name to its wire form. */
	static String encode(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 8);
		int x = 0;
		int len = name.length();
		while (x < len) {
			char c = name.charAt(x);
			if (c >= 0x20 && c <= 0x7e) {
				sb.append(c);
				if (c == '&') {
					sb.append('-');
				}
				x++;
				continue;
			}
			int start = x;
			while (x < len) {
				char k = name.charAt(x);
				if (k >= 0x20 && k <= 0x7e) {
					break;
				}
				x++;
			}
			byte[] utf16 = name.substring(start, x).getBytes(StandardCharsets.UTF_16BE);
			String b64 = Base64.getEncoder().withoutPadding().encodeToString(utf16).replace('/', ',');
			sb.append('&').append(b64).append('-');
		}
		return sb.toString();
	}

	/** Decode a wire mailbox name back to its display form. */
	static String decode(String name) {
		if (name.indexOf('&') < 0) {
			return name;
		}
		StringBuilder sb = new StringBuilder(name.length());
		int x = 0;
		int len = name.length();
		while (x < len) {
			char c = name.charAt(x);
			if (c != '&') {
				sb.append(c);
				x++;
				continue;
			}
			int end = name.indexOf('-', x + 1);
			if (end < 0) {
				sb.append(name.substring(x));
				break;
			}
			if (end == x + 1) {
				sb.append('&');
			} else {
				try {
					byte[] utf16 = Base64.getDecoder().decode(name.substring(x + 1, end).replace(',', '/'));
					sb.append(new String(utf16, StandardCharsets.UTF_16BE));
				} catch (IllegalArgumentException e) {
					sb.append(name, x, end + 1); // leave a malformed sequence as-is
				}
			}
			x = end + 1;
		}
		return sb.toString();
	}
}
