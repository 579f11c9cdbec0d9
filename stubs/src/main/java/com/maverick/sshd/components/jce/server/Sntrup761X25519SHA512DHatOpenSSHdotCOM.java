/*
 * Stand-in for the SSH server library (no registry serves it): the sntrup761x25519-sha512@openssh.com key exchange.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.sshd.components.SshKeyExchangeServer;

public class Sntrup761X25519SHA512DHatOpenSSHdotCOM extends SshKeyExchangeServer {
	public Sntrup761X25519SHA512DHatOpenSSHdotCOM() {
		super("sntrup761x25519-sha512@openssh.com", 30);
	}
}
