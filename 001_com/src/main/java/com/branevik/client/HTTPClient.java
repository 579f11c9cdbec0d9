package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A client of the server's web interface: login gets a CrushAuth session and
 * its c2f token, the file commands go to /WebInterface/function/, a GET of an
 * item's path downloads it and a PUT uploads it. Settings go to each request's
 * URLConnection (acceptAnyCert, timeout, use_dmz).
 */
public class HTTPClient extends GenericClient {

	String crushAuth = "";
	String c2f = "";

	public HTTPClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
	}

	/** scheme://host:port/ of the url, without its user. */
	String base() {
		VRL u = new VRL(url);
		return u.getProtocol().toLowerCase() + "://" + u.getHost() + ":" + u.getPort() + "/";
	}

	URLConnection open(String path, String method) throws IOException {
		URLConnection urlc = URLConnection.openConnection(new VRL(base() + (path.startsWith("/") ? path.substring(1) : path)), config);
		urlc.setRequestMethod(method);
		urlc.setUseCaches(false);
		if (!crushAuth.equals(""))
			urlc.setRequestProperty("Cookie", "CrushAuth=" + crushAuth + ";");
		return urlc;
	}

	/** Sends a web command (its parameters are url-encoded here); the answer is left to read. */
	URLConnection send(Properties params) throws Exception {
		StringBuffer body = new StringBuffer();
		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			body.append(body.length() > 0 ? "&" : "").append(Common.url_encode(key)).append("=").append(Common.url_encode(params.getProperty(key)));
		}
		if (!c2f.equals(""))
			body.append("&c2f=").append(c2f);
		URLConnection urlc = open("/WebInterface/function/", "POST");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		urlc.getOutputStream().write(body.toString().getBytes("UTF8"));
		return urlc;
	}

	/** Sends a web command and returns the answer's text. */
	public String post(Properties params) throws Exception {
		URLConnection urlc = send(params);
		try {
			int code = urlc.getResponseCode();
			String result = URLConnection.consumeResponse(urlc.getInputStream());
			if (code < 200 || code > 299)
				throw new IOException(code + " " + urlc.getResponseMessage() + ":" + result);
			if (params.getProperty("command", "").equals("login") && urlc.getCookie("CrushAuth") != null)
				crushAuth = urlc.getCookie("CrushAuth");
			return result;
		} finally {
			urlc.disconnect();
		}
	}

	Properties command(String command, String path) {
		Properties p = new Properties();
		p.put("command", command);
		if (path != null)
			p.put("path", path);
		return p;
	}

	/** The text of an answer's response element. */
	static String response(String result) {
		if (result.indexOf("<response>") < 0)
			return result;
		return result.substring(result.indexOf("<response>") + "<response>".length(), result.indexOf("</response>")).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	static Object readXML(String result) throws Exception {
		return Common.readXMLObject(new ByteArrayInputStream(result.getBytes("UTF8")));
	}

	boolean ok(String result) throws Exception {
		String r = response(result);
		if (!r.equals("success"))
			log("HTTP", 1, r);
		return r.equals("success");
	}

	public String login2(String username, String password, String clientid) throws Exception {
		crushAuth = "";
		c2f = "";
		Properties p = command("login", null);
		p.put("username", username == null ? "" : username);
		p.put("password", password == null ? "" : password);
		p.put("clientid", clientid == null ? "" : clientid);
		String result = post(p);
		if (!response(result).equals("success"))
			throw new IOException("Login failed: " + (result.indexOf("<message>") >= 0 ? result.substring(result.indexOf("<message>") + 9, result.indexOf("</message>")) : response(result)));
		c2f = result.substring(result.indexOf("<c2f>") + 5, result.indexOf("</c2f>"));
		return result;
	}

	public void logout() throws Exception {
		try {
			if (!crushAuth.equals(""))
				post(command("logout", null));
		} finally {
			crushAuth = "";
			c2f = "";
			close();
		}
	}

	public Properties stat(String path) throws Exception {
		String result = post(command("stat", path));
		if (result.indexOf("<commandResult>") >= 0)
			return null;
		Properties p = (Properties) readXML(result);
		p.put("url", base() + (path.startsWith("/") ? path.substring(1) : path));
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		if (!path.endsWith("/"))
			path += "/";
		String result = post(command("getXMLListing", path));
		if (result.indexOf("<commandResult>") >= 0)
			throw new IOException(response(result));
		Object o = ((Properties) readXML(result)).get("listing");
		Vector v = o instanceof Vector ? (Vector) o : new Vector();
		for (int x = 0; x < v.size(); x++) {
			Properties item = (Properties) v.elementAt(x);
			item.put("url", base() + path.substring(1) + item.getProperty("name", "") + (item.getProperty("type", "").equalsIgnoreCase("DIR") ? "/" : ""));
			list.addElement(item);
		}
		return list;
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		final URLConnection urlc = open(path, "GET");
		if (startPos > 0)
			urlc.setRequestProperty("Range", "bytes=" + startPos + "-");
		InputStream in = body(urlc);
		return endPos < 0 ? in : getLimitedInputStream(in, 0, endPos - startPos);
	}

	/**
	 * The items of paths (folders end with /) under path as one zip, from the
	 * server's downloadAsZip command; param is a pattern of the names left out.
	 */
	public InputStream downloadAsZip(String path, String paths, boolean subfolders, String param) throws Exception {
		Properties c = command("downloadAsZip", path);
		c.put("paths", paths);
		c.put("subfolders", "" + subfolders);
		c.put("exclude", param == null ? "" : param);
		in = body(send(c));
		return in;
	}

	/** The answer's body, which disconnects when closed; an error answer throws. */
	InputStream body(final URLConnection urlc) throws Exception {
		int code = urlc.getResponseCode();
		if (code < 200 || code > 299) {
			String result = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new IOException(code + " " + urlc.getResponseMessage() + ":" + result);
		}
		return new FilterInputStream(urlc.getInputStream()) {
			public void close() throws IOException {
				urlc.disconnect();
			}
		};
	}

	/** The file is sent with PUT when the stream is closed; a start position other than 0 is not supported. */
	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos > 0)
			throw new IOException("Resumed uploads are not supported by " + getClass().getName());
		final URLConnection urlc = open(path, "PUT");
		urlc.setDoOutput(true);
		return new FilterOutputStream(urlc.getOutputStream()) {
			boolean closed = false;

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				try {
					int code = urlc.getResponseCode();
					String result = URLConnection.consumeResponse(urlc.getInputStream());
					if (code < 200 || code > 299)
						throw new IOException(code + " " + urlc.getResponseMessage() + ":" + result);
				} finally {
					urlc.disconnect();
				}
			}
		};
	}

	public boolean delete(String path) throws Exception {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		Properties c = command("delete", Common.all_but_last(p));
		c.put("names", Common.last(p));
		return ok(post(c));
	}

	public boolean makedir(String path) throws Exception {
		return ok(post(command("makedir", path)));
	}

	public boolean makedirs(String path) throws Exception {
		Properties c = command("makedir", path);
		c.put("mkdirs", "true");
		return ok(post(c));
	}

	public boolean rename(String rnfr, String rnto, boolean overwrite) throws Exception {
		Properties c = command("rename", "/");
		c.put("name1", rnfr.startsWith("/") ? rnfr.substring(1) : rnfr);
		c.put("name2", rnto.startsWith("/") ? rnto.substring(1) : rnto);
		c.put("overwrite", "" + overwrite);
		return ok(post(c));
	}

	public boolean mdtm(String path, long modified) throws Exception {
		Properties c = command("mdtm", path);
		c.put("modified", "" + modified);
		return ok(post(c));
	}

	/** Sends any web command with path param1 and names param2; returns the answer's response text. */
	public String doAction(String command, String param1, String param2) throws Exception {
		Properties c = command(command, param1);
		if (param2 != null)
			c.put("names", param2);
		return response(post(c));
	}
}
