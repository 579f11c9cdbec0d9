/*
 * Stand-in for the SSH server library (no registry serves it): the diffie-hellman-group-exchange-sha256 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class DiffieHellmanGroupExchangeSha256JCE extends SshKeyExchangeServer {
	public DiffieHellmanGroupExchangeSha256JCE() {
		super("diffie-hellman-group-exchange-sha256", 30, 32, 34);
	}
}
