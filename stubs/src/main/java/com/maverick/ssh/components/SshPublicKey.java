/*
 * Stand-in for the SSH server library (no registry serves it): a public key.
 */
package com.maverick.ssh.components;

import com.maverick.ssh.SshException;

public interface SshPublicKey {
	String getFingerprint() throws SshException;

	String getAlgorithm();

	/** The key in SSH wire encoding. */
	byte[] getEncoded() throws SshException;
}
