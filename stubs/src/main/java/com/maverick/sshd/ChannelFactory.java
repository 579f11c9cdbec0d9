/*
 * Stand-in for the SSH server library (no registry serves it): makes the channels and subsystems
 * a client asks for.
 */
package com.maverick.sshd;

import com.maverick.sshd.platform.PermissionDeniedException;

public interface ChannelFactory {
	Channel createChannel(String type, Connection con) throws UnsupportedChannelException, PermissionDeniedException;

	Subsystem createSubsystem(String name, SessionChannel session) throws UnsupportedChannelException, PermissionDeniedException;
}
