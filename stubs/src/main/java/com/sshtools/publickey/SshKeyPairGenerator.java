/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: makes a new key pair of an SSH key
 * type ("ssh-rsa", "ecdsa-sha2-nistp256", ...) and size.
 */
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEKeys;

import org.apache.sshd.common.config.keys.KeyUtils;

public class SshKeyPairGenerator {
	public static final String SSH2_RSA = "ssh-rsa";

	public static SshKeyPair generateKeyPair(String algorithm, int bits) throws SshException {
		try {
			return JCEKeys.pair(KeyUtils.generateKeyPair(algorithm, bits));
		} catch(Exception e) {
			throw new SshException(e);
		}
	}
}
