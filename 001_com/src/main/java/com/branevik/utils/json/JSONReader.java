/*
 * Parses one JSON text by recursive descent into JSONObject, JSONArray, String, Long, BigInteger,
 * Double, Boolean or null, with every parse method advancing the single cursor pos. parseValue
 * dispatches on the next character, and the container parsers call it back for each element,
 * raising depth through enter and lowering it before they return. The strict flag decides, at each
 * point where the modes differ, whether odd input is rejected or tolerated. Each error carries the
 * cursor position at the moment of failure.
 */
package com.branevik.utils.json;

import java.math.BigInteger;

/**
 * Recursive-descent JSON parser with a lenient and a strict mode.
 */
final class JSONReader {
	/** maximum array/object nesting depth accepted by either mode */
	static final int MAX_DEPTH = 512;

	private final String s;
	private final boolean strict;
	private int pos = 0;
	/**
	 * Counts the containers currently open; capping it at MAX_DEPTH makes deep nesting fail as a
	 * parse error instead of overflowing the stack.
	 */
	private int depth = 0;

	JSONReader(String s, boolean strict) {
		this.s = s;
		this.strict = strict;
	}

	Object parseDocument() throws JSONParseException {
		// lenient mode skips a leading byte order mark
		if (!strict && s.length() > 0 && s.charAt(0) == '\uFEFF') {
			pos++;
		}
		skipWhitespace();
		Object value = parseValue();
		skipWhitespace();
		// Trailing content is rejected in both modes, e.g. "1 2" fails at the 2.
		if (pos < s.length()) {
			throw error("unexpected text after the JSON value");
		}
		return value;
	}

	private Object parseValue() throws JSONParseException {
		if (pos >= s.length()) {
			throw error("unexpected end of input");
		}
		char c = s.charAt(pos);
		switch (c) {
			case '{':
				return parseObject();
			case '[':
				return parseArray();
			case '"':
				return parseString();
			case 't':
				return literal("true", Boolean.TRUE);
			case 'f':
				return literal("false", Boolean.FALSE);
			case 'n':
				return literal("null", null);
			default:
				if (c == '-' || (c >= '0' && c <= '9')) {
					return parseNumber();
				}
				throw error("unexpected character '" + c + "'");
		}
	}

	private JSONObject parseObject() throws JSONParseException {
		enter();
		pos++; // '{'
		JSONObject obj = new JSONObject();
		boolean first = true;
		while (true) {
			skipWhitespace();
			if (strict) {
				// Strict mode closes at once only when the object is empty; after a member, a
				// comma must come before the next key, so {"a":1,} reaches the key check and
				// fails.
				if (peek() == '}' && first) {
					pos++;
					depth--;
					return obj;
				}
				if (!first) {
					if (peek() == '}') {
						pos++;
						depth--;
						return obj;
					}
					expect(',');
					skipWhitespace();
				}
			} else {
				// In lenient mode commas are optional: {,"a":1,,"b":2,} and {"a":1 "b":2} both
				// give two members.
				while (peek() == ',') {
					pos++; // leading/duplicate commas tolerated in lenient mode
					skipWhitespace();
				}
				if (peek() == '}') {
					pos++;
					depth--;
					return obj;
				}
			}
			if (peek() != '"') {
				throw error("expected a string key");
			}
			String key = parseString();
			skipWhitespace();
			if (strict) {
				expect(':');
			} else {
				// Zero or more colons are accepted, so {"a" 1} and {"a"::1} both parse in lenient
				// mode.
				while (peek() == ':') {
					pos++;
					skipWhitespace();
				}
			}
			skipWhitespace();
			if (!strict && (peek() == ',' || peek() == '}')) {
				throw error("missing value for key \"" + key + "\"");
			}
			// A repeated key overwrites the earlier value, so the last one wins.
			obj.put(key, parseValue());
			first = false;
		}
	}

	private JSONArray parseArray() throws JSONParseException {
		enter();
		pos++; // '['
		JSONArray arr = new JSONArray();
		boolean first = true;
		while (true) {
			skipWhitespace();
			if (strict) {
				if (peek() == ']' && first) {
					pos++;
					depth--;
					return arr;
				}
				if (!first) {
					if (peek() == ']') {
						pos++;
						depth--;
						return arr;
					}
					expect(',');
					skipWhitespace();
				}
			} else {
				// Same comma rules as objects: lenient [1,,2,] and [1 2] both give [1, 2].
				while (peek() == ',') {
					pos++;
					skipWhitespace();
				}
				if (peek() == ']') {
					pos++;
					depth--;
					return arr;
				}
			}
			arr.add(parseValue());
			first = false;
		}
	}

	private String parseString() throws JSONParseException {
		int start = pos;
		pos++; // opening quote
		// The builder is created only at the first backslash; a string without escapes comes back
		// as one substring of the input.
		StringBuilder sb = null;
		int runStart = pos;
		while (true) {
			if (pos >= s.length()) {
				throw new JSONParseException("unterminated string", start);
			}
			char c = s.charAt(pos);
			if (c == '"') {
				String result = (sb == null) ? s.substring(runStart, pos) : sb.append(s, runStart, pos).toString();
				pos++;
				return result;
			}
			if (c == '\\') {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(s, runStart, pos);
				pos++;
				if (pos >= s.length()) {
					throw new JSONParseException("unterminated string", start);
				}
				char e = s.charAt(pos);
				switch (e) {
					case '"':
					case '\\':
					case '/':
						sb.append(e);
						pos++;
						break;
					case 'b':
						sb.append('\b');
						pos++;
						break;
					case 'f':
						sb.append('\f');
						pos++;
						break;
					case 'n':
						sb.append('\n');
						pos++;
						break;
					case 'r':
						sb.append('\r');
						pos++;
						break;
					case 't':
						sb.append('\t');
						pos++;
						break;
					case 'u':
						int code = hex4(pos + 1);
						if (code >= 0) {
							// Each escape yields one UTF-16 unit, so a surrogate pair arrives as
							// two consecutive escapes.
							sb.append((char) code);
							pos += 5;
						} else if (strict) {
							throw error("bad \\u escape");
						} else {
							sb.append('\\');
						}
						break;
					default:
						if (strict) {
							throw error("bad escape \\" + e);
						}
						sb.append('\\');
						break;
				}
				// Starts the next literal run just after the escape, or on the kept escape letter
				// in the lenient cases.
				runStart = pos;
				continue;
			}
			if (c < 0x20) {
				if (strict) {
					throw error("control character in string");
				}
				pos++; // lenient: literal control characters pass through
				continue;
			}
			pos++;
		}
	}

	private int hex4(int at) {
		if (at + 4 > s.length()) {
			return -1;
		}
		int v = 0;
		for (int x = at; x < at + 4; x++) {
			int d = Character.digit(s.charAt(x), 16);
			// Character.digit also accepts non-ASCII digits and letters, all of which lie above
			// 'f', so this limits the digits to ASCII hex.
			if (d < 0 || s.charAt(x) > 'f') {
				return -1;
			}
			v = (v << 4) | d;
		}
		return v;
	}

	private Object parseNumber() throws JSONParseException {
		int start = pos;
		if (peek() == '-') {
			pos++;
		}
		int intStart = pos;
		while (pos < s.length() && isDigit(s.charAt(pos))) {
			pos++;
		}
		if (pos == intStart) {
			throw error("expected a digit");
		}
		// Lenient mode keeps leading zeros, so 007 parses as 7; a lone 0 is allowed in both modes.
		if (strict && (pos - intStart) > 1 && s.charAt(intStart) == '0') {
			throw error("leading zero");
		}
		boolean decimal = false;
		if (peek() == '.') {
			decimal = true;
			pos++;
			int fracStart = pos;
			while (pos < s.length() && isDigit(s.charAt(pos))) {
				pos++;
			}
			if (pos == fracStart) {
				throw error("expected a digit after the decimal point");
			}
		}
		if (peek() == 'e' || peek() == 'E') {
			// An exponent alone makes the value a Double, e.g. 1e3 gives 1000.0.
			decimal = true;
			pos++;
			if (peek() == '+' || peek() == '-') {
				pos++;
			}
			int expStart = pos;
			while (pos < s.length() && isDigit(s.charAt(pos))) {
				pos++;
			}
			if (pos == expStart) {
				throw error("expected a digit in the exponent");
			}
		}
		String text = s.substring(start, pos);
		if (decimal) {
			return Double.valueOf(text);
		}
		// integral: avoid Long.parseLong overflow exceptions on long digit strings
		if ((pos - intStart) <= 18) {
			return Long.valueOf(text); // <= 18 digits always fits in a long
		}
		BigInteger big = new BigInteger(text);
		// bitLength ignores the sign, so -9223372036854775808 (63 bits) becomes a Long while
		// 9223372036854775808 (64 bits) stays a BigInteger.
		return (big.bitLength() < 64) ? (Object)big.longValue() : big;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private Object literal(String word, Object value) throws JSONParseException {
		// parseValue checked only the first letter, so a truncated "tru" fails here with the
		// cursor still on the t.
		if (!s.startsWith(word, pos)) {
			throw error("unexpected character '" + s.charAt(pos) + "'");
		}
		pos += word.length();
		return value;
	}

	private void enter() throws JSONParseException {
		// Depth 512 is accepted; opening a 513th nested container throws.
		if (++depth > MAX_DEPTH) {
			throw error("nesting deeper than " + MAX_DEPTH);
		}
	}

	private void skipWhitespace() {
		while (pos < s.length()) {
			char c = s.charAt(pos);
			// Only the four JSON whitespace characters are skipped; a form feed, for example,
			// later fails as an unexpected character.
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
				pos++;
			} else {
				break;
			}
		}
	}

	private char peek() {
		// Returns 0 at end of input; 0 matches none of the structural characters, so checks there
		// fail instead of throwing an index exception.
		return (pos < s.length()) ? s.charAt(pos) : 0;
	}

	private void expect(char c) throws JSONParseException {
		if (peek() != c) {
			throw error(pos >= s.length() ? "unexpected end of input" : "expected '" + c + "'");
		}
		pos++;
	}

	private JSONParseException error(String message) {
		return new JSONParseException(message, pos);
	}
}
