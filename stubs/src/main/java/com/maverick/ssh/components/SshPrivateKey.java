/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: a private key.
 */
package com.maverick.ssh.components;

public interface SshPrivateKey {
	String getAlgorithm();
}
