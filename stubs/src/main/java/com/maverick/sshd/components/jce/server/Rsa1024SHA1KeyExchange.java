/*
 * Stand-in for the SSH server library (no registry serves it): the rsa1024-sha1 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Rsa1024SHA1KeyExchange extends SshKeyExchangeServer {
	public Rsa1024SHA1KeyExchange() {
		super("rsa1024-sha1", 31);
	}
}
