/*
 * Routes a connect to a loopback address over an in-memory MemorySocket pair or a UNIX domain
 * SocketChannel, depending on two system properties keyed by flag, and uses plain TCP otherwise.
 * After connect, every overridden method checks three states in a fixed order: mem set, then sc
 * set, then the base Socket. A caller can also pass in an already-accepted channel through the
 * constructor. Channel streams are built lazily and share one selector per direction. A timeout
 * set before connect is held in a field until the transport is known.
 */
package com.branevik.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/* Drop-in for java.net.Socket inside the server:
         mem  - local targets are connected over an in-memory socket pair
                handed to a listener in the same JVM; anything else uses TCP
         uds  - local targets are connected over a UNIX domain socket
                whose path is derived from the flag and port; anything
                else uses TCP
       either setting falls back to a normal TCP socket if the in-memory
       listener or the UNIX socket is not available. */
public class BraneVikSocket extends Socket {

	/**
	 * The UNIX domain channel, opened in connect or passed to the constructor; while mem is null
	 * and this is set, all I/O and state go through it.
	 */
	private java.nio.channels.SocketChannel sc;
	private boolean isUds = false;
	private boolean isMem = false;
	private MemorySocket mem = null;
	/**
	 * Holds a timeout set before connect while mem mode is still possible; connect applies it to
	 * the MemorySocket, or to the TCP socket on fallback.
	 */
	private int memSoTimeout = 0;
	private java.io.InputStream udsIn = null;
	private java.io.OutputStream udsOut = null;
	private java.nio.channels.Selector udsReadSel = null;
	private java.nio.channels.Selector udsWriteSel = null;
	/**
	 * Milliseconds, where 0 means wait forever; only UdsInputStream reads it, so channel writes
	 * have no deadline.
	 */
	private int udsSoTimeout = 0;
	/**
	 * Ports reported by the getters for mem and channel sockets, which have no TCP ports of their
	 * own; the local port stays -1 until something assigns it.
	 */
	private int simLocalPort = -1;
	private int simRemotePort = 0;
	String flag = null;

	public BraneVikSocket(String flag) {
		this.flag = flag;
		// Only the exact string "true" enables a mode, so with flag "x" the property
		// branevik.x_allow_uds_socket must equal "true".
		isUds = System.getProperty("branevik." + flag + "_allow_uds_socket", "false").equals("true");
		isMem = System.getProperty("branevik." + flag + "_allow_mem_socket", "false").equals("true");
	}

	public BraneVikSocket(java.nio.channels.SocketChannel sc, String flag) {
		// Passing -1 marks the channel as not accepted, so the simulated local port stays -1 and
		// the remote port stays 0.
		this(sc, flag, -1);
	}

	// a positive listenerPort marks an accepted channel: the local port
	// reports the listener's port and the remote port is simulated
	public BraneVikSocket(java.nio.channels.SocketChannel sc, String flag, int listenerPort) {
		this.flag = flag;
		this.sc = sc;
		if (listenerPort > 0) {
			this.simLocalPort = listenerPort;
			this.simRemotePort = MemorySocket.nextPort();
		}
		isUds = System.getProperty("branevik." + flag + "_allow_uds_socket", "false").equals("true");
		isMem = System.getProperty("branevik." + flag + "_allow_mem_socket", "false").equals("true");
	}

	/**
	 * Matches only these literal spellings, lowercased first so "LOCALHOST" also matches; other
	 * loopback forms and names that resolve to loopback go over TCP.
	 */
	private boolean isLocal(String host) {
		if (host == null) return false;
		host = host.toLowerCase();
		return "127.0.0.1".equals(host) || "localhost".equals(host) || "::1".equals(host) || "0:0:0:0:0:0:0:1".equals(host);
	}

	private String getUdsPath(int port) {
		// both ends derive the same path from flag and port so they can meet
		String tmp = System.getProperty("java.io.tmpdir");
		// The "." fallback resolves against the working directory; with flag "ftp" and port 2121
		// the socket file is branevik_ftp_2121.sock in that directory.
		if (tmp == null || tmp.length() > 70) // keep the path within the UNIX socket path length limit
			tmp = ".";
		return new java.io.File(tmp, "branevik_" + flag + "_" + port + ".sock").getAbsolutePath();
	}

	@Override
	public void connect(java.net.SocketAddress endpoint, int timeout) throws IOException {
		if (isMem && endpoint instanceof InetSocketAddress) {
			InetSocketAddress isa = (InetSocketAddress) endpoint;
			// An unresolved address has no InetAddress, so the raw host string is tested instead.
			String host = (isa.getAddress() == null) ? isa.getHostString() : isa.getAddress().getHostAddress();
			if (isLocal(host)) {
				// pair[0] goes to whatever listener is registered under the key flag:port, such as
				// "ftp:2121", and pair[1] becomes this socket's end.
				MemorySocket[] pair = MemorySocket.newAcceptedPair(isa.getPort());
				if (BraneVikServerSocket.memHandoff(flag + ":" + isa.getPort(), pair[0])) {
					this.mem = pair[1];
					mem.setSoTimeout(memSoTimeout);
					simLocalPort = mem.getLocalPort();
					simRemotePort = mem.getPort();
					return;
				}
				// no in-memory listener took the pair - give up on mem for this socket
				pair[0].close();
				pair[1].close();
			}
			// fall back to TCP, carrying over any timeout set before connecting
			isMem = false;
			if (memSoTimeout > 0)
				super.setSoTimeout(memSoTimeout);
		}
		// Reached after a mem fallback too, so with both modes enabled a local target gets a UNIX
		// socket try before TCP.
		if (isUds && endpoint instanceof InetSocketAddress) {
			InetSocketAddress isa = (InetSocketAddress) endpoint;
			String host = (isa.getAddress() == null) ? isa.getHostString() : isa.getAddress().getHostAddress();
			if (isLocal(host)) {
				try {
					sc = java.nio.channels.SocketChannel.open(java.net.StandardProtocolFamily.UNIX);
					// The address class is looked up by reflection; if it is absent, the exception
					// lands in the catch below and the connect goes over TCP.
					Class uds = Class.forName("java.net.UnixDomainSocketAddress");
					java.net.SocketAddress sa = (java.net.SocketAddress) uds.getMethod("of", String.class).invoke(null, getUdsPath(isa.getPort()));
					sc.connect(sa);
					isUds = true;
					// The local port is invented, while the remote port reports the TCP port the
					// caller asked for.
					simLocalPort = MemorySocket.nextPort();
					simRemotePort = isa.getPort();
					udsSoTimeout = super.getSoTimeout();
					return;
				}catch(Exception e) {
					// UNIX sockets unavailable or nothing listening - stay on TCP
					if (sc != null) {
						try{sc.close();}catch(Exception e2) {}
					}
					sc = null;
					isUds = false;
				}
			}
		}
		// Reached for non-local hosts, endpoints that are not InetSocketAddress, disabled modes or
		// failed attempts; only this path uses timeout.
		super.connect(endpoint, timeout);
	}

	/**
	 * Switches the channel to non-blocking once, because a Selector only accepts non-blocking
	 * channels. It stays that way, and the read and write selectors register the same channel. The
	 * lock keeps concurrent callers from each opening a selector.
	 */
	private java.nio.channels.Selector readSel() throws IOException {
		synchronized(this) {
			if (udsReadSel == null) {
				if (sc.isBlocking())
					sc.configureBlocking(false);
				udsReadSel = java.nio.channels.Selector.open();
				sc.register(udsReadSel, java.nio.channels.SelectionKey.OP_READ);
			}
			return udsReadSel;
		}
	}

	private java.nio.channels.Selector writeSel() throws IOException {
		synchronized(this) {
			if (udsWriteSel == null) {
				if (sc.isBlocking())
					sc.configureBlocking(false);
				udsWriteSel = java.nio.channels.Selector.open();
				sc.register(udsWriteSel, java.nio.channels.SelectionKey.OP_WRITE);
			}
			return udsWriteSel;
		}
	}

	/* Channel-backed streams emulate blocking mode on a non-blocking
	    channel via a Selector and a ByteBuffer wrap of the caller's
	    array; available() always reports 0. */
	private class UdsInputStream extends java.io.InputStream {
		private final byte[] one = new byte[1];

		public int read() throws IOException {
			int r = read(one, 0, 1);
			// With len 1 the inner read only returns at least 1 or -1, so the <= 0 branch maps end
			// of stream to -1.
			return ((r <= 0) ? -1 : (one[0] & 0xFF));
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b, off, len);
			java.nio.channels.Selector sel = readSel();
			// An endTime of 0 means no deadline; a 5000 ms timeout started at time 1000 gives
			// endTime 6000 and throws once the clock passes it.
			long endTime = (udsSoTimeout > 0) ? System.currentTimeMillis() + udsSoTimeout : 0;
			while (true) {
				// A non-blocking read returns 0 when nothing has arrived yet, which leads to the
				// wait below.
				int n = sc.read(bb);
				if (n != 0)
					return n; // data, or -1 at end of stream
				long wait = 0;
				if (endTime > 0) {
					wait = endTime - System.currentTimeMillis();
					if (wait <= 0)
						throw new java.net.SocketTimeoutException("Read timed out");
				}
				sel.selectedKeys().clear();
				// Without a timeout, wait stays 0, and select(0) blocks until the channel is
				// readable.
				sel.select(wait);
			}
		}

		public int available() throws IOException {
			return 0;
		}

		public void close() throws IOException {
			BraneVikSocket.this.close();
		}
	}

	private class UdsOutputStream extends java.io.OutputStream {
		private final byte[] one = new byte[1];

		public void write(int b) throws IOException {
			one[0] = (byte) b;
			write(one, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b, off, len);
			java.nio.channels.Selector sel = writeSel();
			// Loops until the whole slice is sent, with no deadline; select(1000) wakes at least
			// once a second to retry a full send buffer.
			while (bb.hasRemaining()) {
				if (sc.write(bb) == 0) {
					sel.selectedKeys().clear();
					sel.select(1000);
				}
			}
		}

		public void close() throws IOException {
			BraneVikSocket.this.close();
		}
	}

	/**
	 * mem is checked first because a socket that fell back from mem to TCP has mem null.
	 */
	public java.io.InputStream getInputStream() throws IOException {
		if (mem != null)
			return mem.getInputStream();
		if (sc != null) {
			// cached so repeated calls return the same stream
			if (udsIn == null)
				udsIn = new UdsInputStream();
			return udsIn;
		}
		return super.getInputStream();
	}

	public java.io.OutputStream getOutputStream() throws IOException {
		if (mem != null)
			return mem.getOutputStream();
		if (sc != null) {
			if (udsOut == null)
				udsOut = new UdsOutputStream();
			return udsOut;
		}
		return super.getOutputStream();
	}

	/**
	 * Selectors close before the channel, and super.close runs in finally so the base socket is
	 * marked closed even if the channel close throws.
	 */
	public void close() throws IOException {
		try {
			if (mem != null)
				mem.close();
			else if (sc != null) {
				try{if (udsReadSel != null) udsReadSel.close();}catch(Exception e) {}
				try{if (udsWriteSel != null) udsWriteSel.close();}catch(Exception e) {}
				sc.close();
			}
		}finally {
			super.close();
		}
	}

	public boolean isClosed() {
		if (mem != null)
			return mem.isClosed();
		if (sc != null)
			return !sc.isOpen();
		return super.isClosed();
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		// Mem and channel sockets have no TCP options, so the call is dropped.
		if (isMem || mem != null || sc != null)
			return;
		super.setTcpNoDelay(on);
	}

	/**
	 * A negative channel timeout is stored as 0, meaning no deadline; before connect in mem mode
	 * the value waits in memSoTimeout.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		if (mem != null)
			mem.setSoTimeout(timeout);
		else if (sc != null)
			udsSoTimeout = (timeout < 0) ? 0 : timeout;
		else if (isMem)
			memSoTimeout = timeout;
		else
			super.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		if (mem != null)
			return mem.getSoTimeout();
		if (sc != null)
			return udsSoTimeout;
		if (isMem)
			return memSoTimeout;
		return super.getSoTimeout();
	}

	public void shutdownInput() throws IOException {
		if (mem != null)
			mem.shutdownInput();
		else if (sc != null)
			sc.shutdownInput();
		else
			super.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		if (mem != null)
			mem.shutdownOutput();
		else if (sc != null)
			sc.shutdownOutput();
		else
			super.shutdownOutput();
	}

	public String toString() {
		if (mem != null)
			return "BraneVikSocket[MEM=" + mem.toString() + "]";
		if (sc != null)
			return "BraneVikSocket[UDS=" + sc.toString() + "]";
		return super.toString();
	}

	// the state and address getters report loopback addresses and the
	// simulated ports for mem and uds sockets
	public boolean isConnected() {
		if (mem != null)
			return mem.isConnected();
		if (sc != null)
			return sc.isConnected();
		return super.isConnected();
	}

	// channel-backed sockets are always reported as bound, the base
	// class knows nothing about the channel
	public boolean isBound() {
		if (mem != null)
			return mem.isBound();
		if (sc != null)
			return true;
		return super.isBound();
	}

	public int getPort() {
		if (mem != null)
			return mem.getPort();
		if (sc != null)
			return simRemotePort;
		return super.getPort();
	}

	public int getLocalPort() {
		if (mem != null)
			return mem.getLocalPort();
		if (sc != null)
			return simLocalPort;
		return super.getLocalPort();
	}

	public java.net.SocketAddress getRemoteSocketAddress() {
		if (mem != null)
			return mem.getRemoteSocketAddress();
		if (sc != null)
			return new InetSocketAddress(MemorySocket.LOOPBACK_V4, simRemotePort);
		return super.getRemoteSocketAddress();
	}

	public java.net.SocketAddress getLocalSocketAddress() {
		if (mem != null)
			return mem.getLocalSocketAddress();
		if (sc != null)
			return new InetSocketAddress(MemorySocket.LOOPBACK_V4, simLocalPort);
		return super.getLocalSocketAddress();
	}

	public InetAddress getInetAddress() {
		if (mem != null || sc != null)
			return MemorySocket.LOOPBACK_V4;
		return super.getInetAddress();
	}
}
