/*
 * Stand-in for the SSH server library's socket layer (no registry serves it): one accepted TCP
 * connection. The host calls closeConnection when it closes it and processCloseEvent when the
 * peer did.
 */
package com.maverick.nio;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketConnection {
	protected SocketChannel socketChannel;
	boolean closed = false;

	public void init(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public int getLocalPort() {
		return socketChannel.socket().getLocalPort();
	}

	public int getPort() {
		return socketChannel.socket().getPort();
	}

	public String getRemoteAddress() {
		return ((InetSocketAddress)socketChannel.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
	}

	public boolean isClosed() {
		return closed;
	}

	public void closeConnection() {
		closed = true;
		try {
			socketChannel.close();
		} catch(Exception e) {
		}
	}

	public void processCloseEvent() {
		closeConnection();
	}
}
