package com.branevik.client;

import java.util.Enumeration;
import java.util.Properties;

/* A location: protocol://user:password@host:port/path. The user-info ends at the last '@' before the
   first '/' after it; the password starts at the first ':' in it. User, password and path are
   percent-decoded ('+' stays '+') and the {xxx} tokens of vrlDecode are replaced, so both "%40" and
   "{at}" give an '@'. A string without "://" is a local path (file://). A string
   {connect_start}url#key=value&key=value{connect_end} carries connection settings (getConfig). */
public class VRL {

	/** The {xxx} substitution tokens, applied in this order. */
	static final String[][] VRL_TOKENS = { { "{star}", "*" }, { "{at}", "@" }, { "{quote}", "\"" }, { "{apos}", "'" }, { "{plus}", "+" }, { "{colon}", ":" }, { "{percent}", "%" }, { "{amp}", "&" }, { "{question}", "?" }, { "{slash}", "/" }, { "{backslash}", "\\" }, { "{hash}", "#" }, { "{pipe}", "|" }, { "{lt}", "<" }, { "{gt}", ">" }, { "{leftbracket}", "[" }, { "{rightbracket}", "]" } };

	String originalUrl = null;
	String url = null;
	String protocol = "";
	String username = "";
	String password = "";
	String host = "";
	int port = -1;
	String path = "/";
	Properties config = new Properties();

	public VRL(String s) {
		originalUrl = s;
		s = s.trim();
		if (s.startsWith("{connect_start}") && s.endsWith("{connect_end}")) {
			s = s.substring("{connect_start}".length(), s.length() - "{connect_end}".length()).trim();
			int hash = s.indexOf('#');
			if (hash >= 0) {
				String[] parts = s.substring(hash + 1).split("&");
				for (int x = 0; x < parts.length; x++) {
					int eq = parts[x].indexOf('=');
					if (eq > 0)
						config.put(vrlDecode(Common.url_decode(parts[x].substring(0, eq))), vrlDecode(Common.url_decode(parts[x].substring(eq + 1))));
				}
				s = s.substring(0, hash);
			}
		}
		url = s;
		int sep = s.indexOf("://");
		if (sep < 0) {
			protocol = "file";
			path = decode(s.replace('\\', '/'));
			port = 0;
			return;
		}
		protocol = s.substring(0, sep);
		String rest = s.substring(sep + 3);
		int slash = rest.indexOf('/');
		int at = rest.lastIndexOf('@', (slash < 0 ? rest.length() : slash) - 1);
		if (at >= 0) {
			String userInfo = rest.substring(0, at);
			int colon = userInfo.indexOf(':');
			username = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
			password = colon < 0 ? "" : decode(userInfo.substring(colon + 1));
			rest = rest.substring(at + 1);
			slash = rest.indexOf('/');
		}
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		path = slash < 0 ? "/" : decode(rest.substring(slash));
		int colon = hostPort.lastIndexOf(':');
		if (hostPort.startsWith("[") && hostPort.indexOf(']') >= 0 && colon < hostPort.indexOf(']'))
			colon = -1;
		if (colon >= 0) {
			try {
				port = Integer.parseInt(hostPort.substring(colon + 1).trim());
				hostPort = hostPort.substring(0, colon);
			} catch (NumberFormatException e) {
				port = -1;
			}
		}
		if (hostPort.startsWith("[") && hostPort.endsWith("]"))
			hostPort = hostPort.substring(1, hostPort.length() - 1);
		host = hostPort;
		if (port < 0)
			port = defaultPort(protocol);
	}

	static int defaultPort(String protocol) {
		String p = protocol.toLowerCase();
		if (p.equals("ftp") || p.equals("ftpes"))
			return 21;
		if (p.equals("ftps"))
			return 990;
		if (p.equals("sftp") || p.equals("ssh") || p.equals("scp"))
			return 22;
		if (p.equals("http") || p.equals("webdav") || p.equals("as2"))
			return 80;
		if (p.equals("https") || p.equals("webdavs") || p.equals("s3") || p.equals("oauth") || p.equals("gdrive") || p.equals("onedrive"))
			return 443;
		if (p.startsWith("smb"))
			return 445;
		if (p.equals("nfs"))
			return 2049;
		if (p.equals("file"))
			return 0;
		return -1;
	}

	/** Percent-decodes unless the text holds "% " or ends with '%', then replaces the {xxx} tokens. */
	static String decode(String s) {
		if (s.indexOf("% ") < 0 && !s.endsWith("%"))
			s = Common.url_decode(s);
		return vrlDecode(s);
	}

	/** Replaces the {xxx} tokens ({at}, {slash}, {colon}...) with the characters they stand for. */
	public static String vrlDecode(String s) {
		if (s == null)
			return s;
		for (int x = 0; x < VRL_TOKENS.length; x++) {
			s = s.replace(VRL_TOKENS[x][0], VRL_TOKENS[x][1]);
			s = s.replace(VRL_TOKENS[x][0].toUpperCase(), VRL_TOKENS[x][1]);
		}
		return s;
	}

	/** Writes the characters that have a {xxx} token as that token. */
	public static String vrlEncode(String s) {
		if (s == null)
			return s;
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			String c = s.substring(x, x + 1);
			String token = null;
			for (int xx = 0; xx < VRL_TOKENS.length && token == null; xx++)
				if (VRL_TOKENS[xx][1].equals(c))
					token = VRL_TOKENS[xx][0];
			sb.append(token == null ? c : token);
		}
		return sb.toString();
	}

	/** A local path or a file: url written as file://path, with '/' separators. */
	public static String fileFix(String s) {
		if (s == null)
			return s;
		s = s.replace('\\', '/');
		if (s.toLowerCase().startsWith("file://"))
			return "file://" + s.substring(7);
		if (s.toLowerCase().startsWith("file:"))
			return "file://" + s.substring(5);
		if (s.indexOf("://") < 0)
			return "file://" + s;
		return s;
	}

	/** The VRL of a url that is only logged: text that does not parse gives a VRL with an empty host. */
	public static VRL forLogMasking(String s) {
		try {
			return new VRL(s == null ? "" : s);
		} catch (Exception e) {
			return new VRL("");
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	/** The last name of the path, without a trailing '/'. */
	public String getName() {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Properties getConfig() {
		return config;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	/** The url with its password masked. */
	public String safe() {
		if (url.indexOf("://") < 0 || password.equals(""))
			return url;
		int sep = url.indexOf("://") + 3;
		String rest = url.substring(sep);
		int slash = rest.indexOf('/');
		int at = rest.lastIndexOf('@', (slash < 0 ? rest.length() : slash) - 1);
		int colon = rest.indexOf(':');
		if (at < 0 || colon < 0 || colon > at)
			return url;
		return url.substring(0, sep) + rest.substring(0, colon + 1) + "********" + rest.substring(at);
	}

	/** A copy of an item with the password in its url masked. */
	public static Properties safe(Properties p) {
		if (p == null)
			return p;
		Properties p2 = new Properties();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			p2.put(key, p.get(key));
		}
		if (p2.get("url") instanceof String)
			p2.put("url", new VRL(p2.getProperty("url")).safe());
		return p2;
	}

	public String toString() {
		return url;
	}
}
