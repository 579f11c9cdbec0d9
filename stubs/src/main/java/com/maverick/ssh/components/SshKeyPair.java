/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: a private key and its public key.
 */
package com.maverick.ssh.components;

public class SshKeyPair {
	SshPrivateKey privateKey;
	SshPublicKey publicKey;

	public SshKeyPair(SshPrivateKey privateKey, SshPublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public SshPrivateKey getPrivateKey() {
		return privateKey;
	}

	public SshPublicKey getPublicKey() {
		return publicKey;
	}
}
