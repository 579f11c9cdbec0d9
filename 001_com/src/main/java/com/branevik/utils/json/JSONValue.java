package com.branevik.utils.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public final class JSONValue {
	private JSONValue() {
	}

	/**
	 * Lenient parse: returns <code>null</code> for malformed or empty input
	 * instead of throwing.
	 *
	 * @param s JSON text
	 * @return JSONObject, JSONArray, String, Number, Boolean, or null
	 */
	public static Object parse(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new JSONReader(s, false).parseDocument();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lenient parse from a Reader. Returns <code>null</code> for malformed or empty
	 * input, and when reading fails.
	 *
	 * @param in reader over the JSON text
	 * @return JSONObject, JSONArray, String, Number, Boolean, or null
	 */
	public static Object parse(Reader in) {
		try {
			return parse(readAll(in));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Lenient parse that throws on malformed input.
	 */
	public static Object parseWithException(String s) throws JSONParseException {
		if (s == null) {
			throw new JSONParseException("null input", 0);
		}
		return new JSONReader(s, false).parseDocument();
	}

	public static Object parseWithException(Reader in) throws IOException, JSONParseException {
		return parseWithException(readAll(in));
	}

	/**
	 * Strict parse: no control characters in strings, only the documented escapes,
	 * no leading zeros, no trailing text, no duplicate or missing separators, and
	 * no special handling of a leading BOM. Throws {@link JSONParseException}.
	 */
	public static Object parseStrict(String s) throws JSONParseException {
		if (s == null) {
			throw new JSONParseException("null input", 0);
		}
		return new JSONReader(s, true).parseDocument();
	}

	public static String toJSONString(Object value) {
		return JSONWriter.toJSONString(value);
	}

	public static void writeJSONString(Object value, Writer out) throws IOException {
		out.write(JSONWriter.toJSONString(value));
	}

	public static String escape(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		JSONWriter.escape(s, sb);
		return sb.toString();
	}

	private static String readAll(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = in.read(buf)) >= 0) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}
}
