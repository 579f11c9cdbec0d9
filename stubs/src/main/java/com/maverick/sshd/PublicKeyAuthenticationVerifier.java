/*
 * Stand-in for the SSH server library (no registry serves it): checks a public key login's
 * signature.
 */
package com.maverick.sshd;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;

public interface PublicKeyAuthenticationVerifier {
	boolean verifySignature(SshPublicKey pk, byte[] sig, byte[] msg) throws SshException;
}
