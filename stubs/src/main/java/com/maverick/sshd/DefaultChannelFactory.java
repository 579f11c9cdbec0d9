/*
 * Stand-in for the SSH server library (no registry serves it): the default channel factory:
 * session and direct-tcpip channels, and the sftp subsystem.
 */
package com.maverick.sshd;

import com.maverick.sshd.platform.PermissionDeniedException;

import java.io.IOException;

public class DefaultChannelFactory implements ChannelFactory {
	public Channel createChannel(String type, Connection con) throws UnsupportedChannelException, PermissionDeniedException {
		if("session".equals(type)) return new SessionChannel(con);
		if("direct-tcpip".equals(type)) return new ForwardingChannel(con);
		throw new UnsupportedChannelException(type + " is not a supported channel type");
	}

	public Subsystem createSubsystem(String name, SessionChannel session) throws UnsupportedChannelException, PermissionDeniedException {
		if("sftp".equals(name)) return createSftpSubsystem(session);
		throw new UnsupportedChannelException(name + " is not a supported subsystem");
	}

	protected SftpSubsystem createSftpSubsystem(SessionChannel session) throws UnsupportedChannelException {
		try {
			SftpSubsystem sftp = new SftpSubsystem();
			sftp.init(session, session.getContext());
			return sftp;
		} catch(IOException e) {
			throw new UnsupportedChannelException(e.getMessage());
		}
	}
}
