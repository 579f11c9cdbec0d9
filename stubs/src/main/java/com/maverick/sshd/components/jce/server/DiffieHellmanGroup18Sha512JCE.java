/*
 * Stand-in for the SSH server library (no registry serves it): the diffie-hellman-group18-sha512 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class DiffieHellmanGroup18Sha512JCE extends SshKeyExchangeServer {
	public DiffieHellmanGroup18Sha512JCE() {
		super("diffie-hellman-group18-sha512", 30);
	}
}
