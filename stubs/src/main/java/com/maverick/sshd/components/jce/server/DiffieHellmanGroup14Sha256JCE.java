/*
 * Stand-in for the SSH server library (no registry serves it): the diffie-hellman-group14-sha256 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class DiffieHellmanGroup14Sha256JCE extends SshKeyExchangeServer {
	public DiffieHellmanGroup14Sha256JCE() {
		super("diffie-hellman-group14-sha256", 30);
	}
}
