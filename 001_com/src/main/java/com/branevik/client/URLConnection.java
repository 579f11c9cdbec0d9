package com.branevik.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import com.branevik.utils.compress.utils.BoundedInputStream;

/* An HTTP/1.1 request over its own socket (Common.getSocket, TLS for https). Settings (config):
   timeout (ms, connect and read), use_dmz (proxy or DMZ route, see Common.getSocket),
   acceptAnyCert, http_log (a Vector that receives the request and status lines) and
   http_log_header. The request body is buffered and sent with its length when the response is
   asked for, unless setLength gave the length first: then it is streamed. The response body is
   de-chunked and limited to its Content-Length; an end before that length or before the last
   chunk is an IOException. */
public class URLConnection {

	VRL u = null;
	Properties config = null;
	String method = "GET";
	boolean doOutput = false;
	boolean useCaches = false;
	int readTimeout = 0;
	long length = -1;
	boolean removeDoubleEncoding = false;
	Properties requestProps = new Properties();
	Socket sock = null;
	OutputStream sockOut = null;
	ByteArrayOutputStream body = null;
	OutputStream streamedBody = null;
	boolean requestSent = false;
	int code = -1;
	String message = "";
	Vector headers = new Vector();
	InputStream in = null;
	Date date = null;

	URLConnection(VRL u, Properties config) {
		this.u = u;
		this.config = config == null ? new Properties() : config;
		if (!this.config.getProperty("timeout", "").trim().equals(""))
			readTimeout = Integer.parseInt(this.config.getProperty("timeout").trim());
	}

	public static URLConnection openConnection(VRL u, Properties config) {
		return new URLConnection(u, config);
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String consumeResponse(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[32768];
			int n = 0;
			while ((n = in.read(b)) >= 0)
				baos.write(b, 0, n);
		} finally {
			in.close();
		}
		return new String(baos.toByteArray(), "UTF8");
	}

	/** Undoes a second percent-encoding: "%2540" becomes "%40". */
	public static String remove_double_encoding_of_special_chars(String s) {
		return s.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
	}

	public void setRequestMethod(String method) {
		this.method = method.toUpperCase();
	}

	public String getRequestMethod() {
		return method;
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		try {
			if (sock != null)
				sock.setSoTimeout(readTimeout);
		} catch (IOException e) {
		}
	}

	/** Sets a request header; null removes it. */
	public void setRequestProperty(String key, String value) {
		Enumeration keys = requestProps.keys();
		while (keys.hasMoreElements()) {
			String key2 = keys.nextElement().toString();
			if (key2.equalsIgnoreCase(key))
				requestProps.remove(key2);
		}
		if (value != null)
			requestProps.put(key, value);
	}

	public Properties getRequestProps() {
		return requestProps;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public VRL getURL() {
		return u;
	}

	public Properties getConfig() {
		return config;
	}

	public void setRemoveDoubleEncoding(boolean removeDoubleEncoding) {
		this.removeDoubleEncoding = removeDoubleEncoding;
	}

	public boolean getRemoveDoubleEncoding() {
		return removeDoubleEncoding;
	}

	/** The response's Date header, or null before the response or when it has none. */
	public Date getDate() {
		return date;
	}

	void log(String s) {
		Object log = config.get("http_log");
		if (log instanceof Vector)
			((Vector) log).addElement(config.getProperty("http_log_header", "") + s);
	}

	void connect() throws IOException {
		if (sock != null)
			return;
		int timeout = config.getProperty("timeout", "").trim().equals("") ? 20000 : Integer.parseInt(config.getProperty("timeout").trim());
		try {
			sock = Common.getSocket(u.getProtocol().toUpperCase(), u, config.getProperty("use_dmz", "false"), config.getProperty("crushAuth", ""), timeout);
			if (u.getProtocol().equalsIgnoreCase("https")) {
				sock.setSoTimeout(timeout);
				sock = Common.startTLS(sock, u.getHost(), u.getPort(), config.getProperty("acceptAnyCert", "false").equalsIgnoreCase("true"));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		sock.setSoTimeout(readTimeout);
		sockOut = sock.getOutputStream();
	}

	String requestTarget() {
		String target = Common.url_encode(u.getPath(), "/.#@&?!\\=+~:");
		if (removeDoubleEncoding)
			target = remove_double_encoding_of_special_chars(target);
		if (!target.startsWith("/"))
			target = "/" + target;
		return target;
	}

	void sendHeaders(long contentLength) throws IOException {
		connect();
		StringBuffer sb = new StringBuffer();
		sb.append(method).append(" ").append(requestTarget()).append(" HTTP/1.1\r\n");
		boolean defaultPort = u.getPort() == (u.getProtocol().equalsIgnoreCase("https") ? 443 : 80);
		if (getHeader(requestProps, "Host") == null)
			sb.append("Host: ").append(u.getHost().indexOf(':') >= 0 ? "[" + u.getHost() + "]" : u.getHost()).append(defaultPort ? "" : ":" + u.getPort()).append("\r\n");
		if (getHeader(requestProps, "User-Agent") == null)
			sb.append("User-Agent: BraneVik\r\n");
		if (getHeader(requestProps, "Authorization") == null && !u.getUsername().equals(""))
			sb.append("Authorization: Basic ").append(Base64.encodeBytes((u.getUsername() + ":" + u.getPassword()).getBytes("UTF8"))).append("\r\n");
		if (!useCaches && getHeader(requestProps, "Cache-Control") == null)
			sb.append("Cache-Control: no-cache\r\n");
		Enumeration keys = requestProps.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (!key.equalsIgnoreCase("Content-Length") && !key.equalsIgnoreCase("Connection"))
				sb.append(key).append(": ").append(requestProps.getProperty(key)).append("\r\n");
		}
		if (contentLength >= 0)
			sb.append("Content-Length: ").append(contentLength).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		log(method + " " + u.safe());
		sockOut.write(sb.toString().getBytes("UTF8"));
	}

	public OutputStream getOutputStream() throws IOException {
		if (length >= 0) {
			if (streamedBody == null) {
				sendHeaders(length);
				requestSent = true;
				streamedBody = new OutputStream() {
					public void write(int b) throws IOException {
						sockOut.write(b);
					}

					public void write(byte[] b, int off, int len) throws IOException {
						sockOut.write(b, off, len);
					}

					public void flush() throws IOException {
						sockOut.flush();
					}

					public void close() throws IOException {
						sockOut.flush();
					}
				};
			}
			return streamedBody;
		}
		if (body == null)
			body = new ByteArrayOutputStream();
		return body;
	}

	void sendRequest() throws IOException {
		if (requestSent)
			return;
		requestSent = true;
		if (body != null || doOutput && !method.equals("GET") && !method.equals("HEAD")) {
			byte[] b = body == null ? new byte[0] : body.toByteArray();
			sendHeaders(b.length);
			sockOut.write(b);
		} else
			sendHeaders(-1);
		sockOut.flush();
	}

	static String getHeader(Properties p, String key) {
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String key2 = keys.nextElement().toString();
			if (key2.equalsIgnoreCase(key))
				return p.getProperty(key2);
		}
		return null;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c = 0;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (baos.size() > 65536)
				throw new IOException("HTTP header line too long");
			baos.write(c);
		}
		if (c < 0 && baos.size() == 0)
			return null;
		String s = new String(baos.toByteArray(), "UTF8");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	void readResponse() throws IOException {
		if (code >= 0)
			return;
		sendRequest();
		InputStream sin = new BufferedInputStream(sock.getInputStream());
		while (true) {
			String status = readLine(sin);
			if (status == null)
				throw new IOException("No HTTP response from " + u.safe());
			String[] parts = status.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
				throw new IOException("Not an HTTP response: " + status);
			code = Integer.parseInt(parts[1].trim());
			message = parts.length > 2 ? parts[2] : "";
			headers.removeAllElements();
			String line = null;
			while ((line = readLine(sin)) != null && !line.equals("")) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.addElement(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
			}
			// interim responses (100 Continue...) are followed by the real one
			if (code >= 200 || code == 101)
				break;
		}
		log(code + " " + message);
		try {
			String d = getHeaderField("Date");
			if (d != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				date = sdf.parse(d);
			}
		} catch (Exception e) {
		}
		String te = getHeaderField("Transfer-Encoding");
		String cl = getHeaderField("Content-Length");
		if (method.equals("HEAD") || code == 204 || code == 304)
			in = new BoundedInputStream(sin, 0);
		else if (te != null && te.toLowerCase().indexOf("chunked") >= 0)
			in = new UnChunkInputStream(sin);
		else if (cl != null)
			in = new BoundedInputStream(new FilterInputStream(sin) {
				public int read() throws IOException {
					return check(super.read());
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return check(super.read(b, off, len));
				}

				int check(int r) throws IOException {
					if (r < 0)
						throw new EOFException("Connection closed before the end of the body from " + u.safe());
					return r;
				}
			}, Long.parseLong(cl.trim()));
		else
			in = sin;
		final InputStream in2 = in;
		in = new FilterInputStream(in2) {
			public void close() throws IOException {
				disconnect();
			}
		};
	}

	public int getResponseCode() throws IOException {
		readResponse();
		return code;
	}

	public String getResponseMessage() throws IOException {
		readResponse();
		return message;
	}

	/** The response body, also for error statuses. */
	public InputStream getInputStream() throws IOException {
		readResponse();
		return in;
	}

	/** The first response header of that name (any case), or null. */
	public String getHeaderField(String key) {
		for (int x = 0; x < headers.size(); x++) {
			String[] h = (String[]) headers.elementAt(x);
			if (h[0].equalsIgnoreCase(key))
				return h[1];
		}
		return null;
	}

	/** The value of a cookie the response set, or null. */
	public String getCookie(String name) {
		for (int x = 0; x < headers.size(); x++) {
			String[] h = (String[]) headers.elementAt(x);
			if (!h[0].equalsIgnoreCase("Set-Cookie"))
				continue;
			String c = h[1].indexOf(';') >= 0 ? h[1].substring(0, h[1].indexOf(';')) : h[1];
			if (c.indexOf('=') > 0 && c.substring(0, c.indexOf('=')).trim().equals(name))
				return c.substring(c.indexOf('=') + 1).trim();
		}
		return null;
	}

	public void disconnect() {
		try {
			if (sock != null)
				sock.close();
		} catch (IOException e) {
		}
	}
}
