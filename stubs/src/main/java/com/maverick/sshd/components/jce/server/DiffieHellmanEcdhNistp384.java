/*
 * Stand-in for the SSH server library (no registry serves it): the ecdh-sha2-nistp384 key exchange.
 */
package com.maverick.sshd.components.jce.server;

public class DiffieHellmanEcdhNistp384 extends DiffieHellmanEcdh {
	public DiffieHellmanEcdhNistp384() {
		super("ecdh-sha2-nistp384", "secp384r1");
	}
}
