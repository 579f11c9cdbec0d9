package com.branevik.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import com.branevik.utils.compress.utils.BoundedInputStream;

import org.jdom2.Element;

/* Base of the protocol clients. A client is made by Common.getClient for a url, configured
   (setConfig, setConfigObj), logged in, and then lists, stats, transfers, renames and deletes by
   path. Subclasses implement login2, stat, list, download3, upload3 and the file operations.
   List and stat items are Properties: name, type (DIR or FILE), size, url, modified (ms),
   permissions, owner, group, num_items, month, day, time_or_year. */
public class GenericClient {

	public String url = null;
	public Properties config = new Properties();
	/** The config keys this client reads (for the settings UI). */
	public String[] fields = new String[] { "username", "password", "clientid" };
	public InputStream in = null;
	public OutputStream out = null;
	public static String[] months = new String[] { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	public SimpleDateFormat mm = new SimpleDateFormat("MM", Locale.US);
	public SimpleDateFormat dd = new SimpleDateFormat("dd", Locale.US);
	public SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", Locale.US);
	public SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
	String logHeader = "";
	Vector logQueue = null;

	public GenericClient(String header, Vector log) {
		this.logHeader = header == null ? "" : header;
		this.logQueue = log;
	}

	public String login(String username, String password, String clientid) throws Exception {
		config.put("username", username == null ? "" : username);
		config.put("password", password == null ? "" : password);
		if (clientid != null)
			config.put("clientid", clientid);
		return login2(username, password, clientid);
	}

	public String login2(String username, String password, String clientid) throws Exception {
		return "";
	}

	public void logout() throws Exception {
		close();
	}

	/** Closes the stream of the last transfer. */
	public void close() throws Exception {
		try {
			if (in != null)
				in.close();
		} finally {
			in = null;
			try {
				if (out != null)
					out.close();
			} finally {
				out = null;
			}
		}
	}

	/** Sets a setting; null removes it. */
	public void setConfig(String key, Object value) {
		if (value == null)
			config.remove(key);
		else
			config.put(key, value);
	}

	public String getConfig(String key, String defaultValue) {
		return config.getProperty(key, defaultValue);
	}

	public Object getConfig(String key) {
		return config.get(key);
	}

	/** Takes over every setting of p. */
	public void setConfigObj(Properties p) {
		if (p != null)
			config.putAll(p);
	}

	public Properties stat(String path) throws Exception {
		return null;
	}

	public Vector list(String path, Vector list) throws Exception {
		return list;
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		return download(path, startPos, endPos, binary, true);
	}

	/**
	 * The bytes from startPos up to endPos (-1: the end). With haAllowed and the setting
	 * haDownload "true", a broken transfer resumes where it stopped (HADownload).
	 */
	public InputStream download(String path, long startPos, long endPos, boolean binary, boolean haAllowed) throws Exception {
		if (haAllowed && config.getProperty("haDownload", "false").equals("true")) {
			in = new HADownload(this, path, startPos, endPos, binary, Integer.parseInt(config.getProperty("haDelay", "10")));
			return in;
		}
		return download2(path, startPos, endPos, binary);
	}

	public InputStream download2(String path, long startPos, long endPos, boolean binary) throws Exception {
		in = download3(path, startPos, endPos, binary);
		return in;
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		throw new IOException("Download is not supported by " + getClass().getName());
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		out = upload3(path, startPos, truncate, binary);
		return out;
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		throw new IOException("Upload is not supported by " + getClass().getName());
	}

	/** Makes an empty file. */
	public boolean upload_0_byte(String path) throws Exception {
		OutputStream o = upload(path, 0, true, true);
		o.close();
		out = null;
		return true;
	}

	public boolean delete(String path) throws Exception {
		return false;
	}

	public boolean makedir(String path) throws Exception {
		return false;
	}

	public boolean makedirs(String path) throws Exception {
		return false;
	}

	public boolean rename(String rnfr, String rnto) throws Exception {
		return rename(rnfr, rnto, false);
	}

	public boolean rename(String rnfr, String rnto, boolean overwrite) throws Exception {
		return false;
	}

	/** Sets the modified time (ms) of an item. */
	public boolean mdtm(String path, long modified) throws Exception {
		return false;
	}

	public String doAction(String command, String param1, String param2) throws Exception {
		throw new IOException(command + " is not supported by " + getClass().getName());
	}

	public InputStream downloadAsZip(String path, String paths, boolean subfolders, String param) throws Exception {
		throw new IOException("Zip download is not supported by " + getClass().getName());
	}

	public void log(String tag, int level, String s) {
		if (logQueue != null)
			logQueue.addElement(logHeader + s);
		Common.log(tag, level, logHeader + s);
	}

	public void log(String s) {
		log("SERVER", 1, s);
	}

	public void log(Exception e) {
		log("SERVER", 1, "" + e);
		Common.log("SERVER", 2, e);
	}

	/**
	 * An item from a listing line: permissions num_items owner group size
	 * modified(yyyyMMddHHmmss) day time_or_year path.
	 */
	public Properties parseStat(String line) throws Exception {
		String[] t = line.trim().split("\\s+", 9);
		Properties p = new Properties();
		p.put("permissions", t[0]);
		p.put("type", t[0].startsWith("d") ? "DIR" : "FILE");
		p.put("num_items", t[1]);
		p.put("owner", t[2]);
		p.put("group", t[3]);
		p.put("size", t[4]);
		Date d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(t[5]);
		p.put("modified", "" + d.getTime());
		p.put("month", months[Integer.parseInt(mm.format(d))]);
		p.put("day", t[6]);
		p.put("time_or_year", t[7]);
		String path = t.length > 8 ? t[8] : "";
		p.put("name", Common.last(path).endsWith("/") ? Common.last(path).substring(0, Common.last(path).length() - 1) : Common.last(path));
		p.put("root_dir", Common.all_but_last(path));
		return p;
	}

	/** in, already at startPos, up to endPos (-1 or less: to the end). */
	public InputStream getLimitedInputStream(InputStream in, long startPos, long endPos) throws IOException {
		if (endPos < 0)
			return in;
		return new BoundedInputStream(in, endPos - startPos);
	}

	/** The first child of el with that name, any namespace. */
	public static Element getElement(Element el, String name) {
		if (el == null)
			return null;
		List l = el.getChildren();
		for (int x = 0; x < l.size(); x++)
			if (((Element) l.get(x)).getName().equals(name))
				return (Element) l.get(x);
		return null;
	}

	/** The text of the child of el with that name, or null. */
	public static String getKeyText(Element el, String name) {
		Element e = getElement(el, name);
		return e == null ? null : e.getText();
	}
}
