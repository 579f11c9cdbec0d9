/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: writes a public key in OpenSSH's
 * one-line form and reads one back.
 */
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh.components.jce.JCEKeys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.common.config.keys.PublicKeyEntry;

public class SshPublicKeyFileFactory {
	public static final int OPENSSH_FORMAT = 0;

	public static SshPublicKeyFile create(SshPublicKey key, String comment, int format) throws SshException {
		try {
			return new SshPublicKeyFile(PublicKeyEntry.toString(((JCEKeys.Public)key).key) + (comment == null || comment.equals("") ? "" : " " + comment));
		} catch(Exception e) {
			throw new SshException(e);
		}
	}

	public static SshPublicKeyFile parse(InputStream in) throws java.io.IOException {
		return new SshPublicKeyFile(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}
}
