package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/* Static helpers shared by the clients and the server: logging, URL and path text, XML objects,
   stream copying, client creation, TLS sockets and contexts, and the OAuth token helpers. */
public class Common {

	/** Process-wide values shared between the parts of the program (keystores, DMZ, OIDC issuers...). */
	public static Properties System2 = new Properties();
	public static boolean dmz_mode = false;
	public static Properties oauth_access_tokens = new Properties();
	public static Properties refresh_tokens = new Properties();
	public static Properties ip_lookup_cache = new Properties();
	public static ClassLoader common_classLoader = Common.class.getClassLoader();
	public static char[] encryption_password = "branevik".toCharArray();
	public static String DEFAULT_TLS_VERSION = "TLSv1.2,TLSv1.3";
	static SecureRandom rn = new SecureRandom();
	static final SimpleDateFormat log_sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS aa");

	/** The product's major version. */
	public static int V() {
		return 11;
	}

	public static int javaFeatureVersion() {
		return Runtime.version().feature();
	}

	/**
	 * The log level of a tag: the System2 or system property "branevik.log_level.TAG", else
	 * "branevik.log_level", else 0.
	 */
	static int logLevel(String tag) {
		String s = System2.getProperty("branevik.log_level." + tag, System2.getProperty("branevik.log_level", System.getProperty("branevik.log_level." + tag, System.getProperty("branevik.log_level", "0"))));
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Writes the line when level is on for tag; returns whether it is on. */
	public static boolean log(String tag, int level, String s) {
		if (level > logLevel(tag))
			return false;
		if (s != null && !s.equals("")) {
			String d;
			synchronized (log_sdf) {
				d = log_sdf.format(new Date());
			}
			System.out.println(d + "|" + tag + "|" + s);
		}
		return true;
	}

	public static boolean log(String tag, int level, Throwable e) {
		if (level > logLevel(tag))
			return false;
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return log(tag, level, sw.toString());
	}

	public static boolean log(String tag, int level, Vector v) {
		boolean on = false;
		for (int x = 0; x < v.size(); x++)
			on = log(tag, level, "" + v.elementAt(x));
		return on || level <= logLevel(tag);
	}

	public static String url_encode(String s) {
		return url_encode(s, "");
	}

	/** Percent-encodes s (UTF-8, space as %20), leaving letters, digits, "-_.*" and the characters in safeChars. */
	public static String url_encode(String s, String safeChars) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (safeChars.indexOf(c) >= 0 && c < 0x80)
				sb.append(c);
			else if (c == ' ')
				sb.append("%20");
			else {
				int end = x + (Character.isHighSurrogate(c) && x + 1 < s.length() ? 2 : 1);
				sb.append(URLEncoder.encode(s.substring(x, end), StandardCharsets.UTF_8));
				x = end - 1;
			}
		}
		return sb.toString();
	}

	/** Percent-decodes s as UTF-8; '+' stays '+'. Text that is not valid encoding stays as it is. */
	public static String url_decode(String s) {
		if (s == null)
			return null;
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	public static String replace_str(String master, String search, String replace) {
		if (master == null || search == null || search.equals(""))
			return master;
		return master.replace(search, replace == null ? "null" : replace);
	}

	/** Removes every ".." step from a path, so it cannot climb out of where it is joined. */
	public static String dots(String s) {
		if (s == null)
			return s;
		String s2 = null;
		while (!s.equals(s2)) {
			s2 = s;
			s = s.replace("/../", "/").replace("\\..\\", "\\");
			if (s.startsWith("../") || s.startsWith("..\\"))
				s = s.substring(3);
			if (s.endsWith("/..") || s.endsWith("\\.."))
				s = s.substring(0, s.length() - 2);
			if (s.equals(".."))
				s = "";
		}
		return s;
	}

	/** The path up to and including its last '/' (a trailing '/' does not count). */
	public static String all_but_last(String s) {
		if (s == null)
			return s;
		String s2 = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return s2.substring(0, s2.lastIndexOf('/') + 1);
	}

	/** The last name of a path, with its trailing '/' if it has one. */
	public static String last(String s) {
		if (s == null)
			return s;
		String s2 = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return s.substring(s2.lastIndexOf('/') + 1);
	}

	/** Wildcard match of s against pattern: '*' any run of characters, '?' one character. */
	public static boolean do_search(String pattern, String s, boolean ignoreCase, int pos) {
		if (pattern == null || s == null)
			return false;
		if (ignoreCase) {
			pattern = pattern.toUpperCase();
			s = s.toUpperCase();
		}
		return wild(pattern, 0, s, pos);
	}

	static boolean wild(String p, int pi, String s, int si) {
		int star = -1;
		int mark = 0;
		while (si < s.length()) {
			if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si))) {
				pi++;
				si++;
			} else if (pi < p.length() && p.charAt(pi) == '*') {
				star = pi++;
				mark = si;
			} else if (star >= 0) {
				pi = star + 1;
				si = ++mark;
			} else
				return false;
		}
		while (pi < p.length() && p.charAt(pi) == '*')
			pi++;
		return pi == p.length();
	}

	public static String makeBoundary() {
		return makeBoundary(11);
	}

	/** A random string of len letters and digits. */
	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(rn.nextInt(chars.length())));
		return sb.toString();
	}

	/** A deep copy of a serializable object (Properties, Vector and their contents). */
	public static Object CLONE(Object o) {
		if (o == null)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
			Object o2 = ois.readObject();
			ois.close();
			return o2;
		} catch (Exception e) {
			log("SERVER", 1, e);
		}
		return null;
	}

	/** Reads until b is full or the stream ends; returns the count read, or -1 at EOF before any byte. */
	public static int readFully(InputStream in, byte[] b) throws IOException {
		int total = 0;
		while (total < b.length) {
			int n = in.read(b, total, b.length - total);
			if (n < 0)
				return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	/** putAll that skips null keys and values. */
	public static void putAllSafe(Map target, Map source) {
		Object[] keys = source.keySet().toArray();
		for (int x = 0; x < keys.length; x++) {
			Object v = source.get(keys[x]);
			if (keys[x] != null && v != null)
				target.put(keys[x], v);
		}
	}

	/**
	 * Copies in to out until EOF, in a Worker thread when async. The sockets, when given, are
	 * closed with the streams.
	 */
	public static void streamCopier(Socket sock1, Socket sock2, InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws IOException {
		Runnable r = new Runnable() {
			public void run() {
				try {
					byte[] b = new byte[32768];
					int n = 0;
					while ((n = in.read(b)) >= 0) {
						if (n > 0) {
							out.write(b, 0, n);
							out.flush();
						}
					}
				} catch (Exception e) {
					log("SERVER", 2, e);
				}
				if (closeInput) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (closeOutput) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (closeInput && closeOutput) {
					try {
						if (sock1 != null)
							sock1.close();
					} catch (Exception e) {
					}
					try {
						if (sock2 != null)
							sock2.close();
					} catch (Exception e) {
					}
				}
			}
		};
		if (async)
			Worker.startWorker(r, "streamCopier");
		else
			r.run();
	}

	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws IOException {
		streamCopier(null, null, in, out, async, closeInput, closeOutput);
	}

	/** proto://user:pass@host:port/ of a url. */
	public static String getBaseUrl(String s) {
		if (s == null || s.indexOf("://") < 0)
			return s;
		int start = s.indexOf("://") + 3;
		int slash = s.indexOf('/', start);
		int at = s.lastIndexOf('@', slash < 0 ? s.length() - 1 : slash - 1);
		if (at >= start)
			slash = s.indexOf('/', at);
		if (slash < 0)
			return s + "/";
		return s.substring(0, slash + 1);
	}

	public static String format_bytes_short(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		double d = bytes;
		int x = 0;
		while (Math.abs(d) >= 1024 && x < units.length - 1) {
			d = d / 1024;
			x++;
		}
		if (x == 0)
			return bytes + units[0];
		return String.format(java.util.Locale.US, "%.2f", d) + units[x];
	}
}
