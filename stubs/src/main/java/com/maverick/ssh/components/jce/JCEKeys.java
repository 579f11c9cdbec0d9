/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: the JDK keys behind SshPublicKey
 * and SshPrivateKey. The fingerprint is OpenSSH's SHA256 one; the encoding is the SSH wire form.
 */
package com.maverick.ssh.components.jce;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

public class JCEKeys {
	public static class Public implements SshPublicKey {
		public final PublicKey key;

		public Public(PublicKey key) {
			this.key = key;
		}

		public String getFingerprint() {
			return KeyUtils.getFingerPrint(key);
		}

		public String getAlgorithm() {
			return KeyUtils.getKeyType(key);
		}

		public byte[] getEncoded() throws SshException {
			ByteArrayBuffer b = new ByteArrayBuffer();
			b.putRawPublicKey(key);
			return b.getCompactData();
		}
	}

	public static class Private implements SshPrivateKey {
		public final PrivateKey key;

		public Private(PrivateKey key) {
			this.key = key;
		}

		public String getAlgorithm() {
			return KeyUtils.getKeyType(key);
		}
	}

	public static SshKeyPair pair(KeyPair kp) {
		return new SshKeyPair(new Private(kp.getPrivate()), new Public(kp.getPublic()));
	}

	public static KeyPair jce(SshPrivateKey priv, SshPublicKey pub) {
		return new KeyPair(((Public)pub).key, ((Private)priv).key);
	}
}
