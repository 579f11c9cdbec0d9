/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: decides whether a server's host key
 * is trusted.
 */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {
	boolean verifyHost(String host, SshPublicKey pk) throws SshException;
}
