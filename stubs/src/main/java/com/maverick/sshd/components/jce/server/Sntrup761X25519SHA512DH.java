/*
 * Stand-in for the SSH server library (no registry serves it): the sntrup761x25519-sha512 key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Sntrup761X25519SHA512DH extends SshKeyExchangeServer {
	public Sntrup761X25519SHA512DH() {
		super("sntrup761x25519-sha512", 30);
	}
}
