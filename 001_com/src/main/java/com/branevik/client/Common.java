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
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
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

import com.branevik.job.utils.ssl.CertManager;
import com.branevik.xml.XmlStreamHandler;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jdom2.input.SAXBuilder;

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

	/**
	 * Applies the text functions written as open + name + ":" + text + close (with "{" and "}":
	 * {upper:a}, {lower:A}, {trim: a }, {url_encode:a b}, {url_decode:a%20b}, {base64_encode:a},
	 * {base64_decode:YQ==}), innermost first, after variables are filled. Another name stays as it
	 * is, unless strict: then it throws.
	 */
	public static String textFunctions(String s, String open, String close, boolean strict) throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(open) + "([a-z0-9_]+):((?:(?!" + java.util.regex.Pattern.quote(open) + ")(?!" + java.util.regex.Pattern.quote(close) + ").)*)" + java.util.regex.Pattern.quote(close), java.util.regex.Pattern.DOTALL).matcher(s);
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		while (m.find()) {
			String f = m.group(1), t = m.group(2), r = null;
			if (f.equals("upper")) r = t.toUpperCase();
			else if (f.equals("lower")) r = t.toLowerCase();
			else if (f.equals("trim")) r = t.trim();
			else if (f.equals("url_encode")) r = url_encode(t);
			else if (f.equals("url_decode")) r = url_decode(t);
			else if (f.equals("base64_encode")) r = java.util.Base64.getEncoder().encodeToString(t.getBytes("UTF8"));
			else if (f.equals("base64_decode")) r = new String(java.util.Base64.getDecoder().decode(t.trim()), "UTF8");
			else if (strict) throw new Exception("Unknown text function: " + f);
			found |= r != null;
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(r == null ? m.group() : r));
		}
		m.appendTail(sb);
		return found ? textFunctions(sb.toString(), open, close, strict) : sb.toString();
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

	/** Wildcard match of s (from pos; the mail task's file filter passes -1, the start) against pattern: '*' any run of characters, '?' one character. */
	public static boolean do_search(String pattern, String s, boolean ignoreCase, int pos) {
		if (pattern == null || s == null)
			return false;
		if (ignoreCase) {
			pattern = pattern.toUpperCase();
			s = s.toUpperCase();
		}
		return wild(pattern, 0, s, Math.max(pos, 0));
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

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String consumeResponse(InputStream in) throws Exception {
		return URLConnection.consumeResponse(in);
	}

	/**
	 * A TCP socket to the VRL's host and port. use_dmz "", "false", "null" or "no" connects
	 * directly; a url such as http://user:pass@proxyhost:port goes through that HTTP proxy
	 * (CONNECT); a DMZ route is not available in this process.
	 */
	public static Socket getSocket(String protocol, VRL u, String use_dmz, String crushAuth, int timeout) throws IOException {
		if (use_dmz == null || use_dmz.equals("") || use_dmz.equalsIgnoreCase("false") || use_dmz.equalsIgnoreCase("null") || use_dmz.equalsIgnoreCase("no")) {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(u.getHost(), u.getPort()), timeout);
			return sock;
		}
		if (use_dmz.toLowerCase().startsWith("http://")) {
			VRL proxy = new VRL(use_dmz);
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), timeout);
			sock.setSoTimeout(timeout);
			String target = (u.getHost().indexOf(':') >= 0 ? "[" + u.getHost() + "]" : u.getHost()) + ":" + u.getPort();
			String req = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n";
			if (!proxy.getUsername().equals("") && !proxy.getUsername().equals("lookup"))
				req += "Proxy-Authorization: Basic " + Base64.encodeBytes((proxy.getUsername() + ":" + proxy.getPassword()).getBytes("UTF8")) + "\r\n";
			sock.getOutputStream().write((req + "\r\n").getBytes("UTF8"));
			InputStream in = sock.getInputStream();
			String status = URLConnection.readLine(in);
			String line = status;
			while (line != null && !line.equals(""))
				line = URLConnection.readLine(in);
			if (status == null || status.split(" ").length < 2 || !status.split(" ")[1].startsWith("2")) {
				sock.close();
				throw new IOException("Proxy " + proxy.getHost() + ":" + proxy.getPort() + " refused CONNECT " + target + ": " + status);
			}
			sock.setSoTimeout(0);
			return sock;
		}
		throw new IOException("No route through DMZ " + use_dmz + " in this process for " + u.safe());
	}

	/** Sets the enabled protocols of a TLS socket from a comma separated list (such as "TLSv1.2,TLSv1.3"). */
	public static void configureSSLTLSSocket(Socket sock, String versions) {
		if (!(sock instanceof SSLSocket) || versions == null || versions.trim().equals(""))
			return;
		SSLSocket ss = (SSLSocket) sock;
		Vector v = new Vector();
		String[] supported = ss.getSupportedProtocols();
		String[] wanted = versions.split(",");
		for (int x = 0; x < wanted.length; x++)
			for (int xx = 0; xx < supported.length; xx++)
				if (supported[xx].equalsIgnoreCase(wanted[x].trim()))
					v.addElement(supported[xx]);
		if (v.size() > 0)
			ss.setEnabledProtocols((String[]) v.toArray(new String[0]));
	}

	/** Removes from the enabled cipher suites every one whose name contains an entry of the comma separated disabled list. */
	public static void setEnabledCiphers(String disabled, SSLSocket ss, SSLServerSocket sss) {
		if (disabled == null || disabled.trim().equals(""))
			return;
		String[] ciphers = ss != null ? ss.getEnabledCipherSuites() : sss.getEnabledCipherSuites();
		String[] off = disabled.toUpperCase().split(",");
		Vector v = new Vector();
		for (int x = 0; x < ciphers.length; x++) {
			boolean keep = true;
			for (int xx = 0; xx < off.length; xx++)
				if (!off[xx].trim().equals("") && ciphers[x].toUpperCase().indexOf(off[xx].trim()) >= 0)
					keep = false;
			if (keep)
				v.addElement(ciphers[x]);
		}
		if (ss != null)
			ss.setEnabledCipherSuites((String[]) v.toArray(new String[0]));
		if (sss != null)
			sss.setEnabledCipherSuites((String[]) v.toArray(new String[0]));
	}

	/** A connected TLS client socket; acceptAnyCert skips the certificate check (the caller checks the peer). */
	public static SSLSocket getSSLSocket(String host, int port, boolean acceptAnyCert) throws Exception {
		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), 30000);
		return startTLS(sock, host, port, acceptAnyCert);
	}

	/** Runs a TLS client handshake over sock, checking the certificate and name unless acceptAnyCert. */
	static SSLSocket startTLS(Socket sock, String host, int port, boolean acceptAnyCert) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, acceptAnyCert ? new TrustManager[] { new TrustManagerCustom() } : null, new SecureRandom());
		SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(sock, host, port, true);
		if (!acceptAnyCert) {
			SSLParameters sslp = ss.getSSLParameters();
			sslp.setEndpointIdentificationAlgorithm("HTTPS");
			ss.setSSLParameters(sslp);
		}
		configureSSLTLSSocket(ss, System.getProperty("branevik.tls_version_client", DEFAULT_TLS_VERSION));
		ss.setUseClientMode(true);
		ss.startHandshake();
		return ss;
	}

	/** The key (DES) that encryptDecrypt uses: a SHA hash of encryption_password padded with 'Z' to a multiple of 8. */
	static SecretKey encryptionKey() throws Exception {
		String key = getHash(new String(encryption_password), true, "SHA", "", "", false);
		while (key.length() % 8 != 0)
			key += "Z";
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes()));
	}

	/** Encrypts s to Base64 text, or decrypts such text, with the key of encryption_password. */
	public static String encryptDecrypt(String s, boolean encrypt) throws Exception {
		if (s == null || s.equals(""))
			return s;
		Cipher cipher = Cipher.getInstance("DES");
		if (encrypt) {
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
			return Base64.encodeBytes(cipher.doFinal(s.getBytes("UTF8")));
		}
		cipher.init(Cipher.DECRYPT_MODE, encryptionKey());
		return new String(cipher.doFinal(Base64.decode(s)), "UTF8");
	}

	/**
	 * The hash (alg: MD5, SHA, SHA-256...) of salt + s + suffix, as Base64 when base64 else as
	 * hex; upper turns the hex upper case.
	 */
	public static String getHash(String s, boolean base64, String alg, String salt, String suffix, boolean upper) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg);
		byte[] b = md.digest((salt + s + suffix).getBytes("UTF8"));
		if (base64)
			return Base64.encodeBytes(b);
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02x", b[x] & 0xff));
		return upper ? sb.toString().toUpperCase() : sb.toString();
	}

	/** The length of a local file, or of the file a file:// url names. */
	public static long getFileSize(String path) {
		return new File_U(new VRL(path).getPath()).length();
	}

	public static String encodeBase32(byte[] b) {
		return com.branevik.utils.codec.Base32.encode(b);
	}

	/** Registers the Bouncy Castle provider once, when it is on the class path. */
	public static void configureBC() {
		if (Security.getProvider("BC") != null)
			return;
		try {
			Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider", true, common_classLoader).getDeclaredConstructor().newInstance());
		} catch (Exception e) {
			log("SERVER", 1, "Bouncy Castle provider not available:" + e);
		}
	}

	/** The refusal text for a log: secret replaced by stars and cut to max characters. */
	public static String maskedRefusal(String text, String secret, int max) {
		if (text == null)
			return "";
		if (secret != null && !secret.equals(""))
			text = text.replace(secret, "********");
		text = text.trim();
		if (text.length() > max)
			text = text.substring(0, max) + "...";
		return text;
	}

	/** Copies a local file; overwrite false leaves an existing target alone. */
	public static boolean copy(String src, String dest, boolean overwrite) throws Exception {
		File_U f = new File_U(dest);
		if (f.exists() && !overwrite)
			return false;
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		java.nio.file.Files.copy(new File_U(src).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/** Deletes a local folder with everything in it; onlyContents keeps the folder itself. */
	public static void recurseDelete_U(String path, boolean onlyContents) {
		File_U f = new File_U(path);
		if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
			File[] list = f.listFiles();
			for (int x = 0; list != null && x < list.length; x++)
				recurseDelete_U(list[x].getPath(), false);
		}
		if (!onlyContents)
			f.delete();
	}

	/** A new access token for a refresh token from the token endpoint oauth_url; with cache, a still valid one is reused. */
	public static Properties oauth_renew_tokens(String refresh_token, String client_id, String client_secret, String oauth_url, boolean cache) throws Exception {
		Properties config = new Properties();
		config.put("refresh_token", refresh_token);
		config.put("client_id", client_id);
		config.put("client_secret", client_secret);
		config.put("oauth_url", oauth_url);
		config.put("cache", "" + cache);
		return com.branevik.security.auth.SecurityTokenService.oauth_renew_tokens(config);
	}

	/**
	 * An app-only Microsoft access token (client credentials grant) from the tenant's token endpoint
	 * under the system property branevik.ms_login_url (default https://login.microsoftonline.com/).
	 */
	public static Properties ms_client_credential_grant_token(String client_id, String client_secret, String tenant, String scope) throws Exception {
		String login = System.getProperty("branevik.ms_login_url", "https://login.microsoftonline.com/");
		return com.branevik.security.auth.SecurityTokenService.oauth_client_credential_grant_token(login + (login.endsWith("/") ? "" : "/") + tenant + "/oauth2/v2.0/token", client_id, client_secret, tenant, scope);
	}

	/** Client class names by protocol, for the protocols whose client is in this program. */
	static final String[][] client_classes = { { "NFS", "NFSClient" }, { "OAUTH", "OAuthClient" }, { "HTTP", "HTTPClient" }, { "HTTPS", "HTTPClient" }, { "ONEDRIVE", "OneDriveClient" } };

	/**
	 * A new client for the url's protocol, or null when there is none. A url without "://" is a
	 * local path (file://). NFS needs version 12 or the branevik.v12_beta property. The other
	 * clients are looked up by name, so that a protocol whose client is not built is just absent.
	 */
	public static GenericClient getClient(String url, String header, Vector log) {
		String protocol = url.indexOf("://") < 0 ? "FILE" : url.substring(0, url.indexOf("://")).toUpperCase();
		if (protocol.equals("FILE"))
			return new FileClient(url, header, log);
		if (protocol.equals("NFS") && !(V() >= 12 || System.getProperty("branevik.v12_beta", "false").equals("true")))
			return null;
		for (int x = 0; x < client_classes.length; x++) {
			if (!client_classes[x][0].equals(protocol))
				continue;
			try {
				Class c = Class.forName(Common.class.getPackage().getName() + "." + client_classes[x][1], true, Common.class.getClassLoader());
				return (GenericClient) c.getConstructor(new Class[] { String.class, String.class, Vector.class }).newInstance(new Object[] { url, header, log });
			} catch (ClassNotFoundException e) {
				log("SERVER", 1, "No client for " + protocol + " in this build.");
			} catch (Exception e) {
				log("SERVER", 1, e);
			}
		}
		return null;
	}

	/** A client for a task that writes to url; name is the task's name, for its log lines. */
	public static GenericClient getClientReplication(String url, String header, Vector clientLogIn, String name) {
		return getClient(url, header + (name == null || name.equals("") ? "" : ":" + name), clientLogIn);
	}

	/** A JDOM builder that reads no DTD and resolves no outside entity. */
	public static SAXBuilder getSaxBuilder() {
		SAXBuilder sax = new SAXBuilder();
		sax.setExpandEntities(false);
		sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return sax;
	}

	/** An object (Properties, Vector, String...) as XmlStreamHandler XML text. */
	public static String getXMLString(Object obj, String root) throws Exception {
		return XmlStreamHandler.getXMLString(obj, root, true);
	}

	public static void writeXMLObject(String path, Object obj, String root) throws Exception {
		XmlStreamHandler.writeXMLObject(new File_B(path), obj, root);
	}

	public static Object readXMLObject(InputStream in) throws Exception {
		return XmlStreamHandler.readXMLStAX(in);
	}

	/**
	 * A key store: "builtin" (the bundled /assets/builtin), else a local path or url; PKCS12 when
	 * the name says PFX, P12 or PKCS12, else JKS.
	 */
	static KeyStore loadKeyStore(String path, String pass) throws Exception {
		String upper = path.toUpperCase();
		KeyStore ks = KeyStore.getInstance(upper.indexOf("PFX") >= 0 || upper.indexOf("P12") >= 0 || upper.indexOf("PKCS12") >= 0 ? "PKCS12" : "JKS");
		if (path.equals("builtin")) {
			InputStream in = Common.class.getResourceAsStream("/assets/builtin");
			try {
				ks.load(in, "branevik".toCharArray());
			} finally {
				in.close();
			}
		} else
			ks.load(new ByteArrayInputStream(CertManager.loadKeyStoreBytes(path)), pass == null ? null : pass.toCharArray());
		return ks;
	}

	/**
	 * A TLS context. With useKeystore, the keys of keystore identify this side. The peer is
	 * trusted by truststore, by the JDK's default trust when that is "" or "builtin", or not
	 * checked at all with acceptAnyCert.
	 */
	public static SSLContext getSSLContext(String keystore, String truststore, String keystorePass, String keyPass, String protocol, boolean useKeystore, boolean acceptAnyCert) throws Exception {
		KeyManager[] kms = null;
		if (useKeystore) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(loadKeyStore(keystore, keystorePass), (keyPass == null || keyPass.equals("") ? keystorePass : keyPass).toCharArray());
			kms = kmf.getKeyManagers();
		}
		TrustManager[] tms = null;
		if (acceptAnyCert)
			tms = new TrustManager[] { new TrustManagerCustom() };
		else if (truststore != null && !truststore.equals("") && !truststore.equals("builtin")) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadKeyStore(truststore, keystorePass));
			tms = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance(protocol);
		ctx.init(kms, tms, new SecureRandom());
		return ctx;
	}
}
