/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: the public key method.
 */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

public class PublicKeyAuthentication extends SshAuthentication {
	SshPrivateKey privateKey;
	SshPublicKey publicKey;

	public void setPrivateKey(SshPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(SshPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public SshPrivateKey getPrivateKey() {
		return privateKey;
	}

	public SshPublicKey getPublicKey() {
		return publicKey;
	}
}
