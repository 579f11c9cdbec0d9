/*
 * Stand-in for the SSH server library (no registry serves it): a subsystem running on a session
 * channel; the host hands it each message the client sends.
 */
package com.maverick.sshd;

import java.io.IOException;

public abstract class Subsystem {
	protected SessionChannel session;
	protected SshContext context;

	public void init(SessionChannel session, SshContext context) throws IOException {
		this.session = session;
		this.context = context;
	}

	public Connection getConnection() {
		return session == null ? null : session.getConnection();
	}

	protected abstract void onMessageReceived(byte[] msg);

	/** The message's buffer is given back once handled. */
	protected void onFreeMessage(byte[] msg) {
	}

	protected void sendMessage(byte[] msg) {
		session.sendChannelData(msg);
	}

	/** The host's side: one message from the client. */
	public void receive(byte[] msg) {
		onMessageReceived(msg);
	}
}
