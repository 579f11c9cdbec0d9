/*
 * Stand-in for the SSH server library (no registry serves it): the transport of one connection,
 * as the key exchange plug-ins see it.
 */
package com.maverick.sshd;

public abstract class AbstractServerTransport {
	int disconnectReason = 0;
	String disconnectMessage = null;

	/** Ends the connection with an SSH_MSG_DISCONNECT reason code and text. */
	public void disconnect(int reason, String msg) {
		if(disconnectMessage != null) return;
		disconnectReason = reason;
		disconnectMessage = msg;
		closed();
	}

	public boolean isConnected() {
		return disconnectMessage == null;
	}

	public String getDisconnectMessage() {
		return disconnectMessage;
	}

	protected abstract void closed();
}
