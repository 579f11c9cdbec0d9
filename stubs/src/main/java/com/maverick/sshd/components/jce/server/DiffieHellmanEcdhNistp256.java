/*
 * Stand-in for the SSH server library (no registry serves it): the ecdh-sha2-nistp256 key exchange.
 */
package com.maverick.sshd.components.jce.server;

public class DiffieHellmanEcdhNistp256 extends DiffieHellmanEcdh {
	public DiffieHellmanEcdhNistp256() {
		super("ecdh-sha2-nistp256", "secp256r1");
	}
}
