package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.WebTransfer;
import branevik.server.http3.Http3Ports;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * One HTTP/1.1 connection of an HTTP or HTTPS port (TLS from the port's
 * keystore, the server's cert_path, else the built-in one). Each request's
 * lines are in headers (line 0 the request line) and headerLookup (names in
 * upper case). A request goes to the web commands (/WebInterface/function/),
 * else a GET downloads and a PUT uploads the VFS path of a logged in session.
 * The session is found by its CrushAuth cookie.
 */
public class ServerSessionHTTP implements Runnable {

	/** The logged in web sessions by their CrushAuth cookie. */
	public static Hashtable sessions = new Hashtable();

	public Socket sock = null;
	public Properties server_item = null;
	public SessionCrush thisSession = null;
	public BufferedInputStream original_is = null;
	public OutputStream original_os = null;
	public Vector headers = new Vector();
	public Properties headerLookup = new Properties();
	public boolean done = false;
	public boolean from_dmz = false;

	String user_ip = "";
	int listen_port = 0;
	String listen_ip_port = "";
	/** A CrushAuth cookie to set with the next response. */
	String new_cookie = null;

	public ServerSessionHTTP(Socket sock, int listen_port, String user_ip, String listen_ip_port, Properties server_item) {
		this.sock = sock;
		this.listen_port = listen_port;
		this.user_ip = user_ip;
		this.listen_ip_port = listen_ip_port;
		this.server_item = server_item;
	}

	public void run() {
		try {
			if (server_item.getProperty("serverType", "").equalsIgnoreCase("HTTPS"))
				sock = secure(sock);
			sock.setSoTimeout(ServerStatus.IG("http_timeout") > 0 ? ServerStatus.IG("http_timeout") * 1000 : 300000);
			original_is = new BufferedInputStream(sock.getInputStream());
			original_os = new BufferedOutputStream(sock.getOutputStream());
			while (!done && readHeaders()) {
				handle();
				if (!done)
					original_os.flush();
			}
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 2, sock + ":" + e);
		} finally {
			try {
				if (original_os != null && !sock.isClosed())
					original_os.flush();
			} catch (Exception e) {
			}
			try {
				sock.close();
			} catch (Exception e) {
			}
		}
	}

	/** Wraps the socket in TLS with the port's key store, falling back to the built-in one. */
	Socket secure(Socket s) throws Exception {
		String keystore = server_item.getProperty("customKeystore", "");
		String keystorePass = server_item.getProperty("customKeystorePass", "");
		String certPass = server_item.getProperty("customKeystoreCertPass", "");
		if (keystore.equals("")) {
			keystore = ServerStatus.SG("cert_path");
			keystorePass = ServerStatus.SG("globalKeystorePass");
			certPass = ServerStatus.SG("globalKeystoreCertPass");
		}
		SSLContext ctx = null;
		if (!keystore.equals("") && !keystore.equals("builtin")) {
			try {
				Common common_code = ServerStatus.thisObj.common_code;
				ctx = com.branevik.client.Common.getSSLContext(keystore, "", common_code.decode_pass(keystorePass), common_code.decode_pass(certPass), "TLS", true, false);
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 0, "Couldn't load keystore " + keystore + ", using the builtin certificate: " + e);
			}
		}
		if (ctx == null)
			ctx = com.branevik.client.Common.getSSLContext("builtin", "", "branevik", "branevik", "TLS", true, false);
		SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
		ss.setUseClientMode(false);
		com.branevik.utils.fips.FipsTls.apply(ss);
		boolean needClientAuth = ServerStatus.BG("needClientAuth");
		if (!server_item.getProperty("needClientAuth", "false").equals("false"))
			needClientAuth = server_item.getProperty("needClientAuth", "").equals("true");
		ss.setNeedClientAuth(needClientAuth);
		ss.startHandshake();
		return ss;
	}

	/** Reads the request line and headers; false at the end of the connection. */
	boolean readHeaders() throws Exception {
		headers = new Vector();
		headerLookup = new Properties();
		String line = readLine();
		while (line != null && line.equals(""))
			line = readLine();
		if (line == null)
			return false;
		headers.addElement(line);
		while ((line = readLine()) != null && !line.equals("")) {
			headers.addElement(line);
			if (line.indexOf(':') > 0)
				headerLookup.put(line.substring(0, line.indexOf(':')).trim().toUpperCase(), line.substring(line.indexOf(':') + 1).trim());
		}
		return true;
	}

	String readLine() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = 0;
		while ((i = original_is.read()) >= 0 && i != '\n') {
			if (i != '\r')
				baos.write(i);
			if (baos.size() > 65536)
				throw new Exception("Header line too long.");
		}
		if (i < 0 && baos.size() == 0)
			return null;
		return new String(baos.toByteArray(), "UTF8");
	}

	void handle() throws Exception {
		String line0 = headers.elementAt(0).toString();
		String[] parts = line0.split(" ");
		String method = parts[0].toUpperCase();
		String uri = parts.length > 1 ? parts[1] : "/";
		String query = uri.indexOf('?') >= 0 ? uri.substring(uri.indexOf('?') + 1) : "";
		String path = Common.url_decode(uri.indexOf('?') >= 0 ? uri.substring(0, uri.indexOf('?')) : uri);
		if (line0.toUpperCase().endsWith("HTTP/1.0") || headerLookup.getProperty("CONNECTION", "").equalsIgnoreCase("close"))
			done = true;
		String ip = user_ip;
		// a forwarded address counts only from the HTTP/3 bridge's own connections
		if (!headerLookup.getProperty("X-FORWARDED-FOR", "").equals("") && Http3Ports.isTrustedProxyConnection(sock))
			ip = headerLookup.getProperty("X-FORWARDED-FOR").split(",")[0].trim();
		findSession(ip);
		if (headerLookup.getProperty("UPGRADE", "").equalsIgnoreCase("websocket")) {
			new WebSocket(this).handleWebSockets(line0);
			return;
		}
		if (As2V2Hook.handle(this))
			return;
		Properties oidc = (Properties) server_item.clone();
		oidc.put("header", line0);
		oidc.put("request_path", path);
		oidc.put("proxy", server_item.getProperty("proxy", "/"));
		// the port an issuer's server_item names (PluginTools.checkPortAndUserGroup)
		Properties port_info = new Properties();
		port_info.put("bind_ip_config", server_item.getProperty("ip", ""));
		port_info.put("bind_port", server_item.getProperty("port", ""));
		oidc.put("user_info", port_info);
		String json = OIDCServer.handle_http_OIDC_Server_request(oidc);
		Properties request = new Properties();
		if (!json.equals("")) {
			writeResponse("200 OK", "application/json", json.getBytes("UTF8"), "");
		} else if (path.startsWith("/WebInterface/function")) {
			parseParams(query, request);
			if (method.equals("POST"))
				parseParams(new String(readBody(), "UTF8"), request);
			try {
				new ServerSessionAJAX(this).processItems(request);
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 0, "Command " + request.getProperty("command", "") + " failed: " + e);
				new ServerSessionAJAX(this).failed(request.getProperty("command", ""), e);
			}
		} else if (!thisSession.uiBG("user_logged_in")) {
			drainBody();
			writeResponse("401 Unauthorized", "text/plain", "Not logged in.".getBytes("UTF8"), "WWW-Authenticate: Basic realm=\"" + ServerStatus.SG("http_realm") + "\"\r\n");
		} else if (method.equals("PUT")) {
			upload(path);
		} else if (method.equals("GET") || method.equals("HEAD")) {
			download(path, method.equals("HEAD"));
		} else {
			drainBody();
			writeResponse("405 Method Not Allowed", "text/plain", new byte[0], "");
		}
	}

	/** The session of the request's CrushAuth cookie, or a new one not logged in. */
	void findSession(String ip) {
		String cookie = "";
		String[] cookies = headerLookup.getProperty("COOKIE", "").split(";");
		for (int x = 0; x < cookies.length; x++) {
			if (cookies[x].trim().startsWith("CrushAuth="))
				cookie = cookies[x].trim().substring("CrushAuth=".length());
		}
		SessionCrush s = cookie.equals("") ? null : (SessionCrush) sessions.get(cookie);
		if (s != null && s.IG("max_idle_time") > 0 && new Date().getTime() - s.uiLG("last_activity") > s.IG("max_idle_time") * 60000L) {
			sessions.remove(cookie);
			s.do_kill(null);
			s = null;
		}
		if (s == null || !s.uiSG("user_ip").equals(ip)) {
			s = new SessionCrush(null, QuickConnect.getUserLoginNum(), ip, listen_port, sock.getLocalAddress().getHostAddress(), listen_ip_port, server_item);
		}
		s.active();
		thisSession = s;
	}

	/** Adds the name=value pairs of a query or form body ('+' is a space, %2B a plus). */
	static void parseParams(String s, Properties request) {
		String[] pairs = s.split("&");
		for (int x = 0; x < pairs.length; x++) {
			if (pairs[x].equals(""))
				continue;
			int eq = pairs[x].indexOf('=');
			String name = eq < 0 ? pairs[x] : pairs[x].substring(0, eq);
			String val = eq < 0 ? "" : pairs[x].substring(eq + 1);
			request.put(Common.url_decode(name.replace("+", "%20")), Common.url_decode(val.replace("+", "%20")));
		}
	}

	/** The request's body (Content-Length or chunked). */
	byte[] readBody() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyBody(baos);
		return baos.toByteArray();
	}

	void drainBody() throws Exception {
		copyBody(OutputStream.nullOutputStream());
	}

	/** Copies the request's body to out; the connection ends with it when its length is unknown. */
	long copyBody(OutputStream out) throws Exception {
		byte[] b = new byte[32768];
		long total = 0;
		if (headerLookup.getProperty("TRANSFER-ENCODING", "").equalsIgnoreCase("chunked")) {
			while (true) {
				String size = readLine();
				if (size == null)
					throw new Exception("Chunked body ended early.");
				if (size.indexOf(';') >= 0)
					size = size.substring(0, size.indexOf(';'));
				long len = Long.parseLong(size.trim(), 16);
				if (len == 0) {
					while ((size = readLine()) != null && !size.equals("")) {
					}
					return total;
				}
				total += copy(original_is, out, len, b);
				readLine();
			}
		}
		if (!headerLookup.getProperty("CONTENT-LENGTH", "").equals(""))
			return copy(original_is, out, Long.parseLong(headerLookup.getProperty("CONTENT-LENGTH").trim()), b);
		return 0;
	}

	static long copy(InputStream in, OutputStream out, long len, byte[] b) throws Exception {
		long left = len;
		while (left > 0) {
			int i = in.read(b, 0, (int) Math.min(b.length, left));
			if (i < 0)
				throw new Exception("Body ended early.");
			out.write(b, 0, i);
			left -= i;
		}
		return len;
	}

	/** Stores the request's body at the VFS path. */
	void upload(String path) throws Exception {
		String refusal = thisSession.invalidNameRefusal(path, true);
		if (path.endsWith("/") || !thisSession.check_access_privs(path, "STOR") || !thisSession.filter_check("U", Common.last(path)) || !thisSession.filter_check("F", Common.last(path)) || (refusal != null && SessionCrush.blockInvalidNames())) {
			drainBody();
			writeResponse("403 Forbidden", "text/plain", ("Access denied: " + path).getBytes("UTF8"), "");
			return;
		}
		thisSession.uiPUT("current_dir", path);
		Properties r = null;
		try {
			r = getStorOutputStream(thisSession, path, 0, false, new Properties(), -1);
		} catch (java.io.FileNotFoundException e) {
			drainBody();
			writeResponse("404 Not Found", "text/plain", ("Not found: " + e.getMessage()).getBytes("UTF8"), "");
			return;
		}
		STOR_handler stor = (STOR_handler) r.remove("stor");
		// once the handler has failed (and closed its side) the rest of the body is read and dropped, so that its error is answered
		OutputStream out = new java.io.FilterOutputStream((OutputStream) r.remove("out")) {
			public void write(byte[] b, int off, int len) throws java.io.IOException {
				try {
					out.write(b, off, len);
				} catch (java.io.IOException e) {
					if (!stor.inError)
						throw e;
				}
			}
		};
		Socket data = (Socket) r.remove("data_sock");
		long size = 0;
		try {
			size = copyBody(out);
			endStor(out, data, (Properties) r.get("active"));
		} finally {
			data.close();
		}
		if (stor.inError)
			writeResponse("500 Error", "text/plain", stor.stop_message.getBytes("UTF8"), "");
		else
			writeResponse("201 Created", "text/plain", ("Uploaded " + size + " bytes.").getBytes("UTF8"), "");
	}

	/** Sends the file at the VFS path, from a Range start when one is asked. */
	void download(String path, boolean head) throws Exception {
		Properties item = thisSession.uVFS.get_item(path);
		if (item == null || item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) {
			writeResponse("404 Not Found", "text/plain", ("Not found: " + path).getBytes("UTF8"), "");
			return;
		}
		if (!thisSession.check_access_privs(path, "RETR", item) || !thisSession.filter_check("D", Common.last(path))) {
			writeResponse("403 Forbidden", "text/plain", ("Access denied: " + path).getBytes("UTF8"), "");
			return;
		}
		long start = 0;
		String range = headerLookup.getProperty("RANGE", "");
		if (range.startsWith("bytes=") && range.endsWith("-"))
			start = Long.parseLong(range.substring(6, range.length() - 1).trim());
		long size = Long.parseLong(item.getProperty("size", "0"));
		String status = start > 0 ? "206 Partial Content" : "200 OK";
		String extra = start > 0 ? "Content-Range: bytes " + start + "-" + (size - 1) + "/" + size + "\r\n" : "";
		// a decrypted download has no length known ahead: it is sent to the connection's end
		if (RETR_handler.decrypts(thisSession, item))
			done = true;
		writeHead(status, "application/octet-stream", RETR_handler.decrypts(thisSession, item) ? -1 : size - start, extra + "Last-Modified: " + httpDate(Long.parseLong(item.getProperty("modified", "0"))) + "\r\n");
		if (head)
			return;
		thisSession.uiPUT("current_dir", path);
		thisSession.uiPUT("start_resume_loc", "" + start);
		RETR_handler retr = new RETR_handler();
		Socket data = Common.getRETRSocket(thisSession, retr, start, "", false, true);
		InputStream in = data.getInputStream();
		try {
			byte[] b = new byte[32768];
			int i = 0;
			while ((i = in.read(b)) >= 0)
				original_os.write(b, 0, i);
		} finally {
			data.close();
			thisSession.uiPUT("start_resume_loc", "0");
		}
	}

	/**
	 * A chunk of a WebSocket download (key is the transfer id, "~" and the
	 * chunk number): its bytes, the transfer once the number is past its last
	 * chunk, a String while the chunk isn't there, an Exception once the
	 * transfer failed.
	 */
	public Object parseDownloadSegment(String key, boolean websocket, boolean binary, WebTransfer transfer) throws Exception {
		int chunk_num = Integer.parseInt(key.substring(key.lastIndexOf('~') + 1));
		if (transfer.getVal("status", "").startsWith("ERROR:"))
			return new Exception(transfer.getVal("status"));
		if (transfer.hasObj("total_chunks") && chunk_num > Integer.parseInt(transfer.getVal("total_chunks"))) {
			ServerStatus.siPG("html5_transfers").remove(thisSession.getId() + "_" + key.split("~")[0]);
			return transfer;
		}
		Properties chunk = (Properties) transfer.getChunk("" + chunk_num);
		return chunk == null ? "chunk " + chunk_num + " not ready" : chunk.get("b");
	}

	/**
	 * A chunk of a WebSocket upload (key is the transfer id, "~" and the
	 * chunk number; without a transfer, the session's transfer of that id is
	 * looked up and returned). Chunks are written in order from chunk 1; the
	 * file is closed once upload_size bytes are written.
	 */
	public WebTransfer processUploadSegment(WebTransfer transfer, String key, int chunk_num, int len, ByteArrayOutputStream baos, boolean last) throws Exception {
		if (transfer == null)
			return (WebTransfer) ServerStatus.siPG("html5_transfers").get(thisSession.getId() + "_" + key.split("~")[0]);
		synchronized (transfer) {
			transfer.putChunk("" + chunk_num, baos.toByteArray());
			OutputStream out = (OutputStream) transfer.getObj("out");
			int next = Integer.parseInt(transfer.getVal("next_chunk", "1"));
			long written = Long.parseLong(transfer.getVal("written", "0"));
			for (; transfer.hasChunk("" + next); next++) {
				byte[] b = (byte[]) ((Properties) transfer.getChunk("" + next)).get("b");
				out.write(b);
				written += b.length;
				transfer.ackDownload("" + next);
			}
			transfer.putObj("next_chunk", "" + next);
			transfer.putObj("written", "" + written);
			if (written >= Long.parseLong(transfer.getVal("upload_size")) && !transfer.hasObj("total_chunks")) {
				transfer.putObj("total_chunks", "" + (next - 1));
				ServerStatus.siPG("html5_transfers").remove(thisSession.getId() + "_" + key.split("~")[0]);
				finishUpload(transfer);
			}
		}
		return transfer;
	}

	/** Ends the file of an upload and waits (at most a minute) for its handler to finish. */
	static void endStor(OutputStream out, Socket data, Properties active) throws Exception {
		out.flush();
		data.shutdownOutput();
		for (int x = 0; x < 60000 && active.getProperty("active", "").equals("true"); x++)
			Thread.sleep(1);
	}

	/** Closes a WebSocket upload's file and waits for its handler; its error is thrown. */
	static void finishUpload(WebTransfer transfer) throws Exception {
		Socket data = (Socket) transfer.getObj("data_sock");
		try {
			endStor((OutputStream) transfer.getObj("out"), data, (Properties) transfer.getObj("active"));
		} finally {
			data.close();
		}
		STOR_handler stor = (STOR_handler) transfer.getObj("stor");
		if (stor.inError)
			throw new Exception(stor.stop_message);
	}

	/**
	 * The reader of a WebSocket download of the VFS path: it fills the
	 * transfer with chunks of chunk_size bytes from chunk 1, at most 16 not
	 * yet acknowledged, then sets total_chunks; a failure sets status ERROR:.
	 */
	public static Runnable downloadReader(SessionCrush thisSession, String path, WebTransfer transfer, int chunk_size) {
		return () -> {
			Socket data = null;
			try {
				synchronized (thisSession) {
					thisSession.uiPUT("current_dir", path);
					thisSession.uiPUT("start_resume_loc", "0");
					data = Common.getRETRSocket(thisSession, new RETR_handler(), 0, "", false, true);
				}
				InputStream in = data.getInputStream();
				int chunk_num = 0;
				byte[] b = new byte[chunk_size];
				int len = 0;
				while ((len = in.readNBytes(b, 0, b.length)) > 0) {
					chunk_num++;
					synchronized (transfer) {
						while (transfer.hasChunk("" + (chunk_num - 16)))
							transfer.wait(1000);
						transfer.putChunk("" + chunk_num, java.util.Arrays.copyOf(b, len));
					}
				}
				transfer.putObj("total_chunks", "" + chunk_num);
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 1, e);
				transfer.putObj("status", "ERROR:" + e.getMessage());
			} finally {
				try {
					if (data != null)
						data.close();
				} catch (Exception e) {
				}
			}
		};
	}

	static String httpDate(long time) {
		return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(time), java.time.ZoneOffset.UTC));
	}

	/** Writes a line and CRLF. */
	public void write_command_http(String s) throws Exception {
		original_os.write((s + "\r\n").getBytes("UTF8"));
	}

	void writeHead(String status, String type, long length, String extra) throws Exception {
		write_command_http("HTTP/1.1 " + status);
		write_command_http("Date: " + httpDate(new Date().getTime()));
		write_command_http("Server: " + ServerStatus.version_info_str);
		write_command_http("Content-Type: " + type);
		if (length >= 0)
			write_command_http("Content-Length: " + length);
		if (new_cookie != null)
			write_command_http("Set-Cookie: CrushAuth=" + new_cookie + "; path=/; HttpOnly" + (sock instanceof SSLSocket ? "; Secure" : ""));
		new_cookie = null;
		if (Http3Ports.advertise(server_item, listen_port))
			write_command_http("Alt-Svc: h3=\":" + listen_port + "\"; ma=86400");
		write_command_http("Connection: " + (done ? "close" : "keep-alive"));
		original_os.write(extra.getBytes("UTF8"));
		write_command_http("");
	}

	public void writeResponse(String status, String type, byte[] b, String extra) throws Exception {
		writeHead(status, type, b.length, extra);
		if (!headers.elementAt(0).toString().toUpperCase().startsWith("HEAD "))
			original_os.write(b);
		original_os.flush();
	}

	/**
	 * Starts an upload of the VFS path path from start_pos: the result holds
	 * out (write the file to it, close it at the end), stor (its handler) and
	 * active (the handler's state: active is "false" once it has finished).
	 */
	public static Properties getStorOutputStream(SessionCrush thisSession, String path, int start_pos, boolean random_access, Properties metaInfo, long size) throws Exception {
		STOR_handler stor = new STOR_handler();
		Socket data = Common.getSTORSocket(thisSession, stor, "", false, path, true, start_pos, metaInfo, random_access);
		Properties r = new Properties();
		r.put("out", data.getOutputStream());
		r.put("stor", stor);
		r.put("active", stor.active2);
		r.put("data_sock", data);
		return r;
	}
}
