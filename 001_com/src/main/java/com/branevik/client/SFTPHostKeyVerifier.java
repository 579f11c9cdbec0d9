package com.branevik.client;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/**
 * Decides whether an SFTP server's host key is trusted. With verify off every key is taken; with it
 * on the key must match the host's line in the known hosts file (OpenSSH form: host, key type,
 * key), and a host not in the file is added when add_new is on, else refused.
 */
public class SFTPHostKeyVerifier implements HostKeyVerification {
	String known_hosts = "";
	boolean verify = false;
	boolean add_new = false;
	String host = null;

	public SFTPHostKeyVerifier(String known_hosts, boolean verify, boolean add_new) {
		this.known_hosts = known_hosts == null ? "" : known_hosts;
		this.verify = verify;
		this.add_new = add_new;
	}

	/** The name the key is filed under, instead of the one the connection used. */
	public void setHost(String host) {
		this.host = host;
	}

	public boolean verifyHost(String host, SshPublicKey pk) throws SshException {
		if(!verify) {
			return true;
		}
		String name = this.host != null ? this.host : host;
		String entry = name + " " + pk.getAlgorithm() + " " + Base64.getEncoder().encodeToString(pk.getEncoded());
		try {
			File f = new File(known_hosts);
			List lines = f.exists() ? Files.readAllLines(f.toPath()) : new java.util.ArrayList();
			for(int x = 0; x < lines.size(); x++) {
				String line = lines.get(x).toString().trim();
				if(line.startsWith(name + " ")) {
					if(line.equals(entry)) {
						return true;
					}
					Common.log("SFTP_CLIENT", 0, "Host key of " + name + " differs from the one in " + known_hosts + ": " + pk.getFingerprint());
					return false;
				}
			}
			if(!add_new) {
				Common.log("SFTP_CLIENT", 0, "Host key of " + name + " is not in " + known_hosts + ": " + pk.getFingerprint());
				return false;
			}
			try(FileWriter out = new FileWriter(f, true)) {
				out.write(entry + "\n");
			}
			return true;
		} catch(Exception e) {
			throw new SshException(e.getMessage());
		}
	}
}
