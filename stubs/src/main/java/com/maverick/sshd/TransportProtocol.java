/*
 * Stand-in for the SSH server library (no registry serves it): the SSH transport over one socket
 * connection, with the identification line the client sent.
 */
package com.maverick.sshd;

import com.maverick.nio.SocketConnection;

public class TransportProtocol extends AbstractServerTransport {
	SocketConnection socketConnection;
	String remoteIdentification;

	public TransportProtocol(SocketConnection socketConnection, String remoteIdentification) {
		this.socketConnection = socketConnection;
		this.remoteIdentification = remoteIdentification;
	}

	public SocketConnection getSocketConnection() {
		return socketConnection;
	}

	public String getRemoteIdentification() {
		return remoteIdentification;
	}

	protected void closed() {
		if(socketConnection != null) socketConnection.closeConnection();
	}
}
