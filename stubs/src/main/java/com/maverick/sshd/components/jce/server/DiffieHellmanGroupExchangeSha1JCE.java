/*
 * Stand-in for the SSH server library (no registry serves it): the diffie-hellman-group-exchange-sha1 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class DiffieHellmanGroupExchangeSha1JCE extends SshKeyExchangeServer {
	public DiffieHellmanGroupExchangeSha1JCE() {
		super("diffie-hellman-group-exchange-sha1", 30, 32, 34);
	}
}
