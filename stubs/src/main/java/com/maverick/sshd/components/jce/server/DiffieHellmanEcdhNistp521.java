/*
 * Stand-in for the SSH server library (no registry serves it): the ecdh-sha2-nistp521 key exchange.
 */
package com.maverick.sshd.components.jce.server;

public class DiffieHellmanEcdhNistp521 extends DiffieHellmanEcdh {
	public DiffieHellmanEcdhNistp521() {
		super("ecdh-sha2-nistp521", "secp521r1");
	}
}
