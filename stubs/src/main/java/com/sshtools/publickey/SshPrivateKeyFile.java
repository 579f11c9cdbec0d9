/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: a private key file's text (OpenSSH
 * or PEM), read into a key pair with its passphrase when it has one.
 */
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEKeys;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshPrivateKeyFile {
	static final String OPENSSH_BEGIN = "-----BEGIN OPENSSH PRIVATE KEY-----";
	static final String OPENSSH_END = "-----END OPENSSH PRIVATE KEY-----";
	final byte[] data;

	SshPrivateKeyFile(byte[] data) {
		this.data = data;
	}

	public boolean isPassphraseProtected() {
		String text = new String(data, StandardCharsets.US_ASCII);
		int start = text.indexOf(OPENSSH_BEGIN);
		if(start < 0) return text.contains("ENCRYPTED");
		int end = text.indexOf(OPENSSH_END);
		// openssh-key-v1\0, then the cipher name as an SSH string: "none" when unprotected
		ByteBuffer b = ByteBuffer.wrap(Base64.getMimeDecoder().decode(text.substring(start + OPENSSH_BEGIN.length(), end)));
		b.position(15);
		byte[] cipher = new byte[b.getInt()];
		b.get(cipher);
		return !new String(cipher, StandardCharsets.US_ASCII).equals("none");
	}

	public SshKeyPair toKeyPair(String passphrase) throws SshException {
		try {
			Iterator<KeyPair> keys = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("private key file"), new ByteArrayInputStream(data), passphrase == null ? null : FilePasswordProvider.of(passphrase)).iterator();
			if(!keys.hasNext()) throw new SshException("no key in the private key file");
			return JCEKeys.pair(keys.next());
		} catch(SshException e) {
			throw e;
		} catch(Exception e) {
			throw new SshException(e);
		}
	}
}
