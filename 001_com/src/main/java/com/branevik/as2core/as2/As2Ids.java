package com.branevik.as2core.as2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * AS2 name handling: an atom or a quoted string, 1..128 printable ASCII
 * characters after de-quoting. Lenient parsing additionally accepts
 * double-double-quoted names.
 */
public final class As2Ids {
	public static final int MAX_LENGTH = 128;

	private As2Ids() {
	}

	/**
	 * Parses and validates an AS2-From/AS2-To value, returning the bare name.
	 *
	 * @throws As2Exception MALFORMED when the value does not parse into a valid name
	 */
	public static String parse(String headerValue) throws As2Exception {
		return parse(headerValue, false);
	}

	/**
	 * Like {@link #parse(String)}, but additionally accepts double-double-quoted
	 * names, any printable ASCII outside quotes and unknown escapes inside quotes.
	 */
	public static String parseLenient(String headerValue) throws As2Exception {
		return parse(headerValue, true);
	}

	private static String parse(String headerValue, boolean lenient) throws As2Exception {
		if (headerValue == null) {
			throw malformed("is missing");
		}
		String v = HeaderText.trimWsp(headerValue);
		if (v.isEmpty()) {
			throw malformed("is empty");
		}
		if (lenient && v.length() >= 5 && v.startsWith("\"\"") && v.endsWith("\"\"")) {
			v = v.substring(1, v.length() - 1);
		}
		if (v.charAt(0) == '"') {
			return parseQuoted(v, lenient);
		}
		if (v.length() > MAX_LENGTH) {
			throw malformed("is longer than " + MAX_LENGTH + " characters");
		}
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (!isAtomText(c) && !(lenient && isPrintable(c))) {
				throw malformed(c == ' ' || c == '"' || c == '\\'
						? "has a space, quote or backslash outside quotes at offset " + i
						: "has an illegal character at offset " + i);
			}
		}
		return v;
	}

	private static String parseQuoted(String v, boolean lenient) throws As2Exception {
		StringBuilder sb = new StringBuilder(Math.min(v.length(), MAX_LENGTH + 1));
		int i = 1;
		boolean closed = false;
		while (i < v.length()) {
			char c = v.charAt(i);
			if (c == '"') {
				closed = true;
				i++;
				break;
			}
			if (c == '\\') {
				if (i + 1 >= v.length()) {
					throw malformed("ends inside an escape");
				}
				char n = v.charAt(i + 1);
				if (n == '"' || n == '\\' || (lenient && isPrintable(n))) {
					// Only \" and \\ are escapes; lenient mode keeps the
					// backslash before any other printable character.
					if (n == '"' || n == '\\') {
						sb.append(n);
					} else {
						sb.append('\\').append(n);
					}
					i += 2;
					if (sb.length() > MAX_LENGTH) {
						throw malformed("is longer than " + MAX_LENGTH + " characters");
					}
					continue;
				}
				throw malformed("has an invalid escape at offset " + i);
			}
			if (!isPrintable(c)) {
				throw malformed("has an illegal character at offset " + i);
			}
			sb.append(c);
			i++;
			if (sb.length() > MAX_LENGTH) {
				throw malformed("is longer than " + MAX_LENGTH + " characters");
			}
		}
		if (!closed) {
			throw malformed("has no closing quote");
		}
		if (i != v.length()) {
			throw malformed("has text after the closing quote");
		}
		if (sb.length() == 0) {
			throw malformed("is empty");
		}
		return sb.toString();
	}

	/** Renders a name as a valid AS2 name, quoting only when the atom rules require it. */
	public static String format(String id) {
		if (!isValid(id)) {
			throw new IllegalArgumentException("not a valid AS2 name (1..128 printable US-ASCII characters)");
		}
		boolean atomic = true;
		for (int i = 0; i < id.length() && atomic; i++) {
			atomic = isAtomText(id.charAt(i));
		}
		if (atomic) {
			return id;
		}
		StringBuilder sb = new StringBuilder(id.length() + 8).append('"');
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	public static boolean isValid(String id) {
		if (id == null || id.isEmpty() || id.length() > MAX_LENGTH) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			if (!isPrintable(id.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isAtomText(char c) {
		return c == '!' || (c >= '#' && c <= '[') || (c >= ']' && c <= '~');
	}

	private static boolean isPrintable(char c) {
		return c >= 0x20 && c <= 0x7e;
	}

	private static As2Exception malformed(String what) {
		return new As2Exception(Failure.MALFORMED, "AS2 name " + what);
	}
}
