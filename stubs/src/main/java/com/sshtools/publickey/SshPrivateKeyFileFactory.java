/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: reads private key files and writes
 * a key pair as an OpenSSH private key file, encrypted (AES-256-CTR, bcrypt KDF) when given a
 * passphrase.
 */
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

public class SshPrivateKeyFileFactory {
	public static final int OPENSSH_FORMAT = 0;

	public static SshPrivateKeyFile parse(InputStream in) throws java.io.IOException {
		try {
			return new SshPrivateKeyFile(in.readAllBytes());
		} finally {
			in.close();
		}
	}

	public static void createFile(SshKeyPair pair, String passphrase, String comment, int format, File file) throws java.io.IOException, SshException {
		OpenSSHKeyEncryptionContext encryption = null;
		if(passphrase != null && !passphrase.equals("")) {
			encryption = new OpenSSHKeyEncryptionContext();
			encryption.setPassword(passphrase);
			encryption.setCipherName("AES");
			encryption.setCipherType("256");
			encryption.setCipherMode("CTR");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(JCEKeys.jce(pair.getPrivateKey(), pair.getPublicKey()), comment, encryption, out);
		} catch(java.security.GeneralSecurityException e) {
			throw new SshException(e);
		} finally {
			out.close();
		}
	}
}
