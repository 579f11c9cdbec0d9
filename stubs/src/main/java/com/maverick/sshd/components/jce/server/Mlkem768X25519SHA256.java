/*
 * Stand-in for the SSH server library (no registry serves it): the mlkem768x25519-sha256 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Mlkem768X25519SHA256 extends SshKeyExchangeServer {
	public Mlkem768X25519SHA256() {
		super("mlkem768x25519-sha256", 30);
	}
}
