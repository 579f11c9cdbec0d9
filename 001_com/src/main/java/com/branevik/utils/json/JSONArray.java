/*
 * A raw ArrayList whose toString is its JSON text, built by JSONWriter.writeIterator. The static
 * helpers do the same for any Collection and write a null collection as the literal null.
 */
package com.branevik.utils.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

public class JSONArray extends ArrayList implements JSONAware {
	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	public JSONArray(Collection c) {
		super(c);
	}

	@Override
	public String toJSONString() {
		StringBuilder sb = new StringBuilder();
		JSONWriter.writeIterator(iterator(), sb, 0);
		return sb.toString();
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * The whole text is built in memory and then passed to out in a single write.
	 */
	public void writeJSONString(Writer out) throws IOException {
		out.write(toJSONString());
	}

	public static String toJSONString(Collection c) {
		if (c == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		JSONWriter.writeIterator(c.iterator(), sb, 0);
		return sb.toString();
	}

	public static void writeJSONString(Collection c, Writer out) throws IOException {
		out.write(toJSONString(c));
	}
}
