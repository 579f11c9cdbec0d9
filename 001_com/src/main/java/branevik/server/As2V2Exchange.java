package branevik.server;

import com.branevik.as2core.http.ChunkedInputStream;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.server.As2Exchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One AS2 v2 request on an HTTP session, as the endpoint sees it: the
 * request line and headers the session has read, the body still on the
 * socket (under the read timeout and the minimum rate), and the response
 * written straight to the session's output.
 */
public class As2V2Exchange implements As2Exchange {

	private final ServerSessionHTTP s;
	private final String ip;
	private final String claim;
	private final int read_timeout_secs;
	private final long min_rate_bps;
	private final String method;
	private final String target;
	private final HttpHeaders headers = new HttpHeaders();
	private final long content_length;
	private volatile boolean responded = false;
	private InputStream body = null;

	/** The grace time before the minimum rate is enforced. */
	static final long RATE_GRACE_MS = 10000L;

	public As2V2Exchange(ServerSessionHTTP s, String ip, String claim, int read_timeout_secs, long min_rate_bps) {
		this.s = s;
		this.ip = ip;
		this.claim = claim;
		this.read_timeout_secs = read_timeout_secs;
		this.min_rate_bps = min_rate_bps;
		String line = s.headers.elementAt(0).toString();
		int sp1 = line.indexOf(' ');
		int sp2 = line.lastIndexOf(' ');
		this.method = sp1 > 0 ? line.substring(0, sp1) : line;
		this.target = sp1 > 0 && sp2 > sp1 ? line.substring(sp1 + 1, sp2) : "/";
		for (int x = 1; x < s.headers.size(); x++) {
			String h = s.headers.elementAt(x).toString();
			int colon = h.indexOf(':');
			if (colon > 0)
				headers.add(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
		}
		long cl = 0;
		if (s.headerLookup.getProperty("TRANSFER-ENCODING", "").toLowerCase().indexOf("chunked") >= 0)
			cl = -1;
		else {
			try {
				cl = Long.parseLong(s.headerLookup.getProperty("CONTENT-LENGTH", "0").trim());
			} catch (NumberFormatException e) {
				cl = 0;
			}
		}
		this.content_length = cl;
	}

	public String method() {
		return method;
	}

	public String target() {
		return target;
	}

	public HttpHeaders headers() {
		return headers;
	}

	/** The body: de-chunked or cut at Content-Length, read under the timeout and the minimum rate. */
	public synchronized InputStream body() {
		if (body != null)
			return body;
		try {
			if (s.sock != null && read_timeout_secs > 0)
				s.sock.setSoTimeout(read_timeout_secs * 1000);
		} catch (IOException e) {
		}
		InputStream in = new RateGuard(s.original_is, content_length < 0 ? Long.MAX_VALUE : content_length);
		if (content_length < 0)
			in = new ChunkedInputStream(in, 8192);
		body = in;
		return body;
	}

	public long contentLength() {
		return content_length;
	}

	public String remoteAddress() {
		return ip;
	}

	public boolean expectsContinue() {
		return s.headerLookup.getProperty("EXPECT", "").trim().equalsIgnoreCase("100-continue");
	}

	public void sendContinue() throws IOException {
		s.original_os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("UTF8"));
		s.original_os.flush();
	}

	public void respond(int status, HttpHeaders h, byte[] b) throws IOException {
		responded = true;
		StringBuffer head = new StringBuffer("HTTP/1.1 " + status + " " + reason(status) + "\r\n");
		if (h != null) {
			for (java.util.Map.Entry<String, String> e : h) {
				if (e.getKey().equalsIgnoreCase("Content-Length") || e.getKey().equalsIgnoreCase("Connection"))
					continue;
				head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
		}
		head.append("Content-Length: ").append(b == null ? 0 : b.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		s.original_os.write(head.toString().getBytes("UTF8"));
		if (b != null && !method.equalsIgnoreCase("HEAD"))
			s.original_os.write(b);
		s.original_os.flush();
	}

	public void abort() {
		responded = true;
		try {
			s.sock.close();
		} catch (Throwable ignore) {
		}
	}

	public Certificate[] peerCertificates() {
		if (!(s.sock instanceof SSLSocket))
			return null;
		try {
			return ((SSLSocket) s.sock).getSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}

	public boolean secure() {
		return s.sock instanceof SSLSocket;
	}

	/** The Authorization header as sent, or null. */
	public String authorization() {
		return s.headerLookup.getProperty("AUTHORIZATION");
	}

	/** "path", "pair" or "alias": how the request was claimed. */
	public String claim() {
		return claim;
	}

	public boolean responded() {
		return responded;
	}

	/** The listener's scope: its server_item_name, else ip:port (As2V2Registry.portScope). */
	public String portScope() {
		Properties item = s.server_item;
		String name = item.getProperty("server_item_name", "");
		if (!name.equals(""))
			return name;
		return item.getProperty("ip", "") + ":" + item.getProperty("port", "");
	}

	/** An empty response that closes the connection. */
	public static void writeStatus(ServerSessionHTTP s, int status, String extra_headers) {
		try {
			String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n" + (extra_headers == null ? "" : extra_headers) + "Content-Length: 0\r\nConnection: close\r\n\r\n";
			s.original_os.write(head.getBytes("UTF8"));
			s.original_os.flush();
		} catch (Throwable ignore) {
		}
	}

	/**
	 * The client's address: the connection's peer, or, when the peer is a
	 * listed forwarder, the last X-Forwarded-For address that is not one.
	 */
	public static String trustedAddress(ServerSessionHTTP s, String trusted_forwarders) {
		String peer = s.sock.getInetAddress().getHostAddress();
		String xff = s.headerLookup.getProperty("X-FORWARDED-FOR", "").trim();
		if (xff.equals("") || !addressListed(peer, trusted_forwarders))
			return peer;
		String[] hops = xff.split(",");
		for (int x = hops.length - 1; x >= 0; x--) {
			String hop = hops[x].trim();
			if (hop.equals(""))
				continue;
			if (!addressListed(hop, trusted_forwarders))
				return hop;
		}
		return peer;
	}

	/** The refusal of the server's and the port's IP restrictions; "" when the address may connect. */
	public static String ipRestrictions(ServerSessionHTTP s, String ip) {
		return QuickConnect.validate_ip(ip, s.server_item, false);
	}

	/** Whether ip is in the list: addresses and CIDR ranges separated by commas or spaces. */
	public static boolean addressListed(String ip, String list) {
		if (ip == null || list == null)
			return false;
		String[] entries = list.split("[,\\s]+");
		for (int x = 0; x < entries.length; x++) {
			String e = entries[x].trim();
			if (e.equals(""))
				continue;
			try {
				if (e.indexOf('/') < 0) {
					if (e.equalsIgnoreCase(ip) || InetAddress.getByName(literal(e)).equals(InetAddress.getByName(literal(ip))))
						return true;
					continue;
				}
				byte[] net = InetAddress.getByName(literal(e.substring(0, e.indexOf('/')))).getAddress();
				byte[] a = InetAddress.getByName(literal(ip)).getAddress();
				int bits = Integer.parseInt(e.substring(e.indexOf('/') + 1).trim());
				if (net.length != a.length || bits < 0 || bits > net.length * 8)
					continue;
				int shift = net.length * 8 - bits;
				if (new BigInteger(1, net).shiftRight(shift).equals(new BigInteger(1, a).shiftRight(shift)))
					return true;
			} catch (Exception ex) {
				// not an address: no match
			}
		}
		return false;
	}

	/** An address literal only: a name is never looked up. */
	private static String literal(String a) throws IOException {
		if (a.indexOf(':') < 0 && !a.matches("[0-9.]+"))
			throw new IOException("not an address literal");
		return a;
	}

	private static String reason(int status) {
		switch (status) {
		case 100:
			return "Continue";
		case 200:
			return "OK";
		case 202:
			return "Accepted";
		case 204:
			return "No Content";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		case 409:
			return "Conflict";
		case 413:
			return "Content Too Large";
		case 415:
			return "Unsupported Media Type";
		case 429:
			return "Too Many Requests";
		case 500:
			return "Internal Server Error";
		case 501:
			return "Not Implemented";
		case 503:
			return "Service Unavailable";
		default:
			return "Status";
		}
	}

	/**
	 * Reads at most limit bytes of the session's input, never closes it, and
	 * fails once the body, after the grace time, arrives slower than the
	 * minimum rate.
	 */
	private final class RateGuard extends InputStream {
		private final InputStream in;
		private long left;
		private long read = 0;
		private final long start = System.currentTimeMillis();

		RateGuard(InputStream in, long limit) {
			this.in = in;
			this.left = limit;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n <= 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			if (len == 0)
				return 0;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0) {
				left -= n;
				read += n;
			}
			long elapsed = System.currentTimeMillis() - start;
			if (min_rate_bps > 0 && elapsed > RATE_GRACE_MS && read * 1000L / elapsed < min_rate_bps)
				throw new InterruptedIOException("the body arrived slower than " + min_rate_bps + " bytes per second");
			return n;
		}

		public int available() throws IOException {
			return (int) Math.min(in.available(), left);
		}

		public void close() {
			// the session's stream stays open
		}
	}
}
