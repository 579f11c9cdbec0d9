/*
 * Holds the fixed QPACK static table as an array built once at class load, and answers lookups by
 * index, by exact name and value, and by name alone. Index lookups are bounds-checked, and the
 * Qpack decoder tests an index with isValidIndex before calling get. Both search methods scan from
 * index 0 upward, so when a name or pair appears more than once the lowest index wins. Comparisons
 * use String.equals and are therefore case-sensitive, which is why the encoder lower-cases names
 * before searching. Nothing changes after initialization.
 */
package net.vellano.qpack;

/**
 * The QPACK static table, RFC 9204 Appendix A: 99 entries, indices 0 through 98. The table is part
 * of the wire protocol and must not be edited.
 */
public final class StaticTable {

	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private StaticTable() {}

	/**
	 * Names in the table are lower case and values are stored exactly as listed, including
	 * upper-case ones like "FALSE", so any match against them must use the same spelling.
	 */
	public record Entry(String name, String value) {}

	/**
	 * A short factory that keeps the table literal compact; each call builds a new Entry.
	 */
	private static Entry e(String name, String value) {
		return new Entry(name, value);
	}

	/** Index i of {@link #get(int)} holds entry {@code i}. */
	private static final Entry[] ENTRIES = {
			e(":authority", ""), e(":path", "/"), e("age", "0"), e("content-disposition", ""),
			e("content-length", "0"), e("cookie", ""), e("date", ""), e("etag", ""),
			e("if-modified-since", ""), e("if-none-match", ""), e("last-modified", ""), e("link", ""),
			e("location", ""), e("referer", ""), e("set-cookie", ""), e(":method", "CONNECT"),
			e(":method", "DELETE"), e(":method", "GET"), e(":method", "HEAD"), e(":method", "OPTIONS"),
			e(":method", "POST"), e(":method", "PUT"), e(":scheme", "http"), e(":scheme", "https"),
			e(":status", "103"), e(":status", "200"), e(":status", "304"), e(":status", "404"),
			e(":status", "503"), e("accept", "*/*"), e("accept", "application/dns-message"),
			e("accept-encoding", "gzip, deflate, br"), e("accept-ranges", "bytes"),
			e("access-control-allow-headers", "cache-control"), e("access-control-allow-headers", "content-type"),
			e("access-control-allow-origin", "*"), e("cache-control", "max-age=0"),
			e("cache-control", "max-age=2592000"), e("cache-control", "max-age=604800"),
			e("cache-control", "no-cache"), e("cache-control", "no-store"),
			e("cache-control", "public, max-age=31536000"), e("content-encoding", "br"),
			e("content-encoding", "gzip"), e("content-type", "application/dns-message"),
			e("content-type", "application/javascript"), e("content-type", "application/json"),
			e("content-type", "application/x-www-form-urlencoded"), e("content-type", "image/gif"),
			e("content-type", "image/jpeg"), e("content-type", "image/png"), e("content-type", "text/css"),
			e("content-type", "text/html; charset=utf-8"), e("content-type", "text/plain"),
			e("content-type", "text/plain;charset=utf-8"), e("range", "bytes=0-"),
			e("strict-transport-security", "max-age=31536000"),
			e("strict-transport-security", "max-age=31536000; includesubdomains"),
			e("strict-transport-security", "max-age=31536000; includesubdomains; preload"),
			e("vary", "accept-encoding"), e("vary", "origin"), e("x-content-type-options", "nosniff"),
			e("x-xss-protection", "1; mode=block"), e(":status", "100"), e(":status", "204"),
			e(":status", "206"), e(":status", "302"), e(":status", "400"), e(":status", "403"),
			e(":status", "421"), e(":status", "425"), e(":status", "500"), e("accept-language", ""),
			e("access-control-allow-credentials", "FALSE"), e("access-control-allow-credentials", "TRUE"),
			e("access-control-allow-headers", "*"), e("access-control-allow-methods", "get"),
			e("access-control-allow-methods", "get, post, options"), e("access-control-allow-methods", "options"),
			e("access-control-expose-headers", "content-length"),
			e("access-control-request-headers", "content-type"), e("access-control-request-method", "get"),
			e("access-control-request-method", "post"), e("alt-svc", "clear"), e("authorization", ""),
			e("content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'"),
			e("early-data", "1"), e("expect-ct", ""), e("forwarded", ""), e("if-range", ""),
			e("origin", ""), e("purpose", "prefetch"), e("server", ""), e("timing-allow-origin", "*"),
			e("upgrade-insecure-requests", "1"), e("user-agent", ""), e("x-forwarded-for", ""),
			e("x-frame-options", "deny"), e("x-frame-options", "sameorigin"),
	};

	/** The number of static table entries: RFC 9204 Appendix A. */
	public static final int SIZE = ENTRIES.length;

	/** The entry at {@code index}, which must be in {@code [0,SIZE)}. */
	public static Entry get(int index) {
		// Checking against SIZE gives a descriptive exception rather than the array's own; for
		// example, index 99 is reported as outside 0..98.
		if (index < 0 || index >= SIZE)
			throw new IndexOutOfBoundsException("static table index " + index + " is outside 0.." + (SIZE - 1));
		return ENTRIES[index];
	}

	/** Whether {@code index} is within the table. */
	public static boolean isValidIndex(int index) {
		// Uses the same bounds as get. Qpack.staticEntry rules out values above Integer.MAX_VALUE
		// before narrowing a long index to int, so the int seen here is the decoded value.
		return index >= 0 && index < SIZE;
	}

	/** The lowest index holding exactly this name and value, or {@code -1}. */
	public static int findExact(String name, String value) {
		// This is a linear scan over all entries. For example, (":method", "GET") stops at index
		// 17, the third :method entry.
		for (int i = 0; i < SIZE; i++)
			if (ENTRIES[i].name().equals(name) && ENTRIES[i].value().equals(value))
				return i;
		// A result of -1 makes the encoder fall back to a name reference or a literal name.
		return -1;
	}

	/** The lowest index whose name is {@code name}, or {@code -1}. */
	public static int findName(String name) {
		// The first match wins: "content-type" returns 44, its first of several entries, whatever
		// value the caller holds.
		for (int i = 0; i < SIZE; i++)
			if (ENTRIES[i].name().equals(name))
				return i;
		// A result of -1 makes the encoder write the name itself as a string literal.
		return -1;
	}
}
