/*
 * Converts between bytes and RFC 4648 Base32 text at five bits per character. Encoding shifts each
 * byte into an int buffer and emits a character whenever five or more bits are pending. Both
 * decoders run the same loop in reverse and emit a byte for every eight pending bits. The lenient
 * decoder skips unknown characters and stops at the first '='. The strict one rejects a bad
 * length, bad padding, a bad character or non-zero leftover bits.
 */
package com.branevik.utils.codec;

import java.io.ByteArrayOutputStream;

/** RFC 4648 Base32. */
public final class Base32 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
	/**
	 * Maps an ASCII code to its 5-bit value, or to -1. Both cases of each letter are mapped, so a
	 * lookup needs c < 128.
	 */
	private static final byte[] VALUES = new byte[128];
	static {
		for (int x = 0; x < VALUES.length; x++) {
			VALUES[x] = -1;
		}
		for (int x = 0; x < ALPHABET.length; x++) {
			VALUES[ALPHABET[x]] = (byte) x;
			VALUES[Character.toLowerCase(ALPHABET[x])] = (byte) x;
		}
	}

	private Base32() {
	}

	public static String encode(final byte[] data) {
		return encode(data, true);
	}

	public static String encodeNoPadding(final byte[] data) {
		return encode(data, false);
	}

	private static String encode(final byte[] data, final boolean pad) {
		if (data == null) {
			return null;
		}
		// The capacity rounds up to whole 8-character groups, which is the length once padded.
		final StringBuilder sb = new StringBuilder(((data.length + 4) / 5) * 8);
		int buffer = 0;
		int bits = 0;
		for (int x = 0; x < data.length; x++) {
			// Old bits shift out of the top of the int. Only the low pending bits are ever read,
			// so the overflow does not affect the output.
			buffer = (buffer << 8) | (data[x] & 0xff);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				sb.append(ALPHABET[(buffer >>> bits) & 0x1f]);
			}
		}
		// Leftover bits are left-aligned in one last character and zero-filled. For the single
		// byte 0xFF this gives '7' then '4', and padding makes "74======".
		if (bits > 0) {
			sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
		}
		if (pad) {
			while (sb.length() % 8 != 0) {
				sb.append('=');
			}
		}
		return sb.toString();
	}

	public static byte[] decode(final String s) {
		if (s == null) {
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream((s.length() * 5 / 8) + 1);
		int buffer = 0;
		int bits = 0;
		for (int x = 0; x < s.length(); x++) {
			final char c = s.charAt(x);
			if (c == '=') {
				break;
			}
			// Any character outside the alphabet, including whitespace and line breaks, is skipped
			// rather than rejected.
			final int v = (c < 128) ? (VALUES[c]) : (-1);
			if (v < 0) {
				continue;
			}
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >>> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Strict RFC 4648 Base32 decoder. Validates length and padding, rejects
	 * any character that is not in the upper-case alphabet, and requires
	 * the unused trailing bits to be zero.
	 */
	public static byte[] decodeStrict(final String s) {
		if (s == null) {
			throw new IllegalArgumentException("null input");
		}
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '=') {
			end--;
		}
		final int padding = s.length() - end;
		if (padding > 0 && s.length() % 8 != 0) {
			throw new IllegalArgumentException("padded Base32 must be a multiple of 8 characters");
		}
		// Only 2, 4, 5, 7 or 0 characters can end a group, covering 1 to 5 trailing bytes. No byte
		// count leaves a remainder of 1, 3 or 6.
		if (end % 8 == 1 || end % 8 == 3 || end % 8 == 6) {
			throw new IllegalArgumentException("impossible Base32 length");
		}
		// Example: "74======" has end 2 and padding 6, which sum to 8.
		if (padding > 0 && (end % 8) + padding != 8) {
			throw new IllegalArgumentException("wrong amount of Base32 padding");
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream((end * 5 / 8) + 1);
		int buffer = 0;
		int bits = 0;
		for (int x = 0; x < end; x++) {
			final char c = s.charAt(x);
			// Accepts only 'A'-'Z' and '2'-'7'. Lower case fails here even though the table maps
			// it.
			if ((c < 'A' && (c < '2' || c > '7')) || c > 'Z') {
				throw new IllegalArgumentException("invalid Base32 character at " + x);
			}
			final int v = VALUES[c];
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >>> bits) & 0xff);
			}
		}
		// The bits left after the last whole byte must be zero. "74" leaves two zero bits and
		// passes, while "75" leaves a 1 bit and is rejected.
		if ((buffer & ((1 << bits) - 1)) != 0) {
			throw new IllegalArgumentException("non-zero trailing Base32 bits");
		}
		return out.toByteArray();
	}
}
