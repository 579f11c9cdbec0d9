/*
 * Stand-in for the SSH server library (no registry serves it): a "session" channel; it starts
 * subsystems through the context's channel factory and carries their replies to the client.
 */
package com.maverick.sshd;

import com.maverick.sshd.platform.PermissionDeniedException;

import java.util.Vector;

public class SessionChannel extends Channel {
	/** What was sent to the client on this channel, in order. */
	public final Vector sent = new Vector();

	public SessionChannel(Connection connection) {
		super("session", connection);
	}

	public SshContext getContext() {
		return getConnection().getContext();
	}

	public Subsystem startSubsystem(String name) throws UnsupportedChannelException, PermissionDeniedException {
		return getContext().getChannelFactory().createSubsystem(name, this);
	}

	public void sendChannelData(byte[] data) {
		sent.addElement(data);
	}
}
