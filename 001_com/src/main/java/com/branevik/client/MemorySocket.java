package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/* One end of a connected socket pair in memory. What one end writes, the other reads; each
   direction is a byte buffer that starts at the window size and grows up to the buffer limit,
   after which a writer waits for the reader. Closing or shutting down output gives the reader EOF
   once it has read what was written; closing or shutting down input makes the writer fail. */
public class MemorySocket extends Socket {

	public static InetAddress LOOPBACK_V4 = InetAddress.getLoopbackAddress();
	static {
		try {
			LOOPBACK_V4 = InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
		} catch (Exception e) {
		}
	}
	static final AtomicInteger ports = new AtomicInteger(0);

	/** A made-up ephemeral port number, for ends that have no TCP port of their own. */
	public static int nextPort() {
		return 49152 + (ports.getAndIncrement() & 0x3fff);
	}

	/** One direction of the pair. */
	static class Pipe {
		byte[] buf;
		int start = 0;
		int count = 0;
		final int limit;
		boolean writeClosed = false;
		boolean readClosed = false;

		Pipe(int window, int limit) {
			this.limit = Math.max(limit, 1);
			buf = new byte[Math.max(1, Math.min(window, this.limit))];
		}

		synchronized void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (readClosed)
					throw new SocketException("Connection reset by peer: the other end is closed");
				if (writeClosed)
					throw new SocketException("Socket output is shutdown");
				if (count == buf.length && buf.length < limit) {
					byte[] b2 = new byte[(int) Math.min((long) buf.length * 2, limit)];
					for (int x = 0; x < count; x++)
						b2[x] = buf[(start + x) % buf.length];
					buf = b2;
					start = 0;
				}
				if (count == buf.length) {
					try {
						wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					continue;
				}
				int pos = (start + count) % buf.length;
				int n = Math.min(len, Math.min(buf.length - count, buf.length - pos));
				System.arraycopy(b, off, buf, pos, n);
				count += n;
				off += n;
				len -= n;
				notifyAll();
			}
		}

		synchronized int read(byte[] b, int off, int len, int timeout) throws IOException {
			if (len == 0)
				return 0;
			long until = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
			while (count == 0) {
				if (readClosed || writeClosed)
					return -1;
				try {
					if (timeout > 0) {
						long left = until - System.currentTimeMillis();
						if (left <= 0)
							throw new SocketTimeoutException("Read timed out");
						wait(left);
					} else
						wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			if (readClosed)
				return -1;
			int n = Math.min(len, Math.min(count, buf.length - start));
			System.arraycopy(buf, start, b, off, n);
			start = (start + n) % buf.length;
			count -= n;
			notifyAll();
			return n;
		}

		synchronized int available() {
			return readClosed ? 0 : count;
		}

		synchronized void closeWrite() {
			writeClosed = true;
			notifyAll();
		}

		synchronized void closeRead() {
			readClosed = true;
			count = 0;
			notifyAll();
		}
	}

	Pipe in;
	Pipe out;
	MemorySocket other = null;
	int localPort;
	int remotePort;
	int soTimeout = 0;
	volatile boolean closed = false;
	boolean inputShutdown = false;
	boolean outputShutdown = false;
	volatile Runnable readListener = null;
	InputStream is = null;
	OutputStream os = null;

	MemorySocket(Pipe in, Pipe out, int localPort, int remotePort) {
		this.in = in;
		this.out = out;
		this.localPort = localPort;
		this.remotePort = remotePort;
		is = new InputStream() {
			byte[] one = new byte[1];

			public int read() throws IOException {
				int n = read(one, 0, 1);
				return n <= 0 ? -1 : (one[0] & 0xff);
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (closed)
					throw new SocketException("Socket is closed");
				int n = MemorySocket.this.in.read(b, off, len, soTimeout);
				Runnable r = readListener;
				if (n > 0 && r != null)
					r.run();
				return n;
			}

			public int available() throws IOException {
				return MemorySocket.this.in.available();
			}

			public void close() throws IOException {
				MemorySocket.this.close();
			}
		};
		os = new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (closed)
					throw new SocketException("Socket is closed");
				MemorySocket.this.out.write(b, off, len);
			}

			public void close() throws IOException {
				MemorySocket.this.close();
			}
		};
	}

	/** A connected pair: [0] is the end for the listener on port, [1] the caller's end. */
	public static MemorySocket[] newAcceptedPair(int port) {
		return pair(64 * 1024, 1024 * 1024, port, nextPort());
	}

	/** A connected pair whose directions start at window bytes and hold at most bufferLimit bytes. */
	public static MemorySocket[] newPair(int window, int bufferLimit) {
		return pair(window, bufferLimit, nextPort(), nextPort());
	}

	static MemorySocket[] pair(int window, int bufferLimit, int port0, int port1) {
		Pipe a = new Pipe(window, bufferLimit);
		Pipe b = new Pipe(window, bufferLimit);
		MemorySocket s0 = new MemorySocket(a, b, port0, port1);
		MemorySocket s1 = new MemorySocket(b, a, port1, port0);
		s0.other = s1;
		s1.other = s0;
		return new MemorySocket[] { s0, s1 };
	}

	/** Runs after each read that returned data on this end; null clears it. */
	public void setReadListener(Runnable r) {
		readListener = r;
	}

	public InputStream getInputStream() throws IOException {
		if (closed)
			throw new SocketException("Socket is closed");
		return is;
	}

	public OutputStream getOutputStream() throws IOException {
		if (closed)
			throw new SocketException("Socket is closed");
		return os;
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {
		if (timeout < 0)
			throw new IllegalArgumentException("timeout can't be negative");
		soTimeout = timeout;
	}

	public synchronized int getSoTimeout() throws SocketException {
		return soTimeout;
	}

	public synchronized void close() throws IOException {
		if (closed)
			return;
		closed = true;
		in.closeRead();
		out.closeWrite();
	}

	public boolean isClosed() {
		return closed;
	}

	public void shutdownInput() throws IOException {
		inputShutdown = true;
		in.closeRead();
	}

	public void shutdownOutput() throws IOException {
		outputShutdown = true;
		out.closeWrite();
	}

	public boolean isInputShutdown() {
		return inputShutdown;
	}

	public boolean isOutputShutdown() {
		return outputShutdown;
	}

	public boolean isConnected() {
		return true;
	}

	public boolean isBound() {
		return true;
	}

	public int getPort() {
		return remotePort;
	}

	public int getLocalPort() {
		return localPort;
	}

	public InetAddress getInetAddress() {
		return LOOPBACK_V4;
	}

	public InetAddress getLocalAddress() {
		return LOOPBACK_V4;
	}

	public SocketAddress getRemoteSocketAddress() {
		return new InetSocketAddress(LOOPBACK_V4, remotePort);
	}

	public SocketAddress getLocalSocketAddress() {
		return new InetSocketAddress(LOOPBACK_V4, localPort);
	}

	public void setTcpNoDelay(boolean on) {
	}

	public void setKeepAlive(boolean on) {
	}

	public void setSoLinger(boolean on, int linger) {
	}

	public String toString() {
		return "MemorySocket[addr=" + LOOPBACK_V4 + ",port=" + remotePort + ",localport=" + localPort + (closed ? ",closed" : "") + "]";
	}
}
