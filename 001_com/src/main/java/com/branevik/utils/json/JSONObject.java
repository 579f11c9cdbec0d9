/*
 * A raw LinkedHashMap, so keys are written in insertion order, whose toString is its JSON text
 * from JSONWriter.writeMap. The static helpers render any Map, a single key/value pair, or an
 * escaped string.
 */
package com.branevik.utils.json;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends LinkedHashMap implements JSONAware {
	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	public JSONObject(Map map) {
		super(map);
	}

	@Override
	public String toJSONString() {
		StringBuilder sb = new StringBuilder();
		JSONWriter.writeMap(this, sb, 0);
		return sb.toString();
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	public void writeJSONString(Writer out) throws IOException {
		out.write(toJSONString());
	}

	public static String toJSONString(Map map) {
		StringBuilder sb = new StringBuilder();
		JSONWriter.writeMap(map, sb, 0);
		return sb.toString();
	}

	public static void writeJSONString(Map map, Writer out) throws IOException {
		out.write(toJSONString(map));
	}

	public static String toString(String key, Object value) {
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns a null key into the text null, which is then quoted like any other
		// key.
		JSONWriter.quote(String.valueOf(key), sb);
		sb.append(':');
		JSONWriter.write(value, sb, 0);
		return sb.toString();
	}

	public static String escape(String s) {
		return JSONValue.escape(s);
	}
}
