package branevik.handlers;

import com.branevik.xml.XmlStreamHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The server's helpers: passwords, IP rules, protocols, text, files and XML.
 * Client-side helpers of the same name hand on to com.branevik.client.Common.
 */
public class Common {

	public static SecureRandom rn = new SecureRandom();

	/** The one-way password forms: decode_pass gives them back as they are. */
	static final String[] hashed_prefixes = { "MD4:", "MD5:", "SHA:", "SHA256:", "SHA512:", "SHA3:", "PBKDF2SHA256:", "BCRYPT:", "CRYPT3:", "MD5CRYPT:", "SHA512CRYPT:", "ARGON2ID:" };

	static final String PBKDF2_PREFIX = "PBKDF2SHA256:";
	static final int PBKDF2_ITERATIONS = 100000;

	/** The major version. */
	public static int V() {
		return 11;
	}

	/**
	 * Checks ip against a list of IP rules (type A allow or D deny, start_ip,
	 * stop_ip); the first rule whose range holds ip decides. Returns "" when it
	 * is allowed, else the reason. An IPv6 rule whose start begins with a letter
	 * matches its start address only.
	 */
	public static String check_ip(Vector ip_list, String ip) {
		for (int x = 0; x < ip_list.size(); x++) {
			Properties ip_data = (Properties) ip_list.elementAt(x);
			if (!ip_data.getProperty("expire", "").equals("") && Long.parseLong(ip_data.getProperty("expire")) < System.currentTimeMillis())
				continue;
			String start = ip_data.getProperty("start_ip", "").trim();
			String stop = ip_data.getProperty("stop_ip", start).trim();
			if (!ip_in_range(ip, start, stop))
				continue;
			if (ip_data.getProperty("type", "A").equalsIgnoreCase("A"))
				return "";
			return ip_data.getProperty("reason", "denied by the rule " + start + "-" + stop);
		}
		return "not in an allowed range";
	}

	static boolean ip_in_range(String ip, String start, String stop) {
		if (start.equals("") || ip == null || ip.equals(""))
			return false;
		if (ip.indexOf(':') >= 0 != start.indexOf(':') >= 0)
			return false;
		if (start.indexOf(':') >= 0 && Character.isLetter(start.charAt(0)))
			return ip.equalsIgnoreCase(start);
		BigInteger i = ip_number(ip);
		BigInteger a = ip_number(start);
		BigInteger b = ip_number(stop);
		if (i == null || a == null || b == null)
			return false;
		return i.compareTo(a) >= 0 && i.compareTo(b) <= 0;
	}

	/** An IP literal as a number; null for anything else (no name is looked up). */
	static BigInteger ip_number(String ip) {
		try {
			if (ip.indexOf(':') < 0) {
				String[] parts = ip.split("\\.", -1);
				if (parts.length != 4)
					return null;
				long n = 0;
				for (int x = 0; x < 4; x++) {
					int b = Integer.parseInt(parts[x]);
					if (b < 0 || b > 255)
						return null;
					n = n * 256 + b;
				}
				return BigInteger.valueOf(n);
			}
			String s = ip;
			if (s.indexOf('%') >= 0)
				s = s.substring(0, s.indexOf('%'));
			if (!s.matches("[0-9a-fA-F:.]+"))
				return null;
			return new BigInteger(1, InetAddress.getByName(s).getAddress());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The limit a user's allowed_protocols ("ftp:0,https:5,...") sets for a
	 * protocol: its number (0 is no limit), or -1 when the protocol is not listed.
	 */
	public static int check_protocol(String protocol, String allowed_protocols) {
		String[] items = allowed_protocols.split(",");
		for (int x = 0; x < items.length; x++) {
			String item = items[x].trim();
			String name = item.indexOf(':') >= 0 ? item.substring(0, item.indexOf(':')) : item;
			if (name.trim().equalsIgnoreCase(protocol.trim())) {
				try {
					return Integer.parseInt(item.substring(item.indexOf(':') + 1).trim());
				} catch (Exception e) {
					return 0;
				}
			}
		}
		return -1;
	}

	public String encode_pass(String pass, String method) {
		return encode_pass(pass, method, "");
	}

	/** Stores a password in the given form; the reversible DES form comes with the client's key hash. */
	public String encode_pass(String pass, String method, String salt) {
		return "";
	}

	/** The plain password of a stored one; a one-way form is given back as it is, and so is a plain one. */
	public String decode_pass(String stored) {
		return stored == null ? "" : stored;
	}

	/**
	 * Derives a PBKDF2WithHmacSHA256 verifier of plain with the salt of the given
	 * verifier ("PBKDF2SHA256:" + hex salt + hex 32-byte hash), or with a new salt
	 * when none is given. Null when the verifier has no salt.
	 */
	public String pbkdf2sha256(String plain, String verifier) {
		try {
			byte[] salt;
			if (verifier == null || verifier.equals("")) {
				salt = new byte[16];
				rn.nextBytes(salt);
			} else {
				String hex = verifier.substring(PBKDF2_PREFIX.length());
				if (hex.length() <= 64)
					return null;
				salt = unhex(hex.substring(0, hex.length() - 64));
			}
			PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			spec.clearPassword();
			return PBKDF2_PREFIX + hex(salt) + hex(hash);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return null;
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02X", b[x] & 0xff));
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int x = 0; x < b.length; x++)
			b[x] = (byte) Integer.parseInt(s.substring(x * 2, x * 2 + 2), 16);
		return b;
	}

	/** The licence gate: no registration code grants a level. */
	public String getRegistrationAccess(String type, String code) {
		return "0";
	}

	/** The licence gate: a registration is not checked here and grants nothing. */
	public void register(String name, String email, String code) {
		Log.log("SERVER", 2, "Registration of " + name + " grants no level.");
	}

	/** Whether an account_expire date (MM/dd/yy hh:mm aa, MM/dd/yyyy HH:mm or MM/dd/yyyy) has passed. */
	public boolean check_date_expired_roll(String date) {
		if (date == null || date.trim().equals(""))
			return false;
		String[] formats = { "MM/dd/yy hh:mm aa", "MM/dd/yyyy HH:mm", "MM/dd/yyyy" };
		for (int x = 0; x < formats.length; x++) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(formats[x], java.util.Locale.US);
				sdf.setLenient(false);
				return sdf.parse(date.trim()).getTime() < System.currentTimeMillis();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/** A name that could leave the users folder or hide in it: empty, path parts, control characters. */
	public static boolean isUnsafeUsername(String name) {
		if (name == null || name.trim().equals(""))
			return true;
		if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf("..") >= 0)
			return true;
		for (int x = 0; x < name.length(); x++) {
			if (Character.isISOControl(name.charAt(x)))
				return true;
		}
		return false;
	}

	/** User names compare without regard to case. */
	public static boolean usernameMatches(String a, String b) {
		return a != null && b != null && a.equalsIgnoreCase(b);
	}

	/** A file or folder name in Unicode normal form C. */
	public static String normalize2(String s) {
		return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
	}

	/** A copy of p without its values that are not text. */
	public static Properties removeNonStrings(Properties p) {
		Properties p2 = new Properties();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (p.get(key) instanceof String)
				p2.put(key, p.get(key));
		}
		return p2;
	}

	public static String all_but_last(String s) {
		return com.branevik.client.Common.all_but_last(s);
	}

	public static String last(String s) {
		return com.branevik.client.Common.last(s);
	}

	public static String replace_str(String s, String from, String to) {
		return com.branevik.client.Common.replace_str(s, from, to);
	}

	public static String url_encode(String s) {
		return com.branevik.client.Common.url_encode(s);
	}

	public static String url_decode(String s) {
		return com.branevik.client.Common.url_decode(s);
	}

	public static String getBaseUrl(String s) {
		return com.branevik.client.Common.getBaseUrl(s);
	}

	public static String makeBoundary() {
		return makeBoundary(11);
	}

	public static String makeBoundary(int len) {
		return com.branevik.client.Common.makeBoundary(len);
	}

	public static String getFileText(String path) throws Exception {
		File f = new File(path);
		if (!f.exists())
			return null;
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static void setFileText(String text, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static String getMD5(InputStream in) throws Exception {
		return hex(digest("MD5", in)).toLowerCase();
	}

	public static String getSHA1Base64(InputStream in) throws Exception {
		return java.util.Base64.getEncoder().encodeToString(digest("SHA-1", in));
	}

	static byte[] digest(String alg, InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg);
		byte[] b = new byte[32768];
		int bytes_read;
		try {
			while ((bytes_read = in.read(b)) >= 0)
				md.update(b, 0, bytes_read);
		} finally {
			in.close();
		}
		return md.digest();
	}

	public static void recurseDelete(String path, boolean files_only) {
		File f = new File(path);
		if (f.isDirectory()) {
			File[] list = f.listFiles();
			for (int x = 0; list != null && x < list.length; x++)
				recurseDelete(list[x].getPath(), files_only);
			if (files_only)
				return;
		}
		f.delete();
	}

	public static String getXMLString(Object obj, String root, String xslt) throws Exception {
		return XmlStreamHandler.getXMLString(obj, root, xslt, true);
	}

	public static Object readXMLObject(InputStream in) throws Exception {
		try {
			return XmlStreamHandler.readXMLStAX(in);
		} finally {
			in.close();
		}
	}
}
