/*
 * Stand-in for the SSH server library (no registry serves it): a "direct-tcpip" tunnel channel.
 */
package com.maverick.sshd;

public class ForwardingChannel extends Channel {
	public ForwardingChannel(Connection connection) {
		super("direct-tcpip", connection);
	}
}
