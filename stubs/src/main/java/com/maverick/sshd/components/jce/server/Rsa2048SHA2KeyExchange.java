/*
 * Stand-in for the SSH server library (no registry serves it): the rsa2048-sha256 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Rsa2048SHA2KeyExchange extends SshKeyExchangeServer {
	public Rsa2048SHA2KeyExchange() {
		super("rsa2048-sha256", 31);
	}
}
