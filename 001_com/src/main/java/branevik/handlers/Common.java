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

	/**
	 * Stores a password: DES is the reversible form (the client's DES with the
	 * key of encryption_password, as Base64); MD4 is "MD4:" and the Base64 NT
	 * hash, MD4 of the UTF-16LE password. Any other method gives "".
	 */
	public String encode_pass(String pass, String method, String salt) {
		try {
			if (method.equalsIgnoreCase("DES"))
				return pass == null || pass.equals("") ? "" : com.branevik.client.Common.encryptDecrypt(pass, true);
			if (method.equalsIgnoreCase("MD4"))
				return "MD4:" + java.util.Base64.getEncoder().encodeToString(net.garnolia.client.crypto.Md4.hash((salt + pass).getBytes("UnicodeLittleUnmarked")));
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
		return "";
	}

	/** The plain password of a stored one; a one-way form is given back as it is, and so is a plain one. */
	public String decode_pass(String stored) {
		if (stored == null || stored.equals(""))
			return "";
		for (int x = 0; x < hashed_prefixes.length; x++) {
			if (stored.toUpperCase().startsWith(hashed_prefixes[x]))
				return stored;
		}
		try {
			return com.branevik.client.Common.encryptDecrypt(stored, false);
		} catch (Exception e) {
			return stored;
		}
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

	public static com.branevik.client.GenericClient getClient(String url, String header, Vector log) {
		return com.branevik.client.Common.getClient(url, header, log);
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

	/**
	 * Merges new_obj into old_obj (Properties and Vectors, to any depth) and
	 * writes each changed value into log as "path=value". With remove, keys and
	 * elements that new_obj no longer has are taken out of old_obj too.
	 */
	public static void updateObjectLog(Object new_obj, Object old_obj, StringBuffer log, boolean remove, Object path) {
		String prefix = path == null ? "" : path + "/";
		if (new_obj instanceof Properties && old_obj instanceof Properties) {
			Properties n = (Properties) new_obj;
			Properties o = (Properties) old_obj;
			Enumeration keys = n.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object val = n.get(key);
				Object old_val = o.get(key);
				if (container(val) && old_val != null && old_val.getClass() == val.getClass()) {
					updateObjectLog(val, old_val, log, remove, prefix + key);
				} else if (old_val == null || !old_val.equals(val)) {
					o.put(key, val);
					if (log != null)
						log.append(prefix + key + "=" + val + "\r\n");
				}
			}
			if (remove) {
				Object[] old_keys = o.keySet().toArray();
				for (int x = 0; x < old_keys.length; x++) {
					if (!n.containsKey(old_keys[x])) {
						o.remove(old_keys[x]);
						if (log != null)
							log.append(prefix + old_keys[x] + " removed\r\n");
					}
				}
			}
		} else if (new_obj instanceof Vector && old_obj instanceof Vector) {
			Vector n = (Vector) new_obj;
			Vector o = (Vector) old_obj;
			for (int x = 0; x < n.size(); x++) {
				Object val = n.elementAt(x);
				Object old_val = x < o.size() ? o.elementAt(x) : null;
				if (container(val) && old_val != null && old_val.getClass() == val.getClass()) {
					updateObjectLog(val, old_val, log, remove, prefix + x);
				} else if (old_val == null || !old_val.equals(val)) {
					if (x < o.size())
						o.setElementAt(val, x);
					else
						o.addElement(val);
					if (log != null)
						log.append(prefix + x + "=" + val + "\r\n");
				}
			}
			if (remove && o.size() > n.size()) {
				o.setSize(n.size());
				if (log != null)
					log.append(prefix + "size=" + n.size() + "\r\n");
			}
		} else {
			throw new IllegalArgumentException("cannot merge " + (new_obj == null ? "null" : new_obj.getClass().getName()) + " into " + (old_obj == null ? "null" : old_obj.getClass().getName()));
		}
	}

	static boolean container(Object o) {
		return o instanceof Properties || o instanceof Vector;
	}

	/** Writes a SETTINGS log line for a change of keys, adds it to summary and raises the update_object alert. */
	public static void updateObjectLogOnly(String text, String keys, StringBuffer summary, Object user_info) {
		Log.log("SETTINGS", 0, keys + text);
		if (summary != null)
			summary.append(keys + text);
		Properties info = new Properties();
		info.put("alert_type", "update_object");
		info.put("alert_msg", keys + text);
		if (branevik.server.ServerStatus.thisObj != null)
			branevik.server.ServerStatus.thisObj.runAlerts("update_object", info, user_info instanceof Properties ? (Properties) user_info : null, null);
	}

	/** The e-mail template of that name from the email_templates setting, or null. */
	public static Properties get_email_template(String name) {
		Vector templates = branevik.server.ServerStatus.VG("email_templates");
		for (int x = 0; x < templates.size(); x++) {
			Properties p = (Properties) templates.elementAt(x);
			if (p.getProperty("name", "").equalsIgnoreCase(name))
				return p;
		}
		return null;
	}

	/** Adds the files under path (as File_S, depth levels deep) to list; with dirs, the folders too. */
	public static void appendListing(String path, Vector list, String prefix, int depth, boolean dirs) {
		File[] files = new File(path).listFiles();
		if (files == null || depth < 0)
			return;
		for (int x = 0; x < files.length; x++) {
			if (files[x].isDirectory()) {
				if (dirs)
					list.addElement(new com.branevik.client.File_S(files[x].getPath() + "/"));
				appendListing(files[x].getPath() + "/", list, prefix + files[x].getName() + "/", depth - 1, dirs);
			} else {
				list.addElement(new com.branevik.client.File_S(files[x].getPath()));
			}
		}
	}

	/**
	 * Zips the files of list (Properties with a file: url) into zip_path, each
	 * named by its path below root. With dir_entries, folders get entries of
	 * their own.
	 */
	public static void zip(String root, Vector list, String zip_path, boolean dir_entries) throws Exception {
		String root_path = new File(root).getCanonicalPath() + File.separator;
		try (java.util.zip.ZipOutputStream zout = new java.util.zip.ZipOutputStream(new FileOutputStream(zip_path))) {
			for (int x = 0; x < list.size(); x++) {
				File f = new File(new java.net.URL(((Properties) list.elementAt(x)).getProperty("url")).toURI());
				String name = f.getCanonicalPath();
				name = name.startsWith(root_path) ? name.substring(root_path.length()) : f.getName();
				name = name.replace('\\', '/');
				if (f.isDirectory()) {
					if (dir_entries) {
						zout.putNextEntry(new java.util.zip.ZipEntry(name + "/"));
						zout.closeEntry();
					}
					continue;
				}
				java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(name);
				ze.setTime(f.lastModified());
				zout.putNextEntry(ze);
				Files.copy(f.toPath(), zout);
				zout.closeEntry();
			}
		}
	}

	/** On macOS, clears the quarantine mark of an updated file; elsewhere there is nothing to do. */
	public static void updateOSXInfo(String path) {
		updateOSXInfo(path, "");
	}

	public static void updateOSXInfo(String path, String args) {
		if (System.getProperty("os.name", "").toLowerCase().indexOf("mac") < 0)
			return;
		try {
			Vector cmd = new Vector();
			cmd.addElement("xattr");
			if (!args.equals(""))
				cmd.addElement(args.equals("-R") ? "-r" : args);
			cmd.addElement("-d");
			cmd.addElement("com.apple.quarantine");
			cmd.addElement(path);
			new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor();
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
	}

	/**
	 * Puts a report's startDate and endDate (MM/dd/yyyy HH:mm:ss) into params:
	 * from show when it names a range (today, yesterday, last N days), else the
	 * dates given.
	 */
	public static void setupReportDates(Properties params, String show, String startDate, String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.US);
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.set(java.util.Calendar.HOUR_OF_DAY, 0);
		day.set(java.util.Calendar.MINUTE, 0);
		day.set(java.util.Calendar.SECOND, 0);
		day.set(java.util.Calendar.MILLISECOND, 0);
		String range = show == null ? "" : show.trim().toLowerCase();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(last )?(\\d+) days?").matcher(range);
		int days = -1;
		if (range.equals("today"))
			days = 0;
		else if (range.equals("yesterday")) {
			day.add(java.util.Calendar.DATE, -1);
			params.put("startDate", sdf.format(day.getTime()));
			day.add(java.util.Calendar.DATE, 1);
			params.put("endDate", sdf.format(day.getTime()));
			return;
		} else if (m.matches())
			days = Integer.parseInt(m.group(2));
		if (days >= 0) {
			day.add(java.util.Calendar.DATE, 1);
			params.put("endDate", sdf.format(day.getTime()));
			day.add(java.util.Calendar.DATE, -1 - days);
			params.put("startDate", sdf.format(day.getTime()));
			return;
		}
		params.put("startDate", startDate == null ? "" : startDate);
		params.put("endDate", endDate == null ? "" : endDate);
	}

	/**
	 * Starts a download of the session's current_dir item from start_pos and
	 * returns the local end of a socket pair that carries its bytes.
	 */
	public static java.net.Socket getRETRSocket(SessionCrush thisSession, branevik.server.RETR_handler retr_files, long start_pos, String ip, boolean ssl, boolean memory) throws Exception {
		Properties item = thisSession.uVFS.get_item(thisSession.uiSG("current_dir"));
		if (item == null)
			throw new java.io.FileNotFoundException(thisSession.uiSG("current_dir"));
		com.branevik.client.MemorySocket[] pair = com.branevik.client.MemorySocket.newPair(64 * 1024, 1024 * 1024);
		retr_files.init(thisSession, item, start_pos, pair[0]);
		com.branevik.client.Worker.startWorker(retr_files, thisSession.uiSG("user_name") + ":RETR");
		return pair[1];
	}

	/**
	 * Starts an upload to the VFS path the_dir from start_pos and returns the
	 * local end of a socket pair: what is written to it is stored, and closing
	 * its output ends the file.
	 */
	public static java.net.Socket getSTORSocket(SessionCrush thisSession, branevik.server.STOR_handler stor_files, String ip, boolean ssl, String the_dir, boolean memory, long start_pos, Object meta, boolean unused) throws Exception {
		Properties item = thisSession.uVFS.get_item_parent(the_dir);
		if (item == null)
			throw new java.io.FileNotFoundException(com.branevik.client.Common.all_but_last(the_dir));
		com.branevik.client.MemorySocket[] pair = com.branevik.client.MemorySocket.newPair(64 * 1024, 1024 * 1024);
		stor_files.init(thisSession, item, the_dir, start_pos, pair[0]);
		com.branevik.client.Worker.startWorker(stor_files, thisSession.uiSG("user_name") + ":STOR");
		return pair[1];
	}
}
