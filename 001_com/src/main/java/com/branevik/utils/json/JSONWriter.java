package com.branevik.utils.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Compact JSON output for maps, collections, arrays, strings, numbers and booleans.
 */
final class JSONWriter {
	private JSONWriter() {
	}

	static String toJSONString(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb, 0);
		return sb.toString();
	}

	static void write(Object value, StringBuilder sb, int depth) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote((String) value, sb);
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				sb.append("null");
			} else {
				sb.append(value);
			}
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof JSONAware) {
			sb.append(((JSONAware) value).toJSONString());
		} else if (value instanceof Map) {
			writeMap((Map) value, sb, depth);
		} else if (value instanceof Collection) {
			writeIterator(((Collection) value).iterator(), sb, depth);
		} else if (value.getClass().isArray()) {
			enter(depth);
			sb.append('[');
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(Array.get(value, i), sb, depth + 1);
			}
			sb.append(']');
		} else {
			quote(value.toString(), sb);
		}
	}

	static void writeMap(Map map, StringBuilder sb, int depth) {
		if (map == null) {
			sb.append("null");
			return;
		}
		enter(depth);
		sb.append('{');
		boolean first = true;
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (!first) {
				sb.append(',');
			}
			first = false;
			quote(String.valueOf(e.getKey()), sb);
			sb.append(':');
			write(e.getValue(), sb, depth + 1);
		}
		sb.append('}');
	}

	static void writeIterator(Iterator it, StringBuilder sb, int depth) {
		enter(depth);
		sb.append('[');
		boolean first = true;
		while (it.hasNext()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			write(it.next(), sb, depth + 1);
		}
		sb.append(']');
	}

	static void quote(String s, StringBuilder sb) {
		sb.append('"');
		escape(s, sb);
		sb.append('"');
	}

	static void escape(String s, StringBuilder sb) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '/':
				sb.append("\\/");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || (c >= 0x7F && c <= 0x9F) || (c >= 0x2000 && c <= 0x20FF)) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
	}

	private static void enter(int depth) {
		if (depth >= JSONReader.MAX_DEPTH) {
			throw new IllegalArgumentException("nesting deeper than " + JSONReader.MAX_DEPTH);
		}
	}
}
