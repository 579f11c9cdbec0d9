package com.branevik.utils.http;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * A minimal, thread-safe cookie jar keyed per authority (scheme + host + port), storing cookies from
 * <code>Set-Cookie</code> response headers and building the <code>Cookie</code> header for later requests.
 *
 * <ul>
 * <li>cookies are never sent to a different authority -- the authority key (which embeds scheme, host and port)
 * guarantees that;</li>
 * <li><code>Max-Age</code> / <code>Expires</code> are honored (an expired / deleted cookie is evicted);</li>
 * <li>all other attributes are ignored -- the jar is scoped to the authority.</li>
 * </ul>
 *
 * <p>The clock ({@link #setClock}) is injectable for deterministic expiry tests.</p>
 */
public final class AuthorityCookies {
	private static final DateTimeFormatter NETSCAPE = DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);

	private static final class Cookie {
		final String name;
		final String value;
		/** Epoch milliseconds the cookie expires, or -1 for a session cookie (kept for the jar's lifetime). */
		final long expires;

		Cookie(String name, String value, long expires) {
			this.name = name;
			this.value = value;
			this.expires = expires;
		}
	}

	private final Map<String, LinkedHashMap<String, Cookie>> jar = new HashMap<>();
	private LongSupplier clock = System::currentTimeMillis;

	/** Injects the time source (epoch millis) used for expiry; null restores the system clock. */
	public synchronized void setClock(LongSupplier clock) {
		this.clock = (clock == null) ? System::currentTimeMillis : clock;
	}

	/** Builds the jar key for an authority. */
	static String key(String scheme, String host, int port) {
		return (scheme == null ? "" : scheme.toLowerCase(Locale.ROOT)) + "://"
				+ (host == null ? "" : host.toLowerCase(Locale.ROOT)) + ":" + port;
	}

	/**
	 * Parses a single <code>Set-Cookie</code> value and stores it under the given authority, honoring
	 * <code>Max-Age</code> (wins) / <code>Expires</code>. An empty value, a past expiry (or <code>Max-Age<=0</code>)
	 * deletes any cookie with the same name. Other attributes are ignored.
	 */
	public synchronized void store(String scheme, String host, int port, String setCookie) {
		if (setCookie == null)
			return;
		String[] parts = setCookie.split(";");
		String nv = parts[0].trim();
		int eq = nv.indexOf('=');
		if (eq <= 0)
			return; // malformed name=value
		String name = nv.substring(0, eq).trim();
		String value = nv.substring(eq + 1).trim();
		long now = clock.getAsLong();
		long expires = -1;
		boolean maxAge = false;
		for (int x = 1; x < parts.length; x++) {
			String a = parts[x].trim();
			int e = a.indexOf('=');
			String an = (e < 0 ? a : a.substring(0, e)).trim().toLowerCase(Locale.ROOT);
			String av = (e < 0 ? "" : a.substring(e + 1).trim());
			if (an.equals("max-age")) {
				try {
					long seconds = Long.parseLong(av);
					expires = (seconds <= 0) ? 0 : now + seconds * 1000L;
					maxAge = true;
				} catch (NumberFormatException ignore) {
					// keep parsing other attributes
				}
			} else if (an.equals("expires") && !maxAge) {
				long t = parseDate(av);
				if (t >= 0)
					expires = t;
			}
		}
		LinkedHashMap<String, Cookie> m = jar.computeIfAbsent(key(scheme, host, port), k -> new LinkedHashMap<>());
		if (value.isEmpty() || value.equals("\"\"") || (expires >= 0 && expires <= now)) {
			m.remove(name); // deleted / expired
		} else {
			m.put(name, new Cookie(name, value, expires));
		}
	}

	/** Parses an IMF-fixdate or (tolerantly) a Netscape <code>dd-MMM-yyyy HH:mm:ss zzz</code> date; -1 on failure. */
	static long parseDate(String s) {
		try {
			return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (Exception ignore) {
			// fall through to the legacy format
		}
		try {
			return ZonedDateTime.parse(s, NETSCAPE).toInstant().toEpochMilli();
		} catch (Exception ignore) {
			return -1;
		}
	}

	/**
	 * Returns the <code>Cookie</code> request header value for the given authority, or null when no unexpired
	 * cookie applies. Expired cookies are evicted as a side effect.
	 */
	public synchronized String header(String scheme, String host, int port) {
		LinkedHashMap<String, Cookie> m = jar.get(key(scheme, host, port));
		if (m == null)
			return null;
		long now = clock.getAsLong();
		StringBuilder sb = new StringBuilder();
		for (Iterator<Cookie> it = m.values().iterator(); it.hasNext();) {
			Cookie c = it.next();
			if (c.expires >= 0 && c.expires <= now) {
				it.remove();
				continue;
			}
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(c.name).append('=').append(c.value);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** True when a cookie with this name is stored for the authority (expiry is not checked). */
	public synchronized boolean has(String scheme, String host, int port, String name) {
		LinkedHashMap<String, Cookie> m = jar.get(key(scheme, host, port));
		return m != null && m.containsKey(name);
	}

	/** Removes a single cookie. Returns true when something was removed. */
	public synchronized boolean remove(String scheme, String host, int port, String name) {
		LinkedHashMap<String, Cookie> m = jar.get(key(scheme, host, port));
		return m != null && m.remove(name) != null;
	}

	/** Drops every cookie stored for the authority. */
	public synchronized void clear(String scheme, String host, int port) {
		jar.remove(key(scheme, host, port));
	}

	/** Drops every cookie in the jar. */
	public synchronized void clear() {
		jar.clear();
	}
}
