package com.branevik.utils.syslog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends messages to a syslog server asynchronously over UDP, TCP or TLS.
 * 
 * <p>
 * A background daemon thread does the actual network work, so callers of
 * {@link #info(String)} and friends never block on the network — a call only
 * drops the message if the internal bounded queue is full or the sender is
 * closed. The TCP/TLS connection is made lazily; a stale cached connection is
 * reconnected once, and a message that still fails is dropped. After a failed
 * connect, new attempts wait for the configured reconnect delay.
 * 
 * <p>
 * Messages produced by the level shortcut methods get the severity from the
 * method name. Use {@link #log(SyslogSeverity, String)} to log with an explicit
 * severity.
 * 
 * <p>
 * Call {@link #close()} when finished to flush pending messages and release the
 * connection.
 */
public class SyslogSender implements Closeable {

	// the local clock/zone is always used for the message timestamp, never GMT
	private static final DateTimeFormatter LEGACY_TIME = DateTimeFormatter.ofPattern("MMM ppd HH:mm:ss", Locale.ENGLISH);
	private static final DateTimeFormatter RFC5424_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
	private static final byte[][] STOP = new byte[0][];

	private final SyslogConfig config;
	private final BlockingQueue<byte[][]> queue;
	private final Thread thread;
	private final AtomicLong pending = new AtomicLong();
	private final AtomicLong sent = new AtomicLong();
	private final AtomicLong dropped = new AtomicLong();
	private final Object idle = new Object();
	private volatile boolean closed = false;
	private volatile Exception lastError = null;

	// only ever touched by the background thread
	private DatagramSocket udp;
	private Socket tcp;
	private OutputStream tcpOut;
	private long nextConnectAttempt = 0;

	/**
	 * Creates a sender and starts the background delivery thread. The transport is
	 * not contacted until the first message is sent.
	 * 
	 * @param config the connection and formatting options
	 */
	public SyslogSender(SyslogConfig config) {
		this.config = config;
		queue = new ArrayBlockingQueue<byte[][]>(Math.max(1, config.getMaxQueueSize()));
		thread = new Thread(this::sendLoop, "SyslogSender " + config.getProtocol() + " " + config.getHost() + ":" + config.getPort());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return the configuration this sender was created with
	 */
	public SyslogConfig getConfig() {
		return config;
	}

	/**
	 * Enqueues a message for asynchronous delivery. This never blocks on the
	 * network.
	 * 
	 * @param severity the severity (and therefore priority) of the message
	 * @param message  the log message
	 * @return false only if the message was dropped because the queue is full or
	 *         the sender is closed
	 */
	public boolean log(SyslogSeverity severity, String message) {
		if (closed) {
			dropped.incrementAndGet();
			return false;
		}
		byte[][] frames = encode(config, severity == null ? SyslogSeverity.INFO : severity, message == null ? "" : message, ZonedDateTime.now());
		pending.incrementAndGet();
		if (queue.offer(frames))
			return true;
		done();
		dropped.incrementAndGet();
		return false;
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean emergency(String message) {
		return log(SyslogSeverity.EMERGENCY, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean alert(String message) {
		return log(SyslogSeverity.ALERT, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean critical(String message) {
		return log(SyslogSeverity.CRITICAL, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean error(String message) {
		return log(SyslogSeverity.ERROR, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean warn(String message) {
		return log(SyslogSeverity.WARNING, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean notice(String message) {
		return log(SyslogSeverity.NOTICE, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean info(String message) {
		return log(SyslogSeverity.INFO, message);
	}

	/**
	 * @see #log(SyslogSeverity, String)
	 */
	public boolean debug(String message) {
		return log(SyslogSeverity.DEBUG, message);
	}

	/**
	 * @return the number of messages delivered to the network so far
	 */
	public long getSentCount() {
		return sent.get();
	}

	/**
	 * @return the number of messages dropped due to a full queue, a closed sender,
	 *         a failed connection or a send error so far
	 */
	public long getDroppedCount() {
		return dropped.get();
	}

	/**
	 * @return the last send error, or null if nothing ever failed
	 */
	public Exception getLastError() {
		return lastError;
	}

	/**
	 * Blocks until every queued message has been handled (sent or dropped) or the
	 * timeout elapsed.
	 * 
	 * @param timeoutMillis the maximum time to wait
	 * @return true if all queued messages were handled, false if the timeout
	 *         elapsed
	 * @throws InterruptedException if the calling thread was interrupted
	 */
	public boolean flush(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (idle) {
			while (pending.get() > 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				idle.wait(left);
			}
			return true;
		}
	}

	/**
	 * Waits up to two seconds for the queued messages to be handled, then discards
	 * whatever is left and stops the background thread, releasing the connection.
	 */
	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		try {
			flush(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// drop anything still queued so close() cannot hang on a stuck connection
		while (queue.poll() != null) {
			dropped.incrementAndGet();
			done();
		}
		queue.offer(STOP);
		try {
			thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (thread.isAlive())
			thread.interrupt();
	}

	private void done() {
		if (pending.decrementAndGet() <= 0) {
			synchronized (idle) {
				idle.notifyAll();
			}
		}
	}

	// ---- background delivery thread -------------------------------------------------

	private void sendLoop() {
		while (true) {
			byte[][] frames;
			try {
				frames = queue.take();
			} catch (InterruptedException e) {
				// an interrupt only ends the loop once the sender is closed
				if (closed)
					break;
				continue;
			}
			if (frames == STOP)
				break;
			try {
				send(frames);
				sent.incrementAndGet();
			} catch (Exception e) {
				lastError = e;
				dropped.incrementAndGet();
				disconnect();
			} finally {
				done();
			}
		}
		disconnect();
		if (udp != null)
			udp.close();
	}

	private void send(byte[][] frames) throws IOException {
		if (config.getProtocol() == SyslogConfig.Protocol.UDP) {
			// checked every run so a DNS change is picked up; resolving on the background
			// thread means it can never stall a logging call
			InetSocketAddress to = new InetSocketAddress(config.getHost(), config.getPort());
			if (to.isUnresolved())
				throw new IOException("cannot resolve syslog host " + config.getHost());
			if (udp == null)
				udp = new DatagramSocket();
			for (int x = 0; x < frames.length; x++)
				udp.send(new DatagramPacket(frames[x], frames[x].length, to));
		} else {
			boolean fresh = tcpOut == null;
			try {
				write(frames);
			} catch (IOException e) {
				disconnect();
				// a connection that was just established failed: give up on this message
				if (fresh)
					throw e;
				// the cached connection went stale: reconnect once
				write(frames);
			}
		}
	}

	private void write(byte[][] frames) throws IOException {
		if (tcpOut == null)
			connect();
		for (int x = 0; x < frames.length; x++)
			tcpOut.write(frames[x]);
		tcpOut.flush();
	}

	private void connect() throws IOException {
		long now = System.currentTimeMillis();
		if (now < nextConnectAttempt)
			throw new IOException("syslog host " + config.getHost() + ":" + config.getPort() + " unreachable, waiting before reconnecting");

		// connect with a timeout, so a dead host or cable can never stall the thread in
		// the OS default connect timeout
		Socket s = new Socket();
		try {
			InetSocketAddress to = new InetSocketAddress(config.getHost(), config.getPort());
			if (to.isUnresolved())
				throw new IOException("cannot resolve syslog host " + config.getHost());
			s.setKeepAlive(true);
			s.setTcpNoDelay(true);
			s.connect(to, config.getConnectTimeoutMillis());

			if (config.getProtocol() == SyslogConfig.Protocol.TLS) {
				SSLSocketFactory factory = config.getSslSocketFactory() != null ? config.getSslSocketFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault();
				// the socket is already connected, so the handshake only needs a read timeout
				SSLSocket tls = (SSLSocket) factory.createSocket(s, config.getHost(), config.getPort(), true);
				if (config.isVerifyHostname()) {
					// make the handshake check that the certificate matches the host name
					SSLParameters params = tls.getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					tls.setSSLParameters(params);
				}
				tls.setSoTimeout(config.getConnectTimeoutMillis());
				tls.startHandshake();
				tls.setSoTimeout(0);
				s = tls;
			}
			tcp = s;
			tcpOut = s.getOutputStream();
			nextConnectAttempt = 0;
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignore2) {
			}
			nextConnectAttempt = now + config.getReconnectDelayMillis();
			throw e;
		}
	}

	private void disconnect() {
		if (tcp != null) {
			try {
				tcp.close();
			} catch (IOException ignore) {
			}
		}
		tcp = null;
		tcpOut = null;
	}

	// ---- message building -----------------------------------------------------------

	static byte[][] encode(SyslogConfig config, SyslogSeverity severity, String message, ZonedDateTime when) {
		Charset cs = config.getCharset();
		int pri = config.getFacility().code * 8 + severity.code;
		StringBuilder header = new StringBuilder(64);
		StringBuilder body = new StringBuilder(message.length() + 32);

		if (config.getFormat() == SyslogConfig.Format.RFC5424) {
			header.append('<').append(pri).append(">1 ");
			header.append(config.isSendLocalTimestamp() ? RFC5424_TIME.format(when) : "-").append(' ');
			header.append(config.isSendLocalName() ? token(config.getLocalName(), 255) : "-").append(' ');
			header.append(config.getIdent().trim().isEmpty() ? "-" : token(config.getIdent(), 48)).append(" - - - ");
			body.append(message);
		} else {
			header.append('<').append(pri).append('>');
			if (config.isSendLocalTimestamp())
				header.append(LEGACY_TIME.format(when)).append(' ');
			if (config.isSendLocalName())
				header.append(config.getLocalName()).append(' ');
			if (!config.getIdent().isEmpty())
				body.append(config.getIdent()).append(": ");
			body.append(message);
		}

		byte[] h = header.toString().getBytes(cs);
		byte[] b = body.toString().getBytes(cs);
		List<byte[]> parts = new ArrayList<byte[]>();
		int max = config.getMaxMessageLength();
		byte[] dots = "...".getBytes(cs);
		boolean utf8 = cs.equals(StandardCharsets.UTF_8);

		if (max <= 0 || (h.length + b.length <= max) || (max - h.length - 2 * dots.length <= 0)) {
			parts.add(concat(h, null, b, 0, b.length, null));
		} else if (config.isTruncateMessage()) {
			parts.add(concat(h, null, b, 0, cut(b, 0, max - h.length, utf8), null));
		} else {
			int pos = cut(b, 0, max - h.length - dots.length, utf8);
			parts.add(concat(h, null, b, 0, pos, dots));
			int end;
			while ((b.length - pos) > (max - h.length - dots.length)) {
				end = cut(b, pos, max - h.length - 2 * dots.length, utf8);
				parts.add(concat(h, dots, b, pos, end, dots));
				pos = end;
			}
			parts.add(concat(h, dots, b, pos, b.length, null));
		}

		byte[][] frames = parts.toArray(new byte[parts.size()][]);
		if (config.getProtocol() != SyslogConfig.Protocol.UDP) {
			for (int x = 0; x < frames.length; x++)
				frames[x] = frame(config.getFraming(), frames[x]);
		}
		return frames;
	}

	// returns the end of a chunk of at most room bytes (at least one) starting at
	// from; for UTF-8 the end is moved back to a character start unless that would
	// leave the chunk empty
	private static int cut(byte[] b, int from, int room, boolean utf8) {
		int end = Math.min(b.length, from + Math.max(1, room));
		if (utf8 && end < b.length) {
			int back = end;
			while ((back > from) && ((b[back] & 0xC0) == 0x80))
				--back;
			if (back > from)
				end = back;
		}
		return end;
	}

	private static byte[] concat(byte[] header, byte[] prefix, byte[] body, int from, int to, byte[] suffix) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(header.length + (to - from) + 8);
		out.write(header, 0, header.length);
		if (prefix != null)
			out.write(prefix, 0, prefix.length);
		out.write(body, from, to - from);
		if (suffix != null)
			out.write(suffix, 0, suffix.length);
		return out.toByteArray();
	}

	private static byte[] frame(SyslogConfig.Framing framing, byte[] message) {
		if (framing == SyslogConfig.Framing.OCTET_COUNTING) {
			byte[] len = (message.length + " ").getBytes(StandardCharsets.US_ASCII);
			byte[] out = new byte[len.length + message.length];
			System.arraycopy(len, 0, out, 0, len.length);
			System.arraycopy(message, 0, out, len.length, message.length);
			return out;
		}
		byte[] out = new byte[message.length + 1];
		System.arraycopy(message, 0, out, 0, message.length);
		out[message.length] = '\n';
		return out;
	}

	private static String token(String s, int max) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < s.length() && sb.length() < max; x++) {
			char c = s.charAt(x);
			sb.append((c > 0x20) && (c < 0x7f) ? c : '_');
		}
		return sb.length() == 0 ? "-" : sb.toString();
	}
}
