/*
 * Stand-in for the SSH server library (no registry serves it): the diffie-hellman-group1-sha1 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class DiffieHellmanGroup1Sha1JCE extends SshKeyExchangeServer {
	public DiffieHellmanGroup1Sha1JCE() {
		super("diffie-hellman-group1-sha1", 30);
	}
}
