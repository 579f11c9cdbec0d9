/*
 * Stand-in for the SSH server library (no registry serves it): the curve25519-sha256@libssh.org key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Curve25519SHA256_at_libssh_dot_org extends SshKeyExchangeServer {
	public Curve25519SHA256_at_libssh_dot_org() {
		super("curve25519-sha256@libssh.org", 30);
	}
}
