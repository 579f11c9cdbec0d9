/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: a public key in OpenSSH's one-line
 * form ("type base64 comment").
 */
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh.components.jce.JCEKeys;

import java.nio.charset.StandardCharsets;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;

public class SshPublicKeyFile {
	final String line;

	SshPublicKeyFile(String line) {
		this.line = line.trim();
	}

	public byte[] getFormattedKey() {
		return (line + "\n").getBytes(StandardCharsets.UTF_8);
	}

	public SshPublicKey toPublicKey() throws SshException {
		try {
			return new JCEKeys.Public(AuthorizedKeyEntry.parseAuthorizedKeyEntry(line).resolvePublicKey(null, PublicKeyEntryResolver.FAILING));
		} catch(Exception e) {
			throw new SshException(e);
		}
	}
}
