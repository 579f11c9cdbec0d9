/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: the connected socket an SSH
 * connection is made over.
 */
package com.sshtools.net;

import java.net.Socket;

public class SocketWrapper {
	final Socket socket;

	public SocketWrapper(Socket socket) {
		this.socket = socket;
	}

	public Socket getSocket() {
		return socket;
	}
}
