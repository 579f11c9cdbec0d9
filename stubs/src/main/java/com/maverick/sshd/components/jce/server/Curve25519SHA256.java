/*
 * Stand-in for the SSH server library (no registry serves it): the curve25519-sha256 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Curve25519SHA256 extends SshKeyExchangeServer {
	public Curve25519SHA256() {
		super("curve25519-sha256", 30);
	}
}
