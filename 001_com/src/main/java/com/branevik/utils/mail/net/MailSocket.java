/*
 * Wraps one client TCP connection for line-based mail protocols: connect picks a plain, TLS or
 * socket-factory path from the properties and hands the socket to the constructor, which builds
 * the stream stacks. Reads go from the socket through a tracing stream into one buffer indexed by
 * pos and lim. readLineBytes, readExact, readDotTerminated and the view from getInputStream all
 * share that buffer, so their calls may be mixed in any order. Writes go through a buffer, then
 * tracing, then an optional write-timeout stream. startTls swaps the socket and rebuilds both
 * stacks, so an output stream taken from getOutputStream before it still writes to the plain
 * socket.
 */
package com.branevik.utils.mail.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A blocking client socket for the mail protocols.
 * 
 * <p>
 * Reading goes through one fixed-size buffer that serves both line reads
 * and block reads. Lines longer than the buffer are gathered in a scratch
 * buffer. Writing is buffered and flushed per command line.
 * </p>
 * 
 * <p>
 * When debugging is on, every byte that crosses the socket, in both
 * directions and after the TLS layer, is copied to the trace.
 * </p>
 * 
 * @see MailProperties
 */
public final class MailSocket implements Closeable {
	/** How long to wait for a connection to be made, in milliseconds. */
	public static final int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;

	/** How long to wait for a read to be satisfied, in milliseconds. */
	public static final int DEFAULT_TIMEOUT = 300 * 1000;

	/** The longest line we will read, without the line ending. */
	public static final int DEFAULT_MAX_LINE_LENGTH = 8 * 1024 * 1024;

	/** The write timeout when none is set, in milliseconds; 0 means none. */
	private static final int DEFAULT_WRITE_TIMEOUT = 0;

	/** Size of the read buffer and of the write buffer. */
	private static final int BUFSIZE = 16 * 1024;

	/**
	 * Shared by every instance and created on first use by writeTimer(); only write-timeout
	 * streams schedule on it.
	 */
	private static ScheduledThreadPoolExecutor writeTimer;

	private final MailProperties props;
	private final String host;
	/**
	 * The remote port the socket reports, which differs from the requested port when
	 * socketFactory.port is set.
	 */
	private final int port;
	private final int connectTimeout;
	/**
	 * Not final because setReadTimeout changes it; startTls applies it again to the new SSL
	 * socket.
	 */
	private int readTimeout;
	private final int writeTimeout;

	/**
	 * One trace object is shared by the input and output tracing streams, so suppressTrace hides
	 * both directions at once.
	 */
	private final Trace trace;

	/**
	 * Replaced by the SSL socket in startTls; close and the other accessors then act on the new
	 * one.
	 */
	private Socket socket;
	private boolean tls;
	/**
	 * Socket input wrapped for tracing; fill reads from it, and large reads bypass buf by reading
	 * it directly.
	 */
	private InputStream raw;
	private OutputStream out;

	/**
	 * Unread bytes are buf[pos, lim); pos == lim means the buffer is empty and the next read must
	 * call fill.
	 */
	private final byte[] buf = new byte[BUFSIZE];
	private int pos = 0;
	private int lim = 0;

	private int maxLineLength = DEFAULT_MAX_LINE_LENGTH;

	/**
	 * Created once; it reads the fields directly, so it keeps working across startTls.
	 */
	private final InputStream view = new BufferedView();

	private MailSocket(MailProperties props, String host, int port, Socket socket, boolean tls, int connectTimeout, int readTimeout, int writeTimeout) throws IOException {
		this.props = props;
		this.host = host;
		// A connected socket reports its remote port; only an unconnected one returns 0, and then
		// the argument is kept.
		this.port = socket.getPort() > 0 ? socket.getPort() : port;
		this.socket = socket;
		this.tls = tls;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.writeTimeout = writeTimeout;
		// A null print stream turns all tracing off; Trace.on and isDebug both test for it.
		this.trace = new Trace(props.isDebug() ? props.getDebugOut() : null);

		// Must run after socket and trace are set, since it wraps the socket's streams with this
		// trace.
		streams();
	}

	/**
	 * Opens a connection to a host.
	 * 
	 * <p>
	 * The connection is made directly, over TLS, or through a configured
	 * socket factory, as the properties say. If the socket factory fails and
	 * fallback is allowed, a plain socket is used instead.
	 * </p>
	 * 
	 * @param props The properties that drive the connection.
	 * @param host The host to connect to.
	 * @param port The port to connect to.
	 * @param ssl Is the socket to be layered to SSL before it is used?
	 * @return A connected socket.
	 * @exception SocketConnectException If the connection can not be made.
	 * @exception IOException If the connection can not be made.
	 */
	public static MailSocket connect(MailProperties props, String host, int port, boolean ssl) throws IOException {
		if (host == null)
			throw new IllegalArgumentException("no host to connect to");

		// Each timeout comes from the properties, with its default when unset; timeout() turns
		// negatives into 0.
		int cto = timeout(props, "connectiontimeout", DEFAULT_CONNECT_TIMEOUT);
		int to = timeout(props, "timeout", DEFAULT_TIMEOUT);
		int wto = timeout(props, "writetimeout", DEFAULT_WRITE_TIMEOUT);
		// The ssl argument or ssl.enable forces direct TLS, and this branch wins over any socket
		// factory settings.
		boolean useSsl = ssl || props.getBoolean("ssl.enable", false);

		props.debug("trying to connect to host \"" + host + "\", port " + port + ", isSSL " + useSsl);

		Socket s;
		boolean tls = false;
		Object sfo = props.getObject("socketFactory");
		String sfClass = props.getString("socketFactory.class");
		// A blank class name counts as none, so only a factory instance or a non-blank class name
		// selects the factory branch.
		if (sfClass != null && sfClass.trim().length() == 0)
			sfClass = null;

		if (useSsl) {
			Socket plain = tcp(props, null, host, port, cto, to);
			try {
				// If layering throws, the plain socket is closed before the error is rethrown, so
				// a failed handshake leaves nothing open.
				s = Tls.layer(plain, Tls.factory(props).factory, props, host, port);
				tls = true;
			} catch (IOException | RuntimeException e) {
				quietClose(plain);
				throw e;
			}
		} else if (sfo instanceof SocketFactory || sfClass != null) {
			// A positive socketFactory.port replaces the requested port for the factory connection
			// only; the plain fallback still uses the requested port.
			int sfPortSet = props.getInt("socketFactory.port", -1);
			int sfPort = sfPortSet > 0 ? sfPortSet : port;
			// Fallback defaults to true, so a failing factory gives way to a plain socket unless
			// turned off.
			boolean fallback = props.getBoolean("socketFactory.fallback", true);
			String desc = sfo instanceof SocketFactory ? "socket factory instance " + sfo : "socket factory class " + sfClass.trim();
			Socket fs = null;
			try {
				SocketFactory sf;
				try {
					sf = sfo instanceof SocketFactory ? (SocketFactory) sfo : Tls.socketFactoryClass(sfClass.trim());
				} catch (Exception e) {
					throw new SocketConnectException(host, sfPortSet, cto, "unknown socket factory", e);
				}
				// An SSL factory is not asked to create the socket: a plain socket is connected
				// first and then layered with a TLS choice built around that factory.
				if (sf instanceof SSLSocketFactory) {
					fs = tcp(props, null, host, sfPort, cto, to);
					try {
						// If layering throws, fs still holds the plain socket, so the catch
						// clauses below can close it.
						fs = Tls.layer(fs, Tls.factory(props, (SSLSocketFactory) sf), props, host, sfPort);
						tls = true;
					} catch (RuntimeException e) {
						throw new SocketConnectException(host, sfPort, cto, desc, e);
					}
				} else {
					fs = tcp(props, sf, host, sfPort, cto, to);
				}
				s = fs;
			} catch (SocketTimeoutException e) {
				quietClose(fs);
				throw e;
			} catch (IOException e) {
				quietClose(fs);
				if (!fallback || e.getCause() instanceof SocketTimeoutException)
					throw e;
				props.debug("socket factory failed, using a plain socket: " + e);
				// The fallback connects to the original port, not sfPort.
				s = tcp(props, null, host, port, cto, to);
			}
		} else {
			s = tcp(props, null, host, port, cto, to);
		}

		// If building the streams fails, the connected socket is closed, so the caller never gets
		// an open socket it cannot reach.
		try {
			return new MailSocket(props, host, port, s, tls, cto, to, wto);
		} catch (IOException e) {
			quietClose(s);
			throw e;
		}
	}

	/**
	 * Creates, optionally binds, connects and sets the read timeout on one socket; every failure
	 * closes it and becomes a SocketConnectException.
	 */
	private static Socket tcp(MailProperties props, SocketFactory sf, String host, int port, int cto, int to) throws IOException {
		Socket s = null;
		try {
			String localAddress = props.getString("localaddress");
			int localPort = props.getInt("localport", 0);
			s = sf == null ? new Socket() : sf.createSocket();
			// Binding happens only when a local address or port is set; a port with no address
			// binds on the wildcard address.
			if (localAddress != null || localPort > 0)
				s.bind(new InetSocketAddress(localAddress == null ? null : InetAddress.getByName(localAddress), localPort));
			s.connect(new InetSocketAddress(host, port), cto);
			s.setSoTimeout(to);
			return s;
		} catch (IOException | IllegalArgumentException e) {
			quietClose(s);
			throw new SocketConnectException(host, port, cto, null, e);
		}
	}

	/**
	 * Returns def when toInt gives back the MIN_VALUE sentinel, 0 for a negative value and the
	 * value otherwise; for example -5 becomes 0, which means no read timeout on the socket and no
	 * write-timeout stream.
	 */
	private static int timeout(MailProperties props, String name, int def) {
		Object o = props.getObject(name);
		int unset = Integer.MIN_VALUE;
		int t = MailProperties.toInt(o, unset);
		if (t == unset)
			return def;
		return t < 0 ? 0 : t;
	}

	/**
	 * Layers the connection to TLS.
	 * 
	 * <p>
	 * Any bytes that have been received but not yet read are thrown away.
	 * If the handshake fails, the connection is closed.
	 * </p>
	 * 
	 * @exception IOException If the connection already uses TLS, or if it can not be layered.
	 */
	public void startTls() throws IOException {
		if (tls)
			throw new IOException("the connection already uses TLS");

		// Send what is still buffered before the handshake.
		out.flush();

		// Bytes still in buf arrived in plain text before the handshake; resetting pos and lim
		// discards them so no later read returns them, though fill already copied them to the
		// trace.
		if (lim > pos)
			debug("dropping " + (lim - pos) + " bytes received before the TLS handshake");
		pos = 0;
		lim = 0;

		SSLSocket ssl;
		Tls.Choice f = null;
		try {
			f = Tls.factory(props);
			// The handshake runs on the current plain socket with the stored host and port.
			ssl = Tls.layer(socket, f.factory, props, host, port);
			ssl.setSoTimeout(readTimeout);
		} catch (IOException e) {
			// Any failure closes the connection, so the caller cannot go on in plain text after a
			// failed upgrade.
			close();
			throw e;
		} catch (RuntimeException e) {
			close();
			throw new IOException("Exception in startTLS using " + (f == null ? "default SSL socket factory" : f.description) + ": host, port: " + host + ", " + port + "; Exception: " + e, e);
		}

		// Socket, flag and streams are swapped only after a successful handshake; streams()
		// rebuilds both stacks on the SSL socket.
		socket = ssl;
		tls = true;
		streams();
	}

	/**
	 * Is the connection layered to TLS?
	 */
	public boolean isTls() {
		return tls;
	}

	/**
	 * On output, bytes pass the buffer first, then the trace, then the timer, so the trace sees
	 * output only when the buffer hands it down, and the timeout covers each chunk passed to the
	 * socket.
	 */
	private void streams() throws IOException {
		raw = new TraceInputStream(socket.getInputStream(), trace);
		OutputStream o = socket.getOutputStream();
		if (writeTimeout > 0)
			o = new TimedOutputStream(o, socket, writeTimeout);
		out = new BufferedOutputStream(new TraceOutputStream(o, trace), BUFSIZE);
	}

	/**
	 * Reads one line from the server.
	 * 
	 * <p>
	 * A line is a run of bytes, taken as ISO-8859-1, up to the first LF.
	 * A CR before the LF is removed.
	 * </p>
	 * 
	 * @return The line, or <code>null</code> if the server has closed the connection.
	 * @exception IOException If something goes wrong reading the socket, or the line is too long.
	 */
	public String readLine() throws IOException {
		byte[] b = readLineBytes();
		return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads one line from the server, decoded with the given charset.
	 * 
	 * @param cs The charset the line is in.
	 * @return The line, or <code>null</code> if the server has closed the connection.
	 * @see #readLine()
	 */
	public String readLine(Charset cs) throws IOException {
		byte[] b = readLineBytes();
		return b == null ? null : new String(b, cs);
	}

	/**
	 * Reads one line without turning it into a String.
	 * 
	 * @return The line without its line ending, or <code>null</code> if the server has closed the connection with nothing left.
	 * @exception IOException If something goes wrong reading the socket, or the line is too long.
	 * @see #readLine()
	 */
	public byte[] readLineBytes() throws IOException {
		// Scans buf for LF; a line found within the buffer is copied out directly, while one that
		// runs past lim is gathered in acc across fills. With maxLineLength 10, a 10-byte line
		// plus CR totals 11 and passes the first check, which leaves room for the CR; an 11-byte
		// line without CR also passes it but fails after strip.
		ByteArrayOutputStream acc = null;
		for (;;) {
			// Refill only when buf is empty; at end of stream a partial line is returned with its
			// CR stripped, and null only when nothing was gathered.
			if (pos >= lim && fill() < 0) {
				// The server has gone without finishing a line: hand out what it left.
				if (acc == null)
					return null;
				return strip(acc.toByteArray(), acc.size());
			}

			int start = pos;
			while (pos < lim && buf[pos] != '\n')
				pos++;

			int len = pos - start;
			int total = (acc == null ? 0 : acc.size()) + len;
			// Checked before the chunk is copied, so acc never holds more than maxLineLength + 1
			// bytes, even on a line with no LF.
			if (total > maxLineLength + 1)
				throw new IOException("line longer than " + maxLineLength + " bytes from " + host);

			if (pos < lim) {
				// Skip the LF.
				pos++;

				byte[] line;
				if (acc == null) {
					line = new byte[len];
					System.arraycopy(buf, start, line, 0, len);
					line = strip(line, len);
				} else {
					// Complete the line gathered so far.
					acc.write(buf, start, len);
					line = strip(acc.toByteArray(), acc.size());
				}

				if (line.length > maxLineLength)
					throw new IOException("line longer than " + maxLineLength + " bytes from " + host);
				return line;
			}

			// No LF in the buffer yet: keep this chunk and loop to refill, since pos equals lim
			// here.
			if (acc == null)
				acc = new ByteArrayOutputStream(Math.max(256, len * 2));
			acc.write(buf, start, len);
		}
	}

	/**
	 * Removes one trailing CR from the first len bytes; callers always pass len equal to b.length,
	 * because b is returned as is when there is no CR.
	 */
	private static byte[] strip(byte[] b, int len) {
		if (len > 0 && b[len - 1] == '\r') {
			byte[] c = new byte[len - 1];
			System.arraycopy(b, 0, c, 0, len - 1);
			return c;
		}
		return b;
	}

	/**
	 * Reads exactly the given number of bytes.
	 * 
	 * @param length How many bytes to read.
	 * @return Exactly that many bytes.
	 * @exception EOFException If the server closes the connection before delivering them.
	 * @see #readDotTerminated(OutputStream)
	 */
	public byte[] readExact(int length) throws IOException {
		if (length < 0)
			throw new IllegalArgumentException("negative length " + length);

		byte[] b = new byte[length];
		int off = 0;
		// Buffered bytes are used first; then a remainder of at least BUFSIZE is read straight
		// into b, and a smaller one goes through fill. For 40000 bytes with 1000 buffered, 1000
		// are copied and the other 39000 come from direct reads, each of which may return fewer
		// bytes than asked.
		while (off < length) {
			if (pos < lim) {
				int c = Math.min(lim - pos, length - off);
				System.arraycopy(buf, pos, b, off, c);
				pos += c;
				off += c;
				continue;
			}

			if (length - off >= buf.length) {
				// A large remainder is read straight into the result, bypassing the buffer.
				int r = raw.read(b, off, length - off);
				if (r < 0)
					throw new EOFException("connection closed after " + off + " of " + length + " bytes from " + host);
				off += r;
				continue;
			}

			if (fill() < 0)
				throw new EOFException("connection closed after " + off + " of " + length + " bytes from " + host);
		}
		return b;
	}

	/**
	 * Copies exactly the given number of bytes to the given stream, unchanged.
	 * 
	 * @return The number of bytes copied.
	 * @exception EOFException If the server closes the connection before delivering them.
	 * @see #readExact(int)
	 */
	public long readExact(OutputStream sink, long length) throws IOException {
		if (length < 0)
			throw new IllegalArgumentException("negative length " + length);

		long done = 0;
		while (done < length) {
			// A zero length returns 0 without reading.
			if (pos >= lim && fill() < 0)
				throw new EOFException("connection closed after " + done + " of " + length + " bytes from " + host);
			// The minimum is at most lim - pos, never above BUFSIZE, so the cast to int keeps the
			// value.
			int c = (int) Math.min(lim - pos, length - done);
			sink.write(buf, pos, c);
			pos += c;
			done += c;
		}
		return done;
	}

	/**
	 * Copies a dot-terminated multi-line response to the stream.
	 * 
	 * <p>
	 * A dot at the start of a line is removed, and the closing line made of
	 * a single dot is not copied. Line endings are copied as received.
	 * </p>
	 * 
	 * @return The number of bytes copied.
	 * @exception EOFException If the server closes the connection before the end of the response.
	 */
	public long readDotTerminated(OutputStream sink) throws IOException {
		// A byte state machine over buf: state 1 copies whole runs up to the LF at once, the other
		// states go byte by byte. For "..ab\r\n.\r\n" the sink gets ".ab\r\n" and 5 is returned;
		// bytes after the closing line stay in buf for the next read.
		long count = 0;
		int state = 0; // 0 = at the start of a line, 1 = in the middle of a line, 2 = saw a dot at line start, 3 = saw dot CR
		for (;;) {
			if (pos >= lim && fill() < 0)
				throw new EOFException("connection closed before the end of a multi-line response from " + host);

			if (state == 1) {
				// Copy up to and including the next LF.
				int start = pos;
				while (pos < lim && buf[pos] != '\n')
					pos++;
				if (pos < lim) {
					pos++;
					state = 0;
				}
				sink.write(buf, start, pos - start);
				count += (pos - start);
				continue;
			}

			int b = buf[pos++] & 0xff;
			if (state == 0) {
				if (b == '.') {
					state = 2;
					continue;
				}
				sink.write(b);
				count++;
				// A bare LF leaves us at a line start.
				state = b == '\n' ? 0 : 1;
				continue;
			}

			if (state == 2) {
				// A dot followed directly by LF also ends the response.
				if (b == '\n')
					return count;
				if (b == '\r') {
					state = 3;
					continue;
				}
				sink.write(b);
				count++;
				state = 1;
				continue;
			}

			if (b == '\n')
				return count;
			// The dot and CR were not followed by an LF: keep the CR and read this byte again as line data.
			sink.write('\r');
			count++;
			// pos is at least 1 here, because the byte was just taken from the current buffer
			// fill.
			pos--;
			state = 1;
		}
	}

	/**
	 * Returns a stream that reads through the same buffer as the line reads.
	 */
	public InputStream getInputStream() {
		return view;
	}

	/**
	 * Sets the longest line {@link #readLineBytes()} accepts; a longer line
	 * fails with an IOException.
	 */
	public void setMaxLineLength(int max) {
		if (max < 1)
			throw new IllegalArgumentException("max line length " + max);
		this.maxLineLength = max;
	}

	/**
	 * The longest line that will be read.
	 */
	public int getMaxLineLength() {
		return maxLineLength;
	}

	// Refills the buffer from the socket; returns -1 at the end of the stream.
	private int fill() throws IOException {
		// Writes buf from index 0, so it may only run when pos == lim or unread bytes would be
		// lost; every caller checks that first. At end of stream pos and lim are left unchanged.
		int n = raw.read(buf, 0, buf.length);
		if (n < 0)
			return -1;
		pos = 0;
		lim = n;
		return n;
	}

	/**
	 * Sends a command line to the server, with CR LF appended, and flushes.
	 * 
	 * <p>
	 * Each character is sent as its low byte. A CR or LF inside the line is
	 * refused.
	 * </p>
	 * 
	 * @exception IOException If something goes wrong with the socket, or the line holds a CR or LF.
	 */
	public void writeLine(String line) throws IOException {
		// The cast keeps only the low 8 bits of each char, so U+010A becomes 0x0A and is refused
		// like a real LF. The check finishes before anything is written, so a refused line sends
		// nothing.
		int n = line.length();
		byte[] b = new byte[n + 2];
		for (int x = 0; x < n; x++) {
			b[x] = (byte) line.charAt(x);
			if (b[x] == '\r' || b[x] == '\n')
				throw new IOException("CR or LF inside a command line");
		}
		b[n] = '\r';
		b[n + 1] = '\n';
		out.write(b);
		out.flush();
	}

	/**
	 * Sends a command line given as bytes, with CR LF appended, and flushes.
	 * 
	 * @exception IOException If something goes wrong with the socket, or the line holds a CR or LF.
	 * @see #writeLine(String)
	 */
	public void writeLine(byte[] line) throws IOException {
		// Every byte is checked before any is written, so a refused line leaves the output buffer
		// untouched.
		for (int x = 0; x < line.length; x++) {
			if (line[x] == '\r' || line[x] == '\n')
				throw new IOException("CR or LF inside a command line");
		}
		out.write(line);
		out.write('\r');
		out.write('\n');
		out.flush();
	}

	/**
	 * Sends bytes to the server, unchanged and without flushing.
	 * 
	 * @see #flush()
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// Data stays in the buffer until flush, writeLine, or enough bytes to fill the buffer.
		out.write(b, off, len);
	}

	/**
	 * Sends bytes to the server, unchanged and without flushing.
	 *
	 * @see #write(byte[], int, int)
	 */
	public void write(byte[] b) throws IOException {
		out.write(b, 0, b.length);
	}

	/**
	 * Sends buffered output to the server.
	 * 
	 * @exception IOException If something goes wrong with the socket, or a write times out.
	 */
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * The buffered stream to the server.
	 * 
	 * @see #flush()
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Writes a message to the trace, if debugging is on.
	 * @see #isDebug()
	 */
	public void debug(String text) {
		if (trace.out != null)
			trace.out.println("DEBUG " + props.getDebugLabel() + ": " + text);
	}

	/**
	 * Is debugging on?
	 */
	public boolean isDebug() {
		return trace.out != null;
	}

	/**
	 * Stops tracing the bytes on the wire until {@link #resumeTrace()},
	 * unless authentication debugging is on.
	 * 
	 * <p>
	 * Buffered output is flushed first, so that only what is written after
	 * this call is kept out of the trace.
	 * </p>
	 *
	 * @param note A message written to the trace in place of the hidden bytes, or <code>null</code>.
	 * @exception IOException If buffered output can not be sent.
	 * @see #resumeTrace()
	 */
	public void suppressTrace(String note) throws IOException {
		if (trace.out == null || props.isDebugAuth())
			return;
		out.flush();
		// Reads are hidden too, since both tracing streams share this flag; bytes already read
		// into buf stay in the trace.
		trace.suppressed = true;
		if (note != null)
			debug(note);
	}

	/**
	 * Turns tracing on again, after {@link #suppressTrace(String)}.
	 *
	 * @exception IOException If buffered output can not be sent.
	 */
	public void resumeTrace() throws IOException {
		if (!trace.suppressed)
			return;
		// Flushing first lets output written while hidden leave the buffer before tracing turns
		// back on.
		out.flush();
		trace.suppressed = false;
	}

	/**
	 * The host this connection was opened to.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * The port this connection is connected to.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * The properties the socket was connected with.
	 */
	public MailProperties getProperties() {
		return props;
	}

	/**
	 * The underlying socket; an {@link javax.net.ssl.SSLSocket} once TLS is in use.
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * The connect timeout, in milliseconds.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * The read timeout, in milliseconds.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Changes the read timeout; a negative value is taken as 0.
	 * 
	 * @exception IOException If the timeout can not be set on the socket.
	 */
	public void setReadTimeout(int ms) throws IOException {
		readTimeout = Math.max(0, ms);
		// Applies to the current socket only; startTls sets it again on a later SSL socket.
		socket.setSoTimeout(readTimeout);
	}

	/**
	 * Is the socket closed?
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * Closes the socket, ignoring errors.
	 */
	@Override
	public void close() {
		// After startTls this is the SSL socket.
		quietClose(socket);
	}

	private static void quietClose(Socket s) {
		// Null is tolerated because callers pass sockets that may not have been created yet.
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	@Override
	public String toString() {
		return "MailSocket[" + props.getProtocol() + " " + host + ":" + port + (tls ? " tls" : "") + "]";
	}

	/**
	 * An InputStream over the same buf, pos and lim, so bytes it consumes are gone for line reads,
	 * and the other way round.
	 */
	private final class BufferedView extends InputStream {
		@Override
		public int read() throws IOException {
			if (pos >= lim && fill() < 0)
				return -1;
			return buf[pos++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (pos >= lim) {
				// With buf empty and a request of at least BUFSIZE, it reads from raw directly and
				// skips one copy.
				if (len >= buf.length)
					return raw.read(b, off, len);
				if (fill() < 0)
					return -1;
			}
			int c = Math.min(lim - pos, len);
			System.arraycopy(buf, pos, b, off, c);
			pos += c;
			return c;
		}

		// Only the bytes already buffered.
		@Override
		public int available() throws IOException {
			// A 0 result does not mean the end of the stream; the socket may still hold data.
			return lim - pos;
		}

		// Closing the view leaves the connection open.
		@Override
		public void close() {
		}
	}

	/**
	 * on() is true only with a trace stream and no suppression; TraceOutputStream.flush still
	 * flushes the trace while suppressed.
	 */
	private static final class Trace {
		final PrintStream out;
		volatile boolean suppressed = false;

		Trace(PrintStream out) {
			this.out = out;
		}

		boolean on() {
			return out != null && !suppressed;
		}
	}

	// Copies the bytes read from the server to the trace.
	private static final class TraceInputStream extends InputStream {
		private final InputStream in;
		private final Trace trace;

		TraceInputStream(InputStream in, Trace trace) {
			this.in = in;
			this.trace = trace;
		}

		@Override
		public int read() throws IOException {
			int c = in.read();
			if (c >= 0 && trace.on()) {
				// Flushed after each read so the trace keeps up with the wire even when nothing
				// else flushes it.
				trace.out.write(c);
				trace.out.flush();
			}
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Bytes are traced when taken from the socket, by fill or a direct read, not when a
			// caller consumes them from buf.
			int n = in.read(b, off, len);
			if (n > 0 && trace.on()) {
				trace.out.write(b, off, n);
				trace.out.flush();
			}
			return n;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}

	// Copies the bytes written to the server to the trace.
	private static final class TraceOutputStream extends FilterOutputStream {
		private final Trace trace;

		TraceOutputStream(OutputStream out, Trace trace) {
			super(out);
			this.trace = trace;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			if (trace.on())
				trace.out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			if (trace.on())
				trace.out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
			if (trace.out != null)
				trace.out.flush();
		}
	}

	// Closes the socket when a write takes longer than the timeout.
	private static final class TimedOutputStream extends FilterOutputStream {
		private final Socket socket;
		private final int timeout;

		TimedOutputStream(OutputStream out, Socket socket, int timeout) {
			super(out);
			this.socket = socket;
			this.timeout = timeout;
		}

		@Override
		public void write(int b) throws IOException {
			// Each write gets its own timer; the finally cancels it whether or not the write
			// succeeded, and the remove-on-cancel policy drops it from the queue.
			ScheduledFuture<?> f = writeTimer().schedule(this::expire, timeout, TimeUnit.MILLISECONDS);
			try {
				out.write(b);
			} catch (IOException e) {
				throw timedOut(f, e);
			} finally {
				f.cancel(false);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			ScheduledFuture<?> f = writeTimer().schedule(this::expire, timeout, TimeUnit.MILLISECONDS);
			try {
				out.write(b, off, len);
			} catch (IOException e) {
				throw timedOut(f, e);
			} finally {
				f.cancel(false);
			}
		}

		/**
		 * A successful cancel means the timer had not fired, so the failure is the write's own and
		 * is passed on unchanged; otherwise expire closed the socket, and the error is reported as
		 * a write timeout.
		 */
		private static IOException timedOut(ScheduledFuture<?> f, IOException e) {
			if (f.cancel(false))
				return e;
			return new IOException("Write timed out", e);
		}

		// Closing the socket makes the blocked write fail.
		private void expire() {
			quietClose(socket);
		}
	}

	/**
	 * Synchronized so concurrent first writes create only one executor; its single daemon thread
	 * serves all sockets and may exit after 60 idle seconds, with a new one started on the next
	 * schedule.
	 */
	private static synchronized ScheduledThreadPoolExecutor writeTimer() {
		if (writeTimer == null) {
			ThreadFactory tf = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "mail write timeout");
					t.setDaemon(true);
					return t;
				}
			};
			writeTimer = new ScheduledThreadPoolExecutor(1, tf);
			// Cancelled timers leave the queue at once.
			writeTimer.setRemoveOnCancelPolicy(true);
			writeTimer.setKeepAliveTime(60, TimeUnit.SECONDS);
			writeTimer.allowCoreThreadTimeOut(true);
		}
		return writeTimer;
	}
}
